package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * State codes as set here: -1 held (takePossession), 0 shot in flight (shootAt, dunk), 1 pass in
 * flight (startPass), 2 after setup, release, a goal or missDunk, 3 knocked loose (setLoose), 4
 * after a backboard hit, a miss or a block. Positions and velocities are 16.16 fixed point, so
 * 65536 is 1.0, and time arguments are in milliseconds.
 */
public class Ball {
    public MatchScreen match;
    public Team[] teams = new Team[2];
    public CourtPlayer carrier;
    public CourtPlayer thrower;
    public CourtPlayer[] candidates = new CourtPlayer[2];
    public CourtPlayer[] pendingCandidates = new CourtPlayer[2];
    public CourtPlayer lastPasser;
    public CourtPlayer owner;
    public CourtPlayer lastHolder;
    public CourtPlayer receiver;
    public Vector3i position;
    public Vector3i velocity;
    public Vector3i boardCenter;
    public Vector3i[] faceSizes;
    public Vector3i[] faceOffsets;
    public Vector3i[] faceNormals;
    public int state;
    public int passStart;
    public int passDuration;
    public int launchTime;
    public int possessionTime;
    public int rimHitTime;
    public int looseTime;
    public int shotType;
    public int holdTimer;
    public boolean[] sideEnabled = new boolean[2];
    public boolean[] pendingSideEnabled = new boolean[2];
    public boolean notifyFlag;
    public boolean shotDecided;
    public boolean touchedRimOrBoard;
    public boolean throughHoop;

    /**
     * These are static but not final, so an assignment anywhere changes every Ball. GROUP_SIZE is
     * the slot count per team, and GROUP_SIZE - 1 gives the two sides, indexed 0 and 1.
     */
    private static int GROUP_SIZE = 3;
    private static int FACE_COUNT = 6;
    private static int COURT_HALF_LENGTH = 838965;  // X bounds
    private static int COURT_HALF_WIDTH = 499384;   // Z bounds
    private static int EDGE_MARGIN = 31960;
    private static int BALL_RADIUS = 7990;
    private static int NEAR_TOLERANCE = 15980;
    /**
     * MISS_OFFSET works out to 17084.
     */
    private static int MISS_OFFSET = 25074 - BALL_RADIUS;
    /**
     * GOAL_X and GOAL_RIGHT are both 733990 and GOAL_LEFT is -733990, the X of the two hoop
     * centres.
     */
    private static int GOAL_X = COURT_HALF_LENGTH - 104975;
    private static int LATERAL_KICK = 53871;
    private static int HEIGHT_BIAS = 169279;
    private static int GOAL_RIGHT = COURT_HALF_LENGTH - 104975;
    private static int GOAL_LEFT = -COURT_HALF_LENGTH + 104975;

    public Ball() {
        this.position = new Vector3i();
        this.velocity = new Vector3i();
        this.boardCenter = new Vector3i();
        this.faceSizes = new Vector3i[FACE_COUNT];
        this.faceOffsets = new Vector3i[FACE_COUNT];
        this.faceNormals = new Vector3i[FACE_COUNT];
        
        // Initialize all sub-vectors
        for (int i = 0; i < FACE_COUNT; i++) {
            this.faceSizes[i] = new Vector3i();
            this.faceOffsets[i] = new Vector3i();
            this.faceNormals[i] = new Vector3i();
        }
    }

    /**
     * setup must run before any other method, since it stores the match and teams that simulate,
     * sendChasers and readState use. The ball starts at rest at boardCenter, x = -759064, y =
     * 219728.
     */
    public final void setup(MatchScreen match, Team first, Team second) {
        this.match = match;
        this.teams[0] = first;
        this.teams[1] = second;
        this.carrier = null;
        this.thrower = null;
        this.state = 2;
        this.owner = null;
        this.lastPasser = null;
        this.lastHolder = null;
        this.notifyFlag = false;
        this.throughHoop = false;
        this.touchedRimOrBoard = false;
        // shotDecided starts true, so the goal test in simulate stays off until shootAt or dunk
        // clears it.
        this.shotDecided = true;
        this.holdTimer = 0;
        this.looseTime = 0;
        this.rimHitTime = 0;
        
        for (int i = 0; i < GROUP_SIZE - 1; i++) {
            this.sideEnabled[i] = true;
            this.candidates[i] = null;
            this.pendingSideEnabled[i] = true;
            this.pendingCandidates[i] = null;
        }
        
        this.boardCenter.x = -COURT_HALF_LENGTH + 79901;
        this.boardCenter.y = 219728;
        this.boardCenter.z = 0;
        this.position.x = this.boardCenter.x;
        this.position.y = this.boardCenter.y;
        this.position.z = this.boardCenter.z;
        this.velocity.x = 0;
        this.velocity.y = 0;
        this.velocity.z = 0;
        
        // Each backboard face has an extent, an offset from boardCenter and a unit normal (65536).
        // The board is 3278 thick in X, 79901 tall and 119852 wide. Faces 0 and 1 are its two X
        // faces, 2 and 3 the top and bottom at about half the height, and 4 and 5 the sides at
        // about half the width.
        this.faceSizes[0].set(0, 79901, 119852);
        this.faceOffsets[0].set(0, 0, 0);
        this.faceNormals[0].set(-65536, 0, 0);
        this.faceSizes[1].set(0, 79901, 119852);
        this.faceOffsets[1].set(3278, 0, 0);
        this.faceNormals[1].set(65536, 0, 0);
        this.faceSizes[2].set(3278, 0, 119852);
        this.faceOffsets[2].set(1639, 39950, 0);
        this.faceNormals[2].set(0, 65536, 0);
        this.faceSizes[3].set(3278, 0, 119852);
        this.faceOffsets[3].set(1639, -39951, 0);
        this.faceNormals[3].set(0, -65536, 0);
        this.faceSizes[4].set(3278, 79901, 0);
        this.faceOffsets[4].set(1639, 0, -59926);
        this.faceNormals[4].set(0, 0, -65536);
        this.faceSizes[5].set(3278, 79901, 0);
        this.faceOffsets[5].set(1639, 0, 59926);
        this.faceNormals[5].set(0, 0, 65536);
    }

    public final void setSides(boolean side0Open, boolean side1Open, CourtPlayer side0Candidate, CourtPlayer side1Candidate) {
        this.sideEnabled[0] = side0Open;
        this.sideEnabled[1] = side1Open;
        this.candidates[0] = side0Candidate;
        this.candidates[1] = side1Candidate;
    }

