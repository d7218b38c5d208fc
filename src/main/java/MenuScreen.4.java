import java.util.Date;

import javax.microedition.rms.RecordStoreException;

public final class MenuScreen extends GameState{
	private static void resetGameState() {
		setEnabled(34, 7, true);
		setEnabled(34, 4, false);
		setLabelFromKey(34, 3, 13);
		// The list is emptied before the entries are added, so they are rebuilt from index 0.
		entryCount = 0;
		entryKinds = null;
		entryLabels = null;
		entryCosts = null;
		addEntry((byte) 0, textFromCode(5));
		if (supportsUrl)
			addEntry((byte) 1, textFromCode(6));
		addEntry((byte) 2, textFromCode(7));
		boolean layout2x3 = hardMode;
		if (hardMode)
			addEntry((byte) 3, textFromCode(8));
		addEntry((byte) 10, textFromCode(45));
		addEntry((byte) 5, textFromCode(175));
		addEntry((byte) 4, textFromCode(47));
		rebuildLayout();
		if (!isActive(20))
			setEntryKind(0, (byte) 0);
		// Entries 1 is conditional on supportsUrl, so indices 1 and 2 refer to different entries
		// depending on it.
		setEntryKind(1, (byte) 4);
		setEntryKind(2, (byte) 4);
		setTextSlot(textFromCode(11));
		boolean landscape = hardMode;
		setEnabled(34, 5, false);
	}

	private static void showLevelInfo() {
		// The first page enables only control 9 and the last page only control 7. A single page
		// counts as the first page.
		if (pageIndex == 0)
			setEnabled(41, 9, true);
		else if (pageIndex == pageCount - 1)
			setEnabled(41, 7, true);
		else {
			setEnabled(41, 7, true);
			setEnabled(41, 9, true);
		}
		String fmt = textFromCode(39);
		// The integer addition runs before the string concatenation, so page index 2 shows as "3".
		String szCurrentPage = pageIndex + 1 + "";
		messageArgs[0] = szCurrentPage;
		fmt = fillPlaceholders(fmt, messageArgs, '%');
		messageArgs[0] = pageCount + "";
		fmt = fillPlaceholders(fmt, messageArgs, '#');
		setEscapedLabel(41, 5, fmt);
		String szHintLeft = textFromCode(10240);
		textFromCode(10241);
		setEscapedLabel(41, 8, szHintLeft);
	}

	private static void refreshBuildingCounts() {
		int unitCount = 0;
		int count = 0;
		int nation = levelTable[currentLevel][5];
		int leaderId = levelTable[nation][0];
		// This counts the table rows of the same nation; the loop below counts the board units
		// whose team belongs to it.
		for (int i = 0; i < 7; ++i)
			if (nation == levelTable[i][5])
				++unitCount;

		for (int i = 0; i < Unit.board[0][0].length; ++i) {
			Unit unit;
			if ((unit = Unit.board[0][0][i]) != null && unit.team != -1) {
				if (levelTable[unit.team][5] == nation)
					++count;
			}
		}
		// Equal counts mean every such row has a unit on the board.
		if (unitCount == count) {
			scrollHorizontal(leaderId);
			if (isVisible(32, 7))
				selectChannel(30);
		} else if (isVisible(32, 7))
			selectChannel(32);
	}

