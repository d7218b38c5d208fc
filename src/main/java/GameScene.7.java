/**
 * Holds the scene's shared static state and routes UI events through onEvent, which stores the
 * event id in currentEvent and then switches on it, either handling the screen inline or passing
 * it to a GameScreen handler. Inside each inline block the action code picks a phase: 0 does setup
 * (labels, flags, transitions), 1 undoes it, 2 runs per-frame logic, 3 draws, 5 reacts to the
 * control given by param, and 6 and 7 arm a slide by setting a slot's state to 1 or 2 and seeding
 * its timer. Screen elements live in tables indexed by screen and element (frameData, labelTexts,
 * itemDefaults) and change through setLabel, setFieldValue and the flag setters. Hero figures sit
 * in heroStats.values as pairs of shorts joined into 32-bit ints, high half first. Events 4, 5 and
 * 14 each drive one slot (42, 40 and 33) through arm, animate and close, in that order.
 */
public class GameScene extends Screen implements GameTables, Renderable, Updatable {
	public static final int[] initialSelection;
	/**
	 * The chained assignment creates initialSelection and copies its only element, so
	 * selectedIndex starts at 0.
	 */
	public static int selectedIndex = (initialSelection = new int[] { 0 })[0];
	public static boolean active;
	public static boolean isLoading = false;
	public static long lastTickTime;
	public static long frameStartTime;
	public static boolean isMuted = false;
	public static int gameState;
	public static int gameMode2;
	public static int menuIndex = -1;
	public static int selectedIndex2 = -1;
	public static byte coinMode = 0;
	public static Animation[][] tileGrid;
	public static short[] cellFlags = new short[1600];
	public static boolean dirty;
	public static boolean hasSave;
	public static int cooldown = -1;
	public static int currentChannel = 0;
	public static int actionCount = 0;
	public static int cameraX = 0;
	public static int animFrame = 0;
	static byte gameMode = 0;
	static int hitCount = 0;
	static long elapsedMillis = 0L;
	static boolean firstRun = true;
	public static int clearColor = 0;
	static int cameraX2 = 0;
	static int cameraY = 0;
	static int[] buffer = new int[5];
	static int[] recentIds = new int[5];
	static int cameraDirtyX = -1;
	static int cameraDirtyY = -1;
	static int animPhase;
	static byte[] attrData;
	static int dataLength;
	static int columnStride;
	public static boolean isConfirmed;
	static final short[][] fixedItemIds = { { 30, 8, 9, 10, 11, 54, 33, 34, 37 }, new short[0] };
	public static int sceneId;
	public static byte mode = 0;
	public static int recordSeed = 0;
	public static byte fadeLevel = 0;
	public static int menuTick = 0;
	public static int delayFrames = 0;
	public static int flashTimer = 0;
	public static int actionCounter = 0;
	public static byte difficulty = 0;
	private static byte eventActive = 0;
	private static int countdown = 0;
	static byte entryType = 0;
	private static byte actionIndex = -1;
	private static byte actionType = -1;
	public static int coinCount;
	public static int cashCount;
	public static boolean needsRedraw;
	static boolean hasAlert;
	static byte alertType;
	static boolean isTransitioning;
	static Compressor messageQueue;
	static Compressor heroStats;
	public static String[][] nameTable;
	static int damageBase;
	static int currentUnitId;
	public static int campaignState;
	public static byte cursorMode;
	static byte[][][] frameFlags;
	static short[][][][] eventData;
	static boolean inCombat;
	static boolean hasSavedGame;
	static short[][][] frameData;
	static short[][][] itemDefaults;
	static String[][] labelTexts;
	public static byte dialogueType;
	public static Entity currentPlayer;
	public static boolean isShopOpen;
	static byte guardMode;
	static int mode2;
	public static int[][] itemTable;
	public static int[][] unitTable2;
	public static byte[] dropTableB;
	public static byte dropTimer2;
	public static boolean isAlertTimed;
	private static int timeoutCounter;
	public static boolean dialogOpen;
	public static boolean isMenuActive;
	private static boolean needsRefresh;
	public static boolean hasPendingSpell;
	private static boolean isSummaryShown;
	public static byte summaryState;
	public static int[][] summaryTable;
	public static int summaryCount;
	public static int[][] summaryRows;
	public static boolean isReturning;
	public static boolean hasNewTip;
	public static byte toneIndex;
	/**
	 * Two rows of (portrait, effect) pairs read by event 51: the row is picked by eventRows[0][4],
	 * and for a toneIndex t the portrait sits at column 2t and the effect at 2t+1.
	 */
	static final int[][] letter_info = { { 19, 46, 19, 67, 19, 33, 19, 34, 19, 68, 19, 47 }, { 19, 49, 19, 50, 19, 51, 19, 52, 19, 66, 19, 54 } };
	public static byte bonusAmount;
	public static int bonusIndex;
	static boolean isSkipAllowed;
	private static boolean isCheatEnabled;
	static boolean isCreditsRunning;
	static int creditsChapter;
	static int creditsSection;
	static int creditsLine;
	static int creditsStringId;
	static int currentEvent;
	/**
	 * Indexed by slot number, and each value is passed to startEvent as an event id. Slot 42 gives
	 * 4, slot 40 gives 5 and slot 33 gives 14, which are the events whose blocks animate those
	 * slots.
	 */
	static final int[] eventDelays = { 38, 10, 51, 9, 11, 7, 15, 50, 8, 52, 31, 32, 44, 33, 36, 49, 20, 42, 25, 58, 40, 41, 34, 1, 12, 19, 57, 29, 47, 39, 26, 53, 28, 14, 21, 45, 48, 3, 17, 6, 5, 18, 4, 24, 55, 13, 54, 2 };
	/**
	 * Scales the per-frame step of the slide timers together with Screen.frameMillis.
	 */
	private static int frameDelta;
	static boolean[] keyHeld;
	static boolean[] itemFlags2;
	/**
	 * Per-slot slide state: 0 is idle, 1 counts the timer down and 2 counts it up, as the update
	 * blocks of events 4 and 5 show.
	 */
	static int[] actionStates;
	/**
	 * Per-slot timers: column 2 is the running value that each update advances, and column 1 holds
	 * Screen.clampValue of it, which is the value compared against limits.
	 */
	static int[][] actionTimers;
	static boolean isInputLocked;
	static int[][] eventRows;
	static String firstName;
	static String firstText;
	static String firstExtra;
	/**
	 * Together with lastY, -1 means no stored position, so event 8 leaves the field default in
	 * place.
	 */
	private static int lastX;
	private static int lastY;
	static int enemyCount;

