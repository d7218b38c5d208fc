import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreException;

public class GameState extends Display2 implements Drawable, Drawable2, Tickable {
	public static int initialSlot = (initialSlotTable = new int[]{0})[0];

	public static boolean cheatEnabled;

	public static boolean clearPendingImage = false;
	public static long lastFrameTimeMs;
	public static long accumulatedTimeMs;
	public static long elapsedTime;
	public static long elapsedTime2;
	public static boolean active = false;
	public static int gameMode;
	public static int mode;
	public static int count;
	public static boolean dirty;
	public static int eventCount;
	public static int actionTimer = -1;
	public static int pendingAction = -1;
	public static byte phase = 0;
	public static Sprite[][] sprites;

	private static byte channelCount = 0;
	public static boolean dirty2;
	public static boolean bossActive;
	public static int currentChannel = 0;
	private static int defaultCost = 2147483647;
	public static int hits = 0;

	static boolean dirty3 = true;
	private static int lastCheckSecond = 0;
	private static int flags2 = 0;
	public static int clearColor = 0;
	public static boolean fadeOut = false;
	public static boolean firstShow = true;
	public static int focusIndex = -1;
	static int camX = 0;
	static int camY = 0;
	static int lastCamX = -1;
	static int lastCamY = -1;
	static int mapPixelW;
	static int mapPixelH;
	static int mapCols;
	static int mapRows;
	static byte[] dataBuffer1;
	private static byte[] tileData2 = null;
	static int gridWidth;
	static int gridHeight;
	/**
	 * Each pair is a start and a length. The runs are contiguous: each start equals the previous
	 * start plus its length, covering 15 through 38.
	 */
	private static byte[][] blockRanges= new byte[][] {
		{15, 2}, {17, 2}, {19, 6}, {25, 3}, {28, 1}, {29, 4}, {33, 2}, {35, 2}, {37, 2}
	};

	public static int hitCount = 0;
	private static boolean initFlag = true;

	static int[] viewBounds = new int[4];
	public static byte scrollDir = 0;
	public static int lastX = 0;
	public static int prevCamY = 0;
	public static int hitCounter = 0;
	public static int pendingCount = 0;
	public static byte difficulty = 0;
	public static byte betState = 0;
	private static byte selectedCard = -1;
	public static int phaseTimer = 0;
	static byte betIndex = 0;
	static byte selectedItem = -1;
	static byte selectedKind = -1;
	public static byte cheatTimerHi;
	public static byte cheatTimerLo;

	static boolean cheatActive;

	public static int spriteCount;
	private static short[] spriteX;
	private static short[] spriteY;
	private static short[] spriteType;
	private static short[] spriteFrame;

	public static Object[] gameData;

	static int objectCount;
	static int activeCount;
	static Unit[] entityArray;
	static Unit[] activeObjects;
	static SaveData structureTree;
	static SaveData playerState;

	static String[] messageArgs;
	public static byte pendingEntry;
	public static byte[] extraData;
	public static byte[] pinnedIds;
	static int coinPending;
	private static byte stageStep;

	public static void selectChannel(int channel) {
		if(channel < 0 || channel >= 37)
			return;

		if(!GameState.bossActive && MenuScreen.isBossTrack(channel))
			return;

		if(!GameState.dirty2 && MenuScreen.isLockedTrack(channel))
			return;

		if(GameState.isReady() && MenuScreen.isBossTrack(GameState.currentChannel) && MenuScreen.isLockedTrack(channel))
			return;

		// While a track is ready, a new channel is refused unless its priority number is strictly
		// lower than the current one's. Channel 1 (priority 1) can replace channel 13 (priority
		// 7), but channel 0 (priority 5) cannot replace channel 1. The only exception is switching
		// from 3 to 7 while not connected.
		boolean differentPriority = GameState.channelPriority(GameState.currentChannel) <= GameState.channelPriority(channel);
		if(GameState.isReady() && differentPriority && !(!GameState.isConnected() && GameState.currentChannel == 0x3 && channel == 7 && (GameState.isConnected() || channel != 4)))
			return;

		int i = Audio.getCurrentTrack();
		new StringBuffer().append("Channel selected: ").append(0).toString();
		int j = GameState.channelPriority(channel);
		GameState.channelPriority(i);
		Audio.play(channel, j);
		channelCount++;
		currentChannel = channel;
	}

