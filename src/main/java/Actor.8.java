/**
 * Object placed on the isometric map.
 */
public class Actor implements GameConstants, StartupCheck {

    /**
     * Actor whose state is being worked on, shared through this static field.
     */
    public static Actor current;
    /**
     * Actors indexed as [world][layer][slot]; updateAll walks layer 4 of GameScreen.worldIndex,
     * and empty slots hold null.
     */
    public static Actor[][][] actorGrid;
    public static byte phase3;
    public static byte facing3;
    public static byte[] animTable;
    public static short[] levelTable;
    static byte flagByte;
    public byte kind2 = -1;
    public byte level = 0;
    public static byte zoneIndex;
    public static byte cursorX2;
    public static byte cursorY;
    public static byte attackFlag2;
    public static int tick;
    public static byte delay;
    public static byte[] flags;
    byte action;
    public static boolean paused;
    public static Unit hero;
    public static boolean blocked;
    public static int health;
    public static boolean soundOn;
    public static byte layer;
    int actionCount = 0;
    static byte index;
    public static byte kind;
    public static Unit selectedUnit;
    public static byte alertLevel;
    boolean canMove;
    boolean active;
    boolean active2;
    byte stepX;
    byte stepY;
    static byte cursorX;
    /**
     * targetY is the frame drawn from the frame sheet (-1 means no frame); targetX is used as a
     * bit position in GameScreen.startTime by drawSelection, and lateUpdate compares it with 78.
     */
    int targetX = -1;
    int targetY = -1;
    /**
     * When not -1, and targetY is -1, drawSelection places and renders sprite above the actor.
     */
    int iconId = -1;
    /**
     * Flip passed to sprite.sheet.setFlip by advance and lateUpdate; drawIcon overwrites it for
     * units in the first slot.
     */
    int flip = -1;
    int cellX;
    /**
     * Selects the per-category path in advance, lateUpdate, drawEffect, updateBounds and
     * drawSelection; 11, 13 and 15 get sprite rendering and fresh bounds on every call.
     */
    byte category;
    /**
     * Map coordinates; each drawing path subtracts GameScreen.cameraX/cameraY to reach screen
     * space.
     */
    int posX;
    int posY;
    /**
     * Depth key written by updateIndex: y above bit 10, x below it.
     */
    int index2;
    /**
     * Animated sprite; when null, the static frame sheet is drawn at frame targetY.
     */
    Sprite2 sprite;
    Sprite2 altSprite;
    private Sprite2 bodyFrames;
    private Sprite2 extra;
    Sprite frame;
    /**
     * startTime, durationTicks and actionCount drive the countdown bar in drawEffect, all in
     * GameScreen.elapsedTicks units.
     */
    long startTime;
    int durationTicks;
    boolean alive;
    /**
     * Set to 1 by drawEffect when a countdown reaches zero.
     */
    private static byte attackState;
    /**
     * 1 tells drawEffect to restart startTime on its next busy pass; set back to 1 when the
     * countdown ends.
     */
    private byte attackFlag = 0;
    /**
     * Visibility result of isOnScreen: 0 no bounds, 1 on screen, 2 off screen.
     */
    private int cooldown = 0;
    /**
     * Screen rectangle {left, top, right, bottom} filled by updateBounds.
     */
    int[] bounds = new int[4];
    /**
     * Last mode given to setMode2; a change triggers drawSprites.
     */
    protected byte pointerCode;
    /**
     * Set by updateBounds once bounds are computed, so later calls skip the work except for
     * categories 11, 13 and 15.
     */
    boolean busy;
    int behavior;

    // Corners of the selection diamond drawn by drawSelection()
    private static int cornerAX;
    private static int cornerBX;
    private static int cornerCX;
    private static int cornerDX;
    private static int cornerAY;
    private static int cornerBY;
    private static int cornerCY;
    private static int cornerDY;
    static boolean debugMode;
    /**
     * Outputs of prepareProjection, read by moveUnit right after the call.
     */
    private static int projX;
    private static int projY;
    byte objectType;

    /**
     * Advances the animations of the actor's sprites.
     */
    final void advance() {
        // Skipped actors draw nothing.
        if (isSkipped()) {
            return;
        }
        if (category == 11) {
            sprite.render();
        }
        // Categories 13 and 15 draw up to three layers: the main sprite only when kind2 is -1 or
        // behavior is non-zero, then altSprite, then bodyFrames on every pass.
        if (category == 13 || category == 15) {
            if (kind2 == -1 || behavior != 0) {
                sprite.sheet.setFlip(flip);
                byte savedKind = this.kind2;
                sprite.render();
            }
            // While the screen is busy, altSprite is held back unless stepY is -1 or it is on
            // frame 20; otherwise it always renders.
            if (GameScreen.isBusy()) {
                if (stepY == -1 || altSprite.frameIndex == 20) {
                    altSprite.render();
                }
            } else {
                altSprite.render();
            }
            bodyFrames.render();
        }
    }

    final void lateUpdate() {
        if (isSkipped()) {
            return;
        }
        byte savedCategory = this.category;
        // Uses the same condition as the main sprite in advance, so extra is drawn only for actors
        // whose main sprite is drawn, and never when targetX is 78.
        if ((this.category == 13 || this.category == 15) && (this.kind2 == -1 || behavior != 0)) {
            sprite.sheet.setFlip(flip);
            byte savedKind = this.kind2;

            if (targetX != 78) {
                extra.render();
            }
        }
    }