	/**
	 * currentEvent is set before the switch, so refreshView(currentEvent) and
	 * transitionFor(currentEvent) inside the handlers see the event that is being handled. Event
	 * ids with no case do nothing.
	 */
	public static void onEvent(int event, int action, int param) {
		currentEvent = event;
		switch (event) {
			case 2: {
				if (action == 2) {
					setFlagOn(2, 1, hasAlert);
					// When isFirstFrame() is false, flag 0 is forced off. Otherwise it follows
					// isCheatEnabled only while triggers 136, 78 and 137 are all not 1, slot 8 is
					// closed and no enemies remain. In every other case an already set flag is
					// cleared.
					if (!isFirstFrame()) {
						setFlagOn(2, 0, false);
					} else if (getTriggerState(136) != 1 && !isSlotActive(8) && enemyCount <= 0
							&& getTriggerState(78) != 1 && getTriggerState(137) != 1) {
						setFlagOn(2, 0, isCheatEnabled);
					} else if (isFlagOn(2, 0)) {
						setFlagOn(2, 0, false);
					}
				}
				// Input on this screen is acted on only while isInputLocked is true.
				if (action == 5 && isInputLocked) {
					switch (param) {
						case 0:
							// Param 0 requests collectGarbageIfIdle only when none of the listed
							// triggers or slots is active. The return then skips the rest of the
							// method.
							if (getTriggerState(136) != 1 && getTriggerState(78) != 1
									&& getTriggerState(137) != 1 && !isSlotActive(3) && !isSlotActive(1)
									&& !isSlotActive(6) && !isSlotActive(33) && !isSlotActive(16)
									&& !isSlotActive(11) && !isSlotActive(17) && !isSlotActive(0)
									&& !isSlotActive(32) && !isSlotActive(35) && !isSlotActive(34)
									&& !isSlotActive(36) && !isSlotActive(38) && !isSlotActive(26)) {
								GameScreen.collectGarbageIfIdle(true);
								return;
							}
							break;
						case 1:
							// Param 1 plays channel 17 and opens slot 24, but only while an alert
							// is pending.
							if (hasAlert) {
								selectChannel(17, false);
								applySlotDetail(24, true, false, 0);
							}
							break;
						default:
							break;
					}
				}
				break;
			}
			case 3: {
				int sum;
				if (action == 0) {
					if (!isFirstFrame()) {
						// After the first frame, any of the 24 slots whose frameData kind column
						// is 6 is cleared.
						for (int slot = 0; slot < 24; slot++) {
							if (frameData[3][slot][0] == 6) {
								GameScreen.clearMarked(3, slot, true);
							}
						}
					}
					GameScreen.refreshSlots();
					// Below level 99 the label is text 35 plus the number. At 99 and above it
					// becomes text 35 followed by text 36, and the bar is clamped to 100. For
					// selectedIndex 15 or 17 the space between the two texts is left out.
					if (heroStats.values[7] < 99) {
						setLabel(3, 21, new StringBuffer().append(getTextByIndex(35)).append(" ")
								.append(GameScreen.formatNumber(heroStats.values[7])).toString());
					} else {
						String levelLabel;
						if (selectedIndex == 15 || selectedIndex == 17) {
							levelLabel = new StringBuffer().append(getTextByIndex(35))
									.append(getTextByIndex(36)).toString();
						} else {
							levelLabel = new StringBuffer().append(getTextByIndex(35)).append(" ")
									.append(getTextByIndex(36)).toString();
						}
						setLabel(3, 21, levelLabel);
						GameScreen.setClampedValue(3, 1, 100);
					}
					GameScreen.advanceLoadProgress();
					// Joins two shorts into one int. The mask stops the low half from
					// sign-extending: values[5]=1 and values[6]=-1 give 65536 + 65535 = 131071.
					int progress = (heroStats.values[5] << 16) | (heroStats.values[6] & 0xffff);
					// Stars are updated only at difficulty 0, and only once progress reaches
					// column 24 of that difficulty's row in stat table 20.
					if (difficulty == 0 && progress >= getStatTable(20)[difficulty][24]) {
						GameScreen.updateStars(progress);
					}
					if (!isFirstFrame()) {
						setFlagOn(3, 7, false);
						setVisibleFlag(3, 6, false);
						setEnabled(3, 16, false);
					}
				}
				if (action == 3) {
					refreshView(currentEvent);
					if (frameData[3] != null) {
						// Reads the drawing fields from a copy of element 16's frameData row. The
						// text is drawn one pixel right and down, and only when a label exists and
						// field 18 is 1.
						short[] box = new short[frameData[3][16].length];
						System.arraycopy(frameData[3][16], 0, box, 0, frameData[3][16].length);
						if (labelTexts[3][16] != null) {
							if (frameData[3][16][18] == 1) {
								GameScreen.drawText(Screen.graphics, labelTexts[3][16], box[2] + 1,
										box[3] + 1, box[5], box[6], box[10], box[9], 7,
										box[12], box[15], box[19], box[22]);
							}
						}
					}
				}
				if (action == 2) {
					// Buttons 10 and 11, and button 7 on the first frame, are marked with true
					// while any blocking condition holds (slot 8 open, cursor mode, enemies,
					// trigger 137, entity lock). Otherwise they are marked with false.
					if (isSlotActive(8) || !isFirstFrame() || Unit.cursorMode > 0
							|| enemyCount > 0 || getTriggerState(137) == 1 || Entity.lockState == 1) {
						GameScreen.clearMarked(3, 11, true);
						GameScreen.clearMarked(3, 10, true);
						if (isFirstFrame()) {
							GameScreen.clearMarked(3, 7, true);
						}
						// Under trigger 137, an open slot 8 or any enemy also switches off flags
						// 17 to 19.
						if (getTriggerState(137) == 1) {
							if (isSlotActive(8) || enemyCount > 0) {
								setFlagOn(3, 17, false);
								setFlagOn(3, 19, false);
								setFlagOn(3, 18, false);
							}
						}
					} else {
						GameScreen.clearMarked(3, 10, false);
						GameScreen.clearMarked(3, 11, false);
						if (isFirstFrame()) {
							GameScreen.clearMarked(3, 7, false);
						}
					}
					// Caps the level at 99 and writes the cap back into heroStats. For
					// selectedIndex 15 or 17, field 2 of element 21 is moved 30 past its default.
					if (heroStats.values[7] >= 99) {
						heroStats.values[7] = 99;
						GameScreen.setClampedValue(3, 1, 100);
						setLabel(3, 21, "99");
						if (selectedIndex == 15 || selectedIndex == 17) {
							setFieldValue(3, 21, 2, itemDefaults[3][21][2] + 30);
						}
					}
					// Runs after the cap, so a clamped level of 99 fails this test and keeps the
					// "99" label.
					if (heroStats.values[7] < 99) {
						setLabel(3, 21, GameScreen.formatNumber(heroStats.values[7]));
					}
					// Each label shows one 32-bit total built from a short pair: values 1/2, then
					// 3/4, then 8/9.
					sum = (heroStats.values[1] << 16) | (heroStats.values[2] & 0xffff);
					setLabel(3, 13, new StringBuffer().append("").append(GameScreen.formatNumber(sum))
							.toString());
					sum = (heroStats.values[3] << 16) | (heroStats.values[4] & 0xffff);
					setLabel(3, 14, new StringBuffer().append("").append(GameScreen.formatNumber(sum))
							.toString());
					sum = (heroStats.values[8] << 16) | (heroStats.values[9] & 0xffff);
					setLabel(3, 15, new StringBuffer().append("").append(GameScreen.formatNumber(sum))
							.toString());
					// The percentage is shown only for difficulty 0 to 2. Progress above the
					// previous tier's threshold (column 24 of row difficulty-1) is divided by
					// column 1 of the current row. For example, progress 1500, a previous
					// threshold of 1000 and column 1 of 2000 give 500*100/2000 = 25, shown as
					// "25%". Integer division drops any remainder.
					if (difficulty < 3) {
						int progress = (heroStats.values[5] << 16) | (heroStats.values[6] & 0xffff);
						if (difficulty > 0) {
							progress -= getStatTable(20)[difficulty - 1][24];
						}
						sum = (progress * 100) / getStatTable(20)[difficulty][1];
						setLabel(3, 16, new StringBuffer().append("").append(GameScreen.formatNumber(sum))
								.append("%").toString());
					}
					// The three fields track difficulty; difficulty 2 stores 23 in each.
					setFieldValue(3, 7, 6, 21 + difficulty);
					setFieldValue(3, 7, 8, 21 + difficulty);
					setFieldValue(3, 7, 12, 21 + difficulty);
					// When the 32-bit pair 10/11 reaches sceneId and the level is below 99, the
					// pair is copied into values 12/13. The level-up runs only while delayFrames
					// is 0, and event 9's param 6 resets delayFrames to 0.
					sum = (heroStats.values[10] << 16) | (heroStats.values[11] & 0xffff);
					if (sum >= sceneId && heroStats.values[7] < 99) {
						heroStats.values[12] = heroStats.values[10];
						heroStats.values[13] = heroStats.values[11];
						if (delayFrames == 0) {
							GameScreen.levelUp();
						}
					}
					GameScreen.advanceLoadProgress();
				}
				if (action == 5 && isInputLocked) {
					switch (param) {
						// Param 7 opens slot 19 in every case except the first frame with slot 8
						// open, which falls through to break.
						case 7:
							if (!isFirstFrame()) {
								applySlotDetail(19, true, false, 0);
								return;
							}
							if (!isSlotActive(8)) {
								applySlotDetail(19, true, false, 0);
								return;
							}
							break;
						// Both shop entries drain pending actions before opening. The "Cash" shop
						// also requires being out of combat with trigger 136 off; otherwise it
						// does nothing.
						case 10:
							selectChannel(19, false);
							GameScreen.drainPendingActions();
							GameScreen.openShop("Coin");
							return;
						case 11:
							if (!inCombat && getTriggerState(136) != 1) {
								selectChannel(19, false);
								GameScreen.drainPendingActions();
								GameScreen.openShop("Cash");
								return;
							}
							break;
						case 17: {
							// With Entity.cycle 1 the move is finished: isTransitioning is set if
							// updateMoving reports true, and trigger 137 fires checkTriggers(3, 1,
							// -1, -1) before channel 23 plays.
							if (Entity.cycle == 1) {
								if (Entity.selected.updateMoving()) {
									isTransitioning = true;
								}
								Entity.finishMove();
								if (getTriggerState(137) == 1) {
									checkTriggers(3, 1, -1, -1);
								}
								selectChannel(23, false);
							} else {
								Entity holder = Entity.selected;
								byte typeCode = holder.colorIndex;
								byte subType = holder.type;
								// mode2 3 records a pending action instead of committing. A
								// selection of type 2 also fires trigger 33 with its type and
								// color.
								if (mode2 == 3) {
									Entity.setPendingAction(typeCode, subType);
									selectChannel(23, false);
									Entity.dirty = true;
									if (subType == 2) {
										checkTriggers(33, subType, typeCode, -1);
									}
									return;
								}
								// mode2 1 commits the placement and, while dialogueType is
								// nonzero, records the entity's colorIndex in dropTableB.
								if (mode2 == 1) {
									Entity.commitPlacement();
									byte dropCode = typeCode;
									if (dialogueType != 0) {
										// Appends only when dialogueType is 1 and a table exists.
										// A first entry of 100 marks the table as empty, so it is
										// overwritten instead: [5,7] with code 3 becomes [5,7,3],
										// but [100] becomes [3]. Any other case replaces the table
										// with the single code.
										if (dropTableB != null && dialogueType == 1) {
											int length = dropTableB.length;
											if (dropTableB[0] != 100) {
												byte[] grown = new byte[length + 1];
												System.arraycopy(dropTableB, 0, grown, 0, length);
												grown[length] = (byte) dropCode;
												dropTableB = new byte[grown.length];
												System.arraycopy(grown, 0, dropTableB, 0, grown.length);
											} else {
												dropTableB[0] = (byte) dropCode;
											}
										} else {
											dropTableB = new byte[1];
											dropTableB[0] = (byte) dropCode;
										}
										Entity.defaultCode = 4;
									}
									if (Entity.cycle == 1) {
										Entity.dirty = true;
									}
									// Resetting dialogueType means the next commit does not record
									// another drop unless it is set again.
									dialogueType = 0;
									return;
								}
								// Any other mode2 commits directly. mode 1 also marks Entity dirty
								// and is reset to 0.
								Entity.commitPlacement();
								if (mode == 1) {
									Entity.dirty = true;
									mode = 0;
								}
							}
							// Both the cycle-1 path and the plain commit path request a redraw and
							// return, so the break after this case is not reached.
							needsRedraw = true;
							return;
						}
						case 18: {
							// Records the selected entity in four parallel arrays that always keep
							// the same length: frameData2 (colorIndex), buffer (type), buffer2
							// (level for type 2, else a count starting at 1) and itemSlots (4 or 7
							// by alerted for type 2, else -1).
							byte typeCode = Entity.selected.colorIndex;
							byte subType = Entity.selected.type;
							if (Entity.frameData2 != null && Entity.frameData2[0] != 100) {
								int length = Entity.frameData2.length;
								boolean found = false;
								// A type-8 entity whose colorIndex and type already have a row
								// adds 1 to that row's count instead of adding a row.
								if (subType == 8) {
									for (int j = 0; j < length; j++) {
										if (Entity.frameData2[j] == typeCode && Entity.buffer[j] == subType) {
											found = true;
											Entity.buffer2[j]++;
											break;
										}
									}
								}
								if (!found) {
									// Each array grows by one, keeping the old rows. For example,
									// two rows plus an alerted type-2 entity at level 3 give three
									// rows, the last holding (code, 2, 3, 4).
									byte[] capIdx = new byte[length + 1];
									byte[] capCount = new byte[length + 1];
									byte[] itemFlags = new byte[length + 1];
									byte[] capSlot = new byte[length + 1];
									for (int j = 0; j < length; j++) {
										capIdx[j] = Entity.frameData2[j];
										capCount[j] = Entity.buffer[j];
										capSlot[j] = Entity.itemSlots[j];
										itemFlags[j] = Entity.buffer2[j];
									}
									capIdx[length] = (byte) typeCode;
									capCount[length] = (byte) subType;
									if (capCount[length] == 2) {
										itemFlags[length] = Entity.selected.level;
										if (Entity.selected.alerted) {
											capSlot[length] = 4;
										} else {
											capSlot[length] = 7;
										}
									} else {
										itemFlags[length] = 1;
										capSlot[length] = -1;
									}
									Entity.frameData2 = new byte[capIdx.length];
									Entity.buffer = new byte[capIdx.length];
									Entity.buffer2 = new byte[capIdx.length];
									Entity.itemSlots = new byte[capIdx.length];
									for (int j = 0; j < Entity.frameData2.length; j++) {
										Entity.frameData2[j] = capIdx[j];
										Entity.buffer[j] = capCount[j];
										Entity.buffer2[j] = itemFlags[j];
										Entity.itemSlots[j] = capSlot[j];
									}
								}
							} else {
								// A missing table, or one whose first entry is 100, is rebuilt
								// with just this entity.
								Entity.frameData2 = new byte[1];
								Entity.buffer = new byte[1];
								Entity.buffer2 = new byte[1];
								Entity.itemSlots = new byte[1];
								Entity.frameData2[0] = (byte) typeCode;
								Entity.buffer[0] = Entity.selected.type;
								if (Entity.buffer[0] == 2) {
									Entity.buffer2[0] = Entity.selected.level;
									if (Entity.selected.alerted) {
										Entity.itemSlots[0] = 4;
									} else {
										Entity.itemSlots[0] = 7;
									}
								} else {
									Entity.buffer2[0] = 1;
									Entity.itemSlots[0] = -1;
								}
							}
							selectChannel(25, false);
							// The focused entity's record id is queued with tag 3 before it is
							// unregistered and focus is cleared.
							messageQueue.enqueue(Entity.focus.syncRecord.values[0], 3);
							Entity.unregisterEntity((Entity) Entity.focus);
							Entity.focus = null;
							// The cost comes from the still-selected entity, so this must run
							// before Entity.selected is nulled. The total is split back into a
							// high half (sum >> 16) and a truncated low short. For example, 70000
							// - 5000 = 65000 stores high 0 and low -536, which the mask turns back
							// into 65000 when the pair is read.
							int cost = getTerrainStat(Entity.typeToGroup(Entity.selected.type),
									Entity.selected.colorIndex, Entity.selected.level - 1);
							sum = ((heroStats.values[8] << 16) | (heroStats.values[9] & 0xffff)) - cost;
							heroStats.values[8] = (short) (sum >> 16);
							heroStats.values[9] = (short) sum;
							incrementActionCount();
							addEventFlag(8);
							Entity.selected = null;
							Entity.clearSelection();
							Entity.setMode((byte) 0);
							Entity.resetCamera();
							addEventFlag(49);
							// Removing a type-8 entity also fires trigger 30.
							if (subType == 8) {
								checkTriggers(30, -1, -1, -1);
							}
							break;
						}
						case 19:
							selectChannel(35, false);
							// Cancel: cycle 1 undoes a move, any other cycle drops the placement.
							// Then the redraw is flagged, mode is reset, and trigger 137 re-fires
							// check 3.
							if (Entity.cycle == 1) {
								Entity.resetMove();
							} else {
								Entity.cancelPlacement();
							}
							needsRedraw = true;
							mode = 0;
							if (getTriggerState(137) == 1) {
								checkTriggers(3, 1, -1, -1);
								return;
							}
							break;
						default:
							break;
					}
				}
				break;
			}
			case 4: {
				if (action == 0) {
					GameScreen.resetAllSlots();
					GameScreen.resetCounters2();
				}
				if (action == 2) {
					refreshView(currentEvent);
					// timers keep positions in fixed point with 8 fractional bits
					switch (actionStates[42]) {
						case 1: {
							// Each update moves the timer down by frameDelta * frameMillis / 1000.
							actionTimers[42][2] -= frameDelta * Screen.frameMillis / 1000;
							actionTimers[42][1] = Screen.clampValue(actionTimers[42][2]);
							int offset = tileGrid[1][16].valueAt(88);
							int gap = frameData[4][3][3] - (frameData[4][2][3] + offset);
							// The floor equals (offset + gap) * (3 - damageBase). With offset 10,
							// gap 20 and damageBase 1 it is 30 * 3 - 30 = 60. Reaching it stops
							// the slide and starts event eventDelays[42], which is 4, unless slot
							// 33 is open.
							int limit = (offset + gap) * 3 - damageBase * (offset + gap);
							if (actionTimers[42][1] <= limit) {
								actionTimers[42][1] = limit;
								actionStates[42] = 0;
								int eventId = eventDelays[42];
								if (!isSlotActive(33)) {
									startEvent(eventId);
								}
							}
							break;
						}
						case 2:
							actionTimers[42][2] += frameDelta * Screen.frameMillis / 1000;
							actionTimers[42][1] = Screen.clampValue(actionTimers[42][2]);
							// Counting back up, the slot closes once the derived value reaches
							// 150.
							if (actionTimers[42][1] >= 150) {
								applySlotDetail(42, false, false, 0);
							}
							break;
						default:
							break;
					}

					// Once the slide is idle, the slot is re-applied while an entity has focus.
					if (Entity.focus != null && isSlotActive(42) && actionStates[42] == 0) {
						applySlotDetail(42, false, true, 0);
					}
				}
				if (action == 5) {
					// No input is handled while slot 8 is open.
					if (isSlotActive(8)) {
						return;
					}
					switch (param) {
						case -2:
							// Param -2 re-applies the slot only when slot 33 is closed and slot 42
							// is open and idle. Channel 31 plays unless itemFlags2[38] is set.
							if (!isSlotActive(33) && isSlotActive(42) && actionStates[42] == 0) {
								if (!itemFlags2[38]) {
									selectChannel(31, false);
								}
								applySlotDetail(42, false, true, 0);
							}
							break;
						case 2:
						case 3:
						case 4:
						case 5:
							// Params 2 to 5 map to options 0 to 3, and the slot then starts
							// sliding back up.
							GameScreen.chooseOption(param - 2);
							actionStates[42] = 2;
							break;
						default:
							break;
					}
				}
				if (action == 6) {
					selectChannel(33, false);
					actionStates[42] = 1;
					// The slide starts at 150 << 8 = 38400 and counts down toward the floor
					// computed in the update.
					actionTimers[42][2] = 150 << 8;
				}
				if (action == 7) {
					actionStates[42] = 2;
					int offset = tileGrid[1][16].valueAt(88);
					int gap = frameData[4][3][3] - (frameData[4][2][3] + offset);
					int limit = (offset + gap) * 3 - damageBase * (offset + gap);
					// The reverse slide starts at the same floor and climbs to 150.
					actionTimers[42][2] = limit << 8;
				}
				break;
			}
			case 5: {
				if (action == 0) {
					GameScreen.resetAllSlots();
				}
				if (action == 2) {
					switch (actionStates[40]) {
						case 1:
							// Same slide as event 4 on slot 40, but with a fixed floor of 0.
							// Reaching it starts event eventDelays[40], which is 5.
							actionTimers[40][2] -= frameDelta * Screen.frameMillis / 1000;
							actionTimers[40][1] = Screen.clampValue(actionTimers[40][2]);
							if (actionTimers[40][1] <= 0) {
								actionTimers[40][1] = 0;
								actionStates[40] = 0;
								startEvent(eventDelays[40]);
							}
							break;
						case 2:
							actionTimers[40][2] += frameDelta * Screen.frameMillis / 1000;
							actionTimers[40][1] = Screen.clampValue(actionTimers[40][2]);
							if (actionTimers[40][1] >= 120) {
								applySlotDetail(40, false, false, 0);
							}
							break;
						default:
							break;
					}
				}
				if (action == 5) {
					switch (param) {
						case -2:
							if (actionStates[40] == 0) {
								applySlotDetail(40, false, true, 0);
							}
							break;
						case 2:
							GameScreen.confirmChoice(6);
							// Params 2 and 3 confirm the same choice and differ only in the
							// guardMode value they store.
							guardMode = 1;
							break;
						case 3:
							GameScreen.confirmChoice(6);
							guardMode = 0;
							break;
						default:
							break;
					}
				}
				if (action == 6) {
					actionStates[40] = 1;
					// 30720 equals 120 << 8, the same height at which the update closes the slot
					// when counting up.
					actionTimers[40][2] = 30720;
				}
				if (action == 7) {
					actionStates[40] = 2;
					actionTimers[40][2] = 0;
				}
				break;
			}
			case 6:
				GameScreen.updateCombatScreen(action, param);
				break;
			case 8: {
				if (action == 0) {
					GameScreen.resetStage();
					// needsRefresh lets the first draw after setup play its sound once.
					needsRefresh = true;
					if (isFirstFrame()) {
						applySlotDetail(42, false, true, 0);
						applySlotDetail(39, false, true, 0);
						GameScreen.packLevelState();
					}
					setVisibleFlag(8, 4, true);
					if (isFirstFrame()) {
						GameScreen.incLockCount();
					}
					// After the first frame in campaign state 11, a 5-update countdown is armed.
					// The update tests for zero before it decrements, so channel 32 plays on the
					// sixth update.
					if (!isFirstFrame() && campaignState == 11) {
						isAlertTimed = true;
						dropTimer2 = 5;
					}
					if (lastX != -1) {
						setFieldValue(8, 0, 5, lastX);
					}
					if (lastY != -1) {
						setFieldValue(8, 0, 6, lastY);
					}
				}
				if (action == 1) {
					if (isFirstFrame()) {
						applySlotDetail(39, true, true, 0);
						GameScreen.decLockCount();
					}
					if (!isSlotActive(33) && !isSlotActive(6)) {
						GameScreen.restoreFocus();
					}
				}
				if (action == 3) {
					if (needsRefresh) {
						// The draw plays channel 32 only while cursorMode is 0, and not in
						// campaign states 29 and 11 or while channel 24 plays. It then sets
						// cursorMode to 1, so the sound is not repeated.
						if (cursorMode == 0) {
							if (campaignState != 29 && campaignState != 11
									&& !hasChannelPlaying(24)) {
								selectChannel(32, false);
							}
							cursorMode = 1;
						}
						needsRefresh = false;
					}
					refreshView(currentEvent);
				}
				if (action == 2) {
					if (!isFirstFrame() && campaignState == 11) {
						if (isAlertTimed && dropTimer2 == 0) {
							selectChannel(32, false);
							isAlertTimed = false;
						}

						if (dropTimer2 > 0) {
							dropTimer2--;
						}
					}
					if (dialogOpen && isFirstFrame()) {
						// The dialog closes itself after about 2500 ms of summed frame time, or as
						// soon as an entity takes focus. The counter is then left at -1.
						timeoutCounter += Screen.frameMillis;
						if (timeoutCounter >= 2500 || Entity.focus != null) {
							timeoutCounter = -1;
							applySlotDetail(8, false, false, 0);
							applySlotDetail(39, true, true, 0);
							dialogOpen = false;
							if (eventRows[0][2] >= 0) {
								GameScreen.resumeGame(1);
							}
						}
					}
					if (isCreditsRunning) {
						// An empty credits section shows a fixed placeholder label instead of a
						// text id.
						if (eventData[creditsChapter][creditsSection].length == 0) {
							setLabel(8, 2, "Ora ono introne, klik meneh wae");
						} else {
							setLabel(8, 2, getTextByIndex(creditsStringId));
						}
					}
					// Field 3 of elements 2 and 1 is restored to its default first, so the
					// adjustment below does not build up across frames. measureText buckets choose
					// the effect: 1 to 5 use 67; 6 to 8 place the text at centerX - 85 and use 66;
					// larger values use 15; 0 applies nothing.
					int len = GameScreen.measureText(8, 2, labelTexts[8][2]);
					setFieldValue(8, 2, 3, itemDefaults[8][2][3]);
					setFieldValue(8, 1, 3, itemDefaults[8][1][3]);
					GameScreen.resetValue(8, 2, 3);
					switch (len) {
						case 0:
							break;
						case 1:
							GameScreen.applyEffect(8, 1, 67);
							break;
						case 2:
							GameScreen.applyEffect(8, 1, 67);
							break;
						case 3:
							GameScreen.applyEffect(8, 1, 67);
							break;
						case 4:
							GameScreen.applyEffect(8, 1, 67);
							break;
						case 5:
							GameScreen.applyEffect(8, 1, 67);
							break;
						case 6:
						case 7:
						case 8:
							setFieldValue(8, 2, 3, Screen.centerX() - 85);
							GameScreen.applyEffect(8, 1, 66);
							break;
						default:
							GameScreen.applyEffect(8, 1, 15);
							break;
					}
				}
				if (action == 5 && param == 3) {
					if (isCreditsRunning) {
						applySlotDetail(8, false, false, 0);
						// advance to the next credits line, section and chapter
						if (++creditsLine >= eventData[creditsChapter][creditsSection].length) {
							// A finished section 0 jumps to the last section of the chapter
							// (frameFlags row length minus 1). Any other finished section moves to
							// section 0 of the next chapter. For example, a chapter with 4
							// sections runs (c,0), then (c,3), then (c+1,0).
							creditsLine = 0;
							if (creditsSection == 0) {
								creditsSection = frameFlags[creditsChapter].length - 1;
							} else {
								creditsChapter++;
								creditsSection = 0;
							}
						}
						// Reaching chapter 136 stops the credits before eventData is read at that
						// index.
						if (creditsChapter == 136) {
							isCreditsRunning = false;
							return;
						}
						if (eventData[creditsChapter][creditsSection].length == 0) {
							// An empty section is shown at the position in itemTable row 0.
							int noticeX = itemTable[0][3];
							int noticeY = itemTable[0][4];
							resetMenu(8);
							showNotice("", noticeX, noticeY);
							setLabel(8, 2, "Ora ono introne, klik meneh wae");
							return;
						}
						short itemRow;
						int noticeX;
						int noticeY;
						// Column 3 of the line names an itemTable row that gives the position. -1
						// or 255 fall back to 16,33. Column 4 gives the text id.
						if ((itemRow = eventData[creditsChapter][creditsSection][creditsLine][3]) != -1
								&& itemRow != 255) {
							noticeX = itemTable[itemRow][3];
							noticeY = itemTable[itemRow][4];
						} else {
							noticeX = 16;
							noticeY = 33;
						}
						creditsStringId = eventData[creditsChapter][creditsSection][creditsLine][4];
						resetMenu(8);
						showNotice("", noticeX, noticeY);
						setLabel(8, 2, getTextByIndex(creditsStringId));
						return;
					}
					// Outside the credits, a nonzero field 10 on element 4 plays channel 17. On
					// the first frame slot 8 is closed and slot 39 reopened before the game
					// resumes.
					if (frameData[8][4][10] != 0) {
						selectChannel(17, false);
					}
					if (isFirstFrame()) {
						applySlotDetail(8, false, false, 0);
						applySlotDetail(39, true, true, 0);
					}
					GameScreen.resumeGame(1);
				}
				break;
			}
			case 9: {
				if (action == 0) {
					setPendingItem(9);
					GameScreen.resetStage();
					isMenuActive = true;
					GameScreen.prepareTransition(GameScreen.transitionFor(currentEvent), true);
					// eventRows[0][6] == 1 enables element 2 with firstExtra and stores 0 in its
					// field 10. Otherwise the element is disabled and the field holds 1.
					if (eventRows[0][6] == 1) {
						setFlagOn(9, 6, false);
						setEnabled(9, 2, true);
						setLabel(9, 2, firstExtra);
						setFieldValue(9, 2, 10, 0);
					} else {
						setFlagOn(9, 6, false);
						setEnabled(9, 2, false);
						setFieldValue(9, 2, 10, 1);
					}
					setLabel(9, 5, firstText);
					setLabel(9, 1, firstName);
					GameScreen.packLevelState();
				}
				if (action == 1) {
					clearPendingItem();
					// A pending state of 1 is dropped when the screen closes.
					if (Entity.pendingState == 1) {
						Entity.pendingState = -1;
					}
				}
				if (action == 3) {
					if (isMenuActive) {
						isMenuActive = false;
					}
					GameScreen.drawOverlay();
					refreshView(currentEvent);
				}
				if (action == 5) {
					if (param == 3 || param == 4) {
						// Closing flags a redraw unless isReturning was set, and isReturning is
						// cleared either way. Slot 3 is closed whenever selectedIndex2 is nonzero
						// (which also clears screen 2's flag 0), but when it is 0 only while
						// menuIndex is -1 or less.
						if (!isReturning) {
							needsRedraw = true;
						}
						isReturning = false;
						if (selectedIndex2 == 0) {
							if (menuIndex <= -1) {
								applySlotDetail(3, false, false, 0);
							}
						} else {
							applySlotDetail(3, false, false, 0);
							setFlagOn(2, 0, false);
						}
						if (param == 3) {
							// Param 3 plays channel 29 unless eventRows[0][2] is 1 or 2. When it
							// is 54 the thread sleeps 300 ms first. Then the game resumes with 1.
							if (eventRows[0][2] != 1 && eventRows[0][2] != 2) {
								if (eventRows[0][2] == 54) {
									try {
										Thread.sleep(300L);
									} catch (Exception interruptedexception) {
									}
								}
								selectChannel(29, false);
							}
							GameScreen.resumeGame(1);
						} else {
							// Param 4 resumes with 0 and activates slot 47 instead.
							isReturning = false;
							selectChannel(35, false);
							GameScreen.resumeGame(0);
							setSlotActive(47, true);
						}
						prepareScreen();
						GameScreen.finishScreen();
						return;
					}
					if (param == 6) {
						delayFrames = 0;
					}
				}
				break;
			}
			case 10: {
				if (action == 0) {
					GameScreen.resetStage();
					isMenuActive = true;
					GameScreen.prepareTransition(GameScreen.transitionFor(currentEvent), true);
					// When both bonus fields are set, text 138 is filled by replacing "#1" with
					// nameTable[1][bonusIndex] and "#2" with the amount. Otherwise the stored name
					// and text are shown.
					if (bonusAmount != 0 && bonusIndex != 0) {
						// A pending new tip restores field 3 of element 1 from frameData, and the
						// flag is consumed.
						if (hasNewTip) {
							setFieldValue(10, 1, 3, frameData[10][1][3]);
							hasNewTip = false;
						}
						setLabel(10, 3, getTextByIndex(16));
						String bonusText = getTextByIndex(138);
						int bon = bonusIndex;
						setLabel(10, 1,
								replaceAll(
										replaceAll(bonusText, "#1", nameTable[1][bon]),
										"#2", new StringBuffer().append("").append(bonusAmount).toString()));
						refreshHud();
						selectChannel(1, false);
					} else {
						if (hasNewTip) {
							setFieldValue(10, 1, 3, frameData[10][1][3]);
							hasNewTip = false;
						}
						setLabel(10, 1, firstName);
						setLabel(10, 3, firstText);
					}
					GameScreen.packLevelState();
				}
				// The bonus is cleared on close only if both fields were set.
				if (action == 1 && bonusAmount != 0 && bonusIndex != 0) {
					bonusAmount = 0;
					bonusIndex = 0;
					GameScreen.clearPopup();
				}
				if (action == 3) {
					if (isMenuActive) {
						isMenuActive = false;
					}
					refreshView(currentEvent);
					GameScreen.drawOverlay();
				}
				if (action == 5 && param == 2) {
					selectChannel(29, false);
					applySlotDetail(1, false, false, 0);
					if (!hasSavedGame) {
						hasSavedGame = true;
					}
					// Resume runs only for a non-negative eventRows[0][2]. After finishing, a
					// label matching text 5310 focuses the current player and copies
					// isFirstFrame() into flag 3 of screen 6.
					if (eventRows[0][2] >= 0) {
						GameScreen.resumeGame(1);
					}
					prepareScreen();
					GameScreen.finishScreen();
					if (isIntroShown() && labelTexts[10][1] != null) {
						String introText = getTextByIndex(5310);
						if (labelTexts[10][1].equals(introText)) {
							focusEntity(true, currentPlayer, (byte) 0);
							setFlagOn(6, 3, isFirstFrame() & true);
						}
					}
				}
				break;
			}
			case 12:
				GameScreen.handleScreen12(action, param);
				break;
			case 13:
				GameScreen.handleScreen13(action, param);
				break;
			case 14: {
				if (action == 0) {
					// An open slot 40 is closed before this screen sets up.
					if (isSlotActive(40)) {
						applySlotDetail(40, false, false, 0);
					}
					setPendingItem(14);
					GameScreen.resetAllSlots();
					GameScreen.prepareTransition(GameScreen.transitionFor(currentEvent), true);
					GameScreen.loadEntries();
					GameScreen.packLevelState();
					setLabel(14, 30, getTextByIndex(26));
					// Labels 32 and 31 show option values 2 and 1 for currentUnitId.
					setLabel(14, 32, new StringBuffer().append("")
							.append(GameScreen.getOptionValue(currentUnitId, 2)).toString());
					setLabel(14, 31, new StringBuffer().append("")
							.append(GameScreen.getOptionValue(currentUnitId, 1)).toString());
					setFlagOn(14, 22, isSkipAllowed);
					if (isShopOpen) {
						isShopOpen = false;
					}
					selectChannel(32, false);
				}
				if (action == 1) {
					clearPendingItem();
					GameScreen.restoreFocus();
					isShopOpen = false;
					if (!hasSavedGame) {
						hasSavedGame = true;
					}
				}
				if (action == 2) {
					// Unlike events 4 and 5, there is no per-frame motion here. State 1 zeros
					// column 0 and starts eventDelays[33], which is 14, on the next update, and
					// state 2 closes the slot.
					switch (actionStates[33]) {
						case 1:
							actionTimers[33][0] = 0;
							actionStates[33] = 0;
							startEvent(eventDelays[33]);
							break;
						case 2:
							applySlotDetail(33, false, false, 0);
							break;
						default:
							break;
					}
				}
				if (action == 3) {
					GameScreen.drawOverlay();
					refreshView(currentEvent);
				}
				if (action == 5) {
					switch (param) {
						case 15:
							selectChannel(29, false);
							// After the first frame in campaign state 6 or 26, param 15 closes
							// slot 33 instead of selecting option 1.
							if (!isFirstFrame() && (campaignState == 6 || campaignState == 26)) {
								applySlotDetail(33, false, false, 0);
								break;
							}
							GameScreen.selectOption(currentUnitId, 1);
							break;
						case 16:
							selectChannel(29, false);
							GameScreen.selectOption(currentUnitId, 2);
							break;
						case 17:
							selectChannel(29, false);
							GameScreen.selectOption(currentUnitId, 3);
							break;
						case 22: {
							// Param 22 re-applies slots 42 and 33, then sets column 12 of the last
							// frameFlags row of the current unit to 1.
							applySlotDetail(42, false, true, 0);
							applySlotDetail(33, false, true, 0);
							int unitId = currentUnitId;
							int last = frameFlags[unitId].length - 1;
							frameFlags[unitId][last][12] = 1;
							break;
						}
						case 27:
							selectChannel(35, false);
							GameScreen.closeMenu(false);
							break;
						default:
							break;
					}
				}
				if (action == 6) {
					actionStates[33] = 1;
					// Seeded as -(120 << 8). Only state 1 is read by the update, so the value
					// itself does not change its outcome.
					actionTimers[33][2] = -30720;
				}
				if (action == 7) {
					actionStates[33] = 2;
					actionTimers[33][2] = 0;
				}
				break;
			}
			case 15:
				GameScreen.handleScreen15(action, param);
				break;
			case 17:
				GameScreen.handleScreen17(action, param);
				break;
			case 20: {
				if (action == 0) {
					setPendingItem(20);
					// The summary rows live only for this screen. summaryTable holds stat table 4
					// just long enough for fillSummary and is nulled right after.
					resetState();
					GameScreen.refreshSlots();
					GameScreen.resetStage();
					GameScreen.prepareTransition(GameScreen.transitionFor(currentEvent), true);
					GameScreen.packLevelState();
					refreshHud();
					Entity.clearRange(0, 4);
					setFlagOn(3, 17, false);
					setFlagOn(3, 19, false);
					summaryCount = 0;
					summaryRows = new int[10][6];
					summaryTable = getStatTable(4);
					setLabel(20, 11, new StringBuffer().append("").append(heroStats.values[7]).toString());
					setLabel(20, 4, getTextByIndex(73));
					setLabel(20, 5, getTextByIndex(16));
					int val1;
					// Stat table 0 is indexed by level minus 2, so a level below 2 has no row;
					// level 5 reads row 3. Columns 1 and 2 hold two rewards, and a zero hides its
					// label and icon instead of applying it.
					if ((val1 = getStatTable(0)[heroStats.values[7] - 2][1]) != 0) {
						setLabel(20, 12, Screen.formatStat(val1, selectedIndex, "\u00a0"));
						applyPrimaryReward(val1);
					} else {
						setEnabled(20, 12, false);
						setVisibleFlag(20, 13, false);
					}
					int val2;
					if ((val2 = getStatTable(0)[heroStats.values[7] - 2][2]) != 0) {
						setLabel(20, 15, Screen.formatStat(val2, selectedIndex, "\u00a0"));
						GameScreen.applySecondaryReward(val2);
					} else {
						setEnabled(20, 15, false);
						setVisibleFlag(20, 14, false);
					}
					GameScreen.fillSummary();
					summaryTable = null;
					GameScreen.startSummary();
					isSummaryShown = true;
				}
				if (action == 2) {
					// Channel 1 plays once, on the first update after setup.
					if (isSummaryShown) {
						isSummaryShown = false;
						selectChannel(1, false);
					}
					refreshView(currentEvent);
					// In summaryState 1 the labels are refreshed from the same rows without
					// applying the rewards again.
					if (summaryState == 1) {
						setLabel(20, 11,
								new StringBuffer().append("").append(heroStats.values[7]).toString());
						int val1;
						if ((val1 = getStatTable(0)[heroStats.values[7] - 2][1]) != 0) {
							setLabel(20, 12, Screen.formatStat(val1, selectedIndex, "\u00a0"));
						}
						int val2;
						if ((val2 = getStatTable(0)[heroStats.values[7] - 2][2]) != 0) {
							setLabel(20, 15, Screen.formatStat(val2, selectedIndex, "\u00a0"));
						}
					}
				}
				if (action == 1) {
					// clearPendingItem is skipped while keyHeld[12] is set. Closing then fires
					// trigger 37 with the level, and opens slot 39 unless Entity.cycle is 2 or
					// gameMode2 is 6.
					if (!keyHeld[12]) {
						clearPendingItem();
					}
					GameScreen.clearPopup();
					summaryState = 0;
					checkTriggers(37, heroStats.values[7], -1, -1);
					summaryRows = null;
					if (Entity.cycle != 2 && gameMode2 != 6) {
						applySlotDetail(39, true, false, 0);
					}
					GameScreen.restoreFocus();
				}
				if (action == 5) {
					switch (param) {
						case 3:
							selectChannel(29, false);
							try {
								// Param 3 sleeps 100 ms, opens slot 16 and sets bit value 2 in
								// clearColor. It also opens slot 12 once if a spell was pending.
								Thread.sleep(100L);
							} catch (Exception interruptedexception1) {
							}
							GameScreen.prepareTransition(16, false);
							applySlotDetail(16, false, false, 0);
							clearColor |= 2;
							if (hasPendingSpell) {
								hasPendingSpell = false;
								applySlotDetail(12, true, false, 0);
							}
							break;
						default:
							break;
					}
				}
				if (action == 3) {
					GameScreen.drawOverlay();
					// Field 9 of element 2 works as a one-shot request: it sets field 7, shows the
					// tab, and is then reset to 0.
					if (frameData[20][2][9] == 1) {
						setFieldValue(20, 2, 7, 1);
						setTabVisible(20, true);
						setFieldValue(20, 2, 9, 0);
					}
				}
				break;
			}
			case 21:
				GameScreen.handleScreen21(action, param);
				break;
			case 25:
				GameScreen.handleScreen25(action, param);
				break;
			case 28: {
				if (action == 0) {
					setPendingItem(28);
					// Needs Entity.focus to be non-null. Type 1 units take their slot from
					// unitTable2 column 10 + level and their title from column 25. Other types use
					// slot 9 and a fixed title, with typeCode still their colorIndex.
					Unit unit = Entity.focus;
					int slotIndex = 9;
					byte typeCode = unit.colorIndex;
					String title;
					if (unit.type == 1) {
						typeCode = unit.colorIndex;
						slotIndex = unitTable2[typeCode][10 + unit.level];
						int nameIndex = unitTable2[typeCode][25];
						title = nameTable[1][nameIndex];
					} else {
						title = "Castle";
					}
					setLabel(28, 6, title);
					setLabel(28, 2, getTextByIndex(115));
					// Column 44 is the capacity. Once tileCounts reaches it, the action is
					// disabled and dimmed, and the count label reads like "5/5".
					if (Entity.tileCounts[slotIndex] >= unitTable2[typeCode][44]) {
						setEnabled(28, 2, false);
						GameScreen.setDimmed(28, 5, true);
					} else {
						setEnabled(28, 2, true);
						GameScreen.setDimmed(28, 5, false);
					}
					setLabel(28, 3, new StringBuffer().append(Entity.tileCounts[slotIndex]).append("/")
							.append(unitTable2[typeCode][44]).toString());
					setLabel(28, 4, getTextByIndex(102));
					setButtonLabel(28, 5, getTextByIndex(116));
					// The two stats come from columns 27 + level and 30 + level of the focused
					// unit's row.
					int stat = unitTable2[Entity.focus.colorIndex][27 + unit.level];
					setLabel(28, 11, new StringBuffer().append("").append(stat).toString());
					int stat2 = unitTable2[Entity.focus.colorIndex][30 + unit.level];
					setLabel(28, 12, new StringBuffer().append("").append(stat2).toString());
					int firstStat = Entity.getUnitStat(slotIndex, 1);
					int secondStat = Entity.getUnitStat(slotIndex, 2);
					setFieldValue(28, 1, 5, firstStat);
					setFieldValue(28, 1, 6, secondStat);
					GameScreen.resetStage();
					GameScreen.prepareTransition(GameScreen.transitionFor(currentEvent), true);
					GameScreen.packLevelState();
					selectChannel(32, false);
				}
				if (action == 1) {
					clearPendingItem();
					GameScreen.restoreFocus();
				}
				if (action == 3) {
					GameScreen.drawOverlay();
					refreshView(currentEvent);
				}
				if (action == 5) {
					if (param == 5) {
						// Param 5 resolves a pending state of 1 by setting resultFlag and closing
						// slot 32. It then fills the same slot chosen at setup up to its column-44
						// capacity.
						if (Entity.pendingState == 1) {
							Entity.resultFlag = 1;
							Entity.pendingState = -1;
							selectChannel(29, false);
							applySlotDetail(32, false, false, 0);
						}
						int unitId = 9;
						Unit unit = Entity.focus;
						byte typeCode = unit.colorIndex;
						if (unit.type == 1) {
							typeCode = unit.colorIndex;
							unitId = unitTable2[typeCode][10 + unit.level];
						}
						GameScreen.fillSlot(unitId, unitTable2[typeCode][44]);
						// Selection is kept only while the current player holds a command other
						// than -1.
						if (currentPlayer == null || currentPlayer.command == -1) {
							Entity.deselect();
						}
						return;
					}
					if (param == 7) {
						if (Entity.pendingState == 1) {
							selectChannel(35, false);
							Entity.pendingState = -1;
							applySlotDetail(32, false, false, 0);
						}
						if (currentPlayer == null || currentPlayer.command == -1) {
							Entity.deselect();
						}
					}
				}
				break;
			}
			case 29:
				GameScreen.handleScreen29(action, param);
				break;
			case 32:
				GameScreen.handleScreen32(action, param);
				break;
			case 34:
				GameScreen.handleScreen34(action, param);
				break;
			case 38:
				GameScreen.handleScreen38(action, param);
				break;
			case 39:
				GameScreen.handleScreen39(action, param);
				break;
			case 40:
				GameScreen.handleScreen40(action, param);
				break;
			case 41:
				GameScreen.handleScreen41(action, param);
				break;
			case 42:
				GameScreen.handleScreen42(action, param);
				break;
			case 44:
				GameScreen.handleScreen44(action, param);
				break;
			case 45:
				GameScreen.handleScreen45(action, param);
				break;
			case 48:
				GameScreen.handleScreen48(action, param);
				break;
			case 49:
				GameScreen.handleScreen49(action, param);
				break;
			case 50:
				GameScreen.handleScreen50(action, param);
				break;
			case 51: {
				if (action == 0) {
					GameScreen.resetStage();
					isMenuActive = true;
					GameScreen.prepareTransition(GameScreen.transitionFor(currentEvent), true);
					setLabel(51, 2, firstText);
					if (eventRows[0][4] == 1) {
						// For toneIndex 2 the portrait is read from column 4 and the effect from
						// column 5. The name suffix is text 7209 + toneIndex in row 1 and 7234 +
						// toneIndex in row 0.
						GameScreen.setPortrait(letter_info[1][toneIndex << 1]);
						GameScreen.applyEffect(51, 3, letter_info[1][(toneIndex << 1) + 1]);
						GameScreen.applyEffect(51, 6, 1);
						setLabel(51, 1, new StringBuffer().append(firstName).append(" ")
								.append(getTextByIndex(7209 + toneIndex)).toString());
					} else {
						GameScreen.setPortrait(letter_info[0][toneIndex << 1]);
						GameScreen.applyEffect(51, 3, letter_info[0][(toneIndex << 1) + 1]);
						GameScreen.applyEffect(51, 6, 0);
						setLabel(51, 1, new StringBuffer().append(firstName).append(" ")
								.append(getTextByIndex(7234 + toneIndex)).toString());
					}
					GameScreen.packLevelState();
				}
				if (action == 3) {
					if (isMenuActive) {
						isMenuActive = false;
					}
					refreshView(currentEvent);
					GameScreen.drawOverlay();
				}
				if (action == 5 && param == 4) {
					selectChannel(29, false);
					applySlotDetail(2, false, false, 0);
					if (eventRows[0][2] >= 0) {
						GameScreen.resumeGame(1);
					}
					prepareScreen();
					GameScreen.finishScreen();
				}
				break;
			}
			case 55:
				GameScreen.handleScreen55(action, param);
				break;
			case 57: {
				if (action == 0) {
					if (isFirstFrame()) {
						setPendingItem(57);
					}
					refreshHud();
					GameScreen.incLockCount();
					Entity.clearRange(0, 4);
					selectChannel(32, false);
					// This diagnostic string stays as the label when actionType is not 0 or 1, or
					// when a type-0 category falls outside 0 to 6.
					String actionText = new StringBuffer()
							.append("s_JoySys_ActionIdx = ").append(actionIndex)
							.append(" s_JoySys_ActionType = ").append(actionType).toString();
					entryType = 1;
					switch (actionType) {
						case 0: {
							// The text id is a category base plus actionIndex % 8. For example,
							// actionIndex 11 in category 1 gives 2432 + 3 = 2435. Category 5 uses
							// base 2496.
							int category = Entity.actionCategory(actionIndex, 2);
							int offset = actionIndex % 8;
							switch (category) {
								case 0:
									actionText = getTextByIndex(offset + 2424);
									break;
								case 1:
									actionText = getTextByIndex(offset + 2432);
									break;
								case 2:
									actionText = getTextByIndex(offset + 2440);
									break;
								case 3:
									actionText = getTextByIndex(offset + 2448);
									break;
								case 4:
									actionText = getTextByIndex(offset + 2456);
									break;
								case 5:
									actionText = getTextByIndex(offset + 2496);
									break;
								case 6:
									actionText = getTextByIndex(offset + 2464);
									break;
								default:
									break;
							}
							break;
						}
						case 1: {
							int textId = -1;
							// Type 1 maps indexes 0 to 5 to fixed text ids. Any other index passes
							// -1 to getTextByIndex.
							switch (actionIndex) {
								case 0:
									textId = 2391;
									break;
								case 1:
									textId = 2390;
									break;
								case 2:
									textId = 2401;
									break;
								case 3:
									textId = 2400;
									break;
								case 4:
									textId = 2392;
									break;
								case 5:
									textId = 2402;
									break;
								default:
									break;
							}
							actionText = getTextByIndex(textId);
							break;
						}
						default:
							break;
					}

					setLabel(57, 2, actionText);
					GameScreen.resetAllSlots();
					GameScreen.prepareTransition(GameScreen.transitionFor(currentEvent), true);
					GameScreen.packLevelState();
				}
				if (action == 2) {
					// countdown is in milliseconds and is shown in whole seconds, so 65000 shows
					// as 65. The popup closes slot 26 once eventActive is 0.
					setLabel(57, 4, formatTime(countdown / 1000));
					if (eventActive == 0) {
						applySlotDetail(26, false, false, 0);
					}
				}
				if (action == 1) {
					if (isFirstFrame()) {
						clearPendingItem();
					}
					GameScreen.clearPopup();
					GameScreen.decLockCount();
					GameScreen.restoreFocus();
				}
				if (action == 5) {
					switch (param) {
						case 1:
							// Both params close slot 26 through transition 26. Param 5 first
							// performs the joy action with the stored type and index.
							GameScreen.restoreFocus();
							selectChannel(35, false);
							GameScreen.prepareTransition(26, false);
							applySlotDetail(26, false, false, 0);
							break;
						case 5:
							selectChannel(17, false);
							GameScreen.performJoyAction(actionType, actionIndex);
							GameScreen.prepareTransition(26, false);
							applySlotDetail(26, false, false, 0);
							break;
						default:
							break;
					}

				}
				if (action == 3) {
					GameScreen.drawOverlay();
				}
				break;
			}
			case 58:
				// Event 58 is handled by this class's own handleScreen58 instead of by a
				// GameScreen handler.
				handleScreen58(action, param);
				break;
			default:
				break;
		}
	}
}
