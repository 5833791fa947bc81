/*
 * Keeps a list of menu items in flat int arrays, positions them around an origin, and draws them
 * with two fonts, optional icons and optional left and right PopupMenus built from Text sources.
 * Callers size the list with setCapacity, fill it with addItem, and set fonts, icons and geometry
 * through setters that clear layoutValid when something changes. layout recomputes item boxes,
 * sizes and popup menus only while that flag is false, and paint draws nothing until layout has
 * set both layoutValid and drawReady. handleAction moves the selection and reports choices through
 * GameCanvas.sendMenuEvent. scrollBy advances animTime and, when sliding is enabled, the slide of
 * the whole menu and its items.
 */
package unnamed;

import java.io.IOException;

public class ListMenu {

    public GameCanvas gameCanvas;
    /**
     * Index of the focused item. clearItems sets it to -1 and layout turns -1 into 0, so after a
     * layout it points at the first item unless it was set otherwise.
     */
    public int selectedIndex;
    /**
     * Selection saved by handleAction before a move, so a move that changes nothing can be told
     * apart from one that does.
     */
    public int previousIndex;
    public boolean scrollable;
    public Font focusedRenderer;
    public Rect bounds;
    /**
     * Full size of the menu box, computed by layout as availableWidth plus paddingRight and the
     * stacked item height plus paddingBottom; paint uses it for the background and the clip.
     */
    public int contentWidth,contentHeight;
    public int leftMenuOffsetX,leftMenuInsetRight,rightMenuOffsetX,rightMenuInsetRight,leftMenuAlign,rightMenuAlign;
    /**
     * slideDirection, slideTime and staggerLimit come from setScrollParams. animTime adds up every
     * scrollBy delta and drives the icon frames. leftScroll and rightScroll hold the popup menus'
     * scroll offsets captured during a slide and put back when drawing without one.
     */
    public int slideTime,staggerLimit,slideDirection,animTime,leftScroll,rightScroll;
    /**
     * layoutValid is cleared by setters that change the look and is set only at the end of a full
     * layout, together with drawReady; laidOut records that the first layout after reset has
     * centered the origin; scrollActive is true while a slide runs.
     */
    public boolean scrollActive,laidOut,layoutValid,rightMenuShifted,drawReady,wrapAround;
    public PopupMenu leftMenu,rightMenu;
    public Text leftSource,rightSource;
    /**
     * availableHeight starts as the height given to setAvailableSize, but layout replaces it with
     * the bottom of the last item plus itemSpacing, so later layouts size the popup menus from
     * that value.
     */
    public int originX,originY,availableWidth,availableHeight,arrowSpace;
    public int itemMarginX,itemSpacing,layoutMode;
    // itemData: three ints per item (type, action id, content id); itemLayout: four ints per item (x, y, width, height)
    public int[] itemData,itemLayout;
    public int itemCount, itemCapacity,paddingTop,paddingLeft,paddingBottom,paddingRight;
    public IconSet iconSet;
    public int iconIndex,extraIconIndex,upperArrowIndex, lowerArrowIndex,leftIconIndex,middleIconIndex,rightIconIndex;
    public int leftIconWidth,leftIconHeight,rightIconWidth,rightIconHeight,iconWidth;
    /**
     * Set to -1 by clearItems; handleAction action 5 sends it as the event value only when it is 0
     * or more.
     */
    public int markedIndex;
    public Font itemRenderer;
    public Rect clipRect;
    /**
     * Set when openLeftMenu replaces leftMenu, so that clearItems drops that menu again.
     */
    public boolean leftMenuPending;
    private static int borderWidth = 6;
    private static int magicKeyA = 838965;
    private static int magicKeyB = 499384;
    private static int magicKeyC = 7990;
    /**
     * Animation state for one slide target: x and y are its drawn offsets, and progress is the
     * time it has been moving.
     */
    private static class ScrollItem{
        public int x;
        public int y;
        public int progress = 0;
        public ScrollItem(){
            this.y = (this.x = 0);
        }
    }

