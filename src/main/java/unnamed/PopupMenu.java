package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

///////////////////////////////////////////////////////////////////////////////
//
// A word-wrapped text box that scrolls by whole lines. Lines break at spaces
// that would overflow the box and at '|'. bounds is the configured box with its
// height shrunk to the lines that fit. Align 0 centres each line, 1 puts it on
// the left, 2 on the right (as in ItemList). A box made with arrows draws them
// itself at its right edge: up unless at the top, down unless at the bottom.

public final class PopupMenu
{
	/**
	 * Holds the box's x: where it was laid out, or where setPosition moved it while its menu
	 * slides.
	 */
	public static final class Scroller
	{
		public int offset;
	}

	public Rect bounds = new Rect();
	public Scroller scroller = new Scroller();

	private Font font;
	private Text text;
	/**
	 * The box as configured. layout reads its height, not the height of bounds, so laying out
	 * again never shrinks the box further.
	 */
	private final Rect box = new Rect();
	private int align;
	private final Vector lines = new Vector();
	private int firstLine;
	private int visibleLines;
	private boolean visible = true;

	// Arrows: two images, or two icons of an IconSet. arrowX moves them right from the right
	// edge of the box (measured at their right edge), arrowY in from its top and bottom.
	private Image upImage, downImage;
	private IconSet icons;
	private int upIcon, downIcon;
	private int arrowX, arrowY;

	public PopupMenu()
	{
	}

	public PopupMenu(Font font, Text text, final Rect rect, Image up, Image down, int arrowX, int arrowY,
		boolean keepPosition)
	{
		this.upImage = up;
		this.downImage = down;
		this.arrowX = arrowX;
		this.arrowY = arrowY;
		this.configure(font, text, rect, 0, keepPosition);
	}

	public final void init(Font font, Text text, final Rect rect, IconSet icons, int upIcon, int downIcon,
		int arrowX, int arrowY, boolean keepPosition)
	{
		this.icons = icons;
		this.upIcon = upIcon;
		this.downIcon = downIcon;
		this.arrowX = arrowX;
		this.arrowY = arrowY;
		this.configure(font, text, rect, 0, keepPosition);
	}

	/**
	 * Lays text out in rect, which is copied. Unless keepPosition is set, the box scrolls back
	 * to the top.
	 */
	public final void configure(Font font, Text text, final Rect rect, int align, boolean keepPosition)
	{
		this.font = font;
		this.text = text;
		this.box.copyFrom(rect);
		this.align = align;
		// The scroller starts at the box's x, which keeps setPosition and the box in step.
		this.scroller.offset = rect.x;
		if (!keepPosition)
		{
			this.firstLine = 0;
		}
		this.layout();
	}

	/**
	 * New text in the same box.
	 */
	public final void setText(Text text, boolean keepPosition)
	{
		// Passing box back in keeps the width, height and position, because configure copies it
		// onto itself.
		this.configure(this.font, text, this.box, this.align, keepPosition);
	}

	/**
	 * Wraps the text into lines and sizes bounds.
	 */
	public final void layout()
	{
		this.lines.removeAllElements();
		// Empty text gives no lines and a bounds height of 0. The box then counts as both at the
		// top and at the bottom, so no arrow is drawn.
		final String string = this.text.toString();
		final int length = string.length();
		int start = 0;
		while (start < length)
		{
			// end marks the end of the last word that fit. next is where the following line
			// starts, just past the separator.
			int end = start;
			int next;
			int i = start;
			while (true)
			{
				int j = i;
				while (j < length && string.charAt(j) != ' ' && string.charAt(j) != '|')
				{
					j++;
				}
				// A word that would overflow goes to the next line, unless it is the line's first.
				if (end > start && this.font.textWidth(this.text.slice(start, j)) > this.box.width)
				{
					// end + 1 skips the space after the last fitting word. If "ab cd" fits but "ab
					// cd ef" does not, the line is "ab cd" and the next one starts at "ef".
					next = end + 1;
					break;
				}
				// This is also reached for a line's first word when it is too wide, so that word
				// stays whole and overflows the box.
				end = j;
				if (j >= length || string.charAt(j) == '|')
				{
					// The '|' itself is never drawn, and two in a row leave an empty line.
					next = j + 1;
					break;
				}
				i = j + 1;
			}
			this.lines.addElement(this.text.slice(start, end));
			start = next;
		}
		// This is integer division. A box shorter than one line shows 0 lines and, with any text
		// at all, can scroll.
		this.visibleLines = this.box.height / this.font.lineHeight;
		this.bounds.setBounds(this.box.x, this.box.y, this.box.width,
			Math.min(this.lines.size(), this.visibleLines) * this.font.lineHeight);
	}

