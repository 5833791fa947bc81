package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class CardWidget {

    private static int pulsePeriod = 50;

    private static int pulseMax = 4;

    private static int slotCount = 34;

    public GameCanvas resources;

    public GameData gameData;

    public Font font;

    public Font smallFont;

    public Image logo;

    public Image prevArrow;

    public Image nextArrow;

    public Image upArrow;

    public Image downArrow;

    public Image pulseLeftArrow;

    public Image pulseRightArrow;

    public Image badge;

    public Image starIcon;

    public int headingMode;

    public GameData.CardInfo teamInfo;

    public int[] lockedTeamIds;

    public int originX;

    public int originY;

    public int width;

    public int height;

    public int firstSlot;

    public int lastSlot;

    public int slotIndex;

    public int disabledTeamId;

    public int starCount;

    public int centerX;

    public int leftArrowX;

    public int leftArrowY;

    public int rightArrowX;

    public int rightArrowY;

    public int logoX;

    public int logoY;

    public int nameX;

    public int nameY;

    public int headingX;

    public int headingY;

    public int bestY;

    public int worstY;

    public int optionsY;

    public int starsX;

    public int starsY;

    public int[] statOrder;

    public boolean homeColours;

    public boolean awayColours;

    public boolean showSide;

    public boolean useShortLabel;

    public boolean hasLocked;

    public boolean highlight;

    public boolean shortStatNames;

    public boolean showStars;

    public boolean showBest;

    public boolean showWorst;

    public boolean animating;

    public boolean reverse;

    public boolean showRoster;

    public boolean showColours;

    public boolean coloursFixed;

    public int pulseTime;

    public int pulse;

    public boolean pulseDown;

    public int slideDirection;

    public int slideTime;

    public int elapsed;

    public int offsetX;

    public int offsetBias;

    public int ticks;

    public int mode;

    private int[] slotTable;

    private boolean showChallenge;

    private static int stepSize = 3;

    private static int spacing = 6;

    private static int seedA = 838965;

    private static int seedB = 499384;

    private static int seedC = 7990;

    private static int modeTeam = 0;

    private static int modeColours = 1;

    private static int modeRoster = 2;

    private static int modeChallenge = 3;

    public CardWidget(GameCanvas resources, GameData gameData) {
        // -1 marks "no slot range yet". If layout is called with neither withLeague nor withCrews,
        // setSlot(-1) is reached and throws on the table lookup.
        this.firstSlot = -1;
        this.lastSlot = -1;
        this.slotIndex = -1;
        this.disabledTeamId = -1;
        this.gameData = gameData;
        this.resources = resources;
        // Maps slot positions to team ids. Positions 29 to 33 map to themselves, so the crews'
        // range used by withCrews (30 to 33) keeps its ids. The first 29 positions are a reordering
        // of ids 0 to 28.
        this.slotTable = new int[slotCount];
        this.slotTable[0] = 21;
        this.slotTable[1] = 2;
        this.slotTable[2] = 15;
        this.slotTable[3] = 3;
        this.slotTable[4] = 4;
        this.slotTable[5] = 1;
        this.slotTable[6] = 11;
        this.slotTable[7] = 13;
        this.slotTable[8] = 0;
        this.slotTable[9] = 14;
        this.slotTable[10] = 18;
        this.slotTable[11] = 28;
        this.slotTable[12] = 24;
        this.slotTable[13] = 19;
        this.slotTable[14] = 12;
        this.slotTable[15] = 20;
        this.slotTable[16] = 5;
        this.slotTable[17] = 17;
        this.slotTable[18] = 6;
        this.slotTable[19] = 10;
        this.slotTable[20] = 7;
        this.slotTable[21] = 27;
        this.slotTable[22] = 9;
        this.slotTable[23] = 25;
        this.slotTable[24] = 22;
        this.slotTable[25] = 26;
        this.slotTable[26] = 16;
        this.slotTable[27] = 23;
        this.slotTable[28] = 8;
        this.slotTable[29] = 29;
        this.slotTable[30] = 30;
        this.slotTable[31] = 31;
        this.slotTable[32] = 32;
        this.slotTable[33] = 33;
        this.lockedTeamIds = new int[3];
        this.statOrder = new int[6];
    }

    public final void layout(int originX, int originY, int width,
            int height, int headingMode, Font font, Font smallFont,
            boolean withLeague, boolean withCrews, boolean showSide,
            boolean showStars, boolean showBest, boolean showWorst,
            boolean showRoster, boolean showColours, boolean coloursFixed,
            boolean showChallenge) throws IOException {
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        // -1 means "derive the height from the computed rows at the end of layout". Any negative
        // value gets 500 here, but only exactly -1 is recomputed later.
        this.height = height > -1 ? height : 500;
        this.showRoster = showRoster;
        this.showColours = showColours;
        this.coloursFixed = coloursFixed;
        this.showChallenge = showChallenge;
        this.headingMode = headingMode;
        this.font = font;
        this.smallFont = smallFont;
        if (withLeague) {
            this.firstSlot = 0;
            this.lastSlot = 29;
        }
        if (withCrews) {
            // When withCrews is the only flag set, the widget is restricted to slots 30 to 33 and
            // enables the highlight badge. When both flags are set, it covers 0 to 33.
            if (!withLeague) {
                this.firstSlot = 30;
                this.highlight = true;
            }
            this.lastSlot = 33;
        }
        // setSlot must run before the widths below are measured, because it is what loads
        // this.logo.
        setSlot(this.firstSlot, false);
        this.showSide = showSide;
        this.homeColours = showSide;
        this.awayColours = showSide;
        this.showStars = showStars;
        this.showBest = showBest;
        this.showWorst = showWorst;

        this.prevArrow = Utility.loadImage(1799, false);
        this.nextArrow = Utility.loadImage(1800, false);
        this.pulseLeftArrow = Utility.loadImage(1801, false);
        this.pulseRightArrow = Utility.loadImage(1802, false);
        this.badge = Utility.loadImage(1536, false);
        if (showRoster || showColours) {
            this.upArrow = Utility.loadImage(1797, false);
            this.downArrow = Utility.loadImage(1798, false);
        }
        this.centerX = this.originX + (width >> 1);
        int baseWidth = this.prevArrow.getWidth() + 2 + this.logo.getWidth() + 2 + this.nextArrow.getWidth();
        if (!this.showSide) {
            int starWidth = 0;
            if (this.showStars) {
                this.starIcon = Utility.loadImage(1803, false);
                starWidth = this.starIcon.getWidth();
            }
            // The team row is the two arrows and the logo with 2-pixel gaps, plus room for up to
            // five star images, which is the maximum starCount value, plus a 2-pixel gap. The row
            // is centered on centerX.
            int labelSpan = baseWidth + starWidth * 5 + 2;
            this.leftArrowX = this.centerX - (labelSpan >> 1);
            this.leftArrowY = this.originY + (this.logo.getHeight() >> 1)
                    - (this.prevArrow.getHeight() >> 1);
            this.rightArrowX = this.leftArrowX + labelSpan
                    - this.nextArrow.getWidth();
            this.rightArrowY = this.leftArrowY;
            this.logoX = this.leftArrowX + this.prevArrow.getWidth() + 2;
            this.logoY = this.originY;
            if (this.showStars) {
                this.starsX = this.logoX + this.logo.getWidth() + 2;
                this.starsY = this.logoY + (this.logo.getHeight() >> 1)
                        - (this.starIcon.getHeight() >> 1);
            }
        } else {
            int totalW;
            if (this.showStars) {
                this.starIcon = Utility.loadImage(1803, false);
            }
            GameData.CardInfo info = gameData.getCard(16);
            // The short team code is used when the code of team 16 fits in the width. Otherwise
            // the row is sized for stars or for the full team name, but it is not clamped to
            // the width.
            if ((totalW = baseWidth + this.font.textWidth(info.code) + 2) <= this.width) {
                this.useShortLabel = true;
            } else {
                if (this.showStars) {
                    totalW = baseWidth + this.starIcon.getWidth() * 5 + 2;
                } else {
                    totalW = baseWidth + this.font.textWidth(info.label) + 2;
                }
                this.useShortLabel = false;
            }
            this.leftArrowX = this.centerX - (totalW >> 1);
            this.leftArrowY = this.originY + (this.logo.getHeight() >> 1)
                    - (this.prevArrow.getHeight() >> 1);
            this.rightArrowX = this.leftArrowX + totalW
                    - this.nextArrow.getWidth();
            this.rightArrowY = this.leftArrowY;
            this.logoX = this.leftArrowX + this.prevArrow.getWidth() + 2;
            this.logoY = this.originY;
            this.nameX = this.logoX + this.logo.getWidth() + 2;
            if (this.showStars) {
                this.nameY = this.logoY;
                this.starsX = this.nameX;
                this.starsY = this.logoY + this.logo.getHeight() - this.starIcon.getHeight();
            } else {
                this.nameY = this.logoY + (this.logo.getHeight() >> 1)
                        - (this.font.lineHeight >> 1);
            }
        }
        this.headingX = this.originX;
        this.headingY = this.originY;
        this.bestY = 0;
        if (showRoster || showColours) {
            // upArrow is only loaded in this same roster-or-colours case, so the two conditions
            // must stay identical or this throws a NullPointerException.
            this.bestY += font.lineHeight + this.upArrow.getHeight();
        }
        this.bestY += this.logoY + this.logo.getHeight() + 2;
        if (showChallenge) {
            this.bestY += font.lineHeight;
        }
        this.worstY = this.bestY;
        if (showRoster || showColours) {
            font.textWidth(GameCanvas.getText(13));
            this.optionsY = this.logoY + this.logo.getHeight() + 2 + this.upArrow.getHeight();
        }
        if (this.showBest) {
            this.worstY += this.font.lineHeight;
        }
        if (this.showBest || this.showWorst) {
            Text longestRow = new Text(new StringBuffer()
                    .append(GameCanvas.getText(36))
                    .append(" ")
                    .append(GameCanvas.getText(47))
                    .toString());
            if (this.font.textWidth(longestRow) > this.width) {
                this.shortStatNames = true;
                this.font.textWidth(GameCanvas
                        .getText(36).append(" ").append(
                        GameCanvas.getText(41)));
            }
        }
        // Auto height runs from originY down to the worst row, adding one line of height for
        // that row only when it is drawn.
        if (height == -1) {
            if (this.showWorst) {
                this.height = this.worstY + this.font.lineHeight
                        - this.originY;
            } else {
                this.height = this.worstY - this.originY;
            }
        }
        // reverse is only set by startAnimation, so calling startAnimation before layout starts
        // the widget one full width to the left.
        if (this.reverse) {
            this.offsetX = 0 - this.width;
            this.animating = true;
        }
    }

    public final boolean handleKey(int key) throws IOException {
        switch (key) {
        case 2:
            this.selectPrev();
            break;
        case 5:
            this.moveNext();
            break;
        case 4:
            this.movePrev();
            break;
        case 3:
            this.selectNext();
            break;
        default:
            break;
        }
        return true;
    }

    public final int getSlotId() {
        // Indexes slotTable with slotIndex, which stays -1 until layout or setSlot assigns a slot,
        // so calling this before that throws ArrayIndexOutOfBoundsException.
        return this.slotTable[this.slotIndex];
    }

    public final void setSlot(int slot, boolean backward) 
            throws IOException {
        boolean advance = true;
        this.slotIndex = slot;
        // With locked slots, only the three locked ids are accepted. Any other id advances in the
        // travel direction, and that call recurses back into setSlot until a locked id is reached.
        // If none of the locked ids is reachable between firstSlot and lastSlot, the recursion
        // never ends.
        if (this.hasLocked) {
            for (int k = 0; k < 3; k++) {
                if (this.lockedTeamIds[k] == this.slotTable[this.slotIndex]) {
                    advance = false;
                    break;
                }
            }
            if (advance) {
                if (!backward) {
                    this.moveNext();
                } else {
                    this.movePrev();
                }
            }
        } else if (this.slotTable[this.slotIndex] == this.disabledTeamId) {
            if (!backward) {
                this.moveNext();
            } else {
                this.movePrev();
            }
        }
        // This runs again after a recursive skip has already loaded the slot it landed on. The
        // outer call then reloads using the final slotIndex, so the effect is the same state
        // loaded twice.
        this.logo = Utility.loadImage(2816 + this.slotTable[this.slotIndex], 
                true);
        this.teamInfo = this.gameData.copyCard(this.slotTable[this.slotIndex]);
        // Ids 30 and above are crews: their three players come from save.crewRosters, row id
        // minus 30, before the ratings are computed. This assumes that table has at least
        // lastSlot minus 29 rows.
        if (this.slotTable[this.slotIndex] >= 30) {
            for (int k = 0; k < 3; k++) {
                this.teamInfo.roster[k] = this.gameData
                        .save.crewRosters
                        [this.slotTable[this.slotIndex] - 30][k];
            }
            this.gameData.computeRatings(this.teamInfo, true);
        }
        int[] stats = new int[6];
        stats[0] = this.teamInfo.avgStealing;
        stats[1] = this.teamInfo.avgBallHandling;
        stats[2] = this.teamInfo.avgBlocking;
        stats[3] = this.teamInfo.avgShooting;
        stats[4] = this.teamInfo.avgDunking;
        stats[5] = this.teamInfo.avgWeightBias;
        for (int k = 0; k < 6; k++) {
            this.statOrder[k] = -1;
        }
        // order the stat indices from highest to lowest value
        for (int k = 0; k < 6; k++) {
            int value = stats[k];
            int rank = 6;
            for (int other = 0; other < 6; other++) {
                if (value >= stats[other]) {
                    rank--;
                }
            }
            while (this.statOrder[rank] != -1) {
                rank++;
            }
            this.statOrder[rank] = k;
        }
        // Maps overall to a star count between 1 and 5. For example, overall 32 gives 1, 48
        // gives 3, and anything at 64 or above clamps to 5. Values below 32 also clamp to 1,
        // because integer division truncates toward zero and the result is bounded.
        this.starCount = Utility.clamp(1 
                + (this.teamInfo.overall - 32) / 8, 1, 5);
    }

    private boolean moveNext() throws IOException {
        if (this.mode == modeTeam) {
            int next;
            // Wraps around within firstSlot to lastSlot. On the colours row, moving toggles home
            // and away colours instead of changing the team, and on other rows it does nothing.
            if ((next = this.slotIndex + 1) > this.lastSlot) {
                next = this.firstSlot;
            }
            this.setSlot(next, false);
        } else if (this.mode == modeColours) {
            this.awayColours = !this.awayColours;
            this.homeColours = !this.homeColours;
        }
        return true;
    }

    private boolean movePrev() throws IOException {
        if (this.mode == modeTeam) {
            int prev;
            if ((prev = this.slotIndex - 1) < this.firstSlot) {
                prev = this.lastSlot;
            }
            this.setSlot(prev, true);
        } else if (this.mode == modeColours) {
            this.awayColours = !this.awayColours;
            this.homeColours = !this.homeColours;
        }
        return true;
    }

    public final void lockSlots(int first, int second, int third) 
            throws IOException {
        this.lockedTeamIds[0] = first;
        this.lockedTeamIds[1] = second;
        this.lockedTeamIds[2] = third;
        this.hasLocked = true;
        // first is used both as a team id in lockedTeamIds and as a slot position here. These only
        // agree where slotTable maps the position to itself.
        this.setSlot(first, false);
    }

    public final void setDisabledTeam(int teamId) throws IOException {
        this.disabledTeamId = teamId;
        // Skips forward right away if the current team becomes the disabled one.
        if (this.slotTable[this.slotIndex] == this.disabledTeamId) {
            this.moveNext();
        }
    }

    public final void showHomeColours() {
        this.homeColours = true;
        this.awayColours = false;
    }

    public final void showAwayColours() {
        this.awayColours = true;
        this.homeColours = false;
    }

    public final void draw(Surface canvas) {
        Rect area = Utility.takeRect(this.originX, this.originY, 
                this.width, this.height);
        int shift;
        if (this.animating) {
            area.x -= this.originX;
            // The visibility test area is widened by originX on both sides so that shifted content
            // still counts as visible.
            area.width += this.originX << 1;
            // keep the widget off screen until the animation has started
            if ((shift = this.offsetBias) == 0 && this.elapsed == 0) {
                shift = -500;
            }
        } else {
            shift = 0;
        }
        canvas.save();
        if (canvas.clip(area)) {
            canvas.drawImage(this.logo, shift + this.logoX, this.logoY);
            if (this.highlight && this.gameData.isUnlocked(this.slotIndex)
                    && this.badge != null) {
                canvas.drawImage(this.badge, shift + this.logoX + (this.logo.getWidth() >> 1),
                        this.logoY + (this.logo.getHeight() >> 1));
            }
            // On the team row the pair of arrows pulses outward by the pulse offset. On the other
            // rows the static prev and next images are drawn.
            Image leftArrow = this.mode == modeTeam ? this.pulseLeftArrow : this.prevArrow;
            Image rightArrow = this.mode == modeTeam ? this.pulseRightArrow : this.nextArrow;
            canvas.drawImage(leftArrow, shift + (this.leftArrowX - (this.mode == modeTeam ? this.pulse : 0)), this.leftArrowY);
            canvas.drawImage(rightArrow, shift + (this.rightArrowX + (this.mode == modeTeam ? this.pulse : 0)), this.rightArrowY);
            if (this.showColours || this.showRoster) {
                canvas.drawImage(this.upArrow, shift + (this.centerX - this.upArrow.getWidth()),
                        this.optionsY - this.upArrow.getHeight());
                canvas.drawImage(this.downArrow, shift + this.centerX,
                        this.optionsY - this.downArrow.getHeight());
            }
            Font labelFont;
            if (this.showSide) {
                if ((labelFont = this.mode == modeColours ? this.smallFont : this.font) != null
                        && this.showColours) {
                    int coloursTextId = this.homeColours ? 13 : 14;
                    int labelX = shift + (this.centerX - (labelFont.textWidth(GameCanvas
                            .getText(coloursTextId)) >> 1));
                    labelFont.draw(canvas, GameCanvas.getText(coloursTextId),
                            labelX, this.optionsY);
                    if (!this.coloursFixed) {
                        Image coloursLeftArrow = this.mode == modeColours ? this.pulseLeftArrow : this.prevArrow;
                        Image coloursRightArrow = this.mode == modeColours ? this.pulseRightArrow : this.nextArrow;
                        canvas.drawImage(coloursLeftArrow, labelX - coloursLeftArrow.getWidth() - 2
                                - (this.mode == modeColours ? this.pulse : 0), this.optionsY
                                + ((labelFont.lineHeight >> 1) - (coloursLeftArrow.getHeight() >> 1)));
                        canvas.drawImage(coloursRightArrow, labelX
                                + labelFont.textWidth(GameCanvas.getText(coloursTextId)) + 2
                                + (this.mode == modeColours ? this.pulse : 0), this.optionsY
                                + ((labelFont.lineHeight >> 1) - (coloursRightArrow.getHeight() >> 1)));
                    }
                }
                if (this.headingMode == 0) {
                    this.smallFont.draw(canvas, GameCanvas
                            .getText(33), shift + this.headingX, this.headingY);
                } else if (this.headingMode == 1) {
                    this.smallFont.draw(canvas, GameCanvas
                            .getText(34), shift + this.headingX, this.headingY);
                }
            }
            Font nameFont;
            if (this.mode == modeTeam) {
                nameFont = this.smallFont;
            } else {
                nameFont = this.font;
            }
            // The team name sits beside the logo only with showSide: without it layout gives that
            // place to the stars and sets no nameX or nameY.
            if (this.showSide && this.useShortLabel) {
                nameFont.draw(canvas, this.teamInfo.code,
                        shift + this.nameX, this.nameY);
            } else if (this.showSide) {
                nameFont.draw(canvas, this.teamInfo.label,
                        shift + this.nameX, this.nameY);
            }
            if (this.showRoster && (labelFont = this.mode == modeRoster ? this.smallFont : this.font) != null) {
                labelFont.draw(canvas, GameCanvas
                        .getText(112), shift + (this.centerX - (labelFont
                        .textWidth(GameCanvas.getText(112)) >> 1)),
                        this.optionsY + (this.showColours ? this.font.lineHeight : 0));
            }
            if (this.showChallenge && (labelFont = this.mode == modeChallenge ? this.smallFont : this.font) != null) {
                labelFont.draw(canvas, GameCanvas
                        .getText(254), shift + (this.centerX - (labelFont
                        .textWidth(GameCanvas.getText(254)) >> 1)),
                        this.optionsY + labelFont.lineHeight + (this.showColours 
                        ? this.font.lineHeight : 0));
            }
            if (this.showBest || this.showWorst) {
                Text bestLabel = GameCanvas.getText(35);
                Text worstLabel = GameCanvas.getText(36);
                if (this.showBest) {
                    this.font.draw(canvas, bestLabel, shift + this.originX,
                            this.bestY);
                }
                if (this.showWorst) {
                    this.font.draw(canvas, worstLabel, shift + this.originX,
                            this.worstY);
                }
                Text bestStat;
                Text worstStat;
                if (!this.shortStatNames) {
                    // statOrder[0] is the index of the highest team stat and statOrder[5] the
                    // lowest. They are shown as bestStat and worstStat, with the text ids
                    // chosen by shortStatNames.
                    bestStat = GameCanvas.getText(43 + this.statOrder[0]);
                    worstStat = GameCanvas.getText(43 + this.statOrder[5]);
                } else {
                    bestStat = GameCanvas.getText(37 + this.statOrder[0]);
                    worstStat = GameCanvas.getText(37 + this.statOrder[5]);
                }
                if (this.showBest) {
                    this.font.draw(canvas, bestStat, shift + (this.originX
                            + this.width - 2) - this.font.textWidth(bestStat), this.bestY);
                }
                if (this.showWorst) {
                    this.font.draw(canvas, worstStat, shift + (this.originX
                            + this.width - 2) - this.font.textWidth(worstStat), this.worstY);
                }
            }
            if (this.showStars) {
                for (int star = 0; star < this.starCount; star++) {
                    canvas.drawImage(this.starIcon, shift + this.starsX
                            + star * this.starIcon.getWidth(),
                            this.starsY);
                }
            }
        }
        Utility.returnRect(area);
        canvas.restore();
    }

    public final boolean selectPrev() {
        // Reverse cycle: from the team row it goes to the last row that is enabled.
        if (this.mode == modeTeam) {
            if (this.showChallenge) {
                this.mode = modeChallenge;
            } else {
                this.mode = modeRoster;
            }
        } else if (this.coloursFixed && this.mode == modeRoster) {
            this.mode = modeTeam;
        } else {
            this.mode--;
        }
        return true;
    }

    public final boolean selectNext() {
        // Selection cycles through team, then colours, then roster, and also challenge when
        // showChallenge is set, then wraps back to team. coloursFixed jumps from team to roster.
        if (!(this.mode == modeChallenge && this.showChallenge) 
                && !(this.mode == modeRoster && !this.showChallenge)) {
            if (this.coloursFixed && this.mode == modeTeam) {
                this.mode = modeRoster;
            } else {
                this.mode++;
            }
        } else {
            this.mode = modeTeam;
        }
        return true;
    }

    public final void startAnimation(int direction, int end, int duration, 
            boolean reverse) {
        this.slideDirection = direction;
        this.slideTime = end;
        this.elapsed = 0;
        this.reverse = reverse;
        this.animating = true;
        this.ticks = 0;
    }

    public final void tick(int delta) {
        this.ticks += delta;
        this.pulseTime += delta;
        // The pulse steps by 1 every pulsePeriod units of elapsed time, bouncing between 0 and
        // pulseMax. Time beyond the period is discarded, not carried over.
        if (this.pulseTime >= pulsePeriod) {
            if (!this.pulseDown) {
                this.pulse++;
            } else {
                this.pulse--;
            }
            if (this.pulse >= pulseMax) {
                this.pulseDown = true;
                this.pulse = pulseMax;
            } else if (this.pulse <= 0) {
                this.pulseDown = false;
                this.pulse = 0;
            }
            this.pulseTime = 0;
        }
        if (this.animating && this.reverse) {
            this.elapsed += delta;
        }
    }

    public final void selectSlot(int slot) throws IOException {
        // The upper bound is 30, or 34 (slotCount) when highlight is set, and it is exclusive.
        // setSlot then always skips backward if that id is locked out or disabled.
        if (slot >= 0 && slot < 30 + (this.highlight ? 4 : 0)) {
            this.slotIndex = slot;
            this.setSlot(slot, true);
        }
    }
}
