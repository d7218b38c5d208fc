/**
 * Holds per-actor timers for timed actions, plus static state for the actor slot arrays and for a
 * camera scroll toward a target point. centerOn, setTarget or attachActor record the current
 * camera position in cameraX/cameraY and a destination in hoverX/hoverY, then call setState(0),
 * which works out the scroll duration and enters state 1. Each updateState call in state 1
 * advances elapsed2, interpolates through BaseCanvas and moves the camera until the duration is
 * used up, then setState(3) clears the coordinates and later calls handle pending commands. On
 * instances, startTimer fixes a duration in milliseconds, checkTimeout fires once that time has
 * passed, and getRemaining, getTurnsLeft and drawHud report progress.
 */
public class Actor implements GameConstants, StartupCheck
{
	private short health2 = 0;
	private short[] path = new short[2];
	public static Actor[] activeActors;
	public static Actor[] buildings;
	/**
	 * Indexed as [first index][group][slot]; initLevelArrays fills groups 0 to 7 for one first
	 * index, and updateState reads actorGrid[0][1][slot] as a Unit.
	 */
	public static Actor[][][] actorGrid;
	private static int[][] cellCounts;
	public static byte phase3;
	public static byte facing3;
	public static byte[] animTable;
	static byte flagByte;
	public byte kind2 = -1;
	public byte level;
	private byte phase = 0;
	public static byte cursorX2;
	public static byte cursorY;
	public static byte attackFlag2;
	public static byte idleFlag;
	public static byte animFrame;
	public static byte dropFlag;
	public static byte[] cellData;
	public static byte[] buildingData;
	private static int highlightIndex;
	public static boolean paused2;
	public static Unit cursorUnit;
	public static Unit hoverActor;
	public static int health;
	private static int attackPoints;
	private static int hitCount;
	private static int endX;
	private static int defenseCount;
	/**
	 * After startTimer this is a duration in milliseconds, rounded down to whole minutes or hours.
	 */
	int actionCount = 0;
	/**
	 * Counts up to 2 while the scroll is in state 3 and resets to 0 whenever updateState runs
	 * state 1.
	 */
	public static byte kind;
	private static int defenseMax;
	private static int currentLevel;
	private static int resourceC;
	public static Unit targetUnit;
	private int buildTimeout = 10000;
	boolean canMove;
	byte stepY;
	Unit owner;
	private static long elapsed3;
	private static int goldA;
	private static int goldB;
	private static int offsetX;
	private static int offsetZ;
	private static int phase2;
	/**
	 * Scale inputs read by computeStep; goldA/goldB and offsetX/offsetZ are its outputs.
	 */
	private static int ironA;
	private static int ironB;
	/**
	 * Edge codes from avoidScreenEdge: edgeX is 1 for left, 2 for right; edgeY is 4 for top, 8 for
	 * bottom; 0 means not near that edge.
	 */
	private static int edgeX;
	private static int edgeY;
	private static Unit lastTarget;
	/**
	 * Total scroll duration in milliseconds, set by setState(0) and compared with elapsed2 on each
	 * updateState.
	 */
	private static int maxHealth;
	/**
	 * Current scroll state, written only by setState and switched on by updateState.
	 */
	static byte cursorX;
	/**
	 * Milliseconds of the current scroll used so far; elapsedSaved is the value it falls back to
	 * when a step would overshoot.
	 */
	private static int elapsed2;
	private static int elapsedSaved;
	/**
	 * Camera position when the scroll began; hoverX/hoverY is the destination, and setState(3)
	 * sets all four to -1.
	 */
	private static int cameraX;
	private static int cameraY;
	private static int hoverX;
	private static int hoverY;
	/**
	 * Pending command run by updateState in state 3; it is reset to -1 after the dispatch, so each
	 * value runs once.
	 */
	static byte command;
	int targetX = -1;
	int targetY = -1;
	int iconId = -1;
	byte facing;
	int flip = -1;
	int lastMode = -1;
	byte category;
	int posX;
	int posY;
	Sprite2 sprite;
	Sprite2 altSprite;
	boolean alerted;
	Sprite frame;
	long expiry;
	int counter;
	byte lastCmd;
	/**
	 * startTime and durationTicks together define the timer that checkTimeout compares against
	 * GameScreen.elapsedTicks.
	 */
	long startTime;
	int elapsed;
	int durationTicks;
	byte facing2;
	/**
	 * 99 means no pending action, so checkTimeout skips setMode2.
	 */
	byte pendingAction;
	boolean alive;
	byte objectType;
	byte focusUnit;

