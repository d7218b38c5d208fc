/*
 * Keeps the live object tables of a scene and draws, animates and hit-tests their rows. defaults
 * holds the template rows, and frames holds the live rows that resetObjectData copies from them;
 * objectFlags and labelTexts run in parallel, all indexed [channel][row]. Field 0 of a row gives
 * its type (1 animated, 2 and 6 labelled, 6 with field 27 set to 1 a toggle), and the other fields
 * are read according to that type. advanceAnimations steps the animation fields once per tick, the
 * draw methods read the same rows through animationTable, and tryActivate hit-tests the pointer,
 * flips toggles and moves focus between channels. All of this state is static, so every caller
 * shares one set of tables.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Every member shown is static, so every caller reads and writes the same tables.
 */
public class GameScene extends Screen implements GameTables, Renderable, Updatable {
	public static final int[] SELECTED_INDEX_INIT;
	/**
	 * Starts at 0 from the first element of SELECTED_INDEX_INIT; drawObjectText tests bit
	 * selectedIndex + 1 of a row mask.
	 */
	public static int selectedIndex = (SELECTED_INDEX_INIT = new int[]{0})[0];
	public static boolean active;
	public static boolean isLoading = false;
	public static long startTime;
	public static long lastTime;
	public static int gameMode;
	public static int pendingIndex = -1;
	public static Animation[][] animationTable;
	public static boolean needsUpdate;
	public static int innerCount = 0;
	public static int outerCount = 0;
	static int outerParam = 0;
	static int timeSlotIndex = 0;
	static long lastTickTime = 0L;
	static boolean firstTick = true;
	public static int pendingTarget = -1;
	static int cameraX = 0;
	static int cameraY = 0;
	static int[] timeSlots = new int[5];
	static int[] timeSlotValues = new int[5];
	public static int pulseFrame = 0;
	private static byte ownerMode = 0;
	public static int flashCounter = 0;
	public static int FLAG_TOUCH = 1;
	public static int FLAG_DRAG = 2;
	public static int FLAG_RELEASE = 4;
	public static int pointerX;
	public static int pointerY;
	public static int activateType;
	public static int activatePulse;
	/**
	 * Live rows as [channel][row][field]; fields 0 to 4 are a header, field 4 holds the payload
	 * length, and resetObjectData rebuilds a channel from defaults.
	 */
	static short[][][] frames;
	static short[][][] defaults;
	/**
	 * Per channel, the Screen.tickStamp last handled by advanceAnimations, so a channel advances
	 * at most once per stamp.
	 */
	static int[] lastFrames;
	/**
	 * Per-row bits read by the draw code: 1 set with 2 clear makes a row hoverable, 4 switches
	 * drawing to fields 12 and 13, 0x20 and 0x40 are extra markers.
	 */
	static short[][] objectFlags;
	static String[][] labelTexts;
	/**
	 * Starting visibility per channel for triggerObjectEvents.
	 */
	static boolean[] hidden;
	/**
	 * Channel that just lost focus; tryActivate answers -2 once for it and then resets this to -1.
	 */
	private static int previousFocus;
	/**
	 * Channel that currently has pointer focus, or -1 when none has it.
	 */
	private static int innerCounter;
	public static Animation[] channelAnimations;
	public static int frameDuration;
	/**
	 * Scratch array that fillCellBox fills and drawObject then passes to isWithinRect as left,
	 * top, right and bottom.
	 */
	public static int[] bounds;
	static String currentLabel;
	public static String[] counterTexts;
	public static int[] counterValues;
	public static int[] counterOffsets;
	static byte tutorialMode;
	static byte lockMode;

