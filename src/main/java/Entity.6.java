public class Entity implements Renderable, Updatable {

	private short radius = 0;

	// ================== STATIC ==================

	public static Entity[] units;
	public static Entity[][][] grid = new Entity[5][6][];

	public static byte gridWidth = 25;
	public static byte gridHeight = 2;

	/**
	 * gridWidth is declared above, so it is already 25 here.
	 */
	public static byte[] cellsPerEntity = new byte[Entity.gridWidth * Entity.rowCount];

	public static byte loadMode = 1;
	static byte activeFlag = 1;

	// ================== STATE ==================

	public byte kind = -1;
	public byte direction = 0;
	private byte useCount = 0;

	public static byte selection = -1;
	public static byte controlMode = 1;

	/** Index of the last occupant of the target that reached a full streak. */
	public static int counter = 0;

	public static byte[] placingStructureTeams = new byte[10];
	public static byte[] cellStates;

	/** Set while the cargo effect animation is running. */
	public static boolean effectActive = false;

	public static Unit primaryUnit;
	public static Unit secondaryUnit;

	public static int tickCount = 0;
	private static int instanceCount = 0;

	int baseDuration = 0;
	private int idleTimeout = 120000;
	private int spawnTimeout = 60500;

	boolean animFlag;
	private boolean combatFlag;

	byte targetIndex;
	byte command;
	long eventCount;
	Unit pathTarget;

	static byte ownerCode = 3;
	static byte pendingCode = -1;

	int spriteId = -1;
	int actionCode = -1;
	int actionCode2 = -1;
	byte animVariant;
	int linkedIndex = -1;
	int stateValue;
	byte subState;

	public int posX;
	public int posY;
	int depth;

	Animation anim;
	Animation secondaryAnim;
	boolean combatBlock = false;
	private Animation cargo;
	private Animation overlayAnim;
	SpriteSheet spriteSheet;

	long syncTimer = 0L;
	int syncInterval = 0;
	byte level = 0;

	long startTime;
	int elapsed;
	int duration2;
	boolean selected;

	private byte streak = 0;
	private int hitStreak = 0;

	int defAnim;

	// ================== METHODS ==================

	final void commandMove(int id) {
		int action;
		// For id 102 the command field keeps its previous value. Only level is set to 102, and
		// case 102 below accepts either marker.
		if (id == 102) {
			GameScene.selectTrigger(false, this, (byte) 0);
			action = 102;
			level = 102;
		} else {
			command = (byte) id;
			if (command == 103) {
				GameScene.selectTrigger(false, this, (byte) 0);
				action = 103;
			} else {
				action = commandKind(command, 1);
			}
		}

		switch (action) {
			case 4: {
				// start the cargo effect if the command defines one
				int cargoFrame = commandKind(command, 5);
				if (cargoFrame > -1) {
					cargo.setSheet(GameScene.tileGrid[3][spriteId]);
					setScreenPos(cargo, posX, posY);
					effectActive = true;
					cargo.setFrame(cargoFrame, -1);
				}
				if (pathTarget != null) {
					pathTarget = null;
				}
				eventCount = commandKind(command, 8);
			}
			// falls through
			case 0:
				animFlag = true;
				beginAction();
				actionCode2 = commandKind(command, 3);
				anim.setFrame(actionCode2, -1);
				if (kind == 0 && id == 6) {
					GameScene.selectChannel(channelFor(kind), false);
				}
				break;

			case 1: {
				combatFlag = false;
				animFlag = false;
				eventCount = 1000L;

				// convert command to target unit for following logic
				int unitIndex = commandKind(command, 6);
				// grid[0][1] must hold a Unit at this index, or the cast fails.
				pathTarget = (Unit) grid[0][1][unitIndex];
				camera(pathTarget);
				pathTarget.ownerId = kind;
				pathTarget.useCount++;
				break;
			}

			case 2: {
				combatFlag = false;
				animFlag = false;
				eventCount = 1000L;

				// the partner entity takes part in the same command
				targetIndex = (byte) commandKind(command, 4);
				// targetIndex 101 marks the partner as the follower; updateMoving and finishTurn
				// use it to choose offsets and to skip duplicate work.
				Entity partner = grid[0][0][targetIndex];
				partner.combatFlag = false;
				partner.targetIndex = 101;
				partner.command = command;
				partner.eventCount = eventCount;
				GameScene.selectTrigger(false, partner, (byte) 0);
				int unitIndex = commandKind(command, 6);
				pathTarget = (Unit) grid[0][1][unitIndex];
				camera((Unit) grid[0][1][unitIndex]);
				partner.pathTarget = pathTarget;
				break;
			}

			case 3: {
				combatFlag = false;
				animFlag = false;
				eventCount = 1000L;

				// the partner entity takes part in the same command
				targetIndex = (byte) commandKind(command, 4);
				Entity partner = grid[0][0][targetIndex];
				partner.combatFlag = false;
				partner.targetIndex = 101;
				partner.command = command;
				partner.eventCount = eventCount;
				GameScene.selectTrigger(false, partner, (byte) 0);
				int unitIndex = commandKind(command, 6);
				pathTarget = (Unit) grid[0][1][unitIndex];
				camera(pathTarget);
				partner.pathTarget = pathTarget;
				pathTarget.ownerId = kind;
				pathTarget.useCount++;
				break;
			}

			case 102:
				if (command != 102 && level != 102) {
					break;
				}
				syncTimer = GameScene.gameTime;
				if (direction == 1) {
					// Stat values are multiplied by 1000, so 5 becomes 5000 in game time units.
					// Column 17 is used for direction 1 and column 24 otherwise.
					syncInterval = GameScene.getStatTable(7)[kind][17] * 1000;
					break;
				}
				syncInterval = GameScene.getStatTable(7)[kind][24] * 1000;
				break;

			case 103:
				combatFlag = false;
				eventCount = 1000L;
				pathTarget = (Unit) grid[0][1][8];
				pathTarget.ownerId = kind;
				break;

			default:
				break;
		}

		if (GameScene.entryType == 1 && GameScene.isEventActive(command, (byte) 0)) {
			GameScene.endEvent(true, false);
		}

		GameScene.addEventFlag(3);
	}

	// ================== GAME LOGIC ==================

	private void updateMoving() {
		if (command == -1) {
			return;
		}
		if (command == 100) {
			return;
		}

		int action;
		if (command == 103) {
			action = 103;
		} else {
			action = commandKind(command, 1);
		}

		switch (action) {
			case 4: {
				// decrement timer
				eventCount -= Screen.frameDelta;

				// keep the cargo sprite on the entity
				setScreenPos(cargo, this.posX, this.posY);

				// This compares frame references. When it holds, the resting frames are the armed
				// variants, 9 above the plain ones (defAnim 1 gives 12 instead of 3).
				boolean armed = this.anim.frame == GameScene.tileGrid[3][63];

				if (eventCount <= 0L) {
					if (animFlag) {
						animFlag = false;
						switch (defAnim) {
							case 1:
								actionCode2 = armed ? 12 : 3;
								break;
							case 2:
								actionCode2 = armed ? 11 : 2;
								break;
							case 3:
								actionCode2 = armed ? 9 : 0;
								break;
							case 4:
								actionCode2 = armed ? 10 : 1;
								break;
							default:
								break;
						}
						this.anim.setFrame(actionCode2, -1);
					} else {
						animFlag = true;
						actionCode2 = commandKind(command, 3);
						this.anim.setFrame(actionCode2, -1);
					}

					// reset time threshold
					eventCount = commandKind(command, 8);
				}

				tickEffect();
			}
			// falls through
			case 0:
				updateElapsed();
				// combatBlock makes the ready handling fire only once per action. Returning here
				// skips the code after the switch.
				if (isReady() && !combatBlock) {
					combatBlock = true;
					GameScene.selectChannel(27, false);
					secondaryAnim.setFrame(21, -1);
					GameScene.selectTrigger(true, this, (byte) 1);
					return;
				}
				break;

			case 1:
			case 3:
				if (!combatFlag) {
					if (defAnim != 0) {
						defAnim = 0;
						spawn(this.posX + 24, this.posY - 12, 36, 0, true);
						GameScene.selectChannel(36, false);
					} else if (eventCount <= 0L) {
						combatFlag = true;
						int targetX;
						int targetY;
						// A follower (101) stands just above the target. A leader is offset by
						// half the radius, so a radius of 4 gives +96 and +60.
						if (targetIndex == 101) {
							targetX = pathTarget.posX;
							targetY = pathTarget.posY - 12;
						} else {
							targetX = pathTarget.posX + (pathTarget.radius >> 1) * 48;
							targetY = pathTarget.posY + (pathTarget.radius >> 1) * 24 + 12;
						}
						setPosition(targetX, targetY);
						this.anim.x = targetX;
						this.anim.y = targetY;
						this.overlayAnim.x = targetX;
						this.overlayAnim.y = targetY;
						spawn(this.posX + 24, this.posY - 12, 36, 0, true);
						GameScene.selectChannel(36, false);
						setAnim(2);

						// walk to the cell diagonally behind the target
						int tile = tileIndex(pathTarget.posX, pathTarget.posY) + GameScene.columnStride + 1;
						walkTo(indexToScreenX(tile), indexToScreenY(tile));
					} else {
						eventCount -= Screen.frameDelta;
					}
				} else if (animFlag) {
					if (defAnim != 0) {
						if (action == 3) {
							// both entities enter the target together
							if (targetIndex != 101) {
								Entity partner = grid[0][0][targetIndex];
								if (partner.animFlag) {
									defAnim = 0;
									pathTarget.occupantCount++;
									pathTarget.setAvailable(false);
									// occupantCount is raised before it is used as an index, so
									// slot occupantCount - 1 is the new entry. The occupants array
									// must have room for it.
									pathTarget.occupants[pathTarget.occupantCount - 1] = this;
									beginAction();
									partner.defAnim = 0;
									partner.pathTarget.occupantCount++;
									partner.pathTarget.setAvailable(false);
									// partner.pathTarget is the same unit that commandMove gave
									// both entities, so the two increments land on one count and
									// the partner takes the slot after this entity.
									partner.pathTarget.occupants[pathTarget.occupantCount - 1] = partner;
									partner.beginAction();
								}
							}
						} else {
							defAnim = 0;
							pathTarget.occupantCount++;
							pathTarget.setAvailable(false);
							pathTarget.occupants[pathTarget.occupantCount - 1] = this;
							beginAction();
						}
					} else {
						updateElapsed();
						if (isReady() && !combatBlock) {
							// Scanning from the last slot down leaves counter at the lowest index
							// whose streak is 5. If no occupant has a streak of 5, counter keeps
							// its old value.
							for (int i = pathTarget.occupants.length - 1; i >= 0; i--) {
								if (pathTarget.occupants[i].streak == 5) {
									counter = i;
								}
							}
							// This fires only on the second consecutive ready check, not on later
							// ones.
							if (streak == 2) {
								GameScene.selectChannel(27, false);
								GameScene.notifyCombo();
							}
							if (pathTarget != null) {
								if (pathTarget.secondaryAnim != null && pathTarget.secondaryAnim.sequence != 21) {
									pathTarget.beginTurn();
								}
								pathTarget.startAnimation(21);
							}
						}
					}
				}

				// move cursor here because of movement handling
				if (grid[0][4][kind] != null) {
					grid[0][4][kind].posX = this.posX;
					setScreenPos(grid[0][4][kind].anim, this.posX, this.posY);
					return;
				}
				break;

			case 2:
				if (!combatFlag) {
					if (defAnim != 0) {
						defAnim = 0;
						spawn(this.posX + 24, this.posY - 12, 36, 0, true);
						GameScene.selectChannel(36, false);
						return;
					}
					if (eventCount <= 0L) {
						combatFlag = true;
						int targetX;
						int targetY;
						if (targetIndex != 101) {
							targetX = pathTarget.posX - 24;
							targetY = pathTarget.posY;
						} else {
							// For a radius of 3 this gives +48 and +36. Here the leader uses the
							// fixed offset and the follower uses the radius.
							targetX = pathTarget.posX + pathTarget.radius * 48 / 2 - 24;
							targetY = pathTarget.posY + pathTarget.radius * 24 / 2;
						}
						setPosition(targetX, targetY);
						this.anim.x = targetX;
						this.anim.y = targetY;
						this.overlayAnim.x = targetX;
						this.overlayAnim.y = targetY;
						spawn(this.posX + 24, this.posY - 12, 36, 0, true);
						GameScene.selectChannel(36, false);
						setAnim(4);

						// The follower walks one row down and two columns right. The leader adds
						// another row minus one column, ending at 2*columnStride + 1.
						int tile = tileIndex(pathTarget.posX, pathTarget.posY) + GameScene.columnStride;
						tile += 2;
						if (targetIndex != 101) {
							tile += GameScene.columnStride - 1;
						}
						walkTo(indexToScreenX(tile), indexToScreenY(tile));
						return;
					}
					eventCount -= Screen.frameDelta;
					return;
				}

				if (targetIndex != 101) {
					if (hasArrived()) {
						// wait until both units have arrived
						Entity partner = grid[0][0][targetIndex];
						if (partner.hasArrived()) {
							actionCode2 = commandKind(command, 3);
							this.anim.setFrame(actionCode2, -1);
							partner.actionCode2 = commandKind(command, 5);
							partner.anim.setFrame(partner.actionCode2, -1);
							beginAction();
						}
						return;
					}
					if (animFlag) {
						updateElapsed();
						if (isReady() && !combatBlock) {
							combatBlock = true;
							GameScene.selectChannel(27, false);
							secondaryAnim.setFrame(21, -1);
							GameScene.selectTrigger(true, this, (byte) 1);
						}
					}
				}
				break;

			case 102:
				return;

			case 103:
				if (!combatFlag) {
					if (defAnim != 0) {
						defAnim = 0;
						spawn(this.posX + 24, this.posY - 12, 36, 0, true);
						GameScene.selectChannel(36, false);
						return;
					}
					if (eventCount <= 0L) {
						combatFlag = true;
						int firstIndex = GameScene.getStatTable(6)[GameScene.levelIndex][5];
						int secondIndex = GameScene.getStatTable(6)[GameScene.levelIndex][6];
						Entity first = grid[0][0][firstIndex];
						Entity second = grid[0][0][secondIndex];
						Unit gate = (Unit) grid[0][1][6];
						// The stand cell is the gate tile plus its radius, two rows up. The walk
						// cell is on row 2 at column columnStride/2 - 1; with a stride of 20 that
						// is 49. The first entity moves one row and column further, the second
						// two.
						int standTile = tileIndex(gate.posX, gate.posY) + gate.radius - (GameScene.columnStride << 1);
						int walkTile = (GameScene.columnStride >> 1) - 1 + (GameScene.columnStride << 1);
						if (this == first) {
							standTile += GameScene.columnStride;
							walkTile++;
						} else if (this == second) {
							standTile += GameScene.columnStride << 1;
							walkTile += 2;
						}
						int standX = indexToScreenX(standTile) + 24;
						int standY = indexToScreenY(standTile);
						int walkX = indexToScreenX(walkTile) + 24;
						int walkY = indexToScreenY(walkTile);
						setPosition(standX, standY);
						spawn(this.posX + 24, this.posY - 12, 36, 0, true);
						GameScene.selectChannel(36, false);
						setAnim(1);
						walkTo(walkX, walkY);
						// Delay before the entity occupies the target.
						eventCount = 2000L;
						return;
					}
					eventCount -= Screen.frameDelta;
					return;
				}
				if (animFlag) {
					if (eventCount <= 0L) {
						if (defAnim != 0) {
							spawn(this.posX + 24, this.posY - 12, 36, 0, true);
							// Channel 36 is not restarted while it is still playing.
							if (!GameScene.isSoundPlaying() || GameScene.currentChannel != 36) {
								GameScene.selectChannel(36, false);
							}
							defAnim = 0;
							pathTarget.occupantCount++;
							pathTarget.setAvailable(false);
							pathTarget.occupants[pathTarget.occupantCount - 1] = this;
							pathTarget.setStatus((byte) 7);
							return;
						}
						break;
					}
					eventCount -= Screen.frameDelta;
					return;
				}
				break;

			default:
				break;
		}
	}

	// ends the current command and puts the entity back to its resting state
	private void finishTurn() {
		// Before the intro has been shown, the entity is only stopped. No follow-up commands,
		// triggers or repositioning happen.
		if (!GameScene.isIntroShown()) {
			// stop the current action right away
			pauseAnimation();
			command = -1;
			secondaryAnim.setFrame(-1, -1);
			return;
		}
		if (command == -1) {
			return;
		}

		int action;
		if (command == 103) {
			action = 103;
		} else {
			action = commandKind(command, 1);
		}

		if (command != 103) {
			boolean powerPlantSub = kind == 2 && command == 18 && GameScene.getTriggerState(7) == 1 && canBuild(9);
			// values[8] gives the high 16 bits and values[9] the low 16 bits; for example 1 and 5
			// give 65541.
			int explodeTime = GameScene.heroStats.values[8] << 16 | GameScene.heroStats.values[9] & 0xFFFF;
			int explodeThreshold = GameScene.getStatTable(1)[2][7];
			boolean heroZero = kind == 1 && command == 8 && GameScene.getTriggerState(5) == 1 && GameScene.frameFlags[5][2][1] == 0 && placingStructureTeams[1] == 0 && explodeTime >= explodeThreshold;
			if (powerPlantSub) {
				Unit.spawnEffect(this, 4, 1, 9, 0, 0);
			} else if (heroZero) {
				Unit.spawnEffect(this, 4, 1, 1, 0, 0);
			} else {
				// check the three follow-up commands of this command
				int subAssemblyCommand = GameScene.getStatTable(19)[command][11];
				if (subAssemblyCommand != -1) {
					if (canBuild(subAssemblyCommand)) {
						if (Unit.computeOffset(subAssemblyCommand, 1, command)) Unit.spawnEffect(this, 4, 1, subAssemblyCommand, 0, 0);
					}
				}
				subAssemblyCommand = GameScene.getStatTable(19)[command][13];
				if (subAssemblyCommand != -1) {
					if (canBuild(subAssemblyCommand)) {
						if (Unit.computeOffset(subAssemblyCommand, 2, command)) Unit.spawnEffect(this, 4, 1, subAssemblyCommand, 0, 0);
					}
				}
				subAssemblyCommand = GameScene.getStatTable(19)[command][15];
				if (subAssemblyCommand != -1) {
					if (canBuild(subAssemblyCommand)) {
						if (Unit.computeOffset(subAssemblyCommand, 3, command)) Unit.spawnEffect(this, 4, 1, subAssemblyCommand, 0, 0);
					}
				}
			}
		}

		// Followers (101) skip trigger 26, so a pair reports the command once.
		if (targetIndex != 101) {
			GameScene.checkTriggers(26, command, -1, -1);
		}

		switch (action) {
			case 4:
				if (commandKind(command, 5) > -1) {
					effectActive = false;
					cargo.setFrame(-1, -1);
				}
				eventCount = -1L;
				// falls through
			case 0:
				if (animFlag) {
					animFlag = false;
				}
				command = -1;
				// The same plain resting frames that updateMoving uses.
				switch (defAnim) {
					case 1:
						actionCode2 = 3;
						break;
					case 2:
						actionCode2 = 2;
						break;
					case 3:
						actionCode2 = 0;
						break;
					case 4:
						actionCode2 = 1;
						break;
					default:
						break;
				}
				anim.setFrame(actionCode2, -1);
				break;

			// Clears the partner link, then repositions exactly like case 1.
			case 3:
				targetIndex = -1;
				// falls through
			case 1: {
				eventCount = -1L;
				command = -1;
				Entity target = pathTarget;
				int tx;
				int ty;
				if (kind == 6) {
					Entity carrier = grid[0][1][12];
					int[] poseFrameData = carrier.spriteSheet.getFrameData(carrier.actionCode);
					int anchorX = ((Unit) carrier).posX + poseFrameData[poseFrameData.length - 2];
					int anchorY = ((Unit) carrier).posY + poseFrameData[poseFrameData.length - 1];
					// round to the next 24,12 block
					int poseFrameIdx = tileIndex(anchorX - anchorX % 24, anchorY - anchorY % 12);
					tx = indexToScreenX(poseFrameIdx) + 24;
					ty = indexToScreenY(poseFrameIdx);
				} else {
					int poseFrameIdx = tileIndex(target.posX, target.posY) + GameScene.columnStride + 1;
					tx = indexToScreenX(poseFrameIdx) + 24 + 4;
					ty = indexToScreenY(poseFrameIdx) - 2;
				}

				// if another entity already stands on this cell, try the next one
				int poseFrameIdx = tileIndex(tx, ty);
				int targetIdx = -1;
				// Setting i to -1 restarts the scan at 0 after every shift of 24,12, so each new
				// cell is checked against all entities again.
				for (int i = 0; i < grid[0][0].length; i++) {
					Entity other = grid[0][0][i];
					if (other != null) {
						if (this != other) {
							targetIdx = tileIndex(other.posX, other.posY);
						}
						if (poseFrameIdx == targetIdx) {
							tx += 24;
							ty += 12;
							poseFrameIdx = tileIndex(tx, ty);
							i = -1; // reset and begin search from start
						}
					}
				}

				// update the position to the free cell
				setPosition(tx, ty);
				pathTarget = null;
				combatFlag = false;
				if (animFlag) {
					animFlag = false;
				}
				if (kind == 6) {
					setAnim(1);
					break;
				}
				setAnim(4);
				break;
			}

			case 2: {
				eventCount = -1L;
				Entity partner = grid[0][0][targetIndex];
				pathTarget = null;
				partner.eventCount = -1L;
				partner.pathTarget = null;
				targetIndex = -1;
				partner.targetIndex = -1;
				command = -1;
				partner.command = -1;
				combatFlag = false;
				partner.combatFlag = false;
				if (animFlag) {
					animFlag = false;
				}
				if (partner.animFlag) {
					partner.animFlag = false;
				}
				resumeAnimation();
				partner.resumeAnimation();
				break;
			}

			case 103: {
				int firstIndex = GameScene.getStatTable(6)[GameScene.levelIndex][5];
				int secondIndex = GameScene.getStatTable(6)[GameScene.levelIndex][6];
				Entity first = grid[0][0][firstIndex];
				Entity second = grid[0][0][secondIndex];
				// The same walk cells that updateMoving chose for command 103.
				int poseFrameIdx = (GameScene.columnStride >> 1) - 1 + (GameScene.columnStride << 1);
				if (this == first) {
					poseFrameIdx++;
				} else if (this == second) {
					poseFrameIdx += 2;
				}
				setPosition(indexToScreenX(poseFrameIdx) + 24, indexToScreenY(poseFrameIdx));
				if (this == first) {
					setAnim(4);
				} else if (this == second) {
					setAnim(3);
				} else {
					setAnim(2);
				}
				pathTarget = null;
				combatFlag = false;
				animFlag = false;
				eventCount = -1L;
				command = -1;
				break;
			}

			default:
				break;
		}

		GameScene.selectTrigger(true, this, (byte) 0);
	}

	/**
	 * Restarts the sync interval and the ready threshold of the current command.
	 */
	private void beginTurn() {
		if (command == 102 || level == 102) {
			if (direction == 1) {
				syncInterval = GameScene.getStatTable(7)[kind][17] * 1000;
			} else {
				syncInterval = GameScene.getStatTable(7)[kind][24] * 1000;
			}
		}
		if (command != -1 && command != 102) {
			elapsed = 0;
			int baseTime = commandKind(command, 7);
			// difficulty shortens the waiting time
			int finalTime = baseTime - baseTime * GameScene.getStatTable(20)[GameScene.difficulty][12] / 100;
			baseDuration = finalTime;
			duration2 = finalTime;
		}
	}

	/**
	 * Begin a timed action.
	 * Stores the start time and applies the difficulty-based reduction to the duration.
	 */
	private void beginAction() {
		if (command != -1 && command != 102) {
			startTime = GameScene.gameTime;
			int baseTime = commandKind(command, 7);
			int reduction = baseTime * GameScene.getStatTable(20)[GameScene.difficulty][12] / 100;
			int finalTime = baseTime - reduction;

			baseDuration = finalTime;
			duration2 = finalTime;
		}
	}

	/**
	 * Tick timer for current action
	 */
	private void updateElapsed() {
		elapsed = (int) (GameScene.gameTime - startTime);
	}

	/**
	 * Check if the timed action is done; counts consecutive ready checks up to 5.
	 * @return true if the duration has passed
	 */
	private boolean isReady() {
		// streak counts consecutive ready checks, capped at 5. It drops to 0 on any check that is
		// not ready.
		if (elapsed >= duration2) {
			if (streak < 5) streak++;
			return true;
		} else {
			streak = 0;
			return false;
		}
	}

	/**
	 * Check if entity can move to the neighbouring tile
	 * @param other Entity to check movement for
	 * @param direction Direction to check
	 * @return true if destination is walkable
	 */
	private static boolean canReach(Entity other, int direction) {
		int i = neighborIndex(tileIndex(other.posX, other.posY), direction);

		// tiles with a map code override the navigation grid
		int code = getTileByIndex(i);
		if (code != -1) {
			// The low byte is the type and bits 16 to 31 are the cell code. For type 1, 252 is
			// open to every kind, 254 to every kind but 6, and 253 blocks.
			int typeCode = code & 0xFF;
			int cellCode = (code >> 16) & 0xFFFF;
			if (typeCode == 1 && ((cellCode == 254 || cellCode == 252) && other.kind != 6 || cellCode == 252 && other.kind == 6)) return true;
			if (typeCode == 1 && cellCode == 253) return false;
		}

		int tileIndex = isoToIndex(other.posX, other.posY);
		boolean canWalk = true;
		// Kind 6 can only pass where a map code allows it. A position outside the grid is never
		// walkable.
		if (other.kind == 6) canWalk = false;
		if (tileIndex >= 0 && tileIndex < GameScene.columnStride * GameScene.gridHeight) {
			if (isBlockedIndex(neighborIndex(tileIndex, direction))) canWalk = false;
		} else {
			canWalk = false;
		}

		return canWalk;
	}

	/**
	 * Check if tile is passable
	 * @param tileId Tile identifier
	 * @return true if tile is passable
	 */
	private static boolean isPassable(int tileId) {
		int code = getTileByIndex(tileId);
		if (code != -1) {
			int typeCode = code & 0xFF;
			int cellCode = (code >> 16) & 0xFFFF;

			if (typeCode == 1 && (cellCode == 254 || cellCode == 252)) return true;
			if (typeCode == 1 && cellCode == 253) return false;
		}

		// Only tiles explicitly coded 252 or 254 count as passable; unmarked tiles do not.
		return false;
	}

	/**
	 * Check if a value pair exists in a table
	 * @param val1 First value
	 * @param val2 Second value
	 * @param tiles 2D table of pairs
	 * @return true if pair is in list
	 */
	private static boolean containsPair(int val1, int val2, short[][] tiles) {
		// Every row must have at least two entries. An empty table returns false.
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i][0] == val1 && tiles[i][1] == val2) {
				return true;
			}
		}

		return false;
	}

}