	public static boolean isCurrentChannel(int channel) {
		int iters = 0;//though currently it never loops more than once
		for(int i = 0; i <= iters; i++) {
			if(GameState.isReady() && Audio.getCurrentTrack() == channel)
				return true;
		}
		return false;
	}
	public static void clearChannels() {
		Audio.stopAll();
	}

	public static int channelPriority(int channel) {
		switch (channel) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 18:
			return 1;

		case 11:
		case 34:
		case 36:
			return 4;

		case 0:
		case 10:
		case 12:
		case 14:
		case 15:
		case 16:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 30:
		case 32:
			return 5;

		case 9:
		case 17:
		case 19:
		case 20:
		case 28:
		case 29:
		case 31:
		case 33:
		case 35:
			return 6;

		case 13:
			return 7;
		default:
			// All channels 0 to 36 are listed above, so this is reached only for out-of-range
			// channels, which then rank below every real one.
			return defaultCost;
		}

	}

	/**
	 * Only bytes 1 and 2 carry flags; the rest stay zero. A failed write is ignored so the other
	 * saves still run.
	 */
	public static void saveHeader() {
		byte[] mainData = new byte[7];
		mainData[1] = (byte)(GameState.bossActive ? 1 : 0);
		mainData[2] = (byte)(GameState.dirty2 ? 1 : 0);
		mainData[4] = 0;
		try {
			Display2.saveRecord("RMSHeader", mainData);
		} catch(RecordStoreException _ex) { }
		MenuScreen.saveSettings();
		MenuScreen.saveProgress();
		// Quest data is not written in mode 3.
		if(GameState.mode != 3)
			MenuScreen.saveQuestData();
		GameState.saveStructureTree();
	}

	static void saveGame() {
		MenuScreen.prepareSave();
		GameState.saveHeader();
	}

	static void saveResetState() {
		String s = "ResetState";
		byte abyte0[] = new byte[1];
		abyte0[0] = (byte) (dirty3 ? 1 : 0);
		try {
			Display2.saveRecord(s, abyte0);
		} catch(Exception exception) {
			;
		}
	}
	public static void incrementHits() {
		hits++;
	}

  	public static void setFlag(int type) {
		flags2 |= type;
		// This records the whole second of the last frame time when the flag was raised.
		lastCheckSecond = (int)(lastFrameTimeMs / 1000L);
	}

	private static void saveStructureTree() {
		String name = "StructureTree";
		byte[] data = SaveData.serialize(GameState.structureTree);
		try {
			Display2.saveRecord(name, data);
		} catch(RecordStoreException _ex) { }
		return;
	}

	public static void finishGame() {
		// fadeOut stays set only while the saves below run.
		fadeOut = true;
		clearColor = 0xFFFFFF;
		// The pending unit state is committed or reverted before saving, so the saved data
		// reflects the settled state.
		if (Unit.state == 1) {
			Unit.commitState();
		} else {
			if (Unit.state == 2)
				Unit.revertState();
		}

		saveHeader();
		MenuScreen.saveQuestData();
		MenuScreen.saveStats();
		MenuScreen.saveUnlocks();
        if (isConnected()){
			MenuScreen.saveConnectedState();
			MenuScreen.saveConnectedItems();
			MenuScreen.saveConnectedRecords();
			MenuScreen.saveConnectedFlags();
			String name = "CHEATTIMER";
        	// The cheat timer is stored as two bytes, high byte first.
        	byte[] array = new byte[2];
        	Display2.writeByte(array, 0, cheatTimerHi);
        	Display2.writeByte(array, 1, cheatTimerLo);
			try{Display2.saveRecord(name,array);}catch(Exception e){}
		}
		fadeOut = false;
	}

	public static void setPendingTarget(int target) {
		focusIndex = target;
		firstShow = true;
	}

	public static void clearPendingTarget() {
		focusIndex = -1;
		firstShow = true;
	}

	public static void compactTiles() {
		int compacted = 0;
		int i = mapCols * mapRows;
		int k = 0;
		byte[] abyte0 = new byte[i];
		int l = 0;
		// Each cell is a 28 by 14 diamond. A cell counts only if all four corner probes pass the
		// tile test, so one failing corner leaves i4 at 0.
		for(int l1 = 0; l1 < mapRows; l1++) {
			for(int j2 = 0; j2 < mapCols; j2++) {
				int i3 = j2 * 28;
				int k3 = l1 * 14;
				// corner points of the tile: top, right, bottom, left
				int[][] apoint = {
					{
						i3 + 14, k3
					}, {
						i3 + 28, k3 + 7
					}, {
						i3 + 14, k3 + 14
					}, {
						i3, k3 + 7
					}
				};
				int i4 = 1;
				for(int k4 = 0; k4 < apoint.length; k4++) {
					int tile = Unit.tileAt(apoint[k4][0], apoint[k4][1]);
					int low = tile & 0xff;
					int high = tile >> 16 & 0xffff;
					i4 &= low != 255 && high != 254 && low != 6 && high != 252 ? 1 : 0;
				}

				// Empty slots marked -1 are refilled in row order from the values kept by the
				// previous call. Cells that pass move their value into the new list and are marked
				// -1 again.
				if(dataBuffer1[l] == -1) {
					dataBuffer1[l] = tileData2[k++];
				}
				if(i4 != 0) {
					abyte0[compacted] = dataBuffer1[l];
					dataBuffer1[l] = -1;
					compacted++;
				}
				l++;
			}

		}

		// The kept list is trimmed to exactly the number of cells that passed, so the next call
		// refills from these values in the same order.
		tileData2 = new byte[compacted];
		for(int j1 = 0; j1 < compacted; j1++)
			tileData2[j1] = abyte0[j1];

	}

	static int findFreeCell(Unit2 unit) {
		// Cells are scanned from the highest index down, and cell 0 is never returned. The result
		// is -1 when no cell is both unoccupied and unblocked for the unit's size.
		for(int i = gridWidth * gridHeight - 1; i > 0; i--) {
			if(Unit.occupantAt(i) == -1 && !Unit.isBlocked(i, unit.size))
				 return i;
		}

		return -1;
	}

	public static void addWinnings(int winnings) {
		// The balance is one 32-bit int split over two shorts, high half in values[1] and low half
		// in values[2]. The low half is masked with 0xffff because a short sign-extends. For
		// example, 70000 is stored as 1 and 4464, since 65536 + 4464 = 70000.
		int total = GameState.playerState.values[1] << 16 | GameState.playerState.values[2] & 0xffff;
		GameState.playerState.values[1] = (short)((total + winnings) >> 16);
		GameState.playerState.values[2] = (short)(total + winnings);
		GameState.recordEvent(16, winnings, -1, -1);
		GameState.incrementHits();
		GameState.setFlag(8);
		if(GameState.stageStep == -1) {
			if(GameState.isActive(16) || GameState.pendingEntry == 2)
				return;
			if(GameState.isActive(15)) {
				GameState.selectChannel(0);
			} else if(!GameState.isActive(8) && GameState.phase != 1) {
				GameState.selectChannel(14);
				return;
			}
		}
	}

	public static boolean checkFunds(boolean isCoin, int amount) {
		if(isCoin) {
			int i;
			if((i = GameState.playerState.values[1] << 16 | GameState.playerState.values[2] & 0xffff) < amount) {
				GameState.coinPending = 1;
				GameState.selectChannel(19);
				MenuScreen.openPurchasePrompt("Coin");
				return false;
			}
		} else {
			int i = GameState.playerState.values[3] << 16 | GameState.playerState.values[4] & 0xffff;
			if(i < amount) {
				int j = amount - i;
				GameState.selectChannel(35);
				String s = GameState.getText(88);
				GameState.messageArgs[0] = "" + j;
				fillPlaceholders(s, GameState.messageArgs, '#');
				MenuScreen.openPurchasePrompt("Cash");
				return false;
			}
		}
		return true;
	}
	public static boolean tryPurchase(boolean isCoin, int amount) {
		return GameState.payAmount(isCoin, amount);
	}

	public static boolean payAmount(boolean isCoin, int amount) {
		boolean flag = isCoin;
		if(!GameState.checkFunds(isCoin, amount))
			return false;
		if(flag) {
			MenuScreen.spendCoins(amount);
		} else {
			GameState.deductCash(amount);
		}
		return true;
	}

	public static void deductCash(int amount) {
		if(!GameState.isActive(15))
			GameState.selectChannel(0);
		int i;
		GameState.hitCount = i = (GameState.playerState.values[3] << 16 | GameState.playerState.values[4] & 0xffff) - amount;
		if(!GameState.isActive(38)) {
			GameState.playerState.values[3] = (short)(i >> 16);
			GameState.playerState.values[4] = (short)i;
			GameState.incrementHits();
			GameState.setFlag(8);
		}
	}

	public static void addBalance(int amount) {
		GameState.selectChannel(12);
		int i = GameState.playerState.values[8] << 16 | GameState.playerState.values[9] & 0xffff;
		GameState.playerState.values[8] = (short)((i + amount) >> 16);
		GameState.playerState.values[9] = (short)(i + amount);
		GameState.incrementHits();
		GameState.setFlag(8);
	}

	public static int getBalance() {
		return GameState.playerState.values[8] << 16 | GameState.playerState.values[9] & 0xffff;
	}

	/**
	 * The view is padded by one tile width (28) and one tile height (14) on each side.
	 */
	static void updateCameraBounds(Unit unit) {
		viewBounds[0] = unit.bounds[0] + camX - 28;
		viewBounds[1] = unit.bounds[1] + camY - 14;
		viewBounds[2] = unit.bounds[2] + camX + 28;
		viewBounds[3] = unit.bounds[3] + camY + 14;
	}

	static void markRedraw() {
		initFlag = true;
	}

	public static void scrollBy(int dx, int dy) {
		if(MenuScreen.isScrollLocked()) {
			return;
		}
		// The previous position is stored before the zero-move return, so a zero move leaves lastX
		// and prevCamY equal to the current camera.
		lastX = camX;
		prevCamY = camY;
		if(dx == 0 && dy == 0) {
			return;
		}
		// The camera is clamped to the map minus the 128 by 160 screen.
		dx += camX;
		dy += camY;
		int i = mapPixelW - 128;//display width
		int j = mapPixelH - 160;//display height

		if(dx < 0) {
			dx = 0;
		} else if(dx > i) {
			dx = i;
		}
		if(dy < 0) {
			dy = 0;
		} else if(dy > j) {
			dy = j;
		}
		if(camX != dx || camY != dy) {
			camX = dx;
			camY = dy;
			lastCamX = camX;
			lastCamY = camY;
		}
		// Direction bits: 1 means moved left, 2 right, 4 down, 8 up. A diagonal move sets two
		// bits.
		scrollDir = 0;
		if(lastX > camX) {
			scrollDir |= 1;
		}
		if(lastX < camX) {
			scrollDir |= 2;
		}
		if(prevCamY < camY) {
			scrollDir |= 4;
		}
		if(prevCamY > camY) {
			scrollDir |= 8;
		}
	}

	public static void startRound() {
		betState = 1;
		if(!GameState.isConnected())
			selectedCard = 0;
		else
			selectedCard = (byte)((selectedCard + 1) % Unit.cardCount);
		Unit unit = Unit.board[0][5][selectedCard];
		if(unit.busy)
			Unit.busyCount--;
		unit.busy = true;
		unit.autoFlag = 1;
		if(unit.busy)
			unit.effectSprite.setAnimation(15, 1);
		int i = Display2.random(0, 100);
		boolean flag = false;
		// Offline this stays false, so the kind is always 1 unless a cap overrides it.
		if(GameState.isConnected())
			flag = i % 2 == 0;
		if(flag)
			selectedKind = 0;
		else
			selectedKind = 1;
		// Once the per-difficulty caps from table 20 are reached, the kind is forced. Column 19 is
		// checked last, so it wins when both caps are met.
		if(GameState.playerState.values[18] >= GameState.getTable(20)[GameState.difficulty][17])
			selectedKind = 1;
		if(GameState.playerState.values[19] >= GameState.getTable(20)[GameState.difficulty][19])
			selectedKind = 0;
		switch(selectedKind) {
		case 0:
			i = Display2.random(0, 100) % GameState.extraData.length;
			Unit unit1;
			// This redraws until it picks a unit whose progress is not 100. At least one unit
			// listed in extraData must be below 100, or the loop never ends.
			for( unit1 = Unit.board[0][0][GameState.extraData[i]];
			    unit1.progress == 100;
			    unit1 = Unit.board[0][0][GameState.extraData[i]])
				i = Display2.random(0, 100) % GameState.extraData.length;

			byte abyte0[] = new byte[8];
			// Table 19 holds eight rows per typeIndex, so typeIndex 3 reads rows 24 to 31.
			int j = unit1.typeIndex << 3;
			for(int k = 0; k < abyte0.length; k++) {
				abyte0[k] = (byte)GameState.getTable(19)[j + k][0];
			}

			int l = 0;
			byte abyte2[] = new byte[8];
			for(int i1 = 0; i1 < abyte0.length; i1++) {
				int j1 = GameState.getTable(19)[abyte0[i1]][6];
				Unit2 obj = null;
				if(j1 != -1)
					obj = (Unit2) Unit.board[0][1][j1];
				int k1 = GameState.getTable(19)[abyte0[i1]][9];
				// An item qualifies when its column 9 is at most facing2 and its column 6 is
				// either -1 or names an existing board[0][1] entry.
				if(k1 <= unit1.facing2 && j1 == -1) {
					l++;
					abyte2[i1] = abyte0[i1];
				} else if(k1 <= unit1.facing2 && j1 != -1 && obj != null) {
					l++;
					abyte2[i1] = abyte0[i1];
				} else {
					abyte2[i1] = -1;
				}
			}

			byte abyte3[] = new byte[l];
			l = 0;
			for(int l1 = 0; l1 < abyte2.length; l1++) {
				if(abyte2[l1] != -1) {
					abyte3[l] = abyte2[l1];
					l++;
				}
			}

			// At least one item must qualify. With an empty list the modulo divides by zero and
			// throws.
			selectedItem = abyte3[Display2.random(0, 100) % abyte3.length];
			// Table values are in seconds and phaseTimer is in milliseconds.
			phaseTimer = 1000 * GameState.getTable(20)[GameState.difficulty][3];
			return;

		case 1:
			byte byte0 = (byte)(Display2.random(0, 100) % GameState.pinnedIds.length);
			selectedItem = GameState.pinnedIds[byte0];
			phaseTimer = 1000 * GameState.getTable(20)[GameState.difficulty][5];
			break;
		}
	}

	public static void endRound(boolean flag) {
		betIndex = 0;
		betState = 0;
		Unit unit = Unit.board[0][5][selectedCard];
		unit.autoFlag = 0;
		unit.busy = false;
		unit.effectSprite.setAnimation(-1, -1);

		if(flag) {
			int i = 0;
			switch(selectedKind) {
			case 0:
				i = GameState.getTable(20)[GameState.difficulty][2];
				break;

			case 1:
				i = GameState.getTable(20)[GameState.difficulty][4];
				break;
			}
			Unit2.applyReward(unit, 2, i);
			if(!GameState.isConnected()) {
				Unit unit1 = Unit.board[0][5][0];
				unit1.sprite.setAnimation(4, -1);
				unit1.engaged = true;
				Unit.focusOn(unit1);
			}
		}
		// These counters feed the caps checked in startRound, and they only grow while connected.
		if(GameState.isConnected()) {
			switch(selectedKind) {
			case 0:
				GameState.playerState.values[18]++;
				break;

			case 1:
				GameState.playerState.values[19]++;
				break;
			}
		}
		selectedItem = -1;
		selectedKind = -1;
		phaseTimer = 1000 * GameState.getTable(20)[GameState.difficulty][16];
	}

	public static boolean isBetActive(byte b, byte byte0) {
		if(betState == 1 && b == selectedItem && byte0 == selectedKind)
			return true;
		return false;
	}

	/**
	 * Each field is zero-padded to two digits. Hours are not capped, so 3725 gives "01:02:05" and
	 * 360000 gives "100:00:00".
	 */
	public static String formatTime(int seconds) {
		long l1 = seconds;
		long l2 = l1;
		long l3 = l1;
		String s = String.valueOf(l1 % 60L);
		String s2 = String.valueOf(l2 / 60L % 60L);
		String s3 = String.valueOf(l3 / 3600L);
		if(s.length()==1) { s = "0" + s; }
		if(s2.length()==1) { s2 = "0" + s2; }
		if(s3.length()==1) { s3 = "0" + s3; }

		if(GameState.initialSlot == 17) {
			s = s3 + " : " + s2 + " : " + s;
		} else {
			s = s3 + ":" + s2 + ":" + s;
		}
		return s;
	}

	static int distance(int ax, int ay, int bx, int by) {
		int dx = bx - ax;
		int dy = by - ay;
		return Display2.sqrt(dx * dx + dy * dy);
	}

	/**
	 * The short is compared to each byte, so values outside -128 to 127 never match.
	 */
	public static final boolean containsByte(byte[] data, short value) {
		for(int i = 0; i < data.length; i++) {
			if(data[i] == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only tables 2 and 4 are handled. Any other table leaves the index at -1, and the array
	 * access throws.
	 */
	static int getSlotValue(int table, int index) {
		int byte0 = -1;
		int[] values = ((int[][])GameState.gameData[table])[index];
		switch(table) {
		case 2:
			byte0 = 20;
			break;

		case 4:
			byte0 = 10;
			break;
		}
		return values[byte0];
	}

	/**
	 * Tables other than 2 and 4 always report free.
	 */
	static boolean isSlotFree (int table, int index) {
		boolean flag = true;
		int byte0 = -1;
		int[] values = ((int[][])GameState.gameData[table])[index];
		switch(table) {
		case 2:
			byte0 = 19;
			break;

		case 4:
			byte0 = 9;
			break;
		}
		if(byte0 != -1)
			flag = values[byte0] == 0;
		return flag;
	}


	/**
	 * Table 4 ignores extra, and unknown types give 0.
	 */
	static int getBonus(int type, int index, int extra) {
		int value = 0;
		switch(type) {
		case 2:
			value = GameState.getTable(2)[index][16 + extra];
			break;

		case 3:
			value = GameState.getTable(3)[index][7 + extra];
			break;

		case 4:
			value = GameState.getTable(4)[index][8];
			break;
		}
		return value;
	}

	public static void setCamera(int x, int y) {
		if(camX != x || camY != y) {
			scrollBy(x - camX, y - camY);
		}
	}

	static void incrementCounter() {
		hitCounter++;
	}

	static void resetCounter() {
		pendingCount = 0;
	}

	static boolean hasCounter() {
		if(pendingCount != 0) {
			return true;
		}
		return false;
	}

	public static void addSprite(Sprite sprite, int frame, int x, int y) {
		if(sprite == null || frame < 0)
			return;
		// The buffer holds 20 entries, and a count of -1 turns adding off.
		if(spriteCount == -1 || spriteCount >= 20)
			return;
		spriteX[spriteCount] = (short)(sprite.getOffsetX(frame) + x);
		spriteY[spriteCount] = (short)(sprite.getOffsetY(frame) + y);
		spriteType[spriteCount] = (short)sprite.getType(frame);
		spriteFrame[spriteCount] = (short)sprite.getFrame(frame);
		spriteCount++;
	}

	static int[][] getTable(int i) {
		if(i < 0) {
			return null;
		}
		return (int[][])gameData[i];
	}

	static int getTableValue(int table, int row, int col) {
		return GameState.getTable(table)[row][col];
	}

	static void drawObjects() {
		Graphics g = Display2.graphics;
		Object obj = null;
		Display2.setClip(g, 0, 0, 128, 160);
		for (int i = 0; i < objectCount; i++) {
			Unit obj1;
			if((obj1 = entityArray[i]) != null && obj1.isEnabled()) {
				if(obj1.isEnabled()) {
					obj1.draw();
				}
				if (obj1.displayState == 4 && obj1 != null && obj1.kind != 1 && obj1.kind != 5) {
					Unit.refresh((Unit2)obj1);
				}
			}
		}
	}

	static void updateObjects() {
		activeCount = 0;
		Unit obj;
		for (int i = 0; i < objectCount; i++) {
			if((obj = entityArray[i]) != null && obj.isEnabled()) {
				switch (obj.displayState) {
					case 6:
					case 7:
						obj.prepareEffect();
						activeObjects[activeCount] = obj;
						activeCount++;
						break;
				}
			}
		}

		// Effects in states 6 and 7 were already added in the first pass and are added again here,
		// so activeObjects must have room for them twice. A dead Unit2 is set to state 1, which no
		// case handles, so it is left out of the list for this frame.
		for (int i = 0; i < objectCount; i++) {
			if((obj = entityArray[i]) != null && obj.isEnabled()) {
				if(obj instanceof Unit2 && ((Unit2)obj).isDead() && obj.displayState != 1) {
					obj.displayState = 1;
				}
				switch (obj.displayState) {
				case 2:
					if (((Unit2)obj).kind2 == 2 || ((Unit2)obj).kind2 == 1) {
						activeObjects[activeCount] = obj;
						activeCount++;
					}
					MenuScreen.updateVisibility(obj);
					Unit.refresh((Unit2)obj);
					break;
				case 3:
					if (MenuScreen.updateVisibility(obj)) {
						obj.updateMotion();
						activeObjects[activeCount] = obj;
						activeCount++;
					}
					break;
				case 4:
					if (MenuScreen.updateVisibility(obj)) {
						obj.updateMotion();
						activeObjects[activeCount] = obj;
						activeCount++;
					}
					break;
				case 5:
					if (MenuScreen.updateVisibility(obj)) {
						Unit.refresh((Unit2)obj);
						((Unit2)obj).updateAttack();
						activeObjects[activeCount] = obj;
						activeCount++;
						break;
					}
					Unit.refresh((Unit2)obj);
					break;
				case 6:
				case 7:
					obj.updateEffect();
					activeObjects[activeCount] = obj;
					activeCount++;
					break;
				}
			}
		}
	}

	public static void placeObjects(Unit2 unit) {
		for (int i = 0; i < activeCount; i++) {
			Unit obj;
			if((obj = GameState.activeObjects[i]).kind2 != 0 && obj.kind2 != 13) {
				continue;
			}
			int objCell = Unit.cellAt(obj.posX, obj.posY);
			int unitCell = Unit.cellAt(unit.posX, unit.posY);

			int row = -1;
			int column = -1;
			// Footprint row j starts gridHeight cells before row j-1. The loop finds which row of
			// the unit's square footprint holds the object, and the object's column within that
			// row.
			for (int j = 0; j < unit.size; j++) {
				if (objCell >= unitCell - j * GameState.gridHeight && objCell < unitCell - j * GameState.gridHeight + unit.size) {
					row = j;
					column = objCell - (unitCell - j * GameState.gridHeight);
					break;
				}
			}
			if (row == -1 || column == -1) {
				continue;
			}
			int targetCell = 0;
			// The object is pushed just past the footprint: down along its row when it sits below
			// the diagonal, otherwise past the end of the row. The x offset of 14 places it at the
			// cell's horizontal centre.
			if (row > column) {
				targetCell = objCell + (row + 1) * GameState.gridHeight ;
			} else {
				targetCell = objCell + unit.size - column - 1 ;
			}
			obj.setPosition(Unit.cellX(targetCell) + 14, Unit.cellY(targetCell)) ;
		}
	}

	static SaveData createState(int id1, int id2, int id3, int points1, int points2, int points3, int statA, int statB, int statC, int statD, int posX, int posY) {
		SaveData ocdata = new SaveData();
		ocdata.type = 3;
		ocdata.values = new short[23];
		// The id is one more than the number of type-3 entries already in the tree, so ids only
		// stay unique while none are removed.
		ocdata.values[0] = (short) (SaveData.countOfType(structureTree, 3) + 1);
		ocdata.values[1] = (short) id1;
		ocdata.values[2] = (short) id2;
		ocdata.values[3] = (short) id3;
		// Each 32-bit points value is split high short then low short, in the same way as the
		// balance fields.
		ocdata.values[4] = (short) (points1 >> 16);
		ocdata.values[5] = (short) points1;
		ocdata.values[6] = (short) (points2 >> 16);
		ocdata.values[7] = (short) points2;
		ocdata.values[8] = (short) (points3 >> 16);
		ocdata.values[9] = (short) points3;
		ocdata.values[10] = (short) statA;
		ocdata.values[11] = (short) statB;
		ocdata.values[12] = (short) statC;
		ocdata.values[13] = (short) statD;
		ocdata.values[14] = (short) posX;
		ocdata.values[15] = (short) posY;
		ocdata.values[16] = -1;
		ocdata.values[17] = -1;
		ocdata.values[18] = -1;
		ocdata.values[19] = 0;
		// Column and row are sampled at half-tile offsets (14 across, 7 down) from the position.
		ocdata.values[21] = (short) Unit.columnAt(posX + 14, posY);
		ocdata.values[22] = (short) Unit.rowAt(posX, posY + 7);
		ocdata.values[20] = 0;
		ocdata.status = 0;
		structureTree.add(ocdata);
		incrementHits();
		return ocdata;
	}
}
