package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

///////////////////////////////////////////////////////////////////////////////
//
// The drawing target every paint goes through: a Graphics with its size, the
// current clip and a stack of saved clips. Colours are 0xAARRGGBB ints; the
// alpha byte is ignored, since MIDP fills are opaque.

public final class Surface
{
	// The flag bit of drawImageFlags/drawRegionFlags that draws the image mirrored left to right.
	private static final int MIRROR = Integer.MIN_VALUE;
	/**
	 * save may nest at most this deep within one paint. saved holds four ints for each level.
	 */
	private static final int MAX_SAVES = 8;

	public Graphics graphics;
	public int width, height;

	/**
	 * This mirrors the clip last given to graphics, so clip() can narrow it without asking
	 * Graphics for it.
	 */
	private final Rect clip = new Rect();
	// Four ints (x, y, width, height) per saved clip.
	private final int[] saved = new int[MAX_SAVES * 4];
	private int saveCount;

	public Surface(Graphics graphics, int width, int height)
	{
		this.reset(graphics, width, height);
	}

	public final void reset(Graphics graphics, int width, int height)
	{
		this.graphics = graphics;
		this.width = width;
		this.height = height;
		this.saveCount = 0;
		this.setClip(0, 0, width, height);
	}

	/**
	 * Starts a paint with an empty clip stack.
	 */
	public final void prepare()
	{
		// This drops the saved clips but leaves the current clip as it is.
		this.saveCount = 0;
	}

	public final void setClip(int x, int y, int width, int height)
	{
		this.clip.setBounds(x, y, width, height);
		this.graphics.setClip(x, y, width, height);
	}

	public final void setClip(final Rect rect)
	{
		this.setClip(rect.x, rect.y, rect.width, rect.height);
	}

	/**
	 * Narrows the clip to its overlap with rect and returns whether anything is left to draw in.
	 */
	public final boolean clip(final Rect rect)
	{
		// The clip is narrowed in place. Bracket this call with save and restore to get the wider
		// clip back.
		final boolean visible = this.clip.intersect(rect);
		this.graphics.setClip(this.clip.x, this.clip.y, this.clip.width, this.clip.height);
		return visible;
	}

	public final void save()
	{
		// Post-increment: the first save fills ints 0..3 and leaves saveCount at 1.
		final int i = this.saveCount++ * 4;
		this.saved[i] = this.clip.x;
		this.saved[i + 1] = this.clip.y;
		this.saved[i + 2] = this.clip.width;
		this.saved[i + 3] = this.clip.height;
	}

	public final void restore()
	{
		// Pre-decrement pairs with save, so each restore undoes the most recent save.
		final int i = --this.saveCount * 4;
		this.setClip(this.saved[i], this.saved[i + 1], this.saved[i + 2], this.saved[i + 3]);
	}

	/**
	 * A null rect fills the whole target.
	 */
	public final void fillRect(final Rect rect, int argb)
	{
		this.graphics.setColor(argb);
		if (rect == null)
		{
			this.graphics.fillRect(0, 0, this.width, this.height);
		}
		else
		{
			this.graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
		}
	}

	/**
	 * The outline lies inside rect: its right and bottom edges are at x + width - 1 and
	 * y + height - 1.
	 */
	public final void drawRect(final Rect rect, int argb)
	{
		this.graphics.setColor(argb);
		// MIDP's drawRect covers width + 1 by height + 1 pixels, hence the - 1 on each.
		this.graphics.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
	}

	public final void drawLine(int x1, int y1, int x2, int y2, int argb)
	{
		this.graphics.setColor(argb);
		this.graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Fills rect row by row, blending each colour channel from top at the first row toward
	 * bottom at the last.
	 */
	public final void fillGradient(final Rect rect, int top, int bottom)
	{
		for (int row = 0; row < rect.height; row++)
		{
			// Each channel is taken from its own byte of the colour, and the alpha byte is never
			// read. row runs from 0 to height - 1.
			final int r = Utility.lerp(top >> 16 & 0xff, bottom >> 16 & 0xff, row, rect.height);
			final int g = Utility.lerp(top >> 8 & 0xff, bottom >> 8 & 0xff, row, rect.height);
			final int b = Utility.lerp(top & 0xff, bottom & 0xff, row, rect.height);
			this.graphics.setColor(r, g, b);
			// The end x is inclusive, so each line is exactly rect.width pixels long.
			this.graphics.drawLine(rect.x, rect.y + row, rect.x + rect.width - 1, rect.y + row);
		}
	}

	/**
	 * Draws image with its top-left corner at (x, y).
	 */
	public final void drawImage(Image image, int x, int y)
	{
		this.graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawImageFlags(Image image, int x, int y, int flags)
	{
		// The region is the whole image, starting at its top-left corner.
		this.drawRegionFlags(image, x, y, image.getWidth(), image.getHeight(), 0, 0, flags);
	}

	/**
	 * Copies the width x height area at (srcX, srcY) of image to (x, y).
	 */
	public final void drawRegion(Image image, int x, int y, int width, int height, int srcX, int srcY)
	{
		this.drawRegionFlags(image, x, y, width, height, srcX, srcY, 0);
	}

	/**
	 * As drawRegion; the MIRROR flag (Integer.MIN_VALUE) mirrors the area left to right in place.
	 */
	public final void drawRegionFlags(Image image, int x, int y, int width, int height, int srcX, int srcY, int flags)
	{
		// Only bit 31 of flags is read. Any other bits have no effect.
		this.graphics.drawRegion(image, srcX, srcY, width, height, (flags & MIRROR) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
			x, y, Graphics.TOP | Graphics.LEFT);
	}
}
