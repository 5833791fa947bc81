package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements PlayerListener so that the single listener instance can receive end-of-media events
 * from the Players it creates.
 */
public final class Utility implements PlayerListener
{

    /**
     * Created by init and added as listener to each Player built in createPlayer.
     */
    private static Utility listener;
    /**
     * Each pool holds 10 objects created by init; slots below the matching *_next counter hold the
     * free ones.
     */
    private static Vector3i pool_vec3[] = new Vector3i[10];
    private static Vector2i pool_vec2[] = new Vector2i[10];
    private static Rect pool_rect[] = new Rect[10];
    /**
     * Starts at 10, meaning all objects are free. take decrements before indexing and return
     * stores then increments, so takes and returns behave like a stack.
     */
    private static int pool_vec3_next = 10;
    private static int pool_vec2_next = 10;
    private static int pool_rect_next = 10;
    /**
     * Set by init; elapsedMillis, and through it the frame timer, counts from here.
     */
    private static long startTime;
    private static Random rand;
    /**
     * Indexed by the format value stored per slot in audioFormats and passed to
     * Manager.createPlayer as the content type.
     */
    private static final String midp_sound_formats[] = {
        "audio/midi", "audio/x-wav", "audio/mpeg", "audio/vnd.qcelp", "audio/amr", "", ""
    };
    private static boolean soundsEnabled;
    private static byte audioData[][];
    private static int audioFormats[];
    private static Player midiPlayer;
    private static int playerState;
    private static int audioTrack;
    /**
     * Repeats still owed to the current Player, copied from playSound's repeats. A value of -1
     * matches neither branch in playerUpdate, so it stays -1.
     */
    private static int loopCount;
    /**
     * Keys are Integer resource ids for plain images and packed palette and image ids for
     * composite images.
     */
    private static Hashtable imageCache;
    private static Hashtable frameDataCache;
    /**
     * Fixed-size scratch buffers shared by decodeImageWithBuffer and loadCompositeImage, so two
     * decodes must not overlap.
     */
    private static byte headerBuffer[];
    private static byte paletteChunkBuffer[];
    /**
     * Staging area for readResource, sized by setResourceBufferSize; it stays null until that is
     * called.
     */
    public static byte resourceBuffer[];
    private static Hashtable resourceCache;
    /**
     * Length of the entry most recently opened by openResourceStream; it must be read through
     * getResourceLength right after each open, before another open overwrites it.
     */
    private static int resourceChunkSize;
    private static byte paletteEntryBuffer[];
    /**
     * Sum of the clamped, unpaused frame deltas from updateFrameTimer.
     */
    public static int elapsedTotal;
    public static int frameTimeDelta;
    /**
     * The elapsedMillis value at the last update that saw time move forward.
     */
    public static int lastGameLoopTime;
    /**
     * While true, updateFrameTimer reports a zero delta and elapsedTotal stops growing.
     */
    public static boolean paused;
    /**
     * Filled with -1 in every entry by initKeyMap.
     */
    private static int iSAvailableKeyToDrop[];

    public static boolean isSoundEnabled()
    {
        return soundsEnabled;
    }

    /**
     * Borrows the top free Vector2i. An 11th take without a return throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Vector2i takeVec2()
    {
        return pool_vec2[--pool_vec2_next];
    }

    public static Vector2i takeVec2(int x, int y)
    {
        // Fills the object in place before handing it out; the index is decremented once and
        // reused for the return.
        pool_vec2[--pool_vec2_next].set(x, y);
        return pool_vec2[pool_vec2_next];
    }

    public static void returnVec2(Vector2i vec)
    {
        // Stores whatever object is passed at the top of the stack. Returning while all 10 are
        // free throws ArrayIndexOutOfBoundsException.
        pool_vec2[pool_vec2_next++] = vec;
    }

    /**
     * Gives back count objects without passing them in. This works because the taken objects
     * still sit in their slots above pool_vec2_next.
     */
    public static void releaseVec2s(int count)
    {
        pool_vec2_next += count;
    }

    /**
     * Same stack discipline as takeVec2.
     */
    public static Vector3i takeVec3()
    {
        return pool_vec3[--pool_vec3_next];
    }

    public static void returnVec3(Vector3i vec)
    {
        pool_vec3[pool_vec3_next++] = vec;
    }

    public static Rect takeRect()
    {
        return pool_rect[--pool_rect_next];
    }

    public static Rect takeRect(int x, int y, int width, int height)
    {
        // Same as takeVec2(x, y): the bounds are set on the pooled Rect before it is returned.
        pool_rect[--pool_rect_next].setBounds(x, y, width, height);
        return pool_rect[pool_rect_next];
    }

    public static void returnRect(Rect rect)
    {
        pool_rect[pool_rect_next++] = rect;
    }

    public static void releaseRects(int count)
    {
        // Bulk release like releaseVec2s; it is valid only for the Rects taken most recently, and
        // count of them.
        pool_rect_next += count;
    }

    /**
     * Weighted mix with integer division: lerp(0, 100, 1, 4) = (0 * 3 + 100 * 1) / 4 = 25. steps
     * == 0 throws ArithmeticException.
     */
    public static int lerp(int from, int to, int step, int steps)
    {
        return (from * (steps - step) + to * step) / steps;
    }

    /**
     * stripId is loaded as a FrameSet and recoloured with palette. frameDataIndex -1 skips loading
     * frame data and gives an IconSet with null frame data.
     */
    public static IconSet loadSpriteFrames(int stripId, int palette[], int frameDataIndex, boolean useCache)
        throws IOException
    {
        FrameSet frameSet = Utility.loadFrameSet(stripId);
        frameSet.setPalette(palette);
        if(frameDataIndex != -1)
        {
            return new IconSet(frameSet, Utility.loadFrameData(frameDataIndex, useCache));
        } else
        {
            return new IconSet(frameSet, null);
        }
    }