	/**
	 * Any kind not listed gives 0; for example getSizeOfKind(-7) is 4 and getSizeOfKind(1) is 0.
	 */
	static int getSizeOfKind(int kind){
		switch(kind){
			case -9:
				return 3;
			case -7:
				return 4;
			case -5:
				return 2;
			case -4:
				return 3;
			case 113:
				return 2;
			case 116:
				return 2;
			case 118:
				return 2;
		}
		return 0;
	}
	static void resetFrames(int param){
		/** Folds pending frame states into the animation flags of a channel's defaults. **/
		applyFrameFlags(param, false);
	}
	/**
	 * Converts a negative start frame in field 6 into one-shot bits on field 7: -3 adds 0x400, -2
	 * adds 0x200, and field 6 then becomes 0. For example, field 7 = 3 with field 6 = -2 gives
	 * field 7 = 0x203. resetFrames passes false, so the defaults are edited and later
	 * resetObjectData copies carry the bits. The loop bound comes from frames, so
	 * defaults[channel] needs at least that many rows.
	 */
	private static void applyFrameFlags(int channel, boolean useFrames){
		for(int i = 0; i < frames[channel].length; i++){
			short[] frame;
			frame = useFrames ? frames[channel][i] : defaults[channel][i];
			if(frame[0]  != 1) {continue;}
			int flags;
			flags = frame[7];
			// A negative field 7 means the row has no animation, so its field 6 is left as it is.
			if(flags  < 0) {continue;}
			switch(frame[6]) {
				case -3:
					flags |= 0x400;
					break;
				case -2:
					flags |= 0x200;
					break;
			}
			frame[6] = 0;
			frame[7] = (short)flags;
		}
	}
	static void resetObjectData(int param){

		// Arrays are rebuilt only when the row count changes; otherwise the old arrays are
		// overwritten, so each existing row must be long enough for its header plus payload.
		if(frames[param].length != defaults[param].length){
			for(int i = 0; i < frames[param].length; i++){
				frames[param][i] = null;
			}
			frames[param] = null;
			objectFlags[param] = null;
			labelTexts[param] = null;
			frames[param] = new short[defaults[param].length][];
			for(int i = 0; i < defaults[param].length; i++){
				frames[param][i] = new short[defaults[param][i].length];
			}
			objectFlags[param] = new short[frames[param].length];
			labelTexts[param] = new String[frames[param].length];
		}
		for(int j = defaults[param].length - 1; j >= 0; j--){
			// the first five entries are the header, entry 4 holds the payload length
			for(int i = 5 + defaults[param][j][4] - 1; i >= 0; i--){
				frames[param][j][i] = defaults[param][j][i];
			}
			objectFlags[param][j] = 0;
			// Type 2 rows take their label index from field 17 and type 6 rows from field 11; a
			// negative index leaves the row without a label.
			if(frames[param][j][0] == 2 && frames[param][j][17] >= 0){
				labelTexts[param][j] = getTextByIndex(frames[param][j][17]);
			}else if(frames[param][j][0] == 6 && frames[param][j][11] >= 0){
				labelTexts[param][j] = getTextByIndex(frames[param][j][11]);
			}else{
				labelTexts[param][j] = null;
			}
		}
	}
	static void setFieldValue(int channel, int i, int cursor, int value){
		/** Sets one field of a channel frame. **/
		frames[channel][i][cursor] = (short)value;
	}
	static void setItemDefault(int index, int imageId) {
		defaults[23][index][3] = (short)imageId;
	}
	/**
	 * Adds Screen.frameTicks to a row's elapsed time in field 12 and, once it reaches the frame's
	 * duration times frameDuration, moves field 6 to the next frame modulo the frame count. For
	 * example, with duration 2 and frameDuration 50 the frame changes when field 12 reaches 100,
	 * and field 12 then starts again from 0. Only type 1 rows with an animation in field 7 and an
	 * entry in channelAnimations are stepped.
	 */
	static void advanceAnimations(int channel){
		int elapsed;
		int i;
		elapsed = Screen.frameTicks;
		if(lastFrames[channel] == Screen.tickStamp){
			return;
		}
		lastFrames[channel] = Screen.tickStamp;
		for(i = 0; i < frames[channel].length; i++){
			short[] frame;
			frame = frames[channel][i];
			if(frame[0] != 1){
				continue;
			}
			short tableChannel;
			tableChannel = frame[5];
			Animation bg;
			bg = channelAnimations[tableChannel];
			short animIndex;
			animIndex = frame[6];
			short animType;
			animType = frame[7];
			if(animType  < 0 || bg == null){
				continue;
			}
			int elapsedTick;
			elapsedTick = frame[12] + elapsed;
			// 0x200 / 0x400 mark animations that play once instead of looping
			if((animType & 0x600) != 0){
				int frameIndex;
				frameIndex = animType & ~0x600;
				int total;
				total = bg.getFrameCount(frameIndex);
				// One-shot animations advance only until the last frame, and field 9 is set to 1
				// when they reach it.
				if(animIndex < total - 1){
					int duration;
					duration = bg.getFrameDuration(frameIndex, animIndex) * frameDuration;
					if(elapsedTick >= duration){
						elapsedTick = 0;
						frame[6] = (short)((animIndex + 1) % total);
						if(frame[6] == total - 1){
							frame[9] = 1;
						}
					}
				}else{
					frame[12] = 1;
					if((frame[7]  & 0x400) != 0){
						frame[10] = 0;
					}
				}
			}else{
				int frameIndex;
				frameIndex = animType;
				int total;
				total = bg.getFrameCount(frameIndex);
				int duration;
				duration = bg.getFrameDuration(frameIndex, animIndex) * frameDuration;
				if(elapsedTick >= duration){
					elapsedTick = 0;
					frame[6] = (short)((animIndex + 1) % total);
				}
			}
			// Storing the time back lets leftover time carry into the next tick.
			frame[12] = (short)elapsedTick;
		}
	}
	static void triggerObject(int objectKind, int tileIndex, int elapsedMillis){
		/** Runs the tile events of every object in a channel. **/
		triggerObjectEvents(objectKind, tileIndex, elapsedMillis, 0);
	}
	/**
	 * Saves the clip, then passes each row with min and max to GameScreen.triggerTileEvent,
	 * skipping rows of type 404. When any handler returns true, the saved clip is restored
	 * afterwards.
	 */
	private static void triggerObjectEvents(int channel, int min, int max, int tag){
		int i;
		int vx;
		int vy;
		int vw;
		int vh;
		boolean ch;
		boolean visible;
		vx = getClipX(Screen.screenGraphics, true);
		vy = getClipY(Screen.screenGraphics, true);
		vw = getClipWidth(Screen.screenGraphics, true);
		vh = getClipHeight(Screen.screenGraphics, true);
		ch = false;
		if(hidden[channel]) visible = false;
		else {visible = true;}
		for(i = 0; i < frames[channel].length; i++){
			if(frames[channel][i][0] == 404){
				visible = true;
				continue;
			}
			// While lockMode or tutorialMode is 1, only channels 40 and 41 receive events.
			if(lockMode != 1 && tutorialMode != 1 || channel == 40 || channel == 41){
				if(!visible || visible){
					// Row 0 of channel 2 gets no events until the intro has been shown.
					if(channel != 2 || i != 0 || isIntroShown()){
						if(channel == 6 && (i == 1 || i == 2 || i == 4)){
							System.currentTimeMillis();
						}
						ch |= GameScreen.triggerTileEvent(channel, i, min, max);
					}
				}
			}
		}
		if(ch){
			setClip(Screen.screenGraphics, vx, vy, vw, vh, true);
		}
	}
	/**
	 * Field 10 is the same field setVisibleFlag writes and isEnabled reads.
	 */
	static void setEnabled(int key, int tileType, boolean enabled){
		frames[key][tileType][10] = (short)(enabled ? 1 : 0);
	}
	static boolean isEnabled(int key, int tileType){
		if(frames[key][tileType][10] != 0) return true;
		else {return false;}
	}
	/**
	 * Only rows of type 6 with field 27 equal to 1 are toggles; their state is field 28, and any
	 * other row reports false.
	 */
	static boolean isToggledOn(int key, int tileType){
		if(!(frames[key][tileType][0] == 6 && frames[key][tileType][27] == 1)) return false;
		if(frames[key][tileType][28] != 0) return true;
		else {return false;}
	}
	/**
	 * Non-toggle rows are left untouched.
	 */
	static void setToggled(int key, int tileType, boolean p_flag){
		if(!(frames[key][tileType][0] == 6 && frames[key][tileType][27] == 1)){
			return;
		}
		if(p_flag){
			setFieldValue(key, tileType, 28, 1);
		}else{
			setFieldValue(key, tileType, 28, 0);
		}
	}
	static void setLabel(int key, int tileType, String label){
		labelTexts[key][tileType] = label;
	}
	/**
	 * Always works on channel 14: it stores the text index in field 11 and resolves it as
	 * resetObjectData does for type 6 rows.
	 */
	static void setLabelFromIndex(int tileType, int label){
		setFieldValue(14, tileType, 11, label);
		labelTexts[14][tileType] = getTextByIndex(frames[14][tileType][11]);
	}
	static void setVisibleFlag(int param1, int param2, boolean param4){
		frames[param1][param2][10] = (short)(param4 ? 1 : 0);
	}
	/**
	 * drawObject also reads field 18, where a non-negative value selects an overlay animation.
	 */
	static void setLocked(int key, int tileType, boolean flag){
		frames[key][tileType][18] = (short)(flag ? 1 : 0);
	}
	/**
	 * Offsets the bounds by the row's own position in fields 2 and 3 plus vx and vy; fillCell uses
	 * origin 0,0 without that position.
	 */
	static void fillCellBox(int[] arr, int param1, int param2, int param3, int param4){
		short[] frame;
		frame = frames[param1][param2];
		drawCellSprite(arr, param1, param2, frame[2] + param3, frame[3] + param4);
	}
	static void fillCell(int[] arr, int param1, int param2){
		drawCellSprite(arr, param1, param2, 0, 0);
	}
	/**
	 * Fills target with sprite bounds instead of drawing. It uses frame field 8 when the row is
	 * hoverable or toggled on, and field 6 otherwise. Rows with flag bit 4 leave target unchanged,
	 * and in some game modes only certain rows fill it, so target can keep earlier values.
	 */
	private static void drawCellSprite(int[] target, int kind, int id, int vx, int vy){
		boolean state;
		boolean blaze;
		boolean flag;
		short[] frame;
		short face;
		short blazeStartFrame;
		short blazeRestartFrame;
		if((objectFlags[kind][id] & 1) != 0 && (objectFlags[kind][id] & 2) == 0){
			state = true;
		}else{
			state = false;
		}
		if((objectFlags[kind][id] & 4) != 0){
			blaze = true;
		}else{
			blaze = false;
		}
		frame = frames[kind][id];
		if(frame[0] == 6 && frame[27] == 1 && frame[28] == 1){
			flag = true;
		}else{
			flag = false;
		}
		if(!state && !flag){
			face = 0;
		}else{
			face = 1;
		}
		blazeStartFrame = frame[5];
		Animation sprite;
		sprite = animationTable[1][blazeStartFrame];
		if(sprite == null){
			return;
		}
		if(blaze){
			blazeRestartFrame = frame[12];
			if(blazeRestartFrame  == -1) return;
		}else if(gameMode != 5 && gameMode != 6 || isIntroShown() || activateType  == -1 || activatePulse  == -1){
			if(gameMode != 6 || isIntroShown()){
				sprite.fillBounds(target, face != 0 ? (int)frame[8] : (int)frame[6], vx, vy);
			}else if(kind == 23 && id == 1){
				sprite.fillBounds(target, face != 0 ? (int)frame[8] : (int)frame[6], vx, vy);
			}
		}else if(activateType  == kind && activatePulse  == id){
			sprite.fillBounds(target, face != 0 ? (int)frame[8] : (int)frame[6], vx, vy);
		}else if(kind == 17 && id == 1){
			sprite.fillBounds(target, face != 0 ? (int)frame[8] : (int)frame[6], vx, vy);
		}
	}
	static void setLabelFromText(int key, int tileType, int index){
		setLabelText(key, tileType, getTextByIndex(index));
	}
	static void setLabelText(int channel, int itemIndex, String text){
		labelTexts[channel][itemIndex] = text;
	}
	/**
	 * Uses the fixed row 8 of channel 49 at origin 0,0.
	 */
	static void fillPanelBounds(int[] arr){
		fillBoundsOf(arr, 49, 8, 0, 0);
	}
	/**
	 * Animated rows (field 7 >= 0) pass their animation with the one-shot bits 0x600 removed;
	 * other rows pass only the image index.
	 */
	static void fillBoundsOf(int[] array, int tableIndex, int frameIndex, int vx, int vy){
		/** Fills out-parameter bounds for a visible sprite. **/
		short[] frame;
		frame = frames[tableIndex][frameIndex];
		short tableChannel;
		tableChannel = frame[5];
		short imageId;
		imageId = frame[6];
		short animType;
		animType = frame[7];
		Animation sprite;
		sprite = animationTable[1][tableChannel];
		if(sprite == null){
			return;
		}
		if(animType  >= 0){
			sprite.fillBounds(array, animType & ~0x600, imageId, vx, vy);
		}else{
			sprite.fillBounds(array, imageId, vx, vy);
		}
	}
	/**
	 * Field 13 picks the animationTable row and field 5 the entry; a positive field 8 replaces the
	 * speed only for this draw and the old speed is restored afterwards. Row 0 of channel 52 draws
	 * with a final argument of 1 instead of 0.
	 */
	static void drawObjectFrame(int kind, int id, int vx, int vy){
		/** Draws an object's current visual frame. **/
		Graphics g;

		g = Screen.screenGraphics;
		short[] frame;
		frame = frames[kind][id];
		short tableChannel;
		tableChannel = frame[5];
		short imageId;
		imageId = frame[6];
		short animMode;
		animMode = frame[7];
		if(animationTable[frame[13]][tableChannel] == null){
			return;
		}
		int oldspeed;
		oldspeed = 0;
		if(frame[8] > 0){
			oldspeed = animationTable[frame[13]][tableChannel].getSpeed();
			animationTable[frame[13]][tableChannel].setSpeed(frame[8]);
		}
		if(animMode  < 0){
			animationTable[frame[13]][tableChannel].drawFrame(g, imageId, frame[2] + vx, frame[3] + vy, 0);
		}else{
			int anim;
			anim = animMode  & ~0x600;
			if(kind == 52 && id == 0){
				animationTable[frame[13]][tableChannel].drawFrameOf(g, anim, imageId, frame[2] + vx, frame[3] + vy, 1);
			}else{
				animationTable[frame[13]][tableChannel].drawFrameOf(g, anim, imageId, frame[2] + vx, frame[3] + vy, 0);
			}
		}
		if(frame[8] > 0){
			animationTable[frame[13]][tableChannel].setSpeed(oldspeed);
		}
	}
	/**
	 * Draws the row's main frame, then an optional overlay animation, then its label. The frame,
	 * speed and offset depend on hover, press and toggle state and on the flag bits. Hover uses
	 * the bounds from fillCellBox, so it follows the same game-mode rules as drawCellSprite.
	 */
	static void drawObject(int kind, int id, int vx, int vy){
		/** Draws an object with its hover state, overlay and label. **/
		Graphics g;
		short sp;

		g = Screen.screenGraphics;
		short[] frame;
		frame = frames[kind][id];
		boolean state;
		if((objectFlags[kind][id] & 1) != 0 && (objectFlags[kind][id] & 2) == 0){
			state = true;
		}else{
			state = false;
		}
		fillCellBox(bounds, kind, id, vx, vy);
		boolean hovered ;
		// The rectangle test includes its edges, and only hoverable rows can be hovered.
		if(state && isWithinRect(pointerX, pointerY, bounds[0], bounds[1], bounds[2], bounds[3])){hovered = true;}
		else{hovered = false;}

		boolean pressed;
		// A toggle counts as pressed while the drag flag is held and the pointer is inside its
		// bounds.
		if(frame[27] == 1 && hasHeldFlag(FLAG_DRAG) && isWithinRect(pointerX, pointerY, bounds[0], bounds[1], bounds[2], bounds[3])){
			pressed = true;
		}else{pressed = false;}
		// Rows 5 and 6 of channel 55 move down by field 26 when hovered, unless field 26 is -1.
		if(kind == 55 && (id == 5 || id == 6)){
			if(hovered && frame[26] + 1 != 0){
			vy += frame[26];
			}
		}

		boolean selected;
		selected = frames[kind][id][0] == 6 && frame[27] == 1 && frame[28] == 1;

		boolean elig;
		// True when the row is hovered, pressed or selected.
		elig = !(!hovered && !pressed && !selected);
		boolean hasOther;
		hasOther = (objectFlags[kind][id] & 0x20) != 0;
		boolean blaze;
		blaze = (objectFlags[kind][id] & 4) != 0;
		boolean outlined;
		outlined = (objectFlags[kind][id] & 0x40) != 0;
		short tabC;
		tabC = frame[5];
		short fInd;
		// alternate speed while highlighted, normal speed otherwise
		sp = elig?frame[9]:frame[7];
		// Field 25 equal to 5 forces speed 19 when hovered and 4 otherwise.
		if(frame[25] == 5){
			sp = hovered?(short)19:(short)4;
		}
		if(blaze){
			sp = frame[13];
		}
		// Flag bit 4 draws field 12 when it is not -1, otherwise field 6. The exception is row 0
		// of channel 23 before the intro, which keeps the highlight choice.
		if(blaze){
			if(!isIntroShown() && kind == 23 && id == 0){
				fInd = elig?frame[8]:frame[6];
			}else{
				fInd = frame[12]  != -1?frame[12]:frame[6];
			}
		}else{
			// Channel 56 couples each row to the row two places further on, setting that row's
			// speed field 8 to 0 when highlighted and to 8 otherwise.
			if(kind  == 56){
				if(elig){
					setFieldValue(56, id + 2, 8, 0);
				}else{
					setFieldValue(56, id + 2, 8, 8);
				}
			}
			fInd = elig?frame[8]:frame[6];
		}

		if(animationTable[1][tabC] == null){
			return;
		}
		int oldspeed;
		oldspeed = animationTable[1][tabC].getSpeed();
		boolean putToCheck;
		// Table entry 16 never gets a speed override.
		putToCheck = tabC  == 16;
		if(sp > 0 && !putToCheck){
			// The previous speed is saved before drawing and written back after drawing.
			if(!isLoading && ownerMode  == 0){
				oldspeed = animationTable[1][tabC].getSpeed();
			}
			animationTable[1][tabC].setSpeed(sp);
		}

		animationTable[1][tabC].drawFrame(g, fInd, frame[2] + vx, frame[3] + vy, 0);
		// set back speed
		if(sp > 0 && !putToCheck){
			animationTable[1][tabC].setSpeed(oldspeed);
		}

		// The overlay comes from animationTable[field 25][field 18] at frame 19, offset by fields
		// 22 and 23. Its speed is field 21 when hovered or 20 otherwise, and the speed is changed
		// only for animations with more than one frame.
		if(frame[18] >= 0){
			if(frame[25] == 5){
				int left;
				int top;
				left = frame[2] - 23 - 1;
				top = frame[3] - 20 - 1;
				Screen.setClip(Screen.screenGraphics, left, top, 49, 41, true);
				Screen.setClip(Screen.screenGraphics, 0, 0, 400, 240, true);
			}else{
				short speedtext;
				speedtext = hovered?frame[21]:frame[20];
				Animation animation;
				int frameCount;
				if((frameCount = (animation = animationTable[frame[25]][frame[18]]).frameCount) > 1){
					oldspeed = animation.getSpeed();
					animation.setSpeed(speedtext);
				}
				animation.drawFrame(g, frame[19], frame[2] + vx + frame[22], frame[3] + vy + frame[23], 0);
				if(frameCount > 1){
					animation.setSpeed(oldspeed);
				}
			}
		}
		// Field 14 equal to 4 draws with the system font. Other values use the bitmap font at
		// animationTable[0][0] with an optional speed from field 17, and wrap the text when field
		// 24 is 1. Fields 15 and 16 offset the text.
		if(labelTexts[kind][id] != null){
			currentLabel = labelTexts[kind][id];
			if(frame[14] != 4){
				Animation textFont;
				textFont = animationTable[0][0];
				short textSpeed;
				textSpeed = frame[17];
				int oldTextSpeed;
				oldTextSpeed = 0;
				if(textSpeed >= 0){
					oldTextSpeed = textFont.getSpeed();
					textFont.setSpeed(textSpeed);
				}
				if(frame[24] == 1){
					int wrapWidth;
					wrapWidth = Renderable.WRAP_WIDTH;
					short[] lines;
					lines = textFont.wrapText(currentLabel, wrapWidth, false);
					textFont.drawWrappedText(g, currentLabel, lines, frame[2] + vx + frame[15], frame[3] + vy + frame[16], 0, -1, 3, -1);
				}else{
					textFont.drawText(g, currentLabel, frame[2] + vx + frame[15], frame[3] + vy + frame[16], 3);
				}
				if(textSpeed >= 0){
					textFont.setSpeed(oldTextSpeed);
				}
			}else{
				// system font with a one pixel shadow
				String current;
				current = currentLabel;
				Font familyfont;
				// MIDP constants: system face, plain style, large size.
				familyfont = Font.getFont(0, 0, 16);
				Screen.screenGraphics.setFont(familyfont);
				Screen.setDrawColor(0, 0);
				Screen.drawString(current, frame[2] + vx + frame[15] + 1, frame[3] + vy + frame[16] + 1);
				Screen.setDrawColor(255, 255);
				Screen.drawString(current, frame[2] + vx + frame[15], frame[3] + vy + frame[16]);
			}
		}
		if(outlined){
			int[] box;
			box = new int[4];
			animationTable[1][tabC].fillBounds(box, fInd, frame[2] + vx, frame[3] + vy);
		}
		if(hasOther){
			((FontHolder) null).font.getHeight();
			((FontHolder) null).font.getHeight();
		}
	}
	/**
	 * Builds an ARGB colour from the low bytes of fields 7 (alpha), 8, 9 and 10. For example, 255,
	 * 16, 32 and 64 give 0xFF102040. An opaque colour takes the clipped draw path, an alpha of 0
	 * draws nothing, and any other alpha uses Screen.setColor.
	 */
	static void drawObjectColor(int kind, int id, int vx, int vy){
		/** Fills an object's rectangle with its ARGB colour. **/
		Graphics graphics;
		int x;
		int y;

		graphics = Screen.screenGraphics;
		short[] frame;
		frame = frames[kind][id];
		x = frame[2] + vx;
		y = frame[3] + vy;
		short imageId;
		imageId = frame[5];
		short buf;
		buf = frame[6];
		int red;
		red = frame[8] & 0xff;
		int green;
		green = frame[9] & 0xff;
		int blue;
		blue = frame[10] & 0xff;
		int alpha;
		alpha = frame[7] & 0xff;
		int target;
		target = alpha << 24 | red << 16 | green << 8 | blue;
		if(alpha == 255){
			Screen.screenGraphics.setColor(target);
			Screen.drawFrameImageClipped(graphics, x, y, imageId, buf, true);
			return;
		}
		if(alpha  > 0){
			Screen.setColor(target);
			Screen.drawFrameImage(graphics, x, y, imageId, buf);
		}
		}
		static void drawObjectText(String label, int kind, int id, int vx, int vy){
			/** Draws a text line with an object's layout. **/
			Graphics graphics;
			short mode;

			graphics = Screen.screenGraphics;
			if(label == null){
				return;
			}
			short[] frame;
			frame = frames[kind][id];
			// entries 24 and 25 hold a mask of the selection indexes that use the alternate mode
			if(frame[23] != -1 && ((0 | (frame[24] & 0xffff) | frame[25] << 17) & 1 << selectedIndex + 1) != 0){
				mode = frame[23];
			}else{
				mode = frame[8];
			}

			GameScreen.drawText(graphics, label, frame[2] + vx, frame[3] + vy, frame[5], frame[6], frame[10], frame[9], mode, frame[12], frame[15], frame[19], frame[22]);
	}

