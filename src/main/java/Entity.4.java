/**
 * Base for map objects and units. The static arrays form one registry shared by every instance.
 * all is a flat list indexed by globalIndex. grid[0][g] holds group g, and the entity's slot in it
 * is kept in screenY. registerEntity reads the group from sleepTicks.
 */
public class Entity implements Renderable, Updatable {
	private byte[] frameData;
    private byte flagState = (byte)0;
    public static Entity[] all;
    public static Entity[] units;
    private static int entityCount = 0;
    /**
     * Only row 0 is used by the methods here; its six groups are sized from Updatable.groupSizes
     * in allocateSlots.
     */
    public static Entity[][][] grid = 
                    new Entity[5][6][];
    /**
     * Holds the slot last filled in each group and is decremented on removal.
     */
    private static int[][] slotUsage = new int[5][6];
    public static byte gridWidth = (byte)25;
    public static byte cellHeight = (byte)2;
    public static byte[] tileData = new byte[gridWidth*gridSize];
    public static short[] cellShorts = new short[cellHeight*gridSize];
    /**
     * When 0, spawnEffect reads kind and direction from tileData instead of choosing a mode.
     */
    public static byte loadMode = (byte)1;
    public byte kind = (byte)-1;
    public byte direction = (byte)0;
    private byte cursorState = (byte)0;
    public static byte cancelCode = (byte)-1;
    public static byte defaultCode = (byte)1;
    public static byte defaultSub = (byte)0;
    byte flagType;
    private static byte pendingSpawn = (byte)0;
    public static byte[] buffer;
    private static int pauseLevel = 100;
    public static boolean paused = false;
    private static boolean flagActive = true;
    private static boolean busy;
    public static Unit selected;
    public static Unit hovered;
    public static int counter = 0;
    public static boolean dirty = false;
    int duration = 0;
    public static byte mode = (byte)0;
    public static Unit focus;
    boolean moving;
    private boolean attacking;
    byte hitAnim;
    byte command;
    long lastTime;
    Unit linkedUnit;
    private static int minPosX;
    int currentRoute = -1;
    int spriteIndex = -1;
    int actionCode2 = -1;
    byte colorIndex;
    int cycle2 = -1;
    private int sleepTicks = -1;
    private int globalIndex;
    int screenY;
    byte type;
    int posX;
    int posY;
    int depth;
    Sprite anim;
    Sprite secondaryAnim;
    boolean alerted = false;
    private Sprite cargo;
    private Sprite moveAnim;
    Animation frameSet;
    long lastTick = 0L;
    int timeoutMs = 0;
    long startTime;
    int elapsed;
    int duration2;
    byte actionCode3;
    byte nextAction2;
    boolean done;
    private static byte finished = (byte)0;
    public static boolean cameraFollowing = false;
    public static int cameraX = 0;
    public static int cameraY = 0;
    int action;
    private static int defaultX;
    private static int defaultY;
    byte group;

	/**
	 * Repeat calls keep the existing group arrays and null them, so their sizes stay as first
	 * allocated. units is allocated once and never cleared here; all is cleared on repeat calls.
	 */
	static void allocateSlots() {
    	if (grid[0][0] == null) {
    		grid[0][0] = new Entity[Updatable.groupSizes[0]];
    	} else {
    		clearArray(grid[0][0]);
    	}
    	if (grid[0][1] == null) {
    		grid[0][1] = new Entity[Updatable.groupSizes[1]];
    	} else {
    		clearArray(grid[0][1]);
    	}
    	if (grid[0][2] == null) {
    		grid[0][2] = new Entity[Updatable.groupSizes[2]];
    	} else {
    		clearArray(grid[0][2]);
    	}
    	if (grid[0][3] == null) {
    		grid[0][3] = new Entity[Updatable.groupSizes[3]];
    	} else {
    		clearArray(grid[0][3]);
    	}
    	if (grid[0][4] == null) {
    		grid[0][4] = new Entity[Updatable.groupSizes[4]];
    	} else {
    		clearArray(grid[0][4]);
    	}
    	if (grid[0][5] == null) {
    		grid[0][5] = new Entity[Updatable.groupSizes[5]];
    	} else {
    		clearArray(grid[0][5]);
    	}
    	if (units == null) {
    		units = new Entity[Updatable.groupSizes[0]+Updatable.groupSizes[1]+Updatable.groupSizes[2]
    		                   +Updatable.groupSizes[3]+Updatable.groupSizes[4]+Updatable.groupSizes[5]];
    	}
        if (all == null) {
        	all = new Entity[Updatable.groupSizes[0]+Updatable.groupSizes[1]+Updatable.groupSizes[2]
        	                 +Updatable.groupSizes[3]+Updatable.groupSizes[4]+Updatable.groupSizes[5]];
        } else {
        	clearAllEntities();
        }
    }

