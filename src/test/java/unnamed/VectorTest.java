/*
 * Unit tests for the fixed-point vector and conversion helpers, with every value scaled by ONE;
 * they check a difference with its squared and true length, a length that ignores the middle
 * coordinate, rounding and truncation to int, and the sign returned by sideOf.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VectorTest
{
	/**
	 * ONE is 2^16, so v * ONE holds the whole number v; for example 5 * ONE is 327680.
	 */
	private static final int ONE = 65536;

	@Test
	public void boundsDifferenceAndLengthsAreFixedPoint()
	{
		Vector2i a = new Vector2i();
		Vector2i b = new Vector2i();
		a.set(5 * ONE, -1 * ONE);
		b.set(2 * ONE, -5 * ONE);
		Vector2i d = new Vector2i();
		d.setDifference(a, b);
		assertEquals(3 * ONE, d.x);
		assertEquals(4 * ONE, d.y);
		// 3² + 4² = 25 is expected as 25 * ONE, so squaredLength stays in the same fixed-point
		// scale as its inputs.
		assertEquals(25 * ONE, d.squaredLength());
		// The delta of 2 raw units allows for rounding in the square root.
		assertEquals(5 * ONE, d.length(), 2);
	}

	@Test
	public void flatLengthIgnoresHeight()
	{
		// Only x = 3 and z = -4 count, giving 5; the y of 100 makes no difference.
		assertEquals(5 * ONE, new Vector3i(3 * ONE, 100 * ONE, -4 * ONE).flatLength(), 2);
	}

	@Test
	public void fixedToIntRoundedRoundsHalvesUp()
	{
		assertEquals(2, Utility.fixedToIntRounded(ONE + ONE / 2));
		// Exact halves go up, so 1.5 gives 2 while one raw unit below it gives 1.
		assertEquals(1, Utility.fixedToIntRounded(ONE + ONE / 2 - 1));
		// The upward rule also applies below zero: -1.5 gives -1, and one raw unit further down
		// gives -2.
		assertEquals(-1, Utility.fixedToIntRounded(-ONE - ONE / 2));
		assertEquals(-2, Utility.fixedToIntRounded(-ONE - ONE / 2 - 1));
	}

	@Test
	public void fixedToIntTruncatesTowardZero()
	{
		assertEquals(-2, Utility.fixedToInt(-2 * ONE));
		// Unlike the rounded version, -1.5 becomes -1 because the fraction is dropped toward zero.
		assertEquals(-1, Utility.fixedToInt(-ONE - ONE / 2));
		assertEquals(1, Utility.fixedToInt(ONE + ONE / 2));
	}

	@Test
	public void sideOfUsesTheSignOfTheFlatDotProductWithoutOverflow()
	{
		Vector3i dir = new Vector3i(ONE, ONE, 0);
		// y would make the dot product positive.
		assertEquals(-1, Utility.sideOf(dir, new Vector3i(-ONE, 50 * ONE, ONE)));
		// With x at 0 and dir's z at 0, the flat product is 0 even though y is 50.
		assertEquals(0, Utility.sideOf(dir, new Vector3i(0, 50 * ONE, ONE)));
		// 2^30 * 4 overflows an int to 0.
		assertEquals(1, Utility.sideOf(new Vector3i(1 << 30, 0, 0), new Vector3i(4, 0, 0)));
	}
}
