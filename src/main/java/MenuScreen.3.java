import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends GameState {
  static void drawAligned(Graphics g, String text, int x, int y, int w, int h, int vAlign, int hAlign, int fontIdx, int drawMode, int startIdx, int scrollbar, int autoScroll) {
    if (text == null) return;
    int anchor = 0;
    int drawX = 0, drawY = 0;
    switch (vAlign) {
      // These are the standard MIDP anchors: 16 TOP, 2 VCENTER, 32 BOTTOM, 4 LEFT, 1 HCENTER, 8
      // RIGHT. An alignment outside 0..2 adds no anchor bit and leaves the coordinate at 0.
      case 0: anchor |= 16; drawY = y; break;
      case 1: anchor |= 2; drawY = y + (h >> 1); break;
      case 2: anchor |= 32; drawY = y + h; break;
    }
    switch (hAlign) {
      case 0: anchor |= 4; drawX = x; break;
      case 1: anchor |= 1; drawX = x + (w >> 1); break;
      case 2: anchor |= 8; drawX = x + w; break;
    }
    drawText = text;
    Sprite font = sprites[0][0];
    if (fontIdx >= 0) font.setFontIndex(fontIdx);
    if (drawMode == 2) {
      short[] lines = font.wrapText(drawText, w);
      font.getLineHeight();
      font.getLineSpacing();
      if (initialSlot == 17) {
        if (hasIconMarker(drawText)) {
          drawSelectableList(g, font, drawText, lines, drawX, drawY, anchor);
        } else {
          font.drawWrapped(g, drawText, lines, drawX, drawY, 0, -1, anchor);
        }
      } else {
        if (hasIconMarker(drawText)) {
          drawSelectableList(g, font, drawText, lines, drawX, drawY, anchor);
        } else {
          font.drawWrapped(g, drawText, lines, drawX, drawY, 0, -1, anchor);
        }
      }
      if (autoScroll == 1) {
        if (scrollDelay > 30) {
          // Starts only after more than 30 calls, then advances 30 * frameDelta / 1000 per call;
          // integer division makes this 0 while frameDelta is below 34.
          scrollOffset += 30 * Display2.frameDelta / 1000;
        } else scrollDelay++;
      }
    } else if (drawMode == 3) {
      // Uses the raw box rather than the aligned point.
      drawClippedText(g, drawText, x, y, w, h, vAlign, hAlign, font);
    } else if (drawMode == 4) {
      short[] lines = font.wrapText(drawText, w);
      int lineHeight = font.getLineHeight() + font.getLineSpacing();
      // Treats lines[0] as the wrapped line count and adds half a line of slack: 5 lines of height
      // 12 with startIdx 0 give 60 + 0 + 6 = 66.
      int maxScroll = lines[0] * lineHeight + startIdx + (lineHeight >> 1);
      Display2.setClip(Display2.screenGraphics, x, y, w, h);
      // Stops downward scrolling within 4 px of the end.
      if (scrollingDown && scrollOffset > maxScroll - 4) scrollingDown = false;
      startIdx = drawY + startIdx;
      if (hasIconMarker(drawText)) {
        drawSelectableList(g, font, drawText, lines, drawX, startIdx - scrollOffset, anchor);
      } else {
        font.drawWrapped(g, drawText, lines, drawX, startIdx - scrollOffset, 0, -1, anchor);
      }
      if (autoScroll == 1) {
        if (scrollDelay > 30) {
          scrollOffset += 30 * Display2.frameDelta / 1000;
        } else scrollDelay++;
      } else scrollDelay = 0;
      if (Display2.isKeyPressed(2) || Display2.isKeyPressed(14)) {
        scrollingDown = true;
        scrollingUp = false;
      } else if (Display2.isKeyPressed(1) || Display2.isKeyPressed(8)) {
        scrollingUp = true;
        scrollingDown = false;
      } else if (Display2.isKeyReleased(2) || Display2.isKeyReleased(14)) {
        scrollingDown = false;
      } else if (Display2.isKeyReleased(1) || Display2.isKeyReleased(8)) {
        scrollingUp = false;
      }
      // The +1 keeps a held key moving at least one pixel per frame even when the time-based step
      // rounds down to 0.
      if (scrollingUp && (scrollOffset -= 30 * Display2.frameDelta / 1000 + 1) <= 0) scrollOffset = 0;
      if (scrollingDown && (scrollOffset += 30 * Display2.frameDelta / 1000 + 1) <= 0) scrollOffset = 0;
      if (scrollOffset > maxScroll - h) scrollOffset = maxScroll - h;
      int clipH = Display2.getScreenHeight();
      // The full-width clip must be restored before the scrollbar saves and restores the current
      // clip.
      Display2.setClip(Display2.screenGraphics, 0, 0, 128, clipH);
      if (scrollbar == 1) {
        // scroll bar track and thumb at the right edge of the box
        int scrollH = h;
        int scrollY = y;
        int scrollX = x + w;
        int padY = 0;
        Graphics g2 = g;
        int cx = Display2.screenGraphics.getClipX();
        int cy = Display2.screenGraphics.getClipY();
        int cw = Display2.screenGraphics.getClipWidth();
        int ch2 = Display2.screenGraphics.getClipHeight();
        Display2.setClip(Display2.screenGraphics, scrollX, scrollY, 3, scrollH);
        Display2.screenGraphics.setColor(12310240);
        Display2.fillRect(g2, scrollX, scrollY, 3, scrollH);
        Display2.screenGraphics.setColor(3513565);
        int barH = scrollH >> 2;
        // The bar's offset scales scrollOffset over the travel range: with h 40 and maxScroll 100,
        // barH is 10, so an offset of 30 gives 30*30/60 = 15. maxScroll must differ from h or this
        // division throws ArithmeticException.
        int barY = scrollOffset * (scrollH - barH) / (maxScroll - scrollH);
        int barX = scrollX + padY / w + 1;
        barH -= 2;
        barY += y + 1;
        int padX = 0;
        Display2.fillRect(g2, barX, barY, 1, barH);
        Display2.setClip(Display2.screenGraphics, cx, cy, cw, ch2);
      }
    } else if (drawMode == 5) {
      int packed = packPageInfo(drawText, w, h, font);
      // The high 16 bits hold the page count and the low 16 bits the page height: 0x00030028 means
      // 3 pages of 40 px. A startIdx outside 0..pageCount-1 draws nothing.
      int pageCount = (packed >> 16) & 0xffff;
      int pageHeight = packed & 0xffff;
      if (startIdx >= 0 && startIdx < pageCount) {
        short[] lines = font.wrapText(drawText, w);
        font.drawWrapped(g, drawText, lines, drawX, drawY, startIdx * pageHeight, pageHeight, anchor);
      }
    } else {
      if (initialSlot == 17) {
        if (hasIconMarker(drawText)) {
          drawMarkupText(g, font, drawText, drawX, drawY, 0, drawText.length(), anchor);
        } else {
          font.drawString(g, drawText, drawX, drawY, anchor);
        }
      } else {
        if (hasIconMarker(drawText)) {
          drawMarkupText(g, font, drawText, drawX, drawY, 0, drawText.length(), anchor);
        } else {
          font.drawString(g, drawText, drawX, drawY, anchor);
        }
      }
    }
  }

  private static void setMenuState(int arg, int value1, int value2) {
    menuPending = true;
    menuParam1 = value1;
    menuParam2 = value2;
    menuMode = arg;
    switch (arg) {
      case 0: arg = 0; break;
      // Modes 0, 1 and 2 map to animations 0, 4 and 7; any other mode is used as the animation
      // index unchanged. Only mode 1 rewinds the frame.
      case 1: arg = 4; menuAnimator.setFrame(0); break;
      case 2: arg = 7; break;
    }
    menuAnimator.setAnimation(arg, -1);
  }

  // decodes the operands that follow an opcode; returns the offset after them
  private static int readOperands(byte[] buf, int offset, short[] out) {
    // out[0] receives the opcode. out must hold at least 11 entries, because opcode 55 fills
    // out[2] to out[10]. Unknown opcodes read no operands and leave out[2] upward as they were.
    int idx = readByteInto(buf, offset, out);
    out[1] = 1;
    switch (out[0]) {
      case 20: {
        out[2] = Display2.readShort(buf, idx);
        idx += 2;
        out[3] = -1;
        break;
      }
      case 21: {
        out[2] = (short)(buf[idx++] & 0xff);
        out[3] = Display2.readShort(buf, idx);
        idx += 2;
        out[4] = Display2.readShort(buf, idx);
        idx += 2;
        break;
      }
      case 22: {
        out[2] = Display2.readShort(buf, idx);
        idx += 2;
        out[3] = (short)(buf[idx++] & 0xff);
        out[4] = (short)(buf[idx++] & 0xff);
        out[5] = (short)(buf[idx++] & 0xff);
        break;
      }
      case 23:
      case 28:
      case 37:
      case 44:
      case 49:
      case 50: {
        // -1 marks an operand slot the opcode does not use.
        out[2] = -1;
        out[3] = -1;
        break;
      }
      case 26: {
        out[2] = Display2.readShort(buf, idx);
        idx += 2;
        out[3] = (short)(buf[idx++] & 0xff);
        break;
      }
      case 27: {
        out[2] = Display2.readShort(buf, idx);
        idx += 2;
        out[3] = Display2.readShort(buf, idx);
        idx += 2;
        out[4] = (short)(buf[idx++] & 0xff);
        break;
      }
      case 29:
      case 30:
      case 32:
      case 33:
      case 38:
      case 39:
      case 40:
      case 41:
      case 43:
      case 46: {
        out[2] = (short)(buf[idx++] & 0xff);
        out[3] = -1;
        break;
      }
      case 31:
      case 36:
      case 42: {
        out[2] = (short)(buf[idx++] & 0xff);
        out[3] = (short)(buf[idx++] & 0xff);
        out[4] = (short)(buf[idx++] & 0xff);
        break;
      }
      case 34:
      case 56: {
        out[2] = (short)(buf[idx++] & 0xff);
        out[3] = (short)(buf[idx++] & 0xff);
        out[4] = (short)(buf[idx++] & 0xff);
        out[5] = (short)(buf[idx++] & 0xff);
        break;
      }
      case 45: {
        out[2] = (short)(buf[idx++] & 0xff);
        out[3] = (short)(buf[idx++] & 0xff);
        out[4] = (short)(buf[idx++] & 0xff);
        break;
      }
      case 47: {
        // Opcodes 47 and 48 keep the byte's sign, so these operands range from -128 to 127; every
        // other byte operand is masked to 0 to 255.
        out[2] = (short)buf[idx++];
        break;
      }
      case 48: {
        out[2] = (short)buf[idx++];
        out[3] = (short)buf[idx++];
        break;
      }
      case 55: {
        out[2] = (short)(buf[idx++] & 0xff);
        out[3] = (short)(buf[idx++] & 0xff);
        out[4] = (short)(buf[idx++] & 0xff);
        out[5] = (short)(buf[idx++] & 0xff);
        out[6] = (short)(buf[idx++] & 0xff);
        out[7] = (short)(buf[idx++] & 0xff);
        out[8] = (short)(buf[idx++] & 0xff);
        out[9] = (short)(buf[idx++] & 0xff);
        out[10] = (short)(buf[idx++] & 0xff);
        break;
      }
    }
    return idx;
  }

  private static void refresh() {
    updateAll();
  }

  static void checkEntityCollisions() {
    if (entitiesFrozen) return;
    int pxDiffX = Math.abs(cameraX - prevCameraX);
    int pxDiffY = Math.abs(cameraY - prevCameraY);
    int[] cameraBox = new int[] {viewRect[0], viewRect[1], viewRect[2], viewRect[3]};
    int[] leftEdge = new int[] {0, 0, 0, 160};
    int[] topEdge = new int[] {0, 0, 128, 0};
    if ((scrollDirFlags & 1) != 0) {
      // The box stays in corner form; indexes 0 and 2 move horizontally and 1 and 3 vertically. A
      // scroll widens it by 56 px sideways, or by 84 when the camera moved more than 28 px, and
      // vertically by 28 or 42.
      cameraBox[0] = cameraBox[0] - 56;
      if (pxDiffX > 28) cameraBox[0] = cameraBox[0] - 28;
      // These strips cover the band just scrolled in, from -28 to the distance moved on the
      // leading side.
      leftEdge[0] = -28;
      leftEdge[2] = pxDiffX;
    }
    if ((scrollDirFlags & 2) != 0) {
      cameraBox[2] = cameraBox[2] + 56;
      if (pxDiffX > 28) cameraBox[2] = cameraBox[2] + 28;
      leftEdge[0] = 128 - pxDiffX;
      leftEdge[2] = 156;
    }
    if ((scrollDirFlags & 4) != 0) {
      cameraBox[3] = cameraBox[3] + 28;
      if (pxDiffY > 14) cameraBox[3] = cameraBox[3] + 14;
      topEdge[1] = 160 - pxDiffY;
      topEdge[3] = 174;
    }
    if ((scrollDirFlags & 8) != 0) {
      cameraBox[1] = cameraBox[1] - 28;
      if (pxDiffY > 14) cameraBox[1] = cameraBox[1] - 14;
      topEdge[1] = -14;
      topEdge[3] = pxDiffY;
    }
    for (int i = 0; i < entityCount; i++) {
      Unit unit = entities[i];
      if (unit == null) continue;
      if (Display2.intersects(unit.bounds, cameraBox) || Display2.intersects(unit.bounds, leftEdge) || Display2.intersects(unit.bounds, topEdge)
          || unit instanceof Unit2 && ((Unit2)unit).forceUpdate == 1) {
        if (unit instanceof Unit2) {
          ((Unit2)unit).forceUpdate = 0;
        }
        if (((unit instanceof Unit2)) && (unit.kind == 3)) {
          if ((unit.state == 2) || ((unit.state == 8) && (((Unit2)unit).rank >= 3) && (((Unit2)entities[i]).effectFlag == 0))) {
            int imgOffset = 0;
            // Ranks from 3 upward map to overlay frames 0, 1, 2 and so on.
            imgOffset += ((Unit2)unit).rank - 3;
            Unit.drawSprite(sprites[3][35], imgOffset, entities[i].x, entities[i].y, 0);
          }
          Unit.drawSprite(((Unit2)unit).unitInfo.units, ((Unit2)unit).rank <= 4 ? 0 : 1, ((Unit2)unit).x, ((Unit2)unit).y, 0);
        }
        if (unit.kind == 2) {
          int sprStart = 0;
          if (unit.state == 2) sprStart = unit.spawnX;
          unit.deactivate();
        } else if ((unit.kind == 5) && (unit.target == null)) {
          unit.deactivate();
        }
      }
    }
  }

  public static boolean onStateMessage(int arg) {
    switch (arg)
    {
    case 1:
    case 2:
    case 3:
    case 4:
    case 6:
    case 7:
    case 5:
    case 8:
      return true;
    }
    return false;
  }

  public static void unloadImageGroup(int arg)
  {
    int _flag = 0;
    switch (arg)
    {
    case 0:
      int _x = layerData[3][19][2];
      if (cursorX < _x)
      {
        cursorX = _x;
        setPanOffset(arg);
      }
      break;
    case 1:
      // The limit is x plus width from entry 19; the 15 px cursor must fit inside, so with x 10
      // and width 100 a cursorX of 100 becomes 95.
      _x = layerData[3][19][2] + layerData[3][19][5];
      if (cursorX + 15 > _x)
      {
        cursorX = _x - 15;
        setPanOffset(arg);
      }
      break;
    case 2:
      int _y = layerData[3][19][3];
      if (cursorY < _y)
      {
        cursorY = _y;
        setPanOffset(arg);
      }
      break;
    case 3:
      _y = layerData[3][19][3] + layerData[3][19][6];
      if (cursorY + 15 > _y)
      {
        cursorY = _y - 15;
        setPanOffset(arg);
      }
      break;
    case 4:
      _y = layerData[3][19][3];
      if (cursorY < _y)
      {
        cursorY = _y;
        _flag = 1;
      }
      _x = layerData[3][19][2];
      if (cursorX < _x)
      {
        cursorX = _x;
        _flag = 1;
      }
      if (_flag != 0)
      {
        scrollBy(-9, -9);
        // Keeps the low 16 bits and sets the high half to 0xFFF4.
        cursorOffset = (cursorOffset & 0xFFFF | 0xFFF40000);
      }
      break;
    case 5:
      _y = layerData[3][19][3];
      if (cursorY < _y)
      {
        cursorY = _y;
        _flag = 1;
      }
      _x = layerData[3][19][2] + layerData[3][19][5];
      if (cursorX + 15 > _x)
      {
        cursorX = _x - 15;
        _flag = 1;
      }
      if (_flag != 0)
      {
        scrollBy(9, -9);
        cursorOffset = (cursorOffset & 0xFFFF | 0xFFF40000);
      }
      break;
    case 6:
      _y = layerData[3][19][3] + layerData[3][19][6];
      if (cursorY + 15 > _y)
      {
        cursorY = _y - 15;
        _flag = 1;
      }
      _x = layerData[3][19][2] + layerData[3][19][5];
      if (cursorX + 15 > _x)
      {
        cursorX = _x - 15;
        _flag = 1;
      }
      if (_flag != 0)
      {
        scrollBy(9, 9);
        cursorOffset = (cursorOffset & 0xFFFF | 0xFFF40000);
      }
      break;
    case 7:
      _y = layerData[3][19][3] + layerData[3][19][6];
      if (cursorY + 15 > _y)
      {
        cursorY = _y - 15;
        _flag = 1;
      }
      _x = layerData[3][19][2];
      if (cursorX < _x)
      {
        cursorX = _x;
        _flag = 1;
      }
      if (_flag != 0)
      {
        scrollBy(-9, 9);
        cursorOffset = (cursorOffset & 0xFFFF | 0xFFF40000);
      }
      break;
    }
    // With both last camera values at -1, any offset set above is dropped.
    if ((lastCamX == -1) && (lastCamY == -1)) {
      cursorOffset = 0;
    }
  }

  private static void updateCursor()
  {
    if ((layerData != null) && 
      (layerData[12] != null) && (gridSlots != null))
    {
      short _layer_x = defaultScreenData[12][gridSlots[0]][2];
      short _layer_y = defaultScreenData[12][gridSlots[0]][3];
      short _spr_col = defaultScreenData[12][gridSlots[0]][5];
      short _spr_row = defaultScreenData[12][gridSlots[0]][6];
      int _spr_w = 0;
      int _spr_h = 0;
      if ((sprites != null) && (sprites[1] != null))
      {
        _spr_w = sprites[1][_spr_col].getFrameWidth(_spr_row);
        _spr_h = sprites[1][_spr_col].getFrameHeight(_spr_row);
      }
      // Adds a 1 px gap between columns and 2 px between rows.
      _spr_w++;
      _spr_h += 2;
      // lay the slots out in a two-column grid
      for (int _a = 1; _a < gridSlots.length; _a++)
      {
        int _mappedChan = gridSlots[_a];
        // Slot a sits in column a & 1 and row a >> 1: slot 3 goes one cell right and one cell down
        // from slot 0, which stays where it is.
        setShortAt(12, _mappedChan, 2, _layer_x + (_a & 0x1) * _spr_w);
        setShortAt(12, _mappedChan, 3, _layer_y + (_a >> 1) * _spr_h);
      }
    }
    int _index = gridIndex;
    if ((Display2.isKeyPressed(5)) || ((Display2.isKeyPressed(11)) && (focusLayer == 12)))
    {
      // The selection applies unless the last hint was for layer 12 with a different value.
      if ((lastHint != 12) || (lastHintValue == gridSlots[gridIndex])) {
        setSelection(12, gridSlots[gridIndex]);
      }
      Display2.clearKeys();
    }
    else if ((Display2.isKeyPressed(17)))
    {
      for (int _channel = 0; _channel < channelStates.length; _channel++)
      {
        if (channelStates[_channel][2] != 1)
        {
          channelStates[_channel][2] = 1;
          continue;
        }
      }
    }
    else if ((Display2.isKeyPressed(1)) || ((Display2.isKeyPressed(8)) && (focusLayer == 12)))
    {
      // A move of 2 is one row in the two-column grid; going past either end wraps to the other
      // end.
      gridIndex -= 2;
      if (gridIndex < 0) gridIndex = (gridSlots.length - 1);
    }
    else if ((Display2.isKeyPressed(2)) || ((Display2.isKeyPressed(14)) && (focusLayer == 12)))
    {
      gridIndex += 2;
      if (gridIndex > gridSlots.length - 1) gridIndex = 0;
    }
    else if ((Display2.isKeyPressed(19)))
    {
      setSelection(12, 19);
      Display2.clearKeys();
    }
    else if ((Display2.isKeyPressed(3)) || ((Display2.isKeyPressed(10)) && (focusLayer == 12)))
    {
      if (--gridIndex < 0) gridIndex = (gridSlots.length - 1);
    }
    else if ((Display2.isKeyPressed(4)) || ((Display2.isKeyPressed(12)) && (focusLayer == 12)))
    {
      gridIndex += 1;
      if (gridIndex > gridSlots.length - 1) gridIndex = 0;
    }
    // Only the old and new cells change their flag, so a frame without movement touches nothing.
    if (_index != gridIndex)
    {
      setCellFlag(12, gridSlots[_index], false);
      setCellFlag(12, gridSlots[gridIndex], true);
    }
  }

  public static boolean containsPoint(int[] rect)
  {
    // The comparisons are strict, so a cursor on the border counts as outside.
    if ((cursorX > rect[0]) && (cursorX < rect[0] + rect[2]) && (cursorY > rect[1]) && (cursorY < rect[1] + rect[3])) return true;
    return false;
  }

  private static void openScreen(boolean flag)
  {
    if (screenStates[33] == 0)
    {
      if (!flag)
      {
        selectChannel(35);
      }
      applyActive(33, false, true);
      applyActive(42, false, true);
    }
  }

  private static boolean isSpecialTileSet()
  {
    if (layerData[17][10][18] != 0) return true;
    return false;
  }

  static boolean isLocked(int group, int index)
  {
    if ((layerFlags[group][index] & 0x4) != 0) return true;
    return false;
  }

  static boolean isVisible2(int group, int index)
  {
    if ((layerFlags[group][index] & 0x1) != 0) return true;
    return false;
  }

  static void setLocked(int group, int index, boolean flag)
  {
    if (flag) {
      // -5 is ~4. Passing true clears bit 0x4, and isLocked then returns false.
      layerFlags[group][index] &= -5;
    } else
      layerFlags[group][index] |= 4;
  }

  static void setUnlocked(int group, int index, boolean flag)
  {
    setLocked(group, index, !flag);
  }

  private static void tickTimers()
  {
    // Only the timer is held while 16 is active; the counter always drops, never below 0.
    if (!isActive(16)) decrementTimer();
    decrementCounter();
  }

  private static void advanceCounter() {
    incrementTimer();
    busyCounter += 1;
  }

  static void updateRepeatKeys()
  {
    if (!keySequenceEnabled) return;
    if (Display2.isKeyPressed(keySequence[keySequenceIndex]))
    {
      keySequenceIndex += 1;
      if (keySequenceIndex >= keySequence.length)
      {
        keySequenceToggled = (!keySequenceToggled);
        // Completing the sequence toggles the mode; entry 24 is applied only when toggling on and
        // only while 22 is inactive.
        if ((keySequenceToggled) && (!isActive(22))) {
          applyActive(24, true, false);
        }
        keySequenceIndex = 0;
      }
    } else if (Display2.getPressedKey() != -1) keySequenceIndex = 0;
  }

  private static void decrementCounter()
  {
    busyCounter -= 1;
    if (busyCounter < 0) busyCounter = 0;
  }

  public static void decrementTimer()
  {
    timerCount -= 1;
    // While the count is at 0, every call clears the flagged entries again, except in mode 13.
    if (timerCount <= 0) {
      timerCount = 0;
      if (gameMode != 13)
        clearFlaggedEntries();
    }
  }
  public static void incrementTimer() { timerCount += 1; }

  public static void updateIdleFlag()
  {
    idleFlag = (idleCounter <= 0);
  }

  private static void decrementIdleCounter() { idleCounter -= 1; if (idleCounter <= 0) idleCounter = 0;
  }

  static boolean popQueue()
  {
    if (queueSize > 0)
    {
      // shift the queue one entry towards the front
      for (int i = 0; i < 14; i++)
      {
        for (int j = 0; j < 7; j++) queueData[i][j] = queueData[(i + 1)][j];
        queueTypes[i] = queueTypes[(i + 1)];
        queueParams[i] = queueParams[(i + 1)];
        queueValues[i] = queueValues[(i + 1)];
      }
      queueSize -= 1;
      currentType = queueTypes[0];
      currentParam = queueParams[0];
      currentValue = queueValues[0];
      decrementTimer();
      if (queueSize > 0) applyStartupChoice();
    }
    // Runs whether or not an entry was removed.
    if (false == reloadLevelImages()) 
      triggerEvents(4, -1, -1, -1);
    return queueSize > 0;
  }
  static void drawBackground() {
    Display2.setAlphaColor(2130706432);
    Display2.fillAlphaRect(Display2.screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  static void removeEntry()
  {
    int _a = selectedId;
    for (int _i = 0; _i < entryCount; _i++)
    {
      // Acts only on the first entry with the selected id.
      if (entryIds[_i] != _a) continue;
      decrementTimer();
      applyActive(_i, false, false);
      return;
    }
  }
}
