/*
 * Keeps the scene's shared static state and the helpers that act on it: per-layer tile animations,
 * music channel choice, money, random events, saved records and rotated touch input. placeTile
 * loads a tile's resource pack on demand and configures its frames from the rule table of that
 * pack. selectChannel decides whether a requested channel may replace the playing one by comparing
 * getChannelCost values. Coins, cash and bank are each stored as a 32-bit value split across two
 * shorts of heroStats.data. The save methods write named records through Screen. The pointer
 * callbacks fill the touch fields that the static accessors read.
 */
import javax.microedition.rms.RecordStoreException;

public class GameScene extends Screen implements GameTables, Renderable, Updatable
{
        /**
         * Set only when placeTile switches packs; its value picks which rule table applies to the
         * tiles loaded next.
         */
        static String currentMapKey = "";
	private static int[][] defaultRules = new int[0][];

	private static int[][] rulesSlot10 = new int[0][];

	/**
	 * Each rule row: [0] tile id compared with the low byte of tileId, [1] nonzero turns on frame
	 * configuration, [3] slot count that replaces the caller's (-1 means use the animation's frame
	 * count), [4] and [5] passed to configureFrame.
	 */
	private static int[][] rulesSlot3 = {
		{0, 1, 1, -1, 0, -1},
	};
	private static int[][] rulesSlot11 = {
		{35, 1, 1, 1, 0, -1},
		{36, 1, 1, 1, 0, -1},
		{39, 1, 1, 1, 0, -1},
		{44, 1, 1, 1, 0, -1},
	};
	public static boolean active = false;
	public static long lastTickTime = 0;
	public static int menuIndex = -1;
	public static int gameMode2;
	public static int selectedIndex2 = -1;
	public static byte coinMode = 0;
    public static Animation tileGrid[][];
    public static short cellFlags[] = new short[1600];
    public static boolean dirty = false;
    public static boolean hasSave = false;
	public static int cooldown = -1;
	private static int scrollTargetY = -1;
	private static int scrollTargetX = -1;
	public static int currentChannel = 0;
	/**
	 * Returned by getChannelCost for any id outside 0 to 36.
	 */
	private static int defaultChannelCost = Integer.MAX_VALUE;
	public static int actionCount = 0;
	public static int clearColor = 0;
	public static int cameraX = 0;

    	public static int animFrame = 0, animFrame2 = 0;

    	static int cameraX2 = 0, cameraY = 0;
	static boolean isFirstFrame = true;
	private static int lastEventSecond = 0;
	private static int eventFlags = 0;

	public static boolean allowRedraw = true;
	public static int focusSlot = -1;
	public static int[] cellColors;

	static int buffer[] = new int[5];
	/**
	 * scrollCamera uses animPhase and bufferOffset as the map's width and height; findFreeCell
	 * treats columnStride times gridHeight as the number of cells.
	 */
	static int animPhase, bufferOffset, spawnCounter, columnStride, gridHeight;
	static int cameraDirtyX = -1, cameraDirtyY = -1;
    static int[][] tileMap;

	static int spawnX = 0;
	static int spawnY = 0;

	public static byte editorMode;
	public static int lastDoor = -1;
	public static boolean bossDefeated = false;
	public static boolean isConfirmed = false;
	public static String lastTrack = "";
    public static short[][] itemTemplates = new short[][] {
        {},
        {},
        {},
        {5, 4, 3, 2, 1, 6, 23, 8},
        {}
    };

    public static final int[] tileOrder = {7, 12, 15, 2, 5, 22, 23, 24, 25, 6, 26, 27, 31, 32, 38, 39, 40, 41, 42, 43, 44, 36, 51, 50, 45, 46, 48, 49, 52};

    public static final int[] tileOrderReversed = {43,21,48,51,54,37,34,30,29,28,27,26,25,24,23,20,19,18,17,16,15,14,12,11,10,9,8,7,6,5,3,2,1,55};

    static final short[][] fixedItemIds = new short[][] {
        {30, 8, 9, 10, 11, 54, 33, 34, 37},
        {}
    };

