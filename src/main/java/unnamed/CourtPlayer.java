package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One player on court. Lengths are 16.16 fixed point (65536 = 1.0) and times are ms. position
 * stays on the floor with y 0, and height holds the vertical offset. mode drives update, and anim
 * picks the event lists and offset tables.
 */
public class CourtPlayer {

    public MatchScreen match;
    public GameData.RowEntry profile;
    public Ball ball;
    public boolean attacksRight;
    public int side;
    public CourtPlayer passTarget;
    public int slot;
    public int anim;
    public Vector3i position;
    public Vector3i facing;
    public Vector3i facingTarget;
    public Vector3i motion;
    public Vector3i heading;
    public Vector3i animOffset;
    public Vector3i destination;
    public Vector3i glideStart;
    public Vector3i glideEnd;
    public Vector3i basketDir;
    public Vector3i dropVelocity;
    public int animEventTime;
    public int animStart;
    /**
     * Vertical offset above the floor. copyPosition merges it into y.
     */
    public int height;
    public int lastHeight;
    public int dropHeight;
    public int speed;
    public int facingAngle;
    public int jumpSpeed;
    public boolean sprinting;
    public boolean faceRunDirection;
    public int mode;
    public int modeStart;
    public boolean dunkFailed;
    public boolean pendingRelease;
    public CourtPlayer pendingPassTarget;
    public CourtPlayer pendingStealer;
    public CourtPlayer shoveTarget;
    /**
     * Bit 0x20 means move held, and bit 0x1000 is the modifier that turns modes 0 and 2 into 1 and
     * 3.
     */
    public int flags;
    public int freezeDuration;
    public int dunkHeight;
    public int apexHeight;
    public int jumpGravity;
    public int glideDuration;
    public int jumpStart;
    public boolean dropping;
    public boolean hanging;
    public boolean canDribble;
    public boolean hasDribbled;
    public boolean rising;
    public boolean dirtyPos;
    public boolean dirtyDirection;
    public int basketDistance;
    public int cachedDirection;
    public boolean controlEngaged;
    public boolean dropRequested;
    public boolean beyondArc;
    /**
     * canReach refuses for 500 ms after this time. tryBlock sets it in the future to stretch that
     * wait.
     */
    public int lastBallTouch;
    public int forwardTimer;
    /**
     * Overwritten by every chooseShotMode call.
     */
    private Vector3i scratchVec = new Vector3i();
    public PlayerAi ai;
    public int mult;
    private static int TICKS_PER_STEP;
    private static int STEP_SHIFT;
    private static int COURT_HALF_LENGTH;
    private static int COURT_HALF_WIDTH;
    private static int MAX_X;
    private static int MAX_Z;
    private static int REACH_MARGIN;
    private static int RIM_X;
    private static int ARC_TOP_X;
    private static int ARC_RADIUS;
    private static int RIM_RIGHT_X;
    private static int RIM_LEFT_X;
    private static int EXTRA_LIMIT;

    public CourtPlayer() {
        this.ai = new PlayerAi();
        this.position = new Vector3i();
        this.facing = new Vector3i();
        this.animOffset = new Vector3i();
        this.heading = new Vector3i();
        this.destination = new Vector3i();
        this.motion = new Vector3i();
        this.glideStart = new Vector3i();
        this.glideEnd = new Vector3i();
        this.basketDir = new Vector3i();
        this.facingTarget = new Vector3i();
        this.dropVelocity = new Vector3i();
    }
    
    /**
     * Must run before setMode or update, because both dereference match and ball.
     */
    public final void reset(final MatchScreen match, final Ball ball) {
        // anim and mode -1 mean nothing is active yet. lastBallTouch -500 lets cooldown checks pass
        // at time 0.
        this.anim = -1;
        this.match = match;
        this.ball = ball;
        this.mode = -1;
        this.lastBallTouch = -500;
        this.freezeDuration = 500;
        this.facing.set(65536, 0, 0);
        this.facingTarget.copyFrom(this.facing);
        this.canDribble = true;
        this.basketDir.set(0, 0, 0);
        this.dirtyPos = true;
        this.dirtyDirection = true;
        this.dropVelocity.set(0, 0, 0);
        this.ai.attach(match, this);
    }
    
    public final void setup(final int slot, final GameData.RowEntry profile, final int side) {
        this.profile = profile;
        this.side = side;
        this.slot = slot;
    }
    
    /**
     * Modes 0 and 2 are re-entered so that setMode picks the carrier or non-carrier animation for
     * the new owner (15/17 against 7, 16 against 9). Modes 1 and 3 drop back to their unmodified
     * forms. Every other mode is left as it is.
     */
    public final void onPossessionChange(final int time) throws IOException {
        this.canDribble = true;
        this.hasDribbled = false;
        if (this.mode == 0 || this.mode == 2) {
            this.setMode(this.mode, time);
            return;
        }
        if (this.mode == 1) {
            this.setMode(0, time);
            return;
        }
        if (this.mode == 3) {
            this.setMode(2, time);
        }
    }
    
    /**
     * Only one action happens per call, in this priority: a pending steal, then a pending release,
     * then a queued pass, then a requested drop, and lastly the possession-time hold.
     */
    public final void holdBall(final Ball ball, final Vector3i ballPos, final int time, final int delta) throws IOException {
        // When the focus player reaches the top of the arc at the end it attacks, hint 0 is queued.
        if (this == this.match.focusPlayer && (this.attacksRight ? (this.position.x >= CourtPlayer.ARC_TOP_X) : (this.position.x <= -CourtPlayer.ARC_TOP_X))) {
            this.match.queueEvent(0);
        }
        // In modes 12 and 13 the carrier only drops the ball along its facing, and all other
        // handling is skipped.
        if (this.mode == 12 || this.mode == 13) {
            if (ball.carrier == this) {
                ball.setLoose(this, this, new Vector3i(this.facing.x, 0, this.facing.z), time, delta);
            }
            return;
        }
        // pendingStealer is cleared before trying, so the steal is attempted once. Success drops
        // any pending release or pass target.
        if (this.pendingStealer != null) {
            final CourtPlayer stealer = this.pendingStealer;
            this.pendingStealer = null;
            if (ball.trySteal(this, stealer, time, delta)) {
                this.pendingRelease = false;
                this.pendingPassTarget = null;
                return;
            }
        }
        // Puts the ball in the hands, one and a half units above the current height.
        ballPos.set(this.position.x, this.height + 65536 + 32768, this.position.z);
        if (this.pendingRelease) {
            this.pendingRelease = false;
            if (this.mode == 4) {
                // Java evaluates arguments left to right, so computeShotAccuracy runs and sets
                // mult before this.mult is read as the next argument. Reordering the arguments
                // would pass the value left over from the previous shot.
                ball.shoot(0, this.computeShotAccuracy(this != this.match.focusPlayer), this.mult, this.beyondArc ? 1 : 0, time, delta);
                this.lastBallTouch = time;
            }
            else if (this.mode == 6 || this.mode == 8) {
                if (!this.dunkFailed) {
                    // Anim 19 marks a layup that came in through mode 14. It is released as a shot
                    // rather than a dunk.
                    if (this.anim == 19) {
                        ball.shoot(262144, this.computeShotAccuracy(true), 65536, 5, time, delta);
                    }
                    else {
                        ball.dunk(time, delta);
                    }
                    this.lastBallTouch = time;
                }
                else {
                    ball.missDunk(time, delta);
                }
            }
        }
        else if (this.pendingPassTarget != null) {
            this.throwPass(ball, time, delta);
            this.lastBallTouch = time;
        }
        else if (this.dropRequested) {
            this.dropRequested = false;
            this.lastBallTouch = time;
            ball.setLoose(this, this, this.dropVelocity, time, delta);
            ball.sendChasersNow(time);
        }
        else if (!ball.notifyFlag && this.ai.aiState == 3 && (this.flags & 0x20) != 0x0) {
            ball.possessionTime = time;
        }
    }
    
    /**
     * y is forced to 0 here, and both dirty flags are set so that the basket direction and
     * direction index are rebuilt.
     */
    public final void placeAt(final int x, final int z) {
        this.position.set(x, 0, z);
        // Positions are clamped to the field except in ai state 3.
        if (this.ai.aiState != 3) {
            this.clampPosition();
        }
        this.dirtyPos = true;
        this.dirtyDirection = true;
    }
    
    /**
     * Resetting animEventTime makes processEvents consume the new animation's event list from its
     * start. anim indexes the MatchScreen offset tables directly, so it must be a valid table
     * index and never -1.
     */
    public final void setAnim(final int anim, final int time) {
        this.anim = anim;
        this.animStart = time;
        this.animEventTime = 0;
        this.animOffset.set(MatchScreen.ANIM_OFFSET_X[this.anim], 0, MatchScreen.ANIM_OFFSET_Y[this.anim]);
    }
    
