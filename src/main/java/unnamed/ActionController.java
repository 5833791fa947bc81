/*
 * Runs a timed move state machine for a match. loadStates must run first to fill 14 StateData
 * records from a resource. chooseState then picks a starting state for a mode and locks the
 * controller. advance adds elapsed time, and once a state's duration passes it loops, chains to
 * nextState or fallbackState depending on the ball side's boost and the shot meter, or finishes by
 * adding the state's points and unlocking. resolveFrameValue reports which frame to draw, and
 * readState/writeState save the runtime fields but not the loaded table.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ActionController {

    private MatchScreen match;
    private GameCanvas game;
    /**
     * Indexed by stateIndex. The slots stay null until loadStates fills them.
     */
    public StateData[] states;
    /**
     * Frame number to draw, copied from a StateData frame field whenever a state is entered.
     */
    private int currentFrame;
    public int stateIndex = FIRST_STATE;
    /**
     * Time spent in the current state. It is compared with that state's duration and reset to 0 on
     * each state entry.
     */
    private int elapsed;
    /**
     * Set to 0 when mode 2 is chosen, and to 1 for mode 3, for every chain, and when a looping
     * state finishes.
     */
    public int subState;
    /**
     * Moves in the current action: 1 for the state chosen, plus one for each state it chains
     * into. A dunk scores this many points times the mode's combo factor.
     */
    public int comboCount;
    /**
     * Previous random picks for modes 0 and 1, so the same pick never comes twice in a row. -1
     * means nothing has been picked yet.
     */
    private int lastChoice = -1;
    private int lastRoll = -1;
    /**
     * True while an action runs. chooseState does nothing until advance or unlock clears it.
     */
    public boolean locked;
    private static int FIRST_STATE = 0;
    private static int CHOICE_BASE = 3;
    private static int CHOICE_OFFSET = 6;
    private static int DEFAULT_STATE = CHOICE_OFFSET;
    /**
     * Sizes passed to Utility.randomInt: 6 - 3 = 3 for mode 1 and 10 - 6 = 4 for mode 2.
     */
    private static int RANDOM_RANGE_A = CHOICE_OFFSET - CHOICE_BASE;
    private static int RANDOM_RANGE_B = 10 - CHOICE_OFFSET;
    private static int KEY_1 = 838965;
    private static int KEY_2 = 499384;
    private static int KEY_3 = 7990;

    /**
     * Frame fields hold final frame numbers, or -1 for none. nextState and fallbackState are state
     * indices, with -1 for no successor.
     */
    private static class StateData {

        public int duration;
        public int frame;
        public int altFrameA;
        public int altFrameB;
        public int loopFrame;
        public int nextState;
        public int fallbackState;
        public int textId;
        public int points;
        public boolean hasChoice;
        public boolean looping;
    }

    public ActionController(GameCanvas canvas, MatchScreen matchScreen) {
        match = matchScreen;
        game = canvas;
        states = new StateData[14];
    }

    /**
     * Reads 12 ints per record in a fixed order, and the second int is discarded. A short resource
     * makes the DataInputStream throw before all 14 records are set.
     */
    public final void loadStates() throws IOException {
        byte[] bytes = Utility.readResourceBytes(258);
        ByteArrayInputStream buf = new ByteArrayInputStream(bytes);
        DataInputStream dataInput = new DataInputStream(buf);
        for (int i = 0; i < 14; i++) {
            states[i] = new StateData();
            states[i].duration = dataInput.readInt();
            dataInput.readInt();
            // The raw value is offset by 171 so getText can use textId directly.
            states[i].textId = 171 + dataInput.readInt();
            int frameValue = dataInput.readInt();
            int altFrameA = dataInput.readInt();
            int altFrameB = dataInput.readInt();
            int loopValue = dataInput.readInt();
            // Both branches give 22 plus the raw value, for example 3 -> 25 and 7 -> 28 + 1 = 29.
            if (frameValue < 6) {
                states[i].frame = 22 + frameValue;
            } else {
                states[i].frame = 28 + (frameValue - 6);
            }

            // -1 is kept as the no-frame marker. Other raw values are offset by 35, 36 or 42.
            if (altFrameA == -1) {
                states[i].altFrameA = -1;
            } else {
                states[i].altFrameA = 35 + altFrameA;
            }
            if (altFrameB == -1) {
                states[i].altFrameB = -1;
            } else {
                states[i].altFrameB = 36 + altFrameB;
            }
            if (loopValue == -1) {
                states[i].loopFrame = -1;
            } else {
                states[i].loopFrame = 42 + loopValue;
            }
            states[i].nextState = dataInput.readInt();
            states[i].fallbackState = dataInput.readInt();
            states[i].points = dataInput.readInt();
            // Flags are stored as ints, and any nonzero value means true.
            states[i].hasChoice = dataInput.readInt() != 0;
            states[i].looping = dataInput.readInt() != 0;
        }
    }

    /**
     * Ignored while locked. Mode 0 picks a state in 0..2 and mode 1 a state in 3..5, each
     * different from its own previous pick. Mode 2 picks from 6..9 with adjustments, and mode 3
     * always uses 13. Any other mode keeps the old stateIndex but still restarts and locks it.
     */
    public final void chooseState(int mode) {
        if (!locked) {
            switch (mode) {
                case 0: {
                    int next;
                    // Re-rolls until the value differs from the previous pick.
                    while ((next = Utility.randomInt(3)) == lastChoice) {
                    }
                    stateIndex = FIRST_STATE + next;
                    lastChoice = next;
                }
                break;
                case 1: {
                    int next;
                    while ((next = Utility.randomInt(RANDOM_RANGE_A)) == lastRoll) {
                    }
                    stateIndex = CHOICE_BASE + next;
                    lastRoll = next;
                }
                break;
                case 2: {
                    subState = 0;
                    int next = Utility.randomInt(RANDOM_RANGE_B);
                    stateIndex = CHOICE_OFFSET + next;
                    // State 8 never survives here: a roll of 0 and a roll of 2 both end as state
                    // 6.
                    if (stateIndex == 8) {
                        stateIndex = DEFAULT_STATE;
                    }
                    // State 9 is used only when the side with the ball is boosted, and state 7
                    // only when it is not.
                    if (match.isBoosted(match.ballSide)) {

                        if (stateIndex == 7) {
                            stateIndex = 9;
                        }
                    } else {

                        if (stateIndex == 9) {
                            stateIndex = 7;
                        }
                    }
                }
                break;
                case 3:
                    subState = 1;
                    stateIndex = 13;
                    break;
            }
            // Each new action starts at the chosen state's frame with a zeroed timer and a combo
            // of 1.
            currentFrame = states[stateIndex].frame;
            elapsed = 0;
            comboCount = 1;
            locked = true;
        }
    }

    public final void unlock() {
        locked = false;
    }

    /**
     * Time counts only while locked, and nothing happens until elapsed is strictly greater than
     * the duration. A looping state with the shot not missed shows its loop frame and unlocks
     * without points. Otherwise an unboosted side chains to nextState, or a boosted side chains to
     * fallbackState, when the shot meter is at least SHOT_METER_GOOD and that successor exists. In
     * every other case the action finishes. Example: boosted, meter good, fallbackState 12 ->
     * state 12 with comboCount 2.
     */
    public final void advance(int delta) {
        if (locked) {
            elapsed += delta;
            if (elapsed > states[stateIndex].duration) {
                if (states[stateIndex].looping && !match.isShotMissed()) {
                    currentFrame = states[stateIndex].loopFrame;
                    unlock();
                } else {
                    boolean boosted = match.isBoosted(match.ballSide);
                    // If the side is not boosted, the meter reaches SHOT_METER_GOOD and there is
                    // a next state, the action chains into that state and restarts its timer.
                    if (!boosted && states[stateIndex].nextState != -1 && match.shotMeter >= GameData.SHOT_METER_GOOD) {
                        // Chaining leaves locked set, so the new state runs its own full duration
                        // before advance decides again.
                        stateIndex = states[stateIndex].nextState;
                        currentFrame = states[stateIndex].frame;
                        elapsed = 0;
                        subState = 1;
                        comboCount++;
                        match.showMoveStatus(states[stateIndex].duration);
                    } else if (!boosted || states[stateIndex].fallbackState == -1 || match.shotMeter < GameData.SHOT_METER_GOOD) {
                        // Only states 0..5 count toward achievement 0, and only for the player's
                        // own side.
                        if (stateIndex < CHOICE_OFFSET) {
                            if (match.ballSide == match.playerSide) {
                                game.updateAchievement(GameCanvas.getSaveSlot(), 0, 1, true);
                            }
                        }
                        // Finishing unlocks and adds the final state's points to the match charge.
                        locked = false;
                        match.addCharge(states[stateIndex].points, -1);
                        // A looping state reaches this branch only when the shot was missed. It
                        // then shows altFrameA, or altFrameB when altFrameA is -1.
                        if (states[stateIndex].looping) {
                            subState = 1;
                            if (states[stateIndex].altFrameA != -1) {
                                currentFrame = states[stateIndex].altFrameA;
                            } else {
                                currentFrame = states[stateIndex].altFrameB;
                            }
                        }
                    } else {
                        // Reached only when the side is boosted, a fallback exists and the meter
                        // is good.
                        stateIndex = states[stateIndex].fallbackState;
                        currentFrame = states[stateIndex].frame;
                        elapsed = 0;
                        subState = 1;
                        comboCount++;
                        match.showMoveStatus(states[stateIndex].duration);
                    }
                }
            }
        }
    }

    public final boolean isLooping() {
        return states[stateIndex].looping;
    }

    /**
     * States with hasChoice return loopFrame while unlocked. While locked they return currentFrame
     * once and then switch currentFrame to altFrameA, so later calls return altFrameA. Other
     * states return currentFrame, or altFrameB when flag is set.
     */
    public final int resolveFrameValue(boolean flag) {
        if (states[stateIndex].hasChoice && !locked) {
            return states[stateIndex].loopFrame;
        }
        if (states[stateIndex].hasChoice) {
            if (locked) {
                int shown = currentFrame;
                currentFrame = states[stateIndex].altFrameA;
                return shown;
            }
            return states[stateIndex].loopFrame;
        }
        if (!flag) {
            return currentFrame;
        } else {
            return states[stateIndex].altFrameB;
        }
    }

    /**
     * textId already includes the load-time offset, so it goes straight to GameCanvas.getText.
     */
    public final Text getText() {
        return GameCanvas.getText(states[stateIndex].textId);
    }

    public final int getDuration() {
        return states[stateIndex].duration;
    }

    public final int getPoints() {
        return states[stateIndex].points;
    }

    public final int getTextId() {
        return states[stateIndex].textId;
    }

    /**
     * Reads the fields in exactly the order writeState writes them. The states table is not saved,
     * so loadStates must have filled it before these indices are used.
     */
    public final void readState(DataInputStream in) throws IOException {
        stateIndex = in.readInt();
        currentFrame = in.readInt();
        lastChoice = in.readInt();
        lastRoll = in.readInt();
        elapsed = in.readInt();
        subState = in.readInt();
        comboCount = in.readInt();
        locked = in.readBoolean();
    }

    public final void writeState(DataOutputStream out) throws IOException {
        out.writeInt(stateIndex);
        out.writeInt(currentFrame);
        out.writeInt(lastChoice);
        out.writeInt(lastRoll);
        out.writeInt(elapsed);
        out.writeInt(subState);
        out.writeInt(comboCount);
        out.writeBoolean(locked);
    }
}