    /**
     * While this is nonzero, the first layout after reset neither centers the menu nor completes,
     * so nothing is drawn.
     */
    public int pendingPhase;
    private static int stepLimit = 3;
    // one entry per item, plus a last entry holding the position of the whole menu
    public ScrollItem[] scrollItems;
    /**
     * A new menu has no items and no capacity, so setCapacity must be called before addItem stores
     * anything.
     */
    public ListMenu(){
        clipRect = new Rect();
        // bounds and clipRect are created first because reset, called below, writes into bounds.
        this.bounds = new Rect();
        this.itemCount = (this.itemCapacity = 0);
        this.previousIndex = (this.selectedIndex = 0);
        this.itemLayout = (this.itemData = null);
        this.focusedRenderer = (this.itemRenderer = null);
        this.iconSet = null;
        this.layoutValid = false;
        this.drawReady = false;
        this.layoutMode = 0;
        this.wrapAround = false;
        this.itemSpacing = (this.itemMarginX = 5);
        this.contentHeight = (this.contentWidth = (this.originY = (this.originX = 0)));
        this.availableHeight = (this.availableWidth = 0);
        this.extraIconIndex = (this.iconIndex = -1);
        this.lowerArrowIndex = (this.upperArrowIndex = -1);
        this.rightIconIndex = (this.middleIconIndex = (this.leftIconIndex = -1));
        this.rightMenuInsetRight = (this.rightMenuOffsetX = (this.leftMenuInsetRight = (this.leftMenuOffsetX = 0)));
        this.rightMenuAlign = (this.leftMenuAlign = 0);
        this.arrowSpace = 0;
        this.rightMenuShifted = false;
        this.rightSource = (this.leftSource = null);
        this.rightMenu = (this.leftMenu = null);
        this.leftMenuPending = false;
        this.paddingBottom = (this.paddingTop = (this.paddingRight = (this.paddingLeft = 0)));
        this.animTime = 0;
        this.slideTime = 0;
        this.scrollable = false;
        this.scrollActive = false;
        this.scrollItems = null;
        this.gameCanvas = null;
        this.pendingPhase = 0;
        this.reset();
        this.leftScroll = 0;
        this.rightScroll = 0;
    }
    /**
     * Measures an item by its type. Type 0 is text and uses the width, in itemRenderer, of the
     * text for its content id; type 1 is an icon and uses that icon's width in iconSet. Indices
     * out of range, other types, a missing font or icon set, and negative icon ids all give 0. It
     * calls updateIconMetrics first, so the icon fields are current, and it leaves iconSet
     * selecting whichever icon it picked last.
     */
    public final int getItemWidth(int index){
        if (index < 0 || index >= this.itemCount){
            return 0;
        }
        this.updateIconMetrics();
        switch (this.itemData[index * 3 + 0]){
        case 0:
            return this.itemRenderer != null?this.itemRenderer.textWidth(GameCanvas.findText(this.itemData[index * 3 + 2])):0;
        case 1:
            if (this.iconSet != null && this.itemData[index * 3 + 2] >= 0){
                this.iconSet.selectIcon(this.itemData[index * 3 + 2]);
                return this.iconSet.getWidth();
            }
            return 0;
        default:
            return 0;
        }
    }
    /**
     * Same cases as getItemWidth, using the font's line height for text items and the icon's
     * height for icon items.
     */
    public final int getItemHeight(int index){
        if (index < 0 || index >= this.itemCount){
            return 0;
        }
        this.updateIconMetrics();
        switch (this.itemData[index * 3 + 0]){
        case 0:
            return this.itemRenderer != null?this.itemRenderer.height:0;
        case 1:
            if (this.iconSet != null && this.itemData[index * 3 + 2] >= 0){
                this.iconSet.selectIcon(this.itemData[index * 3 + 2]);
                return this.iconSet.getHeight();
            }
            return 0;
        default:
            return 0;
        }
    }
    /**
     * Also clears laidOut, so the next layout centers the menu on screen again.
     */
    public final void reset() {
        this.bounds.setBounds(0, 0, 0, 0);
        this.clearItems();
        this.laidOut = false;
    }
    /**
     * Empties the list without freeing the arrays or changing capacity. It drops the selection,
     * the mark and the saved popup scroll positions, and marks the layout stale.
     */
    public final void clearItems() {
        this.rightScroll = (this.leftScroll = 0);
        this.selectedIndex = (this.previousIndex = -1);
        this.itemCount = 0;
        this.markedIndex = -1;
        this.layoutValid = (this.drawReady = false);
        if (this.leftMenuPending) {
            this.leftMenu = null;
            this.leftMenuPending = false;
        }
    }
    /**
     * Works top-down: an optional left menu at the top, then the items, then an optional right
     * menu, after which the items are pushed below the right menu. It reads the last item's
     * entries, so it needs at least one item. On the first call after reset it centers the menu on
     * screen and runs itself again with the new origin.
     */
    public final void layout() {
        if (this.layoutValid){
            return;
        }
        // Without both fonts the layout stays invalid, so paint keeps drawing nothing.
        if (this.itemRenderer == null || this.focusedRenderer == null){
            return;
        }
        // The popup menus are built anew on every layout, one for each Text source that is set.
        this.rightMenu = (this.leftMenu = null);
        if (this.leftSource != null) {
            this.leftMenu = new PopupMenu();
        }
        if (this.rightSource != null) {
            this.rightMenu = new PopupMenu();
        }
        this.updateIconMetrics();
        int topOffset = 0,currentY = 0;
        Rect leftRect = new Rect();
        // The left menu fills the padded area from the top. Its configured height plus itemSpacing
        // becomes both the y offset of the right menu and the y of the first stacked item.
        if (this.leftMenu != null) {
            leftRect.setBounds(this.originX + this.leftMenuOffsetX + this.paddingLeft, this.originY + this.paddingTop,
                    this.availableWidth - this.leftMenuInsetRight - this.paddingRight, this.availableHeight - this.paddingBottom);
            this.leftMenu.configure(this.itemRenderer, this.leftSource, leftRect, this.leftMenuAlign, false);
            leftRect = this.leftMenu.bounds;
            topOffset = currentY = leftRect.height + this.itemSpacing;
        }

        for(int n=0;n<this.itemCount;n++)
        {
            int itemHeight = this.getItemHeight(n);
            int itemWidth = this.getItemWidth(n);
            this.itemLayout[n*4+2] = itemWidth;
            this.itemLayout[n*4+3] = itemHeight;
            // Mode 0 puts every item at the same y just below the left menu, since only the
            // selected one is drawn; mode 1 stacks them one after another.
            if(this.layoutMode == 0)
            {
                this.itemLayout[n*4+1] = leftRect.height + this.itemSpacing;
            }
            else
            {
                this.itemLayout[n*4+1] = currentY;
            }
            // Centers the item horizontally in availableWidth, minus the left icon's width; e.g.
            // width 200, an item 60 wide and a left icon 10 wide give x = 100 - 30 - 10 = 60.
            this.itemLayout[n*4+0] = (this.availableWidth>>1) - (itemWidth >>1) - this.leftIconWidth;
            currentY+=itemHeight + this.itemSpacing;
        }
        if(currentY > 0)
        {
            // After the loop currentY ends one itemSpacing past the last item, and two spacings
            // are taken off before it sizes the right menu. E.g. two items 20 high with spacing 5
            // and no left menu: currentY = 50, then 40.
            currentY -= this.itemSpacing<<1;
        }
        if(this.rightMenu != null)
        {
            // The right menu gets the height left over below the items, and it starts just below
            // the left menu.
            int menuHeight = this.availableHeight - currentY - this.itemSpacing;
            Rect rightRect = new Rect();
            rightRect.setBounds(this.originX + this.rightMenuOffsetX + this.paddingLeft, this.originY + topOffset,
                    this.availableWidth - this.rightMenuInsetRight - this.paddingRight, menuHeight);
            this.rightMenu.configure(this.itemRenderer, this.rightSource, rightRect, this.rightMenuAlign, false);
            this.rightMenu.layout();
            // If the right menu cannot show everything at once, its width is reduced by
            // arrowSpace and it is configured again, so there is room for the scroll arrows
            // that paint draws only while rightMenuShifted is set.
            if(!this.rightMenu.isAtBottom())
            {
                rightRect.width -= this.arrowSpace;
                this.rightMenu.configure(this.itemRenderer, this.rightSource, rightRect, this.rightMenuAlign, false);
                this.rightMenuShifted = true;
            }
            else
            {
                this.rightMenuShifted = false;
            }
            for(int n = 0; n< this.itemCount;++n)
            {
                // The right menu sits above the items, so every item moves down by its height, one
                // spacing and half a text line.
                this.itemLayout[n*4+1] += this.rightMenu.bounds.height + this.itemSpacing + (this.itemRenderer.height>>1);
            }
        }
        else
        {
            for(int n = 0; n< this.itemCount;++n)
            {
                // Without a right menu the items move down by half a text line only.
                this.itemLayout[n*4+1] += this.itemRenderer.height >>1;
            }
        }
        // The item stack now defines the height: the last item's bottom plus one spacing. Right
        // and bottom padding are then added to get the full box.
        this.availableHeight = this.itemLayout[(this.itemCount -1)*4+1] + this.itemLayout[(this.itemCount -1)*4+3] + this.itemSpacing;
        this.contentWidth = this.availableWidth + this.paddingRight;
        this.contentHeight = this.availableHeight + this.paddingBottom;
        if(this.selectedIndex == -1)
        {
            this.selectedIndex = 0;
        }
        // On the first layout after reset the box is centered on screen (e.g. screen width 240 and
        // content width 100 give originX = 70), laidOut is set and layout recurses. layoutValid is
        // still false, so the second pass runs in full with the new origin. When pendingPhase is
        // nonzero layout stops here and stays invalid.
        if(!this.laidOut)
        {
            if(this.pendingPhase == 0)
            {
                this.originX = (GameCanvas.screenWidth>>1) - (this.contentWidth>>1);
                this.originY = (GameCanvas.screenHeight>>1) - (this.contentHeight>>1);
                this.laidOut = true;
                this.layout();
                return;
            }
            return;
        }
        else if(this.scrollable)
        {
            this.clipRect.setBounds(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
            if(this.itemCount != 0)
            {
                // There is one ScrollItem per item plus one at index itemCount for the whole menu;
                // setting scrollActive starts the slide that scrollBy advances.
                this.scrollItems = new ScrollItem[this.itemCount+1];
                int n;
                for(n=0;n< this.itemCount+1;++n)
                {
                    this.scrollItems[n] = new ScrollItem();
                }
                for(n=0;n< this.itemCount;++n)
                {
                    this.getItemWidth(n);
                }
                this.scrollActive = true;
                for(n=0;n< this.itemCount;++n)
                {
                    this.scrollItems[n].x = 0;
                    this.scrollItems[n].y = 0;
                    this.scrollItems[n].progress = 0;
                    // Direction 0 slides in from the left: the menu starts fully off screen at
                    // -(originX + contentWidth). Item 0 is placed before that start is written, so
                    // its x takes the stale value 0. scrollBy overwrites every x on its first
                    // step.
                    if(this.slideDirection == 0)
                    {
                        this.scrollItems[n].x = this.scrollItems[this.itemCount].x + this.itemLayout[n*4+0];
                        this.scrollItems[n].y = this.itemLayout[n*4+1];
                        if(n == 0)
                        {
                            this.scrollItems[this.itemCount].x = -1 * (this.originX + this.contentWidth);
                            this.scrollItems[this.itemCount].y = this.originY;
                            this.scrollItems[this.itemCount].progress = 0;
                        }
                    }
                    // Direction 4 starts in place at originX, and scrollBy moves it off screen to
                    // the left.
                    if(this.slideDirection == 4)
                    {
                        this.scrollItems[n].x = this.originX + this.itemMarginX + this.itemLayout[n*4+0] + this.leftIconWidth;
                        this.scrollItems[n].y = this.itemLayout[n*4+1];
                        if(n == 0)
                        {
                            this.scrollItems[this.itemCount].x = this.originX;
                            this.scrollItems[this.itemCount].y = this.originY;
                            this.scrollItems[this.itemCount].progress = 0;
                        }
                    }
                }
            }
        }
        // clipRect is used by paint only while sliding, and it spans the whole screen so the
        // moving menu is not cut off at its own box.
        this.clipRect.setBounds(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
        this.layoutValid = true;
        this.drawReady = true;
    }
    /**
     * Draws the menu at xoff, yoff. While a slide runs it draws the background, popup menus and
     * items at the positions held in scrollItems. Otherwise it draws from itemLayout and adds the
     * side icons and scroll arrows. It does nothing until layout has completed.
     */
    public final void paint(Surface canvas, int xoff , int yoff) {
        if(!this.drawReady || !this.layoutValid || canvas == null)
        {
            return;
        }
        // bounds records where the menu was last drawn, and it is the clip and background box when
        // not sliding.
        this.bounds.setBounds(xoff , yoff, this.contentWidth, this.contentHeight);
        if(!this.scrollActive || !this.scrollable)
        {
            GameCanvas.paintMenu(canvas, this.bounds);
        }
        // save and restore bracket the clip change so that it does not carry over to later
        // drawing.
        canvas.save();
        if(this.scrollActive && this.scrollable)
        {
            canvas.setClip(this.clipRect);
        }
        else
        {
            canvas.setClip(this.bounds);
        }
        // When there is a left icon, text moves right by the icon width plus itemMarginX to leave
        // room for it.
        int dx = this.leftIconWidth > 0?this.leftIconWidth + this.itemMarginX:0;
        if(this.scrollActive && this.scrollable)
        {
            if(this.scrollActive && this.scrollable)
            {
                // The background follows the menu's slide x at the drawn yoff; the rect from
                // Utility.takeRect is handed back with returnRect right after.
                Rect rect = Utility.takeRect(this.scrollItems[this.itemCount].x, yoff,this.contentWidth, this.contentHeight);
                GameCanvas.paintMenu(canvas, rect);
                Utility.returnRect(rect);
                if(this.leftSource != null)
                {
                    // The first time this runs during a slide, the popup's current scroll offset
                    // is saved (0 counts as not yet saved), so that the non-sliding branch can
                    // restore it.
                    if(this.leftScroll == 0)
                    {
                        this.leftScroll = this.leftMenu.scroller.offset;
                    }
                    this.leftMenu.setPosition(this.scrollItems[this.itemCount].x + this.leftMenuOffsetX +this.paddingLeft);
                    this.leftMenu.draw(canvas);
                }
                if(this.rightSource != null)
                {
                    if(this.rightScroll == 0)
                    {
                        this.rightScroll = this.rightMenu.scroller.offset;
                    }
                    this.rightMenu.setPosition(this.scrollItems[this.itemCount].x + this.rightMenuOffsetX+this.paddingLeft);
                    this.rightMenu.draw(canvas);
                }
                for(int n = 0; n< this.itemCount;++n)
                {
                    // Once the whole menu has slid past the left edge, no more items are drawn.
                    if(this.scrollItems[this.itemCount].x + this.contentWidth < 0)
                    {
                        break;
                    }
                    int x = this.itemMarginX + this.scrollItems[n].x;
                    int y = this.originY + this.itemSpacing + this.scrollItems[n].y;
                    int textId = this.itemData[n*3+2];
                    // The selected item uses focusedRenderer; the others use itemRenderer.
                    if(n != this.selectedIndex && this.itemRenderer != null)
                    {
                        this.itemRenderer.draw(canvas, GameCanvas.getText(textId), x, y);
                    }
                    else if(this.focusedRenderer != null)
                    {
                        this.focusedRenderer.draw(canvas, GameCanvas.getText(textId), x, y);
                    }
                }
            }
        }
        else
        {
            if(this.leftMenu != null)
            {
                // Puts each popup menu back at the scroll offset saved during the slide when it
                // differs.
                if(this.leftScroll != this.leftMenu.scroller.offset)
                {
                    this.leftMenu.setPosition(this.leftScroll);
                }
                this.leftMenu.draw(canvas);
            }
            if(this.rightMenu != null)
            {
                if(this.rightScroll != this.rightMenu.scroller.offset)
                {
                    this.rightMenu.setPosition(this.rightScroll);
                }
                this.rightMenu.draw(canvas);
            }
            int n;
            int selectedShift = 0;
            if(this.layoutMode == 1)
            {
                for( n = 0; n< this.itemCount;++n)
                {
                    int x = xoff + this.itemLayout[n*4+0];
                    int itemY= yoff + this.itemLayout[n*4+1];
                    x+=dx;
                    if(n != this.selectedIndex)
                    {
                        this.itemRenderer.draw(canvas, GameCanvas.getText(this.itemData[n*3+2]),x, itemY);
                    }
                    else
                    {
                        // This holds when the selected item's x is negative, which happens when
                        // the item is wider than availableWidth. E.g. availableWidth 100, an item
                        // 140 wide and a left icon 10 wide give x = 50 - 70 - 10 = -30, so the
                        // text and the left icon both move right by the icon width.
                        if(xoff + this.itemLayout[this.selectedIndex*4+0] < xoff)
                        {
                            x+=this.leftIconWidth;
                            selectedShift += this.leftIconWidth;
                        }
                        else
                        {
                            selectedShift = 0;
                        }
                        this.focusedRenderer.draw(canvas, GameCanvas.getText(this.itemData[n*3+2]), x, itemY);
                    }
                }
            }
            else
            {
                // Mode 0 draws only the selected item, in itemRenderer rather than the focused
                // font.
                int x = xoff + this.itemLayout[this.selectedIndex*4+0];
                int itemY= yoff + this.itemLayout[this.selectedIndex*4+1];
                x+=dx;
                this.itemRenderer.draw(canvas, GameCanvas.getText(this.itemData[this.selectedIndex*3+2]), x, itemY);
            }
            if(this.iconSet != null)
            {
                if(this.leftIconIndex >= 0)
                {
                    this.iconSet.selectIcon(this.leftIconIndex);
                    this.iconSet.update(this.animTime);
                    // Shift has lower precedence than subtraction, so this is half the height
                    // difference. E.g. an icon 16 high and an item 10 high place the icon 3 pixels
                    // above the item's top, centering it on the item.
                    int leftOffsetY = this.leftIconHeight - this.itemLayout[this.selectedIndex*4+3] >> 1;
                    this.iconSet.draw(canvas, xoff + this.itemLayout[this.selectedIndex*4+0] + selectedShift, yoff + this.itemLayout[this.selectedIndex*4+1] - leftOffsetY);
                }
                // The middle icon is right-aligned to the selected item's box, using the size that
                // updateIconMetrics measured for middleIconIndex.
                if(this.middleIconIndex >= 0)
                {
                    this.iconSet.selectIcon(this.middleIconIndex);
                    this.iconSet.update(this.animTime);
                    int rightOffsetY = this.rightIconHeight - this.itemLayout[this.selectedIndex*4+3] >> 1;
                    this.iconSet.draw(canvas, xoff + this.itemLayout[this.selectedIndex*4+0] + this.itemLayout[this.selectedIndex*4+2] - this.rightIconWidth, yoff + this.itemLayout[this.selectedIndex*4+1] - rightOffsetY);
                }
                // Arrows appear only when layout narrowed the right menu. Each one shows while
                // either popup menu is visible and can still scroll in its direction.
                if(this.rightMenuShifted && this.rightMenu != null)
                {
                    Rect rightBounds;
                    (rightBounds = Utility.takeRect()).copyFrom(this.rightMenu.bounds);
                    if(this.upperArrowIndex >= 0)
                    {
                        if(this.leftMenu != null && this.leftMenu.isVisible() && !this.leftMenu.isAtTop() || this.rightMenu != null && this.rightMenu.isVisible() && !this.rightMenu.isAtTop())
                        {
                            this.iconSet.selectIcon(this.upperArrowIndex);
                            this.iconSet.update(this.animTime);
                            this.iconSet.draw(canvas, xoff + rightBounds.width+1, rightBounds.y + this.paddingTop);
                        }
                    }
                    if(this.lowerArrowIndex >= 0)
                    {
                        if(this.leftMenu != null && this.leftMenu.isVisible() && !this.leftMenu.isAtBottom() || this.rightMenu != null && this.rightMenu.isVisible() && !this.rightMenu.isAtBottom())
                        {
                            this.iconSet.selectIcon(this.lowerArrowIndex);
                            this.iconSet.update(this.animTime);
                            this.iconSet.draw(canvas, xoff + rightBounds.width+1, yoff + rightBounds.height+1);
                        }
                    }
                    Utility.returnRect(rightBounds);
                }
            }
        }
        canvas.restore();
    }

    /**
     * Draws at the origin that layout or setOrigin last set.
     */
    public final void paint(Surface canvas) {
        this.paint(canvas,this.originX,this.originY);
    }
    /**
     * Stores the item's type (0 text, 1 icon), the action id sent with menu events, and the
     * content id of its text or icon. An item past itemCapacity is dropped without notice.
     */
    public final void addItem(int type, int actionId, int contentId) {
        if(this.itemCount >= this.itemCapacity) return;
        this.itemData[this.itemCount*3+0] = type;
        this.itemData[this.itemCount*3+1] = actionId;
        this.itemData[this.itemCount*3+2] = contentId;
        this.itemCount++;
        this.layoutValid = false;
    }
    /**
     * Ignored until a layout has completed. Action 0 activates the selection, 1 and 2 move it
     * forward and back, 3 and 4 scroll the right menu, and 5 activates the marked entry. Each
     * event carries the selected item's action id, except action 5, which sends markedIndex.
     */
    public final void handleAction(int action) throws IOException  {
        if(!this.layoutValid) {
            return;
        }
        switch(action) {
            case 0:{
                if(this.selectedIndex >= 0) {
                    GameCanvas.sendMenuEvent(0,itemData[3*selectedIndex+1], -1);
                }
                return;
            }
            case 1: {
                previousIndex = this.selectedIndex;
                ++this.selectedIndex;
                // Past the last item the selection wraps to 0 or stays on the last item; event 2
                // is sent even when the selection did not move.
                if(this.selectedIndex >= this.itemCount) {
                    if(this.wrapAround) {
                        this.selectedIndex = 0;
                    }
                    else {
                        this.selectedIndex = this.itemCount - 1;
                    }
                }
                GameCanvas.sendMenuEvent(2, this.itemData[3*this.selectedIndex + 1], -1);
                return;
            }
            case 2: {
                previousIndex = this.selectedIndex;
                --this.selectedIndex;
                if(this.selectedIndex < 0) {
                    if(this.wrapAround) {
                        this.selectedIndex = this.itemCount - 1;
                    }
                    else {
                        this.selectedIndex = 0;
                    }
                }
                // Event 3 reports a move that changed nothing. E.g. with three items, selection 0
                // and no wrap, -1 is clamped back to 0, which equals previousIndex.
                if(this.selectedIndex != previousIndex) {
                    GameCanvas.sendMenuEvent(2, this.itemData[3*this.selectedIndex + 1], -1);
                }
                else {
                    GameCanvas.sendMenuEvent(3, this.itemData[3*this.selectedIndex + 1], -1);
                }
                return;
            }
            case 3: {
                if(this.rightMenu != null) {
                    this.rightMenu.scrollUp();
                }
                return;
            }
            case 4: {
                if(this.rightMenu != null) {
                    this.rightMenu.scrollDown();
                }
                return;
            }
            case 5: {
                if(this.markedIndex >= 0) {
                    GameCanvas.sendMenuEvent(0, this.markedIndex, -1);
                }
            }
        }
    }

    /**
     * Moves the slide animation forward by delta. animTime grows in every case and also
     * drives the icon animation frame, even when no slide is running.
     */
    public final void scrollBy(int delta) {
        this.animTime += delta;
        // A call made while sliding is off or the layout is stale also ends any slide.
        if(!this.scrollActive || !this.scrollable || !this.layoutValid) {
            this.scrollActive = false;
        } else {
            int indent = this.leftIconWidth;
            // scrollActive is set only by layout when there is at least one item, so the menu
            // entry at itemCount and the last item at itemCount - 1 both exist here. The menu
            // entry's progress grows by delta per call.
            this.scrollItems[this.itemCount].progress+= delta;
            int x;
            if(this.slideDirection == 0){
                if(this.scrollItems[this.itemCount].x >= this.originX)
                    this.scrollItems[this.itemCount].x = this.originX;
                else{
                    // Direction 0 slides in: x goes from fully off screen to originX as progress
                    // moves toward slideTime, and is clamped at originX once it reaches it.
                    this.scrollItems[this.itemCount].x = Utility.lerp(-1 * (this.originX + this.contentWidth), this.originX, this.scrollItems[this.itemCount].progress, this.slideTime);
                }
            }
            if(this.slideDirection == 4){
                // The menu's x is written only while it is still right of its off-screen end.
                x = Utility.lerp(this.originX, -1 * (this.originX + this.contentWidth), this.scrollItems[this.itemCount].progress, this.slideTime);
                if(this.scrollItems[this.itemCount].x > -1 * (this.originX + this.contentWidth))
                    this.scrollItems[this.itemCount].x = x;
            }

            // Each item's progress grows by 2*delta per step, twice as fast as the menu's. The
            // loop stops at the first item still at or below staggerLimit, so the items start
            // one after another, each one waiting until the one before it passes the limit.
            for(int k = 0; k < this.itemCount; ++k){
                // E.g. delta 1 and staggerLimit 4: item 0 reaches progress 2, then 4, and stops
                // the loop both times; on the third call it reaches 6, so item 1 also moves, to 2.
                // In directions other than 0 and 4 items only gain progress and keep their x.
                this.scrollItems[k].progress += delta;
                if(this.slideDirection == 0){
                    this.scrollItems[k].progress += delta;
                    // Each item rides on the menu's x plus its laid-out x and the left icon width.
                    this.scrollItems[k].x = this.scrollItems[this.itemCount].x + this.itemLayout[k*4+0] + indent;
                    if(this.scrollItems[k].progress <= this.staggerLimit)
                        break;
                } else if(this.slideDirection == 4){
                    this.scrollItems[k].progress += delta;
                    this.scrollItems[k].x = this.scrollItems[this.itemCount].x + this.itemLayout[k*4+0] + indent;
                    if(this.scrollItems[k].progress <= this.staggerLimit)
                        break;
                }
            }

            // The slide stops only once the last item has reached slideTime and, in directions 0
            // and 4, the menu's x has reached its end. Any other direction stops at once.
            if(this.scrollItems[this.itemCount-1].progress >= this.slideTime) {
                if(this.slideDirection == 0){
                    if(this.scrollItems[this.itemCount].x >= this.originX)
                        this.scrollActive = false;
                } else if(this.slideDirection == 4){
                    if(this.scrollItems[this.itemCount].x <= -1 * (this.originX + this.contentWidth))
                        this.scrollActive = false;
                } else {
                    this.scrollActive = false;
                }
            }
        }
    }

    /**
     * Replaces both arrays with fresh ones, three ints per item for data and four for layout, so
     * earlier item data is lost. A capacity of 0 or less removes them, and addItem then stores
     * nothing.
     */
    public final void setCapacity(int capacity) {
        if(capacity>0) {
            this.itemData = new int[3*capacity];
            this.itemLayout = new int[4*capacity];
            this.itemCapacity = capacity;
        }
        else {
            this.itemData = (this.itemLayout = null);
            this.itemCapacity = 0;
        }
        this.layoutValid = false;
    }

    /**
     * Values outside 0..1 become 1, and the layout goes stale only on a real change.
     */
    public final void setLayoutMode(int mode) {
        if(mode < 0 || mode >= 2) {
            mode = 1;
        }
        if(this.layoutMode != mode) {
            this.layoutMode = mode;
            this.layoutValid = false;
        }
    }

    public final boolean isHorizontal() {
        // Mode 0 shows only the selected item in one place; mode 1 stacks the items.
        return this.layoutMode == 0;
    }

    /**
     * Does not mark the layout stale, and the first layout after reset replaces both values with a
     * centered origin when pendingPhase is 0.
     */
    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    /**
     * Does not mark the layout stale; layout later overwrites the height with the measured item
     * stack.
     */
    public final void setAvailableSize(int width, int height) {
        this.availableWidth = width;
        this.availableHeight = height;
    }

    public final void setItemMargins(int marginX, int spacing) {
        this.itemMarginX = marginX;
        this.itemSpacing = spacing;
    }

    /**
     * The layout goes stale only when either font actually changes.
     */
    public final void setRenderers(Font renderer, Font focused) {
        if(this.itemRenderer != renderer || this.focusedRenderer != focused) {
            this.layoutValid = false;
        }
        this.itemRenderer = renderer;
        this.focusedRenderer = focused;
    }
    /**
     * Out-of-range indices select the last item, or -1 when there are no items. No event is sent
     * and previousIndex is left as it was.
     */
    public final void setSelectedIndex(int index) {
        if(index >= this.itemCount || index < 0)
            index = this.itemCount-1;
        this.selectedIndex = index;
    }
    public final void dispose(){
        // reset runs first because it writes into bounds, which is nulled below.
        this.reset();
        this.itemData = null;
        this.scrollItems = null;
        this.itemLayout = null;
        this.bounds = null;
        this.itemRenderer = null;
        this.leftMenu = null;
        this.rightMenu = null;
        this.leftSource = (this.rightSource = null);
        this.iconSet = null;
        this.clipRect = null;
    }
    public final void setGameCanvas(GameCanvas gameCanvas) {
        if(this.gameCanvas != gameCanvas) {
            this.gameCanvas = gameCanvas;
            this.layoutValid = false;
        }
    }

    public final void setIconSet(IconSet icons) {
        if(this.iconSet != icons) {
            this.iconSet = icons;
            this.layoutValid = false;
        }
    }

    public final void setIconIndices(int icon, int extraIcon)
    {
        if(this.iconIndex != icon || this.extraIconIndex != extraIcon) {
            this.layoutValid = false;
        }
        this.iconIndex = icon;
        this.extraIconIndex = extraIcon;
    }

    public final void setHintIndices(int upper, int lower)
    {
        if(this.upperArrowIndex != upper || this.lowerArrowIndex != lower) {
            this.layoutValid = false;
        }
        this.upperArrowIndex = upper;
        this.lowerArrowIndex = lower;
        // arrowSpace is the width taken from the right menu when it needs arrows. iconSet must
        // already be set, since its metrics are read here.
        this.arrowSpace = this.iconSet.metrics.height;
    }
    /**
     * The layout goes stale when any of the three indices changes; a negative index means no icon
     * is measured or drawn.
     */
    public final void setArrowIcons(int left, int right, int middle) {
        if(this.leftIconIndex != left || this.rightIconIndex != right || this.middleIconIndex != middle) {
            this.layoutValid = false;
        }
        this.leftIconIndex = left;
        this.rightIconIndex = right;
        this.middleIconIndex = middle;
    }
    /**
     * Zeroes every icon size, then measures the left and middle icons from iconSet. It leaves
     * iconSet selecting the last icon it looked at, so callers select again before drawing.
     */
    public final void updateIconMetrics()
    {
        this.leftIconWidth = (this.leftIconHeight = (this.rightIconHeight = (this.rightIconWidth = (this.iconWidth = 0))));
        if(this.iconSet != null)
        {
            if(this.leftIconIndex >= 0)
            {
                this.iconSet.selectIcon(this.leftIconIndex);
                this.leftIconWidth = this.iconSet.getWidth();
                this.leftIconHeight = this.iconSet.getHeight();
            }
            if(this.middleIconIndex >= 0)
            {
                this.iconSet.selectIcon(this.middleIconIndex);
                this.rightIconWidth = this.iconSet.getWidth();
                this.rightIconHeight = this.iconSet.getHeight();
            }
            if(this.iconIndex >= 0)
            {
                this.iconSet.selectIcon(this.iconIndex);
                this.iconWidth = this.iconSet.getWidth();
            }
            if(this.extraIconIndex >= 0)
            {
                this.iconSet.selectIcon(this.extraIconIndex);
            }
        }
    }
    /**
     * Does not mark the layout stale; the padding takes effect at the next full layout.
     */
    public final void setPadding(int left,int right, int top,int bottom){
        this.paddingLeft = left;
        this.paddingRight = right;
        this.paddingTop = top;
        this.paddingBottom = bottom;
    }

    public final boolean isRightMenuVisible() {
        if(this.rightMenu == null) {
            return false;
        }
        return this.rightMenu.isVisible();
    }

    /**
     * Direction 0 slides the menu in from the left and 4 slides it out. time becomes slideTime,
     * and stagger is the progress an item must pass before the next one starts. Layout and drawing
     * are invalidated, so the next layout builds the slide state again.
     */
    public final void setScrollParams(int direction, int time, int stagger, boolean slide) {
        this.slideDirection = direction;
        this.scrollable = slide;
        this.slideTime = time;
        this.staggerLimit = stagger;
        this.drawReady = false;
        this.layoutValid = false;
        this.animTime = 0;
    }
    /**
     * Acts only when a left menu already exists. It replaces that menu with one drawn in the given
     * font over the same area, and marks it so that clearItems drops it. The next full layout also
     * rebuilds the left menu with itemRenderer.
     */
    public final void openLeftMenu(Font renderer) {
        if(this.leftMenu != null && this.leftSource != null) {
            this.leftMenu = new PopupMenu();
            this.leftMenuPending = true;
            Rect rect = Utility.takeRect(this.originX + this.leftMenuOffsetX + this.paddingLeft,this.originY + this.paddingTop,this.availableWidth - this.leftMenuInsetRight - this.paddingRight, this.availableHeight - this.paddingBottom);
            this.leftMenu.configure(renderer, this.leftSource, rect, this.leftMenuAlign, false);
            Utility.returnRect(rect);
        }
    }
}