	static void clearAllEntities() {
		for (int i=0; i < all.length; i++) {
			all[i] = null;
		}
	}

	static void clearArray(Entity[] entity) {
    	for (int a=0; a < entity.length; a++) {
    		entity[a] = null;
    	}
    }

    /**
     * Types not listed return -1. lookupTable indexes itemSlots with this result, so it only works
     * for types 0 to 8, 14 and 16.
     */
    static int typeToGroup(byte type) {
        int group = -1;
        switch (type) {
        case 0:
            group = 1;
            break;
        case 1:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 14:
        case 16:
            group = 3;
            break;
        case 2:
            group = 2;
            break;
        case 8:
            group = 4;
        }
        return group;
    }

    /**
     * Precondition: type must map to a group, and index must be a valid row for it.
     */
    private static int[] lookupTable(byte type, byte index) {
        return ((int[][])GameScene.itemSlots[typeToGroup(type)])[index];
    }

    /**
     * Sets the wait for an action in milliseconds, from per-type tables that hold seconds. Only
     * groups 2 and 7 read a table. Every other case ends with duration 0, which passes through the
     * rounding unchanged.
     */
    final void startAction(byte code, byte sub) {
 		startTime = GameScene.gameTime;
 		elapsed = 0;
 		Entity lp = this;
 		lp.duration = 0;
		switch (lp.group) {
  			case 2:
                switch (lp.type) {
                    case 1:
                    	// The branches that cast to Unit require this entity to be a Unit.
                    	if (((Unit) lp).isOwnedPiece()) {
                            // Rank below 2 reads column 38, below maxRank column 39, otherwise
                            // column 40.
                            if (Unit.rank < 2) {
                                lp.duration = ((int[])GameScene.getStatTable(3)[((Unit) lp).colorIndex])[38];
                            }
                            else if (Unit.rank < Unit.maxRank) {
                                 lp.duration = ((int[])GameScene.getStatTable(3)[((Unit) lp).colorIndex])[39];
                            }
                            else {
                                 lp.duration = ((int[])GameScene.getStatTable(3)[((Unit) lp).colorIndex])[40];
                            }
						}
                        break;
                    case 2:
                        if (GameScene.isIntroShown()) {
                            lp.duration = ((int[])lookupTable(
                                                    lp.type, lp.colorIndex))[27];
                        }
                        else {
                            lp.duration = ((int[])lookupTable(
                                                    lp.type, lp.colorIndex))[27];
                        }
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        lp.duration = ((int[])lookupTable(
                                                lp.type, lp.colorIndex))[13];
                        break;
                    case 16:
                        if (((Unit) lp).isLargeKind()) {
                            lp.duration = ((int[])GameScene.
                                    getStatTable(6)[GameScene.statRowIndex]
                                    )[3];
                        }
                }
                break;
  			case 7:
                switch (lp.type) {
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        lp.duration = ((int[])lookupTable(
                                                lp.type, lp.colorIndex))[
                                (18+(((Unit) lp).level3 - 1))];
                        break;
                    case 2:
                        lp.duration = ((int[])lookupTable(
                                                lp.type, lp.colorIndex))[34];
                }
                break;
 		}
 		// Table values are in seconds; a value above 2,147,483 overflows this int product.
 		int total = lp.duration*1000;
 		if (lp.group == 7 && lp.type == 2) {
 			// Percentage cut from the difficulty row, using integer division: 60,000 ms with 25
 			// gives 45,000.
 			total -= total*GameScene.getStatTable(20)[GameScene.difficulty][12]/100;
 		}
 		lp.duration = total;
        // round down to whole hours, or else to whole minutes
        int hours;
        // Examples: 5,430,000 ms gives 1 hour, 3,600,000; 150,000 ms gives 120,000; anything under
        // 60,000 ms stays as is.
        if ((hours = lp.duration/(3600 * 1000)) > 0) {
        	lp.duration = hours*(3600 * 1000);
        	}
        else {
            int minutes;
            if ((minutes = lp.duration/(60 * 1000)) > 0) {
            	lp.duration = minutes*(60 * 1000);
            	}
        }
        duration2 = lp.duration;
 		actionCode3 = code;
 		// 99 means no follow-up state; isActionDue skips setState for it.
 		nextAction2 = (byte)99;
 		// isActionDue only fires while inputEnabled is true, so outside the intro the action waits
 		// until input is enabled again.
 		if (!GameScene.isIntroShown()) {
 		    GameScene.inputEnabled = false;
 		}
    }

