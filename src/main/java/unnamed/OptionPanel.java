/*
 * Shows a wrapping carousel of 14 entries, each with a description in a scrollable text box, a
 * status image and a status label. index runs from 1 to 14 and selects text 214 + index - 1.
 * indexMask holds the matching single bit, which game.hasAchievement checks to choose the unlocked
 * or locked image and label. advance and retreat keep the two values in step and then call
 * refreshSelection. init must run before draw, because it loads the images and builds the text
 * box.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class OptionPanel {

    private GameCanvas game;
    private Font font;
    private Image leftImage;
    private Image rightImage;
    private Image unlockedImage;
    private Image lockedImage;
    private Image activeImage;
    private PopupMenu textBox;
    private boolean unlocked;
    /**
     * Stays 0 until init, and from then on is 1-based.
     */
    private int index;
    // one bit per entry, entries 1..14
    private int indexMask;
    private static int FIRST_GROUP = 3;
    private static int SECOND_GROUP = 6;
    private static int KEY_1 = 838965;
    private static int KEY_2 = 499384;
    private static int KEY_3 = 7990;

    /**
     * index and indexMask stay 0 until init sets the first entry.
     */
    public OptionPanel(GameCanvas gameCanvas, GameData gameData) {
        game = gameCanvas;
        index = 0;
        indexMask = 0;
    }

    public final void init(Font menuFont, Image leftArrow, Image rightArrow) throws IOException {
        font = menuFont;
        leftImage = leftArrow;
        rightImage = rightArrow;
        index = 0;
        // The post-increment matters: the mask takes bit 0 from the old index 0, and index ends at
        // 1.
        indexMask = 1 << index++;
        Rect bounds = new Rect();
        textBox = new PopupMenu();
        // unlockedImage is still null on the first init, so this first layout starts at y = 85.
        // The final bounds come after the images load.
        bounds.setBounds(20, 85 + (null != unlockedImage ? unlockedImage.getHeight() : 0), GameCanvas.screenWidth - 40, 100);
        textBox.configure(font, GameCanvas.getText(214 + (index - 1)), bounds, 1, false);
        unlockedImage = Utility.loadImage(262, false);
        lockedImage = Utility.loadImage(263, false);
        refreshSelection();
        // The box starts below the locked image and stops 15 pixels above the screen bottom, then
        // is made one line taller.
        bounds.setBounds(20, 85 + (null != lockedImage ? lockedImage.getHeight() : 0), GameCanvas.screenWidth - 40, GameCanvas.screenHeight - (85 + (null != lockedImage ? lockedImage.getHeight() : 0)) - 15);
        bounds.height += font.lineSpacing;
        textBox.configure(font, GameCanvas.getText(214 + (index - 1)), bounds, 1, false);
    }

    public final void draw(Surface g) {
        // Draws the arrows at both screen edges and the status image centred, all at y = 85. The
        // label is drawn centred at y = 70 and reads text 211 when unlocked, otherwise 210.
        g.drawImage(leftImage, 5, 85);
        g.drawImage(rightImage, (GameCanvas.screenWidth - (rightImage.getWidth() + 5)), 85);
        g.drawImage(activeImage, (GameCanvas.screenWidth >> 1) - (activeImage.getWidth() >> 1), 85);

        textBox.draw(g);
        Text text = GameCanvas.getText(210);
        if (unlocked) {
            text = GameCanvas.getText(211);
        }
        font.draw(g, text, (GameCanvas.screenWidth >> 1) - (font.textWidth(text) >> 1), 70);
    }

    public final void advance() {
        // After entry 14 (bit 13) the chained assignment sets both index and indexMask to 1, so
        // the carousel wraps to entry 1.
        if (indexMask == (1 << 13)) {
            indexMask = (index = 1);
        } else {
            ++index;
            indexMask = (indexMask << 1);
        }
        refreshSelection();
    }

    public final void retreat() {
        // Going back from entry 1 (bit 0) wraps to entry 14 with bit 13.
        if (indexMask == (1 << 0)) {
            index = 14;
            indexMask = (1 << 13);
        } else {
            --index;
            indexMask = (indexMask >> 1);
        }
        refreshSelection();
    }

    /**
     * Must run after every index change so that the text, image and label flag all match the new
     * entry.
     */
    private void refreshSelection() {
        textBox.setText(GameCanvas.getText(214 + (index - 1)), false);
        if (game.hasAchievement(indexMask)) {
            activeImage = unlockedImage;
            unlocked = true;
        } else {
            activeImage = lockedImage;
            unlocked = false;
        }
    }

    public final void scrollUp() {
        textBox.scrollUp();
    }

    public final void scrollDown() {
        textBox.scrollDown();
    }

    public final void showSelector() {
        textBox.show();
    }

    public final void hideSelector() {
        textBox.hide();
    }
}
