/**
 * Runs the step an actor is currently performing. stepY picks that step; column 1 of its tileAt
 * row, or 103 for the scripted entry, picks which branch runs. stepAction advances the step once
 * per call: it counts lastTick down, moves the actor next to its owner, joins the owner's subUnits
 * and checks the timer. finishAction ends the step: it may grant bursts, places the actor near its
 * owner and clears the link. durationTicks must be set by startAction or resetTiming before
 * isActionDone can report progress. Static fields such as actorGrid, hintPhase and tick are shared
 * by every Actor.
 */
public class Actor implements GameConstants, StartupCheck {
	private short[] path = new short[2];
	public static Actor current;
	/**
	 * Indexed [world][group][id]; group 0 holds actors by id, and group 4 is indexed by kind2 to
	 * find an attached actor that follows this one.
	 */
	public static Actor[][][] actorGrid;
	public static byte   phase3;
	public static byte[] animTable;
	public static short[] levelTable;
	public byte kind2 = -1;
	public byte level = 0;
	public static byte    cursorX2;
	public static byte    attackFlag2;
	public static byte idleFlag;
	public static byte    animFrame;
	public static byte    dropFlag;
	public static int tick;
	public static byte lastSpeed;
	public static byte[] flags;
	public static boolean paused;
	public static byte[] cellData;
	public static byte[] frameData;
	public static byte[] buildingData;
	public static boolean paused2;
	public static byte    layer;
	int actionCount = 0;
	static byte    index;
	public static byte    kind;
	private static int     currentLevel;
	public static Unit currentUnit;
	private static byte    hintPhase;
	boolean active;
	boolean active2;
	/**
	 * Either 101 or the id, in actorGrid group 0, of the partner actor for a paired step.
	 */
	byte  stepX;
	/**
	 * Current step: -1 means idle; 100 and 102 get no per-frame work; 103 is the scripted entry;
	 * any other value is a row for tileAt.
	 */
	byte  stepY;
	long  lastTick;
	Unit owner;
	private static int pendingCount;
	private static int[] scratchRows;
	private static int[] scratchCols;
	static byte pendingDirection;
	static byte pendingMode;
	int   targetX = -1;
	int   targetY = -1;
	int   iconId = -1;
	byte  facing;
	int   flip = -1;
	int   slotIndex = -1;
	int   posX;
	int   posY;
	Sprite2       sprite;
	Sprite2       altSprite;
	boolean alerted = false;
	private Sprite2 bodyFrames;
	private Sprite2 extra;
	FrameSet frameSet;
	int   frameTime = 0;
	byte  command = 0;
	long  startTime;
	int   elapsed;
	int   durationTicks;
	byte  facing2;
	/**
	 * Counts consecutive isActionDone checks that found the step finished, capped at 5.
	 */
	private byte  hitFlag = 0;
	int[] bounds = new int[4];
	int behavior;

