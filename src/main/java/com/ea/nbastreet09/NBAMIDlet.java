/*
 * Runs the game's MIDlet lifecycle around one GameCanvas. The first startApp initializes Utility,
 * builds the canvas, shows it and then initializes it. Later startApp calls count as resumes: they
 * show the canvas again and request a resume, while pauseApp requests a pause. destroyApp stops
 * the canvas and ends the MIDlet. showError either shows a blocking error alert or quits, and
 * dismissing that alert also quits.
 */
package com.ea.nbastreet09;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.Utility;

public class NBAMIDlet extends MIDlet implements CommandListener {

    private Display display;
    private GameCanvas canvas;
    public String errorMessage = "no error string set";
    public Alert errorAlert;

    @Override
    public void startApp() {
        // display is null only before the first start, so this test tells a fresh launch from a
        // resume.
        if (display == null) {
            Utility.init();
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this, display);
            display.setCurrent(canvas);
            canvas.initialize();
        } else // display already initialized, MIDlet is being resumed
        if (canvas != null) {
            display = Display.getDisplay(this);
            // Resets the current screen only when something else, such as the error alert, is
            // shown.
            if (display.getCurrent() != canvas) {
                display.setCurrent(canvas);
            }
            GameCanvas.requestResume();
        }
    }

    @Override
    public void pauseApp() {
        if (canvas != null) {
            GameCanvas.requestPause();
        }
    }

    @Override
    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.onStop();
            canvas = null;
        }
        // notifyDestroyed is called even when the canvas was already released.
        notifyDestroyed();
    }

    /**
     * Code 0 quits at once, and any other code shows a blocking alert with errorMessage appended.
     * This needs display, so it must not be called before startApp.
     */
    public final void showError(final int error) {
        if (error != 0) {
            errorAlert = new Alert("Error (" + error + ")", "Reboot your handset then restart the game. Error:" + error + " " + errorMessage, null, AlertType.ERROR);
            errorAlert.setTimeout(Alert.FOREVER);
            errorAlert.setCommandListener(this);
            display.setCurrent(errorAlert);
        } else {
            destroyApp(false);
        }
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        // Only dismissing the error alert ends the application, and other commands are ignored.
        if (displayable == errorAlert) {
            if (command == Alert.DISMISS_COMMAND) {
                destroyApp(false);
            }
        }
    }
}
