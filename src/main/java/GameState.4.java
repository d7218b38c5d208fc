import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the static layer tables (entry fields, flags, labels) and draws them. Every entry is a
 * short array whose field 0 selects how drawGroup renders it.
 */
public class GameState extends Display2 implements Drawable, Drawable2, Tickable
{
    static void drawAll(int j1, int j2, int k2)
    {
        GameState.drawGroup(j1, j2, k2);
    }
    /**
     * Draws every entry of group j1 in array order, shifted by (j2, k2). Later entries paint over
     * earlier ones. A group with no data draws nothing.
     */
    static void drawGroup(int j1, int j2, int k2)
    {
        if (layerData[j1] == null)
        {
            return;
        }
        // The clip is captured before the loop because type 7 entries set a clip and leave it in
        // place for the entries after them. It is put back at the end only if such an entry ran.
        int i3 = Display2.screenGraphics.getClipX();
        int l3 = Display2.screenGraphics.getClipY();
        int j4 = Display2.screenGraphics.getClipWidth();
        int k4 = Display2.screenGraphics.getClipHeight();
        // Set when an entry changed the clip, so the original clip is restored at the end
        boolean flag4 = false;
        
        boolean startFlag;
		if (levelLoaded[j1])
            startFlag = false;
        else
            startFlag = true;
        
        for (int j3 = 0; j3 < layerData[j1].length; j3++)
        {
            // A 404 entry draws nothing; it only sets startFlag.
            if (layerData[j1][j3][0] == 404)
            {
                startFlag = true;
            }
            else if (((GameState.modeB != 1 && GameState.modeA != 1) || j1 == 40 || j1 == 41)
                && (startFlag || !startFlag))
            {
                boolean flag2 = false;
                switch (layerData[j1][j3][0])
                {
                case 1:
                    if (layerData[j1][j3][10] != 0)
                    {
                        Graphics graphics1 = Display2.screenGraphics;
                        int j5 = j3;
                        short aword0[] = layerData[j1][j5];
                        short j6 = aword0[5];
                        short k6 = aword0[6];
                        short l6 = aword0[7];

                        if (GameState.sprites[aword0[13]][j6] != null)
                        {
                            int j = 0;
                            // The palette is swapped only when field 8 is positive. The previous
                            // palette is saved in j and restored after the draw, so the shared
                            // sprite keeps its palette for later users.
                            if (aword0[8] > 0)
                            {
                                j = GameState.sprites[aword0[13]][j6].getPalette();
                                GameState.sprites[aword0[13]][j6].setPalette(aword0[8]);
                            }
                            // A negative field 7 means a plain draw. Otherwise bits 9 and 10 are
                            // cleared before the value is used as the transform, so 0x0605 becomes
                            // 0x0005.
                            if (l6 < 0)
                            {
                                GameState.sprites[aword0[13]][j6].drawFrame(graphics1, k6, aword0[2] + j2, aword0[3] + k2, 0);
                            }
                            else
                            {
                                int k7 = l6 & 0xfffff9ff;
                                GameState.sprites[aword0[13]][j6].prepareTransform(k7, k6);
                                // Only the first entry of group 52 is drawn with final argument 1;
                                // every other transformed entry passes 0.
                                if (j1 == 52 && j5 == 0)
                                {
                                    GameState.sprites[aword0[13]][j6].drawTransformedFrame(graphics1, k7, k6, aword0[2] + j2, aword0[3] + k2, 1);
                                }
                                else
                                {
                                    GameState.sprites[aword0[13]][j6].drawTransformedFrame(graphics1, k7, k6, aword0[2] + j2, aword0[3] + k2, 0);
                                }
                            }
                            if (aword0[8] > 0)
                            {
                                GameState.sprites[aword0[13]][j6].setPalette(j);
                            }
                        }
                    }
                    break;

                case 4:
                    {
                    Graphics graphics2 = Display2.screenGraphics;
                    int l5 = j3;
                    short aword2[];
                    int l7 = (aword2 = layerData[j1][l5])[2] + j2;
                    int j7_1 = aword2[3] + k2;
                    int i8 = aword2[5];
                    int j8 = aword2[6];
                    int k8 = aword2[8] & 0xff;
                    int l8 = aword2[9] & 0xff;
                    int i9 = aword2[10] & 0xff;
                    int j9 = aword2[7] & 0xff;
                    // Packs an ARGB colour: alpha from field 7, red from 8, green from 9, blue
                    // from 10, each masked to 0..255. Alpha 255 with 16, 32, 48 gives 0xFF102030.
                    // Alpha 255 fills the rect, 1..254 goes through drawRectAt, and 0 draws
                    // nothing.
                    int k9 = (j9 << 24) | (k8 << 16) | (l8 << 8) | i9;
                    if (j9 == 255)
                    {
                        Display2.screenGraphics.setColor(k9);
                        Display2.fillRectAt(graphics2, l7, j7_1, i8, j8);
                    }
                    else if (j9 > 0)
                    {
                        Display2.setColorValue(k9);
                        Display2.drawRectAt(graphics2, l7, j7_1, i8, j8);
                    }
                    break;
                    }

                case 2:
                    if (labels[j1][j3] != null && layerData[j1][j3][18] != 0)
                    {
                        // Entry 8 of group 41 is drawn by the menu view instead of as a text
                        // label.
                        if (j1 == 41 && j3 == 8)
                        {
                            menu.draw(Display2.screenGraphics);
                            break;
                        }
                        String s2 = labels[j1][j3];
                        Graphics d1 = Display2.screenGraphics;
                        int i6 = j3;

                        if (s2 != null)
                        {
                            short aword3[];
                            short i7;
                            // Colour field 23 replaces field 8 only when it is not -1 and the slot
                            // bit is set. The mask is field 25 shifted left 17, ORed with field
                            // 24, and the tested bit is initialSlot + 1; with initialSlot 0 that
                            // is the bit of value 2.
                            if ((aword3 = layerData[j1][i6])[23] != -1 && ((aword3[24] | aword3[25] << 17) & 1 << GameState.initialSlot + 1) != 0)
                            {
                                i7 = aword3[23];
                            }
                            else
                            {
                                i7 = aword3[8];
                            }
                            MenuScreen.drawAligned(d1, s2, aword3[2] + j2, aword3[3] + k2, aword3[5], aword3[6], aword3[10], aword3[9], i7, aword3[12], aword3[15], aword3[19], aword3[22]);
                        }
                    }
                    break;

                case 6:
                    if (layerData[j1][j3][10] != 0)
                    {
                        Graphics o = Display2.screenGraphics;
                        int k5 = j3;
                        int i3_2 = j2;
                        int k7_1 = k2;
                        short aword4[] = layerData[j1][k5];
                        // The alternate state means flags bit 0 is set and bit 1 is clear.
                        boolean flag6 = (GameState.layerFlags[j1][k5] & 1) != 0 && (GameState.layerFlags[j1][k5] & 2) == 0 ? true : false;
                        // In the alternate state, entries 5 and 6 of group 55 move down by field
                        // 26. A field 26 of -1 turns the shift off.
                        if (j1 == 55 && (k5 == 5 || k5 == 6) && flag6 && (aword4[26] + 1) != 0)
                        {
                            k7_1 += aword4[26];
                        }
                        // Entries switched on through setToggled (field 27 and field 28 both 1)
                        // use the same alternate frame and palette as the flag-driven state.
                        boolean flag6_1 = layerData[j1][k5][0] == 6 && aword4[27] == 1 && aword4[28] == 1 ? true : false;
                        boolean flag7 = flag6 || flag6_1;
                        boolean flag7_2 = (GameState.layerFlags[j1][k5] & 32) != 0 ? true : false;
                        boolean flag8 = (GameState.layerFlags[j1][k5] & 4) != 0 ? true : false;
                        boolean flag9 = (GameState.layerFlags[j1][k5] & '@') != 0 ? true : false;
                        short j6_2 = aword4[5];
                        // The palette is chosen in order: field 9 or field 7, then a fixed 19 or 4
                        // when field 25 is 5, then field 13 when flags bit 2 is set. Under the
                        // alternate state field 13 is halved with integer division, so 9 becomes
                        // 4.
                        int k9_1 = flag7 ? (int)aword4[9] : aword4[7];
                        if (aword4[25] == 5)
                        {
                            k9_1 = flag6 ? 19 : 4;
                        }
                        if (flag8)
                        {
                            k9_1 = aword4[13];
                            if (flag6)
                            {
                                k9_1 /= 2;
                            }
                        }
                        short frame_id1;
                        if (flag8)
                        {
                            // When not connected, entry 0 of group 23 ignores field 12 and uses
                            // the normal or alternate frame like an entry without bit 2.
                            boolean flag10 = (!isConnected() && j1 == 23 && k5 == 0);
                            if (flag10)
                            {
                                frame_id1 = flag7 ? aword4[8] : aword4[6];
                            }
                            else
                            {
                                // A field 12 of -1 falls back to the normal frame in field 6.
                                frame_id1 = aword4[12] == -1 ? aword4[6] : aword4[12];
                            }
                        }
                        else
                        {
                            // Drawing an entry in group 56 writes field 8 of entry k5 + 2: 0 in
                            // the alternate state, 4 otherwise. That entry comes later in the
                            // array, so the new value is already in place when the loop reaches it
                            // in this pass.
                            if (j1 == 56)
                            {
                                if (flag7)
                                {
                                    GameState.setShortAt(56, k5 + 2, 8, 0);
                                }
                                else
                                {
                                    GameState.setShortAt(56, k5 + 2, 8, 4);
                                }               
                            }
                            frame_id1 = flag7 ? aword4[8] : aword4[6];
                        }
                        if (GameState.sprites[1][j6_2] != null)
                        {
                            int todo2 = 0;
                            // Sprite 16 never gets a palette swap.
                            boolean flag12 = j6_2 == 16;
                            if (k9_1 > 0 && !flag12)
                            {
                                if (!clearPendingImage && animState == 0)
                                {
                                    todo2 = GameState.sprites[1][j6_2].getPalette();
                                }
                                GameState.sprites[1][j6_2].setPalette(k9_1);
                            }
                            GameState.sprites[1][j6_2].drawFrame(o, frame_id1, aword4[2] + i3_2, aword4[3] + k7_1, 0);
                            if (k9_1 > 0 && !flag12)
                            {
                                GameState.sprites[1][j6_2].setPalette(todo2);
                            }
                            // A non-negative field 18 draws an overlay frame. The sprite table
                            // comes from field 25, the frame from field 19 and the offset from
                            // fields 22 and 23. Palette field 21 is used in the alternate state
                            // and field 20 otherwise, applied only when the sprite has more than
                            // one palette.
                            if (aword4[18] >= 0)
                            {
                                if (aword4[25] == 5)
                                {
                                    int j10 = (aword4[2] - 16) - 1;
                                    int i10 = (aword4[3] - 20) - 1;
                                    int l10 = 33;
                                    int k10 = 29;
                                    Display2.setClipRect(Display2.screenGraphics, j10, i10, l10, k10);
                                    Display2.setClipRect(Display2.screenGraphics, 0, 0, 128, 160);
                                }
                                else
                                {
                                    short i9_1 = flag6 ? aword4[21] : aword4[20];
                                    int i5_2 = 0;
                                    Sprite sprite1 = GameState.sprites[aword4[25]][aword4[18]];
                                    int paletteCount = sprite1.paletteCount;
                                    if (paletteCount > 1)
                                    {
                                        i5_2 = sprite1.getPalette();
                                        sprite1.setPalette(i9_1);
                                    }
                                    sprite1.drawFrame(o, aword4[19], aword4[2] + i3_2 + aword4[22], aword4[3] + k7_1 + aword4[23], 0);
                                    if (paletteCount > 1)
                                    {
                                        sprite1.setPalette(i5_2);
                                    }
                                }
                            }
                            if (labels[j1][k5] != null)
                            {
                                currentText = labels[j1][k5];
                                // A field 14 of 4 draws the label with the system font; any other
                                // value uses the bitmap font in sprites[0][0].
                                if (aword4[14] != 4)
                                {
                                    Sprite sprite2 = GameState.sprites[0][0];
                                    short j8 = aword4[17];
                                    int i11 = 0;
                                    if (j8 >= 0)
                                    {
                                        i11 = sprite2.getPalette();
                                        sprite2.setPalette(j8);
                                    }
                                    // A field 24 of 1 lays the text out at TEXT_WIDTH, anchored at
                                    // the entry position plus the offset in fields 15 and 16.
                                    // Otherwise the text wraps inside the button frame.
                                    if (aword4[24] == 1)
                                    {
                                        short i11_1 = aword4[15];
                                        short j11_1 = aword4[16];
                                        int l9_1 = Drawable2.TEXT_WIDTH;
                                        short aword7[] = sprite2.layoutText(currentText, l9_1);
                                        int k11_1 = aword4[2] + i3_2 + i11_1;
                                        int l11_1 = aword4[3] + k7_1 + j11_1;
                                        short l10_1 = 3;
                                        sprite2.drawText(o, currentText, aword7, k11_1, l11_1, 0, -1, l10_1);
                                    }
                                    else
                                    {
                                        // The wrap box is the frame width minus 10, centred on the
                                        // entry. A 60-pixel frame gives a 50-pixel box starting 24
                                        // pixels left of field 2, plus the field 15 offset.
                                        int k11 = GameState.sprites[1][j6_2].getFrameWidth(frame_id1) - 10;
                                        int l11 = GameState.sprites[1][j6_2].getFrameHeight(frame_id1);
                                        int i12 = (int)aword4[2] - (k11 >> 1) + 1 + i3_2 + (int)aword4[15];
                                        int j12 = (int)aword4[3] - (l11 >> 1) + k7_1 + aword4[16];
                                        MenuScreen.drawWrapped(o, currentText, i12, j12, k11, l11, 1, 1, sprite2);
                                    }
                                    if (j8 > 0)
                                    {
                                        sprite2.setPalette(i11);
                                    }
                                }
                                else
                                {
                                    // The shadow is drawn one pixel right and down before the
                                    // text, so the text lies on top of it.
                                    Font font = Font.getFont(0, 0, 16);
                                    int k11 = aword4[2] + i3_2 + aword4[15];
                                    int l11 = aword4[3] + k7_1 + aword4[16];
                                    Display2.screenGraphics.setFont (font);
                                    // Draw the shadow
                                    Display2.setTextColor (0,0);
                                    Display2.drawText(currentText, k11 + 1, l11 + 1);
                                    // Then the text
                                    Display2.setTextColor (255,255);
                                    Display2.drawText(currentText, k11, l11);
                                }
                            }
                            if (flag9)
                            {
                                int ai1[] = new int[4];
                                GameState.sprites[1][j6_2].getFrameBounds(ai1, frame_id1, aword4[2] + i3_2, aword4[3] + k7_1);
                                Display2.restoreClip();
                            }
                            if (flag7_2)
                            {
                                Image image2 = null;
                                image2.bitmap.getHeight();
                            }
                        }
                    }
                    break;

                case 5:
                    if (layerData[j1][j3][7] != 0)
                    {
                        short aword5[];
                        int i4_5 = (aword5 = layerData[j1][j3])[2] + j2;
                        int j7_2 = aword5[3] + k2;
                        short k7_3 = aword5[5];
                        short k7_6 = aword5[6];
                        // Two ARGB colours are built, one from fields 9 to 12 and one from fields
                        // 13 to 16. Field 8 picks the step argument: 0 gives 16, 1 gives 32, 2
                        // gives 4, 3 gives 8, and any other value keeps 16.
                        int k6_6 = aword5[9] & 0xff;
                        int l6_6 = aword5[10] & 0xff;
                        int i7_6 = aword5[11] & 0xff;
                        int j7_6 = aword5[12] & 0xff;
                        int k7_8 = (k6_6 << 24) | (l6_6 << 16) | (i7_6 << 8) | j7_6;
                        int l7_8 = k6_6;
                        int i8_6 = aword5[13] & 0xff;
                        int j8_6 = aword5[14] & 0xff;
                        int k8_6 = aword5[15] & 0xff;
                        int l8_6 = aword5[16] & 0xff;
                        int i9_6 = (i8_6 << 24) | (j8_6 << 16) | (k8_6 << 8) | l8_6;
                        int j9_6 = 16;
                        switch (aword5[8])
                        {
                        case 0:
                            j9_6 = 16;
                            break;

                        case 1:
                            j9_6 = 32;
                            break;

                        case 2:
                            j9_6 = 4;
                            break;

                        case 3:
                            j9_6 = 8;
                            break;
                        }
                        // The opaque gradient is used only when both colours have alpha 255.
                        if (l7_8 == 255 && i8_6 == 255)
                        {
                            Display2.fillGradient(Display2.screenGraphics, i4_5, j7_2, k7_3, k7_6, k7_8, i9_6, j9_6);
                        }
                        else
                        {
                            Display2.fillGradientAlpha(Display2.screenGraphics, i4_5, j7_2, k7_3, k7_6, k7_8, i9_6, j9_6);
                        }
                    }
                    break;

                case 403:
                    {
                    short aword8[];
                    if ((aword8 = layerData[j1][j3])[19] != 0)
                    {
                        int ai[] = new int[4];
                        ai[0] = Display2.screenGraphics.getClipX();
                        ai[1] = Display2.screenGraphics.getClipY();
                        ai[2] = Display2.screenGraphics.getClipWidth();
                        ai[3] = Display2.screenGraphics.getClipHeight();
                        short word0 = aword8[15];
                        short word2 = aword8[14];
                        // Field 15 must differ from field 14, or the division throws
                        // ArithmeticException. The bar is skipped when field 16 × 100 over that
                        // range is below field 18, unless displayFlags bit 0 is set.
                        if (((aword8[16] * 100) / (word0 - word2)) < aword8[18] && (Display2.displayFlags & 1) == 0)
                        {
                            break;
                        }
                        Sprite sprite = GameState.bars[aword8[5]];
                        sprite.setPalette(aword8[7]);
                        short word3 = aword8[16];
                        int k8_7 = aword8[17] <= 0 ? 0 : 1;
                        // The fill fraction is in 1/256 steps. With a range of 0..200 and a value
                        // of 50, that is 12800 / 200 = 64, a quarter of 256.
                        int l8_7 = ((word3 - word2) << 8) / (word0 - word2);
                        // Field 10 chooses the direction: 0 scales the width in field 8, 1 scales
                        // the height in field 9. A positive field 17 anchors the fill at the right
                        // or bottom end. Any other field 10 value leaves layoutBounds as they were
                        // last set.
                        switch (aword8[10])
                        {
                        case 0:
                            int i9_7 = Display2.scaleValue(l8_7 * (int)aword8[8]);
                            if (k8_7 == 1)
                            {
                                GameState.layoutBounds[0] = aword8[2] + aword8[8] - i9_7;
                                GameState.layoutBounds[1] = aword8[3];
                                GameState.layoutBounds[2] = i9_7;
                                GameState.layoutBounds[3] = aword8[9];
                            }
                            else
                            {
                                GameState.layoutBounds[0] = aword8[2];
                                GameState.layoutBounds[1] = aword8[3];
                                GameState.layoutBounds[2] = i9_7;
                                GameState.layoutBounds[3] = aword8[9];
                            }
                            break;

                        case 1:
                            int j9_7 = Display2.scaleValue(l8_7 * (int)aword8[9]);
                            if (k8_7 == 1)
                            {
                                GameState.layoutBounds[0] = aword8[2];
                                GameState.layoutBounds[1] = aword8[3] + aword8[9] - j9_7;
                                GameState.layoutBounds[2] = aword8[8];
                                GameState.layoutBounds[3] = j9_7;
                            }
                            else
                            {
                                GameState.layoutBounds[0] = aword8[2];
                                GameState.layoutBounds[1] = aword8[3];
                                GameState.layoutBounds[2] = aword8[8];
                                GameState.layoutBounds[3] = j9_7;
                            }
                            break;
                        }
                        int i10_1 = GameState.layoutBounds[0];
                        int j10_1 = GameState.layoutBounds[1];
                        int k10_1 = GameState.layoutBounds[2];
                        int l10_1 = GameState.layoutBounds[3];
                        Display2.setClipRect(Display2.screenGraphics, i10_1, j10_1, k10_1, l10_1);
                        int j11 = aword8[2] + j2;
                        int k11 = aword8[3] + k2;
                        sprite.drawFrame(Display2.screenGraphics, aword8[6], j11, k11, 0);
                        int l11_1 = ai[0];
                        int i12_1 = ai[1];
                        int j12_1 = ai[2];
                        int k12 = ai[3];
                        // The clip saved above is put back, so the bar's clip does not reach later
                        // entries. For that reason this case leaves flag2 false.
                        Display2.setClipRect(Display2.screenGraphics, l11_1, i12_1, j12_1, k12);
                    }
                    break;
                    }

                case 406:
                    if (layerData[j1][j3][7] != 0)
                    {
                        Graphics graphics4 = Display2.screenGraphics;
                    }
                    break;

                case 7:
                    {
                    // The clip is left set for the entries that follow. flag2 makes sure the
                    // original clip is restored after the loop.
                    flag2 = true;
                    short aword6[];
                    short i1 = (aword6 = layerData[j1][j3])[2];
                    short l1 = aword6[3];
                    short i2 = aword6[5];
                    short l2 = aword6[6];
                    Graphics graphics = Display2.screenGraphics;
                    Display2.setClipRect(graphics, i1, l1, i2, l2);
                    break;
                    }
                }
                flag4 |= flag2;
            }
        }
        if (flag4)
        {
            Display2.setClipRect(Display2.screenGraphics, i3, l3, j4, k4);
        }
    }
    /**
     * Writes field 10, the same field setEnabled writes. Type 1 and type 6 entries draw only while
     * it is non-zero.
     */
    static void setVisible(int tab, int item, boolean flag)
    { 
        layerData[tab][item][10] = (short)(flag ? 1 : 0);
    }
    /**
     * A group with no data counts as not visible.
     */
    static boolean isVisible(int tab, int item)
    {
        if (layerData[tab] == null)
        {
            return false;
        }
        
        if (layerData[tab][item][10] != 0)
        {
            return true;
        }
        
        return false;
    } 
    /**
     * Only type 6 entries with field 27 set to 1 can be toggled. Field 28 is what drawGroup and
     * fillBoundsOffset read as the toggled state.
     */
    static void setToggled(int tab, int item, boolean flag)
    {
        if (layerData[tab] == null)
        {
            return;
        }

        if (!(layerData[tab][item][0] == 6 && layerData[tab][item][27] == 1))
        {
            return;
        }
        
        if (flag)
        {
            setShortAt(tab, item, 28, 1);
        }
        else
        {
            setShortAt(tab, item, 28, 0);
        }
    }   
    static void setLabel(int i, int j, String s)
    {
        labels[i][j] = s;
    }
    /**
     * Stores key j in field 11 of entry i in group 14. The label is then read back from that
     * field, so it matches whatever setShortAt stored.
     */
    static void refreshLabel(int i, int j)
    {    
        setShortAt(14, i, 11, j);
        labels[14][i] = textFromCode(layerData[14][i][11]);
    }    
    static void setEnabled(int tab, int item, boolean flag)
    {
        layerData[tab][item][10] = (short)(flag ? 1 : 0);
    }    
    static void setAltFrame(int tab, int item, boolean flag)
    {
        if (layerData[tab] == null)
        {
            return;
        } 
    
        layerData[tab][item][18] = (short)(flag ? 1 : 0);
    }    
    /**
     * Gives the frame bounds at the entry's own position; fillBoundsAt uses the origin instead.
     */
    static void fillBounds(int out[], int tab, int item)
    {
        short entry[] = layerData[tab][item];
        fillBoundsOffset(out, tab, item, entry[2], entry[3]);
    }
    static void fillBoundsAt(int out[], int tab,
        int item)
    {
        fillBoundsOffset(out, tab, item, 0, 0);
    }
    /**
     * Writes the bounds of the normal frame (field 6) or the alternate frame (field 8) into out.
     * The alternate frame applies when flags bit 0 is set or the entry is toggled. Paths that
     * return without a getFrameBounds call leave out unchanged, including every entry with flags
     * bit 2 set.
     */
    private static void fillBoundsOffset(int out[], int tab, int item, int offsetX, int offsetY)
    {
        boolean disabled = (layerFlags[tab][item] & 1) != 0;
        boolean hasText = (layerFlags[tab][item] & 4) != 0;
        boolean flag2 = (layerData[tab][item][0] == 6 && layerData[tab][item][27] == 1 && layerData[tab][item][28] == 1);
        boolean lowAlpha = disabled || flag2;
        short short0 = layerData[tab][item][5];

        Sprite spr = GameState.sprites[1][short0];
        if (spr == null)
        {
            return;
        }
    
        if (hasText)
        {
            short short1 = layerData[tab][item][12];
            if (short1 == -1)
            {
                return;
            }
        }
        else if ((mode == 5 || mode == 6) && !isConnected() && focusX != -1 && focusY != -1)
        {
            if (focusX == tab && focusY == item)
            {
                short short2 = layerData[tab][item][6];
                if (lowAlpha)
                {
                    short2 = layerData[tab][item][8];
                }
                spr.getFrameBounds(out, short2, offsetX, offsetY);
                return;
            }
            if (tab == 17 && item == 8)
            {
                short short3 = layerData[tab][item][6];
                if (lowAlpha)
                {
                    short3 = layerData[tab][item][8];
                }
                spr.getFrameBounds(out, short3, offsetX, offsetY);
                return;
            }
        }
        else if (mode == 6 && !isConnected())
        {
            if (tab == 23 && item == 1)
            {
                short short4 = layerData[tab][item][6];
                if (lowAlpha)
                {
                    short4 = layerData[tab][item][8];
                }           
                spr.getFrameBounds(out, short4, offsetX, offsetY);
                return;
            }
        }
        else
        {
            short short5 = layerData[tab][item][6];
            if (lowAlpha)
            {
                short5 = layerData[tab][item][8];
            }
            spr.getFrameBounds(out, short5, offsetX, offsetY);
        }   
    }
    
