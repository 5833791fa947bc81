/*
 * Holds a fixed-capacity menu of text items in parallel arrays, measures and positions them, draws
 * them onto a Surface, and turns key codes into menu events sent through GameCanvas.sendMenuEvent.
 * Callers first call setCapacity, which allocates the arrays, then add items with insertItem or
 * addItem, set renderers and icons, and call layout. layout fills layoutData and marks both layout
 * and draw valid; until then draw and handleKey do nothing. Most setters that change size or look
 * clear layoutValid, so the next layout call recomputes everything. scrollBy advances the timers
 * that drive the wobble, the icon animation and the staggered slide of items. Layout mode 2 shows
 * one item at a time, and modes 0 and 1 stack items vertically.
 */
package unnamed;

import java.io.IOException;

public final class ItemList
{
    /**
     * Number of item slots allocated by setCapacity; insertItem drops new items without error once
     * size reaches it.
     */
    public int capacity;
    /**
     * Count of inserted items. resetState sets it to 0 but keeps the arrays, so later inserts
     * overwrite the old slots.
     */
    public int size;
    /**
     * Index of the highlighted item, used as a row in itemData and layoutData. resetState sets it
     * to -1 and layout turns -1 into 0.
     */
    public int selected;
    /**
     * Selection before the last move key; handleKey compares it with selected to choose event 2
     * (moved) or 3 (did not move).
     */
    public int previous;
    // 7 ints per item: type, id, label text id, first value text id, value count, current value, draw style
    public int[] itemData;
    /**
     * Value of -1 disables key 5; when it is 0 or more, key 5 sends event 0 with this value as the
     * id.
     */
    public int pendingIndex;
    // 5 ints per item: x, y, value x (-1 if none), width, height
    public int[] layoutData;
    /**
     * 0 and 1 stack items vertically, with mode 1 also indenting each item by indentStep; 2 places
     * every item at y 0 and draws only the selected one.
     */
    public int layoutMode;
    /**
     * Horizontal placement of type 1 and 2 items outside mode 2: 0 centres, 1 aligns left, 2
     * aligns right.
     */
    public int alignment;
    /**
     * Horizontal shift for style 2 items, stepping between -4 and 4; wobbleBack is true while it
     * is moving down.
     */
    public int wobbleOffset;
    /**
     * Time gathered by scrollBy since the last wobble step; a step needs 50 or more.
     */
    public int wobbleTime;
    public boolean wobbleBack;
    /**
     * Set on every draw and applied as the clip; the scroll arrows are placed against its right
     * and bottom edges.
     */
    public Rect clipBounds;
    /**
     * Clip used while sliding: full screen width, with y and height set in draw.
     */
    public Rect slideClipBounds;
    /**
     * Draws unselected items and all value texts; its textWidth and lineHeight drive every
     * measurement. layout returns early while this or selectedRenderer is null.
     */
    public Font itemRenderer;
    public Font selectedRenderer;
    /**
     * Cleared by setters that change item content or look; draw and handleKey need it set.
     */
    public boolean layoutValid;
    public boolean drawValid;
    /**
     * Lets keys 1 and 2 wrap from one end of the list to the other, and keeps the arrow indicators
     * shown at the ends.
     */
    public boolean wrapAround;
    /**
     * When true, stepValue wraps values past either end; when false it clamps them.
     */
    public boolean wrapValues;
    /**
     * When true, keys 3 and 4 no longer step item values.
     */
    public boolean locked;
    /**
     * animated turns the slide on, through setAnimation; animating is set by layout and cleared by
     * scrollBy once the last item finishes.
     */
    public boolean animated;
    public boolean animating;
    /**
     * 0 slides items in from startBound to their laid-out x; 4 slides them out from there to
     * startBound; other values leave them at x 0.
     */
    public int direction;
    /**
     * One slide state per capacity slot, created by setCapacity; layout and scrollBy read the
     * first size entries.
     */
    public ItemAnimState[] itemAnimStates;
    /**
     * Off-screen start or end x of the slide: originX minus 1.5 times the widest item minus
     * startIconWidth.
     */
    public int startBound;
    /**
     * Progress an item must pass before scrollBy moves the items after it.
     */
    public int staggerLimit;
    /**
     * Duration of each item's slide, given to Utility.lerp as the total time.
     */
    public int slideTime;
    /**
     * Accumulated delta passed to indicatorRenderer.update so the icons animate.
     */
    public int animTime;
    /**
     * True only outside mode 2 when the stacked height is greater than viewExtent; turns on
     * scrolling and the top and bottom arrows.
     */
    public boolean overflowing;
    /**
     * First index drawn in modes 0 and 1; ensureSelectedVisible moves it only when scrolling up.
     */
    public int firstVisible;
    /**
     * Pixel offset subtracted from y when overflowing, kept between 0 and maxScroll by
     * ensureSelectedVisible.
     */
    public int scrollPos;
    public int maxScroll;
    public int originX;
    public int originY;
    /**
     * Width of the list after clamping to the min and max content lengths; item x positions are
     * computed against it.
     */
    public int contentExtent;
    /**
     * Visible height after clamping; in mode 2 it is the tallest item height instead of the
     * stacked height.
     */
    public int viewExtent;
    /**
     * Upper clamp for viewExtent; layout may raise maxViewLength so the view does not cut an item
     * in half.
     */
    public int maxContentLength;
    public int maxViewLength;
    public int minContentLength;
    public int minViewLength;
    public int padding;
    public int spacing;
    public int margin;
    public IconSet indicatorRenderer;
    /**
     * Icon indices into indicatorRenderer; -1 means no icon, and measureIcons then leaves that
     * icon's size at 0.
     */
    public int leftIconIndex;
    public int rightIconIndex;
    public int topIconIndex;
    public int bottomIconIndex;
    public int startIconIndex;
    public int endIconIndex;
    /**
     * Icon sizes refreshed by measureIcons; each is 0 when its icon index is -1 or when there is
     * no indicatorRenderer.
     */
    public int startIconWidth;
    public int endIconWidth;
    public int leftIconWidth;
    public int rightIconWidth;
    public int startIconHeight;
    public int endIconHeight;
    public int leftIconHeight;
    public int rightIconHeight;
    /**
     * Extra x per item index in layout mode 1, so item n moves right by n times indentStep.
     */
    public int indentStep;
    /**
     * When true, the static clip runs from x to the right screen edge minus padding, instead of
     * spanning contentExtent.
     */
    public boolean reversed;
    /**
     * Main text of each item, drawn by the renderers; labels and values are looked up by id
     * through GameCanvas.getText.
     */
    public Text[] items;
    /**
     * Checked only for null before handleKey sends events; the events themselves go through the
     * static GameCanvas.sendMenuEvent.
     */
    public GameCanvas gameCanvas;
    private static int reservedR;
    private static int reservedS;
    private static int reservedT;
    private static int reservedU;
    private static int reservedV;

