/**
 * Actor keeps one unit's position, facing, animation and current order, and static fields shared
 * by every actor (selected, units, autoMode, cooldown and others). setAction starts an order: it
 * reads the order's category with getCellA(order, 1), or handles the special codes 102 and 103.
 * tickAction then advances that category each frame, counting actionTimer down by
 * BaseCanvas.frameTime and using the arrived and attacking flags and the holder Unit. setCommand
 * turns the actor, setting its per-step deltas and its walking or standing frame. attachActor
 * reacts to a tapped or finished actor based on its state, pending attack and order, and canAct
 * decides whether the actor may take a new command.
 */
public class Actor implements Updatable, Resources {
	private byte pathIndex = 0;
	/** Текущий выбраный актор */
	public static Actor selected = null;

	/**
	 * Only the outer two levels are allocated here, so each inner array must be filled before use.
	 * The shown code indexes units[0][0] by actor index, casts units[0][1] entries to Unit, and
	 * reads units[0][4] by kind2.
	 */
	public static Actor[][][] units = new Actor[2][6][];

	public static byte baseSpeed = 25;
	public static byte defaultLevel = 2;
	public byte kind2 = -1;
	public byte facing = 0;
	public static byte battleMode = 0;
	public static byte step = 1;
	public static int counter = 0;
	public static byte flag = 0;
	public static byte[] carried = new byte[10];
	byte state;
	public static byte[] primaryData;
	public static byte[] secondaryData;
	public static byte[] extraData;
	/**
	 * toggleAutoMode cycles this between 100 (off), 1 (on) and 0 (which turns it back to 100 and
	 * off).
	 */
	private static int autoSpeed = 100;
	public static boolean autoMode = false;
	private static boolean suspended;
	int stateValue = 0;
	static byte selectMode = 0;
	public static byte phase = 0;
	private static int combinedMask = Actor.primaryMask | Actor.secondaryMask;
	private int waitLimit = 120000;
	private int shortWaitLimit = 60500;
	public static byte cooldown = 0;
	boolean attacking;
	/**
	 * Cleared when a linked order (categories 1, 2, 3 and 103) starts. Set once the approach
	 * countdown runs out in tickAction, after which the actor is snapped next to its holder.
	 */
	private boolean arrived;
	/**
	 * For a linked order, the leader stores its partner's index into units[0][0] here, taken from
	 * column 4 of the order. The partner gets 101 instead, and tickAction uses that value to pick
	 * the partner-side offsets.
	 */
	byte dirX;
	byte order;
	/**
	 * A countdown reduced by BaseCanvas.frameTime on each tick. Linked orders set it to 1000.
	 * Category 4 reloads it from column 8 each time it expires.
	 */
	long actionTimer;
	/**
	 * The Unit that the current order works on, taken from units[0][1]. In a linked pair, the
	 * leader and the partner share the same holder.
	 */
	Unit holder;
	private static int[] scratch = new int[1];
	private static int lastIndex;
	private static int frameCounter = 0;
	static byte defaultPriority = 3;
	static byte lastAction = -1;
	int actionType = -1;
	int animFrame = -1;
	/**
	 * Only fixSprite reads this; a value of 1 lets that method update the unit.
	 */
	private int commandType = -1;
	byte kind;
	int posX;
	int posY;
	Sprite2 animation;
	Sprite2 altFrameSet;
	boolean attacking2 = false;
	private Sprite2 cameraBase;
	private Sprite2 cameraOverlay;
	long cooldown2 = 0L;
	int delayTicks = 0;
	/**
	 * Set to 102 by setAction(102) without changing order. canAct then treats the actor as free to
	 * act.
	 */
	byte cooldown3 = 0;
	long startTime;
	int stepCount;
	/**
	 * tickAction compares this with 5 when choosing counter, and with 2 before clearing the
	 * selection.
	 */
	private byte idleCount = 0;
	private static byte aiMode = 0;
	int[] bounds = new int[4];
	/**
	 * A value of 0 means stopped. Values 1 to 4 are moving directions and 5 to 8 are standing or
	 * attack poses, as laid out in setCommand.
	 */
	int direction;
	private int moveDx;
	private int moveDy;
	private static int globalTick;
	byte layer;
	byte aiFlag = 0;