	public static int sceneId;
    public static int enemiesSpawned = 0;
    public static byte mode = 0;
    public static boolean hasSaved = false, accessFlag = false, ended = false;
    public static boolean stunned = false;
    public static byte dropTimer = 0;
    public static int bonusTimer = 0;
    public static byte inventory[] = new byte[3];
    private static boolean firstFrame = true;
    /**
     * Filled by computeHitBox as left, top, right, bottom.
     */
    static int[] dirtyRect = new int[4];
    public static byte recordCount = 0;
    /**
     * itemTypes, itemFlags and itemPositions are parallel arrays, and buildStructureBytes reads
     * their first recordCount entries.
     */
    public static byte[] itemTypes = null, itemFlags = null;
    public static short[] itemPositions = null;
    public static int recordSeed = 0;
    public static byte lastSelectedItem = -1;
	private static boolean busy = false;
    public static int pendingEvents = 0, flashTimer = 0, actionCounter = 0;
    public static byte difficulty = 0;
	private static byte eventActive = 0, eventSlot = -1;
	private static int countdown = 0;
	static byte entryType = 0;
	private static byte actionIndex = -1, actionType = -1;
	/**
	 * The flags are distinct bits, so they can be ORed together in pointerFlags and
	 * pointerFlagsAccum.
	 */
	public static int FLAG_TOUCH = 1, FLAG_DRAG = 2, FLAG_RELEASE = 4;
	public static int pointerFlags, pressX, pressY, releaseX, releaseY, lastTouchX, lastTouchY, dragDeltaX, dragDeltaY, pointerFlagsAccum, pointerFlagsHeld, velocityX, velocityY, frameDeltaX, frameDeltaY;
	public static byte cheatTimerA = 0, cheatTimerB = 0;
	static byte alertType = 0;
	static Compressor messageQueue;
	static Compressor heroStats;
	static String[] labelStrings;
	public static byte[] dropTableB, dropTableA;
	public static byte cursorMode = 0;
	private static int innerCounter = 0;
	private static byte pauseState = 0;

	/**
	 * Returns true on every path. If the slot is filled, it disposes the tile only when
	 * GameScreen.containsId reports the id. If the slot is empty but the id is reported, it loads
	 * nothing. Otherwise it builds and stores a new Animation. A matching rule replaces the
	 * slotCount argument.
	 */
	public static boolean placeTile(int layer, int tileId, int style, int slotCount)
    {
        if (tileGrid[layer][tileId] != null)
        {
            if (GameScreen.containsId(layer, tileId))
            {
                tileGrid[layer][tileId].dispose();
                tileGrid[layer][tileId] = null;
            }

            return true;
        }

        else if (GameScreen.containsId(layer, tileId))
        {
            return true;
        }

        Animation tile;

        // switch the loaded resource pack when the layer uses another one
        if (!GameTables.LAYER_PATHS[layer].equals(Screen.loadedPath))
        {
            Screen.unloadResources();
            Screen.loadResources(GameTables.LAYER_PATHS[layer]);
            currentMapKey = GameTables.LAYER_PATHS[layer];
        }

        tile = new Animation();

        // The pack switch above must run first, so that getResource reads from the pack this layer
        // belongs to.
        tile.load(Screen.getResource(tileId),0);
        boolean enablePrecache = false;
        boolean useReverseRow = false;
        // The cast keeps only the low byte, so tileId 200 becomes -56 and can only match a rule
        // whose id is -56.
        byte mapId = (byte) tileId;
        int[][] activeRules = defaultRules;
        if (currentMapKey.equals("/3"))  activeRules = rulesSlot3;
        if (currentMapKey.equals("/11")) activeRules = rulesSlot11;
        if (currentMapKey.equals("/7")) activeRules = rulesSlot7;
        if (currentMapKey.equals("/10")) activeRules = rulesSlot10;
        // Takes the first matching row, or stays -1 when the active table has no row for this id.
        int ruleIndex = -1;
        for (int i1 = 0; i1 < activeRules.length; i1++)
        {
			if (activeRules[i1][0] == mapId)
			{
				ruleIndex = i1; break;
			}
        }
        // Chosen by the same key tests as activeRules, so ruleIndex points into this same table.
        int[][] ruleSet = defaultRules;
        if (currentMapKey.equals("/3"))  ruleSet = rulesSlot3;
        if (currentMapKey.equals("/11")) ruleSet = rulesSlot11;
        if (currentMapKey.equals("/7")) ruleSet = rulesSlot7;
        if (currentMapKey.equals("/10")) ruleSet = rulesSlot10;
        if (ruleIndex != -1)
        {
            enablePrecache = ruleSet[ruleIndex][1] != 0;
            slotCount    = ruleSet[ruleIndex][3];
        }
        // A style-2 tile with no frame configuration is given a row chosen by its layer.
        if (style == 2 && !enablePrecache)
        {
            useReverseRow = true;
        }

        // With an explicit count, frames 0 to slotCount-1 are configured only when the matched
        // rule turns configuration on.
        if(slotCount != -1) {
            for(int i1 = 0; i1 < slotCount; i1++) {
                if(enablePrecache) {
                    if(ruleIndex != -1)
                           tile.configureFrame(i1, ruleSet[ruleIndex][4],ruleSet[ruleIndex][5],-1);
                    else
						tile.configureFrame(i1,0,-1,-1);
                }
            }
        }
        else {
            // With slotCount -1, every frame is configured, except for tile 16, which configures
            // only frame 0. For example, row {0,1,1,-1,0,-1} in pack "/3" configures each frame of
            // tile 0 with (0,-1).
            int i1 = tileId != 16 ? tile.frameCount : 1;
            for(int j1 = 0; j1 < i1; j1++)
				if(enablePrecache && ruleIndex != -1)
                    tile.configureFrame(j1, ruleSet[ruleIndex][4],ruleSet[ruleIndex][5],-1);
        }

        // Layer 0 uses row 0, layer 1 uses row 1, and every other layer uses row 2.
        if (useReverseRow)
        {
            if (layer == 0) tile.setRow(0);
            else if (layer == 1) tile.setRow(1);
            else tile.setRow(2);
        }
        tileGrid[layer][tileId] = tile;

        return true;
	}

