/*
 * Checks that Surface clipping on an in-memory image's Graphics keeps the intersection of each new
 * rectangle with the current clip, that clip returns false when nothing overlaps, and that each
 * restore brings back the clip of its matching save.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DrawingTest
{
	/** The emulator set-up that lets Image.createImage work outside a running MIDlet. */
	private static Graphics graphics(int width, int height)
	{
		Emulator.setUp(new String[] { "--rms", "memory" });
		return Image.createImage(width, height).getGraphics();
	}

	private static void assertClip(Graphics g, int x, int y, int width, int height)
	{
		assertEquals(x, g.getClipX());
		assertEquals(y, g.getClipY());
		assertEquals(width, g.getClipWidth());
		assertEquals(height, g.getClipHeight());
	}

	@Test
	public void clipNarrowsAndRestoreReturnsTheSavedClips()
	{
		Graphics g = graphics(100, 80);
		Surface c = new Surface(g, 100, 80);
		assertClip(g, 0, 0, 100, 80);
		c.save();
		assertTrue(c.clip(new Rect(10, 10, 50, 50)));
		c.save();
		assertTrue(c.clip(new Rect(40, 0, 100, 30)));
		// (40,0,100,30) meets (10,10,50,50) at x 40..60 and y 10..30, giving width 20 and height
		// 20.
		assertClip(g, 40, 10, 20, 20);
		// This square lies wholly left of x 40, so the intersection is empty.
		assertFalse(c.clip(new Rect(0, 0, 5, 5)));
		c.restore();
		assertClip(g, 10, 10, 50, 50);
		c.restore();
		assertClip(g, 0, 0, 100, 80);
	}
}
