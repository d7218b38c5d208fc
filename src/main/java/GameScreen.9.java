/**
 * Holds the game's shared static state and routes every screen event through handleEvent, which
 * switches on the screen number it stores in currentGame. Most screens are forwarded to a matching
 * UiManager.handleScreenN method, screen 58 goes to handleScreen58, and screens 2, 3, 4, 5, 9, 20,
 * 28 and 51 are handled inline. Within an inline screen the eventType picks the work: 0 prepares
 * the screen, 1 runs on leaving, 2 polls keys and advances animations, 3 redraws, 5 reacts to the
 * widget number passed in dAtA, and 6 and 7 start the two directions of a slide. The branches read
 * and write the same statics here and in Entity, so flags such as getFlag(136), activeScreen,
 * screenAnimState and the player's stat block link the screens together.
 */
public class GameScreen extends BaseCanvas implements GameConstants,UiConstants,InputConstants
{

    /**
     * Checked by screen 28 after a purchase or a cancel: Entity.closeDialog() runs when this is
     * null or its order is -1.
     */
    public static Entity dialog;
    /**
     * Copy of menuOrder, made each time screen 5 receives event 0.
     */
    private static int menuIds[];
    private static int menuOrder[];
    /**
     * Set by screen 5 to menuOrder.length - 3, so five entries give 2, and fewer than three give a
     * negative value.
     */
    private static int menuPos;
    /**
     * Focused slot on screen 4, kept in 0..slotCount-1 by wrap-around and mapped to widget 2 +
     * menuSlot; screen 5 resets it to 0.
     */
    private static int menuSlot;

    public static String statusText = "";
    /**
     * language starts as the single entry of defaultLanguage, 10. Languages 15 and 17 get the
     * level label on screen 3 without a space between texts 35 and 36.
     */
    public static final int defaultLanguage[];
    public static int language = (defaultLanguage = new int[] {
        10
    })[0];
    public static boolean running;
    public static boolean debugMode = false;
    public static long startTime;
    public static long lastFrameTime;
    public static long pauseTime;
    public static long elapsedTime;
    public static boolean soundOn = false;
    public static int screenWidth;
    public static int gameMode;
    public static int screenHeight;
    public static boolean interrupted;
    public static int frameCount;
    /**
     * With pendingMode 0, screen 9 only calls showScreen(3, false, false) while this is below 0;
     * any other pendingMode calls it regardless.
     */
    public static int pendingScreen = -1;
    public static int pendingMode = -1;
    public static Sprite sprites[][];
    static short selectedItem = -1;
    static short selectedSlot = -1;
    public static short mapTiles[] = new short[1600];
    public static boolean loaded;
    public static boolean visible;
    public static int focusIndex = -1;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    static byte gameState = 0;
    static boolean firstRun = true;
    /**
     * Bit value 2 is ORed in when the reward screen 20 is closed through its widget 3.
     */
    public static int dirtyFlags = 0;
    public static boolean menuOpen = false;
    public static boolean vibrationOn = true;
    public static int lastKey = -1;
    static int keyRepeat = 0;
    static int touchStart[] = new int[2];
    static int touchEnd[] = new int[2];
    static int dragIndex = -1;
    static int dragX;
    static int dragY;
    public static boolean tutorialShown;
    /**
     * Five rows indexed by screen; only row 3 holds entries, eleven widget numbers.
     */
    static final short screenButtons[][] = {
        new short[0], new short[0], new short[0], {
            28, 9, 14, 12, 34, 29, 30, 27, 26, 24, 
            8
        }, new short[0]
    };
    /**
     * Threshold that the 32-bit total in player.values[10..11] must reach before screen 3 copies
     * it into values[12..13].
     */
    public static int nextLevelExp;
    public static int pendingLevel = -1;
    public static byte lastAction = 0;
    public static boolean autoSave = false;
    public static boolean loading = false;
    public static byte saveSlots[] = new byte[3];
    static boolean saving;
    public static byte difficulty = 0;
    public static byte selectedMap = -1;
    public static byte mapPage = 0;
    /**
     * Screen 3 calls UiManager.levelUp() only while this is 0; screen 9 resets it to 0 when widget
     * 6 is pressed.
     */
    public static int notifyCount = 0;
    public static boolean demoMode = false;
    public static byte mode2 = 0;
    public static boolean active2;
    public static boolean pendingExit;
    static boolean continueAvailable;
    static boolean pendingRefresh;
    static StatBlock rival;
    /**
     * values holds 32-bit totals split into shorts, high half first: pairs 1-2 and 3-4 are shown
     * on screen 3, 5-6 is experience, 8-9 is money, 10-11 is checked against nextLevelExp, and
     * index 7 is the level, clamped to 99.
     */
    static StatBlock player;
    /**
     * Number of slots on screen 4; wrap-around, the slide distance and the final refocus all
     * depend on it.
     */
    static int slotCount;
    public static int previousScreen;
    static boolean busy;
    static boolean locked;
    /**
     * Indexed as [screen][widget][field]; screen 3 reads field 0 as a widget type and field 18 as
     * a draw switch, screen 20 reads field 9 as a one-shot trigger.
     */
    static short widgetData[][][];
    /**
     * Same shape as widgetData; screen 3 restores field 2 of its widget 18 from here for languages
     * 15 and 17.
     */
    static short widgetDefaults[][][];
    static String labels[][];
    /**
     * Used when a move is cancelled with actionType 1: 0 records nothing, 1 appends the unit index
     * to droppedIds, any other value replaces droppedIds with that single index; it is reset to 0
     * afterwards.
     */
    public static byte dropMode;
    static byte confirmChoice;
    /**
     * On screen 3, widget 14 treats 3 as placing the selected unit and 1 as cancelling with drop
     * recording; other values just cancel the move.
     */
    static int actionType;
    public static int unitTable[][];
    /**
     * A first entry of 100 marks the list as empty, so the next recorded index overwrites it
     * instead of growing the array.
     */
    public static byte droppedIds[];
    public static boolean refreshPending;
    /**
     * Either 0 or 1 on screen 9, where the focused widget is 3 + choiceIndex; it starts at 1 when
     * the screen opens.
     */
    public static int choiceIndex;
    /**
     * Set to 10 when screen 20 opens and lowered by 2 per update, so the confirm keys act from the
     * fifth update on.
     */
    static byte inputDelay;
    /**
     * Indexed by tabIndex to choose the widget of screen 21 that regains focus after a message
     * closes while screen 34 is open.
     */
    public static final int tabWidgets[] = {3, 5};
    public static int tabIndex;
    public static boolean reopenScreen;
    /**
     * Defers sound 1 of screen 20 to its first update instead of playing it during setup.
     */
    private static boolean playIntroSound;
    /**
     * When 1, screen 20 rewrites its level and reward texts on every update; leaving the screen
     * sets it back to 0.
     */
    public static byte statsChanged;
    /**
     * Filled from getTable(4) only while screen 20 lays out its rewards and set back to null right
     * after.
     */
    public static int rewardTable[][];
    public static int rewardCount;
    public static int rewardSlots[][];
    /**
     * Chooses one of the six pairs in each row of resultIcons and offsets text numbers 7209 or
     * 7234, so it stays within 0..5.
     */
    public static byte resultIndex;
    /**
     * Row 1 is used when messageData[0][4] is 1, row 0 otherwise; entry 2 * resultIndex goes to
     * setResultIcon and the next one becomes widget 3's frame.
     */
    static final int resultIcons[][] = {{19, 46, 19, 67, 19, 33, 19, 34, 19, 68, 19, 47}, {19, 49, 19, 50, 19, 51, 19, 52, 19, 66, 19, 54}};
    /**
     * focusWidgets[focusSlot] is the widget of screen 49 that gets focus when screen 51 opens.
     */
    static int focusWidgets[];
    static int focusSlot;
    private static boolean canEnterShop;
    static int currentGame;
    /**
     * Forty-eight targets indexed by screen slot; entry 40 is 5 and entry 42 is 4, and these are
     * passed to showMenu when the slides of screens 5 and 4 finish.
     */
    static final int screenTargets[] = {38, 10, 51, 9, 11, 7, 15, 50, 8, 52, 31, 32, 44, 33, 36, 49, 20, 42, 25, 58, 40, 41, 34, 1, 12, 19, 57, 29, 47, 39, 26, 53, 28, 14, 21, 45, 48, 3, 17, 6, 5, 18, 4, 24, 55, 13, 54, 2};
    static boolean screenOpened[];
    static boolean screenClosing[];
    /**
     * 0 is idle, 1 moves the position down toward its resting value, 2 moves it up until the
     * screen is dismissed.
     */
    static int screenAnimState[];
    /**
     * Per slot, index 2 holds the position in fixed point and index 1 the whole value from
     * BaseCanvas.fromFixed; screen 4 builds the fixed form with target << 8.
     */
    static int screenAnimPos[][];
    /**
     * Only row 0 is read: index 2 picks the sounds, index 4 the result icon row, index 6 whether
     * screen 9 shows messageExtra.
     */
    static int messageData[][];
    static String messageTitle;
    static String messageText;
    static String messageExtra;
    /**
     * Any positive value keeps widget 0 of screen 2 hidden.
     */
    static int cashForUnlocking;
    /**
     * Indexed by shopIndex to choose the widget of screen 13 that regains focus when a message
     * closes while screen 45 is open and shopBusy is false.
     */
    static final int shopWidgets[] = {7, 6, 4, 8};
    static int shopIndex;
    static boolean shopBusy;
    /**
     * originX and originY are added to the sprite offsets that place widget 5 of screen 2.
     */
    public static int originX;
    public static int originY;
    /**
     * Several screens clear this during setup or updates; screen 2 needs it set before a story
     * event, flag 136 or flag 137 can activate its widget 5.
     */
    static boolean screenEntered;
    /**
     * Each inline screen sets this just before its key checks, so those checks see their own
     * screen number; screen 3 also compares it with 49 to decide on the store sound.
     */
    public static int activeScreen;

