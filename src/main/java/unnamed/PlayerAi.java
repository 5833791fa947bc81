package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Per-player AI controller. aiState picks the top-level behaviour; offenseMode (used in aiState 0
 * and 2) and defenseMode (used in aiState 1) are sub-states that change only through
 * enterOffenseMode and enterDefenseMode.
 */
public class PlayerAi
{
    /**
     * Scratch vector for isBeatenBy, so that method allocates nothing. It is not thread-safe
     * and must not be held across calls.
     */
    private Vector3i scratch = new Vector3i();
    public MatchScreen match;
    public CourtPlayer player;
    public int aiState = 0;
    public int aiStateStart;
    public int offenseMode = 0;
    /**
     * Starts at 1 because enterDefenseMode never stores 0.
     */
    public int defenseMode = 1;
    public int subModeStart;
    public CourtPlayer markedPlayer;
    public CourtPlayer helpTarget;
    public Vector3i waypoint = new Vector3i(0, 0, 0);
    public Vector3i destination = new Vector3i(0, 0, 0);
    public int spotIndex;
    public int spotLayoutId;
    /**
     * decisionDelay and lastDecisionTime are shared: offense mode 7 sets 200 and defense mode 1
     * sets 500, and both throttle on this same pair.
     */
    public int decisionDelay;
    public int lastDecisionTime;
    public int apexTime;
    /**
     * Set to 1000..2000 ms on entering offense mode 8 and compared with the time since
     * subModeStart. A value of 0 makes that check fire on every frame.
     */
    public int attackTimeout;
    /**
     * 0 means "not in front"; any other value is the time the current spell in front began.
     */
    public int inFrontSince;
    public int tickCounter;
    public int jumpHeight;
    public Vector3i interceptPoint = new Vector3i(0, 0, 0);
    public Vector3i jumpDrift = new Vector3i(0, 0, 0);
    /**
     * Armed by planJump without force, and cleared when updateDefense jumps or reactToShot runs.
     */
    public boolean jumpPending;
    /**
     * In the same units as update's delta. isJumpDue subtracts delta on each frame with ball state
     * 0.
     */
    public int jumpDelay;
    /**
     * Passed with false to clear this whole event set at once. Offense mode 9 does so before
     * raising event 1, and aiState 3 does so every frame once the match has a winner.
     */
    private static int allActionEvents = 4919357;
    private static int retryLimit = 3;
    private static int checkInterval = 6;
    /**
     * Court sizes are 16.16 fixed point; this is about 12.8 units from centre to baseline.
     */
    private static int courtHalfLength = 838965;
    /**
     * About 7.62 units. It is used only in the aiState 3 stop test.
     */
    private static int courtHalfWidth = 499384;
    /**
     * About 0.12 units. shouldShoot uses half of it as its tolerance on x.
     */
    private static int ballRadius = 7990;
    /**
     * Derived from courtHalfLength, so changing courtHalfLength also moves the rimX and
     * inboundSpotX points.
     */
    private static int rimX = PlayerAi.courtHalfLength - 104975;
    /**
     * inboundSpotX comes to 339476, about 5.18 units from centre; rimX comes to 733990, about
     * 11.2.
     */
    private static int inboundSpotX = PlayerAi.courtHalfLength - 499489;

    /**
     * Binds this controller to its match and player and restarts the tick accumulator. Call this
     * before any update, because every other method dereferences match and player.
     */
    public final void attach(MatchScreen match, CourtPlayer player)
    {
        this.match = match;
        this.player = player;
        tickCounter = 0;
    }

    /**
     * Stores the state and its start time, then enters that state's default sub-mode. States 2 and
     * 4 also stop the player. State 4 leaves offenseMode and defenseMode unchanged, and values
     * outside 0..4 only clear the events and store the state.
     */
    public final void setAiState(int state, int time) throws IOException
    {
        // Clears the 4097 event bits before the switch, so that state left over from the previous
        // aiState cannot carry into the new one.
        player.notifyEvents(4097, time, false, null);
        aiState = state;
        aiStateStart = time;
        switch (aiState) {
        case 0:
            // enterOffenseMode returns early when offenseMode is already 0, so in that case
            // subModeStart keeps its old value rather than time.
            enterOffenseMode(0, time);
            return;

        case 1:
            // enterDefenseMode maps 0 to 1, so this always ends in defenseMode 1 with a fresh
            // decision delay. If defenseMode is already 0, it returns early and nothing is reset.
            enterDefenseMode(0, time, null);
            return;

        case 2:
            stopMoving(time);
            enterOffenseMode(0, time);
            return;

        case 3:
            enterOffenseMode(0, time);
            return;

        case 4:
            stopMoving(time);
            break;
        }
    }