    /**
     * Per-category draw step; category 13 draws a countdown bar above the actor.
     */
    void drawEffect() {
        // Case 12 falls through to default after updateSelf; case 13 draws only while
        // GameScreen.isBusy() and returns before the break.
        switch (category) {
            case 12:
                updateSelf();
            default:
                break;
            case 13:
                if (GameScreen.isBusy()) {
                    // Bar shows only for action 1 with behavior 5.
                    if (action == 1 && behavior == 5) {
                        // The first busy pass after a finished countdown restarts the timer from
                        // the current tick, so remaining begins again at actionCount.
                        if (attackFlag == 1) {
                            startTime = GameScreen.elapsedTicks;
                            attackFlag = 0;
                        }
                        Actor self = this;
                        self.alive = true;
                        // Bar anchor is the horizontal centre of the bounds, a quarter of the
                        // height above the top; e.g. bounds {10,20,50,60} give x = 10 + (40 >> 1)
                        // = 30 and y = 20 - (40 >> 2) = 10.
                        int x = self.bounds[0] + (self.bounds[2] - self.bounds[0] >> 1);
                        int y = self.bounds[1] - (self.bounds[3] - self.bounds[1] >> 2);
                        int remaining;
                        if (!GameScreen.isBusy()) {
                            remaining = self.actionCount;
                        } else {
                            // Remaining ticks equal actionCount minus the time since startTime.
                            remaining = self.actionCount - (int) (GameScreen.elapsedTicks - self.startTime);
                        }
                        // Multiplying by 100L keeps the product in long; durationTicks must be
                        // non-zero. E.g. durationTicks 200, remaining 150 gives (200 - 150) * 100
                        // / 200 = 25.
                        final int percent = (int) ((self.durationTicks - remaining) * 100L / self.durationTicks);

                        Sprite barSprite;
                        // Frame 5 is the bar background and frame 6 the fill; their width and
                        // height size the clip.
                        final int barWidth = (barSprite = GameScreen.itemTable[1][18]).frameWidth(6);
                        final int barHeight = barSprite.frameHeight(5);
                        final int[] rect = new int[4];
                        barSprite.getFrameRect(rect, 6, x, y);
                        final int barLeft = x + barSprite.frameOffsetX(6);
                        // With percent 25 and a bar 80 pixels wide, the fill is 25 * 80 / 100 = 20
                        // pixels.
                        final int fillWidth = percent * barWidth / 100;
                        barSprite.paintFrame(BaseCanvas.graphics, 5, x, y, 0);
                        final int barTop = rect[1];
                        // Clipping the second paint to fillWidth shows only the elapsed part of
                        // frame 6 over frame 5.
                        BaseCanvas.setClip(BaseCanvas.graphics, barLeft, barTop, fillWidth, barHeight);
                        barSprite.paintFrame(BaseCanvas.graphics, 6, x, y, 0);
                        // Clip goes back to the full 320x240 screen so later drawing is not cut.
                        BaseCanvas.setClip(BaseCanvas.graphics, 0, 0, 320, 240);
                        // Once time runs out, the static attackState and the per-actor attackFlag
                        // are raised; the flag makes the next pass restart the timer.
                        if (remaining <= 0) {
                            attackState = 1;
                            self.attackFlag = 1;
                        }
                    }
                    return;
                }
                break;
        }
    }

    /**
     * Calls updateSelf() on every actor in layer 4 of the current world.
     */
    static void updateAll() {
        // Only layer 4 of the current world is updated; null slots are skipped.
        for (int slot = 0; slot < actorGrid[GameScreen.worldIndex][4].length; slot++) {
            if (actorGrid[GameScreen.worldIndex][4][slot] != null) {
                actorGrid[GameScreen.worldIndex][4][slot].updateSelf();
            }
        }
    }

