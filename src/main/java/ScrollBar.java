/*
 * Tracks a scroll offset over a grid of items and draws scroll bars for it. Each item has a size
 * along x and an extent along y. groupSize is the number of items per row in orientation 0 and per
 * column otherwise, and getTotalLength and getTotalExtent add these up to bound scrolling.
 * scrollBy moves the offset, applies the axis locks and clamps both axes to the range from a
 * computed minimum up to 0. updateScroll applies decaying momentum and sets the shared moved flag,
 * and getStartOffset and getEndOffset give an item's scrolled x and y.
 */
import javax.microedition.lcdui.Graphics;

final class ScrollBar {

    int itemCount;
    private int[] itemSizes;
    private int[] itemExtents;
    /**
     * Starts at 0 and resetGroup sets it to 1; it must be nonzero before getStartOffset,
     * getEndOffset or an orientation 1 getTotalLength runs, since they divide by it.
     */
    private int groupSize;
    private int[] itemStarts;
    private int[] itemEnds;
    /**
     * When set, scrollBy ignores dx but still clamps scrollX.
     */
    boolean lockX;
    private boolean lockY;
    /**
     * scrollBy keeps these between their minimum and 0; setScrollOffset writes them without
     * clamping.
     */
    private int scrollX;
    private int scrollY;
    /**
     * In orientation 1 this is the floor for getTotalLength and is subtracted from the total when
     * computing the x limit.
     */
    private int minLength;
    /**
     * In orientation 0 this is the floor for getTotalExtent and is subtracted from the total when
     * computing the y limit.
     */
    private int minExtent;
    private int lastX;
    private int lastY;
    /**
     * Each updateScroll keeps (smoothing-1)/smoothing of decayX and decayY.
     */
    private int smoothing;
    private int decayX;
    private int decayY;
    private int orientation;
    public static int activeIndex = -1;
    /**
     * Static, so it is shared by every instance; updateScroll and clearScroll write it.
     */
    static boolean moved = false;

    public ScrollBar() {
        itemCount = 0;
        itemSizes = null;
        itemExtents = null;
        groupSize = 0;
        itemStarts = null;
        itemEnds = null;
        lockX = false;
        lockY = false;
        scrollX = 0;
        scrollY = 0;
        minLength = 0;
        minExtent = 0;
        lastX = 0;
        lastY = 0;
        smoothing = 2;
        decayX = 0;
        decayY = 0;
        orientation = 0;

        groupSize = 0;
        orientation = 0;
        minLength = 0;
        minExtent = 0;
        // Starting with empty arrays makes scrollBy return early until allocate gets a positive
        // count.
        allocate(0);
    }

    public final void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public final int getItemCount() {
        return itemCount;
    }

    /**
     * Replaces all four per-item arrays with zeroed ones, so any earlier sizes and extents are
     * lost.
     */
    public final void allocate(int itemCount) {
        this.itemCount = itemCount;
        itemStarts = new int[this.itemCount];
        itemEnds = new int[this.itemCount];
        itemSizes = new int[this.itemCount];
        itemExtents = new int[this.itemCount];
    }

    public final void resetGroup() {
        groupSize = 1;
    }

    public final void setLockX(boolean lockX) {
        this.lockX = lockX;
    }

    public final void setLockY(boolean lockY) {
        this.lockY = lockY;
    }

    public final int getScrollX() {
        return scrollX;
    }

    public final int getScrollY() {
        return scrollY;
    }