	// Splits a direction into per-axis step sizes scaled by ironA/ironB.
	private static void computeStep(int dx, int dy) {
		phase2 = 0;
		goldA = 0;
		goldB = 0;
		offsetX = 0;
		offsetZ = 0;
		int ironA = Actor.ironA;
		int ironB = Actor.ironB;
		int length;
		// Vectors are only scaled when the length exceeds ironB; otherwise all outputs stay 0.
		// With ironA 10, ironB 2, dx 5, dy 0 and length 5, offsetX becomes 10, goldA -2, and
		// offsetZ ends as 100.
		if ((length = BaseCanvas.sqrt(dx * dx + dy * dy)) != 0 && (length > ironB)) {
			offsetX = ironA * dx / length;
			offsetZ = ironA * dy / length;
			goldA = -(ironB * dx) / length;
			goldB = -(ironB * dy) / length;
		}
		if (offsetX < 0) {
			offsetX = -offsetX;
		}
		if (offsetZ < 0) {
			offsetZ = -offsetZ;
		}
		// An axis with no movement gets 100 instead of 0.
		if (offsetX == 0) {
			offsetX = 100;
		}
		if (offsetZ == 0) {
			offsetZ = 100;
		}
		phase2 = 0;
	}

	private static void avoidScreenEdge() {
		int unitSize;
		// The margins scale with the unit's hitRadius: 24 pixels horizontally and 12 vertically
		// per unit of radius.
		int halfW = (unitSize = cursorUnit.hitRadius) * 24;
		int halfH = unitSize * 12;
		// The shift left then right leaves halfW unchanged for values that do not overflow, so
		// centerX is posX + halfW.
		int centerX = cursorUnit.posX + (halfW << 1 >> 1);
		int unitY = cursorUnit.posY;
		int camX = GameScreen.cameraX;
		int camY = GameScreen.cameraY;
		int dx = centerX - camX;
		int dy = unitY - camY;
		// Distances are tested against a 320 by 240 view.
		if (dx < halfW) {
			edgeX = 1;
		} else if (dx > 320 - halfW) {
			edgeX = 2;
		} else {
			edgeX = 0;
		}
		if (dy < halfH) {
			edgeY = 4;
		} else if (dy > 240 - halfH) {
			edgeY = 8;
		} else {
			edgeY = 0;
		}
		switch (edgeX) {
		case 1:
			computeStep(5, 0);
			break;

		case 2:
			computeStep(-5, 0);
			break;
		}
		// computeStep resets every output, so when both a horizontal and a vertical edge trip,
		// only the vertical step survives.
		switch (edgeY) {
		case 4:
			computeStep(0, 5);
			return;

		case 8:
			computeStep(0, -5);
		}
	}

	/**
	 * Types that are not listed fall through to a size of 8.
	 */
	private static int sizeForType(byte type) {
		switch (type) {
		case 0:
		case 1:
			return 10;

		case 2:
		case 3:
			return 14;

		case 4:
		case 9:
			return 11;

		case 5:
			return 18;

		case 6:
			return 7;

		case 7:
		case 8:
			return 9;

		case 10:
			return 13;
		}
		return 8;
	}

	public static void centerOn(Actor actor) {
		if (actor == null) {
			return;
		}
		cameraX = GameScreen.cameraX;
		cameraY = GameScreen.cameraY;
		// Offsets place the actor in the middle of the 320 by 240 view, shifted 24 pixels.
		hoverX = actor.posX - 160 + 24;
		hoverY = actor.posY - 120;
		// If isBusy gives the same answer on each call, the final test forces the first
		// alternative false, so the 70-pixel lift happens only when busy and actor.lastMode is 7.
		if ((!GameScreen.isBusy()
				&& actor.kind2 < 0 || GameScreen.isBusy()
				&& actor.lastMode == 7 ? 1 : 0) != 0
				&& GameScreen.isBusy()) {
			hoverY -= 70;
		}
		setState((byte) 0);
	}