    /**
     * Returns false only in aiState 3. In that case the waypoint and destination are snapped to
     * the goalPosition spot behind the baseline he defends, so the inbounder holds there.
     */
    public final boolean handleHold()
    {
        if (aiState == 3) {
            MatchScreen.goalPosition(player, destination);
            waypoint.copyFrom(destination);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the index of the nearest court spot, measured from the player's position or from
     * the current waypoint. With zero entries it returns 0, so callers still get a valid-looking
     * index.
     */
    public final int findNearestSpot(boolean fromPlayer)
    {
        CourtSpots layout = match.courtSpots;
        Vector3i spot = Utility.takeVec3();
        Vector3i delta = Utility.takeVec3();
        // Searches the layout id that Team.zero() returns, whatever spotLayoutId holds.
        int layoutId = Team.zero();
        int spotCount = layout.getSpotCount(layoutId);
        // Sentinel larger than any expected distance. A first entry farther than this would never
        // be chosen.
        int bestDist = 9999999;
        int bestIndex = 0;
        for (int idx = 0; idx < spotCount; idx++) {
            layout.getPosition(layoutId, idx, spot);
            // Spot positions are stored for the side attacking +x, so x is negated for players
            // attacking -x. returnToSpot, goToSpot and enterOffenseMode(7) use the same convention.
            if (!player.attacksRight) {
                spot.x = -spot.x;
            }
            if (fromPlayer) {
                delta.setDifference(spot, player.position);
            } else {
                delta.setDifference(spot, waypoint);
            }
            int dist;
            // The strict < keeps the lower index when two spots are equally near.
            if ((dist = delta.squaredLength()) < bestDist) {
                bestDist = dist;
                bestIndex = idx;
            }
        }

        // Pooled vectors must be returned on every path. This method has a single exit, so both
        // are returned here.
        Utility.returnVec3(spot);
        Utility.returnVec3(delta);
        return bestIndex;
    }

    /**
     * Takes effect only in aiState 0 or 2 and only when spot is within the spot count of
     * layoutId; otherwise the stored spot is left unchanged. The destination is moved only
     * while offenseMode is 0 or 7.
     */
    public final void goToSpot(int layoutId, int spot)
    {
        CourtSpots layout;
        if ((aiState == 0 || aiState == 2) &&
            (layout = match.courtSpots).getSpotCount(layoutId) > spot) {
            spotIndex = spot;
            spotLayoutId = layoutId;
            // spotIndex and spotLayoutId are stored even when the destination is not moved, so a
            // later returnToSpot or entry to offense mode 7 heads for the new spot.
            if (offenseMode == 0 || offenseMode == 7) {
                Vector3i point = Utility.takeVec3();
                layout.getPosition(layoutId, spot, point);
                if (!player.attacksRight) {
                    setDestination(-point.x, point.z);
                } else {
                    setDestination(point.x, point.z);
                }

                Utility.returnVec3(point);
            }
        }
    }

    /**
     * Per-frame AI update. It refreshes the waypoint and intercept point, then dispatches on
     * aiState. It returns early only for the controlled player in aiState 2 to 4.
     */
    public final void update(CourtPlayer controlled, int time, int delta) throws IOException
    {
        // fixed-point 16.16: accumulate elapsed milliseconds
        tickCounter += Utility.fixedMul(delta, 0x3e80000) >> 16;
        // Runs before the state logic, so the waypoint already goes around nearby players when
        // modes read it.
        updateWaypoint();
        // A point that planJump leaves in interceptPoint lasts only until the next update, because
        // this copy runs before updateDefense reads interceptPoint for a pending jump.
        interceptPoint.copyFrom(player.ball.position);
        // The player named in controlled is handled by its own branch while inputLocked is clear.
        // In states other than 0 and 1 it returns before the tick counter wraps.
        if (controlled == player && !match.inputLocked) {
            // The controlled player in aiState 0 gets no AI movement here; only the tick counter
            // wrap below applies.
            switch (aiState) {
            case 0:
                break;

            case 1:
                updateControlledDefense(time);
                break;

            default:
                return;
            }
        } else if (aiState == 0) {
            updateOffense(time);
        } else if (aiState == 1) {
            updateDefense(time, delta);
        } else {
            Ball ball = player.ball;
            switch (aiState) {
            case 2:
                // Once runTo sets offenseMode 2, updateOffense drives the run. When the run ends
                // in mode 1, the slot branches below start a new one, and slot 0 then aims at the
                // z side opposite the current waypoint.
                if (offenseMode == 2) {
                    updateOffense(time);
                } else if (player.slot == 0) {
                    Vector3i spot = Utility.takeVec3();
                    // Aims 2.0 units inside the baseline of the end the player defends. The z sign
                    // is flipped relative to the current waypoint, so the player cuts back across.
                    int spotX = player.attacksRight ? -courtHalfLength + 0x20000 : courtHalfLength - 0x20000;
                    if (waypoint.z > 0) {
                        // 327680 is 5.0 units off the centre line.
                        spot.set(spotX, 0, -327680);
                    } else {
                        spot.set(spotX, 0, 327680);
                    }
                    runTo(spot, time);
                    Utility.returnVec3(spot);
                } else if (player.slot == 2) {
                    Vector3i spot;
                    (spot = Utility.takeVec3()).set(player.attacksRight ? inboundSpotX : -inboundSpotX, 0, 0);
                    // inboundSpotX is mirrored like the spot tables: positive x for a player
                    // attacking +x.
                    runTo(spot, time);
                    Utility.returnVec3(spot);
                }
                break;

            case 3:
                if (!match.hasWinner()) {
                    if (ball.carrier == null) {
                        chaseLooseBall(ball, time);
                    } else if (ball.carrier == player) {
                        // 0x2000 adds 0.125 units of tolerance past the baseline.
                        int maxX = courtHalfLength + 0x2000;
                        int outOfBounds = 0;
                        // A position of exactly x = -32768, z = -courtHalfWidth - 0x2000 is treated
                        // like being outside the limit, so the player stops there.
                        if (Math.abs(player.position.x) <= maxX && (player.position.x != -32768 || player.position.z != -courtHalfWidth - 0x2000)) {
                            moveToward(waypoint, time);
                        } else {
                            stopMoving(time);
                            outOfBounds = 1;
                        }
                        if (outOfBounds != 0) {
                            player.faceBasket(false);
                            // controlled is dereferenced here, so this branch needs a non-null
                            // controlled player.
                            if (player.side != controlled.side) {
                                // Acts only after more than 1500 ms have passed since the
                                // ball was caught.
                                if (ball.elapsedSince(time) > 1500) {
                                    if (!match.powerMove) {
                                        CourtPlayer nearest = match.nearestTeammate(player);
                                        if (match.canPass()) {
                                            player.setPassTarget(nearest);
                                            player.notifyEvents(4, time, true, null);
                                        }
                                    }
                                }
                            } else {
                                // A carrier on the controlled player's side queues match event 1
                                // instead of passing by himself.
                                match.queueEvent(1);
                            }
                        }
                    }
                } else {
                    player.notifyEvents(allActionEvents, time, false, null);
                }
                break;
            }
        }
        // Wraps at 250 so that maybeShove fires about once per 250 accumulated ms. A single
        // frame adding 500 or more leaves the counter still at or above 250 on the next frame.
        if (tickCounter >= 250) {
            tickCounter -= 250;
        }
    }

    /**
     * Decision logic for aiState 0 and 2. It first forces offenseMode to agree with the player's
     * mode and with holding the ball: mode 12 forces offense mode 4, and holding the ball forces
     * 7 and above. It then runs the handler for the current offense mode.
     */
    public final void updateOffense(int time) throws IOException
    {
        Ball ball = player.ball;
        int shotClock;
        int shotClockAtStart;
        int pastRim = 0;
        // elapsed is taken once on entry, before any mode change below. A case reading it sees the
        // time spent in the mode held at entry.
        int elapsed = time - subModeStart;
        // shotClockAtStart keeps the value read at entry. Case 7 reads timeLeft again, so the
        // default case stays on the entry value.
        shotClockAtStart = shotClock = match.timeLeft;
        // The order matters: mode 12 wins over everything, leaving mode 4 comes next, and holding
        // the ball is tested before dropping out of the ball modes.
        if (player.mode == 12) {
            if (offenseMode != 4) {
                enterOffenseMode(4, time);
            }
        } else if (offenseMode == 4) {
            enterOffenseMode(0, time);
        } else if (ball.carrier == player) {
            if (offenseMode < 7) {
                enterOffenseMode(7, time);
            }
        } else if (offenseMode >= 7) {
            // Modes 7 and above are ball-holding modes. Losing the ball in any of them, including
            // after the pass of mode 12, returns to mode 0 before the switch runs.
            enterOffenseMode(0, time);
        }
        switch (offenseMode) {
        case 1:
            // Waits in mode 1 facing the ball until someone holds it.
            if (ball.carrier != null) {
                enterOffenseMode(0, time);
            } else {
                player.faceBall(player.ball);
            }
            break;

        case 2:
            // Without inputLocked, this leaves mode 2 once the point is reached and moveToward
            // returns negative. With the lock, it leaves once x has come within 0.5 units of the
            // line 2.0 inside the -x baseline. Only the focus player clears the lock.
            if (moveToward(waypoint, time) < 0 && !match.inputLocked ||
                match.inputLocked && player.position.x <= -courtHalfLength + 0x20000 + 0x8000) {
                enterOffenseMode(1, time);
                if (match.inputLocked && player == match.focusPlayer) {
                    match.inputLocked = false;
                }
            }
            break;

        case 3:
            chaseLooseBall(player.ball, time);
            if (player.ball.carrier != null) {
                enterOffenseMode(0, time);
                // Pins the destination to the player's position, so he no longer runs to the old
                // landing point.
                setDestinationIfMoved(player.position);
                break;
            }
            break;

        case 5:
            // Leaves mode 5 as soon as the ball is in the half this player attacks.
            if (player.attacksRight == player.ball.position.x > 0) {
                enterOffenseMode(0, time);
            } else if (moveToward(waypoint, time) < 0) {
                stopMoving(time);
            }
            break;

        case 6:
            if (player.mode != 8) {
                // Only an exact 0 (arrived with flag 0x20 clear) raises event 524288. A result of
                // -1 leaves the player waiting in mode 6 without it.
                if (moveToward(waypoint, time) == 0) {
                    player.notifyEvents(524288, time, true, null);
                    break;
                }
            }
            break;

        case 7:
            // When the side is charged and not boosted, the carrier goes to mode 14 and heads for
            // centre court instead.
            if (match.isBoosted(player.side) || !match.isCharged(player.side)) {
                Team ownTeam = match.getTeam(player);
                // Passes to any teammate that has been in mode 8 (cut to the rim) for at least
                // 500 ms. The mode change below makes the offenseMode != 7 check exit this case.
                for (int slot = 0; slot < 3; slot++) {
                    CourtPlayer mate;
                    if ((mate = ownTeam.getSlot(slot)) != player &&
                        mate.mode == 8 &&
                        time - mate.modeStart >= 500) {
                        player.setPassTarget(mate);
                        enterOffenseMode(12, time);
                        break;
                    }
                }

                // Read again because the pass above may have changed the match state.
                shotClock = match.timeLeft;
                if (offenseMode != 7) {
                    break;
                }
                if (player.mode == 0) {
                    returnToSpot();
                }
                if (moveToward(waypoint, time) < 0) {
                    stopMoving(time);
                }
                // Under 2000 ms left, the shot is taken ahead of the decision throttle.
                if (shotClock <= 2000) {
                    takeShot(time, shotClock);
                    break;
                }
                // Team decisions are throttled to one per decisionDelay. The time of the last
                // decision is recorded only when a full decision pass completes.
                if (time - lastDecisionTime < decisionDelay) {
                    break;
                }
                boolean urgent = isLateInMatch() || shotClock <= 12000;
                boolean clearToBasket = ownTeam.getGoalBlockers(player.slot) == 0;
                if (shouldMakePlay(shotClock)) {
                    if (shouldDoTrick(urgent, clearToBasket)) {
                        enterOffenseMode(13, time);
                    } else if (shouldAttack(shotClock, urgent, clearToBasket)) {
                        enterOffenseMode(8, time);
                    } else if (shouldShoot(shotClock, urgent, clearToBasket)) {
                        takeShot(time, shotClock);
                    } else {
                        CourtPlayer receiver;
                        if ((receiver = choosePassTarget()) != null) {
                            player.setPassTarget(receiver);
                            enterOffenseMode(12, time);
                            break;
                        }
                        // With no pass target he keeps the ball and turns to the basket, and
                        // lastDecisionTime is still updated below.
                        player.faceBasket(false);
                    }
                } else if (shouldDoTrick(urgent, clearToBasket)) {
                    enterOffenseMode(13, time);
                }
                lastDecisionTime = time;
            } else {
                enterOffenseMode(14, time);
            }
            break;

        case 8: {
            Team ownTeam = match.getTeam(player);
            int defendersAhead = ownTeam.getGoalBlockers(player.slot);
            // pastRim marks that the player has already passed rimX on the attacked side. That
            // ends the attack run.
            if (player.attacksRight ?
                player.position.x > rimX :
                player.position.x < -rimX) {
                pastRim = 1;
            }
            // Close to the target (within 2.0 units squared by moveToward) and not yet past the
            // rim, so it commits to a shot.
            if (moveToward(waypoint, time) <= 0x20000) {
                if (pastRim == 0) {
                    takeShot(time, shotClock);
                    break;
                }
            }
            if (pastRim != 0) {
                CourtPlayer receiver;
                if ((receiver = choosePassTarget()) != null) {
                    player.setPassTarget(receiver);
                    enterOffenseMode(12, time);
                } else {
                    enterOffenseMode(0, time);
                }
            } else if (attackTimeout < 0) {
                if (defendersAhead > 2) {
                    CourtPlayer receiver;
                    if ((receiver = choosePassTarget()) == null) {
                        enterOffenseMode(0, time);
                    } else {
                        player.setPassTarget(receiver);
                        enterOffenseMode(12, time);
                    }
                }
            } else if (attackTimeout <= elapsed) {
                if (defendersAhead == 0) {
                    attackTimeout = 0;
                } else {
                    CourtPlayer receiver;
                    if ((receiver = choosePassTarget()) != null) {
                        player.setPassTarget(receiver);
                        enterOffenseMode(12, time);
                    } else {
                        enterOffenseMode(0, time);
                    }
                }
            }
            break;
        }

        case 9:
            // Mode 9 lasts while he holds the ball in player mode 4. When either stops, he drops
            // back to 0.
            if (player.ball.carrier != player || player.mode != 4) {
                enterOffenseMode(0, time);
            }
            break;

        case 10:
            if (player.mode == 0) {
                enterOffenseMode(0, time);
            }
            break;

        case 11:
            // Mode 11 stopped the player on entry, and the shot (mode 9) starts only once his
            // speed reaches 0.
            if (player.speed == 0) {
                enterOffenseMode(9, time);
            }
            break;

        case 12:
            // Mode 12 waits for the pass action to finish, which is when the player mode returns
            // to 0.
            if (player.mode == 0) {
                enterOffenseMode(0, time);
            }
            break;

        case 13:
            // A trick returns to mode 7 once the player leaves mode 15, or to mode 0 if he no
            // longer holds the ball.
            if (player.ball.carrier != player) {
                enterOffenseMode(0, time);
            } else if (player.mode != 15) {
                enterOffenseMode(7, time);
            }
            break;

        case 14:
            // Mode 14 holds until centre court is reached, then starts a trick with false and goes
            // back to the mode 7 decisions.
            if (moveToward(waypoint, time) < 0) {
                match.startTrick(player, false);
                enterOffenseMode(7, time);
            }
            break;

        default:
            // The cut to the rim is tried only late in the match or when the shot clock is in
            // 15000..20000. The alley-oop hint is queued at most once per match, for the focus
            // side.
            if ((isLateInMatch() ||
                 shotClockAtStart <= 20000 && shotClockAtStart >= 15000) &&
                shouldCutToRim()) {
                if (player.mode == 0) {
                    enterOffenseMode(6, time);
                    // The hint also needs setting 3 to be non-zero.
                    if (GameCanvas.getSetting(3) != 0) {
                        if (player.side == match.focusPlayer.side && !match.alleyOopHintQueued) {
                            match.queueEvent(7);
                            match.alleyOopHintQueued = true;
                        }
                    }
                }
            } else {
                returnToSpot();
                if (moveToward(waypoint, time) < 0) {
                    stopMoving(time);
                }
                // Gated by tickCounter inside maybeShove, so it runs on roughly one frame in 250
                // ms.
                maybeShove(time);
            }
            break;
        }
    }

    /**
     * Defense logic for aiState 1. It first forces defenseMode to follow the player's mode, and
     * moves to mode 2 when this player is near the basket it defends (the 159814 squared-distance
     * test). Then it runs the handler for the current defense mode.
     */
    public final void updateDefense(int time, int delta) throws IOException
    {
        Ball ball = player.ball;
        CourtPlayer carrier = ball.carrier;
        Vector3i toDefendedBasket = Utility.takeVec3();
        if (player.mode == 12) {
            if (defenseMode != 6) {
                enterDefenseMode(6, time, null);
            }
        } else if (defenseMode == 6) {
            enterDefenseMode(0, time, null);
        } else if (
            defenseMode != 2 &&
            carrier != null &&
            player.ball.state == 0 &&
            player.fillBasketDelta(false, toDefendedBasket) < 159814) {
            enterDefenseMode(2, time, null);
        }
        Utility.returnVec3(toDefendedBasket);
        // markedPlayer may be null here, for example after loading a state that stored none.
        if (markedPlayer != null && markedPlayer.ai.aiState == 3 && carrier != markedPlayer) {
            return;
        }
        // No defense logic runs while the carrier is hanging.
        if (carrier != null && carrier.hanging) {
            return;
        }
        switch (defenseMode) {
        case 1: {
            Vector3i guardPoint = Utility.takeVec3();
            Vector3i toBasket = Utility.takeVec3();
            int keepMoving = 1;
            CourtPlayer guarded;
            guarded = helpTarget;
            // The help target is dropped when it stops being the ball carrier. It is also
            // dropped when it is farther than 119852 from the rim and its own marker is close and
            // ahead of it toward the basket.
            if (player.ball.carrier != helpTarget) {
                helpTarget = null;
                guarded = null;
            } else if (guarded != null && guarded.getBasketDistance() > 119852) {
                Vector3i offset = Utility.takeVec3();
                CourtPlayer near;
                if ((near = findMarkerOf(guarded)) != null) {
                    offset.setDifference(near.position, guarded.position);
                    // 193720 is a squared distance of about 1.72 units, the same length as the
                    // 112675 spacing used below.
                    if (offset.squaredLength() <= 193720 && Utility.dot3(offset, guarded.getBasketDir()) > 0) {
                        helpTarget = null;
                        guarded = null;
                    }
                }
                Utility.returnVec3(offset);
            }
            // Falls back to markedPlayer. If that is also null, the guard point becomes the origin.
            if (guarded == null) {
                guarded = markedPlayer;
            }
            if (guarded != null) {
                if (isBeatenBy(guarded)) {
                    assignHelpDefender(guarded);
                }
                updateStance(guarded, time);
                Vector3i offset;
                (offset = Utility.takeVec3()).copyFrom(guarded.getBasketDir());
                // Places the base point half a unit from the guarded player toward his basket,
                // flattened to the ground.
                offset.scaleBy(0x8000);
                guardPoint.setSum(guarded.position, offset);
                Utility.returnVec3(offset);
                guardPoint.y = 0;
                // 112675 is about 1.72 units, and 225350 below is exactly twice it.
                int spacing = 112675;
                // The spacing is doubled for a guarded inbounder (aiState 3). For one in mode 4 it
                // is the two widths plus 0x1999 (about 0.1).
                if (guarded.ai.aiState == 3) spacing = 225350;
                else if (guarded.mode == 4) spacing = player.getWidth() + guarded.getWidth() + 0x1999;
                toBasket.copyFrom(guarded.getBasketDir());
                // When the guarded player holds the ball in his front court, this player checks
                // whether it is goal-side and faces away from its basket. A dot product of -46341
                // is about cos 135°, so this means the facing points more than 135° away from the
                // probe. In that case it aims at a point reflected through the intercept.
                if (carrier == guarded && guarded.attacksRight == guarded.position.x > 0) {
                    Vector3i rel;
                    (rel = Utility.takeVec3()).setDifference(guarded.position, player.position);
                    if (rel.squaredLength() <= 193720) {
                        Vector3i probe = Utility.takeVec3();
                        if (player.fillBasketDelta(false, probe) > 0 &&
                            Utility.dot3(probe, rel) <= 0) {
                            probe.normalize();
                            if (Utility.dot3(probe, player.facing) <= -46341) {
                                Vector3i alt = Utility.takeVec3();
                                GameData.computeOffset(guarded.position, player.position, probe, alt);
                                alt.subtract(guarded.position);
                                guardPoint.setDifference(player.position, alt);
                                Utility.returnVec3(alt);
                                guardPoint.y = 0;
                            }
                        }
                        Utility.returnVec3(probe);
                    }
                    Utility.returnVec3(rel);
                } else {
                    int boxGap = 0;
                    Vector3i rel;
                    (rel = Utility.takeVec3()).copyFrom(guardPoint);
                    if (carrier != null) {
                        // Compares direction indices. Guarded players two or more apart from the
                        // carrier get a third of their rim distance instead of the fixed spacing.
                        boxGap = Math.abs(carrier.getDirectionIndex() - guarded.getDirectionIndex());
                    }
                    if (boxGap < 2) {
                        guardPoint.addScaled(toBasket, spacing);
                    } else if (boxGap >= 2) {
                        guardPoint.addScaled(toBasket, guarded.getBasketDistance() / 3);
                    }
                    if (carrier != null) {
                        Vector3i near;
                        (near = Utility.takeVec3()).setDifference(
                            match.getTeamAt(carrier.side).attackedGoal, guardPoint);
                        // When the guard point lands within 2.0 of the goal the carrier attacks,
                        // it is instead moved from the base point toward the carrier.
                        if (near.squaredLength() <= 0x20000) {
                            Vector3i pushDir;
                            (pushDir = Utility.takeVec3()).setDifference(carrier.position, guarded.position);
                            pushDir.normalize();
                            rel.addScaled(pushDir, spacing);
                            guardPoint.copyFrom(rel);
                            Utility.returnVec3(pushDir);
                        }
                        Utility.returnVec3(near);
                    }
                    Utility.returnVec3(rel);
                }
                maybeShove(time);
                // A pending jump is resolved in one of two ways. If the ball is in a shot's flight,
                // it waits for jumpDelay to run out and holds the intercept point meanwhile.
                // Otherwise it jumps as soon as a carrier in mode 6 whose jump began is within
                // 4.0 and on an intercept course.
                if (jumpPending && defenseMode != 2) {
                    if (player.ball.state == 0) {
                        if (isJumpDue(delta)) {
                            jumpPending = false;
                            enterDefenseMode(2, time, null);
                        } else {
                            // Until the delay runs out, the guard point is interceptPoint, which
                            // update set to the ball's position earlier in this frame.
                            guardPoint.copyFrom(interceptPoint);
                        }
                    } else if (carrier != null && carrier.mode == 6 && carrier.jumpStart > 0) {
                        Vector3i rel;
                        (rel = Utility.takeVec3()).setDifference(carrier.position, player.position);
                        if (rel.squaredLength() <= 0x40000) {
                            Vector3i hit = Utility.takeVec3();
                            if (GameData.computeOffset(player.position, carrier.position, carrier.getBasketDir(), hit) >= 0) {
                                jumpPending = false;
                                enterDefenseMode(2, time, null);
                            }
                            Utility.returnVec3(hit);
                        }
                        Utility.returnVec3(rel);
                    }
                }
                if (carrier == guarded) {
                    switch (guarded.mode) {
                    case 4:
                    case 6:
                        break;

                    default:
                        // Steal and shove checks share lastDecisionTime with offense mode 7, so
                        // they are throttled by the same decisionDelay.
                        if (time - lastDecisionTime >= decisionDelay) {
                            if (shouldSteal(guarded)) {
                                keepMoving = 0;
                                enterDefenseMode(3, time, null);
                            } else if (shouldShove(guarded)) {
                                keepMoving = 0;
                                enterDefenseMode(4, time, guarded);
                            }
                            lastDecisionTime = time;
                        }
                        break;
                    }
                }
            } else {
                // With no one to guard, the guard point is the centre of the court.
                guardPoint.set(0, 0, 0);
            }
            // Only a carrier target sets the destination exactly. Other targets go through
            // setDestinationIfMoved, which ignores moves smaller than 0x17c9.
            if (guarded == carrier) {
                setDestination(guardPoint.x, guardPoint.z);
            } else {
                setDestinationIfMoved(guardPoint);
            }
            // Skipped when a state transition above already issued its own event.
            if (keepMoving != 0) {
                moveToward(waypoint, time);
            }
            int playerMode;
            // In player modes 0 and 1 he faces the ball, and in mode 3 he faces the guarded
            // player. Other modes keep their facing.
            if ((playerMode = player.mode) == 0 || playerMode == 1) {
                player.faceBall(player.ball);
            } else if (playerMode == 3 && guarded != null) {
                player.facePlayer(guarded);
            }
            Utility.returnVec3(guardPoint);
            Utility.returnVec3(toBasket);
            return;
        }

        case 2:
            // Stays in defense mode 2 until the player mode is back in 0..3, then resumes
            // guarding.
            if (player.mode >= 0 && player.mode <= 3) {
                enterDefenseMode(1, time, null);
            }
            break;

        case 3:
            // Defense mode 3 lasts while the steal action (player mode 9) runs; mode 4 below does
            // the same with the shove (mode 10).
            if (player.mode != 9) {
                enterDefenseMode(1, time, null);
            }
            break;

        case 4:
            if (player.mode != 10) {
                enterDefenseMode(1, time, null);
            }
            break;

        case 5:
            chaseLooseBall(player.ball, time);
            if (player.ball.carrier != null) {
                enterDefenseMode(0, time, null);
                setDestinationIfMoved(player.position);
            }
            break;

        case 7:
            if (ball.carrier != null) {
                enterDefenseMode(1, time, null);
            } else if (ball.lastHolder == null) {
                enterDefenseMode(1, time, null);
            } else {
                CourtPlayer near;
                if ((near = ball.lastHolder.passTarget) == null) {
                    enterDefenseMode(1, time, null);
                    break;
                }
                // Holds a point 112675 out from the pass receiver, on the side of the ball.
                Vector3i denyPoint;
                (denyPoint = Utility.takeVec3()).setDifference(ball.position, near.position);
                denyPoint.y = 0;
                denyPoint.normalize();
                // Uses the same 112675 (about 1.72 units) as the guarding spacing.
                denyPoint.scaleBy(112675);
                denyPoint.add(near.position);
                setDestination(denyPoint.x, denyPoint.z);
                Utility.returnVec3(denyPoint);
                if (moveToward(waypoint, time) < 0) {
                    stopMoving(time);
                }
                player.faceBall(ball);
            }
            break;
        }
    }

    /**
     * aiState 1 stance for the controlled player. The stance drops (event 4096 off) when there is
     * no carrier or the carrier is farther than 4.0. Otherwise the stance timer is checked.
     */
    public final void updateControlledDefense(int time) throws IOException
    {
        CourtPlayer carrier;
        if ((carrier = player.ball.carrier) == null) {
            player.notifyEvents(4096, time, false, null);
        } else {
            Vector3i delta;
            (delta = Utility.takeVec3()).setDifference(carrier.position, player.position);
            if (delta.squaredLength() <= 0x40000) {
                updateStance(carrier, time);
            } else {
                player.notifyEvents(4096, time, false, null);
            }

            Utility.returnVec3(delta);
            if (player.mode == 1 || player.mode == 3) {
                player.facePlayer(carrier);
            }
            if (markedPlayer != null && isBeatenBy(markedPlayer)) {
                assignHelpDefender(markedPlayer);
            }
        }
    }

    /**
     * The skip is rolled on every call. For example, difficulty 60 and weightBias 10 let the chase
     * run when the roll is 40 or less, 41 calls in 100.
     */
    public final void chaseLooseBall(Ball ball, int time) throws IOException
    {
        // Random skip. A higher difficulty and weightBias make the chase more likely to run, and
        // a difficulty of 0 or less never skips.
        if (Utility.randomInt(100) > (match.difficulty >> 1) + player.profile.weightBias &&
            match.difficulty > 0) {
            return;
        }
        Vector3i ballDir;
        (ballDir = Utility.takeVec3()).copyFrom(ball.getMovement());
        ballDir.normalize();
        Vector3i target = Utility.takeVec3();
        GameData.computeOffset(ball.position, ball.position, ballDir, target);
        moveToward(target, time);
        Utility.returnVec3(target);
        // In offense mode 3 it stops here when a teammate passed the ball last. Every early return
        // hands back its pooled vectors first.
        if (ball.lastPasser != null && ball.lastPasser.side == player.side && offenseMode == 3) {
            Utility.returnVec3(ballDir);
            return;
        }
        Vector3i fromBall;
        (fromBall = Utility.takeVec3()).copyFrom(player.position);
        fromBall.subtract(ball.position);
        // A player behind the ball, along its direction of travel, does nothing further.
        if (Utility.dot3(ballDir, fromBall) < 0) {
            Utility.returnVec3(ballDir);
            Utility.returnVec3(fromBall);
            return;
        }
        Utility.returnVec3(ballDir);
        if (ball.isSideOpen(player)) {
            Vector2i flatOffset = Utility.takeVec2(fromBall.x, fromBall.z);
            // reach is height times 1914/65536. The player jumps only within 2.0 squared
            // horizontally and when the ball is more than 1.0 above reach.
            int reach = Utility.fixedMul(1914, player.profile.height << 16);
            // For example, height 180 gives reach 180 × 1914 = 344520, about 5.26 units, so the
            // ball must be above about 6.26.
            if (flatOffset.squaredLength() <= 0x40000 && ball.position.y > reach + 0x10000) {
                player.ai.planJump(false);
                player.notifyEvents(8, time, true, null);
            }
            Utility.returnVec2(flatOffset);
        }

        Utility.returnVec3(fromBall);
    }

    public final void stopMoving(int time) throws IOException
    {
        player.notifyEvents(32, time, false, null);
    }

    /**
     * Moves to point. Returns -1 when arrived or within stopping distance while flag 0x20 is set
     * (it also clears event 32). Returns 0 when arrived without that flag. Otherwise returns the
     * 16.16 squared horizontal distance, which is never 0 because an exact 0 becomes 256. Callers
     * treat a negative result as "reached" and a non-negative one as "still going".
     */
    public final int moveToward(Vector3i point, int time) throws IOException
    {
        Vector3i rel;
        (rel = Utility.takeVec3()).setDifference(point, player.position);
        rel.y = 0;
        // The stopping-distance test runs before the radius test, so a moving carrier can count as
        // arrived while still outside the 0x17c9 radius.
        if (isWithinStoppingDistance()) {
            Utility.returnVec3(rel);
            if ((player.flags & 0x20) != 0) {
                player.notifyEvents(32, time, false, null);
                return -1;
            } else {
                return 0;
            }
        }
        // 0x17c9 (about 0.093) is the arrival radius. setDestinationIfMoved uses the same one.
        if (rel.squaredLength() > 0x17c9) {
            Vector3i avoidDir = new Vector3i();
            // Heads straight for the point when the player is inside the arc or no avoidance
            // heading was produced.
            if (!player.isBeyondArc() || !computeAvoidance(point, avoidDir)) {
                player.setDestination(point);
            }
            player.notifyEvents(32, time, true, null);
            int distSq = Utility.fixedMul(rel.x, rel.x) + Utility.fixedMul(rel.z, rel.z);
            Utility.returnVec3(rel);
            if (distSq == 0) {
                return 256;
            } else {
                return distSq;
            }
        } else {
            Utility.returnVec3(rel);
            if ((player.flags & 0x20) != 0) {
                player.notifyEvents(32, time, false, null);
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Returns true for a defender in aiState 1 whose helpTarget is opponent, or who marks opponent
     * and has no helpTarget. With helpTarget null, a null opponent also gives true.
     */
    public final boolean isGuarding(CourtPlayer opponent)
    {
        if (aiState != 1) {
            return false;
        }
        if (helpTarget != opponent) {
            if (markedPlayer != opponent || helpTarget != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Random shove chance against a carrier in mode 0 or 2 near this player. The chance is
     * difficulty/8 percent, 8 less while this player is moving.
     */
    public final boolean shouldShove(CourtPlayer carrier)
    {
        if (match.getGameMode() == 2) {
            return false;
        }
        int mode;
        if ((mode = carrier.mode) == 0 ||
            mode == 2) {
            if (!player.isNear(carrier)) {
                return false;
            }
            // For example, difficulty 80 gives 10, or 2 while moving, so 11 or 3 in 100. Below
            // difficulty 64 a moving player never shoves, because the chance goes negative.
            int chance = match.difficulty >> 3;
            if (player.motion.squaredLength() > 0) {
                chance -= 8;
            }
            // Uses <=, so with chance = 0 a roll of 0 still passes (1 in 100).
            if (Utility.randomInt(100) <= chance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Steal chance is 3 percent, or 6 against a mode-15 carrier. Because the comparison is <=,
     * the real odds are 4 in 100 and 7 in 100.
     */
    public final boolean shouldSteal(CourtPlayer carrier)
    {
        if (match.getGameMode() == 2) {
            return false;
        }
        int mode;
        if ((mode = carrier.mode) == 0 ||
            mode == 2 ||
            mode == 15) {
            int chance = 3;
            if (!player.isNear(carrier)) {
                return false;
            }
            if (mode == 15) {
                chance = 6;
            }
            if (Utility.randomInt(100) <= chance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when mode equals the current defenseMode. Mode 0 is stored as 1, so defenseMode
     * is never left at 0. subModeStart is updated on every real change.
     */
    public final void enterDefenseMode(int mode, int time, CourtPlayer shoveTarget) throws IOException
    {
        if (mode == defenseMode) {
            return;
        }
        // defenseMode and subModeStart are written before the 0-to-1 mapping. Asking for 0 while
        // defenseMode is 1 therefore still resets subModeStart, lastDecisionTime and
        // decisionDelay.
        defenseMode = mode;
        subModeStart = time;
        if (mode == 0) {
            mode = 1;
            defenseMode = 1;
        }
        switch (mode) {
        case 1:
            // Resetting lastDecisionTime here holds off the first steal or shove roll for 500 ms
            // after returning to mode 1.
            lastDecisionTime = time;
            decisionDelay = 500;
            return;

        case 2:
            // In game mode 2, entering jump mode raises no event.
            if (match.getGameMode() == 2) {
            } else {
                player.notifyEvents(8, time, true, null);
            }
            break;

        case 3:
            player.notifyEvents(16, time, true, null);
            break;

        case 4:
            player.notifyEvents(65536, time, true, shoveTarget);
            break;

        case 5:
            // Entering loose-ball mode 5 drops the defensive stance (event 4096).
            player.notifyEvents(4096, time, false, null);
            break;

        default:
            break;
        }
    }

    /**
     * Does nothing when newMode equals offenseMode. subModeStart is reset on every real change, and
     * the updateOffense timers depend on that.
     */
    public final void enterOffenseMode(int newMode, int time) throws IOException
    {
        if (newMode == offenseMode) {
            return;
        }
        offenseMode = newMode;
        subModeStart = time;
        switch (newMode) {
        case 1:
            stopMoving(time);
            return;

        case 2:
            return;

        case 6:
            // Target point 100000 short of rimX on the attacked side, at z = 0.
            setDestination((rimX - 100000) * (player.attacksRight ? 1 : -1), 0);
            return;

        case 7: {
            decisionDelay = 200;
            // The other side reacts faster at higher difficulty. The factor is 2 - difficulty*0.01,
            // so difficulty 50 gives 200 * 1.5 = 300 ms and difficulty 100 gives 200 * 1.0.
            if (player.side != match.focusPlayer.side) {
                decisionDelay =
                    Utility.fixedMul(decisionDelay << 16,
                                     0x20000 - match.difficulty * 655) >> 16;
            }
            // The clock is read again here, because no clock value is passed in.
            int shotClock = match.timeLeft;
            lastDecisionTime = time;
            Team ownTeam = match.getTeam(player);
            boolean urgent = isLateInMatch() || shotClock <= 12000;
            boolean clearToBasket = ownTeam.getGoalBlockers(player.slot) == 0;
            // May re-enter enterOffenseMode, so offenseMode can end up at 8 or 9 instead of 7.
            if (shouldAttack(shotClock, urgent, clearToBasket)) {
                enterOffenseMode(8, time);
            } else if (shouldShoot(shotClock, urgent, clearToBasket)) {
                enterOffenseMode(9, time);
            } else {
                CourtSpots layout = match.courtSpots;
                Vector3i point = new Vector3i();
                layout.getPosition(spotLayoutId, spotIndex, point);
                if (!player.attacksRight) {
                    setDestination(-point.x, point.z);
                } else {
                    setDestination(point.x, point.z);
                }
            }
            return;
        }

        case 8: {
            // 733990 − 79907 = 654083, about 9.98 units from centre.
            int targetX = rimX - 79907;
            if (!player.attacksRight) {
                targetX = -targetX;
            }
            setDestination(targetX, 0);
            // Random timeout from 1000 to 2000 ms in steps of 100.
            attackTimeout = 1000 + Utility.randomInt(11) * 100;
            return;
        }

        case 9:
            if (match.getGameMode() == 2) {
            } else {
                // apexTime is jumpSpeed scaled by 6687 and by 1000 (0x3e80000 is 1000.0 in
                // 16.16).
                apexTime = Utility.fixedMul(Utility.fixedMul(player.jumpSpeed, 6687),
                                            0x3e80000) >> 16;
                // All action events are cleared before event 1 is raised, so no earlier action
                // event stays raised alongside the shot.
                player.notifyEvents(allActionEvents, time, false, null);
                player.notifyEvents(1, time, true, null);
            }
            break;

        case 11:
            // Case 11 of updateOffense waits for this stop before shooting.
            player.notifyEvents(32, time, false, null);
            break;

        case 12:
            player.notifyEvents(4, time, true, null);
            break;

        case 13:
            if (Utility.randomInt(100) < 50) {
                match.startTrick(player, true);
            } else {
                match.startTrick(player, false);
            }
            break;

        case 14:
            // Case 14 of updateOffense starts the trick once the centre spot is reached.
            setDestination(0, 0);
            return;

        default:
            break;
        }
    }

    /**
     * Sets the destination and switches to offense mode 2. Event 32 is raised even if the mode was
     * already 2.
     */
    public final void runTo(Vector3i point, int time) throws IOException
    {
        setDestination(point.x, point.z);
        enterOffenseMode(2, time);
        player.notifyEvents(32, time, true, null);
    }

    /**
     * Dispatches on aiState. aiState 1 reacts only when the ball is open to this player's side.
     */
    public final void goForLooseBall(Vector3i landing, int time) throws IOException
    {
        if (aiState == 0) {
            enterOffenseMode(3, time);
            setDestination(landing.x, landing.z);
        } else if (aiState == 1 && player.ball.isSideOpen(player)) {
            enterDefenseMode(5, time, null);
            setDestination(landing.x, landing.z);
        }
    }

    /**
     * Picks one of seven headings: straight ahead, then three symmetric pairs bending sideways and
     * back. Each heading is penalised 10 per nearby player it would clip, and the fixed scores
     * favour the earlier options. Returns false only when the player has no heading. With no
     * neighbours, the forward (or target-facing) direction is used unchanged.
     */
    public final boolean computeAvoidance(Vector3i point, Vector3i out)
    {
        // candidate headings: lateral and forward offsets, scored by nearby players
        int[] xs = {0, 45945, -45945, 65536, -65536, 45945, -45945};
        // Each direction is forward × (1 + ys) + side × xs. Both 65536 − 19195 = 46341 and 45945
        // are about 0.707, so options 1 and 2 turn about 45° each way, 3 and 4 (forward factor 0)
        // turn 90°, and 5 and 6 (forward factor −0.707) turn about 135°. The sums are not
        // renormalised.
        int[] ys = {0, -19195, -19195, -65536, -65536, -111877, -111877};
        // Five entries hold every player except this one, across two teams of three.
        CourtPlayer[] neighbors = new CourtPlayer[5];
        int count = 0;
        Team[] teams = new Team[2];
        // The neighbour radius is the distance to point, capped at 219186 and at least 1.0.
        int radius = 219186;
        int width = player.getWidth();
        int[] scores = {0, 0, 0, 5, 5, 10, 10};
        Vector3i rel = new Vector3i();
        Vector3i forward = new Vector3i();
        Vector3i side = new Vector3i();
        Vector3i target = new Vector3i(point);
        teams[0] = match.getTeamAt(0);
        teams[1] = match.getTeamAt(1);
        rel.setDifference(point, player.position);
        // radius is a squared length compared with squaredLength below. 219186 is about 1.83
        // units, and the floor 0x10000 is 1.0 unit.
        if (rel.squaredLength() < radius) {
            radius = rel.squaredLength();
        }
        if (radius < 0x10000) {
            radius = 0x10000;
        }
        for (int teamIndex = 0; teamIndex < 2; ++teamIndex) {
            for (int slot = 0; slot < 3; ++slot) {
                CourtPlayer other;
                if ((other = teams[teamIndex].getSlot(slot)) != player &&
                    other.isBeyondArc()) {
                    rel.setDifference(player.position, other.position);
                    rel.y = 0;
                    if (rel.squaredLength() < radius) {
                        neighbors[count++] = other;
                    }
                }
            }
        }

        forward.copyFrom(player.heading);
        side.set(forward.z, 0, -forward.x);
        rel.setDifference(point, player.position);
        rel.y = 0;
        // With a zero heading no destination is set here, and moveToward then sets point directly.
        if (forward.squaredLength() == 0) {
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
                            neighbors[idx].position, player.position, dir, hit) >= 0) {
                        rel.setDifference(hit, neighbors[idx].position);
                        rel.y = 0;
                        int reach = width + neighbors[idx].getWidth();
                        // The squared combined width is compared against the squared distance, so
                        // the contact radius is the sum of the two widths.
                        if (rel.squaredLength() < Utility.fixedMul(reach, reach)) {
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
            // The chosen heading is projected 119852 (about 1.83 units) ahead. With no neighbours,
            // the target stays at point.
            target.scaleBy(119852);
            target.add(player.position);
            target.y = 0;
        }
        out.copyFrom(forward);
        player.setDestination(target, forward);
        return true;
    }

    /**
     * Rare random cut to the rim (15 in 1000). It requires another player holding the ball at rim
     * distance 379531..courtHalfLength and no teammate already in mode 8 or offense mode 6.
     */
    public final boolean shouldCutToRim()
    {
        CourtPlayer carrier;
        if (match.getGameMode() == 2) {
            return false;
        }
        carrier = player.ball.carrier;
        Team ownTeam = match.getTeam(player);
        if (carrier == null) {
            return false;
        }
        if (player == carrier) {
            return false;
        }
        if (match.matchRule == 2) {
            return false;
        }
        // The loop includes this player, so his own mode 8 or offense mode 6 also blocks the cut.
        for (int i = 0; i < 3; ++i) {
            CourtPlayer mate;
            if ((mate = ownTeam.getSlot(i)).mode == 8 ||
                mate.ai.offenseMode == 6) {
                return false;
            }
        }

        int dist;
        // 379531 is about 5.79 in 16.16. The upper bound reuses courtHalfLength, about 12.8.
        if ((dist = carrier.getBasketDistance()) >= 379531 &&
            dist <= courtHalfLength) {
            // In the default case of updateOffense this is polled on every qualifying frame, so
            // the 15 in 1000 applies per frame.
            if (Utility.randomInt(1000) < 15) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Decides a jump shot for a non-focus carrier. It needs urgency or a clear path, a position
     * short of rimX, and a squared basket distance under courtHalfLength squared. It then always
     * shoots under 2000 ms and otherwise rolls against shot accuracy.
     */
    public final boolean shouldShoot(int shotClock, boolean urgent, boolean clearToBasket)
    {
        if (match.getGameMode() == 2) {
            return false;
        }
        if (match.focusPlayer == player) {
            return false;
        }
        if (match.matchRule == 1) {
            return false;
        }
        if (!urgent && !clearToBasket) {
            return false;
        }
        Vector3i toBasket = new Vector3i();
        match.getTeam(player).getFreedom(player.slot);
        int pastRim = player.attacksRight ?
            (player.position.x > rimX ? 1 : 0) :
            (player.position.x < -rimX ? 1 : 0);
        int dist = player.fillBasketDelta(true, toBasket);
        // Compares against courtHalfLength squared in 16.16, as fillBasketDelta returns squares.
        if (pastRim == 0 && dist < Utility.fixedMul(courtHalfLength, courtHalfLength)) {
            // toBasket.x pointing against the attack direction means the player stands beyond the
            // basket on x. More than half ballRadius (3995) of that rules the shot out.
            if (player.attacksRight && toBasket.x < -(ballRadius >> 1) ||
                !player.attacksRight && toBasket.x > ballRadius >> 1) {
                return false;
            }
            if (shotClock <= 2000) {
                return true;
            }
            // Scales the 16.16 accuracy to 0..100. Players with a defender in front get +20.
            int chance = player.computeShotAccuracy(true) * 100 >> 16;
            if (!clearToBasket) {
                chance += 20;
            }
            if (chance <= 0) {
                return false;
            }
            if (Utility.randomInt(100) < chance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides a drive to the rim (offense mode 8). It is always true with a clear path within
     * 119852 of the basket; otherwise it is random, as in the formula below.
     */
    public final boolean shouldAttack(int shotClock, boolean urgent, boolean clearToBasket)
    {
        if (match.getGameMode() == 2) {
            return false;
        }
        if (match.focusPlayer == player) {
            return false;
        }
        if (match.matchRule == 2) {
            return false;
        }
        if (!urgent && !clearToBasket) {
            return false;
        }
        int defendersAhead = match.getTeam(player).getGoalBlockers(player.slot);
        int dist = player.getBasketDistance();
        GameData.RowEntry profile = player.profile;
        // 119852 is about 1.83 in 16.16.
        if (clearToBasket && dist <= 119852) {
            return true;
        }
        // Worked example: shooting 80, shotClock 13000 and one defender ahead give 0.8 × 0.5 ×
        // 0.4, a probability of 10480 out of 65536, about 16 percent. A shot clock above 24000
        // pushes the middle factor above 1.0.
        int probability;
        // The probability is shooting*0.01 × (shotClock-2000)/22000 × (3-defendersAhead)*0.2,
        // compared against a 16.16 random value. With a shot clock at or below 2000 or 3 or more
        // defenders ahead it never attacks.
        if ((probability = Utility.fixedMul(
                Utility.fixedMul(
                    Utility.fixedMul(
                        Utility.fixedMul(profile.shooting << 16, 655), 0x10000),
                    Utility.fixedDiv(shotClock - 2000, 0x55f0)),
                Utility.fixedMul(3 - defendersAhead << 16, 13107))) <= 0) {
            return false;
        }
        if (probability >= Utility.randomInt(65536)) {
            return true;
        }
        return false;
    }

    /**
     * A 30 percent trick chance for a non-focus player, only when he is neither urgent nor clear
     * to the basket.
     */
    public final boolean shouldDoTrick(boolean urgent, boolean clearToBasket)
    {
        if (match.getGameMode() == 2) {
            return false;
        }
        if (match.focusPlayer == player) {
            return false;
        }
        if (urgent || clearToBasket) {
            return false;
        }
        if (Utility.randomInt(100) < 30) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Decides whether the carrier tries a trick, drive, shot or pass on this decision. It always
     * does under 2000 ms, and above that never for a team with won set.
     */
    public final boolean shouldMakePlay(int shotClock)
    {
        if (match.getGameMode() == 2) {
            return false;
        }
        if (match.focusPlayer == player) {
            return false;
        }
        if (shotClock <= 2000) {
            return true;
        }
        // The base chance is 25 percent, plus 25 under a shot clock of 15000 and 25 more under
        // 10000. A player still in his back court loses 50.
        if (!match.getTeam(player).won) {
            // For example, a shot clock of 8000 gives 75 percent in the front court and 25 in the
            // back court.
            int chance = 25;
            if (shotClock < 15000) chance += 25;
            if (shotClock < 10000) chance += 25;
            if (player.attacksRight == player.position.x < 0) {
                chance -= 50;
            }
            if (Utility.randomInt(100) < chance) {
                return true;
            }
        }

        return false;
    }

    /**
     * Late in the match means matchTime beyond difficulty * 50.
     */
    public final boolean isLateInMatch()
    {
        // For example, difficulty 40 puts the limit at 2000.
        int limit = match.difficulty * 50;
        if (match.matchTime > limit) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ignores moves under the arrival radius so the destination does not jitter.
     */
    public final void setDestinationIfMoved(Vector3i point)
    {
        Vector3i delta;
        (delta = new Vector3i()).setDifference(point, destination);
        if (delta.squaredLength() >= 0x17c9) {
            setDestination(point.x, point.z);
        }
    }

    /**
     * Does nothing for the focus player. Mode 11 stops first and shoots once the player is still;
     * mode 9 shoots at once.
     */
    public final void takeShot(int time, int shotClock) throws IOException
    {
        if (match.focusPlayer == player) {
            return;
        }
        // A short shot clock always uses mode 9. Otherwise 11 is used only when the basket is more
        // than 1193345 away (squared).
        if (shotClock <= 1500) {
            enterOffenseMode(9, time);
        } else {
            Vector3i toBasket = new Vector3i();
            // 1193345 is about 18.2 in 16.16, a squared distance of about 4.27 units.
            if (player.fillBasketDelta(true, toBasket) > 1193345) {
                enterOffenseMode(11, time);
            } else {
                enterOffenseMode(9, time);
            }
        }
    }

    /**
     * Picks the teammate with the best threat score (as the opponents rate him) that passes a
     * random roll and is close. The roll's chance falls with his pass blockers, from 60 percent at
     * 0 to 0 at 3. Returns null for the focus player.
     */
    public final CourtPlayer choosePassTarget()
    {
        if (match.focusPlayer == player) {
            return null;
        }
        Team ownTeam = match.getTeam(player);
        Team opponents = match.getOpponents(player);
        int bestScore = 0;
        CourtPlayer best = null;
        for (int slot = 0; slot < 3; ++slot) {
            int score;
            // bestScore starts at 0, so a slot scoring 0 or less is never chosen.
            if (slot != player.slot &&
                (score = opponents.getSlotScore(slot)) > bestScore) {
                // 13107 is 0.2 in 16.16, so each pass blocker takes 20 points off the chance. With
                // three or more blockers the chance is 0 or less and the roll never passes.
                int chance = Utility.fixedMul(3 - ownTeam.getPassBlockers(slot) << 16, 13107);
                if (Utility.randomInt(65536) < chance) {
                    CourtPlayer mate = ownTeam.getSlot(slot);
                    if (player.isCloseTo(mate)) {
                        bestScore = score;
                        best = mate;
                    }
                }
            }
        }

        return best;
    }

    /**
     * Acts only in player mode 0. It uses the stored spotLayoutId and spotIndex, with x mirrored
     * for a player attacking -x.
     */
    public final void returnToSpot()
    {
        if (player.mode == 0) {
            CourtSpots layout = match.courtSpots;
            Vector3i delta = new Vector3i();
            Vector3i point = new Vector3i();
            layout.getPosition(spotLayoutId, spotIndex, point);
            if (!player.attacksRight) {
                point.x = -point.x;
            }
            delta.setDifference(point, player.position);
            // Re-aims only when outside the spot's radius. Otherwise a player without the ball
            // just faces the ball.
            if (delta.squaredLength() >
                layout.getRadiusSquared(spotLayoutId, spotIndex)) {
                setDestination(point.x, point.z);
            } else if (player != player.ball.carrier) {
                player.faceBall(player.ball);
            }
        }
    }

    /**
     * True when carrier is this defender's marked player, holds the ball, is not inbounding, and
     * is far enough toward his basket past this player.
     */
    public final boolean isBeatenBy(CourtPlayer carrier)
    {
        if (carrier != markedPlayer) {
            return false;
        }
        if (carrier != player.ball.carrier) {
            return false;
        }
        if (carrier.ai.aiState == 3) {
            return false;
        }
        // 387440 is about 5.91 in 16.16. As a squared distance, the carrier must be more than
        // about 2.43 units past this player.
        scratch.setDifference(player.position, carrier.position);
        // True only when this player is behind the carrier, away from his basket, and farther
        // than 387440.
        if (Utility.dot3(carrier.getBasketDir(), scratch) <= 0 &&
            scratch.squaredLength() > 387440) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gives carrier to the nearest teammate, excluding this player and the focus player. Those
     * behind the carrier count double. Nothing is assigned if a teammate already helps on him.
     */
    public final void assignHelpDefender(CourtPlayer carrier)
    {
        Team ownTeam = match.getTeam(player);
        for (int i = 0; i < 3; ++i) {
            CourtPlayer mate;
            if ((mate = ownTeam.getSlot(i)) != player &&
                mate != match.focusPlayer &&
                mate.ai.helpTarget == carrier) {
                return;
            }
        }
        int bestCost = 0;
        Vector3i delta = new Vector3i();
        CourtPlayer helper = null;
        for (int slot = 0; slot < 3; ++slot) {
            CourtPlayer mate;
            if ((mate = ownTeam.getSlot(slot)) != player &&
                mate != match.focusPlayer) {
                delta.setDifference(mate.position, carrier.position);
                int cost;
                // teammates behind the carrier count double
                if (Utility.dot3(delta, carrier.getBasketDir()) > 0) {
                    cost = delta.squaredLength();
                } else {
                    // The doubling applies to a squared distance. A teammate 1.0 unit behind the
                    // carrier therefore costs the same as one about 1.41 units in front.
                    cost = delta.squaredLength() << 1;
                }
                // helper == null lets the first candidate in at any cost, since bestCost starts at
                // 0.
                if (helper == null || cost < bestCost) {
                    bestCost = cost;
                    helper = mate;
                }
            }
        }

        if (helper != null) {
            helper.ai.helpTarget = carrier;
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
        aiStateStart = stream.readInt();
        offenseMode = stream.readInt();
        defenseMode = stream.readInt();
        subModeStart = stream.readInt();
        // readPlayer goes through match, so attach must run before readState.
        markedPlayer = match.readPlayer(stream);
        helpTarget = match.readPlayer(stream);
        destination.readFrom(stream);
        waypoint.readFrom(stream);
        spotIndex = stream.readInt();
        spotLayoutId = stream.readInt();
        decisionDelay = stream.readInt();
        lastDecisionTime = stream.readInt();
        apexTime = stream.readInt();
        attackTimeout = stream.readInt();
        inFrontSince = stream.readInt();
    }

    /**
     * Writes the header, then every field readState reads, in the same order. tickCounter,
     * jumpHeight, jumpDrift, jumpPending, jumpDelay and interceptPoint are not written.
     */
    public final void writeState(DataOutputStream stream) throws IOException
    {
        // record header: marker and version
        stream.writeInt(-16772556);
        stream.writeInt(4);
        stream.writeInt(aiState);
        stream.writeInt(aiStateStart);
        stream.writeInt(offenseMode);
        stream.writeInt(defenseMode);
        stream.writeInt(subModeStart);
        MatchScreen.writePlayer(markedPlayer, stream);
        MatchScreen.writePlayer(helpTarget, stream);
        destination.writeTo(stream);
        waypoint.writeTo(stream);
        stream.writeInt(spotIndex);
        stream.writeInt(spotLayoutId);
        stream.writeInt(decisionDelay);
        stream.writeInt(lastDecisionTime);
        stream.writeInt(apexTime);
        stream.writeInt(attackTimeout);
        stream.writeInt(inFrontSince);
    }

    /**
     * Raises event 4096 after the carrier has stood within 4.0, with this player more than 135°
     * off his way to the basket (in front of him), for 200 ms. inFrontSince uses 0 as "not in
     * front", so a spell starting at time 0 only starts counting on the next frame.
     */
    public final void updateStance(CourtPlayer carrier, int time) throws IOException
    {
        Vector3i delta = new Vector3i();
        int inFront = 0;
        delta.setDifference(carrier.position, player.position);
        if (carrier == player.ball.carrier &&
            delta.squaredLength() <= 0x40000) {
            delta.normalize();
            if (Utility.dot3(delta, carrier.getBasketDir()) < -46341) {
                inFront = 1;
            }
        }
        if (inFront != 0) {
            if (inFrontSince > 0 &&
                time - inFrontSince >= 200) {
                player.notifyEvents(4096, time, true, null);
            } else if (inFrontSince == 0) {
                inFrontSince = time;
            }
        } else {
            inFrontSince = 0;
            player.notifyEvents(4096, time, false, null);
        }
    }

    /**
     * When this player carries the ball and moves, true when the waypoint lies inside a rough
     * stopping reach. The first check returns false when the point is off the heading.
     */
    public final boolean isWithinStoppingDistance()
    {
        if (player == player.ball.carrier && aiState != 3) {
            int burst = player.speed;
            Vector3i delta = new Vector3i();
            // A carrier standing still never counts as within stopping distance.
            if (burst == 0) {
                return false;
            }
            delta.setDifference(waypoint, player.position);
            int along;
            if (Utility.fixedMul(along = Utility.dot3(delta, player.heading), along) <
                delta.squaredLength()) {
                return false;
            }
            // mid is burst*0.1. reach is burst*mid - 5*mid², and it is compared squared against
            // the distance.
            int mid = Utility.fixedMul(burst, 0x199a);
            // Since mid is burst × 0.1, reach works out to burst²/20. For example, burst 4.0 gives
            // mid 0.4 and reach 1.6 − 0.8 = 0.8, so the waypoint counts as reached within about
            // 0.8 units.
            int reach;
            if (Utility.fixedMul(reach =
                    Utility.fixedMul(burst, mid) +
                    Utility.fixedMul(-327680, Utility.fixedMul(mid, mid)),
                    reach) >= delta.squaredLength()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the first teammate in slot order, other than this player, whose markedPlayer is
     * opponent, or null.
     */
    public final CourtPlayer findMarkerOf(CourtPlayer opponent)
    {
        Team ownTeam = match.getTeam(player);
        for (int i = 0; i < 3; ++i) {
            CourtPlayer mate;
            if ((mate = ownTeam.getSlot(i)) != player &&
                mate.ai.markedPlayer == opponent) {
                return mate;
            }
        }

        return null;
    }

    /**
     * Moves the waypoint around the first player standing within 1.0 of the destination, offset
     * by sqrt(clearance + 1) along the approach. Otherwise the waypoint is the destination.
     */
    public final void updateWaypoint()
    {
        Team ownTeam = match.getTeam(player);
        Team opponents = match.getOpponents(player);
        Vector3i delta = new Vector3i();
        if (player.isBeyondArc()) {
            // The six candidates include this player, and isObstacle rules him out.
            for (int i = 0; i < 6; ++i) {
                CourtPlayer cand;
                if (i < 3) {
                    cand = ownTeam.getSlot(i);
                } else {
                    cand = opponents.getSlot(i - 3);
                }
                if (isObstacle(cand)) {
                    delta.setDifference(destination, cand.position);
                    if (delta.squaredLength() < 0x10000) {
                        Vector3i hit = new Vector3i();
                        delta.setDifference(destination, player.position);
                        delta.normalize();
                        GameData.computeOffset(cand.position, player.position, delta, hit);
                        waypoint.setDifference(hit, cand.position);
                        delta.scaleBy(Utility.fixedSqrt(waypoint.squaredLength() + 0x10000));
                        waypoint.setDifference(hit, delta);
                        // Only the first obstacle found is avoided.
                        return;
                    }
                }
            }
        }

        waypoint.copyFrom(destination);
    }

    public final boolean isObstacle(CourtPlayer other)
    {
        if (other == player) {
            return false;
        }
        if (!other.isBeyondArc()) {
            return false;
        }
        // Players above speed 1.0 are ignored, and so are a defender's marked player and help
        // target.
        if (other.speed > 0x10000) {
            return false;
        }
        if (aiState == 1) {
            if (other == markedPlayer) {
                return false;
            }
            if (other == helpTarget) {
                return false;
            }
        } else if (aiState == 0 && offenseMode == 2) {
            // During an offense mode 2 run nothing counts as an obstacle, so the run goes
            // straight.
            return false;
        }
        return true;
    }

    public final void maybeShove(int time) throws IOException
    {
        // update subtracts 250 only after the state logic, so this passes on the one frame in
        // which the accumulator has reached 250. At about 16 ms per frame that is roughly one
        // frame in sixteen.
        if (tickCounter < 250) {
            return;
        }
        if (match.getGameMode() == 2) {
        } else {
            Team opponents;
            // Rarely (a roll of 0 or 1, so 2 in 100) shoves the first opponent near this player.
            // This is skipped while the opponents' unit 1 is inbounding.
            if ((opponents = match.getOpponents(player)).getUnit(1).ai.aiState == 3) {
            } else if (Utility.randomInt(100) <= 1) {
                CourtPlayer target = null;
                // When several opponents are near, slot order decides which one is shoved.
                for (int slot = 0; slot < 3; ++slot) {
                    if (player.isNear(opponents.getSlot(slot))) {
                        target = opponents.getSlot(slot);
                        break;
                    }
                }
                if (target != null) {
                    player.notifyEvents(65536, time, true, target);
                }
            }
        }
    }

    /**
     * y stays unchanged. Setting the destination also resets the waypoint, discarding any
     * avoidance offset.
     */
    public final void setDestination(int x, int z)
    {
        destination.x = x;
        destination.z = z;
        waypoint.copyFrom(destination);
    }

    /**
     * Predicts where the ball passes nearest this player and sets jumpHeight and jumpDrift.
     * Without force, it also arms jumpPending, and jumpDelay is the wait before jumping.
     */
    public final void planJump(boolean force)
    {
        Ball ball = player.ball;
        int intercept;
        int hasTarget = 0;
        int travelTime = 0;
        Vector3i start;
        (start = Utility.takeVec3()).copyFrom(player.position);
        // The start point is flattened, so the intercept is worked out on the ground plane.
        start.y = 0;
        if (ball.state == 0) {
            // A ball with no horizontal movement leaves every jump field unchanged, jumpPending
            // included.
            if (ball.getMovement().x == 0 &&
                ball.getMovement().z == 0) {
                Utility.returnVec3(start);
                return;
            }
            Vector3i ballVelocity = Utility.takeVec3();
            Vector3i dir = Utility.takeVec3();
            Vector3i ballStart;
            (ballStart = Utility.takeVec3()).copyFrom(ball.position);
            ballStart.y = 0;
            ballVelocity.copyFrom(ball.getMovement());
            ballVelocity.y = 0;
            dir.copyFrom(ball.getMovement());
            dir.y = 0;
            dir.normalize();
            intercept = GameData.computeOffset(start, ballStart, dir, interceptPoint);
            // An intercept point in the goal is pulled back 2.0 along the travel direction.
            if (MatchScreen.isInGoal(interceptPoint)) {
                Vector3i back;
                (back = Utility.takeVec3()).copyFrom(dir);
                // -131072 is -2.0 in 16.16.
                back.scaleBy(-131072);
                interceptPoint.add(back);
                Utility.returnVec3(back);
            }
            Vector3i toIntercept;
            (toIntercept = Utility.takeVec3()).setDifference(interceptPoint, start);
            int interceptDist = toIntercept.squaredLength();
            Utility.returnVec3(toIntercept);
            // Used only when the intercept is within 9.0 of the player and is ahead of the ball,
            // unless forced.
            if (interceptDist <= 589824 && intercept >= 0 || force) {
                // b is the distance to the intercept over the ball's speed on one axis. It is
                // therefore the time until the ball gets there, and it is negative when the
                // intercept lies behind the ball.
                int b;
                // The flight time is divided along the larger ballVelocity axis to avoid dividing
                // by a small value.
                if (Math.abs(ballVelocity.x) >= Math.abs(ballVelocity.z)) {
                    b = Utility.fixedDiv(interceptPoint.x - ballStart.x, ballVelocity.x);
                } else {
                    b = Utility.fixedDiv(interceptPoint.z - ballStart.z, ballVelocity.z);
                }
                // lift below is vy × b − 0.5 × 9.8 × b², since −642252 is about −9.8 in 16.16. For
                // example, vertical speed 3.0 and b 0.5 give 1.5 − 1.225, a lift of about 0.275.
                if (b > 0 || force) {
                    // height gained along the arc under gravity
                    int lift = Utility.
                        fixedMul(ball.getMovement().y, b) +
                        Utility.fixedMul(32768, Utility.
                                         fixedMul(-642252,
                                                  Utility.
                                                  fixedMul(b, b)));
                    // Clamped to at least 1.0, so the sqrt below never sees zero.
                    jumpHeight = Math.max(ball.position.y + lift -
                                           Utility.fixedMul(137625,
                                                            player.profile.ratio),
                                           65536);
                    // travelTime is √(2 × jumpHeight × 6687/65536), and 6687/65536 is about 1/9.8.
                    // A jumpHeight of 1.0 gives √0.204, about 0.45.
                    travelTime = Utility.fixedSqrt(Utility.fixedMul(jumpHeight << 1, 6687));
                    if (!force) {
                        // The jump waits until the rise time before the ball arrives. It is due at
                        // once when the ball arrives sooner than the rise takes.
                        jumpDelay = Math.max(0, b - travelTime);
                        jumpPending = true;
                    }
                    hasTarget = 1;
                }
            }
            Utility.returnVec3(ballVelocity);
            Utility.returnVec3(dir);
            Utility.returnVec3(ballStart);
        } else {
            interceptPoint.copyFrom(ball.position);
            // With the ball not in state 0, the jump aims at the ball's present position using the
            // profile's jump height, and jumpDelay keeps its previous value.
            jumpHeight = player.profile.jumpHeight;
            travelTime = Utility.fixedSqrt(Utility.fixedMul(jumpHeight << 1, 6687));
            if (!force) {
                jumpPending = true;
            }
            hasTarget = 1;
        }
        // jumpDrift is zeroed first, so a plan with no target keeps no drift from an earlier plan.
        jumpDrift.set(0, 0, 0);
        if (hasTarget != 0) {
            jumpDrift.setDifference(interceptPoint, start);
            int b;
            // Speed is distance over travel time, capped at 4.0.
            if ((b = Utility.fixedDiv(jumpDrift.normalize(), travelTime)) > 0x40000) {
                // The value normalize returns serves as the distance here. For example, 2.0 units
                // over a travelTime of 0.45 gives about 4.4, which is capped to 4.0.
                b = 0x40000;
            }
            jumpDrift.scaleBy(b);
        }
        Utility.returnVec3(start);
    }

    /**
     * Rolls once per call and clears jumpPending on both outcomes. On success, planJump without
     * force re-arms it when an intercept is found.
     */
    public final void reactToShot()
    {
        if (player == match.focusPlayer) {
            return;
        }
        // For example, weightBias 40 and difficulty 30 give 18 + 10 = 28, so the chance is 29 in
        // 100 because the comparison is <=.
        int chance = player.profile.weightBias * 45 / 100 + match.difficulty / 3;
        if (Utility.randomInt(100) <= chance) {
            jumpPending = false;
            planJump(false);
        } else {
            jumpPending = false;
        }
    }

    /**
     * Counts jumpDelay down by delta, and only a negative value fires. A delay of 0 is due on the
     * first call with a positive delta, and a delta of 0 never brings it closer.
     */
    public final boolean isJumpDue(int delta)
    {
        if (player.ball.state == 0) {
            // Counts down only while a shot is in flight, and expires once it goes below zero.
            jumpDelay -= delta;
            if (jumpDelay < 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