    /**
     * Calling with the current mode restarts it: modeStart, motion, speed and the animation are
     * all re-chosen. The mode 7 refusal below returns before anything is touched, motion included.
     */
    public final void setMode(final int mode, final int time) throws IOException {
        // Players other than the focus player never jump (mode 7) from under the rim.
        if (MatchScreen.isInGoal(this.position) && this != this.match.focusPlayer && mode == 7) {
            return;
        }
        int nextAnim = -1;
        this.motion.reset();
        // Leaving mode 6 for 12 or 13 cancels the dunk action that mode 6 started.
        if ((mode == 13 || mode == 12) && this.mode == 6) {
            this.match.cancelAction();
        }
        // Any mode change by the carrier ends a power move, including re-entering the same mode.
        if (this.ball.carrier == this && this.match.powerMove) {
            this.match.endPowerMove();
        }
        // previousMode is saved before it is overwritten, because case 11 needs to know whether
        // the player came from mode 15.
        final int previousMode = this.mode;
        this.mode = mode;
        this.modeStart = time;
        this.faceRunDirection = false;
        // Mode 13 keeps height as its start height, which is copied into dropHeight below.
        if (mode != 13) {
            this.height = 0;
        }
        switch (this.mode) {
            case 0: {
                this.speed = 0;
                if (this.ball.carrier == this) {
                    nextAnim = 15;
                    if (this.canDribble && this.hasDribbled && this.ai.aiState != 3) {
                        nextAnim = 17;
                    }
                    break;
                }
                nextAnim = 7;
                break;
            }
            case 1: {
                this.speed = 0;
                nextAnim = 5;
                break;
            }
            case 2: {
                this.faceRunDirection = true;
                this.height = 0;
                if (this.ball.carrier == this) {
                    this.hasDribbled = true;
                    nextAnim = 16;
                    break;
                }
                nextAnim = 9;
                break;
            }
            case 3: {
                nextAnim = this.shuffleAnim();
                break;
            }
            case 4: {
                // 1284504 is 19.6 in 16.16, twice the 9.8 gravity that updateJump uses (-642252),
                // so this is v = sqrt(2·g·h). The peak is therefore exactly a quarter of
                // jumpHeight. For example, jumpHeight 4.0 gives h = 1.0, v² = 19.6 and v ≈ 4.43.
                this.jumpSpeed = Utility.fixedSqrt(Utility.fixedMul(1284504, this.profile.jumpHeight >> 2));
                nextAnim = 21;
                // A jumpStart of 0 means the arc has not begun. update skips the jump in mode 4
                // until an animation event sets jumpStart to a time.
                this.jumpStart = 0;
                // A player who had already dribbled cannot start moving again after landing, since
                // notifyEvents refuses move input while canDribble is false. onPossessionChange
                // restores it.
                this.canDribble = !this.hasDribbled;
                this.faceBasket(false);
                break;
            }
            case 5: {
                nextAnim = 20;
                break;
            }
            // Mode 6 also makes the other team react to the shot, then shares the setup with 14.
            // Mode is forced to 6 in both cases, so 14 never stays active.
            case 6: {
                // 1 - side picks the opposing team, which assumes side is 0 or 1.
                this.match.getTeamAt(1 - this.side).clearRoute();
            }
            // falls through
            case 14: {
                // this.mode still holds the requested mode here, because the switch above was
                // chosen on it and it has not been overwritten yet.
                if (this.mode == 14) {
                    nextAnim = 19;
                }
                else {
                    this.match.onDunk(this);
                    nextAnim = this.match.resolveAction(false);
                }
                // Mode 14 is only an entry point. From here on the player is in mode 6, and anim
                // 19 is what marks the layup variant. holdBall relies on that when the shot is
                // released.
                this.mode = 6;
                this.jumpStart = 0;
                this.hanging = false;
                this.canDribble = false;
                // Anim 19 (layup) uses fixed values. Other animations take the glide duration from
                // the action duration and the apex height from SPOT_Y, offset by 28.
                switch (nextAnim) {
                    case 19: {
                        // Layup constants: an apex of about 0.69 units, gravity of −9.8 and a
                        // glide of about 0.67 (16.16 seconds).
                        this.apexHeight = 45055;
                        this.jumpGravity = -642252;
                        this.glideDuration = 43909;
                        this.jumpSpeed = Utility.fixedSqrt(Utility.fixedMul(1284504, this.profile.jumpHeight >> 2));
                        break;
                    }
                    default: {
                        // getActionDuration is in ms, and ×66 turns it into 16.16 seconds. For
                        // example, 500 ms gives 33000, about 0.50.
                        this.glideDuration = this.match.getActionDuration() * 66;
                        this.setApexFor(nextAnim - 28);
                        break;
                    }
                }
                this.startGlide(nextAnim);
                break;
            }
            case 7: {
                int jumpHeight;
                // The AI's jump height is used only while ball.state is 0. Otherwise the profile
                // value applies.
                if (this.ball.state == 0) {
                    jumpHeight = this.ai.jumpHeight;
                }
                else {
                    jumpHeight = this.profile.jumpHeight;
                }
                // Every vector taken from the Utility pool in this case is handed back before the
                // break. A new early exit between take and return would keep pool vectors out.
                final Vector3i spare = Utility.takeVec3();
                this.jumpStart = 0;
                final Vector3i lean = Utility.takeVec3();
                // Build the plane through the rim, the ball and the point one unit above the
                // ball. Its normal, flipped toward the player, is added to the heading so the
                // jump leans toward the ball.
                final Vector3i rim = new Vector3i((this.match.ballSide == 0) ? CourtPlayer.RIM_X : (-CourtPlayer.RIM_X), 199753, 0);
                final Vector3i ballPos = this.ball.position;
                final Vector3i aboveBall = new Vector3i(ballPos.x, ballPos.y + 65536, ballPos.z);
                final Vector3i ballToRim = Utility.takeVec3();
                final Vector3i ballToAbove = Utility.takeVec3();
                ballToRim.setDifference(rim, ballPos);
                ballToAbove.setDifference(aboveBall, ballPos);
                lean.setCross(ballToRim, ballToAbove);
                final int rimDot = Utility.dot3(lean, rim);
                final int ownDot;
                if (Math.abs(ownDot = Utility.dot3(lean, this.position)) > Math.abs(rimDot)) {
                    lean.scaleBy(-65536);
                }
                else if (ownDot == rimDot) {
                    lean.set(0, 0, 0);
                }
                lean.normalize();
                Utility.returnVec3(ballToRim);
                Utility.returnVec3(ballToAbove);
                this.heading.add(lean);
                this.heading.normalize();
                // Unlike modes 4 and 6, the full jumpHeight is used here, with the same 9.8
                // gravity (-321126 is half of it), so the jump peaks at jumpHeight itself. For
                // example, 4.0 gives v ≈ 8.85.
                this.jumpSpeed = Utility.fixedSqrt(Utility.fixedMul(1284504, jumpHeight));
                // Keep a quarter of the prior speed and add 1.0.
                this.speed = Utility.fixedMul(16384, this.speed);
                this.speed += 65536;
                this.faceBall(this.ball);
                nextAnim = 2;
                Utility.returnVec3(spare);
                Utility.returnVec3(lean);
                break;
            }
            case 8: {
                this.dropHeight = 0;
                this.jumpStart = 0;
                this.speed = 0;
                this.hanging = false;
                // The glide lasts 2.0 (16.16 seconds). setApexFor(15) uses the same table row that
                // startGlide picks for anim 0, so the apex and the glide end refer to one spot.
                this.glideDuration = 131072;
                this.setApexFor(15);
                nextAnim = 0;
                this.startGlide(0);
                this.faceCenter();
                break;
            }
            case 9: {
                if (this.ball.carrier != null) {
                    this.facePlayer(this.ball.carrier);
                }
                nextAnim = 13;
                break;
            }
            case 10: {
                this.speed = 0;
                nextAnim = 10;
                break;
            }
            case 11: {
                // Coming from mode 15 picks a new animation. If it equals the current one, the
                // change is skipped (-1).
                if (previousMode == 15) {
                    nextAnim = this.match.resolveAction(false);
                    if (nextAnim == this.anim) {
                        nextAnim = -1;
                    }
                    break;
                }
                nextAnim = 0;
                break;
            }
            case 12: {
                nextAnim = 8;
                this.height = 0;
                break;
            }
            case 13: {
                nextAnim = 6;
                this.dropHeight = this.height;
                // Mode 13 starts its fall clock at once. Other air modes leave jumpStart at 0
                // until an animation event sets it.
                this.jumpStart = time;
                break;
            }
            case 15: {
                this.speed = 0;
                nextAnim = this.match.resolveAction(false);
                break;
            }
        }
        // A nextAnim of -1 means the animation is left unchanged.
        if (nextAnim != -1) {
            this.setAnim(nextAnim, time);
        }
    }
    
    public final int squaredDistanceTo(final Vector3i point) {
        final Vector3i delta;
        (delta = new Vector3i()).setDifference(point, this.position);
        return delta.squaredLength();
    }
    
    public final int fillBasketDelta(final boolean attacked, final Vector3i delta) {
        if (this.attacksRight) {
            delta.x = (attacked ? CourtPlayer.RIM_RIGHT_X : CourtPlayer.RIM_LEFT_X);
        }
        else {
            delta.x = (attacked ? CourtPlayer.RIM_LEFT_X : CourtPlayer.RIM_RIGHT_X);
        }
        delta.x -= this.position.x;
        delta.y = 0;
        delta.z = -this.position.z;
        return Utility.fixedMul(delta.x, delta.x) + Utility.fixedMul(delta.z, delta.z);
    }
    
    /**
     * Handlers see the mode left by earlier ones. After bit 0x1 moves a carrier into a shot mode,
     * for example, the 0x20 handler in the same call no longer sees a mode in 0..3 and does
     * nothing.
     */
    public final void notifyEvents(final int events, final int time, final boolean pressed, final CourtPlayer shoveTarget) throws IOException {
        // Bit meanings: 0x1 triggers a mode change, 0x20 means move held and is stored in
        // flags, and 0x1000 is a modifier that swaps 0↔1 and 2↔3. 0xFFFFFFDF clears bit 0x20 and
        // 0xFFFFEFFF clears bit 0x1000. Several handlers can fire for one event mask, in this
        // order.
        if ((events & 0x1) != 0x0) {
            if (pressed && (this.mode == 0 || this.mode == 2)) {
                if (this.ball.carrier == this) {
                    // beyondArc is captured when the shot is pressed and read later by holdBall
                    // when the ball is released.
                    this.beyondArc = this.isBeyondArc();
                    this.setMode(this.chooseShotMode(), time);
                    // Clearing move-held stops stepRun from keeping on accelerating after the mode
                    // change.
                    this.flags &= 0xFFFFFFDF;
                }
            }
        }
        if ((events & 0x4) != 0x0) {
            if (pressed && this.mode != 5 && this.mode != 6) {
                this.flags &= 0xFFFFFFDF;
                this.setMode(5, time);
            }
        }
        if ((events & 0x8) != 0x0) {
            if (pressed && this.mode >= 0 && this.mode <= 3) {
                this.flags &= 0xFFFFFFDF;
                // Game mode 2 never enters mode 7 from here.
                if (this.match.getGameMode() != 2) {
                    this.setMode(7, time);
                }
            }
        }
        if ((events & 0x80000) != 0x0) {
            if (pressed && this.mode >= 0 && this.mode <= 3) {
                this.flags &= 0xFFFFFFDF;
                this.setMode(8, time);
            }
        }
        if ((events & 0x10) != 0x0) {
            if (pressed && this.mode >= 0 && this.mode <= 3) {
                this.flags &= 0xFFFFFFDF;
                this.setMode(9, time);
            }
        }
        if ((events & 0x10000) != 0x0) {
            if (pressed && this.mode >= 0 && this.mode <= 3 && this.ball.carrier != this) {
                this.flags &= 0xFFFFFFDF;
                this.shoveTarget = shoveTarget;
                this.setMode(10, time);
            }
        }
        if ((events & 0x20) != 0x0) {
            if (this.mode >= 0 && this.mode <= 3) {
                if (pressed) {
                    // Moving goes to mode 2 or 3 depending on the 0x1000 modifier. It is
                    // refused (bit cleared) when canDribble is false.
                    if (this.canDribble) {
                        this.flags |= 0x20;
                        if (this.mode != 2 && (this.flags & 0x1000) == 0x0) {
                            this.setMode(2, time);
                        }
                        else if (this.mode != 3 && (this.flags & 0x1000) != 0x0) {
                            this.setMode(3, time);
                        }
                    }
                    else {
                        this.flags &= 0xFFFFFFDF;
                    }
                }
                else {
                    this.flags &= 0xFFFFFFDF;
                }
            }
        }
        if ((events & 0x1000) != 0x0) {
            if (pressed) {
                this.flags |= 0x1000;
                if (this.mode == 0) {
                    this.setMode(1, time);
                }
                else if (this.mode == 2) {
                    this.setMode(3, time);
                }
                if (this == this.match.focusPlayer) {
                    this.match.queueEvent(3);
                }
            }
            else {
                this.flags &= 0xFFFFEFFF;
                if (this.mode == 1) {
                    this.setMode(0, time);
                }
                else if (this.mode == 3) {
                    this.setMode(2, time);
                }
            }
        }
        if ((events & 0x20000) != 0x0) {
            if (pressed && (this.mode == 0 || this.mode == 2)) {
                this.flags &= 0xFFFFFFDF;
                // Faces two court lengths along the side's forward x before mode 15.
                this.facingTarget.x = ((this.side == 0) ? 1677931 : -1677931) << 1;
                this.facingTarget.z = 0;
                this.setMode(15, time);
            }
        }
        if ((events & 0x400000) != 0x0) {
            if (pressed) {
                // freeze only takes effect in modes 0, 2 and 15, but anim 18 is set whatever the
                // mode is.
                this.freeze(time, 10000);
                this.setAnim(18, time);
            }
        }
    }
    
    /**
     * launchSpeed is 0 while dropping, so the player falls from dropHeight instead of rising
     * again.
     */
    public final void updateJump(final int launchSpeed, final int time) throws IOException {
        final int tSquared = this.airTimeSquared(time);
        int gravity;
        if (this.mode == 6 || this.mode == 8) {
            gravity = this.jumpGravity;
        }
        else {
            gravity = -642252;
        }
        // Projectile-style update. verticalSpeed is v + a·t, and newHeight is the height,
        // v·t + a·t²/2. Both use the squared elapsed time from airTimeSquared.
        final int verticalSpeed = launchSpeed + Utility.fixedMul(gravity, Utility.fixedSqrt(tSquared));
        // Example with launchSpeed 4.43: at t = 0.45 the height is 4.43·0.45 − 4.9·0.2025 ≈ 1.0,
        // which is the peak, since vertical speed 4.43 − 9.8·0.45 is about 0. Elapsed time comes
        // back through fixedSqrt, so it carries that rounding.
        int newHeight = Utility.fixedMul(launchSpeed, Utility.fixedSqrt(tSquared)) + Utility.fixedMul(gravity >> 1, tSquared);
        // A falling carrier, not in mode 6 or 8, that is near the ground sets pendingRelease.
        // holdBall then releases the shot on the next pass.
        if (this.mode != 6 && this.mode != 8 && verticalSpeed < 0 && newHeight < 5000 && this.ball.carrier == this) {
            this.pendingRelease = true;
            if (newHeight < 0) {
                newHeight = 0;
            }
        }
        else {
            // dropping adds dropHeight as a floor offset to the height.
            if (this.dropping) {
                newHeight += this.dropHeight;
            }
            if (newHeight < 0) {
                newHeight = 0;
                // Landing in mode 4 returns the player to mode 0.
                if (this.mode == 4) {
                    this.setMode(0, time);
                }
            }
        }
        this.height = newHeight;
    }
    
