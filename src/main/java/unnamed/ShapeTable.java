package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

///////////////////////////////////////////////////////////////////////////////
//
// This class holds a table of shape definitions loaded from resources.

public final class ShapeTable
{
	/**
	 * Height is read from the stream; weight and length are derived from it and from the offset at
	 * load.
	 */
	private static final class Part
	{
		public int height;
		public int weight;	// Square of height.
		public int length;
		
		public Vector2i offset = new Vector2i();
	}
	
	
	private static final class Shape
	{
		public Part[] parts = null;
		public int partCount = 0;
		public int[] attributes = new int[3];	
	}
	
	private int entryCount; // Number of shape definitions.
	private Shape[] entries;
	
	private static int ATTRIBUTE_COUNT = 3;
	private static int TABLE_SEED = 6; 
	private static int HEADER_MAGIC = 838965 * 1;
	private static int ENTRY_SEED = 499384 * 1;
	private static int MASK_VALUE = 7990 * 1;
	private static int BASE_OFFSET = HEADER_MAGIC - 104975 * 1;
	
	/**
	 * Only one entry is loaded, from resource 259; entry i would come from resource 259 + i.
	 */
	public final void load()
		throws IOException
	{
		final Vector2i tmpBounds = Utility.takeVec2();
		
		this.entryCount = 1;
		this.entries = new Shape[this.entryCount];
		
		for (int i = 0; i < this.entryCount; ++i)
		{
			this.entries[i] = new Shape();
			
			final byte[] bytes = Utility.readResourceBytes( 259 + i );
			final ByteArrayInputStream inStream = new ByteArrayInputStream(bytes); 
			final DataInputStream stream = new DataInputStream(inStream);
			
			this.entries[i].partCount = stream.readShort();
			
			// The second short of the header is read only to skip it.
			stream.readShort();
			
			this.entries[i].parts = null;
			
			// A zero or negative count leaves parts null, so getWeight and getPosition must not be
			// called for that shape.
			if (this.entries[i].partCount > 0)
			{
				this.entries[i].parts = new Part[this.entries[i].partCount];
				
				for (int j = 0; j < this.entries[i].partCount; ++j)
				{
					this.entries[i].parts[j] = new Part();
					this.entries[i].parts[j].offset.x = stream.readInt();
					this.entries[i].parts[j].offset.y = stream.readInt();
					this.entries[i].parts[j].height = stream.readInt();
					this.entries[i].parts[j].weight = Utility.fixedMul( 
						this.entries[i].parts[j].height,
						this.entries[i].parts[j].height
					);
					
					// Length is measured from the point (BASE_OFFSET, 0) to the part's offset,
					// with x mirrored.
					tmpBounds.x = (BASE_OFFSET - this.entries[i].parts[j].offset.x);
					tmpBounds.y = this.entries[i].parts[j].offset.y;
					
					this.entries[i].parts[j].length = tmpBounds.length();
				}
			}

			for (int j = 0; j < ATTRIBUTE_COUNT; ++j)
			{
				// Each attribute is preceded by one byte that is skipped.
				stream.readByte();
				this.entries[i].attributes[j] = stream.readShort();
			}
		}
		
		Utility.returnVec2( tmpBounds );
	}
	
	public final int getWeight(int shape, int stone)
	{
		return this.entries[shape].parts[stone].weight;
	}
	
	/**
	 * The 2D offset fills x and z; y is always 0.
	 */
	public final void getPosition(int shape, int stone, final Vector3i out)
	{
		out.set(this.entries[shape].parts[stone].offset.x, 0, this.entries[shape].parts[stone].offset.y);
	}
	
	/**
	 * Returns 0 for an index past the table instead of failing; negative indices still fail.
	 */
	public final int getEntryCount(int index)
	{
		return (index < this.entryCount) ? this.entries[index].partCount : 0;
	}
	
	public final int getAttribute(int index, int attribute)
	{
		return (this.entries[index].attributes[attribute]);
	}
}