	/**
	 * Event 0 fills the panel, 1 tears it down, 2 updates it each tick, 3 draws the background,
	 * and 5 runs the command given in elapsed.
	 */
	public static void handleTabEvent(int event, int elapsed) {
		if (event == 0) {

			applyActive(47, false, false);

			setEscapedLabel(29, 19, Display2.getText(26).toLowerCase());
			setVisible(29, 22, false);
			setVisible(29, 23, false);
			setVisible(29, 24, false);
			if (Unit.activeActor != null) {
				setEscapedLabel(29, 21, Unit.activeActor.getSpriteIndex() + "");
				setEscapedLabel(29, 20, Unit.activeActor.chooseMove() + "");
				if (Unit.activeActor.faction == 2) {
					setAltFrame(29, 19, false);
					setAltFrame(29, 21, false);
					setAltFrame(29, 20, false);
					setVisible(29, 17, false);
					setVisible(29, 18, false);
				}
			}
			if (currentChannel != 0)
				selectChannel(32);
			setEscapedLabel(29, 7, textFromCode(97));
			resetSelection();
			setFlagBit(indexOfSlot(selectedId), true);

			incrementTimer();
			setCellFlag(29, 9, true);
			redrawFlag = true;
			if (!isConnected())
				setEnabled(29, 8, false);
			else
				setEnabled(29, 8, true);
			if (selectedEntity != null && selectedEntity.colOffset != -1) {
				if (selectedEntity.colOffset != 100) {
					setEscapedLabel(29, 12,
							"" + lookupText(getTable(1)[selectedEntity.team][2], 1) + " "
									+ lookupText(35, 0) + selectedEntity.facing2);

					int attrRel[] = getTable(19)[selectedEntity.colOffset];
					setEscapedLabel(29, 7, lookupText(attrRel[17], 2));
					setEscapedLabel(29, 19, textFromCode(26) + ":");
					int atattrRel0 = attrRel[10];
					int attrRel18 = attrRel[18];
					int diff = getTable(20)[difficulty][9];
					int diffTerrain = getTable(20)[difficulty][10];

					// Integer percentage scaling: a value of 200 with diff 25 becomes 250.
					atattrRel0 += (atattrRel0 * diff / 100);
					attrRel18 += (attrRel18 * diffTerrain / 100);

					setEscapedLabel(29, 21, Display2.formatNumber(attrRel18, initialSlot, "\u00a0"));
					setEscapedLabel(29, 20, Display2.formatNumber(atattrRel0, initialSlot, "\u00a0"));
					setAltFrame(29, 12, true);
					setAltFrame(29, 7, true);
					setAltFrame(29, 16, true);
					setAltFrame(29, 14, true);
					setVisible(29, 17, true);
					setVisible(29, 18, true);
					setAltFrame(29, 19, true);
					setAltFrame(29, 21, true);
					setAltFrame(29, 20, true);

					applyEffects(selectedEntity, 29, 22, 24);
				} else {
					setEscapedLabel(29, 12,
							"" + lookupText(getTable(1)[selectedEntity.team][2], 1) + " "
									+ lookupText(35, 0) + selectedEntity.facing2);
					setEscapedLabel(29, 7, textFromCode(97));

					setAltFrame(29, 12, true);
					setAltFrame(29, 7, true);
					setAltFrame(29, 16, true);
					setAltFrame(29, 14, true);
					setVisible(29, 17, false);
					setVisible(29, 18, false);
					setAltFrame(29, 19, false);
					setAltFrame(29, 21, false);
					setAltFrame(29, 20, false);
				}
			} else {
				setVisible(29, 22, false);
				setVisible(29, 23, false);
				setVisible(29, 24, false);
			}
		}
		if (event == 3) {
			drawBackground();
		}
		if (event == 1) {
			Display2.refreshDisplay();
			resetLevel();
			decrementTimer();
			setActiveSimple(47, true);

			if (isConnected())
				syncPending = true;
			
			selectedEntity = null;

			// This releases layer 29's rows; event 0 has to rebuild the labels.
			runPhase(29);
		}

		if (event == 2) {
			cursorActive = false;
			currentKey = 29;
			if (clearPendingImage && redrawFlag) {
				setCellFlag(29, 9, true);
			}

			if ((Display2.isKeyDown(5) || Display2.isKeyDown(11))) {
				setSelection(29, 9);
			} else if (Display2.isKeyDown(19) && currentKey == 29 && isConnected()) {
				setSelection(29, 8);
				if (clearPendingImage)
					clearPendingImage = false;
			} else if (!Display2.isKeyDown(3) && !Display2.isKeyDown(10)
					&& (Display2.isKeyDown(4) || Display2.isKeyDown(12)) && isConnected()
					&& hitGroup <= 0) {
				selectChannel(35);
				setCellFlag(29, 8 + hitGroup, false);
				hitGroup++;
				setCellFlag(29, 8 + hitGroup, true);
			}
			int animTimer2 = 0;
			int speedUp2 = 0;
			if (Unit.activeActor != null) {
				if (!isConnected()) {
					animTimer2 = Unit.activeActor.timer;
				} else {
					// Online, the time since startTime2 is taken off the stored timer; offline,
					// the timer is shown as stored.
					animTimer2 = Unit.activeActor.timer
							- (int) ((accumulatedTimeMs - Unit.activeActor.startTime2));
				}
				// The 100L makes the product long before dividing. For example, a duration of
				// 60000 with 15000 left gives 75 percent.
				speedUp2 = (int) ((Unit.activeActor.duration - animTimer2) * 100L / Unit.activeActor.duration);
				int szSkillTag;
				if (Unit.activeActor.kind2 == 2) {
					szSkillTag = getTable(2)[Unit.activeActor.facing][44];
				} else if (Unit.activeActor.kind2 == 8) {
					szSkillTag = getTable(4)[Unit.activeActor.facing][19];
				} else {
					szSkillTag = getTable(3)[Unit.activeActor.facing][25];
				}

				setEscapedLabel(29, 12, lookupText(szSkillTag, 1));

			} else if (selectedEntity != null) {
				if (selectedEntity.colOffset != -1) {
					// An entry whose time has run out is removed, but its negative remainder is
					// still used below, so progress reaches 100 or more.
					if ((selectedEntity.timer - (int) ((accumulatedTimeMs - selectedEntity.startTime2))) <= 0) {
						removeEntry();
					}
					animTimer2 = selectedEntity.timer
							- (int) ((accumulatedTimeMs - selectedEntity.startTime2));
					speedUp2 = (int) ((selectedEntity.duration - animTimer2) * 100L / selectedEntity.duration);
				}
			}
			String szWorstMove = formatTime(animTimer2 / 1000);
			String szString1;
			if ((Unit.activeActor != null && Unit.activeActor.kind2 == 2) || selectedEntity == null
					|| selectedEntity.colOffset == -1) {
				szString1 = Unit.activeActor.getRemainingTicks() + "";
			} else {
				szString1 = selectedEntity.getRemainingTicks() + "";
			}
			setEscapedLabel(29, 14, szString1);
			setEscapedLabel(29, 16, szWorstMove);
			if (speedUp2 >= 100) {
				if (isConnected()) {
					if (selectedEntity != null && selectedEntity.colOffset != -1) {
						selectedEntity.resetCountdown();
					} else {
						Unit.activeActor.resetCountdown();
						setActiveSimple(27, false);
						setNextState(5);
						queueAction(29, 1);
					}
				} else {
					setEscapedLabel(29, 16, "00:00:00");
				}
				updateActive(39, true, true);
			}
			setClampedField(29, 13, speedUp2);

		}
		if (event == 5) {
			switch (elapsed) {
			case 8:
				Display2.refreshDisplay();
				selectChannel(35);
				removeEntry();
				Unit.clearSelection();
				centerMenu();
				updateActive(39, true, true);
				syncPending = true;
				break;
			case 9:
				activateSelected();

				if (Unit.activeActor != null) {
					byte kind = Unit.activeActor.kind2;
				}
				if (isConnected()) {
					syncPending = true;
					return;
				}
				break;
			default:
				break;
			}
		}
	}