	/**
	 * Reports whether Sprite channel 0 is playing; any exception counts as not playing.
	 */
	public static boolean pauseMusic()
	{
		try { return Sprite.isPlaying(0); } catch (Exception e) { return false; }
	}

	/**
	 * Only stores the targets; this method does not move the camera.
	 */
	public static void scrollTo(int x, int y)
	{
		scrollTargetY = y;
		scrollTargetX = x;
	}

	/**
	 * Ids outside 0 to 36 are ignored. The next checks drop a channel when hasSave is false and
	 * GameScreen.isValidKind accepts it, or when dirty is false and the channel is locked.
	 */
	public static void selectChannel(int newChannel, boolean append)
	{
		if (newChannel < 0 || newChannel >= 37)
		{
			return;
		}
		if (!hasSave && GameScreen.isValidKind(newChannel)) return;
        if (!dirty && GameScreen.isLocked(newChannel)) return;
		// While music plays, a locked channel cannot replace a current channel of a valid kind.
		if (pauseMusic() && GameScreen.isValidKind(currentChannel) && GameScreen.isLocked(newChannel))
			return;

		int currentPrice = getChannelCost(currentChannel);
		int newPrice = getChannelCost(newChannel);
		// True when the new channel costs the same or more. For example, with 14 (cost 5) playing,
		// 1 (cost 1) replaces it but 13 (cost 7) is dropped.
		boolean lockPlayback = currentPrice <= newPrice;

		// while a channel plays, one of equal or higher cost does not replace it (except 7 over 3 before the intro)
		if (pauseMusic() && lockPlayback &&
			!(!isIntroShown() && currentChannel == 3 && newChannel == 7 && (isIntroShown() || newChannel != 4)))
			return;

		// While 29 or 35 plays, a locked request is not started. It is only recorded as
		// currentChannel, so later comparisons use its cost.
		if (pauseMusic() && (currentChannel == 29 || currentChannel == 35))
		{
            if (GameScreen.isLocked(newChannel))
            {
			menuIndex = 500;
			selectedIndex2 = 12;
			currentChannel = newChannel;
			return;
            }
		}

		StringBuffer musicDebug = new StringBuffer();
		musicDebug.append("Channel selected: ");
		musicDebug.append(0);
		musicDebug.toString();
        // The channel's cost is passed to play together with the id.
        Sprite.play(newChannel, getChannelCost(newChannel));

		currentChannel = newChannel;
	}

    /**
     * True only when channel 0 is playing and Sprite.getCurrentTrack equals the argument; the loop
     * runs once.
     */
    public static boolean isChannelActive(int channel)
	{
		for (int i = 0; i < 1; i++)
		{
			if (!pauseMusic()) continue;
			if (Sprite.getCurrentTrack() == channel)
			{
				return true;
			}
		}
		return false;
	}

	public static void stopSound()
	{
		Sprite.stop(0);
	}

	public static void releaseAudio()
	{
		Sprite.release();
	}