    /**
     * resetPosition runs first because it uses clipBounds, which is set to null afterwards. After
     * this, setCapacity must run again before items can be added.
     */
    public final void reset()
    {
        resetPosition();
        items = null;
        itemData = null;
        layoutData = null;
        clipBounds = null;
        slideClipBounds = null;
        itemRenderer = null;
        selectedRenderer = null;
        itemAnimStates = null;
    }

    /**
     * The final resetPosition sets selected and previous to -1, replacing the zeros assigned
     * above. Layout mode defaults to 2, value wrapping is on, and every icon index starts at -1.
     */
    public ItemList()
    {
        items = null;
        size = 0;
        capacity = 0;
        previous = 0;
        selected = 0;
        clipBounds = new Rect();
        slideClipBounds = new Rect();
        layoutData = null;
        itemData = null;
        selectedRenderer = null;
        itemRenderer = null;
        indicatorRenderer = null;
        alignment = 0;
        layoutValid = false;
        drawValid = false;
        layoutMode = 2;
        wrapAround = false;
        locked = false;
        wrapValues = true;
        overflowing = false;
        margin = 5;
        spacing = 5;
        padding = 5;
        margin = 0;
        firstVisible = 0;
        maxScroll = 0;
        scrollPos = 0;
        viewExtent = 0;
        contentExtent = 0;
        originY = 0;
        originX = 0;
        minViewLength = 0;
        minContentLength = 0;
        maxViewLength = 0;
        maxContentLength = 0;
        indentStep = 0;
        rightIconIndex = -1;
        leftIconIndex = -1;
        bottomIconIndex = -1;
        topIconIndex = -1;
        endIconIndex = -1;
        startIconIndex = -1;
        animTime = 0;
        slideTime = 0;
        direction = 0;
        animated = false;
        animating = false;
        itemAnimStates = null;
        wobbleBack = false;
        wobbleOffset = 0;
        wobbleTime = 0;
        reversed = false;
        gameCanvas = null;
        resetPosition();
    }

    /**
     * Only scrolls when overflowing. If the selected item's top is above scrollPos, it scrolls up
     * to that top. If its bottom is below the view, it scrolls so the bottom lines up: an item at
     * y 60 with height 20, viewExtent 50 and scrollPos 0 gives 80 > 50, so scrollPos becomes 30.
     * The result is then clamped to 0..maxScroll.
     */
    private void ensureSelectedVisible()
    {
        if(!overflowing)
            return;
        if(layoutData[selected * 5 + 1] < scrollPos)
        {
            firstVisible = selected;
            scrollPos = layoutData[selected * 5 + 1];
        }
        if(layoutData[selected * 5 + 1] + layoutData[selected * 5 + 4] > viewExtent + scrollPos)
            scrollPos = (layoutData[selected * 5 + 1] + layoutData[selected * 5 + 4]) - viewExtent;
        if(scrollPos < 0)
        {
            scrollPos = 0;
            return;
        }
        if(scrollPos > maxScroll)
            scrollPos = maxScroll;
    }

    /**
     * Width depends on the type in itemData column 0. Type 0 and unknown types give 0. Types 1 and
     * 2 use the width of items[i] plus the left and right icons and two paddings. Type 3 uses the
     * label plus the widest value plus the start and end icons and two paddings. Types 4 and 5
     * also add the left and right icons and two more paddings. Out-of-range i gives 0.
     */
    private int measureItemWidth(int i)
    {
        if(i >= 0 && i < size)
        {
            // Refreshes the icon sizes on every call, so a changed icon index is picked up without
            // a separate step.
            measureIcons();
            int width = 0;
            int extra = 0;
            switch(itemData[i * 7 + 0])
            {
            case 0:
                return 0;

            case 1:
            case 2:
                {
                    int iconWidth = leftIconWidth + rightIconWidth + padding * 2;
                    if(itemRenderer != null)
                        width = itemRenderer.textWidth(items[i]);
                    return width + iconWidth;
                }

            case 3:
                break;

            case 4:
            case 5:
                extra = leftIconWidth + rightIconWidth + padding * 2;
                break;

            default:
                return 0;
            }
            int iconWidth = extra + (startIconWidth + endIconWidth + padding * 2);
            if(itemRenderer != null)
            {
                // The label width includes margin. Value k uses text id firstValueId + k, so an
                // item's values must sit at consecutive text ids. For example, label 40 and margin
                // 5, with values of widths 30 and 50, give valueWidth max(30, 35, 55) = 55 and
                // width 100 before icons.
                int labelWidth = itemRenderer.textWidth(GameCanvas.getText(itemData[i * 7 + 2])) + margin;
                int valueWidth = itemRenderer.textWidth(GameCanvas.getText(itemData[i * 7 + 3]));
                for(int k = 0; k < itemData[i * 7 + 4]; k++)
                {
                    int w = itemRenderer.textWidth(GameCanvas.getText(itemData[i * 7 + 3] + k)) + margin;
                    if(valueWidth < w)
                        valueWidth = w;
                }
                width = labelWidth + valueWidth;
            }
            return width + iconWidth;
        } else
        {
            return 0;
        }
    }

