/**
 * Holds scene-wide static state (camera, input flags, difficulty, label tables) and a list of
 * entries kept in six parallel arrays. addEntry appends to those arrays one slot at a time, and
 * layoutList reads them to size table 35 and place one row per entry through listBuilder, cloning
 * row 0's layout. useItem and confirmAction charge an entity's remaining seconds through
 * tryPurchase and restart its timer only when that succeeds. buildScreen dispatches on a mode
 * number to set up, tear down, refresh or draw the panel built on table 58.
 */
public class GameScene extends Screen implements GameTables, Renderable, Updatable {
	public static int[] lookupTable;
	public static boolean Palette;
	public static boolean isPaused = false;
	public static long elapsedTime;
	public static long frameStartTime;
	public static int selectedIndex2 = -1;
	public static Animation[][] tileGrid;
	public static boolean hasSave;
	public static int cameraX = 0;
	public static int animFrame = 0;
	static byte gameMode = 0;
	static long elapsedMillis = 0L;
	public static boolean allowRedraw = true;
	public static int focusSlot = -1;
	static int cameraX2 = 0;
	static int[] buffer = new int[5];
	static int cameraDirtyY = -1;
	static int animPhase;
	public static byte fadeLevel = 0;
	public static int flashTimer = 0;
	public static boolean inputEnabled = true;
	public static int lastKey = -1;
	public static byte difficulty = 0;
	static byte entryType = 0;
	static byte alertType;
	public static String[][] labelTable;
	public static int campaignState;
	static short[][][] frameData;
	static short[][][] itemDefaults;
	static String[][] labelTexts;
	private static int focusedIndex;
	public static int[] bounds;
	public static Entity currentPlayer;
	static byte actionKind;
	static int targetX;
	static int targetY;
	static byte[] entryKinds;
	static String[] entryNames;
	static byte[] entryFlags;
	static byte[] entryExtras;
	static byte[] entryLevels;
	static int[] entryIds;
	public static Config listBuilder;
	public static int[] listSlots;
	public static int listMinX;
	public static int listMinY;
	public static int listCursor;
	static int counter;
	static int currentEvent;
	public static boolean hasBonus;

	public static void refreshMenu() {
		String.valueOf(Entity.focus.getRemainingSeconds());
		// When defaultSub is 1 and the intro is shown, it is reset to 0 after use, so this branch
		// runs once per set.
		if (Entity.defaultSub == 1 && isIntroShown()) {
			selectChannel(32, false);
			applySlotDetail(27, true, true, 0);
			Entity.defaultSub = 0;
			return;
		}
		// With the intro not shown, campaign states 55 and 56 leave the menu as it is.
		if (!isIntroShown() && campaignState > 54 && campaignState < 57) {
			return;
		}
		// Detail 17 is applied only when the intro is shown, the focus group is not 2 and trigger
		// 137 is not 1; group 2 or no intro gives detail 27.
		if (Entity.focus.group != 2 && isIntroShown()) {
			if (getTriggerState(137) != 1) {
				applySlotDetail(17, true, true, 0);
			}
		} else {
			applySlotDetail(27, true, true, 0);
		}
	}

	/**
	 * Maps the index to a tile with tileIndexOf(index, 4), reads column 2 of that tile's row in
	 * stat table 1, and uses it to pick a name from labelTable[1] that replaces "#1" in text 117.
	 */
	static String getLabel(int index) {
		int tile = Entity.tileIndexOf(index, 4);
		int row = getStatTable(1)[tile][2];
		return replaceAll(getTextByIndex(117), "#1", labelTable[1][row]);
	}

