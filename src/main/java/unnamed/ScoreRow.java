/*
 * Lays out and draws one player card: a name row between two arrows, a position row, a height and
 * weight row, then six stat rows that scroll when the height is too small for all of them. init
 * measures the space, loads the arrows and decides whether to scroll, then calls loadEntry, which
 * fetches the entry from gameData and places the name, position and weight text. handleKey moves
 * the first visible stat row, and draw renders everything shifted by a slide offset. setSlide and
 * tick keep the slide state, and init must run before draw or loadEntry because both read font and
 * prevArrow.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ScoreRow {

    public GameCanvas resources;

    public GameData gameData;

    public Font font;

    public Image prevArrow;

    public Image nextArrow;

    public Image upIcon;

    public Image downIcon;

    public GameData.RowEntry entry;

    public int left;

    public int top;

    public int width;

    public int height;

    public int centerX;

    public int prevArrowX;

    public int nextArrowX;

    public int arrowY;

    public int nameX;

    public int rowTop;

    public int positionX;

    public int heightX;

    public int weightX;

    public int statX;

    public int statsY;

    /**
     * Index of the first stat shown, from 0 to 6 minus visibleRows. It only changes when
     * scrollable is set.
     */
    public int firstRow;

    public int visibleRows;

    public boolean showArrows;

    public boolean scrollable;

    public boolean altLabels;

    /**
     * Chosen in loadEntry and read again by draw to rebuild the same label.
     */
    public boolean shortName;

    public int slideDirection;

    public int hiddenX;

    public int offsetX;

    public int slideTime;

    public int elapsed;

    public boolean focused;

    public boolean active;

    private static int stepW = 3;

    private static int limitX = 6;

    private static int seedX = 838965;

    private static int seedY = 499384;

    private static int seedZ = 7990;

    public ScoreRow(GameCanvas resources, GameData gameData) {
        this.gameData = gameData;
        this.resources = resources;
    }

    public final boolean init(int left, int top, int width, 
            int height, int entryIndex, Font font, boolean showArrows)
            throws IOException {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.centerX = this.left + (this.width >> 1);
        this.font = font;
        this.showArrows = showArrows;
        this.prevArrow = Utility.loadImage(1799, true);
        this.nextArrow = Utility.loadImage(1800, true);
        // The full card needs three header lines, six stat lines and 9 pixels of padding. For
        // example, with lineHeight 10 anything under 99 pixels scrolls.
        if (this.font.lineHeight * 9 + 9 > this.height) {
            this.scrollable = true;
            this.firstRow = 0;
            this.upIcon = Utility.loadImage(1797, true);
            this.downIcon = Utility.loadImage(1798, true);
            // Counts the stat rows that fit below the header. With lineHeight 10 and height 80,
            // space goes 49, 59, 69, 79, which gives 4 rows. Because scrolling means height is
            // below nine lines plus 9, the count is at most 5, and it is 0 when even one row does
            // not fit.
            int space = this.font.lineHeight * 4 + 9;
            this.visibleRows = 0;
            for (; space <= this.height; 
                    space += this.font.lineHeight) {
                this.visibleRows++;
            }
        } else {
            // Everything fits, so all six stats are listed and firstRow stays 0.
            this.visibleRows = 6;
        }
        this.statX = this.left;
        // Stat rows start below the three header lines plus the same 9-pixel padding used in the
        // fit test.
        this.statsY = this.top + this.font.lineHeight * 3 + 9;
        this.loadEntry(entryIndex);
        return true;
    }

    public final boolean handleKey(int key) {
        if (this.scrollable) {
            // Key 2 scrolls up and key 3 scrolls down. Other keys, and any key when not
            // scrollable, are ignored, but true is still returned.
            switch (key) {
            case 2:
                if (this.firstRow > 0) {
                    this.firstRow--;
                }
                break;
            case 3:
                // Stops when the last visible row is stat index 5.
                if (this.firstRow < 6 - this.visibleRows) {
                    this.firstRow++;
                }
            }
        }
        return true;
    }

    public final int getHeaderHeight() {
        return this.font.lineHeight * 3;
    }

    public final int getListHeight() {
        return this.font.lineHeight * this.visibleRows;
    }

    public final void loadEntry(int entryIndex) throws IOException {
        this.entry = this.gameData.loadRowEntry(entryIndex, 0);
        Text label = new Text(new StringBuffer()
                .append(this.entry.firstName.toString()).append(" ").append(
                        this.entry.lastName.toString()).toString());
        // If "first last" plus two arrow widths and a 4-pixel gap is wider than the row, the
        // first name shrinks to its initial and a period. The width is then measured again from
        // whichever label was kept.
        if (this.font.textWidth(label) + (
                this.prevArrow.getWidth() << 1) + 4 > this.width) {
            this.shortName = true;
            // Needs a non-empty first name, because charAt(0) throws otherwise.
            char initial = this.entry.firstName.charAt(0);
            label = new Text(new StringBuffer().append(initial)
                    .append(". ").append(
                            this.entry.lastName.toString()).toString());
            this.font.textWidth(label);
            this.prevArrow.getWidth();
        } else {
            this.shortName = false;
        }
        // Both arrows are sized by prevArrow's width. For example, a 60-pixel label with 8-pixel
        // arrows gives textW 80, so with centerX 100 the prev arrow is at 60, the name at 70 and
        // the next arrow at 132.
        int textW = this.font.textWidth(label) + (this.prevArrow.getWidth() << 1)
                + 4;
        this.prevArrowX = this.centerX - (textW >> 1);
        this.nameX = this.prevArrowX + this.prevArrow.getWidth() + 2;
        this.nextArrowX = this.nameX + this.font.textWidth(label)
                + 2;
        this.rowTop = this.top;
        // Centers the arrows vertically within the first text line.
        this.arrowY = this.rowTop 
                + (this.font.lineHeight - this.prevArrow.getHeight() >> 1);
        // The role offsets into consecutive text ids starting at 56, and the label is centered on
        // the row.
        int positionTextId = 56 + this.entry.role;
        Text positionText = new Text(new StringBuffer()
                .append(GameCanvas.getText(positionTextId)).append("")
                .toString());
        this.positionX = this.centerX 
                - (this.font.textWidth(positionText) >> 1);
        // Height text is left-aligned 10 pixels in, while weight text is right-aligned 10 pixels
        // from the right edge.
        this.heightX = this.left + 10;
        Text weightText = new Text(new StringBuffer()
                .append(this.entry.weight).append(" ")
                .append(GameCanvas.getText(61)).toString());
        this.weightX = this.left + this.width 
                - (this.font.textWidth(weightText) + 10);
    }

    public final void draw(Surface canvas) {
        int dx = 0;
        // While focused, the card is drawn at offsetX once the slide has started. Until then it is
        // parked 500 pixels to the left.
        if (this.active && this.focused) {
            if (this.elapsed != 0) {
                dx = this.offsetX;
            } else {
                dx = -500;
            }
        }
        Text nameText;
        if (!this.shortName) {
            nameText = new Text(new StringBuffer()
                    .append(this.entry.firstName).append(" ").append(
                            this.entry.lastName).toString());
        } else {
            nameText = new Text(new StringBuffer().append(this.entry.firstName
                    .charAt(0)).append(". ").append(
                    this.entry.lastName).toString());
        }
        // The name row uses rowTop, and the position and measurement rows follow one lineHeight
        // apart each.
        this.font.draw(canvas, nameText, dx + this.nameX, this.rowTop);
        if (this.showArrows) {
            canvas.drawImage(this.prevArrow, dx + this.prevArrowX, this.arrowY);
            canvas.drawImage(this.nextArrow, dx + this.nextArrowX, this.arrowY);
        }
        int row2Y = this.rowTop + this.font.lineHeight;
        Text positionLabel = GameCanvas
                .getText(56 + this.entry.role);
        this.font.draw(canvas, positionLabel, dx + this.positionX, row2Y);
        int row3Y = row2Y 
                + this.font.lineHeight;
        // height is counted in inches, so 12 of them make one foot. For example, a height of
        // 74 gives 6 ft 2 in.
        int feet = this.entry.height / 12;
        int inches = this.entry.height - feet * 12;
        Text heightText = new Text(new StringBuffer()
                .append(feet).append(" ").append(
                        GameCanvas.getText(60)).append(" ").append(
                inches).append(" ").append(GameCanvas.getText(59))
                .toString());
        this.font.draw(canvas, heightText, dx + this.heightX, row3Y);
        Text weightText = new Text(new StringBuffer().append(
                this.entry.weight).append(" ").append(
                GameCanvas.getText(61)).toString());
        this.font.draw(canvas, weightText, dx + this.weightX, row3Y);
        int drawY = this.statsY;
        // The up icon at the top right appears only while stats above firstRow are hidden.
        if (this.scrollable && this.firstRow > 0) {
            canvas.drawImage(this.upIcon, dx + (this.left + this.width)
                    - (this.upIcon.getWidth() + 2), drawY);
        }
        // Draws visibleRows consecutive stats starting at firstRow and advances drawY one line per
        // row.
        for (int row = 0; row < this.visibleRows; row++) {
            this.drawColumns(canvas, this.firstRow + row, drawY, dx);
            drawY += this.font.lineHeight;
        }
        // The down icon appears while stats below are hidden, and its bottom lines up with the
        // bottom of the last drawn row.
        if (this.scrollable && this.firstRow < 6 - this.visibleRows) {
            canvas.drawImage(this.downIcon, dx + (this.left + this.width)
                    - (this.downIcon.getWidth() + 2)
                    , drawY - this.downIcon.getHeight());
        }
    }

    /**
     * statIndex 0 to 5 picks one field. Any other index leaves value at 0, which is shown as 50.
     */
    private void drawColumns(Surface canvas, int statIndex, int y, 
            int dx) {
        int value = 0;
        switch (statIndex) {
        case 0:
            value = this.entry.stealing;
            break;
        case 1:
            value = this.entry.ballHandling;
            break;
        case 2:
            value = this.entry.blocking;
            break;
        case 3:
            value = this.entry.shooting;
            break;
        case 4:
            value = this.entry.dunking;
            break;
        case 5:
            value = this.entry.weightBias;
        }
        int labelKey;
        // altLabels switches to the text ids starting at 37 instead of 43, with one id per stat
        // index.
        if (!this.altLabels) {
            labelKey = 43 + statIndex;
        } else {
            labelKey = 37 + statIndex;
        }
        Text valueText = new Text(Integer
                .toString(scaleValue(value)));
        this.font.draw(canvas, GameCanvas.getText(labelKey),
                dx + this.statX, y);
        // The value is right-aligned to the row's edge and moved left by the up icon's width
        // whenever the scroll icons were loaded, so it stays clear of them.
        this.font.draw(canvas, valueText, dx + 
                (this.left + this.width - this.font.textWidth(valueText))
                - (this.upIcon != null ? this.upIcon.getWidth() : 0), y);
    }

    // maps a raw stat to the value shown on screen
    private static int scaleValue(int raw) {
        // Halves the raw value and adds 50. For example, raw 40 gives 70, raw 41 also gives 70
        // because the shift rounds down, and raw 0 gives 50.
        return (raw >> 1) + 50;
    }

    public final void setSlide(int direction, int time, 
            boolean focused) {
        this.slideDirection = direction;
        this.slideTime = time;
        // Resetting elapsed makes draw park the card off screen again until tick adds time.
        this.elapsed = 0;
        this.focused = focused;
        // active always mirrors focused, and the slide time only accumulates while both are set.
        this.active = focused;
    }

    public final void tick(int delta) {
        // Only elapsed changes here, and it grows by delta on each tick while the row is both
        // active and focused.
        if (this.active && this.focused) {
            this.elapsed += delta;
        }
    }
}