    /**
     * Every visible type (1 to 5) takes the item renderer's lineHeight; the parameter i is reused
     * to hold the result.
     */
    private int measureItemHeight(int i)
    {
        if(i >= 0 && i < size)
        {
            measureIcons();
            switch(itemData[i * 7 + 0])
            {
            case 0:
                return 0;

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                i = 0;
                if(itemRenderer != null)
                    i = itemRenderer.lineHeight;
                break;

            default:
                i = 0;
                break;
            }
            return i;
        } else
        {
            return 0;
        }
    }

    /**
     * Zeroes the clip rectangle, then clears selection and size through resetState.
     */
    public final void resetPosition()
    {
        clipBounds.setBounds(0, 0, 0, 0);
        resetState();
    }

    /**
     * Empties the list and clears the selection but keeps the allocated arrays, so capacity is
     * unchanged and insertItem can be called again at once.
     */
    public final void resetState()
    {
        reversed = false;
        previous = -1;
        selected = -1;
        size = 0;
        pendingIndex = -1;
        drawValid = false;
        layoutValid = false;
        scrollPos = 0;
        firstVisible = 0;
    }

    /**
     * The first pass records each item's width, height and y. In stacked modes, y grows by height
     * plus spacing: three items of height 10 with spacing 5 get y 0, 15 and 30, and stackHeight
     * ends at 45 - 5 = 40. The extents are then clamped, the overflow is checked, and a second
     * pass sets x and the value x. Returns at once when the layout is still valid or a renderer is
     * missing.
     */
    public final void layout()
    {
        if(layoutValid)
            return;
        if(itemRenderer == null || selectedRenderer == null)
            return;
        measureIcons();
        int stackHeight = 0;
        int maxWidth = 0;
        int k = 0;
        int offset = 0;
        for(int i1 = 0; i1 < size; i1++)
        {
            int k1 = measureItemHeight(i1);
            int width;
            if((width = measureItemWidth(i1)) > maxWidth)
                maxWidth = width;
            if(k1 > k)
                k = k1;
            layoutData[offset + 3] = width;
            layoutData[offset + 4] = k1;
            if(layoutMode == 2)
                layoutData[offset + 1] = 0;
            else
                layoutData[offset + 1] = stackHeight;
            layoutData[offset + 0] = 0;
            stackHeight += k1 + spacing;
            offset += 5;
        }

        // Removes the spacing added after the last item.
        if(stackHeight > 0)
            stackHeight -= spacing;
        // The max clamp runs before the min clamp, so the minimum wins when they conflict: with a
        // max of 100 and a min of 120, the extent ends at 120. The same holds for viewExtent
        // below.
        contentExtent = maxWidth;
        if(contentExtent > maxContentLength)
            contentExtent = maxContentLength;
        if(contentExtent < minContentLength)
            contentExtent = minContentLength;
        if(layoutMode == 2)
            viewExtent = k;
        else
            viewExtent = stackHeight;
        if(viewExtent > maxViewLength)
            viewExtent = maxViewLength;
        if(viewExtent < minViewLength)
            viewExtent = minViewLength;
        // k is reused here as the width kept free for the scroll arrows: the wider of the top and
        // bottom icons.
        k = 0;
        // When stacked content is taller than the view, item positions are computed against a
        // narrower width so the arrows fit at the right; the width is added back once x is set.
        if(layoutMode != 2 && viewExtent < stackHeight)
        {
            overflowing = true;
            if(indicatorRenderer != null)
            {
                if(topIconIndex >= 0)
                {
                    indicatorRenderer.selectIcon(topIconIndex);
                    k = indicatorRenderer.getWidth();
                }
                if(bottomIconIndex >= 0)
                {
                    indicatorRenderer.selectIcon(bottomIconIndex);
                    if(indicatorRenderer.getWidth() > k)
                        k = indicatorRenderer.getWidth();
                }
            }
            contentExtent -= k;
        } else
        {
            overflowing = false;
        }
        // Finds the first item whose top is at or above maxViewLength and whose bottom is at or
        // below it, then grows maxViewLength and viewExtent to that item's bottom. With
        // maxViewLength 50, an item at y 45 with height 10 raises both to 55. The raised
        // maxViewLength stays for later layouts.
        if(overflowing)
        {
            for(int j1 = 0; j1 < size; j1++)
            {
                int top;
                top = layoutData[j1 * 5 + 1];
                int i3 = top + layoutData[j1 * 5 + 4];
                if(maxViewLength > i3 || maxViewLength < top)
                    continue;
                maxViewLength = i3;
                viewExtent = i3;
                break;
            }

        }
        // -1 in column 2 means the item shows no value. In mode 2 each item is centred, so width
        // 60 in contentExtent 100 gives x 20.
        for(int k1 = 0; k1 < size; k1++)
        {
            layoutData[k1 * 5 + 2] = -1;
            if(layoutMode == 2)
            {
                layoutData[k1 * 5 + 0] = (contentExtent - layoutData[k1 * 5 + 3]) >> 1;
                continue;
            }
            switch(itemData[k1 * 7 + 0])
            {
            default:
                break;

            // Types with values fill the whole width. The current value (text id firstValueId +
            // value) is placed at the right, before the arrow icons: contentExtent 200, value
            // width 40, icons 10 and 10 and padding 5 give a value x of 200 - 40 - 30 = 130.
            case 3:
            case 4:
            case 5:
                layoutData[k1 * 5 + 3] = contentExtent;
                layoutData[k1 * 5 + 0] = 0;
                layoutData[k1 * 5 + 2] = contentExtent - itemRenderer.textWidth(GameCanvas.getText(itemData[k1 * 7 + 3] + itemData[k1 * 7 + 5])) - (leftIconWidth + rightIconWidth + padding * 2);
                break;

            case 1:
            case 2:
                // Centring example: contentExtent 200 and width 100 give x 50; in mode 1 with
                // indentStep 8, item 2 gets 66.
                if(alignment == 0)
                {
                    int i2 = contentExtent - layoutData[k1 * 5 + 3];
                    i2 >>= 1;
                    if(layoutMode == 1)
                        i2 += k1 * indentStep;
                    layoutData[k1 * 5 + 0] = i2;
                    break;
                }
                if(alignment == 1)
                {
                    if(layoutMode == 1)
                    {
                        layoutData[k1 * 5 + 0] = k1 * indentStep;
                        break;
                    }
                    layoutData[k1 * 5 + 0] = 0;
                    break;
                }
                if(alignment != 2)
                    break;
                layoutData[k1 * 5 + 0] = contentExtent - layoutData[k1 * 5 + 3];
                break;
            }
        }

        if(overflowing)
            contentExtent += k;
        // maxScroll is updated only when overflowing, and is the hidden part of the stack:
        // stackHeight 40 with viewExtent 25 gives 15.
        if(overflowing)
            maxScroll = stackHeight - viewExtent;
        if(selected == -1)
            selected = 0;
        // Sets up the slide. The clip spans the screen width, with the height clipBounds had from
        // the previous draw. Each item's state is reset, and startBound is found from the widest
        // item: originX 20, widest 100 and startIconWidth 10 give 20 - 150 - 10 = -140. Direction
        // 0 starts items at startBound; direction 4 starts them at their laid-out x.
        if(animated)
        {
            slideClipBounds.setBounds(0, 0, GameCanvas.screenWidth, clipBounds.height);
            if(size > 0)
            {
                int j1 = 0;
                for(int l1 = 0; l1 < size; l1++)
                {
                    int i3;
                    if((i3 = measureItemWidth(l1)) > j1)
                        j1 = i3;
                }

                animating = true;
                for(int i2 = 0; i2 < size; i2++)
                {
                    itemAnimStates[i2].x = 0;
                    itemAnimStates[i2].y = 0;
                    itemAnimStates[i2].progress = 0;
                    startBound = originX - (j1 + (j1 >> 1)) - startIconWidth;
                    if(direction == 0)
                    {
                        itemAnimStates[i2].x = startBound;
                        itemAnimStates[i2].y = layoutData[i2 * 5 + 1];
                    }
                    if(direction == 4)
                    {
                        itemAnimStates[i2].x = originX + padding + layoutData[i2 * 5 + 0] + startIconWidth;
                        itemAnimStates[i2].y = layoutData[i2 * 5 + 1];
                    }
                }

            }
        }
        // Both flags are set together, so draw can run right after layout.
        layoutValid = true;
        drawValid = true;
    }

