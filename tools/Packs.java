/*
 * Turns the plain source files into every resource entry and writes them grouped into pack files.
 * Each generator builds one entry at a time in the shared buf/out pair, opened by begin() or by
 * assigning buf directly. It then files a copy under its id with put(id) into the sorted entries
 * map, and writePacks groups the ids by id >> 8. The order in main matters: teams needs the
 * ratings that players returns, frames looks up strips that images records, and events checks the
 * frame counts that frames stores in animFrames.
 */
import java.io.*;
import java.util.*;
import java.util.zip.*;

///////////////////////////////////////////////////////////////////////////////
//
// Builds the resource packs the game reads: id i is entry i & 0xff of "/(i >> 8).v",
// a pack being int entry count, int total size, one absolute int start offset per
// entry, then the entries. Sources are the plain files in tools/packs/. Run from
// the repository root: java tools/Packs.java. The output is the same on every run.

public class Packs
{
	static final String SRC = "tools/packs/", OUT = "src/main/resources/";
	/**
	 * Each language must supply texts 0 to 261, and no pack file may exceed MAX_PACK bytes.
	 */
	static final int TEXTS = 262, MAX_PACK = 50000;
	static final String[] LANGUAGES = { "en", "fr" };
	/**
	 * Each string is a 3-by-5 bitmap, read row by row with three characters per row, where '1' is
	 * a lit cell; image uses it for the shapes '0' to '9'.
	 */
	static final String[] DIGITS = { "111101101101111", "010110010010111", "111001111100111", "111001111001111",
		"101101111001001", "111100111001111", "111100111101111", "111001010010010", "111101111101111", "111101111001111" };

	/**
	 * Sorted by id so that writePacks can take each pack's range as a submap.
	 */
	static TreeMap<Integer, byte[]> entries = new TreeMap<Integer, byte[]>();
	static HashMap<Integer, int[]> strips = new HashMap<Integer, int[]>(); // image id -> frame w, h, count
	/**
	 * Maps the animation number of each "anim" line to its frame count, which events then checks
	 * against.
	 */
	static HashMap<Integer, Integer> animFrames = new HashMap<Integer, Integer>();
	/**
	 * Holds the entry being built; put stores a copy, so the next begin() can start afresh.
	 */
	static ByteArrayOutputStream buf;
	static DataOutputStream out;

	public static void main(String[] args) throws IOException
	{
		texts();
		int[][] rows = players();
		teams(rows);
		moves();
		spots();
		images();
		frames();
		events();
		// A fresh buffer is needed here because the current one was already filed as event list
		// 1322; without it the store byte would only be added to that old buffer.
		begin();
		out.writeByte(0); // store data: no catalogue
		put(1539);
		writePacks();
	}

