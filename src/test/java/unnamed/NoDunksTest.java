package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A challenge round of kind 2, "No dunks", through the running MIDlet on new records: the opponent's AI
 * decides to shoot, and a jump shot of the test's side, played with keys, counts.
 */
public class NoDunksTest
{
	/**
	 * Plays with keys until the test's side has the ball, puts its player 5 units in front of the basket
	 * on the right and holds fire there for a jump shot. Repeats until one goes in, and returns the
	 * points that it added to the test's side.
	 */
	private static int jumpShot(Object match) throws Exception
	{
		// Index 0 is the test's side and index 1 the opponent, for both the scores and the players
		// read below.
		final Object[] teams = (Object[]) Emulator.get(match, "teams");
		// Gives up after 600000 ms (ten minutes) and throws "no basket".
		long end = System.currentTimeMillis() + 600000;
		while (System.currentTimeMillis() < end)
		{
			Object focus = Emulator.get(match, "focusPlayer");
			Object carrier = ExhibitionTest.carrier();
			// A menu that shows up during play is dismissed with fire so the match goes on.
			if (Emulator.menu() != null)
			{
				Emulator.key(Emulator.FIRE);
			}
			else if (carrier != null && carrier == focus && ChallengeTest.number(focus, "mode") <= 2
					&& !((Boolean) Emulator.get(match, "scored")).booleanValue())
			{
				// Both scores are read before the shot, so the difference counts only this basket.
				int before = ChallengeTest.number(teams[0], "score");
				int other = ChallengeTest.number(teams[1], "score");
				// A sure shooter, so that a jump shot lands in the rim.
				Emulator.set(Emulator.get(focus, "profile"), "shooting", Integer.valueOf(100));
				// The position is set directly rather than walked to, so every try shoots from the
				// same spot.
				Emulator.set(Emulator.get(focus, "position"), "x", Integer.valueOf(400000));
				Emulator.set(Emulator.get(focus, "position"), "z", Integer.valueOf(0));
				// Fire is held rather than tapped to get the jump shot.
				ExhibitionTest.hold(Emulator.FIRE, 900);
				// Waits up to 5 s (50 x 100 ms) for the ball to go in; on a miss the outer loop
				// tries again.
				for (int i = 0; i < 50 && !((Boolean) Emulator.get(match, "scored")).booleanValue(); i++)
				{
					Thread.sleep(100);
				}
				if (((Boolean) Emulator.get(match, "scored")).booleanValue())
				{
					// The opponent must not have scored meanwhile, so the whole change belongs to
					// the test's side.
					assertEquals(other, ChallengeTest.number(teams[1], "score"));
					return ChallengeTest.number(teams[0], "score") - before;
				}
			}
			else if (carrier != null && ChallengeTest.number(carrier, "side") == 0 && ChallengeTest.number(Emulator.get(carrier, "ai"), "aiState") == 3)
			{
				// Fire is pressed only for a side-0 carrier in AI state 3; otherwise the keys are
				// left alone.
				Emulator.key(Emulator.FIRE);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no basket");
	}

	@Test
	public void opponentShootsAndJumpShotsCount() throws Exception
	{
		Emulator.mainMenu(true);
		Emulator.choose(8195);
		Emulator.waitForScreen(28672);
		ChallengeTest.press(Emulator.FIRE, 28704);
		Emulator.waitForIdle();
		// The opponent slot is read from the secondary menu that is now shown.
		int opponent = ((Integer) Emulator.call(Emulator.get(Emulator.menu(), "secondaryMenu"), "getSlotId", new Class[0], new Object[0])).intValue();
		// Set-up: the shown opponent's round is "No dunks, first to 5".
		Emulator.set(ChallengeTest.entry(opponent), "kind", Integer.valueOf(2));
		Emulator.set(ChallengeTest.entry(opponent), "amount", Integer.valueOf(5));
		ChallengeTest.press(Emulator.FIRE, 29120);
		Emulator.key(Emulator.FIRE);
		Object match = ChallengeTest.match();
		// The match rule must equal the entry's kind, which shows the edit above reached the
		// match.
		assertEquals(2, ChallengeTest.number(match, "matchRule"));

		// Paused: an opponent player 5 units in front of his basket, unmarked, decides to shoot.
		Emulator.key(8);
		Emulator.waitForScreen(8352);
		// Player 0 of team 1 is on the opponent's side.
		Object opponentPlayer = ((Object[]) Emulator.get(((Object[]) Emulator.get(match, "teams"))[1], "players"))[0];
		// Mirrors the test side's x of +400000, so this is the basket at the other end.
		Emulator.set(Emulator.get(opponentPlayer, "position"), "x", Integer.valueOf(-400000));
		Emulator.set(Emulator.get(opponentPlayer, "position"), "z", Integer.valueOf(0));
		// The AI is asked while the game is paused, so positions can't drift before it decides.
		assertTrue(((Boolean) Emulator.call(Emulator.get(opponentPlayer, "ai"), "shouldShoot", new Class[] { int.class, boolean.class,
				boolean.class }, new Object[] { Integer.valueOf(1000), Boolean.TRUE, Boolean.TRUE })).booleanValue());
		// Leaves the screen waited for above, so play resumes.
		Emulator.choose(8352);

		// A jump shot adds 1 point, or 2 from beyond the arc.
		int points = jumpShot(match);
		assertTrue(points == 1 || points == 2);
	}
}