	public final void setPosition(int x)
	{
		this.scroller.offset = x;
		this.box.x = x;
		this.bounds.x = x;
	}

	public final boolean isAtTop()
	{
		return this.firstLine == 0;
	}

	public final boolean isAtBottom()
	{
		// With fewer lines than fit, this already holds at firstLine 0, so isAtTop and isAtBottom
		// are both true.
		return this.firstLine + this.visibleLines >= this.lines.size();
	}

	public final boolean canScroll()
	{
		return this.lines.size() > this.visibleLines;
	}

	public final void scrollUp()
	{
		if (!this.isAtTop())
		{
			this.firstLine--;
		}
	}

	public final void scrollDown()
	{
		if (!this.isAtBottom())
		{
			this.firstLine++;
		}
	}

	public final boolean isVisible()
	{
		return this.visible;
	}

	public final void show()
	{
		this.visible = true;
	}

	public final void hide()
	{
		this.visible = false;
	}

	public final void draw(Surface g)
	{
		if (!this.visible)
		{
			return;
		}
		// min keeps the loop inside lines when a firstLine kept from earlier text lies near the
		// end of the new text.
		final int last = Math.min(this.lines.size(), this.firstLine + this.visibleLines);
		for (int i = this.firstLine; i < last; i++)
		{
			final Text line = (Text)this.lines.elementAt(i);
			int x = this.bounds.x;
			if (this.align == 0)
			{
				// Subtraction binds tighter than >>, so this adds half the spare width. A 100 wide
				// box with a 60 wide line starts the line at x + 20. A line wider than the box
				// starts left of x.
				x += this.bounds.width - this.font.textWidth(line) >> 1;
			}
			else if (this.align == 2)
			{
				x += this.bounds.width - this.font.textWidth(line);
			}
			this.font.draw(g, line, x, this.bounds.y + (i - this.firstLine) * this.font.lineHeight);
		}
		if (!this.isAtTop())
		{
			this.drawArrow(g, this.upImage, this.upIcon, true);
		}
		if (!this.isAtBottom())
		{
			this.drawArrow(g, this.downImage, this.downIcon, false);
		}
	}

	private void drawArrow(Surface g, Image image, int icon, boolean up)
	{
		int width, height;
		// Icons take priority over images. With neither, nothing is drawn.
		if (this.icons != null)
		{
			this.icons.selectIcon(icon);
			width = this.icons.getWidth();
			height = this.icons.getHeight();
		}
		else if (image != null)
		{
			width = image.getWidth();
			height = image.getHeight();
		}
		else
		{
			return;
		}
		// The arrow's right edge lands arrowX to the right of the box's right edge. With x 10,
		// width 100, an 8 wide arrow and arrowX 0, the arrow is drawn at x 102.
		final int x = this.bounds.x + this.bounds.width + this.arrowX - width;
		// The down arrow is measured from the bottom of bounds, which has the shrunk height.
		final int y = up ? this.bounds.y + this.arrowY : this.bounds.y + this.bounds.height - this.arrowY - height;
		if (this.icons != null)
		{
			this.icons.draw(g, x, y);
		}
		else
		{
			g.drawImage(image, x, y);
		}
	}
}