    static void setLabelFromKey(int i, int j, int k)
    {
        String s = textFromCode(k);
        setEscapedLabel(i, j, s);
    }    
    /**
     * Only entry 2 of group 8, entry 8 of group 41 and entry 5 of group 40 have their escapes
     * remapped. A group with no data is left unchanged.
     */
    static void setEscapedLabel(int i, int j, String s)
    {
        if (layerData[i] == null)
        {
            return;
        }
        
        switch (i)
        {
        case 8:
            if (j == 2)
            {
                s = remapEscapes(s);
            }
            break;

        case 41:
            if (j == 8)
            {
                s = remapEscapes(s);
            }
            break;

        case 40:
            if (j == 5)
            {
                s = remapEscapes(s);
            }
            break;
        }
        labels[i][j] = s;
    }    
    /**
     * Follows the same field 7 rule as type 1 drawing, so the bounds match the drawn, possibly
     * transformed, frame.
     */
    static void fillBoundsRect(int out[], int tab, int item, int offsetX, int offsetY)
    {
        short entry[] = layerData[tab][item];
        short short0 = entry[5];
        short short1 = entry[6];
        short short2 = entry[7];
        Sprite spr = GameState.sprites[1][short0];
        if (spr == null)
        {
            return;
        }
        if (short2 < 0)
        {
            spr.getFrameBounds(out, short1, offsetX, offsetY);
            return;
        }
        else
        {
            spr.getTransformedFrameBounds(out, short2 & 0xfffff9ff, short1, offsetX, offsetY);
            return;
        }
    }