	/**
	 * Advances the current step by one frame; the branch is chosen by j. Returns at once when idle
	 * (-1) or when stepY is 100.
	 */
	private void stepAction() {
		if (stepY == -1) {
			return;
		}
		if (stepY == 100) {
			return;
		}
		int j;
		if (stepY == 103) {
			j = 103;
		} else {
			j = tileAt(stepY, 1);
		}
		switch (j) {
			case 4: // '\004'
				// lastTick is a countdown reduced by the frame time on every call; reaching zero
				// or below flips the sprite between two icons.
				lastTick -= BaseCanvas.frameTime;
				Actor.this.placeSprite(bodyFrames, Actor.this.posX, Actor.this.posY);
				// flag3 picks the second icon set, for example 12 instead of 3 when behavior is 1.
				boolean flag2 = sprite.current == GameScreen.itemTable[3][78];
				boolean flag3 = false;
				if (flag2) {
					flag3 = true;
				}
				if (lastTick <= 0L) {
					if (active) {
						active = false;
						switch (behavior) {
                            default:
                                break;
							case 1: // '\001'
								if (flag3) {
                                    iconId = 12;
								} else {
                                    iconId = 3;
								}
								break;
							case 2: // '\002'
								if (flag3) {
                                    iconId = 11;
								} else {
                                    iconId = 2;
								}
								break;
							case 3: // '\003'
								if (flag3) {
                                    iconId = 9;
								} else {
                                    iconId = 0;
								}
								break;
							case 4: // '\004'
								if (flag3) {
                                    iconId = 10;
								} else {
                                    iconId = 1;
								}
								break;
						}
                        sprite.setFrame(iconId, -1);
					} else {
						// Turning active on shows the step's own icon from tile column 3; turning
						// it off restores the behavior's resting icon.
						active = true;
                        iconId = tileAt(stepY, 3);
                        sprite.setFrame(iconId, -1);
					}
                    // The countdown restarts from tile column 8, so the flip repeats at that
                    // interval.
                    lastTick = tileAt(stepY, 8);
				}
                updateAnimation();
				// falls through to the timer check of case 0
			case 0: // '\0'
                // Shared timer check: the first time the step's duration has passed, alerted is
                // set, so the sound and frame 20 happen only once.
                updateElapsed();
				if (isActionDone() && !alerted) {
					alerted = true;
					GameScreen.selectChannel(38);
					altSprite.setFrame(20, -1);
					if (index == 0) {
						GameScreen.selectTarget(true, this, (byte) 1);
					}
					if (!GameScreen.isBusy() && GameScreen.activeScreen == 24) {
						// Centres the camera on the bounds box, for example bounds 100..200 gives
						// cameraX2 = 100 + (100 >> 1) = 150.
						GameScreen.cameraX2 = bounds[0] + ((bounds[2] - bounds[0]) >> 1);
						GameScreen.bonus = bounds[1] + ((bounds[3] - bounds[1]) >> 1);
						GameScreen.markRedraw();
						GameScreen.bonusFlag = 0;
						return;
					}
				}
				break;
			case 1: // '\001'
			case 3: // '\003'
				// active2 is false until the actor has been placed beside its owner.
				if (!active2) {
					// A nonzero behavior is consumed first: the effect and sound play, and the
					// move waits for a later call.
					if (behavior != 0) {
						behavior = 0;
						spawnEffect(posX + 24, posY - 12, 40, 0);
                        GameScreen.selectChannel(6);
					} else if (lastTick <= 0L) {
						active2 = true;
						int destX;
						int destY;
						if (stepX == 101) {
							destX = owner.posX;
							destY = owner.posY - 12;
						} else {
							// Offsets by half the owner's hitRadius in cells of 48 by 24;
							// hitRadius 4 gives +96 and +60, hitRadius 5 the same as 4 because of
							// the shift.
							destX = owner.posX + (owner.hitRadius >> 1) * 48;
							destY = owner.posY + (owner.hitRadius >> 1) * 24 + 12;
						}
						setPosition(destX, destY);
						sprite.posX = destX;
						sprite.posY = destY;
						extra.posX = destX;
						extra.posY = destY;
						spawnEffect(posX + 24, posY - 12, 40, 0);
						// Channel handling differs by device model string; some models release the
						// channel or set a delayed sound instead of playing channel 6.
						if (GameScreen.deviceModel.indexOf("c2-01") >= 0
								|| GameScreen.deviceModel.indexOf("E71") >= 0
								|| GameScreen.deviceModel.indexOf("BlackBerry") >= 0) {
                            GameScreen.releaseChannel();
						}
						if (GameScreen.deviceModel.indexOf("E71") >= 0
								|| GameScreen.deviceModel.indexOf("E72") >= 0) {
                            GameScreen.delayKind = 13;
                            GameScreen.selectedIndex2 = 200;
						} else {
                            GameScreen.selectChannel(6);
						}
                        setState(2);
						// Adding cellCols + 1 to the owner's cell index picks the cell one row and
						// one column further on, which the actor walks to.
						int ownerCell = cellIndex(owner.posX, owner.posY) + GameScreen.cellCols + 1;
                        moveToSpot(indexToScreenX(ownerCell), indexToScreenY(ownerCell));
					} else {
                        lastTick -= BaseCanvas.frameTime;
					}
				} else if (active) {
					if (behavior != 0) {
						// Kind 3 joins only when the partner is also ready, and then both actors
						// join their owners together; kind 1 joins alone.
						if (j == 3) {
							if (stepX != 101) {
								Actor pair = actorGrid[GameScreen.worldIndex][0][stepX];
								if (pair.isReadyToMove()) {
									behavior = 0;
                                    // Joining: the owner's queueSize is raised first, then this
                                    // actor is written into the new last slot, subUnits[queueSize
                                    // - 1], and its timer starts.
                                    owner.queueSize++;
                                    owner.changeChildren(false);
                                    owner.subUnits[owner.queueSize - 1] = this;
                                    startAction();
									pair.behavior = 0;
                                    pair.owner.queueSize++;
                                    pair.owner.changeChildren(false);
                                    pair.owner.subUnits[pair.owner.queueSize - 1] = pair;
									pair.startAction();
								}
							}
						} else {
							behavior = 0;
                            owner.queueSize++;
                            owner.changeChildren(false);
                            owner.subUnits[owner.queueSize - 1] = this;
                            startAction();
						}
					} else {
                        updateElapsed();
						if (isActionDone() && !alerted) {
							Actor actor = this;
							// Scanning downward leaves tick at the lowest index whose sub-unit has
							// seen the finished timer five times.
							for (int k = actor.owner.subUnits.length - 1; k >= 0; k--) {
								if (((Actor) actor.owner.subUnits[k]).hitFlag == 5) {
									tick = k;
								}
							}
							// alerted is not set here, so this runs on every finished check;
							// hitFlag reaches 2 only on the second one, so the HUD update fires
							// once.
							if (hitFlag == 2) {
								GameScreen.selectChannel(38);
                                GameScreen.renderHud();
							}
							if (owner != null) {
								if (owner.altSprite != null && owner.altSprite.frameIndex != 20) {
                                    owner.startAction();
								}
                                owner.logState(20);
							}
						}
					}
				}
				// An actor in group 4 under this kind2 follows this actor's position.
				if (actorGrid[GameScreen.worldIndex][4][kind2] != null) {
					actorGrid[GameScreen.worldIndex][4][kind2].posX = posX;
					Actor.this.placeSprite(actorGrid[GameScreen.worldIndex][4][kind2].sprite, posX, posY);
					return;
				}
				break;
			case 2: // '\002'
				// Kind 2 step: same entry as kinds 1 and 3, but with other offsets and a partner
				// handshake after arrival.
				if (!active2) {
					if (behavior != 0) {
						behavior = 0;
						spawnEffect(posX + 24, posY - 12, 40, 0);
                        GameScreen.selectChannel(6);
                        break;
					}
					if (lastTick <= 0L) {
						active2 = true;
						int destX;
						int destY;
						if (stepX != 101) {
							destX = owner.posX - 24;
							destY = owner.posY;
						} else {
							// Uses the full hitRadius before halving, so odd radii differ from
							// kinds 1 and 3: hitRadius 3 gives 3*48/2 = 72 here against (3>>1)*48
							// = 48 there.
							destX = owner.posX + owner.hitRadius * 48 / 2 - 24;
							destY = owner.posY + owner.hitRadius * 24 / 2;
						}
						setPosition(destX, destY);
						sprite.posX = destX;
						sprite.posY = destY;
						extra.posX = destX;
						extra.posY = destY;
						spawnEffect(Actor.this.posX + 24, Actor.this.posY - 12, 40, 0);
						if (GameScreen.deviceModel.indexOf("E71") >= 0
								|| GameScreen.deviceModel.indexOf("E72") >= 0
								|| GameScreen.deviceModel.indexOf("BlackBerry") >= 0) {
                            GameScreen.releaseChannel();
                            GameScreen.delayKind = 13;
                            GameScreen.selectedIndex2 = 500;
						} else {
                            GameScreen.selectChannel(6);
						}
                        setState(4);
						if (stepX != 101) {
                            moveToSpot(owner.posX, owner.posY + 60);
						} else {
                            moveToSpot(owner.posX - 24, owner.posY + 24);
						}
					} else {
                        lastTick -= BaseCanvas.frameTime;
					}
					break;
				}
				// After arrival, both actors must report isReadyToMove; then they take icons from
				// tile columns 3 and 5, and only this actor's timer starts.
				if (stepX != 101) {
					if (isReadyToMove()) {
						Actor pair = actorGrid[GameScreen.worldIndex][0][stepX];
						if (pair.isReadyToMove()) {
                            iconId = tileAt(stepY, 3);
                            sprite.setFrame(iconId, -1);
							pair.iconId = tileAt(stepY, 5);
							pair.sprite.setFrame(pair.iconId, -1);
                            startAction();
						}
						return;
					}
					if (active) {
                        updateElapsed();
						if (isActionDone() && !alerted) {
							alerted = true;
							GameScreen.selectChannel(38);
                            altSprite.setFrame(20, -1);
							GameScreen.selectTarget(true, this, (byte) 1);
						}
					}
				}
				break;
			case 102: // 'f'
				return;
			case 103: // 'g'
				// Scripted entry (103): the actor appears at an offset start point and walks to a
				// slot below its owner.
				if (!active2) {
					if (behavior != 0) {
						hintPhase = 0;
						behavior = 0;
						spawnEffect(posX + 24, posY - 12, 40, 0);
						// The sound is skipped only when connected with scrollOffset 6.
						if (!GameScreen.isConnected() || GameScreen.scrollOffset != 6) {
                            GameScreen.selectChannel(6);
						}
						return;
					}
					if (lastTick <= 0L) {
						active2 = true;
						// Columns 5 and 6 of row flagCount in table 6 name the two actors that get
						// their own start and target points.
						int i1 = GameScreen.getTable(6)[GameScreen.flagCount][5];
						int j1 = GameScreen.getTable(6)[GameScreen.flagCount][6];
						Actor pair1 = actorGrid[0][0][i1];
						Actor pair2 = actorGrid[0][0][j1];
						// Worked case: with the owner at (480, 240), l1 = 324, the default start
						// is (384, 492) and the target is (480, 324); pair1 instead starts at
						// (336, 516) and walks to (528, 348).
						int k1 = owner.posX;
						int l1 = owner.posY + 96 - 12;
						int startX = k1 - 96;
						int startY = l1 + 168;
						if (this == pair1) {
							startX = k1 - 144;
							startY = l1 + 192;
							k1 = owner.posX - -48;
							l1 = owner.posY + 120 - 12;
						} else if (this == pair2) {
							startX = k1 - 48;
							startY = l1 + 144;
							k1 = owner.posX - 48;
							l1 = owner.posY + 72 - 12;
							if (GameScreen.deviceModel.indexOf("E71") >= 0
									|| GameScreen.deviceModel.indexOf("E72") >= 0
									|| GameScreen.deviceModel.indexOf("BlackBerry") >= 0) {
                                GameScreen.releaseChannel();
                                GameScreen.delayKind = 13;
                                GameScreen.selectedIndex2 = 500;
							}
						}
						setPosition(startX, startY);
						spawnEffect(posX + 24, posY - 12, 40, 0);
						if (!GameScreen.isConnected() || GameScreen.scrollOffset != 6) {
							// hintPhase is static, so only the first actor to get here plays the
							// sound until a later branch resets it to 0.
							if (hintPhase <= 0) {
								hintPhase++;
                                GameScreen.selectChannel(6);
							}
						}
                        setState(1);
                        moveToSpot(k1, l1);
                        // After entering, the actor waits 2000 on the countdown before it may join
                        // its owner.
                        lastTick = 2000L;
						return;
					}
                    lastTick -= BaseCanvas.frameTime;
					return;
				}
				if (active) {
					// Once the wait ends, a nonzero behavior makes the actor join the owner's
					// subUnits, and the owner is reset to state 7.
					if (lastTick <= 0L) {
						if (behavior != 0) {
							spawnEffect(posX + 24, posY - 12, 40, 0);
							if (!GameScreen.isConnected() || GameScreen.scrollOffset != 6) {
								if (hintPhase <= 0) {
									hintPhase++;
                                    GameScreen.selectChannel(6);
								}
							}
							behavior = 0;
                            owner.queueSize++;
                            owner.changeChildren(false);
                            owner.subUnits[owner.queueSize - 1] = this;
                            owner.resetState((byte) 7);
                            return;
						}
                        break;
					}
                    lastTick -= BaseCanvas.frameTime;
					return;
				}
				// Clearing hintPhase lets the next entering actor play the sound again.
				hintPhase = 0;
				return;
			default:
				break;
		}
	}

