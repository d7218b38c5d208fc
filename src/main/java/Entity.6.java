public class Entity implements Renderable, Updatable {

	private short pathLength = 0;

	// ================== STATIC ==================

	public static Entity[] units;
	public static Entity[][][] grid = new Entity[5][6][];

	public static byte gridWidth = 25;
	public static byte cellHeight = 2;

	/**
	 * gridWidth is declared above, so it is already 25 here.
	 */
	public static byte[] tileData = new byte[Entity.gridWidth * Entity.gridHeight];

	public static byte loadMode = 1;
	static byte activeFlag = 1;

	// ================== STATE ==================

	public byte kind = -1;
	public byte direction = 0;
	private byte cursorState = 0;

	public static byte defaultCode = 1;

	/** Index of the last occupant of the target that reached a full streak. */
	public static int queueIndex = 0;

	public static byte[] tileCounts = new byte[10];

	/** Set while the cargo effect animation is running. */
	public static boolean paused = false;


	public static int counter = 0;
	private static int instanceCount = 0;

	int duration = 0;
	private int holdLimit = 120000;
	private int idleLimit = 60500;

	boolean moving;
	private boolean attacking;

	byte hitAnim;
	byte command;
	long lastTime;
	Unit targetUnit;

	static byte ownerCode = 3;
	static byte layer = -1;

	int currentRoute = -1;
	int spriteIndex = -1;
	int actionCode2 = -1;
	byte colorIndex;
	int cycle2 = -1;
	int screenY;
	byte type;

	public int posX;
	public int posY;
	int depth;

	Animation anim;
	Animation secondaryAnim;
	boolean alerted = false;
	private Animation cargo;
	private Animation moveAnim;
	Sprite frameSet;

	long lastTick = 0L;
	int timeoutMs = 0;
	byte level = 0;

	long startTime;
	int elapsed;
	int duration2;
	boolean done;

	private byte holdTicks = 0;
	private int visibility = 0;

	int action;

	// ================== METHODS ==================

	final void commandMove(int id) {
		int commandType;
		// For id 102 the command field keeps its previous value. Only level is set to 102, and
		// case 102 below accepts either marker.
		if (id == 102) {
			GameState.updateSelection(false, this, (byte) 0);
			commandType = 102;
			level = 102;
		} else {
			command = (byte) id;
			if (command == 103) {
				GameState.updateSelection(false, this, (byte) 0);
				commandType = 103;
			} else {
				commandType = statAt(command, 1);
			}
		}

		switch (commandType) {
			case 4: {
				// start the cargo effect if the command defines one
				int cargoFrame = statAt(command, 5);
				if (cargoFrame > -1) {
					cargo.setSprite(GameState.sprites[3][currentRoute]);
					positionSprite(cargo, posX, posY);
					paused = true;
					cargo.setAnimation(cargoFrame, -1);
				}
				if (targetUnit != null) {
					targetUnit = null;
				}
				lastTime = statAt(command, 8);
			}
			// falls through
			case 0:
				moving = true;
				beginAction();
				actionCode2 = statAt(command, 3);
				anim.setAnimation(actionCode2, -1);
				if (kind == 0 && id == 6) {
					GameState.selectChannel(sizeOf(kind));
				}
				break;

			case 1: {
				attacking = false;
				moving = false;
				lastTime = 1000L;

				// convert command to target unit for following logic
				int unitIndex = statAt(command, 6);
				// grid[0][1] must hold a Unit at this index, or the cast fails.
				targetUnit = (Unit) grid[0][1][unitIndex];
				panToSprite(targetUnit);
				targetUnit.linkedId = kind;
				targetUnit.lockCount++;
				break;
			}

			case 2: {
				attacking = false;
				moving = false;
				lastTime = 1000L;

				// the partner entity takes part in the same command
				hitAnim = (byte) statAt(command, 4);
				// hitAnim 101 marks the partner as the follower; updateMoving and finishTurn
				// use it to choose offsets and to skip duplicate work.
				Entity partner = grid[0][0][hitAnim];
				partner.attacking = false;
				partner.hitAnim = 101;
				partner.command = command;
				partner.lastTime = lastTime;
				GameState.updateSelection(false, partner, (byte) 0);
				int unitIndex = statAt(command, 6);
				targetUnit = (Unit) grid[0][1][unitIndex];
				panToSprite((Unit) grid[0][1][unitIndex]);
				partner.targetUnit = targetUnit;
				break;
			}

			case 3: {
				attacking = false;
				moving = false;
				lastTime = 1000L;

				// the partner entity takes part in the same command
				hitAnim = (byte) statAt(command, 4);
				Entity partner = grid[0][0][hitAnim];
				partner.attacking = false;
				partner.hitAnim = 101;
				partner.command = command;
				partner.lastTime = lastTime;
				GameState.updateSelection(false, partner, (byte) 0);
				int unitIndex = statAt(command, 6);
				targetUnit = (Unit) grid[0][1][unitIndex];
				panToSprite(targetUnit);
				partner.targetUnit = targetUnit;
				targetUnit.linkedId = kind;
				targetUnit.lockCount++;
				break;
			}

			case 102:
				if (command != 102 && level != 102) {
					break;
				}
				lastTick = GameState.accumulatedTimeMs;
				if (direction == 1) {
					// Stat values are multiplied by 1000, so 5 becomes 5000 in game time units.
					// Column 17 is used for direction 1 and column 24 otherwise.
					timeoutMs = GameState.getTable(7)[kind][17] * 1000;
					break;
				}
				timeoutMs = GameState.getTable(7)[kind][24] * 1000;
				break;

			case 103:
				attacking = false;
				lastTime = 1000L;
				targetUnit = (Unit) grid[0][1][8];
				targetUnit.linkedId = kind;
				break;

			default:
				break;
		}

		if (GameState.betIndex == 1 && GameState.isBetActive(command, (byte) 0)) {
			GameState.endRound(true);
		}

		GameState.setFlag(3);
	}

	// ================== GAME LOGIC ==================

	private void updateMoving() {
		if (command == -1) {
			return;
		}
		if (command == 100) {
			return;
		}

		int commandType;
		if (command == 103) {
			commandType = 103;
		} else {
			commandType = statAt(command, 1);
		}

		switch (commandType) {
			case 4: {
				// decrement timer
				lastTime -= Display2.frameDelta;

				// keep the cargo sprite on the entity
				positionSprite(cargo, this.posX, this.posY);

				// This compares frame references. When it holds, the resting frames are the armed
				// variants, 9 above the plain ones (action 1 gives 12 instead of 3).
				boolean armed = this.anim.sprite == GameState.sprites[3][63];

				if (lastTime <= 0L) {
					if (moving) {
						moving = false;
						switch (action) {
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
						this.anim.setAnimation(actionCode2, -1);
					} else {
						moving = true;
						actionCode2 = statAt(command, 3);
						this.anim.setAnimation(actionCode2, -1);
					}

					// reset time threshold
					lastTime = statAt(command, 8);
				}

				think();
			}
			// falls through
			case 0:
				updateElapsed();
				// alerted makes the ready handling fire only once per action. Returning here
				// skips the code after the switch.
				if (isReady() && !alerted) {
					alerted = true;
					GameState.selectChannel(27);
					secondaryAnim.setAnimation(21, -1);
					GameState.updateSelection(true, this, (byte) 1);
					return;
				}
				break;

			case 1:
			case 3:
				if (!attacking) {
					if (action != 0) {
						action = 0;
						spawn(this.posX + 24, this.posY - 12, 36, 0, true);
						GameState.selectChannel(36);
					} else if (lastTime <= 0L) {
						attacking = true;
						int targetX;
						int targetY;
						// A follower (101) stands just above the target. A leader is offset by
						// half the radius, so a radius of 4 gives +96 and +60.
						if (hitAnim == 101) {
							targetX = targetUnit.posX;
							targetY = targetUnit.posY - 12;
						} else {
							targetX = targetUnit.posX + (targetUnit.radius >> 1) * 48;
							targetY = targetUnit.posY + (targetUnit.radius >> 1) * 24 + 12;
						}
						setPosition(targetX, targetY);
						this.anim.x = targetX;
						this.anim.y = targetY;
						this.moveAnim.x = targetX;
						this.moveAnim.y = targetY;
						spawn(this.posX + 24, this.posY - 12, 36, 0, true);
						GameState.selectChannel(36);
						setAction(2);

						// walk to the cell diagonally behind the target
						int tile = cellAt(targetUnit.posX, targetUnit.posY) + GameState.gridWidth + 1;
						findPath(cellX(tile), cellY(tile));
					} else {
						lastTime -= Display2.frameDelta;
					}
				} else if (moving) {
					if (action != 0) {
						if (commandType == 3) {
							// both entities enter the target together
							if (hitAnim != 101) {
								Entity partner = grid[0][0][hitAnim];
								if (partner.moving) {
									action = 0;
									targetUnit.childCount++;
									targetUnit.setChildren(false);
									// childCount is raised before it is used as an index, so
									// slot childCount - 1 is the new entry. The children array
									// must have room for it.
									targetUnit.children[targetUnit.childCount - 1] = this;
									beginAction();
									partner.action = 0;
									partner.targetUnit.childCount++;
									partner.targetUnit.setChildren(false);
									// partner.targetUnit is the same unit that commandMove gave
									// both entities, so the two increments land on one count and
									// the partner takes the slot after this entity.
									partner.targetUnit.children[targetUnit.childCount - 1] = partner;
									partner.beginAction();
								}
							}
						} else {
							action = 0;
							targetUnit.childCount++;
							targetUnit.setChildren(false);
							targetUnit.children[targetUnit.childCount - 1] = this;
							beginAction();
						}
					} else {
						updateElapsed();
						if (isReady() && !alerted) {
							// Scanning from the last slot down leaves queueIndex at the lowest index
							// whose holdTicks is 5. If no occupant has holdTicks of 5, queueIndex keeps
							// its old value.
							for (int i = targetUnit.children.length - 1; i >= 0; i--) {
								if (targetUnit.children[i].holdTicks == 5) {
									queueIndex = i;
								}
							}
							// This fires only on the second consecutive ready check, not on later
							// ones.
							if (holdTicks == 2) {
								GameState.selectChannel(27);
								GameState.notifyCombo();
							}
							if (targetUnit != null) {
								if (targetUnit.secondaryAnim != null && targetUnit.secondaryAnim.animType != 21) {
									targetUnit.beginTurn();
								}
								targetUnit.toSeconds(21);
							}
						}
					}
				}

				// move cursor here because of movement handling
				if (grid[0][4][kind] != null) {
					grid[0][4][kind].posX = this.posX;
					positionSprite(grid[0][4][kind].anim, this.posX, this.posY);
					return;
				}
				break;

			case 2:
				if (!attacking) {
					if (action != 0) {
						action = 0;
						spawn(this.posX + 24, this.posY - 12, 36, 0, true);
						GameState.selectChannel(36);
						return;
					}
					if (lastTime <= 0L) {
						attacking = true;
						int targetX;
						int targetY;
						if (hitAnim != 101) {
							targetX = targetUnit.posX - 24;
							targetY = targetUnit.posY;
						} else {
							// For a radius of 3 this gives +48 and +36. Here the leader uses the
							// fixed offset and the follower uses the radius.
							targetX = targetUnit.posX + targetUnit.radius * 48 / 2 - 24;
							targetY = targetUnit.posY + targetUnit.radius * 24 / 2;
						}
						setPosition(targetX, targetY);
						this.anim.x = targetX;
						this.anim.y = targetY;
						this.moveAnim.x = targetX;
						this.moveAnim.y = targetY;
						spawn(this.posX + 24, this.posY - 12, 36, 0, true);
						GameState.selectChannel(36);
						setAction(4);

						// The follower walks one row down and two columns right. The leader adds
						// another row minus one column, ending at 2*columnStride + 1.
						int tile = cellAt(targetUnit.posX, targetUnit.posY) + GameState.gridWidth;
						tile += 2;
						if (hitAnim != 101) {
							tile += GameState.gridWidth - 1;
						}
						findPath(cellX(tile), cellY(tile));
						return;
					}
					lastTime -= Display2.frameDelta;
					return;
				}

				if (hitAnim != 101) {
					if (isAnimating()) {
						// wait until both units have arrived
						Entity partner = grid[0][0][hitAnim];
						if (partner.isAnimating()) {
							actionCode2 = statAt(command, 3);
							this.anim.setAnimation(actionCode2, -1);
							partner.actionCode2 = statAt(command, 5);
							partner.anim.setAnimation(partner.actionCode2, -1);
							beginAction();
						}
						return;
					}
					if (moving) {
						updateElapsed();
						if (isReady() && !alerted) {
							alerted = true;
							GameState.selectChannel(27);
							secondaryAnim.setAnimation(21, -1);
							GameState.updateSelection(true, this, (byte) 1);
						}
					}
				}
				break;

			case 102:
				return;

			case 103:
				if (!attacking) {
					if (action != 0) {
						action = 0;
						spawn(this.posX + 24, this.posY - 12, 36, 0, true);
						GameState.selectChannel(36);
						return;
					}
					if (lastTime <= 0L) {
						attacking = true;
						int firstIndex = GameState.getTable(6)[GameState.levelIndex][5];
						int secondIndex = GameState.getTable(6)[GameState.levelIndex][6];
						Entity first = grid[0][0][firstIndex];
						Entity second = grid[0][0][secondIndex];
						Unit gate = (Unit) grid[0][1][6];
						// The stand cell is the gate tile plus its radius, two rows up. The walk
						// cell is on row 2 at column columnStride/2 - 1; with a stride of 20 that
						// is 49. The first entity moves one row and column further, the second
						// two.
						int standTile = cellAt(gate.posX, gate.posY) + gate.radius - (GameState.gridWidth << 1);
						int walkTile = (GameState.gridWidth >> 1) - 1 + (GameState.gridWidth << 1);
						if (this == first) {
							standTile += GameState.gridWidth;
							walkTile++;
						} else if (this == second) {
							standTile += GameState.gridWidth << 1;
							walkTile += 2;
						}
						int standX = cellX(standTile) + 24;
						int standY = cellY(standTile);
						int walkX = cellX(walkTile) + 24;
						int walkY = cellY(walkTile);
						setPosition(standX, standY);
						spawn(this.posX + 24, this.posY - 12, 36, 0, true);
						GameState.selectChannel(36);
						setAction(1);
						findPath(walkX, walkY);
						// Delay before the entity occupies the target.
						lastTime = 2000L;
						return;
					}
					lastTime -= Display2.frameDelta;
					return;
				}
				if (moving) {
					if (lastTime <= 0L) {
						if (action != 0) {
							spawn(this.posX + 24, this.posY - 12, 36, 0, true);
							// Channel 36 is not restarted while it is still playing.
							if (!GameState.isReady() || GameState.currentChannel != 36) {
								GameState.selectChannel(36);
							}
							action = 0;
							targetUnit.childCount++;
							targetUnit.setChildren(false);
							targetUnit.children[targetUnit.childCount - 1] = this;
							targetUnit.setMode2((byte) 7);
							return;
						}
						break;
					}
					lastTime -= Display2.frameDelta;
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
		if (!GameState.isConnected()) {
			// stop the current action right away
			pauseAnimation();
			command = -1;
			secondaryAnim.setAnimation(-1, -1);
			return;
		}
		if (command == -1) {
			return;
		}

		int commandType;
		if (command == 103) {
			commandType = 103;
		} else {
			commandType = statAt(command, 1);
		}

		if (command != 103) {
			boolean powerPlantSub = kind == 2 && command == 18 && GameState.statusOf(7) == 1 && canBuild(9);
			// values[8] gives the high 16 bits and values[9] the low 16 bits; for example 1 and 5
			// give 65541.
			int explodeTime = GameState.playerState.values[8] << 16 | GameState.playerState.values[9] & 0xFFFF;
			int explodeThreshold = GameState.getTable(1)[2][7];
			boolean heroZero = kind == 1 && command == 8 && GameState.statusOf(5) == 1 && GameState.cellFlags[5][2][1] == 0 && tileCounts[1] == 0 && explodeTime >= explodeThreshold;
			if (powerPlantSub) {
				Unit.spawnEffect(this, 4, 1, 9, 0, 0);
			} else if (heroZero) {
				Unit.spawnEffect(this, 4, 1, 1, 0, 0);
			} else {
				// check the three follow-up commands of this command
				int subAssemblyCommand = GameState.getTable(19)[command][11];
				if (subAssemblyCommand != -1) {
					if (canBuild(subAssemblyCommand)) {
						if (Unit.computeOffset(subAssemblyCommand, 1, command)) Unit.spawnEffect(this, 4, 1, subAssemblyCommand, 0, 0);
					}
				}
				subAssemblyCommand = GameState.getTable(19)[command][13];
				if (subAssemblyCommand != -1) {
					if (canBuild(subAssemblyCommand)) {
						if (Unit.computeOffset(subAssemblyCommand, 2, command)) Unit.spawnEffect(this, 4, 1, subAssemblyCommand, 0, 0);
					}
				}
				subAssemblyCommand = GameState.getTable(19)[command][15];
				if (subAssemblyCommand != -1) {
					if (canBuild(subAssemblyCommand)) {
						if (Unit.computeOffset(subAssemblyCommand, 3, command)) Unit.spawnEffect(this, 4, 1, subAssemblyCommand, 0, 0);
					}
				}
			}
		}

		// Followers (101) skip trigger 26, so a pair reports the command once.
		if (hitAnim != 101) {
			GameState.triggerEvents(26, command, -1, -1);
		}

		switch (commandType) {
			case 4:
				if (statAt(command, 5) > -1) {
					paused = false;
					cargo.setAnimation(-1, -1);
				}
				lastTime = -1L;
				// falls through
			case 0:
				if (moving) {
					moving = false;
				}
				command = -1;
				// The same plain resting frames that updateMoving uses.
				switch (action) {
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
				anim.setAnimation(actionCode2, -1);
				break;

			// Clears the partner link, then repositions exactly like case 1.
			case 3:
				hitAnim = -1;
				// falls through
			case 1: {
				lastTime = -1L;
				command = -1;
				Entity target = targetUnit;
				int tx;
				int ty;
				if (kind == 6) {
					Entity carrier = grid[0][1][12];
					int[] poseFrameData = carrier.frameSet.getFrameData(carrier.spriteIndex);
					int anchorX = ((Unit) carrier).posX + poseFrameData[poseFrameData.length - 2];
					int anchorY = ((Unit) carrier).posY + poseFrameData[poseFrameData.length - 1];
					// round to the next 24,12 block
					int poseFrameIdx = cellAt(anchorX - anchorX % 24, anchorY - anchorY % 12);
					tx = cellX(poseFrameIdx) + 24;
					ty = cellY(poseFrameIdx);
				} else {
					int poseFrameIdx = cellAt(target.posX, target.posY) + GameState.gridWidth + 1;
					tx = cellX(poseFrameIdx) + 24 + 4;
					ty = cellY(poseFrameIdx) - 2;
				}

				// if another entity already stands on this cell, try the next one
				int poseFrameIdx = cellAt(tx, ty);
				int targetIdx = -1;
				// Setting i to -1 restarts the scan at 0 after every shift of 24,12, so each new
				// cell is checked against all entities again.
				for (int i = 0; i < grid[0][0].length; i++) {
					Entity other = grid[0][0][i];
					if (other != null) {
						if (this != other) {
							targetIdx = cellAt(other.posX, other.posY);
						}
						if (poseFrameIdx == targetIdx) {
							tx += 24;
							ty += 12;
							poseFrameIdx = cellAt(tx, ty);
							i = -1; // reset and begin search from start
						}
					}
				}

				// update the position to the free cell
				setPosition(tx, ty);
				targetUnit = null;
				attacking = false;
				if (moving) {
					moving = false;
				}
				if (kind == 6) {
					setAction(1);
					break;
				}
				setAction(4);
				break;
			}

			case 2: {
				lastTime = -1L;
				Entity partner = grid[0][0][hitAnim];
				targetUnit = null;
				partner.lastTime = -1L;
				partner.targetUnit = null;
				hitAnim = -1;
				partner.hitAnim = -1;
				command = -1;
				partner.command = -1;
				attacking = false;
				partner.attacking = false;
				if (moving) {
					moving = false;
				}
				if (partner.moving) {
					partner.moving = false;
				}
				resumeAnimation();
				partner.resumeAnimation();
				break;
			}

			case 103: {
				int firstIndex = GameState.getTable(6)[GameState.levelIndex][5];
				int secondIndex = GameState.getTable(6)[GameState.levelIndex][6];
				Entity first = grid[0][0][firstIndex];
				Entity second = grid[0][0][secondIndex];
				// The same walk cells that updateMoving chose for command 103.
				int poseFrameIdx = (GameState.gridWidth >> 1) - 1 + (GameState.gridWidth << 1);
				if (this == first) {
					poseFrameIdx++;
				} else if (this == second) {
					poseFrameIdx += 2;
				}
				setPosition(cellX(poseFrameIdx) + 24, cellY(poseFrameIdx));
				if (this == first) {
					setAction(4);
				} else if (this == second) {
					setAction(3);
				} else {
					setAction(2);
				}
				targetUnit = null;
				attacking = false;
				moving = false;
				lastTime = -1L;
				command = -1;
				break;
			}

			default:
				break;
		}

		GameState.updateSelection(true, this, (byte) 0);
	}

	/**
	 * Restarts the sync interval and the ready threshold of the current command.
	 */
	private void beginTurn() {
		if (command == 102 || level == 102) {
			if (direction == 1) {
				timeoutMs = GameState.getTable(7)[kind][17] * 1000;
			} else {
				timeoutMs = GameState.getTable(7)[kind][24] * 1000;
			}
		}
		if (command != -1 && command != 102) {
			elapsed = 0;
			int baseTime = statAt(command, 7);
			// difficulty shortens the waiting time
			int finalTime = baseTime - baseTime * GameState.getTable(20)[GameState.difficulty][12] / 100;
			duration = finalTime;
			duration2 = finalTime;
		}
	}

	/**
	 * Begin a timed action.
	 * Stores the start time and applies the difficulty-based reduction to the duration.
	 */
	private void beginAction() {
		if (command != -1 && command != 102) {
			startTime = GameState.accumulatedTimeMs;
			int baseTime = statAt(command, 7);
			int reduction = baseTime * GameState.getTable(20)[GameState.difficulty][12] / 100;
			int finalTime = baseTime - reduction;

			duration = finalTime;
			duration2 = finalTime;
		}
	}

	/**
	 * Tick timer for current action
	 */
	private void updateElapsed() {
		elapsed = (int) (GameState.accumulatedTimeMs - startTime);
	}

	/**
	 * Check if the timed action is done; counts consecutive ready checks up to 5.
	 * @return true if the duration has passed
	 */
	private boolean isReady() {
		// holdTicks counts consecutive ready checks, capped at 5. It drops to 0 on any check that is
		// not ready.
		if (elapsed >= duration2) {
			if (holdTicks < 5) holdTicks++;
			return true;
		} else {
			holdTicks = 0;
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
		int i = neighbor(cellAt(other.posX, other.posY), direction);

		// tiles with a map code override the navigation grid
		int code = cellValue(i);
		if (code != -1) {
			// The low byte is the type and bits 16 to 31 are the cell code. For type 1, 252 is
			// open to every kind, 254 to every kind but 6, and 253 blocks.
			int typeCode = code & 0xFF;
			int cellCode = (code >> 16) & 0xFFFF;
			if (typeCode == 1 && ((cellCode == 254 || cellCode == 252) && other.kind != 6 || cellCode == 252 && other.kind == 6)) return true;
			if (typeCode == 1 && cellCode == 253) return false;
		}

		int tileIndex = cellAt(other.posX, other.posY);
		boolean canWalk = true;
		// Kind 6 can only pass where a map code allows it. A position outside the grid is never
		// walkable.
		if (other.kind == 6) canWalk = false;
		if (tileIndex >= 0 && tileIndex < GameState.gridWidth * GameState.gridHeight) {
			if (isCellBlocked(neighbor(tileIndex, direction))) canWalk = false;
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
		int code = cellValue(tileId);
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
