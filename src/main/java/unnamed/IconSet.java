package unnamed;

import javax.microedition.lcdui.Image;

///////////////////////////////////////////////////////////////////////////////
//
// An animated sprite: a strip image (plain, or a recoloured FrameSet) cut into
// frames by its FrameData. Without FrameData the whole image is one frame.
// draw and drawFrame put the frame's top-left corner at (x, y); flipped, the
// mirrored frame's right edge is at x. The frame offsets are not applied: the
// callers add them (players are drawn at position + offset - (71, 90)).

public final class IconSet
{
	public FrameSet frameSet;
	public FrameData frameData;
	public Image image;
	// The frame shown, an index into the FrameData arrays.
	public int frame;
	// The shown frame's offset (x, y) and size.
	public Rect metrics = new Rect();

	private short[] sequence;
	private int startTime;
	private boolean flip;
	private boolean visible = true;

	public IconSet(Image image, FrameData frameData)
	{
		this.image = image;
		this.frameData = frameData;
		// Showing frame 0 at once makes metrics valid before any setFrame or update.
		this.showFrame(0);
	}

	public IconSet(FrameSet frameSet, FrameData frameData)
	{
		// The FrameSet's image is taken now. A later setPalette replaces frameSet.image but not
		// this.image.
		this(frameSet.image, frameData);
		this.frameSet = frameSet;
	}

	/**
	 * Shows the first frame of sequence index (one menu icon per sequence).
	 */
	public final void selectIcon(int index)
	{
		this.setFrame(index, 0);
	}

	/**
	 * Starts sequence index at time start; update then follows it.
	 */
	public final void setFrame(int index, int start)
	{
		this.sequence = this.frameData.sequences[index];
		this.startTime = start;
		this.showFrame(this.sequence[0]);
	}

	/**
	 * Shows the frame the current sequence has reached at time now; the sequence loops.
	 */
	public final void update(int now)
	{
		if (this.sequence == null)
		{
			return;
		}
		int total = 0;
		// A sequence is pairs of (frame, duration), so the odd entries are summed. For example,
		// {3, 100, 4, 50} loops every 150 units and at time 120 shows frame 4.
		for (int i = 1; i < this.sequence.length; i += 2)
		{
			total += this.sequence[i];
		}
		// A zero total keeps the shown frame and avoids a modulo by zero.
		if (total == 0)
		{
			return;
		}
		// If now is before startTime, the remainder is negative, which falls in the first pair, so
		// its frame is shown.
		int time = (now - this.startTime) % total;
		for (int i = 0; i < this.sequence.length; i += 2)
		{
			if (time < this.sequence[i + 1])
			{
				this.showFrame(this.sequence[i]);
				return;
			}
			time -= this.sequence[i + 1];
		}
	}

	public final void showFrame(int index)
	{
		this.frame = index;
		if (this.frameData == null)
		{
			this.metrics.setBounds(0, 0, this.image.getWidth(), this.image.getHeight());
		}
		else
		{
			this.metrics.setBounds(this.frameData.offsetX[index], this.frameData.offsetY[index],
				this.frameData.frameWidth[index], this.frameData.frameHeight[index]);
		}
	}

	public final short[] getSequence(int index)
	{
		return this.frameData.sequences[index];
	}

	public final int getWidth()
	{
		return this.metrics.width;
	}

	public final int getHeight()
	{
		return this.metrics.height;
	}

	public final int getOffsetY()
	{
		return this.metrics.y;
	}

	public final int frameWidth(int index)
	{
		return this.frameData == null ? this.image.getWidth() : this.frameData.frameWidth[index];
	}

	public final int frameHeight(int index)
	{
		return this.frameData == null ? this.image.getHeight() : this.frameData.frameHeight[index];
	}

	public final void setFlip(boolean flip)
	{
		this.flip = flip;
	}

	public final boolean isVisible()
	{
		return this.visible;
	}

	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	/**
	 * Sets rect to the area draw(g, x, y) covers.
	 */
	public final void place(final Rect rect, int x, int y)
	{
		// The width is that of the shown frame, matching what draw uses.
		rect.setBounds(this.flip ? x - this.metrics.width : x, y, this.metrics.width, this.metrics.height);
	}

	public final void draw(Surface g, int x, int y)
	{
		this.drawFrame(g, x, y, this.frame);
	}

	public final void drawFrame(Surface g, int x, int y, int index)
	{
		if (!this.visible)
		{
			return;
		}
		final int width = this.frameWidth(index);
		if (this.flip)
		{
			// Moving x left by the frame width puts the mirrored frame's right edge at the given
			// x.
			x -= width;
		}
		if (this.frameData == null)
		{
			g.drawImageFlags(this.image, x, y, this.flip ? Integer.MIN_VALUE : 0);
		}
		else
		{
			g.drawRegionFlags(this.image, x, y, width, this.frameData.frameHeight[index],
				this.frameData.frameX[index], this.frameData.frameY[index], this.flip ? Integer.MIN_VALUE : 0);
		}
	}
}
