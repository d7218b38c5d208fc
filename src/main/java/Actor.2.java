/**
 * Turns touches on the game map into actor pickup, dragging, taps and camera scrolling, and decays
 * the camera scroll each frame, all through static shared state. handleTouch branches on the
 * static index: case 1 picks the unit under the touch and attaches it as hoverActor, case 2 moves
 * hoverActor to a projected world position, and case 0 handles taps (cursor selection, category-13
 * actors, sub-unit consumption and empty-tile info). At the end of a touch, hasTarget records
 * whether the touch still lies on hoverActor; tick() reads it to release that actor, then eases
 * the goldA/goldB scroll velocities toward zero. findActorAt does back-to-front hit testing, and
 * updateLayer redraws or hides units according to the tile beneath them.
 */
public class Actor implements GameConstants, StartupCheck {

	private short[] path = new short[2];
	public static Actor current;
	public static Actor[][][] actorGrid;
	private static int[][] cellCounts;
	public static byte phase3;
	public static byte[] animTable;
	public static short[] levelTable;
	static byte flagByte;
	public byte kind2 = -1;
	public byte level = 0;
	public static byte cursorY;
	public static byte attackFlag2;
	public static byte idleFlag;
	public static int tick;
	public static byte delay;
	public static byte[] flags;
	byte action;
	public static boolean paused;
	public static byte[] cellData;
	public static byte[] pixelsC;
	public static byte[] buildingData;
	public static boolean paused2;
	/**
	 * Set at the end of handleTouch when the touch lies on hoverActor; read by the next touch in
	 * case 1 and by tick() to release the target.
	 */
	private static boolean hasTarget;
	public static Unit hoverActor;
	public static Unit cursorUnit;
	public static boolean blocked;
	public static int health;
	public static byte layer;
	static byte index;
	public static byte kind;

	private static int currentLevel;
	private static int lastScroll;
	public static Unit pendingUnit;
	private int defaultTime = 60500;
	/**
	 * Field initialisers run in declaration order, so this starts at defaultTime's 60500.
	 */
	private int remainingTime = defaultTime;
	private static byte hintPhase;
	private byte direction;
	boolean active2;
	byte stepX;
	byte stepY;
	Unit owner;
	private static int queueSize;
	private static int minY;
	/**
	 * clockMillis value when bufX[0]/bufY[0] were last sampled; limits sampling to one every 50
	 * ms.
	 */
	private static long elapsed3;
	private static int[] bufX;
	private static int[] bufY;
	/**
	 * Signed camera scroll velocities on x and z that tick() eases toward zero; offsetX and
	 * offsetZ are how much they shrink per 100 ms, and phase2 and stoneB set how often that rate
	 * doubles.
	 */
	private static int goldA;
	private static int goldB;
	private static int offsetX;
	private static int offsetZ;
	private static int phase2;
	private static int stoneB;
	static byte cursorX;
	static byte command;
	int targetX = -1;
	int targetY = -1;
	int iconId = -1;
	byte facing;
	int lastMode = -1;
	int cellX;
	int owner2;
	byte category;
	int posX;
	int posY;
	int index2;
	Sprite2 sprite;
	Sprite2 altSprite;
	boolean alerted = false;
	Sprite frame;
	byte lastCmd = 0;
	int elapsed;
	boolean alive;
	int[] bounds = new int[4];
	boolean pressed;
	int behavior;
	/**
	 * Position written by prepareProjection and copied onto the dragged unit in case 2.
	 */
	private static int projX;
	private static int projY;
	byte objectType;
	byte fallbackType;

