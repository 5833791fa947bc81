package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

///////////////////////////////////////////////////////////////////////////////
//
// A sprite strip that can be recoloured. The entry is the bytes of an 8-bit
// indexed PNG; setPalette builds the image with its PLTE chunk replaced by the
// given colours (a team's palette).

public final class FrameSet
{
	private byte[] png;
	public Image image;

	public FrameSet(DataInputStream in, int length) throws IOException
	{
		png = new byte[length];
		in.readFully(png);
	}

	/**
	 * Shares the PNG bytes, which are never changed, so a new palette leaves the original alone.
	 */
	public FrameSet(final FrameSet other)
	{
		png = other.png;
		image = other.image;
	}

	/**
	 * palette holds 0xAARRGGBB colours, as Utility.loadPalette returns them.
	 */
	public final void setPalette(int[] palette) throws IOException
	{
		// The chunk: data length, "PLTE", R, G, B per colour, then the CRC of type and data.
		final int length = palette.length * 3;
		// Twelve bytes frame the data: 4 for the length, 4 for the type and 4 for the CRC. For
		// example, 16 colours give 48 data bytes and a 60-byte chunk.
		final byte[] chunk = new byte[length + 12];
		putInt(chunk, 0, length);
		putInt(chunk, 4, 0x504c5445);
		for (int i = 0; i < palette.length; i++)
		{
			// Only red, green and blue are stored, so the alpha byte of each colour is dropped.
			chunk[8 + i * 3] = (byte)(palette[i] >> 16);
			chunk[9 + i * 3] = (byte)(palette[i] >> 8);
			chunk[10 + i * 3] = (byte)palette[i];
		}
		// The CRC starts at offset 4, so it covers the type and the data but not the length field.
		putInt(chunk, length + 8, crc32(chunk, 4, length + 4));
		image = Utility.decodeImageWithBuffer(new DataInputStream(new ByteArrayInputStream(png)), null, chunk, chunk.length);
	}

	private static void putInt(byte[] bytes, int offset, int value)
	{
		bytes[offset] = (byte)(value >> 24);
		bytes[offset + 1] = (byte)(value >> 16);
		bytes[offset + 2] = (byte)(value >> 8);
		bytes[offset + 3] = (byte)value;
	}

	private static int crc32(byte[] bytes, int offset, int length)
	{
		int crc = -1;
		for (int i = offset; i < offset + length; i++)
		{
			crc ^= bytes[i] & 0xff;
			for (int k = 0; k < 8; k++)
			{
				// -(crc & 1) is all ones when the low bit is set and zero otherwise, so the
				// polynomial is folded in only for a set bit.
				crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
			}
		}
		return ~crc;
	}
}
