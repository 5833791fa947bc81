/*
 * Builds sprite data in memory and checks how the game reads it. FrameData must read fields in
 * pack order; IconSet steps through a sequence by time, loops, and places flipped frames;
 * EventQueue times events by the step durations it is given. The event pack is put into Utility's
 * resource cache so that no file is read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest
{
	private static DataInputStream in(byte[] b)
	{
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	/** Three frames whose ten fields are 10 * frame + field; sequence 0 = frame 2 for 100 ms, frame 0 for 50 ms; sequence 1 = frame 1. */
	private static FrameData frameData() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The frame count comes first, followed by 3 × 10 shorts in which value i is field i % 10
		// of frame i / 10.
		out.writeShort(3);
		for (int i = 0; i < 30; i++)
		{
			out.writeShort(i);
		}
		// Each sequence is a frame count followed by frame and milliseconds pairs: sequence 0 is
		// {2, 100, 0, 50}, and sequence 1 is {1, 40}.
		short[] seqs = { 2, 2, 100, 0, 50, 1, 1, 40 };
		out.writeShort(2);
		for (int i = 0; i < seqs.length; i++)
		{
			out.writeShort(seqs[i]);
		}
		return new FrameData(in(bytes.toByteArray()));
	}

	@Test
	public void frameDataReadsFieldsInPackOrder() throws Exception
	{
		FrameData d = frameData();
		short[][] fields = { d.frameX, d.frameY, d.frameWidth, d.frameHeight, d.offsetX, d.offsetY, d.anchorX, d.anchorY,
			d.attachX, d.attachY };
		for (int k = 0; k < fields.length; k++)
		{
			// Frame 2's field k holds 20 + k.
			assertEquals(20 + k, fields[k][2]);
		}
	}

	private static void assertFrame(IconSet icon, int frame)
	{
		assertEquals(frame, icon.frame);
		int base = frame * 10;
		// The metrics take x from field 4, y from field 5, width from field 2 and height from
		// field 3.
		assertEquals(base + 4, icon.metrics.x);
		assertEquals(base + 5, icon.metrics.y);
		assertEquals(base + 2, icon.metrics.width);
		assertEquals(base + 3, icon.metrics.height);
	}

	@Test
	public void iconSetFollowsItsSequenceInTimeAndLoops() throws Exception
	{
		IconSet icon = new IconSet((Image) null, frameData());
		// Sequence 0 starts at 1000: frame 2 runs until 1100, frame 0 until 1150, and then the
		// sequence loops back to frame 2.
		icon.setFrame(0, 1000);
		assertFrame(icon, 2);
		icon.update(1099);
		assertFrame(icon, 2);
		icon.update(1100);
		assertFrame(icon, 0);
		icon.update(1150);
		assertFrame(icon, 2);
		icon.selectIcon(1);
		assertFrame(icon, 1);

		Rect r = new Rect();
		icon.setFlip(true);
		icon.place(r, 50, 7);
		// Flipped, the frame extends left of 50 by its width, 12 (frame 1, field 2).
		assertEquals(50 - 12, r.x);
		assertEquals(12, r.width);
	}

	@Test
	public void eventQueueTimesEventsByTheStepsBeforeThem() throws Exception
	{
		// Pack 5 with one entry (id 1280): events at step 0 (code 7) and twice at step 2 (codes 9, 11).
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1);
		// The sizes follow from the writes: 3 events of 6 bytes each (a short step and an int
		// code), plus the 2-byte count, plus 12.
		out.writeInt(12 + 2 + 3 * 6);
		out.writeInt(12);
		out.writeShort(3);
		out.writeShort(0);
		out.writeInt(7);
		out.writeShort(2);
		out.writeInt(9);
		out.writeShort(2);
		out.writeInt(11);
		Field cache = Utility.class.getDeclaredField("resourceCache");
		cache.setAccessible(true);
		((Hashtable) cache.get(null)).put("/5.v", bytes.toByteArray());

		EventQueue q = new EventQueue();
		q.setup(1280, new short[] { 0, 100, 1, 50, 2, 30 });
		// Steps last 100 + 50 + 30 = 180.
		assertEquals(180, q.length);
		// Step 0 starts at 0, so the range [0, 1) holds its event.
		assertEquals(1, q.advance(0, 1));
		assertEquals(7, q.eventAt(0));
		// Step 2 starts at 100 + 50 = 150, so nothing falls before it.
		assertEquals(0, q.advance(1, 150));
		assertEquals(2, q.advance(150, 151));
		assertEquals(9, q.eventAt(0));
		assertEquals(11, q.eventAt(1));
	}
}