    public final void setScrollOffset(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    public final int getItemSize(int index) {
        return itemSizes[index];
    }

    public final int getItemExtent(int index) {
        return itemExtents[index];
    }

    public final void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public final void setMinExtent(int minExtent) {
        this.minExtent = minExtent;
    }

    public final void setAllSizes(int size) {
        for (int i = 0; i < itemCount; i++) {
            itemSizes[i] = size;
        }
    }

    public final void setAllExtents(int extent) {
        for (int i = 0; i < itemCount; i++) {
            itemExtents[i] = extent;
        }
    }

    public final void setAllStarts(int start) {
        for (int i = 0; i < itemCount; i++) {
            itemStarts[i] = start;
        }
    }

    public final void setAllEnds(int end) {
        for (int i = 0; i < itemCount; i++) {
            itemEnds[i] = end;
        }
    }

    /**
     * Orientation 0 gives one row's width using item 0's size for every column. Otherwise it sums
     * one size per column, with the column count rounded up: for example, 7 items with groupSize 3
     * give (7+2)/3 = 3 columns, summing itemSizes[0] to [2].
     */
    public final int getTotalLength() {
        int total = 0;
        if (orientation == 0) {
            if (itemSizes == null || itemSizes.length == 0) {
                return 0;
            }
            total = itemSizes[0] * groupSize;
        } else {
            int groupCount = (itemCount + (groupSize - 1)) / groupSize;
            for (int i = 0; i < groupCount; i++) {
                total += itemSizes[i];
            }
            if (total < minLength) {
                total = minLength;
            }
        }
        return total;
    }

    /**
     * Orientation 0 sums the extent of the first item of each row and raises the result to
     * minExtent; otherwise it returns one column's height based on item 0.
     */
    private int getTotalExtent() {
        if (orientation == 0) {
            int total = 0;
            for (int i = 0; i < itemCount; i += groupSize) {
                total += itemExtents[i];
            }
            if (total < minExtent) {
                total = minExtent;
            }
            return total;
        }
        return itemExtents[0] * groupSize;
    }

    /**
     * Shrinks the momentum first, then applies it. Example: smoothing 2 and decayX 40 give steps
     * of 20, 10, 5, 2 and 1, then 0.
     */
    public final void updateScroll() {
        int dx = 0;
        int dy = 0;
        if (decayX != 0) {
            decayX = (decayX * (smoothing - 1)) / smoothing;
            dx = decayX;
        }
        if (decayY != 0) {
            decayY = (decayY * (smoothing - 1)) / smoothing;
            dy = decayY;
        }

        scrollBy(dx, dy);
        moved = lastX != scrollX || lastY != scrollY;
        // moved stays true only for a horizontal change of more than 15 since the last update, so
        // a vertical-only change leaves it false.
        moved = moved && (lastX - scrollX < -15 || lastX - scrollX > 15);
        lastX = scrollX;
        lastY = scrollY;
    }

    /**
     * Draws a 9-pixel track with a thumb a quarter of height tall, placed in proportion to
     * scrollY's travel. Example: height 100, extent 300 and scrollY -100 give thumbY 100*75/200 =
     * 37. An extent equal to height would divide by zero.
     */
    public final void drawVerticalBar(Graphics g, int x, int y, int height) {
        int oldX = Display2.getClipX(Display2.graphics);
        int oldY = Display2.getClipY(Display2.graphics);
        int oldWidth = Display2.getClipWidth(Display2.graphics);
        int oldHeight = Display2.getClipHeight(Display2.graphics);
        Display2.setClip(Display2.graphics, x, y, 9, height);
        Display2.graphics.setColor(0xBBD6E0);
        Display2.fillRect(g, x, y, 9, height);
        Display2.graphics.setColor(0x359CDD);
        int contentHeight = height >> 2;
        int totalExtent = getTotalExtent();
        int thumbY = (-scrollY * (height - contentHeight)) / (totalExtent - height);
        Display2.fillRect(g, x + 1, y + thumbY, 7, contentHeight);
        Display2.setClip(Display2.graphics, oldX, oldY, oldWidth, oldHeight);
    }

    /**
     * The thumb length is width times the integer percentage width*100/totalExtent. Example: width
     * 50 and extent 200 give 25%, so 12.
     */
    public final void drawHorizontalBar(Graphics g, int x, int y, int width) {
        int oldX = Display2.getClipX(Display2.graphics);
        int oldY = Display2.getClipY(Display2.graphics);
        int oldWidth = Display2.getClipWidth(Display2.graphics);
        int oldHeight = Display2.getClipHeight(Display2.graphics);
        Display2.setClip(Display2.graphics, x, y, 3, width);
        Display2.graphics.setColor(0xBBD6E0);
        Display2.fillRect(g, x, y, 3, width);
        Display2.setClip(Display2.graphics, oldX, oldY, oldWidth, oldHeight);
        Display2.graphics.setColor(0x359CDD);
        int totalLength = getTotalLength();
        int thumbX1 = (-scrollX * 3) / totalLength;
        int thumbY = (-scrollY * width) / getTotalExtent();
        int visibleLength = width * 100;
        int totalExtent = getTotalExtent();
        int contentWidth = (width * (visibleLength / totalExtent)) / 100;
        Display2.fillRect(g, x + thumbX1 - 2, y + thumbY + 1, 7, contentWidth - 1);
    }

    /**
     * Also resets the static moved flag, which affects every instance.
     */
    public final void clearScroll() {
        scrollX = 0;
        scrollY = 0;
        moved = false;
        decayX = 0;
        decayY = 0;
    }

    /**
     * Adds the unlocked deltas, then clamps each axis into the range from its minimum to 0. In
     * orientation 0 the y limit comes from the total extent and the x limit from all but one
     * column of item 0's size; other orientations swap these roles.
     */
    public final void scrollBy(int dx, int dy) {
        if (itemExtents == null || itemExtents.length == 0) {
            return;
        }
        if (itemSizes != null && itemSizes.length != 0) {
            int newScrollX = 0;
            int newScrollY = 0;
            if (!lockX) {
                newScrollX = dx;
            }
            if (!lockY) {
                newScrollY = dy;
            }

            scrollX += newScrollX;
            scrollY += newScrollY;

            int minY;
            if (orientation == 0) {
                int totalExtent = getTotalExtent();
                // Example: a total extent of 300 with minExtent 100 lets scrollY range from -200
                // to 0.
                minY = -(totalExtent - minExtent);
            } else {
                minY = -itemExtents[0] * (groupSize - 1);
            }

            if (scrollY > 0) {
                scrollY = 0;
            } else if (scrollY < minY) {
                scrollY = minY;
            }

            int minX;
            if (orientation == 0) {
                minX = -itemSizes[0] * (groupSize - 1);
            } else {
                int totalLength = getTotalLength();
                minX = -(totalLength - minLength);
            }

            if (scrollX > 0) {
                scrollX = 0;
            } else if (scrollX < minX) {
                scrollX = minX;
            }
        }
    }

    /**
     * Gives an item's x by summing the sizes before its position and adding scrollX. Example:
     * groupSize 3 and index 5 in orientation 0 give position 5 % 3 = 2, so itemSizes[0] and [1]
     * are summed.
     */
    public final int getStartOffset(int index) {
        int offset = 0;
        int end;
        if (orientation == 0) {
            end = index % groupSize;
        } else {
            end = index / groupSize;
        }
        for (int i = 0; i < end; i++) {
            offset += itemSizes[i];
        }
        return offset + scrollX;
    }

    /**
     * Sums itemExtents[0] up to before index / groupSize in orientation 0, or up to before index %
     * groupSize otherwise, then adds scrollY.
     */
    public final int getEndOffset(int index) {
        int offset = 0;
        int end;
        if (orientation == 0) {
            end = index / groupSize;
        } else {
            end = index % groupSize;
        }
        for (int i = 0; i < end; i++) {
            offset += itemExtents[i];
        }
        return offset + scrollY;
    }
}