	private static void drawEntries(boolean allowScroll) {
		if (itemCount == 0)
			return;

		drawWithClip(viewRect[0], viewRect[1], viewRect[2], viewRect[3]);
		// Each tab owns 7 rows of layer 27 starting at row 3. For example, tab 2 uses row 17.
		int tabCount = entryTotal / entriesPerPage;
		for (int i = 0; i < tabCount; ++i) {
			if (i == activePage) {
				setShortAt(27, 3 + i * 7, 13, 3);
				setShortAt(27, 3 + i * 7, 12, 133);
			} else {
				setShortAt(27, 3 + i * 7, 12, 116);
				setShortAt(27, 3 + i * 7, 13, 2);
			}
		}

		drawGroup(27, scrollBar.getScrollX(), scrollBar.getScrollY());

		restoreClip();

		// More than 4 tabs always shows the scroll bar, whatever the caller passed.
		if (entryTotal / entriesPerPage > 4) {
			allowScroll = true;
		}

		if (allowScroll) {
			scrollBar.drawScrollBar(Display2.canvas, viewRect[0] + viewRect[2] - 1, viewRect[1], viewRect[3]);
		}
	}

	public static void buildActionList() {
		for (int i = 0; i < 7; i++) {
			// entryIndex is not reset here, so matches are appended after any rows already cached.
			if (entryTable[i][18] == playerState.units[7]) {
				entryCache[entryIndex][0] = entryTable[i][4];
				entryCache[entryIndex][1] = entryTable[i][5];
				entryCache[entryIndex][2] = entryTable[i][19];
				entryCache[entryIndex][3] = entryTable[i][7];
				entryCache[entryIndex][4] = 1;
				entryCache[entryIndex][5] = i;
				entryIndex++;
			}
		}
		for (int i = 0; i < 6; i++) {
			if (MenuScreen.getTable(2)[i][43] == playerState.units[7]) {
				entryCache[entryIndex][0] = MenuScreen.getTable(2)[i][9];
				entryCache[entryIndex][1] = MenuScreen.getTable(2)[i][10];
				entryCache[entryIndex][2] = MenuScreen.getTable(2)[i][44];
				entryCache[entryIndex][3] = MenuScreen.getTable(2)[i][12];
				entryCache[entryIndex][4] = 1;
				entryCache[entryIndex][5] = i;
				entryIndex++;
			}
		}
		// Only cache rows whose column 4 is not 1 get a slot. One entry uses slot 8, two use slots
		// 10 and 11, and three or more use slots 7 to 9.
		if (entryIndex == 1 && entryCache[0][4] != 1) {
			markSlot(8);
			setSlotValue(8, entryCache[0][5]);
		}
		if (entryIndex == 2) {
			if (entryCache[0][4] != 1) {
				markSlot(10);
				setSlotValue(10, entryCache[0][5]);
			}
			if (entryCache[1][4] != 1) {
				markSlot(11);
				setSlotValue(11, entryCache[1][5]);
			}
		}
		if (entryIndex >= 3) {
			for (int i = 0; i < 3; i++) {
				if (entryCache[i][0] != -1 && entryCache[i][4] != 1) {
					markSlot(i + 7);
					setSlotValue(i + 7, entryCache[i][5]);
				}
			}
		}
	}

