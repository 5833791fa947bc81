package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Ball {
    // Public fields
    public MatchScreen race;
    public Team[] planners = new Team[2];
    public CourtPlayer active;
    public CourtPlayer current;
    public CourtPlayer[] candidates = new CourtPlayer[2];
    public CourtPlayer[] backups = new CourtPlayer[2];
    public CourtPlayer previous;
    public CourtPlayer target;
    public CourtPlayer passer;
    public CourtPlayer overtaker;
    public Vector3i position;
    public Vector3i velocity;
    public Vector3i baseOffset;
    public Vector3i[] slotOffsets;
    public Vector3i[] slotDeltas;
    public Vector3i[] slotNormals;
    public int state;
    public int stateStart;
    public int stateDelay;
    public int playerSide;
    public int eventTick;
    public int overtakeTick;
    public int moveStart;
    public int stepMode;
    public int timer;
    public boolean[] sideEnabled = new boolean[2];
    public boolean[] sideLocked = new boolean[2];
    public boolean notifyFlag;
    public boolean settled;
    public boolean engaged;
    public boolean wide;

    // Static constants
    private static int GROUP_SIZE = 3;
    private static int SLOT_COUNT = 6;
    private static int TRACK_HALF_LENGTH = 838965;  // X bounds
    private static int TRACK_HALF_WIDTH = 499384;   // Z bounds
    private static int EDGE_MARGIN = 31960;
    private static int TOLERANCE = 7990;
    private static int NEAR_TOLERANCE = 15980;
    private static int CORNER_OFFSET = 25074 - TOLERANCE;
    private static int STRAIGHT_LIMIT = TRACK_HALF_LENGTH - 104975;
    private static int LATERAL_KICK = 53871;
    private static int HEIGHT_BIAS = 169279;
    private static int SIDE_LIMIT_POS = TRACK_HALF_LENGTH - 104975;
    private static int SIDE_LIMIT_NEG = -TRACK_HALF_LENGTH + 104975;

    public Ball() {
        this.position = new Vector3i();
        this.velocity = new Vector3i();
        this.baseOffset = new Vector3i();
        this.slotOffsets = new Vector3i[SLOT_COUNT];
        this.slotDeltas = new Vector3i[SLOT_COUNT];
        this.slotNormals = new Vector3i[SLOT_COUNT];
        
        // Initialize all sub-vectors
        for (int i = 0; i < SLOT_COUNT; i++) {
            this.slotOffsets[i] = new Vector3i();
            this.slotDeltas[i] = new Vector3i();
            this.slotNormals[i] = new Vector3i();
        }
    }

    public final void setup(MatchScreen owner, Team first, Team second) {
        this.race = owner;
        this.planners[0] = first;
        this.planners[1] = second;
        this.active = null;
        this.current = null;
        this.state = 2;
        this.target = null;
        this.previous = null;
        this.passer = null;
        this.notifyFlag = false;
        this.wide = false;
        this.engaged = false;
        this.settled = true;
        this.timer = 0;
        this.moveStart = 0;
        this.overtakeTick = 0;
        
        for (int i = 0; i < GROUP_SIZE - 1; i++) {
            this.sideEnabled[i] = true;
            this.candidates[i] = null;
            this.sideLocked[i] = true;
            this.backups[i] = null;
        }
        
        this.baseOffset.x = -TRACK_HALF_LENGTH + 79901;
        this.baseOffset.y = 219728;
        this.baseOffset.z = 0;
        this.position.x = this.baseOffset.x;
        this.position.y = this.baseOffset.y;
        this.position.z = this.baseOffset.z;
        this.velocity.x = 0;
        this.velocity.y = 0;
        this.velocity.z = 0;
        
        this.slotOffsets[0].set(0, 79901, 119852);
        this.slotDeltas[0].set(0, 0, 0);
        this.slotNormals[0].set(-65536, 0, 0);
        this.slotOffsets[1].set(0, 79901, 119852);
        this.slotDeltas[1].set(3278, 0, 0);
        this.slotNormals[1].set(65536, 0, 0);
        this.slotOffsets[2].set(3278, 0, 119852);
        this.slotDeltas[2].set(1639, 39950, 0);
        this.slotNormals[2].set(0, 65536, 0);
        this.slotOffsets[3].set(3278, 0, 119852);
        this.slotDeltas[3].set(1639, -39951, 0);
        this.slotNormals[3].set(0, -65536, 0);
        this.slotOffsets[4].set(3278, 79901, 0);
        this.slotDeltas[4].set(1639, 0, -59926);
        this.slotNormals[4].set(0, 0, -65536);
        this.slotOffsets[5].set(3278, 79901, 0);
        this.slotDeltas[5].set(1639, 0, 59926);
        this.slotNormals[5].set(0, 0, 65536);
    }

    public final void setSides(boolean left, boolean right, CourtPlayer j1, CourtPlayer j2) {
        this.sideEnabled[0] = left;
        this.sideEnabled[1] = right;
        this.candidates[0] = j1;
        this.candidates[1] = j2;
    }

    public final void startHold(int duration, boolean lockLeft, boolean lockRight, CourtPlayer backupLeft, CourtPlayer backupRight) {
        if (this.timer > duration) {
            return;
        }
        this.timer = duration;
        this.setSides(false, false, null, null);
        this.sideLocked[0] = lockLeft;
        this.sideLocked[1] = lockRight;
        this.backups[0] = backupLeft;
        this.backups[1] = backupRight;
    }

    public final boolean isSideOpen(CourtPlayer car) {
        int side = car.side;
        return this.sideEnabled[side] || car == this.candidates[side];
    }

    public final Vector3i getFocusPoint() {
        return this.active == null ? this.velocity : this.active.motion;
    }

    public final void resetVelocity() {
        this.velocity.reset();
    }

    public final void step(int time, int delta) throws IOException {
        if (this.timer > 0) {
            // Converts the 16.16 delta to whole milliseconds. For example, delta 65536 subtracts
            // 1000 from the timer and 1310 subtracts 19.
            this.timer -= (delta * 1000) >> 16;
            if (this.timer <= 0) {
                // When the hold expires, the locked flags and backup cars saved by startHold
                // become the live side settings. Then the runner targets are recomputed from the
                // current flight.
                this.setSides(this.sideLocked[0], this.sideLocked[1], this.backups[0], this.backups[1]);
                this.settle(this.velocity, this.position, time);
            }
        }
        
        if (this.active != null) {
            this.active.holdBall(this, this.position, time, delta);
        } else {
            // A free car is integrated in sub-steps of at most stepSize. Far from both ends of the
            // straight, the steps shrink from 1310 to 327 and the time window from 20 to 5.
            int stepSize = 1310;
            int timeWindow = 20;
            int dx = STRAIGHT_LIMIT - Math.abs(this.position.x);
            // dx is the distance from the nearer STRAIGHT_LIMIT end along X. The squared distance
            // in 16.16 is compared with 389663, so cars near either end use the coarse steps.
            if (Utility.fixedMul(dx, dx) + Utility.fixedMul(this.position.z, this.position.z) > 389663) {
                stepSize = 327;
                timeWindow = 5;
            }
            if (delta > stepSize) {
                // Each sub-step is stamped with a time spread across the last iterations *
                // timeWindow ticks before time. For example, delta 3000 with stepSize 1310 gives 2
                // iterations over 40 ticks, at 20-tick spacing.
                int iterations = delta / stepSize;
                int totalTimeWindow = iterations * timeWindow;
                // The spacing is kept in 16.16 so that the per-step times can be accumulated
                // without drift. Only the integer part is added to startTime.
                int subDelta = (totalTimeWindow << 16) / iterations;
                int currentTime = 0;
                int startTime = time - totalTimeWindow;
                while (delta > stepSize) {
                    currentTime += subDelta;
                    this.simulate(startTime + (currentTime >> 16), stepSize);
                    delta -= stepSize;
                }
                // After the loop, time equals the original time, so the leftover delta below
                // stepSize is simulated at the final tick.
                time = startTime + totalTimeWindow;
            }
            if (delta > 0) {
                this.simulate(time, delta);
            }
            // simulate can make a car active through engage or collideWith. A car that takes over
            // during the sub-steps gets its contact resolved in the same step.
            if (this.active != null) {
                this.active.holdBall(this, this.position, time, delta);
            }
        }
    }

    public final void simulate(int time, int delta) throws IOException {
        physics: {
            // States 0 to 4 run the flight integration. Any other state, for example the -1 set by
            // engage, skips straight to the bounds and challenger checks.
            switch (this.state) {
                case 0:
                case 2:
                case 3:
                case 4:
                    break;
                case 1:
                    int elapsed;
                    // State 1 drops current once stateDelay has passed since stateStart, so the
                    // thrower may become a challenger again. If no car is active, the runners are
                    // re-aimed.
                    if ((elapsed = time - this.stateStart) >= this.stateDelay) {
                        this.current = null;
                        if (this.active == null) {
                            this.settle(this.velocity, this.position, time);
                        }
                    }
                    break;
                default:
                    // other states skip the flight update
                    break physics;
            }
            Vector3i oldPos = new Vector3i(this.position);
            // The position is advanced with the velocity from before gravity is applied, which is
            // explicit Euler ordering. Gravity of -642252 per unit time is then added to the
            // velocity.
            this.position.addScaled(this.velocity, delta);
            int gravity = Utility.fixedMul(-642252, delta);
            this.velocity.y += gravity;
            Vector3i vel = new Vector3i(this.velocity);
            Vector3i pos = new Vector3i(this.position);
            // The left check runs first, and the right side is tried only if it misses. Because of
            // the short-circuit, at most one corner or surface response happens per sub-step.
            boolean hitCorner = this.tryCorner(pos, vel, true, time)
                    || this.tryCorner(pos, vel, false, time);
            if (hitCorner) {
                // After a bounce, the target is dropped only while the car is outside the track
                // bounds and either a focus slot is set or the car is in state 1.
                if (this.target != null && (this.race.ballSide != -1 || this.state == 1) && this.isOffBounds()) {
                    this.target = null;
                }
            }
            if (!this.settled) {
                // The target rim point sits at the SIDE_LIMIT on the same X side as pos, at height
                // 199753. diff keeps only the horizontal offset to it.
                Vector3i sideLimit = new Vector3i(pos.x > 0 ? SIDE_LIMIT_POS : SIDE_LIMIT_NEG, 199753, 0);
                Vector3i diff;
                (diff = new Vector3i()).setDifference(pos, sideLimit);
                diff.y = 0;
                // A descending car below the rim height, less TOLERANCE, has passed the rim plane.
                // settled is set so that this check runs once per flight.
                if (vel.y < 0 && pos.y < 199753 - TOLERANCE) {
                    this.settled = true;
                    int distance;
                    // A counted hit needs the car to be within 3424 of the rim centre with the
                    // wide flag set. In race mode 2, every downward crossing counts.
                    if ((distance = diff.length()) < 3424 && this.wide || this.race.getGameMode() == 2) {
                        vel.scaleBy(49152);
                        vel.x = Utility.clamp(vel.x, -32768, 32768);
                        // The min and max passed here are -32768 and -262144, in that order. The
                        // clamp bounds are inverted relative to the x and z lines.
                        vel.y = Utility.clamp(vel.y, -32768, -262144);
                        vel.z = Utility.clamp(vel.z, -32768, 32768);
                        this.race.onGoal(this, this.current, this.stepMode, time);
                        this.state = 2;
                    } else if (this.state != 4) {
                        this.state = 4;
                        this.settle(vel, pos, time);
                    }
                    this.current = null;
                } else if (this.engaged && Utility.dot3(vel, diff) >= 0) {
                    boolean atBounds = true;
                    int distance2;
                    if ((distance2 = diff.length()) < 3424) {
                        // velFactor is vel.y scaled by 6687, about 0.102. Projecting the height
                        // with it gives curHeight, the apex of the arc under the -642252 gravity.
                        int velFactor = Utility.fixedMul(vel.y, 6687);
                        int curHeight = pos.y
                                + (Utility.fixedMul(vel.y, velFactor) + Utility.fixedMul(-321126, Utility.fixedMul(velFactor, velFactor)));
                        int discriminant = Utility.fixedMul((sideLimit.y - curHeight) << 1, -6687);
                        // A positive discriminant means the apex is above the rim plane. The fall
                        // time back to that plane is then projected horizontally, and staying
                        // within 3424 of the centre counts as a possible score. A non-positive
                        // discriminant means the rim is not reached from below and is not treated
                        // as a miss.
                        if (discriminant > 0) {
                            int root = Utility.fixedSqrt(discriminant);
                            if (root + velFactor >= 0) {
                                Vector3i projected;
                                (projected = new Vector3i(vel)).scaleBy(velFactor + root);
                                projected.add(diff);
                                projected.y = 0;
                                if (projected.length() < 3424) {
                                    atBounds = false;
                                }
                            }
                        } else {
                            atBounds = false;
                        }
                    }
                    if (atBounds) {
                        this.state = 4;
                        this.settle(vel, pos, time);
                    }
                }
            }
            this.position.copyFrom(pos);
            // Above height 393216, a car in any state except 0 has its vertical speed forced to
            // -32768. This caps the arc so that it always comes down.
            if (this.state != 0 && pos.y >= 393216) {
                vel.y = -32768;
            }
            this.velocity.copyFrom(vel);
        }
        if (this.active == null) {
            // When off the track, only the axis that is leaving the bounds is stopped. The car is
            // pulled back EDGE_MARGIN inside that edge, so isOffBounds turns false next step.
            if (this.isOffBounds()) {
                if (this.velocity.x <= 0 && this.position.x < -TRACK_HALF_LENGTH) {
                    this.velocity.x = 0;
                    this.position.x = -TRACK_HALF_LENGTH + EDGE_MARGIN;
                } else if (this.velocity.x >= 0 && this.position.x > TRACK_HALF_LENGTH) {
                    this.velocity.x = 0;
                    this.position.x = TRACK_HALF_LENGTH - EDGE_MARGIN;
                }
                if (this.velocity.z <= 0 && this.position.z < -TRACK_HALF_WIDTH) {
                    this.velocity.z = 0;
                    this.position.z = -TRACK_HALF_WIDTH + EDGE_MARGIN;
                } else if (this.velocity.z >= 0 && this.position.z > TRACK_HALF_WIDTH) {
                    this.velocity.z = 0;
                    this.position.z = TRACK_HALF_WIDTH - EDGE_MARGIN;
                }
            }
            // For 500 ticks after beginOvertake, state 3 ignores challengers, so the car cannot be
            // caught again at once.
            if (this.state == 3 && time - this.moveStart < 500) {
                return;
            }
            for (int side = 0; side < GROUP_SIZE - 1; side++) {
                if (this.sideEnabled[side]) {
                    for (int slot = 0; slot < GROUP_SIZE; slot++) {
                        CourtPlayer challenger;
                        // The car currently being passed from, current, is never its own
                        // challenger.
                        if ((challenger = this.planners[side].getSlot(slot)) != this.current) {
                            boolean collide = false;
                            if (this.target != null && this.target.side != side) {
                                // In state 0 (launched), an opposing car in mode 7 may intercept.
                                // A granted requestOvertake hands the car off and stops scanning
                                // that side.
                                if (this.state == 0 && challenger.mode == 7) {
                                    if (challenger.tryBlock(this, time)) {
                                        this.handoff(challenger, challenger.facing, time);
                                        break;
                                    }
                                } else if (this.state == 1) {
                                    if (this.race.getGameMode() != 2) {
                                        if (collide = challenger.tryIntercept(this.position, this.velocity, this.previous, time)) {
                                            this.race.showMessage(3, time);
                                        }
                                    }
                                } else if (this.isRacing() && challenger.canReach(this.position, challenger.profile.scaleB, TOLERANCE, time)) {
                                    collide = true;
                                }
                            } else if (this.state == 1 && challenger.canReach(this.position, challenger.profile.scaleB, NEAR_TOLERANCE, time)) {
                                if (challenger == this.overtaker) {
                                    collide = true;
                                }
                            } else if (this.state != 0 || this.target.side != side) {
                                if (challenger.canReach(this.position, challenger.profile.scaleB, TOLERANCE, time)) {
                                    collide = true;
                                } else if (this.overtaker != null && challenger == this.overtaker) {
                                    Vector3i direction;
                                    (direction = new Vector3i()).copyFrom(challenger.position);
                                    direction.subtract(this.position);
                                    direction.normalize();
                                    int dotSpeed;
                                    // If the overtaker is moving away from the car's direction of
                                    // travel, the car is given to it outright and the overtaker is
                                    // cleared.
                                    if ((dotSpeed = Utility.dot3(direction, this.velocity)) < 0) {
                                        if (this.overtaker != null) {
                                            this.engage(this.overtaker, true, time, delta);
                                        }
                                        this.overtaker = null;
                                    }
                                }
                            }
                            if (collide) {
                                this.current = null;
                                challenger.takeBall(this, time, delta);
                                if (this.state == 1) {
                                }
                                break;
                            }
                        }
                    }
                } else if (this.candidates[side] != null && this.candidates[side] != this.current
                        && this.candidates[side].canReach(this.position, this.candidates[side].profile.scaleB, TOLERANCE, time)) {
                    this.current = null;
                    this.candidates[side].takeBall(this, time, delta);
                }
            }
        }
    }

    public final boolean tryCorner(Vector3i pos, Vector3i vel, boolean left, int time) throws IOException {
        // This is the ground bounce. The car is backed along its reversed direction until it is
        // above TOLERANCE, capped at 5 iterations, after which y is forced just above. The
        // vertical restitution is about 0.74, and x and z are damped to about 0.76.
        if (left && pos.y <= TOLERANCE) {
            Vector3i dir;
            (dir = new Vector3i(vel)).x <<= 2;
            dir.y <<= 2;
            dir.z <<= 2;
            dir.normalize();
            int dist = TOLERANCE - pos.y;
            int iterations = 5;
            do {
                pos.addScaled(dir, -dist);
                if (--iterations == 0) {
                    pos.y = TOLERANCE + 1;
                }
            } while (pos.y <= TOLERANCE);
            pushOut(vel, new Vector3i(0, 65536, 0), 48496);
            vel.x = Utility.fixedMul(vel.x, 50000);
            vel.z = Utility.fixedMul(vel.z, 50000);
            return true;
        }
        // Only positions past this X, mirrored for the right side, can touch a rim or the slot
        // surfaces. Other positions return false immediately.
        int sideX = TRACK_HALF_LENGTH - 79901 - 29963 - 15980;
        if (left) {
            if (pos.x < sideX) {
                return false;
            }
        } else if (pos.x > -sideX) {
            return false;
        }
        // The rim check runs only when the car is within TOLERANCE of the rim height.
        if (Math.abs(pos.y - 199753) <= TOLERANCE) {
            Vector3i sideLimit = new Vector3i(left ? SIDE_LIMIT_POS : SIDE_LIMIT_NEG, 199753, 0);
            Vector3i diff = new Vector3i();
            int dist = 0;
            diff.setDifference(pos, sideLimit);
            diff.y = 0;
            if (diff.x != 0 || diff.z != 0) {
                // The rim is modelled as a ring of radius 15502 around sideLimit, with a tube of
                // radius 521. A gap below 974 from the nearest tube point counts as contact.
                dist = diff.normalize();
                Vector3i rimCenter;
                (rimCenter = new Vector3i()).setScaled(diff, 15502);
                rimCenter.add(sideLimit);
                Vector3i rimNormal;
                (rimNormal = new Vector3i()).setDifference(pos, rimCenter);
                rimNormal.normalize();
                Vector3i rimPoint;
                (rimPoint = new Vector3i()).setScaled(rimNormal, 521);
                rimPoint.add(rimCenter);
                Vector3i gap;
                (gap = new Vector3i()).setDifference(pos, rimPoint);
                int len;
                if ((len = gap.length()) < 974) {
                    int dotSide;
                    // The car bounces only when moving into the rim, which prevents repeated
                    // reflection while it is still inside the tube.
                    if ((dotSide = Utility.dot3(vel, rimNormal)) < 0) {
                        pushOut(vel, rimNormal, 16384);
                        if (this.current != null && (this.passer.side == 0 && left || this.passer.side == 1 && !left)) {
                            this.race.resetClock(false);
                        }
                        this.engaged = true;
                    }
                }
            }
            // wide marks a car that is descending within TOLERANCE of the rim centre. simulate
            // reads it to count a hit.
            if (dist < TOLERANCE && pos.y < 199753 && vel.y < 0) {
                this.wide = true;
            }
            if (this.engaged) {
                if (vel.length() >= 524288 && this.overtakeTick + 1000 < time) {
                    if (vel.y > 0 || pos.y < 199753) {
                        this.overtakeTick = time;
                    }
                }
                this.race.setBallSide(-1);
                return true;
            }
        }
        Vector3i travelDir;
        (travelDir = new Vector3i(vel)).x <<= 2;
        travelDir.y <<= 2;
        travelDir.z <<= 2;
        travelDir.normalize();
        // The six slots are thin boxes positioned from baseOffset plus slotDeltas, with a zero
        // extent on one axis and a normal on that axis. The left side mirrors X for both the
        // centres and the normals.
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            Vector3i slotCenter;
            (slotCenter = new Vector3i()).copyFrom(this.baseOffset);
            slotCenter.add(this.slotDeltas[slot]);
            if (left) {
                slotCenter.x = -slotCenter.x;
            }
            boolean allMatch = true;
            for (int axis = 0; axis < GROUP_SIZE; axis++) {
                if (this.slotOffsets[slot].getComponent(axis) != 0) {
                    int half = this.slotOffsets[slot].getComponent(axis) >> 1;
                    // A zero extent on an axis means unbounded on that axis. The other axes are
                    // tested with TOLERANCE padding.
                    if (pos.getComponent(axis) < slotCenter.getComponent(axis) - half - TOLERANCE
                            || pos.getComponent(axis) > slotCenter.getComponent(axis) + half + TOLERANCE) {
                        allMatch = false;
                        break;
                    }
                }
            }
            if (allMatch) {
                Vector3i normal;
                (normal = new Vector3i()).copyFrom(this.slotNormals[slot]);
                if (left) {
                    normal.x = -normal.x;
                }
                int offset = -Utility.dot3(normal, slotCenter);
                int signed;
                if (Math.abs(signed = (Utility.dot3(pos, normal) + offset)) <= TOLERANCE) {
                    int dot;
                    // When the motion is clearly along the normal, with |dot| above 512, the car
                    // is backed out along its path in 128 steps. Otherwise it is pushed out along
                    // the normal, and a car already leaving, with dot above 512, is skipped.
                    if (Math.abs(dot = Utility.dot3(travelDir, normal)) > 512) {
                        boolean stillInside;
                        do {
                            pos.addScaled(travelDir, -128);
                            stillInside = true;
                            for (int axis2 = 0; axis2 < GROUP_SIZE; axis2++) {
                                if (this.slotOffsets[slot].getComponent(axis2) != 0) {
                                    int half2 = this.slotOffsets[slot].getComponent(axis2) >> 1;
                                    if (pos.getComponent(axis2) < slotCenter.getComponent(axis2) - half2
                                            || pos.getComponent(axis2) > slotCenter.getComponent(axis2) + half2) {
                                        stillInside = false;
                                        break;
                                    }
                                }
                            }
                        } while (stillInside && Math.abs(Utility.dot3(pos, normal) + offset) <= TOLERANCE);
                    } else {
                        if (dot > 512) {
                            continue;
                        }
                        pos.addScaled(normal, TOLERANCE - signed);
                    }
                    pushOut(vel, normal, 32768);
                    if (!this.settled) {
                        this.state = 4;
                        this.settle(vel, pos, time);
                    }
                    this.engaged = true;
                    return true;
                }
            }
        }
        return false;
    }

    public static void pushOut(Vector3i vel, Vector3i normal, int strength) {
        int dot = Utility.dot3(vel, normal);
        // Reflects the normal component with restitution strength/65536. For example, 32768 gives
        // a full reversal plus half, so the outgoing speed is 0.5 of the incoming.
        int factor = 65536 + strength;
        Vector3i correction = new Vector3i();
        int amount = Utility.fixedMul(-factor, dot);
        correction.copyFrom(normal);
        correction.scaleBy(amount);
        vel.add(correction);
    }

    public final void settleAt(int time) throws IOException {
        this.settle(this.velocity, this.position, time);
    }

    public final boolean tryOvertake(CourtPlayer attacker, CourtPlayer defender, int time, int delta) throws IOException {
        if (this.active == null) {
            return false;
        }
        // Attackers in modes 4, 6, 8 and 14 can never steal.
        switch (attacker.mode) {
            case 4:
            case 6:
            case 8:
            case 14:
                return false;
        }
        int defSide;
        if ((defSide = defender.side) == attacker.side) {
            return false;
        }
        if (!this.sideEnabled[defSide]) {
            return false;
        }
        if (!defender.facesWithinReach(this.position) && this.race.getGameMode() != 2) {
            return false;
        }
        if (this.race.getGameMode() != 2) {
            // The percent chance rises with the defender's power and falls with the attacker's
            // handling. Mode 15 adds 10, and approaching head-on (heading < 0) adds 5.
            int chance = 10 + defender.profile.power / 10 - attacker.profile.handling / 10;
            if (attacker.mode == 15) {
                chance += 10;
            }
            Vector2i relPos = Utility.takeVec2();
            Vector2i relVel = Utility.takeVec2();
            Vector2i forward = Utility.takeVec2();
            Vector2i defPos = Utility.takeVec2();
            defPos.x = defender.position.x;
            defPos.y = defender.position.z;
            forward.x = attacker.position.x;
            forward.y = attacker.position.z;
            relPos.setDifference(defPos, forward);
            relVel.x = attacker.facing.x;
            relVel.y = attacker.facing.z;
            int heading = Utility.dot2(relPos, relVel);
            // The pooled vectors must all be returned before any early return, or the pool leaks.
            Utility.returnVec2(relPos);
            Utility.returnVec2(relVel);
            Utility.returnVec2(forward);
            Utility.returnVec2(defPos);
            if (heading < 0) {
                chance += 5;
            }
            if (chance < 0) {
                return false;
            }
            if (attacker.side == this.race.playerSide) {
                chance >>= 1;
            }
            if (Utility.randomInt(100) > chance) {
                return false;
            }
        }
        // There is a 75% clean steal, which always happens in race mode 2. Otherwise the car
        // deflects away from the defender with horizontal speed 131072 and an upward 32768.
        if (Utility.randomInt(100) < 75 || this.race.getGameMode() == 2) {
            release(attacker, time);
            this.passer = attacker;
            defender.takeBall(this, time, delta);
            this.race.countSteal(defender);
            this.race.showMessage(3, time);
            if (defender.side == this.race.playerSide) {
                this.race.startPassCooldown();
            }
            attacker.freeze(time, 500);
            return true;
        }
        Vector3i bounce;
        (bounce = new Vector3i()).setDifference(this.position, defender.position);
        bounce.normalize();
        bounce.scaleBy(131072);
        bounce.y = 32768;
        this.beginOvertake(this.active, defender, bounce, time, delta);
        this.settle(bounce, this.position, time);
        attacker.freeze(time, 500);
        return true;
    }

    public final void release(CourtPlayer car, int time) throws IOException {
        if (this.active != car) {
            return;
        }
        this.active.onPossessionChange(time);
        this.active = null;
        this.notifyFlag = false;
        this.current = null;
        this.state = 2;
    }

    public final void engage(CourtPlayer car, boolean notify, int time, int delta) throws IOException {
        if (this.active != null) {
            return;
        }
        if (this.passer != null && this.passer.side != car.side) {
            this.race.resetClock(true);
        }
        this.passer = null;
        this.active = car;
        // State -1 marks the car as held. simulate skips flight for it.
        this.state = -1;
        this.target = this.active;
        this.settled = true;
        this.active.onPossessionChange(time);
        this.active.holdBall(this, this.position, time, delta);
        this.notifyFlag = notify;
        this.eventTick = time;
        if (notify) {
            this.race.onPossession(this, car, time);
        }
        this.overtaker = null;
        this.race.showNameTag(car);
    }

    public final void beginOvertake(CourtPlayer passerCar, CourtPlayer targetCar, Vector3i velOffset, int time, int unused) throws IOException {
        if (passerCar != this.active && (passerCar != this.passer || this.active != null)) {
            return;
        }
        this.passer = passerCar;
        this.target = targetCar;
        this.current = null;
        if (passerCar != null) {
            this.release(passerCar, time);
        }
        this.state = 3;
        this.moveStart = time;
        this.velocity.copyFrom(velOffset);
        this.settle(this.velocity, this.position, time);
    }

    public final void startOvertake(CourtPlayer attacker, Vector3i targetPos, int baseSpeed, int time, int unused) throws IOException {
        CourtPlayer old = this.active;
        this.overtaker = attacker;
        this.release(old, time);
        this.setSides(true, true, null, null);
        this.current = old;
        this.previous = old;
        this.stateStart = time;
        // Converts the 16.16 baseSpeed to milliseconds for the state-1 delay.
        this.stateDelay = baseSpeed * 1000 >> 16;
        this.passer = old;
        this.target = old;
        Vector3i offset = new Vector3i();
        Vector3i aimPoint;
        (aimPoint = new Vector3i()).copyFrom(targetPos);
        aimPoint.y += this.position.y;
        offset.setDifference(aimPoint, this.position);
        int rise = offset.y;
        offset.y = 0;
        // dot() is used here as the horizontal distance, since offset.y was zeroed. A long
        // distance of 10.0 or more uses 1.25x speed and may trigger a blocker reaction.
        int distance = offset.dot();
        int speed = 786432;
        int flightTime = baseSpeed;
        if (attacker.mode == 8) {
            speed += speed >> 1;
        }
        int lift = 131072;
        if (distance >= 655360) {
            speed = Utility.fixedMul(speed, 81920);
        }
        if (flightTime <= 0) {
            flightTime = Utility.fixedDiv(distance, speed);
        }
        int invTime = Utility.fixedReciprocal(flightTime);
        this.velocity.x = Utility.fixedMul(offset.x, invTime);
        // The vertical speed combines the lift needed to arrive at the same height after
        // flightTime under gravity with the rise over flightTime.
        this.velocity.y = Utility.fixedDiv(Utility.fixedMul(642252, flightTime), lift) + Utility.fixedMul(rise, invTime);
        this.velocity.z = Utility.fixedMul(offset.z, invTime);
        this.state = 1;
        if (distance >= 655360) {
            Team enemyPlanner = this.race.getOpponents(attacker);
            for (int slot = 0; slot < GROUP_SIZE; slot++) {
                CourtPlayer nearby;
                if ((nearby = enemyPlanner.getSlot(slot)) != null && nearby.driver.isGuarding(attacker) && Utility.randomInt(4) == 0) {
                    nearby.driver.enterDefenseMode(7, time, null);
                    return;
                }
            }
        }
    }

    public final void launchCar(int speed, int accuracy, int standby, int shotType, int time, int gridTime) throws IOException {
        this.passer = this.active;
        Vector3i spawn;
        (spawn = new Vector3i()).x = this.active.attacksRight ? SIDE_LIMIT_POS : SIDE_LIMIT_NEG;
        spawn.y = 199753;
        spawn.z = 0;
        int spread;
        int minRadius;
        int clampVal;
        // Lower accuracy widens the landing ring. The offset is minRadius plus a random value
        // below spread, and a perfect accuracy or race mode 2 gives an exact landing.
        if ((clampVal = 65536 - accuracy) <= 0) {
            spread = 1;
            minRadius = 0;
        } else if (clampVal <= 13107) {
            spread = 8192;
            minRadius = 4352;
        } else if (clampVal <= 32768) {
            spread = 8192;
            minRadius = 6656;
        } else if (clampVal <= 52429) {
            spread = 8192;
            minRadius = 9216;
        } else {
            spread = 8192;
            minRadius = 14981;
        }
        if (this.race.getGameMode() == 2) {
            spread = 1;
            minRadius = 0;
        }
        int magnitude = Utility.randomInt(spread) + minRadius;
        int angle;
        // The angle is drawn from 0 to 411775, about 2π in 16.16 terms, so the offset lies
        // anywhere around the rim.
        int dx = Utility.fixedMul(Utility.fixedSin(angle = Utility.randomInt(411775)), magnitude);
        int dz = Utility.fixedMul(Utility.fixedCos(angle), magnitude);
        spawn.x += dx;
        spawn.z += dz;
        this.launchFrom(spawn, speed, standby, shotType, time, gridTime);
        this.race.getTeamAt(1 - this.race.ballSide).clearRoute();
    }

    public final void launchFrom(Vector3i spawnPos, int speed, int standby, int shotType, int time, int gridTime) throws IOException {
        CourtPlayer car = this.active;
        // playerSide stores the launch time here, and enterPit stores its slot parameter in the
        // same field.
        this.playerSide = time;
        this.stepMode = shotType;
        this.release(car, time);
        Vector3i carPos = car.position;
        this.position.x = carPos.x;
        if (car.facing.x > 0) {
            this.position.x += LATERAL_KICK;
        } else {
            this.position.x -= LATERAL_KICK;
        }
        this.position.y = car.height + HEIGHT_BIAS;
        this.position.z = carPos.z;
        this.current = car;
        this.target = car;
        this.settled = false;
        this.engaged = false;
        this.wide = false;
        MatchScreen.settle(car);
        Vector3i offset;
        (offset = new Vector3i()).setDifference(spawnPos, this.position);
        int horizontalDist = offset.dot();
        // The horizontal distance is floored at 3.0, so the time of flight never approaches zero.
        if (horizontalDist < 196608) {
            horizontalDist = 196608;
        }
        int timeToLand;
        if (speed == 0) {
            int xzDist = Utility.fixedSqrt(Utility.fixedMul(offset.x, offset.x) + Utility.fixedMul(offset.z, offset.z));
            int targetY = segmentDistance(xzDist);
            int heightDiff = targetY - this.position.y;
            int hNum = Utility.fixedMul(heightDiff, 1284504);
            int vNum = -(spawnPos.y - targetY);
            timeToLand = Utility.fixedMul(Utility.fixedSqrt(hNum), 6687) + Utility.fixedSqrt(Utility.fixedMul(vNum, 3343));
        } else {
            timeToLand = Utility.fixedDiv(horizontalDist, speed);
        }
        int tt = Utility.fixedMul(timeToLand, timeToLand);
        int travelTime = Utility.fixedReciprocal(timeToLand);
        boolean missShot = false;
        if (shotType == 0) {
            if (Utility.randomInt(4) == 0) {
                missShot = true;
            }
        } else if (shotType == 5 && Utility.randomInt(4) != 0) {
            missShot = true;
        }
        if (missShot) {
            // A missed launch shifts the aim outward along X by 3 × CORNER_OFFSET. Shot type 0
            // misses 1 in 4 times, and type 5 misses 3 in 4 times.
            int drift = CORNER_OFFSET + Utility.fixedDiv(CORNER_OFFSET, 32768);
            if (spawnPos.x > 0) {
                offset.x += drift;
            } else {
                offset.x -= drift;
            }
        }
        this.velocity.x = Utility.fixedMul(offset.x, travelTime);
        // The vertical launch speed adds half gravity times t² so that the arc reaches offset.y at
        // timeToLand.
        this.velocity.y = Utility.fixedMul(offset.y + Utility.fixedMul(321126, tt), travelTime);
        this.velocity.z = Utility.fixedMul(offset.z, travelTime);
        this.state = 0;
    }

    public final void handoff(CourtPlayer newCar, Vector3i exitDir, int time) throws IOException {
        this.current = null;
        this.state = 2;
        this.settled = true;
        Vector3i temp;
        (temp = Utility.takeVec3()).copyFrom(exitDir);
        temp.scaleBy(56756);
        temp.y = -32768;
        // The velocity is reversed at about 0.87 with a downward -0.5 y, then scaled by 4.
        temp.scaleBy(262144);
        this.velocity.copyFrom(temp);
        Utility.returnVec3(temp);
        this.target = newCar;
        this.state = 4;
        this.settle(this.velocity, this.position, time);
        this.race.onBlock(newCar);
        this.race.showMessage(2, time);
    }

    public final void enterPit(int slotParam, int time) throws IOException {
        CourtPlayer car = this.active;
        this.playerSide = slotParam;
        this.stepMode = 4;
        // The slot parameter is passed as the time argument here.
        this.release(car, slotParam);
        this.current = car;
        this.settled = false;
        this.engaged = false;
        this.wide = false;
        MatchScreen.settle(car);
        Vector3i pitPoint;
        (pitPoint = new Vector3i()).x = car.attacksRight ? SIDE_LIMIT_POS : SIDE_LIMIT_NEG;
        pitPoint.y = 199753;
        pitPoint.z = 0;
        this.position.copyFrom(pitPoint);
        this.position.y -= TOLERANCE;
        this.velocity.set(0, -131072, 0);
        this.state = 0;
        this.race.onGoal(this, car, 4, slotParam);
        this.state = 2;
    }

    public final void exitPit(int time, int unused) throws IOException {
        CourtPlayer car = this.active;
        this.passer = car;
        this.release(car, time);
        this.current = car;
        Vector3i pitPoint;
        (pitPoint = new Vector3i()).x = car.attacksRight ? SIDE_LIMIT_POS : SIDE_LIMIT_NEG;
        pitPoint.y = 199753;
        pitPoint.z = 0;
        this.position.copyFrom(pitPoint);
        this.position.y += TOLERANCE;
        this.velocity.set(car.attacksRight ? -131072 : 131072, 262144, 0);
        this.state = 2;
        this.settle(this.velocity, this.position, time);
        this.race.resetClock(false);
    }

    public final void settle(Vector3i vel, Vector3i pos, int time) throws IOException {
        Vector3i delta = new Vector3i();
        Vector3i landing = new Vector3i();
        int discriminant;
        // predict where the path comes back down to the ground plane
        if ((discriminant = Utility.fixedMul(vel.y, vel.y) + Utility.fixedMul(642252, pos.y << 1)) >= 0) {
            int root = Utility.fixedSqrt(discriminant);
            int firstTime = Utility.fixedMul(-vel.y + root, -6687);
            int secondTime = Utility.fixedMul(-vel.y - root, -6687);
            int landTime;
            if (firstTime > secondTime) {
                landTime = firstTime;
            } else {
                landTime = secondTime;
            }
            landing.x = pos.x + Utility.fixedMul(landTime, vel.x);
            landing.z = pos.z + Utility.fixedMul(landTime, vel.z);
            landing.y = 0;
        } else {
            landing.copyFrom(pos);
            landing.y = 0;
        }
        int[] distances = new int[6];
        CourtPlayer[] cars = new CourtPlayer[6];
        for (int index = 0; index < 6; index++) {
            CourtPlayer car;
            if (index < 3) {
                car = this.planners[0].getSlot(index);
            } else {
                car = this.planners[1].getSlot(index - 3);
            }
            delta.setDifference(car.position, landing);
            distances[index] = delta.length();
            cars[index] = car;
        }
        // sort by distance to the landing point, nearest first
        for (int first = 0; first < 5; first++) {
            for (int second = first + 1; second < 6; second++) {
                if (distances[first] > distances[second]) {
                    int swapDistance = distances[first];
                    CourtPlayer swapCar = cars[first];
                    distances[first] = distances[second];
                    cars[first] = cars[second];
                    distances[second] = swapDistance;
                    cars[second] = swapCar;
                }
            }
        }
        boolean leftSent = false;
        boolean rightSent = false;
        // send the nearest eligible car of each side to the landing point
        for (int index = 0; index < 6; index++) {
            CourtPlayer car = cars[index];
            int side = car.side;
            int mode = car.mode;
            // The selected car and cars in modes 11 to 13 are never sent. At most one car per side
            // runs to the landing point.
            if (car != this.race.focusPlayer && mode != 12 && mode != 11 && mode != 13 && (!leftSent || side != 0) && (!rightSent || side != 1)) {
                car.driver.goForLooseBall(landing, time);
                if (side == 0) {
                    leftSent = true;
                } else {
                    rightSent = true;
                }
                if (leftSent && rightSent) {
                    return;
                }
            }
        }
    }

    public final boolean isOffBounds() {
        return this.velocity.x <= 0 && this.position.x < -TRACK_HALF_LENGTH
                || this.velocity.x >= 0 && this.position.x > TRACK_HALF_LENGTH
                || this.velocity.z <= 0 && this.position.z < -TRACK_HALF_WIDTH
                || this.velocity.z >= 0 && this.position.z > TRACK_HALF_WIDTH;
    }

    public static int segmentDistance(int progress) {
        int endHeight;
        int startHeight;
        int startProgress;
        int endProgress;
        // This is a piecewise-linear height profile over progress, from 259679 up to 519351 at the
        // far end of the straight.
        if (progress < 99877) {
            endHeight = 259679;
            startHeight = 259679;
            startProgress = 0;
            endProgress = 99877;
        } else if (progress < 199754) {
            startHeight = 259679;
            endHeight = 319628;
            startProgress = 99877;
            endProgress = 199754;
        } else if (progress < 296681) {
            endHeight = 399506 - 19977;
            startHeight = 319628;
            startProgress = 199754;
            endProgress = 296681;
        } else if (progress < 499384) {
            endHeight = 465042 - 39954;
            startHeight = 379529;
            startProgress = 296681;
            endProgress = 499384;
        } else {
            endHeight = 519351;
            startHeight = 425088;
            startProgress = 499384;
            endProgress = STRAIGHT_LIMIT + TRACK_HALF_LENGTH;
        }
        int blend = Utility.fixedDiv(progress - startProgress, endProgress - startProgress);
        return Utility.fixedMul(endHeight, blend) + Utility.fixedMul(startHeight, 65536 - blend);
    }

    public final void readState(DataInputStream in) throws IOException {
        // header: magic number and version
        in.readInt();
        in.readInt();
        this.active = this.race.readPlayer(in);
        this.current = this.race.readPlayer(in);
        this.candidates[0] = this.race.readPlayer(in);
        this.candidates[1] = this.race.readPlayer(in);
        this.backups[0] = this.race.readPlayer(in);
        this.backups[1] = this.race.readPlayer(in);
        this.target = this.race.readPlayer(in);
        this.previous = this.race.readPlayer(in);
        this.passer = this.race.readPlayer(in);
        this.overtaker = this.race.readPlayer(in);
        this.position.readFrom(in);
        this.velocity.readFrom(in);
        this.state = in.readInt();
        this.stateStart = in.readInt();
        this.stateDelay = in.readInt();
        this.playerSide = in.readInt();
        this.eventTick = in.readInt();
        this.moveStart = in.readInt();
        this.stepMode = in.readInt();
        this.timer = in.readInt();
        this.sideEnabled[0] = in.readBoolean();
        this.sideEnabled[1] = in.readBoolean();
        this.sideLocked[0] = in.readBoolean();
        this.sideLocked[1] = in.readBoolean();
        this.notifyFlag = in.readBoolean();
        this.settled = in.readBoolean();
        this.engaged = in.readBoolean();
        this.wide = in.readBoolean();
    }

    public final void writeState(DataOutputStream out) throws IOException {
        int magicNumber = -290844108;
        int version = 12;
        out.writeInt(magicNumber);
        out.writeInt(version);
        MatchScreen.writePlayer(this.active, out);
        MatchScreen.writePlayer(this.current, out);
        MatchScreen.writePlayer(this.candidates[0], out);
        MatchScreen.writePlayer(this.candidates[1], out);
        MatchScreen.writePlayer(this.backups[0], out);
        MatchScreen.writePlayer(this.backups[1], out);
        MatchScreen.writePlayer(this.target, out);
        MatchScreen.writePlayer(this.previous, out);
        MatchScreen.writePlayer(this.passer, out);
        MatchScreen.writePlayer(this.overtaker, out);
        this.position.writeTo(out);
        this.velocity.writeTo(out);
        out.writeInt(this.state);
        out.writeInt(this.stateStart);
        out.writeInt(this.stateDelay);
        out.writeInt(this.playerSide);
        out.writeInt(this.eventTick);
        out.writeInt(this.moveStart);
        out.writeInt(this.stepMode);
        out.writeInt(this.timer);
        out.writeBoolean(this.sideEnabled[0]);
        out.writeBoolean(this.sideEnabled[1]);
        out.writeBoolean(this.sideLocked[0]);
        out.writeBoolean(this.sideLocked[1]);
        out.writeBoolean(this.notifyFlag);
        out.writeBoolean(this.settled);
        out.writeBoolean(this.engaged);
        out.writeBoolean(this.wide);
    }

    public final boolean isRacing() {
        // States 2, 3 and 4 count as racing. The states -1, 0 and 1 do not.
        return this.state >= 2;
    }

    public final int elapsedSince(int time) {
        return time - this.eventTick;
    }
}