    /**
     * During a slide, the clip is the screen-wide slide rectangle at y. Otherwise it covers the
     * list from x, y. save and restore keep the caller's clip intact.
     */
    private void draw(Surface canvas, int x, int y)
    {
        if(!drawValid || !layoutValid)
            return;
        if(animating && animated)
        {
            slideClipBounds.y = y;
            slideClipBounds.height = viewExtent;
            clipBounds.copyFrom(slideClipBounds);
        } else
        {
            clipBounds.setBounds(x, y, reversed ? -x - padding + GameCanvas.screenWidth : contentExtent, viewExtent);
        }
        canvas.save();
        canvas.setClip(clipBounds);
        // Moves all rows up by the scroll offset; the clip hides what falls outside the view.
        if(overflowing)
            y -= scrollPos;
        // Each indent is the icon width plus padding, or 0 when that icon is missing, so text
        // clears the start and left icons.
        int startIndent = startIconWidth <= 0 ? 0 : startIconWidth + padding;
        int leftIndent = leftIconWidth <= 0 ? 0 : leftIconWidth + padding;
        // While sliding, each item is drawn at its animated x plus padding. Its y is built from
        // originY, spacing and the animated y, not from the y parameter. A value is drawn only for
        // items that have a value x and values, and only when the selected item's label text
        // exists.
        if(animating && animated)
        {
            if(animating && animated)
            {
                for(int j2 = 0; j2 < size; j2++)
                {
                    int itemX = padding + itemAnimStates[j2].x;
                    int l2 = originY + spacing + itemAnimStates[j2].y - scrollPos;
                    Text text = items[j2];
                    if(j2 != selected)
                        itemRenderer.draw(canvas, text, itemX, l2);
                    else
                        selectedRenderer.draw(canvas, text, itemX, l2);
                    if(layoutData[j2 * 5 + 2] == -1 || GameCanvas.getText(itemData[selected * 7 + 2]) == null || itemData[j2 * 7 + 4] <= 0)
                        continue;
                    // The value follows the sliding item. Once its offset from x would reach the
                    // laid-out value x, it is fixed at x plus the value x.
                    int i3 = (itemX - x) + layoutData[j2 * 5 + 2] - (leftIndent + padding + margin);
                    if(i3 >= layoutData[j2 * 5 + 2])
                        i3 = x + layoutData[j2 * 5 + 2];
                    text = GameCanvas.getText(itemData[j2 * 7 + 3] + itemData[j2 * 7 + 5]);
                    itemRenderer.draw(canvas, text, i3, l2);
                }

            }
        } else
        {
            // Static drawing. Modes 0 and 1 draw each item from firstVisible whose label text
            // exists; mode 2 draws only the selected one.
            switch(layoutMode)
            {
            case 0:
            case 1:
                if(itemRenderer != null && selectedRenderer != null)
                {
                    int wobble = 0;
                    for(int i2 = firstVisible; i2 < size; i2++)
                    {
                        Text text = GameCanvas.getText(itemData[i2 * 7 + 2]);
                        if(text == null)
                            continue;
                        // Style 2 items wobble. A step happens only when wobbleTime has reached
                        // 50, and it resets wobbleTime, so there is at most one step per draw. The
                        // offset runs 1, 2, 3, 4, then turns to 3 and falls to -4, then turns to
                        // -3 and rises again.
                        if(itemData[i2 * 7 + 6] == 2 && wobbleTime >= 50)
                        {
                            if(wobbleOffset < 4 && !wobbleBack)
                                wobbleOffset++;
                            else
                            if(wobbleOffset >= 4)
                            {
                                wobbleBack = true;
                                wobbleOffset = 3;
                            } else
                            if(wobbleOffset <= -4)
                            {
                                wobbleBack = false;
                                wobbleOffset = -3;
                            } else
                            {
                                wobbleOffset--;
                            }
                            wobble = wobbleOffset;
                            wobbleTime = 0;
                        } else
                        if(wobbleTime < 50 && itemData[i2 * 7 + 6] == 2)
                            wobble = wobbleOffset;
                        else
                            wobble = 0;
                        // Style 1 items always use itemRenderer, even when selected; only
                        // unselected items get the wobble shift.
                        if(i2 == selected && itemData[i2 * 7 + 6] != 1)
                            selectedRenderer.draw(canvas, items[i2], x + layoutData[i2 * 5 + 0] + startIndent, y + layoutData[i2 * 5 + 1]);
                        else
                            itemRenderer.draw(canvas, items[i2], x + layoutData[i2 * 5 + 0] + startIndent + wobble, y + layoutData[i2 * 5 + 1]);
                        // The value text is placed at its laid-out value x, shifted right past the
                        // left icon.
                        if(layoutData[i2 * 5 + 2] != -1)
                        {
                            text = GameCanvas.getText(itemData[i2 * 7 + 3] + itemData[i2 * 7 + 5]);
                            itemRenderer.draw(canvas, text, x + layoutData[i2 * 5 + 2] + leftIndent, y + layoutData[i2 * 5 + 1]);
                        }
                    }

                    // Icons around the selected item are centred on its height: y + top -
                    // (iconHeight - itemHeight) / 2, so a 20 pixel icon beside a 10 pixel item
                    // starts 5 pixels higher. The start icon sits at the item's left, the end icon
                    // at its right edge, and the value arrows appear only when the item has
                    // values.
                    if(indicatorRenderer != null && GameCanvas.getText(itemData[selected * 7 + 2]) != null)
                    {
                        if(startIconIndex >= 0)
                        {
                            indicatorRenderer.selectIcon(startIconIndex);
                            indicatorRenderer.update(animTime);
                            indicatorRenderer.draw(canvas, x + layoutData[selected * 5 + 0], y + layoutData[selected * 5 + 1] - ((startIconHeight - layoutData[selected * 5 + 4]) >> 1));
                        }
                        if(endIconIndex >= 0)
                        {
                            indicatorRenderer.selectIcon(endIconIndex);
                            indicatorRenderer.update(animTime);
                            indicatorRenderer.draw(canvas, x + layoutData[selected * 5 + 0] + layoutData[selected * 5 + 3] - endIconWidth, y + layoutData[selected * 5 + 1] - ((endIconHeight - layoutData[selected * 5 + 4]) >> 1));
                        }
                        if(itemData[selected * 7 + 4] > 0 && GameCanvas.getText(itemData[selected * 7 + 2]) != null)
                        {
                            if(leftIconIndex >= 0)
                            {
                                indicatorRenderer.selectIcon(leftIconIndex);
                                indicatorRenderer.update(animTime);
                                indicatorRenderer.draw(canvas, x + layoutData[selected * 5 + 2], y + layoutData[selected * 5 + 1] - ((leftIconHeight - layoutData[selected * 5 + 4]) >> 1));
                            }
                            if(rightIconIndex >= 0)
                            {
                                indicatorRenderer.selectIcon(rightIconIndex);
                                indicatorRenderer.update(animTime);
                                indicatorRenderer.draw(canvas, x + layoutData[selected * 5 + 0] + layoutData[selected * 5 + 3] - rightIconWidth, y + layoutData[selected * 5 + 1] - ((rightIconHeight - layoutData[selected * 5 + 4]) >> 1));
                            }
                        }
                    }
                }
                break;

            // Only the selected item's label text is drawn, taken by its label id rather than from
            // items. The left arrow shows when an earlier item exists or wrapAround is on, and the
            // right arrow when a later one exists. The arrows are centred using the height of the
            // icon just selected.
            case 2:
                Text text = GameCanvas.getText(itemData[selected * 7 + 2]);
                itemRenderer.draw(canvas, text, x + layoutData[selected * 5 + 0] + leftIndent, y + layoutData[selected * 5 + 1]);
                if(indicatorRenderer != null)
                {
                    if(selected > 0 || wrapAround)
                        if(leftIconIndex >= 0)
                        {
                            indicatorRenderer.selectIcon(leftIconIndex);
                            indicatorRenderer.draw(canvas, x + layoutData[selected * 5 + 0], y + layoutData[selected * 5 + 1] - ((indicatorRenderer.getHeight() - layoutData[selected * 5 + 4]) >> 1));
                        }
                    if((selected < size - 1 || wrapAround) && rightIconIndex >= 0)
                    {
                        indicatorRenderer.selectIcon(rightIconIndex);
                        indicatorRenderer.draw(canvas, x + layoutData[selected * 5 + 0] + layoutData[selected * 5 + 3] - rightIconWidth, y + layoutData[selected * 5 + 1] - ((indicatorRenderer.getHeight() - layoutData[selected * 5 + 4]) >> 1));
                    }
                }
                break;
            }
            // Scroll arrows go at the clip's right edge: the top arrow when content lies above or
            // wrapAround is on, the bottom arrow, placed two icon heights above the clip bottom,
            // when content lies below.
            if(overflowing && indicatorRenderer != null)
            {
                if(topIconIndex >= 0 && (scrollPos > 0 || wrapAround))
                {
                    indicatorRenderer.selectIcon(topIconIndex);
                    indicatorRenderer.update(animTime);
                    indicatorRenderer.draw(canvas, (clipBounds.x + clipBounds.width) - indicatorRenderer.getWidth(), clipBounds.y - indicatorRenderer.getOffsetY());
                }
                if(bottomIconIndex >= 0 && (scrollPos < maxScroll || wrapAround))
                {
                    indicatorRenderer.selectIcon(bottomIconIndex);
                    indicatorRenderer.update(animTime);
                    indicatorRenderer.draw(canvas, (clipBounds.x + clipBounds.width) - indicatorRenderer.getWidth(), clipBounds.y + clipBounds.height - (indicatorRenderer.getHeight() << 1) - indicatorRenderer.getOffsetY());
                }
            }
        }
        canvas.restore();
    }