    /**
     * duration is in milliseconds, since step counts holdTimer down by the elapsed milliseconds.
     * Both sides close at once and stay closed until the timer runs out.
     */
    public final void startHold(int duration, boolean side0Open, boolean side1Open, CourtPlayer side0Candidate, CourtPlayer side1Candidate) {
        // A request shorter than the hold already running is dropped whole, pending sides
        // included. An equal or longer one restarts the timer.
        if (this.holdTimer > duration) {
            return;
        }
        this.holdTimer = duration;
        this.setSides(false, false, null, null);
        this.pendingSideEnabled[0] = side0Open;
        this.pendingSideEnabled[1] = side1Open;
        this.pendingCandidates[0] = side0Candidate;
        this.pendingCandidates[1] = side1Candidate;
    }

    /**
     * player.side must be 0 or 1. A closed side still lets its named candidate through.
     */
    public final boolean isSideOpen(CourtPlayer player) {
        int side = player.side;
        return this.sideEnabled[side] || player == this.candidates[side];
    }

    /**
     * The live vector is returned, not a copy, so a caller that writes to it changes the ball or
     * carrier motion.
     */
    public final Vector3i getMovement() {
        return this.carrier == null ? this.velocity : this.carrier.motion;
    }

    public final void resetVelocity() {
        this.velocity.reset();
    }

    public final void step(int time, int delta) throws IOException {
        if (this.holdTimer > 0) {
            // Converts the 16.16 delta to whole milliseconds. For example, delta 65536 subtracts
            // 1000 from the timer and 1310 subtracts 19.
            this.holdTimer -= (delta * 1000) >> 16;
            if (this.holdTimer <= 0) {
                // When the hold expires, the pending open flags and candidates saved by startHold
                // become the live side settings. Then the chasers are sent again from the current
                // flight.
                this.setSides(this.pendingSideEnabled[0], this.pendingSideEnabled[1], this.pendingCandidates[0], this.pendingCandidates[1]);
                this.sendChasers(this.velocity, this.position, time);
            }
        }
        
        if (this.carrier != null) {
            this.carrier.holdBall(this, this.position, time, delta);
        } else {
            // A loose ball is integrated in sub-steps of at most stepSize. Away from both rims,
            // the steps shrink from 1310 to 327 and the time window from 20 to 5.
            int stepSize = 1310;
            int timeWindow = 20;
            int dx = GOAL_X - Math.abs(this.position.x);
            // dx is the distance along X from the nearer rim, at GOAL_X. The squared distance in
            // 16.16 is compared with 389663, so a ball near either rim uses the coarse steps.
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
            // simulate can give the ball a carrier through takeBall and takePossession. A player
            // who catches it during the sub-steps holds it in the same step.
            if (this.carrier != null) {
                this.carrier.holdBall(this, this.position, time, delta);
            }
        }
    }

