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

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Utility implements PlayerListener
{

    private static Utility listener;
    /**
     * Each pool is a stack of 10 preallocated objects. The matching *_next counter is the number
     * still free, so take decrements it and return or release increments it.
     */
    private static Vector3i pool_vec3[] = new Vector3i[10];
    private static Vector2i pool_vec2[] = new Vector2i[10];
    private static Rect pool_rect[] = new Rect[10];
    /**
     * This starts at 10 (all free), but the slots stay null until init() fills them, so nothing
     * may be taken before init().
     */
    private static int pool_vec3_next = 10;
    private static int pool_vec2_next = 10;
    private static int pool_rect_next = 10;
    private static long startTime;
    private static Random rand;
    private static final String midp_sound_formats[] = {
        "audio/midi", "audio/x-wav", "audio/mpeg", "audio/vnd.qcelp", "audio/amr", "", ""
    };
    private static boolean soundsEnabled;
    private static byte audioData[][];
    private static int audioFormats[];
    private static Player midiPlayer;
    private static int sPlayerState;
    private static int audioTrack;
    private static int loopCount;
    private static Hashtable imageCache;
    private static Hashtable frameDataCache;
    private static byte headerBuffer[];
    private static byte rowBuffer[];
    public static byte resourceBuffer[];
    private static Hashtable resourceCache;
    private static int resourceChunkSize;
    private static byte imageBuffer[];
    public static int elapsedTotal;
    public static int frameTimeDelta;
    public static int lastGameLoopTime;
    public static boolean paused;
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
        pool_vec2[--pool_vec2_next].set(x, y);
        return pool_vec2[pool_vec2_next];
    }

    /**
     * Returns must mirror takes in LIFO order. The object pushed back becomes the next one handed
     * out.
     */
    public static void returnVec2(Vector2i bounds)
    {
        pool_vec2[pool_vec2_next++] = bounds;
    }

    /**
     * Gives back i objects without passing them in. This works because the taken objects still sit
     * in their slots above pool_vec2_next.
     */
    public static void releaseVec2s(int i)
    {
        pool_vec2_next += i;
    }

    public static Vector3i takeVec3()
    {
        return pool_vec3[--pool_vec3_next];
    }

    public static void returnVec3(Vector3i vector3i)
    {
        pool_vec3[pool_vec3_next++] = vector3i;
    }

    public static Rect takeRect()
    {
        return pool_rect[--pool_rect_next];
    }

    public static Rect takeRect(int x, int y, int width, int height)
    {
        pool_rect[--pool_rect_next].setBounds(x, y, width, height);
        return pool_rect[pool_rect_next];
    }

    public static void returnRect(Rect rect)
    {
        pool_rect[pool_rect_next++] = rect;
    }

    /**
     * Same bulk release as releaseVec2s, for the Rect pool.
     */
    public static void releaseRects(int i)
    {
        pool_rect_next += i;
    }

    /**
     * Integer interpolation with step in 0..steps, for example lerp(0, 100, 1, 4) = 25. steps == 0
     * throws ArithmeticException.
     */
    public static int lerp(int from, int to, int step, int steps)
    {
        return (from * (steps - step) + to * step) / steps;
    }

    /**
     * Palette-swapped sprite. frameDataIndex == -1 means the IconSet gets no frame data.
     */
    public static IconSet loadSpriteFrames(int i, int pal[], int frameDataIndex, boolean useCache)
        throws IOException
    {
        FrameSet fs = Utility.loadFrameSet(i);
        fs.setPalette(pal);
        if(frameDataIndex != -1)
        {
            FrameData fd = Utility.loadFrameData(frameDataIndex, useCache);
            return new IconSet(fs, fd);
        } else
        {
            return new IconSet(fs, null);
        }
    }

    /**
     * Copies only the FrameSet so the new palette does not touch the original; the FrameData
     * object is shared between both IconSets.
     */
    public static IconSet reframe(IconSet iconset, int pal[])
        throws IOException
    {
        FrameSet newfs = new FrameSet(iconset.frameSet);
        newfs.setPalette(pal);
        FrameData fd = iconset.frameData;
        return new IconSet(newfs, fd);
    }

    /**
     * getResourceLength() must be read right after openResourceStream, since the next open
     * overwrites the shared length.
     */
    private static FrameSet loadFrameSet(int i)
        throws IOException
    {
        DataInputStream datainputstream = null;
        FrameSet frameset;
        try
        {
            datainputstream = openResourceStream(i);
            int j = getResourceLength();
            frameset = new FrameSet(datainputstream, j);
        }
        finally
        {
            closeQuietly(datainputstream);
        }
        return frameset;
    }

    /**
     * Layout is an 8-byte header, 3 bytes (R, G, B) per entry and 4 trailing bytes. For example,
     * 780 bytes gives (780 - 12) / 3 = 256 colours.
     */
    public static int[] loadPalette(int i)
    {
        DataInputStream datainputstream;
        int j;
        try
        {
            datainputstream = openResourceStream(i);
            j = getResourceLength();
            byte data[] = new byte[j];
            datainputstream.read(data);
            closeQuietly(datainputstream);
            int k;
            int palette[] = new int[k = (j - 12) / 3];
            for(int l = 0; l < k; l++)
            {
                int i1 = l * 3 + 8;
                // Packs the colour as opaque 0xAARRGGBB. Alpha is always 0xff.
                palette[l] = (0xff & data[i1 + 2]) | ((0xff & data[i1 + 1]) << 8) | ((0xff & data[i1]) << 16) | 0xff000000;
            }

            return palette;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Must run before any pool, timer or sound call: it fills the pools, sets the time origin and
     * resets the sound tables.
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

    public static void sleep(long l)
    {
        try
        {
            Thread.sleep(l);
        }
        catch(InterruptedException e) { }
    }

    public static final void closeQuietly(InputStream inputstream)
    {
        try
        {
            if(inputstream != null)
            {
                inputstream.close();
            }
        }
        catch(Exception e) { }
    }

    public static final void closeQuietly(OutputStream outputstream)
    {
        try
        {
            if(outputstream != null)
            {
                outputstream.close();
            }
        }
        catch(Exception e) { }
    }

    /**
     * Swaps the two bytes, for example 0x1234 becomes 0x3412. The & 0xff discards sign extension
     * from the right shift.
     */
    public static final short swapBytes(short value)
    {
        return (short)((value & 0xff) << 8 | value >> 8 & 0xff);
    }

    /**
     * Returns j when i <= j and k when i >= k. This assumes j <= k.
     */
    public static final int clamp(int i, int j, int k)
    {
        if(i <= j)
        {
            return j;
        }
        if(i >= k)
        {
            return k;
        } else
        {
            return i;
        }
    }

    public static final int fixedToInt(int i)
    {
        return truncateFixed(i);
    }

    /**
     * 16.16 to the nearest int, halves rounding up; for example 1.5 gives 2 and -1.5 gives -1.
     */
    public static final int fixedToIntRounded(int i)
    {
        return i + 32768 >> 16;
    }

    /**
     * 16.16 to int. For negative values adding 65535 before the arithmetic shift moves the result
     * toward zero, for example -1.5 (-98304) gives -1 and -2.0 (-131072) gives -2.
     */
    public static final int truncateFixed(int i)
    {
        if(i >= 0)
        {
            return i >> 16;
        } else
        {
            return i + 65535 >> 16;
        }
    }

    public static final int intToFixed(int i)
    {
        return i << 16;
    }

    /**
     * The product is formed in a long so the 32.32 intermediate cannot overflow before shifting
     * back. For example, 2.0 * 3.0 = 131072 * 196608 >> 16 = 393216 (6.0).
     */
    public static final int fixedMul(int i, int j)
    {
        long l = (long)i * (long)j;
        return (int)(l >> 16);
    }

    /**
     * The dividend is widened and pre-shifted so the quotient stays 16.16. j == 0 throws
     * ArithmeticException.
     */
    public static final int fixedDiv(int i, int j)
    {
        long l = (long)i << 16;
        return (int)(l / (long)j);
    }

    /**
     * Newton iteration starting from (x + 1) / 2, with a fixed 8 rounds. Accuracy drops for inputs
     * far from that starting guess.
     */
    public static final int fixedSqrt(int i)
    {
        int j = (i + 65536) >> 1;
        for(int k = 0; k < 8; k++)
        {
            j = j + fixedDiv(i, j) >> 1;
        }

        return j;
    }

    public static final int fixedReciprocal(int i)
    {
        return fixedDiv(65536, i);
    }

    // 16.16 fixed point angle; 411775 is 2*pi, 102944 is pi/2
    public static final int fixedSin(int i)
    {
        int sign = 1;
        // These loops reduce the angle into [0, 2pi) one full turn at a time, so very large inputs
        // take many iterations.
        for(; i < 0; i += 411775) { }
        for(; i >= 411775; i -= 411775) { }
        // This folds the angle into the first quadrant. Each step feeds the next, so their order
        // matters: the second quadrant mirrors about pi/2, the third shifts by pi, and the fourth
        // mirrors about 2pi.
        if(i >= 102944 && i < 205887)
        {
            i = 205887 - i;
        }
        if(i >= 205887 && i < 308831)
        {
            i -= 205887;
            sign = -1;
        }
        if(i >= 308831)
        {
            i = 411775 - i;
            sign = -1;
        }
        // Odd polynomial in i evaluated by Horner's rule on i squared. It is only valid for the
        // reduced range 0..pi/2.
        int j = fixedMul(i, i);
        int acc = 0;
        int k = fixedMul(-13, j);
        int l = k + 546;
        int i1 = fixedMul(l, j);
        int j1 = i1 - 10923;
        int k1 = fixedMul(j1, j);
        int l1 = k1 + 65536;
        int i2 = fixedMul(l1, i);
        int j2 = sign * i2;
        return j2;
    }

    /**
     * cos(x) = sin(x + pi/2).
     */
    public static final int fixedCos(int i)
    {
        return fixedSin(i + 102944);
    }

    /**
     * For |x| >= 1 the same series is evaluated in 1/x^2, then atan(x) = +-pi/2 - atan(1/x). The
     * series only converges for small |x|.
     */
    private static int fixedAtan(int i)
    {
        int j;
        if((j = fixedMul(i, i)) == 0)
        {
            return 0;
        }
        int acc = 0;
        // fixedMul(i, i) underflows to 0 for |i| below about 256, which the early return above
        // turns into 0.
        if(i >= 65536 || i <= -65536)
        {
            int k = fixedDiv(65536, j);
            int l = fixedMul(5041, k);
            int i1 = l - 5958;
            int j1 = fixedMul(i1, k);
            int k1 = j1 + 7282;
            int l1 = fixedMul(k1, k);
            int i2 = l1 - 9362;
            int j2 = fixedMul(i2, k);
            int k2 = j2 + 13107;
            int l2 = fixedMul(k2, k);
            int i3 = l2 - 21845;
            int j3 = fixedMul(i3, k);
            int k3 = j3 + 65536;
            // Dividing by -i gives -atan(1/x) with the correct sign for both positive and negative
            // x.
            int ratio = fixedDiv(k3, -i);
            int angle;
            if(i >= 65536)
            {
                angle = ratio + 102944;
            } else
            {
                angle = ratio - 102944;
            }
            return angle;
        }
        int p1 = fixedMul(5041, j);
        int p2 = p1 - 5958;
        int p3 = fixedMul(p2, j);
        int p4 = p3 + 7282;
        int p5 = fixedMul(p4, j);
        int p6 = p5 - 9362;
        int p7 = fixedMul(p6, j);
        int p8 = p7 + 13107;
        int p9 = fixedMul(p8, j);
        int p10 = p9 - 21845;
        int p11 = fixedMul(p10, j);
        int p12 = p11 + 65536;
        int result = fixedMul(p12, i);
        return result;
    }

    /**
     * Argument order is (y, x). Results lie in [-pi/2, 3pi/2), not in (-pi, pi].
     */
    public static final int atan2Fixed(int i, int j)
    {
        int k = Math.abs(j);
        int l = Math.abs(i);
        // Components within 256 (1/256 in 16.16) are treated as zero. This avoids dividing by a
        // near-zero x and returns an axis direction instead.
        if(k <= 256)
        {
            if(l <= 256)
            {
                if(k >= l)
                {
                    if(j >= 0)
                    {
                        return 0;
                    } else
                    {
                        return 205887;
                    }
                }
                if(i >= 0)
                {
                    return 102944;
                } else
                {
                    return 308831;
                }
            }
            if(i >= 0)
            {
                return 102944;
            } else
            {
                return 308831;
            }
        }
        int i1 = fixedDiv(i, j);
        i1 = fixedAtan(i1);
        // A negative x puts the direction on the far side, so pi is added to the principal value.
        if(j < 0)
        {
            i1 += 205887;
        }
        return i1;
    }

    public static int dot3(Vector3i vecA, Vector3i vecB)
    {
        return fixedMul(vecA.x, vecB.x) + fixedMul(vecA.y, vecB.y) + fixedMul(vecA.z, vecB.z);
    }

    /**
     * Which side of the plane through the origin facing along dir the point lies on, from the
     * sign of their x-z dot product: 1 in front, -1 behind, 0 on the plane.
     */
    public static int sideOf(Vector3i dir, Vector3i point)
    {
        long l = (long)dir.x * (long)point.x + (long)dir.z * (long)point.z;
        return l > 0L ? 1 : l < 0L ? -1 : 0;
    }

    public static int dot2(Vector2i vecA, Vector2i vecB)
    {
        return fixedMul(vecA.x, vecB.x) + fixedMul(vecA.y, vecB.y);
    }

    public static int fixedLength2(int i, int j)
    {
        return fixedLength3(i, j, 0);
    }

    /**
     * The sum of squares is taken in long and brought back to 16.16. The Newton iteration then
     * runs on that sum shifted up by 16, so the root is 16.16. For example, (3.0, 4.0, 0) gives
     * 5.0.
     */
    public static int fixedLength3(int i, int j, int k)
    {
        long l = ((long)i * (long)i + (long)j * (long)j + (long)k * (long)k) >> 16;
        long l1 = l + 65536L;
        l1 = l1 >> 1;
        long l3 = l << 16;
        for(int j1 = 0; j1 < 8; j1++)
        {
            l1 = l1 + l3 / l1 >> 1;
        }

        return (int)l1;
    }

    public static long squaredLength2(int i, int j)
    {
        return squaredLength3(i, j, 0);
    }

    /**
     * Squared length in 16.16, kept as a long because it can exceed the int range.
     */
    public static long squaredLength3(int i, int j, int k)
    {
        long l = i;
        long l1 = j;
        long l2 = k;
        long l3 = (l * l + l1 * l1 + l2 * l2) >> 16;
        return l3;
    }

    /**
     * Milliseconds since init(). The int cast wraps after about 24.8 days.
     */
    public static int elapsedMillis()
    {
        long l = System.currentTimeMillis() - startTime;
        return (int)l;
    }

    /**
     * Result in 0..i-1 for positive i. i == 0 throws ArithmeticException.
     */
    public static int randomInt(int i)
    {
        int j = rand.nextInt();
        if(j < 0)
        {
            return -j % i;
        } else
        {
            return j % i;
        }
    }

    public static void seedRandom(int i)
    {
        rand.setSeed(i);
    }

    private static void resetSoundState()
    {
        // Sound slots are indexed 0..31. sPlayerState is 1 while playing and 0 otherwise;
        // audioTrack == -1 means no player is prepared.
        audioData = new byte[32][];
        audioFormats = new int[32];
        sPlayerState = 0;
        audioTrack = -1;
        loopCount = 0;
    }

    /**
     * loopCount holds the repeats still left, and -1 means endless. At end of media with none
     * left, the state returns to stopped.
     */
    public final void playerUpdate(Player player, String s, Object obj)
    {
        // This is an identity comparison against a string literal, so it only matches when the
        // player passes the same interned constant.
        if(s == "endOfMedia")
        {
            if(loopCount == 0)
            {
                sPlayerState = 0;
                return;
            }
            if(loopCount > 0)
            {
                loopCount--;
            }
        }
    }

    /**
     * i is the packed resource id, j the slot, and k an index into midp_sound_formats. It returns
     * false for an out-of-range or occupied slot, or on a read failure.
     */
    public static boolean loadSound(int i, int j, int k)
        throws IOException
    {
        new StringBuffer().append(" vUtility.LoadSound begin iResource ").append(i).append(" iSound ").append(j).append(" format ").append(k).toString();
        if(j < 0 || j >= 32 || audioData[j] != null)
        {
            return false;
        }
        try
        {
            audioData[j] = readResourceBytes(i);
            audioFormats[j] = k;
            return true;
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * This does nothing if track i is already prepared or something is playing. playSound clears
     * both beforehand so that a track switch goes through.
     */
    private static void createPlayer(int i)
    {
        if(audioTrack == i || sPlayerState != 0)
        {
            return;
        }
        try
        {
            if(midiPlayer != null)
            {
                midiPlayer.close();
                midiPlayer = null;
            }
        }
        catch(Exception e) { }
        // The old player is closed first, so at most one Player exists at a time.
        ByteArrayInputStream bytearrayinputstream = null;
        try
        {
            bytearrayinputstream = new ByteArrayInputStream(audioData[i]);
            midiPlayer = Manager.createPlayer(bytearrayinputstream, midp_sound_formats[audioFormats[i]]);
            midiPlayer.addPlayerListener(listener);
            midiPlayer.realize();
            VolumeControl vcontrol;
            if((vcontrol = (VolumeControl)((Controllable)midiPlayer).getControl("javax.microedition.media.control.VolumeControl")) != null)
            {
                vcontrol.setLevel(50);
            }
            audioTrack = i;
        }
        catch(Exception e)
        {
            audioTrack = -1;
            sPlayerState = 0;
            if(midiPlayer != null)
            {
                midiPlayer.close();
                midiPlayer = null;
            }
            return;
        }
        finally
        {
            closeQuietly(bytearrayinputstream);
        }
    }

    public static void playSound(int i, int j)
    {
        // Returns silently when sound is disabled, i is -1, or the slot is empty.
        if(!soundsEnabled || i == -1 || audioData[i] == null)
        {
            return;
        }
        // Switching tracks builds a new player; replaying the same track rewinds the existing one.
        if(audioTrack != i)
        {
            audioTrack = -1;
            sPlayerState = 0;
            createPlayer(i);
        } else
        {
            try
            {
                midiPlayer.stop();
            }
            catch(Exception e) { }
            try
            {
                // If seeking to 0 is refused, a seek to 1 microsecond is tried as a near-start
                // fallback.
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
            // j is the number of repeats and setLoopCount counts total plays, hence +1. For
            // example, j = 2 plays 3 times, and -1 passes through as endless.
            loopCount = j;
            if(j != -1)
            {
                j++;
            }
            midiPlayer.setLoopCount(j);
            midiPlayer.start();
            sPlayerState = 1;
        }
        catch(Exception e)
        {
            audioTrack = -1;
            sPlayerState = 0;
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
     * Plays the jingle in resource i once. It goes into sound slot 8, replacing the previous one;
     * the menus release that slot when they close.
     */
    public static void playTrack(int i)
    {
        releaseSound(8);
        try
        {
            if(loadSound(i, 8, 0))
            {
                playSound(8, 0);
            }
        }
        catch(IOException e) { }
    }

    /**
     * audioTrack is cleared, so the next playSound always rebuilds the player even for the same
     * track.
     */
    public static void stopPlayer()
    {
        try
        {
            if(midiPlayer != null)
            {
                midiPlayer.stop();
                audioTrack = -1;
                sPlayerState = 0;
            }
        }
        catch(Exception e) { }
    }

    private static void releaseIfCurrent(int i)
    {
        if(audioTrack == i)
        {
            releasePlayer();
        }
    }

    private static void releasePlayer()
    {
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
            sPlayerState = 0;
            midiPlayer = null;
        }
    }

    /**
     * Closes the player before dropping every slot's data.
     */
    public static void releaseAllSounds()
    {
        releasePlayer();
        for(int i = 0; i < 32; i++)
        {
            audioData[i] = null;
        }

    }

    /**
     * The shared player is closed only when it holds this sound.
     */
    public static void releaseSound(int i)
    {
        if(audioData[i] == null)
        {
            return;
        } else
        {
            releaseIfCurrent(i);
            audioData[i] = null;
            return;
        }
    }

    /**
     * Disabling stops playback at once. Enabling does not resume anything.
     */
    public static void setSoundEnabled(boolean flag)
    {
        if(!flag)
        {
            stopPlayer();
        }
        soundsEnabled = flag;
    }

    public static void clearFrameDataCache()
    {
        frameDataCache = null;
        frameDataCache = new Hashtable();
        new Hashtable();
    }

    /**
     * This buffer must be at least as large as the biggest packed file, because readResource reads
     * each whole file into it. A size of 0 frees it.
     */
    public static void setResourceBufferSize(int i)
    {
        if(i == 0)
        {
            resourceBuffer = null;
            return;
        }
        if(resourceBuffer == null || i != resourceBuffer.length)
        {
            resourceBuffer = new byte[i];
        }
    }

    /**
     * Reads "/<i>.v" once and caches the bytes by path for the life of the class.
     */
    private static byte[] readResource(int i)
        throws IOException
    {
        InputStream inputstream = null;
        String s;
        s = new StringBuffer().append("/").append(i).append(".v").toString();
        byte data[];
        try
        {
            data = (byte[])resourceCache.get(s);
            if(data == null)
            {
                inputstream = s.getClass().getResourceAsStream(s);
                int j = 0;
                int k;
                while((k = inputstream.read(resourceBuffer, j, resourceBuffer.length - j)) > 0)
                {
                    j += k;
                }
                data = new byte[j];
                System.arraycopy(resourceBuffer, 0, data, 0, j);
                resourceCache.put(s, data);
            }
        }
        finally
        {
            closeQuietly(inputstream);
        }
        return data;
    }

    // Packed file layout: entry count, total size, then one start offset per entry
    private static DataInputStream openResourceStream(int i)
        throws IOException
    {
        DataInputStream datainputstream = null;
        ByteArrayInputStream bytearrayinputstream = null;
        int j = i >> 8;
        try
        {
            byte data[] = readResource(j);
            bytearrayinputstream = new ByteArrayInputStream(data);
            datainputstream = new DataInputStream(bytearrayinputstream);
            int k = datainputstream.readInt();
            int l = i & 0xff;
            int i1 = datainputstream.readInt();
            int j1 = 0;
            int k1 = 0;
            for(int l1 = 0; l1 < k; l1++)
            {
                int i2 = datainputstream.readInt();
                if(l1 == l)
                {
                    j1 = i2;
                } else
                if(l1 == l + 1)
                {
                    k1 = i2;
                }
            }

            // The last entry has no following offset, so it ends at the total size in the header.
            if(k1 == 0)
            {
                k1 = i1;
            }
            resourceChunkSize = k1 - j1;
            // Offsets count from the start of the file. After the 8-byte header and k offsets the
            // stream is already 8 + 4k bytes in. For example, k = 3 with an offset of 20 skips 0.
            int j2 = j1 - (8 + 4 * k);
            if(j2 > 0)
            {
                datainputstream.skipBytes(j2);
            }
        }
        finally
        {
            // Closing a ByteArrayInputStream has no effect, so the DataInputStream returned
            // remains readable.
            closeQuietly(bytearrayinputstream);
        }
        return datainputstream;
    }

    /**
     * Throws IOException if the resource cannot be opened or is shorter than its entry.
     */
    public static byte[] readResourceBytes(int i)
        throws IOException
    {
        DataInputStream datainputstream = null;
        byte data[] = null;
        try
        {
            datainputstream = openResourceStream(i);
            data = new byte[getResourceLength()];
            datainputstream.readFully(data);
        }
        finally
        {
            closeQuietly(datainputstream);
        }
        return data;
    }

    private static int getResourceLength()
    {
        return resourceChunkSize;
    }

    /**
     * framesIndex == -1 loads a plain image; otherwise framesIndex supplies the palette chunk for
     * a composite image.
     */
    public static IconSet loadSpriteImage(int gfxIndex, int framesIndex, int frameDataIdx, boolean useCache)
        throws IOException
    {
        Image image;
        if(framesIndex != -1)
        {
            image = loadCompositeImage(gfxIndex, framesIndex, useCache);
        } else
        {
            image = loadImage(gfxIndex, useCache);
        }
        if(frameDataIdx != -1)
        {
            FrameData fd = loadFrameData(frameDataIdx, useCache);
            return new IconSet(image, fd);
        } else
        {
            return new IconSet(image, null);
        }
    }

    /**
     * With useCache the FrameData is shared across callers and kept until clearFrameDataCache().
     */
    public static FrameData loadFrameData(int i, boolean useCache)
        throws IOException
    {
        Integer key = null;
        FrameData frameData = null;
        if(useCache)
        {
            key = new Integer(i);
            frameData = (FrameData)frameDataCache.get(key);
        }
        if(frameData == null)
        {
            DataInputStream datainputstream = openResourceStream(i);
            try
            {
                frameData = new FrameData(datainputstream);
            }
            finally
            {
                closeQuietly(datainputstream);
            }
            if(useCache)
            {
                frameDataCache.put(key, frameData);
            }
        }
        return frameData;
    }

    public static Image loadImage(int i, boolean cache)
        throws IOException
    {
        Integer key = null;
        Image image = null;
        if(cache)
        {
            key = new Integer(i);
            image = (Image)imageCache.get(key);
        }
        if(image == null)
        {
            byte data[] = readResourceBytes(i);
            image = Image.createImage(data, 0, data.length);
            if(image != null && cache)
            {
                imageCache.put(key, image);
            }
        }
        return image;
    }

    /**
     * The cache key packs the palette id (j) in the high 16 bits and the image id (i) in the low
     * 16 bits. Both must fit in 16 bits to stay distinct.
     */
    public static Image loadCompositeImage(int i, int j, boolean flag)
        throws IOException
    {
        Image gameimage = null;
        Integer integer1 = null;
        if(flag)
        {
            integer1 = new Integer(j << 16 | i);
            gameimage = (Image)imageCache.get(integer1);
        }
        if(gameimage == null)
        {
            DataInputStream datainputstream = null;
            DataInputStream datainputstream1 = null;
            ByteArrayInputStream bytearrayinputstream = null;
            try
            {
                datainputstream1 = openResourceStream(j);
                int k = getResourceLength();
                // The palette entry must fit in the 1024-byte imageBuffer.
                datainputstream1.read(imageBuffer, 0, k);
                closeQuietly(datainputstream1);
                datainputstream1 = null;
                bytearrayinputstream = new ByteArrayInputStream(imageBuffer);
                datainputstream1 = new DataInputStream(bytearrayinputstream);
                datainputstream = openResourceStream(i);
                gameimage = decodeImage(datainputstream, datainputstream1, k);
            }
            finally
            {
                closeQuietly(datainputstream);
                closeQuietly(datainputstream1);
                closeQuietly(bytearrayinputstream);
            }
            if(gameimage != null && flag)
            {
                imageCache.put(integer1, gameimage);
            }
        }
        return gameimage;
    }

    private static Image decodeImage(DataInputStream datainputstream, DataInputStream datainputstream1, int i)
        throws IOException
    {
        return decodeImageWithBuffer(datainputstream, datainputstream1, null, i);
    }

    // Rebuilds a PNG from a header, separately stored palette bytes and the remaining chunks
    static final Image decodeImageWithBuffer(DataInputStream datainputstream, DataInputStream datainputstream1, byte paletteData[], int i)
        throws IOException
    {
        ByteArrayOutputStream bytearrayoutputstream = null;
        ByteArrayOutputStream chunkstream = null;
        DataOutputStream dataoutputstream = null;
        byte imageData[];
        try
        {
            bytearrayoutputstream = new ByteArrayOutputStream();
            datainputstream.read(headerBuffer);
            bytearrayoutputstream.write(headerBuffer);
            if(paletteData != null)
            {
                bytearrayoutputstream.write(paletteData, 0, i);
            } else
            if(i == -1)
            {
                int j = datainputstream1.read(rowBuffer);
                bytearrayoutputstream.write(rowBuffer, 0, j);
            } else
            {
                datainputstream1.read(rowBuffer, 0, i);
                bytearrayoutputstream.write(rowBuffer, 0, i);
            }
            int l;
            do
            {
                // Each chunk is copied as length, type, data and CRC, which is 12 bytes plus its
                // data.
                int k = datainputstream.readInt();
                l = datainputstream.readInt();
                chunkstream = new ByteArrayOutputStream(k + 12);
                (dataoutputstream = new DataOutputStream(chunkstream)).writeInt(k);
                dataoutputstream.writeInt(l);
                if(k > 0)
                {
                    byte chunk[] = new byte[k];
                    datainputstream.read(chunk);
                    chunkstream.write(chunk);
                }
                dataoutputstream.writeInt(datainputstream.readInt());
                // PLTE chunks are dropped, reading stops after IEND
                if(l != 0x504c5445)
                {
                    bytearrayoutputstream.write(chunkstream.toByteArray());
                }
            } while(l != 0x49454e44);
            imageData = bytearrayoutputstream.toByteArray();
        }
        finally
        {
            closeQuietly(dataoutputstream);
            closeQuietly(chunkstream);
            closeQuietly(bytearrayoutputstream);
        }
        return Image.createImage(imageData, 0, imageData.length);
    }

    /**
     * Returns null if the store or record does not exist. The store is never created here.
     */
    public static byte[] readRecord(String s, int i)
    {
        byte data[] = null;
        RecordStore recordstore = null;
        try
        {
            data = (recordstore = RecordStore.openRecordStore(s, false)).getRecord(i);
        }
        catch(RecordStoreException e) { }
        finally
        {
            try
            {
                if(recordstore != null)
                {
                    recordstore.closeRecordStore();
                }
            }
            catch(RecordStoreException e) { }
        }
        return data;
    }

    /**
     * i == -1 appends a record. An unknown id also falls back to appending. The result is the
     * record id written, or -1 on failure.
     */
    public static int writeRecord(String s, int i, byte data[])
    {
        int j = -1;
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore(s, true);
            if(i == -1)
            {
                j = recordstore.addRecord(data, 0, data.length);
            } else
            {
                try
                {
                    new StringBuffer().append("iRecord = ").append(i).toString();
                    recordstore.setRecord(i, data, 0, data.length);
                    j = i;
                }
                catch(InvalidRecordIDException e)
                {
                    j = recordstore.addRecord(data, 0, data.length);
                }
            }
        }
        catch(RecordStoreException e) { }
        finally
        {
            try
            {
                if(recordstore != null)
                {
                    recordstore.closeRecordStore();
                }
            }
            catch(RecordStoreException e) { }
        }
        return j;
    }

    /**
     * Opening without create makes an absent store throw, which leaves the result false.
     */
    public static boolean recordStoreExists(String s)
    {
        boolean flag = false;
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore(s, false);
            flag = true;
        }
        catch(RecordStoreException e) { }
        finally
        {
            try
            {
                if(recordstore != null)
                {
                    recordstore.closeRecordStore();
                }
            }
            catch(RecordStoreException e) { }
        }
        return flag;
    }

    public static void deleteRecordStore(String s)
    {
        try
        {
            RecordStore.deleteRecordStore(s);
        }
        catch(RecordStoreException e) { }
    }

    // Returns the key id in the high 16 bits and the game key in the low 16 bits
    public static final int mapKeyCode(int i)
    {
        int gameKey = 0;
        int keyId;
        int i1;
        if(i != 100 && i != 122 && i != 111 && i != 112 && i != 113 && i != 115 && i != 107 && i != 108)
        {
            keyId = 0;
            gameKey = 0;
            try
            {
                // Game actions are resolved first. The code-specific cases below overwrite them,
                // so a digit key's own mapping wins.
                switch(((Canvas) GameCanvas.instance).getGameAction(i))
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
            switch(i)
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

                // These letter keys repeat the digit-key mappings.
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

                // Negative key codes are device-specific soft keys.
                case -5: 
                case -6: 
                case -7: 
                    keyId = i == -6 ? 17 : i == -7 ? 18 : 20;
                    gameKey = i == -6 ? 15 : i == -7 ? 16 : 14;
                    break;
            }
            i1 = keyId << 16 | gameKey;
        } else
        {
            i1 = 0;
        }
        return i1;
    }

    public static int getFrameDelta()
    {
        return frameTimeDelta;
    }

    /**
     * Call once per frame. A clock that does not advance yields 0. The delta is capped at 200 ms
     * so a stall cannot cause a huge step.
     */
    public static void updateFrameTimer()
    {
        int i;
        int j;
        i = elapsedMillis();
        j = i - lastGameLoopTime;
        if(j > 0)
        {
            lastGameLoopTime = i;
        } else
        {
            j = 0;
        }
        // lastGameLoopTime still advances while paused, so resuming does not produce one large
        // delta.
        if(paused)
        {
            frameTimeDelta = 0;
            return;
        }
        if(j > 200)
        {
            j = 200;
        }
        frameTimeDelta = j;
        elapsedTotal += frameTimeDelta;
        return;
    }

    private static void initKeyMap()
    {
        iSAvailableKeyToDrop = new int[128];
        for(int i = 0; i < 128; i++)
        {
            iSAvailableKeyToDrop[i] = -1;
        }

    }

    static
    {
        rand = new Random(System.currentTimeMillis());
        imageCache = new Hashtable();
        frameDataCache = new Hashtable();
        new Hashtable();
        headerBuffer = new byte[33];
        rowBuffer = new byte[780];
        resourceCache = new Hashtable();
        imageBuffer = new byte[1024];
        iSAvailableKeyToDrop = new int[128];
    }
}
