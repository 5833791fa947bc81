package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

///////////////////////////////////////////////////////////////////////////////
//
// The timed events of one player animation (resource 1280 + animation, pack 5).
// Entry format (big-endian): short n; n x { short frame, int code }, in time order.
// An event fires when the animation's sequence reaches the start of step `frame`:
// its time is the sum of the ms of the steps before it.

public final class EventQueue
{
	// The sequence's total duration in ms.
	public int length;

	private int[] times;
	private int[] codes;
	// The index of the first event counted by the last advance.
	private int first;

	public EventQueue()
	{
	}

	/**
	 * sequence holds the animation's steps as pairs: frame index, then duration in ms.
	 */
	public final void setup(int resource, short[] sequence) throws IOException
	{
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(Utility.readResourceBytes(resource)));
		final int count = in.readShort();
		times = new int[count];
		codes = new int[count];
		for (int i = 0; i < count; i++)
		{
			final int step = in.readShort();
			int time = 0;
			// time is the sum of the ms of steps 0..frame-1. Durations 100, 50 with frame 2 give
			// 150. A frame past the sequence's step count throws.
			for (int j = 0; j < step; j++)
			{
				time += sequence[j * 2 + 1];
			}
			times[i] = time;
			codes[i] = in.readInt();
		}
		in.close();
		length = 0;
		// Adds every odd entry, which holds the step durations in ms.
		for (int j = 1; j < sequence.length; j += 2)
		{
			length += sequence[j];
		}
	}

	/**
	 * Returns how many events have a time in from..to (from included, to excluded, so an event
	 * at time 0 fires on the first call after the animation starts); eventAt(0) is the first of
	 * them.
	 */
	public final int advance(int from, int to)
	{
		int count = 0;
		for (int i = 0; i < times.length; i++)
		{
			if (times[i] >= from && times[i] < to)
			{
				if (count == 0)
				{
					// Events are in time order, so the matches are contiguous from here. If
					// nothing matches, first keeps its previous value.
					first = i;
				}
				count++;
			}
		}
		return count;
	}

	public final int eventAt(int index)
	{
		// Valid only for index below the count the last advance returned.
		return codes[first + index];
	}
}