    /**
     * One sub-step covers flight and gravity, a floor, rim or board response, the goal or miss
     * test, then bounds and catches. The goal test reads the pos and vel left by tryBounce, and
     * catches read this.position after the write-back, so the order matters.
     */
    public final void simulate(int time, int delta) throws IOException {
        physics: {
            // States 0 to 4 run the flight integration. Any other state, for example the -1 set by
            // takePossession, skips straight to the bounds and challenger checks.
            switch (this.state) {
                case 0:
                case 2:
                case 3:
                case 4:
                    break;
                case 1:
                    // State 1 drops thrower once passDuration has passed since passStart, so the
                    // passer may become a challenger again. If no player carries the ball, the
                    // chasers are sent again.
                    if (time - this.passStart >= this.passDuration) {
                        this.thrower = null;
                        if (this.carrier == null) {
                            this.sendChasers(this.velocity, this.position, time);
                        }
                    }
                    break;
                default:
                    // other states skip the flight update
                    break physics;
            }
            // The position is advanced with the velocity from before gravity is applied, which is
            // explicit Euler ordering. Gravity of -642252 per unit time is then added to the
            // velocity.
            this.position.addScaled(this.velocity, delta);
            // For example, a sub-step of 1310 lowers velocity.y by 12838, about 0.196.
            int gravity = Utility.fixedMul(-642252, delta);
            this.velocity.y += gravity;
            // The bounce and goal tests work on these copies. They are written back to position
            // and velocity only after the goal test.
            Vector3i vel = new Vector3i(this.velocity);
            Vector3i pos = new Vector3i(this.position);
            // The left call (floor, +x rim) runs first, and the other is tried only if it misses.
            // Because of the short-circuit, at most one floor, rim or board response per sub-step.
            boolean bounced = this.tryBounce(pos, vel, true, time)
                    || this.tryBounce(pos, vel, false, time);
            if (bounced) {
                // After a bounce, owner is cleared only while the ball is outside the court
                // bounds and either ballSide is set or the ball is in state 1 (a pass).
                if (this.owner != null && (this.match.ballSide != -1 || this.state == 1) && this.isOffBounds()) {
                    this.owner = null;
                }
            }
            if (!this.shotDecided) {
                // The hoop centre sits at GOAL_RIGHT or GOAL_LEFT on the same X side as pos, at
                // height 199753. diff keeps only the horizontal offset to it.
                Vector3i hoopCenter = new Vector3i(pos.x > 0 ? GOAL_RIGHT : GOAL_LEFT, 199753, 0);
                Vector3i diff;
                (diff = new Vector3i()).setDifference(pos, hoopCenter);
                diff.y = 0;
                // A descending ball below the rim height, less BALL_RADIUS, has passed the rim
                // plane. shotDecided is set so that this check runs once per flight.
                if (vel.y < 0 && pos.y < 199753 - BALL_RADIUS) {
                    this.shotDecided = true;
                    // A goal needs a squared distance to the hoop centre below 3424 (the rim radius
                    // squared) with throughHoop set. In game mode 2, any downward crossing counts.
                    if (diff.squaredLength() < 3424 && this.throughHoop || this.match.getGameMode() == 2) {
                        vel.scaleBy(49152);
                        vel.x = Utility.clamp(vel.x, -32768, 32768);
                        // The min and max passed here are -32768 and -262144, in that order. The
                        // clamp bounds are inverted relative to the x and z lines.
                        vel.y = Utility.clamp(vel.y, -32768, -262144);
                        vel.z = Utility.clamp(vel.z, -32768, 32768);
                        this.match.onGoal(this, this.thrower, this.shotType, time);
                        this.state = 2;
                    } else if (this.state != 4) {
                        this.state = 4;
                        this.sendChasers(vel, pos, time);
                    }
                    this.thrower = null;
                } else if (this.touchedRimOrBoard && Utility.dot3(vel, diff) >= 0) {
                    boolean missed = true;
                    // 3424 is 14981 squared in 16.16, and 14981 is the ring radius 15502 less the
                    // tube radius 521, so this tests the inside of the rim.
                    if (diff.squaredLength() < 3424) {
                        // velFactor is vel.y scaled by 6687, about 0.102. Projecting the height
                        // with it gives curHeight, the apex of the arc under the -642252 gravity.
                        int velFactor = Utility.fixedMul(vel.y, 6687);
                        int curHeight = pos.y
                                + (Utility.fixedMul(vel.y, velFactor) + Utility.fixedMul(-321126, Utility.fixedMul(velFactor, velFactor)));
                        int discriminant = Utility.fixedMul((hoopCenter.y - curHeight) << 1, -6687);
                        // A positive discriminant means the apex is above the rim plane. The fall
                        // time back to that plane is then projected horizontally, and a squared
                        // distance below 3424 from the centre counts as a possible score. A
                        // non-positive discriminant means the rim is not reached from below and is
                        // not treated as a miss.
                        if (discriminant > 0) {
                            int root = Utility.fixedSqrt(discriminant);
                            if (root + velFactor >= 0) {
                                // velFactor + root is the time up to the apex plus the fall back
                                // to rim height. projected is therefore the horizontal offset from
                                // the hoop centre when the ball next reaches rim height.
                                Vector3i projected;
                                (projected = new Vector3i(vel)).scaleBy(velFactor + root);
                                projected.add(diff);
                                projected.y = 0;
                                if (projected.squaredLength() < 3424) {
                                    missed = false;
                                }
                            }
                        } else {
                            missed = false;
                        }
                    }
                    if (missed) {
                        this.state = 4;
                        this.sendChasers(vel, pos, time);
                    }
                }
            }
            this.position.copyFrom(pos);
            // Above height 393216, a ball in any state except 0 has its vertical speed forced to
            // -32768. This caps the arc so that it always comes down.
            if (this.state != 0 && pos.y >= 393216) {
                vel.y = -32768;
            }
            this.velocity.copyFrom(vel);
        }
        if (this.carrier == null) {
            // When off the court, only the axis that is leaving the bounds is stopped. The ball is
            // pulled back EDGE_MARGIN inside that edge, so isOffBounds turns false next step.
            if (this.isOffBounds()) {
                if (this.velocity.x <= 0 && this.position.x < -COURT_HALF_LENGTH) {
                    this.velocity.x = 0;
                    this.position.x = -COURT_HALF_LENGTH + EDGE_MARGIN;
                } else if (this.velocity.x >= 0 && this.position.x > COURT_HALF_LENGTH) {
                    this.velocity.x = 0;
                    this.position.x = COURT_HALF_LENGTH - EDGE_MARGIN;
                }
                if (this.velocity.z <= 0 && this.position.z < -COURT_HALF_WIDTH) {
                    this.velocity.z = 0;
                    this.position.z = -COURT_HALF_WIDTH + EDGE_MARGIN;
                } else if (this.velocity.z >= 0 && this.position.z > COURT_HALF_WIDTH) {
                    this.velocity.z = 0;
                    this.position.z = COURT_HALF_WIDTH - EDGE_MARGIN;
                }
            }
            // For 500 ms after setLoose, state 3 ignores challengers, so the ball cannot be
            // caught again at once.
            if (this.state == 3 && time - this.looseTime < 500) {
                return;
            }
            // A catch or a block breaks only the slot loop, so the other side is still scanned in
            // the same sub-step.
            for (int side = 0; side < GROUP_SIZE - 1; side++) {
                if (this.sideEnabled[side]) {
                    for (int slot = 0; slot < GROUP_SIZE; slot++) {
                        CourtPlayer challenger;
                        // The player who threw the ball, thrower, cannot catch its own
                        // throw.
                        if ((challenger = this.teams[side].getSlot(slot)) != this.thrower) {
                            boolean caught = false;
                            // owner is on the other side here, so the ball can be blocked on a
                            // shot, intercepted on a pass, or grabbed while loose.
                            if (this.owner != null && this.owner.side != side) {
                                // In state 0 (a shot), an opposing player in mode 7 may block it.
                                // A granted tryBlock calls block and stops scanning
                                // that side.
                                if (this.state == 0 && challenger.mode == 7) {
                                    if (challenger.tryBlock(this, time)) {
                                        this.block(challenger, challenger.facing, time);
                                        break;
                                    }
                                } else if (this.state == 1) {
                                    if (this.match.getGameMode() != 2) {
                                        // Game mode 2 never allows an interception.
                                        if (caught = challenger.tryIntercept(this.position, this.velocity, this.lastPasser, time)) {
                                            this.match.showMessage(3, time);
                                        }
                                    }
                                } else if (this.isLoose() && challenger.canReach(this.position, challenger.profile.scaleB, BALL_RADIUS, time)) {
                                    caught = true;
                                }
                            } else if (this.state == 1 && challenger.canReach(this.position, challenger.profile.scaleB, NEAR_TOLERANCE, time)) {
                                // On a pass by its own side, only receiver may catch, and with the
                                // wider NEAR_TOLERANCE of 15980 instead of BALL_RADIUS.
                                if (challenger == this.receiver) {
                                    caught = true;
                                }
                            } else if (this.state != 0 || this.owner.side != side) {
                                if (challenger.canReach(this.position, challenger.profile.scaleB, BALL_RADIUS, time)) {
                                    caught = true;
                                } else if (this.receiver != null && challenger == this.receiver) {
                                    Vector3i direction;
                                    (direction = new Vector3i()).copyFrom(challenger.position);
                                    direction.subtract(this.position);
                                    direction.normalize();
                                    // If the ball is moving away from the receiver (it has gone
                                    // past), the ball is given to the receiver outright and
                                    // receiver is cleared.
                                    if (Utility.dot3(direction, this.velocity) < 0) {
                                        if (this.receiver != null) {
                                            this.takePossession(this.receiver, true, time, delta);
                                        }
                                        this.receiver = null;
                                    }
                                }
                            }
                            if (caught) {
                                this.thrower = null;
                                challenger.takeBall(this, time, delta);
                                if (this.state == 1) {
                                }
                                break;
                            }
                        }
                    }
                } else if (this.candidates[side] != null && this.candidates[side] != this.thrower
                        && this.candidates[side].canReach(this.position, this.candidates[side].profile.scaleB, BALL_RADIUS, time)) {
                    // With a side closed, only that side's candidate may take the ball, never
                    // thrower, and only within BALL_RADIUS.
                    this.thrower = null;
                    this.candidates[side].takeBall(this, time, delta);
                }
            }
        }
    }