	// смена направления: шаг движения и кадр анимации
	final void setCommand(int newDirection) {
        // Returning early keeps a repeated call from restarting the frame or re-snapping the
        // position.
        if (this.direction == newDirection) {
            return;
        }
        // Only kinds 13 and 11 move: kind 13 moves 2 on x and 1 on y per step, and kind 11 moves 4
        // and 2. Any other kind gets zero deltas. The 2:1 ratio follows the 48 by 24 cell offsets
        // used in tickAction.
        int step = 0;
        int step2 = 0;
        if (this.kind == 13) {
            step = 2;
            step2 = 1;
        } else if (this.kind == 11) {
            step = 4;
            step2 = 2;
        }
        // The alternate frames 9 to 12 and the position snap at the end apply only while the
        // animation uses frame set cellGrid[3][63].
        boolean isEntering = animation.frameSet == GameScreen.cellGrid[3][63];
        boolean flagActive = false;
        // The special order codes are excluded before the category lookup. The alternate walking
        // frames are chosen only when the current order is category 4.
        if (isEntering && order != -1 && order != 100 && order != 101 && order != 103) {
            if (getCellA(order, 1) == 4) flagActive = true;
        }
        this.direction = newDirection;
        // The mapping runs 1 to (+dx, -dy) with frame 3 or 12, 2 to (-dx, -dy) with frame 2 or 11,
        // 3 to (+dx, +dy) with frame 0 or 9, and 4 to (-dx, +dy) with frame 1 or 10. Cases 5 to 8
        // stop movement, set attacking and show frames 4 to 7. For example, kind 11 turned to 3
        // moves 4 right and 2 down per step. Any other value changes only direction.
        switch (newDirection) {
            case 1:
                moveDx = step;
                moveDy = -step2;
                attacking = false;
                if (flagActive) {
                    animation.setFrame(12, -1);
                } else {
                    animation.setFrame(3, -1);
                }
                break;
            case 2:
                moveDx = -step;
                moveDy = -step2;
                attacking = false;
                if (flagActive) {
                    animation.setFrame(11, -1);
                } else {
                    animation.setFrame(2, -1);
                }
                break;
            case 3:
                moveDx = step;
                moveDy = step2;
                attacking = false;
                if (flagActive) {
                    animation.setFrame(9, -1);
                } else {
                    animation.setFrame(0, -1);
                }
                break;
            case 4:
                moveDx = -step;
                moveDy = step2;
                attacking = false;
                if (flagActive) {
                    animation.setFrame(10, -1);
                } else {
                    animation.setFrame(1, -1);
                }
                break;
            case 5:
                moveDx = 0;
                moveDy = 0;
                attacking = true;
                animation.setFrame(4, -1);
                break;
            case 6:
                moveDx = 0;
                moveDy = 0;
                attacking = true;
                animation.setFrame(5, -1);
                break;
            case 7:
                moveDx = 0;
                moveDy = 0;
                attacking = true;
                animation.setFrame(6, -1);
                break;
            case 8:
                moveDx = 0;
                moveDy = 0;
                attacking = true;
                animation.setFrame(7, -1);
                break;
        }
        // The position is recomputed from hashCell and cellY of the current coordinates and
        // applied with moveTo, so the actor is realigned whenever it turns.
        if (isEntering) {
            int x = hashCell(posX, posY);
            int y = cellY(posX, posY);
            moveTo(x, y);
        }
    }