	/**
	 * A playing channel is replaced only by one with a strictly lower cost, so the cost-1 channels
	 * take over from everything except each other.
	 */
	public static int getChannelCost(int music)
	{
		switch (music)
		{
			case 0: return 5;
			case 1: return 1;
			case 2: return 1;
			case 3: return 1;
			case 4: return 1;
			case 5: return 1;
			case 6: return 1;
			case 7: return 1;
			case 8: return 1;
			case 9: return 6;
			case 10: return 5;
			case 11: return 4;
			case 12: return 5;
			case 13: return 7;
			case 14: return 5;
			case 15: return 5;
			case 16: return 5;
			case 17: return 6;
			case 18: return 1;
			case 19: return 6;
			case 20: return 6;
			case 21: return 5;
			case 22: return 5;
			case 23: return 5;
			case 24: return 5;
			case 25: return 5;
			case 26: return 5;
			case 27: return 5;
			case 28: return 6;
			case 29: return 6;
			case 30: return 5;
			case 31: return 6;
			case 32: return 5;
			case 33: return 6;
			case 34: return 4;
			case 35: return 6;
			case 36: return 4;
			default: return defaultChannelCost;
		}
	}

	/**
	 * Builds a 15-byte header: the version int at offset 0, the hasSave and dirty flags at 5 and
	 * 6, and animFrame and animFrame2 cut to bytes at 13 and 14. The other bytes stay zero. A
	 * record-store failure is swallowed, so the tree, quest and structure saves still run.
	 */
	public static void saveHeaderRecord()
	{
		byte[] fileHeader = new byte[15];
		Screen.writeInt(fileHeader, 0, GameScreen.getVersionCode());

		fileHeader[5] = (byte) (hasSave ? 1 : 0);
        fileHeader[6] = (byte) (dirty ? 1 : 0);

		fileHeader[10] = 0;
        fileHeader[13] = (byte) animFrame;
        fileHeader[14] = (byte) animFrame2;

		try {
           Screen.saveRecord("RMSHeader", fileHeader);
		} catch (RecordStoreException e) {
		}
		GameScreen.saveTree();
		GameScreen.saveQuest();
		if (gameMode2 != 3)
		{
			GameScreen.refreshAllWidgets();
		}
		saveStructureTree();
	}
	/**
	 * Stamps lastEventSecond with the tick time in whole seconds; for example, 125400 ms gives
	 * 125.
	 */
	public static void addEventFlag(int flag)
	{
        eventFlags |= flag;
        lastEventSecond = (int) (lastTickTime / 1000L);
	}
	/**
	 * Serializes messageQueue under the same key that loadStructureTree reads back.
	 */
	private static void saveStructureTree()
	{
		String st1Key = "StructureTree";
		byte[] st1Data = Compressor.toBytes(messageQueue);

		try {
            Screen.saveRecord(st1Key, st1Data);
        } catch (RecordStoreException e) {}
	}
    public static void loadStructureTree()
	{
		messageQueue = Compressor.fromBytes(Screen.loadRecord("StructureTree"));
	}
	public static void incrementActionCount()
    {
        actionCount++;
    }

	/**
	 * Initializes the new game before writing the header, so the header saves the fresh state.
	 */
	static void saveGame()
	{
		GameScreen.initNewGame();

		saveHeaderRecord();
	}

	/**
	 * Finishes or cancels a pending Entity move (cycle 1) or placement (cycle 2) before saving, so
	 * the saved state holds no half-done action. Store, buildings, consumables, character and
	 * cheat timers are saved only once the intro has been shown.
	 */
	public static void resetGame()
	{
		clearColor = 0xFFFFFF;
		if (Entity.cycle == 1)
			Entity.resetMove();
		else if (Entity.cycle == 2)
			Entity.cancelPlacement();
		saveHeaderRecord();
		GameScreen.refreshAllWidgets();
		GameScreen.flushSave();
		GameScreen.saveTerrain();
		if (isIntroShown())
		{
			GameScreen.saveStoreItems();
			GameScreen.saveBuildingList();

			GameScreen.saveConsumables();
            GameScreen.saveCharacter();

            String timerKey = "CHEATTIMER";
            // Timer A goes at offset 0 and B at offset 1, the same offsets that loadCheatTimer
            // reads.
            byte[] data = new byte[2];
            Screen.writeByte(data, 0, cheatTimerA);
            Screen.writeByte(data, 1, cheatTimerB);

            try { Screen.saveRecord(timerKey, data); } catch (Exception e) {}
		}
	}
	/**
	 * Also sets allowRedraw so the change is drawn; clearPendingItem undoes this with -1.
	 */
	public static void setPendingItem(int kind)
	{
        focusSlot = kind;
        allowRedraw = true;
	}
	public static void clearPendingItem()
	{
        focusSlot = -1;
        allowRedraw = true;
	}
	/**
	 * When the record is absent, both timers keep their current values.
	 */
	static void loadCheatTimer()
	{
		byte[] data;
        if ((data = Screen.loadRecord("CHEATTIMER")) != null)
        {
		cheatTimerA = Screen.readByte(data, 0);
		cheatTimerB = Screen.readByte(data, 1);
        }
	}
	/**
	 * One byte, 1 or 0; loadResetState treats only 1 as true.
	 */
	static void saveResetState()
	{
		String map = "ResetState";
		byte[] mapK = new byte[1];
		mapK[0] = (byte) (isFirstFrame ? 1 : 0);
		try {
            Screen.saveRecord(map, mapK);
        } catch (Exception e) { }
	}