    /**
     * The parameter shadows the field, so the field is written first and later code names it as
     * GameScreen.currentGame. Unlisted screen numbers fall to the default branch and return
     * without effect.
     */
    public static void handleEvent(int currentGame, int eventType, int dAtA)
    {
        GameScreen.currentGame = currentGame;
        switch(currentGame) {
          case 2:
            // Screen 2 updates its widgets on event 2 before checking event 5, so both can run in
            // one call.
            if(eventType == 2)
            {
                setWidgetVisible(2, 1, continueAvailable);
                // Widget 0 stays hidden outside a level and while flag 136, 137 or 138, screen 8
                // or a positive cashForUnlocking blocks it; otherwise it follows canEnterShop.
                if(!inLevel())
                {
                    setWidgetVisible(2, 0, false);
                } else
                if(getFlag(136) == 1 || isScreenOpen(8) || cashForUnlocking > 0 || getFlag(138) == 1 || getFlag(137) == 1)
                {
                    if(isWidgetVisible(2, 0))
                    {
                        setWidgetVisible(2, 0, false);
                    }
                } else
                {
                    setWidgetVisible(2, 0, canEnterShop);
                }
                // Each test runs only if the ones before failed, and any one of them activates
                // widget 5: a story event on entering outside a level, phase 1 or 2 with the
                // action not done, flag 136 on entering, or flag 137 on entering with the action
                // not done.
                boolean storyPending = false;
                if(screenEntered && !inLevel() && UiManager.hasStoryEvent())
                    storyPending = true;
                if(!storyPending && (Entity.phase == 1 || Entity.phase == 2) && !Entity.actionDone)
                    storyPending = true;
                if(!storyPending && screenEntered && getFlag(136) == 1)
                    storyPending = true;
                if(!storyPending && screenEntered && getFlag(137) == 1 && !Entity.actionDone)
                    storyPending = true;
                setWidgetActive(2, 5, storyPending);
                if(storyPending)
                {
                    // 25 and 30 are used when sprite 19 of bank 1 is missing; otherwise frame 13
                    // of that sprite gives the offsets added to originX and originY.
                    int storyX = 25;
                    int storyY = 30;
                    if(sprites[1][19] != null)
                    {
                        storyX = sprites[1][19].getFrameX(13);
                        storyY = sprites[1][19].getFrameY(13);
                    }
                    setWidgetProperty(2, 5, 2, originX + storyX);
                    setWidgetProperty(2, 5, 3, originY + storyY);
                }
                updateWidgets(2);
                // The HUD is refreshed here only outside a level.
                if(!inLevel())
                    UiManager.updateHud();
            }
            // Presses on screen 2 are ignored while Entity.busyTimer is above 0.
            if(eventType == 5 && Entity.busyTimer <= 0)
                switch(dAtA)
                {
                default:
                    break;

                case 0:
                    // Any of these flags or open screens blocks the pause menu; the call returns
                    // without doing anything.
                    if(getFlag(136) == 1 || getFlag(138) == 1 || getFlag(137) == 1 || isScreenOpen(3) || isScreenOpen(1) || isScreenOpen(6) || isScreenOpen(33) || isScreenOpen(16) || isScreenOpen(11) || isScreenOpen(17) || isScreenOpen(0) || isScreenOpen(32) || isScreenOpen(35) || isScreenOpen(34) || isScreenOpen(36) || isScreenOpen(38) || isScreenOpen(26))
                        return;
                    // When help is available and not yet shown, widget 16 of screen 3 is pressed
                    // and the previous screen restored before the pause menu opens.
                    if(Entity.helpAvailable && !UiManager.isHelpShown())
                    {
                        UiManager.pressWidget(3, 16);
                        restorePrevious();
                    }
                    UiManager.openPauseMenu(true);
                    return;

                case 1:
                    // Widget 1 opens screen 24 only while continueAvailable is true; otherwise the
                    // press is dropped.
                    if(continueAvailable)
                    {
                        playSound(17);
                        showScreen(24, true, false);
                    }
                    return;
                }
            return;

          case 29:
            UiManager.handleScreen29(eventType, dAtA);
            return;

          default:
            return;

          case 25:
            UiManager.handleScreen25(eventType, dAtA);
            break;

          case 17:
            UiManager.handleScreen17(eventType, dAtA);
            return;

          case 15:
            UiManager.handleScreen15(eventType, dAtA);
            return;

          case 6:
            UiManager.handleScreen6(eventType, dAtA);
            return;

          case 9:
            if(eventType == 0)
            {
                // A messageData[0][2] of 2 plays sound 32 as the message opens.
                if(messageData[0][2] == 2)
                    playSound(32);
                initScreen(9);
                UiManager.startTransition();
                refreshPending = true;
                UiManager.setLayerVisible(UiManager.getScreenLayer(GameScreen.currentGame), true);
                // A messageData[0][6] of 1 draws messageExtra in widget 2 with property 10 set to
                // 0; otherwise widget 2 is not drawn and property 10 is 1. Widget 6 is hidden in
                // both cases.
                if(messageData[0][6] == 1)
                {
                    setWidgetVisible(9, 6, false);
                    setWidgetDrawn(9, 2, true);
                    setWidgetText(9, 2, messageExtra);
                    setWidgetProperty(9, 2, 10, 0);
                } else
                {
                    setWidgetVisible(9, 6, false);
                    setWidgetDrawn(9, 2, false);
                    setWidgetProperty(9, 2, 10, 1);
                }
                setWidgetText(9, 5, messageText);
                setWidgetText(9, 1, messageTitle);
                UiManager.playOpenAnimation();
                screenEntered = false;
                // The default choice is 1, so widget 4 is focused first.
                choiceIndex = 1;
                UiManager.setWidgetFocus(9, 3 + choiceIndex, true);
                activeScreen = 9;
            }
            if(eventType == 1)
            {
                leaveScreen();
                // Leaving screen 9 ends tutorial step 1 by setting it to -1.
                if(Entity.tutorialStep == 1)
                    Entity.tutorialStep = -1;
            }
            if(eventType == 3)
            {
                if(refreshPending)
                    refreshPending = false;
                UiManager.drawOverlay();
                updateWidgets(GameScreen.currentGame);
                // Focus is reapplied on every redraw so the chosen widget stays highlighted after
                // updateWidgets.
                UiManager.setWidgetFocus(9, 3 + choiceIndex, true);
            }
            if(eventType == 2)
            {
                activeScreen = 9;
                // Keys 5 and 11 press the focused choice, 3 and 10 move from 0 to 1, 4 and 12 move
                // from 1 to 0, and key 6 presses widget 8 of screen 28 while widget 6 is visible;
                // each move plays sound 35.
                if((BaseCanvas.isKeyPressed(5) || BaseCanvas.isKeyPressed(11)) && activeScreen == 9)
                    UiManager.pressWidget(9, 3 + choiceIndex);
                else
                if((BaseCanvas.isKeyPressed(3) || BaseCanvas.isKeyPressed(10)) && activeScreen == 9)
                {
                    if(choiceIndex <= 0)
                    {
                        playSound(35);
                        UiManager.setWidgetFocus(9, 3 + choiceIndex, false);
                        choiceIndex++;
                        UiManager.setWidgetFocus(9, 3 + choiceIndex, true);
                    }
                } else
                if((BaseCanvas.isKeyPressed(4) || BaseCanvas.isKeyPressed(12)) && activeScreen == 9)
                {
                    if(choiceIndex > 0)
                    {
                        playSound(35);
                        UiManager.setWidgetFocus(9, 3 + choiceIndex, false);
                        choiceIndex--;
                        UiManager.setWidgetFocus(9, 3 + choiceIndex, true);
                    }
                } else
                if(BaseCanvas.isKeyPressed(6) && activeScreen == 9 && isWidgetVisible(9, 6))
                    UiManager.pressWidget(28, 8);
            }
            if(eventType == 5)
            {
                // Widgets 3 and 4 both close the message; 3 reports result 1 and 4 reports result
                // 0. Widget 6 instead resets notifyCount.
                if(dAtA == 3 || dAtA == 4)
                {
                    // pendingMode 0 calls showScreen(3, false, false) only when no pendingScreen
                    // is queued; other modes call it and also hide widget 0 of screen 2.
                    if(pendingMode == 0)
                    {
                        if(pendingScreen < 0)
                            showScreen(3, false, false);
                    } else
                    {
                        showScreen(3, false, false);
                        setWidgetVisible(2, 0, false);
                    }
                    if(dAtA == 3)
                    {
                        // A messageData[0][2] of 54 plays sound 29, values 1 and 2 play nothing,
                        // and any other value plays sound 29 as well.
                        if(messageData[0][2] == 54)
                            playSound(29);
                        else
                        if(messageData[0][2] != 1 && messageData[0][2] != 2)
                        {
                            if(messageData[0][2] == 54)
                                try
                                {
                                    Thread.sleep(300L);
                                }
                                catch(Exception exception) { }
                            playSound(29);
                        }
                        // Keys are cleared before returning so the press that closed the message
                        // is not handled again; the previous screen is restored only when screen
                        // 15 was not open.
                        BaseCanvas.clearKeys();
                        if(!screenOpened[15])
                            restorePrevious();
                        UiManager.setMessageResult(1);
                    } else
                    {
                        BaseCanvas.clearKeys();
                        // Result 0 also sets active2 and pendingExit and marks screen 47 through
                        // setScreenState; the previous screen is kept when screen 43, 15, 36 or 12
                        // is open.
                        active2 = true;
                        pendingExit = true;
                        playSound(35);
                        UiManager.setMessageResult(0);
                        if(!isScreenOpen(43) && !isScreenOpen(15) && !isScreenOpen(36) && !isScreenOpen(12))
                            restorePrevious();
                        setScreenState(47, true);
                    }
                    // After focus is reset, screen 21 or 13 gets its remembered widget back if
                    // screen 34 or 45 is open.
                    UiManager.resetFocus();
                    if(isScreenOpen(34))
                        UiManager.setWidgetFocus(21, tabWidgets[tabIndex], true);
                    if(isScreenOpen(45) && !shopBusy)
                        UiManager.setWidgetFocus(13, shopWidgets[shopIndex], true);
                } else
                if(dAtA == 6)
                    notifyCount = 0;
            }
            return;

          case 14:
            UiManager.handleScreen14(eventType, dAtA);
            return;

          case 5:
            if(eventType == 0)
            {
                // Opening screen 5 freezes the game, clears keys and rebuilds menuIds from
                // menuOrder.
                UiManager.freezeGame();
                BaseCanvas.clearKeys();
                screenEntered = false;
                menuIds = new int[menuOrder.length];
                System.arraycopy(menuOrder, 0, menuIds, 0, menuOrder.length);
                // menuPos keeps length - 3 while menuSlot is overwritten with 0 by the next
                // statement.
                menuPos = menuSlot = menuIds.length - 3;
                menuSlot = 0;
            }
            if(eventType == 1 && !isScreenOpen(1))
                restorePrevious();
            if(eventType == 2)
            {
                // Slot 40 drives the slide of screen 5, using the same speed and states as slot 42
                // of screen 4.
                switch(screenAnimState[40])
                {
                default:
                    break;

                case 1:
                    // The fixed-point position changes by 0x2bf00 * frameTime / 1000; 0x2bf00 is
                    // 179968, so a frameTime of 50 moves it by 8998, about 35 << 8.
                    screenAnimPos[40][2] -= 0x2bf00 * BaseCanvas.frameTime / 1000;
                    screenAnimPos[40][1] = BaseCanvas.fromFixed(screenAnimPos[40][2]);
                    if(screenAnimPos[40][1] <= 0)
                    {
                        screenAnimPos[40][1] = 0;
                        screenAnimState[40] = 0;
                        // On reaching 0 the position is clamped and showMenu receives
                        // screenTargets[40], which is 5.
                        showMenu(screenTargets[40]);
                    }
                    break;

                case 2:
                    screenAnimPos[40][2] += 0x2bf00 * BaseCanvas.frameTime / 1000;
                    screenAnimPos[40][1] = BaseCanvas.fromFixed(screenAnimPos[40][2]);
                    // 120 matches the starting value 0x7800 that event 6 sets.
                    if(screenAnimPos[40][1] >= 120)
                        showScreen(40, false, false);
                    break;
                }
                screenEntered = false;
                updateMenu();
            }
            if(eventType == 5)
                switch(dAtA)
                {
                default:
                    break;

                // Widgets 2 and 3 close menu 6 with confirmChoice 1 and 0 respectively.
                case 2:
                    UiManager.closeMenu(6);
                    confirmChoice = 1;
                    break;

                case 3:
                    UiManager.closeMenu(6);
                    confirmChoice = 0;
                    break;

                case -2:
                    // Widget -2 acts only while the slide is idle, so a close request during an
                    // animation is ignored.
                    if(screenAnimState[40] == 0)
                        showScreen(40, false, true);
                    break;
                }
            if(eventType == 6)
            {
                screenAnimState[40] = 1;
                // 0x7800 is 120 << 8, so the slide starts at 120 and state 1 moves it down to 0.
                screenAnimPos[40][2] = 0x7800;
            }
            if(eventType == 7)
            {
                screenAnimState[40] = 2;
                // Event 7 starts from 0 and state 2 moves up until 120.
                screenAnimPos[40][2] = 0;
            }
            return;

          case 42:
            UiManager.handleScreen42(eventType, dAtA);
            return;

          case 48:
            UiManager.handleScreen48(eventType, dAtA);
            return;

          case 38:
            UiManager.handleScreen38(eventType, dAtA);
            return;

          case 51:
            if(eventType == 0)
            {
                UiManager.startTransition();
                refreshPending = true;
                UiManager.setLayerVisible(UiManager.getScreenLayer(GameScreen.currentGame), true);
                // Focus goes to a widget of screen 49, chosen by focusWidgets[focusSlot], not to a
                // widget of screen 51.
                UiManager.setWidgetFocus(49, focusWidgets[focusSlot], true);
                setWidgetText(51, 2, messageText);
                // For example, resultIndex 2 with messageData[0][4] of 1 uses icon 19, frame 51
                // for widget 3 and text 7211; any other value uses icon 19, frame 33 and text
                // 7236.
                if(messageData[0][4] == 1)
                {
                    UiManager.setResultIcon(resultIcons[1][resultIndex * 2]);
                    UiManager.setWidgetFrame(51, 3, resultIcons[1][resultIndex * 2 + 1]);
                    UiManager.setWidgetFrame(51, 6, 1);
                    setWidgetText(51, 1, (new StringBuffer()).append(messageTitle).append(" ").append(getText(7209 + resultIndex)).toString());
                } else
                {
                    UiManager.setResultIcon(resultIcons[0][resultIndex * 2]);
                    UiManager.setWidgetFrame(51, 3, resultIcons[0][resultIndex * 2 + 1]);
                    UiManager.setWidgetFrame(51, 6, 0);
                    setWidgetText(51, 1, (new StringBuffer()).append(messageTitle).append(" ").append(getText(7234 + resultIndex)).toString());
                }
                UiManager.playOpenAnimation();
            }
            if(eventType == 2)
            {
                activeScreen = 51;
                if(BaseCanvas.isKeyPressed(5) || BaseCanvas.isKeyPressed(11))
                    UiManager.pressWidget(51, 4);
            }
            if(eventType == 3)
            {
                if(refreshPending)
                    refreshPending = false;
                updateWidgets(GameScreen.currentGame);
                UiManager.drawOverlay();
            }
            // Widget 4 closes the result screen; result 1 is reported only when messageData[0][2]
            // is 0 or more.
            if(eventType == 5 && dAtA == 4)
            {
                BaseCanvas.clearKeys();
                playSound(29);
                showScreen(2, false, false);
                if(messageData[0][2] >= 0)
                {
                    UiManager.setMessageResult(1);
                }
                UiManager.resetFocus();
            }
            return;

          case 49:
            UiManager.handleScreen49(eventType, dAtA);
            return;

          case 50:
            UiManager.handleScreen50(eventType, dAtA);
            return;

          case 3:
            if(eventType == 0)
            {
                // Outside a level every widget among the first 25 whose field 0 is 6 is disabled.
                if(!inLevel())
                {
                    for(int i = 0; i < 25; i++)
                        if(widgetData[3][i][0] == 6)
                            UiManager.setWidgetDisabled(3, i, true);

                }
                UiManager.resetHud();
                activeScreen = 3;
                // Below level 99 the label is text 35 plus the formatted level; at 99 it is text
                // 35 followed by text 36, joined without a space for languages 15 and 17, and the
                // progress bar is set to 100.
                if(player.values[7] < 99)
                {
                    setWidgetText(3, 18, (new StringBuffer()).append(getText(35)).append(" ").append(UiManager.formatLevel(player.values[7])).toString());
                } else
                {
                    String levelText;
                    if(language == 15 || language == 17)
                        levelText = (new StringBuffer()).append(getText(35)).append(getText(36)).toString();
                    else
                        levelText = (new StringBuffer()).append(getText(35)).append(" ").append(getText(36)).toString();
                    setWidgetText(3, 18, levelText);
                    UiManager.setProgress(3, 1, 100);
                }
                UiManager.updateExperienceBar();
                // The halves are joined with the low half masked, so a stored short of -25536 in
                // values[6] counts as 40000.
                int experience = player.values[5] << 16 | player.values[6] & 0xffff;
                // Only mode2 0 checks for a rank change, once experience reaches column 24 of row
                // 0 in table 20.
                if(mode2 == 0 && experience >= getTable(20)[mode2][24])
                    UiManager.checkRankUp(experience);
                if(!inLevel())
                {
                    setWidgetActive(3, 22, false);
                    setWidgetActive(3, 23, false);
                    setWidgetDrawn(3, 24, false);
                }
            }
            if(eventType == 3)
            {
                updateWidgets(GameScreen.currentGame);
                if(widgetData[3] != null)
                {
                    // A copy of widget 24's data is read for the text box; the box is drawn only
                    // when label 24 exists and field 18 is 1.
                    short box[] = new short[widgetData[3][24].length];
                    System.arraycopy(widgetData[3][24], 0, box, 0, widgetData[3][24].length);
                    if(labels[3][24] != null && widgetData[3][24][18] == 1)
                    {
                        UiManager.drawTextBox(BaseCanvas.graphics, labels[3][24], box[2] + 1, box[3] + 1, box[5], box[6], box[10], box[9], 7, box[12], box[15], box[19], box[22]);
                    }
                }
            }
            if(eventType == 2)
            {
                // Widget 9 is disabled outside a level, under flag 136, 137 or 138, in battle mode
                // 1, or while busy.
                UiManager.setWidgetDisabled(3, 9, !inLevel() || getFlag(137) == 1 || getFlag(136) == 1 || getFlag(138) == 1 || Entity.battleMode == 1 || busy);
                // With flag 137 set and screen 8 open, widgets 14, 15 and 16 are hidden.
                if(getFlag(137) == 1 && isScreenOpen(8))
                {
                    setWidgetVisible(3, 14, false);
                    setWidgetVisible(3, 16, false);
                    setWidgetVisible(3, 15, false);
                }
                // The level is clamped to 99 on each update, and the label becomes the plain text
                // "99" with the language-specific property restored.
                if(player.values[7] >= 99)
                {
                    player.values[7] = 99;
                    UiManager.setProgress(3, 1, 100);
                    setWidgetText(3, 18, "99");
                    if(language == 15 || language == 17)
                        setWidgetProperty(3, 18, 2, widgetDefaults[3][18][2]);
                }
                if(player.values[7] < 99)
                    setWidgetText(3, 18, UiManager.formatLevel(player.values[7]));
                // Each shown number is a 32-bit value rebuilt from a pair of shorts and passed
                // through formatValue.
                int firstStat = player.values[1] << 16 | player.values[2] & 0xffff;
                setWidgetText(3, 11, (new StringBuffer()).append("").append(formatValue(firstStat)).toString());
                int secondStat = player.values[3] << 16 | player.values[4] & 0xffff;
                setWidgetText(3, 12, (new StringBuffer()).append("").append(formatValue(secondStat)).toString());
                int money = player.values[8] << 16 | player.values[9] & 0xffff;
                setWidgetText(3, 13, (new StringBuffer()).append("").append(formatValue(money)).toString());
                // The percentage is experience gained inside the current mode2 band: with
                // experience 1500, mode2 1, a previous threshold of 1000 and a band width of 2000
                // in column 1, it shows 25%. Modes 3 and above leave the text as it was.
                if(mode2 < 3)
                {
                    int progress = player.values[5] << 16 | player.values[6] & 0xffff;
                    if(mode2 > 0)
                        progress -= getTable(20)[mode2 - 1][24];
                    int percent = progress * 100 / getTable(20)[mode2][1];
                    setWidgetText(3, 24, (new StringBuffer()).append("").append(formatValue(percent)).append("%").toString());
                }
                // Widget 23 shows image 21 + mode2.
                setWidgetProperty(3, 23, 6, 21 + mode2);
                // Reaching nextLevelExp below level 99 copies values 10 and 11 into 12 and 13 on
                // every such update; levelUp runs only while notifyCount is 0.
                if((player.values[10] << 16 | player.values[11] & 0xffff) >= nextLevelExp && player.values[7] < 99)
                {
                    player.values[12] = player.values[10];
                    player.values[13] = player.values[11];
                    if(notifyCount == 0)
                        UiManager.levelUp();
                }
                UiManager.updateExperienceBar();
                activeScreen = 3;
                // Keys 5, 11 and 18 press widget 14 only in phase 1 or 2 with that widget visible;
                // outside a level after screen 50, the building view is reset and event 3 sent
                // first.
                if((BaseCanvas.isKeyPressed(5) || BaseCanvas.isKeyPressed(11) || BaseCanvas.isKeyPressed(18)) && activeScreen == 3)
                {
                    if((Entity.phase == 1 || Entity.phase == 2) && isWidgetVisible(3, 14))
                    {
                        if(!inLevel() && previousScreen == 50)
                        {
                            Building.resetView(0, 0, 1, false);
                            sendEvent(3, 1, -1, -1);
                        }
                        if(!UiManager.isWidgetPressed(3, 14))
                        {
                            playSound(35);
                            UiManager.pressWidget(3, 14);
                        }
                        BaseCanvas.clearKeys();
                    }
                } else
                if(BaseCanvas.isKeyPressed(19) && activeScreen == 3)
                {
                    if(isWidgetVisible(3, 16) && !UiManager.isWidgetPressed(3, 16))
                        UiManager.pressWidget(3, 16);
                } else
                if(BaseCanvas.isKeyPressed(16) && activeScreen == 3)
                {
                    if(isWidgetVisible(3, 15) && !UiManager.isWidgetPressed(3, 15))
                        UiManager.pressWidget(3, 15);
                } else
                if(BaseCanvas.isKeyPressed(6) && activeScreen == 3 && getFlag(137) != 1 && inLevel() && !locked && isWidgetVisible(3, 9) && !UiManager.isWidgetPressed(3, 9))
                {
                    if(!isScreenOpen(39) && isScreenOpen(8))
                        showScreen(39, true, true);
                    UiManager.pressWidget(3, 9);
                }
            }
            // Presses on screen 3 are ignored while Entity.busyTimer is above 0.
            if(eventType == 5 && Entity.busyTimer <= 0)
            {
                switch(dAtA)
                {
                default:
                    break;

                case 8:
                    // The store sound is skipped when screen 49 is the active screen.
                    if(activeScreen != 49)
                        playSound(19);
                    UiManager.prepareStore();
                    UiManager.openStore("Coin");
                    break;

                case 9:
                    // The Cash store stays closed while busy or under flag 136.
                    if(!busy && getFlag(136) != 1)
                    {
                        if(activeScreen != 49)
                            playSound(19);
                        UiManager.prepareStore();
                        UiManager.openStore("Cash");
                    }
                    break;

                case 14:
                    // Outside a level a key delay of 800 is set so the cancelling press does not
                    // repeat straight away.
                    Entity.cursorState = 0;
                    BaseCanvas.clearKeys();
                    if(!inLevel())
                        BaseCanvas.keyDelay = 800;
                    // In phase 1 the move is ended and pendingRefresh is set if the unit had
                    // moved; flag 137 also sends event 3.
                    if(Entity.phase == 1)
                    {
                        if(Entity.selected.hasMoved())
                            pendingRefresh = true;
                        Entity.endMove();
                        if(getFlag(137) == 1)
                            sendEvent(3, 1, -1, -1);
                        playSound(23);
                    } else
                    {
                        Entity actor;
                        byte index = (actor = Entity.selected).index;
                        byte kind = actor.kind;
                        // Placement with actionType 3 finishes the turn and returns early,
                        // skipping the cursor reset below; kind 2 also sends event 33 with kind
                        // and index.
                        if(actionType == 3)
                        {
                            Entity.placeUnit(index, kind);
                            playSound(23);
                            Entity.turnFinished = true;
                            if(kind == 2)
                                sendEvent(33, kind, index, -1);
                            return;
                        }
                        if(actionType == 1)
                        {
                            Entity.cancelMove();
                            byte dropped = index;
                            // Recording the index, for example {5, 9} with index 3, gives {5, 9,
                            // 3}; a placeholder list {100} becomes {3}, and a null list or a
                            // dropMode other than 1 gives {3}. Entity.nextStep then becomes 4.
                            if(dropMode != 0)
                            {
                                if(droppedIds != null && dropMode == 1)
                                {
                                    int length = droppedIds.length;
                                    if(droppedIds[0] != 100)
                                    {
                                        byte grown[] = new byte[length + 1];
                                        System.arraycopy(droppedIds, 0, grown, 0, length);
                                        grown[length] = (byte)dropped;
                                        droppedIds = new byte[grown.length];
                                        System.arraycopy(grown, 0, droppedIds, 0, grown.length);
                                    } else
                                    {
                                        droppedIds[0] = (byte)dropped;
                                    }
                                } else
                                {
                                    droppedIds = new byte[1];
                                    droppedIds[0] = (byte)dropped;
                                }
                                Entity.nextStep = 4;
                            }
                            // This branch also returns early, after clearing dropMode and, in
                            // phase 1, finishing the turn.
                            if(Entity.phase == 1)
                                Entity.turnFinished = true;
                            dropMode = 0;
                            return;
                        }
                        Entity.cancelMove();
                        // A plain cancel finishes the turn only when the last action was 1.
                        if(lastAction == 1)
                        {
                            Entity.turnFinished = true;
                            lastAction = 0;
                        }
                    }
                    Entity.cursorState = 0;
                    Entity.cursorTimer = 0;
                    active2 = true;
                    break;

                case 15:
                {
                    // imageA, imageB, imageC and attackTable are parallel lists of unit id, kind,
                    // count and attack value, and every path below keeps them the same length.
                    byte index = Entity.selected.index;
                    byte kind = Entity.selected.kind;
                    // A null list, or a first id of 100, starts a new one-entry list; otherwise
                    // the unit is merged or appended.
                    if(Entity.imageA != null && Entity.imageA[0] != 100)
                    {
                        int length = Entity.imageA.length;
                        boolean found = false;
                        // Only kind 8 merges: an entry with the same id and kind has its count
                        // raised by one instead of a new entry being added.
                        if(kind == 8)
                        {
                            for(int i = 0; i < length; i++)
                              if(Entity.imageA[i] == index && Entity.imageB[i] == kind)
                                {
                                    found = true;
                                    Entity.imageC[i]++;
                                    break;
                                }

                        }
                        // Appending copies all four lists into arrays one longer, fills the last
                        // slot, then copies them into new arrays of that size.
                        if(!found)
                        {
                            byte ids[] = new byte[length + 1];
                            byte kinds[] = new byte[length + 1];
                            byte counts[] = new byte[length + 1];
                            byte attacks[] = new byte[length + 1];
                            for(int i = 0; i < length; i++)
                            {
                                ids[i] = Entity.imageA[i];
                                kinds[i] = Entity.imageB[i];
                                attacks[i] = Entity.attackTable[i];
                                counts[i] = Entity.imageC[i];
                            }

                            ids[length] = (byte)index;
                            kinds[length] = (byte)kind;
                            // Kind 2 stores its dropChance as the count and attack 4 or 7
                            // depending on attacking2; other kinds store count 1 and attack -1.
                            if(kinds[length] == 2)
                            {
                                counts[length] = Entity.selected.dropChance;
                                if(Entity.selected.attacking2)
                                    attacks[length] = 4;
                                else
                                    attacks[length] = 7;
                            } else
                            {
                                counts[length] = 1;
                                attacks[length] = -1;
                            }
                            Entity.imageA = new byte[ids.length];
                            Entity.imageB = new byte[ids.length];
                            Entity.imageC = new byte[ids.length];
                            Entity.attackTable = new byte[ids.length];
                            for(int i = 0; i < Entity.imageA.length; i++)
                            {
                                Entity.imageA[i] = ids[i];
                                Entity.imageB[i] = kinds[i];
                                Entity.imageC[i] = counts[i];
                                Entity.attackTable[i] = attacks[i];
                            }

                        }
                    } else
                    {
                        Entity.imageA = new byte[1];
                        Entity.imageB = new byte[1];
                        Entity.imageC = new byte[1];
                        Entity.attackTable = new byte[1];
                        Entity.imageA[0] = (byte)index;
                        Entity.imageB[0] = Entity.selected.kind;
                        if(Entity.imageB[0] == 2)
                        {
                            Entity.imageC[0] = Entity.selected.dropChance;
                            if(Entity.selected.attacking2)
                                Entity.attackTable[0] = 4;
                            else
                                Entity.attackTable[0] = 7;
                        } else
                        {
                            Entity.imageC[0] = 1;
                            Entity.attackTable[0] = -1;
                        }
                    }
                    playSound(25);
                    Building.deselect();
                    // The rival's stat block is updated with the building's first packet value
                    // before the building is removed and deselected.
                    rival.update(Entity.selectedBuilding.netPacket.values[0], 3);
                    Entity.remove((Entity)Entity.selectedBuilding);
                    Entity.selectedBuilding = null;
                    Entity.cursorState = 0;
                    Entity.cursorTimer = 0;
                    // The cost is read while Entity.selected is still set, because it is cleared a
                    // few lines later; dropChance - 1 picks the column.
                    int cost = getStatValue(Entity.categoryOf(Entity.selected.kind), Entity.selected.index, Entity.selected.dropChance - 1);
                    // Money is rebuilt from its two halves, lowered, and split again: 70000 (1 and
                    // 4464) minus 500 leaves 69500, stored as 1 and 3964.
                    int money = player.values[8] << 16 | player.values[9] & 0xffff;
                    int remaining = money - cost;
                    player.values[8] = (short)(remaining >> 16);
                    player.values[9] = (short)remaining;
                    updateStats();
                    refreshScreen(8);
                    Entity.selected = null;
                    Entity.refresh();
                    Entity.setMode((byte)0);
                    Entity.updateAll();
                    refreshScreen(49);
                    // Kind 8 also sends event 30.
                    if(kind == 8)
                    {
                        sendEvent(30, -1, -1, -1);
                    }
                    break;
                }

                case 16:
                {
                    // Key 17 is read before the keys are cleared; when it was the trigger, sound
                    // 35 is skipped.
                    boolean confirmHeld = BaseCanvas.isKeyPressed(17);
                    BaseCanvas.clearKeys();
                    if(!confirmHeld)
                        playSound(35);
                    // Phase 1 undoes the move, any other phase confirms it; flag 137 additionally
                    // sends event 3.
                    if(Entity.phase == 1)
                    {
                        Entity.undoMove();
                    } else
                    {
                        Entity.confirmMove();
                    }
                    active2 = true;
                    Entity.cursorState = 0;
                    Entity.cursorTimer = 0;
                    lastAction = 0;
                    if(getFlag(137) == 1)
                        sendEvent(3, 1, -1, -1);
                    break;
                }
                }
                return;
            }
            return;

          case 21:
            UiManager.handleScreen21(eventType, dAtA);
            return;

          case 39:
            UiManager.handleScreen39(eventType, dAtA);
            return;

          case 10:
            UiManager.handleScreen10(eventType, dAtA);
            return;

          case 44:
            UiManager.handleScreen44(eventType, dAtA);
            return;

          case 34:
            UiManager.handleScreen34(eventType, dAtA);
            return;

          case 32:
            UiManager.handleScreen32(eventType, dAtA);
            return;

          case 12:
            UiManager.handleScreen12(eventType, dAtA);
            return;

          case 55:
            UiManager.handleScreen55(eventType, dAtA);
            return;

          case 8:
            UiManager.handleScreen8(eventType, dAtA);
            return;

          case 13:
            UiManager.handleScreen13(eventType, dAtA);
            return;

          case 45:
            UiManager.handleScreen45(eventType, dAtA);
            return;

          case 57:
            UiManager.handleScreen57(eventType, dAtA);
            return;

          case 40:
            UiManager.handleScreen40(eventType, dAtA);
            return;

          case 41:
            UiManager.handleScreen41(eventType, dAtA);
            return;

          case 4:
            if(eventType == 0)
            {
                UiManager.freezeGame();
                // Opening screen 4 builds the slot list and focuses the last slot, slotCount - 1.
                UiManager.buildSlotList();
                screenEntered = false;
                menuSlot = slotCount - 1;
            }
            // Leaving restores the previous screen unless screen 8 is open.
            if(eventType == 1 && !isScreenOpen(8))
                restorePrevious();
            if(eventType == 2)
            {
                updateWidgets(GameScreen.currentGame);
                switch(screenAnimState[42])
                {
                default:
                    break;

                case 1:
                    screenAnimPos[42][2] -= 0x2bf00 * BaseCanvas.frameTime / 1000;
                    screenAnimPos[42][1] = BaseCanvas.fromFixed(screenAnimPos[42][2]);
                    // The slide end point is (3 - slotCount) times one slot pitch. For example, a
                    // slot 30 high with widget 3 at 200 and widget 2 at 166 gives a gap of 4 and a
                    // pitch of 34, so five slots end at -68 and three slots at 0.
                    int slotHeight = sprites[1][16].getFrameY(88);
                    int gap = widgetData[4][3][3] - (widgetData[4][2][3] + slotHeight);
                    int target = (slotHeight + gap) * 3 - slotCount * (slotHeight + gap);
                    if(screenAnimPos[42][1] <= target)
                    {
                        screenAnimPos[42][1] = target;
                        screenAnimState[42] = 0;
                        int menu = screenTargets[42];
                        // The menu from screenTargets[42], which is 4, is shown only when screen
                        // 33 is not open; slot focus is set either way.
                        boolean blocked = isScreenOpen(33);
                        if(!blocked)
                            showMenu(menu);
                        UiManager.setWidgetFocus(4, 2 + menuSlot, true);
                    }
                    break;

                case 2:
                    screenAnimPos[42][2] += 0x2bf00 * BaseCanvas.frameTime / 1000;
                    screenAnimPos[42][1] = BaseCanvas.fromFixed(screenAnimPos[42][2]);
                    // 150 matches the starting value 0x9600 that event 6 sets.
                    if(screenAnimPos[42][1] >= 150)
                        showScreen(42, false, false);
                    break;
                }
                // Selecting a building while screen 42 is open and idle makes it call
                // showScreen(42, false, true).
                if(Entity.selectedBuilding != null && isScreenOpen(42) && screenAnimState[42] == 0)
                    showScreen(42, false, true);
                // Keys 8 and 1 move up and wrap from 0 to the last slot, keys 2 and 14 move down
                // and wrap from the last slot to 0, and keys 5 and 11 press the focused slot.
                int key = BaseCanvas.getKeyAction();
                int saved = menuSlot;
                switch(key)
                {
                case 8:
                case 1:
                    UiManager.setWidgetFocus(4, 2 + menuSlot, false);
                    if(menuSlot == 0)
                        menuSlot = slotCount - 1;
                    else
                        menuSlot--;
                    break;

                case 2:
                case 14:
                    UiManager.setWidgetFocus(4, 2 + menuSlot, false);
                    if(menuSlot == slotCount - 1)
                        menuSlot = 0;
                    else
                        menuSlot++;
                    break;

                case 5:
                case 11:
                    UiManager.pressWidget(4, 2 + menuSlot);
                    break;

                default:
                    break;
                }
                // The move sound plays only when a key changed the slot.
                if(key != -1 && saved != menuSlot)
                    playSound(35);
                // Focus is restored only while slots exist, since with no slots the focused widget
                // number would not match a slot.
                if(slotCount > 0 && !UiManager.hasWidgetFocus(4, 2 + menuSlot))
                    UiManager.setWidgetFocus(4, 2 + menuSlot, true);
                screenEntered = false;
            }
            if(eventType == 5)
            {
                // While screen 8 is open every press on screen 4 is ignored.
                if(isScreenOpen(8))
                    return;
                switch(dAtA)
                {
                default:
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                    // Widgets 2 to 5 select slots 0 to 3 and start the slide back up.
                    UiManager.selectSlot(dAtA - 2);
                    screenAnimState[42] = 2;
                    break;

                case -2:
                    // Widget -2 closes only while screen 42 is open and idle and screen 33 is
                    // closed; sound 31 is skipped while screen 38 is closing.
                    if(!isScreenOpen(33) && isScreenOpen(42) && screenAnimState[42] == 0)
                    {
                        if(!screenClosing[38])
                            playSound(31);
                        showScreen(42, false, true);
                    }
                    break;
                }
            }
            if(eventType == 6)
            {
                playSound(33);
                screenAnimState[42] = 1;
                // 0x9600 is 150 << 8, the start of the downward slide.
                screenAnimPos[42][2] = 0x9600;
            }
            if(eventType == 7)
            {
                screenAnimState[42] = 2;
                int slotHeight = sprites[1][16].getFrameY(88);
                int gap = widgetData[4][3][3] - (widgetData[4][2][3] + slotHeight);
                int target = (slotHeight + gap) * 3 - slotCount * (slotHeight + gap);
                // The reverse slide starts from the computed end point so it moves up from where
                // the list rests.
                screenAnimPos[42][2] = target << 8;
            }
            return;

          case 58:
            handleScreen58(eventType, dAtA);
            return;

          case 20:
            if(eventType == 0)
            {
                // The confirm keys are locked for five updates after opening.
                inputDelay = 10;
                initScreen(20);
                prepareScreen();
                UiManager.resetHud();
                UiManager.startTransition();
                UiManager.setLayerVisible(UiManager.getScreenLayer(GameScreen.currentGame), true);
                UiManager.playOpenAnimation();
                clearState();
                Entity.clearSelection();
                setWidgetVisible(3, 14, false);
                setWidgetVisible(3, 16, false);
                rewardCount = 0;
                rewardSlots = new int[10][6];
                getTable(1);
                rewardTable = getTable(4);
                setWidgetText(20, 11, (new StringBuffer()).append("").append(player.values[7]).toString());
                setWidgetText(20, 4, getText(73));
                setWidgetText(20, 5, getText(16));
                int reward;
                // Reward rows start at level 2, so level 2 uses row 0 and level 5 row 3; column 1
                // is the reward and column 2 the bonus, and a zero hides the related widgets.
                if((reward = getTable(0)[player.values[7] - 2][1]) != 0)
                {
                    setWidgetText(20, 12, BaseCanvas.groupDigits(reward, language, "\u00a0"));
                    addReward(reward);
                } else
                {
                    setWidgetDrawn(20, 12, false);
                    setWidgetActive(20, 13, false);
                }
                int bonus;
                if((bonus = getTable(0)[player.values[7] - 2][2]) != 0)
                {
                    setWidgetText(20, 15, BaseCanvas.groupDigits(bonus, language, "\u00a0"));
                    UiManager.grantBonus(bonus);
                } else
                {
                    setWidgetDrawn(20, 15, false);
                    setWidgetActive(20, 14, false);
                }
                UiManager.layoutRewards();
                // The reward table is released as soon as the rewards are laid out.
                rewardTable = null;
                screenEntered = false;
                activeScreen = 20;
                UiManager.startRewardAnimation();
                playIntroSound = true;
            }
            if(eventType == 2)
            {
                if(playIntroSound)
                {
                    playIntroSound = false;
                    playSound(1);
                }
                activeScreen = 20;
                if(inputDelay > 0)
                    inputDelay -= 2;
                if((BaseCanvas.isKeyPressed(11) || BaseCanvas.isKeyPressed(5)) && activeScreen == 20 && inputDelay <= 0)
                {
                    BaseCanvas.clearKeys();
                    UiManager.pressWidget(20, 3);
                }
                updateWidgets(GameScreen.currentGame);
                // While statsChanged is 1 the level and any nonzero reward and bonus are rewritten
                // each update.
                if(statsChanged == 1)
                {
                    setWidgetText(20, 11, (new StringBuffer()).append("").append(player.values[7]).toString());
                    int reward;
                    if((reward = getTable(0)[player.values[7] - 2][1]) != 0)
                        setWidgetText(20, 12, BaseCanvas.groupDigits(reward, language, "\u00a0"));
                    int bonus;
                    if((bonus = getTable(0)[player.values[7] - 2][2]) != 0)
                        setWidgetText(20, 15, BaseCanvas.groupDigits(bonus, language, "\u00a0"));
                }
            }
            if(eventType == 1)
            {
                // Leaving clears the rewards, resets statsChanged, sends event 37 with the level,
                // and opens screen 39 unless the phase is 2 or gameMode is 6.
                if(!screenOpened[12])
                    leaveScreen();
                UiManager.clearRewards();
                statsChanged = 0;
                sendEvent(37, player.values[7], -1, -1);
                rewardSlots = null;
                if(Entity.phase != 2 && gameMode != 6)
                    showScreen(39, true, false);
                UiManager.playCloseAnimation();
            }
            if(eventType == 5)
            {
                switch(dAtA)
                {
                default:
                    break;

                // Widget 3 plays sound 29, waits 100 ms, hides layer 16 and leaves through
                // restorePrevious; screen 43 being open also refreshes the entities.
                case 3:
                    playSound(29);
                    try
                    {
                        Thread.sleep(100L);
                    }
                    catch(Exception exception) { }
                    UiManager.setLayerVisible(16, false);
                    showScreen(16, false, false);
                    if(screenOpened[43])
                        Entity.refresh();
                    dirtyFlags |= 2;
                    restorePrevious();
                    // A queued reopenScreen request opens screen 12 once and is cleared.
                    if(reopenScreen)
                    {
                        reopenScreen = false;
                        showScreen(12, true, false);
                    }
                    break;
                }
            }
            if(eventType == 3)
            {
                UiManager.drawOverlay();
                // Field 9 of widget 2 acts as a one-shot trigger: it sets field 7 and the screen
                // flag, then clears itself so the next redraw skips it.
                if(widgetData[20][2][9] == 1)
                {
                    setWidgetProperty(20, 2, 7, 1);
                    setScreenFlag(20, true);
                    setWidgetProperty(20, 2, 9, 0);
                }
            }
            return;

          case 28:
            if(eventType == 0)
            {
                initScreen(28);
                Building building = Entity.selectedBuilding;
                // Resource 9 and the name "Castle" are used unless the building's kind is 1, which
                // reads the resource from unitTable column 10 + dropChance and the name from
                // column 25.
                int resource = 9;
                byte type = building.index;
                String name;
                if(building.kind == 1)
                {
                    type = building.index;
                    resource = unitTable[type][10 + building.dropChance];
                    name = getName(unitTable[type][25], 1);
                } else
                {
                    name = "Castle";
                }
                setWidgetText(28, 6, name);
                setWidgetText(28, 2, getText(115));
                // Column 44 is the amount needed; holding enough hides widget 2 and highlights
                // widget 5. For example, dropChance 1 reads columns 11, 28 and 31, and 12 held
                // against 15 needed shows "12/15" without the highlight.
                if(Entity.resourceCounts[resource] >= unitTable[type][44])
                {
                    setWidgetDrawn(28, 2, false);
                    UiManager.setWidgetHighlight(28, 5, true);
                } else
                {
                    setWidgetDrawn(28, 2, true);
                    UiManager.setWidgetHighlight(28, 5, false);
                }
                setWidgetText(28, 3, (new StringBuffer()).append(Entity.resourceCounts[resource]).append("/").append(unitTable[type][44]).toString());
                setWidgetText(28, 4, getText(102));
                setWidgetCaption(28, 5, getText(116));
                int firstValue = unitTable[Entity.selectedBuilding.index][27 + building.dropChance];
                setWidgetText(28, 11, (new StringBuffer()).append("").append(firstValue).toString());
                int secondValue = unitTable[Entity.selectedBuilding.index][30 + building.dropChance];
                setWidgetText(28, 12, (new StringBuffer()).append("").append(secondValue).toString());
                int firstIcon = Entity.getResourceIcon(resource, 1);
                int secondIcon = Entity.getResourceIcon(resource, 2);
                setWidgetProperty(28, 1, 5, firstIcon);
                setWidgetProperty(28, 1, 6, secondIcon);
                activeScreen = 28;
                UiManager.startTransition();
                UiManager.setLayerVisible(UiManager.getScreenLayer(GameScreen.currentGame), true);
                UiManager.playOpenAnimation();
                screenEntered = false;
                playSound(32);
            }
            if(eventType == 2)
            {
                UiManager.updateCursor();
                activeScreen = 28;
            }
            if(eventType == 3)
            {
                UiManager.drawOverlay();
                updateWidgets(GameScreen.currentGame);
            }
            if(eventType == 1)
            {
                restorePrevious();
                leaveScreen();
                UiManager.playCloseAnimation();
            }
            if(eventType == 5)
            {
                if(dAtA == 5)
                {
                    // During tutorial step 1 the purchase also ends the tutorial step and opens
                    // screen 32.
                    if(Entity.tutorialStep == 1)
                    {
                        Entity.tutorialState = 1;
                        Entity.tutorialStep = -1;
                        playSound(29);
                        showScreen(32, false, false);
                    }
                    int resource = 9;
                    Building building;
                    byte type = (building = Entity.selectedBuilding).index;
                    if(building.kind == 1)
                    {
                        type = building.index;
                        resource = unitTable[type][10 + building.dropChance];
                    }
                    // The resource is worked out again from the selected building, so a purchase
                    // uses its current kind and dropChance.
                    UiManager.buyUpgrade(resource, unitTable[type][44]);
                    if(dialog == null || dialog.order == -1)
                        Entity.closeDialog();
                    BaseCanvas.clearKeys();
                } else
                if(dAtA == 7)
                {
                    // Cancelling clears keys, ends tutorial step 1 with sound 35 and screen 32,
                    // and closes the dialog under the same condition as a purchase.
                    BaseCanvas.clearKeys();
                    if(Entity.tutorialStep == 1)
                    {
                        playSound(35);
                        Entity.tutorialStep = -1;
                        showScreen(32, false, false);
                    }
                    if(dialog == null || dialog.order == -1)
                        Entity.closeDialog();
                }
            }
            return;
        }
    }

}
