import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends GameState {

	private static void setTimer(int type) {
		pendingState = type;
		// A newly set pending state always starts from step 0.
		pendingStep = 0;
	}

	/**
	 * In every layer where both data and defaults are loaded, the flag of each type-6 cell is
	 * cleared.
	 */
	static void clearFlaggedEntries() {
		if (layerData != null) {
			for (int id = 0; id < layerData.length; id++)
				if (layerData[id] != null && defaultScreenData[id] != null) {
					int layerIndex = id;
					if (layerData[layerIndex] != null
							&& defaultScreenData[layerIndex] != null)
						for (int i = 0; i < layerData[layerIndex].length; i++) {
							if (getCellType(layerIndex, i) == 6)
								setCellFlag(layerIndex, i, false);
						}
				}
		}
	}

	private static void markSlot(int unitId) {
		layerData[20][unitId][7] = 1;
	}

	static boolean advanceTimer(int unit, int tab) {
		byte data[];
		// Bytes 2-3 hold the cursor, 6-7 the limit and 8-9 the counter, each a short written low
		// byte first.
		short cursor = toShort((data = cellFlags[unit][tab])[2], data[3]);
		if (cellRects[unit][tab][cursor][2] == 1) {
			short value = (short) (toShort(data[8], data[9]) + 1);
			data[8] = (byte) value;
			data[9] = (byte) (value >>> 8);
			// The cursor moves on once the counter reaches the limit. The counter is not reset
			// here.
			if (value >= toShort(data[6], data[7])) {
				int index = toShort(data[2], data[3]);
				index++;
				data[2] = (byte) index;
				data[3] = (byte) (index >>> 8);
			}
		} else {
			// Offline the scene counter counts each non-timed step; online it stays at 0.
			if (!isConnected()) {
				currentScene++;
			} else {
			currentScene = 0;
			}

			if (currentScene == 12 && !isConnected()) {
				Entity.grid[0][1][6].anchorY = 0;
			}
			if (currentScene == 24 && isConnected());
			int index_timer = toShort(data[2], data[3]);
			index_timer++;
			data[2] = (byte) index_timer;
			data[3] = (byte) (index_timer >>> 8);
		}

		if(isConnected()){
			saveState();
			MenuScreen.advanceTimer();
		}
		return true;
	}

	private static void selectItem(int type) {
		Unit found;
		if ((found = Entity.findFirstOfKind(type)) == null) {
			// No actor of this kind was found, so the screen moves to state 6 with savedIndex 4.
			savedIndex = 4;
			selectChannel(19);
			setNextState(6);
			return;
		} else {
			Entity.focusOnActor(found);
			applyActive(33, false, true);
			applyActive(42, false, true);
			return;
		}
	}

	static String formatCount(int count) {
		String label;
		if (count >= 1000000) {
			label = GameState.textFromCode(83);

			boolean mode = false;
			int millions = count / 1000000;
			// Example: 2,350,000 gives millions 2 and tenThousands 35, so '%' becomes 2 and '#'
			// becomes 35; 2,050,000 keeps "05".
			int tenThousands = count % 1000000 / 10000;
			String trailing = (new StringBuffer()).append("").append(tenThousands).toString();
			if (trailing.length() == 1)
				trailing = (new StringBuffer()).append("0").append(trailing).toString();
			// A trailing zero is dropped, so 2,300,000 shows '#' as "3". At 2,000,000 the padded
			// "00" switches the template to "% " plus its last character, and '#' is never filled.
			if (trailing.length() == 2 && trailing.charAt(1) == '0') {
				if (trailing.charAt(0) == '0') {
					mode = true;
					String str1 = (new StringBuffer()).append("% ").append(
							label.charAt(label.length() - 1)).toString();
					label = str1;
				} else {
					trailing = (new StringBuffer()).append("")
							.append(trailing.charAt(0)).toString();
				}
			}
			messageArgs[0] = Display2.formatNumber(millions, initialSlot,
					"\240");
			label = GameState.fillPlaceholders(label, messageArgs,
					'%');
			if (!mode) {
				messageArgs[0] = trailing;
				label = GameState.fillPlaceholders(label, messageArgs,
						'#');
			}
		} else if (count >= 10000) {
			label = GameState.textFromCode(143);
			// Example: 12,345 gives thousands 12 and hundreds 3; 12,000 gives hundreds 0, and the
			// ",#" or ".#" part is cut from the template.
			int thousands = count / 1000;
			int hundreds = (count - thousands * 1000) / 100;
			messageArgs[0] = Display2.formatNumber(thousands, initialSlot,
					"\240");
			label = GameState.fillPlaceholders(label, messageArgs,
					'%');
			if (hundreds > 0) {
				messageArgs[0] = (new StringBuffer()).append("").append(
						hundreds).toString();
				label = GameState.fillPlaceholders(label, messageArgs,
						'#');
			} else if (label.indexOf(",#") >= 0) {
				label = GameState.replaceAllOccurrences(label, ",#", "");
			} else {
				label = GameState.replaceAllOccurrences(label, ".#", "");
			}
		} else {
			label = Display2.formatNumber(count, initialSlot,
					"\240");
		}
		return label;
	}

	static void updateEntries() {
		entityCount = 0;
		for (int i = 0; i < entityArray.length; i++)
			entityArray[i] = null;

		miscCount = 0;
		if (Entity.units != null) {
			Entity units[];
			int total = (units = Entity.units).length;
			for (int idx = 0; idx < total; idx++) {
				Entity unit = units[idx];
				if (unit != null) {
					unit.locked = false;
					switch (unit.displayState) {
					case 1:
						// At most four units of this state are listed per pass; the rest are
						// skipped.
						if (miscCount < 4) {
							unit.updateMapIndex();
							entityList[miscCount++] = unit;
							int insertAt = -1;
							// The key orders by row, then column, while posX stays below 1024.
							// Example: posY 2, posX 5 gives 2053.
							int sortKey = (unit.posY << 10) + unit.posX;
							for (int i = 0; i < miscCount; i++) {
								if ((entityList[i].posY << 10)
										+ entityList[i].posX > sortKey) {
									insertAt = i;
									break;
								}
							}
							// keep the list ordered by row, then column
							if (insertAt >= 0) {
								// The new unit was appended at miscCount - 1. Entries from
								// insertAt onward move up one place to free insertAt for it.
								for (int shift = miscCount - 2; shift >= insertAt; shift--)
									entityList[shift + 1] = entityList[shift];

								entityList[insertAt] = unit;
								if (cameraDirty)
									unit.applyDisplay();
							}
						}
						break;

					case 2:
					case 5:
						registerUnit(unit);
						break;
					case 3:
					case 6:
					case 7: {
						registerUnit(unit);
						break;
					}
					case 4:
						registerUnit(unit);
						break;

					}
				}
			}
			if (cameraDirty) {
				cameraDirty = false;
				// The visible rectangle is the camera position widened by 28 on each side
				// horizontally and 14 vertically.
				viewBounds[0] = (0 + camX) - 28;
				viewBounds[1] = (0 + camY) - 14;
				viewBounds[2] = (128 + camX) + 28;
				viewBounds[3] = (160 + camY) + 14;
			}
		}
		if (entityCount > 0)
			sortSprites(entityArray, 0, entityCount - 1);
		if (miscCount > 0)
			sortSprites(entityList, 0, miscCount - 1);
	}

	public static void updateFrame() {
		if (!showMenu)
			return;

		Entity.updateMovement();
		// Both coordinates at -1 mean no view was captured since the last frame. Images are
		// reloaded once on entering that state.
		if (lastCamX == -1 && lastCamY == -1) {
			if (imagesLoaded)
				reloadAllImages();
			imagesLoaded = false;
		}
		if (lastCamX == -1 && lastCamY == -1)
			return;
		imagesLoaded = true;
		Animation.setCamera(camX, camY);
		// The animation cache is flushed once 20 sprites have been counted.
		if (spriteCount >= 20) {
			Animation.redrawAll();
			spriteCount = 0;
		}
		Animation.render((Graphics) null, 0, 0, 0);

		// The view is drawn only once per camera update; the next frame waits until the camera
		// position is set again.
		lastCamX = -1;
		lastCamY = -1;
	}

	private static void addEntry(byte group, int value) {
		for (int j = lastKey; j < lastMapY; j++) {
			// Entries are four shorts each: group, value, table index and -1. Live entries run
			// from lastKey up to lastMapY.
			int cursor = j << 2;
			// A duplicate group and value pair is ignored.
			if (tileData[cursor] == group && tileData[cursor + 1] == value)
				return;
		}

		// The new entry goes at the old lastMapY, which is then raised by one.
		int j = (++lastMapY - 1) << 2;
		tileData[j] = (short) group;
		tileData[j + 1] = (short) value;
		tileData[j + 2] = (short) findTableIndex(group, (short) value);
		tileData[j + 3] = -1;
	}

	private static void handleMoveInput() {

		if ((Display2.isKeyHeld(5) || Display2.isKeyHeld(11))
				&& currentKey == 17) {
			if (isSpecialTileSet())
				return;
			savedPos = fieldPos;

			if (canSave) {
				if (isCellActive(17, 9)) {
					activateSlot(savedPos, itemY);
				} else if (isVisible(17, 25)) {
					fireAction(17, 25);
					Display2.clearKeys();
				} else if (hintState == 1) {
					fireAction(17, 8);
					Display2.clearKeys();
				}
			} else {
				if (currentScene == 35) {
					fireAction(17, lastHintValue);
					Display2.clearKeys();
				}

			}

		} else if ((Display2.isKeyHeld(4) || Display2.isKeyHeld(12))
				&& currentKey == 17) {

			if (isCellActive(17, 9)) {
				reversed = false;
				if (isCellActive(17, 5)) {
					// Within a group of three slots, an empty middle slot (-1) is jumped when the
					// third slot is filled.
					if (slotPos % 3 == 0 && slotFlags[slotPos + 1] == -1
							&& slotFlags[slotPos + 2] != -1)
						++slotPos;
					++slotPos;
				}

			} else {
				if (slotFlags.length > 0
						&& !isLocked(17, 11 + slotCursor
								* slotFlags.length)
						&& isVisible(17, 11 + slotCursor
								* slotFlags.length)) {
					fireAction(17, 11 + slotCursor
							* slotFlags.length);
				}
			}

		} else if ((Display2.isKeyHeld(3) || Display2.isKeyHeld(10))
				&& currentKey == 17) {

			if (isCellActive(17, 9)) {
				if (slotFlags.length > 0) {

					setToggled(17, 11 + slotCursor
							* slotFlags.length, false);
					fireAction(17, 11 + slotCursor
							* slotFlags.length);
					setToggled(17, 11 + slotCursor
							* slotFlags.length, true);
				}
				listView.itemCount = 0;
			} else if (isCellActive(17, 6)) {
				// Mirror of the rightward skip: from the third slot, an empty middle slot is
				// jumped.
				if (slotPos % 3 == 2 && slotFlags[slotPos - 1] == -1
						&& slotFlags[slotPos - 2] != -1)
					--slotPos;
				--slotPos;
			}

		} else if ((Display2.isKeyHeld(1) || Display2.isKeyHeld(8))
				&& prevActiveFlags[38]) {
			if (isCellActive(17, 9)) {
				int count = listView.itemCount;
				if (fieldPos <= 0)
					return;
				setCellFlag(27, fieldPos * 7 + 3, false);
				activateSlot(--fieldPos, itemX);
				if (count > 2)
					if (!reversed) {
						// The list scrolls by two rows every second step. The parity counts from
						// the top, or from the bottom once the end was reached.
						if (fieldPos % 2 == 1)
							listView.scrollBy(0, listView
									.itemHeight(fieldPos) << 1);
					} else if ((count - 1 - fieldPos) % 2 == 0)
						listView.scrollBy(0, listView.itemHeight(fieldPos) << 1);
				if (fieldPos <= 0)
					reversed = false;
				MenuScreen.selectChannel(35);
			} else {
				int previous = slotCursor;
				// The slot cursor wraps around. Each slot's cell is 11 + slot * slotFlags.length
				// in layer 17.
				if (slotCursor > 0)
					--slotCursor;
				else
					slotCursor = slotCount - 1;
				int iCurslot2 = slotCursor;
				int times = 0;

				// skip locked slots, giving up after one full turn
				while (isLocked(17,
						11 + iCurslot2 * slotFlags.length)) {
					if (iCurslot2 > 0) {
						--iCurslot2;
					} else {
						iCurslot2 = slotCount - 1;
					}
					++times;
					if (times == slotCount) {
						return;
					}
				}

				boolean visible = isVisible(17, 11 + iCurslot2
						* slotFlags.length);
				// The channel sounds only when the cursor really lands on a different, visible
				// slot.
				if (!isLocked(
						17,
						11 + iCurslot2 * slotFlags.length)
						&& visible && previous != iCurslot2) {
					selectChannel(35);
				}
				slotCursor = iCurslot2;

				if (!visible)
					return;
				showSlotList(iCurslot2);
			}
		} else if ((Display2.isKeyHeld(2) || Display2.isKeyHeld(14))
				&& prevActiveFlags[38]) {
			if (isCellActive(17, 9)) {
				int count = listView.itemCount;
				if (fieldPos + 1 >= listView.itemCount)
					return;
				setCellFlag(27, fieldPos * 7 + 3, false);
				activateSlot(++fieldPos, itemX);
				if (count > 2)
					if (!reversed) {
						if (fieldPos % 2 == 0)
							listView.scrollBy(0, -listView
									.itemHeight(fieldPos) << 1);
					} else if ((count - 1 - fieldPos) % 2 == 1)
						listView.scrollBy(0, -listView
								.itemHeight(fieldPos) << 1);
				// Reaching the last row flips the scroll parity; reaching row 0 flips it back.
				if (fieldPos >= count - 1)
					reversed = true;
				MenuScreen.selectChannel(35);
			} else {
				int previous = slotCursor;
				if (slotCursor < slotCount - 1)
					++slotCursor;
				else
					slotCursor = 0;
				int coffset = slotCursor;
				int times = 0;

				// skip locked slots, giving up after one full turn
				while (isLocked(17,
						11 + coffset * slotFlags.length)) {
					if (coffset < slotCount - 1) {
						++coffset;
					} else {
						coffset = 0;
					}
					++times;
					if (times == slotCount) {
						return;
					}
				}

				boolean visible = isVisible(17, 11 + coffset
						* slotFlags.length);
				if (!isLocked(17,
						11 + coffset * slotFlags.length)
						&& visible && previous != coffset) {
					selectChannel(35);
				}
				slotCursor = coffset;

				if (!visible)
					return;
				showSlotList(coffset);
			}
		} else if (Display2.isKeyHeld(19) && prevActiveFlags[38]
				&& canSave) {
			fireAction(17, 2);
		} else if (Display2.isKeyHeld(18) && prevActiveFlags[38]) {

			if (canSave) {
				if (isVisible(17, 7)
						&& !isLocked(17, 7)) {
					setShortAt(17, 23, 16, 0);
					fireAction(17, 7);
				}
			} else {

				if (lastHint == 17 && currentScene == 33) {
					fireAction(17, lastHintValue);
					Display2.clearKeys();
				}
			}
		}

		if (isCellActive(17, 9)) {
			if (layerData[27] == null)
				return;
			short ch1 = defaultScreenData[27][0][6];
			if (listView != null) {
				for (int row = 0; row < listView.itemCount; ++row) {
					// Layer 27 has 7 cells per row. Rows whose cell 3 is visible get 115 instead
					// of the default.
					setCellStat(27, row * 7, ch1);
					if (isVisible2(27, row * 7 + 3)) {
						setCellStat(27, row * 7, 115);
					}
				}
			}
		}
	}

	public static void handleScreen17(int event, int arg) {
		if (event == 2) {
			currentKey = 17;
			handleMoveInput();
		}
		if (event == 3) {
			updateTimer();
			updateAnimations(selectedId);
		}
	}

private static void handleMenuInput2() {

			if (currentKey == 21) {
				int slotTotal = getActiveSlots().length;

				int action = Display2.getPressedKey();

				// while offline only the confirm keys are handled
				if (!isConnected()) {
					// Actions other than confirm become -1, so none of the cases below match.
					if (action != 5 && action != 11)
						action = -1;
				}
				switch (action) {
				case 1:
				case 8: {
					if (slotModes[0] == 3) {
						if (itemCursor > 0) {
							setCellFlag(22, itemIds[itemCursor], false);
							selectChannel(35);
							--itemCursor;
						}
						itemView.scrollBy(0, itemView.itemHeight(itemCursor));
					} else {
						if (stepState == 1) {
							MenuScreen.selectChannel(35);
						}
						if (MenuScreen.hasPendingItem()) {
							if (stepState > 0 && --stepState == 1) {
								// The count starts at -1, so it equals slotTotal - 1 only when
								// every slot is both locked and visible.
								int lockedCount = -1;
								for (int idx = 0; idx < slotTotal; ++idx) {
									if (isLocked(21,
											getActiveSlots()[idx])
											&& isVisible(21,
													getActiveSlots()[idx])) {
										++lockedCount;
									} else if (isVisible(21,
											getActiveSlots()[idx])) {
										stepIndex = (byte) idx;
									}
								}
								// With every slot locked there is nothing to pick at step 1, so
								// the step moves on to 2.
								if (lockedCount == slotTotal - 1) {
									++stepState;
								}
							}
							switch (stepState) {
							case 0: {
								MenuScreen.setCellFlag(21, 11, false);
								MenuScreen.setCellFlag(21, getActiveSlots()[stepIndex], false);
								stepIndex = 0;
								break;
							}
							case 1: {
								MenuScreen.setCellFlag(21, getActiveSlots()[stepIndex], true);
								MenuScreen.setCellFlag(21, 11, false);
								break;
							}
							case 2: {
								MenuScreen.setCellFlag(21, 11, true);
								MenuScreen.setCellFlag(21, getActiveSlots()[stepIndex], false);
								stepIndex = 0;
								break;
							}
							}
						}
					}
					break;
				}
				case 2:
				case 14: {
					if (slotModes[0] == 3) {

						if (itemCursor < itemIds.length - 1) {
							setCellFlag(22, itemIds[itemCursor], false);
							selectChannel(35);
							++itemCursor;
						}
						itemView.scrollBy(0, -itemView.itemHeight(itemCursor));
					} else {
						if (hasPendingItem()) {

							int maxStep;
							// Step 2 is reachable only while cell 11 is not locked.
							if (!isLocked(21, 11)) {
								maxStep = 2;
							} else {
								maxStep = 1;
							}
							if (stepState < maxStep) {
								selectChannel(35);
								if (++stepState == 1) {
									int lockedCount = -1;
									for (int idx = 0; idx < slotTotal; ++idx) {
										if (isLocked(21,
												getActiveSlots()[idx])
												&& isVisible(21,
														getActiveSlots()[idx])) {
											++lockedCount;
										} else if (isVisible(21,
												getActiveSlots()[idx])) {
											stepIndex = (byte) idx;
										}
									}
									if (lockedCount == slotTotal - 1) {
										++stepState;
									}
								}
							}
							switch (stepState) {
							case 0: {
								stepIndex = 0;
								break;
							}
							case 1: {
								setCellFlag(21, getActiveSlots()[stepIndex], true);
								setCellFlag(21, 11, false);
								break;
							}
							case 2: {
								MenuScreen.setCellFlag(21, 11, true);
								MenuScreen.setCellFlag(21, getActiveSlots()[stepIndex], false);
								stepIndex = 0;
								break;
							}
							}
						}

					}
					break;
				}
				case 5:
				case 11: {
					if (slotModes[0] == 3) {

						if (isVisible(22, itemIds[itemCursor])) {
							switch (itemIds[itemCursor] % 14) {
							case 2: {
								int j_todobuy = itemCursor;

								byte itemSlot = slotIndexes[j_todobuy];
								Entity k_unit_mainplayerp = selectedEntity;
								boolean proceed;
								// This block only decides proceed. Each early break also shows a
								// message or changes state.
								check: {
									if (canSave) {
										int tileType = Entity.statAt(itemSlot, 1);
										int i_destcuchi = getTable(19)[itemSlot][4];
										boolean destEmpty = tileType == 3
												&& Entity.grid[0][0][i_destcuchi] == null;
										int otherIndex = Entity.statAt(itemSlot, 6);
										if (tileType != 1) {
											// Tile type 2, or type 3 with an occupied destination,
											// needs a board unit at the tile's index 4 whose
											// colOffset is -1.
											if (tileType == 2 || tileType == 3 && !destEmpty) {
												Entity target = Entity.grid[0][0][Entity.statAt(itemSlot, 4)];
												if (target == null || target.command != -1) {
													selectChannel(28);
													int tableRow = getTable(1)[Entity.statAt(itemSlot, 4)][2];
													String message = replaceAllOccurrences(textFromCode(117),
															"#1", lookupText(tableRow, 1));
													showMessage(3, message);
													proceed = false;
													break check;
												}
											}
											if (otherIndex == -1 && !destEmpty) {
												proceed = true;
												break check;
											}
										}
										Unit k_unit_other;
										// With no unit at otherIndex, or an empty destination, the
										// screen moves to state 6 with savedIndex giving the
										// reason.
										boolean hasOther = (k_unit_other = (Unit) Entity.grid[0][1][otherIndex]) != null;
										if (!hasOther || destEmpty) {
											applyActive(34, false,
													false);
											if (!hasOther) {
												if (Entity.hasEntry(otherIndex)) {
													savedIndex = 3;
												} else {
													savedIndex = 1;
												}
											} else if (destEmpty) {
												savedIndex = 0;
											}
											MenuScreen.setNextState(6);
											proceed = false;
										} else if (k_unit_other.kind == 2
												|| k_unit_other.kind == 3) {
											applyActive(34, false, false);
											Entity.focusOnActor(k_unit_other);
											proceed = false;
										} else {
											proceed = true;
										}
									} else {
										proceed = true;
									}
								}

								if (currentChannel != 28) {
									selectChannel(29);
									try {
										// Blocks the calling thread for 100 ms after the channel
										// is selected.
										Thread.sleep(100L);
									} catch (Exception me) {
									}
								}
								if (proceed) {
									if (canSave) {
										selectedEntity.setAction((int) itemSlot);
									}
									applyActive(34, false, false);
									applyActive(39, true, true);
									if (!canSave) {
										if (purchaseMode == 1 || purchaseMode == 2) {
											MenuScreen.triggerEvents(200,22,2, -1);
										}
										if (purchaseMode == 2) {
											selectedEntity.setAction(0);
										} else {
											selectedEntity.command = -1;
										}
									}
								}
							}
							break;
							}
						}
					} else if (!MenuScreen.hasPendingItem()) {
						if (isVisible2(21, 11)
								&& !isLocked(21, 11)
								&& isVisible(21, 11)) {
							fireAction(21, 11);
						}
					} else {
						switch (stepState) {
						case 1: {
							MenuScreen.selectChannel(35);
							fireAction(21, getActiveSlots()[stepIndex]);
							break;
						}
						case 2: {
							fireAction(21, 11);
							break;
						}
						}
					}
					Display2.clearKeys();
					break;
				}
				case 19: {
					if (lastHintValue == -1 || lastHintValue == 23) {
						fireAction(21,23);
						pendingScreen = 21;
						break;
					}
					return;
				}
				}
				// Re-marks the current mode cell after any action, in case it was cleared above.
				if (layerData[21] != null && !isVisible2(21, slotModes[0])) {
					setCellFlag(21, slotModes[0], true);
				}
				if (slotModes[0] == 3) {
					if (layerData[22] != null && !isVisible2(22, itemIds[itemCursor])) {
						setCellFlag(22, itemIds[itemCursor], true);
					}
				} else {
					byte bs[];
					switch (stepState) {
					case 1: {
						if ((bs = getActiveSlots()) != null && bs.length > 0) {
							MenuScreen.setCellFlag(21, bs[stepIndex], true);
						}
						MenuScreen.setCellFlag(21, 11, false);
						break;
					}
					case 2: {
						bs = getActiveSlots();
						MenuScreen.setCellFlag(21, 11, true);
						if (bs != null && bs.length > 0) {
							MenuScreen.setCellFlag(21, bs[stepIndex], false);
						}
						break;
					}
					}
				}
				if (layerData[22] == null) {
					return;
				}
				short ch = defaultScreenData[22][0][6];
				if (itemView != null) {
					if (isConnected()) {
						for (int row = 0; row < itemView.itemCount; row++) {
							// Layer 22 has 14 cells per row. The first cell of the cursor row gets
							// 116, and the others get the screen default.
							setCellStat(22, row * 14, ch);
							if (row == itemCursor) {
								setCellStat(22, row * 14, 116);
							}
						}
					} else {
						setCellStat(22, 0, 116);
					}
				}
			}
		}

	static void updateScrollFlags() {
		// Two entries per line, rounded up: 5 entries give 3 lines with layoutFlag 1.
		int lineScreen = thisScreen.size() / 2;
		if (thisScreen.size() % 2 == 1) {
			++lineScreen;
			layoutFlag = 1;
		} else {
			layoutFlag = 0;
		}
		// Cell 18 shows while lines remain below the current position; cell 17 shows once pressX
		// is past 3.
		int lineHang = pressX / 2 + 1;
		if (pressX > 3) {
			setVisible(13, 17, true);
		} else {
			setVisible(13, 17, false);
		}
		if (lineHang < lineScreen) {
			setVisible(13, 18, true);
		} else {
			setVisible(13, 18, false);
		}
	}

	static void refreshListRows(int offset) {

		int limit = slotIds.length;
		// Every row is first reset to 158 in column 2. Then the first affordableCount default rows
		// are copied in, starting offset rows down.
		for (int i = 0; i < limit; i++)
			setShortAt(13, i + 5, 2, 158);
		// offset + affordableCount must stay within the rows of layer 13.
		for (int i = 0; i < affordableCount; i++) {
			setShortAt(13, offset + 5 + i, 2, defaultScreenData[13][i + 5][2]);

			setShortAt(13, offset + 5 + i, 3, defaultScreenData[13][i + 5][3]);
		}
	}

}