	/**
	 * Only counters that have text advance. Going over limit subtracts limit and the counter's
	 * offset; for example, limit 10 with offset 2 turns 11 into -1.
	 */
	public static void tickCounter(int limit, int counterIndex){
		if(counterTexts[counterIndex] != null){
			counterValues[counterIndex]++;
			if(counterValues[counterIndex] > limit){
				counterValues[counterIndex] -= limit;
				counterValues[counterIndex] -= counterOffsets[counterIndex];
			}
		}
	}
	/** Generic hit-testing of an object channel. **/
	static int findTriggerAt(int p_type, int p_screenX, int p_screenY) {
		// -1 makes tryActivate scan all rows of the channel instead of testing a single one.
		return tryActivate(p_type, p_screenX, p_screenY, -1);
	}
	/**
	 * A non-negative p_testIndex tests only that row. Otherwise, while any pointer flag is held,
	 * rows are checked from last to first until one reports a hit. Rows whose stat is 6 can be
	 * activated and toggled, and rows whose stat is 10 are touch regions that take focus. The
	 * result is the hit row, -1 for none, or -2 once for a channel that has just lost focus.
	 */
	static int tryActivate(int p_type, int p_screenX, int p_screenY, int p_testIndex) {
		int clickedID = -1;
		int count;
		int j;
		count = frames[p_type].length;

		if(p_testIndex >= 0){
			if(GameScreen.tryActivateTile(p_type, p_testIndex, p_screenX, p_screenY)){
				clickedID = p_testIndex;
			}
		}else if(hasHeldFlag(FLAG_DRAG | FLAG_TOUCH | FLAG_RELEASE)){
			boolean capturedThisDispatch = false;
			boolean consumed = false;
			for(j = count - 1; j >= 0 && clickedID  == -1; j--){
				switch(GameScreen.getStat(p_type, j)){
					case 6:
						if(GameScreen.tryActivateTile(p_type, j, p_screenX, p_screenY)){
							clickedID = j;
							if(frames[p_type][j][0] == 6 && frames[p_type][j][27] == 1){
								boolean pv1;
								boolean pv2;
								pv1 = frames[p_type][j][29] == 1;
								pv2 = isToggledOn(p_type, j);
								// Only a toggle with field 29 equal to 1 can be switched off by
								// another tap; otherwise an on toggle stays on but is still
								// reported as hit.
								if(!pv1 && pv2) break;
								frames[p_type][j][28] = (short)((frames[p_type][j][28] + 1) % 2);
								// a toggle switched on turns the others of its channel off
								if(isToggledOn(p_type, j)){
									short[][] tileslot;
									tileslot = frames[p_type];
									for(int kid = 0; kid < tileslot.length; kid++){
										short[] kslot;
										if(!(kid != j)) continue;
										kslot = frames[p_type][kid];
										if(!(kslot[0] == 6 && kslot[27] == 1)) continue;
										if(!(kslot[28] == 1)) continue;
										setFieldValue(p_type, kid, 28, 0);
									}
								}
							}
						}
						break;
					case 10:
						if(!(hasHeldFlag(FLAG_TOUCH))) break;
						boolean hit;
						if((objectFlags[p_type][j] & 4) == 0){
							int left;
							int top;
							int right;
							int bottom;
							left = frames[p_type][j][2] + p_screenX;
							top = frames[p_type][j][3] + p_screenY;
							right = left + frames[p_type][j][5] - 1;
							// Fields 5 and 6 are the width and height here, and the edges are
							// inclusive: left 10 with width 20 gives right 29.
							bottom = top + frames[p_type][j][6] - 1;
							if(isWithinRect(pointerX, pointerY, left, top, right, bottom)){
								setFocus(p_type);
								hit = true;
							}else{
								hit = false;
							}
						}else{
							hit = false;
						}
						consumed |= hit;
						capturedThisDispatch = true;
						break;
					default:
						break;
				}
			}
			// Regions were checked but none was hit, so the focused channel gives up focus.
			if(capturedThisDispatch && !consumed && p_type == innerCounter){
				previousFocus = innerCounter;
				innerCounter = -1;
			}
			// While this channel keeps focus, the pointer flags are cleared so that later channels
			// do not see the same press.
			if(p_type == innerCounter){
				clearPointerFlags();
			}
		}
		if(previousFocus == p_type){
			previousFocus = -1;
			return -2;
		}
		return clickedID;
		}
	/**
	 * Points on the border count as inside.
	 */
	public static boolean isWithinRect(int x, int y, int borderLeft, int borderTop, int borderRight, int borderBottom){

		if(x < borderLeft || x > borderRight){
			return false;
		}
		if(y < borderTop || y > borderBottom){
			return false;
		}
		return true;
	}
	/**
	 * Refocusing the current channel leaves previousFocus unchanged.
	 */
	private static void setFocus(int newFocusType){
		/** Switches the focus between channels.**/
		if(newFocusType  != innerCounter){
			previousFocus =innerCounter;
			innerCounter = newFocusType;
		}
	}
	/**
	 * 0, 2, 3 and 4 become 1, 1 and 5 become 0, and any other value is returned as it is.
	 */
	private static int normalizeDirection(int p_id) {
		switch (p_id) {
			case 0:
			case 2:
			case 3:
			case 4:
				return 1;
			case 1:
			case 5:
				return 0;
			default:
				return p_id;
		}
	}
	/**
	 * Keeps all text up to and including each backslash, replaces the single digit after it by its
	 * normalizeDirection value (6 is treated as 0), and appends the rest. For example, "a\1b"
	 * becomes "a\0b". Each backslash must be followed by a digit, or parseInt or substring throws.
	 */
	public static String remapCodes(String s, int dyn1, int dyn2, boolean keepDigits) {
		StringBuffer result = new StringBuffer();
		int pos;
		String macr0code;
		/** Replaces the digit after each backslash by its mapped value. **/
		for( ; ( pos = s.indexOf("\\") ) != -1; s = s.substring( pos + macr0code.length() + 1 ) ) {
			int burstOfJoy;
			int opc;
			if( ( opc = Integer.parseInt( macr0code = s.substring( pos + 1, pos + 2 ) ) ) == 6 )
				burstOfJoy = normalizeDirection( 0 );
			else
				burstOfJoy = normalizeDirection( opc );
			String repl;
			repl = ( new StringBuffer() ).append("").append(burstOfJoy).toString();
			result.append( ( new StringBuffer() ).append(s.substring( 0, pos + 1 )).append(repl).toString() );
		}
		result.append(s);
		return result.toString();
	}
	}