	public static void setTarget(int hoverX, int hoverY, int i) {
		cameraX = GameScreen.cameraX;
		cameraY = GameScreen.cameraY;
		// When not busy, or in the listed frame-count cases, the coordinates are used directly as
		// the camera position; otherwise they are treated as a point to centre.
		if (!GameScreen.isBusy()) {
			Actor.hoverX = hoverX;
			Actor.hoverY = hoverY;
		} else if (GameScreen.getFrameCount(139) == 1
				|| GameScreen.getFrameCount(140) == 1
				|| GameScreen.getFrameCount(141) == 1
				|| GameScreen.difficulty2 == 1
				&& GameScreen.flagCount == -1) {
			Actor.hoverX = hoverX;
			Actor.hoverY = hoverY;
			GameScreen.difficulty2 = 0;
		} else {
			Actor.hoverX = hoverX - 160 + 24;
			Actor.hoverY = hoverY - 120;
		}
		if (i == 1) {
			Unit.cursorMode = 2;
		}
		setState((byte) 0);
	}

	public static void attachActor(Unit target) {
		if (target == null) {
			return;
		}
		lastTarget = target;
		cameraX = GameScreen.cameraX;
		cameraY = GameScreen.cameraY;
		if (target.isSpecial()) {
			GameScreen.isBusy();
		}
		if (GameScreen.flagCount != -1 && target.isFirstSlot()) {
			hoverX = target.posX - 160 + target.hitRadius * 24;
			hoverY = target.posY - 120;
		} else {
			hoverX = target.posX - 160 + target.hitRadius * 24;
			if (GameScreen.activeSlot != 3
					&& !(GameScreen.activeSlot == 7 && GameScreen.treeFlag == 2)) {
				hoverY = target.posY - 120;
			} else {
				// On slot 3, or slot 7 with treeFlag 2, the view is lifted a further 78 pixels.
				hoverY = target.posY - 120 - 48 - 30;
			}
			if (GameScreen.activeScreen == 67 || GameScreen.activeScreen == 50) {
				hoverY = target.posY - 120 - 20;
				hoverX += 20;
			}
		}
		// Moves of at most 50 pixels on both axes start no scroll and leave cursorMode alone,
		// though lastTarget has already been updated.
		if (Math.abs(cameraX - hoverX) <= 50
				&& Math.abs(cameraY - hoverY) <= 50) {
			return;
		}
		setState((byte) 0);
		if (GameScreen.getFrameCount(137) == 1
				|| GameScreen.getFrameCount(138) == 1) {
			Unit.cursorMode = 2;
		}
	}

