package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ActionController {

    private MatchScreen inputState;
    private GameCanvas game;
    public StateData[] frames;
    private int frameTicks;
    public int stateIndex = FIRST_STATE;
    private int elapsedTicks;
    public int subState;
    /**
     * Moves in the current action: 1 for the state chosen, plus one for each state it chains
     * into. A dunk scores this many points times the mode's combo factor.
     */
    public int counter;
    private int lastChoice = -1;
    private int lastRoll = -1;
    public boolean locked;
    private static int FIRST_STATE = 0;
    private static int CHOICE_BASE = 3;
    private static int CHOICE_OFFSET = 6;
    private static int DEFAULT_STATE = CHOICE_OFFSET;
    /**
     * Case 1 rolls 0..2 and maps to states 3..5.
     */
    private static int RANDOM_RANGE_A = 6 - CHOICE_BASE;
    /**
     * Case 2 rolls 0..3 and maps to states 6..9 before the remapping below.
     */
    private static int RANDOM_RANGE_B = 10 - CHOICE_OFFSET;
    private static int KEY_1 = 838965;
    private static int KEY_2 = 499384;
    private static int KEY_3 = 7990;

    private static class StateData {

        public int duration;
        public int frame;
        public int altFrameA;
        public int altFrameB;
        public int loopFrame;
        public int nextState;
        public int fallbackState;
        public int frameId;
        public int eventId;
        public boolean hasChoice;
        public boolean looping;
    }

    public ActionController(GameCanvas gameInternal, MatchScreen inputScreen) {
        inputState = inputScreen;
        game = gameInternal;
        frames = new StateData[14];
    }

    /**
     * Each of the 14 records holds 12 ints, and the second int is read and dropped. The order must
     * match the resource exactly.
     */
    public final void loadFrames() throws IOException {
        byte[] stateBuf = Utility.readResourceBytes(258);
        ByteArrayInputStream buf = new ByteArrayInputStream(stateBuf);
        DataInputStream dataInput = new DataInputStream(buf);
        for (int i = 0; i < 14; i++) {
            frames[i] = new StateData();
            frames[i].duration = dataInput.readInt();
            dataInput.readInt();
            frames[i].frameId = 171 + dataInput.readInt();
            int frameValue = dataInput.readInt();
            int altFrameA = dataInput.readInt();
            int altFrameB = dataInput.readInt();
            int loopValue = dataInput.readInt();
            // Values 0..5 map to 22..27 and values of 6 or more map to 28 upward; for example 7
            // gives 29.
            if (frameValue < 6) {
                frames[i].frame = 22 + frameValue;
            } else {
                frames[i].frame = 28 + (frameValue - 6);
            }

            // A stored -1 means no alternate frame and is kept as -1 rather than offset.
            if (altFrameA == -1) {
                frames[i].altFrameA = -1;
            } else {
                frames[i].altFrameA = 35 + altFrameA;
            }
            if (altFrameB == -1) {
                frames[i].altFrameB = -1;
            } else {
                frames[i].altFrameB = 36 + altFrameB;
            }
            if (loopValue == -1) {
                frames[i].loopFrame = -1;
            } else {
                frames[i].loopFrame = 42 + loopValue;
            }
            frames[i].nextState = dataInput.readInt();
            frames[i].fallbackState = dataInput.readInt();
            frames[i].eventId = dataInput.readInt();
            frames[i].hasChoice = dataInput.readInt() != 0;
            frames[i].looping = dataInput.readInt() != 0;
        }
    }

    public final void chooseState(int mode) {
        if (!locked) {
            switch (mode) {
                case 0: {
                    int next;
                    // Rerolls until the result differs from the last choice, so the same state
                    // never repeats twice in a row. This needs a range of at least 2, or the loop
                    // never ends.
                    while ((next = Utility.randomInt(3)) == lastChoice) {
                    }
                    stateIndex = 0 + next;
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
                    // State 8 is never chosen here and becomes the default state 6, so 6 comes up
                    // twice as often.
                    if (stateIndex == 8) {
                        stateIndex = DEFAULT_STATE;
                    }
                    // State 7 is used only when the focus is not the main one, and state 9 only
                    // when it is.
                    if (inputState.isBoosted(inputState.ballSide)) {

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
            // Ignored while locked, so each new choice holds until unlock or until advance ends
            // the state.
            frameTicks = frames[stateIndex].frame;
            elapsedTicks = 0;
            counter = 1;
            locked = true;
        }
    }

    public final void unlock() {
        locked = false;
    }

    public final void advance(int ms) {
        if (locked) {
            elapsedTicks += ms;
            // The state ends only once elapsed time passes its duration; it is not reset on
            // looping, and the loop frame is shown instead.
            if (elapsedTicks > frames[stateIndex].duration) {
                if (frames[stateIndex].looping && !inputState.isShotMissed()) {
                    frameTicks = frames[stateIndex].loopFrame;
                    unlock();
                } else {
                    boolean keep = inputState.isBoosted(inputState.ballSide);
                    // If the focus is not the main one, the meter reaches the threshold and there
                    // is a next state, the action chains into that state and restarts its timer.
                    if (!keep && frames[stateIndex].nextState != -1 && inputState.shotMeter >= GameData.ROW_MARK) {
                        stateIndex = frames[stateIndex].nextState;
                        frameTicks = frames[stateIndex].frame;
                        elapsedTicks = 0;
                        subState = 1;
                        counter++;
                        inputState.showMoveStatus(frames[stateIndex].duration);
                    } else if (!keep || frames[stateIndex].fallbackState == -1 || inputState.shotMeter < GameData.ROW_MARK) {
                        // Only states 0..5 count toward achievement 0, and only for the player's
                        // own slot.
                        if (stateIndex < 6) {
                            if (inputState.ballSide == inputState.playerSide) {
                                game.updateAchievement(GameCanvas.getSaveSlot(), 0, 1, true);
                            }
                        }
                        // Unlocked before the event fires, so the handler may choose a new state.
                        locked = false;
                        inputState.addCharge(frames[stateIndex].eventId, -1);
                        if (frames[stateIndex].looping) {
                            subState = 1;
                            if (frames[stateIndex].altFrameA != -1) {
                                frameTicks = frames[stateIndex].altFrameA;
                            } else {
                                frameTicks = frames[stateIndex].altFrameB;
                            }
                        }
                    } else {
                        stateIndex = frames[stateIndex].fallbackState;
                        frameTicks = frames[stateIndex].frame;
                        elapsedTicks = 0;
                        subState = 1;
                        counter++;
                        inputState.showMoveStatus(frames[stateIndex].duration);
                    }
                }
            }
        }
    }

    public final boolean isLooping() {
        return frames[stateIndex].looping;
    }

    public final int resolveFrameValue(boolean flag) {
        // For a state with a choice, once unlocked the loop frame is returned. While locked, the
        // current frame is returned once, then the frame switches to altFrameA.
        if (frames[stateIndex].hasChoice && !locked) {
            return frames[stateIndex].loopFrame;
        }
        if (frames[stateIndex].hasChoice) {
            if (locked) {
                int stt = frameTicks;
                frameTicks = frames[stateIndex].altFrameA;
                return stt;
            }
            return frames[stateIndex].loopFrame;
        }
        if (!flag) {
            return frameTicks;
        } else {
            return frames[stateIndex].altFrameB;
        }
    }

    public final Text getSprite() {
        return GameCanvas.getLanguageData(frames[stateIndex].frameId);
    }

    public final int getDuration() {
        return frames[stateIndex].duration;
    }

    public final int getEventId() {
        return frames[stateIndex].eventId;
    }

    public final int getFrameId() {
        return frames[stateIndex].frameId;
    }

    /**
     * Fields are read in the same order writeState writes them; both methods must change together.
     */
    public final void readState(DataInputStream in) throws IOException {
        stateIndex = in.readInt();
        frameTicks = in.readInt();
        lastChoice = in.readInt();
        lastRoll = in.readInt();
        elapsedTicks = in.readInt();
        subState = in.readInt();
        counter = in.readInt();
        locked = in.readBoolean();
    }

    public final void writeState(DataOutputStream dos) throws IOException {
        dos.writeInt(stateIndex);
        dos.writeInt(frameTicks);
        dos.writeInt(lastChoice);
        dos.writeInt(lastRoll);
        dos.writeInt(elapsedTicks);
        dos.writeInt(subState);
        dos.writeInt(counter);
        dos.writeBoolean(locked);
    }
}