	/**
	 * A missing layer is ignored. The value is clamped to the range in fields 14 and 15, then
	 * stored in field 16.
	 */
	static void setClampedField(int id, int index, int val) {
		if (layerData[id] == null)
			return;
		short dm[] = layerData[id][index];
		if (val < dm[14])
			val = dm[14];
		else if (val > dm[15])
			val = dm[15];
		layerData[id][index][16] = (short) val;
	}

	private static int packPageInfo(String key, int width, int step, Sprite sprite) {
		short pageSize[] = sprite.measure(key, width);
		int h = step / (sprite.getLineHeight() + sprite.getSpacing());
		// A nonzero step shorter than one line still yields one line per page.
		if (step != 0 && h == 0)
			h = 1;
		// The high 16 bits hold the page count, rounded up, and the low 16 bits hold lines per
		// page. For example, 10 lines with h = 3 gives 3 full pages plus one partial, so (4 << 16)
		// | 3.
		return (int) ((pageSize[0] / h + (((int) (pageSize[0] % h) > 0) ? 1 : 0)) << 16 | h);
	}

	static void loadBlock(int mediaId) {
		// A block that is already loaded is kept; its resource is read only once.
		if (defaultScreenData[mediaId] != null)
			return;
		byte data[] = Display2.readResource(mediaId);
		int jj = 0;
		int count = 0;
		// each block: 8 header bytes, then a length-prefixed run of shorts
		for (int i = 0; i < data.length; i += 8, i += (Display2.readShort(data, i) + 1) << 1) {
			count++;
		}
		int size = 0;
		layerFlags[mediaId] = new short[count];
		defaultScreenData[mediaId] = new short[count][];
		labels[mediaId] = new String[count];
		for (int h = 0; h < count; h++) {
			// A block is 4 header shorts, a length short and that many shorts, so 5 + length in
			// all. For example, a length of 3 gives 8 shorts, or 16 bytes, which matches the step
			// of the counting loop. jj then lands on the next block.
			size = 5 + Display2.readShort(data, jj + 8);
			defaultScreenData[mediaId][h] = new short[size];
			labels[mediaId][h] = null;
			short data1[] = defaultScreenData[mediaId][h];
			for (int j = 0; j < size; j++, jj += 2)
				data1[j] = Display2.readShort(data, jj);
			if (data1[0] == 404)
				levelLoaded[mediaId] = true;
		}
	}

	/**
	 * The rows are set to null first, then the layer itself.
	 */
	static void runPhase(int mediaId) {
		if (layerData == null && defaultScreenData == null)
			return;
		if (layerData[mediaId] != null) {
			for (int i = 0; i < layerData[mediaId].length; i++) {
				layerData[mediaId][i] = null;
			}
			layerData[mediaId] = null;
		}
	}

	static void setTableFlag(int tableId, boolean set) {
		if (tableId >= 0) {
			setFlag(indexOfValue(tableId), set);
		} else {
			set = set;
			for (int i = 0; i < slotCount2; i++)
				setFlag(i, set);
		}
	}