    /**
     * Draws at the position set by setOrigin.
     */
    public final void draw(Surface g)
    {
        draw(g, originX, originY);
    }

    /**
     * Adds a type 2 item with no values, so activating it sends event 0 with value 0.
     */
    public final void addItem(int id, Text text, int labelId, int style)
    {
        insertItem(2, id, text, labelId, 0, 0, 0, style);
    }

    /**
     * Appends at index size and invalidates the layout. It needs setCapacity to have allocated the
     * arrays, and drops the item when the list is full.
     */
    public final void insertItem(int type, int id, Text text, int labelId, int firstValueId, int valueCount, int value, int style)
    {
        if(size >= capacity)
        {
            return;
        } else
        {
            int base = size * 7;
            itemData[base + 0] = type;
            itemData[base + 1] = id;
            itemData[base + 2] = labelId;
            itemData[base + 3] = firstValueId;
            itemData[base + 4] = valueCount;
            itemData[base + 5] = value;
            itemData[base + 6] = style;
            items[size] = text;
            size++;
            layoutValid = false;
            return;
        }
    }

    /**
     * Returns the id column of the selected item, or -1 until layout has run.
     */
    public final int getSelectedItemId()
    {
        if(!layoutValid)
            return -1;
        else
            return itemData[selected * 7 + 1];
    }

