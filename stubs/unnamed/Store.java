// Plain stand-in for an outside cross-promotion ("more games") catalogue service: it reports that no
// catalogue is available, so the menu never offers it.
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Store
{
	public boolean visible;
	public boolean enabled;
	public Object[] fonts;

	public Store(int width, int height)
	{
	}

	/** Returns the catalogue image with this name, or null. */
	public abstract Image loadImage(String name);

	/** Opens a catalogue link. */
	public abstract void openUrl(String url);

	/**
	 * Reads the catalogue data, id 1539: a single byte 0 means "no catalogue available". The
	 * stand-in offers no catalogue whatever the data.
	 */
	public void load(byte[] data)
	{
	}

	public boolean isAvailable()
	{
		return false;
	}

	public void refresh()
	{
	}

	public void update()
	{
	}

	public void paint(Graphics g)
	{
	}

	/** Takes a key code; 1 closes the store, which is what every key does here. */
	public int handleKey(int keyCode)
	{
		return 1;
	}
}