    /**
     * Draws the tile diamond around a unit, then the actor's icon or sprite.
     */
    final void drawSelection() {
        if (this instanceof Unit) {
            final Unit unit = (Unit) this;
            final int cameraX = GameScreen.cameraX;
            final int cameraY = GameScreen.cameraY;
            // The diamond side spans hitRadius + 1 cells.
            final int count = unit.hitRadius + 1;

            // Corners go left, top, right, bottom around the unit, each edge step moving 24 x and
            // 12 y; e.g. posX 100, posY 50, hitRadius 1 give A(52,50), B(100,26), C(148,50),
            // D(100,74).
            cornerAX = posX - 48;
            cornerAY = posY;
            cornerBX = cornerAX + count * 24;
            cornerBY = cornerAY - count * 12;
            cornerCX = cornerBX + count * 24;
            cornerCY = cornerBY + count * 12;
            cornerDX = cornerCX - count * 24;
            cornerDY = cornerCY + count * 12;
            // Parsed as category 2, or category 8 with hitRadius at least 3; the drawn frame is
            // hitRadius - 3.
            if (category == 2 || category == 8 && unit.hitRadius >= 3) {
                final int extraSlot = 0 + (unit.hitRadius - 3);
                drawIcon(GameScreen.itemTable[3][38], extraSlot, posX, posY);
            }
            // Each pass paints one tile on each of the four edges, walking A to B, B to C, C to D
            // and D to A; tiles whose point falls outside the grid are skipped.
            for (int slot = 0; slot < count; ++slot) {
                // Frame 5 marks a blocked placement, frame 4 a free one.
                final int spriteIdx = blocked ? 5 : 4;
                final int x1 = cornerAX + slot * 24;
                final int y1 = cornerAY - slot * 12;
                if (cellIndex(x1, y1) != -1) {
                    final Sprite sprite;
                    sprite = GameScreen.itemTable[3][34];
                    sprite.paintFrame(BaseCanvas.graphics, spriteIdx, x1 - cameraX, y1 - cameraY, 0);

                }
                final int x2 = cornerBX + slot * 24;
                final int y2 = cornerBY + slot * 12;
                if (cellIndex(x2, y2) != -1) {
                    final Sprite sprite;
                    sprite = GameScreen.itemTable[3][34];
                    sprite.paintFrame(BaseCanvas.graphics, spriteIdx, x2 - cameraX, y2 - cameraY, 0);
                }
                final int x3 = cornerCX - slot * 24;
                final int y3 = cornerCY + slot * 12;
                if (cellIndex(x3, y3) != -1) {
                    final Sprite sprite;
                    sprite = GameScreen.itemTable[3][34];
                    sprite.paintFrame(BaseCanvas.graphics, spriteIdx, x3 - cameraX, y3 - cameraY, 0);
                }
                final int x4 = cornerDX - slot * 24;
                final int y4 = cornerDY - slot * 12;
                if (cellIndex(x4, y4) != -1) {
                    final Sprite sprite;
                    sprite = GameScreen.itemTable[3][34];
                    sprite.paintFrame(BaseCanvas.graphics, spriteIdx, x4 - cameraX, y4 - cameraY, 0);
                }
            }

        }
        // With a frame set, only the icon is drawn and the method returns, so the iconId sprite
        // below is reached only when targetY is -1.
        if (targetY != -1) {
            drawIcon(frame, targetY, posX, posY - 8);
            // For category 2, frame 1 is also drawn when bit targetX of GameScreen.startTime is
            // set.
            if (category == 2 && (1L << targetX & GameScreen.startTime) > 0L) {
                drawIcon(frame, 1, posX, posY - 8);
                return;
            }
            return;
        }
        if (iconId != -1) {
            placeSprite(sprite, posX, posY - 8);
            sprite.render();
        }
    }

    /**
     * Moves a sprite to a map position relative to the camera.
     */
    protected static void placeSprite(final Sprite2 spr, final int x, final int y) {
        // A null sprite is ignored; otherwise drawX/drawY receive camera-relative coordinates,
        // e.g. x 300 with cameraX 100 gives drawX 200.
        int yy = y;
        int xx = x;
        Sprite2 sp1 = spr;
        if (spr != null) {
            int dx = xx - GameScreen.cameraX;
            int dy = yy - GameScreen.cameraY;
            Sprite2 sp2 = sp1;
            sp1.drawX = dx;
            sp2.drawY = dy;
        }
    }

    /**
     * Computes the depth sort key from the actor's position.
     */
    final void updateIndex() {
        // Actors of kind2 5 sort from an offset point that depends on the sprite frame; all others
        // use posX/posY directly.
        if (kind2 == 5) {
            int dx, dy, flipped;
            flipped = 0;
            dx = 0;

            // Frames 0, 2, 4, 6, 9 and 11 set flipped to 1.
            flipped = sprite.frameIndex != 0 && sprite.frameIndex != 4 && sprite.frameIndex != 11 && sprite.frameIndex != 2 && sprite.frameIndex != 6 && sprite.frameIndex != 9 ? 0 : 1;

            // Frame 8 shifts only y by 24; flipped frames shift (12, 6); the rest shift (6, 3).
            if (sprite.frameIndex == 8) {
                dy = 24;
            } else if (flipped != 0) {
                dx = 12;
                dy = 6;

            } else {
                dx = 6;
                dy = 3;
            }
            // Ordering by this key sorts by y first, then x, as long as x stays below 1024; e.g.
            // posX 100, posY 50, frame 8 gives (74 << 10) + 100 = 75876.
            index2 = (posY + dy << 10) + (posX + dx);

            return;
        }
        index2 = (posY << 10) + posX;
    }

