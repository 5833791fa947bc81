package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class CardWidget {

    private static int pulsePeriod = 50;

    private static int pulseMax = 4;

    private static int slotCount = 34;

    public GameCanvas resources;

    public GameData session;

    public Font font;

    public Font smallFont;

    public Image icon;

    public Image prevIcon;

    public Image nextIcon;

    public Image upArrow;

    public Image downArrow;

    public Image leftIcon;

    public Image rightIcon;

    public Image badge;

    public Image tickIcon;

    public int hintMode;

    public GameData.CardInfo currentCard;

    public int[] lockedSlots;

    public int originX;

    public int originY;

    public int width;

    public int timeLimit;

    public int firstSlot;

    public int lastSlot;

    public int slotIndex;

    public int disabledSlot;

    public int spinFrames;

    public int centerX;

    public int labelLeft;

    public int labelTop;

    public int rightLabelX;

    public int rightLabelY;

    public int iconX;

    public int iconY;

    public int cardX;

    public int cardY;

    public int bodyX;

    public int bodyY;

    public int rowY1;

    public int rowY2;

    public int hintY;

    public int iconRowX;

    public int iconRowY;

    public int[] slotOrder;

    public boolean faceUp;

    public boolean faceDown;

    public boolean showSide;

    public boolean useShortLabel;

    public boolean hasLocked;

    public boolean highlight;

    public boolean useAltLabels;

    public boolean showTicks;

    public boolean showRow1;

    public boolean showRow2;

    public boolean animating;

    public boolean reverse;

    public boolean showHints;

    public boolean showLabels;

    public boolean wrapSelect;

    public int tickCounter;

    public int pulse;

    public boolean pulseDown;

    public int animStart;

    public int animEnd;

    public int elapsed;

    public int offsetX;

    public int offsetBias;

    public int ticks;

    public int mode;

    private int[] slotTable;

    private boolean allowThird;

    private static int stepSize = 3;

    private static int spacing = 6;

    private static int seedA = 838965;

    private static int seedB = 499384;

    private static int seedC = 7990;

    private static int modeNormal = 0;

    private static int modeFlip = 1;

    private static int modeThird = 2;

    private static int modeLast = 3;

    public CardWidget(GameCanvas resources, GameData session) {
        // -1 marks "no slot range yet". If layout is called with neither isFirst nor isLast,
        // setSlot(-1) is reached and throws on the table lookup.
        this.firstSlot = -1;
        this.lastSlot = -1;
        this.slotIndex = -1;
        this.disabledSlot = -1;
        this.session = session;
        this.resources = resources;
        // Maps slot positions to card ids. Positions 29 to 33 map to themselves, so the extra
        // range used by isLast (30 to 33) keeps its ids. The first 29 positions are a reordering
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
        this.lockedSlots = new int[3];
        this.slotOrder = new int[6];
    }

    public final void layout(int originX, int originY, int width,
            int limit, int hintMode, Font font, Font smallFont,
            boolean isFirst, boolean isLast, boolean showSide,
            boolean showTicks, boolean showRow1, boolean showRow2,
            boolean showHints, boolean showLabels, boolean wrapSelect,
            boolean allowThird) throws IOException {
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        // -1 means "derive the height from the computed rows at the end of layout". Any negative
        // value gets 500 here, but only exactly -1 is recomputed later.
        this.timeLimit = limit > -1 ? limit : 500;
        this.showHints = showHints;
        this.showLabels = showLabels;
        this.wrapSelect = wrapSelect;
        this.allowThird = allowThird;
        this.hintMode = hintMode;
        this.font = font;
        this.smallFont = smallFont;
        if (isFirst) {
            this.firstSlot = 0;
            this.lastSlot = 29;
        }
        if (isLast) {
            // When isLast is the only flag set, the widget is restricted to slots 30 to 33 and
            // enables the highlight badge. When both flags are set, it covers 0 to 33.
            if (!isFirst) {
                this.firstSlot = 30;
                this.highlight = true;
            }
            this.lastSlot = 33;
        }
        // setSlot must run before the widths below are measured, because it is what loads
        // this.icon.
        setSlot(this.firstSlot, false);
        this.showSide = showSide;
        this.faceUp = showSide;
        this.faceDown = showSide;
        this.showTicks = showTicks;
        this.showRow1 = showRow1;
        this.showRow2 = showRow2;

        this.prevIcon = Utility.loadImage(1799, false);
        this.nextIcon = Utility.loadImage(1800, false);
        this.leftIcon = Utility.loadImage(1801, false);
        this.rightIcon = Utility.loadImage(1802, false);
        this.badge = Utility.loadImage(1536, false);
        if (showHints || showLabels) {
            this.upArrow = Utility.loadImage(1797, false);
            this.downArrow = Utility.loadImage(1798, false);
        }
        this.centerX = this.originX + (width >> 1);
        int baseWidth = this.prevIcon.getWidth() + 2 + this.icon.getWidth() + 2 + this.nextIcon.getWidth();
        if (!this.showSide) {
            int tickW = 0;
            if (this.showTicks) {
                this.tickIcon = Utility.loadImage(1803, false);
                tickW = this.tickIcon.getWidth();
            }
            // The label row is the two arrows and the icon with 2-pixel gaps, plus room for up to
            // five tick images, which is the maximum spinFrames value, plus a 2-pixel gap. The row
            // is centered on centerX.
            int labelSpan = baseWidth + tickW * 5 + 2;
            this.labelLeft = this.centerX - (labelSpan >> 1);
            this.labelTop = this.originY + (this.icon.getHeight() >> 1)
                    - (this.prevIcon.getHeight() >> 1);
            this.rightLabelX = this.labelLeft + labelSpan
                    - this.nextIcon.getWidth();
            this.rightLabelY = this.labelTop;
            this.iconX = this.labelLeft + this.prevIcon.getWidth() + 2;
            this.iconY = this.originY;
            if (this.showTicks) {
                this.iconRowX = this.iconX + this.icon.getWidth() + 2;
                this.iconRowY = this.iconY + (this.icon.getHeight() >> 1)
                        - (this.tickIcon.getHeight() >> 1);
            }
        } else {
            int totalW;
            if (this.showTicks) {
                this.tickIcon = Utility.loadImage(1803, false);
            }
            GameData.CardInfo info = session.getCard(16);
            // The short card label is used when the reference card's short text fits in the width.
            // Otherwise the row is sized for ticks or for the full label, but it is not clamped to
            // the width.
            if ((totalW = baseWidth + this.font.textWidth(info.code) + 2) <= this.width) {
                this.useShortLabel = true;
            } else {
                if (this.showTicks) {
                    totalW = baseWidth + this.tickIcon.getWidth() * 5 + 2;
                } else {
                    totalW = baseWidth + this.font.textWidth(info.label) + 2;
                }
                this.useShortLabel = false;
            }
            this.labelLeft = this.centerX - (totalW >> 1);
            this.labelTop = this.originY + (this.icon.getHeight() >> 1)
                    - (this.prevIcon.getHeight() >> 1);
            this.rightLabelX = this.labelLeft + totalW
                    - this.nextIcon.getWidth();
            this.rightLabelY = this.labelTop;
            this.iconX = this.labelLeft + this.prevIcon.getWidth() + 2;
            this.iconY = this.originY;
            this.cardX = this.iconX + this.icon.getWidth() + 2;
            if (this.showTicks) {
                this.cardY = this.iconY;
                this.iconRowX = this.cardX;
                this.iconRowY = this.iconY + this.icon.getHeight() - this.tickIcon.getHeight();
            } else {
                this.cardY = this.iconY + (this.icon.getHeight() >> 1)
                        - (this.font.lineHeight >> 1);
            }
        }
        this.bodyX = this.originX;
        this.bodyY = this.originY;
        this.rowY1 = 0;
        if (showHints || showLabels) {
            // upArrow is only loaded in this same hints-or-labels case, so the two conditions must
            // stay identical or this throws a NullPointerException.
            this.rowY1 += font.lineHeight + this.upArrow.getHeight();
        }
        this.rowY1 += this.iconY + this.icon.getHeight() + 2;
        if (allowThird) {
            this.rowY1 += font.lineHeight;
        }
        this.rowY2 = this.rowY1;
        if (showHints || showLabels) {
            font.textWidth(GameCanvas.getLanguageData(13));
            this.hintY = this.iconY + this.icon.getHeight() + 2 + this.upArrow.getHeight();
        }
        if (this.showRow1) {
            this.rowY2 += this.font.lineHeight;
        }
        if (this.showRow1 || this.showRow2) {
            int hintWidth;
            Text hintText = new Text(new StringBuffer()
                    .append(GameCanvas.getLanguageData(36))
                    .append(" ")
                    .append(GameCanvas.getLanguageData(47))
                    .toString());
            if ((hintWidth = this.font.textWidth(hintText)) > this.width) {
                this.useAltLabels = true;
                Text altText = GameCanvas
                        .getLanguageData(36).append(" ").append(
                        GameCanvas.getLanguageData(41));
                this.font.textWidth(altText);
            }
        }
        // Auto height runs from originY to the bottom of row 2, including one line of height for
        // row 2 only when that row is drawn.
        if (limit == -1) {
            if (this.showRow2) {
                this.timeLimit = this.rowY2 + this.font.lineHeight
                        - this.originY;
            } else {
                this.timeLimit = this.rowY2 - this.originY;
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
                if (this.lockedSlots[k] == this.slotTable[this.slotIndex]) {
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
        } else if (this.slotTable[this.slotIndex] == this.disabledSlot) {
            if (!backward) {
                this.moveNext();
            } else {
                this.movePrev();
            }
        }
        // This runs again after a recursive skip has already loaded the slot it landed on. The
        // outer call then reloads using the final slotIndex, so the effect is the same state
        // loaded twice.
        this.icon = Utility.loadImage(2816 + this.slotTable[this.slotIndex], 
                true);
        this.currentCard = this.session.copyCard(this.slotTable[this.slotIndex]);
        // Ids 30 and above take their three slot values from a row of the session's pattern table,
        // row id minus 30, before the card is applied. This assumes that table has at least
        // lastSlot minus 29 rows.
        if (this.slotTable[this.slotIndex] >= 30) {
            for (int k = 0; k < 3; k++) {
                this.currentCard.ratings[k] = this.session
                        .save.crewRosters
                        [this.slotTable[this.slotIndex] - 30][k];
            }
            this.session.computeRatings(this.currentCard, true);
        }
        int[] values;
        (values = new int[6])[0] = this.currentCard.avgStealing;
        values[1] = this.currentCard.avgBallHandling;
        values[2] = this.currentCard.avgBlocking;
        values[3] = this.currentCard.avgShooting;
        values[4] = this.currentCard.avgDunking;
        values[5] = this.currentCard.avgWeightBias;
        for (int k = 0; k < 6; k++) {
            this.slotOrder[k] = -1;
        }
        // order the value indices from highest to lowest value
        for (int k = 0; k < 6; k++) {
            int value = values[k];
            int rank = 6;
            for (int other = 0; other < 6; other++) {
                if (value >= values[other]) {
                    rank--;
                }
            }
            while (this.slotOrder[rank] != -1) {
                rank++;
            }
            this.slotOrder[rank] = k;
        }
        // Maps level to a tick count between 1 and 5. For example, level 32 gives 1, level 48
        // gives 3, and anything at 64 or above clamps to 5. Levels below 32 also clamp to 1,
        // because integer division truncates toward zero and the result is bounded.
        this.spinFrames = Utility.clamp(1 
                + (this.currentCard.overall - 32) / 8, 1, 5);
    }

    private boolean moveNext() throws IOException {
        if (this.mode == modeNormal) {
            int next;
            // Wraps around within firstSlot to lastSlot. In flip mode, moving toggles the face
            // instead of changing the slot, and in other modes it does nothing.
            if ((next = this.slotIndex + 1) > this.lastSlot) {
                next = this.firstSlot;
            }
            this.setSlot(next, false);
        } else if (this.mode == modeFlip) {
            this.faceDown = !this.faceDown;
            this.faceUp = !this.faceUp;
        }
        return true;
    }

    private boolean movePrev() throws IOException {
        if (this.mode == modeNormal) {
            int prev;
            if ((prev = this.slotIndex - 1) < this.firstSlot) {
                prev = this.lastSlot;
            }
            this.setSlot(prev, true);
        } else if (this.mode == modeFlip) {
            this.faceDown = !this.faceDown;
            this.faceUp = !this.faceUp;
        }
        return true;
    }

    public final void lockSlots(int first, int second, int third) 
            throws IOException {
        this.lockedSlots[0] = first;
        this.lockedSlots[1] = second;
        this.lockedSlots[2] = third;
        this.hasLocked = true;
        // first is used both as a card id in lockedSlots and as a slot position here. These only
        // agree where slotTable maps the position to itself.
        this.setSlot(first, false);
    }

    public final void setDisabledSlot(int slot) throws IOException {
        this.disabledSlot = slot;
        // Skips forward right away if the current card becomes the disabled one.
        if (this.slotTable[this.slotIndex] == this.disabledSlot) {
            this.moveNext();
        }
    }

    public final void showFaceUp() {
        this.faceUp = true;
        this.faceDown = false;
    }

    public final void showFaceDown() {
        this.faceDown = true;
        this.faceUp = false;
    }

    public final void draw(Surface canvas) {
        Rect area = Utility.takeRect(this.originX, this.originY, 
                this.width, this.timeLimit);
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
            canvas.drawImage(this.icon, shift + this.iconX, this.iconY);
            if (this.highlight && this.session.isUnlocked(this.slotIndex)
                    && this.badge != null) {
                canvas.drawImage(this.badge, shift + this.iconX + (this.icon.getWidth() >> 1),
                        this.iconY + (this.icon.getHeight() >> 1));
            }
            // In normal mode the pair of arrows pulses outward by the pulse offset. In the other
            // modes the static prev and next images are drawn.
            Image image = this.mode == modeNormal ? this.leftIcon : this.prevIcon;
            Image image1 = this.mode == modeNormal ? this.rightIcon : this.nextIcon;
            canvas.drawImage(image, shift + (this.labelLeft - (this.mode == modeNormal ? this.pulse : 0)), this.labelTop);
            canvas.drawImage(image1, shift + (this.rightLabelX + (this.mode == modeNormal ? this.pulse : 0)), this.rightLabelY);
            int pad = 0;
            if (this.showLabels || this.showHints) {
                canvas.drawImage(this.upArrow, shift + (this.centerX - this.upArrow.getWidth()),
                        this.hintY - this.upArrow.getHeight() - pad);
                canvas.drawImage(this.downArrow, shift + this.centerX,
                        this.hintY - this.downArrow.getHeight() - pad);
            }
            Font labelFont;
            if (this.showSide) {
                if ((labelFont = this.mode == modeFlip ? this.smallFont : this.font) != null
                        && this.showLabels) {
                    int key = this.faceUp ? 13 : 14;
                    int labelX = shift + (this.centerX - (labelFont.textWidth(GameCanvas
                            .getLanguageData(key)) >> 1));
                    labelFont.draw(canvas, GameCanvas.getLanguageData(key),
                            labelX, this.hintY - pad);
                    if (!this.wrapSelect) {
                        Image image2 = this.mode == modeFlip ? this.leftIcon : this.prevIcon;
                        Image image3 = this.mode == modeFlip ? this.rightIcon : this.nextIcon;
                        canvas.drawImage(image2, labelX - image2.getWidth() - 2
                                - (this.mode == modeFlip ? this.pulse : 0), this.hintY
                                + ((labelFont.lineHeight >> 1) - (image2.getHeight() >> 1)) - pad);
                        canvas.drawImage(image3, labelX
                                + labelFont.textWidth(GameCanvas.getLanguageData(key)) + 2
                                + (this.mode == modeFlip ? this.pulse : 0), this.hintY
                                + ((labelFont.lineHeight >> 1) - (image3.getHeight() >> 1))
                                - pad);
                    }
                }
                if (this.hintMode == 0) {
                    this.smallFont.draw(canvas, GameCanvas
                            .getLanguageData(33), shift + this.bodyX, this.bodyY - pad);
                } else if (this.hintMode == 1) {
                    this.smallFont.draw(canvas, GameCanvas
                            .getLanguageData(34), shift + this.bodyX, this.bodyY - pad);
                }
            }
            Font cardFont;
            if (this.mode == modeNormal) {
                cardFont = this.smallFont;
            } else {
                cardFont = this.font;
            }
            // The card label sits beside the icon only with showSide: without it layout gives that
            // place to the ticks and sets no cardX or cardY.
            if (this.showSide && this.useShortLabel) {
                cardFont.draw(canvas, this.currentCard.code,
                        shift + this.cardX, this.cardY - pad);
            } else if (this.showSide) {
                cardFont.draw(canvas, this.currentCard.label,
                        shift + this.cardX, this.cardY - pad);
            }
            if (this.showHints && (labelFont = this.mode == modeThird ? this.smallFont : this.font) != null) {
                labelFont.draw(canvas, GameCanvas
                        .getLanguageData(112), shift + (this.centerX - (labelFont
                        .textWidth(GameCanvas.getLanguageData(112)) >> 1)),
                        this.hintY + (this.showLabels ? this.font.lineHeight : 0) - pad);
            }
            if (this.allowThird && (labelFont = this.mode == modeLast ? this.smallFont : this.font) != null) {
                labelFont.draw(canvas, GameCanvas
                        .getLanguageData(254), shift + (this.centerX - (labelFont
                        .textWidth(GameCanvas.getLanguageData(254)) >> 1)),
                        this.hintY + labelFont.lineHeight + (this.showLabels 
                        ? this.font.lineHeight : 0) - pad);
            }
            if (this.showRow1 || this.showRow2) {
                Text row1Text = GameCanvas.getLanguageData(35);
                Text row2Text = GameCanvas.getLanguageData(36);
                if (this.showRow1) {
                    this.font.draw(canvas, row1Text, shift + this.originX,
                            this.rowY1 - pad);
                }
                if (this.showRow2) {
                    this.font.draw(canvas, row2Text, shift + this.originX,
                            this.rowY2 - pad);
                }
                Text leftText;
                Text rightText;
                if (!this.useAltLabels) {
                    // slotOrder[0] is the index of the largest card value and slotOrder[5] the
                    // smallest. They are shown as the left and right texts, with the language key
                    // chosen by useAltLabels.
                    leftText = GameCanvas.getLanguageData(43 + this.slotOrder[0]);
                    rightText = GameCanvas.getLanguageData(43 + this.slotOrder[5]);
                } else {
                    leftText = GameCanvas.getLanguageData(37 + this.slotOrder[0]);
                    rightText = GameCanvas.getLanguageData(37 + this.slotOrder[5]);
                }
                int textWidth;
                if (this.showRow1) {
                    textWidth = this.font.textWidth(leftText);
                    this.font.draw(canvas, leftText, shift + (this.originX
                            + this.width - 2) - textWidth, this.rowY1 - pad);
                }
                if (this.showRow2) {
                    textWidth = this.font.textWidth(rightText);
                    this.font.draw(canvas, rightText, shift + (this.originX
                            + this.width - 2) - textWidth, this.rowY2 - pad);
                }
            }
            if (this.showTicks) {
                for (int tick = 0; tick < this.spinFrames; tick++) {
                    canvas.drawImage(this.tickIcon, shift + this.iconRowX
                            + tick * this.tickIcon.getWidth(),
                            this.iconRowY - pad);
                }
            }
        }
        Utility.returnRect(area);
        canvas.restore();
    }

    public final boolean selectPrev() {
        // Reverse cycle: from normal it goes to the last mode that is enabled.
        if (this.mode == modeNormal) {
            if (this.allowThird) {
                this.mode = modeLast;
            } else {
                this.mode = modeThird;
            }
        } else if (this.wrapSelect && this.mode == modeThird) {
            this.mode = modeNormal;
        } else {
            this.mode--;
        }
        return true;
    }

    public final boolean selectNext() {
        // Selection cycles through normal, then flip, then third, and also last when allowThird is
        // set, then wraps back to normal. wrapSelect jumps straight from normal to third.
        if ((this.mode == modeLast && this.allowThird ? 1 : 0) != 1 
                && (this.mode == modeThird && !this.allowThird ? 1 : 0) != 1) {
            if (this.wrapSelect && this.mode == modeNormal) {
                this.mode = modeThird;
            } else {
                this.mode++;
            }
        } else {
            this.mode = modeNormal;
        }
        return true;
    }

    public final void startAnimation(int start, int end, int duration, 
            boolean reverse) {
        this.animStart = start;
        this.animEnd = end;
        this.elapsed = 0;
        this.reverse = reverse;
        this.animating = true;
        this.ticks = 0;
    }

    public final void tick(int delta) {
        this.ticks += delta;
        this.tickCounter += delta;
        // The pulse steps by 1 every pulsePeriod units of elapsed time, bouncing between 0 and
        // pulseMax. Time beyond the period is discarded, not carried over.
        if (this.tickCounter >= pulsePeriod) {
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
            this.tickCounter = 0;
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
