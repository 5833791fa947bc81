/*
 * Axis-aligned integer rectangle with public fields that is changed in place: intersect clips it
 * to another rectangle, and setInset or inset shrink or grow it by the same amount on opposite
 * sides.
 */
package unnamed;

///////////////////////////////////////////////////////////////////////////////
//
// This class represents a rectangle.

public final class Rect
{
	public int x, y, width, height;
	
	public Rect()
	{
	}
	
	public Rect(int x, int y, int width, int height)
	{
		this.setBounds(x, y, width, height);
	}
	
	public final void setBounds(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	public final void copyFrom(final Rect rect)
	{
		this.setBounds(rect.x, rect.y, rect.width, rect.height);
	}
	
	/**
	 * Overlap uses strict comparisons, so rectangles that only share an edge count as disjoint.
	 * For example, this (0,0,10,10) against (5,5,10,10) is trimmed on the left and top to
	 * (5,5,5,5) and returns true. With no overlap, every field is zeroed and false is returned.
	 */
	public final boolean intersect(final Rect rect)
	{
		final boolean intersect = (
			rect.x < (x + width) && 
			rect.y < (y + height) &&
			x < (rect.x + rect.width) &&
			y < (rect.y + rect.height)
		);
		
		if (intersect) 
		{
			if (x < rect.x)
			{
				width -= rect.x - x;
				x = rect.x;
			}
			
			if (y < rect.y)
			{
				height -= rect.y - y;
				y = rect.y;
			}
			
			if (x + width > rect.x + rect.width)
				width = rect.x + rect.width - x;
				
			if (y + height > rect.y + rect.height)
				height = rect.y + rect.height - y;	
				
			return width > 0 && height > 0;
		}
		else
		{
			width = height = (x = y = 0);
			return false;
		}
	}
	
	public final void setInset(final Rect other, int dx, int dy)
	{
		x = other.x + dx;
		y = other.y + dy;
		width = other.width - (dx << 1);
		height = other.height - (dy << 1);
	}
	
	public final void inset(int dx, int dy)
	{
		setInset(this, dx, dy);
	}
}