	public static void updateState() {
		switch (cursorX) {
		case 0:
			break;

		// State 3 is reached after a scroll ends; confirmations are handled first, and their early
		// returns leave command untouched for a later frame.
		case 3:
			if (kind < 2) {
				kind++;
			}
			if (GameScreen.bossKind == 1) {
				GameScreen.bossKind = 0;
				if (GameScreen.activeUnit.altSprite != null
						&& GameScreen.activeUnit.altSprite.animId == 37) {
					GameScreen.assignSlot(false, GameScreen.activeUnit);
					GameScreen.activeUnit.altSprite.setAnimation(-1, -1);
					GameScreen.activeUnit.alerted = false;
				} else {
					GameScreen.setTask(38, true);
				}
			}
			if (GameScreen.confirmed) {
				GameScreen.confirmed = false;
				if (GameScreen.activeMenu.altSprite != null
						&& GameScreen.activeMenu.altSprite.animId == 37) {
					isUsable(GameScreen.activeMenu);
					return;
				}
				if (GameScreen.activeMenu.altSprite != null
						&& (GameScreen.activeMenu.altSprite.animId == 19 || GameScreen.activeMenu.altSprite.animId == 20)) {
					isUsable(GameScreen.activeMenu);
					return;
				}
				GameScreen.activeUnit = GameScreen.activeMenu;
				GameScreen.setTask(38, true);
				return;
			}
			if (command >= 0) {
				if (command == 0) {
					// The cellValues entry is a slot index into actorGrid[0][1], and the entry is
					// cast to Unit.
					short slot = GameScreen.cellValues[GameScreen.activeSlot][GameScreen.treeFlag][0][4];
					Unit unit;
					if ((unit = (Unit) actorGrid[0][1][slot]).objectType != 3) {
						targetUnit = unit;
						GameScreen.processInput();
					}
				} else if (command == 1) {
					if (GameScreen.activeUnit != null
							&& GameScreen.activeUnit.stepY != -1) {
						short slot = GameScreen.cellValues[GameScreen.activeSlot][GameScreen.treeFlag][0][3];
						// A tileAt result of 2 stops the owner from being selected.
						int result = tileAt(GameScreen.activeUnit.stepY, 1);
						if (GameScreen.activeUnit != null
								&& GameScreen.activeUnit.stepY == slot) {
							if (result != 2 && GameScreen.activeUnit.owner != null) {
								selectWithSound(GameScreen.activeUnit.owner,
										true);
								GameScreen.setTask(17, true);
								GameScreen.activeUnit = null;
							} else if (!GameScreen.activeUnit.alerted) {
								GameScreen.setTask(29, true);
							}
						}
					}
				} else if (command == 2) {
					if (GameScreen.activeUnit.stepY == 100) {
						GameScreen.setTask(29, true);
					}
				} else if (command == 3) {
					if (GameScreen.activeSlot >= 0
							&& GameScreen.colorTables[GameScreen.activeSlot][GameScreen.treeFlag][18] == 12
							&& targetUnit != null) {
						if (targetUnit.category == 16
								&& targetUnit.objectType == 7) {
							GameScreen.setTask(40, true);
						} else if (targetUnit.category != 16
								|| targetUnit.objectType != 8) {
							GameScreen.setTask(39, true);
						}
					}
				} else if (command == 4) {
					if (GameScreen.activeUnit != null
							&& GameScreen.activeUnit.stepY == 102
							&& GameScreen.activeUnit.owner != null) {
						GameScreen.setTask(17, true);
						GameScreen.activeUnit = null;
					}
				} else if (command == 5) {
					short slot = GameScreen.cellValues[GameScreen.activeSlot][GameScreen.treeFlag][0][5];
					targetUnit = (Unit) actorGrid[0][1][slot];
					GameScreen.active = false;
					GameScreen.activate(0);
				} else if (command == 6) {
					selectWithSound(lastTarget, true);
					GameScreen.setTask(29, true);
				} else if (command == 7) {
					GameScreen.pushLock();
				}
				command = -1;
			}
			break;

		case 1:
			kind = 0;
			if (elapsed2 < maxHealth) {
				if (BaseCanvas.getMode() == 5 || BaseCanvas.getMode() == 11) {
					BaseCanvas.resetMode();
				}
				// elapsedSaved is added to before elapsed2 advances; if the next step would finish
				// while the interpolated x has already reached the target side, elapsed2 is
				// restored from it and the camera does not move that frame.
				elapsedSaved += elapsed2;
				// On the two platforms matched by the microedition.platform property, the step is
				// a fixed 2000 or 300 ms instead of the frame time.
				if (!GameScreen.isBusy()
						&& (System.getProperty("microedition.platform")
								.indexOf("Nokia201") >= 0 || System
								.getProperty("microedition.platform").indexOf(
										"Nokia200") >= 0)) {
					elapsed2 += BaseCanvas.frameTime > 2000 ? 2000 : 300;
				} else {
					// Frame time is capped at 100 ms per step; a 250 ms frame advances the scroll
					// by only 100.
					elapsed2 += BaseCanvas.frameTime > 100 ? 100 : BaseCanvas.frameTime;
				}
				if (cameraX < hoverX && BaseCanvas.pointX < hoverX
						&& elapsed2 >= maxHealth) {
					elapsed2 = elapsedSaved;
					return;
				}
				if (cameraX > hoverX && BaseCanvas.pointX > hoverX
						&& elapsed2 >= maxHealth) {
					elapsed2 = elapsedSaved;
					return;
				}
				// Progress is fixed point out of 256: elapsed2 500 with maxHealth 2000 gives 64, a
				// quarter. This branch only runs when maxHealth exceeds elapsed2, so a zero
				// duration never reaches the division.
				BaseCanvas.interpolate(cameraX, cameraY, hoverX, hoverY, hoverX, hoverY,
						(elapsed2 << 8) / maxHealth);
				// If the interpolated point has passed the target on both axes in the direction of
				// travel, the scroll is marked done and the next call takes the finishing branch.
				if (cameraX < hoverX && BaseCanvas.pointX >= hoverX) {
					if (cameraY < hoverY && BaseCanvas.pointY >= hoverY) {
						elapsed2 = maxHealth;
						return;
					}
				} else if (cameraX > hoverX && BaseCanvas.pointX <= hoverX) {
					if (cameraY > hoverY && BaseCanvas.pointY <= hoverY) {
						elapsed2 = maxHealth;
						return;
					}
				}
				GameScreen.moveCamera(BaseCanvas.pointX, BaseCanvas.pointY);
			} else {
				// Finishing sets state 3, which clears the scroll coordinates, before the
				// screen-specific follow-ups run.
				setState((byte) 3);
				if (!GameScreen.isBusy() && GameScreen.activeScreen >= 13) {
					GameScreen.actionState = 1;
				}
				if (!GameScreen.isBusy() && GameScreen.activeScreen >= 10
						&& GameScreen.activeScreen <= 12) {
					spawnMonster(10, (byte) 2, 51, 0, 5);
					GameScreen.actionState = 1;
					break;
				}
				if (GameScreen.activeTab == 100
						&& !GameScreen.isBusy()
						&& GameScreen.activeScreen == 14) {
					GameScreen.activeTab = 110;
					break;
				}
			}
			break;

		default:
			break;
		}
	}