    public static IconSet reframe(IconSet iconSet, int palette[])
        throws IOException
    {
        // Builds a second FrameSet from the one in iconSet, sets palette on it, and pairs it with
        // the same frameData object.
        FrameSet frameSet = new FrameSet(iconSet.frameSet);
        frameSet.setPalette(palette);
        return new IconSet(frameSet, iconSet.frameData);
    }

    private static FrameSet loadFrameSet(int resource)
        throws IOException
    {
        DataInputStream in = null;
        FrameSet frameSet;
        try
        {
            in = openResourceStream(resource);
            // The entry length is taken right after opening, before another open can overwrite
            // resourceChunkSize; the finally closes the stream even if the FrameSet constructor
            // throws.
            frameSet = new FrameSet(in, getResourceLength());
        }
        finally
        {
            closeQuietly(in);
        }
        return frameSet;
    }

    /**
     * Reads the entry with a single read call and decodes the bytes between an 8-byte prefix and a
     * 4-byte suffix as RGB triples into opaque ARGB ints. For example, a 60-byte entry gives (60 -
     * 12) / 3 = 16 colours, and bytes 255, 128, 0 at offset 8 give 0xFFFF8000. Any exception makes
     * it return null instead of throwing.
     */
    public static int[] loadPalette(int resource)
    {
        DataInputStream in;
        int length;
        try
        {
            in = openResourceStream(resource);
            length = getResourceLength();
            byte data[] = new byte[length];
            in.read(data);
            closeQuietly(in);
            int colorCount;
            int palette[] = new int[colorCount = (length - 12) / 3];
            for(int l = 0; l < colorCount; l++)
            {
                int offset = l * 3 + 8;
                palette[l] = (0xff & data[offset + 2]) | ((0xff & data[offset + 1]) << 8) | ((0xff & data[offset]) << 16) | 0xff000000;
            }

            return palette;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Must run before any pool take, sound call or key-map use. It fills all three pools, resets
     * the sound slots and the key map, and sets startTime so that elapsedMillis starts near 0.
     */
    public static void init()
    {
        listener = new Utility();
        Runtime.getRuntime();
        for(int i = 0; i < 10; i++)
        {
            pool_vec3[i] = new Vector3i();
        }

        for(int j = 0; j < 10; j++)
        {
            pool_vec2[j] = new Vector2i();
        }

        for(int k = 0; k < 10; k++)
        {
            pool_rect[k] = new Rect();
        }

        startTime = System.currentTimeMillis();
        resetSoundState();
        initKeyMap();
    }

    public static void sleep(long millis)
    {
        try
        {
            // An interruption only ends the sleep early; the InterruptedException is swallowed.
            Thread.sleep(millis);
        }
        catch(InterruptedException e) { }
    }

    /**
     * Null-tolerant close used in the finally blocks throughout; failures during close are
     * ignored.
     */
    public static final void closeQuietly(InputStream stream)
    {
        try
        {
            if(stream != null)
            {
                stream.close();
            }
        }
        catch(Exception e) { }
    }

    public static final void closeQuietly(OutputStream stream)
    {
        try
        {
            if(stream != null)
            {
                stream.close();
            }
        }
        catch(Exception e) { }
    }

    /**
     * Reverses the two bytes, so 0x1234 becomes 0x3412.
     */
    public static final short swapBytes(short value)
    {
        return (short)((value & 0xff) << 8 | value >> 8 & 0xff);
    }

    /**
     * Returns min when value <= min and max when value >= max. This assumes min <= max.
     */
    public static final int clamp(int value, int min, int max)
    {
        if(value <= min)
        {
            return min;
        }
        if(value >= max)
        {
            return max;
        } else
        {
            return value;
        }
    }

    /**
     * Truncates toward zero, the same as truncateFixed.
     */
    public static final int fixedToInt(int value)
    {
        return truncateFixed(value);
    }

    /**
     * 16.16 to the nearest int, halves rounding up; for example 1.5 gives 2 and -1.5 gives -1.
     */
    public static final int fixedToIntRounded(int value)
    {
        return value + 32768 >> 16;
    }

    /**
     * 16.16 to int. For negative values adding 65535 before the arithmetic shift moves the result
     * toward zero, for example -1.5 (-98304) gives -1 and -2.0 (-131072) gives -2.
     */
    public static final int truncateFixed(int value)
    {
        if(value >= 0)
        {
            return value >> 16;
        } else
        {
            return value + 65535 >> 16;
        }
    }

    public static final int intToFixed(int value)
    {
        // There is no range check: values outside -32768..32767 overflow the 32-bit result.
        return value << 16;
    }

    public static final int fixedMul(int a, int b)
    {
        // The product is formed in long so it does not overflow before the shift. Example: 1.5 *
        // 2.0 is 98304 * 131072 = 12884901888, and shifting right by 16 gives 196608, which is
        // 3.0.
        return (int)((long)a * (long)b >> 16);
    }

    /**
     * The dividend is widened and pre-shifted so the quotient stays 16.16. divisor == 0 throws
     * ArithmeticException.
     */
    public static final int fixedDiv(int dividend, int divisor)
    {
        // Example: 1.0 / 4.0 is (65536 << 16) / 262144 = 16384, which is 0.25.
        return (int)(((long)dividend << 16) / (long)divisor);
    }

    /**
     * Newton's method, starting from (value + 1.0) / 2 and taking a fixed eight steps. For 4.0
     * (262144) the first guess is 163840 (2.5), the next is about 134348 (2.05), and the guesses
     * converge toward 131072 (2.0). value is expected to be positive, because each step divides by
     * root.
     */
    public static final int fixedSqrt(int value)
    {
        int root = (value + 65536) >> 1;
        for(int k = 0; k < 8; k++)
        {
            root = root + fixedDiv(value, root) >> 1;
        }

        return root;
    }

    public static final int fixedReciprocal(int value)
    {
        // Computes 1.0 / value; value == 0 throws ArithmeticException through fixedDiv.
        return fixedDiv(65536, value);
    }

    // 16.16 fixed point angle; 411775 is 2*pi, 102944 is pi/2
    public static final int fixedSin(int angle)
    {
        int sign = 1;
        // These loops bring the angle into 0..2pi by whole turns, one pass per turn. For example,
        // -10000 becomes 401775.
        for(; angle < 0; angle += 411775) { }
        for(; angle >= 411775; angle -= 411775) { }
        // The second quadrant is mirrored to pi - angle, which leaves the angle in 0..pi/2.
        if(angle >= 102944 && angle < 205887)
        {
            angle = 205887 - angle;
        }
        // The third quadrant is shifted down by pi and the sign is flipped. The test sees the
        // value left by the previous branch, which cannot move an angle into this range.
        if(angle >= 205887 && angle < 308831)
        {
            angle -= 205887;
            sign = -1;
        }
        // The fourth quadrant is mirrored to 2pi - angle with a negative sign; the 401775 from
        // above ends here as 10000 with sign -1.
        if(angle >= 308831)
        {
            angle = 411775 - angle;
            sign = -1;
        }
        // Odd polynomial in angle evaluated by Horner's rule on angle squared. It is only valid for
        // the reduced range 0..pi/2.
        int angleSq = fixedMul(angle, angle);
        return sign * fixedMul(fixedMul(fixedMul(fixedMul(-13, angleSq) + 546, angleSq) - 10923, angleSq) + 65536, angle);
    }

    public static final int fixedCos(int angle)
    {
        // Uses cos(a) = sin(a + pi/2).
        return fixedSin(angle + 102944);
    }

    /**
     * Evaluates an odd polynomial for atan when |x| < 1.0. For larger magnitudes it uses atan(x) =
     * ±pi/2 - atan(1/x), with the same polynomial evaluated on 1/x squared.
     */
    private static int fixedAtan(int x)
    {
        int xSq;
        if((xSq = fixedMul(x, x)) == 0)
        {
            return 0;
        }
        // fixedMul(x, x) underflows to 0 for |x| below about 256, which the early return above
        // turns into 0.
        if(x >= 65536 || x <= -65536)
        {
            int invSq = fixedDiv(65536, xSq);
            // Dividing by -x gives -atan(1/x) with the correct sign for both positive and negative
            // x.
            int ratio = fixedDiv(fixedMul(fixedMul(fixedMul(fixedMul(fixedMul(fixedMul(5041, invSq) - 5958, invSq)
                + 7282, invSq) - 9362, invSq) + 13107, invSq) - 21845, invSq) + 65536, -x);
            int angle;
            // x >= 1.0 adds pi/2 and x <= -1.0 subtracts it. For x = 1.0 (65536), invSq is 65536
            // and ratio is about -51472, which gives about 51472, or pi/4.
            if(x >= 65536)
            {
                angle = ratio + 102944;
            } else
            {
                angle = ratio - 102944;
            }
            return angle;
        }
        return fixedMul(fixedMul(fixedMul(fixedMul(fixedMul(fixedMul(fixedMul(5041, xSq) - 5958, xSq)
            + 7282, xSq) - 9362, xSq) + 13107, xSq) - 21845, xSq) + 65536, x);
    }

    /**
     * Returns 16.16 radians. For x > 0 the result is atan(y/x), which can be negative; for x < 0
     * pi is added. Results therefore run from about -pi/2 to 3pi/2, not 0..2pi.
     */
    public static final int atan2Fixed(int y, int x)
    {
        int absX = Math.abs(x);
        int absY = Math.abs(y);
        // An |x| of at most 256 (1/256) counts as zero, so y/x is never formed from it. The angle
        // then snaps to an axis: 0 or pi when |y| is no larger than |x|, otherwise pi/2 or 3pi/2
        // by the sign of y.
        if(absX <= 256)
        {
            if(absY <= 256)
            {
                if(absX >= absY)
                {
                    if(x >= 0)
                    {
                        return 0;
                    } else
                    {
                        return 205887;
                    }
                }
                if(y >= 0)
                {
                    return 102944;
                } else
                {
                    return 308831;
                }
            }
            if(y >= 0)
            {
                return 102944;
            } else
            {
                return 308831;
            }
        }
        // Example with y = x = 65536: the ratio is 65536 and fixedAtan gives about 51472 (pi/4).
        // With x = -65536 the ratio is -65536, fixedAtan gives about -51472, and adding pi gives
        // about 154415 (3pi/4).
        int angle = fixedAtan(fixedDiv(y, x));
        if(x < 0)
        {
            angle += 205887;
        }
        return angle;
    }

    public static int dot3(Vector3i vecA, Vector3i vecB)
    {
        // fixedMul rounds each product on its own before the three are summed in int.
        return fixedMul(vecA.x, vecB.x) + fixedMul(vecA.y, vecB.y) + fixedMul(vecA.z, vecB.z);
    }

    /**
     * Which side of the plane through the origin facing along dir the point lies on, from the
     * sign of their x-z dot product: 1 in front, -1 behind, 0 on the plane.
     */
    public static int sideOf(Vector3i dir, Vector3i point)
    {
        // The raw products are kept in long without fixed-point scaling, since only their sign is
        // used; the y components are ignored.
        long dot = (long)dir.x * (long)point.x + (long)dir.z * (long)point.z;
        return dot > 0L ? 1 : dot < 0L ? -1 : 0;
    }

    public static int dot2(Vector2i vecA, Vector2i vecB)
    {
        return fixedMul(vecA.x, vecB.x) + fixedMul(vecA.y, vecB.y);
    }

    public static int fixedLength2(int x, int y)
    {
        return fixedLength3(x, y, 0);
    }

    /**
     * The sum of squares is formed in long and shifted back to 16.16, then Newton's method runs on
     * long values. sumSq is pre-shifted so each quotient stays 16.16. Example (3.0, 4.0): the sum
     * is 1638400 (25.0), the first guess is 851968 (13.0), and the steps converge to 327680 (5.0).
     */
    public static int fixedLength3(int x, int y, int z)
    {
        long sumSq = ((long)x * (long)x + (long)y * (long)y + (long)z * (long)z) >> 16;
        long root = sumSq + 65536L;
        root = root >> 1;
        long sumSqShifted = sumSq << 16;
        for(int j1 = 0; j1 < 8; j1++)
        {
            root = root + sumSqShifted / root >> 1;
        }

        return (int)root;
    }

    public static long squaredLength2(int x, int y)
    {
        return squaredLength3(x, y, 0);
    }

    public static long squaredLength3(int x, int y, int z)
    {
        // Returned as long because the squared length of anything above about 181.0 no longer fits
        // 16.16 in an int.
        return ((long)x * (long)x + (long)y * (long)y + (long)z * (long)z) >> 16;
    }

    public static int elapsedMillis()
    {
        // The long difference is cast to int, so the count wraps after about 24.8 days.
        return (int)(System.currentTimeMillis() - startTime);
    }

    /**
     * Result in 0..bound-1 for positive bound. bound == 0 throws ArithmeticException.
     */
    public static int randomInt(int bound)
    {
        int value = rand.nextInt();
        if(value < 0)
        {
            return -value % bound;
        } else
        {
            return value % bound;
        }
    }

    public static void seedRandom(int seed)
    {
        // The same seed gives the same sequence from randomInt afterwards; the static block seeds
        // rand from the clock.
        rand.setSeed(seed);
    }

    private static void resetSoundState()
    {
        // Sound slots are indexed 0..31. playerState is 1 while playing and 0 otherwise;
        // audioTrack == -1 means no player is prepared.
        audioData = new byte[32][];
        audioFormats = new int[32];
        playerState = 0;
        audioTrack = -1;
        loopCount = 0;
    }

    /**
     * Each endOfMedia event counts loopCount down. An event that arrives with loopCount already 0
     * sets playerState to 0, which lets createPlayer replace the Player. Example: repeats 2 counts
     * down 2, 1, 0, and the event after that marks playback as stopped.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        if(event == "endOfMedia")
        {
            if(loopCount == 0)
            {
                playerState = 0;
                return;
            }
            if(loopCount > 0)
            {
                loopCount--;
            }
        }
    }

    /**
     * resource is the packed resource id and format an index into midp_sound_formats. It returns
     * false for an out-of-range or occupied slot, or on a read failure.
     */
    public static boolean loadSound(int resource, int slot, int format)
        throws IOException
    {
        new StringBuffer().append(" vUtility.LoadSound begin iResource ").append(resource).append(" iSound ").append(slot).append(" format ").append(format).toString();
        // An occupied slot must be freed with releaseSound before it can be loaded again.
        if(slot < 0 || slot >= 32 || audioData[slot] != null)
        {
            return false;
        }
        try
        {
            // The whole entry is kept in memory; the Player is only built later, in createPlayer,
            // from these bytes.
            audioData[slot] = readResourceBytes(resource);
            audioFormats[slot] = format;
            return true;
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * This does nothing if slot is already prepared or something is playing. playSound clears
     * both beforehand so that a track switch goes through.
     */
    private static void createPlayer(int slot)
    {
        if(audioTrack == slot || playerState != 0)
        {
            return;
        }
        try
        {
            // Only one Player exists at a time, so the previous one is closed before the next one
            // is built.
            if(midiPlayer != null)
            {
                midiPlayer.close();
                midiPlayer = null;
            }
        }
        catch(Exception e) { }
        ByteArrayInputStream stream = null;
        try
        {
            stream = new ByteArrayInputStream(audioData[slot]);
            // The content type comes from the slot's format index, so format must be a valid index
            // into midp_sound_formats.
            midiPlayer = Manager.createPlayer(stream, midp_sound_formats[audioFormats[slot]]);
            midiPlayer.addPlayerListener(listener);
            // The Player is realized before getControl because controls are looked up on a
            // realized Player; the volume is set to 50 out of 0..100 when the control exists.
            midiPlayer.realize();
            VolumeControl volume;
            if((volume = (VolumeControl)midiPlayer.getControl("javax.microedition.media.control.VolumeControl")) != null)
            {
                volume.setLevel(50);
            }
            // audioTrack is set only after every earlier step succeeded, so a failed build leaves
            // -1 and the next playSound tries again.
            audioTrack = slot;
        }
        catch(Exception e)
        {
            // On any failure the state returns to nothing prepared, and any partly built Player is
            // closed.
            audioTrack = -1;
            playerState = 0;
            if(midiPlayer != null)
            {
                midiPlayer.close();
                midiPlayer = null;
            }
            return;
        }
        finally
        {
            closeQuietly(stream);
        }
    }

    public static void playSound(int slot, int repeats)
    {
        // Returns silently when sound is disabled, slot is -1, or the slot is empty.
        if(!soundsEnabled || slot == -1 || audioData[slot] == null)
        {
            return;
        }
        // A different slot forces a rebuild. Clearing audioTrack and playerState first gets past
        // createPlayer's early return.
        if(audioTrack != slot)
        {
            audioTrack = -1;
            playerState = 0;
            createPlayer(slot);
        } else
        {
            try
            {
                // The same slot reuses the prepared Player: it is stopped and rewound. If seeking
                // to 0 throws, a seek to 1 microsecond is tried instead.
                midiPlayer.stop();
            }
            catch(Exception e) { }
            try
            {
                midiPlayer.setMediaTime(0L);
            }
            catch(Exception e)
            {
                try
                {
                    midiPlayer.setMediaTime(1L);
                }
                catch(Exception e2) { }
            }
        }
        try
        {
            // repeats is the number of repeats and setLoopCount counts total plays, hence +1. For
            // example, repeats = 2 plays 3 times, and -1 passes through as endless.
            loopCount = repeats;
            if(repeats != -1)
            {
                repeats++;
            }
            midiPlayer.setLoopCount(repeats);
            midiPlayer.start();
            playerState = 1;
        }
        catch(Exception e)
        {
            // This also handles a midiPlayer left null by a failed createPlayer, returning the
            // state to nothing prepared.
            audioTrack = -1;
            playerState = 0;
            if(midiPlayer != null)
            {
                midiPlayer.close();
                midiPlayer = null;
            }
        }
    }

    public static void stopSound()
    {
        stopPlayer();
    }

    /**
     * Plays the jingle resource once. It goes into sound slot 8, replacing the previous one;
     * the menus release that slot when they close.
     */
    public static void playTrack(int resource)
    {
        releaseSound(8);
        try
        {
            if(loadSound(resource, 8, 0))
            {
                playSound(8, 0);
            }
        }
        catch(IOException e) { }
    }

    public static void stopPlayer()
    {
        // The Player stays open, and clearing audioTrack makes the next playSound rebuild it. If
        // stop throws, the state is left as it was.
        try
        {
            if(midiPlayer != null)
            {
                midiPlayer.stop();
                audioTrack = -1;
                playerState = 0;
            }
        }
        catch(Exception e) { }
    }

    private static void releaseIfCurrent(int slot)
    {
        // The Player is closed only when it belongs to slot, so releasing any other slot leaves
        // the current sound playing.
        if(audioTrack == slot)
        {
            releasePlayer();
        }
    }

    private static void releasePlayer()
    {
        // The finally clears the state even when close throws.
        try
        {
            if(midiPlayer != null)
            {
                midiPlayer.close();
            }
        }
        catch(Exception e) { }
        finally
        {
            audioTrack = -1;
            playerState = 0;
            midiPlayer = null;
        }
    }

    public static void releaseAllSounds()
    {
        // The enabled flag is not changed, and the slots can be loaded again afterwards.
        releasePlayer();
        for(int i = 0; i < 32; i++)
        {
            audioData[i] = null;
        }

    }

    public static void releaseSound(int slot)
    {
        // slot must be in 0..31; an empty slot returns without doing anything.
        if(audioData[slot] == null)
        {
            return;
        } else
        {
            releaseIfCurrent(slot);
            audioData[slot] = null;
            return;
        }
    }

    public static void setSoundEnabled(boolean enabled)
    {
        // Disabling stops playback at once. Enabling starts nothing; it only lets later playSound
        // calls through.
        if(!enabled)
        {
            stopPlayer();
        }
        soundsEnabled = enabled;
    }

    public static void clearFrameDataCache()
    {
        // Drops all cached FrameData; imageCache is kept.
        frameDataCache = null;
        frameDataCache = new Hashtable();
        new Hashtable();
    }

    /**
     * This buffer must be at least as large as the biggest packed file, because readResource reads
     * each whole file into it. A size of 0 frees it.
     */
    public static void setResourceBufferSize(int size)
    {
        if(size == 0)
        {
            resourceBuffer = null;
            return;
        }
        // The buffer is reallocated only when the size changes, and its old contents are not kept.
        if(resourceBuffer == null || size != resourceBuffer.length)
        {
            resourceBuffer = new byte[size];
        }
    }

    /**
     * Reads "/<pack>.v" once and caches the bytes by path for the life of the class.
     */
    private static byte[] readResource(int pack)
        throws IOException
    {
        InputStream stream = null;
        String path;
        path = new StringBuffer().append("/").append(pack).append(".v").toString();
        byte data[];
        try
        {
            data = (byte[])resourceCache.get(path);
            if(data == null)
            {
                // Going through String.class with a leading "/" resolves the path from the root of
                // the application's resources.
                stream = path.getClass().getResourceAsStream(path);
                int total = 0;
                int read;
                // setResourceBufferSize must have been called with a nonzero size first. The loop
                // fills resourceBuffer until end of stream or until the buffer is full, when the
                // requested length drops to 0 and read returns 0.
                while((read = stream.read(resourceBuffer, total, resourceBuffer.length - total)) > 0)
                {
                    total += read;
                }
                // Exactly total bytes are copied out, so the cached array does not share
                // resourceBuffer, which the next read overwrites.
                data = new byte[total];
                System.arraycopy(resourceBuffer, 0, data, 0, total);
                resourceCache.put(path, data);
            }
        }
        finally
        {
            closeQuietly(stream);
        }
        return data;
    }

    // Packed file layout: entry count, total size, then one start offset per entry
    private static DataInputStream openResourceStream(int resource)
        throws IOException
    {
        DataInputStream in = null;
        ByteArrayInputStream bytes = null;
        // resource holds the file number from bit 8 up and the entry index in the low 8 bits, so
        // 0x0305 opens /3.v, entry 5.
        int pack = resource >> 8;
        try
        {
            byte data[] = readResource(pack);
            bytes = new ByteArrayInputStream(data);
            in = new DataInputStream(bytes);
            int entryCount = in.readInt();
            int entry = resource & 0xff;
            int totalSize = in.readInt();
            int start = 0;
            int end = 0;
            // The whole offset table is read, so the stream ends up past it. An entry ends where
            // the next entry starts.
            for(int index = 0; index < entryCount; index++)
            {
                int offset = in.readInt();
                if(index == entry)
                {
                    start = offset;
                } else
                if(index == entry + 1)
                {
                    end = offset;
                }
            }

            // The last entry has no next offset and runs to totalSize. Example: with 3 entries,
            // totalSize 100 and offsets 20, 50 and 70, entry 1 spans 50..70 (20 bytes) and entry 2
            // spans 70..100 (30 bytes).
            if(end == 0)
            {
                end = totalSize;
            }
            resourceChunkSize = end - start;
            // Offsets count from the start of the file. After the 8-byte header and entryCount
            // offsets the stream is already 8 + 4 * entryCount bytes in. For example, 3 entries
            // with an offset of 20 skip 0.
            int skip = start - (8 + 4 * entryCount);
            if(skip > 0)
            {
                in.skipBytes(skip);
            }
        }
        finally
        {
            closeQuietly(bytes);
        }
        return in;
    }

    /**
     * Throws IOException if the resource cannot be opened or is shorter than its entry.
     */
    public static byte[] readResourceBytes(int resource)
        throws IOException
    {
        DataInputStream in = null;
        byte data[] = null;
        try
        {
            in = openResourceStream(resource);
            data = new byte[getResourceLength()];
            // readFully requires exactly the entry's length, taken right after opening.
            in.readFully(data);
        }
        finally
        {
            closeQuietly(in);
        }
        return data;
    }

    private static int getResourceLength()
    {
        // Valid only until the next openResourceStream call.
        return resourceChunkSize;
    }

    /**
     * paletteId == -1 loads a plain image; otherwise paletteId supplies the palette chunk for
     * a composite image.
     */
    public static IconSet loadSpriteImage(int imageId, int paletteId, int frameDataId, boolean useCache)
        throws IOException
    {
        Image image;
        if(paletteId != -1)
        {
            image = loadCompositeImage(imageId, paletteId, useCache);
        } else
        {
            image = loadImage(imageId, useCache);
        }
        // frameDataId -1 gives an IconSet with null frame data.
        if(frameDataId != -1)
        {
            return new IconSet(image, loadFrameData(frameDataId, useCache));
        } else
        {
            return new IconSet(image, null);
        }
    }

    public static FrameData loadFrameData(int resource, boolean useCache)
        throws IOException
    {
        Integer key = null;
        FrameData frameData = null;
        // With useCache false the cache is neither read nor filled, so each call parses a new
        // FrameData.
        if(useCache)
        {
            key = new Integer(resource);
            frameData = (FrameData)frameDataCache.get(key);
        }
        if(frameData == null)
        {
            DataInputStream in = openResourceStream(resource);
            try
            {
                frameData = new FrameData(in);
            }
            finally
            {
                closeQuietly(in);
            }
            if(useCache)
            {
                frameDataCache.put(key, frameData);
            }
        }
        return frameData;
    }

    public static Image loadImage(int resource, boolean useCache)
        throws IOException
    {
        Integer key = null;
        Image image = null;
        // The cache is keyed by resource id. With useCache false the image is always decoded fresh
        // and the cache is left alone.
        if(useCache)
        {
            key = new Integer(resource);
            image = (Image)imageCache.get(key);
        }
        if(image == null)
        {
            byte data[] = readResourceBytes(resource);
            image = Image.createImage(data, 0, data.length);
            if(image != null && useCache)
            {
                imageCache.put(key, image);
            }
        }
        return image;
    }

    /**
     * The cache key packs paletteId in the high 16 bits and imageId in the low 16 bits. Both
     * must fit in 16 bits to stay distinct.
     */
    public static Image loadCompositeImage(int imageId, int paletteId, boolean useCache)
        throws IOException
    {
        Image image = null;
        Integer key = null;
        if(useCache)
        {
            // Example: paletteId 2 and imageId 5 give the key 0x00020005, which is 131077.
            key = new Integer(paletteId << 16 | imageId);
            image = (Image)imageCache.get(key);
        }
        if(image == null)
        {
            DataInputStream imageIn = null;
            DataInputStream paletteIn = null;
            ByteArrayInputStream paletteBytes = null;
            try
            {
                // The palette is opened and its length taken, and that stream is closed, before
                // the image is opened, because opening the image overwrites resourceChunkSize.
                paletteIn = openResourceStream(paletteId);
                int paletteLength = getResourceLength();
                // The palette entry must fit in the 1024-byte paletteEntryBuffer.
                paletteIn.read(paletteEntryBuffer, 0, paletteLength);
                closeQuietly(paletteIn);
                paletteIn = null;
                // The whole 1024-byte buffer is wrapped; decodeImage then reads only paletteLength
                // bytes from it.
                paletteBytes = new ByteArrayInputStream(paletteEntryBuffer);
                paletteIn = new DataInputStream(paletteBytes);
                imageIn = openResourceStream(imageId);
                image = decodeImage(imageIn, paletteIn, paletteLength);
            }
            finally
            {
                closeQuietly(imageIn);
                closeQuietly(paletteIn);
                closeQuietly(paletteBytes);
            }
            if(image != null && useCache)
            {
                imageCache.put(key, image);
            }
        }
        return image;
    }

    private static Image decodeImage(DataInputStream imageIn, DataInputStream paletteIn, int paletteLength)
        throws IOException
    {
        // Passing null palette bytes makes decodeImageWithBuffer read the palette from paletteIn.
        return decodeImageWithBuffer(imageIn, paletteIn, null, paletteLength);
    }

    // Rebuilds a PNG from a header, separately stored palette bytes and the remaining chunks
    static final Image decodeImageWithBuffer(DataInputStream imageIn, DataInputStream paletteIn, byte paletteData[], int paletteLength)
        throws IOException
    {
        ByteArrayOutputStream png = null;
        ByteArrayOutputStream chunkstream = null;
        DataOutputStream chunkOut = null;
        byte imageData[];
        try
        {
            png = new ByteArrayOutputStream();
            // The fixed 33-byte header is copied unchanged, and the palette bytes are written
            // directly after it.
            imageIn.read(headerBuffer);
            png.write(headerBuffer);
            if(paletteData != null)
            {
                png.write(paletteData, 0, paletteLength);
            } else
            if(paletteLength == -1)
            {
                // With paletteLength -1, whatever a single read returns is copied, up to the
                // 780-byte buffer.
                int read = paletteIn.read(paletteChunkBuffer);
                png.write(paletteChunkBuffer, 0, read);
            } else
            {
                paletteIn.read(paletteChunkBuffer, 0, paletteLength);
                png.write(paletteChunkBuffer, 0, paletteLength);
            }
            int chunkType;
            do
            {
                // Each chunk is a length, a type, the data and a trailing 4-byte CRC, all copied
                // as read. For example, a 13-byte chunk becomes 25 bytes in chunkstream.
                int chunkLength = imageIn.readInt();
                chunkType = imageIn.readInt();
                chunkstream = new ByteArrayOutputStream(chunkLength + 12);
                (chunkOut = new DataOutputStream(chunkstream)).writeInt(chunkLength);
                chunkOut.writeInt(chunkType);
                if(chunkLength > 0)
                {
                    byte chunk[] = new byte[chunkLength];
                    imageIn.read(chunk);
                    chunkstream.write(chunk);
                }
                chunkOut.writeInt(imageIn.readInt());
                // PLTE chunks are dropped, reading stops after IEND
                if(chunkType != 0x504c5445)
                {
                    png.write(chunkstream.toByteArray());
                }
            } while(chunkType != 0x49454e44);
            imageData = png.toByteArray();
        }
        finally
        {
            closeQuietly(chunkOut);
            closeQuietly(chunkstream);
            closeQuietly(png);
        }
        // The image is decoded after the try, from the finished byte array.
        return Image.createImage(imageData, 0, imageData.length);
    }

    public static byte[] readRecord(String storeName, int recordId)
    {
        byte data[] = null;
        RecordStore store = null;
        try
        {
            // Returns null if the store does not exist or recordId is not in it; the finally
            // closes the store whenever it was opened.
            data = (store = RecordStore.openRecordStore(storeName, false)).getRecord(recordId);
        }
        catch(RecordStoreException e) { }
        finally
        {
            try
            {
                if(store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch(RecordStoreException e) { }
        }
        return data;
    }

    /**
     * recordId == -1 appends a record. An unknown id also falls back to appending. The result is
     * the record id written, or -1 on failure.
     */
    public static int writeRecord(String storeName, int recordId, byte data[])
    {
        int result = -1;
        RecordStore store = null;
        try
        {
            // The store is created if it does not exist.
            store = RecordStore.openRecordStore(storeName, true);
            if(recordId == -1)
            {
                result = store.addRecord(data, 0, data.length);
            } else
            {
                try
                {
                    new StringBuffer().append("iRecord = ").append(recordId).toString();
                    store.setRecord(recordId, data, 0, data.length);
                    result = recordId;
                }
                catch(InvalidRecordIDException e)
                {
                    result = store.addRecord(data, 0, data.length);
                }
            }
        }
        catch(RecordStoreException e) { }
        finally
        {
            try
            {
                if(store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch(RecordStoreException e) { }
        }
        return result;
    }

    public static boolean recordStoreExists(String storeName)
    {
        boolean exists = false;
        RecordStore store = null;
        try
        {
            // The store is opened without creating it. Success is the only sign that it exists,
            // and it is closed again right away.
            store = RecordStore.openRecordStore(storeName, false);
            exists = true;
        }
        catch(RecordStoreException e) { }
        finally
        {
            try
            {
                if(store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch(RecordStoreException e) { }
        }
        return exists;
    }

    public static void deleteRecordStore(String storeName)
    {
        // Failures such as a missing store are ignored.
        try
        {
            RecordStore.deleteRecordStore(storeName);
        }
        catch(RecordStoreException e) { }
    }

    // Returns the key id in the high 16 bits and the game key in the low 16 bits
    public static final int mapKeyCode(int keyCode)
    {
        int gameKey = 0;
        int keyId;
        int result;
        // Eight specific key codes return 0 before any lookup is done.
        if(keyCode != 100 && keyCode != 122 && keyCode != 111 && keyCode != 112 && keyCode != 113 && keyCode != 115 && keyCode != 107 && keyCode != 108)
        {
            keyId = 0;
            gameKey = 0;
            try
            {
                // Canvas game actions are checked first: UP (1), RIGHT (5), DOWN (6), LEFT (2) and
                // FIRE (8) each get their own pair. getGameAction throws IllegalArgumentException
                // for codes it does not know, and that is ignored.
                switch(GameCanvas.instance.getGameAction(keyCode))
                {
                    case 1: // '\001'
                        gameKey = 2;
                        keyId = 15;
                        break;

                    case 5: // '\005'
                        gameKey = 5;
                        keyId = 14;
                        break;

                    case 6: // '\006'
                        gameKey = 3;
                        keyId = 16;
                        break;

                    case 2: // '\002'
                        gameKey = 4;
                        keyId = 13;
                        break;

                    case 8: // '\b'
                        gameKey = 1;
                        keyId = 30;
                        break;
                }
            }
            catch(IllegalArgumentException illegalargumentexception) { }
            // The raw key code then overrides the game-action result when it matches. Example:
            // keyCode 53 ('5') gives keyId 6 and gameKey 1, returned as 6 << 16 | 1 = 393217.
            switch(keyCode)
            {
                case 48: // '0'
                    gameKey = 12;
                    keyId = 1;
                    break;

                case 49: // '1'
                    gameKey = 6;
                    keyId = 2;
                    break;

                case 50: // '2'
                    gameKey = 2;
                    keyId = 3;
                    break;

                case 51: // '3'
                    gameKey = 7;
                    keyId = 4;
                    break;

                case 52: // '4'
                    gameKey = 4;
                    keyId = 5;
                    break;

                case 53: // '5'
                    gameKey = 1;
                    keyId = 6;
                    break;

                case 54: // '6'
                    gameKey = 5;
                    keyId = 7;
                    break;

                case 55: // '7'
                    gameKey = 8;
                    keyId = 8;
                    break;

                case 56: // '8'
                    gameKey = 3;
                    keyId = 9;
                    break;

                case 57: // '9'
                    gameKey = 9;
                    keyId = 10;
                    break;

                case 35: // '#'
                    gameKey = 11;
                    keyId = 12;
                    break;

                case 42: // '*'
                    gameKey = 10;
                    keyId = 11;
                    break;

                // The letters r, t, y, f, g, h, v, b, n, u, j and m return the same pairs as 1 to
                // 9, *, # and 0.
                case 114: // 'r'
                    gameKey = 6;
                    keyId = 2;
                    break;

                case 116: // 't'
                    gameKey = 2;
                    keyId = 3;
                    break;

                case 121: // 'y'
                    gameKey = 7;
                    keyId = 4;
                    break;

                case 102: // 'f'
                    gameKey = 4;
                    keyId = 5;
                    break;

                case 103: // 'g'
                    gameKey = 1;
                    keyId = 6;
                    break;

                case 104: // 'h'
                    gameKey = 5;
                    keyId = 7;
                    break;

                case 118: // 'v'
                    gameKey = 8;
                    keyId = 8;
                    break;

                case 98: // 'b'
                    gameKey = 3;
                    keyId = 9;
                    break;

                case 110: // 'n'
                    gameKey = 9;
                    keyId = 10;
                    break;

                case 117: // 'u'
                    gameKey = 10;
                    keyId = 11;
                    break;

                case 106: // 'j'
                    gameKey = 11;
                    keyId = 12;
                    break;

                case 109: // 'm'
                    gameKey = 12;
                    keyId = 1;
                    break;

                case 8: // '\b'
                    gameKey = 13;
                    keyId = 21;
                    break;

                case -5: 
                case -6: 
                case -7: 
                    // As (keyId, gameKey): -6 gives (17, 15), -7 gives (18, 16) and -5 gives (20,
                    // 14).
                    keyId = keyCode == -6 ? 17 : keyCode == -7 ? 18 : 20;
                    gameKey = keyCode == -6 ? 15 : keyCode == -7 ? 16 : 14;
                    break;
            }
            // A code that matches neither switch returns 0.
            result = keyId << 16 | gameKey;
        } else
        {
            result = 0;
        }
        return result;
    }

    public static int getFrameDelta()
    {
        // The delta from the last updateFrameTimer call; it is 0 while paused.
        return frameTimeDelta;
    }

    public static void updateFrameTimer()
    {
        int now;
        int delta;
        now = elapsedMillis();
        delta = now - lastGameLoopTime;
        // If the clock has not moved forward, the delta is 0 and the old timestamp is kept.
        if(delta > 0)
        {
            lastGameLoopTime = now;
        } else
        {
            delta = 0;
        }
        // The timestamp still advances while paused, so resuming does not report the paused time
        // as one long frame.
        if(paused)
        {
            frameTimeDelta = 0;
            return;
        }
        // The delta is clamped to 200 ms; a 350 ms stall is reported as 200.
        if(delta > 200)
        {
            delta = 200;
        }
        frameTimeDelta = delta;
        elapsedTotal += frameTimeDelta;
        return;
    }

    private static void initKeyMap()
    {
        // Replaces the all-zero array from the static block with one holding -1 in all 128
        // entries.
        iSAvailableKeyToDrop = new int[128];
        for(int i = 0; i < 128; i++)
        {
            iSAvailableKeyToDrop[i] = -1;
        }

    }

    /**
     * Runs at class load, before init. It seeds rand from the clock and creates the caches and
     * fixed scratch buffers, so these exist even before init is called.
     */
    static
    {
        rand = new Random(System.currentTimeMillis());
        imageCache = new Hashtable();
        frameDataCache = new Hashtable();
        new Hashtable();
        headerBuffer = new byte[33];
        paletteChunkBuffer = new byte[780];
        resourceCache = new Hashtable();
        paletteEntryBuffer = new byte[1024];
        iSAvailableKeyToDrop = new int[128];
    }
}