    /**
     * Key codes handled here are 0 activate, 1 next, 2 previous, 3 and 4 value step, and 5
     * pending. Keys are ignored until laid out. The activate and move events are sent only when a
     * gameCanvas is set.
     */
    public final void handleKey(int key)
        throws IOException
    {
        if(!layoutValid)
            return;
        switch(key)
        {
        // Type 2 items send event 0 with their id and current value; any other type sends event 1
        // with -1.
        case 0:
            if(itemData[selected * 7 + 0] == 2 && gameCanvas != null)
            {
                GameCanvas.sendMenuEvent(0, itemData[selected * 7 + 1], itemData[selected * 7 + 5]);
                return;
            }
            if(gameCanvas != null)
            {
                GameCanvas.sendMenuEvent(1, itemData[selected * 7 + 1], -1);
                return;
            }
            break;

        // Moves up. At the top it goes to the last item when wrapAround is on and the list is not
        // empty, and stays at 0 otherwise. Event 2 reports a move and event 3 reports that the
        // selection stayed.
        case 2:
            previous = selected;
            selected--;
            if(selected < 0)
            {
                if(wrapAround && size != 0)
                    selected = size - 1;
                else
                    selected = 0;
            }
            if(selected != previous && gameCanvas != null)
                GameCanvas.sendMenuEvent(2, itemData[selected * 7 + 1], -1);
            else
            if(gameCanvas != null)
                GameCanvas.sendMenuEvent(3, itemData[selected * 7 + 1], -1);
            ensureSelectedVisible();
            return;

        // Moves down. With size 3 and selected 2, it stays at 2 and sends event 3 without
        // wrapAround; with wrapAround it goes to 0 and sends event 2.
        case 1:
            previous = selected;
            selected++;
            if(selected >= size)
            {
                if(!wrapAround && size >= 1)
                    selected = size - 1;
                else
                    selected = 0;
            }
            if(selected != previous && gameCanvas != null)
                GameCanvas.sendMenuEvent(2, itemData[selected * 7 + 1], -1);
            else
            if(gameCanvas != null)
                GameCanvas.sendMenuEvent(3, itemData[selected * 7 + 1], -1);
            ensureSelectedVisible();
            return;

        // Keys 3 and 4 step values only on type 4 and 5 items while unlocked; key 3 counts up and
        // key 4 counts down.
        case 3:
            if(!locked && (itemData[selected * 7 + 0] == 4 || itemData[selected * 7 + 0] == 5))
            {
                stepValue(selected, 3);
                return;
            }
            break;

        case 4:
            if(!locked && (itemData[selected * 7 + 0] == 4 || itemData[selected * 7 + 0] == 5))
            {
                stepValue(selected, 4);
                return;
            }
            break;

        // Unlike the other keys, this event is sent without checking gameCanvas.
        case 5:
            if(pendingIndex >= 0)
            {
                GameCanvas.sendMenuEvent(0, pendingIndex, -1);
                return;
            }
            break;
        }
    }

