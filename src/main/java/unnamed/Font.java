package unnamed;

import javax.microedition.lcdui.Graphics;

///////////////////////////////////////////////////////////////////////////////
//
// A menu font: the wrapper font ids 0/1 (menu default/selected) and 3/4/5
// (large menu default/selected/title) drawn with a native font, which the
// store screen also receives as nativeFont.

public final class Font
{
	private static final int SELECTED_COLOR = 0xFFE000;
	private static final int COLOR = 0xFFFFFF;

	private int id;
	private int color;
	public javax.microedition.lcdui.Font nativeFont;
	public int height;
	public int lineSpacing;
	// height + lineSpacing: the distance between two lines of text.
	public int lineHeight;

	public Font(int id)
	{
		this.id = id;
	}

	/**
	 * The arguments name the bitmap font's glyph strip, palette and frame data; the native font
	 * reads nothing from the packs. Ids 0 and 1 take the small font, the large menu ids the
	 * medium bold one; the selected ids 1 and 4 draw in another colour.
	 */
	public final void load(int glyphs, int palette, int frameData, boolean cache)
	{
		// Id 2 also takes the small font and the default colour.
		if (this.id < 3)
		{
			this.nativeFont = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL);
		}
		else
		{
			this.nativeFont = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_MEDIUM);
		}

		this.color = this.id == 1 || this.id == 4 ? SELECTED_COLOR : COLOR;
		this.height = this.nativeFont.getHeight();
		this.lineSpacing = 1;
		// For a native height of 14, lineHeight is 15.
		this.lineHeight = this.height + this.lineSpacing;
	}

	public final int textWidth(Text text)
	{
		// nativeFont is set only by load, so measuring or drawing before load throws
		// NullPointerException.
		return this.nativeFont.stringWidth(text.toString());
	}

	/**
	 * Draws text with its top-left corner at (x, y).
	 */
	public final void draw(Surface canvas, Text text, int x, int y)
	{
		Graphics g = canvas.graphics;
		g.setFont(this.nativeFont);
		g.setColor(this.color);
		// TOP | LEFT makes (x, y) the top-left corner of the text box rather than the baseline.
		g.drawString(text.toString(), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
