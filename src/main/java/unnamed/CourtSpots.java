package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A table of court spot layouts loaded from resources.
 */
public final class CourtSpots
{
	/**
	 * Radius is read from the stream; radiusSquared and goalDistance are derived from it and from
	 * the position at load.
	 */
	private static final class Spot
	{
		public int radius;
		public int radiusSquared;	// Square of radius.
		public int goalDistance;
		
		public Vector2i position = new Vector2i();
	}
	
	
	private static final class SpotLayout
	{
		public Spot[] spots = null;
		public int spotCount = 0;
		/**
		 * Sized when the layout is created, so player must be 0..HOME_SPOT_COUNT-1 in getHomeSpot.
		 */
		public int[] homeSpots = new int[HOME_SPOT_COUNT];	
	}
	
	private int layoutCount; // Number of spot layouts.
	private SpotLayout[] layouts;
	
	private static int HOME_SPOT_COUNT = 3;
	private static int TABLE_SEED = 6; 
	private static int COURT_HALF_LENGTH = 838965;
	private static int ENTRY_SEED = 499384;
	private static int MASK_VALUE = 7990;
	/**
	 * With the values above this is 838965 - 104975 = 733990.
	 */
	private static int GOAL_X = COURT_HALF_LENGTH - 104975;
	
	/**
	 * Only one layout is loaded, from resource 259; layout i would come from resource 259 + i.
	 */
	public final void load()
		throws IOException
	{
		// One scratch vector serves every spot of every layout and is handed back once, after all
		// layouts are read.
		final Vector2i toGoal = Utility.takeVec2();
		
		this.layoutCount = 1;
		this.layouts = new SpotLayout[this.layoutCount];
		
		for (int i = 0; i < this.layoutCount; ++i)
		{
			this.layouts[i] = new SpotLayout();
			
			final byte[] bytes = Utility.readResourceBytes( 259 + i );
			final ByteArrayInputStream inStream = new ByteArrayInputStream(bytes); 
			final DataInputStream stream = new DataInputStream(inStream);
			
			// readShort is signed, so a stored count above 32767 reads as negative and the layout
			// gets no spots.
			this.layouts[i].spotCount = stream.readShort();
			
			// The second short of the header is read only to skip it.
			stream.readShort();
			
			this.layouts[i].spots = null;
			
			// A zero or negative count leaves spots null, so getRadiusSquared and getPosition must
			// not be called for that layout.
			if (this.layouts[i].spotCount > 0)
			{
				this.layouts[i].spots = new Spot[this.layouts[i].spotCount];
				
				for (int j = 0; j < this.layouts[i].spotCount; ++j)
				{
					this.layouts[i].spots[j] = new Spot();
					this.layouts[i].spots[j].position.x = stream.readInt();
					this.layouts[i].spots[j].position.y = stream.readInt();
					this.layouts[i].spots[j].radius = stream.readInt();
					this.layouts[i].spots[j].radiusSquared = Utility.fixedMul( 
						this.layouts[i].spots[j].radius,
						this.layouts[i].spots[j].radius
					);
					
					// goalDistance is measured from the point (GOAL_X, 0) to the spot's
					// position.
					toGoal.x = (GOAL_X - this.layouts[i].spots[j].position.x);
					// The goal's y is 0, so this is the y difference up to sign.
					toGoal.y = this.layouts[i].spots[j].position.y;
					
					this.layouts[i].spots[j].goalDistance = toGoal.length();
				}
			}

			// Home spots are read even when the layout has no spots. Per layout the stream holds a
			// 4-byte header, 12 bytes per spot, then 3 × (byte + short). For example, 2 spots take
			// 4 + 24 + 9 = 37 bytes.
			for (int j = 0; j < HOME_SPOT_COUNT; ++j)
			{
				// Each home spot is preceded by one byte that is skipped.
				stream.readByte();
				this.layouts[i].homeSpots[j] = stream.readShort();
			}
		}
		
		Utility.returnVec2( toGoal );
	}
	
	public final int getRadiusSquared(int layout, int spot)
	{
		return this.layouts[layout].spots[spot].radiusSquared;
	}
	
	/**
	 * The 2D position fills x and z; y is always 0.
	 */
	public final void getPosition(int layout, int spot, final Vector3i out)
	{
		out.set(this.layouts[layout].spots[spot].position.x, 0, this.layouts[layout].spots[spot].position.y);
	}
	
	/**
	 * Returns 0 for an index past the table instead of failing; negative indices still fail.
	 */
	public final int getSpotCount(int layout)
	{
		// Any layout from layoutCount upward reports 0 spots.
		return (layout < this.layoutCount) ? this.layouts[layout].spotCount : 0;
	}
	
	public final int getHomeSpot(int layout, int player)
	{
		return (this.layouts[layout].homeSpots[player]);
	}
}
