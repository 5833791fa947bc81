package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Plans the moves of one side's three players each turn, scores the opposing side's players and
 * keeps a save format that readState and writeState share.
 */
public class Team
{
    public GameData gameData;
    public MatchScreen match;
    public Team opponent;
    public CourtPlayer players[];
    public GameData.RowEntry profiles[];
    public int score;
    public int index;
    public GameData.CardInfo card;
    public int slotScores[];
    public int distances[][];
    public int freedom[];
    public int goalBlockers[];
    public int passBlockers[];
    public int patternTime;
    public int order[];
    public int side;
    public boolean hasPossession;
    public boolean primary;
    public boolean dirty;
    public boolean won;
    public boolean locked;
    public int lastPattern;
    public int lastKey;
    /**
     * Ten rows of packed keys. decide draws only from the first patternSizes[p] entries of row p,
     * so the trailing zeros are never drawn.
     */
    public int patternTable[][] = new int[10][PATTERN_WIDTH];
    public int patternSizes[] = new int[10];
    public Vector3i attackedGoal;

    private static int UNIT_COUNT = 3;
    private static int PATTERN_WIDTH = 6;
    private static int COURT_HALF_LENGTH = 838965;
    private static int THRESHOLD = 499384;
    private static int SCALE = 7990;
    /**
     * 838965 - 104975 = 733990. GOAL_RIGHT has the same value, and GOAL_LEFT has its negation.
     */
    private static int GOAL_X = COURT_HALF_LENGTH - 104975;
    private static int GOAL_RIGHT = COURT_HALF_LENGTH - 104975;
    private static int GOAL_LEFT = -COURT_HALF_LENGTH + 104975;

    private static Vector3i spotPositions[];
    private static int[] spotIndices;
    private static int[] bestScores;
    private static int[] bestIndices;
    private static CourtPlayer teammates[];

    /**
     * spotPositions, spotIndices, bestScores, bestIndices and teammates are static, so every new
     * Team replaces the buffers that all instances share.
     */
    public Team()
    {
        dirty = true;
        players = new CourtPlayer[UNIT_COUNT];
        profiles = new GameData.RowEntry[UNIT_COUNT];
        slotScores = new int[UNIT_COUNT];
        distances = new int[UNIT_COUNT][UNIT_COUNT];
        freedom = new int[UNIT_COUNT];
        goalBlockers = new int[UNIT_COUNT];
        passBlockers = new int[UNIT_COUNT];
        order = new int[UNIT_COUNT];
        spotPositions = new Vector3i[2];
        spotPositions[0] = new Vector3i();
        spotPositions[1] = new Vector3i();
        spotIndices = new int[2];
        bestScores = new int[2];
        bestIndices = new int[2];
        teammates = new CourtPlayer[2];
    }

    /**
     * An index of -1 only stores the match. Any other index creates and resets the
     * player in that slot, so index must be 0..2 there.
     */
    public final void setup(MatchScreen match, GameData gameData, Ball ball, int index, int unused)
    {
        this.gameData = gameData;
        if (index == -1)
        {
            this.match = match;
            return;
        }

        players[index] = new CourtPlayer();
        players[index].reset(match, ball);
    }