	// State 0 computes the scroll duration and moves straight on to state 1.
	public static void setState(byte state) {
		// The loop lets state 0 fall into state 1 within a single call.
		while (true) {
			cursorX = state;
			switch (state) {
			case 0:
				elapsed2 = 0;
				int distance;
				// Distances of 30 or less give a zero duration, so the next updateState finishes
				// at once.
				if ((distance = GameScreen.distanceBetween(cameraX, cameraY,
						hoverX, hoverY)) <= 30) {
					distance = 0;
				}
				// For example, a distance of 200 with a scrollSpeed of 400 gives a duration of 500
				// ms.
				maxHealth = distance * 1000 / BaseCanvas.scrollSpeed();
				state = 1;
				continue;

			case 1:
			case 2:
				break;

			case 3:
				cameraX = -1;
				cameraY = -1;
				hoverX = -1;
				hoverY = -1;
			}
			return;
		}
	}

	private static void logState(int i) {
		int hitCopy = hitCount;
		int endCopy = endX;
		int attackCopy = attackPoints;
		if (i != 0) {
			int defenseMaxCopy = defenseMax;
		}
		int camX = GameScreen.cameraX;
		int camY = GameScreen.cameraY;
	}

	/**
	 * actorGrid and actorGrid[i] must already be allocated. Each group is created on first use and
	 * cleared afterwards; group 7 always holds 10 slots.
	 */
	static void initLevelArrays(int i) {
		if (actorGrid[i][0] == null) {
			actorGrid[i][0] = new Actor[GameConstants.defaultSettings[0]];
		} else {
			clearArray(actorGrid[i][0]);
		}
		if (actorGrid[i][1] == null) {
			actorGrid[i][1] = new Actor[GameConstants.defaultSettings[1]];
		} else {
			clearArray(actorGrid[i][1]);
		}
		if (actorGrid[i][2] == null) {
			actorGrid[i][2] = new Actor[GameConstants.defaultSettings[2]];
		} else {
			clearArray(actorGrid[i][2]);
		}
		if (actorGrid[i][3] == null) {
			actorGrid[i][3] = new Actor[GameConstants.defaultSettings[3]];
		} else {
			clearArray(actorGrid[i][3]);
		}
		if (actorGrid[i][6] == null) {
			actorGrid[i][6] = new Actor[GameConstants.defaultSettings[6]];
		} else {
			clearArray(actorGrid[i][6]);
		}
		if (actorGrid[i][4] == null) {
			actorGrid[i][4] = new Actor[GameConstants.defaultSettings[4]];
		} else {
			clearArray(actorGrid[i][4]);
		}
		if (actorGrid[i][5] == null) {
			actorGrid[i][5] = new Actor[GameConstants.defaultSettings[5]];
		} else {
			clearArray(actorGrid[i][5]);
		}
		if (actorGrid[i][7] == null) {
			actorGrid[i][7] = new Actor[10];
		} else {
			clearArray(actorGrid[i][7]);
		}
		// buildings and activeActors are sized to the total of groups 0 to 6; buildings is created
		// once and never cleared here.
		if (buildings == null) {
			buildings = new Actor[GameConstants.defaultSettings[0]
					+ GameConstants.defaultSettings[1]
					+ GameConstants.defaultSettings[2]
					+ GameConstants.defaultSettings[3]
					+ GameConstants.defaultSettings[4]
					+ GameConstants.defaultSettings[5]
					+ GameConstants.defaultSettings[6]];
		}
		if (activeActors == null) {
			activeActors = new Actor[GameConstants.defaultSettings[0]
					+ GameConstants.defaultSettings[1]
					+ GameConstants.defaultSettings[2]
					+ GameConstants.defaultSettings[3]
					+ GameConstants.defaultSettings[4]
					+ GameConstants.defaultSettings[5]
					+ GameConstants.defaultSettings[6]];
		} else {
			clearEntities();
		}
	}

