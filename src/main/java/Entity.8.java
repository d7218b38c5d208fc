public class Entity implements Renderable, Updatable {

	public static Entity[] units;

	public static Entity[][][] grid = new Entity[5][6][];

	public static byte gridWidth = 25;

	public static byte cellHeight = 2;

	/**
	 * gridWidth and cellHeight must stay declared above these arrays. Static initializers run in
	 * textual order, and non-final fields read earlier are still 0.
	 */
	public static byte[] tileData = new byte[Entity.gridWidth * Entity.gridHeight];

	public static short[] cellShorts = new short[Entity.cellHeight * Entity.gridHeight];

	static byte activeFlag = 1;

	public byte kind = -1;

	public byte direction = 0;

	public static byte defaultCode = 1;

	public static byte defaultSub = 0;

	public static Unit selected;

	public static Unit hovered;

	public static boolean blockedFlag;

	public static int counter = 0;

	public static boolean dirty = false;

	int duration = 0;

	static byte cycle = 0;

	public static byte mode = 0;

	public static Unit focus;

	public static byte actionCode = 0;

	boolean moving;

	byte command;

	static byte ownerCode = 3;

	int currentRoute = -1;

	int spriteIndex = -1;

	int actionCode2 = -1;

	int cycle2 = -1;

	int screenY;

	byte type;

	int posX;

	int posY;

	int depth;

	Animation anim;

	private Animation moveAnim;

	Sprite frameSet;

	private int visibility = 0;

	int[] bounds = new int[4];

	protected byte renderGroup;

	boolean boundsValid;

	private static int cornerAX;

	private static int cornerBX;

	private static int cornerCX;

	private static int cornerDX;

	private static int cornerAY;

	private static int cornerBY;

	private static int cornerCY;

	private static int cornerDY;

	static boolean ready = false;

	private static int defaultX;

	private static int defaultY;

	byte group;

	static void refreshAll() {
		// Only grid group [0][4] is refreshed, and null slots are skipped.
		for (int index = 0; index < grid[0][4].length; index++) {
			if (grid[0][4][index] != null) {
				grid[0][4][index].tick();
			}
		}
	}

	final void render() {
		if (this instanceof Unit) {
			Unit unit = (Unit) this;
			int cameraX = GameState.camX;
			int cameraY = GameState.camY;
			int footprint = unit.radius + 1;
			// corners of the diamond-shaped footprint around the unit
			cornerAX = posX - 48;
			cornerAY = posY;
			// The diamond is built from 24 by 12 steps. Size 2 gives footprint 3, so B is A + (72,
			// -36), C is B + (72, 36) and D is C + (-72, 36).
			cornerBX = cornerAX + footprint * 24;
			cornerBY = cornerAY - footprint * 12;
			cornerCX = cornerBX + footprint * 24;
			cornerCY = cornerBY + footprint * 12;
			cornerDX = cornerCX - footprint * 24;
			cornerDY = cornerCY + footprint * 12;
			// This parses as type == 2 || (type == 8 && radius >= 3). Radius 3 uses frame 0 of the
			// ring animation.
			if (type == 2 || type == 8 && unit.radius >= 3) {
				int sizeFrame = 0 + (unit.radius - 3);
				drawTinted(GameState.sprites[3][35], sizeFrame, posX, posY);
			}
			// Each step draws one tile on each of the four edges and skips tiles off the grid.
			// Frame 5 marks a blocked placement, 4 a free one.
			for (int step = 0; step < footprint; step++) {
				int tileFrame = blockedFlag ? 5 : 4;
				int leftX = cornerAX + step * 24;
				int leftY = cornerAY - step * 12;
				if (cellAt(leftX, leftY) != -1) {
					GameState.sprites[3][33].drawFrame(Display2.graphics, tileFrame, leftX - cameraX, leftY - cameraY, 0);
				}
				int topX = cornerBX + step * 24;
				int topY = cornerBY + step * 12;
				if (cellAt(topX, topY) != -1) {
					GameState.sprites[3][33].drawFrame(Display2.graphics, tileFrame, topX - cameraX, topY - cameraY, 0);
				}
				int rightX = cornerCX - step * 24;
				int rightY = cornerCY + step * 12;
				if (cellAt(rightX, rightY) != -1) {
					GameState.sprites[3][33].drawFrame(Display2.graphics, tileFrame, rightX - cameraX, rightY - cameraY, 0);
				}
				int bottomX = cornerDX - step * 24;
				int bottomY = cornerDY - step * 12;
				if (cellAt(bottomX, bottomY) != -1) {
					GameState.sprites[3][33].drawFrame(Display2.graphics, tileFrame, bottomX - cameraX, bottomY - cameraY, 0);
				}
			}
		}
		if (spriteIndex != -1) {
			drawTinted(frameSet, spriteIndex, posX, posY - 8);
			// Shift binds tighter than &, so this tests bit currentRoute of activeMask.
			if (type == 2 && (1L << currentRoute & GameState.activeBits) > 0L) {
				drawTinted(frameSet, 1, posX, posY - 8);
				return;
			}
		} else if (actionCode2 != -1) {
			positionSprite(anim, posX, posY - 8);
			anim.draw();
		}
	}

	/**
	 * Stores screen coordinates on the sprite; a null target is ignored.
	 */
	protected final void positionSprite(Animation target, int x, int y) {
		if (target != null) {
			int screenX = x - GameState.camX;
			int screenY = y - GameState.camY;
			target.x = screenX;
			target.y = screenY;
		}
	}

	final void updateDepthKey() {
		if (kind == 6) {
			int offsetX = 0;
			boolean compact = anim.animType == 0 || anim.animType == 4 || anim.animType == 11
					|| anim.animType == 2 || anim.animType == 6 || anim.animType == 9;
			int offsetY;
			if (anim.animType == 8) {
				offsetY = 24;
			} else if (compact) {
				offsetX = 12;
				offsetY = 6;
			} else {
				offsetX = 6;
				offsetY = 3;
			}
			// + binds tighter than <<, so this is (posY + offsetY) * 1024 plus x. y dominates the
			// ordering, and x breaks ties only while posX + offsetX stays within 0..1023. posY 100
			// and posX 50 give 102450.
			depth = (posY + offsetY << 10) + (posX + offsetX);
			return;
		}
		depth = (posY << 10) + posX;
	}

	final boolean isOnScreen() {
		updateBounds();
		if (bounds == null) {
			visibility = 0;
		} else if (bounds[0] <= 400 && bounds[2] >= 0 && bounds[1] <= 240 && bounds[3] >= 0) {
			visibility = 1;
		} else {
			visibility = 2;
		}
		if (visibility == 1) {
			return true;
		}
		return false;
	}

	final void updateBounds() {
		boolean useAttached = false;
		Unit unit;
		// Preview-sprite bounds are recomputed on every call, and boundsValid stays false for
		// them.
		if (this instanceof Unit && (unit = (Unit) this).group == 2 && unit.type != 1 && unit.previewSprite != null) {
			useAttached = true;
			boundsValid = false;
		}
		if (type == 0) {
			boundsValid = false;
		}
		// Taken together these three checks return whenever boundsValid is set, because type
		// cannot equal 11, 13 and 15 at once, so cached bounds are kept untouched.
		if (boundsValid && type != 11) {
			return;
		}
		if (boundsValid && type != 13) {
			return;
		}
		if (boundsValid && type != 15) {
			return;
		}
		if (!useAttached) {
			boundsValid = true;
		}
		if (useAttached) {
			Unit owner = (Unit) this;
			Sprite sheet = owner.previewSprite.sprite;
			int sequence;
			if ((sequence = owner.previewSprite.animType) == -1) {
				return;
			}
			int frameIndex = owner.previewSprite.frameIndex;
			int flags = owner.previewSprite.variant;
			sheet.getTransformedFrameBounds(bounds, sequence, frameIndex, 0, 0, flags);
		} else if (anim == null && frameSet != null) {
			frameSet.getFrameBounds(bounds, spriteIndex, 0, 0, frameSet.flags);
		} else if (anim != null) {
			Sprite sheet = anim.sprite;
			if (type != 0) {
				if (sheet == null) {
					return;
				}
				int sequence;
				if ((sequence = anim.animType) == -1) {
					sequence = 0;
				}
				int frameIndex = anim.frameIndex;
				int flags = anim.variant;
				sheet.getTransformedFrameBounds(bounds, sequence, frameIndex, 0, 0, flags);
			}
		}
		// Each edge moves from frame-local to screen space here, and the scroll step below adds
		// cameraX - prevCameraX back, so the final box is relative to the previous camera. Local
		// left -10, posX 200 and prevCameraX 50 give 140, whatever cameraX is.
		bounds[0] = bounds[0] + posX - GameState.camX;
		bounds[1] = bounds[1] + posY - GameState.camY;
		bounds[2] = bounds[2] + posX - GameState.camX;
		bounds[3] = bounds[3] + posY - GameState.camY;
		if (moveAnim != null) {
			int[] extra = new int[4];
			Sprite sheet;
			if ((sheet = moveAnim.sprite) != null) {
				sheet.getTransformedFrameBounds(extra, 41, moveAnim.frameIndex, 0, 0, moveAnim.variant);
				extra[0] = extra[0] + posX - GameState.camX;
				extra[1] = extra[1] + posY - GameState.camY;
				extra[2] = extra[2] + posX - GameState.camX;
				extra[3] = extra[3] + posY - GameState.camY;
				if (extra[0] < bounds[0]) {
					bounds[0] = extra[0];
				}
				if (extra[1] < bounds[1]) {
					bounds[1] = extra[1];
				}
				if (extra[2] > bounds[2]) {
					bounds[2] = extra[2];
				}
				if (extra[3] > bounds[3]) {
					bounds[3] = extra[3];
				}
			}
		}
		int scrollX = GameState.camX - GameState.lastX;
		int scrollY = GameState.camY - GameState.prevCamY;
		bounds[0] += scrollX;
		bounds[1] += scrollY;
		bounds[2] += scrollX;
		bounds[3] += scrollY;
	}

	public void drawIcon() {
		drawSprite(frameSet, spriteIndex, posX, posY, 0);
	}

	private void refreshRenderGroup() {
		if (group != 2) {
			setRenderGroup(defaultRenderGroup());
		}
	}

	public byte defaultRenderGroup() {
		int group;
		if (anim != null) {
			group = 3;
		} else {
			group = 2;
		}
		return (byte) group;
	}

	public final void setRenderGroup(byte renderGroup) {
		// Changing group repaints the old area first; a switch to group 5 skips that repaint.
		if (renderGroup != this.renderGroup && renderGroup != 5) {
			invalidate();
		}
		this.renderGroup = renderGroup;
	}

	public final void invalidate() {
		if (anim == null) {
			GameState.addSprite(frameSet, spriteIndex, posX, posY);
			if (this instanceof Unit && GameState.sprites[3][35] != null) {
				Unit unit = (Unit) this;
				if (type == 2 || type == 8 && unit.radius >= 3 && unit.stance == 0) {
					int sizeFrame = 0 + (unit.radius - 3);
					GameState.addSprite(GameState.sprites[3][35], sizeFrame, posX, posY);
				}
				return;
			}
		} else {
			GameState.addSprite(anim.sprite, anim.currentFrame(), posX, posY);
		}
	}

	public void drawAt() {
		if (anim == null) {
			drawTinted(frameSet, spriteIndex, posX, posY);
			return;
		}
		anim.draw();
	}

	protected final void drawTinted(Sprite anim, int frameIndex, int x, int y) {
		// This casts this to Unit unconditionally, so it may only run on Unit instances. Any other
		// Entity throws ClassCastException, including through drawAt() when anim is null.
		if (((Unit) this).isOwnedPiece()) {
			// Grouped as (highlight active && rank 1) || (rank <= 2 && action
			// sequence 37 or 38).
			if (GameState.isHighlightActive() && Unit.rank == 1
					|| Unit.rank <= 2 && ((Unit) this).secondaryAnim != null
							&& (((Unit) this).secondaryAnim.animType == 37 || ((Unit) this).secondaryAnim.animType == 38)) {
				cycle2 = 1;
			} else {
				cycle2 = 0;
			}
			drawRelative(anim, frameIndex, x, y, cycle2);
			return;
		}
		drawRelative(anim, frameIndex, x, y, 0);
	}

	private static void drawRelative(Sprite anim, int frameIndex, int x, int y, int palette) {
		if (anim == null) {
			return;
		}
		int screenX = x - GameState.camX;
		int screenY = y - GameState.camY;
		anim.setPalette(palette);
		anim.drawFrame(Display2.graphics, frameIndex, screenX, screenY, 0);
	}

	/**
	 * Unlike drawRelative, no camera offset is subtracted here, so x and y are drawn as given.
	 */
	public static void drawSprite(Sprite anim, int frameIndex, int x, int y, int palette) {
		if (anim != null) {
			anim.setPalette(palette);
			Animation.drawFrame(anim, frameIndex, x, y, 0, ready);
		}
	}

	public static int tileScreenX(int x, int y) {
		return cellX(cellAt(x, y)) + 24;
	}

	public static int tileScreenY(int x, int y) {
		return cellY(cellAt(x, y));
	}

	static int cellX(int cell) {
		int column = cell % GameState.gridWidth;
		int row = cell / GameState.gridWidth;
		// Inverse of columnAt and rowAt: column 2, row 1 maps to gridOriginX, gridOriginY + 48.
		return GameState.gridOriginX + (column - row) * 24 - 24;
	}

	static int cellY(int cell) {
		int column = cell % GameState.gridWidth;
		int row = cell / GameState.gridWidth;
		return GameState.gridOriginY + (column + row) * 12 + 12;
	}

	static int snapToTileX(int x, int y) {
		// This uses the formula from cellX without the grid bounds check, so it also snaps
		// positions off the grid.
		int column = columnAt(x, y);
		int row = rowAt(x, y);
		return GameState.gridOriginX + (column - row) * 24 - 24;
	}

	static int snapToTileY(int x, int y) {
		int column = columnAt(x, y);
		int row = rowAt(x, y);
		return GameState.gridOriginY + (column + row) * 12 + 12;
	}

	// isometric screen position to grid column, rounding toward negative infinity
	static int columnAt(int x, int y) {
		x++;
		int scaledX = (x - GameState.gridOriginX) * 12;
		int scaledY = (y - GameState.gridOriginY) * 24;
		// 576 is 12 * 48, one tile in both scaled axes. After the increment, dx 24 and dy 12 give
		// 288 + 288 = 576, so column 1.
		int column = (scaledX + scaledY) / 576;
		// Integer division truncates toward zero, so negative sums are moved one column lower.
		if (scaledX + scaledY < 0) {
			return column - 1;
		}
		return column;
	}

	// isometric screen position to grid row, rounding toward negative infinity
	static int rowAt(int x, int y) {
		x++;
		int scaledX = (x - GameState.gridOriginX) * 12;
		int scaledY;
		// Same scaling as columnAt with the x term subtracted. dx 24 and dy 12 give 0, so row 0.
		int row = ((scaledY = (y - GameState.gridOriginY) * 24) - scaledX) / 576;
		if (scaledY - scaledX < 0) {
			return row - 1;
		}
		return row;
	}

	static void fillCells(int x, int y, int value, int tag, int size) {
		fillCells(x, y, value, tag, size, false);
	}

	static void fillCells(int x, int y, int value, int tag, int size, boolean wide) {
		fillCells(x, y, value, tag, size, wide, false);
	}

	static void fillCells(int x, int y, int value, int tag, int size, boolean wide, boolean trimmed) {
		int origin;
		if ((origin = cellAt(x, y)) < 0) {
			return;
		}
		// tag in the high 16 bits, value in the low ones
		int packed = tag << 16 | value;
		if (!wide) {
			for (int rowStep = 0; rowStep < size; rowStep++) {
				// Rows stack upward from origin and columns run rightward. setCell rejects only
				// negative indices, so callers must keep the footprint below gridWidth *
				// gridHeight.
				int rowOffset = rowStep * GameState.gridWidth;
				if (trimmed) {
					for (int column = 0; column < size - 1; column++) {
						setCell(origin + column - rowOffset, packed);
					}
				} else {
					for (int column = 0; column < size; column++) {
						setCell(origin + column - rowOffset, packed);
					}
				}
			}
			return;
		}
		for (int rowStep = 0; rowStep < size; rowStep++) {
			int rowOffset = rowStep * GameState.gridWidth;
			// Wide fills are always 9 columns across, whatever size is.
			for (int column = 0; column < 9; column++) {
				setCell(origin + column - rowOffset, packed);
			}
		}
	}

	static boolean setCell(int cell, int value) {
		if (cell < 0) {
			return false;
		}
		GameState.flagGrid[cell / GameState.gridWidth][cell % GameState.gridWidth] = value;
		return true;
	}

	static int cellAt(int x, int y) {
		return cellIndex(columnAt(x, y), rowAt(x, y));
	}

	private static int cellIndex(int column, int row) {
		if (column < 0) {
			return -1;
		}
		if (row < 0) {
			return -1;
		}
		if (column >= GameState.gridWidth) {
			return -1;
		}
		if (row >= GameState.gridHeight) {
			return -1;
		}
		return row * GameState.gridWidth + column;
	}

	/**
	 * Directions 0 to 3 step one row or column, 4 to 7 two, 8 to 11 three, and 12 to 15 go
	 * diagonally. Column moves refuse to wrap across a row edge, and row moves rely on the final
	 * range check. Unknown directions return the cell unchanged.
	 */
	private static int neighbor(int cell, int direction) {
		if (cell < 0) {
			return -1;
		}
		if (cell >= GameState.gridWidth * GameState.gridHeight) {
			return -1;
		}
		switch (direction) {
			case 0:
				cell -= GameState.gridWidth;
				break;
			case 1:
				cell += GameState.gridWidth;
				break;
			case 2:
				if (cell % GameState.gridWidth <= 0) {
					return -1;
				}
				cell--;
				break;
			case 3:
				if (cell % GameState.gridWidth >= GameState.gridWidth - 1) {
					return -1;
				}
				cell++;
				break;
			case 4:
				cell -= GameState.gridWidth << 1;
				break;
			case 5:
				cell += GameState.gridWidth << 1;
				break;
			case 6:
				if (cell % GameState.gridWidth <= 1) {
					return -1;
				}
				cell -= 2;
				break;
			case 7:
				if (cell % GameState.gridWidth >= GameState.gridWidth - 2) {
					return -1;
				}
				cell += 2;
				break;
			case 8:
				cell -= GameState.gridWidth * 3;
				break;
			case 9:
				cell += GameState.gridWidth * 3;
				break;
			case 10:
				if (cell % GameState.gridWidth <= 2) {
					return -1;
				}
				cell -= 3;
				break;
			case 11:
				if (cell % GameState.gridWidth >= GameState.gridWidth - 3) {
					return -1;
				}
				cell += 3;
				break;
			case 12:
				if (cell % GameState.gridWidth != 0 && cell / GameState.gridWidth != 0) {
					cell -= GameState.gridWidth + 1;
					break;
				}
				return -1;
			case 13:
				if (cell % GameState.gridWidth != 0 && cell / GameState.gridWidth != GameState.gridWidth - 1) {
					cell += GameState.gridWidth - 1;
					break;
				}
				return -1;
			case 14:
				if (cell % GameState.gridWidth != GameState.gridWidth - 1 && cell / GameState.gridWidth != 0) {
					cell -= GameState.gridWidth - 1;
					break;
				}
				return -1;
			case 15:
				if (cell % GameState.gridWidth != GameState.gridWidth - 1
						&& cell / GameState.gridWidth != GameState.gridWidth - 1) {
					cell += GameState.gridWidth + 1;
					break;
				}
				return -1;
			default:
				break;
		}
		if (cell < 0) {
			return -1;
		}
		if (cell >= GameState.gridWidth * GameState.gridHeight) {
			return -1;
		}
		return cell;
	}

	private static int boundedCellAt(int x, int y) {
		int column = columnAt(x, y);
		int row = rowAt(x, y);
		if (column < 0) {
			return -1;
		}
		if (row < 0) {
			return -1;
		}
		if (column >= GameState.gridWidth) {
			return -1;
		}
		if (row >= GameState.gridHeight) {
			return -1;
		}
		return row * GameState.gridWidth + column;
	}

	private static boolean computeAnchor(int x, int y, int size) {
		int tileX = snapToTileX(x, y);
		int tileY = snapToTileY(x, y);
		int offset;
		// Sizes outside 1..6 return false and leave defaultX and defaultY from the previous call,
		// which placeUnit and dragUnit then use.
		switch (size) {
			case 1:
				offset = 0;
				break;
			case 2:
				offset = 2;
				break;
			case 3:
				offset = 4;
				break;
			case 4:
			case 5:
			case 6:
				offset = 8;
				break;
			default:
				return false;
		}
		defaultX = tileX;
		defaultY = tileY;
		switch (offset) {
			case 2:
				defaultX -= 24;
				defaultY -= 12;
				break;
			case 4:
				defaultX -= 48;
				break;
			case 8:
				defaultX -= 72;
				defaultY -= 12;
				break;
			default:
				defaultX = tileX;
				defaultY = tileY;
				break;
		}
		return true;
	}

	private static void placeUnit(Unit unit, int x, int y) {
		computeAnchor(x, y, unit.radius);
		unit.posX = defaultX;
		unit.posY = defaultY;
		updateBlocked(unit);
	}

	private static void updateBlocked(Unit unit) {
		blockedFlag = isAreaBlocked(boundedCellAt(unit.posX, unit.posY), unit.radius);
	}

	static boolean isAreaBlocked(int cell, int size) {
		if (cell < 0) {
			return true;
		}
		boolean blocked = false;
		if (cell >= 0 && cell < GameState.gridWidth * GameState.gridHeight) {
			int firstCorner;
			int secondCorner;
			int thirdCorner;
			// These are the corners of a ring one cell outside the footprint. With gridWidth 10,
			// cell 55 and size 2 they are 64, 34, 37 and 67, and the loop below visits the 12
			// perimeter cells of rows 3 to 6, columns 4 to 7.
			int fourthCorner = (thirdCorner = (secondCorner = (firstCorner = cell - 1 + GameState.gridWidth)
					- GameState.gridWidth * (size + 1)) + (size + 1)) + GameState.gridWidth * (size + 1);
			if (cell % GameState.gridWidth == 0) {
				return true;
			}
			if (cell + size % GameState.gridWidth == 0) {
				return true;
			}
			if (cell == 0) {
				return true;
			}
			if ((cell - (size - 1) * GameState.gridHeight + size) % GameState.gridWidth == 0) {
				return true;
			}
			// border ring around the footprint
			for (int step = 0; step <= size && !blocked; step++) {
				int rowOffset = step * GameState.gridWidth;
				if (isCellBlocked(firstCorner - rowOffset)) {
					blocked = true;
				}
				if (isCellBlocked(secondCorner + step)) {
					blocked = true;
				}
				if (isCellBlocked(thirdCorner + rowOffset)) {
					blocked = true;
				}
				if (isCellBlocked(fourthCorner - step)) {
					blocked = true;
				}
			}
			// cells inside the footprint
			for (int rowStep = 0; rowStep < size && !blocked; rowStep++) {
				int rowOffset = rowStep * GameState.gridWidth;
				for (int column = 0; column < size && !blocked; column++) {
					int inner;
					// A footprint that reaches the first or last column partway across would wrap
					// into the next row, so it counts as blocked.
					if ((inner = cell + column - rowOffset) % GameState.gridWidth == 0 && column > 0
							|| (inner + 1) % GameState.gridWidth == 0 && column < size - 1) {
						blocked = true;
					}
					if (isCellBlocked(inner)) {
						blocked = true;
					}
				}
			}
			return blocked;
		}
		return true;
	}

	private static void dragUnit(Unit unit, int x, int y) {
		if (ownerCode == 1) {
			return;
		}
		computeAnchor(x, y, unit.radius);
		int deltaX = Display2.pointerX - Display2.pressX;
		int deltaY = Display2.pointerY - Display2.pressY;
		// The unit follows the pointer only once it has moved from the press point, but blocking
		// is recomputed either way.
		if (deltaX != 0 || deltaY != 0) {
			unit.posX = defaultX;
			unit.posY = defaultY;
		}
		blockedFlag = isAreaBlocked(boundedCellAt(unit.posX, unit.posY), unit.radius);
	}

	static int cellValueAt(int x, int y) {
		int cell;
		if ((cell = cellAt(x, y)) < 0) {
			return -1;
		}
		int value;
		// An empty cell (0) and an off-grid position both come back as -1.
		if ((value = GameState.flagGrid[cell / GameState.gridWidth][cell % GameState.gridWidth]) == 0) {
			return -1;
		}
		return value;
	}

	static int cellValue(int cell) {
		if (cell >= 0 && cell < GameState.gridWidth * GameState.gridHeight) {
			int value;
			if ((value = GameState.flagGrid[cell / GameState.gridWidth][cell % GameState.gridWidth]) == 0) {
				return -1;
			}
			return value;
		}
		return -1;
	}

	static int cellType(int cell) {
		int value;
		if ((value = cellValue(cell)) == -1) {
			return -1;
		}
		// The low 8 bits hold the type; isCellBlocked treats any nonzero type as blocked.
		return value & 0xff;
	}

	// cells outside the grid count as blocked
	private static boolean isCellBlocked(int cell) {
		int value;
		if ((value = cell >= 0 && cell < GameState.gridWidth * GameState.gridHeight
				? GameState.flagGrid[cell / GameState.gridWidth][cell % GameState.gridWidth]
				: -1) == -1) {
			return true;
		}
		// A stored -1 has already been reported as blocked above, the same as an off-grid cell.
		if ((value & 0xff) == 0) {
			return false;
		}
		return true;
	}
}
