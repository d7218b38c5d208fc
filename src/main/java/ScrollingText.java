/*
 * Scrolls multi-line text along the horizontal axis, driven by a per-frame offset and pointer
 * drags held in PointerState. setup splits the text at newlines and measures each line through the
 * TextHost to build start offsets. It also sizes a small ring of slots to the number of lines that
 * fit across the view. scroll turns the offset into the index of the line at the leading edge and
 * loads or clears one slot as that index moves, and paint draws only the lines held in slots.
 * setup must run before scroll or paint.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingText {
  /**
   * Static, so the host given to the most recent setup is used by every instance.
   */
  private static TextHost host;
  private int scrollPos;
  private int lastIndex;
  private int currentSlot;
  /**
   * Ring of line indexes, one per slot at line number modulo slotCount; -1 marks an empty slot
   * that paint skips.
   */
  private int[] slotLines;
  /**
   * Cumulative start offset of each line along the scroll axis, summed from the measured heights
   * of earlier lines.
   */
  private short[] lineOffsets;
  private int slotCount;
  /**
   * Index of the first null line, which equals the number of lines filled from the text.
   */
  private int firstEmpty;
  private String[] lines;
  private int totalHeight;
  private int visibleCount;
  private int x;
  private int top;
  private int lineHeight;
  private int height;
  private int viewWidth;
  private boolean wrap;
  private boolean active;
  private int maxLines;

  public ScrollingText() {
    maxLines = 0;
    firstEmpty = -1;
    totalHeight = 0;
  }

  public final void setup(String text, int top, int x, int lineHeight, int height, int viewWidth, TextHost textHost) {
    this.top = top;
    this.x = x;
    this.lineHeight = lineHeight;
    this.height = height;
    this.viewWidth = viewWidth;
    host = textHost;
    this.wrap = true;
    this.active = true;
    this.maxLines = 470;
    String[] lines = new String[this.maxLines];
    int lineIndex = 0;
    int i = 0;
    char[] charArray = text.toCharArray();
    // Split the text into lines at '\n'
    for (i = 0; i < charArray.length; i++) {
      // A line gets an empty string only once a character reaches it, so a trailing newline leaves
      // the next line null.
      if (lines[lineIndex] == null) {
        lines[lineIndex] = "";
      }
      if ((charArray[i] == '\n')) {
        lineIndex++;
      } else {
        lines[lineIndex] += charArray[i];
      }
    }
    this.lines = lines;
    // Lines that fit across viewWidth, rounded to nearest, plus one for a partly visible line;
    // viewWidth 200 and lineHeight 20 give 10 + 1 = 11.
    this.visibleCount = (this.viewWidth + this.lineHeight / 2) / this.lineHeight + 1;
    this.slotCount = this.visibleCount;
    reset();
    if (this.active) {
      this.slotLines = new int[this.slotCount];
      this.lineOffsets = new short[this.lines.length];
      this.firstEmpty = -1;
      int offset = 0;
      for (i = 0; i < this.lineOffsets.length; i++) {
        if (this.lines[i] != null) {
          short[] sizes = host.measure(this.lines[i], this.height, false);
          this.lineOffsets[i] = (short) offset;
          // Advances by sizes[0] times lineHeight; with sizes[0] of 3 and lineHeight 20 the next
          // line starts 60 further on.
          offset += this.lineHeight + (sizes[0] - 1) * this.lineHeight;
        } else if ((this.firstEmpty == -1) && (this.lines[i] == null)) {
          this.firstEmpty = i;
        }
      }
      this.totalHeight = offset;
      for (i = 0; i < this.slotCount; i++) {
        clearSlot(i);
      }
    }
  }

  public final void scroll(int delta) {
    PointerState.dragOffset += delta;
    if ((PointerState.isPressed()) && 
      (PointerState.contains(PointerState.pointerX(), PointerState.pointerY(), this.top, this.x, this.height, this.viewWidth + 70))) {
      PointerState.dragging = true;
    }
    if (PointerState.isReleased()) {
      PointerState.dragging = false;
    }
    if (PointerState.dragging) {
      int pullStep = PointerState.pullStep();
      if (pullStep > 10) {
        pullStep = 10;
      }
      if (pullStep < -10) {
        pullStep = -10;
      }
      PointerState.dragOffset -= pullStep;
      if (PointerState.dragOffset <= 0) {
        PointerState.dragOffset = 0;
      }
      PointerState.speed = 0;
    }
    this.scrollPos = PointerState.dragOffset;
    if (this.scrollPos < 0) {
      if (this.wrap) {
        if (this.active) {
          for (int j = 0; j < this.slotCount; j++) {
            clearSlot(j);
          }
        }
        // Jumps past every line start so the search below picks the last line; the slots were
        // cleared above.
        this.scrollPos = ((this.maxLines + this.visibleCount) * this.lineHeight - 1);
      } else {
        this.scrollPos = 0;
        PointerState.dragOffset = 0;
      }
    } else if (this.scrollPos > this.totalHeight + this.viewWidth) {
      if (this.wrap) {
        reset();
      } else {
        this.scrollPos = ((this.maxLines + this.visibleCount) * this.lineHeight);
      }
    }
    // Finds the last line whose start offset is at or before scrollPos, defaulting to the final
    // line.
    int index = this.firstEmpty - 1;
    for (int j = 0; j < this.firstEmpty - 1; j++) {
      if (this.scrollPos < this.lineOffsets[(j + 1)]) {
        index = j;
        break;
      }
    }
    this.currentSlot = (index % this.slotCount);
    // A forward step loads the new leading line into its ring slot, replacing the line that left
    // the view.
    if (index > this.lastIndex) {
      if ((index < this.maxLines) && (index >= 0)) {
        loadSlot(index, this.currentSlot);
      } else {
        clearSlot(this.currentSlot);
      }
    } else if (index < this.lastIndex) {
      // Backward, the line slotCount-1 behind the leading one re-enters in the next slot; the
      // lower bound keeps that index non-negative.
      if ((index >= this.slotCount - 1) && (index <= this.maxLines + this.slotCount)) {
        loadSlot(index - this.slotCount + 1, (this.currentSlot + 1) % this.slotCount);
      } else {
        clearSlot((this.currentSlot + 1) % this.slotCount);
      }
    }
    this.lastIndex = index;
  }

  public final void paint(Graphics g) {
    g.setClip(this.x - 35, this.top, this.viewWidth, this.height);
    if (this.active) {
      for (int i = 0; i < this.slotCount; i++) {
        if ((this.slotLines[i] > -1) && (this.lines[this.slotLines[i]] != null)) {
          short[] sizes = host.measure(this.lines[this.slotLines[i]], this.height, false);
          // Position is the line offset minus scrollPos from the view's right edge, so the leading
          // line sits at x + viewWidth and earlier lines lie to its left.
          host.draw(Fonts.regular, this.lines[this.slotLines[i]], sizes, 200, this.x + this.viewWidth + (this.lineOffsets[this.slotLines[i]] - this.scrollPos), 0, -1, 1, -1);
        }
      }
    }
  }

  private void loadSlot(int sourceLine, int slot) {
    clearSlot(slot);
    if (this.active) {
      this.slotLines[slot] = sourceLine;
    }
  }

  private void clearSlot(int slot) {
    if (this.active) {
      this.slotLines[slot] = -1;
    }
  }

  private void reset() {
    this.currentSlot = 0;
    // -1 makes index 0 count as a forward step on the next scroll, so slot 0 gets loaded.
    this.lastIndex = -1;
    this.scrollPos = 0;
    PointerState.dragOffset = 0;
  }

  public final void release() {
    reset();
    // With these arrays dropped, setup must run again before scroll or paint.
    this.lines = null;
    this.slotLines = null;
    this.lineOffsets = null;
    System.gc();
  }
}