	/**
	 * Ends the current step. If the screen is not busy it only clears the target and the step;
	 * otherwise it grants rewards, logs the step and places the actor by step kind.
	 */
	private void finishAction() {
		if (!GameScreen.isBusy()) {
			clearTarget();
			stepY = -1;
			altSprite.setFrame(-1, -1);
			return;
		}
		if (stepY == -1) {
			return;
		}
		int j;
		if (stepY == 103) {
			j = 103;
		} else {
			j = tileAt(stepY, 1);
		}
		if (stepY != 103) {
			// Special rewards for particular kind and step pairs take the place of the table-19
			// rewards.
			boolean flag = kind2 == 2 && stepY == 18
					&& GameScreen.isSelected(7) == 1 && isWalkable(12);
			// Joins two 16-bit stat halves into one int; values[8]=1 and values[9]=5 give 65541.
			// Masking the low half keeps its sign bits out of the high half.
			int i = (GameScreen.playerStats.values[8] << 16)
					| (GameScreen.playerStats.values[9] & 0xffff);
			int j1 = GameScreen.getTable(1)[2][15];
			boolean flag1 = kind2 == 1 && stepY == 8
					&& GameScreen.isSelected(5) == 1
					&& GameScreen.colorTables[5][2][1] == 0 && flags[1] == 0
					&& i >= j1;
			if (flag) {
				Unit.spawnBurst(this, 4, 12, 0, 0);
			} else if (flag1) {
				Unit.spawnBurst(this, 4, 1, 0, 0);
			} else {
				int k;
				// Table 19 columns 11, 13 and 15 each name an optional reward (-1 means none).
				// Each needs a walkable id and a successful setSavedPosition for slot 1, 2 or 3.
				if ((k = GameScreen.getTable(19)[stepY][11]) != -1
						&& isWalkable(k)) {
					if (Unit.setSavedPosition(k, 1, stepY)) {
						Unit.spawnBurst(this, 4, k, 0, 0);
					}
				}
				int l;
				if ((l = GameScreen.getTable(19)[stepY][13]) != -1
						&& isWalkable(l)) {
					if (Unit.setSavedPosition(l, 2, stepY)) {
						Unit.spawnBurst(this, 4, l, 0, 0);
					}
				}
				int i1;
				if ((i1 = GameScreen.getTable(19)[stepY][15]) != -1
						&& isWalkable(i1)) {
					if (Unit.setSavedPosition(i1, 3, stepY)) {
						Unit.spawnBurst(this, 4, i1, 0, 0);
					}
				}
			}
		} else if (stepY == 103) {
			// For the scripted entry, only the matching kind on the last flag round with the timer
			// finished gets burst 12.
			boolean flag2 = kind2 == GameScreen.getTable(6)[GameScreen.flagCount][4]
					&& GameScreen.flagCount == GameScreen.findTimerValue() - 1
					&& GameScreen.isTimerFinished();
			if (flag2) {
				Unit.spawnBurst(this, 4, 12, 100, -100);
			}
		}
		// Steps with stepX 101 are not logged.
		if (stepX != 101) {
			GameScreen.logAction(26, stepY, -1, -1);
		}
		switch (j) {
			case 4: // '\004'
				// A nonnegative tile column 5 means the body overlay was in use, so it is hidden
				// and paused2 is cleared.
				if (tileAt(stepY, 5) >= 0) {
					paused2 = false;
                    bodyFrames.setFrame(-1, -1);
				}
				lastTick = -1L;
				// falls through
			case 0: // '\0'
				if (active) {
					active = false;
				}
				stepY = -1;
				// Restores the behavior's resting icon (the set without flag3), matching
				// stepAction's off-state icons.
				switch (behavior) {
                    default:
                        break;
					case 1: // '\001'
						iconId = 3;
						break;
					case 2: // '\002'
						iconId = 2;
						break;
					case 3: // '\003'
						iconId = 0;
						break;
					case 4: // '\004'
						iconId = 1;
						break;
				}
                sprite.setFrame(iconId, -1);
				break;
			// Kind 3 also drops the partner id, then shares kind 1's placement.
			case 3: // '\003'
				stepX = -1;
				// falls through
			case 1: // '\001'
			{
				lastTick = -1L;
				stepY = -1;
				Actor leader = owner;
				Actor actor = this;
				int k2;
				int i3;
				// Kind 5 lands at the anchor given by the last two entries of actor 14's current
				// frame, snapped down to the 24 by 12 grid; for example 130 becomes 120 and 70
				// becomes 60.
				if (actor.kind2 == 5) {
					Actor actor2;
					int frame[] = (actor2 = actorGrid[GameScreen.worldIndex][1][14]).frameSet
							.getFrame(actor2.targetY);
					int k3 = ((Unit) actor2).posX + frame[frame.length - 2];
					i3 = ((Unit) actor2).posY + frame[frame.length - 1];
					k3 -= k3 % 24;
					i3 -= i3 % 12;
					int i4 = cellIndex(k3, i3);
					k2 = indexToScreenX(i4) + 24;
					i3 = indexToScreenY(i4);
				} else {
					// Other kinds land one row and one column past the leader's cell, nudged by
					// +28 and -2.
					int l4 = cellIndex(leader.posX, leader.posY) + GameScreen.cellCols + 1;
					k2 = indexToScreenX(l4) + 24 + 4;
					i3 = indexToScreenY(l4) - 2;
				}
				int k4 = cellIndex(k2, i3);
				int l5 = -1;
				// Setting j6 to -1 restarts the scan after each shift, so the final cell is
				// checked against every actor again.
				for (int j6 = 0; j6 < actorGrid[0][0].length; j6++) {
					Actor actor1 = actorGrid[0][0][j6];
					if (actor1 == null) {
						continue;
					}
					if (actor != actor1) {
						l5 = cellIndex(actor1.posX, actor1.posY);
					}
					// another actor already stands there: shift diagonally and rescan
					if (k4 == l5) {
						k2 += 24;
						i3 += 12;
						k4 = cellIndex(k2, i3);
						j6 = -1;
					}
				}
				actor.setPosition(k2, i3);
				// The owner link is dropped only after the landing point, which is read from it,
				// has been found.
				owner = null;
				active2 = false;
				if (active) {
					active = false;
				}
				if (kind2 == 5) {
                    setState(1);
					break;
				}
                setState(4);
				break;
			}
			case 2: // '\002'
			{
				lastTick = -1L;
				// The partner is looked up before stepX is cleared; both actors are then reset the
				// same way.
				Actor pair = actorGrid[GameScreen.worldIndex][0][stepX];
				owner = null;
				pair.lastTick = -1L;
				pair.owner = null;
				stepX = -1;
				pair.stepX = -1;
				stepY = -1;
				pair.stepY = -1;
				active2 = false;
				pair.active2 = false;
				if (active) {
					active = false;
				}
				if (pair.active) {
					pair.active = false;
				}
				resetMovement();
				pair.resetMovement();
				break;
			}
			case 103: // 'g'
			{
				// Puts the actor on the same target slot that the scripted entry walks toward, as
				// a snap if the walk did not finish.
				int j2 = GameScreen.getTable(6)[GameScreen.flagCount][5];
				int l2 = GameScreen.getTable(6)[GameScreen.flagCount][6];
				Actor pair1 = actorGrid[0][0][j2];
				Actor pair2 = actorGrid[0][0][l2];
				int j3 = owner.posX;
				int l3 = owner.posY + 96 - 12;
				if (this == pair1) {
					j3 = owner.posX - -48;
					l3 = owner.posY + 120 - 12;
				} else if (this == pair2) {
					j3 = owner.posX - 48;
					l3 = owner.posY + 72 - 12;
				}
                setPosition(j3, l3);
                setState(4);
                owner = null;
                active2 = false;
				active = false;
				lastTick = -1L;
                stepY = -1;
                break;
			}
			default:
				break;
		}
		// Always runs after any branch that does not return, deselecting this actor.
		GameScreen.selectTarget(true, this, (byte) 0);
	}
	