	static void clearEntities() {
		for (int index = 0; index < activeActors.length; index++) {
			activeActors[index] = null;
		}
	}

	static void clearArray(Actor[] actors) {
		for (int index = 0; index < actors.length; index++) {
			actors[index] = null;
		}
	}

	/**
	 * Re-registers each non-null entry in buildings under the current GameScreen.registerMode.
	 */
	static void refreshAll() {
		for (int index = 0; index < buildings.length; index++) {
			if (buildings[index] != null) {
				registerEntity(buildings[index], GameScreen.registerMode);
			}
		}
	}

	static void copyEntitiesToFrame() {
		// Both arrays are sized alike in initLevelArrays, so this overwrites all of buildings.
		System.arraycopy(activeActors, 0, buildings, 0, activeActors.length);
	}

	/**
	 * Unlisted types return -1, which would index cachedObjects out of bounds in lookupTable.
	 */
	static int typeIndex(byte type) {
		int result = -1;
		switch (type) {
		case 0:
			result = 1;
			break;

		case 1:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 14:
		case 16:
			result = 3;
			break;

		case 2:
			result = 2;
			break;

		case 8:
			result = 4;
		}
		return result;
	}

	private static int[] lookupTable(byte type, byte level) {
		return ((int[][]) GameScreen.cachedObjects[typeIndex(type)])[level];
	}

	/**
	 * The base seconds come from a table column chosen by objectType and category; they are
	 * converted to milliseconds, discounted in one case, then rounded down. For example, 150 s
	 * becomes 150000 ms, which has 0 whole hours and 2 whole minutes, giving 120000.
	 */
	final void startTimer(byte code) {
		startTime = GameScreen.elapsedTicks;
		elapsed = 0;
		Actor actor = this;
		actionCount = 0;
		switch (actor.objectType) {
		case 2:
			switch (actor.category) {
			case 1:
				// For category 1, each of the three counters picks column 54 while below 2, column
				// 55 while below its limit, and otherwise column 56.
				if (((Unit) actor).isFirstSlot()) {
					if (Unit.firstCount < 2) {
						actor.actionCount = GameScreen.getTable(3)[((Unit) actor).facing][54];
						break;
					}
					if (Unit.firstCount < Unit.firstLimit) {
						actor.actionCount = GameScreen.getTable(3)[((Unit) actor).facing][55];
						break;
					}
					actor.actionCount = GameScreen.getTable(3)[((Unit) actor).facing][56];
					break;
				}
				if (((Unit) actor).targetX == 39) {
					if (Unit.secondCount < 2) {
						actor.actionCount = GameScreen.getTable(3)[((Unit) actor).facing][54];
						break;
					}
					if (Unit.secondCount < Unit.secondLimit) {
						actor.actionCount = GameScreen.getTable(3)[((Unit) actor).facing][55];
						break;
					}
					actor.actionCount = GameScreen.getTable(3)[((Unit) actor).facing][56];
					break;
				}
				if (((Unit) actor).targetX == 37) {
					if (Unit.thirdCount < 2) {
						actor.actionCount = GameScreen.getTable(3)[((Unit) actor).facing][54];
					} else if (Unit.thirdCount < Unit.thirdLimit) {
						actor.actionCount = GameScreen.getTable(3)[((Unit) actor).facing][55];
					} else {
						actor.actionCount = GameScreen.getTable(3)[((Unit) actor).facing][56];
					}
				}
				break;

			case 2:
				if (GameScreen.isBusy()) {
					actor.actionCount = lookupTable(actor.category,
							actor.facing)[27];
					break;
				}
				actor.actionCount = lookupTable(actor.category, actor.facing)[27];
				break;

			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				actor.actionCount = lookupTable(actor.category, actor.facing)[27];
				break;

			// Category 16 gets a duration only when isSpecial; otherwise actionCount stays 0.
			case 16:
				if (((Unit) actor).isSpecial()) {
					actor.actionCount = GameScreen.getTable(6)[GameScreen.flagCount][3];
				}
				break;
			}
			break;

		case 7:
			switch (actor.category) {
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				// The column follows stepCount, so stepCount 1 reads column 33.
				actor.actionCount = lookupTable(actor.category, actor.facing)[33 + (((Unit) actor).stepCount - 1)];
				break;

			case 2:
				actor.actionCount = lookupTable(actor.category, actor.facing)[34];
			}
			break;

		default:
			break;
		}
		int ms = actor.actionCount * 1000;
		if (actor.objectType == 7 && actor.category == 2) {
			// Cuts the time by a table percentage; 60000 ms at 25 becomes 45000.
			ms -= ms * GameScreen.getTable(20)[GameScreen.difficulty][12] / 100;
		}
		actor.actionCount = ms;
		int hours;
		if ((hours = actor.actionCount / 3600000) > 0) {
			actor.actionCount = hours * 3600000;
		} else {
			int minutes;
			if ((minutes = actor.actionCount / 60000) > 0) {
				actor.actionCount = minutes * 60000;
			}
		}
		durationTicks = actor.actionCount;
		this.facing2 = code;
		pendingAction = 99;
		// checkTimeout can only fire while soundEnabled is true, so clearing it here holds the
		// timer until something sets it again.
		if (!GameScreen.isBusy()) {
			GameScreen.soundEnabled = false;
		}
	}

