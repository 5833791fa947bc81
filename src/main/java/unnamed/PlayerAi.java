package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Per-car AI controller. aiState picks the top-level behaviour; driveMode (used in aiState 0 and
 * 2) and pathMode (used in aiState 1) are sub-states that change only through enterMode and
 * enterState.
 */
public class PlayerAi
{
    /**
     * Scratch vector for isFollowTarget, so that method allocates nothing. It is not thread-safe
     * and must not be held across calls.
     */
    private Vector3i scratch = new Vector3i();
    public MatchScreen race;
    public CourtPlayer car;
    public int aiState = 0;
    public int modeTime;
    public int driveMode = 0;
    public int pathMode = 1;
    public int modeStart;
    public CourtPlayer leadCar;
    public CourtPlayer overtakeCar;
    public Vector3i steerVector = new Vector3i(0, 0, 0);
    public Vector3i desiredVector = new Vector3i(0, 0, 0);
    public int pathIndex;
    public int pathOffset;
    public int reactionTicks;
    public int lastCheckTime;
    public int boostTime;
    public int cooldown;
    public int blockedSince;
    public int tickCounter;
    public int targetSpeed;
    public Vector3i trajectory = new Vector3i(0, 0, 0);
    public Vector3i correction = new Vector3i(0, 0, 0);
    public boolean brakeRequest;
    public int holdTimer;
    private static int actionBoost = 4919357;
    private static int retryLimit = 3;
    private static int checkInterval = 6;
    private static int speedCap = 838965;
    private static int sideLimit = 499384;
    private static int steerLimit = 7990;
    /**
     * Derived from speedCap, so changing speedCap also moves the brakeSpeed and turnSpeed
     * thresholds.
     */
    private static int brakeSpeed = PlayerAi.speedCap - 104975;
    private static int turnSpeed = PlayerAi.speedCap - 499489;

    /**
     * Binds this controller to its race and car and restarts the tick accumulator. Call this
     * before any update, because every other method dereferences race and car.
     */
    public final void attach(MatchScreen race, CourtPlayer car)
    {
        this.race = race;
        this.car = car;
        tickCounter = 0;
    }

    public final void setMode(int mode, int time) throws IOException
    {
        // Clears the 4097 event bits before the switch, so that state left over from the previous
        // aiState cannot carry into the new one.
        car.notifyEvents(4097, time, false, null);
        aiState = mode;
        modeTime = time;
        switch (aiState) {
        case 0:
            enterMode(0, time);
            return;

        case 1:
            // enterState maps 0 to 1, so this always ends in pathMode 1 with a fresh reaction
            // delay. If pathMode is already 0, enterState returns early and nothing is reset.
            enterState(0, time, null);
            return;

        case 2:
            brake(time);
            enterMode(0, time);
            return;

        case 3:
            enterMode(0, time);
            return;

        case 4:
            brake(time);
            break;
        }
    }