	static void loadResetState()
	{
		byte[] data;
		if ((data = Screen.loadRecord("ResetState")) != null)
		{
			isFirstFrame = data[0] == 1;
		}
	}

    /**
     * Layout: one byte with the row count, four bytes per cell row by row, a seed byte, a count
     * byte, then for each item a 2-byte position, a type byte and a flag byte. For a 2x3 map and
     * five item positions this is 1+24+2+20 = 47 bytes. Column counts are not written.
     */
    static byte[] buildStructureBytes()
	{
		int pos = 0, size = 1;
		for (int i = 0; i < tileMap.length; i++)
			for (int j = 0; j < tileMap[i].length; j++)
				size += 4;
		size += 1;
		size += 1;
		// Space is reserved for every entry of itemPositions, but only recordCount entries are
		// written; any bytes left over stay zero.
		size += (itemPositions.length << 1) << 1;
		byte dataT[] = new byte[size];
		dataT[pos++] = (byte) tileMap.length;
		for (int i = 0; i < tileMap.length; i++)
			for (int j = 0; j < tileMap[i].length; j++)
			{
				Screen.writeInt(dataT, pos, tileMap[i][j]);
				pos += 4;
			}
		dataT[pos++] = (byte) recordSeed;
		dataT[pos++] = recordCount;
		for (int i = 0; i < recordCount; i++)
		{
			Screen.writeShort(dataT, pos, itemPositions[i]);
			pos += 2;
			dataT[pos++] = itemTypes[i];
			dataT[pos++] = itemFlags[i];
		}
		return dataT;
	}

	/**
	 * Skipped in modes 10 and 15; otherwise draws frame 13, then refreshes widgets and sprites.
	 */
	static void drawHud()
	{
		if (gameMode2 != 10 && gameMode2 != 15)
		{
            Sprite.draw(0, Sprite.frames[0][13], Sprite.getAnchor(), 448, Screen.getScreenWidth() + 24);
			GameScreen.refreshAll();
			GameScreen.updateSprites();
		}
	}

	// searches the grid from the last cell down for one that is empty and not blocked for the unit
	static int findFreeCell(Unit unit)
	{
		// Cell 0 is never examined; -1 means no cell qualified.
		for (int cell = columnStride * gridHeight - 1; cell > 0; cell--)
		{
			if (Entity.getOccupant(cell) == -1 && !Entity.isBlocked(cell, unit.typeId))
			{
				return cell;
			}
		}
		return -1;
	}

    /**
     * The high half is in data[1] and the low half in data[2]. Masking with 65535 stops the low
     * short's sign from spreading: data[1]=1 with data[2]=-32768 reads as 98304. No sound plays
     * when pauseState is set, slot 16 is active or cursorMode is 2.
     */
    public static void addCoins(int amount)
	{
		int cur = (heroStats.data[1] << 16 | heroStats.data[2] & 65535) + amount;
		heroStats.data[1] = (short) (cur >> 16);
		heroStats.data[2] = (short) cur;
		checkTriggers(16, amount, -1, -1);
		incrementActionCount();
		addEventFlag(8);
		if (pauseState != 0) return;
		if (isSlotActive(16) || cursorMode == 2) return;
		else if (isSlotActive(15)) selectChannel(0, false);
		else if (!isSlotActive(8) && coinMode != 1)
			selectChannel(14, false);
	}

    public static boolean checkFunds(boolean velocityX, int velocityY)
	{
        return verifyFunds(velocityX, velocityY);
	}