    private void processEvents(final int time) throws IOException {
        final EventQueue events;
        if ((events = this.match.getAnimEvents(this.anim)) != null) {
            final int animTime = time - this.animStart;
            final int advance;
            // Only newly passed events since the last call are handled. animEventTime records how
            // far the animation has been consumed.
            if ((advance = events.advance(this.animEventTime, animTime)) > 0) {
                this.animEventTime = animTime;
                for (int i = 0; i < advance; ++i) {
                    final int event;
                    switch (event = events.eventAt(i)) {
                        case -2022614817: {
                            if (this.shoveTarget != null) {
                                if (this.isNear(this.shoveTarget)) {
                                    // Players in AI state 3 are never shoved.
                                    if (this.shoveTarget.ai.aiState != 3) {
                                        // Chance is 33% plus 1 per 0.01 (655) of ratio advantage,
                                        // clamped to 10..75. Equal ratios give 33%. An advantage
                                        // of 0.5 would give 83, which is clamped to 75.
                                        if (Utility.randomInt(100) < Utility.clamp(33 + (this.profile.ratio - this.shoveTarget.profile.ratio) / 655, 10, 75)) {
                                            this.shoveTarget.knockBack(time, this);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case -1760683980: {
                            this.hanging = false;
                            break;
                        }
                        case -1062034221: {
                            // Offset the position by animOffset, rotated into the facing: z is
                            // the forward part and x the sideways part.
                            this.position.x += Utility.fixedMul(this.facing.x, this.animOffset.z);
                            this.position.z += Utility.fixedMul(this.facing.z, this.animOffset.z);
                            this.position.x += Utility.fixedMul(this.facing.z, this.animOffset.x);
                            this.position.z += Utility.fixedMul(-this.facing.x, this.animOffset.x);
                            if (this.ai.aiState != 3) {
                                this.clampPosition();
                            }
                            // Corner animations hand over into a run at full top speed. speed is
                            // set after setMode, because case 2 leaves it unchanged.
                            if (isCornerIndex(this.anim)) {
                                this.setMode(2, time);
                                this.speed = this.profile.topSpeed;
                                break;
                            }
                            this.setMode(0, time);
                            break;
                        }
                        case -880051475:
                        case 434796043:
                        case 1369337572:
                        case 1610468052: {
                            final int nextAnim = this.match.resolveAction(false);
                            this.setAnim(nextAnim, time);
                            // startGlide runs before placeAt, so glideStart keeps the spot the
                            // player jumped from while position jumps to glideEnd.
                            this.startGlide(nextAnim);
                            // SPOT_Y and SPOT_X are indexed by anim minus 28. Anims
                            // from resolveAction here must be 28 or higher.
                            this.dunkHeight = 199753 - MatchScreen.SPOT_Y[nextAnim - 28];
                            this.placeAt(this.glideEnd.x, this.glideEnd.z);
                            // placeAt does not touch height, so the hang height is set separately
                            // here.
                            this.height = this.dunkHeight;
                            // facingTarget is copied too, so updateFacing does not turn the player
                            // away from the end it attacks.
                            this.facing.set(this.attacksRight ? 65536 : -65536, 0, 0);
                            this.facingTarget.copyFrom(this.facing);
                            this.hanging = true;
                            break;
                        }
                        case -262417088:
                        case 2001343022:
                            // Mode 11 stops event processing entirely for this call.
                            if (this.mode == 11) {
                                return;
                            }
                            // After the jump arc it falls through to reset dropping and dropHeight
                            // and restart jumpStart.
                            this.computeJumpArc(time, (event == -262417088) ? 15 : (this.anim - 28));
                            // falls through
                        case -852150587:
                            this.dropping = false;
                            this.dropHeight = -1;
                            // falls through
                        case 1440277441:
                        case 1838503717: {
                            this.jumpStart = time;
                            break;
                        }
                        case -611784316:
                        case -427705110:
                        case -391890263:
                        case 275776977:
                        case 1613502741: {
                            int dropAnim;
                            // Only this event uses the fixed anim 37. The others ask
                            // resolveAction(true).
                            if (event != -611784316) {
                                dropAnim = this.match.resolveAction(true);
                            }
                            else {
                                dropAnim = 37;
                            }
                            this.setAnim(dropAnim, time);
                            this.jumpStart = time;
                            this.hanging = false;
                            this.dropping = true;
                            break;
                        }
                        case 296876602: {
                            final CourtPlayer carrier;
                            if ((carrier = this.ball.carrier) != null) {
                                // The steal is only registered on the carrier. The carrier's next
                                // holdBall resolves it.
                                carrier.pendingStealer = this;
                            }
                            break;
                        }
                        case 557322702: {
                            this.pendingRelease = true;
                            break;
                        }
                        case 574021816:
                        case 1365257524: {
                            this.pendingRelease = true;
                            this.dunkFailed = false;
                            break;
                        }
                        case 971810940: {
                            // The point and stat only count under the listed match rules. The
                            // stat index is side×3+slot.
                            if (this.match.matchRule == 0 || this.match.matchRule == 1 || this.match.matchRule == 4 || (this.match.matchRule == 3 && this.match.isBoosted(this.side))) {
                                this.match.getTeamAt(this.side).addPoints(1);
                                // The stat index side×3+slot requires slot to be 0..2, the same
                                // three slots computeShotAccuracy walks.
                                this.match.addStat(this.side * 3 + this.slot, 2, 1);
                                this.match.resetPointer(time);
                            }
                            break;
                        }
                        case 1457405809: {
                            this.pendingRelease = true;
                            this.hanging = true;
                            this.dunkFailed = true;
                            this.lastBallTouch = time;
                            if (this.match != null) {
                                this.match.meterFlashing = true;
                            }
                            break;
                        }
                        case 1677192755: {
                            // The pass itself is thrown by holdBall on the next call, from
                            // pendingPassTarget.
                            this.pendingPassTarget = this.passTarget;
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Per step, in this order: animation events, control flag, the carrier's forward timer, the
     * mode step, then facing. delta is compared with ms time fields, and step scales speeds into
     * distances.
     */
    public final void update(final CourtPlayer focus, final int time, final int delta, final int step) throws IOException {
        // During a power move, players other than the carrier only shift animStart forward. This
        // keeps their animation time from jumping when play resumes.
        if (this.match.powerMove && this != this.ball.carrier) {
            this.animStart += delta;
            return;
        }
        // Events run before the mode logic because they can change mode, anim and position for
        // this step.
        this.processEvents(time);
        if (this.controlEngaged && focus != this) {
            this.controlEngaged = false;
        }
        // Time in the current mode. The mode steps use it as the animation and trajectory clock.
        final int timeInMode = time - this.modeStart;
        if (this == this.ball.carrier) {
            // movingForward is true when motion.x points in the side's own direction, and
            // movingBackward when it points away. Moving away clears forwardTimer, moving toward
            // it sets it to 750 ms, and otherwise forwardTimer counts down except in mode 6.
            final boolean movingForward = (this.motion.x > 0 && this.side == 0) || (this.motion.x < 0 && this.side == 1);
            final boolean movingBackward = (this.motion.x > 0 && this.side == 1) || (this.motion.x < 0 && this.side == 0);
            if (movingBackward) {
                this.forwardTimer = 0;
            }
            else if (movingForward) {
                this.forwardTimer = 750;
            }
            else if (this.forwardTimer > 0 && this.mode != 6) {
                this.forwardTimer -= delta;
            }
        }
        else if (this.mode == 6 && time - this.lastBallTouch > 5000) {
            this.setMode(0, time);
        }
        switch (this.mode) {
            case 6: {
                // A pass queued by an animation event ends the dunk mode.
                if (this.pendingPassTarget != null) {
                    this.setMode(0, time);
                    break;
                }
                // While hanging, jumpStart moves forward by delta each step, so the elapsed time
                // seen by airTimeSquared stays still. When hanging ends, the arc picks up at the
                // height where it paused.
                if (this.hanging) {
                    this.jumpStart += delta;
                }
                if (this.jumpStart > 0 && !this.hanging) {
                    int launchSpeed;
                    if (!this.dropping) {
                        launchSpeed = this.jumpSpeed;
                    }
                    else {
                        launchSpeed = 0;
                    }
                    this.updateJump(launchSpeed, time);
                }
                // Only the carrier follows the glide toward the rim. A player who lost the ball in
                // mode 6 keeps its spot.
                if (this.ball.carrier == this && !this.hanging) {
                    this.stepGlide(timeInMode);
                    this.dirtyPos = true;
                    this.dirtyDirection = true;
                    break;
                }
                break;
            }
            case 7:
            case 13: {
                final int tSquared = this.airTimeSquared(time);
                // Mode 13 holds height at dropHeight and lets gravity pull it down. Mode 7
                // launches with jumpSpeed·t and the same gravity, -321126 (about -4.9 in
                // 16.16).
                int newHeight = (this.mode == 13) ? this.dropHeight : Utility.fixedMul(this.jumpSpeed, Utility.fixedSqrt(tSquared));
                final int fall = Utility.fixedMul(-321126, tSquared);
                newHeight += fall;
                if (this.mode == 13) {
                    if (newHeight < 0) {
                        newHeight = 0;
                    }
                    this.height = newHeight;
                    break;
                }
                // jumpStart counts down only once the player is descending. Anim 2 switches to
                // anim 3 below half a unit of height.
                if (this.jumpStart > 0) {
                    if (newHeight < this.height) {
                        this.jumpStart -= delta;
                    }
                    if (this.anim == 2 && newHeight < this.height && newHeight < 32768) {
                        this.setAnim(3, time);
                    }
                    if (newHeight < 0) {
                        newHeight = 0;
                        // Only after the current animation has fully played
                        // (timeInMode is the time in mode) does a landed player leave mode 7. With
                        // speed left it runs (mode 2) toward one heading step ahead,
                        // otherwise to mode 0.
                        if (timeInMode >= this.match.getAnimEvents(this.anim).length) {
                            if (this.speed > 0) {
                                this.setMode(2, time);
                                final Vector3i ahead = Utility.takeVec3();
                                ahead.copyFrom(this.position);
                                ahead.add(this.heading);
                                this.setDestination(ahead);
                                Utility.returnVec3(ahead);
                            }
                            else {
                                this.setMode(0, time);
                            }
                        }
                    }
                    this.height = newHeight;
                }
                // drift comes from the AI and is applied even before jumpStart is set.
                final Vector3i drift = Utility.takeVec3();
                drift.copyFrom(this.ai.jumpDrift);
                // Drift is applied scaled by the step length. It is undone when the move would
                // land under the rim (isInGoal), so a player never drifts there.
                drift.scaleBy(Utility.fixedDiv(step, 65536));
                this.position.x += drift.x;
                this.position.z += drift.z;
                if (MatchScreen.isInGoal(this.position)) {
                    this.position.x -= drift.x;
                    this.position.z -= drift.z;
                }
                Utility.returnVec3(drift);
                this.dirtyPos = true;
                this.dirtyDirection = true;
                // The player stopped gaining height with jumpStart run out, so it goes to mode 0.
                // lastHeight is set to -1 so this cannot fire again on the next step with the
                // same value.
                if (this.jumpStart <= 0 && this.lastHeight == this.height && this.lastHeight != 0) {
                    this.setMode(0, time);
                    this.lastHeight = -1;
                }
                this.lastHeight = this.height;
                break;
            }
            case 8: {
                if (this.jumpStart > 0) {
                    // Same pause as mode 6: moving jumpStart with delta freezes the arc clock
                    // while hanging.
                    if (this.hanging) {
                        this.jumpStart += delta;
                    }
                    final int previousHeight = this.height;
                    if (!this.hanging) {
                        int launchSpeed;
                        if (!this.dropping) {
                            launchSpeed = this.jumpSpeed;
                        }
                        else {
                            launchSpeed = 0;
                        }
                        this.updateJump(launchSpeed, time);
                    }
                    // Falling in mode 8. At about 2.05 units (134217) the carrier switches to
                    // anim 1 and counts an assist once, on the step that crosses the threshold.
                    if (this.height < previousHeight) {
                        if (this.anim == 0) {
                            if (this.jumpSpeed > 0) {
                                this.rising = false;
                            }
                            if (this == this.ball.carrier) {
                                final int catchHeight = 134217;
                                if (this.height <= catchHeight && previousHeight > catchHeight) {
                                    this.setAnim(1, time);
                                    this.dunkFailed = false;
                                    this.match.countAssist(this);
                                }
                            }
                            if (this.height < 32768) {
                                this.setAnim(3, time);
                            }
                        }
                        else if (this.anim == 1 && !this.hanging) {
                            // Anim 1 freezes height at about 0.8 units (52297) and starts
                            // hanging, which stops the jump update until hanging ends.
                            final int hangHeight = 52297;
                            if (this.height <= hangHeight && previousHeight > hangHeight) {
                                this.height = hangHeight;
                                this.hanging = true;
                            }
                        }
                    }
                    else {
                        this.rising = true;
                    }
                    if (!this.hanging) {
                        this.stepGlide(timeInMode);
                    }
                    if (this.height <= 0) {
                        this.height = 0;
                        // Landing after the animation has played resets both the player mode and
                        // the AI's offense mode to 0.
                        if (timeInMode >= this.match.getAnimEvents(this.anim).length) {
                            this.setMode(0, time);
                            this.enterAiMode(0, time);
                        }
                    }
                }
                break;
            }
            case 2:
            case 3: {
                this.stepRun(focus, time, step);
                break;
            }
            // Mode 11 lasts freezeDuration ms from modeStart, which is 500 unless freeze set
            // another value.
            case 11: {
                if (timeInMode >= this.freezeDuration) {
                    this.setMode(0, time);
                }
                break;
            }
            case 4: {
                if (this.jumpStart > 0) {
                    this.updateJump(this.jumpSpeed, time);
                    break;
                }
                break;
            }
            case 15: {
                // Mode 15 is only kept while this player still has the ball.
                if (this != this.ball.carrier) {
                    this.match.cancelAction();
                    this.setMode(0, time);
                    break;
                }
                break;
            }
            case 5: {
                if (this.passTarget != null) {
                    this.facePlayer(this.passTarget);
                    break;
                }
                break;
            }
            case 10: {
                // A shover that ends up with the ball leaves mode 10.
                if (this.ball.carrier == this) {
                    this.resetMode(time);
                    break;
                }
                if (this.shoveTarget != null) {
                    this.facePlayer(this.shoveTarget);
                    break;
                }
                break;
            }
            case 12: {
                // A knocked-back player slides along heading and loses 10 units of speed per unit
                // of step. For example, from 5.0 it stops after 0.5, about 1.25 units further on.
                this.motion.copyFrom(this.heading);
                this.motion.scaleBy(Utility.fixedMul(this.speed, step));
                this.speed -= Utility.fixedMul(step, 655360);
                if (this.speed < 0) {
                    this.speed = 0;
                }
                this.position.add(this.motion);
                this.dirtyPos = true;
                this.dirtyDirection = true;
                break;
            }
        }
        // Facing always runs last, after every mode has set facingTarget.
        this.updateFacing(time, step);
    }
    
    private void stepRun(final CourtPlayer focus, final int time, final int step) throws IOException {
        // Acceleration while bit 0x20 (move held) is set is 10.0 per unit time. The carrier and
        // focus player slow by as much without it; other players' speed is simply zeroed.
        final int acceleration = 655360;
        int maxSpeed;
        if (this.mode == 2) {
            maxSpeed = this.profile.topSpeed;
        }
        else {
            maxSpeed = this.profile.normalSpeed;
        }
        // The carrier loses one eighth of its top speed when heading back toward its own side.
        // The carrier is also capped at 0.875 of that.
        if (this == this.ball.carrier && this.ai.aiState != 3) {
            if (this.side == 0) {
                if (this.heading.x < 0) {
                    // Example: a top speed of 8.0 falls to 7.0 when heading home, and then to
                    // 6.125 after the 0.875 carrier cap below.
                    maxSpeed -= (maxSpeed >> 3);
                }
            }
            else if (this.heading.x > 0) {
                maxSpeed -= (maxSpeed >> 3);
            }
        }
        if (this.ball.carrier == this) {
            maxSpeed = Utility.fixedMul(maxSpeed, 57344);
            // The carrier's sprint is turned off here, and startSprint refuses the carrier, so the
            // carrier never sprints.
            this.sprinting = false;
        }
        if ((this.flags & 0x20) != 0x0) {
            this.speed += Utility.fixedMul(acceleration, step);
        }
        else if ((this == this.ball.carrier || this == focus) && this.ai.aiState != 3 && !this.match.inputLocked) {
            this.speed -= Utility.fixedMul(655360, step);
        }
        else {
            this.speed = 0;
        }
        // sprinting scales both speed and cap by 1.5.
        if (this.sprinting) {
            // Speed is scaled by 1.5 on every step while sprinting, so it reaches the raised cap
            // within a few steps.
            this.speed = Utility.fixedMul(this.speed, 98304);
            maxSpeed = Utility.fixedMul(maxSpeed, 98304);
        }
        if (this.speed > maxSpeed) {
            this.speed = maxSpeed;
        }
        else if (this.speed <= 0 && (this.flags & 0x20) == 0x0) {
            this.speed = 0;
            if (this.mode == 2) {
                this.setMode(0, time);
                return;
            }
            if (this.mode == 3) {
                this.setMode(1, time);
            }
            return;
        }
        int shuffleAnim;
        if (this.mode == 3 && (shuffleAnim = this.shuffleAnim()) != this.anim) {
            this.setAnim(shuffleAnim, time);
        }
        final int stepDistance = Utility.fixedMul(this.speed, step);
        // Each axis moves toward destination and stops once it passes it. That axis of the
        // heading is then zeroed and renormalized, so the player finishes the other axis in a
        // straight line.
        if (this.position.x != this.destination.x) {
            this.motion.x = Utility.fixedMul(this.heading.x, this.speed);
            int stepX = Utility.fixedMul(this.heading.x, stepDistance);
            // Force at least one unit of movement so a small heading times a small step cannot
            // stall short of the destination forever.
            if (stepX == 0) {
                stepX = ((this.heading.x > 0) ? 1 : -1);
            }
            this.position.x += stepX;
            if (this.heading.x > 0) {
                if (this.position.x > this.destination.x) {
                    this.destination.x = this.position.x;
                    this.heading.x = 0;
                    this.heading.normalize();
                }
            }
            else if (this.position.x < this.destination.x) {
                this.destination.x = this.position.x;
                this.heading.x = 0;
                this.heading.normalize();
            }
        }
        else {
            this.motion.x = 0;
        }
        if (this.position.z != this.destination.z) {
            this.motion.z = Utility.fixedMul(this.heading.z, this.speed);
            int stepZ = Utility.fixedMul(this.heading.z, stepDistance);
            if (stepZ == 0) {
                stepZ = ((this.heading.z > 0) ? 1 : -1);
            }
            this.position.z += stepZ;
            if (this.heading.z > 0) {
                if (this.position.z > this.destination.z) {
                    this.destination.z = this.position.z;
                    this.heading.z = 0;
                    this.heading.normalize();
                }
            }
            else if (this.position.z < this.destination.z) {
                this.destination.z = this.position.z;
                this.heading.z = 0;
                this.heading.normalize();
            }
        }
        else {
            this.motion.z = 0;
        }
        if (this.ai.aiState != 3) {
            this.clampPosition();
        }
        // Both axes have reached the destination, so a synthetic release of bit 0x20 (32) is sent
        // through notifyEvents. This takes the player back out of the running modes.
        if (this.motion.x == 0 && this.motion.z == 0 && step != 0) {
            this.notifyEvents(32, time, false, null);
        }
        this.dirtyPos = true;
        this.dirtyDirection = true;
    }
    
    /**
     * Modes 4, 6, 7 and 12 own their movement and ignore new destinations.
     */
    public final void setDestination(final Vector3i point) {
        switch (this.mode) {
            case 4:
            case 6:
            case 7:
            case 12: {
                return;
            }
            default: {
                final Vector3i delta = new Vector3i();
                this.destination.set(point.x, 0, point.z);
                delta.setDifference(this.destination, this.position);
                // keep each non-zero component at least 1024 in magnitude
                if (delta.x > 0) {
                    delta.x = Math.max(delta.x, 1024);
                }
                else if (delta.x < 0) {
                    delta.x = Math.min(delta.x, -1024);
                }
                if (delta.z > 0) {
                    delta.z = Math.max(delta.z, 1024);
                }
                else if (delta.z < 0) {
                    delta.z = Math.min(delta.z, -1024);
                }
                // Shifting both parts by the same amount keeps the direction that normalize
                // produces.
                delta.x <<= 2;
                delta.z <<= 2;
                this.heading.copyFrom(delta);
                this.heading.normalize();
            }
        }
    }
    
    /**
     * Same mode gate as setDestination(point). The heading is taken as given, not recomputed.
     */
    public final void setDestination(final Vector3i point, final Vector3i direction) {
        switch (this.mode) {
            case 4:
            case 6:
            case 7:
            case 12: {
                return;
            }
            default: {
                this.destination.set(point.x, 0, point.z);
                this.heading.copyFrom(direction);
            }
        }
    }
    
    /**
     * time 0 also becomes modeStart.
     */
    public final void setAttackDirection(final boolean attacksRight) throws IOException {
        this.height = 0;
        this.attacksRight = attacksRight;
        // setMode is called twice so that mode 0 is both the previous and the current mode.
        // Branches that look at the prior mode then see a settled state.
        this.setMode(0, 0);
        this.setMode(0, 0);
    }
    
    /**
     * Reach test for catching the ball. There is a 500 ms cooldown after lastBallTouch, and modes
     * 12 and 13 never qualify. The horizontal distance squared must be within (reach+tolerance)².
     * The ball height y must lie between height-tolerance and height+tolerance+jump reach, and
     * mode 7 jumps a little higher (137625 against 131072).
     */
    public final boolean canReach(final Vector3i point, final int reach, final int tolerance, final int time) {
        final Vector3i delta = new Vector3i();
        final Vector3i feet = new Vector3i();
        if (time - this.lastBallTouch < 500) {
            return false;
        }
        if (this.mode != 12 && this.mode != 13) {
            int jumpReach;
            if (this.mode == 7) {
                jumpReach = Utility.fixedMul(137625, this.profile.ratio);
            }
            else {
                jumpReach = Utility.fixedMul(131072, this.profile.ratio);
            }
            feet.set(this.position.x, 0, this.position.z);
            delta.setDifference(point, feet);
            final int range;
            // Both sides compare squares in 16.16 units, so no square root is needed.
            if (Utility.fixedMul(delta.x, delta.x) + Utility.fixedMul(delta.z, delta.z) <= Utility.fixedMul(range = tolerance + reach, range)) {
                if (this.height - tolerance > point.y) {
                    return false;
                }
                if (this.height + jumpReach + tolerance < point.y) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Only the focus player can reach into the goal.
     */
    public final boolean isReachingIntoGoal() {
        if (this == this.match.focusPlayer) {
            // Jump reach is height plus twice ratio. At least about 2.74 units (179778) is
            // needed.
            if (this.height + Utility.fixedMul(131072, this.profile.ratio) < 179778) {
                return false;
            }
            return MatchScreen.isInGoal(this.position);
        }
        else {
            return false;
        }
    }
    
    /**
     * With nearest set, the rim on the player's own half is chosen (x ≥ 0 means the right rim).
     * facingTarget is left unnormalized, and updateFacing normalizes it.
     */
    public final void faceBasket(final boolean nearest) {
        boolean right;
        if (nearest) {
            right = this.position.x >= 0;
        }
        else {
            right = this.attacksRight;
        }
        final Vector3i rim;
        (rim = new Vector3i()).x = (right ? CourtPlayer.RIM_X : (-CourtPlayer.RIM_X));
        rim.y = 0;
        rim.z = 0;
        this.facingTarget.setDifference(rim, this.position);
    }
    
    /**
     * 219185 is about 3.34 in squared 16.16 units, a radius of about 1.83 units around the court
     * centre.
     */
    public final boolean isNearCenter() {
        if (Utility.fixedMul(this.position.x, this.position.x) + Utility.fixedMul(this.position.z, this.position.z) <= 219185) {
            return true;
        }
        return false;
    }
    
    public final boolean isBeyondArc() {
        // Any position on the half away from the attacked rim counts as beyond the arc.
        if (this.position.x >= 0 != this.attacksRight) {
            return true;
        }
        final int absX;
        // Near the end line, the player counts as beyond the arc only far enough along z.
        // Between ARC_TOP_X and that band, a circle of radius squared 2374893 around the rim
        // is excluded unless z already passes ARC_RADIUS.
        if ((absX = Math.abs(this.position.x)) >= CourtPlayer.COURT_HALF_LENGTH - 104871) {
            return Math.abs(this.position.z) >= CourtPlayer.ARC_RADIUS;
        }
        if (absX >= CourtPlayer.ARC_TOP_X) {
            if (Math.abs(this.position.z) >= CourtPlayer.ARC_RADIUS) {
                return true;
            }
            final Vector2i fromRim = Utility.takeVec2();
            final int rimX = (this.position.x >= 0) ? CourtPlayer.RIM_X : (-CourtPlayer.RIM_X);
            fromRim.x = this.position.x - rimX;
            fromRim.y = this.position.z;
            final int lengthSquared = fromRim.squaredLength();
            Utility.returnVec2(fromRim);
            return lengthSquared >= 2374893;
        }
        return true;
    }
    
    /**
     * The focus player always holds. Other players ask their AI.
     */
    public final void takeBall(final Ball ball, final int time, final int delta) throws IOException {
        boolean holdInput = true;
        if (this != this.match.focusPlayer) {
            holdInput = this.ai.handleHold();
        }
        // Taking the ball from the other side shows a message by the ball's state (loose or shot).
        // This is done before the pending release and pass target are cleared.
        if (holdInput && ball.lastHolder != null && ball.lastHolder.side != this.side) {
            if (ball.state == 3) {
                this.match.showMessage(3, time);
            }
            else if (ball.state == 0) {
                this.match.showMessage(2, time);
            }
        }
        this.pendingRelease = false;
        this.pendingPassTarget = null;
        ball.takePossession(this, holdInput, time, delta);
    }
    
    /**
     * The cached vector itself is returned. A caller that changes it corrupts the cache until
     * dirtyPos is set again.
     */
    public final Vector3i getBasketDir() {
        if (this.dirtyPos) {
            this.updateBasketDir();
        }
        return this.basketDir;
    }
    
    public final int getBasketDistance() {
        if (this.dirtyPos) {
            return this.updateBasketDir();
        }
        return this.basketDistance;
    }
    
    /**
     * basketDir is the unit vector from the player to the attacked rim, ignoring height.
     * basketDistance is the distance before normalizing. dirtyPos must be set whenever position
     * changes, or stale values are returned.
     */
    public final int updateBasketDir() {
        this.basketDir.set(this.attacksRight ? CourtPlayer.RIM_RIGHT_X : CourtPlayer.RIM_LEFT_X, 0, 0);
        this.basketDir.subtract(this.position);
        this.basketDir.y = 0;
        this.basketDistance = this.basketDir.normalize();
        this.dirtyPos = false;
        return this.basketDistance;
    }
    
    /**
     * The direction index is cached separately and depends on getBasketDir. Both dirty flags are
     * set together wherever position moves.
     */
    public final int getDirectionIndex() {
        if (this.dirtyDirection) {
            final Vector3i dir = Utility.takeVec3();
            dir.copyFrom(this.getBasketDir());
            // The direction is passed negated, pointing from the rim to the player.
            final Vector2i fromBasket = Utility.takeVec2(-dir.x, -dir.z);
            this.cachedDirection = GameData.directionIndex(fromBasket, this.attacksRight);
            Utility.returnVec2(fromBasket);
            Utility.returnVec3(dir);
            this.dirtyDirection = false;
        }
        return this.cachedDirection;
    }
    
    /**
     * The test uses facingTarget, where the player is turning to, rather than the current facing.
     */
    public final boolean facesWithinReach(final Vector3i point) {
        final Vector3i delta;
        (delta = new Vector3i()).setDifference(point, this.position);
        delta.y = 0;
        if (delta.squaredLength() <= this.profile.stealReachSq) {
            delta.normalize();
            // Within reach means within stealReachSq and the direction is within 60° of
            // facingTarget (dot product of at least 0.5).
            if (Utility.dot3(delta, this.facingTarget) >= 32768) {
                return true;
            }
        }
        return false;
    }
    
    public final int computeShotAccuracy(final boolean checkDefenders) {
        int defenceFactor = 65536;
        this.mult = 65536;
        final int baseAccuracy = this.computeBaseAccuracy();
        if (checkDefenders) {
            final Team opposingTeam = this.match.getOpponents(this);
            CourtPlayer nearest = null;
            int nearestAhead = Integer.MAX_VALUE;
            // Projects the opponents onto facingTarget relative to this player. Only those ahead
            // (ahead >= 0) are considered, and the nearest one lowers accuracy.
            final int originOffset = -Utility.dot3(this.position, this.facingTarget);
            // Exactly three opponent slots are checked.
            for (int i = 0; i < 3; ++i) {
                final CourtPlayer opponent;
                final int ahead;
                if ((ahead = Utility.dot3((opponent = opposingTeam.getSlot(i)).position, this.facingTarget) + originOffset) >= 0) {
                    if (nearest == null || ahead < nearestAhead) {
                        nearestAhead = ahead;
                        nearest = opponent;
                    }
                }
            }
            if (nearest != null) {
                // Penalty when an opponent is within two units ahead: up to 0.6 plus or minus
                // 0.15, by role difference (×1/12 per step, clamped to ±1). Accuracy never goes
                // below 0.25.
                defenceFactor = 65536 - Utility.fixedMul(Utility.clamp(131072 - nearestAhead, 0, 65536), 39321 + Utility.fixedMul(Utility.clamp(Utility.fixedMul(nearest.profile.role - this.profile.role << 16, 5461), -65536, 65536), 9830));
            }
        }
        // Example: an opponent 1.0 unit ahead with equal role gives min(2.0 − 1.0, 1.0) × 0.6 =
        // 0.6, so defenceFactor is 0.4. The full ±0.15 only applies at 12 role steps or more.
        int accuracy = Utility.fixedMul(baseAccuracy, defenceFactor);
        // Players on the side opposite the focus player are scaled by 0.5 + difficulty/100. A
        // boosted side gets a further ×1.25.
        if (this.side != this.match.focusPlayer.side) {
            // 655 is about 0.01, so difficulty 20 gives ×0.7 and difficulty 50 leaves accuracy
            // unchanged.
            accuracy = Utility.fixedMul(accuracy, 32768 + this.match.difficulty * 655);
        }
        if (this.match.isBoosted(this.side)) {
            accuracy = Utility.fixedMul(accuracy, 81920);
        }
        return accuracy;
    }
    
    /**
     * distance is the floor distance to the attacked rim.
     */
    public final int computeBaseAccuracy() {
        final int distance = Utility.fixedSqrt(this.fillBasketDelta(true, new Vector3i()));
        // Base accuracy is 0.5 + 0.5·shooting/100. Beyond about 6.1 units from the rim, it falls
        // off linearly. Past about 9.14 units the skill is ignored and a fixed 0.25 scale is
        // used.
        final int skillAccuracy = 32768 + Utility.fixedMul(32768, Utility.fixedMul(this.profile.shooting << 16, 655));
        int accuracy;
        if (distance <= 399507) {
            accuracy = skillAccuracy;
        }
        else {
            final int falloff = Utility.fixedMul(58982, 65536 - Utility.fixedMul(distance - 399507, 7167)) + 6554;
            accuracy = Utility.fixedMul(falloff, skillAccuracy);
            if (distance > 599261) {
                accuracy = Utility.fixedMul(falloff, 16384);
            }
        }
        return accuracy;
    }
    
    public final int getWidth() {
        // Width is about 0.62 (40864) times scaleC.
        return Utility.fixedMul(this.profile.scaleC, 40864);
    }
    
    public final void requestDrop() {
        this.dropRequested = true;
    }
    
    /**
     * Used for shove events. The test is by squared distance.
     */
    public final boolean isNear(final CourtPlayer other) {
        if (this.squaredDistanceTo(other.position) <= 222603) {
            return true;
        }
        return false;
    }
    
    /**
     * Outside modes 0, 2 and 15 the request is ignored and freezeDuration is kept.
     */
    public final void freeze(final int time, final int duration) throws IOException {
        if (this.mode == 2 || this.mode == 0 || this.mode == 15) {
            this.freezeDuration = duration;
            this.setMode(11, time);
        }
    }
    
    public final void resetMode(final int time) throws IOException {
        this.setMode(0, time);
    }
    
    public final void startSprint() {
        if (this != this.ball.carrier) {
            this.sprinting = true;
        }
    }
    
    public final void stopSprint() {
        this.sprinting = false;
    }
    
    /**
     * anim, position, height and the glide and arc values are left as they are.
     */
    public final void resetState() {
        // Returns to the same idle defaults as reset, without reattaching the AI.
        this.mode = -1;
        this.speed = 0;
        this.jumpSpeed = 0;
        this.lastBallTouch = -500;
        this.flags = 0;
        this.pendingRelease = false;
        this.pendingPassTarget = null;
        this.passTarget = null;
        this.pendingStealer = null;
        this.facingAngle = 0;
        this.facing.set(65536, 0, 0);
        this.facingTarget.copyFrom(this.facing);
        this.canDribble = true;
        this.hasDribbled = false;
        this.basketDistance = 0;
        this.basketDir.set(0, 0, 0);
        this.dirtyPos = true;
        this.dirtyDirection = true;
        this.controlEngaged = false;
        this.dropRequested = false;
        this.dropVelocity.set(0, 0, 0);
        this.hanging = false;
    }
    
    public final boolean isCloseTo(final CourtPlayer other) {
        final Vector3i delta;
        (delta = new Vector3i()).setDifference(other.position, this.position);
        if (Utility.dot3(delta, this.facing) > 0) {
            return true;
        }
        final int limit;
        // Players ahead along the facing always count as close. Behind, the raw length is compared
        // against a squared value.
        if (delta.squaredLength() > Utility.fixedMul(limit = 59930 + CourtPlayer.EXTRA_LIMIT, limit)) {
            return false;
        }
        return true;
    }
    
    /**
     * isReachingIntoGoal is only true for the focus player, so only a jumping focus player can be
     * knocked down this way.
     */
    public final boolean tryKnockDownInGoal(final int time) throws IOException {
        if (this.mode == 7 && this.isReachingIntoGoal()) {
            this.knockDown(time);
            return true;
        }
        return false;
    }
    
    /**
     * Returns true when the two players overlapped, after separating them. Same-side pairs return
     * there, and opposing pairs also go through the duel and speed rules.
     */
    public final boolean collideWith(final CourtPlayer other, final int time) throws IOException {
        final CourtPlayer carrier = this.ball.carrier;
        final Vector3i offset = new Vector3i();
        int width = this.getWidth();
        int otherWidth = other.getWidth();
        // Width is quartered when neither player is the carrier, so other players overlap more
        // before reacting.
        if (this != carrier && other != carrier) {
            width >>= 2;
            otherWidth >>= 2;
        }
        final int minDistance;
        final int minDistanceSquared = Utility.fixedMul(minDistance = otherWidth + width, minDistance);
        offset.setDifference(other.position, this.position);
        offset.y = 0;
        final int length;
        // No overlap, or exactly the same position (length 0 would divide by zero below), means no
        // interaction.
        if ((length = offset.squaredLength()) > minDistanceSquared || length <= 0) {
            return false;
        }
        final int headingToward = Utility.dot3(this.heading, offset);
        final int otherHeadingToward = Utility.dot3(other.heading, offset);
        final int headingDot = Utility.dot3(other.heading, this.heading);
        final int distance;
        // A length just above zero can still round to a root of 0. This guard keeps
        // fixedReciprocal below from getting 0.
        if ((distance = Utility.fixedSqrt(length)) <= 0) {
            return false;
        }
        // The carrier hitting an opponent head-on is placed exactly one combined width away from
        // the other player. The offset is halfway between the reversed facing and the line between
        // them.
        if ((carrier == this || carrier == other) && carrier.mode != 15 && other.side != this.side && Utility.dot3(this.facing, offset) > 0 && this.match.getGameMode() != 2) {
            // the carrier is pushed back along its reversed facing, away from the other player
            final CourtPlayer obstacle = (carrier == this) ? other : this;
            final Vector3i backward;
            (backward = new Vector3i()).copyFrom(carrier.facing);
            backward.x *= -1;
            backward.y = 0;
            backward.z *= -1;
            backward.normalize();
            final Vector3i away;
            (away = new Vector3i()).setDifference(carrier.position, obstacle.position);
            away.y = 0;
            away.normalize();
            final Vector3i push;
            (push = new Vector3i()).setSum(away, backward);
            push.normalize();
            push.scaleBy(minDistance);
            if (carrier.canBePushed()) {
                push.add(obstacle.position);
                carrier.placeAt(push);
            }
        }
        else {
            // separate both players along the line between them
            final Vector3i newPos = new Vector3i();
            // Normalize by the root, then move each player half the overlap. If one cannot be
            // moved, the other is moved the full overlap.
            offset.scaleBy(Utility.fixedReciprocal(distance));
            // Example: a combined width of 1.0 at distance 0.6 moves each player 0.2 apart. If one
            // of them cannot be pushed, the other moves the whole 0.4.
            offset.scaleBy(minDistance - distance >> 1);
            if (other.canBePushed()) {
                newPos.setSum(other.position, offset);
                if (!this.canBePushed()) {
                    newPos.add(offset);
                }
                other.placeAt(newPos);
            }
            if (this.canBePushed()) {
                newPos.setDifference(this.position, offset);
                if (!other.canBePushed()) {
                    newPos.subtract(offset);
                }
                this.placeAt(newPos);
            }
        }
        if (other.side == this.side) {
            return true;
        }
        // A duel between the carrier in mode 6 or 8 and an opponent in mode 7. Scores from
        // jumping, blocking or dunking, and current height decide who is knocked into mode 13. The
        // carrier's opponent gets 5% bonus, or 15% if it is the focus player.
        if ((carrier == other && (other.mode == 6 || other.mode == 8) && this.mode == 7) || (carrier == this && (this.mode == 6 || this.mode == 8) && other.mode == 7)) {
            final CourtPlayer defender = (carrier == this) ? other : this;
            int defenderScore = 0;
            int carrierScore;
            if (!this.match.isBoosted(carrier.side) && !carrier.hanging) {
                final GameData.RowEntry defenderProfile = defender.profile;
                final GameData.RowEntry carrierProfile = carrier.profile;
                // Heights are scaled by 25 (1638400) and truncated to whole points. For example, a
                // height of 1.2 units adds 30 to the score.
                final int defenderHeight = Utility.fixedMul(defender.height, 1638400) >> 16;
                final int carrierHeight = Utility.fixedMul(carrier.height, 1638400) >> 16;
                final int defenderBase = 2 * defenderProfile.jumping + 5 * defenderProfile.blocking + 1 * defenderHeight;
                carrierScore = 2 * carrierProfile.jumping + 5 * carrierProfile.dunking + 1 * carrierHeight;
                int n7 = 5;
                if (defender == this.match.focusPlayer) {
                    n7 += 10;
                }
                // The bonus uses integer percent. A base of 300 becomes 315, or 345 for the focus
                // player.
                defenderScore = defenderBase + defenderBase * n7 / 100;
            }
            else {
                // A boosted or hanging carrier gets 100 against a defender score of 0. The gap is
                // then 100, so the defender is always the one knocked down.
                carrierScore = 100;
            }
            final int scoreGap;
            // A score gap of 100 or more decides the duel outright. Otherwise a roll of 150 picks
            // the favoured, the unfavoured, or both with an extra margin of up to 100.
            if ((scoreGap = carrierScore - defenderScore) >= 100) {
                defender.knockDown(time);
            }
            else if (scoreGap <= -100) {
                carrier.knockDown(time);
            }
            else {
                // Example with a gap of 40: the threshold is 70. Rolls up to 70 knock down the
                // lower scorer, rolls from 71 to 100 the higher scorer, and rolls above 100 both
                // players. Equal scores count the defender as the higher scorer.
                final int n7 = 50 + 50 * Math.abs(scoreGap) / 100;
                int roll;
                if ((roll = Utility.randomInt(150)) <= n7) {
                    if (defenderScore >= carrierScore) {
                        carrier.knockDown(time);
                    }
                    else {
                        defender.knockDown(time);
                    }
                }
                else if (roll <= 100) {
                    if (defenderScore >= carrierScore) {
                        defender.knockDown(time);
                    }
                    else {
                        carrier.knockDown(time);
                    }
                }
                else {
                    carrier.knockDown(time);
                    defender.knockDown(time);
                }
            }
            Utility.randomInt(100);
        }
        // The headings are nearly opposite (dot product below about -0.87). A carrier running at
        // top speed may bounce the other player with half its speed. Otherwise both slow to 0.75.
        if (headingDot < -56756) {
            int roll = Utility.randomInt(1000);
            // This reads this player's cached basketDistance without refreshing it. Past about
            // 3.35 units (219744) the roll gains 250, which lowers the chance of the bounce
            // branches (roll < 500) from half to a quarter.
            if (this.basketDistance > 219744) {
                roll += 250;
            }
            if (other == carrier && other.mode == 2 && other.speed == other.profile.topSpeed && roll < 500) {
                offset.scaleBy(-other.speed >> 1);
                this.applyPush(time, offset);
                other.speed = Utility.fixedMul(other.speed, 49152);
            }
            else if (this == carrier && this.mode == 2 && this.speed == this.profile.topSpeed && roll < 500) {
                offset.scaleBy(this.speed >> 1);
                other.applyPush(time, offset);
                this.speed = Utility.fixedMul(this.speed, 49152);
            }
            else {
                other.speed = Utility.fixedMul(other.speed, 49152);
                this.speed = Utility.fixedMul(this.speed, 49152);
            }
        }
        else {
            // Glancing contact slows only the player facing into the other, by ×0.75.
            if (headingToward >= 32768) {
                this.speed = Utility.fixedMul(this.speed, 49152);
            }
            if (otherHeadingToward <= -32768) {
                other.speed = Utility.fixedMul(other.speed, 49152);
            }
        }
        return true;
    }
    
    /**
     * Modes 6 and 8 take part in collisions but are never moved by them, because canBePushed
     * refuses both modes. That is how an airborne dunker reaches the duel below without being
     * displaced.
     */
    public final boolean canCollide() {
        if (this.mode == 6 || this.mode == 8) {
            return true;
        }
        if (this.mode == 4 || this.mode == 12 || this.mode == 13 || this.mode == 15) {
            return false;
        }
        if (this == this.ball.carrier && !this.canDribble) {
            return false;
        }
        if (this.ai.aiState == 3) {
            return false;
        }
        if (this.ai.offenseMode == 6) {
            return false;
        }
        return true;
    }
    
    public final boolean canBePushed() {
        if (this.mode == 6) {
            return false;
        }
        if (this.mode == 4) {
            return false;
        }
        if (this.mode == 12 || this.mode == 13) {
            return false;
        }
        if (this.mode == 15) {
            return false;
        }
        if (this.mode == 8) {
            return false;
        }
        if (this == this.ball.carrier && !this.canDribble) {
            return false;
        }
        if (this.ai.aiState == 3) {
            return false;
        }
        if (this.ai.offenseMode == 6) {
            return false;
        }
        return true;
    }
    
    public final boolean isKnockedDown() {
        return this.mode == 12 || this.mode == 13;
    }
    
    public final void knockBack(final int time, final CourtPlayer shover) throws IOException {
        if (this.mode == 6) {
            return;
        }
        this.facePlayer(shover);
        this.setMode(12, time);
    }
    
    /**
     * A player in mode 6 ignores pushes entirely.
     */
    public final void applyPush(final int time, final Vector3i push) throws IOException {
        if (this.mode == 6) {
            return;
        }
        final Vector3i direction;
        (direction = new Vector3i()).copyFrom(push);
        direction.y = 0;
        // The push vector's length becomes the launch speed. facingTarget is reversed so the player
        // faces back toward the push.
        this.speed = direction.normalize();
        this.heading.copyFrom(direction);
        this.facingTarget.copyFrom(push);
        this.facingTarget.scaleBy(-65536);
        this.setMode(12, time);
    }
    
    public final void knockDown(final int time) throws IOException {
        this.setMode(13, time);
    }
    
    public final boolean tryBlock(final Ball ball, final int time) {
        if (time - this.lastBallTouch < 500) {
            return false;
        }
        if (ball.carrier == null) {
            final boolean reached;
            // The reach used is scaleB, while tryIntercept uses scaleC.
            if (reached = this.canReach(ball.position, this.profile.scaleB, CourtPlayer.REACH_MARGIN, time)) {
                // Success sets lastBallTouch 500 ahead, which blocks new attempts for 1000 ms.
                this.lastBallTouch = time + 500;
            }
            return reached;
        }
        final int reach = this.getWidth() + CourtPlayer.REACH_MARGIN;
        final Vector3i delta;
        (delta = new Vector3i()).setDifference(ball.position, this.position);
        delta.y = 0;
        // With the ball held, reach uses width plus margin and needs the jump top to reach the rim
        // at about 3.05 units. The cooldown is 750 on any near attempt, and success is rolled
        // against blocking.
        if (delta.squaredLength() <= Utility.fixedMul(reach, reach) && this.height + Utility.fixedMul(137625, this.profile.ratio) >= 199753 - CourtPlayer.REACH_MARGIN) {
            this.lastBallTouch = time + 750;
            // Example: difficulty 50 rolls under 950, so blocking 80 succeeds about 8% of the
            // time.
            if (Utility.randomInt(1100 - this.match.difficulty * 3) < this.profile.blocking) {
                return true;
            }
        }
        return false;
    }
    
    public final boolean tryIntercept(final Vector3i ballPos, final Vector3i ballVelocity, final CourtPlayer passer, final int time) {
        // lastBallTouch is set on any reach, even when the roll below fails, so canReach refuses
        // again for the next 500 ms.
        if (this.canReach(ballPos, this.profile.scaleC, CourtPlayer.REACH_MARGIN, time)) {
            this.lastBallTouch = time;
            final Vector3i fromPasser = new Vector3i();
            fromPasser.setDifference(ballPos, passer.position);
            final int distance = fromPasser.length();
            final boolean far = distance >= 1310720;
            if (Utility.dot3(ballVelocity, this.facing) < 0 || far) {
                // Chance grows with distance in whole units (×0.8) and this player's stealing, and
                // drops with the passer's ball handling. It only applies when facing against the
                // ball's velocity or when at least 20 units away.
                final int chance = (distance >> 16) * 20 / 25 + (this.profile.stealing + 9) / 10 - (passer.profile.ballHandling + 9) / 10;
                if (Utility.randomInt(100) < chance) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public final void faceBall(final Ball ball) {
        this.facingTarget.setDifference(ball.position, this.position);
    }
    
    public final void copyPosition(final Vector3i out) {
        out.copyFrom(this.position);
        out.y = this.height;
    }
    
    public final void throwPass(final Ball ball, final int time, final int delta) throws IOException {
        final CourtPlayer receiver = this.pendingPassTarget;
        final Vector3i aimPoint = new Vector3i();
        final Vector3i ballPos = new Vector3i();
        final Vector3i receiverPos = new Vector3i();
        final Vector3i path = new Vector3i();
        // A self-pass, or a pass without the ball, only clears the queued target.
        if (ball.carrier == this && this.pendingPassTarget != this) {
            final boolean inbounding = this.ai.aiState == 3;
            this.match.onPossession(ball, this, time);
            ballPos.copyFrom(ball.position);
            ballPos.y = 0;
            receiverPos.copyFrom(receiver.position);
            receiverPos.y = 0;
            this.pendingPassTarget = null;
            int passSpeed = 786432;
            if (receiver.mode == 8) {
                passSpeed += (passSpeed >> 1);
            }
            final int[] hits = new int[3];
            // Sweep the receiver's movement against a pass speed of 12 units, or 18 in mode 8.
            // When there is no hit, the receiver's current spot is used with time 2.0.
            if (GameData.intersectSphere(receiverPos, receiver.motion, ballPos, passSpeed, hits)) {
                // A negative first hit time with more than one hit falls back to the second hit.
                if (hits[0] > 1 && hits[1] < 0) {
                    hits[1] = hits[2];
                }
                aimPoint.copyFrom(receiver.motion);
                aimPoint.scaleBy(hits[1]);
                aimPoint.add(receiver.position);
                aimPoint.y = 0;
            }
            else {
                // When no intersection is found, the pass takes 2.0 to arrive.
                hits[1] = 131072;
                aimPoint.copyFrom(receiver.position);
            }
            if (receiver.mode == 8) {
                aimPoint.y = receiver.height + 32768;
            }
            else {
                aimPoint.y = 0;
            }
            // keep the aim point inside the court bounds along the path
            if (aimPoint.x <= -CourtPlayer.COURT_HALF_LENGTH && receiverPos.x > -CourtPlayer.COURT_HALF_LENGTH) {
                final int minX = -CourtPlayer.COURT_HALF_LENGTH + 32768;
                path.setDifference(aimPoint, receiverPos);
                // The aim point is pulled back along the receiver's path so that it lies 0.5 unit
                // (32768) inside the line, keeping its direction from the receiver.
                path.z = Utility.fixedMul(Utility.fixedDiv(minX - receiverPos.x, path.x), path.z);
                path.x = minX - receiverPos.x;
                aimPoint.setSum(path, receiverPos);
            }
            else if (aimPoint.x >= CourtPlayer.COURT_HALF_LENGTH && receiverPos.x < CourtPlayer.COURT_HALF_LENGTH) {
                final int maxX = CourtPlayer.COURT_HALF_LENGTH - 32768;
                path.setDifference(aimPoint, receiverPos);
                path.z = Utility.fixedMul(Utility.fixedDiv(maxX - receiverPos.x, path.x), path.z);
                path.x = maxX - receiverPos.x;
                aimPoint.setSum(path, receiverPos);
            }
            if (aimPoint.z <= -CourtPlayer.COURT_HALF_WIDTH && receiverPos.z > -CourtPlayer.COURT_HALF_WIDTH) {
                final int minZ = -CourtPlayer.COURT_HALF_WIDTH + 32768;
                path.setDifference(aimPoint, receiverPos);
                path.x = Utility.fixedMul(Utility.fixedDiv(minZ - receiverPos.z, path.z), path.x);
                path.z = minZ - receiverPos.z;
                aimPoint.setSum(path, receiverPos);
            }
            else if (aimPoint.z >= CourtPlayer.COURT_HALF_WIDTH && receiverPos.z < CourtPlayer.COURT_HALF_WIDTH) {
                final int maxZ = CourtPlayer.COURT_HALF_WIDTH - 32768;
                path.setDifference(aimPoint, receiverPos);
                path.x = Utility.fixedMul(Utility.fixedDiv(maxZ - receiverPos.z, path.z), path.x);
                path.z = maxZ - receiverPos.z;
                aimPoint.setSum(path, receiverPos);
            }
            receiver.ai.runTo(aimPoint, time);
            // Ball handling below 75 may add up to ±0.5 units of error. The z sign alternates with
            // the time's parity.
            if (this.profile.ballHandling < 75 && Utility.randomInt(65536) > Utility.fixedDiv(this.profile.ballHandling, 75)) {
                final int error = Utility.randomInt(65536) - 32768;
                aimPoint.x += error;
                aimPoint.z += ((time & 0x1) == 0x0) ? error : (-error);
            }
            ball.startPass(receiver, aimPoint, hits[1], time, delta);
            // An inbound passer (AI state 3) goes back to AI state 0 once the ball is thrown.
            if (inbounding) {
                this.ai.setAiState(0, time);
            }
            return;
        }
        this.pendingPassTarget = null;
    }
    
    public final int shuffleAnim() {
        final int forwardDot;
        // Heading within 45° of the facing (cos 45° ≈ 46341) gives anim 4. Heading more than
        // 135° away gives anim 11. For the rest, the side picks 11 or 12.
        if ((forwardDot = Utility.dot3(this.facing, this.heading)) >= 46341) {
            return 4;
        }
        if (forwardDot <= -46341) {
            return 11;
        }
        // (z, 0, −x) is the facing turned sideways, and its sign picks the side.
        if (Utility.dot3(new Vector3i(this.facing.z, 0, -this.facing.x), this.heading) < 0) {
            return 11;
        }
        return 12;
    }
    
    public final int chooseShotMode() {
        final int distanceSquared = this.fillBasketDelta(true, this.scratchVec);
        // Dunking scales reach: 327 is about 0.005 per skill point. Facing the rim with
        // speed or an active forward timer adds 0.5.
        int reachBonus = this.profile.dunking * 327;
        final int towardBasket = Utility.dot3(this.scratchVec, this.facing);
        // Example: dunking 50 gives about 0.25, and moving at the rim raises it to 0.75. The far
        // range is then 3 + 3.5 × 0.75 ≈ 5.6 units and the near range about 2.8.
        if ((this.speed > 0 || this.forwardTimer > 0) && towardBasket > 0) {
            reachBonus += 32768;
        }
        final int farRange;
        // The far threshold is 3 + 3.5·reachBonus units and the near threshold is half of that.
        // Beyond far gives mode 4, and low-skill players between near and far get mode 14.
        final int nearRange = (farRange = 196608 + Utility.fixedMul(229376, reachBonus)) >> 1;
        int shotMode;
        if (distanceSquared > Utility.fixedMul(farRange, farRange)) {
            shotMode = 4;
        }
        else if (MatchScreen.isInGoal(this.position)) {
            shotMode = 14;
        }
        else if (this.profile.dunking < 35) {
            if (distanceSquared > Utility.fixedMul(nearRange, nearRange)) {
                shotMode = 14;
            }
            else {
                shotMode = 6;
            }
        }
        else {
            shotMode = 6;
        }
        return shotMode;
    }
    
    public final void updateFacing(final int time, final int step) {
        // While running (mode 2) with speed left, face along the movement heading.
        // Modes 6 and 7 keep their own facing target.
        if (this.faceRunDirection && this.speed > 0 && this.mode != 7 && this.mode != 6 && this.heading.squaredLength() > 0) {
            this.facingTarget.copyFrom(this.heading);
        }
        // The target is renormalized every step, because callers such as faceBall, facePlayer and
        // faceBasket store raw differences.
        this.facingTarget.normalize();
        final int forwardDot = Utility.dot3(this.facing, this.facingTarget);
        final int sideDot = Utility.fixedMul(-this.facing.z, this.facingTarget.x) + Utility.fixedMul(this.facing.x, this.facingTarget.z);
        // Only the carrier, outside ai state 3 and modes 12 and 15, gets its animation
        // chosen by how it moves relative to its own side. The signs are flipped for side 0 so the
        // same tests work for both sides.
        if (this.ball.carrier == this && this.ai.aiState != 3 && this.mode != 12 && this.mode != 15) {
            int headingX;
            int motionX;
            int targetX;
            if (this.side == 0) {
                headingX = -this.heading.x;
                motionX = -this.motion.x;
                targetX = -this.facingTarget.x;
            }
            else {
                headingX = this.heading.x;
                motionX = this.motion.x;
                targetX = this.facingTarget.x;
            }
            // The player is heading and moving toward the side's own end, past a quarter-unit
            // heading threshold. The facing target is reversed so the player faces away from its
            // motion (backing up), and anim 14 is set.
            if (headingX > 16384 && motionX > 0) {
                if (targetX > 0) {
                    this.facingTarget.x *= -1;
                    this.facingTarget.z *= -1;
                }
                if (this.anim != 14) {
                    this.setAnim(14, time);
                }
            }
            else if ((motionX < 0 || this.motion.z != 0) && this.anim != 16) {
                this.setAnim(16, time);
            }
        }
        // Already facing the target: the sideways component is under 256/65536 and the forward dot
        // product is positive. Copy the target direction directly, which avoids jitter from the
        // angle step.
        if (Math.abs(sideDot) < 256 && forwardDot > 0) {
            this.facingTarget.copyFrom(this.facing);
            return;
        }
        final int turnFraction = Math.min(65536, step << 2);
        // target angle in fixed-point radians (411775 is a full turn)
        int targetAngle;
        // When a component is almost zero, use the exact axis angles (0, π, π/2, 3π/2) instead of
        // atan2Fixed.
        if (Math.abs(this.facingTarget.z) < 256) {
            if (this.facingTarget.x >= 0) {
                targetAngle = 0;
            }
            else {
                targetAngle = 205887;
            }
        }
        else if (Math.abs(this.facingTarget.x) < 256) {
            if (this.facingTarget.z >= 0) {
                targetAngle = 102944;
            }
            else {
                targetAngle = 308831;
            }
        }
        else {
            targetAngle = Utility.atan2Fixed(this.facingTarget.z, this.facingTarget.x);
        }
        int angleDelta;
        // Wrap the angle difference into the range -π to π so the player always turns the short
        // way. For example, a target of 0.1 rad with a current 6.2 rad gives -6.1, which wraps to
        // about +0.18.
        if ((angleDelta = targetAngle - this.facingAngle) > 205887) {
            angleDelta -= 411775;
        }
        else if (angleDelta < -205887) {
            angleDelta += 411775;
        }
        // Turn only a fraction of the remaining angle each step. The fraction is four times the
        // step length in 16.16 units, capped at 1.0, so a step of 0.25 or longer snaps straight
        // onto the target angle.
        final int turn = Utility.fixedMul(angleDelta, turnFraction);
        this.facingAngle += turn;
        // Keep facingAngle inside 0 to 2π (411775) so the next wrap of the difference stays
        // valid.
        if (this.facingAngle > 411775) {
            this.facingAngle -= 411775;
        }
        else if (this.facingAngle < 0) {
            this.facingAngle += 411775;
        }
        // The facing is rebuilt from the angle as a unit vector with z flipped. atan2Fixed(z, x)
        // above and this cos/sin pair must use the same sign convention, or turning would go
        // away from the target.
        final int cos = Utility.fixedCos(-this.facingAngle);
        final int sin = Utility.fixedSin(-this.facingAngle);
        this.facing.x = cos;
        this.facing.y = 0;
        this.facing.z = -sin;
    }
    
    public final void readState(final DataInputStream dataInputStream) throws IOException {
        dataInputStream.readInt();
        // The two leading ints are the marker and count written by writeState and are skipped.
        // Field order must match writeState exactly. Both dirty flags are forced true so the
        // caches are rebuilt.
        dataInputStream.readInt();
        this.ai.readState(dataInputStream);
        this.attacksRight = dataInputStream.readBoolean();
        this.side = dataInputStream.readInt();
        this.passTarget = this.match.readPlayer(dataInputStream);
        this.slot = dataInputStream.readInt();
        this.anim = dataInputStream.readInt();
        this.animEventTime = dataInputStream.readInt();
        this.animStart = dataInputStream.readInt();
        this.height = dataInputStream.readInt();
        this.dropHeight = dataInputStream.readInt();
        this.position.readFrom(dataInputStream);
        this.facing.readFrom(dataInputStream);
        this.facingTarget.readFrom(dataInputStream);
        this.motion.readFrom(dataInputStream);
        this.faceRunDirection = dataInputStream.readBoolean();
        this.speed = dataInputStream.readInt();
        this.facingAngle = dataInputStream.readInt();
        this.jumpSpeed = dataInputStream.readInt();
        this.lastBallTouch = dataInputStream.readInt();
        this.mode = dataInputStream.readInt();
        this.modeStart = dataInputStream.readInt();
        this.sprinting = dataInputStream.readBoolean();
        this.dropping = dataInputStream.readBoolean();
        this.dunkFailed = dataInputStream.readBoolean();
        this.pendingRelease = dataInputStream.readBoolean();
        this.pendingPassTarget = this.match.readPlayer(dataInputStream);
        this.pendingStealer = this.match.readPlayer(dataInputStream);
        this.shoveTarget = this.match.readPlayer(dataInputStream);
        this.destination.readFrom(dataInputStream);
        this.heading.readFrom(dataInputStream);
        this.flags = dataInputStream.readInt();
        this.freezeDuration = dataInputStream.readInt();
        this.glideStart.readFrom(dataInputStream);
        this.glideEnd.readFrom(dataInputStream);
        this.dunkHeight = dataInputStream.readInt();
        this.apexHeight = dataInputStream.readInt();
        this.jumpGravity = dataInputStream.readInt();
        this.glideDuration = dataInputStream.readInt();
        this.jumpStart = dataInputStream.readInt();
        this.hanging = dataInputStream.readBoolean();
        this.canDribble = dataInputStream.readBoolean();
        this.hasDribbled = dataInputStream.readBoolean();
        this.basketDistance = dataInputStream.readInt();
        this.basketDir.readFrom(dataInputStream);
        this.cachedDirection = dataInputStream.readInt();
        this.controlEngaged = dataInputStream.readBoolean();
        this.dropRequested = dataInputStream.readBoolean();
        this.dropVelocity.readFrom(dataInputStream);
        this.dirtyPos = true;
        this.dirtyDirection = true;
    }
    
    /**
     * The field order must mirror readState exactly. Player references go through writePlayer and
     * come back through match.readPlayer, so match must be set by reset before readState runs.
     */
    public final void writeState(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(296358452);
        dataOutputStream.writeInt(16);
        this.ai.writeState(dataOutputStream);
        dataOutputStream.writeBoolean(this.attacksRight);
        dataOutputStream.writeInt(this.side);
        MatchScreen.writePlayer(this.passTarget, dataOutputStream);
        dataOutputStream.writeInt(this.slot);
        dataOutputStream.writeInt(this.anim);
        dataOutputStream.writeInt(this.animEventTime);
        dataOutputStream.writeInt(this.animStart);
        dataOutputStream.writeInt(this.height);
        dataOutputStream.writeInt(this.dropHeight);
        this.position.writeTo(dataOutputStream);
        this.facing.writeTo(dataOutputStream);
        this.facingTarget.writeTo(dataOutputStream);
        this.motion.writeTo(dataOutputStream);
        dataOutputStream.writeBoolean(this.faceRunDirection);
        dataOutputStream.writeInt(this.speed);
        dataOutputStream.writeInt(this.facingAngle);
        dataOutputStream.writeInt(this.jumpSpeed);
        dataOutputStream.writeInt(this.lastBallTouch);
        dataOutputStream.writeInt(this.mode);
        dataOutputStream.writeInt(this.modeStart);
        dataOutputStream.writeBoolean(this.sprinting);
        dataOutputStream.writeBoolean(this.dropping);
        dataOutputStream.writeBoolean(this.dunkFailed);
        dataOutputStream.writeBoolean(this.pendingRelease);
        MatchScreen.writePlayer(this.pendingPassTarget, dataOutputStream);
        MatchScreen.writePlayer(this.pendingStealer, dataOutputStream);
        MatchScreen.writePlayer(this.shoveTarget, dataOutputStream);
        this.destination.writeTo(dataOutputStream);
        this.heading.writeTo(dataOutputStream);
        dataOutputStream.writeInt(this.flags);
        dataOutputStream.writeInt(this.freezeDuration);
        this.glideStart.writeTo(dataOutputStream);
        this.glideEnd.writeTo(dataOutputStream);
        dataOutputStream.writeInt(this.dunkHeight);
        dataOutputStream.writeInt(this.apexHeight);
        dataOutputStream.writeInt(this.jumpGravity);
        dataOutputStream.writeInt(this.glideDuration);
        dataOutputStream.writeInt(this.jumpStart);
        dataOutputStream.writeBoolean(this.hanging);
        dataOutputStream.writeBoolean(this.canDribble);
        dataOutputStream.writeBoolean(this.hasDribbled);
        dataOutputStream.writeInt(this.basketDistance);
        this.basketDir.writeTo(dataOutputStream);
        dataOutputStream.writeInt(this.cachedDirection);
        dataOutputStream.writeBoolean(this.controlEngaged);
        dataOutputStream.writeBoolean(this.dropRequested);
        this.dropVelocity.writeTo(dataOutputStream);
    }
    
    /**
     * spot indexes SPOT_Y directly, so it is anim − 28 or the fixed row 15.
     */
    public final void setApexFor(final int spot) {
        final int handHeight = Utility.fixedMul(MatchScreen.SPOT_Y[spot], this.profile.ratio);
        // 199753 × 1.8 (117965) is about 5.49 units. The apex is that height less the spot's
        // SPOT_Y scaled by ratio.
        this.apexHeight = Utility.fixedMul(199753, 117965) - handHeight;
    }
    
    public final void computeJumpArc(final int time, final int spot) {
        // Time elapsed since the mode started, in 16.16 seconds (66 per ms is about 0.001). It is
        // subtracted from the planned glide duration so a late call asks for a faster launch.
        final int timeLeft = this.glideDuration - (time - this.modeStart) * 66;
        final int spotHeight = MatchScreen.SPOT_Y[spot];
        this.dunkHeight = 199753 - spotHeight;
        // solve the quadratic for the launch speed and keep the larger root
        final int quadA = Utility.fixedDiv(Utility.fixedMul(timeLeft, timeLeft), this.apexHeight << 2);
        final int quadB = -timeLeft;
        final int quadC = this.dunkHeight;
        final int sqrtDiscriminant = Utility.fixedSqrt(Utility.fixedMul(quadB, quadB) - (Utility.fixedMul(quadA, quadC) << 2));
        final int inverse2A = Utility.fixedReciprocal(quadA << 1);
        int root = Utility.fixedMul(-quadB + sqrtDiscriminant, inverse2A);
        final int otherRoot;
        if ((otherRoot = Utility.fixedMul(-quadB - sqrtDiscriminant, inverse2A)) > root) {
            root = otherRoot;
        }
        this.jumpSpeed = root;
        // Gravity-like term: -v²/(2·apexHeight). updateJump uses it as the acceleration for modes
        // 6 and 8.
        this.jumpGravity = -Utility.fixedDiv(Utility.fixedMul(root, root), this.apexHeight << 1);
    }
    
    /**
     * timeInMode is shifted into 16.16 as an int, so it has to stay under 32768 ms.
     */
    public final void stepGlide(final int timeInMode) {
        final Vector3i path = new Vector3i();
        final int elapsed;
        // Interpolates from glideStart to glideEnd over glideDuration. After that, position is
        // left as is.
        if ((elapsed = Utility.fixedMul(timeInMode << 16, 66)) < this.glideDuration) {
            path.setDifference(this.glideEnd, this.glideStart);
            path.scaleBy(Utility.fixedDiv(elapsed, this.glideDuration));
            this.position.setSum(this.glideStart, path);
        }
    }
    
    public final void startGlide(final int anim) {
        this.glideStart.copyFrom(this.position);
        this.glideEnd.set(this.attacksRight ? CourtPlayer.RIM_RIGHT_X : CourtPlayer.RIM_LEFT_X, 0, 0);
        int offset;
        // Anim 19 offsets three times width plus margin. Anim 0 uses table row 15.
        if (anim == 19) {
            // 14981 is about 0.23 units. The glide ends that far, plus the spot offset, in front
            // of the rim, on the court side.
            offset = 3 * (this.profile.scaleC + 14981);
        }
        else {
            int spot = anim - 28;
            if (anim == 0) {
                spot = 15;
            }
            offset = MatchScreen.SPOT_X[spot] + 14981;
        }
        this.glideEnd.x += (this.attacksRight ? (-offset) : offset);
        this.faceBasket(false);
        this.dirtyPos = true;
    }
    
    public final void placeAt(final Vector3i point) {
        this.placeAt(point.x, point.z);
    }
    
    public final void setPassTarget(final CourtPlayer target) {
        // A player is never its own pass target.
        if (target != this) {
            this.passTarget = target;
        }
    }
    
    public final void setAiMode(final int mode, final int time) throws IOException {
        this.ai.setAiState(mode, time);
    }
    
    public final void enterAiMode(final int mode, final int time) throws IOException {
        this.ai.enterOffenseMode(mode, time);
    }
    
    public final void facePlayer(final CourtPlayer player) {
        this.facingTarget.setDifference(player.position, this.position);
    }
    
    /**
     * position.y is always 0 through placeAt, so this targets the court centre at floor level.
     */
    public final void faceCenter() {
        this.facingTarget.set(-this.position.x, -this.position.y, -this.position.z);
    }
    
    public static boolean isCornerIndex(final int anim) {
        // Corner animations are 25 to 27 inclusive.
        return anim >= 25 && anim <= 27;
    }
    
    /**
     * Only x and z are clamped, to the full court half sizes with no margin.
     */
    public final void clampPosition() {
        this.position.x = Utility.clamp(this.position.x, -CourtPlayer.MAX_X, CourtPlayer.MAX_X);
        this.position.z = Utility.clamp(this.position.z, -CourtPlayer.MAX_Z, CourtPlayer.MAX_Z);
    }
    
    private int airTimeSquared(final int time) {
        // Elapsed ms since jumpStart, converted to 16.16 seconds (×66/65536), then squared. Callers
        // take fixedSqrt of the result to get the elapsed time back. For example, 1000 ms gives
        // about 1.007 before squaring.
        final int seconds = Utility.fixedMul(time - this.jumpStart << 16, 66);
        return Utility.fixedMul(seconds, seconds);
    }
    
    static {
        CourtPlayer.TICKS_PER_STEP = 3;
        CourtPlayer.STEP_SHIFT = 6;
        CourtPlayer.COURT_HALF_LENGTH = 838965;
        CourtPlayer.COURT_HALF_WIDTH = 499384;
        CourtPlayer.MAX_X = CourtPlayer.COURT_HALF_LENGTH;
        CourtPlayer.MAX_Z = CourtPlayer.COURT_HALF_WIDTH;
        CourtPlayer.REACH_MARGIN = 7990;
        CourtPlayer.RIM_X = CourtPlayer.COURT_HALF_LENGTH - 104975;
        CourtPlayer.ARC_TOP_X = CourtPlayer.COURT_HALF_LENGTH - 499489;
        CourtPlayer.ARC_RADIUS = 394514;
        CourtPlayer.RIM_RIGHT_X = CourtPlayer.COURT_HALF_LENGTH - 104975;
        CourtPlayer.RIM_LEFT_X = -CourtPlayer.COURT_HALF_LENGTH + 104975;
        CourtPlayer.EXTRA_LIMIT = 539372;
    }
}