	private static void loadTerrainFromResource() {
		byte[] data = Display2.readResource(0);

		int offset = 0;
		attackMode = 0;
		byte itemData1[] = new byte[frameCount];
		byte itemData2[] = new byte[frameCount];
		int itemData0[] = new int[frameCount * gridHeight];
		// Each record is an action byte, two skipped bytes, a column short and a row short, then a
		// payload of a length set by the action. An unknown action reads no payload, so the stream
		// may hold only the actions handled here.
		while (offset < data.length) {
			int pos = 0;
			int action = data[offset++] & 0xff;
			offset += 2;// skip
			short colIdx = Display2.readShort(data, offset);
			offset += 2;
			short rowIdx = Display2.readShort(data, offset);
			offset += 2;

			switch (action) {
			case 11:
				byte dup = data[offset++];
				byte itemId = data[offset++];
				byte mp = data[offset++];
				Unit.createUnit((byte) 8, mp, colIdx, rowIdx, dup, itemId).onAction((byte) 4);
				break;
			case 13:
				dup = data[offset++];
				itemId = data[offset++];
				mp = data[offset++];
				Unit.createUnit((byte) 1, mp, colIdx, rowIdx, dup, itemId).onAction((byte) 4);
				break;
			case 14:
				offset++;
				offset++;
				scrollX[0] = colIdx;
				scrollY[0] = rowIdx;
				camX = scrollX[0];
				camY = scrollY[0];
				Camera.setOrigin(camX, camY);
				break;
			case 16:
				{
					int tileId = data[offset++] + 1;
					int rx = Unit.toScreenX(colIdx + 14, rowIdx);
					int ry = Unit.toScreenY(colIdx + 14, rowIdx);
					byte stratum = data[offset++];
					if (stratum == 1) {
						if (data[offset] == 1)
							Unit.placeEffect(rx, ry, 1, 0xFC, tileId);
						else
							Unit.placeEffect(rx, ry, 1, 0xFE, tileId);
					} else
						Unit.placeEffect(rx, ry, 6, 0xFD, tileId);
					offset++;
				}
				break;
			// The stream may hold at most frameCount of these records, since itemData1 and
			// itemData2 have that length.
			case 21: {
				offset++;// skip
				int dup2 = data[offset++];
				byte fireType = data[offset++];
				int rx = Unit.toScreenX(colIdx, rowIdx);
				int ry = Unit.toScreenY(colIdx, rowIdx);
				dup2++;
				Unit.placeEffectFlag(rx, ry, 1, fireType, dup2, true);
				int grid = Unit.indexOfColumnRow(colIdx, rowIdx);
				itemData0[attackMode] = grid;
				itemData1[attackMode] = (byte) dup2;
				itemData2[attackMode] = fireType;
				attackMode++;
			}
				break;
			case 23:
				dup = data[offset++];
				itemId = data[offset++];
				Unit.createUnit((byte) 16, (byte) 1, colIdx, rowIdx, dup, itemId).onAction((byte) 4);
				break;

			}
		}

		// The arrays are trimmed to attackMode so that saveTerrain writes exactly the items read.
		itemKinds = new byte[attackMode];
		itemData = new byte[attackMode];
		cachedPalette = new short[attackMode];
		for (int i = 0; i < attackMode; i++) {
			cachedPalette[i] = (short) itemData0[i];
			itemKinds[i] = itemData1[i];
			itemData[i] = itemData2[i];
		}
		saveTerrain();
	}

	public static void saveIfDirty() {
		// hits is cleared only after the save, so a later call with no new hits writes nothing.
		if (hits > 0) {
			updateAll();
			saveTree();
			hits = 0;
		}
	}

	public static void advanceTimer() {
		++menuLevel;
	}

	public static void saveQuest() {
		String rmsName = "TreeQuest";
		byte[] data = SaveData.serialize(questData);
		try {
			Display2.writeRecord(rmsName, data);
		} catch (RecordStoreException e) {
		}
	}

	public static void saveTree() {
		String rmsName = "Tree";
		// The elapsed time is stored in whole seconds.
		playerState.units[15] = (short) (accumulatedTimeMs / 1000);
		byte[] data = SaveData.serialize(playerState);
		try {
			Display2.writeRecord(rmsName, data);
		} catch (RecordStoreException e) {
		}

		saveRealTime();
	}

