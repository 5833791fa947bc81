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
    public GameData board;
    public MatchScreen context;
    public Team opponent;
    public CourtPlayer units[];
    public GameData.RowEntry unitSlots[];
    public int heat;
    public int index;
    public GameData.CardInfo cell;
    public int slotScores[];
    public int distances[][];
    public int freedom[];
    public int baseCosts[];
    public int altCosts[];
    public int lastTick;
    public int order[];
    public int side;
    public boolean inProgress;
    public boolean primary;
    public boolean dirty;
    public boolean finished;
    public boolean locked;
    public int lastPattern;
    public int lastKey;
    public int patternTable[][] = new int[10][6];
    public int patternBits[] = new int[10];
    public Vector3i origin;

    private static int UNIT_COUNT = 3;
    private static int PATTERN_WIDTH = 6;
    private static int OFFSET_BASE = 838965;
    private static int THRESHOLD = 499384;
    private static int SCALE = 7990;
    private static int POS_LIMIT = OFFSET_BASE - 104975;
    private static int LIMIT_PLUS = OFFSET_BASE - 104975;
    private static int LIMIT_MINUS = -OFFSET_BASE + 104975;

    private static Vector3i scratchVectors[];
    private static int[] slotBytes;
    private static int[] bestScores;
    private static int[] bestIndices;
    private static CourtPlayer orderedSlots[];

    /**
     * scratchVectors, slotBytes, bestScores, bestIndices and orderedSlots are static, so every new
     * Team replaces the buffers that all instances share.
     */
    public Team()
    {
        dirty = true;
        units = new CourtPlayer[UNIT_COUNT];
        unitSlots = new GameData.RowEntry[UNIT_COUNT];
        slotScores = new int[UNIT_COUNT];
        distances = new int[UNIT_COUNT][UNIT_COUNT];
        freedom = new int[UNIT_COUNT];
        baseCosts = new int[UNIT_COUNT];
        altCosts = new int[UNIT_COUNT];
        order = new int[UNIT_COUNT];
        scratchVectors = new Vector3i[2];
        scratchVectors[0] = new Vector3i();
        scratchVectors[1] = new Vector3i();
        slotBytes = new int[2];
        bestScores = new int[2];
        bestIndices = new int[2];
        orderedSlots = new CourtPlayer[2];
    }

    /**
     * An index of -1 only stores the screen context. Any other index creates and resets the
     * vehicle in that slot, so index must be 0..2 there.
     */
    public final void setup(MatchScreen context, GameData board, Ball cm, int index, int zero)
    {
        this.board = board;
        if (index == -1)
        {
            this.context = context;
            return;
        }

        units[index] = new CourtPlayer();
        units[index].reset(context, cm);
    }

    /**
     * Sets up a round: the side, the origin, the pattern tables and the slot values, then builds
     * the three units and orders them by rank.
     */
    public final void startRound(int idx, int side, Team otherPlan, int[] pick) throws IOException
    {
        int[] sel;
        int i;

        int zero = 0;
        index = idx;
        cell = board.copyCard(index);
        this.side = side;
        opponent = otherPlan;
        finished = false;

        // origin depends on the side
        int scale = 64880;
        if (this.side == 0)
        {
            origin = new Vector3i(LIMIT_PLUS, zero, zero);
        }
        else
        {
            origin = new Vector3i(LIMIT_MINUS, zero, zero);
        }

        // number of entries per pattern row
        int b[] = patternBits;
        b[0] = 2;
        b[1] = 2;
        b[2] = 3;
        b[3] = 2;
        b[4] = 2;
        b[5] = 6;
        b[6] = 2;
        b[7] = 2;
        b[8] = 2;
        b[9] = 2;

        // pattern selection table
        sel = patternTable[0];
        sel[0] = 1031;
        sel[1] = 2306;
        sel[2] = zero;
        sel[3] = zero;
        sel[4] = zero;
        sel[5] = zero;

        sel = patternTable[1];
        sel[0] = 1033;
        sel[1] = 777;
        sel[2] = zero;
        sel[3] = zero;
        sel[4] = zero;
        sel[5] = zero;

        sel = patternTable[2];
        sel[0] = 9;
        sel[1] = 777;
        sel[2] = 1033;
        sel[3] = zero;
        sel[4] = zero;
        sel[5] = zero;

        sel = patternTable[3];
        sel[0] = 519;
        sel[1] = 263;
        sel[2] = zero;
        sel[3] = zero;
        sel[4] = zero;
        sel[5] = zero;

        sel = patternTable[4];
        sel[0] = 7;
        sel[1] = 263;
        sel[2] = zero;
        sel[3] = zero;
        sel[4] = zero;
        sel[5] = zero;

        sel = patternTable[5];
        sel[0] = 1026;
        sel[1] = 770;
        sel[2] = 2;
        sel[3] = 769;
        sel[4] = 1025;
        sel[5] = 1024;

        sel = patternTable[6];
        sel[0] = 1027;
        sel[1] = 777;
        sel[2] = zero;
        sel[3] = zero;
        sel[4] = zero;
        sel[5] = zero;

        sel = patternTable[7];
        sel[0] = 4;
        sel[1] = 264;
        sel[2] = zero;
        sel[3] = zero;
        sel[4] = zero;
        sel[5] = zero;

        sel = patternTable[8];
        sel[0] = 513;
        sel[1] = 263;
        sel[2] = zero;
        sel[3] = zero;
        sel[4] = zero;
        sel[5] = zero;

        sel = patternTable[9];
        sel[0] = 2;
        sel[1] = 774;
        sel[2] = zero;
        sel[3] = zero;
        sel[4] = zero;
        sel[5] = zero;

        lastPattern = -1;
        lastKey = -1;

        // choose slot values for this round
        if (GameCanvas.getSaveSlot() == 1 && board.save.cardIndex == index)
        {
            // use the configured presets for the current round
            for (i = 0; i < 3; i++)
            {
                cell.ratings[i] = board.save.slots[i];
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
                    cell.ratings[i] = board.save.table[index - 30][i];
                }
                else
                {
                    cell.ratings[i] = pick[i];
                }
            }
        }

        int j;
        for (i = 0; i < UNIT_COUNT; i++)
        {
            unitSlots[i] = board.loadRowEntry(cell.ratings[i], i);
            unitSlots[i].group = index;
            j = unitSlots[i].scaleB;
            // Both scales are multiplied by the same factor, so each unit keeps its proportions.
            unitSlots[i].scaleB = Utility.fixedMul(j, scale);
            j = unitSlots[i].scaleC;
            unitSlots[i].scaleC = Utility.fixedMul(j, scale);
        }

        // This must run after every unitSlots entry exists, because sortUnits reads each one's
        // rank.
        sortUnits();
    }

    public final void beginTurn(Ball cm, CourtPlayer focus, int turnIdx) throws IOException
    {
        inProgress = true;
        // The event queued depends on whether the focused car belongs to this side.
        if (context.focusPlayer.side == side)
        {
            context.queueEvent(1);
        }
        else
        {
            context.queueEvent(4);
        }
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            units[i].setAiMode(0, turnIdx);
        }

        lastPattern = -1;
        lastKey = -1;
        lastTick = 0;
        // The order is recomputed before syncPattern, so it reflects the arbiter at the start of
        // this turn.
        computeOrder();

        // load track pattern
        syncPattern(turnIdx);
    }

    public final void endTurn(int turnIdx) throws IOException
    {
        inProgress = false;
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            units[i].setAiMode(1, turnIdx);
        }
    }

    public final void recordMove(CourtPlayer unit, Ball cm, int turnIdx, int dt, int limit) throws IOException
    {
        // The side in progress plans its moves. The other side only rescores the opponent's
        // vehicles.
        if (inProgress)
        {
            decide(unit, cm, turnIdx, limit);
        }
        else
        {
            observe(unit, cm, turnIdx, limit);
        }

        // update all unit motions
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            units[i].update(unit, turnIdx, dt, limit);
        }
    }

    /**
     * On side 0, unit 1 gets step 3 and the other two get step 2, then the patterns are loaded
     * twice. Any other side gets step 1 on all three. Unit 0 is returned either way.
     */
    public final CourtPlayer prepareTurn(Ball cm, int turnIdx) throws IOException
    {
        // per-turn setup: update all units with new state
        CourtPlayer result = null;
        heat = 0;
        inProgress = false;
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
            units[i].setAttackDirection(primary);
            units[i].setAiMode(1, turnIdx);
            units[i].driver.markedPlayer = opponent.getSlot(i);
        }
        CourtPlayer unit0 = getUnit(0);
        CourtPlayer unit1 = getUnit(1);
        CourtPlayer unit2 = getUnit(2);
        if (side == zero)
        {
            unit1.setAiMode(3, turnIdx);
            unit0.setAiMode(2, turnIdx);
            unit2.setAiMode(2, turnIdx);

            syncPattern(turnIdx);
            syncPattern(turnIdx);
            result = unit0;
        }
        else
        {
            result = unit0;
            unit0.setAiMode(1, turnIdx);
            unit1.setAiMode(1, turnIdx);
            unit2.setAiMode(1, turnIdx);
        }
        return result;
    }

    public final void finishUnits(int turnIdx) throws IOException
    {
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            units[i].setAiMode(4, turnIdx);
        }
    }

    /**
     * Same split as prepareTurn, but the flag chooses the branch. It returns unit 1 when the flag
     * is set and null otherwise.
     */
    public final CourtPlayer resolveChoice(boolean flag, int turnIdx) throws IOException
    {
        CourtPlayer zeroUnit = null;
        CourtPlayer unit0 = getUnit(0);
        CourtPlayer unit1 = getUnit(1);
        CourtPlayer unit2 = getUnit(2);
        if (flag)
        {
            zeroUnit = unit1;
            unit1.setAiMode(3, turnIdx);
            unit0.setAiMode(2, turnIdx);
            unit2.setAiMode(2, turnIdx);

            syncPattern(turnIdx);
            syncPattern(turnIdx);
        }
        else
        {
            unit0.setAiMode(1, turnIdx);
            unit1.setAiMode(1, turnIdx);
            unit2.setAiMode(1, turnIdx);
        }
        return zeroUnit;
    }

    public final CourtPlayer getUnit(int index)
    {
        return units[index];
    }

    /**
     * Heat is capped at 99 here, and reduceHeat keeps it at 0 or above, so it stays within 0..99.
     */
    public final void addHeat(int val)
    {
        heat += val;
        if (heat > 99)
        {
            heat = 99;
        }
    }

    public final void reduceHeat(int val)
    {
        heat = Math.max(heat - val, 0);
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

    public final int getBaseCost(int index)
    {
        return baseCosts[index];
    }

    public final int getAltCost(int index)
    {
        return altCosts[index];
    }

    /**
     * baseCosts counts opponents in front of each unit toward the far limit on this side's x axis.
     * altCosts is only refreshed when the arbiter's vehicle is a different car on this side, so
     * otherwise it keeps its old value.
     */
    public final void computeCosts()
    {
        Vector3i pt = new Vector3i();
        pt.set(primary ? POS_LIMIT : -POS_LIMIT, 0, 0);
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            baseCosts[i] = countCandidates(i, units[i].profile.sinAngle, units[i].profile.cosAngle, pt);
            CourtPlayer target = units[i].ball.active;
            if (target != null && target != units[i] && target.side == side)
            {
                altCosts[i] = countCandidates(target.slot, target.profile.sinB, target.profile.cosB, units[i].position);
            }
        }

        dirty = true;
    }

    public final void advanceAll(int turnIdx, int dt) throws IOException
    {
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            units[i].driver.update(context.focusPlayer, turnIdx, dt);
        }
    }

    /**
     * Rotates the vector from this unit to the target by +angle and by -angle to get two edge
     * directions. d1 and d2 give which side of each edge the other edge lies on.
     */
    public final int countCandidates(int index, int sinVal, int cosVal, Vector3i target)
    {
        Vector3i rel = new Vector3i();
        Vector2i ax = Utility.takeVec2();
        Vector2i ox = Utility.takeVec2();
        Vector2i p = Utility.takeVec2();
        int count = 0;
        rel.setDifference(target, units[index].position);
        rel.y = 0;
        int range = rel.length();
        p.set(units[index].position.x, units[index].position.z);
        int xCos = Utility.fixedMul(rel.x, cosVal);
        int xSin = Utility.fixedMul(rel.x, sinVal);
        int zCos = Utility.fixedMul(rel.z, cosVal);
        int zSin = Utility.fixedMul(rel.z, sinVal);
        ox.x = xCos - zSin;
        ox.y = xSin + zCos;
        ax.x = xCos + zSin;
        ax.y = zCos - xSin;
        Vector2i offset = Utility.takeVec2();
        Vector2i normal = Utility.takeVec2();
        normal.x = -ox.y;
        normal.y = ox.x;
        int d1 = Utility.dot2(normal, ax);
        normal.x = -ax.y;
        normal.y = ax.x;
        int d2 = Utility.dot2(normal, ox);

        // count opponents inside the wedge spanned by the two rotated directions and within range
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            CourtPlayer other = opponent.getSlot(i);
            int dot;
            offset.x = other.position.x - p.x;
            offset.y = other.position.z - p.y;
            normal.x = -ox.y;
            normal.y = ox.x;
            dot = Utility.dot2(normal, offset);
            // An opponent passes when its side of each edge matches d1 and d2, meaning it lies
            // inside the wedge. A dot of zero counts as inside.
            if ((dot <= 0 || d1 >= 0) && (dot >= 0 || d1 <= 0))
            {
                normal.x = -ax.y;
                normal.y = ax.x;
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
        Utility.returnVec2(ax);
        Utility.returnVec2(ox);
        Utility.returnVec2(p);
        return count;
    }

    public final void observe(CourtPlayer unit, Ball cm, int turnIdx, int limit)
    {
        computeSlotScores(cm);
    }

    /**
     * Only moves by this side's own vehicles trigger planning.
     */
    public final void decide(CourtPlayer unit, Ball cm, int turnIdx, int limit) throws IOException
    {
        CourtPlayer mover = cm.active;
        if (mover == null)
        {
            return;
        }
        if (mover.side != side)
        {
            return;
        }

        // advance tick timer
        int tick = lastTick + limit;
        boolean needsAssign = true;
        int pattern = -1;
        // A pattern is only picked when the move's x direction differs from what primary implies.
        // Otherwise the pattern is -1 and the fixed key 769 is used.
        if (primary != (cm.velocity.x < 0))
        {
            pattern = mover.driver.findNearestSpot(unit.side == side);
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
                    lastKey = patternTable[lastPattern][Utility.randomInt(patternBits[lastPattern])];
                }
                while (lastKey == rejectKey);
            }
            else
            {
                lastKey = 769;
            }

            // For example, key 769 gives slotBytes 1 and 3.
            slotBytes[0] = lastKey & 255;
            slotBytes[1] = lastKey >> 8;

            ShapeTable st = context.courtSpots;
            Vector3i dest = scratchVectors[0];
            st.getPosition(0, slotBytes[0], dest);
            st.getPosition(0, slotBytes[1], scratchVectors[1]);

            // orderedSlots holds the two teammates of the mover, taken from the higher slot down.
            switch (mover.slot)
            {
                case 0: // '\0'
                    orderedSlots[0] = units[2];
                    orderedSlots[1] = units[1];
                    break;

                case 1: // '\001'
                    orderedSlots[0] = units[2];
                    orderedSlots[1] = units[0];
                    break;

                case 2: // '\002'
                    orderedSlots[0] = units[1];
                    orderedSlots[1] = units[0];
                    break;
            }

            for (int idx = 0; idx < 2; idx++)
            {
                Vector3i toMover = Utility.takeVec3();
                toMover.setDifference(mover.position, orderedSlots[idx].position);
                for (int j = 0; j < 2; j++)
                {
                    Vector3i toDest = Utility.takeVec3();
                    toDest.setDifference(scratchVectors[j], orderedSlots[idx].position);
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
            orderedSlots[chosenIdx].driver.goToSpot(0, slotBytes[1 - bestIndices[chosenIdx]]);
            orderedSlots[otherIdx].driver.goToSpot(0, slotBytes[bestIndices[chosenIdx]]);
            lastTick = 0;
            needsAssign = false;
        }

        // When no new key was assigned, the accumulated tick carries into the next call. Assigning
        // a key resets it to 0.
        if (needsAssign)
        {
            lastTick = tick;
        }
    }

    public final void syncPattern(int turnIdx)
    {
        ShapeTable st = context.courtSpots;
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            units[i].driver.goToSpot(0, st.getAttribute(0, i));
        }
        lastTick = 0;
    }

    public final void computeSlotScores(Ball cm)
    {
        Vector3i dir = new Vector3i();
        boolean flag = false;
        dir.copyFrom(cm.velocity);
        dir.y = 0;
        // Directions are mirrored when the opponent is not primary, so the tests below always
        // treat positive x as forward.
        if (!opponent.primary)
        {
            flag = true;
            dir.x = -dir.x;
            dir.z = -dir.z;
        }
        // A move pointing backward clears every unit's target and leaves the slot scores as zero.
        if (dir.x < 0)
        {
            for (int i = 0; i < UNIT_COUNT; i++)
            {
                units[i].driver.helpTarget = null;
                slotScores[i] = 0;
            }
            return;
        }

        Vector3i dest = null;
        Vector3i toDest = new Vector3i();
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

        toDest.y = 0;
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            int sc = slotScores[i] = 0;
            CourtPlayer slot = opponent.getSlot(i);
            if (flag)
            {
                toDest.x = -slot.position.x;
                toDest.z = -slot.position.z;
            }
            else
            {
                toDest.x = slot.position.x;
                toDest.z = slot.position.z;
            }
            // Opponents behind the midline keep a score of 0.
            if (toDest.x < 0)
            {
                continue;
            }
            int distance = slot.getBasketDistance();
            tmp.copyFrom(slot.getBasketDir());
            if (flag)
            {
                tmp.x = -tmp.x;
                tmp.z = -tmp.z;
            }
            if (499418 - distance > 0)
            {
                int level = slot.profile.tier;
                int val = 655;
                val = Utility.fixedMul(val, level << 16) * 7;
                val += 196608;
                sc += val;
            }
            // The moving vehicle gets a bonus of 5 << 16 plus its freedom << 15, which adds half a
            // point per unit of freedom after the final shift.
            if (cm.active == slot)
            {
                sc += 327680;
                int fr = opponent.getFreedom(i);
                sc += fr << 15;
            }

            // Scores are summed in units of 1 << 16 and reported as whole numbers.
            slotScores[i] = sc >> 16;
        }
    }

    public final void computeFreedom()
    {
        int n, m;
        CourtPlayer v1, v2;
        Vector3i diff = new Vector3i();
        for (n = 0; n < UNIT_COUNT; n++)
        {
            // Freedom starts at 10, loses one for each base candidate and one for each opponent
            // within 219216. It can go negative.
            int num = freedom[n] = 10;
            v1 = getSlot(n);
            freedom[n] = num - baseCosts[n];
            for (m = 0; m < UNIT_COUNT; m++)
            {
                v2 = opponent.getSlot(m);
                diff.setDifference(v1.position, v2.position);
                distances[n][m] = diff.length();
                if (distances[n][m] <= 219216)
                {
                    freedom[n]--;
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
        int[] si = new int[UNIT_COUNT];
        int[] order = new int[UNIT_COUNT];
        int i = 0;
        for (i = 0; i < UNIT_COUNT; i++)
        {
            order[i] = i;
        }

        for (i = 0; i < UNIT_COUNT; i++)
        {
            int r = unitSlots[order[i]].slot;
            si[r] = order[i];
        }

        for (i = 0; i < UNIT_COUNT; i++)
        {
            int idx = si[i];
            units[i].setup(i, unitSlots[idx], side);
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
        Ball tr = units[0].ball;
        if (tr.active != null)
        {
            CourtPlayer t = tr.active;
            if (t.side == side)
            {
                int ti = t.slot;
                order[0] = ti;
                int id = 0;
                for (int i = 1; i < UNIT_COUNT; i++)
                {
                    while (id == ti)
                    {
                        id++;
                    }
                    order[i] = id++;
                }
            }
        }
    }

    /**
     * The fields must be read in exactly the order writeState writes them. The two header ints are
     * read and not checked.
     */
    public final void readState(DataInputStream ds) throws IOException
    {
        int magic = ds.readInt();
        int version = ds.readInt();
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            units[i].readState(ds);
        }
        heat = ds.readInt();
        index = ds.readInt();
        lastTick = ds.readInt();
        side = ds.readInt();
        lastPattern = ds.readInt();
        lastKey = ds.readInt();
        inProgress = ds.readBoolean();
        primary = ds.readBoolean();
        finished = ds.readBoolean();
        locked = ds.readBoolean();
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            order[i] = ds.readInt();
        }
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            int val = ds.readInt();
            // In save slot 0, from round 30 on, the unit data is rebuilt from the saved values
            // before the matching step below.
            if (GameCanvas.getSaveSlot() == 0 && index >= 30)
            {
                cell.ratings[i] = val;
                unitSlots[i] = board.loadRowEntry(val, i);
            }

            // A unit whose saved track id differs is rebuilt from the unitSlots entry with that
            // id. The saved id is expected to match one of the three entries.
            if (units[i].profile.id != val)
            {
                int idx = -1;
                for (int j = 0; j < UNIT_COUNT; j++)
                {
                    if (unitSlots[j].id == val)
                    {
                        idx = j;
                        break;
                    }
                }
                units[i].setup(units[i].slot, unitSlots[idx], side);
            }
        }

        // Positions may have changed, so the freedom values are recomputed on the next read.
        dirty = true;
    }

    /**
     * The header pair is written first, then the units, the scalars, the order and the track ids.
     * This layout must stay in step with readState.
     */
    public final void writeState(DataOutputStream ds) throws IOException
    {
        ds.writeInt(-1430580684);
        ds.writeInt(10);
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            units[i].writeState(ds);
        }
        ds.writeInt(heat);
        ds.writeInt(index);
        ds.writeInt(lastTick);
        ds.writeInt(side);
        ds.writeInt(lastPattern);
        ds.writeInt(lastKey);
        ds.writeBoolean(inProgress);
        ds.writeBoolean(primary);
        ds.writeBoolean(finished);
        ds.writeBoolean(locked);
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            ds.writeInt(order[i]);
        }
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            ds.writeInt(units[i].profile.id);
        }
    }

    public final void resetUnits()
    {
        for (int i = 0; i < UNIT_COUNT; i++)
        {
            units[i].resetState();
        }
        sortUnits();
    }

    public final CourtPlayer getSlot(int index)
    {
        return units[index];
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
            units[i].driver.reactToShot();
        }
    }
}
