package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * This class holds a table of shape definitions (court spot layouts) loaded from resources.
 */
public final class ShapeTable
{
	/**
	 * Radius is read from the stream; radiusSquared and goalDistance are derived from it and from
	 * the position at load.
	 */
	private static final class Part
	{
		public int radius;
		public int radiusSquared;	// Square of radius.
		public int goalDistance;
		
		public Vector2i position = new Vector2i();
	}
	
	
	private static final class Shape
	{
		public Part[] spots = null;
		public int spotCount = 0;
		public int[] homeSpots = new int[ATTRIBUTE_COUNT];	
	}
	
	private int shapeCount; // Number of shape definitions.
	private Shape[] shapes;
	
	private static int ATTRIBUTE_COUNT = 3;
	private static int TABLE_SEED = 6; 
	private static int COURT_HALF_LENGTH = 838965;
	private static int ENTRY_SEED = 499384;
	private static int MASK_VALUE = 7990;
	private static int GOAL_X = COURT_HALF_LENGTH - 104975;
	
	/**
	 * Only one shape is loaded, from resource 259; shape i would come from resource 259 + i.
	 */
	public final void load()
		throws IOException
	{
		final Vector2i toGoal = Utility.takeVec2();
		
		this.shapeCount = 1;
		this.shapes = new Shape[this.shapeCount];
		
		for (int i = 0; i < this.shapeCount; ++i)
		{
			this.shapes[i] = new Shape();
			
			final byte[] bytes = Utility.readResourceBytes( 259 + i );
			final ByteArrayInputStream inStream = new ByteArrayInputStream(bytes); 
			final DataInputStream stream = new DataInputStream(inStream);
			
			this.shapes[i].spotCount = stream.readShort();
			
			// The second short of the header is read only to skip it.
			stream.readShort();
			
			this.shapes[i].spots = null;
			
			// A zero or negative count leaves spots null, so getRadiusSquared and getPosition must
			// not be called for that shape.
			if (this.shapes[i].spotCount > 0)
			{
				this.shapes[i].spots = new Part[this.shapes[i].spotCount];
				
				for (int j = 0; j < this.shapes[i].spotCount; ++j)
				{
					this.shapes[i].spots[j] = new Part();
					this.shapes[i].spots[j].position.x = stream.readInt();
					this.shapes[i].spots[j].position.y = stream.readInt();
					this.shapes[i].spots[j].radius = stream.readInt();
					this.shapes[i].spots[j].radiusSquared = Utility.fixedMul( 
						this.shapes[i].spots[j].radius,
						this.shapes[i].spots[j].radius
					);
					
					// goalDistance is measured from the point (GOAL_X, 0) to the spot's
					// position.
					toGoal.x = (GOAL_X - this.shapes[i].spots[j].position.x);
					toGoal.y = this.shapes[i].spots[j].position.y;
					
					this.shapes[i].spots[j].goalDistance = toGoal.length();
				}
			}

			for (int j = 0; j < ATTRIBUTE_COUNT; ++j)
			{
				// Each home spot is preceded by one byte that is skipped.
				stream.readByte();
				this.shapes[i].homeSpots[j] = stream.readShort();
			}
		}
		
		Utility.returnVec2( toGoal );
	}
	
	public final int getRadiusSquared(int shape, int spot)
	{
		return this.shapes[shape].spots[spot].radiusSquared;
	}
	
	/**
	 * The 2D position fills x and z; y is always 0.
	 */
	public final void getPosition(int shape, int spot, final Vector3i out)
	{
		out.set(this.shapes[shape].spots[spot].position.x, 0, this.shapes[shape].spots[spot].position.y);
	}
	
	/**
	 * Returns 0 for an index past the table instead of failing; negative indices still fail.
	 */
	public final int getSpotCount(int shape)
	{
		return (shape < this.shapeCount) ? this.shapes[shape].spotCount : 0;
	}
	
	public final int getHomeSpot(int shape, int player)
	{
		return (this.shapes[shape].homeSpots[player]);
	}
}
