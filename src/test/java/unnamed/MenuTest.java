/*
 * Tests walk the main menu in one shared MIDlet run, with JUnit running them in method-name order
 * so that each one starts on the screen the previous one left. Later tests depend on earlier
 * state: the achievement unlocked in b, the sound switched off in c, and French selected in e. h
 * exits and restarts to check that these survive in the record stores. i finally resets the
 * achievements. The helpers read live game state by reflection through Emulator on every call.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's jobs on one run of the MIDlet (first start in English): more games, achievements,
 * options (sound, hints, reset and its cancel, language), help and about; then a restart keeps the
 * settings and the unlocked achievement.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	/** The achievement unlocked here: entry 3 of the browser (text 216). */
	static final int BIT = 4;

	/**
	 * Reads GameCanvas's static "instance" on each call instead of caching it, so it follows
	 * whatever canvas the running game holds, including after the restart in h.
	 */
	static Object canvas() throws Exception
	{
		return Emulator.get(Emulator.game("unnamed.GameCanvas"), "instance");
	}

	static boolean unlocked() throws Exception
	{
		// Passes BIT to hasAchievement as it stands, with no conversion.
		return ((Boolean) Emulator.call(canvas(), "hasAchievement", new Class[] { int.class }, new Object[] { Integer.valueOf(BIT) }))
				.booleanValue();
	}

	static String status() throws Exception
	{
		// String.valueOf turns a missing status into "null", so a mismatch fails the assertion
		// rather than throwing.
		return String.valueOf(Emulator.get(Emulator.menu(), "statusText"));
	}

	/** Pages the achievements browser to entry 3 and checks that it shows unlocked. */
	static void achievementShowsUnlocked(String language) throws Exception
	{
		Emulator.choose(8201);
		Emulator.waitForScreen(8448);
		Object browser = Emulator.get(Emulator.menu(), "achievementsPanel");
		// The browser opens on its first entry, which must still show the locked image; only entry
		// 3 is expected to be unlocked.
		assertSame(Emulator.get(browser, "lockedImage"), Emulator.get(browser, "activeImage"));
		// Two steps right move from entry 1 (text 214) to entry 3 (text 216).
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.RIGHT);
		assertEquals(StartTest.text(language, 216), String.valueOf(Emulator.get(Emulator.get(browser, "textBox"), "text")));
		assertSame(Emulator.get(browser, "unlockedImage"), Emulator.get(browser, "activeImage"));
		assertTrue(((Boolean) Emulator.get(browser, "unlocked")).booleanValue());
		// Soft right leaves the browser and returns to screen 8192.
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(8192);
	}

	@Test
	public void a_moreGamesIsNotOfferedWithoutCatalogue() throws Exception
	{
		// firstStart sets up the run that every later test in this class reuses.
		Emulator.firstStart();
		Object panel = Emulator.get(Emulator.menu(), "mainPanel");
		// itemData holds 7 ints per item, and slot 1 of each holds the item's id; for example,
		// item 2's id is at index 15.
		int[] items = (int[]) Emulator.get(panel, "itemData");
		int size = ((Integer) Emulator.get(panel, "size")).intValue();
		assertEquals(8, size);
		for (int i = 0; i < size; i++)
		{
			// No item may carry 8199.
			assertTrue(items[i * 7 + 1] != 8199);
		}
	}

	@Test
	public void b_achievementsPageAndShowUnlocked() throws Exception
	{
		Emulator.choose(8201);
		Emulator.waitForScreen(8448);
		Object browser = Emulator.get(Emulator.menu(), "achievementsPanel");
		Object text = Emulator.get(browser, "textBox");
		// The browser opens on text 214; left from there goes round to text 227, which is locked.
		assertEquals(StartTest.text("en", 214), String.valueOf(Emulator.get(text, "text")));
		Emulator.key(Emulator.LEFT);
		assertEquals(StartTest.text("en", 227), String.valueOf(Emulator.get(text, "text")));
		assertSame(Emulator.get(browser, "lockedImage"), Emulator.get(browser, "activeImage"));
		// Right undoes the left, so the browser is left on its first entry.
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(8192);

		// The achievement is unlocked directly on the canvas rather than by play.
		Emulator.call(canvas(), "unlockAchievement", new Class[] { int.class }, new Object[] { Integer.valueOf(BIT) });
		achievementShowsUnlocked("en");
	}

	@Test
	public void c_optionsToggleSoundAndHints() throws Exception
	{
		Emulator.choose(8196);
		Emulator.waitForScreen(12288);
		// The options screen opens with 12290 selected.
		assertEquals(12290, Emulator.selected());
		Emulator.key(Emulator.RIGHT);
		// Right switches settings 8 and 7 to 0 together and turns sound off; left turns all three
		// back on.
		assertEquals(0, Emulator.setting(8));
		assertEquals(0, Emulator.setting(7));
		assertFalse(((Boolean) Emulator.call(Emulator.game("unnamed.Utility"), "isSoundEnabled", new Class[0], new Object[0])).booleanValue());
		Emulator.key(Emulator.LEFT);
		assertEquals(1, Emulator.setting(8));
		assertEquals(1, Emulator.setting(7));
		assertTrue(((Boolean) Emulator.call(Emulator.game("unnamed.Utility"), "isSoundEnabled", new Class[0], new Object[0])).booleanValue());
		// The final right leaves sound off, and h later expects setting 8 to be 0 after the
		// restart.
		Emulator.key(Emulator.RIGHT);

		Emulator.key(Emulator.DOWN);
		assertEquals(12293, Emulator.selected());
		int hints = Emulator.setting(3);
		Emulator.key(Emulator.RIGHT);
		// XOR with 1 gives the flipped value whatever the start was: 0 becomes 1, and 1 becomes 0.
		assertEquals(hints ^ 1, Emulator.setting(3));
	}

	@Test
	public void d_resetAchievementsCancelKeepsThem() throws Exception
	{
		Emulator.choose(12294);
		Emulator.waitForScreen(12320);
		// 12321 backs out of the reset prompt, so nothing is cleared; i confirms with 12320
		// instead.
		Emulator.choose(12321);
		Emulator.waitForScreen(12288);
		assertTrue(unlocked());
	}

	@Test
	public void e_languageRedrawsTheMenus() throws Exception
	{
		// The status text is compared with the English source before the language changes.
		assertEquals(StartTest.text("en", 101), status());
		Emulator.choose(12295);
		Emulator.waitForScreen(12576);
		Emulator.choose(12577);
		Emulator.waitForScreen(12288);
		// Choosing 12577 selects language 1, whose texts match the "fr" source from here on.
		assertEquals(1, ((Integer) Emulator.get(Emulator.game("unnamed.GameCanvas"), "language")).intValue());
		assertEquals(StartTest.text("fr", 101), status());
		assertEquals(StartTest.text("fr", 123), StartTest.shown(123));
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(8192);
		// Back on screen 8192 the status shows text 94, so the status text depends on the screen.
		assertEquals(StartTest.text("fr", 94), status());
	}

	@Test
	public void f_helpTopicsOpenTheirBodiesAndReturn() throws Exception
	{
		Emulator.choose(8197);
		Emulator.waitForScreen(16384);
		for (int topic = 0; topic < 3; topic++)
		{
			// Topics are chosen by id 16384 + topic; for example, topic 2 opens text 145.
			Emulator.choose(16384 + topic);
			Emulator.waitForScreen(16416);
			Object body = Emulator.get(Emulator.menu(), "textPanel");
			assertEquals(StartTest.text("fr", 143 + topic), String.valueOf(Emulator.get(body, "text")));
			// Down scrolls a body one line if it is longer than its box; on 240x320 all three fit.
			int lines = ((Boolean) Emulator.call(body, "canScroll", new Class[0], new Object[0])).booleanValue() ? 1 : 0;
			Emulator.key(Emulator.DOWN);
			// With canScroll true, one press of down gives firstLine 1; otherwise it stays 0.
			assertEquals(lines, ((Integer) Emulator.get(body, "firstLine")).intValue());
			Emulator.key(Emulator.UP);
			assertEquals(0, ((Integer) Emulator.get(body, "firstLine")).intValue());
			Emulator.key(Emulator.SOFT_RIGHT);
			Emulator.waitForScreen(16384);
		}
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(8192);
	}

	@Test
	public void g_aboutShowsTheVersion() throws Exception
	{
		String version = Emulator.midlet().getAppProperty("MIDlet-Version");
		assertNotNull(version);
		// The packaged version must equal the one the build passes in through "midlet.version".
		assertEquals(System.getProperty("midlet.version"), version);
		Emulator.choose(8198);
		Emulator.waitForScreen(8224);
		// The label joins text 142, "||v" and the version.
		assertEquals(StartTest.text("fr", 142) + "||v" + version, String.valueOf(Emulator.get(Emulator.menu(), "versionLabel")));
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(8192);
	}

	@Test
	public void h_restartKeepsSettingsAndAchievement() throws Exception
	{
		// The hint setting is saved first, since c flipped it from an unknown start value.
		int hints = Emulator.setting(3);
		Emulator.exit();
		// Exiting must have written both record stores that the restart reads back.
		assertTrue(Emulator.records("settings.dat"));
		assertTrue(Emulator.records("nbaAchievements.dat"));
		Emulator.start();
		// The restart goes straight to 4128 without the language list, because settings exist.
		Emulator.waitForScreen(4128);
		assertEquals(0, Emulator.setting(8));
		assertEquals(hints, Emulator.setting(3));
		assertEquals(StartTest.text("fr", 101), StartTest.shown(101));
		assertTrue(unlocked());
		Emulator.choose(4128);
		// Fire is pressed until screen 8192 appears.
		Emulator.keyUntil(Emulator.FIRE, 8192);
		achievementShowsUnlocked("fr");
	}

	@Test
	public void i_resetAchievements() throws Exception
	{
		Emulator.choose(8196);
		Emulator.waitForScreen(12288);
		Emulator.choose(12294);
		Emulator.waitForScreen(12320);
		// 12320 confirms the reset and leads to 12352, after which the achievement is locked
		// again.
		Emulator.choose(12320);
		Emulator.waitForScreen(12352);
		assertFalse(unlocked());
		Emulator.key(Emulator.FIRE);
		Emulator.waitForScreen(12288);
	}
}