    /**
     * Handles items in index order. Each gets delta added to its progress and moves toward its
     * target. The loop stops after the first item whose progress has not passed staggerLimit, so
     * later items wait. With staggerLimit 100 and delta 40, item 0 reaches 120 on the third call,
     * and only then does item 1 start, at 40.
     */
    public final void scrollBy(int delta)
    {
        animTime += delta;
        wobbleTime += delta;
        int indent = startIconWidth;
        // Each call moves the animation forward by delta. When not animating, or when laid out
        // with no active slide, this falls through and clears animating.
        if(animating && animated && layoutValid)
        {
            for(int i = 0; i < size; i++)
            {
                itemAnimStates[i].progress += delta;
                // Final x of the item: originX plus its laid-out x plus the start icon width.
                int targetX = originX + layoutData[i * 5 + 0] + indent;
                if(direction == 0)
                {
                    int slideInX = Utility.lerp(startBound, targetX, itemAnimStates[i].progress, slideTime);
                    // Looks at x before the new value is applied, so an item is fixed at its
                    // target on the call after it reaches or passes it.
                    if(itemAnimStates[i].x >= targetX)
                        itemAnimStates[i].x = targetX;
                    else
                        itemAnimStates[i].x = slideInX;
                } else
                if(direction == 4)
                {
                    // Sliding out keeps updating x only while it is still right of startBound.
                    int slideOutX = Utility.lerp(targetX, startBound, itemAnimStates[i].progress, slideTime);
                    if(itemAnimStates[i].x > startBound)
                        itemAnimStates[i].x = slideOutX;
                } else
                {
                    continue;
                }
                // later items only move once this one has passed the stagger limit
                if(itemAnimStates[i].progress <= staggerLimit)
                    break;
            }

            // The animation ends only when the last item's progress reaches slideTime. This needs
            // size > 0, because itemAnimStates[size - 1] is read.
            if(itemAnimStates[size - 1].progress < slideTime)
                return;
        }
        animating = false;
    }

    /**
     * The new alignment takes effect at the next layout.
     */
    public final void setAlignment(int align)
    {
        alignment = align;
        layoutValid = false;
    }

    /**
     * Replaces all arrays with empty ones of the given size, dropping existing items, and leaves
     * size unchanged. A count of 0 or less clears only itemData and layoutData and sets capacity
     * to 0.
     */
    public final void setCapacity(int count)
    {
        if(count > 0)
        {
            itemData = new int[count * 7];
            layoutData = new int[count * 5];
            capacity = count;
            items = new Text[count];
            itemAnimStates = new ItemAnimState[count];
            for(int j = 0; j < count; j++)
                itemAnimStates[j] = new ItemAnimState();

        } else
        {
            layoutData = null;
            itemData = null;
            capacity = 0;
        }
        layoutValid = false;
    }

    /**
     * Out-of-range modes fall back to 2. The layout is invalidated only when the mode actually
     * changes.
     */
    public final void setLayoutMode(int mode)
    {
        if(mode < 0 || mode >= 3)
            mode = 2;
        if(layoutMode != mode)
        {
            layoutMode = mode;
            layoutValid = false;
        }
    }

    /**
     * Takes effect at once for draw, but startBound was computed from originX during layout.
     */
    public final void setOrigin(int x, int y)
    {
        originX = x;
        originY = y;
    }

    /**
     * Used only by the next layout, and does not invalidate the current one; layout may later
     * raise maxViewLength.
     */
    public final void setMaxLength(int contentLength, int viewLength)
    {
        maxContentLength = contentLength;
        maxViewLength = viewLength;
    }

    public final void setMinLength(int contentLength, int viewLength)
    {
        minContentLength = contentLength;
        minViewLength = viewLength;
    }

    /**
     * Does not invalidate the layout, so the new values reach positions only after something else
     * forces a layout.
     */
    public final void setSpacing(int padding, int spacing, int margin)
    {
        this.padding = padding;
        this.spacing = spacing;
        this.margin = margin;
    }

    /**
     * Invalidates only when a renderer reference changes.
     */
    public final void setRenderers(Font itemRenderer, Font selectedRenderer)
    {
        if(this.itemRenderer != itemRenderer || this.selectedRenderer != selectedRenderer)
            layoutValid = false;
        this.itemRenderer = itemRenderer;
        this.selectedRenderer = selectedRenderer;
    }