    final void restartTimer() {
        // Backdates the start so that elapsed equals duration2. isActionDue needs elapsed strictly
        // greater, so it fires once game time moves on by at least one more millisecond.
        startTime = GameScene.gameTime-duration2;
    }

    final boolean isActionDue() {
        // The focused unit is held back while its secondary sprite plays sequence 20 or 21;
        // elapsed is not refreshed during that time.
        if ((focus != null) && (focus.equals(this))) {
            if (focus.secondaryAnim != null 
                 && (focus.secondaryAnim.sequenceId == 20
                     || focus.secondaryAnim.sequenceId == 21)) {
                return false;
            }
        }
    	elapsed = (int)(GameScene.gameTime-startTime);
        // Nothing here moves startTime, so once due this returns true on every later call until
        // startAction or restartTimer runs.
        if ((elapsed > duration2)&&(GameScene.inputEnabled)) {
            // -1 means no mode change.
            if (actionCode3 != (byte)-1) {
                if (type == 1 && (actionCode3 == 4) 
                		&& ((Unit) this).isOwnedPiece() 
                		&& Unit.rank == 3 
                		) {
                    Unit.skipped = 1;
                }
                setMode2(actionCode3);
            }
            if (nextAction2 != (byte)99) {
                setState(nextAction2);
                if ((focus != null)&&(focus.equals(this))) {
                    select((Unit) this, false);
                }
            }
            return true;
        }
        return false;
    }

    int getIconId() {
        int id = GameScene.getTerrainStat(typeToGroup(type), colorIndex, 0);
        return id;
    }

    /**
     * Only type 13 with a kind has a running timeout; everything else reports the floor of 1
     * second.
     */
    final int getTimeoutSeconds() {
        int remaining_ms = 0;
        if (type == 13 && kind != -1) {
            remaining_ms = timeoutMs - (int)(GameScene.gameTime-lastTick);
        }
        int seconds;
        // The result is raised to at least 1, so an expired or negative remainder still shows 1.
        if ((seconds = toSeconds(remaining_ms/1000)) <= 0) {
            seconds = 1;
        }
        return seconds;
    }

    final int getRemainingSeconds() {
        int remaining_ms;
        if (type == 13 && kind != -1) {
            remaining_ms = duration - (int)(GameScene.gameTime-startTime);
        }
        else {
            // Outside the intro the clock shows the full duration, frozen.
            if (GameScene.isIntroShown()) {
                remaining_ms = duration - (int)(GameScene.gameTime - startTime);
            }
            else {
                remaining_ms = duration;
            }
        }
        int seconds;
        if ((seconds = toSeconds(remaining_ms/1000)) <= 0) {
            seconds = 1;
        }
        return seconds;
    }

    /**
     * Takes whole seconds, since callers pass ms/1000, and compresses them. 300 gives 10 steps and
     * returns 5. 600 gives 20 steps and returns 11. Under 60 returns 0, which callers raise to 1.
     * Negative input returns 0 or less.
     */
    private static int toSeconds(int ticks) {
        int steps;
        if ((steps = ticks/30) <= 10) {
            return steps/2;
        }
        else {
            return steps/3+5;
        }
    }

    final int getFrameIndex() {
        // Only types 1 to 8 get both a table and an index; other types fail with an index
        // exception. Type 2 needs level3 of at least 1, and level3 1 reads column 28.
        int index = -1;
        int[] frames = lookupTable(type, colorIndex);
        switch (type) {
        case 1:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            index = 14;
            break;
        case 2:
            index = 28+(((Unit) this).level3-1);
            break;
        case 8:
            index = 15;
            break;
        case 10:
            index = 5;
        }
        return frames[index];
    }

