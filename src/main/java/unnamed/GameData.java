/*
 * Loads a card index and a player row table from two byte resources, works out per-card rating
 * averages and per-player fixed-point movement values, and keeps one challenge run in a SaveData.
 * load must run before any card or row lookup, because it sets data, namePoolOffset, cards and
 * topOrder, and computeRatings and loadRowEntry read them. The constructor fills the static tables
 * that directionIndex, getFileName and isValidSave read. The run methods change save in place, and
 * winRound and finish persist it through GameCanvas.saveProfile. writeState and readState move
 * every save field in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GameData
{
	/**
	 * Five fixed-point vectors that directionIndex tests in order; row i pairs with THRESHOLDS[i].
	 */
	public static int[][] DIRECTIONS;

	/**
	 * The smallest dot product with the matching DIRECTIONS row that makes directionIndex return
	 * that row.
	 */
	public static int[] THRESHOLDS;

	private GameCanvas canvas;

	/**
	 * One entry per index record, in file order; topOrder, save.deck and SaveEntry.card hold
	 * indexes into it.
	 */
	private CardInfo[] cards;

	/**
	 * Reader over data; loadRowEntry replaces it with a fresh stream on each call, so no read
	 * position carries over between calls.
	 */
	private DataInputStream input;

	/**
	 * Bytes of resource 256: a 12-byte header, rowCount records of 27 bytes, then the
	 * zero-terminated name pool.
	 */
	private byte[] data;

	private int rowCount;

	/**
	 * Start of the name pool just past the last row; for 100 rows it is 12 + 2700 = 2712.
	 */
	private int namePoolOffset;

	public SaveData save = new SaveData();

	private int cardCount;

	private static String[] FILE_NAMES;

	public static int SHOT_METER_MISS = 58;

	public static int SHOT_METER_GOOD = 81;

	private static int RESERVED_3 = 3;

	private static int RESERVED_6 = 6;

	private static int RESERVED_838965 = 838965;

	private static int RESERVED_499384 = 499384;

	private static int RESERVED_7990 = 7990;

	public static String CHALLENGE_FILE = "challengeData.nba";

	/**
	 * Indexes of the first 30 cards in ascending overall order, with tier-5 cards pushed toward
	 * the end; initCard copies it into save.deck.
	 */
	private int[] topOrder;

	/**
	 * Rebuilds the static tables on each construction, always with the same values, so every
	 * instance sees identical tables.
	 */
	public GameData()
	{
		DIRECTIONS = new int[5][2];
		DIRECTIONS[0][0] = 65536;
		DIRECTIONS[0][1] = 0;
		DIRECTIONS[1][0] = 0;
		DIRECTIONS[1][1] = 65536;
		DIRECTIONS[2][0] = -58085;
		DIRECTIONS[2][1] = 30353;
		DIRECTIONS[3][0] = -58085;
		DIRECTIONS[3][1] = -30353;
		DIRECTIONS[4][0] = 0;
		DIRECTIONS[4][1] = -65536;
		THRESHOLDS = new int[5];
		THRESHOLDS[0] = 0;
		THRESHOLDS[1] = 30353;
		THRESHOLDS[2] = 37424;
		THRESHOLDS[3] = 30353;
		THRESHOLDS[4] = 0;
		FILE_NAMES = new String[3];
		FILE_NAMES[0] = "exhibition.nba";
		FILE_NAMES[1] = "challenge.nba";
	}

	// Reads a zero-terminated string starting at offset.
	public static Text readString(int offset, byte[] bytes)
	{
		// Each byte becomes one char and the terminating zero is left out; an array without a zero
		// past offset ends in ArrayIndexOutOfBoundsException.
		String result = "";
		int k = 0;
		while (true)
		{
			if (bytes[offset + k] == 0)
			{
				return new Text(result);
			}
			result = new StringBuffer().append(result).append((char)bytes[offset + k]).toString();
			k++;
		}
	}

	/**
	 * Returns true whenever it completes; a read error comes out as IOException instead.
	 */
	public final boolean load(GameCanvas canvas) throws IOException
	{
		int j;
		int k;
		this.canvas = canvas;
		this.data = Utility.readResourceBytes(256);
		ByteArrayInputStream stream = new ByteArrayInputStream(this.data);
		this.input = new DataInputStream(stream);
		this.input.mark(0);
		// The row resource starts with three ints. Only the third, the row count, is kept, and
		// these 12 bytes are the header that every record offset skips.
		this.input.readInt();
		this.input.readInt();
		this.rowCount = this.input.readInt();
		this.namePoolOffset = 12 + this.rowCount * 27;
		// The index resource has the same 12-byte header, and its third int is the card count.
		byte[] indexData = Utility.readResourceBytes(257);
		ByteArrayInputStream indexStream = new ByteArrayInputStream(indexData);
		DataInputStream indexInput = new DataInputStream(indexStream);
		indexInput.readInt();
		indexInput.readInt();
		this.cardCount = indexInput.readInt();
		// Each index record is 19 bytes: 1 id byte, three 2-byte string offsets, 4 code bytes,
		// three 2-byte roster rows and a 2-byte overall. That adds up to 1 + 6 + 4 + 6 + 2 = 19.
		int cardBase = 12 + this.cardCount * 19;
		this.cards = new CardInfo[this.cardCount];
		// -1 marks an empty slot for the insertion below. The tier pass reads all 30 slots, so the
		// index must hold at least 30 cards.
		this.topOrder = new int[30];
		for (int i = 0; i < 30; i++)
		{
			this.topOrder[i] = -1;
		}
		for (j = 0; j < this.cardCount; j++)
		{
			this.cards[j] = new CardInfo();
			CardInfo info;
			(info = this.cards[j]).id = indexInput.readByte();
			// String offsets are signed shorts counted from cardBase, the start of the text pool
			// after the records; for 40 cards cardBase is 12 + 760 = 772.
			info.label = readString(cardBase + indexInput.readShort(), indexData);
			info.title = readString(cardBase + indexInput.readShort(), indexData);
			info.subtitle = readString(cardBase + indexInput.readShort(), indexData);
			info.code = new Text();
			for (k = 0; k < 4; k++)
			{
				info.code.append((char)indexInput.readByte());
			}
			for (k = 0; k < 3; k++)
			{
				info.roster[k] = indexInput.readShort();
			}
			info.overall = indexInput.readShort();
			// Cards from index 30 on get overall recomputed from their roster rows. The first 30
			// keep the file value, which is what the insertion below sorts by.
			computeRatings(info, j >= 30);
			// The first 30 cards are inserted into topOrder sorted by overall rating.
			if (j < 30)
			{
				k = 0;
				// Skips entries with a lower overall, so the order is ascending, and an equal
				// overall lands ahead of the earlier card. Shifting right and writing -1 at k ends
				// the scan, and j is then stored there.
				while (this.topOrder[k] != -1)
				{
					if (this.cards[j].overall > this.cards[this.topOrder[k]].overall)
					{
						k++;
						continue;
					}
					for (int n = 29; n > k; n--)
					{
						this.topOrder[n] = this.topOrder[n - 1];
					}
					this.topOrder[k] = -1;
				}
				this.topOrder[k] = j;
			}
		}
		indexInput.close();
		// Move tier-5 cards into the last four places of the order where possible.
		for (j = 0; j < 4; j++)
		{
			// Tier is 1 + (overall - 32) / 8, so overall 64 to 71 is tier 5 and 72 is tier 6. If
			// the slot does not hold tier 5, the search walks down to the nearest tier-5 card and
			// bubbles it up while the cards between drop one place. For example, if slot 29 holds
			// 75 and slot 27 holds 66, the 66 moves to 29. With no tier-5 card below, nothing
			// moves.
			k = 5;
			if (1 + (this.cards[this.topOrder[29 - j]].overall - 32) / 8 != k)
			{
				for (k = 29 - j; k >= 0; k--)
				{
					if (1 + (this.cards[this.topOrder[k]].overall - 32) / 8 == 5)
					{
						for (int n = k; n < 29 - j; n++)
						{
							int tmp = this.topOrder[n];
							this.topOrder[n] = this.topOrder[n + 1];
							this.topOrder[n + 1] = tmp;
						}
						break;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Needs load to have set data and namePoolOffset, since each roster row is decoded through
	 * loadRowEntry.
	 */
	public final void computeRatings(CardInfo card, boolean recomputeOverall) throws IOException
	{
		int sumWeightBias = 0;
		int sumDunking = 0;
		int sumShooting = 0;
		int sumBlocking = 0;
		int sumBallHandling = 0;
		int sumStealing = 0;
		for (int k = 0; k < 3; k++)
		{
			RowEntry row = loadRowEntry(card.roster[k], k);
			sumStealing += row.stealing;
			sumBallHandling += row.ballHandling;
			sumBlocking += row.blocking;
			sumShooting += row.shooting;
			sumDunking += row.dunking;
			sumWeightBias += row.weightBias;
		}
		card.avgStealing = sumStealing / 3;
		card.avgBallHandling = sumBallHandling / 3;
		card.avgBlocking = sumBlocking / 3;
		card.avgShooting = sumShooting / 3;
		card.avgDunking = sumDunking / 3;
		card.avgWeightBias = sumWeightBias / 3;
		if (recomputeOverall)
		{
			// This is the sum of all six stat sums over 18, which is the mean over three rows and
			// six stats. Every stat at 60 gives 1080 / 18 = 60.
			card.overall = (sumStealing + sumBallHandling + sumBlocking + sumShooting + sumDunking + sumWeightBias) / 18;
		}
	}

	/**
	 * One team card: text read from the index pool, three player row indexes, and integer averages
	 * over those rows.
	 */
	public static class CardInfo
	{
		public int id;

		public Text label;

		public Text title;

		public Text subtitle;

		public Text code;

		/**
		 * Row indexes into data, passed to loadRowEntry.
		 */
		public int[] roster = new int[3];

		public int avgStealing;

		public int avgBallHandling;

		public int avgBlocking;

		public int avgShooting;

		public int avgDunking;

		public int avgWeightBias;

		public int overall;
	}

	/**
	 * One of the three choices rollEntries offers at each level.
	 */
	public static class SaveEntry
	{
		public int card;

		public int sign;

		/**
		 * Picks the amount table in rollEntries; entries rolled below level 9 never share a kind.
		 */
		public int kind;

		public int amount;
	}

	/**
	 * One decoded player row, plus fixed-point values derived from its stats and height.
	 */
	public static class RowEntry
	{
		// The row this entry was loaded from; saves store it to rebuild the same player.
		public int id;

		/**
		 * Copied from role in loadRowEntry.
		 */
		public int teamIndex;

		public int modelId;

		public Text firstName;

		public int slot;

		public Text lastName;

		public int role;

		public int height;

		public int weight;

		public int stealing;

		public int ballHandling;

		public int blocking;

		public int shooting;

		public int dunking;

		public int weightBias;

		public int stealReachSq;

		public int scaleB;

		/**
		 * Half of ratio, since 32768 is 0.5.
		 */
		public int scaleC;

		public int ratio;

		public int topSpeed;

		public int normalSpeed;

		public int jumpHeight;

		public int rimWedgeCos;

		public int rimWedgeSin;

		public int passWedgeCos;

		public int passWedgeSin;

		public int tier;

		public int jumping;
	}

	/**
	 * Run state that writeState and readState persist field by field.
	 */
	public static class SaveData
	{
		/**
		 * replaceSlot and setUnlocked subtract 30 from it to pick a crewRosters and unlocked row,
		 * so it has to lie in 30 to 33.
		 */
		public int cardIndex;

		public int[] slots = new int[3];

		/**
		 * A row index, or -1 when there is no offer.
		 */
		public int offeredPlayer;

		public int coins;

		/**
		 * -1 before a run starts. rollEntries reads deck at 3 * level, so it must stay within 0 to
		 * 9.
		 */
		public int level;

		public int prevLevel;

		public int choice;

		public boolean hasOffer;

		public boolean showing;

		public boolean finished;

		public boolean dirty;

		/**
		 * Card indexes, three per level.
		 */
		public int[] deck = new int[30];

		public GameData.SaveEntry[] entries = new GameData.SaveEntry[3];

		/**
		 * One crew of three row indexes for each of cards 30 to 33.
		 */
		public int[][] crewRosters;

		public boolean[] unlocked;

		/**
		 * Creates the three entries up front so readState and rollEntries can fill them in place.
		 */
		SaveData()
		{
			for (int i = 0; i < 3; i++)
			{
				this.entries[i] = new GameData.SaveEntry();
			}
			this.crewRosters = new int[4][3];
			this.unlocked = new boolean[4];
		}
	}

	/**
	 * Returns the loaded instance itself, so changes to it affect every later lookup.
	 */
	public final CardInfo getCard(int index)
	{
		return this.cards[index];
	}

	/**
	 * Builds new Text objects and copies roster element by element, so edits to the copy leave the
	 * loaded card unchanged.
	 */
	public final CardInfo copyCard(int index)
	{
		CardInfo copy;
		(copy = new CardInfo()).id = this.cards[index].id;
		copy.label = new Text(this.cards[index].label.toString());
		copy.title = new Text(this.cards[index].title.toString());
		copy.subtitle = new Text(this.cards[index].subtitle.toString());
		copy.code = new Text(this.cards[index].code.toString());
		copy.avgStealing = this.cards[index].avgStealing;
		copy.avgBallHandling = this.cards[index].avgBallHandling;
		copy.avgBlocking = this.cards[index].avgBlocking;
		copy.avgShooting = this.cards[index].avgShooting;
		copy.avgDunking = this.cards[index].avgDunking;
		copy.avgWeightBias = this.cards[index].avgWeightBias;
		copy.overall = this.cards[index].overall;
		for (int i = 0; i < 3; i++)
		{
			copy.roster[i] = this.cards[index].roster[i];
		}
		return copy;
	}

	public final RowEntry loadRowEntry(int row, int slot) throws IOException
	{
		RowEntry entry = new RowEntry();
		entry.id = row;
		// Row 5, for example, starts at 12 + 135 = 147.
		int offset = 12 + row * 27;
		// A fresh stream each call starts reading at byte 0, so skipBytes lands on the record no
		// matter what was read before.
		ByteArrayInputStream stream = new ByteArrayInputStream(this.data);
		this.input = new DataInputStream(stream);
		this.input.skipBytes(offset);
		entry.modelId = this.input.readShort();
		entry.firstName = readString(this.namePoolOffset + this.input.readShort(), this.data);
		entry.lastName = readString(this.namePoolOffset + this.input.readShort(), this.data);
		// This is the record layout from offset: 2-byte modelId, two 2-byte string offsets into
		// the pool at namePoolOffset, then a tier byte. After that come five skipped bytes, role,
		// two skipped bytes, height, a 2-byte weight, and nine stat bytes, the last one unused.
		// The total is 27 bytes.
		entry.tier = this.input.readByte();
		entry.slot = slot;
		this.input.readByte();
		this.input.readByte();
		this.input.readByte();
		this.input.readByte();
		this.input.readByte();
		entry.role = this.input.readByte();
		this.input.readByte();
		this.input.readByte();
		entry.teamIndex = entry.role;
		entry.height = this.input.readByte();
		entry.weight = this.input.readShort();
		byte rawSpeed = this.input.readByte();
		entry.blocking = this.input.readByte();
		entry.stealing = this.input.readByte();
		entry.shooting = this.input.readByte();
		entry.weightBias = this.input.readByte();
		entry.dunking = this.input.readByte();
		entry.ballHandling = this.input.readByte();
		entry.jumping = this.input.readByte();
		this.input.readByte();
		// Values are 16.16 fixed point (65536 = 1.0), so shifting a byte left by 16 turns it into
		// a fixed-point integer before scaling. 262144 is 4.0, and normalSpeed is three quarters
		// of topSpeed.
		entry.topSpeed = 262144 + Utility.fixedMul(rawSpeed << 16, 850);
		// With rawSpeed 100, the product is 6553600 times 850, which gives 85000. topSpeed is then
		// 347144 and normalSpeed is 86786 * 3 = 260358.
		entry.normalSpeed = (entry.topSpeed >> 2) * 3;
		// Stat 100 gives 65500, about 1.0. Times 28298 that is 28282, so jumpHeight is about
		// 119836; stat 0 gives 91554.
		entry.jumpHeight = 91554 + Utility.fixedMul(Utility.fixedMul(entry.jumping << 16, 655), 28298);
		// 655 is about 0.01 in 16.16, so a stat of 100 maps to 1.0. 65536 minus that value gives 1
		// for stat 0 and 0 for stat 100, which interpolates rimWedgeAngle between its two ends.
		int rimWedgeAngle = 102943 + Utility.fixedMul(65536 - Utility.fixedMul(entry.dunking << 16, 655), 
				Utility.fixedMul(205887, 58982) - 102943);
		entry.rimWedgeCos = Utility.fixedCos(rimWedgeAngle);
		entry.rimWedgeSin = Utility.fixedSin(rimWedgeAngle);
		// Stat 0 gives 34314 + 34315 = 68629. Stat 100 leaves only 36, so the angle is about
		// 34332.
		int passWedgeAngle = 34314 + Utility.fixedMul(65536 - Utility.fixedMul(entry.ballHandling << 16, 655), 34315);
		entry.passWedgeCos = Utility.fixedCos(passWedgeAngle);
		entry.passWedgeSin = Utility.fixedSin(passWedgeAngle);
		// Height in inches is converted to metres in fixed point (1664 is 0.0254). The shift right
		// by one halves the product.
		int ratio = Utility.fixedMul(Utility.fixedMul(1664, Utility.intToFixed(entry.height)) >> 1, 72090);
		int stealReach = Utility.fixedMul(85000, ratio);
		// Here stealReachSq is the square of stealReach.
		entry.stealReachSq = Utility.fixedMul(stealReach, stealReach);
		entry.scaleB = Utility.fixedMul(43691, ratio);
		entry.scaleC = Utility.fixedMul(32768, ratio);
		entry.ratio = ratio;
		return entry;
	}

	/**
	 * Sets out to end plus normal scaled by the dot product of the start and end difference with
	 * normal, and returns that dot product.
	 */
	public static int computeOffset(Vector3i start, Vector3i end, Vector3i normal, Vector3i out)
	{
		Vector3i delta;
		(delta = new Vector3i()).setDifference(start, end);
		int dist = Utility.dot3(delta, normal);
		out.copyFrom(normal);
		out.scaleBy(dist);
		out.add(end);
		return dist;
	}

	// Works on coordinates shifted right by 4; roots[0] receives the number of roots found.
	public static boolean intersectSphere(Vector3i from, Vector3i dir, Vector3i center, int radius, int[] roots)
	{
		// Copies are taken so the shifts leave the caller's vectors unchanged. Shifting by 4
		// scales every squared term by 1/256, which keeps the dot products smaller.
		Vector3i centerCopy = new Vector3i(center);
		Vector3i start = new Vector3i(from);
		Vector3i direction = new Vector3i(dir);
		centerCopy.x >>= 4;
		centerCopy.y >>= 4;
		centerCopy.z >>= 4;
		start.x >>= 4;
		start.y >>= 4;
		start.z >>= 4;
		direction.x >>= 4;
		direction.y >>= 4;
		direction.z >>= 4;
		int radiusScaled = radius >> 4;
		Vector3i oc = new Vector3i();
		int root2 = 0;
		oc.setDifference(start, centerCopy);
		int dotOd = Utility.dot3(oc, direction);
		int ocSq = Utility.dot3(oc, oc);
		int dSq = Utility.dot3(direction, direction);
		int rSq = Utility.fixedMul(radiusScaled, radiusScaled);
		int leadCoeff;
		int rootCount;
		int root1;
		// The code treats dSq - rSq, twice dotOd and ocSq as quadratic coefficients; a zero
		// leading term falls back to the linear root -ocSq / (2 * dotOd).
		if ((leadCoeff = Utility.fixedMul(131072, dSq - rSq)) == 0)
		{
			if (dotOd == 0)
			{
				return false;
			}
			rootCount = 1;
			if ((root1 = Utility.fixedDiv(-ocSq, Utility.fixedMul(131072, dotOd))) < 0)
			{
				return false;
			}
		}
		else
		{
			int discrim;
			// This is the quarter discriminant; a negative value means no real root.
			if ((discrim = Utility.fixedMul(dotOd, dotOd) + Utility.fixedMul(rSq - dSq, ocSq)) < 0)
			{
				return false;
			}
			rootCount = 2;
			int sqrtDisc = Utility.fixedMul(131072, Utility.fixedSqrt(discrim));
			root1 = Utility.fixedDiv(-dotOd - sqrtDisc, leadCoeff);
			root2 = Utility.fixedDiv(-dotOd + sqrtDisc, leadCoeff);
			// A true result can still carry one negative root; only two negative roots are
			// rejected. roots must have room for three ints.
			if (root1 < 0 && root2 < 0)
			{
				return false;
			}
			if (root1 > root2)
			{
				int tmp = root2;
				root2 = root1;
				root1 = tmp;
			}
		}
		roots[0] = rootCount;
		if (rootCount > 1)
		{
			roots[1] = root1;
			roots[2] = root2;
		}
		else
		{
			roots[1] = root1;
		}
		return true;
	}

	public static int directionIndex(Vector2i vec, boolean flip)
	{
		// Both pooled vectors are released on each return path, so the pool stays balanced.
		Vector2i probe = Utility.takeVec2();
		Vector2i target;
		(target = Utility.takeVec2()).copyFrom(vec);
		if (!flip)
		{
			target.x = -target.x;
			target.y = -target.y;
		}
		for (int i = 0; i < 5; i++)
		{
			probe.x = DIRECTIONS[i][0];
			probe.y = DIRECTIONS[i][1];
			// Row 0 has threshold 0, so any target with x >= 0 returns 0; later rows are reached
			// only for negative x.
			if (Utility.dot2(probe, target) >= THRESHOLDS[i])
			{
				Utility.releaseVec2s(2);
				return i;
			}
		}
		Utility.releaseVec2s(2);
		return 0;
	}

	public static String getFileName(int index)
	{
		return FILE_NAMES[index];
	}

	public static boolean isValidSave(int index) throws IOException
	{
		boolean valid;
		// A store counts as valid only if its first record starts with the header that writeState
		// writes and a nonzero count.
		if (valid = Utility.recordStoreExists(FILE_NAMES[index]))
		{
			byte bytes[] = Utility.readRecord(FILE_NAMES[index], 1);
			ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
			DataInputStream in = new DataInputStream(stream);
			int magic = in.readInt();
			int version = in.readInt();
			int count = in.readInt();
			valid = version == 131143 && magic == 2005406260 && count != 0;
		}
		return valid;
	}

	/**
	 * Writes 163 bytes: 12 of header, 2 + 6 + 2 of indexes, 4 of coins, 3 bytes, 4 booleans, 60 of
	 * deck, 42 of entries and 28 of crews. Shorts and bytes keep only the low bits.
	 */
	public final void writeState(DataOutputStream stream) throws IOException
	{
		stream.writeInt(2005406260);
		stream.writeInt(131143);
		stream.writeInt(1);
		stream.writeShort(save.cardIndex);
		for (int i = 0; i < 3; i++)
		{
			stream.writeShort(save.slots[i]);
		}
		stream.writeShort(save.offeredPlayer);
		stream.writeInt(save.coins);
		stream.writeByte(save.level);
		stream.writeByte(save.prevLevel);
		stream.writeByte(save.choice);
		stream.writeBoolean(save.hasOffer);
		stream.writeBoolean(save.showing);
		stream.writeBoolean(save.finished);
		stream.writeBoolean(save.dirty);
		for (int i = 0; i < 30; i++)
		{
			stream.writeShort(save.deck[i]);
		}
		for (int i = 0; i < 3; i++)
		{
			stream.writeShort(save.entries[i].card);
			stream.writeInt(save.entries[i].sign);
			stream.writeInt(save.entries[i].kind);
			stream.writeInt(save.entries[i].amount);
		}
		for (int i = 0; i < 4; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				stream.writeShort(save.crewRosters[i][j]);
			}
			stream.writeBoolean(save.unlocked[i]);
		}
	}

	public final void readState(DataInputStream stream) throws IOException
	{
		int magic = stream.readInt();
		int version = stream.readInt();
		// On a header or count mismatch it returns with save untouched, though the stream has
		// already consumed those ints.
		if (magic != 2005406260 || version != 131143)
		{
			return;
		}
		if (stream.readInt() != 1)
		{
			return;
		}
		// The signed reads bring stored -1 values back as -1.
		save.cardIndex = stream.readShort();
		for (int i = 0; i < 3; i++)
		{
			save.slots[i] = stream.readShort();
		}
		save.offeredPlayer = stream.readShort();
		save.coins = stream.readInt();
		save.level = stream.readByte();
		save.prevLevel = stream.readByte();
		save.choice = stream.readByte();
		save.hasOffer = stream.readBoolean();
		save.showing = stream.readBoolean();
		save.finished = stream.readBoolean();
		save.dirty = stream.readBoolean();
		for (int i = 0; i < 30; i++)
		{
			save.deck[i] = stream.readShort();
		}
		for (int i = 0; i < 3; i++)
		{
			save.entries[i].card = stream.readShort();
			save.entries[i].sign = stream.readInt();
			save.entries[i].kind = stream.readInt();
			save.entries[i].amount = stream.readInt();
		}
		for (int i = 0; i < 4; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				save.crewRosters[i][j] = stream.readShort();
			}
			save.unlocked[i] = stream.readBoolean();
		}
	}

	/**
	 * Resource of the jingle that Utility.playTrack plays once when the match result panel opens:
	 * entry 4 of /14.v, after the four music tracks. Every save slot uses the same jingle.
	 */
	public static int resultTrack(int slot)
	{
		return 3588;
	}

	public static String getChallengeFile()
	{
		return CHALLENGE_FILE;
	}

	public final int getPayout()
	{
		// This is coins plus 5 per level, capped at 100. Coins 25 at level 3 gives 40, and coins
		// 90 at level 4 gives 100.
		return Math.min(save.coins + save.level * 5, 100);
	}

	public final int getOfferedPlayer()
	{
		return save.offeredPlayer;
	}

	public final boolean hasOfferedPlayer()
	{
		return save.offeredPlayer >= 0;
	}

	public final void selectCard(int index)
	{
		CardInfo card = getCard(index);
		// This stores the card's id, while initCard stores the array index.
		save.cardIndex = card.id;
		for (int i = 0; i < 3; i++)
		{
			// Indexes 30 and up map to rows of crewRosters, so an index below 30 throws.
			save.slots[i] = save.crewRosters[index - 30][i];
		}
		save.level = 0;
	}

	public final void chooseEntry(int card)
	{
		// Keeps the first entry with a matching card; with no match, choice is left as it was.
		for (int i = 0; i < 3; i++)
		{
			if (save.entries[i].card == card)
			{
				save.choice = i;
				return;
			}
		}
	}

	public final void initCard(int index, boolean reload)
	{
		// With reload, the card's file roster overwrites its saved crew; without it, the saved
		// crew is kept.
		if (reload)
		{
			CardInfo card = getCard(index);
			save.cardIndex = index;
			for (int i = 0; i < 3; i++)
			{
				save.crewRosters[index - 30][i] = card.roster[i];
			}
		}
		// For an index below 30, slots keep their old values.
		for (int i = 0; i < 3 && index - 30 >= 0; i++)
		{
			save.slots[i] = save.crewRosters[index - 30][i];
		}
		save.offeredPlayer = -1;
		// A new run starts with 25 coins, level -1 and no offered player. offeredPlayer -1 is what
		// makes hasOfferedPlayer false.
		save.coins = 25;
		save.level = -1;
		save.prevLevel = -1;
		save.choice = -1;
		save.hasOffer = false;
		save.showing = false;
		save.finished = false;
		save.dirty = false;
		for (int i = 0; i < 30; i++)
		{
			// Neighbour swaps can chain: swaps at both i = 1 and i = 2 carry the original deck[0]
			// to position 2.
			save.deck[i] = this.topOrder[i];
		}
		// Lightly shuffle the deck by swapping neighbours with a 25% chance.
		for (int i = 1; i < 30; i++)
		{
			if (Utility.randomInt(100) < 25)
			{
				int tmp = save.deck[i];
				save.deck[i] = save.deck[i - 1];
				save.deck[i - 1] = tmp;
			}
		}
	}

	public final void rollEntries()
	{
		save.hasOffer = false;
		save.showing = false;
		for (int i = 0; i < 3; i++)
		{
			// Level 0 uses deck 0 to 2, and level 9 uses deck 27 to 29.
			save.entries[i].card = save.deck[3 * save.level + i];
			save.entries[i].sign = Utility.randomInt(1);
			int retry = 1;
			if (save.level < 9)
			{
				// Rerolls until no earlier entry has the same kind, giving three distinct kinds
				// out of five.
				while (retry != 0)
				{
					retry = 0;
					save.entries[i].kind = Utility.randomInt(5);
					for (int j = i - 1; j >= 0; j--)
					{
						if (save.entries[j].kind == save.entries[i].kind)
						{
							retry = 1;
							break;
						}
					}
				}
			}
			else
			{
				// From level 9 on, every entry gets kind 0 with amount 21.
				save.entries[i].kind = 0;
			}
			switch (save.entries[i].kind)
			{
			case 0:
				if (save.level < 9)
				{
					int[] values = {7, 11, 15, 21};
					save.entries[i].amount = values[Utility.randomInt(4)];
				}
				else
				{
					save.entries[i].amount = 21;
				}
				break;

			case 1:
			{
				int[] values = {5, 7, 11, 15};
				save.entries[i].amount = values[Utility.randomInt(4)];
			}
			break;

			case 2:
			{
				int[] values = {5, 7, 11, 15};
				save.entries[i].amount = values[Utility.randomInt(4)];
			}
			break;

			case 3:
			{
				int[] values = {3, 5};
				save.entries[i].amount = values[Utility.randomInt(2)];
			}
			break;

			case 4:
			{
				int[] values = {3, 5};
				save.entries[i].amount = values[Utility.randomInt(2)];
			}
			default:
				break;
			}
		}
		// prevLevel equal to level records that this level's entries are already rolled.
		save.prevLevel = save.level;
	}

	public final void winRound()
	{
		// choice must be 0 to 2; the -1 set by initCard would throw here.
		CardInfo card = getCard(save.entries[save.choice].card);
		// The offered player is one of the chosen card's three roster players, picked at random.
		save.offeredPlayer = card.roster[Utility.randomInt(3)];
		save.hasOffer = true;
		save.showing = true;
		// Advancing the level means the next rollEntries reads the next three deck cards.
		save.level++;
		GameCanvas.saveProfile();
	}

	public final void finish()
	{
		save.hasOffer = false;
		save.showing = true;
		save.finished = true;
		GameCanvas.saveProfile();
	}

	public final void resetChoice()
	{
		save.showing = false;
		save.choice = 0;
	}

	public final void replaceSlot(int from, int to)
	{
		for (int i = 0; i < 3; i++)
		{
			if (save.slots[i] == from)
			{
				save.slots[i] = to;
				// Only the first slot that matches is replaced. If no slot holds from, the offered
				// player is still cleared and dirty is set.
				save.crewRosters[save.cardIndex - 30][i] = save.slots[i];
				break;
			}
		}
		save.offeredPlayer = -1;
		save.dirty = true;
	}

	public final void clearOfferedPlayer()
	{
		save.offeredPlayer = -1;
	}

	public final boolean isUnlocked(int index)
	{
		if (index < 0)
		{
			return false;
		}
		// Indexes 30 to 33 map to the four flags.
		return save.unlocked[index - 30];
	}

	public final void setUnlocked(boolean value)
	{
		save.unlocked[save.cardIndex - 30] = value;
		// Calling initCard without reload resets coins, level and deck but keeps the saved crew.
		initCard(save.cardIndex, false);
	}

	public final boolean hasChoice()
	{
		// initCard sets level to -1, so this is false until a run has started.
		return save.level != -1;
	}

	public final void setShowing(boolean showing)
	{
		save.showing = showing;
	}
}