    static void setCurrentPage(int j1)
    {
        if (j1 == GameState.currentPage)
            return;
        int i = GameState.currentPage;
        GameState.currentPage = j1;
    }    
    /**
     * Keeps each backslash and replaces the character after it with a mapped digit: 1 and 7 become
     * 1, 4 stays 4, 5 becomes 2, and everything else, non-digits included, becomes 0. For example
     * "a\5b" becomes "a\2b". A trailing backslash makes substring throw, and a null s throws
     * NullPointerException.
     */
    public static String remapEscapes(String s)
    {
        StringBuffer stringbuffer = new StringBuffer();
        String s2 = s;
        int j = 0;
        String s3 = "";
        String s4 = "";
        for (int i = 0; (i = s2.indexOf("\\")) != -1;)
        {
            s3 = new StringBuffer().append(s3).append(s2.substring(0, i + 1)).toString();
            String s1 = s2.substring(i + 1, i + 2);
            try
            {
                j = Integer.parseInt(s1);
            }
            catch (Exception exception)
            {
                j = 0;
            }
            switch (j)
            {
            case 0:
            case 2:
            case 3:
            case 8:
                j = 0;
                break;

            case 1:
                j = 1;
                break;

            case 4:
                j = 4;
                break;

            case 5:
                j = 2;
                break;

            case 6:
                j = 0;
                break;

            case 7:
                j = 1;
                break;

            default:
                j = 0;
                break;
            }
            String s5 = new StringBuffer().append("").append(j).toString();
            s3 = new StringBuffer().append(s3).append(s5).toString();
            s2 = new StringBuffer().append(s2.substring(i + s1.length() + 1)).toString();
        }

        s3 = new StringBuffer().append(s3).append(s2).toString();
        s4 = s3;
        stringbuffer.append(s4);
        return stringbuffer.toString();
    }
    /**
     * Rebuilds the status entries of group 6 from scratch. Entries 5, 1 and 4 are hidden and entry
     * 2's alternate frame is cleared before any conditions are checked.
     */
    static void refreshStatus()
    {
        setVisible(6, 5, false);
        setAltFrame(6, 2, false);    
        setVisible(6, 1, false);
        setVisible(6, 4, false);
        setShortAt(6, 0, 19, 13);
        
        if (isConnected())
        { 
            setEscapedLabel(6, 2, new StringBuffer().append("").append(activeCount2).toString());
            if (activeCount2 == 0)
            {
                setAltFrame(6, 2, false);
                setVisible(6, 1, false);
            }
            
            hasItems = false;
            // Entry 4 is shown only when at least one active entry has field 8 equal to 1.
            for (int i = 0; i < activeCount2; i++)
            {
                if (GameState.entries[activeIndices[i]][8] == 1)
                {
                    hasItems = true;
                    break;
                }
            }
            
            if (hasItems)
            {
                setVisible(6, 4, true);
            }
        }  
        
        // When none of groups 6, 33 and 16 is active, entries 0 and 3 are enabled only if
        // connected and menuCount is at most 0. Entries 1, 4 and 2 then follow entry 0's
        // visibility.
        if (!(isActive(6) || isActive(33) || isActive(16)))
        {
           
            setEnabled(6, 0, isConnected() & menuCount <= 0);
            setEnabled(6, 3, isConnected() & menuCount <= 0);

            boolean flag4 = isVisible(6, 0);
            setVisible(6, 1, flag4);
            setVisible(6, 4, flag4);
            setAltFrame(6, 2, flag4);
        }
    
        // This block runs last so that it overrides the settings above. With no active entries,
        // reaching the limit or a stat 7 of 99 or more hides entry 0.
        if ((GameState.counter >= GameState.limit && activeCount2 <= 0) || GameState.playerState.stats[7] >= 99 && activeCount2 <= 0)
        {    
            setShortAt(6, 0, 10, 0);
            setAltFrame(6, 2, false);
        }
    }
	/**
	 * Set once at class initialisation from the first element of a one-element array also stored
	 * in slotHolder, so it starts at 0.
	 */
	public static int initialSlot = (slotHolder = new int[] {
			0
	})[0];
	public static boolean clearPendingImage = false;
	public static long elapsedTime2;
	public static int mode;
	public static int pendingAction = -1;
	public static Sprite sprites[][];

	private static byte blockRanges[][] = {
			{
					15, 2
			}, {
					17, 2
			}, {
					19, 6
			}, {
					25, 3
			}, {
					28, 1
			}, {
					29, 4
			}, {
					33, 2
			}, {
					35, 2
			}, {
					37, 2
			}
	};
	public static byte animState = 0;
	static PlayerData playerState;
	static int limit;
	static int counter;
	static int activeIndices[];
	static int activeCount2;
	public static int focusX;
	public static int focusY;
	static short entries[][];
	static short layerData[][][];
	static short layerFlags[][];
	static String labels[][];
	static boolean levelLoaded[];
	private static int currentPage;
	public static Sprite bars[];
	private static int layoutBounds[];
	static String currentText;
	public static boolean hasItems;
	static byte modeA;
	static MenuView menu;
	static byte modeB;
	static int menuCount;

}