    final void drawProgressBar(int x, int y, int row) {
        // done is set even when the method returns early.
        done = true;
        int camX = GameScene.cameraX2;
        int camY = GameScene.cameraY;
        int rowOffset = row*24;
        int yOff = -48;
        if (type == 0) {
            yOff += 12;
        }
        if (elapsed == 0) {
            //if the unit hasn't acted, there is no need for a progress bar.
            return;
        }
        int remain;
        if (!GameScene.isIntroShown()) {
            remain = duration;
        }
        else {
            remain = duration-(int)(GameScene.gameTime-startTime);
        }
        // Long arithmetic keeps ms*100 from overflowing once duration2 passes 21,474,836 ms, about
        // 6 hours. duration2 must be nonzero. Example: duration2 60,000 and remain 15,000 give 75.
        int pct = (int)((duration2-remain)*100L/duration2);
        int drawX = x+(rowOffset-camX);
        int drawY = y+(yOff-camY);
        // Type 1 anchors the bar to the last point of the current sprite frame; owned pieces use
        // half of that point's y.
        if (type == 1) {
            int[] frames = frameSet.framePoints(spriteIndex);
            int[] frames1 = frames;
            drawX = frames[frames.length-2]+posX
                    -GameScene.cameraX2;
            if (((Unit) this).isOwnedPiece()) {
                drawY = (frames1[frames1.length-1]>>1)
                        +posY-GameScene.cameraY;
            } else {
                drawY = frames1[frames1.length-1]+posY
                        -GameScene.cameraY;
            }
        }
        Animation lh;
        int width = (lh = GameScene.tileGrid[1][14]).frameWidth(6);
        int height = lh.frameHeight(5);
        int[] rect = new int[4];
        lh.frameBounds(rect, 6, drawX, drawY);
        int barX = drawX+lh.frameOffsetX(6);
        int barW = pct*width/100;
        // Frame 5 is drawn in full underneath; frame 6 drawn next is clipped to barW.
        lh.drawFrame(Screen.graphics, 5, drawX, drawY, 0);
        int barY = rect[1];
        // only the filled part of the bar is drawn
        Screen.setClip(Screen.graphics, barX, barY, barW, height, true);
        lh.drawFrame(Screen.graphics, 6, drawX, drawY, 0);
        // Restores the clip to the full 400x240 screen; otherwise later drawing would be cut to
        // the bar.
        Screen.setClip(Screen.graphics, 0, 0, 400, 240, true);
    }

    final void drawSprite(int x, int y, int row) {
        done = true;
        int camX = GameScene.cameraX2;
        int camY = GameScene.cameraY;
        int rowOffset = row*24;
        int yOff = -48;
        if (type == 0) {
            yOff += 12;
        }
        if (elapsed == 0) {
            //if the unit hasn't acted, there is no need to draw a progress bar
            return;
        }
        int[] rect = new int[4];
        GameScene.tileGrid[1][14].frameBounds(rect, 6, x+(rowOffset-camX), y+(yOff-camY));
    }

    final void drawHealthBar(int x, int y, int row) {
        // The bar appears only once counter passes 200.
        if (counter <= 200) {
            return;
        }
        int camX = GameScene.cameraX2;
        int camY = GameScene.cameraY;
        int rowOffset = row*24;
        int yOff = -12;
        if (type == 0) {
            yOff += 12;
        }
        // counter is read on a 0 to 1000 scale: 500 gives 50%, 1000 a full bar.
        int pct = counter*100/1000;
        int drawX = x+(rowOffset-camX);
        int drawY = y+(yOff-camY);
        Animation lh;
        int width = (lh = GameScene.tileGrid[1][14]).frameWidth(6);
        int height = lh.frameHeight(5);
        int[] rect = new int[4];
        lh.frameBounds(rect, 6, drawX, drawY);
        int barX = drawX+lh.frameOffsetX(6);
        int barW = pct*width/100;
        lh.drawFrame(Screen.graphics, 5, drawX, drawY, 0);
        int barY = rect[1];
        Screen.setClip(Screen.graphics, barX, barY, barW, height, true);
        lh.drawFrame(Screen.graphics, 6, drawX, drawY, 0);
        Screen.setClip(Screen.graphics, 0, 0, 400, 240, true);
    }

    public void setMode2(byte mode) {
    }

