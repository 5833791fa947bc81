package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Exhibition matches through the running MIDlet: picking the teams, a match played to its end, pause with
 * quit and continue, an interruption, and game steps called in a paused match. A match is to 21, so tests
 * that need an end or a score set the score by reflection first and then play the rest with keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExhibitionTest
{
	/** The running match, or null. */
	private static Object match() throws Exception
	{
		// A static field of GameCanvas, so no canvas instance is needed.
		return Emulator.get(Emulator.game("unnamed.GameCanvas"), "match");
	}

	private static int number(Object target, String field) throws Exception
	{
		return ((Integer) Emulator.get(target, field)).intValue();
	}

	private static Object team(int side) throws Exception
	{
		return ((Object[]) Emulator.get(match(), "teams"))[side];
	}

	private static int score(int side) throws Exception
	{
		return number(team(side), "score");
	}

	private static void setScore(int side, int points) throws Exception
	{
		// score is not public, so Emulator.set cannot write it. getDeclaredField looks at the
		// team's own class only.
		Field score = team(side).getClass().getDeclaredField("score");
		score.setAccessible(true);
		score.setInt(team(side), points);
	}

	/** Picks the shown teams on 20480 and 20576 and waits until the match has loaded. */
	private static void startMatch() throws Exception
	{
		Emulator.waitForScreen(20480);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForScreen(20576);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the match to load", new Emulator.Condition()
		{
			public boolean holds() throws Exception
			{
				// match() is read again on each poll because the match object may still be null or
				// be replaced while loading.
				return match() != null && !((Boolean) Emulator.get(match(), "loading")).booleanValue();
			}
		});
	}

	/** The ball carrier, or null when the ball is loose. */
	static Object carrier() throws Exception
	{
		return Emulator.get(Emulator.get(match(), "ball"), "carrier");
	}

	/** Fire passes the ball in when the player's side restarts: its centre holds it out of bounds. */
	private static void throwIn() throws Exception
	{
		Emulator.waitFor("the player's side to throw in", new Emulator.Condition()
		{
			public boolean holds() throws Exception
			{
				Object carrier = carrier();
				// Side 0 is the test's side; aiState 3 is the out-of-bounds hold described above.
				return carrier != null && number(carrier, "side") == 0 && number(Emulator.get(carrier, "ai"), "aiState") == 3;
			}
		});
		Emulator.key(Emulator.FIRE);
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(Emulator.midlet()).getDisplayAccess();
	}

	static void hold(int code, int millis) throws Exception
	{
		// Unlike Emulator.key, this does not wait for the menu or the key queue, so it can steer
		// during play. The hold time is the point.
		display().keyPressed(code);
		Thread.sleep(millis);
		display().keyReleased(code);
	}

	/**
	 * With the ball: a tap of fire passes to a teammate who cuts to the basket (an alley-oop). Otherwise the
	 * player heads for the spot in front of the basket on the right (x 0.55..0.8 of the court's half length,
	 * near z 0), beating a defender who stops him with a trick (a double tap), and there holds fire until the
	 * shot meter is past its miss mark.
	 */
	private static void attack(Object player) throws Exception
	{
		Object position = Emulator.get(player, "position");
		int x = number(position, "x");
		int z = number(position, "z");
		Object[] mates = (Object[]) Emulator.get(team(0), "players");
		// Only the first three players are checked. Mode 8 is the cut to the basket that triggers
		// the alley-oop pass.
		for (int i = 0; i < 3; i++)
		{
			Object mate = mates[i];
			if (mate != player && number(mate, "mode") == 8)
			{
				hold(Emulator.FIRE, 100);
				Thread.sleep(1500);
				return;
			}
		}
		// x and z are in the same units as the court position. The target band is x 480000..680000
		// and z within 50000 of 0.
		if (x < 480000)
		{
			hold(Emulator.RIGHT, 250);
			// A move of less than 10000 in 250 ms means a defender stopped the run, so two short
			// taps perform the trick.
			if (number(position, "x") < x + 10000)
			{
				hold(Emulator.RIGHT, 40);
				hold(Emulator.RIGHT, 40);
				Thread.sleep(600);
			}
		}
		else if (x > 680000)
		{
			hold(Emulator.LEFT, 150);
		}
		else if (z > 50000)
		{
			hold(Emulator.UP, 150);
		}
		else if (z < -50000)
		{
			hold(Emulator.DOWN, 150);
		}
		else
		{
			// A 1500 ms hold carries the shot meter past its miss mark, and the sleep lets the
			// shot land.
			hold(Emulator.FIRE, 1500);
			Thread.sleep(1500);
		}
	}

	@Test
	public void a_matchPickedFromTheMenusIsPlayedToItsEnd() throws Exception
	{
		Emulator.mainMenu(true);
		// Hints on (stored in setting 3), so the match shows its event notices.
		Emulator.choose(8196);
		Emulator.waitForScreen(12288);
		Emulator.choose(12293);
		// On wiped records, this one toggle leaves setting 3 at 1.
		assertEquals(1, Emulator.setting(3));
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(8192);
		Emulator.choose(8194);

		// Team 1: right shows another team; the players row opens the roster and a player card.
		Emulator.waitForScreen(20480);
		Object card = Emulator.get(Emulator.menu(), "primaryMenu");
		int first = number(card, "slotIndex");
		Emulator.key(Emulator.RIGHT);
		assertNotEquals(first, number(card, "slotIndex"));
		int teamA = ((Integer) Emulator.call(card, "getSlotId", new Class[0], new Object[0])).intValue();
		// Down moves to the players row. 28768 is the roster and 20608 is a player card.
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForScreen(28768);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForScreen(20608);
		// The card swallows keys while it slides in.
		int player = number(Emulator.menu(), "selectedPlayerId");
		for (int i = 0; i < 4 && number(Emulator.menu(), "selectedPlayerId") == player; i++)
		{
			Emulator.key(Emulator.RIGHT);
		}
		assertNotEquals(player, number(Emulator.menu(), "selectedPlayerId"));
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(28768);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(20480);
		card = Emulator.get(Emulator.menu(), "primaryMenu");
		// Up returns the card to mode 0, so that fire in startMatch picks the team and does not
		// open a row.
		for (int i = 0; i < 3 && number(card, "mode") != 0; i++)
		{
			Emulator.key(Emulator.UP);
		}
		startMatch();
		assertEquals(teamA, number(match(), "teamIdA"));
		assertEquals(teamA, number(team(0), "index"));
		assertEquals(21, number(match(), "targetScore"));

		// One basket short of the target, the test's side plays with keys (a run to the basket on the
		// right and a held fire) until the match ends. A basket of the other side is taken back until then,
		// so the end is a shutout whatever the other side's timing.
		setScore(0, 20);
		boolean notice = false;
		boolean award = false;
		long end = System.currentTimeMillis() + 120000;
		// State 3 is the end of the match. The 2-minute cap is a bound for the loop, and the
		// assert after it reports a timeout.
		while (number(match(), "state") != 3 && System.currentTimeMillis() < end)
		{
			// A basket by the other side undoes itself, which keeps the final score a shutout.
			if (score(0) < 21 && score(1) != 0)
			{
				setScore(0, 20);
				setScore(1, 0);
			}
			Object focus = Emulator.get(match(), "focusPlayer");
			Object carrier = carrier();
			if (Emulator.menu() != null)
			{
				// Screens 32768..32960 are the event notices; fire dismisses any menu shown during
				// play.
				notice |= Emulator.screen() >= 32768 && Emulator.screen() <= 32960;
				award |= Emulator.screen() == 36864;
				Emulator.key(Emulator.FIRE);
			}
			else if (carrier != null && carrier == focus && number(focus, "mode") <= 2)
			{
				attack(focus);
			}
			else if (carrier != null && number(carrier, "side") == 0 && number(Emulator.get(carrier, "ai"), "aiState") == 3)
			{
				Emulator.key(Emulator.FIRE);
			}
			Thread.sleep(100);
		}
		assertEquals(3, number(match(), "state"));
		assertTrue(score(0) >= 21);
		assertEquals(0, score(1));
		assertTrue(((Boolean) Emulator.get(team(0), "won")).booleanValue());
		assertFalse(((Boolean) Emulator.get(team(1), "won")).booleanValue());
		assertTrue(notice);
		// 21 to 0 is a shutout: award 16, shown during the match.
		assertTrue(award);
		assertTrue(((Boolean) Emulator.call(Emulator.game("unnamed.GameCanvas").getField("instance").get(null), "hasAchievement",
				new Class[] { int.class }, new Object[] { Integer.valueOf(16) })).booleanValue());

		// Score panel, best player, then the rematch / quit prompt; quit returns to the menu.
		Thread.sleep(400);
		Emulator.key(Emulator.FIRE);
		// The first fire after the end moves the match to state 2.
		assertEquals(2, number(match(), "state"));
		Thread.sleep(400);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForScreen(24576);
		Emulator.choose(24577);
		Emulator.waitForScreen(8192);
		assertNull(match());
		// A finished match leaves no save behind.
		assertFalse(Emulator.records("exhibition.nba"));
	}

	@Test
	public void b_pauseQuitSavesAndContinueResumesTheMatch() throws Exception
	{
		Emulator.mainMenu(true);
		Emulator.choose(8194);
		startMatch();
		throwIn();
		Thread.sleep(1500);
		setScore(0, 7);
		setScore(1, 12);
		int teamA = number(match(), "teamIdA");
		int teamB = number(match(), "teamIdB");

		// Clear or the right soft key pauses (the emulator's keyboard has no clear key); back resumes.
		// Quit and yes save the match and return to the main menu.
		Emulator.key(8);
		Emulator.waitForScreen(8352);
		// Soft right resumes from the pause menu, and the next soft right pauses again.
		Emulator.key(Emulator.SOFT_RIGHT);
		Thread.sleep(500);
		assertNull(Emulator.menu());
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(8352);
		// Read while paused, so the continued match must hold the same values.
		int clock = number(match(), "timeLeft");
		int time = number(match(), "matchTime");
		Emulator.choose(8355);
		Emulator.waitForScreen(8256);
		// Up moves the confirm to yes.
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForScreen(8192);
		assertNull(match());
		assertTrue(Emulator.records("exhibition.nba"));

		// Exhibition now offers to continue; the match comes back paused where it was, and the save is gone.
		Emulator.choose(8194);
		Emulator.waitForScreen(8320);
		Emulator.choose(8320);
		Emulator.waitForScreen(8352);
		assertEquals(teamA, number(match(), "teamIdA"));
		assertEquals(teamB, number(match(), "teamIdB"));
		assertEquals(7, score(0));
		assertEquals(12, score(1));
		assertEquals(clock, number(match(), "timeLeft"));
		assertEquals(time, number(match(), "matchTime"));
		// Continuing deletes the save.
		assertFalse(Emulator.records("exhibition.nba"));
		Emulator.key(Emulator.FIRE);
		Thread.sleep(1000);
		assertNull(Emulator.menu());
		assertTrue(number(match(), "matchTime") > time);
	}

	@Test
	public void c_interruptionResumesTheSameMatch() throws Exception
	{
		Emulator.mainMenu(true);
		Emulator.choose(8194);
		startMatch();
		throwIn();
		Thread.sleep(1500);
		Object match = match();

		// Another screen takes the display (a call): the game pauses on 40960 and stops the music.
		Displayable canvas = display().getCurrent();
		display().setCurrent(new Form("call"));
		Emulator.waitForScreen(40960);
		Thread.sleep(500);
		Class canvasClass = Emulator.game("unnamed.GameCanvas");
		assertTrue(((Boolean) Emulator.get(canvasClass, "paused")).booleanValue());
		// -1 means no music timer is running.
		assertEquals(-1, number(canvasClass, "musicTimer"));
		int time = number(match, "matchTime");
		int clock = number(match, "timeLeft");
		Thread.sleep(1000);
		// Match time must not advance while paused.
		assertEquals(time, number(match, "matchTime"));

		// Back on the canvas, a key leaves the notice for the pause menu and another resumes.
		display().setCurrent(canvas);
		Thread.sleep(500);
		assertEquals(40960, Emulator.screen());
		Emulator.key(Emulator.FIRE);
		Emulator.waitForScreen(8352);
		Emulator.key(Emulator.FIRE);
		Thread.sleep(1000);
		assertNull(Emulator.menu());
		// The same object, not a reloaded match. State -1 below is play.
		assertTrue(match == match());
		assertEquals(-1, number(match, "state"));
		assertTrue(number(match, "matchTime") > time);
		assertTrue(number(match, "timeLeft") < clock);

		// The emulator's window minimized and restored: pauseApp, then startApp with the canvas still current.
		MIDletBridge.getMIDletAccess(Emulator.midlet()).pauseApp();
		Thread.sleep(500);
		MIDletBridge.getMIDletAccess(Emulator.midlet()).startApp();
		Emulator.waitForScreen(8352);
		time = number(match, "matchTime");
		Thread.sleep(1000);
		assertEquals(time, number(match, "matchTime"));
		Emulator.key(Emulator.FIRE);
		Thread.sleep(1000);
		assertNull(Emulator.menu());
		assertEquals(-1, number(match, "state"));
		assertTrue(number(match, "matchTime") > time);
	}

	/**
	 * Game steps called in a paused match: an AI player whose marked player is null, as a loaded state that
	 * stored none gives, takes its defense step; a backward move clears the rival scores; and a ball that
	 * touched the rim and is just past its centre, falling back inside the ring, stays in flight (state 0)
	 * and is not a miss.
	 */
	@Test
	public void d_aiAndBallStepsInAPausedMatch() throws Exception
	{
		Emulator.mainMenu(true);
		Emulator.choose(8194);
		startMatch();
		throwIn();
		Emulator.key(8);
		Emulator.waitForScreen(8352);
		// Holding the game's lock keeps the game thread from running a frame while the steps are
		// called directly.
		synchronized (Emulator.get(Emulator.game("unnamed.GameCanvas"), "lock"))
		{
			Integer time = Integer.valueOf(number(match(), "matchTime"));
			Object ai = Emulator.get(((Object[]) Emulator.get(team(1), "players"))[0], "ai");
			Emulator.set(ai, "aiState", Integer.valueOf(1));
			// Emulator.set reaches only public fields, so aiState and markedPlayer must stay
			// public.
			Emulator.set(ai, "markedPlayer", null);
			Emulator.call(ai, "updateDefense", new Class[] { int.class, int.class }, new Object[] { time, Integer.valueOf(0) });

			Object ball = Emulator.get(match(), "ball");
			int[] scores = (int[]) Emulator.get(team(1), "slotScores");
			// Set to 5 so that the clearing can be seen.
			scores[0] = scores[1] = scores[2] = 5;
			// With 65536 to one unit, as the coordinates below use, -65536 is one unit backward
			// along x.
			Emulator.set(Emulator.get(ball, "velocity"), "x", Integer.valueOf(-65536));
			Emulator.call(team(1), "computeSlotScores", new Class[] { ball.getClass() }, new Object[] { ball });
			assertEquals("[0, 0, 0]", java.util.Arrays.toString(scores));

			// Rim centre at x 733990, height 199753; the ball is 1.5 above it and 0.03 past its centre.
			Emulator.set(ball, "carrier", null);
			Emulator.set(ball, "state", Integer.valueOf(0));
			Emulator.set(ball, "shotDecided", Boolean.FALSE);
			Emulator.set(ball, "touchedRimOrBoard", Boolean.TRUE);
			Emulator.call(Emulator.get(ball, "position"), "set", new Class[] { int.class, int.class, int.class },
					new Object[] { Integer.valueOf(735990), Integer.valueOf(299753), Integer.valueOf(0) });
			Emulator.call(Emulator.get(ball, "velocity"), "set", new Class[] { int.class, int.class, int.class },
					new Object[] { Integer.valueOf(10000), Integer.valueOf(0), Integer.valueOf(0) });
			Emulator.call(ball, "simulate", new Class[] { int.class, int.class }, new Object[] { time, Integer.valueOf(327) });
			// State 0 is in flight; a miss would change it.
			assertEquals(0, number(ball, "state"));
		}
	}
}
