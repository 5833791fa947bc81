package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ItemSelector {
    private static int PADDING      = 10;
    private static int GAP      = 3;

    private static int MAX_ROWS          = 6;
    private static int HEADER_HEIGHT   = 5;
 
    private static int ICON_INSET = 3;

    // Header area, copied from the rect passed to load()
    public Rect headerRect = new Rect();

    // Center panel geometry (shared)
    public Rect        contentRect    = new Rect();
    public int         visibleCount   = 0;
    public int         scrollOffset   = 0;

    public int cursorRow = 0;
    private Rect       summaryBox     = new Rect();
    private Rect       hintBox        =new Rect();

    public Text        titleText;       // composed title line
    public Text        bodyText;        // composed line for the crew player

    public GameCanvas gameCanvas;
    public GameData   gameData;
    public GameData.SaveData    save;     // slots: the three crew players
    public int         selectedIndex; // 0..2 which crew slot is chosen
    public int         newPlayerRow;

    public GameData.RowEntry  newPlayer; // player shown in the header
    public GameData.RowEntry       crewPlayer;   // player in the chosen slot
    public Font        font;
    public Image 			iconLeft;
    public Image 			iconRight;
    public Image 		    upArrow;
    public Image 		    downArrow;
  
 
 
    public boolean     compact        = false;
    public boolean shortPositionLabel = false; // label base: false -> 56, true -> 257
       
    
    
    private static int ROW_STEP = 3;
	private static int ROW_LIMIT = 6;
    private static int KEY_MASK_A = 838965;  
    private static int KEY_MASK_B = 499384; 
    private static int KEY_MASK_C = 7990;  

    
    public ItemSelector(GameCanvas gameCanvas, GameData gameData) {
        this.gameCanvas = gameCanvas;
        this.gameData = gameData;
        shortPositionLabel = false;
    }

    // Build labels and caches
    public final void load(GameData.RowEntry newPlayer,
                             int newPlayerRow,
                             GameData.SaveData save,
                             Font font,
                             Image iconLeft,
                             Image iconRight,
                             Image arrowUp,
                             Image arrowDown,
                             Rect headerRect) throws IOException {
        this.newPlayer  = newPlayer;
        this.save   = save;
        this.newPlayerRow = newPlayerRow;

        setHeaderRect(headerRect);

        this.font = font;
        this.iconLeft = iconLeft;
        this.iconRight = iconRight;
        this.upArrow = arrowUp;
        this.downArrow = arrowDown;

        // Build title, shorten it when it does not fit
        this.shortPositionLabel = false;
        // selectedIndex is not reset by load, so the previous choice carries over. save.slots
        // needs at least three entries.
        this.titleText = new Text(newPlayer.firstName + " " + newPlayer.lastName);
        // The title must leave room for the right-aligned position, plus PADDING and PADDING >> 2
        // of gap. An exact fit also takes the short form.
        if (PADDING + font.textWidth(this.titleText) >= GameCanvas.screenWidth - font.textWidth(GameCanvas.getText(56 + newPlayer.role)) - PADDING - (PADDING >> 2)) {
            // Short variant: first letter only
            this.titleText = new Text(newPlayer.firstName.slice(0,1).toString() + ". " + newPlayer.lastName);
        }

        // Get the crew player in the chosen slot
        this.crewPlayer = gameData.loadRowEntry(save.slots[selectedIndex], 0);

        // Compact mode leaves contentRect, visibleCount, scrollOffset and cursorRow as they were.
        if (!compact) {
            // Full layout
            this.bodyText = new Text(crewPlayer.firstName + " " + crewPlayer.lastName);
            
            // Bottom edge is fixed at screenHeight - 35, because y subtracts 20 but the height
            // does not. With font height 10 and screenHeight 320: y = 70, height = 215, bottom =
            // 285.
            contentRect.setBounds(0, 70 + (font.height << 1) - 20, 200, GameCanvas.screenHeight - 15 - (70 + (font.height << 1)));
            // Must run after setHeaderRect(), or the copy would overwrite this height with the
            // caller's.
            this.headerRect.height = contentRect.height;

            // Same fit test as the title, but against the panel width and without the extra
            // quarter-padding gap.
            if (PADDING + font.textWidth(bodyText) >= contentRect.width - font.textWidth(GameCanvas.getText(56 + crewPlayer.role)) - PADDING) {
                // Short variant: first letter only
                this.bodyText = new Text(crewPlayer.firstName.slice(0,1).toString() + ". " + crewPlayer.lastName);
            }

            // Rows fit below the body line and header strip. Font height 10, panel height 215:
            // (215 - 18) / 10 = 19, clamped to 6.
            this.visibleCount = (contentRect.height - (this.font.height + GAP + HEADER_HEIGHT)) / this.font.height;
            if (visibleCount > MAX_ROWS) {
                visibleCount = MAX_ROWS; // hard clamp
            }

            this.scrollOffset = 0;
            // With 6 visible rows the cursor sits on screen row 3.
            this.cursorRow = (visibleCount >> 1); // vertically center the cursor
        } else {
            // Compact layout
            this.bodyText = new Text(crewPlayer.firstName.slice(0, 1) + ". " + crewPlayer.lastName);
        }
    }

    // Render header, panels and visible rows
    public final void paint(Surface canvas) {
        // Draw summary header box and side box
        summaryBox.setBounds(headerRect.x, headerRect.y, headerRect.width, contentRect.y - headerRect.y - 2);
        canvas.fillRect(summaryBox, -4223691);
        // Starts 2 px right of the panel and stretches to the screen edge, 2 px taller than the
        // panel.
        hintBox.setBounds(contentRect.x + contentRect.width + 2, summaryBox.y + summaryBox.height	, GameCanvas.screenWidth - (contentRect.x + contentRect.width + 2), contentRect.height + 2);
        canvas.fillRect(hintBox, -4223691);

        // Draw content panel
        canvas.fillRect(contentRect, -7064020);

        // Header text (left = title, right = position of the new player)
        int midY = (contentRect.y - headerRect.y) >> 1;
        font.draw(canvas, titleText, PADDING, headerRect.y + (midY - (font.height >> 1)));
        font.draw(canvas, GameCanvas.getText(56 + newPlayer.role), GameCanvas.screenWidth - font.textWidth(GameCanvas.getText(56 + newPlayer.role)) - PADDING, headerRect.y + (midY - (font.height >> 1)));

        // Body line at the top of the content panel
        font.draw(canvas, bodyText, PADDING, contentRect.y + GAP);

        // Right-aligned position of the crew player
        int positionTextBase = this.shortPositionLabel ? 257 : 56;
        font.draw(canvas, GameCanvas.getText(positionTextBase + crewPlayer.role), contentRect.width - PADDING - font.textWidth(GameCanvas.getText(positionTextBase + crewPlayer.role)), contentRect.y + GAP);

        // Scroll arrows (when the list continues)
        if (scrollOffset > 0) {
            canvas.drawImage(upArrow, contentRect.x + (contentRect.width >> 1) + 2, contentRect.y + font.height + GAP + HEADER_HEIGHT - upArrow.getHeight());
        }
        // Mirrors the scrollDown() bound, so the down arrow shows exactly when scrolling down is
        // possible.
        if (scrollOffset + visibleCount < MAX_ROWS) {
            canvas.drawImage(downArrow, contentRect.x + (contentRect.width >> 1) + 2, contentRect.y + contentRect.height - downArrow.getHeight() - 1);
        }

        // Visible rows
        for (int i = 0; i < visibleCount; i++) {
            // Row indexes run 0..MAX_ROWS-1, matching the six cases in paintRow.
            paintRow(canvas, scrollOffset + i, i, i == cursorRow);
        }
    }

    // Draw one row: cursor icons (optional), stat name, crew value, new value
    private void paintRow(Surface canvas, int rowIndex, int screenRow, boolean isCursor) {
        // Any rowIndex outside 0..5 draws nothing.
        switch (rowIndex) {
            case 0:
                paintRowContent(canvas, 45, crewPlayer.blocking, newPlayer.blocking, screenRow, isCursor);
                break;
            case 1:
                paintRowContent(canvas, 43, crewPlayer.stealing, newPlayer.stealing, screenRow, isCursor);
                break;
            case 2:
                paintRowContent(canvas, 48, crewPlayer.weightBias, newPlayer.weightBias, screenRow, isCursor);
                break;
            case 3:
                paintRowContent(canvas, 47, crewPlayer.dunking, newPlayer.dunking, screenRow, isCursor);
                break;
            case 4:
                paintRowContent(canvas, 46, crewPlayer.shooting, newPlayer.shooting, screenRow, isCursor);
                break;
            case 5:
                paintRowContent(canvas, 44, crewPlayer.ballHandling, newPlayer.ballHandling, screenRow, isCursor);
                break;
        }
    }

    // Row painter
    private void paintRowContent(Surface canvas, int labelIndex, int crewValue, int newValue, int screenRow, boolean isCursor) {
        // Selection icons
        if (isCursor) {
            if (iconLeft != null) {
                // Row y skips the body line, GAP and HEADER_HEIGHT, then steps one font height per
                // screen row.
                canvas.drawImage(iconLeft,
                    contentRect.x + ICON_INSET,
                    contentRect.y + font.height + GAP + HEADER_HEIGHT + font.height * screenRow);
            }
            if (iconRight != null) {
                canvas.drawImage(iconRight,
                    contentRect.width - iconRight.getWidth(),
                    contentRect.y + font.height + GAP + HEADER_HEIGHT + font.height * screenRow);
            }
        }

        // Label (right-aligned to the middle of the panel)
        this.font.draw(canvas, GameCanvas.getText(labelIndex), (contentRect.width >> 1) - font.textWidth(GameCanvas.getText(labelIndex)), contentRect.y + font.height + GAP + HEADER_HEIGHT + font.height * screenRow);

        // Crew player's value (right-aligned in the panel)
        Text crewValueText = new Text(Integer.toString(scaleValue(crewValue)));
        this.font.draw(canvas, crewValueText, contentRect.width - (PADDING << 1) - font.textWidth(crewValueText), contentRect.y + font.height + GAP + HEADER_HEIGHT + font.height * screenRow);

        // New player's value (right column, center aligned)
        int rightColumnInset = ((headerRect.width - contentRect.width) >> 1);
        Text newValueText = new Text(Integer.toString(scaleValue(newValue)));
        this.font.draw(canvas, newValueText, contentRect.width + (rightColumnInset - (font.textWidth(newValueText) >> 1)), contentRect.y + font.height + GAP + HEADER_HEIGHT + font.height * screenRow);
    }

    // Select the next of the three crew players and refresh the body text
    public final void selectNext() throws IOException {
        // Cycles through indexes 0, 1, 2 and wraps, so save.slots needs three entries.
        if (selectedIndex == 2) {
        	selectedIndex = 0;
        } else {
        	selectedIndex++;
        }
        refreshLabels();
    }

    // Select the previous of the three crew players and refresh the body text
    public final void selectPrevious() throws IOException {
        // Wraps from 0 back to 2.
        if (selectedIndex == 0) {
        	selectedIndex = 2;
        } else {
        	selectedIndex--;
        }
        refreshLabels();
    }

    public final void scrollDown() {
        // Keeps scrollOffset + visibleCount at or below MAX_ROWS. With 6 visible rows, scrolling
        // never moves.
        if (this.scrollOffset + this.visibleCount < MAX_ROWS)
        	this.scrollOffset++;
    }

    public final void scrollUp() {
        // scrollOffset never goes below 0.
        if (this.scrollOffset > 0 ) 
        	this.scrollOffset--;
    }

    // Reload the chosen crew player and rebuild the body text
    private void refreshLabels() throws IOException {
        // Passes selectedIndex as the second argument, whereas load() passes 0.
        this.crewPlayer = gameData.loadRowEntry(this.save.slots[this.selectedIndex], this.selectedIndex);

        if (!this.compact) {
            this.bodyText = new Text(this.crewPlayer.firstName + " " + this.crewPlayer.lastName);
            if (PADDING + this.font.textWidth(this.bodyText)
                >= this.contentRect.width - this.font.textWidth(GameCanvas.findText(56 + this.crewPlayer.role)) - PADDING) {
                    this.bodyText = new Text(this.crewPlayer.firstName.charAt(0) + ". " + this.crewPlayer.lastName);
                }
        } else {
            // Compact mode always uses the short "X. Lastname" form.
            this.bodyText = new Text(this.crewPlayer.firstName.charAt(0) + ". " + this.crewPlayer.lastName);
        }
    }


    public final int getSelectedValue() {
        return this.save.slots[this.selectedIndex];
    }

    // Maps a raw value to (value >> 1) + 50
    private static int scaleValue(int rawValue) {
        // The shift floors toward negative infinity: 30 gives 65, -3 gives 48.
        return (rawValue >> 1) + 50;
    }

    // Copy the externally provided header rect
    private void setHeaderRect(Rect rect) {
        // headerRect keeps its own instance, so later edits such as the height change in load()
        // act on this copy.
        this.headerRect.copyFrom(rect);
    }
    
}
