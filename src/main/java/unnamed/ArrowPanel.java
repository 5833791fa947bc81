package unnamed;

import javax.microedition.lcdui.Image;

///////////////////////////////////////////////////////////////////////////////
//
// The scroll arrows beside a text box: the up arrow while the box can scroll
// up, the down arrow, height pixels lower, while it can scroll down.

public final class ArrowPanel
{
	private Image up, down;
	private int x, y, height;
	private PopupMenu target;

	public ArrowPanel()
	{
	}

	public final void attach(Image up, Image down, int x, int y, int height, PopupMenu target)
	{
		this.up = up;
		this.down = down;
		this.x = x;
		this.y = y;
		this.height = height;
		this.target = target;
	}

	public final void draw(Surface g)
	{
		// attach must have run first, since target is null until then. The two arrows are tested
		// separately, so both can show at once.
		if (!this.target.isAtTop())
		{
			g.drawImage(this.up, this.x, this.y);
		}
		if (!this.target.isAtBottom())
		{
			g.drawImage(this.down, this.x, this.y + this.height);
		}
	}
}