    final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    void loadAnimations() {
        // Route 30 uses frame set 31.
        if (frameSet == null && currentRoute != -1) {
        	if (currentRoute == 30) {
        		frameSet = GameScene.tileGrid[3][31];
        		} 
        	else {
        		frameSet = GameScene.tileGrid[3][currentRoute];
        	}
        }
        // Sprites are built only once per entity, guarded by anim being null, and only when
        // actionCode2 names a sequence.
        if (anim == null && actionCode2 != -1) {
            anim = new Sprite();
            secondaryAnim = new Sprite();
            secondaryAnim.setAnimation(GameScene.tileGrid[3][39]);
            alerted = false;
            cargo = new Sprite();
            cargo.setAnimation(GameScene.tileGrid[1][19]);
            moveAnim = new Sprite();
            moveAnim.setAnimation(GameScene.tileGrid[3][39]);
            if (currentRoute == 30) {
            	frameSet = GameScene.tileGrid[3][31];
            } else {
            	frameSet = GameScene.tileGrid[3][currentRoute];
            }
            anim.setAnimation(frameSet);
            anim.setSequence(actionCode2, -1);
        }
    }

    /**
     * Precondition: sleepTicks must hold the group index. createEntity sets it to 1; spawnEffect
     * sets 0 or 5.
     */
    private static void registerEntity(Entity entity, int extra) {
        int group = entity.sleepTicks;
        int slot = -1;
        // A type 13 entity with a kind takes the slot equal to its kind and overwrites whatever is
        // there.
        if (entity.kind != -1 && entity.type == 13) {
            slot = entity.kind;
        } else if (grid[0][group] != null) {
        	for (int index = 0; index < grid[0][group].length; index++) {
        		// Group 1 reserves fixed slots, taken without checking whether they are occupied.
        		// Type 2 goes by colorIndex. Route 32 with spriteIndex other than 4 goes to 6,
        		// route 44 to 7, route 45 to 8, route 32 with spriteIndex 4 to 11, and type 16 on
        		// route 38 to 12. All other group 1 entities take the first free slot from 13 up.
        		if (group == 1) {
        			int isType2 = group == 1 && entity.type == 2 ? 1 : 0;
        			int is32NotW4 = group == 1
        			        && entity.currentRoute == 32
        			        && entity.spriteIndex != 4 ? 1 : 0;
            		int is44 = group == 1
            				&& entity.currentRoute == 44 ? 1 : 0;
            		int is45 = group == 1
            				&& entity.currentRoute == 45 ? 1 : 0;
            		int is32W4 = group == 1
            				&& entity.currentRoute == 32
            				&& entity.spriteIndex == 4 ? 1 : 0;
            		int is16At38 = group == 1
            				&& entity.type == 16
            				&& entity.currentRoute == 38 ? 1 : 0;
            		if (isType2 != 0) {
            			slot = entity.colorIndex;
            			break;
            		}
            		if (is32NotW4 != 0) {
            			slot = 6;
            			break;
            		}
            		if (is44 != 0) {
            			slot = 7;
            			break;
            		}
            		if (is45 != 0) {
            			slot = 8;
            			break;
            		}
            		if (is32W4 != 0) {
            			slot = 11;
            			break;
            		}
            		if (is16At38 != 0) {
            			slot = 12;
            			break;
            		}
        			if (index >= 13 && grid[0][group][index] == null) {
        				slot = index;
        				break;
        			}
        		} else if (grid[0][group][index] == null) {
        			slot = index;
        			break;
        		}
        	}
        }
        // With no free slot, screenY stays -1, and unregisterEntity then treats the entity as
        // never registered.
        if (slot != -1) {
        	grid[0][group][slot] = entity;
            slotUsage[0][group] = slot;
        } 
        if (group == 1 && slot != -1) {
        	((Unit) entity).screenY = slot;
        } else {
        	entity.screenY = slot;
        	}
        if (all != null) {
        	// The first free entry in all becomes globalIndex.
        	for (int index = 0; index < all.length; index++) {
        		if (all[index] == null) {
        			slot = index;
        			break;
        		}
        	}
        	entity.globalIndex = slot;
        	all[slot] = entity;
        	entityCount++;
        	}
    }

    public static final void unregisterEntity(Entity entity) {
    	// An entity that never got a slot is skipped entirely, including its entry in all.
    	if (entity.screenY == -1) {
    		return;
    	}
        all[entity.globalIndex] = null;
        entityCount--;
    	grid[0][entity.sleepTicks][entity.screenY] = null;
    	slotUsage[0][entity.sleepTicks] = slotUsage[0][entity.sleepTicks]-1;
        entity.frameData = null;
        }

