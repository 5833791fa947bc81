package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

///////////////////////////////////////////////////////////////////////////////
//
// The frames and animation sequences of a sprite strip. Entry format (big-endian):
//   short F; F x { short x, y, w, h, offX, offY, anchorX, anchorY, attachX, attachY };
//   short S; S x { short n; n x { short frame, short ms } }
// x, y, w, h is the frame's source rectangle in the strip. offX/offY is the draw offset
// (player frames are anchored at (71, 90)), anchor the ball in hand, attach the ball
// attach point ((0, 0) hides the ball).

public final class FrameData
{
	public short[] frameX, frameY, frameWidth, frameHeight;
	public short[] offsetX, offsetY;
	public short[] anchorX, anchorY;
	public short[] attachX, attachY;
	/**
	 * One array per sequence holding its steps as pairs: frame index, then duration in ms.
	 */
	public short[][] sequences;

	public FrameData(DataInputStream in) throws IOException
	{
		// Each frame takes 10 shorts, which is 20 bytes. A negative count throws
		// NegativeArraySizeException.
		final int frames = in.readShort();
		frameX = new short[frames];
		frameY = new short[frames];
		frameWidth = new short[frames];
		frameHeight = new short[frames];
		offsetX = new short[frames];
		offsetY = new short[frames];
		anchorX = new short[frames];
		anchorY = new short[frames];
		attachX = new short[frames];
		attachY = new short[frames];
		for (int i = 0; i < frames; i++)
		{
			frameX[i] = in.readShort();
			frameY[i] = in.readShort();
			frameWidth[i] = in.readShort();
			frameHeight[i] = in.readShort();
			offsetX[i] = in.readShort();
			offsetY[i] = in.readShort();
			anchorX[i] = in.readShort();
			anchorY[i] = in.readShort();
			attachX[i] = in.readShort();
			attachY[i] = in.readShort();
		}
		// The sequence table follows directly after the last frame, so the frame loop must consume
		// exactly 20 bytes per frame.
		sequences = new short[in.readShort()][];
		for (int i = 0; i < sequences.length; i++)
		{
			// Twice the step count, because each step is a frame and ms pair. For example, 3 steps
			// make 6 shorts.
			final short[] steps = new short[in.readShort() * 2];
			for (int j = 0; j < steps.length; j++)
			{
				steps[j] = in.readShort();
			}
			sequences[i] = steps;
		}
	}
}