	static void attachActor(final Actor ll) {
		int cmd;
		// The whole method does nothing while any of row states 136, 137 or 138 equals 1.
		if (GameScreen.getRowState(136) == 1 || GameScreen.getRowState(138) == 1 || GameScreen.getRowState(137) == 1) {
            return;
        }
        // The body is skipped only when all three hold: the state flag is clear, the actor has a
        // kind2, and scriptStep is 56. Actors with kind2 -1 go to the final else branch.
        if ((GameScreen.isStateFlagSet() || ll.kind2 == -1) || GameScreen.scriptStep != 56) {
            if (ll.kind2 != -1) {
				Actor.selected = ll;
				// A tap in state 2 or 6 finishes a pending action, moving state 2 to 3 and state 6
				// to 7. With the state flag set, this happens only while the actor faces 5;
				// otherwise nothing happens.
				if (ll.state == 2 || ll.state == 6) {
                    ll.attacking2 = false;
                    if (GameScreen.isStateFlagSet()) {
                        if (ll.direction == 5) {
 							ll.altFrameSet.setFrame(-1, -1);
                            if (ll.state == 2) {
                                ll.state = 3;
                                if (ll.kind2 == GameScreen.unitCursor) {
                                    GameScreen.updateSelection(false, ll, (byte) 0);
                                }
                                GameScreen.stopPlayback(29);
                                GameScreen.setRange(cellSizeFor(ll.kind2), 10);
                            } else {
                                ll.state = 7;
                            }
                            // Frame 8 is started, and the lengths of its frames are summed into
                            // cmd. If the total is under 30, setFrame is called again with 30 /
                            // total, raised by one when the quotient is 2 or less. For example, a
                            // total of 12 gives 2, which becomes 3, and a total of 20 gives 1,
                            // which becomes 2.
                            ll.animFrame = 8;
                            cmd = 0;
                            ll.animation.setFrame(ll.animFrame, 2);
                            int i2 = ll.animation.frameCount();
                            for (int i1 = 0; i1 < i2; i1++) {
                                cmd += ll.animation.frameSet.getFrameLength(ll.animFrame, i1);
                            }
                            if (cmd < 30) {
                                int i3 = 30 / cmd;
                                if (i3 <= 2) {
                                    i3++;
                                }
                                ll.animation.setFrame(ll.animFrame, i3);
                            }
                            return;
                        }
                    } else {
                        ll.altFrameSet.setFrame(-1, -1);
                        if (ll.state == 2) {
                            ll.state = 3;
                            GameScreen.stopPlayback(29);
                            GameScreen.setRange(cellSizeFor(ll.kind2), 10);
                        } else {
                            ll.state = 7;
                            GameScreen.stopPlayback(1);
                        }
                        // The same frame-8 stretching applies here, but only a quotient of 1 is
                        // raised. A total of 12 gives 2, which is kept, and a total of 20 gives 1,
                        // which becomes 2.
                        ll.animFrame = 8;
                        cmd = 0;
                        ll.animation.setFrame(ll.animFrame, 1);
                        int i2 = ll.animation.frameCount();
                        for (int i1 = 0; i1 < i2; i1++) {
                            cmd += ll.animation.frameSet.getFrameLength(ll.animFrame, i1);
                        }
                        if (cmd < 30) {
                            int i3 = 30 / cmd;
                            if (i3 <= 1) {
                                i3++;
                            }
                            ll.animation.setFrame(ll.animFrame, i3);
                        }
                        GameScreen.applyTriggers(3, 1, -1, -1);
						return;
                    }
                } else {
                    // With the state flag set and the actor facing 5, state 4 resets the actor:
                    // state 0, no order, and facing 4. It turns to 2 instead if slot 0 is free.
                    // Without the flag, the actor only resets and shows frame 5.
                    if (ll.state == 4) {
                        if (GameScreen.isStateFlagSet()) {
                            if (ll.direction == 5) {
                                ll.state = 0;
                                ll.order = -1;
                                ll.animation.setFrame(-1, -1);
                                ll.setCommand(4);
                                ll.direction = 4;
                                if (ll.isSlotFree(0)) {
                                    ll.setCommand(2);
                                    ll.direction = 2;
                                }
                                GameScreen.applyTriggers(24, ll.kind2, -1, -1);
                                return;
                            }
                            return;
                        }
                        ll.state = 0;
                        ll.order = -1;
                        ll.animation.setFrame(5, -1);
                        return;
                    }
                    // A pending attack is settled here. Unless the overlay shows animation 20 or
                    // 21, a target is only chosen when no order exists. Otherwise, the order's
                    // columns 10 and 18 are raised by difficulty percentages from table 20. For
                    // example, a value of 50 with a 20 percent bonus gives 50 + 10 = 60; integer
                    // division drops fractions.
                    if (ll.attacking2) {
                        if (ll.altFrameSet.animId != 20 && ll.altFrameSet.animId != 21){
                            if (ll.order < 0) {
								GameScreen.selectTarget(false, ll);
							}
                        } else {
							cmd = getCellA(ll.order, 10);

                            int i1 = getCellA(ll.order, 18);
                            int i3 = GameScreen.getDataTable(20)[GameScreen.difficultyIndex][9];
                            int i2 = GameScreen.getDataTable(20)[GameScreen.difficultyIndex][10];
                            int bonus = cmd * i3 / 100;
                            i3 = i1 * i2 / 100;
                            cmd += bonus;
                            i1 += i3;
                            GameScreen.stopPlayback(24);
                            Unit.spawnTypedEffect(ll, 0, cmd);
                            Unit.spawnDamage(ll, i1);
                            ll.processOrder();
                            GameScreen.markTick(2);
                        }
                        // The pending-attack marker and its overlay are cleared on every path
                        // through this block, so the same attack cannot be settled twice.
                        ll.attacking2 = false;
                        ll.altFrameSet.setFrame(-1, -1);
						if (ll.kind2 == GameScreen.unitCursor) {
                            GameScreen.updateSelection(false, ll, (byte) 0);
                        }
                        return;
                    }
                    // This branch is reached when there is no order, a special code, a category
                    // other than 1 to 3, or an actor that has already arrived.
                    if (ll.order == -1 || ll.order == 103 || ll.order == 100 || ll.order == 102 || getCellA(ll.order, 1) != 1 && getCellA(ll.order, 1) != 2 && getCellA(ll.order, 1) != 3 || ll.arrived) {
                        // A partner actor (dirX 101) or order 103 stops here. Only order 100 opens
                        // dialog 27.
                        if (ll.dirX == 101 || ll.order == 103) {
                            if (ll.order == 100) {
                                GameScreen.startDialog(27, true);
                                return;
                            }
                            return;
                        }
                        // When canAct allows it and the actor is facing somewhere, the actor
                        // becomes GameScreen.dialog. Then dialog 27 or 34 may open when the state
                        // flag is set.
                        if (canAct(ll)) {
                            if (ll.direction != 0) {
                                if (GameScreen.selectedUnit != null && GameScreen.selectedUnit.kind2 == ll.kind2) {
                                    GameScreen.setPanelState(6, 6);
                                }
                                GameScreen.dialog = ll;
                                if (ll.order != -1) {
                                    if (ll.animFrame == 8 && ll.order == 100) {
                                        return;
                                    }
                                    if (GameScreen.isStateFlagSet()) {
                                        GameScreen.startDialog(27, true);
                                        return;
                                    }
                                } else if (GameScreen.isStateFlagSet() && ll.animation.animId != 8) {
                                    GameScreen.startDialog(34, true);
                                    return;
                                }
                            }
                        }
                    }
                }
            } else if (ll.actionType != 30 && ll.attacking2) {
				// For aiFlag 1, dialog 26 opens instead of dealing damage.
				if (ll.aiFlag == 1) {
                    if (!GameScreen.isStateFlagSet() && GameScreen.scriptStep == 65) {
						ll.animation.setFrame(4, -1);
                        GameScreen.applyTriggers(3, 1, -1, -1);
                    }
                    GameScreen.startDialog(26, true);
                    return;
                }
                GameScreen.stopPlayback(24);
                // Damage is threshold / 200, and the effect gets five times that. A threshold of
                // 10000 gives 50 damage and an effect value of 250.
                cmd = GameScreen.threshold / 200;
                Unit.spawnDamage(ll, cmd);
                Unit.spawnTypedEffect(ll, 0, cmd * 5);
                ll.altFrameSet.setFrame(-1, -1);
                ll.attacking2 = false;
                // aiMode switches to 2 unless the actor is in state 1.
                if (ll.state != 1) {
                    aiMode = 2;
                }
                ll.startTime = GameScreen.activeTime;
                if (!GameScreen.isStateFlagSet() && GameScreen.scriptStep == 56) {
					ll.animation.setFrame(4, -1);
                    GameScreen.applyTriggers(3, 1, -1, -1);
                    GameScreen.rollRandomLevel();
                }
                GameScreen.applyTriggers(21, 255, -1, -1);
                // The shared cooldown drops by one per settled attack and never goes below zero.
                if (cooldown > 0) {
					cooldown--;
				}
            }
        }
    }

