public final class MenuScreen extends GameState
{
    // Runs one op of a cell's script; false means the script has to wait at this op.
    private static boolean executeOp(final int element, final int cellIndex, final int opIndex, final int valueSlot, final boolean skip) {
        // Only wait ops return false. Action and control ops always return true.
        boolean result = true;
        switch (GameState.cellRects[element][cellIndex][opIndex][1]) {
            case 1: {
                // When skip is set, no action runs, but the counter below still advances.
                if (!skip) {
                    final short[] array = GameState.cellRects[element][cellIndex][opIndex];
                    // Every action op except 22 clears pendingEntry. Op 22 sets it back to 0 only
                    // when it was -1, so an entry already under way survives.
                    if (array[0] != 22) {
                        GameState.pendingEntry = -1;
                    }
                    switch (array[0]) {
                        case 55: {
                            FieldUnit.setText(GameState.pendingMessage, 6, array[2]);
                            // resultCode keeps only the low 8 bits of array[2].
                            GameState.resultCode = (byte) array[2];
                            GameState.applyActive(8, false, false);
                            GameState.pendingMessage = null;
                            GameState.selectChannel(24);
                            break;
                        }
                        case 45: {
                            final FieldUnit lr = (FieldUnit) Unit.board[0][1][array[2]];
                            Unit.unregisterEntity(lr);
                            if (array[3] == 1) {
                                // The effect is placed half the unit's size times 28 to the right
                                // and 10 above. Size 3 gives posX + 28, and size 4 gives posX +
                                // 56.
                                FieldUnit.spawnEffect(lr.posX + (lr.size >> 1) * 28, lr.posY - 10, array[4], true);
                                break;
                            }
                            break;
                        }
                        case 37: {
                            Unit.unregisterEntity(Unit.hoverPiece);
                            break;
                        }
                        case 41: {
                            Unit.unregisterEntity(Unit.findFirstOfKind(array[2]));
                            if (array[2] == 2) {
                                Unit.resetSelection();
                                break;
                            }
                            break;
                        }
                        case 20: {
                            if (!skip) {
                                GameState.cellValues[valueSlot] = array[2];
                                if (GameState.screenId == 61) {
                                    GameState.applyActive(19, true, false);
                                    break;
                                }
                                break;
                            }
                            else {
                                break;
                            }
                        }
                        case 21: {
                            if (!skip) {
                                if (array[4] != -1) {
                                    GameState.addMenuItemEx(array[2], GameState.textFromCode(array[3]), -1, -1, GameState.textFromCode(array[4]));
                                    break;
                                }
                                GameState.showMessage(array[2], GameState.textFromCode(array[3]));
                                break;
                            }
                            else {
                                break;
                            }
                        }
                        case 23: {
                            beginNewGame();
                            GameState.resetIndex = -1;
                            break;
                        }
                        case 22: {
                            if (GameState.screenId == 59) {
                                GameState.setVisible(3, 22, true);
                                GameState.setVisible(3, 24, true);
                                GameState.setAltFrame(3, 23, true);
                            }
                            if (GameState.pendingEntry == -1) {
                                GameState.pendingEntry = 0;
                            }
                            if (!skip) {
                                if (array[4] > 0) {
                                    GameState.applyActive(8, false, false);
                                    break;
                                }
                                GameState.applyActive(8, true, false);
                                GameState.setShortAt(8, 0, 7, -1);
                                short tileIndex;
                                // Slot 5 names a tileTable row for the label position. Both -1 and
                                // 255 mean no row and fall back to 16, 33.
                                if ((tileIndex = array[5]) != -1 && tileIndex != 255) {
                                    final int labelX = GameState.tileTable[tileIndex][3];
                                    final int labelY = GameState.tileTable[tileIndex][4];
                                    GameState.setShortAt(8, 0, 5, labelX);
                                    GameState.setShortAt(8, 0, 6, labelY);
                                }
                                else {
                                    GameState.setShortAt(8, 0, 5, 16);
                                    GameState.setShortAt(8, 0, 6, 33);
                                }
                                GameState.setEscapedLabel(8, 2, GameState.textFromCode(array[2]));
                                GameState.setEnabled(8, 3, array[3] > 0);
                                GameState.textVisible = false;
                                break;
                            }
                            break;
                        }
                        case 49: {
                            GameState.targetIndex = element;
                            if (GameState.isActive(40)) {
                                GameState.setActive(40, false);
                                break;
                            }
                            break;
                        }
                        case 50: {
                            Unit.resetSelection();
                            break;
                        }
                        case 47: {
                            GameState.currentItem = (byte) array[2];
                            int i = 0;
                            // Only the first itemData entry equal to currentItem spawns an effect;
                            // this break leaves the loop, not the switch. With no match, the item
                            // is still recorded but nothing is shown.
                            while (i < GameState.itemData.length) {
                                if (GameState.itemData[i] == GameState.currentItem) {
                                    // The row-column index is moved back by twice gridHeight and
                                    // forward by 4. With gridHeight 10, the effect lands 20 - 4 =
                                    // 16 positions before the item's own index.
                                    final int tile = Unit.indexOfColumnRow(Unit.mapToScreenX(GameState.cachedPalette[i]), Unit.mapToScreenY(GameState.cachedPalette[i])) - (GameState.gridHeight << 1) + 4;
                                    final int x = Unit.mapToScreenX(tile);
                                    final int y = Unit.mapToScreenY(tile);
                                    FieldUnit.spawnEffect(x, y, 0, true);
                                    Unit.focusAt(x, y, 0);
                                    break;
                                }
                                ++i;
                            }
                            break;
                        }
                        case 26: {
                            Unit pendingTarget = null;
                            // Offline, screens 24 and 36 only update the run state and leave the
                            // cursor target unchanged.
                            if (!GameState.isConnected()) {
                                if (GameState.screenId == 24) {
                                    Unit.updateRunState();
                                    break;
                                }
                                if (GameState.screenId == 36) {
                                    final Unit player = Unit.findByType(1);
                                    // The cursor is kept in view coordinates: the player's world
                                    // position minus the camera.
                                    GameState.cursorX = player.posX - GameState.camX;
                                    GameState.cursorY = player.posY - GameState.camY;
                                    GameState.refreshView();
                                    Unit.updateRunState();
                                    break;
                                }
                                if (GameState.screenId == 56) {
                                    pendingTarget = Unit.board[0][5][0];
                                    pendingTarget.sprite.setFrame(4, -1);
                                    pendingTarget.engaged = true;
                                    Unit.focusOn(pendingTarget);
                                }
                                if (GameState.screenId == 65) {
                                    pendingTarget = Unit.board[0][5][0];
                                    pendingTarget.sprite.setFrame(4, -1);
                                    pendingTarget.engaged = true;
                                    Unit.focusOn(pendingTarget);
                                }
                            }
                            // Status 137 overrides any target chosen above and restarts the
                            // cutscene timer.
                            if (GameState.statusOf(137) == 1) {
                                pendingTarget = Unit.board[0][1][0];
                                GameState.cutsceneTimer = 0L;
                            }
                            // Without a forced target, a non-negative array[2] picks the first
                            // unit of that kind and a negative one picks the hovered piece. If
                            // neither exists, nothing below runs and the cursor stays as it was.
                            if (pendingTarget == null) {
                                if (array[2] >= 0) {
                                    pendingTarget = Unit.findFirstOfKind(array[2]);
                                }
                                else {
                                    pendingTarget = Unit.hoverPiece;
                                }
                            }
                            if (pendingTarget != null) {
                                MenuScreen.resetState(true);
                                short frame = array[3];
                                // targetSide keeps the raw side; only the cursor frame is
                                // remapped. A side outside 0..3 is used as the frame unchanged.
                                GameState.targetSide = frame;
                                // side index to cursor frame
                                switch (frame) {
                                    case 0: {
                                        frame = 0;
                                        break;
                                    }
                                    case 1: {
                                        frame = 4;
                                        break;
                                    }
                                    case 2: {
                                        frame = 7;
                                        break;
                                    }
                                    case 3: {
                                        frame = 4;
                                        // Only side 3 changes the variant, and op 28 puts it back
                                        // to 0.
                                        GameState.cursorSprite.setVariant(2);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                GameState.targetEntity = pendingTarget;
                                GameState.cursorSprite.setFrame(frame, -1);
                            }
                            break;
                        }
                        case 28: {
                            GameState.cursorSprite.setVariant(0);
                            MenuScreen.resetState(false);
                            GameState.focusX = -1;
                            GameState.focusY = -1;
                            break;
                        }
                        case 56: {
                            final short targetMenu = array[2];
                            final short targetItem = array[3];
                            // A nonzero array[4] resets state and switches the menu state from
                            // array[5]. Unlike op 34, this op leaves the cursor and focus alone.
                            if (array[4] != 0) {
                                MenuScreen.resetState(true);
                                MenuScreen.setMenuState(array[5], targetMenu, targetItem);
                                MenuScreen.setTableFlag(-1, false);
                            }
                            // Screen 59, or -1 in either index, suppresses the visibility change.
                            if (GameState.screenId != 59 && targetMenu != -1 && targetItem != -1) {
                                GameState.setVisible(targetMenu, targetItem, true);
                                break;
                            }
                            break;
                        }
                        case 29: {
                            GameState.panelWidget.setShown(array[2] > 0);
                            GameState.panelWidget.setInteractive(array[2] > 0);
                            break;
                        }
                        case 31: {
                            final boolean flag = array[2] > 0;
                            // The table flag changes only when array[4] is 255. An array[3] of 255
                            // applies the flag to every entry through -1.
                            if (array[4] == 255) {
                                if (array[3] != 255) {
                                    MenuScreen.setTableFlag(array[3], flag);
                                    break;
                                }
                                MenuScreen.setTableFlag(-1, flag);
                                break;
                            }
                            else {
                                break;
                            }
                        }
                        case 33: {
                            if (array[2] != 255) {
                                // A value of 255 in the script becomes displayMode -1.
                                ViewSettings.displayMode = array[2];
                                break;
                            }
                            ViewSettings.displayMode = -1;
                            break;
                        }
                        case 40: {
                            // A positive argument turns wantsRefresh off; zero or less turns it
                            // on.
                            if (array[2] > 0) {
                                GameState.wantsRefresh = false;
                                break;
                            }
                            GameState.wantsRefresh = true;
                            break;
                        }
                        case 34: {
                            if (!GameState.isConnected() && GameState.isActive(8)) {
                                GameState.setVisible(8, 4, false);
                            }
                            final short targetMenu = array[2];
                            final short targetItem = array[3];
                            if (targetMenu == 39 && GameState.statusOf(136) == 1 && GameState.isConnected()) {
                                FieldUnit.highlight(targetMenu, targetItem, true);
                            }
                            if (array[4] != 0) {
                                MenuScreen.resetState(true);
                                // The cursor is switched off for item 3 of menu 6, and for menu 32
                                // when offline.
                                if (targetMenu == 6 && targetItem == 3 || targetMenu == 32 && !GameState.isConnected()) {
                                    GameState.cursorActive = false;
                                }
                                MenuScreen.setMenuState(array[5], targetMenu, targetItem);
                                GameState.focusX = targetMenu;
                                GameState.focusY = targetItem;
                                MenuScreen.setTableFlag(-1, false);
                            }
                            // setCursor runs whether or not array[4] asked for a menu change.
                            MenuScreen.setCursor(targetMenu, targetItem);
                            break;
                        }
                        case 27: {
                            // Connected status 136 takes precedence over 138. Only when neither
                            // applies does the op reset state and move the camera, and
                            // configureCamera takes the effect id first and the position after.
                            if (GameState.statusOf(136) == 1 && GameState.isConnected()) {
                                Unit.focusAt(array[2], array[3], 1);
                                FieldUnit.spawnEffect(array[2], array[3], array[4], true);
                                break;
                            }
                            if (GameState.statusOf(138) == 1 && GameState.isConnected()) {
                                if (array[5] == 1) {
                                    // With array[5] == 1, the position comes from layerData row
                                    // array[6], entry array[7], shifted from view to world by
                                    // adding the camera.
                                    FieldUnit.spawnEffect(GameState.layerData[array[6]][array[7]][2] + GameState.camX, GameState.layerData[array[6]][array[7]][3] + GameState.camY, array[4], true);
                                    break;
                                }
                                FieldUnit.spawnEffect(array[2], array[3], array[4], true);
                                break;
                            }
                            else {
                                MenuScreen.resetState(true);
                                MenuScreen.configureCamera(array[4], array[2], array[3]);
                                break;
                            }
                        }
                        case 32: {
                            if (array[2] > 0) {
                                GameState.incrementCounter();
                                break;
                            }
                            MenuScreen.releaseHold();
                            break;
                        }
                        case 38: {
                            if (array[2] > 0) {
                                MenuScreen.incrementBusyCount();
                                break;
                            }
                            MenuScreen.decrementBusyCount();
                            break;
                        }
                        case 39: {
                            GameState.resetIndex = array[2];
                            break;
                        }
                        case 36: {
                            // The entry is enabled when array[2] is 0.
                            GameState.setEnabled(array[3], array[4], array[2] == 0);
                            break;
                        }
                        case 51: {
                            if (!skip) {
                                if (array[4] > 0) {
                                    GameState.selectChannel(32);
                                    GameState.applyActive(9, false, false);
                                    break;
                                }
                                // The layer fields are set only when layer 9 is first opened.
                                // Later ops change only the label and the button.
                                if (!GameState.isActive(9)) {
                                    GameState.applyActive(9, true, false);
                                    int index = 0;
                                    if (array[5] == 0) {
                                        GameState.setShortAt(8, 0, 6, 0);
                                        index = 512;
                                    }
                                    else {
                                        GameState.setShortAt(52, 0, 6, 2);
                                        index = 514;
                                    }
                                    GameState.setShortAt(52, 0, 7, index);
                                }
                                GameState.setEscapedLabel(52, 2, GameState.textFromCode(array[2]));
                                GameState.setEnabled(52, 3, array[3] > 0);
                                GameState.setVisible(52, 4, array[3] > 0);
                                GameState.textVisible = false;
                                break;
                            }
                            break;
                        }
                    }
                }
                // the op counter is kept as two bytes at slots 2 and 3
                final int counter = GameState.toShort(GameState.cellFlags[element][cellIndex][2], GameState.cellFlags[element][cellIndex][3]);
                // Every action op moves the counter on by one, even when skip is set. A skipped op
                // is therefore passed over, not retried. Only the low 16 bits are kept: a counter
                // of 255 becomes 256, stored as slot 2 = 0 and slot 3 = 1.
                GameState.cellFlags[element][cellIndex][2] = (byte)(counter + 1);
                GameState.cellFlags[element][cellIndex][3] = (byte)(counter + 1 >>> 8);
                break;
            }
            case 0: {
                // A skipped wait op only advances the counter and reports success, so skipping
                // never stops at a prompt.
                if (skip) {
                    final int counter = GameState.toShort(GameState.cellFlags[element][cellIndex][2], GameState.cellFlags[element][cellIndex][3]);
                    GameState.cellFlags[element][cellIndex][2] = (byte)(counter + 1);
                    GameState.cellFlags[element][cellIndex][3] = (byte)(counter + 1 >>> 8);
                    break;
                }
                // A prompt opens only for op code -4 and only while noInput is clear. Setting
                // noInput below keeps later calls from rebuilding the same prompt while it is
                // shown.
                if (GameState.cellRects[element][cellIndex][opIndex][0] == -4 && !GameState.noInput) {
                    final int lastCell = GameState.cellFlags[element].length - 1;
                    // The last cell waits without a prompt unless startScript has set
                    // forceRefresh. A prompt opened from cell 0 clears that flag again.
                    if (!GameState.forceRefresh && cellIndex == lastCell) {
                        result = false;
                        break;
                    }
                    // While Unit.phase is 1, the op waits and opens nothing. It leaves
                    // pendingEntry, targetIndex and the flags untouched.
                    if (Unit.phase == 1) {
                        result = false;
                        break;
                    }
                    if (GameState.pendingEntry == -1) {
                        GameState.pendingEntry = 0;
                    }
                    GameState.targetIndex = element;
                    GameState.cellSlot = (byte)cellIndex;
                    GameState.noInput = true;
                    if (cellIndex == 0) {
                        GameState.forceRefresh = false;
                    }
                    int labelX;
                    int labelY;
                    short tileIndex;
                    // Slot 3 names a tileTable row for the label position. Both -1 and 255 mean no
                    // row and fall back to 16, 33.
                    if ((tileIndex = GameState.cellRects[element][cellIndex][opIndex][3]) != -1 && tileIndex != 255) {
                        labelX = GameState.tileTable[tileIndex][3];
                        labelY = GameState.tileTable[tileIndex][4];
                    }
                    else {
                        labelX = 16;
                        labelY = 33;
                    }
                    final short textCode = GameState.cellRects[element][cellIndex][opIndex][4];
                    GameState.resetLayer(8);
                    GameState.textVisible = false;
                    GameState.addMenuEntry(1, "", 51, -1, null, labelX, labelY, "");
                    GameState.setEscapedLabel(8, 2, GameState.textFromCode(textCode));
                }
                // A wait op never reports done and never moves the counter itself, whether or not
                // it opened a prompt.
                result = false;
                break;
            }
            case 2: {
                final short[] array2 = GameState.cellRects[element][cellIndex][opIndex];
                switch (array2[0]) {
                    case -2: {
                        // jump: move the op counter by the given offset
                        final int target = GameState.toShort(GameState.cellFlags[element][cellIndex][2], GameState.cellFlags[element][cellIndex][3]) + array2[2];
                        // No extra step is added here. With the counter at 10 and an offset of -4,
                        // the counter becomes 6. Clearing jumpPending and jumpTarget ends any
                        // branch that a -1 op set up.
                        GameState.cellFlags[element][cellIndex][2] = (byte) target;
                        GameState.cellFlags[element][cellIndex][3] = (byte) (target >>> 8);
                        GameState.jumpPending = false;
                        GameState.jumpTarget = -1;
                        return result;
                    }
                    case -1: {
                        GameState.jumpPending = true;
                        // A -1 op reads its target from slot 0 of the op after it, so that
                        // following op has to exist in the cell.
                        GameState.jumpTarget = GameState.cellRects[element][cellIndex][opIndex + 1][0];
                        final int counter = GameState.toShort(GameState.cellFlags[element][cellIndex][2], GameState.cellFlags[element][cellIndex][3]);
                        GameState.cellFlags[element][cellIndex][2] = (byte)(counter + 1);
                        GameState.cellFlags[element][cellIndex][3] = (byte)(counter + 1 >>> 8);
                        return result;
                    }
                    default: {
                        // Any other control op returns true and leaves the counter where it is.
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Starts the script of one cell, chosen by the type byte in cellFlags slot 18. Setting
     * forceRefresh lets a wait op on the last cell open its prompt.
     */
    private static void startScript(final int element, final int cellIndex) {
        GameState.cellSlot = (byte)cellIndex;
        GameState.forceRefresh = true;
        GameState.clearPendingTarget();
        switch (GameState.cellFlags[element][cellIndex][18]) {
            case 6: {
                final short stateIndex = GameState.cellRects[element][cellIndex][0][5];
                final FieldUnit lr = Unit.findUnitAt(1, GameState.stateTable[stateIndex][1]);
                byte defaultState = -1;
                // Only state index 0 reads FieldUnit.defaultState; any other index leaves it at
                // -1. So lastKind 6 needs index 0, a kind-2 unit and a default state of 2.
                switch (stateIndex) {
                    case 0: {
                        defaultState = FieldUnit.defaultState;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (lr != null && lr.kind == 2 && defaultState == 2) {
                    Unit.lastKind = 6;
                }
                if (lr != null) {
                    Unit.unregisterEntity(lr);
                    GameState.applyActive(33, false, true);
                    GameState.applyActive(42, false, true);
                    break;
                }
                break;
            }
            case 11: {
                final short opCode = GameState.cellRects[element][cellIndex][0][0];
                if (opCode == -6) {
                    openScreen(true);
                    final short unitIndex = GameState.cellRects[element][cellIndex][0][3];
                    if ((GameState.selectedEntity = Unit.board[0][0][unitIndex]).colOffset == 102) {
                        if (GameState.selectedEntity.owner.animation != null) {
                            Unit.lastKind = 4;
                            final Animation animation = GameState.selectedEntity.owner.animation;
                            // With an animation present, lastKind stays 4 only for types 13 and
                            // 14, which finish their action first. Any other type resets it to -1.
                            if (animation.animType != 13 && GameState.selectedEntity.owner.animation.animType != 14) {
                                Unit.lastKind = -1;
                            }
                            else {
                                GameState.selectedEntity.owner.finishAction();
                            }
                        }
                        else {
                            Unit.lastKind = 4;
                        }
                        Unit.unregisterEntity(GameState.selectedEntity.owner);
                    }
                    else {
                        GameState.tableIndex = (byte)unitIndex;
                        GameState.slotFlags = null;
                        // slotFlags is always a new three-byte array, so no values carry over from
                        // the previous unit.
                        GameState.slotFlags = new byte[3];
                        final Unit unit;
                        if ((unit = Unit.board[0][0][GameState.tableIndex]) == null) {
                            GameState.partyMode = 0;
                            for (int i = 0; i < GameState.slotFlags.length; ++i) {
                                // Without a unit, the three flags are table 7 columns 6, 7 and 8
                                // of the row.
                                GameState.slotFlags[i] = (byte)GameState.getTable(7)[GameState.tableIndex][i + 6];
                            }
                        }
                        else {
                            int base;
                            // With a unit, facing2 picks the start column: 11 when it is 1 and 18
                            // otherwise. Every second column is read from there, so 18, 20 and 22.
                            if ((GameState.partyMode = (byte)unit.facing2) == 1) {
                                base = 11;
                            }
                            else {
                                base = 18;
                            }
                            for (int j = 0; j < GameState.slotFlags.length; ++j) {
                                GameState.slotFlags[j] = (byte)GameState.getTable(7)[GameState.tableIndex][base + (j << 1)];
                            }
                        }
                        GameState.applyActive(38, true, false);
                    }
                }
                else {
                    final short typeRow = GameState.cellRects[element][cellIndex][0][3];
                    final Unit found;
                    if ((found = Unit.findByType(GameState.getTable(19)[typeRow][2])) != null) {
                        openScreen(true);
                        GameState.selectedEntity = found;
                        // A negative colOffset leaves lastKind unchanged, sets pendingFlag and
                        // only focuses the unit.
                        if (found.colOffset >= 0) {
                            Unit.lastKind = 1;
                            if (GameState.selectedEntity.owner != null && GameState.selectedEntity.animState == 0) {
                                Unit.unregisterEntity(GameState.selectedEntity.owner);
                            }
                            else {
                                if (GameState.selectedEntity.busy) {
                                    Unit.lastKind = -1;
                                }
                                Unit.focusOn(GameState.selectedEntity);
                            }
                        }
                        else {
                            GameState.pendingFlag = 1;
                            Unit.focusOn(found);
                        }
                    }
                    else {
                        final short typeRow2 = GameState.cellRects[element][cellIndex][0][3];
                        GameState.tableIndex = (byte)GameState.getTable(19)[typeRow2][2];
                        GameState.slotFlags = null;
                        GameState.slotFlags = new byte[3];
                        // If the unit already exists, the new slotFlags stays all zero.
                        if (Unit.board[0][0][GameState.tableIndex] == null) {
                            GameState.partyMode = 0;
                            for (int i = 0; i < GameState.slotFlags.length; ++i) {
                                GameState.slotFlags[i] = (byte)GameState.getTable(7)[GameState.tableIndex][i + 6];
                            }
                        }
                        // Layer 33 is closed before layer 38 opens.
                        if (GameState.isActive(33)) {
                            GameState.applyActive(33, false, false);
                        }
                        GameState.applyActive(38, true, false);
                    }
                }
                break;
            }
            case 2: {
                final short unitIndex = GameState.cellRects[element][cellIndex][0][3];
                if (Unit.board[0][0][unitIndex] == null) {
                    GameState.maxEnergy = 800;
                    GameState.tableIndex = (byte)unitIndex;
                    GameState.slotFlags = null;
                    GameState.slotFlags = new byte[3];
                    final Unit unit;
                    if ((unit = Unit.board[0][0][GameState.tableIndex]) == null) {
                        GameState.partyMode = 0;
                        for (int i = 0; i < GameState.slotFlags.length; ++i) {
                            GameState.slotFlags[i] = (byte)GameState.getTable(7)[GameState.tableIndex][i + 6];
                        }
                    }
                    else {
                        int base;
                        if ((GameState.partyMode = (byte)unit.facing2) == 1) {
                            base = 11;
                        }
                        else {
                            base = 18;
                        }
                        for (int j = 0; j < GameState.slotFlags.length; ++j) {
                            GameState.slotFlags[j] = (byte)GameState.getTable(7)[GameState.tableIndex][base + (j << 1)];
                        }
                    }
                    if (GameState.isActive(33)) {
                        GameState.applyActive(33, false, false);
                    }
                    GameState.applyActive(38, true, false);
                    break;
                }
                openScreen(true);
                GameState.selectedEntity = Unit.board[0][0][unitIndex];
                GameState.tableIndex = (byte)unitIndex;
                GameState.applyActive(38, true, false);
                break;
            }
            case 7: {
                selectItem(3);
                break;
            }
            case 10: {
                selectItem(4);
                break;
            }
            case 8: {
                selectItem(10);
                break;
            }
            case 3: {
                GameState.maxEnergy = 800;
                GameState.savedIndex = 2;
                GameState.phase3 = 0;
                MenuScreen.setNextState(6);
                break;
            }
            case 9: {
                short pid;
                // Op -10 keeps the unit id in slot 5 and other ops keep it in slot 3. Only -10
                // sets lastKind 5.
                if (GameState.cellRects[element][cellIndex][0][0] == -10) {
                    pid = GameState.cellRects[element][cellIndex][0][5];
                }
                else {
                    pid = GameState.cellRects[element][cellIndex][0][3];
                }
                Unit unit2 = null;
                boolean queued = false;
                // 254 picks the first busy unit in slots 0..6, else the first present one
                if (pid == 254) {
                    int chosen = -1;
                    int first = -1;
                    for (int l = 0; l <= 6; ++l) {
                        final Unit candidate;
                        if ((candidate = Unit.board[0][1][l]) != null) {
                            if (first == -1) {
                                first = l;
                            }
                            if (candidate.busy) {
                                chosen = l;
                                break;
                            }
                        }
                    }
                    // If no slot in 0..6 holds a busy unit, the first occupied slot is used.
                    if (chosen == -1) {
                        chosen = first;
                    }
                    unit2 = Unit.board[0][1][chosen];
                }
                else {
                    unit2 = Unit.board[0][1][pid];
                    // When the slot is empty, a row with loadBuffer 2 and the same pid marks the
                    // unit as queued. That leads to savedIndex 3 instead of 1.
                    if (Unit.pendingRows != null && unit2 == null) {
                        for (int row = 0; row < Unit.pendingRows.length; ++row) {
                            if (Unit.loadBuffer[row] == 2 && Unit.pendingRows[row] == pid) {
                                queued = true;
                                break;
                            }
                        }
                    }
                }
                if (unit2 != null) {
                    openScreen(true);
                    Unit.unregisterEntity((FieldUnit)unit2);
                    if (GameState.cellRects[element][cellIndex][0][0] == -10) {
                        Unit.lastKind = 5;
                    }
                }
                else {
                    GameState.savedIndex = (queued ? 3 : 1);
                    MenuScreen.setNextState(6);
                }
                break;
            }
            case 1: {
                final short unitIndex = GameState.cellRects[element][cellIndex][0][4];
                if (Unit.board[0][1][unitIndex] == null) {
                    GameState.maxEnergy = 800;
                    GameState.savedIndex = 1;
                    GameState.phase3 = 0;
                    MenuScreen.setNextState(6);
                    break;
                }
                openScreen(true);
                final FieldUnit lr2 = (FieldUnit)Unit.board[0][1][unitIndex];
                Unit.unregisterEntity(lr2);
                Unit.lastKind = 0;
                break;
            }
            case 12: {
                // An argument of 5 or more enables all hints at level 4. Lower values clear A and
                // C but leave hintB as it was.
                if (GameState.cellRects[element][cellIndex][0][3] >= 5) {
                    GameState.hintLevel = 4;
                    GameState.hintA = 1;
                    GameState.hintC = 1;
                    GameState.hintB = 1;
                }
                else {
                    GameState.hintLevel = 0;
                    GameState.hintA = 0;
                    GameState.hintC = 0;
                }
                final FieldUnit unitAt;
                if ((unitAt = Unit.findUnitAt(16, 45)) != null) {
                    Unit.activeActor = unitAt;
                    // lastKind becomes -1 only if all three conditions hold; otherwise it is 3.
                    if (unitAt.kind != 7 && unitAt.baseDelay != -1 && GameState.hintF != -1) {
                        Unit.lastKind = -1;
                    }
                    else {
                        Unit.lastKind = 3;
                    }
                    Unit.unregisterEntity(unitAt);
                    GameState.applyActive(33, false, true);
                    GameState.applyActive(42, false, true);
                }
                break;
            }
        }
    }

    /**
     * Starts a new game from the menu. executeOp clears resetIndex right after calling this.
     */
    private static void beginNewGame() {
        MenuScreen.releaseSlot(3, 61);
        GameState.selectedEntity = null;
        // Sets only bit 0 of clearColor and keeps the other bits.
        GameState.clearColor |= 0x1;
        GameState.playerState.units[14] = 1;
        GameState.applyActive(47, true, false);
        GameState.applyActive(37, true, false);
        MenuScreen.advanceTimer();
        GameState.updateSelection(true, GameState.selectedUnit, (byte)0);
        GameState.setFlag(4);
        GameState.deferredFlag = false;
    }

    /**
     * Drops every cached entry but keeps the array and its length.
     */
    private static void clearBgCache() {
        for (int i = 0; i < GameState.entityArray.length; ++i) {
            GameState.entityArray[i] = null;
        }
    }

}