	public static final void clearSlotGroup(int first, int second) {
		// Only group 4 is emptied, whatever the arguments. The removed entities keep their screenY
		// and globalIndex.
		for (int index = 0; index < grid[0][4].length; index++) {
			if (grid[0][4][index] != null) {
				Entity entity = grid[0][4][index];
		        all[entity.globalIndex] = null;
		        entityCount--;
				grid[0][4][index] = null;
				slotUsage[0][4] = slotUsage[0][4]-1;
			}
		}
	}

    public static void spawnFocusEntity(int itemA, int itemB, int colorIndex,
                                        int entityType2) {
        // Any placement in progress is cancelled before the new unit becomes selected.
        cancelPlacement();
        byte type = (byte)itemB;
        byte index = (byte)colorIndex;
        Unit lw;
        (lw = createEntity(
                lookupTable(type, index),
        		0,
                type,
                index,
                -1,
                -1,
                true,
                (byte)1,
                -1,
                -1)).loadAnimations();
        selected = lw;
        int radius = lw.radius;
        // World position of the centre of the 400x240 view, used when no free slot exists.
        int centerX = 200+GameScene.cameraX2;
        int centerY = 120+GameScene.cameraY;
        int slot;
        if ((slot = GameScene.findFreeSlot(selected)) > -1) {
            int px = indexToScreenX(slot);
            int py = indexToScreenY(slot);
            selected.posX = px;
            selected.posY = py;
            updateUnit(selected);
        }
        else {
            computeOffset(centerX, centerY, radius);
            selected.posX = defaultX;
            selected.posY = defaultY;
        }
        updateBlocked(selected);
        selected.setMode2((byte)1);
        setMode((byte)2);
        if (selected != null) {
            centerCameraOn(selected);
        }
        // The dirty rectangle is the visible screen widened by one 48x24 tile on each side.
        GameScene.dirtyRect[0] = 0+GameScene.cameraX2-48;
        GameScene.dirtyRect[1] = 0+GameScene.cameraY-24;
        GameScene.dirtyRect[2] = 400+GameScene.cameraX2+48*1;
        GameScene.dirtyRect[3] = 240+GameScene.cameraY+24*1;
    }

    private static void centerCameraOn(Unit lw) {
        int posX = lw.posX;
        int posY = lw.posY;
        // The footprint is radius tiles of 48x24, and half of it is added to aim at the middle:
        // radius 2 adds 48 and 24. The resulting values are relative to the current cameraX2 and
        // cameraY.
        int halfW = lw.radius*48;
        int halfH = lw.radius*24;
        int sx = posX-GameScene.cameraX2+(halfW>>1);
        int sy = posY-GameScene.cameraY+(halfH>>1);
        int cx = sx;
        cameraFollowing = true;
        cameraX = cx;
        cameraY = sy;
    }

    private static void setCameraPosition(Unit lw) {
        int posX = lw.posX;
        int posY = lw.posY;
        int halfW = lw.radius*48;
        int halfH = lw.radius*24;
        int sx = posX-GameScene.cameraX2+(halfW>>1);
        int sy = posY-GameScene.cameraY+(halfH>>1);
        cameraX = sx;
        cameraY = sy;
    }

    public static void resetCamera() {
        cameraFollowing = false;
        cameraX = 0;
        cameraY = 0;
        GameScene.refreshControls();
    }

    public static final Unit createWorldEntity(int itemA, byte itemB, byte colorIndex,
    										   int a, int b, int initiate, int destination) {
        Unit lw;
    	(lw = createEntity(lookupTable(itemB, colorIndex), 0, itemB, colorIndex,
                a, b, false, (byte)1, initiate, destination)).loadAnimations();
        lw.stance = (byte)1;
        return lw;
    }