	/**
	 * Each mode value matches at most one of the independent if blocks: 0 builds the panel, 1
	 * releases it, 2 refreshes progress, 3 draws, 5 branches on sub; any other mode does nothing.
	 */
	private static void buildScreen(int mode, int sub) {
		int i;
		if (mode == 0) {
			GameScreen.refreshFinishedBuildings();
			GameScreen.updateHighlight(GameScreen.indexOfId(currentEvent), true);
			incrementActions();
			GameScreen.decLockCount();
			Entity.clearSlotGroup(0, 4);
			GameScreen.incrementTimer();
			selectChannel(32, false);
			// Each label in table 58 takes its text from the index in column 17, with the "#1"
			// placeholder filled by a fixed bonus string.
			setLabelText(58, 7, replaceAll(getTextByIndex(frameData[58][7][17]), "#1", "+5 "));
			setLabelText(58, 9, replaceAll(getTextByIndex(frameData[58][9][17]), "#1", "+5% "));
			setLabelText(58, 15, replaceAll(getTextByIndex(frameData[58][15][17]), "#1", "+25% "));
			short s1 = frameData[58][15][5];
			Animation anim = tileGrid[0][0];
			// Cell 12 becomes 2 when the first value layoutText returns for this label (given
			// column 5) is below 3, otherwise 3; rows 17, 25 and 33 repeat this rule.
			setStatCell(58, 15, 12, anim.layoutText(labelTexts[58][15], s1, false)[0] < 3 ? 2 : 3);
			setLabelText(58, 17, replaceAll(getTextByIndex(frameData[58][17][17]), "#1", "-10% "));
			short s2 = frameData[58][17][5];
			setStatCell(58, 17, 12, anim.layoutText(labelTexts[58][17], s2, false)[0] < 3 ? 2 : 3);
			setLabelText(58, 23, replaceAll(getTextByIndex(frameData[58][23][17]), "#1", "+20% "));
			setLabelText(58, 25, replaceAll(getTextByIndex(frameData[58][25][17]), "#1", "+40% "));
			short s3 = frameData[58][25][5];
			setStatCell(58, 25, 12, anim.layoutText(labelTexts[58][25], s3, false)[0] < 3 ? 2 : 3);
			setLabelText(58, 31, replaceAll(getTextByIndex(frameData[58][31][17]), "#1", "+10 "));
			setLabelText(58, 33, replaceAll(getTextByIndex(frameData[58][33][17]), "#1", "-50% "));
			short s4 = frameData[58][33][5];
			setStatCell(58, 33, 12, anim.layoutText(labelTexts[58][33], s4, false)[0] < 3 ? 2 : 3);
			GameScreen.setPanelMode(1);
			if (!isIntroShown()) {
				GameScreen.clearMarked(3, 7, true);
				setStatFlag(58, 41, false);
			}
			// Difficulty levels up to the current one are highlighted
			short s5 = itemDefaults[58][3][6];
			// Rows 3, 11, 19 and 27 (3 + i*8) stand for the four levels; with difficulty 1, rows 3
			// and 11 get 32 and rows 19 and 27 get row 3's default from itemDefaults.
			for (i = 0; i < 4; i += 1) {
				if (i <= difficulty) {
					setStatCell(58, 3 + (i << 3), 6, 32);
				} else {
					setStatCell(58, 3 + (i << 3), 6, s5);
				}
			}
			GameScreen.updateProgress();
		}
		if (mode == 1) {
			GameScreen.decrementTimer();
			GameScreen.decPendingCount();
			GameScreen.releasePanel();
		}
		if (mode == 2) {
			GameScreen.updateProgress();
		}
		if (mode == 5) {
			// Sub values other than 35, 41 and 43 do nothing; case 43 is last, so it needs no
			// break.
			switch (sub) {
				case 35:
					selectChannel(35, false);
					applySlotDetail(19, false, false, 0);
					break;
				case 41:
					selectChannel(35, false);
					GameScreen.setPanelMode(2);
					break;
				case 43:
					selectChannel(35, false);
					GameScreen.setPanelMode(1);
			}
		}
		if (mode == 3) {
			GameScreen.drawFrame();
		}
	}

	public static void setTarget(byte actionKind, int targetX, int targetY) {
		GameScene.targetX = targetX;
		GameScene.targetY = targetY;
		GameScene.actionKind = actionKind;
		// The three fields are assigned before detail 29 is applied.
		applySlotDetail(29, true, false, 0);
	}