    /**
     * Sets up a round: the side, the attacked goal, the pattern tables and the roster, then builds
     * the three profiles and sets up the players by rank.
     */
    public final void startRound(int idx, int side, Team other, int[] pick) throws IOException
    {
        int[] row;
        int i;

        int zero = 0;
        index = idx;
        card = gameData.copyCard(index);
        this.side = side;
        opponent = other;
        won = false;

        // the attacked goal depends on the side
        int scale = 64880;
        if (this.side == 0)
        {
            attackedGoal = new Vector3i(GOAL_RIGHT, zero, zero);
        }
        else
        {
            attackedGoal = new Vector3i(GOAL_LEFT, zero, zero);
        }

        // number of entries per pattern row
        int sizes[] = patternSizes;
        sizes[0] = 2;
        sizes[1] = 2;
        sizes[2] = 3;
        sizes[3] = 2;
        sizes[4] = 2;
        sizes[5] = 6;
        sizes[6] = 2;
        sizes[7] = 2;
        sizes[8] = 2;
        sizes[9] = 2;

        // pattern selection table
        row = patternTable[0];
        // Each key packs two spot indices: the low byte, and the part above it (key >> 8).
        row[0] = 1031;
        row[1] = 2306;
        row[2] = zero;
        row[3] = zero;
        row[4] = zero;
        row[5] = zero;

        row = patternTable[1];
        row[0] = 1033;
        row[1] = 777;
        row[2] = zero;
        row[3] = zero;
        row[4] = zero;
        row[5] = zero;

        row = patternTable[2];
        row[0] = 9;
        row[1] = 777;
        row[2] = 1033;
        row[3] = zero;
        row[4] = zero;
        row[5] = zero;

        row = patternTable[3];
        row[0] = 519;
        row[1] = 263;
        row[2] = zero;
        row[3] = zero;
        row[4] = zero;
        row[5] = zero;

        row = patternTable[4];
        row[0] = 7;
        row[1] = 263;
        row[2] = zero;
        row[3] = zero;
        row[4] = zero;
        row[5] = zero;

        row = patternTable[5];
        row[0] = 1026;
        row[1] = 770;
        row[2] = 2;
        row[3] = 769;
        row[4] = 1025;
        row[5] = 1024;

        row = patternTable[6];
        row[0] = 1027;
        row[1] = 777;
        row[2] = zero;
        row[3] = zero;
        row[4] = zero;
        row[5] = zero;

        row = patternTable[7];
        row[0] = 4;
        row[1] = 264;
        row[2] = zero;
        row[3] = zero;
        row[4] = zero;
        row[5] = zero;

        row = patternTable[8];
        row[0] = 513;
        row[1] = 263;
        row[2] = zero;
        row[3] = zero;
        row[4] = zero;
        row[5] = zero;

        row = patternTable[9];
        row[0] = 2;
        row[1] = 774;
        row[2] = zero;
        row[3] = zero;
        row[4] = zero;
        row[5] = zero;

        // -1 is also the pattern decide uses when none is picked. A turn that starts without a
        // pattern therefore assigns no key until the timer reaches its limit.
        lastPattern = -1;
        lastKey = -1;

        // choose the roster for this round
        if (GameCanvas.getSaveSlot() == 1 && gameData.save.cardIndex == index)
        {
            // use the configured presets for the current round
            for (i = 0; i < UNIT_COUNT; i++)
            {
                card.roster[i] = gameData.save.slots[i];
            }
        }
        else if (GameCanvas.getSaveSlot() == 0 && index >= 30)
        {
            // use the picked values, falling back to the preset table
            for (i = 0; i < UNIT_COUNT; i++)
            {
                // A negative pick means no choice was made, so the preset row for index - 30 fills
                // that entry.
                if (pick[i] < 0)
                {
                    // index 30 reads row 0 of crewRosters.
                    card.roster[i] = gameData.save.crewRosters[index - 30][i];
                }
                else
                {
                    card.roster[i] = pick[i];
                }
            }
        }

        for (i = 0; i < UNIT_COUNT; i++)
        {
            // loadRowEntry gets the roster id and the position i.
            profiles[i] = gameData.loadRowEntry(card.roster[i], i);
            profiles[i].teamIndex = index;
            // Both scales are multiplied by the same factor, so each player keeps its proportions.
            profiles[i].scaleB = Utility.fixedMul(profiles[i].scaleB, scale);
            profiles[i].scaleC = Utility.fixedMul(profiles[i].scaleC, scale);
        }

        // This must run after every profiles entry exists, because sortUnits reads each one's
        // rank.
        sortUnits();
    }

    /**
     * Gives this side the ball. Every player goes to AI mode 0, the pattern state is cleared and
     * each player is sent to its home spot.
     */
    public final void beginTurn(Ball ball, CourtPlayer carrier, int time) throws IOException
    {
        hasPossession = true;
        // The event queued depends on whether the focus player belongs to this side.
        if (match.focusPlayer.side == side)
        {
            match.queueEvent(1);
        }
        else
        {
            match.queueEvent(4);
        }
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            players[i].setAiMode(0, time);
        }