    /**
     * Returns true after a floor, rim or backboard response, changing pos and vel in place. With
     * left true, it tests the floor, the hoop at GOAL_RIGHT and the board at +X. With left false,
     * it tests the hoop at GOAL_LEFT and the board at -X, since the floor check needs left.
     */
    public final boolean tryBounce(Vector3i pos, Vector3i vel, boolean left, int time) throws IOException {
        // This is the floor bounce. The ball is backed along its reversed direction until it is
        // above BALL_RADIUS, capped at 5 iterations, after which y is forced just above. The
        // vertical restitution is about 0.74, and x and z are damped to about 0.76.
        if (left && pos.y <= BALL_RADIUS) {
            Vector3i dir;
            (dir = new Vector3i(vel)).x <<= 2;
            dir.y <<= 2;
            dir.z <<= 2;
            dir.normalize();
            int dist = BALL_RADIUS - pos.y;
            int iterations = 5;
            do {
                pos.addScaled(dir, -dist);
                if (--iterations == 0) {
                    pos.y = BALL_RADIUS + 1;
                }
            } while (pos.y <= BALL_RADIUS);
            pushOut(vel, new Vector3i(0, 65536, 0), 48496);
            vel.x = Utility.fixedMul(vel.x, 50000);
            vel.z = Utility.fixedMul(vel.z, 50000);
            return true;
        }
        // Only positions past this X, mirrored for the right side, can touch a rim or the backboard
        // faces. Other positions return false immediately.
        int sideX = COURT_HALF_LENGTH - 79901 - 29963 - 15980;
        if (left) {
            if (pos.x < sideX) {
                return false;
            }
        } else if (pos.x > -sideX) {
            return false;
        }
        // The rim check runs only when the ball is within BALL_RADIUS of the rim height.
        if (Math.abs(pos.y - 199753) <= BALL_RADIUS) {
            Vector3i hoopCenter = new Vector3i(left ? GOAL_RIGHT : GOAL_LEFT, 199753, 0);
            Vector3i diff = new Vector3i();
            int dist = 0;
            diff.setDifference(pos, hoopCenter);
            diff.y = 0;
            if (diff.x != 0 || diff.z != 0) {
                // The rim is modelled as a ring of radius 15502 around hoopCenter, with a tube of
                // radius 521. A gap below 974 from the nearest tube point counts as contact.
                dist = diff.normalize();
                Vector3i ringPoint;
                (ringPoint = new Vector3i()).setScaled(diff, 15502);
                ringPoint.add(hoopCenter);
                Vector3i rimNormal;
                (rimNormal = new Vector3i()).setDifference(pos, ringPoint);
                rimNormal.normalize();
                Vector3i rimPoint;
                (rimPoint = new Vector3i()).setScaled(rimNormal, 521);
                rimPoint.add(ringPoint);
                Vector3i gap;
                (gap = new Vector3i()).setDifference(pos, rimPoint);
                // 974 is BALL_RADIUS squared in 16.16 (7990 × 7990 / 65536), so contact means the
                // gap to the tube is under one ball radius.
                if (gap.squaredLength() < 974) {
                    // The ball bounces only when moving into the rim, which prevents repeated
                    // reflection while it is still inside the tube.
                    if (Utility.dot3(vel, rimNormal) < 0) {
                        pushOut(vel, rimNormal, 16384);
                        // The clock resets only when lastHolder's side matches this hoop, side 0
                        // with left and side 1 without, and only while thrower is set.
                        if (this.thrower != null && (this.lastHolder.side == 0 && left || this.lastHolder.side == 1 && !left)) {
                            this.match.resetClock(false);
                        }
                        this.touchedRimOrBoard = true;
                    }
                }
            }
            // throughHoop marks a ball that is descending within BALL_RADIUS of the hoop centre.
            // simulate reads it to count a goal.
            if (dist < BALL_RADIUS && pos.y < 199753 && vel.y < 0) {
                this.throughHoop = true;
            }
            if (this.touchedRimOrBoard) {
                // 524288 is a squared speed of 8.0, a speed of about 2.83. rimHitTime records such
                // a contact at most once per 1000 ms.
                if (vel.squaredLength() >= 524288 && this.rimHitTime + 1000 < time) {
                    if (vel.y > 0 || pos.y < 199753) {
                        this.rimHitTime = time;
                    }
                }
                // Once touchedRimOrBoard is set, every later call in this height band returns
                // here, even without new contact, and the board faces are not tested.
                this.match.setBallSide(-1);
                return true;
            }
        }
        Vector3i travelDir;
        (travelDir = new Vector3i(vel)).x <<= 2;
        travelDir.y <<= 2;
        travelDir.z <<= 2;
        travelDir.normalize();
        // The six backboard faces are thin boxes positioned from boardCenter plus faceOffsets, with
        // a zero extent on one axis and a normal on that axis. The left side mirrors X for both the
        // centres and the normals.
        for (int face = 0; face < FACE_COUNT; face++) {
            Vector3i faceCenter;
            (faceCenter = new Vector3i()).copyFrom(this.boardCenter);
            faceCenter.add(this.faceOffsets[face]);
            if (left) {
                faceCenter.x = -faceCenter.x;
            }
            boolean allMatch = true;
            for (int axis = 0; axis < GROUP_SIZE; axis++) {
                if (this.faceSizes[face].getComponent(axis) != 0) {
                    int half = this.faceSizes[face].getComponent(axis) >> 1;
                    // A zero extent on an axis means unbounded on that axis. The other axes are
                    // tested with BALL_RADIUS padding.
                    if (pos.getComponent(axis) < faceCenter.getComponent(axis) - half - BALL_RADIUS
                            || pos.getComponent(axis) > faceCenter.getComponent(axis) + half + BALL_RADIUS) {
                        allMatch = false;
                        break;
                    }
                }
            }
            if (allMatch) {
                Vector3i normal;
                (normal = new Vector3i()).copyFrom(this.faceNormals[face]);
                if (left) {
                    normal.x = -normal.x;
                }
                // signed is the distance from pos to the face plane along the normal, negative
                // behind it.
                int offset = -Utility.dot3(normal, faceCenter);
                int signed;
                if (Math.abs(signed = (Utility.dot3(pos, normal) + offset)) <= BALL_RADIUS) {
                    int dot;
                    // When the motion is clearly along the normal, with |dot| above 512, the ball
                    // is backed out along its path in 128 steps. Otherwise it is pushed out along
                    // the normal, and a ball already leaving, with dot above 512, is skipped.
                    if (Math.abs(dot = Utility.dot3(travelDir, normal)) > 512) {
                        boolean stillInside;
                        do {
                            // Each backing step is 128, about 0.002 units, along the path.
                            pos.addScaled(travelDir, -128);
                            stillInside = true;
                            for (int axis2 = 0; axis2 < GROUP_SIZE; axis2++) {
                                if (this.faceSizes[face].getComponent(axis2) != 0) {
                                    int half2 = this.faceSizes[face].getComponent(axis2) >> 1;
                                    if (pos.getComponent(axis2) < faceCenter.getComponent(axis2) - half2
                                            || pos.getComponent(axis2) > faceCenter.getComponent(axis2) + half2) {
                                        stillInside = false;
                                        break;
                                    }
                                }
                            }
                        } while (stillInside && Math.abs(Utility.dot3(pos, normal) + offset) <= BALL_RADIUS);
                    } else {
                        if (dot > 512) {
                            continue;
                        }
                        pos.addScaled(normal, BALL_RADIUS - signed);
                    }
                    // A board face sends the normal speed back at half. Only an undecided shot
                    // becomes state 4 here.
                    pushOut(vel, normal, 32768);
                    if (!this.shotDecided) {
                        this.state = 4;
                        this.sendChasers(vel, pos, time);
                    }
                    this.touchedRimOrBoard = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * normal must be unit length (65536). Only the part of vel along normal changes. The sign of
     * dot is not checked, so callers test the direction first where it matters. For example, dot
     * -65536 with strength 32768 adds 98304 along normal and leaves +32768.
     */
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

    public final void sendChasersNow(int time) throws IOException {
        this.sendChasers(this.velocity, this.position, time);
    }

    /**
     * Returns true when the ball changes hands or is knocked loose. It returns false when the
     * attempt is refused or the roll fails. In game mode 2 the facing check and both rolls are
     * skipped, so any allowed attempt is a clean steal.
     */
    public final boolean trySteal(CourtPlayer carrier, CourtPlayer defender, int time, int delta) throws IOException {
        if (this.carrier == null) {
            return false;
        }
        // The ball can never be stolen from a carrier in modes 4, 6, 8 and 14.
        switch (carrier.mode) {
            case 4:
            case 6:
            case 8:
            case 14:
                return false;
        }
        int defSide;
        if ((defSide = defender.side) == carrier.side) {
            return false;
        }
        if (!this.sideEnabled[defSide]) {
            return false;
        }
        if (!defender.facesWithinReach(this.position) && this.match.getGameMode() != 2) {
            return false;
        }
        if (this.match.getGameMode() != 2) {
            // The percent chance rises with the defender's stealing and falls with the carrier's
            // ball handling. Mode 15 adds 10, and approaching head-on (heading < 0) adds 5.
            int chance = 10 + defender.profile.stealing / 10 - carrier.profile.ballHandling / 10;
            if (carrier.mode == 15) {
                chance += 10;
            }
            Vector2i relPos = Utility.takeVec2();
            Vector2i relVel = Utility.takeVec2();
            Vector2i carrierPos = Utility.takeVec2();
            Vector2i defPos = Utility.takeVec2();
            defPos.x = defender.position.x;
            defPos.y = defender.position.z;
            carrierPos.x = carrier.position.x;
            carrierPos.y = carrier.position.z;
            relPos.setDifference(defPos, carrierPos);
            relVel.x = carrier.facing.x;
            relVel.y = carrier.facing.z;
            int heading = Utility.dot2(relPos, relVel);
            // The pooled vectors must all be returned before any early return, or the pool leaks.
            Utility.returnVec2(relPos);
            Utility.returnVec2(relVel);
            Utility.returnVec2(carrierPos);
            Utility.returnVec2(defPos);
            if (heading < 0) {
                chance += 5;
            }
            if (chance < 0) {
                return false;
            }
            if (carrier.side == this.match.playerSide) {
                chance >>= 1;
            }
            if (Utility.randomInt(100) > chance) {
                return false;
            }
        }
        // There is a 75% clean steal, which always happens in game mode 2. Otherwise the ball
        // is knocked away from the defender with horizontal speed 131072 and an upward 32768.
        if (Utility.randomInt(100) < 75 || this.match.getGameMode() == 2) {
            release(carrier, time);
            this.lastHolder = carrier;
            defender.takeBall(this, time, delta);
            this.match.countSteal(defender);
            this.match.showMessage(3, time);
            if (defender.side == this.match.playerSide) {
                this.match.startPassCooldown();
            }
            // The losing carrier is frozen for 500 whether the steal is clean or the ball is
            // knocked away.
            carrier.freeze(time, 500);
            return true;
        }
        Vector3i bounce;
        (bounce = new Vector3i()).setDifference(this.position, defender.position);
        bounce.normalize();
        bounce.scaleBy(131072);
        bounce.y = 32768;
        this.setLoose(this.carrier, defender, bounce, time, delta);
        this.sendChasers(bounce, this.position, time);
        carrier.freeze(time, 500);
        return true;
    }

    /**
     * Any holder other than the current carrier is ignored. Because thrower is cleared here,
     * callers set thrower after this call.
     */
    public final void release(CourtPlayer holder, int time) throws IOException {
        if (this.carrier != holder) {
            return;
        }
        this.carrier.onPossessionChange(time);
        this.carrier = null;
        this.notifyFlag = false;
        this.thrower = null;
        this.state = 2;
    }

    public final void takePossession(CourtPlayer player, boolean notify, int time, int delta) throws IOException {
        if (this.carrier != null) {
            return;
        }
        // The clock is reset with true only when the side has changed since the last holder. The
        // same team regaining the ball does not reset it.
        if (this.lastHolder != null && this.lastHolder.side != player.side) {
            this.match.resetClock(true);
        }
        this.lastHolder = null;
        this.carrier = player;
        // State -1 marks the ball as held. simulate skips flight for it.
        this.state = -1;
        this.owner = this.carrier;
        this.shotDecided = true;
        this.carrier.onPossessionChange(time);
        this.carrier.holdBall(this, this.position, time, delta);
        this.notifyFlag = notify;
        this.possessionTime = time;
        if (notify) {
            this.match.onPossession(this, player, time);
        }
        this.receiver = null;
        this.match.showNameTag(player);
    }

    /**
     * holder must be the carrier or, when nobody carries the ball, lastHolder. With no carrier, a
     * null holder also passes. State 3 and looseTime start the 500 ms window in which simulate
     * ignores challengers.
     */
    public final void setLoose(CourtPlayer holder, CourtPlayer newOwner, Vector3i newVelocity, int time, int unused) throws IOException {
        if (holder != this.carrier && (holder != this.lastHolder || this.carrier != null)) {
            return;
        }
        this.lastHolder = holder;
        this.owner = newOwner;
        this.thrower = null;
        if (holder != null) {
            this.release(holder, time);
        }
        this.state = 3;
        this.looseTime = time;
        this.velocity.copyFrom(newVelocity);
        this.sendChasers(this.velocity, this.position, time);
    }

    /**
     * catchPoint.y is taken relative to the ball's height. passDuration uses catchTime, so a
     * catchTime of 0 or less gives a passDuration of 0 or less.
     */
    public final void startPass(CourtPlayer receiver, Vector3i catchPoint, int catchTime, int time, int unused) throws IOException {
        CourtPlayer passer = this.carrier;
        this.receiver = receiver;
        this.release(passer, time);
        this.setSides(true, true, null, null);
        this.thrower = passer;
        this.lastPasser = passer;
        this.passStart = time;
        // Converts the 16.16 catchTime to milliseconds for the state-1 delay.
        this.passDuration = catchTime * 1000 >> 16;
        this.lastHolder = passer;
        this.owner = passer;
        Vector3i offset = new Vector3i();
        Vector3i aimPoint;
        (aimPoint = new Vector3i()).copyFrom(catchPoint);
        aimPoint.y += this.position.y;
        offset.setDifference(aimPoint, this.position);
        int rise = offset.y;
        offset.y = 0;
        // length() is used here as the horizontal distance, since offset.y was zeroed. A long
        // distance of 10.0 or more uses 1.25x speed and may trigger a blocker reaction.
        int distance = offset.length();
        // Speed 786432 is 12.0, or 18.0 for a receiver in mode 8, and 1.25 times that from 655360
        // (10.0) on, giving 15.0 or 22.5. With no catchTime, a distance of 10.0 at 15.0 gives a
        // flight time of about 0.667.
        int speed = 786432;
        int flightTime = catchTime;
        if (receiver.mode == 8) {
            speed += speed >> 1;
        }
        // lift 131072 is 2.0, so the first vertical term is g·t/2. For t = 1.0, velocity.y is
        // about 4.9 plus rise.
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
        // Each guarding opponent gets a 1 in 4 chance in slot order, and the first success
        // returns, so at most one defender reacts.
        if (distance >= 655360) {
            Team opponents = this.match.getOpponents(receiver);
            for (int slot = 0; slot < GROUP_SIZE; slot++) {
                CourtPlayer defender;
                if ((defender = opponents.getSlot(slot)) != null && defender.ai.isGuarding(receiver) && Utility.randomInt(4) == 0) {
                    defender.ai.enterDefenseMode(7, time, null);
                    return;
                }
            }
        }
    }

    /**
     * accuracy 65536 is perfect. The thresholds 13107, 32768 and 52429 are 0.2, 0.5 and 0.8 of
     * inaccuracy. For example, inaccuracy 0.3 places the aim 6656 plus a random value below 8192
     * from the hoop centre. The worst band starts at 14981, the inner rim radius behind the 3424
     * goal test.
     */
    public final void shoot(int speed, int accuracy, int standby, int shotType, int time, int delta) throws IOException {
        this.lastHolder = this.carrier;
        Vector3i aim;
        (aim = new Vector3i()).x = this.carrier.attacksRight ? GOAL_RIGHT : GOAL_LEFT;
        aim.y = 199753;
        aim.z = 0;
        int spread;
        int minRadius;
        int inaccuracy;
        // Lower accuracy widens the landing ring. The offset is minRadius plus a random value
        // below spread, and a perfect accuracy or game mode 2 gives an exact landing.
        if ((inaccuracy = 65536 - accuracy) <= 0) {
            spread = 1;
            minRadius = 0;
        } else if (inaccuracy <= 13107) {
            spread = 8192;
            minRadius = 4352;
        } else if (inaccuracy <= 32768) {
            spread = 8192;
            minRadius = 6656;
        } else if (inaccuracy <= 52429) {
            spread = 8192;
            minRadius = 9216;
        } else {
            spread = 8192;
            minRadius = 14981;
        }
        if (this.match.getGameMode() == 2) {
            spread = 1;
            minRadius = 0;
        }
        int magnitude = Utility.randomInt(spread) + minRadius;
        int angle;
        // The angle is drawn from 0 to 411775, about 2π in 16.16 terms, so the offset lies
        // anywhere around the rim.
        int dx = Utility.fixedMul(Utility.fixedSin(angle = Utility.randomInt(411775)), magnitude);
        int dz = Utility.fixedMul(Utility.fixedCos(angle), magnitude);
        aim.x += dx;
        aim.z += dz;
        this.shootAt(aim, speed, standby, shotType, time, delta);
        this.match.getTeamAt(1 - this.match.ballSide).clearRoute();
    }

    public final void shootAt(Vector3i aim, int speed, int standby, int shotType, int time, int delta) throws IOException {
        // carrier must be set. thrower and owner are set after release, which clears thrower. The
        // ball is placed LATERAL_KICK ahead along the shooter's X facing and HEIGHT_BIAS above
        // shooter.height.
        CourtPlayer shooter = this.carrier;
        // launchTime is set to the shot time here, and dunk stores its time in the
        // same field.
        this.launchTime = time;
        this.shotType = shotType;
        this.release(shooter, time);
        Vector3i shooterPos = shooter.position;
        this.position.x = shooterPos.x;
        if (shooter.facing.x > 0) {
            this.position.x += LATERAL_KICK;
        } else {
            this.position.x -= LATERAL_KICK;
        }
        this.position.y = shooter.height + HEIGHT_BIAS;
        this.position.z = shooterPos.z;
        this.thrower = shooter;
        this.owner = shooter;
        this.shotDecided = false;
        this.touchedRimOrBoard = false;
        this.throughHoop = false;
        MatchScreen.settle(shooter);
        Vector3i offset;
        (offset = new Vector3i()).setDifference(aim, this.position);
        // offset.y is not zeroed here, so this length includes the height gap to aim.
        int horizontalDist = offset.length();
        // The horizontal distance is floored at 3.0, so the time of flight never approaches zero.
        if (horizontalDist < 196608) {
            horizontalDist = 196608;
        }
        int timeToLand;
        if (speed == 0) {
            int xzDist = Utility.fixedSqrt(Utility.fixedMul(offset.x, offset.x) + Utility.fixedMul(offset.z, offset.z));
            int apexY = apexHeight(xzDist);
            int rise = apexY - this.position.y;
            // 1284504 is twice the gravity 642252 and 6687 is about its reciprocal, so the first
            // term of timeToLand is the climb time to apexY.
            int hNum = Utility.fixedMul(rise, 1284504);
            int fall = -(aim.y - apexY);
            timeToLand = Utility.fixedMul(Utility.fixedSqrt(hNum), 6687) + Utility.fixedSqrt(Utility.fixedMul(fall, 3343));
        } else {
            timeToLand = Utility.fixedDiv(horizontalDist, speed);
        }
        int timeSquared = Utility.fixedMul(timeToLand, timeToLand);
        int invTime = Utility.fixedReciprocal(timeToLand);
        boolean missShot = false;
        if (shotType == 0) {
            if (Utility.randomInt(4) == 0) {
                missShot = true;
            }
        } else if (shotType == 5 && Utility.randomInt(4) != 0) {
            missShot = true;
        }
        // invTime is already fixed, so a miss keeps the flight time and only pushes the landing
        // point outward by the drift.
        if (missShot) {
            // A missed shot shifts the aim outward along X by 3 × MISS_OFFSET. Shot type 0
            // misses 1 in 4 times, and type 5 misses 3 in 4 times.
            int drift = MISS_OFFSET + Utility.fixedDiv(MISS_OFFSET, 32768);
            if (aim.x > 0) {
                offset.x += drift;
            } else {
                offset.x -= drift;
            }
        }
        this.velocity.x = Utility.fixedMul(offset.x, invTime);
        // The vertical launch speed adds half gravity times t² so that the arc reaches offset.y at
        // timeToLand.
        this.velocity.y = Utility.fixedMul(offset.y + Utility.fixedMul(321126, timeSquared), invTime);
        this.velocity.z = Utility.fixedMul(offset.z, invTime);
        // State 0 with shotDecided false arms the goal test in simulate and the board-hit switch
        // to state 4 in tryBounce.
        this.state = 0;
    }

    /**
     * The caller in simulate passes the blocker's facing. Its X and Z end up scaled by about 3.46
     * (0.87 × 4), and Y ends at -2.0 (-131072).
     */
    public final void block(CourtPlayer blocker, Vector3i blockerVelocity, int time) throws IOException {
        this.thrower = null;
        this.state = 2;
        this.shotDecided = true;
        Vector3i bounce;
        (bounce = Utility.takeVec3()).copyFrom(blockerVelocity);
        bounce.scaleBy(56756);
        bounce.y = -32768;
        // The velocity is reversed at about 0.87 with a downward -0.5 y, then scaled by 4.
        bounce.scaleBy(262144);
        this.velocity.copyFrom(bounce);
        Utility.returnVec3(bounce);
        this.owner = blocker;
        // State 2 is replaced by 4 before sendChasers. shotDecided true keeps the goal test off
        // for this flight.
        this.state = 4;
        this.sendChasers(this.velocity, this.position, time);
        this.match.onBlock(blocker);
        this.match.showMessage(2, time);
    }

    /**
     * The goal is scored at once through onGoal. state is 0 only during that call and 2 after it,
     * and the ball is left just under the rim moving down at -2.0.
     */
    public final void dunk(int time, int delta) throws IOException {
        CourtPlayer dunker = this.carrier;
        this.launchTime = time;
        this.shotType = 4;
        // The dunker lets go of the ball, so carrier is null from here on.
        this.release(dunker, time);
        this.thrower = dunker;
        this.shotDecided = false;
        this.touchedRimOrBoard = false;
        this.throughHoop = false;
        MatchScreen.settle(dunker);
        Vector3i rim;
        (rim = new Vector3i()).x = dunker.attacksRight ? GOAL_RIGHT : GOAL_LEFT;
        rim.y = 199753;
        rim.z = 0;
        this.position.copyFrom(rim);
        this.position.y -= BALL_RADIUS;
        this.velocity.set(0, -131072, 0);
        this.state = 0;
        this.match.onGoal(this, dunker, 4, time);
        this.state = 2;
    }

    /**
     * The ball leaves BALL_RADIUS above the rim, at 2.0 back toward mid-court and 4.0 upward.
     * Unlike dunk, this records lastHolder.
     */
    public final void missDunk(int time, int unused) throws IOException {
        CourtPlayer dunker = this.carrier;
        this.lastHolder = dunker;
        this.release(dunker, time);
        this.thrower = dunker;
        Vector3i rim;
        (rim = new Vector3i()).x = dunker.attacksRight ? GOAL_RIGHT : GOAL_LEFT;
        rim.y = 199753;
        rim.z = 0;
        this.position.copyFrom(rim);
        this.position.y += BALL_RADIUS;
        this.velocity.set(dunker.attacksRight ? -131072 : 131072, 262144, 0);
        this.state = 2;
        this.sendChasers(this.velocity, this.position, time);
        this.match.resetClock(false);
    }

    /**
     * Predicts where vel brings pos to height 0 under gravity 642252, then sends at most one
     * player per side there. All six team slots must hold players. vel and pos may be working
     * copies, as in simulate, rather than this ball's fields.
     */
    public final void sendChasers(Vector3i vel, Vector3i pos, int time) throws IOException {
        Vector3i offset = new Vector3i();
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
        CourtPlayer[] players = new CourtPlayer[6];
        for (int index = 0; index < 6; index++) {
            CourtPlayer player;
            if (index < GROUP_SIZE) {
                player = this.teams[0].getSlot(index);
            } else {
                player = this.teams[1].getSlot(index - GROUP_SIZE);
            }
            offset.setDifference(player.position, landing);
            distances[index] = offset.squaredLength();
            players[index] = player;
        }
        // sort by distance to the landing point, nearest first
        for (int first = 0; first < 5; first++) {
            for (int second = first + 1; second < 6; second++) {
                if (distances[first] > distances[second]) {
                    int swapDistance = distances[first];
                    CourtPlayer swapPlayer = players[first];
                    distances[first] = distances[second];
                    players[first] = players[second];
                    distances[second] = swapDistance;
                    players[second] = swapPlayer;
                }
            }
        }
        boolean leftSent = false;
        boolean rightSent = false;
        // send the nearest eligible player of each side to the landing point
        for (int index = 0; index < 6; index++) {
            CourtPlayer player = players[index];
            int side = player.side;
            int mode = player.mode;
            // The focus player and players in modes 11 to 13 are never sent. At most one player per
            // side runs to the landing point.
            if (player != this.match.focusPlayer && mode != 12 && mode != 11 && mode != 13 && (!leftSent || side != 0) && (!rightSent || side != 1)) {
                player.ai.goForLooseBall(landing, time);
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

    /**
     * A ball past an edge counts only while it is moving outward or is still along that axis. One
     * already moving back in does not count.
     */
    public final boolean isOffBounds() {
        return this.velocity.x <= 0 && this.position.x < -COURT_HALF_LENGTH
                || this.velocity.x >= 0 && this.position.x > COURT_HALF_LENGTH
                || this.velocity.z <= 0 && this.position.z < -COURT_HALF_WIDTH
                || this.velocity.z >= 0 && this.position.z > COURT_HALF_WIDTH;
    }

    /**
     * The bands join end to start: 379529 and 425088 each close one band and open the next. The
     * last band ends at 1572955, GOAL_X plus COURT_HALF_LENGTH. For example, distance 149815, mid
     * second band, gives about 289653. Past 1572955, blend passes 65536 and the height keeps
     * rising beyond 519351.
     */
    public static int apexHeight(int distance) {
        int endHeight;
        int startHeight;
        int startDistance;
        int endDistance;
        // This is a piecewise-linear apex height over the distance, from 259679 up to 519351 at
        // the far baseline.
        if (distance < 99877) {
            endHeight = 259679;
            startHeight = 259679;
            startDistance = 0;
            endDistance = 99877;
        } else if (distance < 199754) {
            startHeight = 259679;
            endHeight = 319628;
            startDistance = 99877;
            endDistance = 199754;
        } else if (distance < 296681) {
            endHeight = 399506 - 19977;
            startHeight = 319628;
            startDistance = 199754;
            endDistance = 296681;
        } else if (distance < 499384) {
            endHeight = 465042 - 39954;
            startHeight = 379529;
            startDistance = 296681;
            endDistance = 499384;
        } else {
            endHeight = 519351;
            startHeight = 425088;
            startDistance = 499384;
            endDistance = GOAL_X + COURT_HALF_LENGTH;
        }
        int blend = Utility.fixedDiv(distance - startDistance, endDistance - startDistance);
        return Utility.fixedMul(endHeight, blend) + Utility.fixedMul(startHeight, 65536 - blend);
    }

    /**
     * Fields are read in exactly the order writeState writes them, and the two header ints are
     * skipped without any check. match must already be set. Fields not read here, such as
     * rimHitTime and the backboard tables, keep their current values.
     */
    public final void readState(DataInputStream in) throws IOException {
        // header: magic number and version
        in.readInt();
        in.readInt();
        this.carrier = this.match.readPlayer(in);
        this.thrower = this.match.readPlayer(in);
        this.candidates[0] = this.match.readPlayer(in);
        this.candidates[1] = this.match.readPlayer(in);
        this.pendingCandidates[0] = this.match.readPlayer(in);
        this.pendingCandidates[1] = this.match.readPlayer(in);
        this.owner = this.match.readPlayer(in);
        this.lastPasser = this.match.readPlayer(in);
        this.lastHolder = this.match.readPlayer(in);
        this.receiver = this.match.readPlayer(in);
        this.position.readFrom(in);
        this.velocity.readFrom(in);
        this.state = in.readInt();
        this.passStart = in.readInt();
        this.passDuration = in.readInt();
        this.launchTime = in.readInt();
        this.possessionTime = in.readInt();
        this.looseTime = in.readInt();
        this.shotType = in.readInt();
        this.holdTimer = in.readInt();
        this.sideEnabled[0] = in.readBoolean();
        this.sideEnabled[1] = in.readBoolean();
        this.pendingSideEnabled[0] = in.readBoolean();
        this.pendingSideEnabled[1] = in.readBoolean();
        this.notifyFlag = in.readBoolean();
        this.shotDecided = in.readBoolean();
        this.touchedRimOrBoard = in.readBoolean();
        this.throughHoop = in.readBoolean();
    }

    public final void writeState(DataOutputStream out) throws IOException {
        out.writeInt(-290844108);
        out.writeInt(12);
        MatchScreen.writePlayer(this.carrier, out);
        MatchScreen.writePlayer(this.thrower, out);
        MatchScreen.writePlayer(this.candidates[0], out);
        MatchScreen.writePlayer(this.candidates[1], out);
        MatchScreen.writePlayer(this.pendingCandidates[0], out);
        MatchScreen.writePlayer(this.pendingCandidates[1], out);
        MatchScreen.writePlayer(this.owner, out);
        MatchScreen.writePlayer(this.lastPasser, out);
        MatchScreen.writePlayer(this.lastHolder, out);
        MatchScreen.writePlayer(this.receiver, out);
        this.position.writeTo(out);
        this.velocity.writeTo(out);
        out.writeInt(this.state);
        out.writeInt(this.passStart);
        out.writeInt(this.passDuration);
        out.writeInt(this.launchTime);
        out.writeInt(this.possessionTime);
        out.writeInt(this.looseTime);
        out.writeInt(this.shotType);
        out.writeInt(this.holdTimer);
        out.writeBoolean(this.sideEnabled[0]);
        out.writeBoolean(this.sideEnabled[1]);
        out.writeBoolean(this.pendingSideEnabled[0]);
        out.writeBoolean(this.pendingSideEnabled[1]);
        out.writeBoolean(this.notifyFlag);
        out.writeBoolean(this.shotDecided);
        out.writeBoolean(this.touchedRimOrBoard);
        out.writeBoolean(this.throughHoop);
    }

    public final boolean isLoose() {
        // States 2, 3 and 4 count as loose. The states -1, 0 and 1 do not.
        return this.state >= 2;
    }

    /**
     * Milliseconds since possessionTime, which only takePossession and readState set.
     */
    public final int elapsedSince(int time) {
        return time - this.possessionTime;
    }
}