	/**
	 * Like startAction but zeroes elapsed instead of stamping startTime. Steps marked 102 also
	 * reload frameTime from table 7, column 17 at level 1 and column 24 otherwise, times 1000.
	 */
	private void resetTiming() {
		if (stepY == 102 || command == 102) {
			if (level == 1) {
				frameTime = GameScreen.getTable(7)[kind2][17] * 1000;
			} else {
				frameTime = GameScreen.getTable(7)[kind2][24] * 1000;
			}
		}
		if (stepY == -1 || stepY == 102) {
			return;
		}
		elapsed = 0;
		int i = tileAt(stepY, 7);
		// Difficulty cuts the duration by a percentage, rounded down: 200 at 25% gives 200 - 50 =
		// 150, while 7 at 10% stays 7 because 70/100 is 0.
		actionCount = i -= (((i * GameScreen.getTable(20)[GameScreen.difficulty][12]) / 100));
		durationTicks = i;
	}

	/**
	 * Stamps the start time and scales the duration the same way as resetTiming; steps -1 and 102
	 * are skipped.
	 */
	private void startAction() {
		if (stepY == -1 || stepY == 102) {
			return;
		}
		startTime = GameScreen.elapsedTicks;
		int i = tileAt(stepY, 7);
		actionCount = i -= (((i * GameScreen.getTable(20)[GameScreen.difficulty][12]) / 100));
		durationTicks = i;
	}