	// можно ли сейчас отдать актору команду
	static boolean canAct(final Actor ll) {
		// Order 100 or a 102 cooldown blocks commands while animation 8 is playing.
		if (ll.order == 100 || ll.cooldown3 == 102) {
			if (ll.animation.animId == 8) {
				return false;
			}
		}
		// kind2 7 can never act, whatever its order.
		if (ll.kind2 == 7) {
			return false;
		}
		// Order 100 allows commands in every state except 3.
		if (ll.order == 100) {
			if (ll.state == 3) {
				return false;
			}
			return true;
		}
		// Order 102 or a 102 cooldown always allows a command. Otherwise, categories 1 and 3 block
		// it, and category 2 allows it only once the actor has arrived and is attacking. No order
		// or any other category allows it.
		if (ll.order != 102 && ll.cooldown3 != 102) {
			if (ll.order != -1) {
				if (getCellA(ll.order, 1) == 1) {
					return false;
				}
				if (getCellA(ll.order, 1) == 3) {
					return false;
				}
				if (getCellA(ll.order, 1) == 2) {
					if (!ll.arrived || !ll.attacking) {
						return false;
					}
					return true;
				}
			}
			return true;
		}
		return true;
	}

	static void toggleAutoMode() {
		// When the state flag is clear, auto mode is forced on with speed 1. The checks below then
		// leave 1 unchanged, because 1 is neither 100 nor 0.
		if (!GameScreen.isStateFlagSet()) {
			autoSpeed = 1;
			autoMode = true;
		}
		if (autoSpeed == 100) {
			autoSpeed = 1;
			autoMode = true;
		} else {
			if (autoSpeed == 0) {
				autoSpeed = 100;
				autoMode = false;
			}
		}
	}