	/**
	 * Scans unitList from the last entry down, so later entries are tested first, and skips null
	 * units and categories 0, 11, 13 and 17. A hit on sprite, overlay or base by a non-bubble unit
	 * whose lastAction is not 0 returns null at once, so units earlier in the list are never
	 * tested for that touch.
	 */
	private static Unit findActorAt(final int screenX, final int screenY) {
		for (int i = GameScreen.unitCount - 1; i >= 0; --i) {
			Actor unit;
			if (GameScreen.unitList[i] != null
					&& (unit = GameScreen.unitList[i]).category != 0 && unit.category != 11
					&& unit.category != 13 && unit.category != 17) {
				int[] frameBounds;
				if ((((Unit) unit).isBubbleKind() || unit.category == 2)
						&& (frameBounds = unit.frame.getFrameBounds(unit.targetY)).length >= 6) {
					final int cameraDx = unit.posX - GameScreen.cameraX;
					final int cameraDy = unit.posY - GameScreen.cameraY;
					frameBounds[0] += cameraDx;
					frameBounds[1] += cameraDy;
					frameBounds[2] += cameraDx;
					frameBounds[3] += cameraDy;
					if (Unit.inRect(screenX, screenY, frameBounds[0], frameBounds[1], frameBounds[2],
							frameBounds[3])) {
						return (Unit) unit;
					}
				}
				if (((Unit) unit).hitsSprite(screenX, screenY)
						|| ((Unit) unit).hitsOverlay(screenX, screenY)
						|| ((Unit) unit).hitsBase(screenX, screenY)) {
					if (((Unit) unit).lastAction != 0 && !((Unit) unit).isBubbleKind()) {
						return null;
					}
					return (Unit) unit;
				}
				// Category 8 idle units (lastAction 0) also count as hit inside their stored
				// bounds rectangle, which is used unshifted in screen coordinates.
				if (unit.category == 8 && ((Unit) unit).lastAction == 0
						&& Unit.inRect(screenX, screenY, unit.bounds[0],
								unit.bounds[1], unit.bounds[2], unit.bounds[3])) {
					return (Unit) unit;
				}
			}
		}
		return null;
	}

	/**
	 * Maps dir 0 to 4 onto neighborIndex offsets 16, 2, 3, 0 and 1 and returns the tile kind
	 * there; -1 when the point is off the map or dir is outside 0 to 4.
	 */
	private static int getDirectionBits(final int dir, final int ax,
			final int ay) {
		final int cell;
		if ((cell = cellIndex(ax, ay)) < 0) {
			return -1;
		}
		switch (dir) {
		case 0: {
			return tileKindAt(neighborIndex(cell, 16));
		}
		case 1: {
			return tileKindAt(neighborIndex(cell, 2));
		}
		case 2: {
			return tileKindAt(neighborIndex(cell, 3));
		}
		case 3: {
			return tileKindAt(neighborIndex(cell, 0));
		}
		case 4: {
			return tileKindAt(neighborIndex(cell, 1));
		}
		default: {
			return -1;
		}
		}
	}

	/**
	 * Same mapping as getDirectionBits, but takes an already computed cell index; any negative
	 * value gives -1.
	 */
	private static int getDirectionBitsFromValue(final int dir, final int value) {
		if (value < 0) {
			return -1;
		}
		switch (dir) {
		case 0: {
			return tileKindAt(neighborIndex(value, 16));
		}
		case 1: {
			return tileKindAt(neighborIndex(value, 2));
		}
		case 2: {
			return tileKindAt(neighborIndex(value, 3));
		}
		case 3: {
			return tileKindAt(neighborIndex(value, 0));
		}
		case 4: {
			return tileKindAt(neighborIndex(value, 1));
		}
		default: {
			return -1;
		}
		}
	}

	/**
	 * Refreshes groups 1 and 2 of the team's actor grid, in that order.
	 */
	static void refreshLayer(final int team) {
		updateLayer(1, team);
		updateLayer(2, team);
	}