	/**
	 * The first call allocates arrays of length 1; each later call copies every array into one a
	 * slot longer, so adding n entries costs O(n²) copies in all.
	 */
	static void addEntry(byte kind, String name) {
		if (entryKinds == null) {
			entryKinds = new byte[1];
			entryNames = new String[1];
			entryIds = new int[1];
			entryFlags = new byte[1];
			entryExtras = new byte[1];
			entryLevels = new byte[1];
		} else {
			// Grow every parallel array by one slot
			byte[] kinds = new byte[entryKinds.length + 1];
			String[] names = new String[entryNames.length + 1];
			int[] ids = new int[entryIds.length + 1];
			byte[] flags = new byte[entryFlags.length + 1];
			byte[] extras = new byte[entryExtras.length + 1];
			byte[] levels = new byte[entryLevels.length + 1];
			for (int k = 0; k < entryKinds.length; ++k) {
				kinds[k] = entryKinds[k];
				names[k] = entryNames[k];
				ids[k] = entryIds[k];
				flags[k] = entryFlags[k];
				extras[k] = entryExtras[k];
				levels[k] = entryLevels[k];
			}
			entryKinds = kinds;
			entryNames = names;
			entryIds = ids;
			entryFlags = flags;
			entryExtras = extras;
			entryLevels = levels;
		}
		// Only kind, name and id (set to -1) are written; flags, extras and levels stay 0, so
		// layoutList labels the new entry by its name.
		int kindSlot = entryKinds.length - 1;
		entryKinds[kindSlot] = kind;
		int nameSlot = entryNames.length - 1;
		entryNames[nameSlot] = name;
		int idSlot = entryIds.length - 1;
		entryIds[idSlot] = -1;
	}

	static void addLabel(int index, String text) {
		logEvent(35, index, text);
	}

	public static void rebuildList() {
		layoutList(0);
	}

	/**
	 * Needs at least one prior addEntry call, since entryKinds.length is read. The span between
	 * bounds[2] and bounds[0] sets the row width, and listBuilder supplies per-row offsets.
	 */
	public static void layoutList(int mode) {
		short baseX;
		int entryCount;
		setBounds(bounds, 34, 7, frameData[34][7][2], frameData[34][7][3]);
		int span = bounds[2] - bounds[0];
		listBuilder.reset();
		listBuilder.begin();
		listBuilder.setMode(0);
		listBuilder.setPadX(frameData[34][8][5]);
		listBuilder.setPadY(frameData[34][8][6]);
		entryCount = entryKinds.length;
		listBuilder.setCount(entryCount);
		listBuilder.setWidth(span + 1);
		listBuilder.setHeight(33);
		listBuilder.setSpacing(span);
		listBuilder.setOffset(frameData[34][8][7] + 32);
		resetEntries(35);
		// Adds one record per entry beyond the first; a table of length 1 with 4 entries grows to
		// 4 records.
		GameScreen.resizeRecordTable(35, frameData[35].length + 1 * (entryCount - 1));
		baseX = frameData[35][0][2];
		int baseY = frameData[35][0][3] + listBuilder.getRowOffset(0);
		setStatCell(35, 0, 2, baseX + listBuilder.getColOffset(0));
		setStatCell(35, 0, 3, baseY);

		// Clone the first row layout for every further entry
		for (int idx = 0; idx < entryCount; ++idx) {
			if (idx != 0) {
				GameScreen.copyLayer(35, 0, idx);
				short rowX = frameData[35][0][2];
				int y = frameData[35][0][3] + listBuilder.getRowOffset(idx);
				setStatCell(35, idx, 2, rowX + listBuilder.getColOffset(idx));
				setStatCell(35, idx, 3, y);
				// With hasBonus set, kind-2 entries get cells 6 and 8, then cells 18 and 19.
				if (entryKinds[idx] == 2 && hasBonus) {
					setStatCell(35, idx, 6, 39);
					setStatCell(35, idx, 8, 40);
				}

				if (hasBonus && entryKinds[idx] == 2) {
					setStatCell(35, idx, 18, 19);
					setStatCell(35, idx, 19, 62);
				}
			}
		}

		for (int idx = 0; idx < entryCount; ++idx) {
			// Entries with flags 0 are labelled by name; others drop text and cell 11 and write
			// flags, extras and levels into cells 18 to 20, overriding the bonus values set above.
			if (entryFlags[idx] == 0) {
				logEvent(35, idx, entryNames[idx]);
			} else {
				int slot = idx;
				setStatCell(35, slot, 11, -1);
				labelTexts[35][slot] = null;
				setStatCell(35, idx, 18, entryFlags[idx]);
				setStatCell(35, idx, 19, entryExtras[idx]);
				setStatCell(35, idx, 20, entryLevels[idx]);
			}
		}

		listBuilder.setScrollable(true);
		listBuilder.setWrap(false);
		listMinX = bounds[0];
		listMinY = bounds[1];
		// Keeps columns 2, 3, 5 and 6 of frame 34 row 8 for the list to use after layout.
		listSlots[0] = frameData[34][8][2];
		listSlots[1] = frameData[34][8][3];
		listSlots[2] = frameData[34][8][5];
		listSlots[3] = frameData[34][8][6];
		// Resetting again and zeroing the cursor leaves the list scrolled to its first entry.
		listBuilder.reset();
		listCursor = 0;
	}