	private static void saveRealTime() {
		String rmsName = "RealTime";
		// The record is three longs: the current wall time, that time minus elapsedTime2, and
		// accumulatedTimeMs.
		byte[] data = new byte[24];
		long cur = (new Date()).getTime();
		Display2.writeLong(data, 0, cur);
		cur -= elapsedTime2;
		Display2.writeLong(data, 8, cur);
		cur = accumulatedTimeMs;
		Display2.writeLong(data, 16, cur);
		try {
			Display2.writeRecord(rmsName, data);
		} catch (RecordStoreException e) {
		}
	}

	static void saveTerrain() {
		String rmsName = "TERRAIN";
		byte[] data;
		// The layout is a count byte, 4 bytes per cell, a ticks byte, a count byte, then 4 bytes
		// per item. For example, a 2x2 grid with 3 items takes 1 + 16 + 2 + 12 = 31 bytes.
		int jj = 1;
		for (int i = 0; i < flagGrid.length; i++) {
			for (int j = 0; j < flagGrid[i].length; j++) {
				jj += 4;
			}
		}
		jj++;
		jj++;
		jj += (cachedPalette.length << 1) << 1;

		data = new byte[jj];

		int i = 0;
		i++;
		data[0] = (byte) flagGrid.length;
		for (int i0 = 0; i0 < flagGrid.length; i0++) {
			for (int j0 = 0; j0 < flagGrid[i0].length; j0++) {
				Display2.writeInt(data, i, flagGrid[i0][j0]);
				i += 4;
			}
		}
		data[i++] = (byte) ticks;
		data[i++] = attackMode;
		for (int idx = 0; idx < attackMode; idx++) {
			Display2.writeShort(data, i, cachedPalette[idx]);
			i += 2;
			data[i++] = itemKinds[idx];
			data[i++] = itemData[idx];
		}
		try {
			Display2.writeRecord(rmsName, data);
		} catch (RecordStoreException e) {
		}
	}

	private static void loadSavedTerrain() {
		byte[] data = Display2.readRecord("TERRAIN");
		// The saved grid is read only when a record exists and isConnected() holds; compactTiles
		// runs in both cases.
		if (data != null && isConnected()) {
			int i = 0;
			i++;
			flagGrid = new int[data[0]][];
			for (int i0 = 0; i0 < flagGrid.length; i0++) {
				// data[0] sets both the row count and the row length, so the record reads back as
				// a square grid.
				flagGrid[i0] = new int[data[0]];
				for (int j0 = 0; j0 < flagGrid[i0].length; j0++) {
					flagGrid[i0][j0] = Display2.readInt(data, i);
					i += 4;
				}
			}
			ticks = data[i++];
			attackMode = data[i++];
			cachedPalette = new short[attackMode];
			itemKinds = new byte[attackMode];
			itemData = new byte[attackMode];
			for (int idx = 0; idx < cachedPalette.length; idx++) {
				cachedPalette[idx] = Display2.readShort(data, i);
				i += 2;
				itemKinds[idx] = data[i++];
				itemData[idx] = data[i++];
			}
		}
		compactTiles();
	}

	private static void loadBuildingList() {
		byte[] actIds = Display2.readRecord("EXISTEDBUILDING");
		int i = 0, idx = 0;
		if (actIds != null) {
			// The first byte is the count and the ids follow it. A missing record leaves the
			// single id 100.
			pinnedIds = new byte[actIds[0]];
			for (idx = 0; idx < pinnedIds.length; idx++) {
				i++;
				pinnedIds[idx] = actIds[i];
			}
			Unit.stance = 4;
		} else {
			pinnedIds = new byte[1];
			pinnedIds[0] = (byte) 100;
		}
	}

	/** === ATTRACTION === */

	static void saveKeyAttractions() {
		String rmsName = "KEYATTRACTION";
		// Both boards are refreshed before their ids are written. The record is one byte per id,
		// then lastAction.
		int size = Unit2.attractionIds.length + 1; // +1 for lastAction
		((Unit2) Unit.board[0][1][6]).refresh();
		((Unit2) Unit.board[0][1][8]).refresh();
		byte[] data = new byte[size];
		int i = 0;
		for (int idx = 0; idx < Unit2.attractionIds.length; idx++, i++) {
			Display2.writeByte(data, i, Unit2.attractionIds[idx]);
		}
		Display2.writeByte(data, i, lastAction);
		try {
			Display2.writeRecord(rmsName, data);
		} catch (Exception e) {
		}
	}
}