        lastPattern = -1;
        lastKey = -1;
        patternTime = 0;
        // The order is recomputed before syncPattern, so it reflects the carrier at the start of
        // this turn.
        computeOrder();

        // send the players to their home spots
        syncPattern(time);
    }

    /**
     * Takes possession away and puts every player in AI mode 1.
     */
    public final void endTurn(int time) throws IOException
    {
        hasPossession = false;
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            players[i].setAiMode(1, time);
        }
    }

    public final void recordMove(CourtPlayer focus, Ball ball, int time, int elapsed, int delta) throws IOException
    {
        // The side with the ball plans its moves. The other side only rescores the opponent's
        // players.
        if (hasPossession)
        {
            decide(focus, ball, time, delta);
        }
        else
        {
            observe(focus, ball, time, delta);
        }

        // update all player motions
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            players[i].update(focus, time, elapsed, delta);
        }
    }

    /**
     * On side 0, player 1 gets AI mode 3 and the other two mode 2, then the home spots are set
     * twice. Any other side gets mode 1 on all three. Player 0 is returned either way.
     */
    public final CourtPlayer prepareTurn(Ball ball, int time) throws IOException
    {
        // per-turn setup: update all players with new state
        score = 0;
        hasPossession = false;
        if (side == 0)
        {
            primary = true;
        }
        else
        {
            primary = false;
        }
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            players[i].setAttackDirection(primary);
            players[i].setAiMode(1, time);
            // Each player marks the opponent in the same slot, so the opponent's players must
            // already be set up.
            players[i].ai.markedPlayer = opponent.getSlot(i);
        }
        CourtPlayer unit0 = getUnit(0);
        CourtPlayer unit1 = getUnit(1);
        CourtPlayer unit2 = getUnit(2);
        if (side == 0)
        {
            unit1.setAiMode(3, time);
            unit0.setAiMode(2, time);
            unit2.setAiMode(2, time);

            syncPattern(time);
            syncPattern(time);
        }
        else
        {
            unit0.setAiMode(1, time);
            unit1.setAiMode(1, time);
            unit2.setAiMode(1, time);
        }
        return unit0;
    }

    public final void finishUnits(int time) throws IOException
    {
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            players[i].setAiMode(4, time);
        }
    }

    /**
     * Same split as prepareTurn, but the flag chooses the branch. It returns player 1 when the flag
     * is set and null otherwise.
     */
    public final CourtPlayer resolveChoice(boolean takesRestart, int time) throws IOException
    {
        CourtPlayer restartTaker = null;
        CourtPlayer unit0 = getUnit(0);
        CourtPlayer unit1 = getUnit(1);
        CourtPlayer unit2 = getUnit(2);
        if (takesRestart)
        {
            restartTaker = unit1;
            unit1.setAiMode(3, time);
            unit0.setAiMode(2, time);
            unit2.setAiMode(2, time);

            syncPattern(time);
            syncPattern(time);
        }
        else
        {
            unit0.setAiMode(1, time);
            unit1.setAiMode(1, time);
            unit2.setAiMode(1, time);
        }
        return restartTaker;
    }

    public final CourtPlayer getUnit(int index)
    {
        return players[index];
    }

    /**
     * The score is capped at 99 here and removePoints keeps it at 0 or above, so it stays in 0..99.
     */
    public final void addPoints(int points)
    {
        score += points;
        if (score > 99)
        {
            score = 99;
        }
    }

    public final void removePoints(int points)
    {
        score = Math.max(score - points, 0);
    }

    /**
     * Freedom is computed lazily. computeCosts and readState set dirty so that the next read
     * rebuilds it from the current goalBlockers.
     */
    public final int getFreedom(int index)
    {
        if (dirty)
        {
            computeFreedom();
        }
        return freedom[index];
    }

    public final int getGoalBlockers(int index)
    {
        return goalBlockers[index];
    }

    public final int getPassBlockers(int index)
    {
        return passBlockers[index];
    }

    /**
     * goalBlockers counts opponents in the wedge from each player toward the attacked goal.
     * passBlockers is only refreshed when the carrier is a different player on this side, so
     * otherwise it keeps its old value.
     */
    public final void computeCosts()
    {
        Vector3i goal = new Vector3i();
        // Here primary, not side, picks the goal. prepareTurn sets primary only for side 0.
        goal.set(primary ? GOAL_X : -GOAL_X, 0, 0);
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            goalBlockers[i] = countOpponentsInWedge(i, players[i].profile.rimWedgeSin, players[i].profile.rimWedgeCos, goal);
            CourtPlayer carrier = players[i].ball.carrier;
            if (carrier != null && carrier != players[i] && carrier.side == side)
            {
                passBlockers[i] = countOpponentsInWedge(carrier.slot, carrier.profile.passWedgeSin, carrier.profile.passWedgeCos, players[i].position);
            }
        }

        // Freedom depends on goalBlockers, so it is only marked for a rebuild here rather than
        // computed now.
        dirty = true;
    }

    public final void advanceAll(int time, int delta) throws IOException
    {
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            players[i].ai.update(match.focusPlayer, time, delta);
        }
    }

    /**
     * Rotates the vector from player index to the target by +angle and by -angle to get two edge
     * directions. d1 and d2 give which side of each edge the other edge lies on.
     */
    public final int countOpponentsInWedge(int index, int sinVal, int cosVal, Vector3i target)
    {
        Vector3i rel = new Vector3i();
        Vector2i edgeMinus = Utility.takeVec2();
        Vector2i edgePlus = Utility.takeVec2();
        Vector2i apex = Utility.takeVec2();
        int count = 0;
        rel.setDifference(target, players[index].position);
        // The wedge lies in the x/z plane. y is dropped, and each Vector2i holds x and z in its x
        // and y.
        rel.y = 0;
        // This is the squared distance to the target. Opponents farther from the apex than the
        // target are not counted.
        int range = rel.squaredLength();
        apex.set(players[index].position.x, players[index].position.z);
        int xCos = Utility.fixedMul(rel.x, cosVal);
        int xSin = Utility.fixedMul(rel.x, sinVal);
        int zCos = Utility.fixedMul(rel.z, cosVal);
        int zSin = Utility.fixedMul(rel.z, sinVal);
        // edgePlus is rel rotated by +angle: (x cos - z sin, x sin + z cos). edgeMinus is the same
        // with sin negated.
        edgePlus.x = xCos - zSin;
        edgePlus.y = xSin + zCos;
        edgeMinus.x = xCos + zSin;
        edgeMinus.y = zCos - xSin;
        Vector2i offset = Utility.takeVec2();
        Vector2i normal = Utility.takeVec2();
        normal.x = -edgePlus.y;
        normal.y = edgePlus.x;
        int d1 = Utility.dot2(normal, edgeMinus);
        normal.x = -edgeMinus.y;
        normal.y = edgeMinus.x;
        int d2 = Utility.dot2(normal, edgePlus);

        // count opponents inside the wedge spanned by the two rotated directions and within range
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            CourtPlayer other = opponent.getSlot(i);
            int dot;
            offset.x = other.position.x - apex.x;
            offset.y = other.position.z - apex.y;
            normal.x = -edgePlus.y;
            normal.y = edgePlus.x;
            dot = Utility.dot2(normal, offset);
            // An opponent passes when its side of each edge matches d1 and d2, meaning it lies
            // inside the wedge. A dot of zero counts as inside.
            if ((dot <= 0 || d1 >= 0) && (dot >= 0 || d1 <= 0))
            {
                normal.x = -edgeMinus.y;
                normal.y = edgeMinus.x;
                dot = Utility.dot2(normal, offset);
                if ((dot <= 0 || d2 >= 0) && (dot >= 0 || d2 <= 0) && offset.squaredLength() <= range)
                {
                    count++;
                }
            }
        }

        // Every vector taken from the Utility pool is returned before the method exits.
        Utility.returnVec2(offset);
        Utility.returnVec2(normal);
        Utility.returnVec2(edgeMinus);
        Utility.returnVec2(edgePlus);
        Utility.returnVec2(apex);
        return count;
    }

    public final void observe(CourtPlayer focus, Ball ball, int time, int delta)
    {
        computeSlotScores(ball);
    }

    /**
     * Only a ball carried by one of this side's own players triggers planning.
     */
    public final void decide(CourtPlayer focus, Ball ball, int time, int delta) throws IOException
    {
        CourtPlayer carrier = ball.carrier;
        if (carrier == null)
        {
            return;
        }
        if (carrier.side != side)
        {
            return;
        }

        // advance the pattern timer
        int tick = patternTime + delta;
        boolean needsAssign = true;
        int pattern = -1;
        // A pattern is only picked when the move's x direction differs from what primary implies.
        // Otherwise the pattern is -1 and the fixed key 769 is used.
        if (primary != (ball.velocity.x < 0))
        {
            // The result indexes patternTable, so it must be -1 or 0..9.
            pattern = carrier.ai.findNearestSpot(focus.side == side);
        }

        // A new key is drawn when the pattern changes or the timer reaches 327680 (5 << 16). If
        // the same pattern is drawn again, the previous key is rejected, so the assignment always
        // changes.
        if (pattern != lastPattern || tick >= 327680)
        {
            int rejectKey = -1;
            if (lastPattern == pattern)
            {
                rejectKey = lastKey;
            }
            lastPattern = pattern;
            if (pattern != -1)
            {
                do
                {
                    lastKey = patternTable[lastPattern][Utility.randomInt(patternSizes[lastPattern])];
                }
                while (lastKey == rejectKey);
            }
            else
            {
                lastKey = 769;
            }

            // For example, key 769 gives spotIndices 1 and 3.
            spotIndices[0] = lastKey & 255;
            spotIndices[1] = lastKey >> 8;

            CourtSpots layout = match.courtSpots;
            // Both spots come from layout 0, as the home spots in syncPattern do.
            layout.getPosition(0, spotIndices[0], spotPositions[0]);
            layout.getPosition(0, spotIndices[1], spotPositions[1]);

            // teammates holds the two teammates of the carrier, taken from the higher slot down.
            switch (carrier.slot)
            {
                case 0:
                    teammates[0] = players[2];
                    teammates[1] = players[1];
                    break;

                case 1:
                    teammates[0] = players[2];
                    teammates[1] = players[0];
                    break;

                case 2:
                    teammates[0] = players[1];
                    teammates[1] = players[0];
                    break;
            }

            for (int idx = 0; idx < 2; idx++)
            {
                Vector3i toMover = Utility.takeVec3();
                toMover.setDifference(carrier.position, teammates[idx].position);
                for (int j = 0; j < 2; j++)
                {
                    Vector3i toDest = Utility.takeVec3();
                    toDest.setDifference(spotPositions[j], teammates[idx].position);
                    // The dot is positive when the way to the spot points toward the carrier.
                    int dot = Utility.dot3(toDest, toMover);
                    Utility.returnVec3(toDest);
                    // For each teammate this keeps the destination whose offset best lines up with
                    // the direction toward the carrier. The j == 0 case seeds the best score.
                    if (j == 0 || dot > bestScores[idx])
                    {
                        bestScores[idx] = dot;
                        bestIndices[idx] = j;
                    }
                }

                Utility.returnVec3(toMover);
            }

            int chosenIdx;
            if (bestScores[0] > bestScores[1])
            {
                chosenIdx = 0;
            }
            else
            {
                chosenIdx = 1;
            }
            int otherIdx;
            if (chosenIdx == 0)
            {
                otherIdx = 1;
            }
            else
            {
                otherIdx = 0;
            }

            // The teammate with the higher score gets the destination it scored lower, and the
            // other teammate gets the one it scored higher. On a tie, index 1 is chosen.
            teammates[chosenIdx].ai.goToSpot(0, spotIndices[1 - bestIndices[chosenIdx]]);
            teammates[otherIdx].ai.goToSpot(0, spotIndices[bestIndices[chosenIdx]]);
            patternTime = 0;
            needsAssign = false;
        }

        // When no new key was assigned, the accumulated tick carries into the next call. Assigning
        // a key resets it to 0.
        if (needsAssign)
        {
            patternTime = tick;
        }
    }

    /**
     * Sends each player to its slot's home spot and restarts the pattern timer, so a repeated
     * pattern is not redrawn until a full period passes.
     */
    public final void syncPattern(int time)
    {
        CourtSpots layout = match.courtSpots;
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            players[i].ai.goToSpot(0, layout.getHomeSpot(0, i));
        }
        patternTime = 0;
    }

    /**
     * Scores each opponent slot in whole points. A slot gets 0 unless the ball moves forward and
     * that opponent is past the midline. Above that, it can earn a near-basket bonus and a carrier
     * bonus.
     */
    public final void computeSlotScores(Ball ball)
    {
        Vector3i dir = new Vector3i();
        boolean mirrored = false;
        dir.copyFrom(ball.velocity);
        dir.y = 0;
        // Directions are mirrored when the opponent is not primary, so the tests below always
        // treat positive x as forward.
        if (!opponent.primary)
        {
            mirrored = true;
            dir.x = -dir.x;
            dir.z = -dir.z;
        }
        // A ball moving backward clears every player's helpTarget and leaves the slot scores at 0.
        if (dir.x < 0)
        {
            for (int i = 0; i < UNIT_COUNT; i++)
            {
                players[i].ai.helpTarget = null;
                slotScores[i] = 0;
            }
            return;
        }

        Vector3i rivalPos = new Vector3i();
        Vector3i tmp = new Vector3i();

        rivalPos.y = 0;
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            // The score is cleared first, so a skipped opponent gets 0 rather than keeping an old
            // score.
            int threat = slotScores[i] = 0;
            CourtPlayer rival = opponent.getSlot(i);
            if (mirrored)
            {
                rivalPos.x = -rival.position.x;
                rivalPos.z = -rival.position.z;
            }
            else
            {
                rivalPos.x = rival.position.x;
                rivalPos.z = rival.position.z;
            }
            // Opponents behind the midline keep a score of 0.
            if (rivalPos.x < 0)
            {
                continue;
            }
            int distance = rival.getBasketDistance();
            tmp.copyFrom(rival.getBasketDir());
            if (mirrored)
            {
                tmp.x = -tmp.x;
                tmp.z = -tmp.z;
            }
            // Only distances below 499418 earn this bonus: 3 << 16 (196608) plus a term from the
            // tier.
            if (499418 - distance > 0)
            {
                int level = rival.profile.tier;
                int bonus = Utility.fixedMul(655, level << 16) * 7;
                bonus += 196608;
                threat += bonus;
            }
            // The ball carrier gets a bonus of 5 << 16 plus its freedom << 15, which adds half a
            // point per unit of freedom after the final shift.
            if (ball.carrier == rival)
            {
                threat += 327680;
                threat += opponent.getFreedom(i) << 15;
            }

            // Scores are summed in units of 1 << 16 and reported as whole numbers.
            slotScores[i] = threat >> 16;
        }
    }

    /**
     * Also fills distances with the squared distance to each opponent, and clears dirty.
     */
    public final void computeFreedom()
    {
        int i, j;
        CourtPlayer player, rival;
        Vector3i diff = new Vector3i();
        for (i = 0; i < UNIT_COUNT; i++)
        {
            // Freedom starts at 10, loses one for each goal blocker and one for each opponent
            // with a squared distance up to 219216. It can go negative.
            player = getSlot(i);
            freedom[i] = 10 - goalBlockers[i];
            // With at most three goal blockers and three near opponents, freedom stays within
            // 4..10.
            for (j = 0; j < UNIT_COUNT; j++)
            {
                rival = opponent.getSlot(j);
                diff.setDifference(player.position, rival.position);
                distances[i][j] = diff.squaredLength();
                if (distances[i][j] <= 219216)
                {
                    freedom[i]--;
                }
            }

        }

        dirty = false;
    }

    /**
     * Sets up slot r with the profile of rank r. The ranks must be a permutation of 0..2. A missing
     * rank leaves its entry at 0, so profile 0 would be reused.
     */
    public final void sortUnits()
    {
        int[] byRank = new int[UNIT_COUNT];
        int[] indices = new int[UNIT_COUNT];
        int i = 0;
        for (i = 0; i < UNIT_COUNT; i++)
        {
            indices[i] = i;
        }

        for (i = 0; i < UNIT_COUNT; i++)
        {
            // indices is the identity, so this maps each profile's slot value (its rank) to its
            // index.
            int rank = profiles[indices[i]].slot;
            byRank[rank] = indices[i];
        }

        for (i = 0; i < UNIT_COUNT; i++)
        {
            // Slot i gets the profile ranked i, and this side.
            players[i].setup(i, profiles[byRank[i]], side);
        }
    }

    public final void computeOrder()
    {
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            order[i] = i;
        }

        // The carrier goes first when it is on this side, and the rest follow in
        // ascending order. For example, carrier slot 1 gives the order 1, 0, 2.
        Ball ball = players[0].ball;
        // With no carrier, or a carrier on the other side, the order stays 0, 1, 2.
        if (ball.carrier != null)
        {
            CourtPlayer carrier = ball.carrier;
            if (carrier.side == side)
            {
                int carrierSlot = carrier.slot;
                order[0] = carrierSlot;
                int next = 0;
                for (int i = 1; i < UNIT_COUNT; i++)
                {
                    while (next == carrierSlot)
                    {
                        next++;
                    }
                    order[i] = next++;
                }
            }
        }
    }

    /**
     * The fields must be read in exactly the order writeState writes them. The two header ints are
     * read and not checked.
     */
    public final void readState(DataInputStream in) throws IOException
    {
        // This is the header pair writeState writes. Its values are discarded here.
        in.readInt();
        in.readInt();
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            players[i].readState(in);
        }
        score = in.readInt();
        index = in.readInt();
        patternTime = in.readInt();
        side = in.readInt();
        lastPattern = in.readInt();
        lastKey = in.readInt();
        hasPossession = in.readBoolean();
        primary = in.readBoolean();
        won = in.readBoolean();
        locked = in.readBoolean();
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            order[i] = in.readInt();
        }
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            int savedId = in.readInt();
            // In save slot 0, from round 30 on, the profile is rebuilt from the saved values
            // before the matching step below.
            if (GameCanvas.getSaveSlot() == 0 && index >= 30)
            {
                card.roster[i] = savedId;
                profiles[i] = gameData.loadRowEntry(savedId, i);
            }

            // A player whose saved profile id differs is rebuilt from the profiles entry with that
            // id. The saved id is expected to match one of the three entries.
            if (players[i].profile.id != savedId)
            {
                int idx = -1;
                for (int j = 0; j < UNIT_COUNT; j++)
                {
                    if (profiles[j].id == savedId)
                    {
                        idx = j;
                        break;
                    }
                }
                // The player keeps its slot and takes the profile that matches the saved id.
                players[i].setup(players[i].slot, profiles[idx], side);
            }
        }

        // Positions may have changed, so the freedom values are recomputed on the next read.
        dirty = true;
    }

    /**
     * The header pair is written first, then the players, the scalars, the order and the profile
     * ids. This layout must stay in step with readState.
     */
    public final void writeState(DataOutputStream out) throws IOException
    {
        // readState skips these two values, so they have no effect on loading.
        out.writeInt(-1430580684);
        out.writeInt(10);
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            players[i].writeState(out);
        }
        out.writeInt(score);
        out.writeInt(index);
        out.writeInt(patternTime);
        out.writeInt(side);
        out.writeInt(lastPattern);
        out.writeInt(lastKey);
        out.writeBoolean(hasPossession);
        out.writeBoolean(primary);
        out.writeBoolean(won);
        out.writeBoolean(locked);
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            out.writeInt(order[i]);
        }
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            out.writeInt(players[i].profile.id);
        }
    }

    /**
     * Resets every player, then sets each one up again by rank. The reset has to come first, or it
     * would undo that setup.
     */
    public final void resetUnits()
    {
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            players[i].resetState();
        }
        sortUnits();
    }

    public final CourtPlayer getSlot(int index)
    {
        return players[index];
    }

    public static int zero()
    {
        return 0;
    }

    public final int getSlotScore(int index)
    {
        return slotScores[index];
    }

    public final void clearRoute()
    {
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            players[i].ai.reactToShot();
        }
    }
}