	public static void activateAt(int index) {
		useItem(index, false);
	}

	public static void useItem(int index, boolean flag) {
		// Returns quietly when there is no focus or no instance array.
		if (Entity.focus == null || Entity.focus.instanceCount == null) return;
		Entity lp;
		int t1 = (lp = Entity.focus.instanceCount[index]).getRemainingSeconds();
		// A true flag makes the purchase cost 0 seconds.
		if (flag) {
			t1 = 0;
		}
		if (tryPurchase(false, t1)) {
			selectChannel(0, false);
			lp.restartTimer();
			// Paired entries share a command; restart the neighbour as well
			if (lp.hitAnim == 101) {
				if ((index - 1) > -1
						&& Entity.focus.instanceCount[index - 1].command == Entity.focus.instanceCount[index].command) {
					index--;
				} else {
					index++;
				}
				Entity.focus.instanceCount[index].restartTimer();
				return;
			}

			// The same pairing applies when the unit named by hitAnim itself has hitAnim 101; here
			// the method simply ends afterwards.
			if (Entity.getUnit((int) lp.hitAnim) != null && Entity.getUnit((int) lp.hitAnim).hitAnim == 101) {
				if ((index - 1) > -1
						&& Entity.focus.instanceCount[index - 1].command == Entity.focus.instanceCount[index].command) {
					index--;
				} else {
					index++;
				}
				Entity.focus.instanceCount[index].restartTimer();
			}
		}
	}

	public static void confirmAction() {
		// currentPlayer is charged only when it has a command and no entity is focused; otherwise
		// the focused entity is charged.
		if (currentPlayer != null && currentPlayer.command != -1
				&& Entity.focus == null) {
			if (tryPurchase(false, currentPlayer.getRemainingSeconds())) {
				selectChannel(0, false);
				if (!isSlotActive(38)) {
					GameScreen.handleSelection();
				}
				currentPlayer.restartTimer();
			}
		} else {
			if (tryPurchase(false, Entity.focus.getRemainingSeconds())) {
				selectChannel(0, false);
				if (!isSlotActive(17)) {
					GameScreen.handleSelection();
				}
				Entity.focus.restartTimer();
				// After a successful charge the focus is marked for refresh, and input is
				// re-enabled outside the intro.
				Entity.pendingRefresh = true;
				if (!isIntroShown()) {
					inputEnabled = true;
				}
			}
		}
	}

	static int getCounter() {
		return counter;
	}

	static void activateIfValid(int group, int index) {
		// -1 in either argument means nothing is selected, so no slot is used.
		if (group == -1 || index == -1) {
			return;
		}
		useSlot(group, index, true);
	}

	public static void applyAt(int eventId, int param) {
		onEvent(eventId, param, 0);
	}
}