	/**
	 * Each tile packs its kind in the low byte and a 16-bit code in the top half; e.g. 0x00FD0001
	 * gives kind 1 and code 253, so the unit is hidden but still selectable. Units off the map are
	 * hidden and selectable.
	 */
	private static void updateLayer(final int group, final int team) {
		for (int i = 0; i < actorGrid[team][group].length; ++i) {
			Unit unit;
			if ((unit = (Unit) actorGrid[team][group][i]) != null) {
				final int cell;
				if ((cell = cellIndex(unit.posX, unit.posY)) < 0) {
					unit.hidden = true;
					unit.selectable = true;
				}
				else {
					unit.selectable = false;
					final int packed2;
					final int grid = (packed2 = tileAtIndex(cell)) &
							0xFF;
					final int coll = ((packed2 >> 16) & 0xFFFF);
					if (grid == 1) {
						if (coll == 253) {
							unit.selectable = true;
						}
						unit.hidden = true;
					}
					else {
						unit.hidden = false;
						// Visible units are drawn only for objectType 2, 4 or 7; other types just
						// become unhidden. Type 2 always uses facing 2.
						if (unit.objectType == 2) {
							drawUnitLayer(unit.posX, unit.posY, 2,
									unit.cellX, unit.footprint);
						}
						else if (unit.objectType == 4 ||
								unit.objectType == 7) {
							// Category 8 with targetX 22 and targetY 18 or 19 is painted through
							// the masked path instead of drawUnitLayer.
							if (unit.category == 8 && unit.targetX == 22 &&
									(unit.targetY == 18 || unit.targetY == 19)) {
								paintUnitMasked(unit.posX, unit.posY, unit
										.facingOf(), unit
										.cellX, unit.footprint, false, true);
							}
							else {
								drawUnitLayer(unit.posX, unit.posY, unit
										.facingOf(), unit
										.cellX, unit.footprint);
							}
						}
					}
				}
			}
		}
	}