	/** Non-comment lines of a source file; trailing " #" comments are cut unless keepHash. */
	static List<String> lines(String name, boolean keepHash) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(SRC + name), "UTF-8"));
		List<String> list = new ArrayList<String>();
		for (String s; (s = in.readLine()) != null; )
		{
			// Everything from the first " #" is cut, so "5 3 # note" becomes "5 3".
			if (!keepHash && s.indexOf(" #") >= 0)
			{
				s = s.substring(0, s.indexOf(" #"));
			}
			if (s.trim().length() > 0 && !s.startsWith("#"))
			{
				list.add(keepHash ? s : s.trim());
			}
		}
		in.close();
		return list;
	}

	static String[] words(String s)
	{
		return s.trim().split("\\s+");
	}

	static int num(String s)
	{
		// A non-number throws NumberFormatException, which stops the whole build.
		return Integer.parseInt(s.trim());
	}

	static void begin()
	{
		buf = new ByteArrayOutputStream();
		out = new DataOutputStream(buf);
	}

	static void put(int id)
	{
		// A second entry for the same id throws instead of silently replacing the first.
		if (entries.put(id, buf.toByteArray()) != null)
		{
			throw new IllegalStateException("resource " + id + " made twice");
		}
	}

	/** Text packs 512+L (short count, count UTF strings) and the language table 264. */
	static void texts() throws IOException
	{
		// The language table is kept in its own stream because buf is reused for each language's
		// text pack.
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream tableOut = new DataOutputStream(table);
		tableOut.writeByte(LANGUAGES.length);
		for (int l = 0; l < LANGUAGES.length; l++)
		{
			String[] text = new String[TEXTS];
			String name = null, locale = null;
			for (String s : lines(LANGUAGES[l] + ".txt", true))
			{
				// Each line is "key<TAB>value". A key of 262 or more throws, and a repeated key
				// keeps its last value.
				String key = s.substring(0, s.indexOf('\t')), value = s.substring(s.indexOf('\t') + 1);
				if (key.equals("@name"))
				{
					name = value;
				}
				else if (key.equals("@locale"))
				{
					locale = value;
				}
				else
				{
					text[num(key)] = value;
				}
			}
			tableOut.writeUTF(name);
			tableOut.writeUTF(locale);
			begin();
			out.writeShort(TEXTS);
			for (int i = 0; i < TEXTS; i++)
			{
				if (text[i] == null)
				{
					throw new IllegalStateException(LANGUAGES[l] + ": no text " + i);
				}
				out.writeUTF(text[i]);
			}
			// Language l becomes id 512 + l, which is pack 2, entry l.
			put(512 + l);
		}
		// The finished table is swapped into buf so that put files it as id 264, which is pack 1,
		// entry 8.
		buf = table;
		put(264);
	}

	/** Writes the 0-terminated ASCII strings of a GameData string pool, returning their offsets. */
	static int string(ByteArrayOutputStream pool, HashMap<String, Integer> seen, String s)
	{
		// A repeated string reuses its first offset, so equal names are stored once.
		if (!seen.containsKey(s))
		{
			seen.put(s, pool.size());
			for (int i = 0; i < s.length(); i++)
			{
				if (s.charAt(i) > 126)
				{
					throw new IllegalStateException("not ASCII: " + s);
				}
				pool.write(s.charAt(i));
			}
			pool.write(0);
		}
		return seen.get(s);
	}

	/** Player table 256: 12-byte header, 27-byte rows, string pool. Returns each row's 6 ratings. */
	static int[][] players() throws IOException
	{
		List<String> list = lines("players.txt", false);
		int[][] ratings = new int[list.size()][];
		ByteArrayOutputStream pool = new ByteArrayOutputStream();
		HashMap<String, Integer> seen = new HashMap<String, Integer>();
		begin();
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(list.size());
		for (int r = 0; r < list.size(); r++)
		{
			// first last pos height weight level shoot handle speed dunk rebound defense jump
			String[] w = words(list.get(r));
			int level = num(w[5]);
			// The 27 bytes of a row are: zero, the first- and last-name offsets, level, five
			// zeros, pos, two zeros, height, weight as a short, level again, seven ratings and a
			// zero.
			out.writeShort(0);
			out.writeShort(string(pool, seen, w[0]));
			out.writeShort(string(pool, seen, w[1]));
			out.writeByte(level);
			out.write(new byte[5]);
			out.writeByte(num(w[2]));
			out.write(new byte[2]);
			out.writeByte(num(w[3]));
			out.writeShort(num(w[4]));
			out.writeByte(level);
			// blocking, stealing, shooting, weightBias, dunking, ballHandling, jumping
			int[] order = { 8, 6, 9, 11, 10, 7, 12 };
			for (int k = 0; k < order.length; k++)
			{
				out.writeByte(num(w[order[k]]));
			}
			out.writeByte(0);
			// Columns 6 to 11 are kept so that teams can average them.
			ratings[r] = new int[] { num(w[6]), num(w[7]), num(w[8]), num(w[9]), num(w[10]), num(w[11]) };
		}
		// The pool follows the rows, and the name offsets are counted from its start.
		pool.writeTo(out);
		put(256);
		return ratings;
	}

	/** Team table 257, team logos 2816+t and team palettes 3072+2t (home) / +1 (away). */
	static void teams(int[][] rows) throws IOException
	{
		List<String> list = lines("teams.txt", true);
		ByteArrayOutputStream pool = new ByteArrayOutputStream();
		HashMap<String, Integer> seen = new HashMap<String, Integer>();
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream tableOut = new DataOutputStream(table);
		tableOut.writeInt(0);
		tableOut.writeInt(0);
		tableOut.writeInt(list.size());
		for (int t = 0; t < list.size(); t++)
		{
			// The fields are tab-separated: a 4-character code, three strings, home and away
			// colours in hex, and the roster.
			String[] f = list.get(t).split("\t");
			String[] roster = words(f[6]);
			int sum = 0;
			for (int k = 0; k < 3; k++)
			{
				for (int j = 0; j < 6; j++)
				{
					sum += rows[num(roster[k])][j];
				}
			}
			// This is the integer mean of the 18 ratings of the first three roster players; for
			// example, a sum of 900 gives 50.
			int overall = sum / 18;
			if (f[0].length() != 4 || overall < 32 || overall > 71)
			{
				throw new IllegalStateException("team " + t + ": code " + f[0] + ", overall " + overall);
			}
			tableOut.writeByte(t);
			tableOut.writeShort(string(pool, seen, f[1]));
			tableOut.writeShort(string(pool, seen, f[2]));
			tableOut.writeShort(string(pool, seen, f[3]));
			// writeBytes writes the low byte of each character, which gives 4 bytes for the
			// checked code.
			tableOut.writeBytes(f[0]);
			for (int k = 0; k < 3; k++)
			{
				tableOut.writeShort(num(roster[k]));
			}
			tableOut.writeShort(overall);
			int home = Integer.parseInt(f[4], 16), away = Integer.parseInt(f[5], 16);
			// The logo is a 24-by-24 box filled with the away colour and edged with the home
			// colour.
			image(2816 + t, 24, 24, "B", away, home);
			for (int k = 0; k < 2; k++)
			{
				int jersey = k == 0 ? home : away;
				buf = new ByteArrayOutputStream();
				// This entry is a bare PLTE chunk whose edge colour is the jersey colour with each
				// channel divided by 4; for example, 0xFF8040 gives 0x3F2010.
				chunk(new DataOutputStream(buf), "PLTE", palette(jersey, (jersey >> 2) & 0x3f3f3f));
				put(3072 + 2 * t + k);
			}
		}
		pool.writeTo(tableOut);
		buf = table;
		put(257);
	}

	/** Action table 258: 14 records of 12 ints. */
	static void moves() throws IOException
	{
		List<String> list = lines("moves.txt", false);
		begin();
		for (String s : list)
		{
			for (String w : words(s))
			{
				out.writeInt(num(w));
			}
		}
		// 14 × 12 × 4 = 672 bytes; only the total is checked, so the numbers may be split across
		// lines in any way.
		if (buf.size() != 14 * 12 * 4)
		{
			throw new IllegalStateException("moves.txt: 14 lines of 12 numbers");
		}
		put(258);
	}

	/** Court spots 259: short N, short 0, N x (int x, int z, int radius), 3 x (byte 0, short start). */
	static void spots() throws IOException
	{
		List<String> list = lines("spots.txt", false);
		begin();
		// One line, the "start" line, is left out of the count; its three (0, short) triples are
		// written where it appears in the file.
		out.writeShort(list.size() - 1);
		out.writeShort(0);
		for (String s : list)
		{
			String[] w = words(s);
			if (w[0].equals("start"))
			{
				for (int k = 1; k <= 3; k++)
				{
					out.writeByte(0);
					out.writeShort(num(w[k]));
				}
			}
			else
			{
				for (int k = 0; k < 3; k++)
				{
					out.writeInt(num(w[k]));
				}
			}
		}
		put(259);
	}

	/** Images (and the MIDlet icon and the music) listed in images.txt. */
	static void images() throws IOException
	{
		for (String s : lines("images.txt", false))
		{
			String[] w = words(s);
			if (w[0].equals("midi"))
			{
				midi(num(w[1]), Arrays.copyOfRange(w, 2, w.length));
				continue;
			}
			// "icon" becomes id -1 so that image builds it like any other; it is removed again
			// below, written to icon.png and kept out of the packs.
			int id = w[0].equals("icon") ? -1 : num(w[0]);
			image(id, num(w[1]), num(w[2]), w[3], Integer.parseInt(w[4], 16), Integer.parseInt(w[5], 16));
		}
		FileOutputStream icon = new FileOutputStream(OUT + "icon.png");
		icon.write(entries.remove(-1));
		icon.close();
	}

	static byte[] palette(int fill, int edge)
	{
		// Index 0 is black and is made transparent by tRNS; index 3 is the skin tone used for 'P'
		// heads.
		int[] rgb = { 0x000000, fill, edge, 0xD8A070 };
		byte[] p = new byte[12];
		for (int i = 0; i < 12; i++)
		{
			// Byte i is channel i % 3 of colour i / 3, red first; for example, i = 4 is the green
			// of fill.
			p[i] = (byte) (rgb[i / 3] >> (16 - 8 * (i % 3)));
		}
		return p;
	}

	/** A strip of frames w x h, one shape letter each, as an indexed PNG (colour type 3). */
	static void image(int id, int w, int h, String shapes, int fill, int edge) throws IOException
	{
		// The frames sit side by side, and each pixel is one byte holding a palette index.
		int n = shapes.length(), width = w * n;
		byte[] px = new byte[width * h];
		for (int f = 0; f < n; f++)
		{
			char c = shapes.charAt(f);
			for (int y = 0; y < h; y++)
			{
				for (int x = 0; x < w; x++)
				{
					boolean border = x == 0 || y == 0 || x == w - 1 || y == h - 1;
					// dx and dy are doubled offsets from the centre, so they stay whole numbers;
					// for w = 24, x = 0 gives -23 and x = 23 gives 23.
					int dx = 2 * x + 1 - w, dy = 2 * y + 1 - h, v = 0;
					if (c == 'B')
					{
						v = border ? 2 : 1;
					}
					else if (c == 'C')
					{
						// This is the ellipse test (dx/w)² + (dy/h)² ≤ 1, multiplied by w²h² and
						// done in long; points beyond 60% of the limit get the edge colour.
						long r = (long) dx * dx * h * h + (long) dy * dy * w * w, max = (long) w * w * h * h;
						v = r > max ? 0 : r > max * 6 / 10 ? 2 : 1;
					}
					else if (c == 'U' || c == 'D')
					{
						int row = c == 'U' ? y : h - 1 - y;
						// The half-width grows with each row, so the triangle's tip is at the top
						// for 'U' and at the bottom for 'D'.
						v = Math.abs(dx) * 2 * h <= (2 * row + 1) * w ? 1 : 0;
					}
					else if (c == 'L' || c == 'R')
					{
						int col = c == 'L' ? x : w - 1 - x;
						v = Math.abs(dy) * 2 * w <= (2 * col + 1) * h ? 1 : 0;
					}
					else if (c == 'P')
					{
						// head (skin), shirt (fill), shorts and legs (edge)
						v = y < h / 5 ? (Math.abs(dx) < w / 2 ? 3 : 0) : y < h * 3 / 5 ? 1 : (Math.abs(dx) < w / 6 ? 0 : 2);
					}
					else if (c >= '0' && c <= '9')
					{
						// s is the size of one digit cell; w = h = 15 gives s = 3, so the digit
						// covers 9 by 15 pixels.
						int s = Math.min(w / 3, h / 5), gx = x / s, gy = y / s;
						v = gx < 3 && gy < 5 && DIGITS[c - '0'].charAt(gy * 3 + gx) == '1' ? 1 : 0;
					}
					// Letters not handled above leave v at 0, which is transparent.
					px[y * width + f * w + x] = (byte) v;
				}
			}
		}
		// frames() reads this entry back for "fd" lines to learn the frame size and count.
		strips.put(id, new int[] { w, h, n });
		buf = new ByteArrayOutputStream();
		DataOutputStream png = new DataOutputStream(buf);
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream ihdrOut = new DataOutputStream(ihdr);
		ihdrOut.writeInt(width);
		ihdrOut.writeInt(h);
		// These bytes are bit depth 8, colour type 3 (indexed), then zero compression, filter and
		// interlace.
		ihdrOut.write(new byte[] { 8, 3, 0, 0, 0 });
		chunk(png, "IHDR", ihdr.toByteArray());
		chunk(png, "PLTE", palette(fill, edge));
		chunk(png, "tRNS", new byte[] { 0 });
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++)
		{
			// Every scanline starts with filter type 0, which means no filter.
			raw.write(0);
			raw.write(px, y * width, width);
		}
		Deflater deflater = new Deflater(9);
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(idat, deflater);
		raw.writeTo(z);
		z.close();
		// The stream was given its own Deflater, and close() does not end one supplied from
		// outside, so it is ended here.
		deflater.end();
		chunk(png, "IDAT", idat.toByteArray());
		chunk(png, "IEND", new byte[0]);
		put(id);
	}

	static void chunk(DataOutputStream png, String type, byte[] data) throws IOException
	{
		// The CRC covers the chunk type and data but not the length.
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		png.writeInt(data.length);
		png.writeBytes(type);
		png.write(data);
		png.writeInt((int) crc.getValue());
	}

	/** A type-0 MIDI file: program change, then quarter notes (96 ticks each). */
	static void midi(int id, String[] w) throws IOException
	{
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		// At delta 0, this is a program change on channel 0 to program w[0].
		track.write(new byte[] { 0, (byte) 0xC0, (byte) num(w[0]) });
		for (int i = 1; i < w.length; i++)
		{
			int note = num(w[i]);
			// Each note is a note-on at velocity 80, then a note-off 0x60 = 96 ticks later, which
			// is one quarter note at the division of 96 set below.
			track.write(new byte[] { 0, (byte) 0x90, (byte) note, 80, 0x60, (byte) 0x80, (byte) note, 0 });
		}
		// End-of-track meta event.
		track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		begin();
		out.writeBytes("MThd");
		out.writeInt(6);
		// Format 0, one track and 96 ticks per quarter note.
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		out.writeBytes("MTrk");
		out.writeInt(track.size());
		track.writeTo(out);
		put(id);
	}

	/** FrameData entries: short F, F x 10 shorts, short S, S x (short n, n x (frame, ms)). */
	static void frames() throws IOException
	{
		List<String> list = lines("frames.txt", false);
		// Each "anim" line uses the six numbers of the latest "player" line.
		int[] player = null;
		for (int i = 0; i < list.size(); i++)
		{
			String[] w = words(list.get(i));
			if (w[0].equals("player"))
			{
				player = new int[6];
				for (int k = 0; k < 6; k++)
				{
					player[k] = num(w[k + 1]);
				}
			}
			else if (w[0].equals("anim"))
			{
				// The words are anim, animation number, image id, entry id and then one duration
				// per frame, so count is the number of words minus 4.
				int image = num(w[2]), count = w.length - 4;
				if (!entries.containsKey(image))
				{
					image(image, player[0], player[1], "P", 0xF0F0F0, 0x202020);
				}
				begin();
				out.writeShort(count);
				for (int f = 0; f < count; f++)
				{
					// Every frame is the same rectangle at 0,0 with the player values and two zero
					// values, 10 shorts in all.
					frame(0, 0, player[0], player[1], player[2], player[3], player[4], player[5], 0, 0);
				}
				// There is one sequence, which plays frames 0 to count-1 with the durations given
				// on the line.
				out.writeShort(1);
				out.writeShort(count);
				for (int f = 0; f < count; f++)
				{
					out.writeShort(f);
					out.writeShort(num(w[4 + f]));
				}
				put(num(w[3]));
				animFrames.put(num(w[1]), count);
			}
			else if (w[0].equals("fd"))
			{
				// The image has to be built already, by images() or an earlier "anim" line, or
				// this returns null.
				int[] strip = strips.get(num(w[2]));
				List<String> att = new ArrayList<String>(), seqs = new ArrayList<String>();
				// This loop takes in the "att" and "seq" lines that follow and moves i past them,
				// so the outer loop does not read them again.
				for (; i + 1 < list.size() && (list.get(i + 1).startsWith("att") || list.get(i + 1).startsWith("seq")); i++)
				{
					String s = list.get(i + 1);
					if (s.startsWith("att"))
					{
						att.addAll(Arrays.asList(words(s.substring(3))));
					}
					else
					{
						seqs.add(s.substring(3));
					}
				}
				// Each "att" word is an "x,y" pair for one frame; with no "att" lines the strip's
				// own count is used with zero pairs.
				int count = att.isEmpty() ? strip[2] : att.size();
				begin();
				out.writeShort(count);
				for (int f = 0; f < count; f++)
				{
					String[] a = att.isEmpty() ? new String[] { "0", "0" } : att.get(f).split(",");
					// f % strip[2] wraps the source x; for a 3-frame strip 16 wide, frame 4 starts
					// at x = 16.
					frame((f % strip[2]) * strip[0], 0, strip[0], strip[1], num(w[3]), num(w[4]), num(w[5]), num(w[6]), num(a[0]), num(a[1]));
				}
				out.writeShort(seqs.size());
				for (String s : seqs)
				{
					String[] steps = words(s);
					out.writeShort(steps.length);
					for (String step : steps)
					{
						String[] p = step.split(":");
						// Only the frame index is checked; durations pass through unchecked.
						if (num(p[0]) >= count)
						{
							throw new IllegalStateException("frame data " + w[1] + ": no frame " + p[0]);
						}
						out.writeShort(num(p[0]));
						out.writeShort(num(p[1]));
					}
				}
				put(num(w[1]));
			}
		}
	}

	static void frame(int... v) throws IOException
	{
		for (int k = 0; k < v.length; k++)
		{
			// Each value is written as a short, so only its low 16 bits are kept.
			out.writeShort(v[k]);
		}
	}

	/** Event lists 1280+m for the 43 animations: short n, n x (short frame, int code). */
	static void events() throws IOException
	{
		HashMap<Integer, String[]> lists = new HashMap<Integer, String[]>();
		for (String s : lines("events.txt", false))
		{
			String[] w = words(s);
			lists.put(num(w[0]), Arrays.copyOfRange(w, 1, w.length));
		}
		// There are always 43 lists, 1280 to 1322; an animation with no line in events.txt gets an
		// empty list.
		for (int m = 0; m < 43; m++)
		{
			String[] list = lists.containsKey(m) ? lists.get(m) : new String[0];
			begin();
			out.writeShort(list.length);
			for (String e : list)
			{
				String[] p = e.split(":");
				int frame = num(p[0]);
				// For a 5-frame animation the event frame must be from 1 to 4, and any animation
				// that has events must have an "anim" line.
				if (frame < 1 || !animFrames.containsKey(m) || frame >= animFrames.get(m))
				{
					throw new IllegalStateException("anim " + m + ": event on frame " + frame);
				}
				out.writeShort(frame);
				out.writeInt(num(p[1]));
			}
			put(1280 + m);
		}
	}

	/** One file per pack; missing entries below a pack's last one are written empty. */
	static void writePacks() throws IOException
	{
		TreeSet<Integer> packs = new TreeSet<Integer>();
		for (int id : entries.keySet())
		{
			packs.add(id >> 8);
		}
		for (int p : packs)
		{
			// n is the last entry index plus one; for example, id 1539 alone in pack 6 gives n =
			// 4, and entries 0 to 2 are empty.
			int n = (entries.subMap(p << 8, (p + 1) << 8).lastKey() & 0xff) + 1;
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			begin();
			for (int e = 0; e < n; e++)
			{
				// Offsets count from the start of the file, past the 8-byte header and the 4n-byte
				// table; with n = 4 the first offset is 24.
				out.writeInt(8 + 4 * n + data.size());
				byte[] b = entries.get((p << 8) + e);
				if (b != null)
				{
					data.write(b);
				}
			}
			// The offsets are saved before the header is written, because the header must come
			// first; the size written next is then the full file length.
			byte[] offsets = buf.toByteArray();
			begin();
			out.writeInt(n);
			out.writeInt(8 + 4 * n + data.size());
			out.write(offsets);
			data.writeTo(out);
			// The size is checked before the file is opened, so a pack that is too large is never
			// written.
			if (buf.size() > MAX_PACK)
			{
				throw new IllegalStateException("/" + p + ".v is " + buf.size() + " bytes");
			}
			FileOutputStream file = new FileOutputStream(OUT + p + ".v");
			buf.writeTo(file);
			file.close();
			System.out.println("/" + p + ".v " + n + " entries, " + buf.size() + " bytes");
		}
	}
}