	/**
	 * The boolean picks coins (data[1..2]) when true and cash (data[3..4]) when false; the int is
	 * the price. On a cash shortfall the deficit is stored as text, for example 70 when the price
	 * is 250 and cash is 180, and it fills the '#' placeholder of text 88.
	 */
	private static boolean verifyFunds(boolean velocityX, int velocityY)
	{

		if (velocityX)
		{
			int curCoins = heroStats.data[1] << 16 | heroStats.data[2] & 65535;
			if (curCoins < velocityY)
			{
				selectChannel(19, false);
				GameScreen.openInfoScreen("Coin");
				return false;
			}
		}
		else
		{
			int curCash = heroStats.data[3] << 16 | heroStats.data[4] & 65535;
			if (curCash < velocityY)
			{
				int deficit = velocityY - curCash;
				selectChannel(35, false);
				String textBuilder = getTextByIndex(88);
				labelStrings[0] = "" + deficit;
				fillPlaceholders(textBuilder, labelStrings, '#');
				GameScreen.openInfoScreen("Cash");
				return false;
			}
		}
		return true;
	}

	public static boolean purchase(boolean velocityX, int velocityY)
	{
        return tryPurchase(velocityX, velocityY);
	}
	/**
	 * Nothing is spent when the check fails. Coins are spent through GameScreen.scrollUp and cash
	 * through deductMoney.
	 */
	public static boolean tryPurchase(boolean velocityX, int velocityY)
	{
		boolean needRecalc = velocityX;
		if (!verifyFunds(velocityX, velocityY))
		{
			return false;
		}
		if (needRecalc)
			GameScreen.scrollUp(velocityY);
		else
			deductMoney(velocityY, true);
		return true;
	}
    public static void deductCash(int amount)
	{
        deductMoney(amount, true);
	}
	/**
	 * The new balance always lands in bonusTimer, but it is written back to heroStats only when
	 * slot 38 is inactive.
	 */
	private static void deductMoney(int amount, boolean trackStats)
	{
		if (!isSlotActive(15)) selectChannel(0, false);
        int curCash = heroStats.data[3] << 16 | heroStats.data[4] & 65535;
		bonusTimer = curCash - amount;
		if (isSlotActive(38)){}
		else
		{
			heroStats.data[3] = (short) (bonusTimer >> 16);
			heroStats.data[4] = (short) bonusTimer;
			incrementActionCount();
			addEventFlag(8);
		}
	}
    /**
     * Plays channel 12 before adding; the bank uses the same split layout in data[8] and data[9].
     */
    public static void addBank(int amount)
    {
        selectChannel(12, false);
        int curBank = heroStats.data[8] << 16 | heroStats.data[9] & 65535;
        curBank += amount;
        heroStats.data[8] = (short) (curBank >> 16);
        heroStats.data[9] = (short) curBank;
        incrementActionCount();
        addEventFlag(8);
    }

	public static int getBank()
	{
		return heroStats.data[8] << 16 | heroStats.data[9] & 65535;
	}

	/**
	 * Shifts the entity bounds by the camera and widens them by 48 on each side and 24 above and
	 * below. Bounds (100,50,140,90) at camera (0,0) give (52,26,188,114).
	 */
	static void computeHitBox(Entity ent)
	{
		dirtyRect[0] = ent.bounds[0] + cameraX2 - 48;
		dirtyRect[1] = ent.bounds[1] + cameraY - 24;
		dirtyRect[2] = ent.bounds[2] + cameraX2 + 48;
		dirtyRect[3] = ent.bounds[3] + cameraY + 24;
	}

	static void resetFirstFrame()
	{
		firstFrame = true;
	}

	public static boolean isBusy()
	{
		return busy;
	}

	// moves the camera by the given offset, clamped to the map minus the 400x240 view
	public static void scrollCamera(int dx, int dy)
	{
		// While actionCounter is nonzero, the camera does not move and the previous position is
		// not recorded.
		if (actionCounter != 0)
		{
			return;
		}
		// The position before the move is kept even when both offsets are zero.
		pendingEvents = cameraX2;
		flashTimer = cameraY;
		if (dx == 0 && dy == 0)
		{
			return;
		}
		int newX = cameraX2 + dx;
		int newY = cameraY + dy;
		// With animPhase 800, maxX is 400, so cameraX2 380 moved by 50 stops at 400.
		int maxX = animPhase - 400;
		int maxY = bufferOffset - 240;
		if (newX < 0) newX = 0;
		else if (newX > maxX) newX = maxX;
		if (newY < 0) newY = 0;
		else if (newY > maxY) newY = maxY;
		if (cameraX2 != newX || cameraY != newY)
		{
			cameraX2 = newX;
			cameraY = newY;
			// The dirty position is updated only when the clamp actually changed the camera.
			cameraDirtyX = cameraX2;
			cameraDirtyY = cameraY;
		}
	}

