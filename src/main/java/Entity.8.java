public class Entity implements Renderable, Updatable {

	public static Entity[] entityList;

	public static Entity[][][] layers = new Entity[5][6][];

	public static byte byteStride = 25;

	public static byte shortStride = 2;

	/**
	 * byteStride and shortStride must stay declared above these arrays. Static initializers run in
	 * textual order, and non-final fields read earlier are still 0.
	 */
	public static byte[] byteData = new byte[Entity.byteStride * Entity.slotCount];

	public static short[] shortData = new short[Entity.shortStride * Entity.slotCount];

	static byte initialPhase = 1;

	public byte kind = -1;

	public byte subKind = 0;

	public static byte selectedIndex = -1;

	public static byte direction = 1;

	public static byte stateIndex = 0;

	public static boolean busy = false;

	public static Unit selectedUnit;

	public static Unit targetUnit;

	public static boolean placementBlocked;

	public static int counter = 0;

	public static boolean hidden = false;

	int timer = 0;

	static byte phase = 0;

	public static byte mode = 0;

	public static Unit placingUnit;

	public static byte menuState = 0;

	boolean visible;

	byte layer;

	static byte inputMode = 3;

	int bitIndex = -1;

	int frame = -1;

	int spriteId = -1;

	int paletteIndex = -1;

	int value;

	byte state;

	int posX;

	int posY;

	int depthKey;

	Sprite sprite;

	private Sprite overlaySprite;

	Animation animation;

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

	static boolean mirrored = false;

	private static int anchorX;

	private static int anchorY;

	byte displayMode;

	static void refreshAll() {
		// Only layer group [0][4] is refreshed, and null slots are skipped.
		for (int index = 0; index < layers[0][4].length; index++) {
			if (layers[0][4][index] != null) {
				layers[0][4][index].refresh();
			}
		}
	}

	final void render() {
		if (this instanceof Unit) {
			Unit unit = (Unit) this;
			int cameraX = GameScene.cameraX;
			int cameraY = GameScene.cameraY;
			int footprint = unit.size + 1;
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
			// This parses as state == 2 || (state == 8 && size >= 3). Size 3 uses frame 0 of the
			// ring animation.
			if (state == 2 || state == 8 && unit.size >= 3) {
				int sizeFrame = 0 + (unit.size - 3);
				drawTinted(GameScene.sharedAnimations[3][35], sizeFrame, posX, posY);
			}
			// Each step draws one tile on each of the four edges and skips tiles off the grid.
			// Frame 5 marks a blocked placement, 4 a free one.
			for (int step = 0; step < footprint; step++) {
				int tileFrame = placementBlocked ? 5 : 4;
				int leftX = cornerAX + step * 24;
				int leftY = cornerAY - step * 12;
				if (cellAt(leftX, leftY) != -1) {
					GameScene.sharedAnimations[3][33].drawFrame(Screen.graphics, tileFrame, leftX - cameraX, leftY - cameraY, 0);
				}
				int topX = cornerBX + step * 24;
				int topY = cornerBY + step * 12;
				if (cellAt(topX, topY) != -1) {
					GameScene.sharedAnimations[3][33].drawFrame(Screen.graphics, tileFrame, topX - cameraX, topY - cameraY, 0);
				}
				int rightX = cornerCX - step * 24;
				int rightY = cornerCY + step * 12;
				if (cellAt(rightX, rightY) != -1) {
					GameScene.sharedAnimations[3][33].drawFrame(Screen.graphics, tileFrame, rightX - cameraX, rightY - cameraY, 0);
				}
				int bottomX = cornerDX - step * 24;
				int bottomY = cornerDY - step * 12;
				if (cellAt(bottomX, bottomY) != -1) {
					GameScene.sharedAnimations[3][33].drawFrame(Screen.graphics, tileFrame, bottomX - cameraX, bottomY - cameraY, 0);
				}
			}
		}
		if (frame != -1) {
			drawTinted(animation, frame, posX, posY - 8);
			// Shift binds tighter than &, so this tests bit bitIndex of activeMask.
			if (state == 2 && (1L << bitIndex & GameScene.activeMask) > 0L) {
				drawTinted(animation, 1, posX, posY - 8);
				return;
			}
		} else if (spriteId != -1) {
			positionSprite(sprite, posX, posY - 8);
			sprite.draw();
		}
	}

	/**
	 * Stores screen coordinates on the sprite; a null target is ignored.
	 */
	protected final void positionSprite(Sprite target, int x, int y) {
		if (target != null) {
			int screenX = x - GameScene.cameraX;
			int screenY = y - GameScene.cameraY;
			target.screenX = screenX;
			target.screenY = screenY;
		}
	}

	final void updateDepthKey() {
		if (kind == 6) {
			int offsetX = 0;
			boolean compact = sprite.sequence == 0 || sprite.sequence == 4 || sprite.sequence == 11
					|| sprite.sequence == 2 || sprite.sequence == 6 || sprite.sequence == 9;
			int offsetY;
			if (sprite.sequence == 8) {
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
			depthKey = (posY + offsetY << 10) + (posX + offsetX);
			return;
		}
		depthKey = (posY << 10) + posX;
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
		// Attached-sprite bounds are recomputed on every call, and boundsValid stays false for
		// them.
		if (this instanceof Unit && (unit = (Unit) this).displayMode == 2 && unit.state != 1 && unit.attachedSprite != null) {
			useAttached = true;
			boundsValid = false;
		}
		if (state == 0) {
			boundsValid = false;
		}
		// Taken together these three checks return whenever boundsValid is set, because state
		// cannot equal 11, 13 and 15 at once, so cached bounds are kept untouched.
		if (boundsValid && state != 11) {
			return;
		}
		if (boundsValid && state != 13) {
			return;
		}
		if (boundsValid && state != 15) {
			return;
		}
		if (!useAttached) {
			boundsValid = true;
		}
		if (useAttached) {
			Unit owner = (Unit) this;
			Animation anim = owner.attachedSprite.animation;
			int sequence;
			if ((sequence = owner.attachedSprite.sequence) == -1) {
				return;
			}
			int frameIndex = owner.attachedSprite.frameIndex;
			int flags = owner.attachedSprite.flags;
			anim.getBounds(bounds, sequence, frameIndex, 0, 0, flags);
		} else if (sprite == null && animation != null) {
			animation.getFrameBounds(bounds, frame, 0, 0, animation.flags);
		} else if (sprite != null) {
			Animation anim = sprite.animation;
			if (state != 0) {
				if (anim == null) {
					return;
				}
				int sequence;
				if ((sequence = sprite.sequence) == -1) {
					sequence = 0;
				}
				int frameIndex = sprite.frameIndex;
				int flags = sprite.flags;
				anim.getBounds(bounds, sequence, frameIndex, 0, 0, flags);
			}
		}
		// Each edge moves from frame-local to screen space here, and the scroll step below adds
		// cameraX - prevCameraX back, so the final box is relative to the previous camera. Local
		// left -10, posX 200 and prevCameraX 50 give 140, whatever cameraX is.
		bounds[0] = bounds[0] + posX - GameScene.cameraX;
		bounds[1] = bounds[1] + posY - GameScene.cameraY;
		bounds[2] = bounds[2] + posX - GameScene.cameraX;
		bounds[3] = bounds[3] + posY - GameScene.cameraY;
		if (overlaySprite != null) {
			int[] extra = new int[4];
			Animation anim;
			if ((anim = overlaySprite.animation) != null) {
				anim.getBounds(extra, 41, overlaySprite.frameIndex, 0, 0, overlaySprite.flags);
				extra[0] = extra[0] + posX - GameScene.cameraX;
				extra[1] = extra[1] + posY - GameScene.cameraY;
				extra[2] = extra[2] + posX - GameScene.cameraX;
				extra[3] = extra[3] + posY - GameScene.cameraY;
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
		int scrollX = GameScene.cameraX - GameScene.prevCameraX;
		int scrollY = GameScene.cameraY - GameScene.prevCameraY;
		bounds[0] += scrollX;
		bounds[1] += scrollY;
		bounds[2] += scrollX;
		bounds[3] += scrollY;
	}

	public void drawAnimation() {
		drawSprite(animation, frame, posX, posY, 0);
	}

	private void refreshRenderGroup() {
		if (displayMode != 2) {
			setRenderGroup(defaultRenderGroup());
		}
	}

	public byte defaultRenderGroup() {
		int group;
		if (sprite != null) {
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
		if (sprite == null) {
			GameScene.invalidate(animation, frame, posX, posY);
			if (this instanceof Unit && GameScene.sharedAnimations[3][35] != null) {
				Unit unit = (Unit) this;
				if (state == 2 || state == 8 && unit.size >= 3 && unit.upgradeState == 0) {
					int sizeFrame = 0 + (unit.size - 3);
					GameScene.invalidate(GameScene.sharedAnimations[3][35], sizeFrame, posX, posY);
				}
				return;
			}
		} else {
			GameScene.invalidate(sprite.animation, sprite.currentFrame(), posX, posY);
		}
	}

	public void draw() {
		if (sprite == null) {
			drawTinted(animation, frame, posX, posY);
			return;
		}
		sprite.draw();
	}

	protected final void drawTinted(Animation anim, int frameIndex, int x, int y) {
		// This casts this to Unit unconditionally, so it may only run on Unit instances. Any other
		// Entity throws ClassCastException, including through draw() when sprite is null.
		if (((Unit) this).isTintable()) {
			// Grouped as (highlight active && highlightMode 1) || (highlightMode <= 2 && action
			// sequence 37 or 38).
			if (GameScene.isHighlightActive() && Unit.highlightMode == 1
					|| Unit.highlightMode <= 2 && ((Unit) this).actionSprite != null
							&& (((Unit) this).actionSprite.sequence == 37 || ((Unit) this).actionSprite.sequence == 38)) {
				paletteIndex = 1;
			} else {
				paletteIndex = 0;
			}
			drawRelative(anim, frameIndex, x, y, paletteIndex);
			return;
		}
		drawRelative(anim, frameIndex, x, y, 0);
	}

	private static void drawRelative(Animation anim, int frameIndex, int x, int y, int palette) {
		if (anim == null) {
			return;
		}
		int screenX = x - GameScene.cameraX;
		int screenY = y - GameScene.cameraY;
		anim.setPalette(palette);
		anim.drawFrame(Screen.graphics, frameIndex, screenX, screenY, 0);
	}

	/**
	 * Unlike drawRelative, no camera offset is subtracted here, so x and y are drawn as given.
	 */
	public static void drawSprite(Animation anim, int frameIndex, int x, int y, int palette) {
		if (anim != null) {
			anim.setPalette(palette);
			Sprite.drawFrame(anim, frameIndex, x, y, 0, mirrored);
		}
	}

	public static int tileScreenX(int x, int y) {
		return cellX(cellAt(x, y)) + 24;
	}

	public static int tileScreenY(int x, int y) {
		return cellY(cellAt(x, y));
	}

	static int cellX(int cell) {
		int column = cell % GameScene.gridWidth;
		int row = cell / GameScene.gridWidth;
		// Inverse of columnAt and rowAt: column 2, row 1 maps to gridOriginX, gridOriginY + 48.
		return GameScene.gridOriginX + (column - row) * 24 - 24;
	}

	static int cellY(int cell) {
		int column = cell % GameScene.gridWidth;
		int row = cell / GameScene.gridWidth;
		return GameScene.gridOriginY + (column + row) * 12 + 12;
	}

	static int snapToTileX(int x, int y) {
		// This uses the formula from cellX without the grid bounds check, so it also snaps
		// positions off the grid.
		int column = columnAt(x, y);
		int row = rowAt(x, y);
		return GameScene.gridOriginX + (column - row) * 24 - 24;
	}

	static int snapToTileY(int x, int y) {
		int column = columnAt(x, y);
		int row = rowAt(x, y);
		return GameScene.gridOriginY + (column + row) * 12 + 12;
	}

	// isometric screen position to grid column, rounding toward negative infinity
	static int columnAt(int x, int y) {
		x++;
		int scaledX = (x - GameScene.gridOriginX) * 12;
		int scaledY = (y - GameScene.gridOriginY) * 24;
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
		int scaledX = (x - GameScene.gridOriginX) * 12;
		int scaledY;
		// Same scaling as columnAt with the x term subtracted. dx 24 and dy 12 give 0, so row 0.
		int row = ((scaledY = (y - GameScene.gridOriginY) * 24) - scaledX) / 576;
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
				int rowOffset = rowStep * GameScene.gridWidth;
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
			int rowOffset = rowStep * GameScene.gridWidth;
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
		GameScene.grid[cell / GameScene.gridWidth][cell % GameScene.gridWidth] = value;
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
		if (column >= GameScene.gridWidth) {
			return -1;
		}
		if (row >= GameScene.gridHeight) {
			return -1;
		}
		return row * GameScene.gridWidth + column;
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
		if (cell >= GameScene.gridWidth * GameScene.gridHeight) {
			return -1;
		}
		switch (direction) {
			case 0:
				cell -= GameScene.gridWidth;
				break;
			case 1:
				cell += GameScene.gridWidth;
				break;
			case 2:
				if (cell % GameScene.gridWidth <= 0) {
					return -1;
				}
				cell--;
				break;
			case 3:
				if (cell % GameScene.gridWidth >= GameScene.gridWidth - 1) {
					return -1;
				}
				cell++;
				break;
			case 4:
				cell -= GameScene.gridWidth << 1;
				break;
			case 5:
				cell += GameScene.gridWidth << 1;
				break;
			case 6:
				if (cell % GameScene.gridWidth <= 1) {
					return -1;
				}
				cell -= 2;
				break;
			case 7:
				if (cell % GameScene.gridWidth >= GameScene.gridWidth - 2) {
					return -1;
				}
				cell += 2;
				break;
			case 8:
				cell -= GameScene.gridWidth * 3;
				break;
			case 9:
				cell += GameScene.gridWidth * 3;
				break;
			case 10:
				if (cell % GameScene.gridWidth <= 2) {
					return -1;
				}
				cell -= 3;
				break;
			case 11:
				if (cell % GameScene.gridWidth >= GameScene.gridWidth - 3) {
					return -1;
				}
				cell += 3;
				break;
			case 12:
				if (cell % GameScene.gridWidth != 0 && cell / GameScene.gridWidth != 0) {
					cell -= GameScene.gridWidth + 1;
					break;
				}
				return -1;
			case 13:
				if (cell % GameScene.gridWidth != 0 && cell / GameScene.gridWidth != GameScene.gridWidth - 1) {
					cell += GameScene.gridWidth - 1;
					break;
				}
				return -1;
			case 14:
				if (cell % GameScene.gridWidth != GameScene.gridWidth - 1 && cell / GameScene.gridWidth != 0) {
					cell -= GameScene.gridWidth - 1;
					break;
				}
				return -1;
			case 15:
				if (cell % GameScene.gridWidth != GameScene.gridWidth - 1
						&& cell / GameScene.gridWidth != GameScene.gridWidth - 1) {
					cell += GameScene.gridWidth + 1;
					break;
				}
				return -1;
			default:
				break;
		}
		if (cell < 0) {
			return -1;
		}
		if (cell >= GameScene.gridWidth * GameScene.gridHeight) {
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
		if (column >= GameScene.gridWidth) {
			return -1;
		}
		if (row >= GameScene.gridHeight) {
			return -1;
		}
		return row * GameScene.gridWidth + column;
	}

	private static boolean computeAnchor(int x, int y, int size) {
		int tileX = snapToTileX(x, y);
		int tileY = snapToTileY(x, y);
		int offset;
		// Sizes outside 1..6 return false and leave anchorX and anchorY from the previous call,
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
		anchorX = tileX;
		anchorY = tileY;
		switch (offset) {
			case 2:
				anchorX -= 24;
				anchorY -= 12;
				break;
			case 4:
				anchorX -= 48;
				break;
			case 8:
				anchorX -= 72;
				anchorY -= 12;
				break;
			default:
				anchorX = tileX;
				anchorY = tileY;
				break;
		}
		return true;
	}

	private static void placeUnit(Unit unit, int x, int y) {
		computeAnchor(x, y, unit.size);
		unit.posX = anchorX;
		unit.posY = anchorY;
		updateBlocked(unit);
	}

	private static void updateBlocked(Unit unit) {
		placementBlocked = isAreaBlocked(boundedCellAt(unit.posX, unit.posY), unit.size);
	}

	static boolean isAreaBlocked(int cell, int size) {
		if (cell < 0) {
			return true;
		}
		boolean blocked = false;
		if (cell >= 0 && cell < GameScene.gridWidth * GameScene.gridHeight) {
			int firstCorner;
			int secondCorner;
			int thirdCorner;
			// These are the corners of a ring one cell outside the footprint. With gridWidth 10,
			// cell 55 and size 2 they are 64, 34, 37 and 67, and the loop below visits the 12
			// perimeter cells of rows 3 to 6, columns 4 to 7.
			int fourthCorner = (thirdCorner = (secondCorner = (firstCorner = cell - 1 + GameScene.gridWidth)
					- GameScene.gridWidth * (size + 1)) + (size + 1)) + GameScene.gridWidth * (size + 1);
			if (cell % GameScene.gridWidth == 0) {
				return true;
			}
			if (cell + size % GameScene.gridWidth == 0) {
				return true;
			}
			if (cell == 0) {
				return true;
			}
			if ((cell - (size - 1) * GameScene.gridHeight + size) % GameScene.gridWidth == 0) {
				return true;
			}
			// border ring around the footprint
			for (int step = 0; step <= size && !blocked; step++) {
				int rowOffset = step * GameScene.gridWidth;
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
				int rowOffset = rowStep * GameScene.gridWidth;
				for (int column = 0; column < size && !blocked; column++) {
					int inner;
					// A footprint that reaches the first or last column partway across would wrap
					// into the next row, so it counts as blocked.
					if ((inner = cell + column - rowOffset) % GameScene.gridWidth == 0 && column > 0
							|| (inner + 1) % GameScene.gridWidth == 0 && column < size - 1) {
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
		if (inputMode == 1) {
			return;
		}
		computeAnchor(x, y, unit.size);
		int deltaX = Screen.pointerX() - Screen.pressX();
		int deltaY = Screen.pointerY() - Screen.pressY();
		// The unit follows the pointer only once it has moved from the press point, but blocking
		// is recomputed either way.
		if (deltaX != 0 || deltaY != 0) {
			unit.posX = anchorX;
			unit.posY = anchorY;
		}
		placementBlocked = isAreaBlocked(boundedCellAt(unit.posX, unit.posY), unit.size);
	}

	static int cellValueAt(int x, int y) {
		int cell;
		if ((cell = cellAt(x, y)) < 0) {
			return -1;
		}
		int value;
		// An empty cell (0) and an off-grid position both come back as -1.
		if ((value = GameScene.grid[cell / GameScene.gridWidth][cell % GameScene.gridWidth]) == 0) {
			return -1;
		}
		return value;
	}

	static int cellValue(int cell) {
		if (cell >= 0 && cell < GameScene.gridWidth * GameScene.gridHeight) {
			int value;
			if ((value = GameScene.grid[cell / GameScene.gridWidth][cell % GameScene.gridWidth]) == 0) {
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
		if ((value = cell >= 0 && cell < GameScene.gridWidth * GameScene.gridHeight
				? GameScene.grid[cell / GameScene.gridWidth][cell % GameScene.gridWidth]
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