	final void rewindTimer() {
		// This makes elapsed equal durationTicks at once; checkTimeout needs elapsed to be
		// strictly greater, so it fires after one more tick.
		startTime = GameScreen.elapsedTicks - durationTicks;
	}

	final boolean checkTimeout() {
		// The timer is held while this actor is the target and its altSprite plays animation 19 or
		// 20.
		if (targetUnit != null && targetUnit.equals(this)
				&& targetUnit.altSprite != null
				&& (targetUnit.altSprite.animId == 19 || targetUnit.altSprite.animId == 20)) {
			return false;
		}
		elapsed = (int) (GameScreen.elapsedTicks - startTime);
		if (elapsed > durationTicks && GameScreen.soundEnabled) {
			if (facing2 != -1) {
				// Finishing a category 1 action with code 4 while a counter sits at 3 marks the
				// matching purchase flag.
				if (category == 1 && facing2 == 4) {
					if (((Unit) this).isFirstSlot()
							&& Unit.firstCount == 3) {
						Unit.firstPurchased = 1;
					} else if (targetX == 39 && Unit.secondCount == 3) {
						Unit.secondPurchased = 1;
					} else if (targetX == 37 && Unit.thirdCount == 3) {
						Unit.thirdPurchased = 1;
					}
				}
				resetState(facing2);
			}
			if (pendingAction != 99) {
				setMode2(pendingAction);
				if (targetUnit != null && targetUnit.equals(this)) {
					selectWithSound((Unit) this, false);
				}
			}
			return true;
		}
		return false;
	}

	final int getStat() {
		return GameScreen.getStat(typeIndex(category), facing);
	}

	int getBaseValue() {
		return GameScreen.getValue(typeIndex(category), facing, 0);
	}

	/**
	 * Only category 13 with kind2 set has time left; every other case counts from 0, and the
	 * result is never below 1.
	 */
	final int getTurnsLeft() {
		int elapsed = 0;
		if (category == 13 && kind2 != -1) {
			elapsed = counter - (int) (GameScreen.elapsedTicks - expiry);
		}
		int turns;
		if ((turns = toTurns(elapsed / 1000)) <= 0) {
			turns = 1;
		}
		return turns;
	}

	final int getRemaining() {
		int remaining;
		if (category == 13 && kind2 != -1) {
			// Counts down from actionCount in category 13 or while busy; otherwise reports the
			// full duration.
			remaining = actionCount
					- (int) (GameScreen.elapsedTicks - startTime);
		} else if (GameScreen.isBusy()) {
			remaining = actionCount
					- (int) (GameScreen.elapsedTicks - startTime);
		} else {
			remaining = actionCount;
		}
		int turns;
		if ((turns = toTurns(remaining / 1000)) <= 0) {
			turns = 1;
		}
		return turns;
	}

