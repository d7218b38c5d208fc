/*
 * Holds the static state of a game screen and drives tables of layered UI elements. Each element
 * is a short array copied from a per-layer template, advanced by per-frame animation, measured
 * through sprite frame bounds and drawn from sprite banks. A table of scenes is searched by id,
 * and each scene's command lists are scanned for target values and slot ranges. Unit selection
 * cycles through an eight-slot unit grid and shows or hides command-menu elements in layer 6,
 * while menu navigation moves an index on key presses and updates focus in layer 5. Every method
 * works on shared static arrays indexed by layer and element, so a layer's element, flag and text
 * arrays must match its template count.
 */
import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseCanvas implements Updatable, Resources, DrawListener {
    public static boolean stateFlag;
    private static int internalCounter;
    public static long startTime;
    public static long gameTime;
    public static long pauseTime;
    public static long lastTime;
    public static boolean pending = false;
    public static int nextState;
    public static int state;
    public static boolean controlLocked;
    public static Sprite[][] spriteBanks;
    static short pendingScene = -1;
    public static int alertTimer = -1;
    public static int scrollOffset = 0;
    static boolean firstRun = true;
    static int cursorX;
    static int cursorY;
    static PlayerData player;
    static int goalCount;
    static int scoreCount;
    static int[] activeScenes;
    static int activeSceneCount;
    public static int focusLayer;
    public static int focusElement;
    /**
     * Rows of scene data: column 1 is the scene id, columns 2 and 3 are status flags read by
     * getSceneStatus, and column 8 is a marker read by refreshCommandMenu.
     */
    static short[][] sceneTable;
    static byte[][][] sceneCommandFlags;
    /**
     * Per scene, per step, a list of commands; each command is a short array with the opcode in
     * slot 0 and a type in slot 1.
     */
    static short[][][][] sceneCommands;
    public static boolean alertShown;
    /**
     * Live elements per layer: slot 0 type, 2 and 3 position, 4 count of extra slots after the
     * first five, 5 sprite index, 6 frame, 7 animation, 8 palette or alternate frame, 9
     * end-reached flag, 10 shown/enabled flag, 12 elapsed time, 13 sprite bank.
     */
    static short[][][] layerElements;
    /**
     * Source values that resetLayer copies into layerElements.
     */
    static short[][][] layerTemplates;
    /**
     * Last BaseCanvas.frameCount at which each layer was animated; a mismatch lets
     * updateLayerAnimations run.
     */
    private static int[] layerUpdateFrames;
    static short[][] layerElementFlags;
    static String[][] layerElementTexts;
    private static boolean[] layerFlags;
    private static int activeLayer;
    public static Sprite[] layerSprites;
    public static int frameTimeScale;
    public static Unit selectedUnit;
    public static byte selectedSlot;
    public static boolean hasMarkedScene;
    private static int[] menuItems;
    private static int[] menuItemIds;
    private static int previousMenuIndex;
    private static int menuIndex;
    static byte cutsceneMode;
    static byte dialogMode;
    static int menuMode;
    static int menuSelectedId;
    static int lockCount;

    /**
     * Linear scan on column 1 that returns the first matching row, so with duplicate ids the
     * earlier row wins; -1 when no row matches.
     */
    public static int findScene(int sceneId) {
        for (int i = 0; i < sceneTable.length; i++) {
            if (sceneTable[i][1] == sceneId) {
                return i;
            }
        }
        return -1;
    }

    public static int getSceneStatus(int sceneId) {
        int index;
        // Column 2 is checked before column 3, so a row with both flags set reports 2; an unknown
        // id or a row with neither flag reports 0.
        if ((index = findScene(sceneId)) != -1) {
            if (sceneTable[index][2] == 1) {
                return 2;
            }
            if (sceneTable[index][3] == 1) {
                return 1;
            }
        }
        return 0;
    }

    // Little-endian: low byte first
    public static short toShort(byte low, byte high) {
        // Masking with 0xff stops sign extension: low (byte)0xFF would otherwise become -1 and set
        // every high bit. Example: low 0x34, high 0x12 gives 0x1234.
        return (short) (low & 0xff | (high & 0xff) << 8);
    }

    public static int[] collectSceneTargets(int scene) {
        // Fixed room for 42 targets; a 43rd match would index past the end and throw
        // ArrayIndexOutOfBoundsException.
        int[] buffer = new int[42];
        int count = 0;
        Object previous = null;
        for (int step = 0; step < sceneCommands[scene].length; step++) {
            short[][] commands = sceneCommands[scene][step];
            for (int c = 0; c < commands.length; c++) {
                short type = commands[c][1];
                short opcode = commands[c][0];
                // Two command shapes carry a target: type 1 with opcode 22 keeps it in slot 2 and
                // skips the value -1, while type 0 with opcode -4 keeps it in slot 4, taken
                // unchecked.
                if (type == 1 && opcode == 22) {
                    if (commands[c][2] != -1) {
                        buffer[count++] = commands[c][2];
                    }
                } else if (type == 0 && opcode == -4) {
                    buffer[count++] = commands[c][4];
                }
            }
        }
        // Trims to the matches found, giving an empty array when the scene has none.
        int[] result = new int[count];
        System.arraycopy(buffer, 0, result, 0, count);
        return result;
    }

    // Turns a pending frame marker (-3 / -2) into a one-shot animation flag
    private static void applyPendingAnimations(int layer, boolean current) {
        for (int i = 0; i < layerElements[layer].length; i++) {
            short[] element;
            int anim;
            // Only sprite elements (type 1) with a non-negative animation are touched; current
            // picks live elements, otherwise templates.
            if ((element = current ? layerElements[layer][i] : layerTemplates[layer][i])[0] == 1 && (anim = element[7]) >= 0) {
                switch (element[6]) {
                    case -3:
                        anim |= 0x400;
                        break;
                    case -2:
                        anim |= 0x200;
                        break;
                    default:
                        break;
                }
                // The frame is reset to 0 for every such element, even when slot 6 held neither
                // marker.
                element[6] = 0;
                element[7] = (short) anim;
            }
        }
    }

    /**
     * Reallocates the layer's element, flag and text arrays only when the element count differs
     * from the template count, then copies template values in. When the arrays are reused, slots
     * past the copied range keep their old values.
     */
    static void resetLayer(int layer) {
        if (layerElements[layer].length != layerTemplates[layer].length) {
            for (int i = 0; i < layerElements[layer].length; i++) {
                layerElements[layer][i] = null;
            }
            layerElements[layer] = null;
            layerElementFlags[layer] = null;
            layerElementTexts[layer] = null;
            layerElements[layer] = new short[layerTemplates[layer].length][];
            for (int i = 0; i < layerTemplates[layer].length; i++) {
                layerElements[layer][i] = new short[layerTemplates[layer][i].length];
            }
            layerElementFlags[layer] = new short[layerElements[layer].length];
            layerElementTexts[layer] = new String[layerElements[layer].length];
        }
        for (int i = layerTemplates[layer].length - 1; i >= 0; i--) {
            // Copies only the first 5 + slot 4 values; for example, a template with slot 4 equal
            // to 3 fills slots 0 through 7.
            for (int j = 5 + layerTemplates[layer][i][4] - 1; j >= 0; j--) {
                layerElements[layer][i][j] = layerTemplates[layer][i][j];
            }
            layerElementFlags[layer][i] = 0;
            // Text is resolved from an id: slot 17 for type 2 elements, slot 11 for type 6, and a
            // negative id leaves no text.
            if (layerElements[layer][i][0] == 2 && layerElements[layer][i][17] >= 0) {
                layerElementTexts[layer][i] = getText(layerElements[layer][i][17]);
            } else if (layerElements[layer][i][0] == 6 && layerElements[layer][i][11] >= 0) {
                layerElementTexts[layer][i] = getText(layerElements[layer][i][11]);
            } else {
                layerElementTexts[layer][i] = null;
            }
        }
    }

    static void setElementValue(int layer, int index, int field, int value) {
        // The value is cast to short, so anything outside -32768..32767 wraps.
        layerElements[layer][index][field] = (short) value;
    }

    // Advances element animations at most once per frame
    static void updateLayerAnimations(int layer) {
        int delta = BaseCanvas.frameDelta;
        int layerIndex = layer;
        if (layerUpdateFrames[layerIndex] != BaseCanvas.frameCount) {
            layerUpdateFrames[layerIndex] = BaseCanvas.frameCount;
            for (int i = 0; i < layerElements[layerIndex].length; i++) {
                int offset = 0;
                int elementIndex = i;
                int flags = 0;
                short[] element;
                if ((element = layerElements[layerIndex][elementIndex])[0] == 1) {
                    short spriteIndex = element[5];
                    Sprite sprite = layerSprites[spriteIndex];
                    short frame = element[6];
                    short anim;
                    if ((anim = element[7]) >= 0 && sprite != null) {
                        // Slot 12 adds up frame time; a frame advances once it reaches the frame
                        // duration times frameTimeScale. Example: duration 3 and scale 50 give
                        // 150, so with delta 40 the frame moves on the fourth frame, and the extra
                        // 10 is dropped when elapsed resets to 0.
                        int elapsed = element[12] + delta;
                        if ((anim & 0x600) != 0) {
                            // One-shot animation: stops on its last frame
                            int baseAnim = anim & ~0x600;
                            // The 0x400 and 0x200 bits are stripped so frame counts and durations
                            // are looked up for the plain animation.
                            int frameCount = sprite.getFrameCount(baseAnim);
                            if (frame < frameCount - 1) {
                                if (elapsed >= sprite.getFrameDuration(baseAnim, frame) * frameTimeScale) {
                                    elapsed = 0;
                                    element[6] = (short) ((frame + 1) % frameCount);
                                    // Slot 9 flags that the one-shot animation has reached its
                                    // last frame.
                                    if (element[6] == frameCount - 1) {
                                        element[9] = 1;
                                    }
                                }
                            } else {
                                // On the last frame elapsed is pinned to 1. Animations started
                                // with the 0x400 bit (marker -3) also clear slot 10, hiding the
                                // element, while the 0x200 bit (marker -2) leaves it showing its
                                // last frame.
                                elapsed = 1;
                                if ((element[7] & 0x400) != 0) {
                                    element[10] = 0;
                                }
                            }
                        } else {
                            int frameCount = sprite.getFrameCount(anim);
                            if (elapsed >= sprite.getFrameDuration(anim, frame) * frameTimeScale) {
                                elapsed = 0;
                                // Looping animations wrap with modulo; on frame 4 of 5 the next
                                // frame is 0.
                                element[6] = (short) ((frame + 1) % frameCount);
                            }
                        }
                        element[12] = (short) elapsed;
                    }
                }
            }
        }
    }

    static void drawLayer(int layer, int x, int y) {
        drawLayerElements(layer, x, y);
    }

    static void drawLayerElements(int layer, int x, int y) {
        // The clip is saved because LayerView.drawElement can change it; it is restored once, only
        // if some element reported a change.
        int clipX = BaseCanvas.graphics.getClipX();
        int clipY = BaseCanvas.graphics.getClipY();
        int clipWidth = BaseCanvas.graphics.getClipWidth();
        int clipHeight = BaseCanvas.graphics.getClipHeight();
        boolean clipChanged = false;
        int visible;
        if (layerFlags[layer]) {
            visible = 0;
        } else {
            visible = 1;
        }
        for (int i = 0; i < layerElements[layer].length; i++) {
            // Type 404 elements are not drawn.
            if (layerElements[layer][i][0] == 404) {
                visible = 1;
            } else if ((dialogMode != 1 && cutsceneMode != 1 || layer == 40 || layer == 41) && (visible != 0 || visible == 0)) {
                clipChanged |= LayerView.drawElement(layer, i, x, y);
            }
        }
        if (clipChanged) {
            BaseCanvas.setClip(BaseCanvas.graphics, clipX, clipY, clipWidth, clipHeight);
        }
    }

    static void setElementVisible(int layer, int index, boolean visible) {
        // Writes the same slot 10 as setElementEnabled and is read by isElementActive, so being
        // shown and being enabled are one flag.
        layerElements[layer][index][10] = (short) (visible ? 1 : 0);
    }

    static boolean isElementActive(int layer, int index) {
        if (layerElements[layer][index][10] != 0) {
            return true;
        }
        return false;
    }

    static void setToggleState(int layer, int index, boolean on) {
        short[] element = layerElements[layer][index];
        // Only toggle-type elements keep this state
        if (!(element[0] == 6 && element[27] == 1)) {
            return;
        }
        // Slot 28 holds the on state that computeElementBounds reads to choose the alternate
        // frame.
        if (on) {
            setElementValue(layer, index, 28, 1);
            return;
        }
        setElementValue(layer, index, 28, 0);
    }

    static void setElementText(int layer, int index, String text) {
        layerElementTexts[layer][index] = text;
    }

    static void setLabelText(int index, int textId) {
        // Always targets layer 14: the id goes into slot 11, then the text is resolved from that
        // stored value.
        setElementValue(14, index, 11, textId);
        layerElementTexts[14][index] = getText(layerElements[14][index][11]);
    }

    static void setElementEnabled(int layer, int index, boolean enabled) {
        layerElements[layer][index][10] = (short) (enabled ? 1 : 0);
    }

    static void setElementMarked(int layer, int index, boolean marked) {
        layerElements[layer][index][18] = (short) (marked ? 1 : 0);
    }

    static void getElementBounds(int[] out, int layer, int index) {
        short[] element = layerElements[layer][index];
        computeElementBounds(out, layer, index, element[2], element[3]);
    }

    static void getElementLocalBounds(int[] out, int layer, int index) {
        computeElementBounds(out, layer, index, 0, 0);
    }

    /**
     * Writes bounds into out only on some paths and returns with out untouched otherwise, so
     * callers need to fill out beforehand. The sprite always comes from bank 1, whatever slot 13
     * holds.
     */
    private static void computeElementBounds(int[] out, int layer, int index, int x, int y) {
        boolean pressed = (layerElementFlags[layer][index] & 1) != 0;
        boolean hidden = (layerElementFlags[layer][index] & 4) != 0;
        short[] element = layerElements[layer][index];
        boolean toggled = element[0] == 6 && element[27] == 1 && element[28] == 1;
        // A pressed element (flag bit 1) or a switched-on toggle is measured with the frame in
        // slot 8 instead of slot 6.
        boolean alternate = pressed || toggled;
        short spriteIndex = element[5];
        Sprite sprite;
        if ((sprite = spriteBanks[1][spriteIndex]) == null) {
            return;
        }
        // A hidden element (flag bit 4) never gets bounds: it returns early when slot 12 is -1 and
        // otherwise falls through without writing.
        if (hidden) {
            if (element[12] == -1) {
                return;
            }
        } else if (state != 5 && state != 6 || isInteractive() || focusLayer == -1 || focusElement == -1) {
            // In state 6 without interaction, only layer 23 element 1 is measured.
            if (state == 6 && !isInteractive()) {
                if (layer == 23 && index == 1) {
                    sprite.getFrameBounds(out, alternate ? (int) element[8] : (int) element[6], x, y);
                    return;
                }
            } else {
                sprite.getFrameBounds(out, alternate ? (int) element[8] : (int) element[6], x, y);
            }
        } else {
            // In states 5 and 6 with focus set and no interaction, only the focused element and
            // layer 17 element 8 get bounds.
            if (focusLayer == layer && focusElement == index) {
                sprite.getFrameBounds(out, alternate ? (int) element[8] : (int) element[6], x, y);
                return;
            }
            if (layer == 17 && index == 8) {
                sprite.getFrameBounds(out, alternate ? (int) element[8] : (int) element[6], x, y);
                return;
            }
        }
    }

    static void setElementTextId(int layer, int index, int textId) {
        setElementLabel(layer, index, getText(textId));
    }

    static void setElementLabel(int layer, int index, String text) {
        layerElementTexts[layer][index] = text;
    }

    static void getElementFrameBounds(int[] out, int layer, int index, int x, int y) {
        short[] element = layerElements[layer][index];
        short spriteIndex = element[5];
        short frame = element[6];
        short anim = element[7];
        Sprite sprite;
        if ((sprite = spriteBanks[1][spriteIndex]) == null) {
            return;
        }
        // An animated element is measured on its plain animation, with the one-shot bits stripped;
        // otherwise slot 6 is a static frame. Bank 1 is used here too.
        if (anim >= 0) {
            sprite.getAnimFrameBounds(out, anim & ~0x600, frame, x, y);
            return;
        }
        sprite.getFrameBounds(out, frame, x, y);
    }

    static void drawElement(int layer, int index, int x, int y) {
        Graphics graphics = BaseCanvas.graphics;
        short[] element = layerElements[layer][index];
        short[][] flags = layerElementFlags;
        short[][] flagsCopy = layerElementFlags;
        short spriteIndex = element[5];
        short frame = element[6];
        short anim = element[7];
        // Unlike the bounds methods, drawing takes the sprite bank from slot 13.
        Sprite sprite = spriteBanks[element[13]][spriteIndex];
        if (sprite != null) {
            int savedPalette = 0;
            // A positive value in slot 8 selects a temporary palette
            if (element[8] > 0) {
                savedPalette = sprite.getPalette();
                sprite.setPalette(element[8]);
            }
            if (anim < 0) {
                sprite.drawFrame(graphics, frame, element[2] + x, element[3] + y, 0);
            } else {
                int baseAnim = anim & ~0x600;
                sprite.prepareAnimFrame(baseAnim, frame);
                // Layer 52 element 0 is the only element drawn with 1 as the last argument; all
                // others pass 0.
                if (layer == 52 && index == 0) {
                    sprite.drawAnimFrame(graphics, baseAnim, frame, element[2] + x, element[3] + y, 1);
                } else {
                    sprite.drawAnimFrame(graphics, baseAnim, frame, element[2] + x, element[3] + y, 0);
                }
            }
            // The sprite's own palette is restored after drawing, so the temporary palette does
            // not carry over to other elements sharing this sprite.
            if (element[8] > 0) {
                sprite.setPalette(savedPalette);
            }
        }
    }

    static void setActiveLayer(int layer) {
        if (layer != activeLayer) {
            int previous = activeLayer;
            activeLayer = layer;
        }
    }

    public static int mapToGroup(int value) {
        // Folds values into two groups: 0, 2, 3 and 4 become 1, and 1 and 5 become 0, while others
        // pass through unchanged, for example 7 stays 7.
        switch (value) {
            case 0:
            case 2:
            case 3:
            case 4:
                return 1;
            case 1:
            case 5:
                return 0;
            default:
                return value;
        }
    }

    static void refreshCommandMenu() {
        // Starts by clearing layer 6 elements 1, 2, 4 and 5 and setting slot 19 of element 0 to
        // 13, so later steps only switch things on.
        setElementVisible(6, 5, false);
        setElementMarked(6, 2, false);
        setElementVisible(6, 1, false);
        setElementVisible(6, 4, false);
        setElementValue(6, 0, 19, 13);
        if (isInteractive()) {
            // The label is the active scene count as text, for example "3".
            setElementLabel(6, 2, new StringBuffer().append("").append(activeSceneCount).toString());
            if (activeSceneCount == 0) {
                setElementMarked(6, 2, false);
                setElementVisible(6, 1, false);
            }
            hasMarkedScene = false;
            // Element 4 is shown when any active scene has column 8 set to 1.
            for (int i = 0; i < activeSceneCount; i++) {
                if (sceneTable[activeScenes[i]][8] == 1) {
                    hasMarkedScene = true;
                    break;
                }
            }
            if (hasMarkedScene) {
                setElementVisible(6, 4, true);
            }
        }
        // With none of layers 6, 33 or 16 open, elements 0 and 3 are enabled only when interactive
        // and lockCount is at most 0, and elements 1, 2 and 4 then follow element 0's state.
        if (!isLayerOpen(6) && !isLayerOpen(33) && !isLayerOpen(16)) {
            setElementEnabled(6, 0, isInteractive() & lockCount <= 0);
            setElementEnabled(6, 3, isInteractive() & lockCount <= 0);
            boolean active = isElementActive(6, 0);
            setElementVisible(6, 1, active);
            setElementVisible(6, 4, active);
            setElementMarked(6, 2, active);
        }
        // Runs last so it overrides the steps above: when no scenes are active and either
        // scoreCount reached goalCount or player stat 7 is at least 99, element 0 is turned off.
        if (scoreCount >= goalCount && activeSceneCount <= 0 || player.stats[7] >= 99 && activeSceneCount <= 0) {
            setElementValue(6, 0, 10, 0);
            setElementMarked(6, 2, false);
        }
    }

    // Selects or deselects a unit; with no unit given, picks the next suitable one after the current slot
    public static void selectUnit(boolean select, Unit unit, byte priority) {
        // Each continue retry restarts the loop with a chosen unit and select set to true, so a
        // search ends in the normal selection path.
        retry: while (true) {
            if (!isInteractive()) {
                return;
            }
            if (unit == null) {
                Unit[] units = Unit.grid[0][0];
                for (int i = 0; i < units.length; i++) {
                    // The search starts in the slot after selectedSlot and wraps modulo 8; for
                    // selectedSlot 6 it checks 7, 0, 1 and so on.
                    int slot = (selectedSlot + (byte) i + 1) % 8;
                    if (units[slot] != null) {
                        // The first pass prefers, with priority 1, a team -1 unit with an active
                        // order of kind 37 or 38, or a team unit with an active order of kind 20
                        // or 21.
                        if (units[slot].team == -1 && units[slot].order != null && units[slot].orderActive
                                && (units[slot].order.kind == 37 || units[slot].order.kind == 38)) {
                            Unit candidate = units[slot];
                            priority = 1;
                            unit = candidate;
                            select = true;
                            continue retry;
                        }
                        if (units[slot].team >= 0 && units[slot].order != null && units[slot].orderActive
                                && (units[slot].order.kind == 20 || units[slot].order.kind == 21)) {
                            Unit candidate = units[slot];
                            priority = 1;
                            unit = candidate;
                            select = true;
                            continue retry;
                        }
                    }
                }
                // The fallback pass takes any team -1 unit with priority 0; with none found
                // nothing is selected.
                for (int i = 0; i < units.length; i++) {
                    int slot = (selectedSlot + (byte) i + 1) % 8;
                    if (units[slot] != null && units[slot].team == -1) {
                        Unit candidate = units[slot];
                        priority = 0;
                        unit = candidate;
                        select = true;
                        continue retry;
                    }
                }
                return;
            }
            if (select) {
                // A unit with a team of 0 or more can be selected only while it has an active
                // order of kind 20 or 21.
                if (unit.team >= 0 && (unit.order == null || !unit.orderActive || unit.order.kind != 20 && unit.order.kind != 21)) {
                    return;
                }
                // With a unit already selected, a priority 0 request never replaces it, and a
                // priority 1 request does not replace a different unit that has its own active
                // order of kind 37, 38, 20 or 21.
                if (selectedUnit != null) {
                    if (priority != 1) {
                        return;
                    }
                    if (selectedUnit != unit && (selectedUnit.order != null && selectedUnit.orderActive
                            && (selectedUnit.order.kind == 37 || selectedUnit.order.kind == 38)
                            || selectedUnit.order != null && selectedUnit.orderActive
                            && (selectedUnit.order.kind == 20 || selectedUnit.order.kind == 21))) {
                        return;
                    }
                }
                selectedUnit = unit;
                selectedSlot = unit.slot;
                setElementValue(6, 7, 6, selectedUnit.slot);
                boolean inRange = false;
                for (int i = 0; i < activeSceneCount; i++) {
                    int scene = activeScenes[i];
                    int first;
                    // Each slot owns eight consecutive targets; slot 2 covers 16 through 23.
                    int last = (first = 8 * selectedUnit.slot) + 8 - 1;
                    for (int step = 0; step < sceneCommands[scene].length; step++) {
                        // Only steps between the first and the last are checked, and only when
                        // their first command has opcode 118 and flag byte 1 is 0.
                        if (step != 0 && step != sceneCommands[scene].length - 1 && sceneCommands[scene][step].length > 0
                                && sceneCommands[scene][step][0][0] == 118 && sceneCommandFlags[scene][step][1] == 0) {
                            short target = sceneCommands[scene][step][0][3];
                            // Equivalent to first <= target <= last.
                            if (last + 1 > target && first - 1 < target) {
                                inRange = true;
                                break;
                            }
                        }
                    }
                    if (inRange) {
                        break;
                    }
                }
                boolean rescuing = selectedUnit.order != null && selectedUnit.orderActive
                        && (selectedUnit.order.kind == 37 || selectedUnit.order.kind == 38);
                boolean attacking = selectedUnit.order != null && selectedUnit.orderActive
                        && (selectedUnit.order.kind == 20 || selectedUnit.order.kind == 21);
                boolean friendly = selectedUnit.team == -1;
                if (inRange || rescuing || friendly || attacking) {
                    Board board = Unit.board;
                    // The panel in layer 6, elements 6 to 10, opens only when Unit.phase is
                    // neither 1 nor 2.
                    if (Unit.phase != 2) {
                        Board boardCopy = Unit.board;
                        if (Unit.phase != 1) {
                            setElementEnabled(6, 6, true);
                            setElementVisible(6, 7, true);
                            if (inRange || rescuing || attacking) {
                                setElementVisible(6, 8, true);
                                setElementVisible(6, 9, true);
                            }
                            setElementVisible(6, 10, true);
                            if (inRange) {
                                // Later assignments win, so the frame of element 9 is 39 for
                                // attacking, else 63 for rescuing, else 81 for in range.
                                setElementValue(6, 9, 6, 81);
                            }
                            if (rescuing) {
                                setElementValue(6, 9, 6, 63);
                            }
                            if (attacking) {
                                setElementValue(6, 9, 6, 39);
                            }
                        }
                    }
                }
                return;
            }
            // Deselection only takes effect for the unit that is currently selected.
            if (selectedUnit != unit) {
                return;
            }
            selectedUnit = null;
            setElementEnabled(6, 6, false);
            setElementVisible(6, 7, false);
            setElementVisible(6, 8, false);
            setElementVisible(6, 9, false);
            setElementVisible(6, 10, false);
            Unit[] units = Unit.grid[0][0];
            for (int i = 0; i < units.length; i++) {
                int slot = (selectedSlot + (byte) i + 1) % 8;
                // After deselecting, the next candidate search skips the unit just released.
                if (units[slot] != null && units[slot] != unit) {
                    if (units[slot].team == -1 && units[slot].order != null && units[slot].orderActive
                            && (units[slot].order.kind == 37 || units[slot].order.kind == 38)) {
                        if (units[slot].order.kind == 37 || units[slot].order.kind == 38) {
                            // Moving on to a rescuing unit also raises the alert with a timer of
                            // 500.
                            alertShown = true;
                            alertTimer = 500;
                        }
                        Unit candidate = units[slot];
                        priority = 1;
                        unit = candidate;
                        select = true;
                        continue retry;
                    }
                    if (units[slot].team >= 0 && units[slot].order != null && units[slot].orderActive
                            && (units[slot].order.kind == 20 || units[slot].order.kind == 21)) {
                        Unit candidate = units[slot];
                        priority = 1;
                        unit = candidate;
                        select = true;
                        continue retry;
                    }
                }
            }
            for (int i = 0; i < units.length; i++) {
                int slot = (selectedSlot + (byte) i + 1) % 8;
                // This fallback pass does not skip the released unit, so a team -1 unit that is
                // alone in the grid is selected again.
                if (units[slot] != null && units[slot].team == -1) {
                    Unit candidate = units[slot];
                    priority = 0;
                    unit = candidate;
                    select = true;
                    continue retry;
                }
            }
            return;
        }
    }

    private static void updateMenuSelection() {
        // A set menuSelectedId moves the index to that item; an index past the id list is reset to
        // 0.
        if (menuSelectedId != -1) {
            for (int i = 0; i < menuItemIds.length; i++) {
                if (menuSelectedId == menuItemIds[i]) {
                    menuIndex = i;
                    break;
                }
            }
        }
        if (menuIndex >= menuItemIds.length) {
            menuIndex = 0;
        }
        previousMenuIndex = menuIndex;
        // Keys 5 and 11 activate; otherwise keys 1 or 8 move forward and keys 2 or 14 move back,
        // both only while interactive, wrapping at either end and playing sound 35.
        if (!BaseCanvas.isKeyPressed(5) && !BaseCanvas.isKeyPressed(11)) {
            if (!BaseCanvas.isKeyPressed(1) && !BaseCanvas.isKeyPressed(8) || !isInteractive()) {
                if ((BaseCanvas.isKeyPressed(2) || BaseCanvas.isKeyPressed(14)) && isInteractive()) {
                    if (--menuIndex < 0) {
                        menuIndex = menuItems.length - 1;
                    }
                    playSound(35);
                }
            } else {
                if (++menuIndex > menuItems.length - 1) {
                    menuIndex = 0;
                }
                playSound(35);
            }
        } else if (menuMode == 5) {
            if (menuSelectedId != -1) {
                LayerView.activate(5, menuSelectedId);
            }
        } else if (menuIndex <= 3) {
            LayerView.activate(5, menuItems[menuIndex]);
        }
        // Focus moves by clearing the previous item and setting the new one, only for indexes 0 to
        // 3.
        if (previousMenuIndex <= 3) {
            LayerView.setFocus(5, menuItems[previousMenuIndex], false);
        }
        if (menuIndex <= 3) {
            // When not interactive and the item before the new index is disabled, focus is cleared
            // on that item and the new item gets no focus.
            if (!isInteractive() && menuIndex > 0 && LayerView.isDisabled(5, menuItems[menuIndex - 1])) {
                LayerView.setFocus(5, menuItems[menuIndex - 1], false);
                return;
            }
            LayerView.setFocus(5, menuItems[menuIndex], true);
        }
    }
}