    /**
     * Every unit made here gets sleepTicks 1, so registerEntity places it in group 1.
     */
    private static Unit createEntity(int[] data,
    		int offset, 
            byte type, 
            byte index, 
            int a, 
            int b, 
            boolean flag, 
            byte sub,
            int initiate, 
            int destination) {
        Unit lw = new Unit();
        lw.currentRoute = initiate;
        lw.spriteIndex = destination;
        lw.configure(data, 0, type, index, sub);
        ((Entity) lw).sleepTicks = 1;
        lw.setPosition(worldToScreenX(a+24, b),
                                          worldToScreenY(a+24, b));
        // Only new placements (flag true) get a fresh sync record, with times stored in seconds.
        // loadEntityFromData attaches the loaded record afterwards.
        if (flag) { 
                lw.stance = (byte)0;
                lw.syncRecord = GameScene.createSpriteCommand(
                                type,
                                index,
                                lw.group,
                                lw.elapsed/1000,
                                (int)lw.startTime/1000,
                                lw.duration2/1000,
                                lw.actionCode3,
                                lw.nextAction2,
                                lw.done ? 1 : 0,
                                lw.level3,
                                a,
                                b,
                                -1);
        }
        else {
            lw.stance = (byte)1;
        }
        registerEntity(lw, 0);
        if (GameScene.isIntroShown() && lw.type == 2) {
        	lw.refreshRow(
                    lw.posX-GameScene.cameraX2,
                lw.posY-GameScene.cameraY);
        }
        return lw;
    }

    public static final Unit loadEntityFromData(int offset, 
    											Compressor data) {
        Unit lw=createEntity (
                        lookupTable((byte)data.values[1],
                                                    (byte)data.values[2]),
                                        0,
        								(byte)data.values[1],
                                        (byte)data.values[2],
                                        data.values[14],
                                        data.values[15],
                                        false,
                                        (byte)data.values[13],
                                        -1,
                                        -1);
        lw.syncRecord = data;
        lw.setMode2((byte)data.values[3]);
        // Each 32-bit value is stored as two 16-bit halves, in seconds. Masking the low half stops
        // sign extension: high 1 and low -32768 give 98,304.
        int elapsed = (data.values[4]<<16 // elapsed
                            |data.values[5]&0xFFFF);
        lw.elapsed = elapsed*1000;
        int started = (data.values[6]<<16 // started
                            |data.values[7]&0xFFFF);
        // started*1000 is computed in int before widening, so stored start times must stay under
        // 2,147,483 seconds.
        lw.startTime = started*1000;
        int duration2 = (data.values[8]<<16 // dur2
                            |data.values[9]&0xFFFF);
        lw.duration2 = duration2*1000;
        lw.actionCode3 = (byte)data.values[10];
        lw.nextAction2 = (byte)data.values[11];
        lw.done = data.values[12] == 1; //if done==1, then true, else false
        // duration is taken from the stored duration2, so the remaining time counts from the saved
        // start.
        lw.duration = lw.duration2;
        lw.xpGain = data.values[20];
        lw.stance = (byte)0;
        lw.level3 = (byte)data.values[13];
        lw.linkedId = (byte)data.values[16];
        lw.childCount = 0;
        lw.loadAnimations();
        return lw;
    }

