package unnamed;

///////////////////////////////////////////////////////////////////////////////
//
// A 2-D vector in 16.16 fixed point, handed out by Utility's vec2 pool
// (takeVec2/returnVec2). On the court, y holds the world z.

public final class Vector2i
{
	public int x, y;

	public Vector2i()
	{
	}

	public final void set(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final void copyFrom(final Vector2i other)
	{
		this.set(other.x, other.y);
	}

	/**
	 * Sets this vector to one minus two.
	 */
	public final void setDifference(final Vector2i one, final Vector2i two)
	{
		// one or two may be this vector: both differences are worked out before set writes either
		// field.
		this.set(one.x - two.x, one.y - two.y);
	}

	/**
	 * Squared length in 16.16; callers compare it with squared distances.
	 */
	public final int squaredLength()
	{
		return (int)Utility.squaredLength2(x, y);
	}

	public final int length()
	{
		return Utility.fixedLength2(x, y);
	}
}