	/**
	 * Ticks since startTime, cast to int.
	 */
	private void updateElapsed() {
		elapsed = (int) (GameScreen.elapsedTicks - startTime);
	}

	/**
	 * hitFlag counts consecutive finished checks up to 5; any unfinished check resets it to 0.
	 */
	private boolean isActionDone() {
		if (elapsed >= durationTicks) {
			if (hitFlag < 5) {
				hitFlag++;
			}
			return true;
		}
		hitFlag = 0;
		return false;
	}

	/**
	 * Tests whether the actor may move to the neighbour cell in direction index. The low byte of a
	 * tile is its type and bits 16 to 31 are its code.
	 */
	private static boolean canStep(Actor actor, int index) {
		int tile;
		if ((tile = tileAtIndex(neighborIndex(cellIndex(actor.posX, actor.posY), index))) != -1) {
			int i1 = tile & 0xff;
			int j1 = (tile >> 16) & 0xffff;
			// type 1 tiles: 0xfe/0xfc let the actor pass, 0xfd blocks it
			if ((i1 == 1) && (((j1 == 0xfe) || (j1 == 0xfc)) && (actor.kind2 != 5)
					|| (j1 == 0xfc) && (actor.kind2 == 5))) {
				return true;
			}
			if ((i1 == 1) && (j1 == 0xfd)) {
				return false;
			}
		}
		// No special tile applies: the actor's own cell must lie within cellCols * cellRows and
		// the neighbour must not be solid.
		int cell = validCellIndex(actor.posX, actor.posY);
		boolean walkable = true;
		// Kind 5 starts as not walkable and nothing sets it true, so it can move only through the
		// 0xfc tiles allowed above.
		if (actor.kind2 == 5) {
			walkable = false;
		}
		if (cell >= 0 && cell < GameScreen.cellCols * GameScreen.cellRows) {
			if (isSolid(neighborIndex(cell, index))) {
				walkable = false;
			}
		} else {
			walkable = false;
		}
		return walkable;
	}

	/**
	 * True only for type-1 tiles coded 0xfe or 0xfc; an empty lookup (-1) and all other tiles give
	 * false.
	 */
	private static boolean isExitTile(int tile) {
		int tile2;
		if ((tile2 = tileAtIndex(tile)) != -1) {
			int i1;
			int j1 = 0;
			if ((((i1 = (tile2 & 0xff)) == 1) && (((j1 = (tile2 >> 16) & 0xffff) == 0xfe)
					|| (j1 == 0xfc)))) {
				return true;
			} else if ((i1 == 1) && (j1 == 0xfd)) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Linear search for a row whose first two entries equal (a, b); an empty array gives false.
	 */
	private static boolean hasPair(int a, int b, short path[][]) {
		for (int i = 0; i < path.length; i++) {
			if ((path[i][0] == a) && (path[i][1] == b)) {
				return true;
			}
		}
		return false;
	}
}