	static void handleTouch(int x, int y) {
		if (!GameScreen.isBusy() && GameScreen.achievementDone) {
			BaseCanvas.clearInput();
		}
		// The camera is captured before scrollCamera runs below, so worldX/worldY use the camera
		// position from the start of this touch.
		final int internalCamX = GameScreen.cameraX;
		final int internalCamY = GameScreen.cameraY;

		// The whole touch is dropped here, before the camera or any state changes.
		if (GameScreen.bonusFlag > 0 && GameScreen.checkFlag(136) != 1) {
			return;
		}

		// In mode 11 with a channel set, touches on a unit of another category, or on a unit other
		// than the selected one, are ignored; touches on empty space pass.
		if (GameScreen.gameMode == 11) {
			final Actor tmp = findActorAt(x, y);
			if (GameScreen.channelIndex >= 0 && tmp != null) {
				if (tmp.category != GameScreen.channelIndex) {
					return;
				}
				if (GameScreen.selectedUnit != null && GameScreen.selectedUnit != tmp) {
					return;
				}
			}
		}
		// The second camera is clamped to x in [10, screenWidth - 20] and y from 10 up to
		// screenHeight - 60, or screenHeight - 10 in mode 11; with screenHeight 320 that upper
		// limit is 260.
		if (!GameScreen.isActivated()) {
			GameScreen.scrollCamera(GameScreen.getOffsetX(), GameScreen.getOffsetY());
			if (GameScreen.cameraX2 < 10) {
				GameScreen.cameraX2 = 10;
			}
			if (GameScreen.cameraX2 > screenWidth - 20) {
				GameScreen.cameraX2 = screenWidth - 20;
			}
			if (GameScreen.bonus < 10) {
				GameScreen.bonus = 10;
			}
			if (GameScreen.gameMode != 11) {
				if (GameScreen.bonus > screenHeight - 10 - 50) {
					GameScreen.bonus = screenHeight - 10 - 50;
				}
			}
			else if (GameScreen.bonus > screenHeight - 10) {
				GameScreen.bonus = screenHeight - 10;
			}
			GameScreen.active2 = true;
		}
		// Touch position in world coordinates; x and y stay in screen coordinates.
		final int worldX = x + internalCamX;
		final int worldY = y + internalCamY;

		switch (index) {
		case 1: {
			refreshLayerOfUnit(x, y);
			updateLayerOfUnit(x, y);
			// Only a touch with no hoverActor picks one; pendingUnit takes priority over the unit
			// under the touch.
			if (hoverActor == null) {
				Unit u2;
				if (pendingUnit != null) {
					u2 = pendingUnit;
				} else {
					u2 = findActorAt(x, y);
				}
				if (u2 != null && u2 != null) {
					GameScreen.setBoundsFrom((Actor) u2);
					hoverActor = u2;
					GameScreen.cameraX2 = 160;
					GameScreen.bonus = 120;
					attachActor(hoverActor);
					setSavedPosition(hoverActor.posX, hoverActor.posY, hoverActor.footprint);
					hoverActor.resetState((byte) 5);
					if (GameScreen.checkFlag(137) == 1) {
						GameScreen.setRoundState(3, 1, -1, -1);
					}
					// The pickup position is stored in queueSize and minY; the saved position is
					// written both before and after fillSquare marks the footprint.
					queueSize = hoverActor.posX;
					minY = hoverActor.posY;
					blocked = false;
					fillSquare(hoverActor.posX, hoverActor.posY, hoverActor.footprint);
					setSavedPosition(hoverActor.posX, hoverActor.posY, hoverActor.footprint);
					enterPlayerState(hoverActor);
					GameScreen.fillStateRecord();
				}
			}
			// If the previous touch ended on hoverActor, only the point test in world coordinates
			// runs and the drag sample below is not taken.
			if (hasTarget) {
				GameScreen.clearMute();
				containsPoint(hoverActor, worldX, worldY);
				break;
			}
			// Samples at most once per 50 ms: with elapsed3 1000, a clock of 1040 is skipped and
			// 1051 is recorded.
			if (elapsed3 + 50L < GameScreen.clockMillis) {
				elapsed3 = GameScreen.clockMillis;
				bufX[0] = x;
				bufY[0] = y;
			}
			if (hoverActor != null && hoverActor.category == 8)
				containsPoint(hoverActor, worldX, worldY);
			break;
		}
		case 2: {
			// Dragging only moves the unit when cursorX is not 1 and layer is 1; the new position
			// comes from projecting the world point with the unit's footprint.
			if (hoverActor != null && cursorX != 1 && layer == 1) {
				Unit t2 = hoverActor;
				prepareProjection(worldX, worldY, t2.footprint);
				t2.posX = projX;
				t2.posY = projY;
				setSavedPosition(t2.posX, t2.posY, t2.footprint);
				updateProjection(t2);
			}
			break;
		}
		case 0: {
			// A held cursorUnit is dropped when the touch misses it or neither key 11 nor key 5 is
			// held; if health had passed 300, the touch ends here after health resets.
			if (cursorUnit != null && GameScreen.dirty) {
				int t = 0;
				final Actor tmp = findActorAt(x, y);
				if (tmp == null || cursorUnit != tmp) {
					t = 1;
				}
				else if (cursorUnit == tmp && !BaseCanvas.isKeyDown(11)
						&&
						!BaseCanvas.isKeyDown(5)) {
					t = 1;
				}
				if (t != 0) {
					cursorUnit = null;
					if (health > 300) {
						health = 0;
						return;
					}
					health = 0;
				}
			}
			// Without select pressed, and outside bonus mode 1 on screen 49, only screens 3 and 6
			// react: key 5 or 11 picks the unit under the touch as cursorUnit.
			if (!GameScreen.isSelectPressed() && (GameScreen.bonusMode != 1
					|| GameScreen.currentScreen != 49)) {
				if (GameScreen.currentScreen != 3 && GameScreen.currentScreen != 6) {
					break;
				}
				final int key = BaseCanvas.getKeyCode();
				if (GameScreen.dirty && (key == 5 || key == 11)) {
					if (cursorX == 1) {
						BaseCanvas.clearInput();
						return;
					}
					if ((cursorUnit = findActorAt(x, y)) != null) {
						health = 0;
					}
				}
				break;
			}
			// For team 1 only category-13 actors are tested, and the touch always ends in this
			// block, whether or not one is hit.
			if (GameScreen.teamIndex == 1) {
				if (GameScreen.difficulty == 1) {
					for (int q2 = GameScreen.unitCount - 1; q2 >= 0; --q2) {
						Actor actor;
						if (GameScreen.unitList[q2] != null) {
							if ((actor = GameScreen.unitList[q2]) != null && actor.category == 13 &&
									containsPoint(actor, x, y)) {
								// Behavior 5 switches to state 6 and behavior 6 to state 7; other
								// behaviors do nothing.
								if (actor.behavior == 5) {
									if (GameScreen.delayTicks == 2 &&
											GameScreen.cheatEnabled)
										return;
									if (GameScreen.checkFlag(139) == 1 && GameScreen.delayTicks == 2 &&
											!GameScreen.cheatEnabled) {
										GameScreen.queueAction(2, 8, 3, -1);
									}
									actor.setState(6);
									return;
								}
								if (actor.behavior == 6) {
									actor.setState(7);
									return;
								}
								return;
							}
						}
					}
				}
				else if (GameScreen.difficulty == 2) {
					if (GameScreen.delayTicks == 3) {
						return;
					}
					for (int w2 = GameScreen.unitCount - 1; w2 >= 0; --w2) {
						Actor actor;
						if (GameScreen.unitList[w2] != null) {
							if ((actor = GameScreen.unitList[w2]) != null && actor.category == 13 &&
									containsPoint(actor, x, y)) {
								// Toggles the sprite between states 2 and 0, adjusting score and
								// banner by 100 times the time rating; with rating 3 a hit adds
								// 300, and a miss subtracts 300, never below 0.
								if (actor.sprite.state == 2) {
									GameScreen.bestScore2++;
									GameScreen.bannerTick += 100 * GameScreen.getTimeRating();
									GameScreen.setCellLabel(30, 5,
											new StringBuffer().append("").append(GameScreen.bestScore2).append("/")
											.append(GameScreen.enemyTotal).toString());
									GameScreen.setCellLabel(30, 21,
											new StringBuffer().append("").append(GameScreen.bannerTick).toString());
									actor.sprite.state = 0;
									GameScreen.selectChannel(3);
									spawnFloatText(actor.posX, actor.posY - 15, 40, 0);
									// Under flag 140 at delayTicks 4, this hit also advances
									// delayTicks to 5 and the label shows a total of 1.
									if (GameScreen.checkFlag(140) == 1 && GameScreen.delayTicks == 4) {
										GameScreen.queueAction(2, 8, 3, -1);
										GameScreen.delayTicks = 5;
										GameScreen.hintDelay = 10;
										GameScreen.setCellLabel(30, 5,
												new StringBuffer().append("").append(GameScreen.bestScore2).append("/1")
												.toString());
										GameScreen.setCellLabel(30, 21,
												new StringBuffer().append("").append(GameScreen.bannerTick).toString());
									}
									return;
								}
								if (actor.sprite.state == 0) {
									if (--GameScreen.bestScore2 < 0) {
										GameScreen.bestScore2 = 0;
									}
									if ((GameScreen.bannerTick -= 100 * GameScreen.getTimeRating()) < 0) {
										GameScreen.bannerTick = 0;
									}
									GameScreen.setCellLabel(30, 5,
											new StringBuffer().append("").append(GameScreen.bestScore2).append("/").append(GameScreen.enemyTotal).toString());
									GameScreen.setCellLabel(30, 21, new StringBuffer().append("").append(GameScreen.bannerTick).toString());
									GameScreen.selectChannel(39);
									if (!GameScreen.isActive(8)) {
										spawnFloatText(actor.posX, actor.posY - 15, 40, 2);
									}
									return;
								}
								return;
							}
						}
					}
				}
				return;
			}
			if (cursorUnit != null) {
				cursorUnit = null;
				if (health > 300) {
					health = 0;
					return;
				}
				health = 0;
			}
			// In bonus mode 1 on screen 49, pendingUnit replaces the touched unit once, because
			// bonusMode is cleared.
			Unit u2 = findActorAt(x, y);
			if (pendingUnit != null && GameScreen.bonusMode == 1 && GameScreen.currentScreen == 49) {
				u2 = pendingUnit;
				GameScreen.bonusMode = 0;
			}
			// A category-13 actor is skipped when the touched unit has a larger posY and its
			// lastAction is not 1; the first remaining hit handles the touch and returns.
			for (int q2 = GameScreen.unitCount - 1; q2 >= 0; --q2) {
				final Actor elem = GameScreen.unitList[q2];
				if (GameScreen.unitList[q2] == null || u2 != null
						&& u2.posY > elem.posY && u2.lastAction != 1) {
					continue;
				}
				if (elem.category != 13) {
					continue;
				}
				final Actor elem2 = GameScreen.unitList[q2];
				if (!containsPoint(elem2, x, y)) {
					final Actor channelRef = elem2;
					final boolean isHit;
					if (elem2.altSprite != null && channelRef
							.altSprite.spriteId != -1) {
						final int[] hitBounds = new int[4];
						channelRef.altSprite.hitShape.computeBounds(hitBounds, channelRef
								.altSprite.currentFrame(),
								channelRef
								.altSprite.frameOffset,
								channelRef.altSprite.frameIndex);
						// The alternate sprite test uses strict bounds, so a touch exactly on an
						// edge misses.
						isHit = x > hitBounds[0] && x < hitBounds[2] && y > hitBounds[1] && y < hitBounds[3];
					}
					else {
						isHit = false;
					}
					if (!isHit) {
						continue;
					}
				}
				if (!GameScreen.isBusy()) {
					if (GameScreen.activeScreen == 24) {
						updateActor(elem2);
						Unit.spawnBurst(elem2, 4, 0, 0, 0);
						GameScreen.setRoundState(3, 1, -1, -1);
						return;
					}
					if (elem2.kind2 == 1 && GameScreen.activeScreen >= 50 &&
							GameScreen.activeScreen <
							53) {
						return;
					}
				}
				// targetX 76, 77 and 69 select difficulty 1, 2 and 3; any other value keeps the
				// current difficulty before the records are saved.
				if (elem2.lastMode == 7) {
					if (elem2.targetX == 76) {
						GameScreen.difficulty = 1;
					}
					else if (elem2.targetX == 77) {
						GameScreen.difficulty = 2;
					}
					else if (elem2.targetX == 69) {
						GameScreen.difficulty = 3;
					}
					GameScreen.deleteRecord(13);
					GameScreen.deleteRecord(16);
					GameScreen.saveConsumables();
					GameScreen.saveBuildings();
					GameScreen.saveCharacters();
					GameScreen.saveKeyAttraction();
					flagByte = 1;
					GameScreen.bonusValue = 0;
					// Team-owned entries in groups 0 and 7 are selected without sound, and group 1
					// entries are unregistered.
					for (int b = 0; b <
							actorGrid[GameScreen.teamIndex][0].length; b++) {
						if (actorGrid[GameScreen.teamIndex][0][b] != null &&
								actorGrid[GameScreen.teamIndex][0][b].owner2 ==
								GameScreen.teamIndex) {
							selectWithSound(actorGrid[GameScreen.teamIndex][0][b], false);
						}
					}
					for (int b = 0; b < actorGrid[GameScreen.teamIndex][7].length; b++) {
						if (actorGrid[GameScreen.teamIndex][7][b] != null &&
								actorGrid[GameScreen.teamIndex][7][b].owner2 ==
								GameScreen.teamIndex) {
							selectWithSound(actorGrid[GameScreen.teamIndex][7][b], false);
						}
					}

					for (int b = 0; b < actorGrid[0][1].length; b++) {
						if (actorGrid[GameScreen.teamIndex][1][b] != null &&
								actorGrid[GameScreen.teamIndex][1][b].owner2 ==
								GameScreen.teamIndex) {
							unregisterEntity(actorGrid[0][1][b], GameScreen.teamIndex);
						}
					}
					GameScreen.selectChannel(40);
					if (GameScreen.checkFlag(139) == 1 || GameScreen.checkFlag(140) == 1 ||
							GameScreen.checkFlag(141) == 1) {
						GameScreen.setRoundState(3, 1, -1, -1);
						GameScreen.delayTicks = 1;
						GameScreen.cheatEnabled = true;
						GameScreen.refreshHud(false);
					}
					if (GameScreen.lastEvent >= 0 && actorGrid[0][5][GameScreen.lastEvent] != null) {
						GameScreen.endEncounter(false, true);
					}
					selectWithSound(elem2, false);
					GameScreen.enterScreen();
					return;
				}
				updateActor(elem2);
				return;
			}
			// A matching category clears the channel restriction and moves the round to state 23;
			// a mismatch ignores the touch.
			if (GameScreen.channelIndex >= 0 && u2 != null) {
				if (u2.category != GameScreen.channelIndex) {
					return;
				}
				GameScreen.channelIndex = -1;
				GameScreen.setRoundState(23, -1, -1, -1);
			}
			if (u2 == null && GameScreen.channelIndex < 0) {
				deselect();
				final int t;
				// An empty tap deselects and reads the tile: e.g. 0x00070001 gives kind 1 and code
				// 7. Kind 1 with a code other than 252 to 254 stores cell info only while busy,
				// and under flag 136 only when the code equals selectedSlot2, which is then
				// cleared.
				if ((t = tileValue(worldX, worldY)) != -1) {
					final int u = t & 0xFF;
					final int v = (t >> 16) & 0xFFFF;
					if (u == 1 && v != 253 && v != 254 && v != 252) {
						if (GameScreen.checkFlag(136) == 0) {
							return;
						}
						if (GameScreen.isBusy()) {
							int b = 1;
							if (GameScreen.checkFlag(136) == 1) {
								if (v == GameScreen.selectedSlot2) {
									GameScreen.setRoundState(3, 1, -1, -1);
									GameScreen.selectedSlot2 = -1;
								}
								else {
									b = 0;
								}
							}
							if (b != 0) {
								GameScreen.setCellInfoAt((byte) v, worldX, worldY);
							}
						}
					}
				}
				return;
			}
			if (u2 == null && GameScreen.channelIndex >= 0) {
				return;
			}
			if (u2 == null) {
				return;
			}
			if (u2.altSprite != null &&
					(u2.altSprite.spriteId == 37 ||
							u2.altSprite.spriteId == 36) &&
							u2.category == 2) {
				if (!GameScreen.isActive(43)) {
					GameScreen.activate(43);
				}
			}
			else if (u2.category == 2 && GameScreen.doorTriggered && u2.fallbackType == 2 &&
					u2.objectType == 3 &&
					GameScreen.isBusy() &&
					!GameScreen.isActive(43)) {
				GameScreen.activate(43);
			}
			// Only the sub-unit at index tick is tested, and tick goes back to 0 once that
			// sub-unit's action is done, even if nothing is consumed.
			if (u2.altSprite != null && (u2.altSprite.spriteId == 19 || u2.altSprite.spriteId == 20) &&
					(u2.category == 2 || u2.isOnSelect())) {
				int b = 0;
				for (int c = 0; c < u2.subUnits.length; c++) {
					if (c == tick && u2.subUnits[c].isActionDone()) {
						int value;
						// stepY 102 forces value 102, which takes the default branch, so that
						// sub-unit is never consumed here.
						if (u2.subUnits[c].stepY == 102) {
							GameScreen.selectChannel(46);
							value = 102;
						} else {
							value =
									getValue(u2.subUnits[c].stepY, 1);
						}
						// Only results 1 and 3 consume the sub-unit; case 3 also removes its partner.
						applied: {
							switch (value) {
							case 1:
								break;
							case 3: {
								// The partner is the previous slot when its kind2 matches,
								// otherwise the next one; for stepX 101 the kind to match comes
								// from column 2 of table 19. E.g. tick 2 with subUnits[1].kind2
								// matching removes slots 1 and 2, lowering subUnitCount by 2.
								if (u2.subUnits[c].stepX == 101) {
									final int pairKind = (GameScreen.getTable(19)[u2.subUnits[c].stepY][2]);
									final int pair;
									if (c - 1 >= 0 &&
											u2.subUnits[c -
											1].kind2 == pairKind) {
										pair = (c - 1);
									} else {
										pair = (c + 1);
									}
									u2.subUnits[pair].finishAction();
									u2.subUnits[pair] = null;
									u2.subUnitCount--;
									break;
								}
								final int partner;
								if (c - 1 >= 0 &&
										u2.subUnits[c - 1].kind2 ==
										u2.subUnits[c].stepX) {
									partner = (c - 1);
								} else {
									partner = (c + 1);
								}
								u2.subUnits[partner].finishAction();
								u2.subUnits[partner] = null;
								u2.subUnitCount--;
								break;
							}
							default:
								break applied;
							}
							Unit.setCursor(u2, 0, getValue(u2.subUnits[c].stepY, 10));
							Unit.resetCursor(u2, 5);
							u2.altSprite = null;
							u2.alerted = false;
							u2.subUnits[c].finishAction();
							u2.subUnits[c] = null;
							u2.subUnitCount--;
							u2.changeChildren(true);
							b = 1;
						}
						tick = 0;
					}
					if (b != 0) {
						break;
					}
				}
				// The first such touch sets both door flags; later ones leave them as they are.
				if (!GameScreen.doorNoticed) {
					GameScreen.doorTriggered = true;
					GameScreen.doorNoticed = true;
				}
				break;
			}
			// For targetX 51 with sub-units and an alternate sprite, every sub-unit is finished
			// and the array dropped; with no sub-units, a linked unit selects the grid slot from
			// column 4 of table 6 and returns before resetTiming.
			if (u2.targetX == 51) {
				if (u2.subUnits != null) {
					if (u2.altSprite != null) {
						for (int m2 = 0; m2 < u2.subUnits.length; m2++) {
							u2.subUnits[m2].finishAction();
						}
						u2.subUnitCount = 0;
						u2.subUnits = null;
					}
				}
				else if (u2.linkIndex != -1 && GameScreen.currentLevelIndex != -1) {
					final int slot = (GameScreen.getTable(6)[GameScreen.currentLevelIndex][4]);
					selectUnit(
							actorGrid[0][0][slot]);
					return;
				}
			}
			u2.resetTiming();
			break;
		}
		default:
			break;
		}
		// hasTarget is recomputed in screen coordinates after every touch that reaches here; early
		// returns leave it unchanged.
		final Unit hovered;
		if (((hovered = hoverActor) != null && (hovered.hitsSprite(x, y) ||
				hovered.hitsOverlay(x, y) ||
				hovered.hitsBase(x, y)))) {
			GameScreen.clearMute();
			hasTarget = true;
		}
		else {
			hasTarget = false;
		}
	}

