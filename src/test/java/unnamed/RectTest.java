/*
 * Checks that Rect.intersect clips to the overlap and zeroes the rectangle when there is none.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RectTest
{
	@Test
	public void intersectClipsToTheOtherAndZeroesWithoutOverlap()
	{
		Rect r = new Rect(-10, 5, 100, 50);
		// x becomes max(-10, 0) = 0 and the right edge min(90, 60) = 60, so width is 60; the
		// bottom is min(55, 30) = 30, so height is 25.
		assertTrue(r.intersect(new Rect(0, 0, 60, 30)));
		assertEquals(0, r.x);
		assertEquals(5, r.y);
		assertEquals(60, r.width);
		assertEquals(25, r.height);

		Rect apart = new Rect(0, 0, 10, 10);
		// Rectangles that only touch at x = 10 do not overlap.
		assertFalse(apart.intersect(new Rect(10, 0, 5, 5)));
		assertEquals(0, apart.x + apart.y + apart.width + apart.height);
	}
}
