package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Plans the moves of one side's three vehicles each turn, scores the opposing side's vehicles and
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
    public int patternTable[][] = new int[10][6];
    public int patternSizes[] = new int[10];
    public Vector3i attackedGoal;

    private static int UNIT_COUNT = 3;
    private static int PATTERN_WIDTH = 6;
    private static int COURT_HALF_LENGTH = 838965;
    private static int THRESHOLD = 499384;
    private static int SCALE = 7990;
    private static int GOAL_X = COURT_HALF_LENGTH - 104975;
    private static int GOAL_RIGHT = COURT_HALF_LENGTH - 104975;
    private static int GOAL_LEFT = -COURT_HALF_LENGTH + 104975;

    private static Vector3i spotPositions[];
    private static int[] spotIndices;
    private static int[] bestScores;
    private static int[] bestIndices;
    private static CourtPlayer teammates[];

    /**
     * scratchVectors, slotBytes, bestScores, bestIndices and orderedSlots are static, so every new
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
     * An index of -1 only stores the screen context. Any other index creates and resets the
     * vehicle in that slot, so index must be 0..2 there.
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
     * Sets up a round: the side, the origin, the pattern tables and the slot values, then builds
     * the three units and orders them by rank.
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

        // origin depends on the side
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

        lastPattern = -1;
        lastKey = -1;

        // choose slot values for this round
        if (GameCanvas.getSaveSlot() == 1 && gameData.save.cardIndex == index)
        {
            // use the configured presets for the current round
            for (i = 0; i < 3; i++)
            {
                card.roster[i] = gameData.save.slots[i];
            }
        }
        else if (GameCanvas.getSaveSlot() == 0 && index >= 30)
        {
            // use the picked values, falling back to the preset table
            for (i = 0; i < 3; i++)
            {
                // A negative pick means no choice was made, so the preset row for index - 30 fills
                // that entry.
                if (pick[i] < 0)
                {
                    card.roster[i] = gameData.save.crewRosters[index - 30][i];
                }
                else
                {
                    card.roster[i] = pick[i];
                }
            }
        }

        int j;
        for (i = 0; i < UNIT_COUNT; i++)
        {
            profiles[i] = gameData.loadRowEntry(card.roster[i], i);
            profiles[i].teamIndex = index;
            j = profiles[i].scaleB;
            // Both scales are multiplied by the same factor, so each unit keeps its proportions.
            profiles[i].scaleB = Utility.fixedMul(j, scale);
            j = profiles[i].scaleC;
            profiles[i].scaleC = Utility.fixedMul(j, scale);
        }

        // This must run after every unitSlots entry exists, because sortUnits reads each one's
        // rank.
        sortUnits();
    }

    public final void beginTurn(Ball ball, CourtPlayer carrier, int time) throws IOException
    {
        hasPossession = true;
        // The event queued depends on whether the focused car belongs to this side.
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
        // The order is recomputed before syncPattern, so it reflects the arbiter at the start of
        // this turn.
        computeOrder();

        // load track pattern
        syncPattern(time);
    }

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
        // The side in progress plans its moves. The other side only rescores the opponent's
        // vehicles.
        if (hasPossession)
        {
            decide(focus, ball, time, delta);
        }
        else
        {
            observe(focus, ball, time, delta);
        }

        // update all unit motions
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            players[i].update(focus, time, elapsed, delta);
        }
    }

    /**
     * On side 0, unit 1 gets step 3 and the other two get step 2, then the patterns are loaded
     * twice. Any other side gets step 1 on all three. Unit 0 is returned either way.
     */
    public final CourtPlayer prepareTurn(Ball ball, int time) throws IOException
    {
        // per-turn setup: update all units with new state
        CourtPlayer result = null;
        score = 0;
        hasPossession = false;
        int zero = 0;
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
            players[i].ai.markedPlayer = opponent.getSlot(i);
        }
        CourtPlayer unit0 = getUnit(0);
        CourtPlayer unit1 = getUnit(1);
        CourtPlayer unit2 = getUnit(2);
        if (side == zero)
        {
            unit1.setAiMode(3, time);
            unit0.setAiMode(2, time);
            unit2.setAiMode(2, time);

            syncPattern(time);
            syncPattern(time);
            result = unit0;
        }
        else
        {
            result = unit0;
            unit0.setAiMode(1, time);
            unit1.setAiMode(1, time);
            unit2.setAiMode(1, time);
        }
        return result;
    }

    public final void finishUnits(int time) throws IOException
    {
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            players[i].setAiMode(4, time);
        }
    }

    /**
     * Same split as prepareTurn, but the flag chooses the branch. It returns unit 1 when the flag
     * is set and null otherwise.
     */
    public final CourtPlayer resolveChoice(boolean kicksOff, int time) throws IOException
    {
        CourtPlayer kicker = null;
        CourtPlayer unit0 = getUnit(0);
        CourtPlayer unit1 = getUnit(1);
        CourtPlayer unit2 = getUnit(2);
        if (kicksOff)
        {
            kicker = unit1;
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
        return kicker;
    }

    public final CourtPlayer getUnit(int index)
    {
        return players[index];
    }

    /**
     * Heat is capped at 99 here, and reduceHeat keeps it at 0 or above, so it stays within 0..99.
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
     * rebuilds it from the current costs.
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
     * baseCosts counts opponents in front of each unit toward the far limit on this side's x axis.
     * altCosts is only refreshed when the arbiter's vehicle is a different car on this side, so
     * otherwise it keeps its old value.
     */
    public final void computeCosts()
    {
        Vector3i goal = new Vector3i();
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
     * Rotates the vector from this unit to the target by +angle and by -angle to get two edge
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
        rel.y = 0;
        int range = rel.squaredLength();
        apex.set(players[index].position.x, players[index].position.z);
        int xCos = Utility.fixedMul(rel.x, cosVal);
        int xSin = Utility.fixedMul(rel.x, sinVal);
        int zCos = Utility.fixedMul(rel.z, cosVal);
        int zSin = Utility.fixedMul(rel.z, sinVal);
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
     * Only moves by this side's own vehicles trigger planning.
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

        // advance tick timer
        int tick = patternTime + delta;
        boolean needsAssign = true;
        int pattern = -1;
        // A pattern is only picked when the move's x direction differs from what primary implies.
        // Otherwise the pattern is -1 and the fixed key 769 is used.
        if (primary != (ball.velocity.x < 0))
        {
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

            // For example, key 769 gives slotBytes 1 and 3.
            spotIndices[0] = lastKey & 255;
            spotIndices[1] = lastKey >> 8;

            ShapeTable layout = match.courtSpots;
            Vector3i dest = spotPositions[0];
            layout.getPosition(0, spotIndices[0], dest);
            layout.getPosition(0, spotIndices[1], spotPositions[1]);

            // orderedSlots holds the two teammates of the mover, taken from the higher slot down.
            switch (carrier.slot)
            {
                case 0: // '\0'
                    teammates[0] = players[2];
                    teammates[1] = players[1];
                    break;

                case 1: // '\001'
                    teammates[0] = players[2];
                    teammates[1] = players[0];
                    break;

                case 2: // '\002'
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
                    int dot = Utility.dot3(toDest, toMover);
                    Utility.returnVec3(toDest);
                    // For each teammate this keeps the destination whose offset best lines up with
                    // the direction toward the mover. The j == 0 case seeds the best score.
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

    public final void syncPattern(int time)
    {
        ShapeTable layout = match.courtSpots;
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            players[i].ai.goToSpot(0, layout.getHomeSpot(0, i));
        }
        patternTime = 0;
    }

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
        // A move pointing backward clears every unit's target and leaves the slot scores as zero.
        if (dir.x < 0)
        {
            for (int i = 0; i < UNIT_COUNT; i++)
            {
                players[i].ai.helpTarget = null;
                slotScores[i] = 0;
            }
            return;
        }

        Vector3i dest = null;
        Vector3i rivalPos = new Vector3i();
        Vector3i rel = new Vector3i();
        Vector3i tmp = new Vector3i();
        Vector3i vel = new Vector3i();
        Vector3i pos = new Vector3i();
        int bestPat = 0;
        int bestKey = 0;
        int dist = 0;
        int ang = 0;
        int pairs[][] = {
            {0, 0},
            {0, 0},
            {0, 0}
        };

        rivalPos.y = 0;
        for (int i = 0; i < UNIT_COUNT; i++)
        {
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
            if (499418 - distance > 0)
            {
                int level = rival.profile.tier;
                int bonus = 655;
                bonus = Utility.fixedMul(bonus, level << 16) * 7;
                bonus += 196608;
                threat += bonus;
            }
            // The moving vehicle gets a bonus of 5 << 16 plus its freedom << 15, which adds half a
            // point per unit of freedom after the final shift.
            if (ball.carrier == rival)
            {
                threat += 327680;
                int rivalFreedom = opponent.getFreedom(i);
                threat += rivalFreedom << 15;
            }

            // Scores are summed in units of 1 << 16 and reported as whole numbers.
            slotScores[i] = threat >> 16;
        }
    }

    public final void computeFreedom()
    {
        int i, j;
        CourtPlayer player, rival;
        Vector3i diff = new Vector3i();
        for (i = 0; i < UNIT_COUNT; i++)
        {
            // Freedom starts at 10, loses one for each base candidate and one for each opponent
            // within 219216. It can go negative.
            int num = freedom[i] = 10;
            player = getSlot(i);
            freedom[i] = num - goalBlockers[i];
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
     * Places the unit with rank r into slot r. The ranks must be a permutation of 0..2. A missing
     * rank leaves its entry at 0, so slot 0's data would be reused.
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
            int rank = profiles[indices[i]].slot;
            byRank[rank] = indices[i];
        }

        for (i = 0; i < UNIT_COUNT; i++)
        {
            int idx = byRank[i];
            players[i].setup(i, profiles[idx], side);
        }
    }

    public final void computeOrder()
    {
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            order[i] = i;
        }

        // The arbiter's vehicle goes first when it is on this side, and the rest follow in
        // ascending order. For example, arbiter slot 1 gives the order 1, 0, 2.
        Ball ball = players[0].ball;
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
        int magic = in.readInt();
        int version = in.readInt();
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
            // In save slot 0, from round 30 on, the unit data is rebuilt from the saved values
            // before the matching step below.
            if (GameCanvas.getSaveSlot() == 0 && index >= 30)
            {
                card.roster[i] = savedId;
                profiles[i] = gameData.loadRowEntry(savedId, i);
            }

            // A unit whose saved track id differs is rebuilt from the unitSlots entry with that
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
                players[i].setup(players[i].slot, profiles[idx], side);
            }
        }

        // Positions may have changed, so the freedom values are recomputed on the next read.
        dirty = true;
    }

    /**
     * The header pair is written first, then the units, the scalars, the order and the track ids.
     * This layout must stay in step with readState.
     */
    public final void writeState(DataOutputStream out) throws IOException
    {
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
