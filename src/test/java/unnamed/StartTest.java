/*
 * Tests a first start with wiped records, then a restart; they run in name order, so b depends on
 * the records that a saves. a picks the second language and answers the sound prompt, reaches the
 * main screen, and exits through the confirm screen. text reads expected strings from the pack
 * sources, and shown asks the running canvas for the same id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start of the MIDlet: language list, sound prompt, splash, main menu, exit; then a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
	/** Text id of the readable sources the packs are built from. */
	static String text(String language, int id) throws Exception
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("tools/packs/" + language + ".txt"), "UTF-8"));
		try
		{
			for (String line; (line = in.readLine()) != null;)
			{
				// Matching on id plus a tab keeps id 9 from matching a line for 96.
				if (line.startsWith(id + "\t"))
				{
					return line.substring(line.indexOf('\t') + 1);
				}
			}
			// An id missing from the source gives null.
			return null;
		}
		finally
		{
			in.close();
		}
	}

	static String shown(int id) throws Exception
	{
		// String.valueOf makes a null result compare as "null".
		return String.valueOf(Emulator.call(Emulator.game("unnamed.GameCanvas"), "getText", new Class[] { int.class },
				new Object[] { Integer.valueOf(id) }));
	}

	@Test
	public void a_firstStartAsksLanguageAndSoundThenExitSavesSettings() throws Exception
	{
		Emulator.wipeRecords();
		Emulator.start();
		Emulator.waitForScreen(4160);
		// Down picks the second language, whose texts match "fr".
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForScreen(4128);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		// After the sound prompt, settings 7 and 8 are both 1.
		assertEquals(1, Emulator.setting(7));
		assertEquals(1, Emulator.setting(8));
		Emulator.keyUntil(Emulator.FIRE, 8192);
		assertEquals(text("fr", 96), shown(96));

		// Back on the confirm returns to the menu; yes ends the MIDlet.
		Object midlet = Emulator.midlet();
		// The first soft right opens the confirm screen, the second returns, and the third opens
		// it again; then up and fire answer yes.
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(8256);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(8192);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(8256);
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE);
		// The pause gives the MIDlet time to shut down before a new instance is checked for.
		Thread.sleep(1000);
		assertNotSame(midlet, Emulator.midlet());
		assertTrue(Emulator.records("settings.dat"));
	}

	@Test
	public void b_laterStartKeepsLanguageAndSound() throws Exception
	{
		Emulator.start();
		Emulator.waitForScreen(4128);
		assertEquals(1, Emulator.setting(7));
		assertEquals(text("fr", 96), shown(96));
	}
}