    /**
     * Updates the bounds and tells whether they intersect the 320x240 screen.
     */
    final boolean isOnScreen() {
        boolean bl;
        int previousCooldown;
        previousCooldown = this.cooldown;
        // Bounds are refreshed first, so the test uses the current frame.
        updateBounds();
        if (bounds == null) {
            this.cooldown = 0;
        } else if (bounds[0] <= 320 && bounds[2] >= 0 && bounds[1] <= 240 && bounds[3] >= 0) {
            this.cooldown = 1;
        } else {
            this.cooldown = 2;
        }
        bl = this.cooldown == 1;
        if(bl == true) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Recomputes the actor's screen bounds from its current sprite frame.
     */
    final void updateBounds() {

        // offset 1 switches to the speech sprite's bounds; it is chosen for units of objectType 2
        // outside category 1 that have a speechSprite.
        int offset = 0;
        Unit unit;
        if(this instanceof Unit) {
            unit = (Unit) this;
            if (unit.objectType == 2 && unit.category != 1 && unit.speechSprite != null) {
                offset = 1;
                busy = false;
            }
        }

        // Category 0 and speech-sprite units clear busy, so their bounds are recomputed every
        // call.
        if(this.category == 0){
            busy = false;
        }


        // Once busy is set, other categories keep their previous bounds.
        if (busy && this.category != 11 && this.category != 13 && this.category != 15) {
            return;
        }
        if (busy) {
            byte savedCategory = this.category;
        }


            if (busy && this.category != 11 && this.category != 13 && this.category != 15) {
                return;
            }
            if (busy) {
                byte savedCategory = this.category;
            }
            if (busy && this.category != 11 && this.category != 13 && this.category != 15) {
                return;
            }
        // Marks the bounds as computed for the non-speech path; the speech path leaves busy false.
        if (offset == 0) {
            busy = true;
        }

        if (offset != 0) {
            int paletteVal;
            int flipVal;
            int frameIdx;
            Unit unit1;
            Sprite sheet = (unit1 = (Unit) this).speechSprite.sheet;
            // Speech sprite with no frame leaves bounds untouched.
            if ((frameIdx = unit1.speechSprite.frameIndex) == -1) {
                return;
            }
            flipVal = unit1.speechSprite.flipFlags;
            paletteVal = unit1.speechSprite.palette;

            // Bounds come back relative to the actor's origin (0, 0) and are moved to screen space
            // below.
            sheet.getAnimBounds(bounds, frameIdx, flipVal, 0, 0, paletteVal);

        } else if (sprite == null && frame != null) {

            // Without an animated sprite, the static frame targetY gives the bounds.
            frame.getFrameBounds(bounds, targetY, 0, 0, frame.palette);

        } else if (sprite != null) {
            Sprite sheet = sprite.sheet;
            int frameIdx, flipVal, paletteVal;
            if (this.category != 0) {
                if (sheet == null) {
                    return;
                }
                // Frame -1 is measured as frame 0.
                if ((frameIdx = sprite.frameIndex) == -1) {
                    frameIdx = 0;
                }
                flipVal = sprite.flipFlags;
                paletteVal = sprite.palette;
                sheet.getAnimBounds(bounds, frameIdx, flipVal, 0, 0, paletteVal);
            } else {
                bounds[0] = bounds[1] = bounds[2] = bounds[3] = 0;
            }
        } else {
            // No sprite or frame yields an empty rectangle, which becomes a point at the actor's
            // screen position.
            bounds[0] = bounds[1] = bounds[2] = bounds[3] = 0;
        }
        // Convert from actor-relative to screen coordinates
        bounds[0] = bounds[0] + posX - GameScreen.cameraX;
        bounds[1] = bounds[1] + posY - GameScreen.cameraY;
        bounds[2] = bounds[2] + posX - GameScreen.cameraX;
        bounds[3] = bounds[3] + posY - GameScreen.cameraY;
        // Bounds grow to the union with frame 41 of the extra sprite, moved to screen space the
        // same way.
        if (extra != null) {
            final int[] bounds2 = new int[4];
            Sprite sheet;
            if ((sheet = extra.sheet) != null) {
                sheet.getAnimBounds(bounds2, 41, extra.flipFlags, 0, 0, extra.palette);
                bounds2[0] = bounds2[0] + posX - GameScreen.cameraX;
                bounds2[1] = bounds2[1] + posY - GameScreen.cameraY;
                bounds2[2] = bounds2[2] + posX - GameScreen.cameraX;
                bounds2[3] = bounds2[3] + posY - GameScreen.cameraY;
                if (bounds2[0] < bounds[0]) {
                    bounds[0] = bounds2[0];
                }
                if (bounds2[1] < bounds[1]) {
                    bounds[1] = bounds2[1];
                }
                if (bounds2[2] > bounds[2]) {
                    bounds[2] = bounds2[2];
                }
                if (bounds2[3] > bounds[3]) {
                    bounds[3] = bounds2[3];
                }
            }
        }
        // Together with the camera subtraction above, each edge ends up as offset + posX -
        // frameCounter2 horizontally and offset + posY - focusIndex vertically.
        final int dx = GameScreen.cameraX - GameScreen.frameCounter2;
        final int dy = GameScreen.cameraY - GameScreen.focusIndex;
        bounds[0] += dx;
        bounds[1] += dy;
        bounds[2] += dx;
        bounds[3] += dy;
    }

    /**
     * Draws the actor's icon frame at its position.
     */
    public void drawCurrent() {
        drawSprite(frame, targetY, posX, posY, 0);
    }

    /**
     * Actors of objectType 2 keep their mode; all others get it from computeMode.
     */
    private void refreshFrame() {
        if (objectType != 2) {
            setMode2(computeMode());
        }
    }

    /**
     * @return 3 if the actor has an animated sprite, else 2
     */
    public byte computeMode() {
        int mode;
        if (sprite != null) {
            mode = 3;
        } else {
            mode = 2;
        }
        return (byte) mode;
    }

    /**
     * Sets the drawing mode, registering the sprites again when it changes (except to 5).
     */
    public final void setMode2(byte newMode) {
        // E.g. pointerCode 2 and newMode 3 registers the sprites, then stores 3; calling again
        // with 3 does nothing more. Mode 5 is stored without registering.
        if (newMode != pointerCode && newMode != 5) {
            this.drawSprites();
        }
        pointerCode = newMode;
    }

    /**
     * Registers the actor's sprites with the screen.
     */
    public final void drawSprites() {
        // Without an animated sprite, frame targetY of the frame sheet is queued at the map
        // position.
        if (sprite == null) {
            GameScreen.addSprite(frame, targetY, posX, posY);
            if (this instanceof Unit && GameScreen.itemTable[3][38] != null) {
                final Unit unit = (Unit) this;
                // Parsed as category 2, or category 8 with hitRadius at least 3 and lastAction 0;
                // this frame is hitRadius - 3 of the itemTable[3][38] sheet.
                if (category == 2 || category == 8 && unit.hitRadius >= 3 && unit.lastAction == 0) {
                    final int extraIdx = 0 + (unit.hitRadius - 3);
                    GameScreen.addSprite(GameScreen.itemTable[3][38], extraIdx, posX, posY);
                }
                return;
            }
        } else {
            // Animated actors queue their sheet at its current frame.
            GameScreen.addSprite(sprite.sheet, sprite.currentFrame(), posX, posY);
        }
    }

    /**
     * Draws the actor shifted by the packed offset in GameScreen.actionCounter (x in the high, y in the low 16 bits).
     */
    public void updateOffset() {
        if (this.sprite == null) {
            // The arithmetic shift keeps the high half signed, and the short cast sign-extends the
            // low half; e.g. 0x0003FFFE shifts by +3 in x and -2 in y.
            drawIcon(frame, targetY, posX + (GameScreen.actionCounter >> 16), posY + (short) GameScreen.actionCounter);
        } else {
            final Sprite2 spr = sprite;
            final int x = posX + (GameScreen.actionCounter >> 16);
            final int y = posY + (short) GameScreen.actionCounter;

            final int x2 = x;
            final Sprite2 lf = spr;
            spr.drawX = x2;
            lf.drawY = y;
            this.sprite.render();
        }
    }

    /**
     * Draws a frame at a map position, choosing the flip for units.
     */
    protected final void drawIcon(final Sprite icon, final int frameIndex, final int x, final int y) {
        // Units in the first slot compute a flip and store it in the field read by advance and
        // lateUpdate; all other actors draw unflipped and leave the field alone.
        if (this instanceof Unit && ((Unit) this).isFirstSlot()) {
            // Flip 1 while busy with firstCount 1, or when firstCount is at most 2 and altSprite
            // shows frame 36 or 37.
            if ((GameScreen.isBusy() && Unit.firstCount == 1)
                    || (Unit.firstCount <= 2 && ((Unit) this).altSprite != null
                        && (((Unit) this).altSprite.frameIndex == 36 || ((Unit) this).altSprite.frameIndex == 37))) {
                flip = 1;
            } else {
                flip = 0;
            }
            drawAt(icon, frameIndex, x, y, flip);
            return;
        }
        drawAt(icon, frameIndex, x, y, 0);
    }

    private static void drawAt(final Sprite icon, final int frameIndex, final int x, final int y, final int flipVal) {
        if (icon == null) {
            return;
        }

        final int dx = x - GameScreen.cameraX;
        final int dy = y - GameScreen.cameraY;
        icon.setFlip(flipVal);
        // For the itemTable[3][58] sheet, the frame index also serves as the flip value and
        // replaces flipVal.
        if (icon == GameScreen.itemTable[3][58]) {
            icon.setFlip(frameIndex);
        }

        icon.paintFrame(BaseCanvas.graphics, frameIndex, dx, dy, 0);

    }

    public static void drawSprite(final Sprite icon, final int frameIndex, final int x, final int y, final int flipVal) {

        final Sprite icon1 = icon;
        if (icon != null) {
            icon1.setFlip(flipVal);
            // Drawing is delegated to Sprite2.drawFrame with the map coordinates and debugMode.
            Sprite2.drawFrame(icon1, frameIndex, x, y, debugMode);
        }
    }

    /**
     * @return screen x of the grid cell under the given point
     */
    public static int screenX(final int x, final int y) {

        // Adding 24 cancels the -24 in indexToScreenX, giving bufferLevel + (col - row) * 24. A
        // point outside the grid gives index -1, which Java's truncating % and / turn into column
        // -1, row 0.
        return indexToScreenX(cellIndex(x, y)) + 24;
    }

    /**
     * @return screen y of the grid cell under the given point
     */
    public static int screenY(final int x, final int y) {

        return indexToScreenY(cellIndex(x, y));
    }

    /**
     * Isometric projection of a cell index to screen x.
     */
    static int indexToScreenX(final int index) {


        // Cells are diamonds 48 wide and 24 tall, with bufferLevel as the x origin; e.g. with 10
        // columns, index 23 is column 3, row 2, giving bufferLevel + 24 - 24 = bufferLevel.
        final int col = index % GameScreen.cellCols;
        final int row = index / GameScreen.cellCols;
        int bufferOffset = col - row;
        bufferOffset *= 24;
        final int gridOffsetX = GameScreen.bufferLevel + bufferOffset - 24;
        {
            return gridOffsetX;
        }
    }

    /**
     * Isometric projection of a cell index to screen y.
     */
    static int indexToScreenY(final int index) {
        // cursorCol is the y origin; index 23 with 10 columns gives cursorCol + (3 + 2) * 12 + 12
        // = cursorCol + 72.
        final int col = index % GameScreen.cellCols;
        final int row = index / GameScreen.cellCols;
        int bufferOffset = col + row;
        bufferOffset *= 12;
        final int gridOffsetY = GameScreen.cursorCol + bufferOffset + 12;
        {
            return gridOffsetY;
        }
    }

    /**
     * Snaps a point to the x of its grid cell.
     */
    static int cellToScreenX(final int x, final int y) {

        // Round trip: point to column and row, then back through the same projection as
        // indexToScreenX, so any point inside a cell snaps to that cell's x.
        final int col = screenToCol(x, y);
        final int row = screenToRow(x, y);
        int bufferOffset = col - row;
        bufferOffset *= 24;
        final int gridOffsetX = GameScreen.bufferLevel + bufferOffset - 24;
        {
            return gridOffsetX;
        }

    }

    /**
     * Snaps a point to the y of its grid cell.
     */
    static int cellToScreenY(final int x, final int y) {

        // Same round trip for y, matching indexToScreenY.
        final int col = screenToCol(x, y);
        final int row = screenToRow(x, y);
        int bufferOffset = col + row;
        bufferOffset *= 12;
        final int gridOffsetY = GameScreen.cursorCol + bufferOffset + 12;
        {
            return GameScreen.cursorCol + bufferOffset + 12;
        }
    }

    /**
     * @return grid column under the point, rounded towards negative infinity
     */
    static int screenToCol(int x, int y) {
        // Inverts the projection: 12 * (x - originX) + 24 * (y - originY) equals 576 * column.
        // E.g. origins 0, x 23, y 24: x becomes 24, 288 + 576 = 864, and 864 / 576 = 1.
        x++;
        final int dx = (x - GameScreen.bufferLevel) * 12;
        final int dy = (y - GameScreen.cursorCol) * 24;
        final int col = (dx + dy) / 576;
        // Java division truncates towards zero, so negative sums step down one more to land
        // outside the grid.
        return (dx + dy < 0) ? (col - 1) : col;
    }

    /**
     * @return grid row under the point, rounded towards negative infinity
     */
    static int screenToRow(int x, int y) {
        x++;
        final int dx = (x - GameScreen.bufferLevel) * 12;
        final int dy = (y - GameScreen.cursorCol) * 24;
        // The difference of the two terms gives 576 * row; the same point (24, 24) gives (576 -
        // 288) / 576 = 0, so it lies in column 1, row 0.
        final int row = (dy - dx) / 576;
        return (dy - dx < 0) ? (row - 1) : row;
    }

    /**
     * Writes a size x size block with no masking.
     */
    static void fillRect(final int x, final int y, final int lo, final int hi, final int size) {
        paintArea(x, y, lo, hi, size, false);
    }

    static void paintArea(final int x, final int y, final int lo, final int hi, final int size, final boolean filled) {
        paintAreaMasked(x, y, lo, hi, size, filled, false);
    }

    /**
     * Writes hi << 16 | lo into a square of grid cells starting under the point;
     * filled uses 7 rows, masked skips the last column.
     */
    static void paintAreaMasked(final int x, final int y, final int lo, final int hi, final int size, final boolean filled, final boolean masked) {
        int startIndex;
        // Nothing is written when the start point is off the grid.
        if ((startIndex = cellIndex(x, y)) < 0) {
            return;
        }

        // hi takes the upper 16 bits and lo the lower; e.g. hi 2, lo 5 stores 0x20005, whose low
        // byte 5 makes isSolid treat the cell as solid.
        final int packed = hi << 16 | lo;
        if (!filled) {
            for (int row = 0; row < size; ++row) {
                // Each further row lies cellCols earlier in the index, one grid row up; columns
                // run to the right. Indexes are checked only for being negative, so callers keep
                // the area inside the grid.
                final int rowOffset = row * GameScreen.cellCols;
                if (masked) {
                    for (int col = 0; col < size - 1; ++col) {
                        setPixel(startIndex + col - rowOffset, packed);
                    }
                } else {
                    for (int col = 0; col < size; ++col) {
                        setPixel(startIndex + col - rowOffset, packed);
                    }
                }
            }
            return;
        }
        // The filled variant always covers 7 rows, whatever size is.
        for (int row = 0; row < 7; ++row) {
            final int rowOffset = row * GameScreen.cellCols;
            for (int col = 0; col < size; ++col) {
                setPixel(startIndex + col - rowOffset, packed);
            }
        }
    }

    /**
     * Clears a square of grid cells starting under the point.
     */
    public static void fillSquare(final int x, final int y, int size) {
        int startIndex;
        if ((startIndex = cellIndex(x, y)) < 0) {
            return;
        }


        for (int row = 0; row < size; ++row) {
            final int rowOffset = row * GameScreen.cellCols;
            for (int col = 0; col < size; ++col) {
                // Writing 0 makes the cell empty for tileValue and passable for isSolid.
                setPixel(startIndex + col - rowOffset, 0);
            }
        }
    }

    /**
     * Stores a value in the grid cell at the index.
     * @return false if the index is negative
     */
    static boolean setPixel(final int index, final int value) {
        if (index < 0) {
            return false;
        }
        // Row-major layout: the first array index is index / cellCols, the second index %
        // cellCols.
        GameScreen.gridCells[index / GameScreen.cellCols][index % GameScreen.cellCols] = value;
        return true;
    }

    /**
     * @return grid index under the point, or -1 outside the grid
     */
    static int cellIndex(final int x, final int y) {
        return validCell(screenToCol(x, y), screenToRow(x, y));
    }

    private static int validCell(final int col, final int row) {
        if (col < 0 || row < 0 || col >= GameScreen.cellCols || row >= GameScreen.cellRows) {
            return -1;
        }
        // Row-major index, so row 2, column 3 with 10 columns is 23.
        return row * GameScreen.cellCols + col;
    }

    /**
     * @return index of the neighbouring cell in the given direction, or -1
     */
    private static int neighborIndex(int index, final int dir) {
        // Starting indexes outside the grid are rejected before any move.
        if (index < 0) {
            return -1;
        }
        if (index >= GameScreen.cellCols * GameScreen.cellRows) {
            return -1;
        }
        final int colsA = GameScreen.cellCols;
        final int colsB = GameScreen.cellCols;
        // Directions 0-3 step one cell up, down, left and right, 4-7 step two, 8-11 step three,
        // and 12-15 step diagonally. Horizontal steps check the column so they never wrap into the
        // next row; vertical steps rely on the range check at the end. An unknown direction
        // returns the index unchanged.
        switch (dir) {
            case 0: {
                index -= GameScreen.cellCols;
                break;
            }
            case 1: {
                index += GameScreen.cellCols;
                break;
            }
            case 2: {
                if (index % GameScreen.cellCols <= 0) {
                    return -1;
                }
                --index;
                break;
            }
            case 3: {
                if (index % GameScreen.cellCols >= GameScreen.cellCols - 1) {
                    return -1;
                }
                ++index;
                break;
            }
            case 4: {
                index -= GameScreen.cellCols << 1;
                break;
            }
            case 5: {
                index += GameScreen.cellCols << 1;
                break;
            }
            case 6: {
                if (index % GameScreen.cellCols <= 1) {
                    return -1;
                }
                index -= 2;
                break;
            }
            case 7: {
                if ((index % GameScreen.cellCols) >= (GameScreen.cellCols - 2)) {
                    return -1;
                }
                index += 2;
                break;
            }
            case 8: {
                index -= GameScreen.cellCols * 3;
                break;
            }
            case 9: {
                index += GameScreen.cellCols * 3;
                break;
            }
            case 10: {
                if ((index % GameScreen.cellCols) <= 2) {
                    return -1;
                }
                index -= 3;
                break;
            }
            case 11: {
                if ((index % GameScreen.cellCols) >= (GameScreen.cellCols - 3)) {
                    return -1;
                }
                index += 3;
                break;
            }
            case 12: {
                if (index % GameScreen.cellCols == 0 || index / GameScreen.cellCols == 0) {
                    return -1;
                }
                // E.g. with 10 columns, direction 12 takes index 23 to 12, and direction 15 takes
                // it to 34.
                index -= GameScreen.cellCols + 1;
                break;
            }
            case 13: {
                if (index % GameScreen.cellCols == 0 || index / GameScreen.cellCols == GameScreen.cellCols - 1) {
                    return -1;
                }
                index += GameScreen.cellCols - 1;
                break;
            }
            case 14: {
                if (index % GameScreen.cellCols == GameScreen.cellCols - 1 || index / GameScreen.cellCols == 0) {
                    return -1;
                }
                index -= GameScreen.cellCols - 1;
                break;
            }
            case 15: {
                if (index % GameScreen.cellCols == GameScreen.cellCols - 1 || index / GameScreen.cellCols == GameScreen.cellCols - 1) {
                    return -1;
                }
                index += GameScreen.cellCols + 1;
                break;
            }
        }
        if (index < 0) {
            return -1;
        }
        if (index >= GameScreen.cellCols * GameScreen.cellRows) {
            return -1;
        }
        return index;
    }

    /**
     * @return grid index under the point, or -1 outside the grid
     */
    private static int validCellIndex(final int x, final int y) {
        // Same result as cellIndex.
        final int col = screenToCol(x, y);
        final int row = screenToRow(x, y);
        if (col < 0 || row < 0 || col >= GameScreen.cellCols || row >= GameScreen.cellRows) {
            return -1;
        }
        return row * GameScreen.cellCols + col;
    }

    /**
     * Computes projX/projY, the cell-snapped position for a unit of the given size.
     * @return false for an unknown size
     */
    private static boolean prepareProjection(final int x, final int y, final int mode) {
        // mode is the unit's size (hitRadius from moveUnit); the snapped cell point is shifted
        // left and up so larger units sit centred on it.
        final int baseX = cellToScreenX(x, y);
        final int baseY = cellToScreenY(x, y);
        final int offsetCode;
        switch (mode) {
            case 1: {
                offsetCode = 0;
                break;
            }
            case 2: {
                offsetCode = 2;
                break;
            }
            case 3: {
                offsetCode = 4;
                break;
            }
            case 4:
            case 5:
            case 6: {
                offsetCode = 8;
                break;
            }
            default: {
                return false;
            }
        }
        // E.g. base (200, 100) with mode 3 gives projX 152, projY 100. When mode is unknown, the
        // method returns early and projX/projY keep their last values.
        projX = baseX;
        projY = baseY;
        switch (offsetCode) {
            case 2: {
                projX -= 24;
                projY -= 12;
                break;
            }
            case 4: {
                projX -= 48;
                break;
            }
            case 8: {
                projX -= 72;
                projY -= 12;
                break;
            }
            default: {
                projX = baseX;
                projY = baseY;
                break;
            }
        }
        return true;
    }

    private static void updateProjection(final Unit unit) {
        // Recomputes the shared blocked flag for the unit's current cell and size.
        blocked = isBlockedArea(validCellIndex(unit.posX, unit.posY), unit.hitRadius);
    }

    /**
     * @return true if the area of the given radius at the index touches the grid edge or a solid cell
     */
    static boolean isBlockedArea(final int index, final int radius) {
        if (index < 0) {
            return true;
        }
        boolean blockedFlag = false;
        // The area is radius x radius cells starting at index and extending right and up, ringed
        // by one cell on every side.
        if (index >= 0 && index < GameScreen.cellCols * GameScreen.cellRows) {
            final int scanStart;
            final int scanLeft;
            final int scanRight;
            final int scanEnd;
            // E.g. 10 columns, index 55, radius 2: scanStart 64 (lower left of the ring), scanLeft
            // 34 (upper left), scanRight 37 (upper right), scanEnd 67 (lower right).
            scanRight = (scanLeft = (scanStart = index - 1 + GameScreen.cellCols) - GameScreen.cellCols * (radius + 1)) + (radius + 1);
            scanEnd = scanRight + GameScreen.cellCols * (radius + 1);
            // Areas starting in column 0 or reaching the last column count as blocked.
            if (index % GameScreen.cellCols == 0) {
                return true;
            }
            if ((index + radius) % GameScreen.cellCols == 0) {
                return true;
            }
            if (index == 0) {
                return true;
            }
            if ((((index - (radius - 1) * GameScreen.cellRows) + radius) % GameScreen.cellCols) == 0) {
                return true;
            }
            // Each step checks one cell on each side of the ring; in the example this covers 64,
            // 54, 44, then 34, 35, 36, then 37, 47, 57, then 67, 66, 65. Ring cells outside the
            // grid count as solid.
            for (int step = 0; step <= radius && !blockedFlag; ++step) {
                final int rowOffset = step * GameScreen.cellCols;
                if (isSolid(scanStart - rowOffset)) {
                    blockedFlag = true;
                }
                if (isSolid(scanLeft + step)) {
                    blockedFlag = true;
                }
                if (isSolid(scanRight + rowOffset)) {
                    blockedFlag = true;
                }
                if (isSolid(scanEnd - step)) {
                    blockedFlag = true;
                }
            }
            // Then the interior cells (55, 56, 45, 46 in the example) are checked, and wrapping
            // into column 0 or the last column also blocks.
            for (int step = 0; step < radius && !blockedFlag; ++step) {
                final int rowOffset = step * GameScreen.cellCols;
                for (int col = 0; col < radius && !blockedFlag; ++col) {
                    final int idx;
                    if ((((idx = index + col - rowOffset) % GameScreen.cellCols) == 0 && col > 0)
                            || ((idx + 1) % GameScreen.cellCols) == 0 && col < radius - 1) {
                        blockedFlag = true;
                    }
                    if (isSolid(idx)) {
                        blockedFlag = true;
                    }
                }
            }
            return blockedFlag;
        }
        return true;
    }

    /**
     * Moves a unit to the cell under the point and updates the blocked flag.
     */
    private static void moveUnit(final Unit unit, final int x, final int y) {
        // When cursorX is 1, the unit is left untouched.
        if (Actor.cursorX == 1) {
            return;
        }
        prepareProjection(x, y, unit.hitRadius);
        // The position follows the snapped projection only while a key is down; the saved position
        // and the blocked flag are updated on every call.
        if (GameScreen.isAnyKeyDown()) {
            final Unit unit2 = unit;
            final Unit unit3 = unit;
            final int projX1 = Actor.projX;
            unit3.posX = projX1;
            unit2.posX = projX1;
            final Unit unit4 = unit;
            final Unit unit5 = unit;
            final int projY1 = Actor.projY;
            unit5.posY = projY1;
            unit4.posY = projY1;
        }
        setSavedPosition(unit.posX, unit.posY, unit.hitRadius);
        Unit unit6;
        unit6 = unit;
        blocked = isBlockedArea(validCellIndex(unit.posX, unit6.posY), unit6.hitRadius);
    }

    /**
     * @return the grid value under the point, or -1 if empty or outside
     */
    static int tileValue(final int x, final int y) {
        int cell;
        if ((cell = cellIndex(x, y)) < 0) {
            return -1;
        }
        final int col = cell / GameScreen.cellCols;
        final int row = cell % GameScreen.cellCols;
        int tile;
        // A stored 0 is reported as -1, the same as a point off the grid.
        if ((tile = GameScreen.gridCells[col][row]) == 0) {
            return -1;
        }
        return tile;
    }

    /**
     * @return the grid value at the index, or -1 if empty or outside
     */
    static int tileAtIndex(final int index) {
        if (index < 0 || index >= GameScreen.cellCols * GameScreen.cellRows) {
            return -1;
        }
        final int col = index / GameScreen.cellCols;
        final int row = index % GameScreen.cellCols;
        int tile;
        if ((tile = GameScreen.gridCells[col][row]) == 0) {
            return -1;
        }
        return tile;
    }

    /**
     * @return the low byte of the grid value at the index, or -1
     */
    static int tileKindAt(final int index) {
        final int tile;
        if ((tile = tileAtIndex(index)) == -1) {
            return -1;
        }
        // E.g. 0x20005 gives 5; a non-zero value with a zero low byte, such as 0x100, gives 0.
        return tile & 0xFF;
    }

    /**
     * @return true if the cell is outside the grid or its low byte is set
     */
    private static boolean isSolid(final int index) {
        int tile = -1;
        final int cell = index;
        // Indexes outside the grid keep tile at -1 and count as solid.
        if (index >= 0 && cell < GameScreen.cellCols * GameScreen.cellRows) {
            tile = GameScreen.gridCells[cell / GameScreen.cellCols][cell % GameScreen.cellCols];
        }
        if (tile == -1) {
            return true;
        }
        // Only the low byte decides: 0x20000 is passable, 0x20005 is solid.
        if ((tile & 0xFF) == 0) {
            return false;
        }
        return true;
    }

    static void wake(Actor actor) {
        // Puts the given actor into state 8 through setState.
        actor.setState(8);
    }
}
