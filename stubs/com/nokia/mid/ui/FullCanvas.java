// Stand-in for the Nokia UI API's full-screen canvas (not served by any registry): a plain MIDP
// Canvas that switches to full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub defines no key constants such as KEY_SOFTKEY1.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