    public static Entity spawnEffect(int another, byte byparent,
                                        int x, int y, int type) {
        int a1 = -1;
        int b1 = -1;
        // Scans group 1 for an anchor unit. With several matches the last one wins; with none, a1
        // and b1 stay -1.
        for (int x1 = 0; x1 < grid[0][1].length; x1++) {
            if (grid[0][1][x1] != null) {
                Entity entity = grid[0][1][x1];
                if ((GameScene.campaignState == 35 && another == 1 
                		&& entity.currentRoute == 32) 
                		|| (((Unit) entity).type == 16
                        && entity.currentRoute == x)) {
                    int[] frames = entity.frameSet.framePoints(y);
                    a1 = ((Unit) entity).posX+frames[frames.length-2];
                    b1 = ((Unit) entity).posY+frames[frames.length-1];
                    // These routes snap the anchor point to its tile position.
                    if (x == 44 || x == 32 || x == 38) {
                        int index = tileIndex(a1, b1);
                        a1 = indexToScreenX(index);
                        b1 = indexToScreenY(index);
                    }
                }
            }
        }
        Entity fl = new Entity();
        fl.type = (byte)13;
        fl.kind = (byte)another;
        // In loadMode 0, kind and direction come from tileData at another and another+1. A kind of
        // -1 returns an entity that is never registered.
        if (loadMode == 0) {
            fl.kind = tileData[another];
            fl.direction = tileData[another+1];
            if (fl.kind == -1) {
                return fl;
            }
            fl.posX = a1;
            fl.posY = b1;
            GameScene.spawnCount++;
        }
        else {
            int mode = byparent;
            // Mode 3 picks mode 1, 2 or 3 through Screen.randomInt.
            if (byparent == 3) {
                mode = Screen.randomInt(1, 3);
            }
            if (mode == 1) {
                fl.currentRoute = 31;
                fl.cycle2 = Screen.randomInt(0, 2);
                fl.kind = (byte)-1;
                finished = (byte)1;
            }
            else {
                if (mode == 2) {
                    fl.currentRoute = 31;
                    fl.cycle2 = 2;
                    fl.kind = (byte)another;
                }
                else if (mode == 0) {
                    fl.currentRoute = 30;
                    if (GameScene.isIntroShown() 
                        	||(!GameScene.isIntroShown()
                        	&& ((another == 0)||(another==1
                                		&& GameScene.campaignState>22)))) {
                    		fl.flagType = (byte)5;
                    		pendingSpawn = (byte)1;
                    		fl.direction = (byte)1;
                    		fl.kind = (byte)another;
                    		GameScene.spawnCount++;
                    	}
                }
            }
        }
        if (fl.kind != -1) {
            fl.currentRoute = routeForKind(fl.kind);
            fl.linkedUnit = null;
        }
        fl.actionCode2 = 0;
        int sx = getScreenX(a1, b1);
        int sy = getScreenY(a1, b1);
        // During campaign states 11 to 13 outside the intro, the anchor point is used without
        // conversion.
        if (!GameScene.isIntroShown() 
          		&& GameScene.campaignState >= 11
    			&& GameScene.campaignState <= 13) {
                    sx = a1;
                    sy = b1;
        }
        fl.setPosition(sx, sy);
        fl.loadAnimations();
        // sleepTicks chooses the group for registerEntity below: 0 for entities with a kind, 5
        // otherwise.
        if (fl.kind != -1) {
                fl.sleepTicks = 0;
            }
        else {
                fl.sleepTicks = 5;
            }
        if (loadMode == 1) {
            if (fl.flagType == 1
                    &&fl.currentRoute==routeForKind(fl.kind)
                                    && pendingSpawn == 1) {
                pendingSpawn = (byte)0;
                fl.setAction(5);
                fl.action = 5;
            }
            else {
                if (byparent != 0) {
                    fl.setAction(1);
                } else {
                    fl.setAction(4);
                    fl.action = 4;
                }
            }
        } else {
            int sel = Screen.randomInt(0, 5);
            fl.setAction(sel);
            fl.action = (byte)sel;
        }
        // A type other than -1 overrides the chosen action, but the action field keeps the earlier
        // value.
        if (type != -1) {
            fl.setAction(type);
        }
        fl.setState((byte)7);
        registerEntity(fl, 0);
        fl.computeBounds();
        GameScene.computeHitBox(fl);
        int ex = fl.posX;
        int ey = fl.posY;
        if (fl.kind == 7) {
            spawn(ex, ey, 36, 1, true);
        }
        else {
            spawn(ex, ey, 0, 0, true);
        }
        if (GameScene.isIntroShown()) {
            // In the intro, effects without a kind get a 10-second timer.
            if (fl.kind == -1) {
                fl.moving = true;
                fl.startTime = GameScene.gameTime;
                fl.duration = 10000;
                fl.duration2 = fl.duration;
            }
            else {
                fl.moving = false;
            }
        }
        fl.attacking = false;
        fl.command = (byte)-1;
        fl.hitAnim = (byte)-1;
        fl.lastTime = (long)-1;
        fl.frameData = null;
        fl.pauseAnimation();
        if (!GameScene.isIntroShown() && fl.kind == 1
                        && GameScene.campaignState > 34) {
                fl.moving = true;
                fl.command = (byte)100;
                fl.startTime = GameScene.gameTime;
                fl.duration = 1000;
                fl.duration2 = fl.duration;
            }
        // In campaign state 56, sound is stopped when the current channel's cost reaches that of
        // channel 18; nothing is stopped while audio is not ready.
        if (GameScene.campaignState == 56) {
            panToPlayer(fl);
            int sel = 0;
            if (GameScene.isAudioReady()) {
            	sel = Sprite.currentChannel();
            }
            int cost = GameScene.getChannelCost(sel);
            int threshold = GameScene.getChannelCost(18);
            if (GameScene.isAudioReady()) {
            	if (cost >= threshold) {
            		GameScene.stopSound();
            		Sprite.resetChannel();
            		Sprite.clearChannel();
            	}
            }
			GameScene.setScrollTarget(18, 2);
        }
        return fl;
    }
}