	/**
	 * The unit is updated only when its focusIndex bit is set in GameScreen.activeBits, its
	 * nextTab is not 3, and its commandType is 1. A null argument does nothing.
	 */
	static public void fixSprite(Unit ll) {
		if (ll != null) {
			if ((1L << ll.focusIndex & GameScreen.activeBits) > 0L) {
				if (ll.nextTab != 3) {
					if (((Actor)ll).commandType == 1) {
						ll.updateUnit();
					}
				}
			}
		}
	}

	final void setAction(int action) {
		int cmd;
		// Code 102 leaves order untouched and records itself in cooldown3 instead, so the current
		// order keeps running alongside the delay.
		if (action == 102) {
			GameScreen.updateSelection(false, this, (byte) 0);
			cmd = 102;
			cooldown3 = 102;
		} else {
			order = (byte) action;
			if (order == 103) {
				GameScreen.updateSelection(false, this, (byte) 0);
				cmd = 103;
			} else {
				// order is a byte, so the action value is narrowed before the category lookup.
				cmd = getCellA(order, 1);
			}
		}
		int i1;
        switch (cmd) {
            case 0:
            case 4:
            	// Category 4 may show a camera sprite: its frame comes from column 5 and is
            	// skipped when negative. The holder is cleared and the toggle period is taken from
            	// column 8. Both categories 0 and 4 then start moving with the action frame from
            	// column 3.
            	if (cmd == 4) {
            		int frame = getCellA(order, 5);
            		if (frame >= 0) {
                		cameraBase.setCell(GameScreen.cellGrid[3][actionType]);
                        placeCameraSprite(cameraBase, posX, posY);
                        autoMode = true;
                        cameraBase.setFrame(frame, -1);
            		}
                    if (holder != null) {
                        holder = null;
                    }
                    actionTimer = getCellA(order, 8);
                }
                attacking = true;
                startMove();
                animFrame = getCellA(order, 3);
                animation.setFrame(animFrame, -1);
                if (kind2 == 0) {
                    if (action == 6) {
                        GameScreen.stopPlayback(cellSizeFor(kind2));
                    }
                }
                break;
            // Category 1 binds the holder Unit from column 6 and links it back to this actor's
            // kind2. It also increments pendingCount and starts a countdown of 1000 before
            // arrival.
            case 1:
                arrived = false;
                attacking = false;
                actionTimer = 1000;
                i1 = getCellA(order, 6);
                holder = (Unit) units[0][1][i1];
                bindUnit(holder);
                holder.linkedId = kind2;
                holder.pendingCount++;
                break;
            // Category 2 pairs this actor with the partner in column 4. The partner is marked 101
            // and given the same order and countdown, and both share one holder. The holder is not
            // linked or counted here, unlike in category 3.
            case 2: {
                arrived = false;
                attacking = false;
                actionTimer = 1000;
                dirX = (byte) getCellA(order, 4);
                Actor ll;
                (ll = units[0][0][dirX]).arrived = false;
                ll.dirX = 101;
                ll.order = order;
                ll.actionTimer = actionTimer;
                GameScreen.updateSelection(false, ll, (byte) 0);
                i1 = getCellA(order, 6);
                holder = (Unit) units[0][1][i1];
                bindUnit(holder);
                ll.holder = holder;
                break;
            }
            case 3: {
                arrived = false;
                attacking = false;
                actionTimer = 1000;
                dirX = (byte) getCellA(order, 4);
                Actor ll;
                (ll = units[0][0][dirX]).arrived = false;
                ll.dirX = 101;
                ll.order = order;
                ll.actionTimer = actionTimer;
                GameScreen.updateSelection(false, ll, (byte) 0);
                i1 = getCellA(order, 6);
                holder = (Unit) units[0][1][i1];
                bindUnit(holder);
                ll.holder = holder;
                holder.linkedId = kind2;
                holder.pendingCount++;
                break;
            }
            // The inner test lets this delay start only for a real 102 order or cooldown. The
            // delay is column 17 of table 7 when facing is 1 and column 24 otherwise, scaled by
            // 1000. For example, a table value of 3 gives 3000.
            case 102:
            	if (order == 102 || cooldown3 == 102) {
                    cooldown2 = GameScreen.activeTime;
                    if (facing == 1) {
                        delayTicks = GameScreen.getDataTable(7)[kind2][17] * 1000;
                    } else {
                        delayTicks = GameScreen.getDataTable(7)[kind2][24] * 1000;
                    }
            	}
                break;
            // Order 103 always uses units[0][1][8] as its holder.
            case 103:
                arrived = false;
                actionTimer = 1000;
                holder = (Unit) units[0][1][8];
                holder.linkedId = kind2;
                break;
            default:
        }
        // In round mode 1, an order that matches a pending choice ends the round at once.
        if (GameScreen.roundMode == 1 && GameScreen.isPendingChoice(order, (byte) 0)) {
            GameScreen.endRound(true);
        }
        GameScreen.markTick(3);
    }