	/**
	 * Before the intro the alert always uses slot 0; after it, the slots rotate modulo
	 * Entity.alertSlotCount. An entity that is already alerted is first taken off alertCount, so
	 * marking it again does not count it twice.
	 */
	public static void startRandomEvent()
	{
		eventActive = 1;
		if (!isIntroShown()) eventSlot = 0;
		else eventSlot = (byte) ((eventSlot + 1) % Entity.alertSlotCount);
		Entity e1;
		if ((e1 = Entity.grid[0][5][eventSlot]).alerted)
			Entity.alertCount--;
		e1.alerted = true;
        e1.hint = 1;
        if(e1.alerted)
            e1.secondaryAnim.setAnimation(15, 1);
		int ranDirection = Screen.random(0, 100);
		boolean obsModel = false;
		// Before the intro this is false, so actionType starts as 1.
		obsModel = isIntroShown() ? ranDirection % 2 == 0: false;

		if (obsModel) actionType = 0;
		else actionType = 1;
		// Once a counter reaches its cap in stat table 20, the other type is forced; the second
		// test runs last and wins.
		if (heroStats.data[18] >= getStatTable(20)[difficulty][17]) actionType = 1;
		if (heroStats.data[19] >= getStatTable(20)[difficulty][19]) actionType = 0;
		switch (actionType)
		{
			case 0:
				byte[] totemGroup = new byte[8];
				Entity infEnt;
                ranDirection = Screen.random(0, 100) % dropTableA.length;
				byte ranEntity = dropTableA[ranDirection];
				// Rerolls from dropTableA until the chosen entity's command is not 100.
				while ((infEnt = Entity.grid[0][0][ranEntity]).command == 100)
				{
					ranEntity = dropTableA[Screen.random(0, 100) % dropTableA.length];
				}
				int offset = 0;
				// Each kind owns eight consecutive rows of table 19; kind 2 reads rows 16 to 23.
				offset = (infEnt.kind) << 3;
				for (int i1 = 0; i1 < totemGroup.length; i1++)
					totemGroup[i1] = (byte) getStatTable(19)[offset + i1][0];
                int count = 0;
				byte[] aux = new byte[8];
				// keep the entries of the group the entity qualifies for
                for (int i1 = 0; i1 < totemGroup.length; i1++)
                {
					int t1 = getStatTable(19)[totemGroup[i1]][6], neededDir;
					Unit invRequired = t1 == -1 ? null : (Unit) Entity.grid[0][1][t1];
					if ((neededDir = getStatTable(19)[totemGroup[i1]][9]) <= infEnt.direction && t1 == -1)
					{
						count++;
						aux[i1] = totemGroup[i1];
						continue;
					}
					else if (neededDir <= infEnt.direction && t1 != -1 && invRequired != null)
					{
						count++;
						aux[i1] = totemGroup[i1];
						continue;
					}
					aux[i1] = -1;
                }
				byte auxTotems[] = new byte[count];
				int idx2 = 0;
				for (int i1 = 0; i1 < aux.length; i1++)
                {
					if (aux[i1] != -1)
					{
						auxTotems[idx2] = aux[i1];
						idx2++;
					}
                }
				int target = Screen.random(0, 100) % auxTotems.length;
				actionIndex = auxTotems[target];
				// Table 20 holds durations in seconds; they are multiplied by 1000 to get
				// milliseconds.
				countdown = 1000 * getStatTable(20)[difficulty][3];
				break;
			case 1:
				byte ranEvent = (byte) (Screen.random(0, 100) % dropTableB.length);
				ranEvent = dropTableB[ranEvent];
				actionIndex = ranEvent;
				countdown = 1000 * getStatTable(20)[difficulty][5];
				break;
		}
	}
	/**
	 * Damage, taken from column 2 or 4, is applied only when the first argument is true. After the
	 * intro, the counter of the finished type is raised; startRandomEvent compares these counters
	 * against their caps. actionType is reset only after the damage and the counter have used it.
	 */
	public static void endEvent(boolean idk_, boolean mod)
	{
		entryType = 0;
		eventActive = 0;
		Entity e1 = null;
		(e1 = Entity.grid[0][5][eventSlot]).hint = 0;
        e1.alerted = false;
        e1.secondaryAnim.setAnimation(-1, -1);
		if (idk_)
		{
			int damage = 0;
			switch (actionType)
			{
				case 0:
					damage = getStatTable(20)[difficulty][2];
					break;
				case 1:
					damage = getStatTable(20)[difficulty][4];
					break;
			}
			Unit.overlapsHitbox(e1, 2, damage);
			if (!isIntroShown())
			{
				Entity t3 = Entity.grid[0][5][0];
				t3.anim.setAnimation(4, -1);
				t3.moving = true;
				Entity.panToPlayer(t3);
			}
		}
		if (isIntroShown())
		{
			switch (actionType)
			{
				case 0:
					heroStats.data[18]++;
					break;
				case 1:
					heroStats.data[19]++;
					break;
			}
		}
		actionIndex = actionType = -1;
		countdown = 1000 * getStatTable(20)[difficulty][16];
	}
	/**
	 * True only while an event is running and both the index and the type match the chosen action.
	 */
	public static boolean isEventActive(byte id, byte type)
	{
		if (eventActive == 1 && id == actionIndex && type == actionType)
		{
			return true;
		}
		return false;
	}