    public final void setGameCanvas(GameCanvas gameCanvas)
    {
        this.gameCanvas = gameCanvas;
        layoutValid = false;
    }

    /**
     * Used right away by handleKey, stepValue and draw; no new layout is needed.
     */
    public final void setWrapAround(boolean selection, boolean values)
    {
        wrapAround = selection;
        wrapValues = values;
    }

    public final void setIndicatorRenderer(IconSet icons)
    {
        indicatorRenderer = icons;
        layoutValid = false;
    }

    public final void setLeftRightIcons(int left, int right)
    {
        layoutValid = false;
        leftIconIndex = left;
        rightIconIndex = right;
    }

    public final void setTopBottomIcons(int top, int bottom)
    {
        layoutValid = false;
        topIconIndex = top;
        bottomIconIndex = bottom;
    }

    /**
     * Stores the start and end icon indices and invalidates the layout.
     */
    public final void setStartEndIcons(int start, int j, int end)
    {
        layoutValid = false;
        startIconIndex = start;
        endIconIndex = end;
    }

    /**
     * Also invalidates the layout, so keys are ignored until layout runs again.
     */
    public final void setLocked(boolean lock)
    {
        locked = lock;
        layoutValid = false;
    }

    /**
     * Zeroes every icon size, then reads the size of each configured icon. selectIcon changes the
     * renderer's current icon, so each drawing step selects its icon again first.
     */
    private void measureIcons()
    {
        endIconHeight = 0;
        endIconWidth = 0;
        startIconHeight = 0;
        startIconWidth = 0;
        rightIconHeight = 0;
        rightIconWidth = 0;
        leftIconHeight = 0;
        leftIconWidth = 0;
        if(indicatorRenderer == null)
            return;
        if(startIconIndex >= 0)
        {
            indicatorRenderer.selectIcon(startIconIndex);
            startIconWidth = indicatorRenderer.getWidth();
            startIconHeight = indicatorRenderer.getHeight();
        }
        if(endIconIndex >= 0)
        {
            indicatorRenderer.selectIcon(endIconIndex);
            endIconWidth = indicatorRenderer.getWidth();
            endIconHeight = indicatorRenderer.getHeight();
        }
        if(leftIconIndex >= 0)
        {
            indicatorRenderer.selectIcon(leftIconIndex);
            leftIconWidth = indicatorRenderer.getWidth();
            leftIconHeight = indicatorRenderer.getHeight();
        }
        if(rightIconIndex >= 0)
        {
            indicatorRenderer.selectIcon(rightIconIndex);
            rightIconWidth = indicatorRenderer.getWidth();
            rightIconHeight = indicatorRenderer.getHeight();
        }
    }

    /**
     * Steps the current value of item index down for key 4 and up otherwise. With wrapValues the
     * value wraps within 0..count-1; without it the value clamps. Event 4 is sent on a change and
     * event 5 when the value stays the same, for example when clamped at an end.
     */
    private void stepValue(int index, int key)
        throws IOException
    {
        if(index < 0)
            return;
        // Example: with 3 values and value 2, key 3 gives 3, which becomes 0 with wrapValues;
        // without it, it is clamped back to 2 and event 5 is sent.
        int value = itemData[index * 7 + 5];
        if(key == 4)
            value--;
        else
            value++;
        if(wrapValues)
        {
            if(value < 0)
                value = itemData[index * 7 + 4] - 1;
            else
            if(value >= itemData[index * 7 + 4])
                value = 0;
        } else
        if(value < 0)
            value = 0;
        else
        if(value >= itemData[index * 7 + 4])
            value = itemData[index * 7 + 4] - 1;
        if(itemData[index * 7 + 5] != value)
        {
            // handleKey calls this only with selected, so the selected-based reads refer to the
            // same item. The value x moves by the old width minus the new width so the value's
            // right edge stays in place: going from width 40 to width 30 moves it 10 to the right.
            int shift = itemRenderer.textWidth(GameCanvas.getText(itemData[selected * 7 + 3] + itemData[selected * 7 + 5])) - itemRenderer.textWidth(GameCanvas.getText(itemData[selected * 7 + 3] + value));
            layoutData[selected * 5 + 2] += shift;
            itemData[index * 7 + 5] = value;
            GameCanvas.sendMenuEvent(4, itemData[selected * 7 + 1], itemData[selected * 7 + 5]);
        } else
        {
            GameCanvas.sendMenuEvent(5, itemData[selected * 7 + 1], itemData[selected * 7 + 5]);
        }
    }

    /**
     * Resets animTime and invalidates layout and drawing; the slide itself starts at the next
     * layout, which sets the item start positions.
     */
    public final void setAnimation(int direction, int slideTime, int staggerLimit, boolean animated)
    {
        this.direction = direction;
        this.animated = animated;
        this.slideTime = slideTime;
        this.staggerLimit = staggerLimit;
        drawValid = false;
        layoutValid = false;
        animTime = 0;
    }

    static
    {
        reservedR = 3;
        reservedS = 6;
        reservedT = 838965;
        reservedU = 499384;
        reservedV = 7990;
    }

    /**
     * Slide state of one item: x is its current animated x, y its laid-out y, and progress the
     * time gathered by scrollBy.
     */
    static class ItemAnimState
    {

        public int x;
        public int y;
        public int progress = 0;

        {
            y = 0;
            x = 0;
        }
    }

}
