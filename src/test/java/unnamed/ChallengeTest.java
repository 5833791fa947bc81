package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The challenge (save slot 1, the GameData as the profile) and the tutorial (slot 2) through the
 * running MIDlet. The methods run in order on one set of records: a level won and a player signed,
 * the profile after a restart, a loss, a match saved from the pause menu, the tenth win, the
 * card boards, the tutorial.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest
{
	/**
	 * Static because JUnit makes a new instance for each method, and later methods check the crew
	 * and the signed player that a_ leaves behind.
	 */
	private static int crew;

	private static int signed;

	static Object save() throws Exception
	{
		return Emulator.get(Emulator.get(Emulator.game("unnamed.GameCanvas"), "gameData"), "save");
	}

	static int number(Object target, String name) throws Exception
	{
		return ((Integer) Emulator.get(target, name)).intValue();
	}

	static Object entry(int card) throws Exception
	{
		Object[] entries = (Object[]) Emulator.get(save(), "entries");
		// Only the three opponents of the current level are searched; a card outside them fails
		// the test.
		for (int i = 0; i < 3; i++)
		{
			if (number(entries[i], "card") == card)
			{
				return entries[i];
			}
		}
		throw new AssertionError("no opponent " + card);
	}

	static Object session() throws Exception
	{
		return Emulator.get(Emulator.game("unnamed.GameCanvas"), "match");
	}

	static int achievements() throws Exception
	{
		return number(Emulator.get(Emulator.get(Emulator.game("unnamed.GameCanvas"), "instance"), "achievements"), "unlockedBits");
	}

	/** Presses a key and waits until the menu shows the screen it leads to, ready for keys. */
	static void press(int code, int screen) throws Exception
	{
		Emulator.key(code);
		Emulator.waitForScreen(screen);
		Emulator.waitForIdle();
	}

	/** Waits until a match has loaded and returns it. */
	static Object match() throws Exception
	{
		Emulator.waitFor("a match", new Emulator.Condition()
		{
			public boolean holds() throws Exception
			{
				Object match = session();
				// A match counts as ready once it has stopped loading and has a focus player.
				return match != null && !((Boolean) Emulator.get(match, "loading")).booleanValue()
						&& Emulator.get(match, "focusPlayer") != null;
			}
		});
		return session();
	}

	/**
	 * Ends the match as a goal that reaches the target does. The match AI seldom shoots, so to keep
	 * the test short the winner is given the score its mode needs; keys then close the notices and
	 * the result panels until the match hands over to the menu.
	 */
	static void endMatch(boolean won) throws Exception
	{
		final Object match = match();
		Object[] teams = (Object[]) Emulator.get(match, "teams");
		// The winner gets the loser's score plus the target, so it is ahead by the target whatever
		// the score was: loser 4 and target 11 give the winner 15.
		Emulator.set(teams[won ? 0 : 1], "score", Integer.valueOf(number(teams[won ? 1 : 0], "score") + number(match, "targetScore")));
		Emulator.set(match, "checkEnd", Boolean.TRUE);
		// The loop ends when the canvas drops this match, which is its handover to the menu.
		while (session() == match)
		{
			final int state = number(match, "state");
			final int screen = Emulator.screen();
			// Only screen 36864 and states 2 and 3 take a key here; anything else is polled until
			// it changes.
			if (screen != 36864 && state != 2 && state != 3)
			{
				Thread.sleep(100);
				continue;
			}
			Thread.sleep(400);
			Emulator.key(Emulator.FIRE);
			// One key per panel: the next key waits until the match, the screen or the state moves
			// on.
			Emulator.waitFor("the next panel", new Emulator.Condition()
			{
				public boolean holds() throws Exception
				{
					return session() != match || Emulator.screen() != screen || number(match, "state") != state;
				}
			});
		}
		Emulator.waitFor("the menu", new Emulator.Condition()
		{
			public boolean holds() throws Exception
			{
				return Emulator.menu() != null;
			}
		});
	}

	@Test
	public void a_levelWonLeadsToTheDraft() throws Exception
	{
		Emulator.mainMenu(true);
		Emulator.choose(8195);
		Emulator.waitForScreen(28672);
		// Level -1 means no run is under way, so the crew board comes first.
		assertEquals(-1, number(save(), "level"));
		Emulator.key(Emulator.RIGHT);
		// The crew is read after moving right, so it is the slot that fire will pick; crews take
		// slots 30 to 33.
		crew = ((Integer) Emulator.call(Emulator.get(Emulator.menu(), "primaryMenu"), "getSlotId", new Class[0], new Object[0])).intValue();
		assertTrue(crew >= 30 && crew <= 33);
		press(Emulator.FIRE, 28704);
		assertEquals(crew, number(save(), "cardIndex"));
		assertEquals(0, number(save(), "level"));

		// The three opponents of the level: the one shown comes with its goal and target.
		Emulator.waitForIdle();
		int opponent = ((Integer) Emulator.call(Emulator.get(Emulator.menu(), "secondaryMenu"), "getSlotId", new Class[0], new Object[0])).intValue();
		Object goal = entry(opponent);
		// The label is text 118 plus the goal kind, then the amount.
		assertEquals(StartTest.shown(118 + number(goal, "kind")) + " " + number(goal, "amount"),
				String.valueOf(Emulator.get(Emulator.menu(), "itemLabel")));
		press(Emulator.FIRE, 29120);
		assertEquals(StartTest.shown(156), String.valueOf(Emulator.get(Emulator.get(Emulator.menu(), "menuPanel"), "rightSource")));

		Emulator.key(Emulator.FIRE);
		Object match = match();
		assertEquals(crew, number(match, "teamIdA"));
		assertEquals(opponent, number(match, "teamIdB"));
		assertEquals(number(goal, "kind"), number(match, "matchRule"));
		assertEquals(number(goal, "amount"), number(match, "targetScore"));
		endMatch(true);

		// A won round: the level goes up and a player of the beaten team is offered.
		Emulator.waitForScreen(28896);
		assertEquals(1, number(save(), "level"));
		int offered = number(save(), "offeredPlayer");
		int[] beaten = (int[]) Emulator.get(Emulator.call(Emulator.get(Emulator.game("unnamed.GameCanvas"), "gameData"), "getCard",
				new Class[] { int.class }, new Object[] { Integer.valueOf(opponent) }), "roster");
		// The offered player comes from the first three of the beaten team's roster.
		assertTrue(offered == beaten[0] || offered == beaten[1] || offered == beaten[2]);
		press(Emulator.FIRE, 28960);
		// The second of the crew's players makes way for him.
		Emulator.key(Emulator.RIGHT);
		press(Emulator.FIRE, 28992);
		Emulator.choose(28992);
		Emulator.waitForScreen(28704);
		// Moving right picked the second slot, so index 1 now holds the offered player.
		assertEquals(offered, ((int[]) Emulator.get(save(), "slots"))[1]);
		assertEquals(-1, number(save(), "offeredPlayer"));
		assertEquals(1, number(save(), "prevLevel"));
		signed = offered;
	}

	@Test
	public void b_profileSurvivesARestart() throws Exception
	{
		Emulator.mainMenu(false);
		assertEquals(crew, number(save(), "cardIndex"));
		assertEquals(1, number(save(), "level"));
		assertEquals(signed, ((int[]) Emulator.get(save(), "slots"))[1]);
		Emulator.choose(8195);
		Emulator.waitForScreen(29280);
		Emulator.choose(29280);
		Emulator.waitForScreen(28704);
	}

	@Test
	public void c_lossIsCounted() throws Exception
	{
		Object[] entries = (Object[]) Emulator.get(save(), "entries");
		int first = number(entries[0], "card");
		press(Emulator.FIRE, 29120);
		Emulator.key(Emulator.FIRE);
		endMatch(false);
		Emulator.waitForScreen(28864);
		assertTrue(((Boolean) Emulator.get(save(), "finished")).booleanValue());
		assertEquals(1, number(save(), "level"));
		assertEquals(StartTest.shown(155), String.valueOf(Emulator.get(Emulator.get(Emulator.menu(), "menuPanel"), "rightSource")));
		// The same three opponents wait.
		press(Emulator.FIRE, 28704);
		assertEquals(first, number(entries[0], "card"));
	}

	@Test
	public void d_matchSavedFromThePauseMenuResumes() throws Exception
	{
		press(Emulator.FIRE, 29120);
		Emulator.key(Emulator.FIRE);
		Object match = match();
		int opponent = number(match, "teamIdB");
		Emulator.key(8);
		Emulator.waitForScreen(8352);
		Emulator.choose(8355);
		Emulator.waitForScreen(8256);
		Emulator.choose(8256);
		Emulator.waitForScreen(8192);
		// Saving from the pause menu writes the match to its own store.
		assertTrue(Emulator.records("challenge.nba"));

		Emulator.mainMenu(false);
		Emulator.choose(8195);
		Emulator.waitForScreen(29280);
		Emulator.choose(29280);
		Object resumed = match();
		assertNotSame(match, resumed);
		assertEquals(crew, number(resumed, "teamIdA"));
		assertEquals(opponent, number(resumed, "teamIdB"));
		// Resuming uses the saved match up, so its store is gone.
		assertFalse(Emulator.records("challenge.nba"));
		// It comes back paused, as it was saved.
		Emulator.waitForScreen(8352);
		Emulator.choose(8352);
		Emulator.waitFor("play", new Emulator.Condition()
		{
			public boolean holds() throws Exception
			{
				return Emulator.menu() == null;
			}
		});
	}

	@Test
	public void e_tenthWinCompletesTheRunAndRaisesAchievements() throws Exception
	{
		// Set-up: nine rounds already won, so the resumed match is the final.
		Emulator.set(save(), "level", Integer.valueOf(9));
		endMatch(true);
		// Run finished, but lost once and a player signed: neither "never lost" nor "roster unchanged".
		assertEquals(1, achievements() & (1 | 2 | 8));
		Emulator.waitForScreen(29024);
		press(Emulator.FIRE, 28960);
		press(Emulator.FIRE, 28992);
		Emulator.choose(28992);
		Emulator.waitForScreen(8192);
		// Crews 30 to 33 map onto unlocked[0] to unlocked[3].
		assertTrue(((boolean[]) Emulator.get(save(), "unlocked"))[crew - 30]);
		assertEquals(-1, number(save(), "level"));

		Emulator.mainMenu(false);
		// The achievement bit must still be set after the restart, so it was written to the
		// records.
		assertEquals(1, achievements() & 1);
		assertTrue(((boolean[]) Emulator.get(save(), "unlocked"))[crew - 30]);
		Emulator.choose(8195);
		Emulator.waitForScreen(28672);
	}

	/** The board of crews takes its last slot and ignores one past it. */
	@Test
	public void ea_boardTakesItsLastSlotButNoneBeyond() throws Exception
	{
		Object board = Emulator.get(Emulator.menu(), "primaryMenu");
		// Direct calls are made under the canvas lock, as the other direct calls in this test are.
		synchronized (Emulator.get(Emulator.game("unnamed.GameCanvas"), "lock"))
		{
			Emulator.call(board, "selectSlot", new Class[] { int.class }, new Object[] { Integer.valueOf(33) });
			Emulator.call(board, "selectSlot", new Class[] { int.class }, new Object[] { Integer.valueOf(34) });
		}
		// Selecting 34 is ignored, so the board stays on slot 33.
		assertEquals(33, number(board, "slotIndex"));
	}

	/** A card board with the colours row but no roster row and no side text draws nothing above its top. */
	@Test
	public void eb_cardBoardDrawsNothingAboveItsTop() throws Exception
	{
		// 500 starts above any y drawn on a 320-high surface; each draw keeps the smallest y.
		final int[] top = { 500 };
		Graphics g = new Graphics()
		{
			public void setClip(int x, int y, int width, int height)
			{
			}

			public void setFont(javax.microedition.lcdui.Font font)
			{
			}

			public void setColor(int color)
			{
			}

			public void drawImage(Image image, int x, int y, int anchor)
			{
				top[0] = Math.min(top[0], y);
			}

			public void drawString(String text, int x, int y, int anchor)
			{
				top[0] = Math.min(top[0], y);
			}
		};
		Object menu = Emulator.menu();
		Object font = Emulator.get(menu, "font");
		Object board = Emulator.game("unnamed.CardWidget").getConstructors()[0].newInstance(Emulator.get(menu, "host"), Emulator.get(menu, "gameData"));
		Object canvas = Emulator.game("unnamed.Surface").getConstructors()[0].newInstance(g, 240, 320);
		Class i = int.class, f = font.getClass(), b = boolean.class;
		synchronized (Emulator.get(Emulator.game("unnamed.GameCanvas"), "lock"))
		{
			Emulator.call(board, "layout", new Class[] { i, i, i, i, i, f, f, b, b, b, b, b, b, b, b, b, b }, new Object[] { 10, 50, 220, -1, -1,
					font, font, true, false, false, false, false, false, false, true, false, false });
			Emulator.call(board, "draw", new Class[] { canvas.getClass() }, new Object[] { canvas });
		}
		// The smallest y drawn must be the top given to layout.
		assertEquals(50, top[0]);
	}

	@Test
	public void f_tutorialStartsInItsMode() throws Exception
	{
		Emulator.mainMenu(false);
		Emulator.choose(8202);
		Object match = match();
		// The tutorial runs in save slot 2, apart from the challenge in slot 1.
		assertEquals(2, ((Integer) Emulator.call(Emulator.game("unnamed.GameCanvas"), "getSaveSlot", new Class[0], new Object[0])).intValue());
		assertEquals(1, number(match, "teamIdA"));
		assertEquals(12, number(match, "teamIdB"));
		assertEquals(-100, number(match, "difficulty"));
		assertEquals(0, number(match, "tutorialStep"));
		assertTrue(((Boolean) Emulator.get(match, "tutorialDialog")).booleanValue());
		assertEquals(StartTest.shown(241), String.valueOf(Emulator.get(Emulator.get(match, "callout"), "text")));

		// Closing the text and moving all four ways ends the first step and shows the next text.
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.LEFT);
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.DOWN);
		final Object tutorial = match;
		Emulator.waitFor("the second step", new Emulator.Condition()
		{
			public boolean holds() throws Exception
			{
				return number(tutorial, "tutorialStep") == 1 && ((Boolean) Emulator.get(tutorial, "tutorialDialog")).booleanValue();
			}
		});
		assertEquals(StartTest.shown(242), String.valueOf(Emulator.get(Emulator.get(match, "callout"), "text")));
	}

	@Test
	public void g_boardSecondItemNamesTheCrew() throws Exception
	{
		Emulator.mainMenu(false);
		Emulator.choose(8195);
		Emulator.waitForScreen(28672);
		Emulator.waitForIdle();
		Class canvas = Emulator.game("unnamed.GameCanvas");
		synchronized (Emulator.get(canvas, "lock"))
		{
			// The event is sent straight to the canvas rather than through a key press.
			Emulator.call(canvas, "sendMenuEvent", new Class[] { int.class, int.class, int.class },
					new Object[] { Integer.valueOf(0), Integer.valueOf(28673), Integer.valueOf(-1) });
		}
		// No wait here: the screen must have switched by the time sendMenuEvent returns.
		assertEquals(28928, Emulator.screen());
		assertNotNull(((Object[]) Emulator.get(Emulator.menu(), "labelsA"))[2]);
	}

	@Test
	public void h_challengeStartedSwappedSwapsTheSides() throws Exception
	{
		Emulator.mainMenu(false);
		// Level -1 clears the run so the crew board is shown again.
		Emulator.set(save(), "level", Integer.valueOf(-1));
		Emulator.choose(8195);
		Emulator.waitForScreen(28672);
		Emulator.key(Emulator.RIGHT);
		press(Emulator.FIRE, 28704);
		press(Emulator.FIRE, 29120);
		int opponent = number(((Object[]) Emulator.get(save(), "entries"))[number(save(), "choice")], "card");
		Class canvas = Emulator.game("unnamed.GameCanvas");
		synchronized (Emulator.get(canvas, "lock"))
		{
			// The last argument 1 starts the match with the sides swapped.
			Emulator.call(canvas, "startGame", new Class[] { int.class, int.class, int.class },
					new Object[] { Integer.valueOf(-1), Integer.valueOf(-1), Integer.valueOf(1) });
		}
		Object match = match();
		// Swapped, the opponent takes side A and the player's crew side B.
		assertEquals(opponent, number(match, "teamIdA"));
		assertEquals(number(save(), "cardIndex"), number(match, "teamIdB"));
	}
}