	public static boolean hasPointerFlag(int flag)
	{
		return (pointerFlags & flag) != 0;
	}
	public static boolean hasHeldFlag(int flag)
	{
		return (pointerFlagsHeld & flag) != 0;
	}
	public static int getFrameDeltaX()
	{
		return frameDeltaX;
	}
	public static int getFrameDeltaY()
	{
		return frameDeltaY;
	}
	public static int getVelocityX()
	{
		return velocityX;
	}
	public static int getVelocityY()
	{
		return velocityY;
	}
	/**
	 * These read pointerFlagsHeld, which the pointer callbacks here do not set.
	 */
	public static boolean isPointerDown()
	{
		return hasHeldFlag(FLAG_TOUCH);
	}
	public static boolean isPointerDragging()
	{
		return hasHeldFlag(FLAG_DRAG);
	}
	public static boolean isPointerReleased()
	{
		return hasHeldFlag(FLAG_RELEASE);
	}
	public static void clearPointerFlags()
	{
		pointerFlags = 0;
		pointerFlagsAccum = 0;
        pointerFlagsHeld = 0;
	}
	/**
	 * With a screen width of 240, a touch at (30,100) is stored as (100,210).
	 */
	public void pointerPressed(int wx, int wz)
	{
		super.pointerPressed(wx, wz);
		System.currentTimeMillis();
		// the view is rotated: the touch y becomes x, the mirrored touch x becomes y
		int tx = wz;
		int ty = Screen.getScreenWidth() - wx;
		lastTouchX = tx;
		lastTouchY = ty;
		pressX = tx;
		pressY = ty;
		pointerFlags = (FLAG_TOUCH | FLAG_DRAG);
		pointerFlagsAccum |= pointerFlags;
	}
	public void pointerDragged(int wx, int wz)
    {
		super.pointerDragged(wx, wz);
		int tx = wz;
		int ty = Screen.getScreenWidth() - wx;
		// The delta is taken from the previous point before lastTouch is moved on.
		dragDeltaX = tx - lastTouchX;
		dragDeltaY = ty - lastTouchY;
		lastTouchX = tx;
		lastTouchY = ty;
		pointerFlags = FLAG_DRAG;
		pointerFlagsAccum |= pointerFlags;
    }
	public void pointerReleased(int wx, int wz)
    {
		super.pointerReleased(wx, wz);
		int tx = wz;
		int ty = Screen.getScreenWidth() - wx;
		dragDeltaX = tx - lastTouchX;
		dragDeltaY = ty - lastTouchY;
		lastTouchX = tx;
		lastTouchY = ty;
		// The release point is kept so isSwipe can compare it with the press point.
		releaseX = tx;
		releaseY = ty;
		pointerFlags = FLAG_RELEASE;
		pointerFlagsAccum |= pointerFlags;
    }
	/**
	 * Only the rotated x axis counts: press 100 and release 94 is not a swipe, but release 85 is.
	 */
	public static boolean isSwipe()
	{
		return releaseX != pressX && Math.abs(releaseX - pressX) >= 10;
	}
}
