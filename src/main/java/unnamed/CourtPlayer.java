package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CourtPlayer {

    public MatchScreen track;
    public GameData.RowEntry profile;
    public Ball arbiter;
    public boolean mirrored;
    public int side;
    public CourtPlayer leader;
    public int slot;
    public int kind;
    public Vector3i position;
    public Vector3i velocity;
    public Vector3i steerTarget;
    public Vector3i forceAccum;
    public Vector3i heading;
    public Vector3i curve;
    public Vector3i anchor;
    public Vector3i prevPos;
    public Vector3i bodyOffset;
    public Vector3i lateral;
    public Vector3i lateralOffset;
    public int lapProgress;
    public int lastTick;
    public int progress;
    public int lastProgress;
    public int brakeLimit;
    public int burstSpeed;
    public int headingAngle;
    public int targetThrottle;
    public boolean frozen;
    public boolean hasDragPoint;
    public int mode;
    public int modeParam;
    public boolean drafting;
    public boolean pendingBoost;
    public CourtPlayer pendingTarget;
    public CourtPlayer pendingSwap;
    public CourtPlayer overtaker;
    public int flags;
    public int targetSpeed;
    public int speedBase;
    public int brakeGain;
    public int steerGain;
    public int pedalSpeed;
    public int timer;
    public boolean blocked;
    public boolean boosting;
    public boolean canBrake;
    public boolean braking;
    public boolean accelerating;
    public boolean dirtyPos;
    public boolean dirtyBox;
    public int cachedDist;
    public int cachedBox;
    public boolean pitStop;
    public boolean pitRequest;
    public boolean sideFlag;
    public int lastEvent;
    public int wallTimer;
    private Vector3i scratchVec = new Vector3i();
    public PlayerAi driver;
    public int mult;
    private static int TICKS_PER_STEP;
    private static int STEP_SHIFT;
    private static int HALF_WIDTH;
    private static int HALF_HEIGHT;
    private static int MAX_ACCEL_X;
    private static int MAX_ACCEL_Y;
    private static int REACH_MARGIN;
    private static int LANE_OFFSET;
    private static int EDGE_LIMIT;
    private static int SIDE_LIMIT;
    private static int ANCHOR_X;
    private static int ANCHOR_NEG_X;
    private static int EXTRA_LIMIT;

    public CourtPlayer() {
        this.driver = new PlayerAi();
        this.position = new Vector3i();
        this.velocity = new Vector3i();
        this.curve = new Vector3i();
        this.heading = new Vector3i();
        this.anchor = new Vector3i();
        this.forceAccum = new Vector3i();
        this.prevPos = new Vector3i();
        this.bodyOffset = new Vector3i();
        this.lateral = new Vector3i();
        this.steerTarget = new Vector3i();
        this.lateralOffset = new Vector3i();
    }
    
    public final void reset(final MatchScreen track, final Ball arbiter) {
        // kind and mode -1 mean nothing is active yet. lastEvent -500 lets cooldown checks pass at
        // time 0.
        this.kind = -1;
        this.track = track;
        this.arbiter = arbiter;
        this.mode = -1;
        this.lastEvent = -500;
        this.targetSpeed = 500;
        this.velocity.set(65536, 0, 0);
        this.steerTarget.copyFrom(this.velocity);
        this.canBrake = true;
        this.lateral.set(0, 0, 0);
        this.dirtyPos = true;
        this.dirtyBox = true;
        this.lateralOffset.set(0, 0, 0);
        this.driver.attach(track, this);
    }
    
    public final void setup(final int n, final GameData.RowEntry rowEntry, final int n2) {
        this.profile = rowEntry;
        this.side = n2;
        this.slot = n;
    }
    
    public final void updateMode(final int n) throws IOException {
        this.canBrake = true;
        this.braking = false;
        if (this.mode == 0 || this.mode == 2) {
            this.setMode(this.mode, n);
            return;
        }
        if (this.mode == 1) {
            this.setMode(0, n);
            return;
        }
        if (this.mode == 3) {
            this.setMode(2, n);
        }
    }
    
    public final void resolveContact(final Ball arbiter, final Vector3i vector3i, final int n, final int n2) throws IOException {
        // When the focus car passes its own edge limit, event 0 is queued.
        if (this == this.track.focusPlayer && (this.mirrored ? (this.position.x >= CourtPlayer.EDGE_LIMIT) : (this.position.x <= -CourtPlayer.EDGE_LIMIT))) {
            this.track.queueEvent(0);
        }
        // Modes 12 and 13 only send lateral motion when focused and skip all other contact
        // handling.
        if (this.mode == 12 || this.mode == 13) {
            if (arbiter.active == this) {
                arbiter.beginOvertake(this, this, new Vector3i(this.velocity.x, 0, this.velocity.z), n, n2);
            }
            return;
        }
        // pendingSwap is cleared before trying, so it is attempted once. Success drops any pending
        // boost or target.
        if (this.pendingSwap != null) {
            final CourtPlayer pendingSwap = this.pendingSwap;
            this.pendingSwap = null;
            if (arbiter.tryOvertake(this, pendingSwap, n, n2)) {
                this.pendingBoost = false;
                this.pendingTarget = null;
                return;
            }
        }
        // Reports the contact point one and a half units above the current height.
        vector3i.set(this.position.x, this.progress + 65536 + 32768, this.position.z);
        if (this.pendingBoost) {
            this.pendingBoost = false;
            if (this.mode == 4) {
                arbiter.launchCar(0, this.computePriority(this != this.track.focusPlayer), this.mult, this.sideFlag ? 1 : 0, n, n2);
                this.lastEvent = n;
            }
            else if (this.mode == 6 || this.mode == 8) {
                if (!this.drafting) {
                    if (this.kind == 19) {
                        arbiter.launchCar(262144, this.computePriority(true), 65536, 5, n, n2);
                    }
                    else {
                        arbiter.enterPit(n, n2);
                    }
                    this.lastEvent = n;
                }
                else {
                    arbiter.exitPit(n, n2);
                }
            }
        }
        else if (this.pendingTarget != null) {
            this.updateOvertake(arbiter, n, n2);
            this.lastEvent = n;
        }
        else if (this.pitRequest) {
            this.pitRequest = false;
            this.lastEvent = n;
            arbiter.beginOvertake(this, this, this.lateralOffset, n, n2);
            arbiter.settleAt(n);
        }
        else if (!arbiter.notifyFlag && this.driver.aiState == 3 && (this.flags & 0x20) != 0x0) {
            arbiter.eventTick = n;
        }
    }
    
    public final void applyForce(final int n, final int n2) {
        this.position.set(n, 0, n2);
        // Positions are clamped to the field except in ai state 3.
        if (this.driver.aiState != 3) {
            this.clampPosition();
        }
        this.dirtyPos = true;
        this.dirtyBox = true;
    }
    
    public final void setKind(final int kind, final int lastTick) {
        this.kind = kind;
        this.lastTick = lastTick;
        this.lapProgress = 0;
        this.curve.set(MatchScreen.ANIM_OFFSET_X[this.kind], 0, MatchScreen.ANIM_OFFSET_Y[this.kind]);
    }
    
    public final void setMode(final int mode, final int modeParam) throws IOException {
        // Other cars never enter mode 7 from a lap-flagged position.
        if (MatchScreen.isInGoal(this.position) && this != this.track.focusPlayer && mode == 7) {
            return;
        }
        int n = -1;
        this.forceAccum.reset();
        // Leaving mode 6 for 12 or 13 clears the pit entry that mode 6 held.
        if ((mode == 13 || mode == 12) && this.mode == 6) {
            this.track.cancelAction();
        }
        if (this.arbiter.active == this && this.track.powerMove) {
            this.track.endPowerMove();
        }
        final int mode2 = this.mode;
        this.mode = mode;
        this.modeParam = modeParam;
        this.hasDragPoint = false;
        // Mode 13 keeps progress as its start height, which is copied into brakeLimit below.
        if (mode != 13) {
            this.progress = 0;
        }
        switch (this.mode) {
            case 0: {
                this.burstSpeed = 0;
                if (this.arbiter.active == this) {
                    n = 15;
                    if (this.canBrake && this.braking && this.driver.aiState != 3) {
                        n = 17;
                    }
                    break;
                }
                n = 7;
                break;
            }
            case 1: {
                this.burstSpeed = 0;
                n = 5;
                break;
            }
            case 2: {
                this.hasDragPoint = true;
                this.progress = 0;
                if (this.arbiter.active == this) {
                    this.braking = true;
                    n = 16;
                    break;
                }
                n = 9;
                break;
            }
            case 3: {
                n = this.classifyHeading();
                break;
            }
            case 4: {
                this.targetThrottle = Utility.fixedSqrt(Utility.fixedMul(1284504, this.profile.angle >> 2));
                n = 21;
                this.timer = 0;
                this.canBrake = !this.braking;
                this.setSteerTarget(false);
                break;
            }
            case 5: {
                n = 20;
                break;
            }
            // Mode 6 also alerts the other team, then shares the setup with 14. Mode is forced to
            // 6 in both cases, so 14 never stays active.
            case 6: {
                this.track.getTeamAt(1 - this.side).clearRoute();
            }
            // falls through
            case 14: {
                if (this.mode == 14) {
                    n = 19;
                }
                else {
                    this.track.onDunk(this);
                    n = this.track.resolveAction(false);
                }
                this.mode = 6;
                this.timer = 0;
                this.boosting = false;
                this.canBrake = false;
                // Kind 19 uses fixed gains. Other kinds derive pedal time from the speed scale and
                // brake gain from SPOT_Y, offset by 28.
                switch (n) {
                    case 19: {
                        this.brakeGain = 45055;
                        this.steerGain = -642252;
                        this.pedalSpeed = 43909;
                        this.targetThrottle = Utility.fixedSqrt(Utility.fixedMul(1284504, this.profile.angle >> 2));
                        break;
                    }
                    default: {
                        this.pedalSpeed = this.track.getActionDuration() * 66;
                        this.setCurveFor(n - 28);
                        break;
                    }
                }
                this.updateOffset(n);
                break;
            }
            case 7: {
                int rate;
                if (this.arbiter.state == 0) {
                    rate = this.driver.targetSpeed;
                }
                else {
                    rate = this.profile.angle;
                }
                final Vector3i vec3 = Utility.takeVec3();
                this.timer = 0;
                final Vector3i vec4 = Utility.takeVec3();
                // Build the plane through the lane point, the target and the point one unit above
                // the target. Its normal, flipped toward the car, is added to the heading so the
                // jump leans toward the target.
                final Vector3i vec5 = new Vector3i((this.track.ballSide == 0) ? CourtPlayer.LANE_OFFSET : (-CourtPlayer.LANE_OFFSET), 199753, 0);
                final Vector3i target = this.arbiter.position;
                final Vector3i vector3i = new Vector3i(target.x, target.y + 65536, target.z);
                final Vector3i vec6 = Utility.takeVec3();
                final Vector3i vec7 = Utility.takeVec3();
                vec6.setDifference(vec5, target);
                vec7.setDifference(vector3i, target);
                vec4.setCross(vec6, vec7);
                final int dot3 = Utility.dot3(vec4, vec5);
                final int dot4;
                if (Math.abs(dot4 = Utility.dot3(vec4, this.position)) > Math.abs(dot3)) {
                    vec4.scaleBy(-65536);
                }
                else if (dot4 == dot3) {
                    vec4.set(0, 0, 0);
                }
                vec4.normalize();
                Utility.returnVec3(vec6);
                Utility.returnVec3(vec7);
                this.heading.add(vec4);
                this.heading.normalize();
                this.targetThrottle = Utility.fixedSqrt(Utility.fixedMul(1284504, rate));
                // Keep a quarter of the prior speed and add 1.0.
                this.burstSpeed = Utility.fixedMul(16384, this.burstSpeed);
                this.burstSpeed += 65536;
                this.followVehicle(this.arbiter);
                n = 2;
                Utility.returnVec3(vec3);
                Utility.returnVec3(vec4);
                break;
            }
            case 8: {
                this.brakeLimit = 0;
                this.timer = 0;
                this.burstSpeed = 0;
                this.boosting = false;
                this.pedalSpeed = 131072;
                this.setCurveFor(15);
                n = 0;
                this.updateOffset(0);
                this.reflectTarget();
                break;
            }
            case 9: {
                if (this.arbiter.active != null) {
                    this.aimAt(this.arbiter.active);
                }
                n = 13;
                break;
            }
            case 10: {
                this.burstSpeed = 0;
                n = 10;
                break;
            }
            case 11: {
                // Coming from mode 15 picks a new kind. If it equals the current kind, the kind
                // change is skipped (-1).
                if (mode2 == 15) {
                    n = this.track.resolveAction(false);
                    if (n == this.kind) {
                        n = -1;
                    }
                    break;
                }
                n = 0;
                break;
            }
            case 12: {
                n = 8;
                this.progress = 0;
                break;
            }
            case 13: {
                n = 6;
                this.brakeLimit = this.progress;
                this.timer = modeParam;
                break;
            }
            case 15: {
                this.burstSpeed = 0;
                n = this.track.resolveAction(false);
                break;
            }
        }
        // A kind of -1 means the animation is left unchanged.
        if (n != -1) {
            this.setKind(n, modeParam);
        }
    }
    
    public final int distanceTo(final Vector3i vector3i) {
        final Vector3i vector3i2;
        (vector3i2 = new Vector3i()).setDifference(vector3i, this.position);
        return vector3i2.length();
    }
    
    public final int fillTargetDelta(final boolean b, final Vector3i vector3i) {
        if (this.mirrored) {
            vector3i.x = (b ? CourtPlayer.ANCHOR_X : CourtPlayer.ANCHOR_NEG_X);
        }
        else {
            vector3i.x = (b ? CourtPlayer.ANCHOR_NEG_X : CourtPlayer.ANCHOR_X);
        }
        vector3i.x -= this.position.x;
        vector3i.y = 0;
        vector3i.z = -this.position.z;
        return Utility.fixedMul(vector3i.x, vector3i.x) + Utility.fixedMul(vector3i.z, vector3i.z);
    }
    
    public final void notifyEvents(final int n, final int n2, final boolean b, final CourtPlayer overtaker) throws IOException {
        // Bit meanings: 0x1 triggers a mode change, 0x20 means throttle held and is stored in
        // flags, and 0x1000 is a modifier that swaps 0↔1 and 2↔3. 0xFFFFFFDF clears bit 0x20 and
        // 0xFFFFEFFF clears bit 0x1000. Several handlers can fire for one event mask, in this
        // order.
        if ((n & 0x1) != 0x0) {
            if (b && (this.mode == 0 || this.mode == 2)) {
                if (this.arbiter.active == this) {
                    this.sideFlag = this.isOnTrack();
                    this.setMode(this.chooseNextMode(), n2);
                    this.flags &= 0xFFFFFFDF;
                }
            }
        }
        if ((n & 0x4) != 0x0) {
            if (b && this.mode != 5 && this.mode != 6) {
                this.flags &= 0xFFFFFFDF;
                this.setMode(5, n2);
            }
        }
        if ((n & 0x8) != 0x0) {
            if (b && this.mode >= 0 && this.mode <= 3) {
                this.flags &= 0xFFFFFFDF;
                // Race mode 2 never enters mode 7 from here.
                if (this.track.getGameMode() != 2) {
                    this.setMode(7, n2);
                }
            }
        }
        if ((n & 0x80000) != 0x0) {
            if (b && this.mode >= 0 && this.mode <= 3) {
                this.flags &= 0xFFFFFFDF;
                this.setMode(8, n2);
            }
        }
        if ((n & 0x10) != 0x0) {
            if (b && this.mode >= 0 && this.mode <= 3) {
                this.flags &= 0xFFFFFFDF;
                this.setMode(9, n2);
            }
        }
        if ((n & 0x10000) != 0x0) {
            if (b && this.mode >= 0 && this.mode <= 3 && this.arbiter.active != this) {
                this.flags &= 0xFFFFFFDF;
                this.overtaker = overtaker;
                this.setMode(10, n2);
            }
        }
        if ((n & 0x20) != 0x0) {
            if (this.mode >= 0 && this.mode <= 3) {
                if (b) {
                    // Throttle moves to mode 2 or 3 depending on the 0x1000 modifier. It is
                    // refused (bit cleared) when canBrake is false.
                    if (this.canBrake) {
                        this.flags |= 0x20;
                        if (this.mode != 2 && (this.flags & 0x1000) == 0x0) {
                            this.setMode(2, n2);
                        }
                        else if (this.mode != 3 && (this.flags & 0x1000) != 0x0) {
                            this.setMode(3, n2);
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
        if ((n & 0x1000) != 0x0) {
            if (b) {
                this.flags |= 0x1000;
                if (this.mode == 0) {
                    this.setMode(1, n2);
                }
                else if (this.mode == 2) {
                    this.setMode(3, n2);
                }
                if (this == this.track.focusPlayer) {
                    this.track.queueEvent(3);
                }
            }
            else {
                this.flags &= 0xFFFFEFFF;
                if (this.mode == 1) {
                    this.setMode(0, n2);
                }
                else if (this.mode == 3) {
                    this.setMode(2, n2);
                }
            }
        }
        if ((n & 0x20000) != 0x0) {
            if (b && (this.mode == 0 || this.mode == 2)) {
                this.flags &= 0xFFFFFFDF;
                // Steers two lane distances toward the car's own side before mode 15.
                this.steerTarget.x = ((this.side == 0) ? 1677931 : -1677931) << 1;
                this.steerTarget.z = 0;
                this.setMode(15, n2);
            }
        }
        if ((n & 0x400000) != 0x0) {
            if (b) {
                this.updateSlide(n2, 10000);
                this.setKind(18, n2);
            }
        }
    }
    
    public final void updateSpeed(final int n, final int n2) throws IOException {
        final int ticksToPixels = this.ticksToPixels(n2);
        int n3;
        if (this.mode == 6 || this.mode == 8) {
            n3 = this.steerGain;
        }
        else {
            n3 = -642252;
        }
        // Projectile-style update. n4 is the current vertical speed, v + a·t, and n5 is the
        // height, v·t + a·t²/2. Both use the squared elapsed time from ticksToPixels.
        final int n4 = n + Utility.fixedMul(n3, Utility.fixedSqrt(ticksToPixels));
        int n5 = Utility.fixedMul(n, Utility.fixedSqrt(ticksToPixels)) + Utility.fixedMul(n3 >> 1, ticksToPixels);
        // A falling car that is not the focus, not in mode 6 or 8, and is near the ground sets
        // pendingBoost. resolveContact then applies the contact on the next pass.
        if (this.mode != 6 && this.mode != 8 && n4 < 0 && n5 < 5000 && this.arbiter.active == this) {
            this.pendingBoost = true;
            if (n5 < 0) {
                n5 = 0;
            }
        }
        else {
            // blocked adds brakeLimit as a floor offset to the height.
            if (this.blocked) {
                n5 += this.brakeLimit;
            }
            if (n5 < 0) {
                n5 = 0;
                // Landing in mode 4 returns the car to mode 0.
                if (this.mode == 4) {
                    this.setMode(0, n2);
                }
            }
        }
        this.progress = n5;
    }
    
    private void processEvents(final int n) throws IOException {
        final EventQueue sprite;
        if ((sprite = this.track.getAnimEvents(this.kind)) != null) {
            final int n2 = n - this.lastTick;
            final int advance;
            // Only newly passed events since the last call are handled. lapProgress records how
            // far the animation has been consumed.
            if ((advance = sprite.advance(this.lapProgress, n2)) > 0) {
                this.lapProgress = n2;
                for (int i = 0; i < advance; ++i) {
                    final int eventAt;
                    switch (eventAt = sprite.eventAt(i)) {
                        case -2022614817: {
                            if (this.overtaker != null) {
                                if (this.isAheadOf(this.overtaker)) {
                                    if (this.overtaker.driver.aiState != 3) {
                                        if (Utility.randomInt(100) < Utility.clamp(33 + (this.profile.ratio - this.overtaker.profile.ratio) / 655, 10, 75)) {
                                            this.overtaker.engage(n, this);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case -1760683980: {
                            this.boosting = false;
                            break;
                        }
                        case -1062034221: {
                            // Offset the position by curve, rotated into the car's facing: z is
                            // the forward part and x the sideways part.
                            this.position.x += Utility.fixedMul(this.velocity.x, this.curve.z);
                            this.position.z += Utility.fixedMul(this.velocity.z, this.curve.z);
                            this.position.x += Utility.fixedMul(this.velocity.z, this.curve.x);
                            this.position.z += Utility.fixedMul(-this.velocity.x, this.curve.x);
                            if (this.driver.aiState != 3) {
                                this.clampPosition();
                            }
                            if (isCornerIndex(this.kind)) {
                                this.setMode(2, n);
                                this.burstSpeed = this.profile.bias;
                                break;
                            }
                            this.setMode(0, n);
                            break;
                        }
                        case -880051475:
                        case 434796043:
                        case 1369337572:
                        case 1610468052: {
                            final int nextAction = this.track.resolveAction(false);
                            this.setKind(nextAction, n);
                            this.updateOffset(nextAction);
                            // SPOT_Y and SPOT_X are indexed by kind minus 28. Kinds
                            // from nextAction here must be 28 or higher.
                            this.speedBase = 199753 - MatchScreen.SPOT_Y[nextAction - 28];
                            this.applyForce(this.bodyOffset.x, this.bodyOffset.z);
                            this.progress = this.speedBase;
                            this.velocity.set(this.mirrored ? 65536 : -65536, 0, 0);
                            this.steerTarget.copyFrom(this.velocity);
                            this.boosting = true;
                            break;
                        }
                        case -262417088:
                        case 2001343022:
                            // Mode 11 stops event processing entirely for this call.
                            if (this.mode == 11) {
                                return;
                            }
                            // Falls through so the brake curve also resets blocked and brakeLimit
                            // and restarts the timer.
                            this.computeBrakeCurve(n, (eventAt == -262417088) ? 15 : (this.kind - 28));
                            // falls through
                        case -852150587:
                            this.blocked = false;
                            this.brakeLimit = -1;
                            // falls through
                        case 1440277441:
                        case 1838503717: {
                            this.timer = n;
                            break;
                        }
                        case -611784316:
                        case -427705110:
                        case -391890263:
                        case 275776977:
                        case 1613502741: {
                            int n3;
                            if (eventAt != -611784316) {
                                n3 = this.track.resolveAction(true);
                            }
                            else {
                                n3 = 37;
                            }
                            this.setKind(n3, n);
                            this.timer = n;
                            this.boosting = false;
                            this.blocked = true;
                            break;
                        }
                        case 296876602: {
                            final CourtPlayer focus;
                            if ((focus = this.arbiter.active) != null) {
                                focus.pendingSwap = this;
                            }
                            break;
                        }
                        case 557322702: {
                            this.pendingBoost = true;
                            break;
                        }
                        case 574021816:
                        case 1365257524: {
                            this.pendingBoost = true;
                            this.drafting = false;
                            break;
                        }
                        case 971810940: {
                            // The state change and stat only count in the listed race modes. The
                            // stat index is side×3+slot.
                            if (this.track.matchRule == 0 || this.track.matchRule == 1 || this.track.matchRule == 4 || (this.track.matchRule == 3 && this.track.isBoosted(this.side))) {
                                this.track.getTeamAt(this.side).addHeat(1);
                                this.track.addStat(this.side * 3 + this.slot, 2, 1);
                                this.track.resetPointer(n);
                            }
                            break;
                        }
                        case 1457405809: {
                            this.pendingBoost = true;
                            this.boosting = true;
                            this.drafting = true;
                            this.lastEvent = n;
                            if (this.track != null) {
                                this.track.meterFlashing = true;
                            }
                            break;
                        }
                        case 1677192755: {
                            this.pendingTarget = this.leader;
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    public final void update(final CourtPlayer vehicle, final int n, final int n2, final int n3) throws IOException {
        // When the race is stopped, other cars only shift lastTick forward. This keeps their
        // animation time from jumping when the race resumes.
        if (this.track.powerMove && this != this.arbiter.active) {
            this.lastTick += n2;
            return;
        }
        // Events run before the mode logic because they can change mode, kind and position for
        // this step.
        this.processEvents(n);
        if (this.pitStop && vehicle != this) {
            this.pitStop = false;
        }
        // Time in the current mode. The mode steps use it as the animation and trajectory clock.
        final int modeParam = n - this.modeParam;
        if (this == this.arbiter.active) {
            // b is true when forceAccum.x points in the side's own direction, and b2 when it
            // points away. Moving away clears wallTimer, moving toward it sets wallTimer to 750
            // ticks, and otherwise wallTimer counts down except in mode 6.
            final boolean b = (this.forceAccum.x > 0 && this.side == 0) || (this.forceAccum.x < 0 && this.side == 1);
            final boolean b2 = (this.forceAccum.x > 0 && this.side == 1) || (this.forceAccum.x < 0 && this.side == 0);
            if (b2) {
                this.wallTimer = 0;
            }
            else if (b) {
                this.wallTimer = 750;
            }
            else if (this.wallTimer > 0 && this.mode != 6) {
                this.wallTimer -= n2;
            }
        }
        else if (this.mode == 6 && n - this.lastEvent > 5000) {
            this.setMode(0, n);
        }
        switch (this.mode) {
            case 6: {
                if (this.pendingTarget != null) {
                    this.setMode(0, n);
                    break;
                }
                if (this.boosting) {
                    this.timer += n2;
                }
                if (this.timer > 0 && !this.boosting) {
                    int targetThrottle;
                    if (!this.blocked) {
                        targetThrottle = this.targetThrottle;
                    }
                    else {
                        targetThrottle = 0;
                    }
                    this.updateSpeed(targetThrottle, n);
                }
                if (this.arbiter.active == this && !this.boosting) {
                    this.updateSteering(modeParam);
                    this.dirtyPos = true;
                    this.dirtyBox = true;
                    break;
                }
                break;
            }
            case 7:
            case 13: {
                final int ticksToPixels = this.ticksToPixels(n);
                // Mode 13 holds height at brakeLimit and lets gravity pull it down. Mode 7
                // launches with targetThrottle·t and the same gravity, -321126 (about -4.9 in
                // 16.16).
                int n4 = (this.mode == 13) ? this.brakeLimit : Utility.fixedMul(this.targetThrottle, Utility.fixedSqrt(ticksToPixels));
                final int fixedMul = Utility.fixedMul(-321126, ticksToPixels);
                n4 += fixedMul;
                if (this.mode == 13) {
                    if (n4 < 0) {
                        n4 = 0;
                    }
                    this.progress = n4;
                    break;
                }
                // timer counts down only once the car is descending. Kind 2 switches to kind 3
                // below half a unit of height.
                if (this.timer > 0) {
                    if (n4 < this.progress) {
                        this.timer -= n2;
                    }
                    if (this.kind == 2 && n4 < this.progress && n4 < 32768) {
                        this.setKind(3, n);
                    }
                    if (n4 < 0) {
                        n4 = 0;
                        // Only after the animation for the current kind has fully played
                        // (modeParam is the time in mode) does a landed car leave mode 7. With
                        // speed left it goes into a corner drive toward one heading step ahead,
                        // otherwise to mode 0.
                        if (modeParam >= this.track.getAnimEvents(this.kind).length) {
                            if (this.burstSpeed > 0) {
                                this.setMode(2, n);
                                final Vector3i vec3 = Utility.takeVec3();
                                vec3.copyFrom(this.position);
                                vec3.add(this.heading);
                                this.applyCorner(vec3);
                                Utility.returnVec3(vec3);
                            }
                            else {
                                this.setMode(0, n);
                            }
                        }
                    }
                    this.progress = n4;
                }
                final Vector3i vec4 = Utility.takeVec3();
                vec4.copyFrom(this.driver.correction);
                // Drift is applied scaled by the step length. It is undone when the move would
                // land on a lap-flagged position, so a car never drifts onto one.
                vec4.scaleBy(Utility.fixedDiv(n3, 65536));
                this.position.x += vec4.x;
                this.position.z += vec4.z;
                if (MatchScreen.isInGoal(this.position)) {
                    this.position.x -= vec4.x;
                    this.position.z -= vec4.z;
                }
                Utility.returnVec3(vec4);
                this.dirtyPos = true;
                this.dirtyBox = true;
                // The car stopped gaining height with the timer expired, so it returns to mode 0.
                // lastProgress is set to -1 so this cannot fire again on the next step with the
                // same value.
                if (this.timer <= 0 && this.lastProgress == this.progress && this.lastProgress != 0) {
                    this.setMode(0, n);
                    this.lastProgress = -1;
                }
                this.lastProgress = this.progress;
                break;
            }
            case 8: {
                if (this.timer > 0) {
                    if (this.boosting) {
                        this.timer += n2;
                    }
                    final int progress = this.progress;
                    if (!this.boosting) {
                        int targetThrottle;
                        if (!this.blocked) {
                            targetThrottle = this.targetThrottle;
                        }
                        else {
                            targetThrottle = 0;
                        }
                        this.updateSpeed(targetThrottle, n);
                    }
                    // Falling in mode 8. At about 2.05 units (134217) the focus car switches to
                    // kind 1 and yields focus once, on the step that crosses the threshold.
                    if (this.progress < progress) {
                        if (this.kind == 0) {
                            if (this.targetThrottle > 0) {
                                this.accelerating = false;
                            }
                            if (this == this.arbiter.active) {
                                final int n5 = 134217;
                                if (this.progress <= n5 && progress > n5) {
                                    this.setKind(1, n);
                                    this.drafting = false;
                                    this.track.countAssist(this);
                                }
                            }
                            if (this.progress < 32768) {
                                this.setKind(3, n);
                            }
                        }
                        else if (this.kind == 1 && !this.boosting) {
                            // Kind 1 freezes height at about 0.8 units (52297) and starts
                            // boosting, which stops the speed update until boosting ends.
                            final int n6 = 52297;
                            if (this.progress <= n6 && progress > n6) {
                                this.progress = n6;
                                this.boosting = true;
                            }
                        }
                    }
                    else {
                        this.accelerating = true;
                    }
                    if (!this.boosting) {
                        this.updateSteering(modeParam);
                    }
                    if (this.progress <= 0) {
                        this.progress = 0;
                        // Landing after the animation has played resets both the vehicle mode and
                        // the driver mode to 0.
                        if (modeParam >= this.track.getAnimEvents(this.kind).length) {
                            this.setMode(0, n);
                            this.enterMode(0, n);
                        }
                    }
                }
                break;
            }
            case 2:
            case 3: {
                this.integrateSpeed(vehicle, n, n3);
                break;
            }
            case 11: {
                if (modeParam >= this.targetSpeed) {
                    this.setMode(0, n);
                }
                break;
            }
            case 4: {
                if (this.timer > 0) {
                    this.updateSpeed(this.targetThrottle, n);
                    break;
                }
                break;
            }
            case 15: {
                if (this != this.arbiter.active) {
                    this.track.cancelAction();
                    this.setMode(0, n);
                    break;
                }
                break;
            }
            case 5: {
                if (this.leader != null) {
                    this.aimAt(this.leader);
                    break;
                }
                break;
            }
            case 10: {
                if (this.arbiter.active == this) {
                    this.resetMode(n);
                    break;
                }
                if (this.overtaker != null) {
                    this.aimAt(this.overtaker);
                    break;
                }
                break;
            }
            case 12: {
                this.forceAccum.copyFrom(this.heading);
                this.forceAccum.scaleBy(Utility.fixedMul(this.burstSpeed, n3));
                this.burstSpeed -= Utility.fixedMul(n3, 655360);
                if (this.burstSpeed < 0) {
                    this.burstSpeed = 0;
                }
                this.position.add(this.forceAccum);
                this.dirtyPos = true;
                this.dirtyBox = true;
                break;
            }
        }
        // Steering always runs last, after every mode has set steerTarget.
        this.stepCollision(n, n3);
    }
    
    private void integrateSpeed(final CourtPlayer vehicle, final int n, final int n2) throws IOException {
        // Acceleration while bit 0x20 (throttle held) is set is 10.0 per unit time. Other cars'
        // speed is simply zeroed.
        final int n3 = 655360;
        int n4;
        if (this.mode == 2) {
            n4 = this.profile.bias;
        }
        else {
            n4 = this.profile.biasScaled;
        }
        // The focus car loses one eighth of its top speed when heading back toward its own side.
        // The focus car is also capped at 0.875 of that.
        if (this == this.arbiter.active && this.driver.aiState != 3) {
            if (this.side == 0) {
                if (this.heading.x < 0) {
                    n4 -= (n4 >> 3);
                }
            }
            else if (this.heading.x > 0) {
                n4 -= (n4 >> 3);
            }
        }
        if (this.arbiter.active == this) {
            n4 = Utility.fixedMul(n4, 57344);
            this.frozen = false;
        }
        if ((this.flags & 0x20) != 0x0) {
            this.burstSpeed += Utility.fixedMul(n3, n2);
        }
        else if ((this == this.arbiter.active || this == vehicle) && this.driver.aiState != 3 && !this.track.inputLocked) {
            this.burstSpeed -= Utility.fixedMul(655360, n2);
        }
        else {
            this.burstSpeed = 0;
        }
        // frozen scales both speed and cap by 1.5.
        if (this.frozen) {
            this.burstSpeed = Utility.fixedMul(this.burstSpeed, 98304);
            n4 = Utility.fixedMul(n4, 98304);
        }
        if (this.burstSpeed > n4) {
            this.burstSpeed = n4;
        }
        else if (this.burstSpeed <= 0 && (this.flags & 0x20) == 0x0) {
            this.burstSpeed = 0;
            if (this.mode == 2) {
                this.setMode(0, n);
                return;
            }
            if (this.mode == 3) {
                this.setMode(1, n);
            }
            return;
        }
        int classifyHeading;
        if (this.mode == 3 && (classifyHeading = this.classifyHeading()) != this.kind) {
            this.setKind(classifyHeading, n);
        }
        final int fixedMul = Utility.fixedMul(this.burstSpeed, n2);
        // Each axis moves toward anchor and stops once it passes the anchor. That axis of the
        // heading is then zeroed and renormalized, so the car finishes the other axis in a
        // straight line.
        if (this.position.x != this.anchor.x) {
            this.forceAccum.x = Utility.fixedMul(this.heading.x, this.burstSpeed);
            int n5 = Utility.fixedMul(this.heading.x, fixedMul);
            // Force at least one unit of movement so a small heading times a small step cannot
            // stall short of the anchor forever.
            if (n5 == 0) {
                n5 = ((this.heading.x > 0) ? 1 : -1);
            }
            this.position.x += n5;
            if (this.heading.x > 0) {
                if (this.position.x > this.anchor.x) {
                    this.anchor.x = this.position.x;
                    this.heading.x = 0;
                    this.heading.normalize();
                }
            }
            else if (this.position.x < this.anchor.x) {
                this.anchor.x = this.position.x;
                this.heading.x = 0;
                this.heading.normalize();
            }
        }
        else {
            this.forceAccum.x = 0;
        }
        if (this.position.z != this.anchor.z) {
            this.forceAccum.z = Utility.fixedMul(this.heading.z, this.burstSpeed);
            int n6 = Utility.fixedMul(this.heading.z, fixedMul);
            if (n6 == 0) {
                n6 = ((this.heading.z > 0) ? 1 : -1);
            }
            this.position.z += n6;
            if (this.heading.z > 0) {
                if (this.position.z > this.anchor.z) {
                    this.anchor.z = this.position.z;
                    this.heading.z = 0;
                    this.heading.normalize();
                }
            }
            else if (this.position.z < this.anchor.z) {
                this.anchor.z = this.position.z;
                this.heading.z = 0;
                this.heading.normalize();
            }
        }
        else {
            this.forceAccum.z = 0;
        }
        if (this.driver.aiState != 3) {
            this.clampPosition();
        }
        // Both axes have reached the anchor, so a synthetic release of bit 0x20 (32) is sent
        // through notifyEvents. This takes the car back out of throttle modes.
        if (this.forceAccum.x == 0 && this.forceAccum.z == 0 && n2 != 0) {
            this.notifyEvents(32, n, false, null);
        }
        this.dirtyPos = true;
        this.dirtyBox = true;
    }
    
    /**
     * Modes 4, 6, 7 and 12 own their movement and ignore new corner targets.
     */
    public final void applyCorner(final Vector3i vector3i) {
        switch (this.mode) {
            case 4:
            case 6:
            case 7:
            case 12: {
                return;
            }
            default: {
                final Vector3i vec3 = new Vector3i();
                this.anchor.set(vector3i.x, 0, vector3i.z);
                vec3.setDifference(this.anchor, this.position);
                // keep each non-zero component at least 1024 in magnitude
                if (vec3.x > 0) {
                    vec3.x = Math.max(vec3.x, 1024);
                }
                else if (vec3.x < 0) {
                    vec3.x = Math.min(vec3.x, -1024);
                }
                if (vec3.z > 0) {
                    vec3.z = Math.max(vec3.z, 1024);
                }
                else if (vec3.z < 0) {
                    vec3.z = Math.min(vec3.z, -1024);
                }
                vec3.x <<= 2;
                vec3.z <<= 2;
                this.heading.copyFrom(vec3);
                this.heading.normalize();
            }
        }
    }
    
    /**
     * Same mode gate as applyCorner. The heading is taken as given, not recomputed.
     */
    public final void setPositionFrom(final Vector3i vector3i, final Vector3i vector3i2) {
        switch (this.mode) {
            case 4:
            case 6:
            case 7:
            case 12: {
                return;
            }
            default: {
                this.anchor.set(vector3i.x, 0, vector3i.z);
                this.heading.copyFrom(vector3i2);
            }
        }
    }
    
    public final void setSide(final boolean mirrored) throws IOException {
        this.progress = 0;
        this.mirrored = mirrored;
        // setMode is called twice so that mode 0 is both the previous and the current mode.
        // Branches that look at the prior mode then see a settled state.
        this.setMode(0, 0);
        this.setMode(0, 0);
    }
    
    /**
     * Reach test for catching the target. There is a 500-tick cooldown after lastEvent, and modes
     * 12 and 13 never qualify. The horizontal distance squared must be within (n+n2)². The target
     * height y must lie between progress-n2 and progress+n2+jump reach, and mode 7 jumps a little
     * higher (137625 against 131072).
     */
    public final boolean canOvertake(final Vector3i vector3i, final int n, final int n2, final int n3) {
        final Vector3i vector3i2 = new Vector3i();
        final Vector3i vector3i3 = new Vector3i();
        if (n3 - this.lastEvent < 500) {
            return false;
        }
        if (this.mode != 12 && this.mode != 13) {
            int n4;
            if (this.mode == 7) {
                n4 = Utility.fixedMul(137625, this.profile.ratio);
            }
            else {
                n4 = Utility.fixedMul(131072, this.profile.ratio);
            }
            vector3i3.set(this.position.x, 0, this.position.z);
            vector3i2.setDifference(vector3i, vector3i3);
            final int n5;
            // Both sides compare squares in 16.16 units, so no square root is needed.
            if (Utility.fixedMul(vector3i2.x, vector3i2.x) + Utility.fixedMul(vector3i2.z, vector3i2.z) <= Utility.fixedMul(n5 = n2 + n, n5)) {
                if (this.progress - n2 > vector3i.y) {
                    return false;
                }
                if (this.progress + n4 + n2 < vector3i.y) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }
    
    public final boolean isLeadingAndFree() {
        if (this == this.track.focusPlayer) {
            // Jump reach is progress plus twice ratio. At least about 2.74 units (179778) is
            // needed.
            if (this.progress + Utility.fixedMul(131072, this.profile.ratio) < 179778) {
                return false;
            }
            return MatchScreen.isInGoal(this.position);
        }
        else {
            return false;
        }
    }
    
    public final void setSteerTarget(final boolean b) {
        boolean b2;
        if (b) {
            b2 = this.position.x >= 0;
        }
        else {
            b2 = this.mirrored;
        }
        final Vector3i vector3i;
        (vector3i = new Vector3i()).x = (b2 ? CourtPlayer.LANE_OFFSET : (-CourtPlayer.LANE_OFFSET));
        vector3i.y = 0;
        vector3i.z = 0;
        this.steerTarget.setDifference(vector3i, this.position);
    }
    
    public final boolean isNearCenter() {
        final int fixedMul;
        if ((fixedMul = Utility.fixedMul(this.position.x, this.position.x) + Utility.fixedMul(this.position.z, this.position.z)) <= 219185) {
            return true;
        }
        return false;
    }
    
    public final boolean isOnTrack() {
        // Any position on the other half from the car's own side counts as on track.
        if (this.position.x >= 0 != this.mirrored) {
            return true;
        }
        final int abs;
        // Outside the inner edge region, the car counts as on track only far enough along z.
        // Between EDGE_LIMIT and that band, a circle of radius squared 2374893 around the lane
        // point is excluded unless z already passes SIDE_LIMIT.
        if ((abs = Math.abs(this.position.x)) >= CourtPlayer.HALF_WIDTH - 104871) {
            return Math.abs(this.position.z) >= CourtPlayer.SIDE_LIMIT;
        }
        if (abs >= CourtPlayer.EDGE_LIMIT) {
            if (Math.abs(this.position.z) >= CourtPlayer.SIDE_LIMIT) {
                return true;
            }
            final Vector2i bounds = Utility.takeVec2();
            final int n = (this.position.x >= 0) ? CourtPlayer.LANE_OFFSET : (-CourtPlayer.LANE_OFFSET);
            bounds.x = this.position.x - n;
            bounds.y = this.position.z;
            final int lengthSquared = bounds.squaredLength();
            Utility.returnVec2(bounds);
            return lengthSquared >= 2374893;
        }
        return true;
    }
    
    public final void stepCar(final Ball carMotion, final int n, final int n2) throws IOException {
        boolean holdInput = true;
        if (this != this.track.focusPlayer) {
            holdInput = this.driver.handleHold();
        }
        // Contact with another side sets the lap state from the stage. This is done before pending
        // boost and target are cleared.
        if (holdInput && carMotion.passer != null && carMotion.passer.side != this.side) {
            if (carMotion.state == 3) {
                this.track.showMessage(3, n);
            }
            else if (carMotion.state == 0) {
                this.track.showMessage(2, n);
            }
        }
        this.pendingBoost = false;
        this.pendingTarget = null;
        carMotion.engage(this, holdInput, n, n2);
    }
    
    public final Vector3i takeBodyVector() {
        if (this.dirtyPos) {
            this.updateBodyVector();
        }
        return this.lateral;
    }
    
    public final int getLateral() {
        if (this.dirtyPos) {
            return this.updateBodyVector();
        }
        return this.cachedDist;
    }
    
    /**
     * lateral is the unit vector from the car to its own anchor point, ignoring height. cachedDist
     * is the distance before normalizing. dirtyPos must be set whenever position changes, or stale
     * values are returned.
     */
    public final int updateBodyVector() {
        this.lateral.set(this.mirrored ? CourtPlayer.ANCHOR_X : CourtPlayer.ANCHOR_NEG_X, 0, 0);
        this.lateral.subtract(this.position);
        this.lateral.y = 0;
        this.cachedDist = this.lateral.normalize();
        this.dirtyPos = false;
        return this.cachedDist;
    }
    
    /**
     * The box index is cached separately and depends on takeBodyVector. Both dirty flags are set
     * together wherever position moves.
     */
    public final int getBoxIndex() {
        if (this.dirtyBox) {
            final Vector3i vec3 = Utility.takeVec3();
            vec3.copyFrom(this.takeBodyVector());
            final Vector2i vec4 = Utility.takeVec2(-vec3.x, -vec3.z);
            this.cachedBox = GameData.directionIndex(vec4, this.mirrored);
            Utility.returnVec2(vec4);
            Utility.returnVec3(vec3);
            this.dirtyBox = false;
        }
        return this.cachedBox;
    }
    
    public final boolean trailsLeader(final Vector3i vector3i) {
        final Vector3i vector3i2;
        (vector3i2 = new Vector3i()).setDifference(vector3i, this.position);
        vector3i2.y = 0;
        if (vector3i2.length() <= this.profile.scale) {
            vector3i2.normalize();
            final int dot3;
            // Trailing means within scale and the direction is within 60° of steerTarget
            // (dot product of at least 0.5).
            if ((dot3 = Utility.dot3(vector3i2, this.steerTarget)) >= 32768) {
                return true;
            }
        }
        return false;
    }
    
    public final int computePriority(final boolean b) {
        int n = 65536;
        this.mult = 65536;
        final int computeBaseWeight = this.computeBaseWeight();
        if (b) {
            final Team opposingTeam = this.track.getOpponents(this);
            CourtPlayer vehicle = null;
            int n2 = Integer.MAX_VALUE;
            // Projects the opposing cars onto steerTarget relative to this car. Only cars ahead
            // (n4 >= 0) are considered, and the nearest one lowers priority.
            final int n3 = -Utility.dot3(this.position, this.steerTarget);
            for (int i = 0; i < 3; ++i) {
                final CourtPlayer slot;
                final int n4;
                if ((n4 = Utility.dot3((slot = opposingTeam.getSlot(i)).position, this.steerTarget) + n3) >= 0) {
                    if (vehicle == null || n4 < n2) {
                        n2 = n4;
                        vehicle = slot;
                    }
                }
            }
            if (vehicle != null) {
                // Penalty when an opponent is within two units ahead: up to 0.6 plus or minus
                // 0.15, by lane difference (×1/12 per lane, clamped to ±1). Priority never goes
                // below 0.25.
                n = 65536 - Utility.fixedMul(Utility.clamp(131072 - n2, 0, 65536), 39321 + Utility.fixedMul(Utility.clamp(Utility.fixedMul(vehicle.profile.lane - this.profile.lane << 16, 5461), -65536, 65536), 9830));
            }
            else {
                n = 65536;
            }
        }
        final int fixedMul = Utility.fixedMul(computeBaseWeight, n);
        int fixedMul2;
        // Cars on the side opposite the focus car are scaled by 0.5 + throttleBias/100. The main
        // side gets a further ×1.25.
        if (this.side != this.track.focusPlayer.side) {
            fixedMul2 = Utility.fixedMul(fixedMul, 32768 + this.track.difficulty * 655);
        }
        else {
            fixedMul2 = fixedMul;
        }
        if (this.track.isBoosted(this.side)) {
            fixedMul2 = Utility.fixedMul(fixedMul2, 81920);
        }
        return fixedMul2;
    }
    
    public final int computeBaseWeight() {
        final int fixedSqrt = Utility.fixedSqrt(this.fillTargetDelta(true, new Vector3i()));
        // Base weight is 0.5 + 0.5·grip/100. Beyond about 6.1 units from the anchor, it falls
        // off linearly. Past about 9.14 units the weight is ignored and a fixed 0.25 scale is
        // used.
        final int n = 32768 + Utility.fixedMul(32768, Utility.fixedMul(this.profile.grip << 16, 655));
        int fixedMul;
        if (fixedSqrt <= 399507) {
            fixedMul = n;
        }
        else {
            final int falloff = Utility.fixedMul(58982, 65536 - Utility.fixedMul(fixedSqrt - 399507, 7167)) + 6554;
            fixedMul = Utility.fixedMul(falloff, n);
            if (fixedSqrt > 599261) {
                fixedMul = Utility.fixedMul(falloff, 16384);
            }
        }
        return fixedMul;
    }
    
    public final int getWidth() {
        return Utility.fixedMul(this.profile.scaleC, 40864);
    }
    
    public final void requestPit() {
        this.pitRequest = true;
    }
    
    public final boolean isAheadOf(final CourtPlayer vehicle) {
        final int distanceTo;
        if ((distanceTo = this.distanceTo(vehicle.position)) <= 222603) {
            return true;
        }
        return false;
    }
    
    public final void updateSlide(final int n, final int targetSpeed) throws IOException {
        if (this.mode == 2 || this.mode == 0 || this.mode == 15) {
            this.targetSpeed = targetSpeed;
            this.setMode(11, n);
        }
    }
    
    public final void resetMode(final int n) throws IOException {
        this.setMode(0, n);
    }
    
    public final void markBlocked() {
        if (this != this.arbiter.active) {
            this.frozen = true;
        }
    }
    
    public final void clearBlocked() {
        this.frozen = false;
    }
    
    public final void resetState() {
        // Returns to the same idle defaults as reset, without reattaching the driver.
        this.mode = -1;
        this.burstSpeed = 0;
        this.targetThrottle = 0;
        this.lastEvent = -500;
        this.flags = 0;
        this.pendingBoost = false;
        this.pendingTarget = null;
        this.leader = null;
        this.pendingSwap = null;
        this.headingAngle = 0;
        this.velocity.set(65536, 0, 0);
        this.steerTarget.copyFrom(this.velocity);
        this.canBrake = true;
        this.braking = false;
        this.cachedDist = 0;
        this.lateral.set(0, 0, 0);
        this.dirtyPos = true;
        this.dirtyBox = true;
        this.pitStop = false;
        this.pitRequest = false;
        this.lateralOffset.set(0, 0, 0);
        this.boosting = false;
    }
    
    public final boolean isCloseTo(final CourtPlayer vehicle) {
        final Vector3i vector3i;
        (vector3i = new Vector3i()).setDifference(vehicle.position, this.position);
        if (Utility.dot3(vector3i, this.velocity) > 0) {
            return true;
        }
        final int n;
        // Cars ahead along velocity always count as close. Behind, the raw length is compared
        // against a squared value.
        if (vector3i.length() > Utility.fixedMul(n = 59930 + CourtPlayer.EXTRA_LIMIT, n)) {
            return false;
        }
        return true;
    }
    
    public final boolean tryBrake(final int n) throws IOException {
        if (this.mode == 7 && this.isLeadingAndFree()) {
            this.triggerMode(n);
            return true;
        }
        return false;
    }
    
    public final boolean tryInteract(final CourtPlayer vehicle, final int n) throws IOException {
        final CourtPlayer focus = this.arbiter.active;
        final Vector3i vector3i = new Vector3i();
        int width = this.getWidth();
        int width2 = vehicle.getWidth();
        // Width is quartered when neither car is the focus, so background cars overlap more before
        // reacting.
        if (this != focus && vehicle != focus) {
            width >>= 2;
            width2 >>= 2;
        }
        final int n2;
        final int fixedMul = Utility.fixedMul(n2 = width2 + width, n2);
        vector3i.setDifference(vehicle.position, this.position);
        vector3i.y = 0;
        final int length;
        // No overlap, or exactly the same position (length 0 would divide by zero below), means no
        // interaction.
        if ((length = vector3i.length()) > fixedMul || length <= 0) {
            return false;
        }
        final int dot3 = Utility.dot3(this.heading, vector3i);
        final int dot4 = Utility.dot3(vehicle.heading, vector3i);
        final int dot5 = Utility.dot3(vehicle.heading, this.heading);
        final int fixedSqrt;
        if ((fixedSqrt = Utility.fixedSqrt(length)) <= 0) {
            return false;
        }
        // The focus car hitting an opponent head-on is placed exactly one combined width away from
        // the other car. The offset is halfway between the reversed facing and the line between
        // them.
        if ((focus == this || focus == vehicle) && focus.mode != 15 && vehicle.side != this.side && Utility.dot3(this.velocity, vector3i) > 0 && this.track.getGameMode() != 2) {
            // the focused car is pushed back along its reversed facing, away from the other car
            final CourtPlayer vehicle2 = (focus == this) ? vehicle : this;
            final Vector3i vector3i2;
            (vector3i2 = new Vector3i()).copyFrom(focus.velocity);
            vector3i2.x *= -1;
            vector3i2.y = 0;
            vector3i2.z *= -1;
            vector3i2.normalize();
            final Vector3i vector3i5;
            (vector3i5 = new Vector3i()).setDifference(focus.position, vehicle2.position);
            vector3i5.y = 0;
            vector3i5.normalize();
            final Vector3i vector3i6;
            (vector3i6 = new Vector3i()).setSum(vector3i5, vector3i2);
            vector3i6.normalize();
            vector3i6.scaleBy(n2);
            if (focus.canPass()) {
                vector3i6.add(vehicle2.position);
                focus.copyFromPosition(vector3i6);
            }
        }
        else {
            // separate both cars along the line between them
            final Vector3i vector3i7 = new Vector3i();
            // Normalize by the root, then move each car half the overlap. If one car cannot be
            // moved, the other is moved the full overlap.
            vector3i.scaleBy(Utility.fixedReciprocal(fixedSqrt));
            vector3i.scaleBy(n2 - fixedSqrt >> 1);
            if (vehicle.canPass()) {
                vector3i7.setSum(vehicle.position, vector3i);
                if (!this.canPass()) {
                    vector3i7.add(vector3i);
                }
                vehicle.copyFromPosition(vector3i7);
            }
            if (this.canPass()) {
                vector3i7.setDifference(this.position, vector3i);
                if (!vehicle.canPass()) {
                    vector3i7.subtract(vector3i);
                }
                this.copyFromPosition(vector3i7);
            }
        }
        if (vehicle.side == this.side) {
            return true;
        }
        // A duel between the focus car in mode 6 or 8 and an opponent in mode 7. Scores from
        // aggression, defence or skill, and current height decide who is knocked into mode 13. The
        // focus car's opponent gets 5% bonus, or 15% if it is the focus car.
        if ((focus == vehicle && (vehicle.mode == 6 || vehicle.mode == 8) && this.mode == 7) || (focus == this && (this.mode == 6 || this.mode == 8) && vehicle.mode == 7)) {
            final CourtPlayer vehicle3 = (focus == this) ? vehicle : this;
            int n3 = 0;
            int n5;
            if (!this.track.isBoosted(focus.side) && !focus.boosting) {
                final GameData.RowEntry profile = vehicle3.profile;
                final GameData.RowEntry profile2 = focus.profile;
                final int n6 = Utility.fixedMul(vehicle3.progress, 1638400) >> 16;
                final int fixedMul2 = Utility.fixedMul(focus.progress, 1638400) >> 16;
                final int n8 = 2 * profile.steering + 5 * profile.braking + 1 * n6;
                n5 = 2 * profile2.steering + 5 * profile2.aero + 1 * fixedMul2;
                int n7 = 5;
                if (vehicle3 == this.track.focusPlayer) {
                    n7 += 10;
                }
                n3 = n8 + n8 * n7 / 100;
            }
            else {
                n5 = 100;
            }
            final int n10;
            // A score gap of 100 or more decides the duel outright. Otherwise a roll of 150 picks
            // the favoured, the unfavoured, or both with an extra margin of up to 100.
            if ((n10 = n5 - n3) >= 100) {
                vehicle3.triggerMode(n);
            }
            else if (n10 <= -100) {
                focus.triggerMode(n);
            }
            else {
                final int n7 = 50 + 50 * Math.abs(n10) / 100;
                int n9;
                if ((n9 = Utility.randomInt(150)) <= n7) {
                    if (n3 >= n5) {
                        focus.triggerMode(n);
                    }
                    else {
                        vehicle3.triggerMode(n);
                    }
                }
                else if (n9 <= 100) {
                    if (n3 >= n5) {
                        vehicle3.triggerMode(n);
                    }
                    else {
                        focus.triggerMode(n);
                    }
                }
                else {
                    focus.triggerMode(n);
                    vehicle3.triggerMode(n);
                }
            }
            Utility.randomInt(100);
        }
        // The headings are nearly opposite (dot product below about -0.87). A focus car at full
        // corner speed may bounce the other car with half its speed. Otherwise both slow to 0.75.
        if (dot5 < -56756) {
            int n9 = Utility.randomInt(1000);
            if (this.cachedDist > 219744) {
                n9 += 250;
            }
            if (vehicle == focus && vehicle.mode == 2 && vehicle.burstSpeed == vehicle.profile.bias && n9 < 500) {
                vector3i.scaleBy(-vehicle.burstSpeed >> 1);
                this.applyStep(n, vector3i);
                vehicle.burstSpeed = Utility.fixedMul(vehicle.burstSpeed, 49152);
            }
            else if (this == focus && this.mode == 2 && this.burstSpeed == this.profile.bias && n9 < 500) {
                vector3i.scaleBy(this.burstSpeed >> 1);
                vehicle.applyStep(n, vector3i);
                this.burstSpeed = Utility.fixedMul(this.burstSpeed, 49152);
            }
            else {
                vehicle.burstSpeed = Utility.fixedMul(vehicle.burstSpeed, 49152);
                this.burstSpeed = Utility.fixedMul(this.burstSpeed, 49152);
            }
        }
        else {
            // Glancing contact slows only the car facing into the other, by ×0.75.
            if (dot3 >= 32768) {
                this.burstSpeed = Utility.fixedMul(this.burstSpeed, 49152);
            }
            if (dot4 <= -32768) {
                vehicle.burstSpeed = Utility.fixedMul(vehicle.burstSpeed, 49152);
            }
        }
        return true;
    }
    
    public final boolean drafts() {
        if (this.mode == 6 || this.mode == 8) {
            return true;
        }
        if (this.mode == 4 || this.mode == 12 || this.mode == 13 || this.mode == 15) {
            return false;
        }
        if (this == this.arbiter.active && !this.canBrake) {
            return false;
        }
        if (this.driver.aiState == 3) {
            return false;
        }
        if (this.driver.driveMode == 6) {
            return false;
        }
        return true;
    }
    
    public final boolean canPass() {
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
        if (this == this.arbiter.active && !this.canBrake) {
            return false;
        }
        if (this.driver.aiState == 3) {
            return false;
        }
        if (this.driver.driveMode == 6) {
            return false;
        }
        return true;
    }
    
    public final boolean isSpecialMode() {
        return this.mode == 12 || this.mode == 13;
    }
    
    public final void engage(final int n, final CourtPlayer vehicle) throws IOException {
        if (this.mode == 6) {
            return;
        }
        this.aimAt(vehicle);
        this.setMode(12, n);
    }
    
    public final void applyStep(final int n, final Vector3i vector3i) throws IOException {
        if (this.mode == 6) {
            return;
        }
        final Vector3i vector3i2;
        (vector3i2 = new Vector3i()).copyFrom(vector3i);
        vector3i2.y = 0;
        // The push vector's length becomes the launch speed. steerTarget is reversed so the car
        // faces back toward the push.
        this.burstSpeed = vector3i2.normalize();
        this.heading.copyFrom(vector3i2);
        this.steerTarget.copyFrom(vector3i);
        this.steerTarget.scaleBy(-65536);
        this.setMode(12, n);
    }
    
    public final void triggerMode(final int n) throws IOException {
        this.setMode(13, n);
    }
    
    public final boolean requestOvertake(final Ball carMotion, final int n) {
        if (n - this.lastEvent < 500) {
            return false;
        }
        if (carMotion.active == null) {
            final boolean canOvertake;
            if (canOvertake = this.canOvertake(carMotion.position, this.profile.scaleB, CourtPlayer.REACH_MARGIN, n)) {
                // Success sets lastEvent 500 ahead, which blocks new attempts for 1000 ticks.
                this.lastEvent = n + 500;
            }
            return canOvertake;
        }
        final int n2 = this.getWidth() + CourtPlayer.REACH_MARGIN;
        final Vector3i vector3i;
        (vector3i = new Vector3i()).setDifference(carMotion.position, this.position);
        vector3i.y = 0;
        // With a focus car present, reach uses width plus margin and needs the jump top to reach
        // about 3.05 units. The cooldown is 750 on any near attempt, and success is rolled against
        // defence.
        if (vector3i.length() <= Utility.fixedMul(n2, n2) && this.progress + Utility.fixedMul(137625, this.profile.ratio) >= 199753 - CourtPlayer.REACH_MARGIN) {
            this.lastEvent = n + 750;
            if (Utility.randomInt(1100 - this.track.difficulty * 3) < this.profile.braking) {
                return true;
            }
        }
        return false;
    }
    
    public final boolean tryIntercept(final Vector3i vector3i, final Vector3i vector3i2, final CourtPlayer vehicle, final int lastEvent) {
        if (this.canOvertake(vector3i, this.profile.scaleC, CourtPlayer.REACH_MARGIN, lastEvent)) {
            this.lastEvent = lastEvent;
            final Vector3i vector3i3 = new Vector3i();
            vector3i3.setDifference(vector3i, vehicle.position);
            final int magnitude = vector3i3.dot();
            final boolean far = magnitude >= 1310720;
            if (Utility.dot3(vector3i2, this.velocity) < 0 || far) {
                // Chance grows with distance in whole units (×0.8) and the attacker's power, and
                // drops with the target's accuracy. It only applies when moving against vector3i2
                // or when at least 20 units away.
                final int chance = (magnitude >> 16) * 20 / 25 + (this.profile.power + 9) / 10 - (vehicle.profile.handling + 9) / 10;
                if (Utility.randomInt(100) < chance) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public final void followVehicle(final Ball carMotion) {
        this.steerTarget.setDifference(carMotion.position, this.position);
    }
    
    public final void copyPosition(final Vector3i vector3i) {
        vector3i.copyFrom(this.position);
        vector3i.y = this.progress;
    }
    
    public final void updateOvertake(final Ball carMotion, final int n, final int n2) throws IOException {
        final CourtPlayer pendingTarget = this.pendingTarget;
        final Vector3i vector3i = new Vector3i();
        final Vector3i vector3i2 = new Vector3i();
        final Vector3i vector3i3 = new Vector3i();
        final Vector3i vector3i4 = new Vector3i();
        if (carMotion.active == this && this.pendingTarget != this) {
            final boolean b = this.driver.aiState == 3;
            this.track.onPossession(carMotion, this, n);
            vector3i2.copyFrom(carMotion.position);
            vector3i2.y = 0;
            vector3i3.copyFrom(pendingTarget.position);
            vector3i3.y = 0;
            this.pendingTarget = null;
            int n3 = 786432;
            if (pendingTarget.mode == 8) {
                n3 += (n3 >> 1);
            }
            final int[] array = new int[3];
            // Sweep the target's movement against the reach radius of 12 units, or 18 in mode 8.
            // When there is no hit, the target's current spot is used with time 2.0.
            if (GameData.intersectSphere(vector3i3, pendingTarget.forceAccum, vector3i2, n3, array)) {
                // A negative first hit time with more than one hit falls back to the second hit.
                if (array[0] > 1 && array[1] < 0) {
                    array[1] = array[2];
                }
                vector3i.copyFrom(pendingTarget.forceAccum);
                vector3i.scaleBy(array[1]);
                vector3i.add(pendingTarget.position);
                vector3i.y = 0;
            }
            else {
                array[1] = 131072;
                vector3i.copyFrom(pendingTarget.position);
            }
            if (pendingTarget.mode == 8) {
                vector3i.y = pendingTarget.progress + 32768;
            }
            else {
                vector3i.y = 0;
            }
            // keep the target point inside the field bounds along the path
            if (vector3i.x <= -CourtPlayer.HALF_WIDTH && vector3i3.x > -CourtPlayer.HALF_WIDTH) {
                final int n4 = -CourtPlayer.HALF_WIDTH + 32768;
                vector3i4.setDifference(vector3i, vector3i3);
                vector3i4.z = Utility.fixedMul(Utility.fixedDiv(n4 - vector3i3.x, vector3i4.x), vector3i4.z);
                vector3i4.x = n4 - vector3i3.x;
                vector3i.setSum(vector3i4, vector3i3);
            }
            else if (vector3i.x >= CourtPlayer.HALF_WIDTH && vector3i3.x < CourtPlayer.HALF_WIDTH) {
                final int n5 = CourtPlayer.HALF_WIDTH - 32768;
                vector3i4.setDifference(vector3i, vector3i3);
                vector3i4.z = Utility.fixedMul(Utility.fixedDiv(n5 - vector3i3.x, vector3i4.x), vector3i4.z);
                vector3i4.x = n5 - vector3i3.x;
                vector3i.setSum(vector3i4, vector3i3);
            }
            if (vector3i.z <= -CourtPlayer.HALF_HEIGHT && vector3i3.z > -CourtPlayer.HALF_HEIGHT) {
                final int n6 = -CourtPlayer.HALF_HEIGHT + 32768;
                vector3i4.setDifference(vector3i, vector3i3);
                vector3i4.x = Utility.fixedMul(Utility.fixedDiv(n6 - vector3i3.z, vector3i4.z), vector3i4.x);
                vector3i4.z = n6 - vector3i3.z;
                vector3i.setSum(vector3i4, vector3i3);
            }
            else if (vector3i.z >= CourtPlayer.HALF_HEIGHT && vector3i3.z < CourtPlayer.HALF_HEIGHT) {
                final int n7 = CourtPlayer.HALF_HEIGHT - 32768;
                vector3i4.setDifference(vector3i, vector3i3);
                vector3i4.x = Utility.fixedMul(Utility.fixedDiv(n7 - vector3i3.z, vector3i4.z), vector3i4.x);
                vector3i4.z = n7 - vector3i3.z;
                vector3i.setSum(vector3i4, vector3i3);
            }
            pendingTarget.driver.steerTo(vector3i, n);
            // Accuracy below 75 may add up to ±0.5 units of error. The z sign alternates with the
            // tick parity.
            if (this.profile.handling < 75 && Utility.randomInt(65536) > Utility.fixedDiv(this.profile.handling, 75)) {
                final int n8 = Utility.randomInt(65536) - 32768;
                vector3i.x += n8;
                vector3i.z += ((n & 0x1) == 0x0) ? n8 : (-n8);
            }
            carMotion.startOvertake(pendingTarget, vector3i, array[1], n, n2);
            if (b) {
                this.driver.setMode(0, n);
            }
            return;
        }
        this.pendingTarget = null;
    }
    
    public final int classifyHeading() {
        final int dot3;
        // Heading within 45° of the car's facing (cos 45° ≈ 46341) gives kind 4. Heading more than
        // 135° away gives kind 11. For the rest, the side picks 11 or 12.
        if ((dot3 = Utility.dot3(this.velocity, this.heading)) >= 46341) {
            return 4;
        }
        if (dot3 <= -46341) {
            return 11;
        }
        if (Utility.dot3(new Vector3i(this.velocity.z, 0, -this.velocity.x), this.heading) < 0) {
            return 11;
        }
        return 12;
    }
    
    public final int chooseNextMode() {
        final int fillTargetDelta = this.fillTargetDelta(true, this.scratchVec);
        // Skill scales reach: 327 is about 0.005 per skill point. Moving toward the anchor with
        // speed or an active wall timer adds 0.5.
        int n = this.profile.aero * 327;
        final int dot3 = Utility.dot3(this.scratchVec, this.velocity);
        if ((this.burstSpeed > 0 || this.wallTimer > 0) && dot3 > 0) {
            n += 32768;
        }
        final int n2;
        // The far threshold is 3 + 3.5·n units and the near threshold is half of that. Beyond far
        // gives mode 4, and low-skill cars between near and far get mode 14.
        final int n3 = (n2 = 196608 + Utility.fixedMul(229376, n)) >> 1;
        int n4;
        if (fillTargetDelta > Utility.fixedMul(n2, n2)) {
            n4 = 4;
        }
        else if (MatchScreen.isInGoal(this.position)) {
            n4 = 14;
        }
        else if (this.profile.aero < 35) {
            if (fillTargetDelta > Utility.fixedMul(n3, n3)) {
                n4 = 14;
            }
            else {
                n4 = 6;
            }
        }
        else {
            n4 = 6;
        }
        return n4;
    }
    
    public final void stepCollision(final int n, final int n2) {
        // While driving toward a drag point with speed left, steer along the movement heading.
        // Modes 6 and 7 keep their own steering target.
        if (this.hasDragPoint && this.burstSpeed > 0 && this.mode != 7 && this.mode != 6 && this.heading.length() > 0) {
            this.steerTarget.copyFrom(this.heading);
        }
        this.steerTarget.normalize();
        final int dot3 = Utility.dot3(this.velocity, this.steerTarget);
        final int n3 = Utility.fixedMul(-this.velocity.z, this.steerTarget.x) + Utility.fixedMul(this.velocity.x, this.steerTarget.z);
        // Only the focus car, outside ai state 3 and modes 12 and 15, gets its animation kind
        // chosen by how it moves relative to its own side. The signs are flipped for side 0 so the
        // same tests work for both sides.
        if (this.arbiter.active == this && this.driver.aiState != 3 && this.mode != 12 && this.mode != 15) {
            int n4;
            int n5;
            int n6;
            if (this.side == 0) {
                n4 = -this.heading.x;
                n5 = -this.forceAccum.x;
                n6 = -this.steerTarget.x;
            }
            else {
                n4 = this.heading.x;
                n5 = this.forceAccum.x;
                n6 = this.steerTarget.x;
            }
            // The car is heading and moving toward the side's own end, past a quarter-unit heading
            // threshold. The steering target is reversed so the car faces backward while it moves,
            // and kind 14 is set.
            if (n4 > 16384 && n5 > 0) {
                if (n6 > 0) {
                    this.steerTarget.x *= -1;
                    this.steerTarget.z *= -1;
                }
                if (this.kind != 14) {
                    this.setKind(14, n);
                }
            }
            else if ((n5 < 0 || this.forceAccum.z != 0) && this.kind != 16) {
                this.setKind(16, n);
            }
        }
        // Already facing the target: the sideways component is under 256/65536 and the forward dot
        // product is positive. Copy the target direction directly, which avoids jitter from the
        // angle step.
        if (Math.abs(n3) < 256 && dot3 > 0) {
            this.steerTarget.copyFrom(this.velocity);
            return;
        }
        new Vector3i(0, 0, 0);
        final int n7 = n2 << 2;
        final int min = Math.min(65536, n7);
        // target angle in fixed-point radians (411775 is a full turn)
        int n8;
        // When a component is almost zero, use the exact axis angles (0, π, π/2, 3π/2) instead of
        // atan2Fixed.
        if (Math.abs(this.steerTarget.z) < 256) {
            if (this.steerTarget.x >= 0) {
                n8 = 0;
            }
            else {
                n8 = 205887;
            }
        }
        else if (Math.abs(this.steerTarget.x) < 256) {
            if (this.steerTarget.z >= 0) {
                n8 = 102944;
            }
            else {
                n8 = 308831;
            }
        }
        else {
            n8 = Utility.atan2Fixed(this.steerTarget.z, this.steerTarget.x);
        }
        int headingAngle;
        // Wrap the angle difference into the range -π to π so the car always turns the short way.
        // For example, a target of 0.1 rad with a current 6.2 rad gives -6.1, which wraps to about
        // +0.18.
        if ((headingAngle = n8 - this.headingAngle) > 205887) {
            headingAngle -= 411775;
        }
        else if (headingAngle < -205887) {
            headingAngle += 411775;
        }
        // Turn only a fraction of the remaining angle each step. The fraction is four times the
        // step length in 16.16 units, capped at 1.0, so a step of 0.25 or longer snaps straight
        // onto the target angle.
        final int fixedMul = Utility.fixedMul(headingAngle, min);
        this.headingAngle += fixedMul;
        // Keep headingAngle inside 0 to 2π (411775) so the next wrap of the difference stays
        // valid.
        if (this.headingAngle > 411775) {
            this.headingAngle -= 411775;
        }
        else if (this.headingAngle < 0) {
            this.headingAngle += 411775;
        }
        final int headingAngle3 = this.headingAngle;
        // Velocity is rebuilt from the angle as a unit vector with z flipped. atan2Fixed(z, x)
        // above and this cos/sin pair must use the same sign convention, or steering would turn
        // away from the target.
        final int fixedCos = Utility.fixedCos(-headingAngle3);
        final int fixedSin = Utility.fixedSin(-headingAngle3);
        this.velocity.x = fixedCos;
        this.velocity.y = 0;
        this.velocity.z = -fixedSin;
    }
    
    public final void readState(final DataInputStream dataInputStream) throws IOException {
        dataInputStream.readInt();
        // The two leading ints are the marker and count written by writeState and are skipped.
        // Field order must match writeState exactly. Both dirty flags are forced true so the
        // caches are rebuilt.
        dataInputStream.readInt();
        this.driver.readState(dataInputStream);
        this.mirrored = dataInputStream.readBoolean();
        this.side = dataInputStream.readInt();
        this.leader = this.track.readPlayer(dataInputStream);
        this.slot = dataInputStream.readInt();
        this.kind = dataInputStream.readInt();
        this.lapProgress = dataInputStream.readInt();
        this.lastTick = dataInputStream.readInt();
        this.progress = dataInputStream.readInt();
        this.brakeLimit = dataInputStream.readInt();
        this.position.readFrom(dataInputStream);
        this.velocity.readFrom(dataInputStream);
        this.steerTarget.readFrom(dataInputStream);
        this.forceAccum.readFrom(dataInputStream);
        this.hasDragPoint = dataInputStream.readBoolean();
        this.burstSpeed = dataInputStream.readInt();
        this.headingAngle = dataInputStream.readInt();
        this.targetThrottle = dataInputStream.readInt();
        this.lastEvent = dataInputStream.readInt();
        this.mode = dataInputStream.readInt();
        this.modeParam = dataInputStream.readInt();
        this.frozen = dataInputStream.readBoolean();
        this.blocked = dataInputStream.readBoolean();
        this.drafting = dataInputStream.readBoolean();
        this.pendingBoost = dataInputStream.readBoolean();
        this.pendingTarget = this.track.readPlayer(dataInputStream);
        this.pendingSwap = this.track.readPlayer(dataInputStream);
        this.overtaker = this.track.readPlayer(dataInputStream);
        this.anchor.readFrom(dataInputStream);
        this.heading.readFrom(dataInputStream);
        this.flags = dataInputStream.readInt();
        this.targetSpeed = dataInputStream.readInt();
        this.prevPos.readFrom(dataInputStream);
        this.bodyOffset.readFrom(dataInputStream);
        this.speedBase = dataInputStream.readInt();
        this.brakeGain = dataInputStream.readInt();
        this.steerGain = dataInputStream.readInt();
        this.pedalSpeed = dataInputStream.readInt();
        this.timer = dataInputStream.readInt();
        this.boosting = dataInputStream.readBoolean();
        this.canBrake = dataInputStream.readBoolean();
        this.braking = dataInputStream.readBoolean();
        this.cachedDist = dataInputStream.readInt();
        this.lateral.readFrom(dataInputStream);
        this.cachedBox = dataInputStream.readInt();
        this.pitStop = dataInputStream.readBoolean();
        this.pitRequest = dataInputStream.readBoolean();
        this.lateralOffset.readFrom(dataInputStream);
        this.dirtyPos = true;
        this.dirtyBox = true;
    }
    
    public final void writeState(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(296358452);
        dataOutputStream.writeInt(16);
        this.driver.writeState(dataOutputStream);
        dataOutputStream.writeBoolean(this.mirrored);
        dataOutputStream.writeInt(this.side);
        MatchScreen.writePlayer(this.leader, dataOutputStream);
        dataOutputStream.writeInt(this.slot);
        dataOutputStream.writeInt(this.kind);
        dataOutputStream.writeInt(this.lapProgress);
        dataOutputStream.writeInt(this.lastTick);
        dataOutputStream.writeInt(this.progress);
        dataOutputStream.writeInt(this.brakeLimit);
        this.position.writeTo(dataOutputStream);
        this.velocity.writeTo(dataOutputStream);
        this.steerTarget.writeTo(dataOutputStream);
        this.forceAccum.writeTo(dataOutputStream);
        dataOutputStream.writeBoolean(this.hasDragPoint);
        dataOutputStream.writeInt(this.burstSpeed);
        dataOutputStream.writeInt(this.headingAngle);
        dataOutputStream.writeInt(this.targetThrottle);
        dataOutputStream.writeInt(this.lastEvent);
        dataOutputStream.writeInt(this.mode);
        dataOutputStream.writeInt(this.modeParam);
        dataOutputStream.writeBoolean(this.frozen);
        dataOutputStream.writeBoolean(this.blocked);
        dataOutputStream.writeBoolean(this.drafting);
        dataOutputStream.writeBoolean(this.pendingBoost);
        MatchScreen.writePlayer(this.pendingTarget, dataOutputStream);
        MatchScreen.writePlayer(this.pendingSwap, dataOutputStream);
        MatchScreen.writePlayer(this.overtaker, dataOutputStream);
        this.anchor.writeTo(dataOutputStream);
        this.heading.writeTo(dataOutputStream);
        dataOutputStream.writeInt(this.flags);
        dataOutputStream.writeInt(this.targetSpeed);
        this.prevPos.writeTo(dataOutputStream);
        this.bodyOffset.writeTo(dataOutputStream);
        dataOutputStream.writeInt(this.speedBase);
        dataOutputStream.writeInt(this.brakeGain);
        dataOutputStream.writeInt(this.steerGain);
        dataOutputStream.writeInt(this.pedalSpeed);
        dataOutputStream.writeInt(this.timer);
        dataOutputStream.writeBoolean(this.boosting);
        dataOutputStream.writeBoolean(this.canBrake);
        dataOutputStream.writeBoolean(this.braking);
        dataOutputStream.writeInt(this.cachedDist);
        this.lateral.writeTo(dataOutputStream);
        dataOutputStream.writeInt(this.cachedBox);
        dataOutputStream.writeBoolean(this.pitStop);
        dataOutputStream.writeBoolean(this.pitRequest);
        this.lateralOffset.writeTo(dataOutputStream);
    }
    
    public final void setCurveFor(final int n) {
        final int fixedMul = Utility.fixedMul(MatchScreen.SPOT_Y[n], this.profile.ratio);
        this.brakeGain = Utility.fixedMul(199753, 117965) - fixedMul;
    }
    
    public final void computeBrakeCurve(final int n, final int n2) {
        // Time elapsed since the mode started, in 16.16 units (66 per tick is about 0.001). It is
        // subtracted from the planned pedal time so a late call asks for a faster launch.
        final int n3 = this.pedalSpeed - (n - this.modeParam) * 66;
        final int n4 = MatchScreen.SPOT_Y[n2];
        this.speedBase = 199753 - n4 + 12484;
        this.speedBase = 199753 - n4;
        // solve the quadratic for the launch speed and keep the larger root
        final int fixedDiv = Utility.fixedDiv(Utility.fixedMul(n3, n3), this.brakeGain << 2);
        final int n5 = -n3;
        final int speedBase = this.speedBase;
        final int fixedSqrt = Utility.fixedSqrt(Utility.fixedMul(n5, n5) - (Utility.fixedMul(fixedDiv, speedBase) << 2));
        final int fixedReciprocal = Utility.fixedReciprocal(fixedDiv << 1);
        int root = Utility.fixedMul(-n5 + fixedSqrt, fixedReciprocal);
        final int otherRoot;
        if ((otherRoot = Utility.fixedMul(-n5 - fixedSqrt, fixedReciprocal)) > root) {
            root = otherRoot;
        }
        this.targetThrottle = root;
        // Gravity-like term: -v²/(2·brakeGain). updateSpeed uses it as the acceleration for modes
        // 6 and 8.
        this.steerGain = -Utility.fixedDiv(Utility.fixedMul(root, root), this.brakeGain << 1);
    }
    
    public final void updateSteering(final int n) {
        final Vector3i vector3i = new Vector3i();
        final int fixedMul;
        // Interpolates from prevPos to bodyOffset over pedalSpeed time. After that, position is
        // left as is.
        if ((fixedMul = Utility.fixedMul(n << 16, 66)) < this.pedalSpeed) {
            vector3i.setDifference(this.bodyOffset, this.prevPos);
            vector3i.scaleBy(Utility.fixedDiv(fixedMul, this.pedalSpeed));
            this.position.setSum(this.prevPos, vector3i);
        }
    }
    
    public final void updateOffset(final int n) {
        this.prevPos.copyFrom(this.position);
        this.bodyOffset.set(this.mirrored ? CourtPlayer.ANCHOR_X : CourtPlayer.ANCHOR_NEG_X, 0, 0);
        int n2;
        // Kind 19 offsets three times width plus margin. Kind 0 uses table row 15.
        if (n == 19) {
            n2 = 3 * (this.profile.scaleC + 14981);
        }
        else {
            int n3 = n - 28;
            if (n == 0) {
                n3 = 15;
            }
            n2 = MatchScreen.SPOT_X[n3] + 14981;
        }
        this.bodyOffset.x += (this.mirrored ? (-n2) : n2);
        this.setSteerTarget(false);
        this.dirtyPos = true;
    }
    
    public final void copyFromPosition(final Vector3i vector3i) {
        this.applyForce(vector3i.x, vector3i.z);
    }
    
    public final void setLeader(final CourtPlayer leader) {
        // A car is never its own leader.
        if (leader != this) {
            this.leader = leader;
        }
    }
    
    public final void setDriverMode(final int n, final int n2) throws IOException {
        this.driver.setMode(n, n2);
    }
    
    public final void enterMode(final int n, final int n2) throws IOException {
        this.driver.enterMode(n, n2);
    }
    
    public final void aimAt(final CourtPlayer vehicle) {
        this.steerTarget.setDifference(vehicle.position, this.position);
    }
    
    public final void reflectTarget() {
        this.steerTarget.set(-this.position.x, -this.position.y, -this.position.z);
    }
    
    public static boolean isCornerIndex(final int n) {
        // Corner kinds are 25 to 27 inclusive.
        return n >= 25 && n <= 27;
    }
    
    public final void clampPosition() {
        this.position.x = Utility.clamp(this.position.x, -CourtPlayer.MAX_ACCEL_X, CourtPlayer.MAX_ACCEL_X);
        this.position.z = Utility.clamp(this.position.z, -CourtPlayer.MAX_ACCEL_Y, CourtPlayer.MAX_ACCEL_Y);
    }
    
    private int ticksToPixels(final int n) {
        // Elapsed ticks since timer, converted to 16.16 (×66/65536), then squared. Callers take
        // fixedSqrt of the result to get the elapsed time back. For example, 1000 ticks gives
        // about 1.007 before squaring.
        final int fixedMul = Utility.fixedMul(n - this.timer << 16, 66);
        return Utility.fixedMul(fixedMul, fixedMul);
    }
    
    static {
        CourtPlayer.TICKS_PER_STEP = 3;
        CourtPlayer.STEP_SHIFT = 6;
        CourtPlayer.HALF_WIDTH = 838965;
        CourtPlayer.HALF_HEIGHT = 499384;
        CourtPlayer.MAX_ACCEL_X = CourtPlayer.HALF_WIDTH;
        CourtPlayer.MAX_ACCEL_Y = CourtPlayer.HALF_HEIGHT;
        CourtPlayer.REACH_MARGIN = 7990;
        CourtPlayer.LANE_OFFSET = CourtPlayer.HALF_WIDTH - 104975;
        CourtPlayer.EDGE_LIMIT = CourtPlayer.HALF_WIDTH - 499489;
        CourtPlayer.SIDE_LIMIT = 394514;
        CourtPlayer.ANCHOR_X = CourtPlayer.HALF_WIDTH - 104975;
        CourtPlayer.ANCHOR_NEG_X = -CourtPlayer.HALF_WIDTH + 104975;
        CourtPlayer.EXTRA_LIMIT = 539372;
    }
}