	/**
	 * Usable when the entry for column 3 exists, the script has flag column 2 or 3 equal to 1, and
	 * column 4 is not among entryIds; a missing entry gives false.
	 */
	static boolean isUsable(final Unit unit) {
		int index;
		if ((index = GameScreen.findEntry(GameScreen.castleStats[unit.facing][3])) == -1) {
			return false;
		}
		final boolean a = (GameScreen.eventScripts[index][2] == 1 || GameScreen.eventScripts[index][3] == 1);
		final int b = GameScreen.castleStats[unit.facing][4];
		boolean c = true;
		for (int i = 0; i < GameScreen.entryIds.length; ++i) {
			if (b == GameScreen.entryIds[i]) {
				c = false;
				break;
			}
		}
		if (a && c) {
			return true;
		}
		return false;
	}

	/**
	 * For index 1 or 2, the dragged actor leaves its player state, and it is released when the
	 * last touch ended on it. Then the scroll velocities ease toward zero and are passed to
	 * scrollCamera every frame, even when both are 0.
	 */
	static void tick() {
		switch (index) {
		case 2: {
			if (hoverActor != null) {
				exitPlayerState(hoverActor);
			}
			if (hoverActor != null && hasTarget) {
				releaseTarget();
				break;
			}
			break;
		}
		case 1: {
			if (hoverActor != null) {
				exitPlayerState(hoverActor);
			}
			if (hoverActor != null && hasTarget) {
				releaseTarget();
				break;
			}
			break;
		}
		}
		if (goldA != 0) {
			if (goldA > 0) {
				// Each step shrinks the velocity by offsetX * frameDelta / 100 and stops at zero
				// instead of crossing it; goldA 50, offsetX 20 and frameDelta 40 give a step of 8,
				// leaving 42.
				if ((goldA -= (offsetX *
						BaseCanvas.frameDelta / 100)) <= 0) {
					goldA = 0;
				}
			}
			else if ((goldA += (offsetX *
					BaseCanvas.frameDelta / 100)) >= 0) {
				goldA = 0;
			}
		}
		if (goldB != 0) {
			if (goldB > 0) {
				if ((goldB -= (offsetZ *
						BaseCanvas.frameDelta / 100)) <= 0) {
					goldB = 0;
				}
			}
			else if ((goldB += (offsetZ *
					BaseCanvas.frameDelta / 100)) >= 0) {
				goldB = 0;
			}
		}
		// Once more than stoneB ms have built up, the rate for each still-moving axis doubles, so
		// the scroll stops faster over time.
		if ((phase2 += BaseCanvas.frameDelta) > stoneB) {
			if (goldA != 0) {
				offsetX <<= 1;
			}
			if (goldB != 0) {
				offsetZ <<= 1;
			}
			phase2 = 0;
		}
		GameScreen.scrollCamera(goldA, goldB);
	}
}