	// покадровая обработка текущего приказа актора
    private void tickAction() {
		// No order, or order 100, needs no per-frame work.
		if (order == -1) {
            return;
        } else if (order == 100) {
            return;
        }
        int cmd;
        if (order == 103) {
            cmd = 103;
        } else {
            cmd = getCellA(order, 1);
        }
        switch (cmd) {
            // Category 4 counts its timer down and keeps the camera sprite on the actor. On
            // expiry, it toggles between the walking frame for the current direction and the
            // order's action frame, then reloads the timer from column 8. For example, a period of
            // 500 with a frame time of 50 toggles every 10 ticks. It then moves and falls through
            // to the case 0 handling.
            case 4:
            	actionTimer = actionTimer - BaseCanvas.frameTime;
                placeCameraSprite(cameraBase, posX, posY);
                boolean flagActive = animation.frameSet == GameScreen.cellGrid[3][63];
                if (actionTimer <= 0) {
                    if (attacking) {
                        attacking = false;
                        switch (direction) {
                            case 1:
                                if (flagActive) {
                                    animFrame = 12;
                                } else {
                                    animFrame = 3;
                                }
                                break;
                            case 2:
                                if (flagActive) {
                                    animFrame = 11;
                                } else {
                                    animFrame = 2;
                                }
                                break;
                            case 3:
                                if (flagActive) {
                                    animFrame = 9;
                                } else {
                                    animFrame = 0;
                                }
                                break;
                            case 4:
                                if (flagActive) {
                                    animFrame = 10;
                                } else {
                                    animFrame = 1;
                                }
                                break;
                        }
                        animation.setFrame(animFrame, -1);
                    } else {
                        attacking = true;
                        animFrame = getCellA(order, 3);
                        animation.setFrame(animFrame, -1);
                    }
                    actionTimer = getCellA(order, 8);
                }
                updateMovement();
                // дальше как в случае 0
            case 0:
                // On arrival, attacking2 is set once, so the overlay, sound and selection fire a
                // single time per order.
                updateElapsed();
				if (isArrived() && !attacking2) {
                    attacking2 = true;
                    GameScreen.stopPlayback(27);
                    altFrameSet.setFrame(21, -1);
                    if (selectMode == 0) {
                        GameScreen.updateSelection(true, this, (byte) 1);
                    }
                    if (!GameScreen.isStateFlagSet() && GameScreen.scriptStep == 24) {
						// At scriptStep 24, the camera targets the midpoint of bounds. The shift
						// binds looser than the subtraction, so the width is halved: bounds 100,
						// 40, 200, 80 give a target of 150, 60.
						GameScreen.cameraTargetX = bounds[0] + (bounds[2] - bounds[0] >> 1);
                        GameScreen.cameraTargetY = bounds[1] + (bounds[3] - bounds[1] >> 1);
                        GameScreen.enableCamera();
                        GameScreen.blockCount = 0;
                        return;
                    }
                }
                break;
            case 1:
            case 3:
                // During the approach, the first tick stops movement and plays effect 36. Later
                // ticks count down the timer.
                if (!arrived) {
                    if (direction != 0) {
                        direction = 0;
                        spawn(posX + 24, posY - 12, 36, 0);
                        GameScreen.stopPlayback(36);
                    } else {
                        if (actionTimer <= 0) {
                            arrived = true;
                            int offsetX = 0, offsetY = 0;
                            // The partner is placed 12 above the holder's origin. The leader goes
                            // to the holder's middle: with size 3, size >> 1 is 1, giving an
                            // offset of 48 on x and 24 + 12 = 36 on y.
                            if (dirX == 101) {
                                offsetX = holder.posX;
                                offsetY = holder.posY - 12;
                            } else {
                                offsetX = holder.posX + (holder.size >> 1) * 48;
                                offsetY = holder.posY + (holder.size >> 1) * 24 + 12;
                            }
                            moveTo(offsetX, offsetY);
                            animation.drawX = offsetX;
                            animation.drawY = offsetY;
                            cameraOverlay.drawX = offsetX;
                            cameraOverlay.drawY = offsetY;
                            spawn(posX + 24, posY - 12, 36, 0);
                            GameScreen.stopPlayback(36);
                            setCommand(2);
                            // The path leads one cell past the cell below the holder, that is, its
                            // cell index plus cameraY plus one.
                            int t = cellIndex(holder.posX, holder.posY) + GameScreen.cameraY;
                            t++;
                            buildPath(gridToPixel(t), pixelToGrid(t));
                        } else {
                            actionTimer = actionTimer - BaseCanvas.frameTime;
                        }
                    }
                } else if (attacking) {
                    if (direction != 0) {
                        // In category 3, the leader waits until its partner is also attacking,
                        // then registers both in the shared holder's children. Because the holder
                        // is shared, the leader takes one slot and the partner the next.
                        if (cmd == 3) {
                        	Actor ll;
                            if (dirX != 101 && (ll = units[0][0][dirX]).attacking) {
                                direction = 0;
                                holder.childCount++;
                                holder.setChildren(false);
                                holder.children[holder.childCount - 1] = this;
                                startMove();
                                ll.direction = 0;
                                ll.holder.childCount++;
                                ll.holder.setChildren(false);
                                ll.holder.children[holder.childCount - 1] = ll;
                                ll.startMove();
                            }
                        } else {
                            direction = 0;
                            holder.childCount++;
                            holder.setChildren(false);
                            holder.children[holder.childCount - 1] = this;
                            startMove();
                        }
                    } else {
                        updateElapsed();
                        if (isArrived() && !attacking2) {
                            Actor ll = this;
                            // The scan runs from the end, so counter ends at the lowest child
                            // index whose idleCount is 5. If no child has that value, counter is
                            // left unchanged.
                            for (int i = ll.holder.children.length - 1; i >= 0; i--) {
                                if (ll.holder.children[i].idleCount == 5) {
                                	counter = i;
                                }
                            }
                            if (idleCount == 2) {
                                GameScreen.stopPlayback(27);
                                GameScreen.clearSelection();
                            }
                            if (holder != null) {
                                if (holder.altFrameSet != null) {
                                    if (holder.altFrameSet.animId != 21) {
                                        holder.refreshTimer();
                                    }
                                }
                                holder.updateRow(21);
                            }
                        }
                    }
                }
                // A sprite in units[0][4] for this kind2 is moved along with the actor, and the
                // tick ends there.
                if (units[0][4][kind2] != null) {
                    units[0][4][kind2].posX = this.posX;
                    placeCameraSprite(units[0][4][kind2].animation, this.posX, this.posY);
                    return;
                }
                break;
            case 2:
                if (!arrived) {
                    if (direction != 0) {
                        direction = 0;
                        spawn(posX + 24, posY - 12, 36, 0);
                        GameScreen.stopPlayback(36);
                        return;
                    }
                    if (actionTimer <= 0) {
                        arrived = true;
                        int offsetX;
                        int offsetY;
                        // Category 2 uses different offsets from category 1. The leader stands 24
                        // left of the holder, and the partner goes to the holder's centre shifted
                        // 24 left. Both face 4, and the path targets two cells below the holder,
                        // plus cameraY - 1 more for the leader.
                        if (dirX != 101) {
                            offsetX = holder.posX - 24;
                            offsetY = holder.posY;
                        } else {
                            offsetX = holder.posX + (holder.size * 48) / 2 - 24;
                            offsetY = holder.posY + (holder.size * 24) / 2;
                        }
                        moveTo(offsetX, offsetY);
                        animation.drawX = offsetX;
                        animation.drawY = offsetY;
                        cameraOverlay.drawX = offsetX;
                        cameraOverlay.drawY = offsetY;
                        spawn(posX + 24, posY - 12, 36, 0);
                        GameScreen.stopPlayback(36);
                        setCommand(4);
                        int row = cellIndex(holder.posX, holder.posY) + GameScreen.cameraY;
                        row += 2;
                        if (dirX != 101) {
                            row += GameScreen.cameraY - 1;
                        }
                        buildPath(gridToPixel(row), pixelToGrid(row));
                        return;
                    }
                    actionTimer -= BaseCanvas.frameTime;
                    return;
                }
                // After arrival, while this leader and its partner are both animating, they are
                // given the order's frames from columns 3 and 5 and start moving. Once the leader
                // stops animating and is attacking, the attack is marked the same way as in case
                // 0.
                if (dirX != 101) {
                    if (isAnimating()) {
                        Actor target = units[0][0][dirX];
                        if (target.isAnimating()) {
                            animFrame = getCellA(order, 3);
                            animation.setFrame(animFrame, -1);
                            target.animFrame = getCellA(order, 5);
                            target.animation.setFrame(target.animFrame, -1);
                            startMove();
                        }
                        return;
                    }
                    if (attacking) {
                        updateElapsed();
                        if (isArrived() && !attacking2) {
                            attacking2 = true;
                            GameScreen.stopPlayback(27);
                            altFrameSet.setFrame(21, -1);
                            GameScreen.updateSelection(true, this, (byte) 1);
                        }
                    }
                }
                break;
            case 102:
                return;
            case 103:
                if (!arrived) {
                    if (direction != 0) {
                        direction = 0;
                        spawn(posX + 24, posY - 12, 36, 0);
                        GameScreen.stopPlayback(36);
                        return;
                    }
                    if (actionTimer <= 0) {
                        arrived = true;
                        // The attacker and defender indices come from columns 5 and 6 of table 6's
                        // row nextSubState. The start cell is derived from units[0][1][6]: the
                        // attacker is shifted one row (cameraY) and its end cell one step further,
                        // and the defender is shifted two rows and its end cell two steps. x gets
                        // +24, then the actor faces 1, walks the path and gets a timer of 2000.
                        int atkIndex = GameScreen.getDataTable(6)[GameScreen.nextSubState][5];
                        int defIndex = GameScreen.getDataTable(6)[GameScreen.nextSubState][6];
                        Actor atk = units[0][0][atkIndex];
                        Actor def = units[0][0][defIndex];
                        Unit ls = (Unit) units[0][1][6];
                        int startCell = cellIndex(ls.posX, ls.posY) + ls.size - (GameScreen.cameraY << 1);
                        int endCell = (GameScreen.cameraY >> 1) - 1 + (GameScreen.cameraY << 1);
                        if (this == atk) {
                            startCell += GameScreen.cameraY;
                            endCell++;
                        } else if (this == def) {
                            startCell += GameScreen.cameraY << 1;
                            endCell += 2;
                        }
                        int offsetX = gridToPixel(startCell) + 24;
                        int offsetY = pixelToGrid(startCell);
                        int targetX = gridToPixel(endCell) + 24;
                        int targetY = pixelToGrid(endCell);
                        moveTo(offsetX, offsetY);
                        spawn(posX + 24, posY - 12, 36, 0);
                        GameScreen.stopPlayback(36);
                        setCommand(1);
                        buildPath(targetX, targetY);
                        actionTimer = 2000;
                        return;
                    }
                    actionTimer -= BaseCanvas.frameTime;
                    return;
                }
                if (attacking) {
                    if (actionTimer <= 0) {
                        // When the timer runs out while still moving, the effect plays and the
                        // calling thread sleeps for 100 before sprites are flushed. The actor then
                        // stops, joins the holder's children and changes the holder to kind 7.
                        if (direction != 0) {
                            spawn(posX + 24, posY - 12, 36, 0);
                            try {
                                Thread.sleep(100);
                            } catch (Exception ex) {
                            }
                            Sprite2.flushAll();
                            GameScreen.setRange(36, 1);
                            direction = 0;
                            holder.childCount++;
                            holder.setChildren(false);
                            holder.children[holder.childCount - 1] = this;
                            holder.applyKind((byte) 7);
                            return;
                        }
                        break;
                    }
                    actionTimer -= BaseCanvas.frameTime;
                    return;
                }
                break;
            default:
                break;
        }
    }
}