	/**
	 * The input is in seconds, grouped into 30-second units. Up to 10 units, each 2 units make one
	 * turn, so 300 s gives 5; beyond that, 600 s is 20 units, giving 20/3+5 = 11.
	 */
	private static int toTurns(int ticks) {
		int units;
		if ((units = ticks / 30) <= 10) {
			return units / 2;
		}
		return units / 3 + 5;
	}

	/**
	 * Categories without a case keep i at -1 and would fail on coords[i].
	 */
	final int getIcon() {
		int i = -1;
		int[] coords = lookupTable(category, facing);
		switch (category) {
		case 1:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			i = 28;
			break;

		case 2:
			i = 28 + (((Unit) this).stepCount - 1);
			break;

		case 8:
			i = 15;
			break;

		case 10:
			i = 5;
		}
		return coords[i];
	}

	final void drawHud(int x, int y, int size) {
		alive = true;
		int camX = GameScreen.cameraX;
		int camY = GameScreen.cameraY;
		int baseX = size * 24;
		int baseY = -48;
		if (category == 0) {
			baseY += 12;
		}
		// alive is set before this check, so it is marked even when nothing is drawn.
		if (elapsed == 0) {
			return;
		}
		int remaining;
		if (!GameScreen.isBusy()) {
			remaining = actionCount;
		} else {
			remaining = actionCount
					- (int) (GameScreen.elapsedTicks - startTime);
		}
		// For example, a duration of 60000 with 15000 remaining gives 75 percent.
		int percent = (int) ((durationTicks - remaining) * 100L / durationTicks);
		// The high 16 bits of actionCounter shift x, with -1 treated as 0; the low 16 bits, read
		// as signed, shift y.
		int drawX = x
				+ (baseX - camX + (GameScreen.actionCounter >> 16 == -1 ? 0
						: GameScreen.actionCounter >> 16));
		int drawY = y
				+ (baseY - camY + (short) GameScreen.actionCounter);
		// Category 1 places the bar by the last two values of the frame data for targetY, relative
		// to the camera.
		if (category == 1) {
			int[] coords = frame.getFrameData(targetY);
			int[] coords1 = coords;
			drawX = coords[coords.length - 2] + posX - GameScreen.cameraX;
			drawY = coords1[coords1.length - 1] + posY - GameScreen.cameraY;
		}
		Sprite hud;
		int barWidth = (hud = GameScreen.itemTable[1][18]).frameWidth(6);
		int barHeight = hud.frameHeight(5);
		int[] coords = new int[4];
		hud.getFrameBounds(coords, 6, drawX, drawY);
		int iconX = drawX + hud.frameOffsetX(6);
		int fill = percent * barWidth / 100;
		// Frame 5 is drawn in full; frame 6 is then clipped to the filled width, so the bar fills
		// left to right by percent.
		hud.drawFrame(BaseCanvas.graphics, 5, drawX, drawY, 0);
		int iconY = coords[1];
		BaseCanvas.setClip(BaseCanvas.graphics, iconX, iconY, fill, barHeight);
		hud.drawFrame(BaseCanvas.graphics, 6, drawX, drawY, 0);
		// Restores the full 320 by 240 clip for later drawing.
		BaseCanvas.setClip(BaseCanvas.graphics, 0, 0, 320, 240);
	}

	final void drawHudBackground(int x, int y, int size) {
		// Marks the actor alive just as drawHud does, even when elapsed is zero.
		alive = true;
		int camX = GameScreen.cameraX;
		int camY = GameScreen.cameraY;
		int baseX = size * 24;
		int baseY = -48;
		if (category == 0) {
			baseY += 12;
		}
		if (elapsed == 0) {
			return;
		}
		if (!GameScreen.isBusy()) {
			int remaining = this.actionCount;
		} else {
			int remaining = this.actionCount;
			long now = GameScreen.elapsedTicks;
			long start = startTime;
		}
		int duration = durationTicks;
		int duration1 = durationTicks;
		int drawX = x
				+ (baseX - camX + (GameScreen.actionCounter >> 16 == -1 ? 0
						: GameScreen.actionCounter >> 16));
		int drawY = y
				+ (baseY - camY + (short) GameScreen.actionCounter);
		Sprite hud;
		(hud = GameScreen.itemTable[1][18]).frameWidth(6);
		hud.frameHeight(5);
		hud.getFrameBounds(new int[4], 6, drawX, drawY);
		hud.frameOffsetX(6);
	}

}