    /**
     * Returns false only in aiState 3. In that case the steer and desired vectors are snapped to
     * the car's goalPosition spot, so the car holds there instead of steering.
     */
    public final boolean handleHold()
    {
        if (aiState == 3) {
            MatchScreen.goalPosition(car, desiredVector);
            steerVector.copyFrom(desiredVector);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the index of the nearest lane entry, measured from the car position or from the
     * current steer point. With zero entries it returns 0, so callers still get a valid-looking
     * index.
     */
    public final int findBestLane(boolean fromCar)
    {
        ShapeTable layout = race.courtSpots;
        Vector3i candidate = Utility.takeVec3();
        Vector3i delta = Utility.takeVec3();
        int laneCount = Team.zero();
        int count = layout.getEntryCount(laneCount);
        // Sentinel larger than any expected distance. A first entry farther than this would never
        // be chosen.
        int best = 9999999;
        int bestIndex = 0;
        for (int idx = 0; idx < count; idx++) {
            layout.getPosition(laneCount, idx, candidate);
            // Team positions are stored for the mirrored side, so x is negated for non-mirrored
            // cars. restorePath, followPath and enterMode(7) use the same convention.
            if (!car.attacksRight) {
                candidate.x = -candidate.x;
            }
            if (fromCar) {
                delta.setDifference(candidate, car.position);
            } else {
                delta.setDifference(candidate, steerVector);
            }
            int dist;
            if ((dist = delta.length()) < best) {
                best = dist;
                bestIndex = idx;
            }
        }

        // Pooled vectors must be returned on every path. This method has a single exit, so both
        // are returned here.
        Utility.returnVec3(candidate);
        Utility.returnVec3(delta);
        return bestIndex;
    }

    /**
     * Takes effect only in aiState 0 or 2 and only when index is within the entry count for
     * offset; otherwise the stored path position is left unchanged. The desired point is moved
     * only while driveMode is 0 or 7.
     */
    public final void followPath(int offset, int index)
    {
        ShapeTable layout;
        int count;
        if ((aiState == 0 || aiState == 2) &&
            (count = (layout = race.courtSpots).getEntryCount(offset)) > index) {
            pathIndex = index;
            pathOffset = offset;
            if (driveMode == 0 || driveMode == 7) {
                Vector3i point = Utility.takeVec3();
                layout.getPosition(offset, index, point);
                if (!car.attacksRight) {
                    setDesired(-point.x, point.z);
                } else {
                    setDesired(point.x, point.z);
                }

                Utility.returnVec3(point);
            }
        }
    }

    /**
     * Per-frame driver update. It refreshes the steer line and trajectory, then dispatches on
     * aiState. It returns early only for the controlled car in aiState 2 to 4.
     */
    public final void updateDrive(CourtPlayer other, int time, int delta) throws IOException
    {
        // fixed-point 16.16: accumulate elapsed ticks
        tickCounter += Utility.fixedMul(delta, 0x3e80000) >> 16;
        // Runs before the state logic, so the steer vector already steers around nearby cars when
        // modes read it.
        chooseSideLine();
        trajectory.copyFrom(car.ball.position);
        // The car named in other is driven by its own branch while inputLocked is clear. In
        // states other than 0 and 1 it returns before the tick counter wraps.
        if (other == car && !race.inputLocked) {
            switch (aiState) {
            case 0:
                break;

            case 1:
                updateChase(time);
                break;

            default:
                return;
            }
        } else if (aiState == 0) {
            updateMode(time);
        } else if (aiState == 1) {
            updateLane(time, delta);
        } else {
            Ball arb = car.ball;
            switch (aiState) {
            case 2:
                if (driveMode == 2) {
                    updateMode(time);
                } else if (car.slot == 0) {
                    Vector3i work = Utility.takeVec3();
                    // Aims 2.0 units inside the speedCap line on the car's own side. The z sign is
                    // flipped relative to the current steer point, so the car cuts back across.
                    int lateral = car.attacksRight ? -speedCap + 0x20000 : speedCap - 0x20000;
                    if (steerVector.z > 0) {
                        work.set(lateral, 0, -327680);
                    } else {
                        work.set(lateral, 0, 327680);
                    }
                    steerTo(work, time);
                    Utility.returnVec3(work);
                } else if (car.slot == 2) {
                    Vector3i work;
                    (work = Utility.takeVec3()).set(car.attacksRight ? turnSpeed : -turnSpeed, 0, 0);
                    steerTo(work, time);
                    Utility.returnVec3(work);
                }
                break;

            case 3:
                if (!race.hasWinner()) {
                    if (arb.active == null) {
                        avoidCollision(arb, time);
                    } else if (arb.active == car) {
                        int lim = speedCap + 0x2000;
                        int flag = 0;
                        // A position of exactly x = -32768, z = -sideLimit - 0x2000 is treated
                        // like being outside the limit, so the car brakes there.
                        if (Math.abs(car.position.x) <= lim && (car.position.x != -32768 || car.position.z != -sideLimit - 0x2000)) {
                            pathCost(steerVector, time);
                        } else {
                            brake(time);
                            flag = 1;
                        }
                        if (flag != 0) {
                            car.faceBasket(false);
                            if (car.side != other.side) {
                                int ahead;
                                // Acts only after more than 1500 ticks have passed since the
                                // arbiter event.
                                if ((ahead = arb.elapsedSince(time)) > 1500) {
                                    if (!race.powerMove) {
                                        CourtPlayer nearest = race.nearestTeammate(car);
                                        if (race.canPass()) {
                                            car.setPassTarget(nearest);
                                            car.notifyEvents(4, time, true, null);
                                        }
                                    }
                                }
                            } else {
                                race.queueEvent(1);
                            }
                        }
                    }
                } else {
                    car.notifyEvents(actionBoost, time, false, null);
                }
                break;
            }
        }
        // Wraps at 250 so that tryRecover fires about once per 250 accumulated ticks. A single
        // frame adding 500 or more leaves the counter still at or above 250 on the next frame.
        if (tickCounter >= 250) {
            tickCounter -= 250;
        }
    }

    /**
     * Decision logic for aiState 0 and 2. It first forces driveMode to agree with the car's mode
     * and with leadership: mode 12 forces drive mode 4, and leadership forces 7 and above. It then
     * runs the handler for the current drive mode.
     */
    public final void updateMode(int time) throws IOException
    {
        Ball arb = car.ball;
        int ahead;
        int gap;
        int gapCopy;
        int flag = 0;
        int elapsed = time - modeStart;
        // gapCopy keeps the value read at entry. Case 7 reads timeLeft again, so the default case
        // stays on the entry value.
        gapCopy = gap = race.timeLeft;
        if (car.mode == 12) {
            if (driveMode != 4) {
                enterMode(4, time);
            }
        } else if (driveMode == 4) {
            enterMode(0, time);
        } else if (arb.active == car) {
            if (driveMode < 7) {
                enterMode(7, time);
            }
        } else if (driveMode >= 7) {
            enterMode(0, time);
        }
        switch (driveMode) {
        case 1:
            if (arb.active != null) {
                enterMode(0, time);
            } else {
                car.faceBall(car.ball);
            }
            break;

        case 2: {
            int dist;
            // Without inputLocked, this leaves steer mode once the target is reached and pathCost
            // returns negative. With the lock, it leaves once x has come within 0.5 units of the
            // far lateral line. Only the focus car clears the lock.
            if ((dist = pathCost(steerVector, time)) < 0 && !race.inputLocked ||
                race.inputLocked && car.position.x <= -speedCap + 0x20000 + 0x8000) {
                enterMode(1, time);
                if (race.inputLocked && car == race.focusPlayer) {
                    race.inputLocked = false;
                }
            }
            break;
        }

        case 3:
            avoidCollision(car.ball, time);
            if (car.ball.active != null) {
                enterMode(0, time);
                applyVelocity(car.position);
                break;
            }
            break;

        case 5:
            if (car.attacksRight == car.ball.position.x > 0) {
                enterMode(0, time);
            } else if (pathCost(steerVector, time) < 0) {
                brake(time);
            }
            break;

        case 6:
            if (car.mode != 8) {
                int dist;
                if ((dist = pathCost(steerVector, time)) == 0) {
                    car.notifyEvents(524288, time, true, null);
                    break;
                }
            }
            break;

        case 7:
            if (race.isBoosted(car.side) || !race.isCharged(car.side)) {
                Team own = race.getTeam(car);
                // Hands off to any teammate that has been in mode 8 for at least 500 ticks. The
                // mode change below makes the driveMode != 7 check exit this case.
                for (int slot = 0; slot < 3; slot++) {
                    CourtPlayer other;
                    if ((other = own.getSlot(slot)) != car &&
                        other.mode == 8 &&
                        time - other.modeStart >= 500) {
                        car.setPassTarget(other);
                        enterMode(12, time);
                        break;
                    }
                }

                // Read again because the handoff above may have changed the race state.
                gap = race.timeLeft;
                if (driveMode != 7) {
                    break;
                }
                if (car.mode == 0) {
                    restorePath();
                }
                int dist;
                if ((dist = pathCost(steerVector, time)) < 0) {
                    brake(time);
                }
                if (gap <= 2000) {
                    considerOvertake(time, gap);
                    break;
                }
                // Team decisions are throttled to one per reactionTicks. The time of the last
                // decision is recorded only when a full decision pass completes.
                if (time - lastCheckTime < reactionTicks) {
                    break;
                }
                boolean urgent = isLongRace() || gap <= 12000;
                boolean atBase = own.getBaseCost(car.slot) == 0;
                if (shouldChangeLane(gap)) {
                    if (shouldDefend(urgent, atBase)) {
                        enterMode(13, time);
                    } else if (shouldAttack(gap, urgent, atBase)) {
                        enterMode(8, time);
                    } else if (shouldOvertake(gap, urgent, atBase)) {
                        considerOvertake(time, gap);
                    } else {
                        CourtPlayer pick;
                        if ((pick = findOpponent()) != null) {
                            car.setPassTarget(pick);
                            enterMode(12, time);
                            break;
                        }
                        car.faceBasket(false);
                    }
                } else if (shouldDefend(urgent, atBase)) {
                    enterMode(13, time);
                }
                lastCheckTime = time;
            } else {
                enterMode(14, time);
            }
            break;

        case 8: {
            Team own = race.getTeam(car);
            int baseCost = own.getBaseCost(car.slot);
            // flag marks that the car has already passed brakeSpeed on its own side. That ends the
            // attack run.
            if (car.attacksRight ?
                car.position.x > brakeSpeed :
                car.position.x < -brakeSpeed) {
                flag = 1;
            }
            int dist;
            // Close to the target (within 2.0 units squared by pathCost) and not yet past the
            // line, so it commits to an overtake.
            if ((dist = pathCost(steerVector, time)) <= 0x20000) {
                if (flag == 0) {
                    considerOvertake(time, gap);
                    break;
                }
            }
            if (flag != 0) {
                CourtPlayer pick;
                if ((pick = findOpponent()) != null) {
                    car.setPassTarget(pick);
                    enterMode(12, time);
                } else {
                    enterMode(0, time);
                }
            } else if (cooldown < 0) {
                if (baseCost > 2) {
                    CourtPlayer pick;
                    if ((pick = findOpponent()) == null) {
                        enterMode(0, time);
                    } else {
                        car.setPassTarget(pick);
                        enterMode(12, time);
                    }
                }
            } else if (cooldown <= elapsed) {
                if (baseCost == 0) {
                    cooldown = 0;
                } else {
                    CourtPlayer pick;
                    if ((pick = findOpponent()) != null) {
                        car.setPassTarget(pick);
                        enterMode(12, time);
                    } else {
                        enterMode(0, time);
                    }
                }
            }
            break;
        }

        case 9:
            if (car.ball.active != car || car.mode != 4) {
                enterMode(0, time);
            }
            break;

        case 10:
            if (car.mode == 0) {
                enterMode(0, time);
            }
            break;

        case 11:
            if (car.speed == 0) {
                enterMode(9, time);
            }
            break;

        case 12:
            if (car.mode == 0) {
                enterMode(0, time);
            }
            break;

        case 13:
            if (car.ball.active != car) {
                enterMode(0, time);
            } else if (car.mode != 15) {
                enterMode(7, time);
            }
            break;

        case 14:
            if (pathCost(steerVector, time) < 0) {
                race.startTrick(car, false);
                enterMode(7, time);
            }
            break;

        default:
            // Slipstream is tried only late in a long race or when the gap is in 15000..20000. The
            // tutorial event is queued at most once per race, for the focus side.
            if ((isLongRace() ||
                 gapCopy <= 20000 && gapCopy >= 15000) &&
                canSlipstream()) {
                if (car.mode == 0) {
                    enterMode(6, time);
                    if (GameCanvas.getSetting(3) != 0) {
                        if (car.side == race.focusPlayer.side && !race.alleyOopHintQueued) {
                            race.queueEvent(7);
                            race.alleyOopHintQueued = true;
                        }
                    }
                }
            } else {
                restorePath();
                if ((ahead = pathCost(steerVector, time)) < 0) {
                    brake(time);
                }
                // Gated by tickCounter inside tryRecover, so it runs on roughly one frame in 250
                // ticks.
                tryRecover(time);
            }
            break;
        }
    }

    /**
     * Path logic for aiState 1. It first forces pathMode to follow the car's mode, and moves to
     * state 2 when the lead is near the target (the 159814 squared-distance test). Then it runs
     * the handler for the current path mode.
     */
    public final void updateLane(int time, int delta) throws IOException
    {
        Ball arb = car.ball;
        CourtPlayer lead = arb.active;
        Vector3i work = Utility.takeVec3();
        if (car.mode == 12) {
            if (pathMode != 6) {
                enterState(6, time, null);
            }
        } else if (pathMode == 6) {
            enterState(0, time, null);
        } else if (
            pathMode != 2 &&
            lead != null &&
            car.ball.state == 0 &&
            car.fillBasketDelta(false, work) < 159814) {
            enterState(2, time, null);
        }
        Utility.returnVec3(work);
        // leadCar may be null here, for example after loading a state that stored none.
        if (leadCar != null && leadCar.driver.aiState == 3 && lead != leadCar) {
            return;
        }
        if (lead != null && lead.hanging) {
            return;
        }
        switch (pathMode) {
        case 1: {
            Vector3i sum = Utility.takeVec3();
            Vector3i target = Utility.takeVec3();
            int flag = 1;
            CourtPlayer overtake;
            overtake = overtakeCar;
            // The overtake target is dropped when it stops being the arbiter leader. It is also
            // dropped when it is farther than 119852 and a teammate following it is close and
            // ahead along its lateral direction.
            if (car.ball.active != overtakeCar) {
                overtakeCar = null;
                overtake = null;
            } else if (overtake != null && overtake.getBasketDistance() > 119852) {
                Vector3i tmp = Utility.takeVec3();
                CourtPlayer near;
                if ((near = findFollower(overtake)) != null) {
                    tmp.setDifference(near.position, overtake.position);
                    if (tmp.length() <= 193720 && Utility.dot3(tmp, overtake.getBasketDir()) > 0) {
                        overtakeCar = null;
                        overtake = null;
                    }
                }
                Utility.returnVec3(tmp);
            }
            // Falls back to leadCar. If that is also null, the target point becomes the origin.
            if (overtake == null) {
                overtake = leadCar;
            }
            if (overtake != null) {
                if (isFollowTarget(overtake)) {
                    assignTarget(overtake);
                }
                checkStall(overtake, time);
                Vector3i tmp;
                (tmp = Utility.takeVec3()).copyFrom(overtake.getBasketDir());
                // Places the base point half a unit along the target's lateral direction,
                // flattened to the ground.
                tmp.scaleBy(0x8000);
                sum.setSum(overtake.position, tmp);
                Utility.returnVec3(tmp);
                sum.y = 0;
                int spacing = 112675;
                // The gap is doubled behind a target in aiState 3. For a target in mode 4 the gap
                // is the two widths plus 0x1999 (about 0.1).
                if (overtake.driver.aiState == 3) spacing = 225350;
                else if (overtake.mode == 4) spacing = car.getWidth() + overtake.getWidth() + 0x1999;
                target.copyFrom(overtake.getBasketDir());
                // When the target is the lead and sits on its own side, the car checks whether it
                // is heading back against its own probe direction. A dot product of -46341 is
                // about cos 135°, so this means the velocity points more than 135° away from the
                // probe. In that case it aims at a point reflected through the intercept.
                if (lead == overtake && overtake.attacksRight == overtake.position.x > 0) {
                    Vector3i rel;
                    (rel = Utility.takeVec3()).setDifference(overtake.position, car.position);
                    if (rel.length() <= 193720) {
                        Vector3i probe = Utility.takeVec3();
                        int reach;
                        if ((reach = car.fillBasketDelta(false, probe)) > 0 &&
                            Utility.dot3(probe, rel) <= 0) {
                            probe.normalize();
                            if (Utility.dot3(probe, car.facing) <= -46341) {
                                Vector3i alt = Utility.takeVec3();
                                GameData.computeOffset(overtake.position, car.position, probe, alt);
                                alt.subtract(overtake.position);
                                sum.setDifference(car.position, alt);
                                Utility.returnVec3(alt);
                                sum.y = 0;
                            }
                        }
                        Utility.returnVec3(probe);
                    }
                    Utility.returnVec3(rel);
                } else {
                    int spare = 0;
                    Vector3i rel;
                    (rel = Utility.takeVec3()).copyFrom(sum);
                    if (lead != null) {
                        // Compares box indices. Targets two or more boxes apart get a third of
                        // their distance as the gap instead of a fixed spacing.
                        spare = Math.abs(lead.getDirectionIndex() - overtake.getDirectionIndex());
                    }
                    if (spare < 2) {
                        sum.addScaled(target, spacing);
                    } else if (spare >= 2) {
                        sum.addScaled(target, overtake.getBasketDistance() / 3);
                    }
                    if (lead != null) {
                        Vector3i near;
                        (near = Utility.takeVec3()).setDifference(
                            race.getTeamAt(lead.side).origin, sum);
                        // When the offset point lands within 2.0 of the lead team's origin, it
                        // is pushed away along the lead-to-target direction instead.
                        if (near.length() <= 0x20000) {
                            Vector3i off;
                            (off = Utility.takeVec3()).setDifference(lead.position, overtake.position);
                            off.normalize();
                            rel.addScaled(off, spacing);
                            sum.copyFrom(rel);
                            Utility.returnVec3(off);
                        }
                        Utility.returnVec3(near);
                    }
                    Utility.returnVec3(rel);
                }
                tryRecover(time);
                // A pending brake request is resolved in one of two ways. If the arbiter is idle,
                // it waits for holdTimer to run out and holds the trajectory point meanwhile.
                // Otherwise it triggers as soon as a lead in mode 6 with an active timer is within
                // 4.0 and on an intercept course.
                if (brakeRequest && pathMode != 2) {
                    if (car.ball.state == 0) {
                        if (isHoldExpired(delta)) {
                            brakeRequest = false;
                            enterState(2, time, null);
                        } else {
                            sum.copyFrom(trajectory);
                        }
                    } else if (lead != null && lead.mode == 6 && lead.jumpStart > 0) {
                        Vector3i rel;
                        (rel = Utility.takeVec3()).setDifference(lead.position, car.position);
                        if (rel.length() <= 0x40000) {
                            Vector3i hit = Utility.takeVec3();
                            if (GameData.computeOffset(car.position, lead.position, lead.getBasketDir(), hit) >= 0) {
                                brakeRequest = false;
                                enterState(2, time, null);
                            }
                            Utility.returnVec3(hit);
                        }
                        Utility.returnVec3(rel);
                    }
                }
                if (lead == overtake) {
                    switch (overtake.mode) {
                    case 4:
                    case 6:
                        break;

                    default:
                        // Overtake and pass checks share lastCheckTime with mode 7, so they are
                        // throttled by the same reactionTicks.
                        if (time - lastCheckTime >= reactionTicks) {
                            if (canOvertake(overtake)) {
                                flag = 0;
                                enterState(3, time, null);
                            } else if (canPass(overtake)) {
                                flag = 0;
                                enterState(4, time, overtake);
                            }
                            lastCheckTime = time;
                        }
                        break;
                    }
                }
            } else {
                sum.set(0, 0, 0);
            }
            // Only the lead target sets the desired point exactly. Other targets go through
            // applyVelocity, which ignores moves smaller than 0x17c9.
            if (overtake == lead) {
                setDesired(sum.x, sum.z);
            } else {
                applyVelocity(sum);
            }
            // Skipped when a state transition above already issued its own event.
            if (flag != 0) {
                pathCost(steerVector, time);
            }
            int lm;
            if ((lm = car.mode) == 0 || lm == 1) {
                car.faceBall(car.ball);
            } else if (lm == 3 && overtake != null) {
                car.facePlayer(overtake);
            }
            Utility.returnVec3(sum);
            Utility.returnVec3(target);
            return;
        }

        case 2:
            if (car.mode >= 0 && car.mode <= 3) {
                enterState(1, time, null);
            }
            break;

        case 3:
            if (car.mode != 9) {
                enterState(1, time, null);
            }
            break;

        case 4:
            if (car.mode != 10) {
                enterState(1, time, null);
            }
            break;

        case 5:
            avoidCollision(car.ball, time);
            if (car.ball.active != null) {
                enterState(0, time, null);
                applyVelocity(car.position);
            }
            break;

        case 7:
            if (arb.active != null) {
                enterState(1, time, null);
            } else if (arb.passer == null) {
                enterState(1, time, null);
            } else {
                CourtPlayer near;
                if ((near = arb.passer.passTarget) == null) {
                    enterState(1, time, null);
                    break;
                }
                // Holds a point 112675 out from the contact leader, on the side of the arbiter
                // point.
                Vector3i fix;
                (fix = Utility.takeVec3()).setDifference(arb.position, near.position);
                fix.y = 0;
                fix.normalize();
                fix.scaleBy(112675);
                fix.add(near.position);
                setDesired(fix.x, fix.z);
                Utility.returnVec3(fix);
                if (pathCost(steerVector, time) < 0) {
                    brake(time);
                }
                car.faceBall(arb);
            }
            break;
        }
    }

    /**
     * aiState 1 chase for the controlled car. Chasing drops (event 4096 off) when there is no
     * leader or the leader is farther than 4.0. Otherwise the stall timer is checked.
     */
    public final void updateChase(int time) throws IOException
    {
        CourtPlayer leader;
        if ((leader = car.ball.active) == null) {
            car.notifyEvents(4096, time, false, null);
        } else {
            Vector3i delta;
            (delta = Utility.takeVec3()).setDifference(leader.position, car.position);
            if (delta.length() <= 0x40000) {
                checkStall(leader, time);
            } else {
                car.notifyEvents(4096, time, false, null);
            }

            Utility.returnVec3(delta);
            if (car.mode == 1 || car.mode == 3) {
                car.facePlayer(leader);
            }
            if (leadCar != null && isFollowTarget(leadCar)) {
                assignTarget(leadCar);
            }
        }
    }

    public final void avoidCollision(Ball motion, int time) throws IOException
    {
        int roll;
        // Random skip. A higher throttleBias and weightBias make the avoidance more likely to run,
        // and a throttleBias of 0 or less never skips.
        if ((roll = Utility.randomInt(100)) > (race.difficulty >> 1) + car.profile.weightBias &&
            race.difficulty > 0) {
            return;
        }
        Vector3i rel;
        (rel = Utility.takeVec3()).copyFrom(motion.getFocusPoint());
        rel.normalize();
        Vector3i fix = Utility.takeVec3();
        GameData.computeOffset(motion.position, motion.position, rel, fix);
        pathCost(fix, time);
        Utility.returnVec3(fix);
        // Teammates of an avoiding car in mode 3 stop after re-targeting. Every early return hands
        // back its pooled vectors first.
        if (motion.previous != null && motion.previous.side == car.side && driveMode == 3) {
            Utility.returnVec3(rel);
            return;
        }
        Vector3i diff;
        (diff = Utility.takeVec3()).copyFrom(car.position);
        diff.subtract(motion.position);
        // A car behind the motion point, along its offset direction, does nothing further.
        if (Utility.dot3(rel, diff) < 0) {
            Utility.returnVec3(rel);
            Utility.returnVec3(diff);
            return;
        }
        Utility.returnVec3(rel);
        if (motion.isSideOpen(car)) {
            Vector2i bounds = Utility.takeVec2(diff.x, diff.z);
            // lim is gear times 1914/65536. The car reacts only within 2.0 squared
            // horizontally and when the point is more than 1.0 above lim.
            int lim = Utility.fixedMul(1914, car.profile.gear << 16);
            if (bounds.squaredLength() <= 0x40000 && motion.position.y > lim + 0x10000) {
                car.driver.computeTrajectory(false);
                car.notifyEvents(8, time, true, null);
            }
            Utility.returnVec2(bounds);
        }

        Utility.returnVec3(diff);
    }

    public final void brake(int time) throws IOException
    {
        car.notifyEvents(32, time, false, null);
    }

    /**
     * Steers toward vec. Returns -1 when arrived or blocked while flag 0x20 is set (it also clears
     * event 32). Returns 0 when arrived without that flag. Otherwise returns the 16.16 squared
     * horizontal distance, which is never 0 because an exact 0 becomes 256. Callers treat a
     * negative result as "reached" and a non-negative one as "still going".
     */
    public final int pathCost(Vector3i vec, int time) throws IOException
    {
        Vector3i rel;
        (rel = Utility.takeVec3()).setDifference(vec, car.position);
        rel.y = 0;
        if (isBlockedBehind()) {
            Utility.returnVec3(rel);
            if ((car.flags & 0x20) != 0) {
                car.notifyEvents(32, time, false, null);
                return -1;
            } else {
                return 0;
            }
        }
        // 0x17c9 (about 0.093) is the arrival radius. applyVelocity uses the same threshold.
        if (rel.length() > 0x17c9) {
            Vector3i alt = new Vector3i();
            // The corner path is used when the car is off track or no avoidance heading was
            // produced.
            if (!car.isBeyondArc() || !computeAvoidance(vec, alt)) {
                car.setDestination(vec);
            }
            car.notifyEvents(32, time, true, null);
            int cost = Utility.fixedMul(rel.x, rel.x) + Utility.fixedMul(rel.z, rel.z);
            Utility.returnVec3(rel);
            if (cost == 0) {
                return 256;
            } else {
                return cost;
            }
        } else {
            Utility.returnVec3(rel);
            if ((car.flags & 0x20) != 0) {
                car.notifyEvents(32, time, false, null);
                return -1;
            } else {
                return 0;
            }
        }
    }

    public final boolean isBlocking(CourtPlayer other)
    {
        if (aiState != 1) {
            return false;
        }
        if (overtakeCar != other) {
            if (leadCar != other || overtakeCar != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Random pass chance for targets in mode 0 or 2 when this car is ahead. The chance is
     * throttleBias/8 percent, 8 less while any force is accumulated.
     */
    public final boolean canPass(CourtPlayer other)
    {
        if (race.getGameMode() == 2) {
            return false;
        }
        int mode;
        if ((mode = other.mode) == 0 ||
            mode == 2) {
            if (!car.isNear(other)) {
                return false;
            }
            int i = race.difficulty >> 3;
            if (car.motion.length() > 0) {
                i -= 8;
            }
            int roll;
            // Uses <=, so with i = 0 a roll of 0 still passes (1 in 100).
            if ((roll = Utility.randomInt(100)) <= i) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overtake chance is 3 percent, or 6 against a mode-15 target. Because the comparison is <=,
     * the real odds are 4 in 100 and 7 in 100.
     */
    public final boolean canOvertake(CourtPlayer other)
    {
        if (race.getGameMode() == 2) {
            return false;
        }
        int mode;
        if ((mode = other.mode) == 0 ||
            mode == 2 ||
            mode == 15) {
            int i = 3;
            if (!car.isNear(other)) {
                return false;
            }
            if (mode == 15) {
                i = 6;
            }
            int roll;
            if ((roll = Utility.randomInt(100)) <= i) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when state equals the current pathMode. State 0 is stored as 1, so pathMode is
     * never left at 0. modeStart is updated on every real change.
     */
    public final void enterState(int state, int time, CourtPlayer rammer) throws IOException
    {
        if (state == pathMode) {
            return;
        }
        pathMode = state;
        modeStart = time;
        if (state == 0) {
            state = 1;
            pathMode = 1;
        }
        switch (state) {
        case 1:
            lastCheckTime = time;
            reactionTicks = 500;
            return;

        case 2:
            if (race.getGameMode() == 2) {
            } else {
                car.notifyEvents(8, time, true, null);
            }
            break;

        case 3:
            car.notifyEvents(16, time, true, null);
            break;

        case 4:
            car.notifyEvents(65536, time, true, rammer);
            break;

        case 5:
            car.notifyEvents(4096, time, false, null);
            break;

        default:
            break;
        }
    }

    /**
     * Does nothing when newMode equals driveMode. modeStart is reset on every real change, and the
     * updateMode timers depend on that.
     */
    public final void enterMode(int newMode, int time) throws IOException
    {
        if (newMode == driveMode) {
            return;
        }
        driveMode = newMode;
        modeStart = time;
        switch (newMode) {
        case 1:
            brake(time);
            return;

        case 2:
            return;

        case 6:
            // Target line 100000 inside brakeSpeed on the car's own side, at z = 0.
            setDesired((brakeSpeed - 100000) * (car.attacksRight ? 1 : -1), 0);
            return;

        case 7: {
            Vector3i delta = new Vector3i();
            car.fillBasketDelta(true, delta);
            reactionTicks = 200;
            // Non-focus cars react faster on faster tracks. The factor is 2 - throttleBias*0.01, so
            // throttleBias 50 gives 200 * 1.5 = 300 ticks and throttleBias 100 gives 200 * 1.0.
            if (car.side != race.focusPlayer.side) {
                reactionTicks =
                    Utility.fixedMul(reactionTicks << 16,
                                     0x20000 - race.difficulty * 655) >> 16;
            }
            int gap = race.timeLeft;
            lastCheckTime = time;
            Team own = race.getTeam(car);
            boolean urgent = isLongRace() || gap <= 12000;
            boolean atBase = own.getBaseCost(car.slot) == 0;
            // May re-enter enterMode, so driveMode can end up at 8 or 9 instead of 7.
            if (shouldAttack(gap, urgent, atBase)) {
                enterMode(8, time);
            } else if (shouldOvertake(gap, urgent, atBase)) {
                enterMode(9, time);
            } else {
                ShapeTable layout = race.courtSpots;
                Vector3i point = new Vector3i();
                layout.getPosition(pathOffset, pathIndex, point);
                if (!car.attacksRight) {
                    setDesired(-point.x, point.z);
                } else {
                    setDesired(point.x, point.z);
                }
            }
            return;
        }

        case 8: {
            int lateral = brakeSpeed - 79907;
            if (!car.attacksRight) {
                lateral = -lateral;
            }
            setDesired(lateral, 0);
            // Random cooldown from 1000 to 2000 ticks in steps of 100.
            cooldown = 1000 + Utility.randomInt(11) * 100;
            return;
        }

        case 9:
            if (race.getGameMode() == 2) {
            } else {
                int throttle;
                // boostTime is targetThrottle scaled by 6687 and by 1000 (0x3e80000 is 1000.0 in
                // 16.16).
                boostTime = Utility.fixedMul(Utility.
                                             fixedMul(throttle = car.jumpSpeed,
                                                      6687),
                                             0x3e80000) >> 16;
                car.notifyEvents(actionBoost, time, false, null);
                car.notifyEvents(1, time, true, null);
            }
            break;

        case 11:
            car.notifyEvents(32, time, false, null);
            break;

        case 12:
            car.notifyEvents(4, time, true, null);
            break;

        case 13: {
            int swerve;
            if ((swerve = Utility.randomInt(100)) < 50) {
                race.startTrick(car, true);
            } else {
                race.startTrick(car, false);
            }
            break;
        }

        case 14:
            setDesired(0, 0);
            return;

        default:
            break;
        }
    }

    /**
     * Sets the point and switches to drive mode 2. Event 32 is raised even if the mode was already
     * 2.
     */
    public final void steerTo(Vector3i vec, int time) throws IOException
    {
        setDesired(vec.x, vec.z);
        enterMode(2, time);
        car.notifyEvents(32, time, true, null);
    }

    /**
     * Dispatches on aiState. aiState 1 reacts only when the arbiter covers this car.
     */
    public final void nudge(Vector3i vec, int time) throws IOException
    {
        if (aiState == 0) {
            enterMode(3, time);
            setDesired(vec.x, vec.z);
        } else if (aiState == 1 && car.ball.isSideOpen(car)) {
            enterState(5, time, null);
            setDesired(vec.x, vec.z);
        }
    }

    /**
     * Picks one of seven headings: straight ahead, then three symmetric pairs bending sideways and
     * back. Each heading is penalised 10 per nearby car it would clip, and the fixed scores favour
     * the earlier options. Returns false only when the car has no heading. With no neighbours, the
     * forward (or target-facing) direction is used unchanged.
     */
    public final boolean computeAvoidance(Vector3i vec, Vector3i out)
    {
        // candidate headings: lateral and forward offsets, scored by nearby cars
        int[] xs = {0, 45945, -45945, 65536, -65536, 45945, -45945};
        int[] ys = {0, -19195, -19195, -65536, -65536, -111877, -111877};
        // Five entries hold every car except this one, across two teams of three.
        CourtPlayer[] neighbors = new CourtPlayer[5];
        int count = 0;
        Team[] teams = new Team[2];
        // The neighbour radius is the distance to vec, capped at 219186 and at least 1.0.
        int bestDist = 219186;
        int width = car.getWidth();
        int[] scores = {0, 0, 0, 5, 5, 10, 10};
        Vector3i rel = new Vector3i();
        Vector3i forward = new Vector3i();
        Vector3i side = new Vector3i();
        Vector3i target = new Vector3i(vec);
        teams[0] = race.getTeamAt(0);
        teams[1] = race.getTeamAt(1);
        rel.setDifference(vec, car.position);
        if (rel.length() < bestDist) {
            bestDist = rel.length();
        }
        if (bestDist < 0x10000) {
            bestDist = 0x10000;
        }
        for (int team = 0; team < 2; ++team) {
            for (int slot = 0; slot < 3; ++slot) {
                CourtPlayer other;
                if ((other = teams[team].getSlot(slot)) != car &&
                    other.isBeyondArc()) {
                    rel.setDifference(car.position, other.position);
                    rel.y = 0;
                    int dist;
                    if ((dist = rel.length()) < bestDist) {
                        neighbors[count++] = other;
                    }
                }
            }
        }

        forward.copyFrom(car.heading);
        side.set(forward.z, 0, -forward.x);
        rel.setDifference(vec, car.position);
        rel.y = 0;
        if (forward.length() == 0) {
            return false;
        }
        // If the target is noticeably off the heading, the candidates are built around the
        // direction to the target instead.
        if (Math.abs(Utility.dot3(rel, side)) > 0x100) {
            forward.copyFrom(rel);
            forward.normalize();
            side.set(forward.z, 0, -forward.x);
        }
        if (count > 0) {
            Vector3i dir = new Vector3i();
            Vector3i perp = new Vector3i();
            Vector3i hit = new Vector3i();
            for (int option = 0; option < 7; ++option) {
                dir.copyFrom(forward);
                dir.scaleBy(ys[option]);
                perp.copyFrom(side);
                perp.scaleBy(xs[option]);
                dir.add(perp);
                dir.add(forward);
                perp.set(dir.z, 0, -dir.x);
                for (int idx = 0; idx < count; ++idx) {
                    if (GameData.computeOffset(
                            neighbors[idx].position, car.position, dir, hit) >= 0) {
                        rel.setDifference(hit, neighbors[idx].position);
                        rel.y = 0;
                        int reach = width + neighbors[idx].getWidth();
                        // The squared combined width is compared against an unsquared distance, so
                        // in fixed point the contact radius shrinks as the widths drop below 1.0.
                        if (rel.length() < Utility.fixedMul(reach, reach)) {
                            scores[option] += 10;
                        }
                    }
                }
            }
            int best = 0;
            // The strict > keeps the earliest option on ties.
            for (int option = 1; option < 7; ++option) {
                if (scores[best] > scores[option]) {
                    best = option;
                }
            }
            dir.copyFrom(forward);
            dir.scaleBy(ys[best]);
            perp.copyFrom(side);
            perp.scaleBy(xs[best]);
            dir.add(perp);
            dir.add(forward);
            forward.copyFrom(dir);
            target.copyFrom(forward);
            target.scaleBy(119852);
            target.add(car.position);
            target.y = 0;
        }
        out.copyFrom(forward);
        car.setDestination(target, forward);
        return true;
    }

    /**
     * Rare random slipstream (15 in 1000). It requires a foreign leader at distance
     * 379531..speedCap and no teammate already in mode 8 or drive mode 6.
     */
    public final boolean canSlipstream()
    {
        CourtPlayer leader;
        if (race.getGameMode() == 2) {
            return false;
        }
        leader = car.ball.active;
        Team own = race.getTeam(car);
        if (leader == null) {
            return false;
        }
        if (car == leader) {
            return false;
        }
        if (race.matchRule == 2) {
            return false;
        }
        for (int i = 0; i < 3; ++i) {
            CourtPlayer other;
            if ((other = own.getSlot(i)).mode == 8 ||
                other.driver.driveMode == 6) {
                return false;
            }
        }

        int dist;
        if ((dist = leader.getBasketDistance()) >= 379531 &&
            dist <= speedCap) {
            int roll;
            if ((roll = Utility.randomInt(1000)) < 15) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public final boolean shouldOvertake(int i, boolean urgent, boolean atBase)
    {
        if (race.getGameMode() == 2) {
            return false;
        }
        if (race.focusPlayer == car) {
            return false;
        }
        if (race.matchRule == 1) {
            return false;
        }
        if (!urgent && !atBase) {
            return false;
        }
        Vector3i delta = new Vector3i();
        Team own;
        (own = race.getTeam(car)).getFreedom(car.slot);
        int off = car.attacksRight ?
            (car.position.x > brakeSpeed ? 1 : 0) :
            (car.position.x < -brakeSpeed ? 1 : 0);
        int dist = car.fillBasketDelta(true, delta);
        // Compares against speedCap squared in 16.16, as fillTargetDelta returns squares.
        if (off == 0 && dist < Utility.fixedMul(speedCap, speedCap)) {
            if (car.attacksRight && delta.x < -(steerLimit >> 1) ||
                !car.attacksRight && delta.x > steerLimit >> 1) {
                return false;
            }
            if (i <= 2000) {
                return true;
            }
            int priority;
            // Scales the 16.16 priority to 0..100. Cars off their base get +20.
            int chance = (priority = car.computeShotAccuracy(true)) * 0x64 >> 16;
            if (!atBase) {
                chance += 20;
            }
            if (chance <= 0) {
                return false;
            }
            int roll;
            if ((roll = Utility.randomInt(100)) < chance) {
                return true;
            }
        }
        return false;
    }

    public final boolean shouldAttack(int i, boolean urgent, boolean atBase)
    {
        Team own;
        if (race.getGameMode() == 2) {
            return false;
        }
        if (race.focusPlayer == car) {
            return false;
        }
        if (race.matchRule == 2) {
            return false;
        }
        if (!urgent && !atBase) {
            return false;
        }
        int baseCost = (own = race.getTeam(car)).getBaseCost(car.slot);
        int dist = car.getBasketDistance();
        GameData.RowEntry profile = car.profile;
        if (atBase && dist <= 119852) {
            return true;
        }
        int scaled;
        int scaled2;
        int scaled3;
        // The probability is grip*0.01 × (gap-2000)/22000 × (3-baseCost)*0.2, compared against a
        // 16.16 random value. A gap at or below 2000 or a baseCost of 3 or more never attacks.
        if ((scaled3 = Utility.fixedMul(
                scaled2 = Utility.fixedMul(
                    scaled = Utility.fixedMul(
                        Utility.fixedMul(profile.grip << 16, 655), 0x10000),
                    Utility.fixedDiv(i - 2000, 0x55f0)),
                Utility.fixedMul(3 - baseCost << 16, 13107))) <= 0) {
            return false;
        }
        if (scaled3 >= Utility.randomInt(65536)) {
            return true;
        }
        return false;
    }

    public final boolean shouldDefend(boolean urgent, boolean atBase)
    {
        if (race.getGameMode() == 2) {
            return false;
        }
        if (race.focusPlayer == car) {
            return false;
        }
        if (urgent || atBase) {
            return false;
        }
        int roll;
        if ((roll = Utility.randomInt(100)) < 30) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean shouldChangeLane(int i)
    {
        if (race.getGameMode() == 2) {
            return false;
        }
        if (race.focusPlayer == car) {
            return false;
        }
        if (i <= 2000) {
            return true;
        }
        // The base chance is 25 percent, plus 25 under a gap of 15000 and 25 more under 10000. A
        // car already on its own side loses 50.
        if (!race.getTeam(car).finished) {
            int chance = 25;
            if (i < 15000) chance += 25;
            if (i < 10000) chance += 25;
            if (car.attacksRight == car.position.x < 0) {
                chance -= 50;
            }
            if (Utility.randomInt(100) < chance) {
                return true;
            }
        }

        return false;
    }

    /**
     * Long race means raceTime beyond throttleBias * 50.
     */
    public final boolean isLongRace()
    {
        int i = race.difficulty * 50;
        if (race.matchTime > i) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ignores moves under the arrival radius so the desired point does not jitter.
     */
    public final void applyVelocity(Vector3i vec)
    {
        Vector3i delta;
        (delta = new Vector3i()).setDifference(vec, desiredVector);
        if (delta.length() >= 0x17c9) {
            setDesired(vec.x, vec.z);
        }
    }

    public final void considerOvertake(int time, int gap) throws IOException
    {
        if (race.focusPlayer == car) {
            return;
        }
        // Short gaps always use mode 9. Longer ones use 11 only when the target is more than
        // 1193345 away (squared).
        if (gap <= 1500) {
            enterMode(9, time);
        } else {
            Vector3i delta = new Vector3i();
            int dist;
            if ((dist = car.fillBasketDelta(true, delta)) > 1193345) {
                enterMode(11, time);
            } else {
                enterMode(9, time);
            }
        }
    }

    /**
     * Picks the slot with the best rival score that passes a random roll and is close. The roll's
     * chance falls with own alt cost, from 60 percent at cost 0 to 0 at 3. Returns null for the
     * focus car.
     */
    public final CourtPlayer findOpponent()
    {
        if (race.focusPlayer == car) {
            return null;
        }
        Team own = race.getTeam(car);
        Team other = race.getOpponents(car);
        int bestScore = 0;
        CourtPlayer best = null;
        for (int slot = 0; slot < 3; ++slot) {
            int score;
            // bestScore starts at 0, so a slot scoring 0 or less is never chosen.
            if (slot != car.slot &&
                (score = other.getSlotScore(slot)) > bestScore) {
                int chance = Utility.fixedMul(3 - own.getAltCost(slot) << 16, 13107);
                if (Utility.randomInt(65536) < chance) {
                    CourtPlayer cand = own.getSlot(slot);
                    if (car.isCloseTo(cand)) {
                        bestScore = score;
                        best = cand;
                    }
                }
            }
        }

        return best;
    }

    public final void restorePath()
    {
        if (car.mode == 0) {
            ShapeTable layout = race.courtSpots;
            Vector3i delta = new Vector3i();
            Vector3i point = new Vector3i();
            layout.getPosition(pathOffset, pathIndex, point);
            if (!car.attacksRight) {
                point.x = -point.x;
            }
            delta.setDifference(point, car.position);
            // Re-aims only when outside the entry's tolerance. Otherwise a non-leader just
            // follows.
            if (delta.length() >
                layout.getWeight(pathOffset, pathIndex)) {
                setDesired(point.x, point.z);
            } else if (car != car.ball.active) {
                car.faceBall(car.ball);
            }
        }
    }

    public final boolean isFollowTarget(CourtPlayer other)
    {
        if (other != leadCar) {
            return false;
        }
        if (other != car.ball.active) {
            return false;
        }
        if (other.driver.aiState == 3) {
            return false;
        }
        scratch.setDifference(car.position, other.position);
        int dist;
        // True only when this car is behind the target along its lateral direction and farther
        // than 387440.
        if ((dist = Utility.dot3(other.getBasketDir(), scratch)) <= 0 &&
            scratch.length() > 387440) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gives target to the nearest teammate, excluding this car and the focus car. Cars behind the
     * target count double. Nothing is assigned if a teammate already holds it.
     */
    public final void assignTarget(CourtPlayer target)
    {
        Team own = race.getTeam(car);
        for (int i = 0; i < 3; ++i) {
            CourtPlayer other;
            if ((other = own.getSlot(i)) != car &&
                other != race.focusPlayer &&
                other.driver.overtakeCar == target) {
                return;
            }
        }
        int bestCost = 0;
        Vector3i delta = new Vector3i();
        CourtPlayer best = null;
        for (int slot = 0; slot < 3; ++slot) {
            CourtPlayer cand;
            if ((cand = own.getSlot(slot)) != car &&
                cand != race.focusPlayer) {
                delta.setDifference(cand.position, target.position);
                int cost;
                // cars behind the target count double
                if (Utility.dot3(delta, target.getBasketDir()) > 0) {
                    cost = delta.length();
                } else {
                    cost = delta.length() << 1;
                }
                if (best == null || cost < bestCost) {
                    bestCost = cost;
                    best = cand;
                }
            }
        }

        if (best != null) {
            best.driver.overtakeCar = target;
        }
    }

    /**
     * Field order must match writeState exactly. The two header ints are read and discarded
     * without being checked.
     */
    public final void readState(DataInputStream stream) throws IOException
    {
        stream.readInt();
        stream.readInt();
        aiState = stream.readInt();
        modeTime = stream.readInt();
        driveMode = stream.readInt();
        pathMode = stream.readInt();
        modeStart = stream.readInt();
        leadCar = race.readPlayer(stream);
        overtakeCar = race.readPlayer(stream);
        desiredVector.readFrom(stream);
        steerVector.readFrom(stream);
        pathIndex = stream.readInt();
        pathOffset = stream.readInt();
        reactionTicks = stream.readInt();
        lastCheckTime = stream.readInt();
        boostTime = stream.readInt();
        cooldown = stream.readInt();
        blockedSince = stream.readInt();
    }

    public final void writeState(DataOutputStream stream) throws IOException
    {
        // record header: marker and version
        stream.writeInt(-16772556);
        stream.writeInt(4);
        stream.writeInt(aiState);
        stream.writeInt(modeTime);
        stream.writeInt(driveMode);
        stream.writeInt(pathMode);
        stream.writeInt(modeStart);
        MatchScreen.writePlayer(leadCar, stream);
        MatchScreen.writePlayer(overtakeCar, stream);
        desiredVector.writeTo(stream);
        steerVector.writeTo(stream);
        stream.writeInt(pathIndex);
        stream.writeInt(pathOffset);
        stream.writeInt(reactionTicks);
        stream.writeInt(lastCheckTime);
        stream.writeInt(boostTime);
        stream.writeInt(cooldown);
        stream.writeInt(blockedSince);
    }

    /**
     * Raises event 4096 after the leader has sat within 4.0 ahead, and more than 135° against its
     * lateral direction, for 200 ticks. blockedSince uses 0 as "not blocked", so a stall starting
     * at time 0 never arms.
     */
    public final void checkStall(CourtPlayer other, int time) throws IOException
    {
        Vector3i delta = new Vector3i();
        int flag = 0;
        delta.setDifference(other.position, car.position);
        if (other == car.ball.active &&
            delta.length() <= 0x40000) {
            delta.normalize();
            int dist;
            if ((dist = Utility.dot3(delta, other.getBasketDir())) < -46341) {
                flag = 1;
            }
        }
        if (flag != 0) {
            if (blockedSince > 0 &&
                time - blockedSince >= 200) {
                car.notifyEvents(4096, time, true, null);
            } else if (blockedSince == 0) {
                blockedSince = time;
            }
        } else {
            blockedSince = 0;
            car.notifyEvents(4096, time, false, null);
        }
    }

    /**
     * For a leader moving at burst speed, the car is blocked when the steer point lies inside a
     * rough stopping reach. The first check returns false when the point is off the heading.
     */
    public final boolean isBlockedBehind()
    {
        if (car == car.ball.active && aiState != 3) {
            int burst = car.speed;
            Vector3i delta = new Vector3i();
            if (burst == 0) {
                return false;
            }
            delta.setDifference(steerVector, car.position);
            int dist;
            if (Utility.fixedMul(dist = Utility.dot3(delta, car.heading), dist) <
                delta.length()) {
                return false;
            }
            // mid is burst*0.1. reach is burst*mid - 5*mid², and it is compared squared against
            // the distance.
            int mid = Utility.fixedMul(burst, 0x199a);
            int reach;
            int lim;
            if ((lim = Utility.fixedMul(reach =
                    Utility.fixedMul(burst, mid) +
                    Utility.fixedMul(-327680, Utility.fixedMul(mid, mid)),
                    reach)) >= delta.length()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public final CourtPlayer findFollower(CourtPlayer target)
    {
        Team own = race.getTeam(car);
        for (int i = 0; i < 3; ++i) {
            CourtPlayer other;
            if ((other = own.getSlot(i)) != car &&
                other.driver.leadCar == target) {
                return other;
            }
        }

        return null;
    }

    /**
     * Moves the steer point around the first car sitting within 1.0 of the desired point, offset
     * by sqrt(clearance + 1) along the approach. Otherwise the steer point is the desired point.
     */
    public final void chooseSideLine()
    {
        Team own = race.getTeam(car);
        Team other = race.getOpponents(car);
        Vector3i delta = new Vector3i();
        if (car.isBeyondArc()) {
            for (int i = 0; i < 6; ++i) {
                CourtPlayer cand;
                if (i < 3) {
                    cand = own.getSlot(i);
                } else {
                    cand = other.getSlot(i - 3);
                }
                if (isValidTarget(cand)) {
                    delta.setDifference(desiredVector, cand.position);
                    if (delta.length() < 0x10000) {
                        Vector3i hit = new Vector3i();
                        delta.setDifference(desiredVector, car.position);
                        delta.normalize();
                        GameData.computeOffset(cand.position, car.position, delta, hit);
                        steerVector.setDifference(hit, cand.position);
                        delta.scaleBy(Utility.fixedSqrt(steerVector.length() + 0x10000));
                        steerVector.setDifference(hit, delta);
                        return;
                    }
                }
            }
        }

        steerVector.copyFrom(desiredVector);
    }

    public final boolean isValidTarget(CourtPlayer cand)
    {
        if (cand == car) {
            return false;
        }
        if (!cand.isBeyondArc()) {
            return false;
        }
        // Cars above burst speed 1.0 are ignored, and so are the car's own lead and overtake
        // targets.
        if (cand.speed > 0x10000) {
            return false;
        }
        if (aiState == 1) {
            if (cand == leadCar) {
                return false;
            }
            if (cand == overtakeCar) {
                return false;
            }
        } else if (aiState == 0 && driveMode == 2) {
            return false;
        }
        return true;
    }

    public final void tryRecover(int time) throws IOException
    {
        int roll;
        if (tickCounter < 250) {
            return;
        }
        if (race.getGameMode() == 2) {
        } else {
            Team rivals;
            // Rarely (a roll of 0 or 1, so 2 in 100) rams the first rival this car is ahead of.
            // This is skipped while the rival unit 1 is holding.
            if ((rivals = race.getOpponents(car)).getUnit(1).driver.aiState == 3) {
            } else if ((roll = Utility.randomInt(100)) <= 1) {
                CourtPlayer pick = null;
                for (int slot = 0; slot < 3; ++slot) {
                    if (car.isNear(rivals.getSlot(slot))) {
                        pick = rivals.getSlot(slot);
                        break;
                    }
                }
                if (pick != null) {
                    car.notifyEvents(65536, time, true, pick);
                }
            }
        }
    }

    /**
     * y stays unchanged. Setting the desired point also resets the steer point, discarding any
     * avoidance offset.
     */
    public final void setDesired(int x, int z)
    {
        desiredVector.x = x;
        desiredVector.z = z;
        steerVector.copyFrom(desiredVector);
    }

    /**
     * Predicts where the arbiter point will land and sets targetSpeed and the correction vector.
     * Without force, it also arms brakeRequest, and holdTimer is the lead time before moving.
     */
    public final void computeTrajectory(boolean force)
    {
        Ball arb = car.ball;
        int intercept;
        int hasTarget = 0;
        int travelTime = 0;
        Vector3i start;
        (start = Utility.takeVec3()).copyFrom(car.position);
        start.y = 0;
        if (arb.state == 0) {
            if (arb.getFocusPoint().x == 0 &&
                arb.getFocusPoint().z == 0) {
                Utility.returnVec3(start);
                return;
            }
            Vector3i offset = Utility.takeVec3();
            Vector3i dir = Utility.takeVec3();
            Vector3i origin;
            (origin = Utility.takeVec3()).copyFrom(arb.position);
            origin.y = 0;
            offset.copyFrom(arb.getFocusPoint());
            offset.y = 0;
            dir.copyFrom(arb.getFocusPoint());
            dir.y = 0;
            dir.normalize();
            intercept = GameData.computeOffset(start, origin, dir, trajectory);
            // A landing near the reference is pulled back 2.0 along the travel direction.
            if (MatchScreen.isInGoal(trajectory)) {
                Vector3i back;
                (back = Utility.takeVec3()).copyFrom(dir);
                back.scaleBy(-131072);
                trajectory.add(back);
                Utility.returnVec3(back);
            }
            Vector3i gap;
            (gap = Utility.takeVec3()).setDifference(trajectory, start);
            int c = gap.length();
            Utility.returnVec3(gap);
            // Used only when the landing is within 9.0 of the car and the intercept is ahead,
            // unless forced.
            if (c <= 589824 && intercept >= 0 || force) {
                int b;
                // The parameter is divided along the larger offset axis to avoid dividing by a
                // small value.
                if (Math.abs(offset.x) >= Math.abs(offset.z)) {
                    b = Utility.fixedDiv(trajectory.x - origin.x, offset.x);
                } else {
                    b = Utility.fixedDiv(trajectory.z - origin.z, offset.z);
                }
                if (b > 0 || force) {
                    // height gained along the arc under gravity
                    int lift = Utility.
                        fixedMul(arb.getFocusPoint().y, b) +
                        Utility.fixedMul(32768, Utility.
                                         fixedMul(-642252,
                                                  Utility.
                                                  fixedMul(b, b)));
                    // Clamped to at least 1.0, so the sqrt below never sees zero.
                    targetSpeed = Math.max(arb.position.y + lift -
                                           Utility.fixedMul(137625,
                                                            car.profile.ratio),
                                           65536);
                    travelTime = Utility.fixedSqrt(Utility.fixedMul(targetSpeed << 1, 6687));
                    if (!force) {
                        holdTimer = Math.max(0, b - travelTime);
                        brakeRequest = true;
                    }
                    hasTarget = 1;
                }
            }
            Utility.returnVec3(offset);
            Utility.returnVec3(dir);
            Utility.returnVec3(origin);
        } else {
            trajectory.copyFrom(arb.position);
            targetSpeed = car.profile.angle;
            travelTime = Utility.fixedSqrt(Utility.fixedMul(targetSpeed << 1, 6687));
            if (!force) {
                brakeRequest = true;
            }
            hasTarget = 1;
        }
        correction.set(0, 0, 0);
        if (hasTarget != 0) {
            correction.setDifference(trajectory, start);
            int length;
            int b;
            // Speed is distance over travel time, capped at 4.0.
            if ((b = Utility.fixedDiv(length = correction.normalize(), travelTime)) > 0x40000) {
                b = 0x40000;
            }
            correction.scaleBy(b);
        }
        Utility.returnVec3(start);
    }

    public final void refreshTrajectory()
    {
        int roll;
        if (car == race.focusPlayer) {
            return;
        }
        // For example, weightBias 40 and throttleBias 30 give 18 + 10 = 28, so the chance is 29 in
        // 100 because the comparison is <=.
        int chance = car.profile.weightBias * 45 / 100 + race.difficulty / 3;
        if ((roll = Utility.randomInt(100)) <= chance) {
            brakeRequest = false;
            computeTrajectory(false);
        } else {
            brakeRequest = false;
        }
    }

    public final boolean isHoldExpired(int i)
    {
        if (car.ball.state == 0) {
            // Counts down only while the arbiter is idle, and expires once it goes below zero.
            holdTimer -= i;
            if (holdTimer < 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
