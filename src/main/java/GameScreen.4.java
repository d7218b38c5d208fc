/*
 * Holds the static state of the game screen and runs its main routines: scroll offsets,
 * sound-channel selection, coin, cash and health totals, timed random rounds, and saving to named
 * records. Coin, cash and health are each stored as two shorts in player.values, high half first,
 * and are joined and split again on every change. selectChannel compares channelCost priorities to
 * decide whether a requested channel plays now, is handed to setRange, or is only recorded.
 * rollRandomLevel sets currentEntryIndex, pendingKind and pendingChoice, and endRound reads them
 * back, so a round must be rolled before it is ended. finishGame writes several records and then
 * calls saveRecords, which also writes the structure tree.
 */
import javax.microedition.rms.RecordStoreException;

public class GameScreen
        extends BaseCanvas
        implements Updatable, Resources, DrawListener
{

    public static String deviceModel = "";
    public static final int[] initialCounts = { 10 };
/**
 * Copied from initialCounts[0] when the class loads, so it starts at 10. formatTime uses spaced
 * separators only when this equals 17.
 */
public static int defaultLimit = initialCounts[0];
public static boolean flagA;

public static boolean dirty3 = false;

private static int cachedSlot;

public static long frameTime;
public static long activeTime;
public static long frameTime2;
public static boolean active = false;
public static int state;
public static boolean flagJ;

public static int currentSlotL = -1;
public static int currentSlotM = -1;
public static byte mode = 0;

public static Sprite[][] cellGrid;

public static boolean dirty;

public static boolean flagT;
/**
 * Stays -1 until channel 2 is applied, which sets it to 115. Channel 30 is played by
 * applyChannelChange only while this is negative.
 */
private static int countdownA = -1;
/**
 * setRange writes this and maxLevel instead of playing a channel directly.
 */
private static int countdownB = -1;
private static int maxLevel = -1;
public static int activeChannel = 0;
/**
 * Returned by channelCost for unknown channels, so such a channel compares as the highest cost.
 */
private static int defaultResult = Integer.MAX_VALUE;
public static int counter = 0;
public static int counterY = 0;
static byte mode2 = 0;
static boolean soundOn = true;
private static int lastSaveSecond = 0;
/**
 * markTick ORs its argument into these bits and records the current whole second of frameTime.
 */
private static int autosaveFlags = 0;
public static int overlayColor = 0;
public static boolean cheatActive = false;
public static boolean visible = true;
public static int currentSlot = -1;

static int offsetX = 0;
static int offsetY = 0;
static int lastItem = -1;
static int lastOffsetY = -1;
static int mapWidth;
static int mapHeight;
static int cameraY;
static int dataLength;
public static int countdown = 0;

static boolean redrawFlag = true;
/**
 * updateViewRect fills this with left, top, right and bottom of an actor's bounds, shifted by the
 * scroll offsets and widened by 48 horizontally and 24 vertically.
 */
static int[] touchDelta = new int[4];
public static short[] shortBuf = null;
public static int prevScrollX = 0;
public static int prevScrollY = 0;

public static int hitCount = 0;
public static int blockCount = 0;
public static byte difficultyIndex = 0;
public static byte roundActive = 0;
private static byte currentEntryIndex = -1;
public static int timerMs = 0;
static byte pendingFlag = 0;
/**
 * -1 means no round is pending. rollRandomLevel sets this and pendingKind, and endRound resets
 * both to -1.
 */
public static byte pendingChoice = -1;
public static byte pendingKind = -1;
public static boolean active2;
public static byte cheatByteA;
public static byte cheatByteB;
/**
 * Number of rectangles in the four parallel sprite arrays below. addSprite stops adding at 300 and
 * adds nothing while this is -1.
 */
public static int spriteCount;
public static short[] spriteX;
public static short[] spriteY;
public static short[] spriteW;
public static short[] spriteH;
/**
 * Game data tables, indexed by table id.
 */
public static Object[] dataTables;
static int objectCount;
static Actor[] entities;
static ActorData effectList;
static ActorData player;
static String[] messageArgs;

public static int gameMode;

public static byte pendingSide;
public static byte[] weightedLevels;
public static byte[] directChoices;
static int lowCoinsFlag;
private static byte pendingStateByte;
static int lastStage;
public static int currentScreenId;

/**
 * Runs slots 0 to 2 through loadLevelSlot and Sprite.resetFrames, then sets delays of 150, 150 and
 * 300.
 */
static void initialize()
{
for (int i = 0; i < 3; i++)
{
loadLevelSlot(i);
Sprite.resetFrames(i);
}
Sprite.setDelay(0, 150);
Sprite.setDelay(1, 150);
Sprite.setDelay(2, 300);
}

/**
 * Does the same as initialize for slot 1 only.
 */
private static void resetTimers()
{
loadLevelSlot(1);
Sprite.resetFrames(1);
Sprite.setDelay(1, 150);
}
/**
 * Each delay entry packs a frame above bit 10 and an index in the low 10 bits. For example, 2053
 * gives frame 2 and index 5. Entries equal to -1 and null sprites are skipped.
 */
private static void loadLevelSlot(int level)
{
if (Sprite.delays[level] != null)
{
for (int i = 0; i < Sprite.delays[level].length; i++)
{
Sprite s = Sprite.sprites[level][i];
int delay = Sprite.delays[level][i];
if (s != null && delay != -1)
{
int frame = delay >> 10; // upper bits
int index = delay & 1023; // lower 10 bits
s.setFrame(frame, index);
}
}
}
}

public static void setSlotVisibility(int slot, int visibility)
{
// Derives the open mode from ScreenController.classifyByte and ignores openChannel's result.
openChannel(slot, visibility, ScreenController.classifyByte((byte)slot, (short)visibility));
}
/**
 * Loads a cell at most once. A cached cell returns at once, and every path returns true. Mode 1
 * stops all sprites first, and mode 2 sets the sprite mode by channel: 0, 1, or 2 for any higher
 * channel.
 */
public static boolean openChannel(int channel, int itemIndex, int mode)
{
if (cellGrid[channel][itemIndex] != null)
return true;
// The resource pack is reloaded only when the channel's resource name differs from
// BaseCanvas.emptyName.
if (!DrawListener.resourceNames[channel].equals(BaseCanvas.emptyName))
{
BaseCanvas.reset();
BaseCanvas.load(DrawListener.resourceNames[channel]);
}
Sprite sprite = new Sprite();
sprite.load(BaseCanvas.loadData(itemIndex));
int type = sprite.type;
boolean replay = false;
boolean replace2 = false;
if (mode == 1) 
{ replay = true; }
if (mode == 2) 
{ replace2 = true; }
if (replay) Sprite.stopAll();
if (replace2)
{
if (channel == 0)
{
sprite.setMode(0);
} else if (channel == 1)
{
sprite.setMode(1);
} else
{
sprite.setMode(2);
}
}

// Cached, so later calls for the same cell return at the first check.
cellGrid[channel][itemIndex] = sprite;
return true;
}

/**
 * Any exception from Sprite2.isReady is reported as false.
 */
public static boolean isRecordStoreReady()
{
try
{
return Sprite2.isReady();
} catch (Exception ex)
{
}
return false;
}

public static void setRange(int a, int b)
{
countdownB = b;
maxLevel = a;
}

private static void applyChannelChange(int channel)
{ switch (channel) { case 2:
  countdownA = 115; return;
  case 30: if (countdownA < 0) Sprite2.play(channel, channelCost(channel)); return;
  default: return;
}}
public static void selectChannel(int channel)
{
if (channel < 0 || channel >= 37)
return;
// Each of these three checks can drop the request before any playback state changes.
if (!flagT && ScreenController.handleState(channel))
return;
if (!dirty && ScreenController.isNotLocked(channel))
return;
if (isRecordStoreReady() && ScreenController.handleState(activeChannel)
    && ScreenController.isNotLocked(channel))
return;
channelCost(activeChannel);
channelCost(channel);
int oldChannel = Sprite2.currentChannel();
new StringBuffer().append("Channel selected: ").append(0).toString();
try
{
// A request for the channel already playing stops and resets it so it starts again, except channel
// 36.
if (Sprite2.currentChannel() == channel && channel != 36)
{
Sprite2.stop();
Sprite2.reset();
}
} catch (Exception ex)
{
}
// A lower cost wins. For example, with channel 0 (cost 5) current, requesting channel 1 (cost 1)
// plays at once. Requesting 13 (cost 7) takes the higher-cost branch, which plays only in its
// listed cases.
int newCost = channelCost(channel);
int oldCost = channelCost(oldChannel);
if (newCost < oldCost)
{
Sprite2.play(channel, newCost);
applyChannelChange(channel);
} else if (newCost == oldCost)
{
if (oldChannel == channel)
{
Sprite2.play(channel, newCost);
} else if (currentScreenId == 34 && oldChannel == 29)
{
if (lastStage == 25)
{
setRange(channel, 1);
} else
{
setRange(channel, 6);
}
} else if (!isRecordStoreReady())
Sprite2.play(channel, newCost);
else if (oldChannel == 8 && channel == 5)
{
setRange(channel, 6);
} else if (oldChannel == 35 && channel == 28)
{
Sprite2.play(channel, newCost);
}
} else if (newCost > oldCost)
{
applyChannelChange(channel);
if (gameMode == 9)
{
setRange(channel, 6);
} else if (!isRecordStoreReady())
Sprite2.play(channel, newCost);
}

// Recorded even when no branch played anything.
activeChannel = channel;

return;
}

/**
 * Whether the given channel is the one currently playing.
 */
public static boolean isChannelActive(int channel)
{
for (int i = 0; i <= 0; i++)
{
if (isRecordStoreReady() && Sprite2.currentChannel() == channel)
{
return true;
}
}
return false;
}

public static void stopPlayback()
{ Sprite2.stop(); }
/** Priority of a channel; a lower value replaces a playing channel with a higher one. */
public static int channelCost(int channel)
{
switch(channel)
{
case 0: return 5;
case 1: return 1;
case 2: return 1;
case 3: return 1;
case 4: return 1;
case 5: return 1;
case 6: return 1;
case 7: return 1;
case 8: return 1;
case 9: return 6;
case 10: return 5;
case 11: return 4;
case 12: return 5;
case 13: return 7;
case 14: return 5;
case 15: return 5;
case 16: return 5;
case 17: return 6;
case 18: return 1;
case 19: return 6;
case 20: return 6;
case 21: return 5;
case 22: return 5;
case 23: return 5;
case 24: return 5;
case 25: return 5;
case 26: return 5;
case 27: return 5;
case 28: return 6;
case 29: return 6;
case 30: return 5;
case 31: return 6;
case 32: return 5;
case 33: return 6;
case 34: return 4;
case 35: return 6;
case 36: return 4;
// Channels outside 0 to 36 get defaultResult.
default: return defaultResult;
}
}

/**
 * Save all game data to RMS records.
 */
public static void saveRecords()
{
// Header layout: byte 1 is flagT, byte 2 is dirty, and the other five bytes are zero. A failed
// write is ignored and the other saves still run.
byte[] b = new byte[7];
b[0] = (byte)0;
b[1] = (byte)(flagT ? 1 : 0);
b[2] = (byte)(dirty ? 1 : 0);
b[3] = (byte)0;
b[4] = (byte)0;
b[5] = (byte)0;
b[6] = (byte)0;
try
{
BaseCanvas.writeRecord("RMSHeader", b);
} catch (RecordStoreException e) {}
ScreenController.saveTreeState();
ScreenController.saveQuestState();
// Sprites are refreshed before saving unless state is 3.
if (state!= 3)
ScreenController.refreshSprites();
saveStructureTree();
}

/**
 * Starts the new game before saving, so the new state is what gets written.
 */
static void saveAndReset()
{
ScreenController.startNewGame();
saveRecords();
}

/**
 * Writes one byte, 1 when soundOn, under "ResetState". Any exception is ignored.
 */
static void resetSoundState()
{
byte[] b = new byte[1];
b[0] = (byte)(soundOn ? 1 : 0);
try
{
BaseCanvas.writeRecord("ResetState", b);
} catch (Exception ex) { }

}

public static void incrementCounter() { counter++; }

public static void markTick(int item)
{
autosaveFlags |= item;
lastSaveSecond = (int)(frameTime / 1000L);
}



/**
 * Serializes effectList under "StructureTree", ignoring store failures.
 */
private static void saveStructureTree()
{
byte[] b = ActorData.serialize(effectList);
try
{
BaseCanvas.writeRecord("StructureTree", b);
} catch (RecordStoreException e) {}
}

/**
 * cheatActive stays true for the whole save and is cleared afterwards. An active drag is settled
 * first: mode 1 restores the position and mode 2 commits the attack. The extra records and the two
 * cheat bytes are written only when player.values[14] is 1.
 */
public static void finishGame()
{
cheatActive = true;
overlayColor = 0x00ffffff;
if (Actor.dragMode == 1)
{
Actor.restorePosition();
} else if (Actor.dragMode == 2)
{
Actor.commitAttack();
}
ScreenController.refreshSprites();
ScreenController.saveIfDirty();
ScreenController.saveTerrainData();
if (player.values[14] == 1)
{
ScreenController.saveStoreItems();
ScreenController.saveBuildingFlag();
ScreenController.saveConsumables();
ScreenController.saveCharacterData();
byte[] b = new byte[2];
BaseCanvas.putByte(b, 0, cheatByteA);
BaseCanvas.putByte(b, 1, cheatByteB);
try
{
BaseCanvas.writeRecord("CHEATTIMER", b);
} catch (Exception ex) { }
}
saveRecords();
cheatActive = false;
}

public static void setSelectedId(int id)
{
currentSlot = id;
visible = true;
}

public static void clearSelection()
{
currentSlot = -1;
visible = true;
}

static void refreshStatusBar()
{

// The status bar is left alone in states 10 and 15.
if (state == 10 || state == 15) return;

int y = Sprite2.getWidth();
Sprite2.drawTile(Sprite2.tiles[0][13], y, 288, BaseCanvas.getHeight() + 24);
ScreenController.tickEntities();
ScreenController.updateSprites();

}

/**
 * Scans downward from the last cell, cameraY * dataLength - 1, and stops before index 0, so 0 is
 * never returned. Returns the first cell whose byte is -1 and where canStep fails for the unit's
 * size, or -1 if there is none.
 */
static int findFreeIndex(Unit unit)
{
for (int i = cameraY * dataLength - 1; i > 0; i--)
{
if ((Actor.getByteValue(i) == -1)
&& !Actor.canStep(i, unit.size))
{
return i;
}
}
return -1;
}
public static void addScore(int score)
{
// values[1] and values[2] hold the high and low halves of the coin balance
int oldScore = (player.values[1] << 16) | (player.values[2] & 0xFFFF);
// The low half is read unsigned. For example, values[1] = 1 and values[2] = 5 give 65541. The sum
// wraps like any Java int, and the two casts below store its high and low 16 bits.
int newScore = oldScore + score;
player.values[1] = (short)(newScore >> 16);
player.values[2] = (short)newScore;
applyTriggers(16, score, -1, -1);
incrementCounter();
markTick(8);
// The channel is chosen only when pendingStateByte is -1. Flag 16 or pendingSide 2 suppresses it,
// flag 15 picks channel 0, and otherwise channel 14 plays only when flag 8 is absent and mode is
// not 1.
if (pendingStateByte == -1)
{
if (hasFlag(16) || pendingSide == 2) return;
if (hasFlag(15))
selectChannel(0);
else if (!hasFlag(8))
{
if (mode != 1)
selectChannel(14);
}
}
}

/**
 * When bool is true, coins (values 1 and 2) are checked; otherwise cash (values 3 and 4). On a
 * shortfall it plays a channel, sets the currency name and returns false. The cash path puts the
 * missing amount into message 88; for example, 30 needed against 20 held gives 10.
 */
public static boolean checkBalance(boolean bool, int amount)
{
int balance;
if (bool)
{
balance = (player.values[1] << 16) | (player.values[2] & 0xFFFF);
if (balance < amount)
{
lowCoinsFlag = 1;
selectChannel(19);
ScreenController.setCurrency("Coin");
return false;
}
} else
{
balance = (player.values[3] << 16) | (player.values[4] & 0xFFFF);
if (balance < amount)
{
int need = amount - balance;
selectChannel(35);
String msg = getLocalizedText(88);
String[] args = messageArgs;
args[0] = "" + need;
BaseCanvas.fillPlaceholders(msg, args, '#');
ScreenController.setCurrency("Cash");
return false;
}
}

return true;
}
public static boolean spendBalance(boolean bool, int amount)
{
return trySpend(bool, amount);
}

/**
 * Spends only after checkBalance passes. Coins go through ScreenController.retreat and cash
 * through deductCash.
 */
public static boolean trySpend(boolean bool, int amount)
{
if (!checkBalance(bool, amount))
return false;
if (bool)
{
ScreenController.retreat(amount);
} else
{
deductCash(amount);
}
return true;
}
public static void deductCash(int amount)
{
if (!hasFlag(15))
{ selectChannel(0); }
// countdown serves as scratch for the new cash total. With flag 38 set, the stored balance is left
// unchanged.
countdown = (player.values[3] << 16) | (player.values[4] & 0xFFFF);
countdown -= amount;
if (!hasFlag(38))
{
player.values[3] = (short)(countdown >> 16);
player.values[4] = (short)countdown;
incrementCounter();
markTick(8);
}
}

public static void addHealth(int hp)
{
selectChannel(12);
// Health uses the same packed layout in values 8 and 9 as the other totals.
int oldValue = (player.values[8] << 16) | (player.values[9] & 0xFFFF);
int newValue = oldValue + hp;
player.values[8] = (short)(newValue >> 16);
player.values[9] = (short)newValue;
incrementCounter();
markTick(8);
}

public static int getHealth() {return (player.values[8] << 16) | (player.values[9] & 0xFFFF);}

static void updateViewRect(Actor actor)
{
touchDelta[0] = actor.bounds[0] + offsetX - 48;
touchDelta[1] = actor.bounds[1] + offsetY - 24;
touchDelta[2] = actor.bounds[2] + offsetX + 48;
touchDelta[3] = actor.bounds[3] + offsetY + 24;
}
static void resetScroll()
{
redrawFlag = true;
}

private static void clearBuffers()
{
if (shortBuf != null)
{
for (int i = 0; i < shortBuf.length; i++)
{
}
}
}
/**
 * Records the previous offsets even when both deltas are zero. Targets are clamped to 0 through
 * mapWidth - 240 and 0 through mapHeight - 320. For example, offsetX 100 plus 50 with mapWidth 300
 * clamps to 60. If the map is smaller than those sizes, the limit is negative and non-negative
 * targets clamp to it.
 */
public static void scrollBy(int dx, int dy)
{
if (ScreenController.isBlocked())
return;
prevScrollX = offsetX;
prevScrollY = offsetY;
if (dx==0 && dy==0)
return;
int x = offsetX + dx;
int y = offsetY + dy;
final int maxScrollX = mapWidth - 240;
final int maxScrollY = mapHeight - 320;
if (x < 0)
{
x = 0;
}
else if (x > maxScrollX)
{
x = maxScrollX;
}
if (y < 0)
{
y = 0;
}
else if (y > maxScrollY)
{
y = maxScrollY;
}
if (offsetX != x || offsetY != y)
{
offsetX = x;
offsetY = y;
lastItem = offsetX;
lastOffsetY = offsetY;
}
}

public static void rollRandomLevel()
{
roundActive = (byte)1; // 1 = active
// Without the state flag the entry is always 0. With it, the entry cycles modulo Actor.battleMode.
if (!isStateFlagSet())
{
currentEntryIndex = (byte)0;
} else
{
currentEntryIndex = (byte)((currentEntryIndex + 1) % Actor.battleMode);
}
Actor entry = Actor.units[0][5][currentEntryIndex];
// An entry that is already attacking gives back one cooldown before being marked again.
if (entry.attacking2)
Actor.cooldown--;
entry.attacking2 = true;
entry.aiFlag = (byte)1;
if (entry.attacking2)
entry.altFrameSet.setParams(15, 1);

int roll = BaseCanvas.randomInt(0, 100);
boolean bool = false;
// Without the state flag bool stays false, so the kind starts as 1.
if (isStateFlagSet())
{
bool = roll%2 == 0 ? (true) : (false);
}
if (bool)
{
pendingKind = (byte)0;
} else
{
pendingKind = (byte)1;
}
// Columns 17 and 19 of table 20 cap the counts kept in values 18 and 19. The second check runs
// last, so it can override the first.
if (player.values[18] >= getDataTable(20)[difficultyIndex][17])
pendingKind = (byte)1;
if (player.values[19] >= getDataTable(20)[difficultyIndex][19])
pendingKind = (byte)0;

Actor level;
byte index;
int kind;

    switch (pendingKind)
    {
        case 0:
            // Rerolls until it lands on a level whose status is not 100. The roll is reduced
            // modulo the weighted list length.
            index = (byte)BaseCanvas.randomInt(0, 100);
            int itemIdx = weightedLevels[index%weightedLevels.length];
            level = Actor.units[0][0][itemIdx];
            while (level.status==100)
            {
                index = (byte)BaseCanvas.randomInt(0, 100);
                itemIdx = weightedLevels[index%weightedLevels.length];
                level = Actor.units[0][0][itemIdx];
            }
            byte[] kinds = new byte[8];
            // typeIndex << 3 selects eight consecutive rows of table 19. For example, typeIndex 3
            // reads rows 24 to 31.
            kind = level.typeIndex << 3;

            for (int i = 0; i < kinds.length; i++)
                kinds[i] = (byte)getDataTable(19)[kind + i][0];

            // keep only the kinds whose requirements the level meets
            int validCount = 0;
            byte[] temp = new byte[8];
            for (int i = 0; i < kinds.length; i++)
            {
                int type = getDataTable(19)[kinds[i]][6];
                Unit unit = null;

                if (type != -1)
                    unit = (Unit)Actor.units[0][1][type];
                int value = getDataTable(19)[kinds[i]][9];
                // A kind is kept when its column 9 is at most level.grade and either column 6 is
                // -1 or the unit it names exists.
                if (value <= level.grade && type == -1)
                {
                    validCount++;
                    temp[i] = kinds[i];
                }
                else if (value <= level.grade && type != -1 && unit != null)
                {
                    validCount++;
                    temp[i] = kinds[i];
                }
                else
                {
                    temp[i] = (byte)-1;
                }
            }
            // Packs the kept kinds, in order, into an array of exactly validCount entries.
            byte[] v = new byte[validCount];
            int idx = 0;

            for (int i = 0; i < temp.length; i++)
            {
                if (temp[i] != (byte)-1)
                {
                    v[idx] = temp[i];
                    idx++;
                }
            }

            pendingChoice = v[BaseCanvas.randomInt(0, 100)%v.length];
            // Table values are seconds: column 3 for kind 0 and column 5 for kind 1.
            timerMs = getDataTable(20)[difficultyIndex][3] * 1000;
            break;

        case 1:
            index = (byte)(BaseCanvas.randomInt(0, 100) % directChoices.length);
            pendingChoice = directChoices[index];
            timerMs = getDataTable(20)[difficultyIndex][5] * 1000;
            break;
    }
}

/**
 * Uses the entry index and kind left by rollRandomLevel. On success, it spawns an effect worth
 * column 2 (kind 0) or column 4 (kind 1). Without the state flag, the leader also animates and
 * takes camera focus.
 */
public static void endRound(boolean bool)
{
pendingFlag = (byte)0;
roundActive = (byte)0; // 0 = not active
Actor entry = Actor.units[0][5][currentEntryIndex];
entry.aiFlag = (byte)0;
entry.attacking2 = false;
entry.altFrameSet.setParams(-1, -1);

if (bool)
{
int value = 0;

    switch (pendingKind)
    {
        case 0:
            value = getDataTable(20)[difficultyIndex][2];
            break;
        case 1:
            value = getDataTable(20)[difficultyIndex][4];
            break;
    }

Unit.spawnTypedEffect(entry, 2, value);
if (!isStateFlagSet())
{
Actor leader = Actor.units[0][5][0];
leader.animation.setParams(4, -1);
leader.attacking = true;
Actor.focusOnObject(leader);
}
}
// These counts are the ones rollRandomLevel compares against columns 17 and 19.
if (isStateFlagSet())
{
switch (pendingKind)
{
case 0:
player.values[18]++;
break;
case 1:
player.values[19]++;
break;
}
}
pendingChoice = (byte)-1;
pendingKind = (byte)-1;
// The timer restarts from column 16, in seconds.
timerMs = getDataTable(20)[difficultyIndex][16] * 1000;
}
public static boolean isPendingChoice(byte pendingChoice, byte pendingKind)
{
// True only while a round is active and both the choice and the kind match.
if (roundActive == (byte)1
&& pendingChoice == GameScreen.pendingChoice
&& pendingKind == GameScreen.pendingKind)
return true;
return false;
}
/**
 * For example, 3725 gives 01:02:05. Hours are not wrapped, so 100 hours print as three digits.
 */
public static String formatTime(int seconds)
{
long seconds2 = seconds;
long minutes = seconds;
long hours = seconds;
String second = String.valueOf(seconds2 % 60L);
String minute = String.valueOf(minutes / 60L % 60L);
String hour = String.valueOf(hours / 3600L);
if (second.length() == 1) second = "0" + second;
if (minute.length() == 1) minute = "0" + minute;
if (hour.length() == 1) hour = "0" + hour;
if (defaultLimit == 17)
return hour + " : " + minute + " : " + second;
return hour + ":" + minute + ":" + second;
}

/**
 * Passes dx*dx + dy*dy to BaseCanvas.sqrt and returns that result.
 */
static int distanceSquared(
int p0x,
int p0y,
int p1x,
int p1y)
{
int dx = p1x - p0x;
int dy = p1y - p0y;
return BaseCanvas.sqrt(dx * dx + dy * dy);
}

public static final boolean containsValue(byte[] byteArray, short value)
{
for (int i = 0; i < byteArray.length; i++)
{
// Each byte is widened to short for the comparison.
if (byteArray[i] == value)
{
return true;
}
}
return false;
}
/**
 * Only types 2 (column 20) and 4 (column 10) have a value column.
 */
static int getSlotValue(int type, int index)
{
int col = -1;
int[] array = ((int[][])dataTables[type])[index];
switch (type)
{
default: break;
case 2: col = 20; break;
case 4: col = 10; break;
}
return array[col];
}

/**
 * Types 2 and 4 are free when column 19 or 9 is zero. Every other type counts as free.
 */
static boolean isSlotFree(int type, int index)
{
boolean bool = true;
int col = -1;
int[] array = ((int[][])dataTables[type])[index];
switch (type)
{
default: break;
case 2: col = 19; break;
case 4: col = 9; break;
}
if (col != -1)
bool = array[col]==0;
return bool;
}
/**
 * Type 2 reads column flag + 16 and type 3 reads flag + 7. Type 4 always reads column 8. Other
 * types give 0.
 */
static int getStatValue(int type, int index, int flag)
{
int value = 0;
switch (type)
{
default: break;
case 2:
value = getDataTable(2)[index][flag+16];
break;
case 3:
value = getDataTable(3)[index][flag + 7];
break;
case 4:
value = getDataTable(4)[index][8];
break;
}
return value;
}

/**
 * Converts the target into a delta so scrollBy's clamping still applies.
 */
public static void moveTo(int dstX, int dstY)
{
if (offsetX != dstX || offsetY != dstY)
{
scrollBy(dstX-offsetX, dstY-offsetY);
}
}

static void incrementHits()
{ hitCount++; }

static void clearBlocks()
{ blockCount = 0; }

static boolean hasBlocks()
{
if (blockCount != 0)
return true;
return false;
}

/**
 * Stores the frame's rectangle shifted to the destination. Null sprites, negative frames and a
 * full list are dropped without any signal.
 */
public static void addSprite(Sprite sprite, int frame, int dstX, int dstY)
{
if (sprite == null)
return;
if (frame < 0)
return;
if (spriteCount == -1)
return;
if (spriteCount >= 300)
return;
spriteX[spriteCount] = (short)(sprite.getFrameX(frame) + dstX);
spriteY[spriteCount] = (short)(sprite.getFrameY(frame) + dstY);
spriteW[spriteCount] = (short)sprite.getFrameWidth(frame);
spriteH[spriteCount] = (short)sprite.getFrameHeight(frame);
spriteCount++;
}
static int[][] getDataTable(int id)
{
// Negative ids give null instead of indexing dataTables.
if (id < 0)
return null;
return (int[][])dataTables[id];
}
static int getDataValue(int type, int index, int col)
{
return getDataTable(type)[index][col];
}

/**
 * Clear the boss flag on every actor in the array.
 */
private static void clearSelectedFlags(Actor[] actors)
{
int len = actors.length;
for (int i = 0; i < len; i++)
{
Actor actor = actors[i];
// Null slots are skipped.
if (actor != null)
{
actor.isBoss = false;
}
}
}

/**
 * Release dirty actors and fix the sprites of rank 4 actors
 * whose action state is neither 1 nor 5.
 */
static void updateObjects()
{
// Only the first objectCount entries are examined.
for (int i = 0; i < objectCount; i++)
{
Actor actor = entities[i];
if (actor != null && actor.isDirty())
{
if (actor.isDirty())
actor.onRelease();
if (actor.rank == 4 && actor != null && actor.actionState != 1 && actor.actionState != 5)
Actor.fixSprite((Unit)actor);
}
}
}
};
