/*
 * Runs a shop-and-challenge screen as a small state machine keyed on mode. Modes 0 and 1 are
 * option menus, 2 to 4 are paged item grids with an optional quantity picker chosen by panelMode,
 * 5 lists challenge enemies parsed from a text table, and 6 replays a finished fight. handleInput
 * turns touches into key codes, then changes cursor, mode, panelMode, quantity, coins and
 * inventory. paint draws from that state and writes only its description cache, scroll counters,
 * the end-of-replay flag and context.dirtyFlags. A challenge is resolved in one call:
 * runCombatRound drives petAttack and monsterAttack, which record each step through logEvent in
 * context.fightLog for paint to reveal a few entries at a time.
 */
package game.battle;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Keeps the per-screen state for the menus, grids, enemy list and fight; cursor, panelMode,
 * quantity, items, totalItems and lastSlot are not declared here and come through BaseScreen.
 */
public final class BattleScreen extends BaseScreen {

    
    // shop (mode >= 2 && mode <= 4) or boss challenge mode
    private short scrollOffset = 0;   // for shop item scrolling
    /**
     * Frame counter for the description auto-scroll in paint. It climbs on each frame the text
     * overflows and restarts after two line heights. handleInput zeroes it whenever the selection
     * changes or the sell page is rebuilt.
     */
    private short scrollTimer  = 0;
    /**
     * Number of whole description lines that fit the panel. paint recomputes it every frame from
     * the panel height and gfx.lineHeight, then compares it with textLines.length to decide
     * whether to scroll.
     */
    private int visibleLines = 0;
    /**
     * One '|'-separated record per challenge enemy from gfx.strings[13]. Field 0 is the name, 1
     * the price, 2 to 8 the seven fight stats, 9 the reward type and 10 the reward value. It is
     * filled only when the screen is built in mode 5.
     */
    private String[] enemyLines;      // boss enemy data lines
    /**
     * Parallel to enemyLines: index i holds field 0 and field 1 of line i, split once in the
     * constructor and read by the mode 5 and mode 6 paint.
     */
    private String[] enemyNames;
    private short[]  enemyPrices;
    /**
     * Monster fight state, loaded from the selected enemy line when a challenge is paid for.
     * monsterHp falls as the pet hits and is floored at 0, while monsterMaxHp caps the heal and
     * scales the HP bar.
     */
    private int      monsterHp;
    private int      monsterMaxHp;
    private int      monsterAttack;
    private int      monsterDefense;
    private int      monsterSpeed;
    private int      monsterDodge;
    /**
     * Monster crit percent, rolled against context.random(100) in monsterAttack; skillFlags below
     * holds the monster's four spell bits.
     */
    private int      critChance;
    private int      skillFlags;
    /**
     * The pet's side of the fight, derived from context.pet and context.player when a challenge
     * starts; only playerHp changes while the fight runs.
     */
    private int      playerHp;
    private int      playerMaxHp;
    private int      playerAttack;
    private int      playerDefense;
    private int      playerSpeed;
    private int      playerDodge;
    private int      playerCritChance;
    private int      playerSpellFlags;
    /**
     * Set once the monster has used its speed or dodge spell, so monsterAttack passes over that
     * spell for the rest of the fight; both are cleared at fight start.
     */
    private boolean  hasSpeedBoost;
    private boolean  hasDodgeBoost;
    /**
     * Wrapped description of the selected grid item. paint rebuilds it only when cursor differs
     * from lastSlot, and it starts as one empty line so its length can be read before the first
     * build.
     */
    private String[] textLines = {""};
    /**
     * Upper bound handed to TextUtil.cycleIndex by the quantity pickers; it is set just before
     * panelMode becomes 1 or 2.
     */
    private byte     maxQuantity;
    /**
     * Set by the mode 6 paint once the replay has reached the last log entry; the next touch in
     * mode 6 then settles the fight and clears it.
     */
    private boolean  pendingDefeat = false;

    /**
     * Fixes the item grid at 6 columns, 3 visible rows and 20 px cells, so one grid page holds 18
     * items.
     */
    public BattleScreen(GameContext context) {
        super(context);
        // gfx and context.screen refer to the same object here; paint uses both names for drawing.
        gfx = context.screen;
        gridDims[2] = 20;  // 20px per row
        gridDims[1] = 3;  // max visible rows
        gridDims[0] = 6;  // columns per row

        mode  = context.screenMode;
        if (mode == 5) {
            // Only mode 5 needs the enemy table. Each newline-separated line is split on '|'
            // twice, once for the name and once for the price. A line "Name|150|..." yields name
            // "Name" and price 150, and prices above 32767 do not survive the cast to short.
            enemyLines  = TextUtil.split(gfx.strings[13], '\n');
            enemyNames  = new String[enemyLines.length];
            enemyPrices = new short[enemyLines.length];
            for (int i = 0; i < enemyLines.length; i++) {
                enemyNames [i] = TextUtil.split(enemyLines[i], '|')[0];
                enemyPrices[i] = (short) Integer.parseInt(
                    TextUtil.split(enemyLines[i], '|')[1]);
            }
        }
    }

    /**
     * Draws one frame for the current mode. hoverX and hoverY stay -1 unless the drawn option or
     * cell is the cursor, and they decide whether a selection marker is drawn after the switch.
     */
    final void paint(Graphics g) {
        int hoverX    = -1;      // highlighted item X (screen)
        int hoverY    = -1;      // highlighted item Y (screen)
        int cellSize    = gridDims[2];
        int columns = gridDims[0];

        switch (mode) {
            // ── main menu ─────────────────────────────────
            case 0:
            case 1: {
                // Menu 0 has three options and menu 1 has two. The panel is 106 px wide and
                // centred, with 27 px per option; for a 320 px tall screen and three options,
                // panelY is (320 - 81 - 12) / 2 = 113.
                int optCount = 3;
                if (mode == 1) optCount = 2;
                short panelX = (short) ((TextUtil.width  - 106) / 2);
                short panelY = (short) ((TextUtil.height - optCount * 27 - 12) / 2);
                gfx.drawPanelFrame(g, panelX, panelY,
                    TextUtil.width - panelX * 2,
                    TextUtil.height - panelY * 2 + 20,
                    16771517, 16, 16, 1, 5, 0, false);
                for (int k = 0; k < optCount; k++) {
                    // Option k uses icon frame k + 10. The hover point sits 8 px right of centre
                    // and 5 px below the icon's anchor, where the bouncing arrow after the switch
                    // is drawn.
                    gfx.drawSprite(g, gfx.iconSprite,
                        TextUtil.width / 2, panelY + 8 + k * 27 + 5,
                        22, k + 10, null);
                    if (k == cursor) {
                        hoverX = TextUtil.width / 2 + 8;
                        hoverY = panelY + 8 + k * 27 + 10;
                    }
                }
                // Bottom-left button of the menu panel. handleInput tests a 26 by 16 px box at
                // panelX + 5 and height - panelY for confirm, and its mirror on the right for
                // back.
                drawButton(g, panelX + 5, TextUtil.height - panelY + 20, 3);
                break;
            }

            // ── shop/storage item grid ────────────────────
            case 2:
            case 3:
            case 4: {
                // The grid box corners come from layout points 2 and 3 of the focused layout,
                // anchored at the screen centre.
                drawMenu(g, BaseScreen.focus, 0);
                short[] bounds = gfx.layoutPoint(null, gfx.layout,
                    TextUtil.width / 2, TextUtil.height / 2,
                    BaseScreen.focus, 2);
                short  boxLeft = bounds[0];
                short  boxTop  = bounds[1];
                bounds = gfx.layoutPoint(null, gfx.layout,
                    TextUtil.width / 2, TextUtil.height / 2,
                    BaseScreen.focus, 3);
                short  boxRight  = bounds[0];
                short  boxBottom = bounds[1];
                // totalRows is ceil(totalItems / columns) in integers: 14 items over 6 columns
                // give 2 + (2 + 5) / 6 = 3 rows, while 12 items give 2 + 5 / 6 = 2.
                int    totalRows = totalItems / columns
                                + ((totalItems % columns + (columns - 1)) / columns);
                // Centres the grid. Its drawn width is cellSize * (columns - 1) plus the 16 px of
                // the last cell, so a 150 px box gives a (150 - 100 - 16) / 2 = 17 px margin. The
                // vertical offset is worked out the same way, then moved up 10 px.
                int    offsetX   = (boxRight - boxLeft - cellSize * (columns - 1) - 16) / 2;
                int    offsetY   = (boxBottom - boxTop - cellSize * (gridDims[1] - 1) - 16) / 2 - 10;
                
                // visibleRows is capped at gridDims[1]. With fewer items the page shrinks to
                // totalRows.
                int    visibleRows  = totalRows;
                if (totalRows > gridDims[1]) visibleRows = gridDims[1];
                // pageStart is the item index of the first cell on the current
                // page. For example, with 18 cells per page, cursor 20 gives 18. totalItems must be
                // at least 1, since visibleRows * columns is the divisor.
                int    pageStart  = (cursor / (visibleRows * columns))
                                  * (visibleRows * columns);
                int    drawY     = boxTop + offsetY;
                int    idx       = 0;
                // Draws at most visibleRows rows of the page that starts at pageStart. The inner
                // break and the check after it stop both loops at the first index past totalItems,
                // so a short last page ends partway through a row.
                for (int row = 0; row < visibleRows; row++) {
                    for (int col = 0; col < columns; col++) {
                        idx  = row * columns + col + pageStart;
                        
                        int drawX = boxLeft + col * cellSize + offsetX;
                        if (idx >= totalItems) {
                            break;
                        }
                        
                        // slot background
                        gfx.drawSprite(g, gfx.pointerSprite,
                            drawX + 8, drawY + 8, 4, 4, null);
                        
                        // draw item sprite
                        if (items != null && idx < items.length) {
                            // Items are drawn only while idx also fits items, since totalItems is
                            // set separately (in mode 3 from countItems). Field 10 of an item row
                            // is its icon frame.
                            gfx.drawSprite(g, gfx.iconSprite,
                                drawX + 1, drawY + 1, 9, items[idx][10], null);
                            // In mode 3 the count from field 2 is printed over the cell's corner,
                            // 5 px further left when it has two digits.
                            if (mode == 3) {
                                if (items[idx][2] > 9) {
                                    context.screen.drawText(g, drawX + 6, drawY + 7,
                                        "" + items[idx][2], false, null, 6, 7);
                                } else {
                                    context.screen.drawText(g, drawX + 11, drawY + 7,
                                        "" + items[idx][2], false, null, 6, 7);
                                }
                            }
                        }
                        // The hover point is the cell centre, 8 px into the 16 px slot sprite.
                        if (idx == cursor) {
                            hoverX = drawX + 8;
                            hoverY = drawY + 8;
                        }
                    }
                    if (idx >= totalItems) break;
                    drawY += cellSize;
                }
                // scroll arrows
                if (cursor >= visibleRows * columns) {
                    // The up arrow shows whenever the cursor is past the first page. The down
                    // arrow shows while the cursor sits before the last page's first index: with
                    // 30 items that start is (29 / 18) * 18 = 18, so cursors 0 to 17 show it.
                    gfx.drawSprite(g, gfx.pointerSprite,
                        boxRight - 11, boxTop + 13, 4, 2, null);
                }
                if (cursor < (totalItems - 1) / (visibleRows * columns)
                              * (visibleRows * columns)) {
                    gfx.drawSprite(g, gfx.pointerSprite,
                        boxRight - 11, boxTop + 34, 4, 3, null);
                }
                // gold display
                if (mode == 2 || mode == 3 || mode == 4) {//Check in shop mode
                    // Coins are read from the static BattleScreen2.coins, the same balance that
                    // the buy, sell and challenge branches of handleInput change.
                    gfx.drawSprite(g, gfx.iconSprite,
                        boxLeft + 11, boxBottom - 24, 21, 0, null);
                    context.screen.drawText(g, boxLeft + 30, boxBottom - 19,
                        BattleScreen2.coins + "", false, null, 14, 6);
                }
                // item name
                bounds = gfx.layoutPoint(null, gfx.layout,
                    TextUtil.width / 2, TextUtil.height / 2,
                    BaseScreen.focus, 6);
                // Layout points 6, 7, 4 and 5 give the name row, the description top, the
                // description's left and bottom edges, and its right and bottom corner; bounds
                // keeps point 5 for the clip and wrap width below.
                short infoTop = bounds[1];
                bounds = gfx.layoutPoint(null, gfx.layout,
                    TextUtil.width / 2, TextUtil.height / 2,
                    BaseScreen.focus, 7);
                short descTop = bounds[1];
                bounds = gfx.layoutPoint(null, gfx.layout,
                    TextUtil.width / 2, TextUtil.height / 2,
                    BaseScreen.focus, 4);
                short descLeft   = bounds[0];
                short descBottom = bounds[1];
                bounds = gfx.layoutPoint(null, gfx.layout,
                    TextUtil.width / 2, TextUtil.height / 2,
                    BaseScreen.focus, 5);
                gfx.drawSprite(g, gfx.pointerSprite,
                    TextUtil.width / 2, descBottom, 17, -1, null);
                 // The name colour comes from a quality grade in column 13 of the weapon table
                 // (category 0) or item table (category 1). Other categories keep grade 0 and draw
                 // white. Grades above 6 match no case and keep the colour set before.
                 if (items != null && cursor < items.length) {
                    String name = getItemName(cursor, 0);
                    int    quality = 0;
                    if (items[cursor][1] < 2) {
                        quality = TextUtil.readField(
                            items[cursor][1] == 0 ? gfx.weaponNames : gfx.itemTable ,
                            items[cursor][0], 13, 0, null, false);
                    }
                    switch (quality) {
                        case 0: case 1: g.setColor(0xffffff); break;
                        case 2:         g.setColor(0x00ff00); break;
                        case 3:         g.setColor(0x39e7ef); break;
                        case 4:         g.setColor(0xc100d8); break;
                        case 5:         g.setColor(0xee3e00); break;
                        case 6:         g.setColor(0xff0000); break;
                    }
                    g.drawString(name, TextUtil.width / 2, infoTop + 5, Graphics.TOP | Graphics.HCENTER);
                }
                // description
                if (mode == 2 || mode == 3) {
                    // Make sure items array has valid index
                    if (items != null && cursor < items.length) {
                        g.setColor(0);
                        // The displayed price is what handleInput charges or pays. In mode 2 it is
                        // the base price over 1 + purchaseFlags[0], so 200 with flag 1 shows 100.
                        // In mode 3 it is a tenth of the base, the amount a sale pays.
                        int buyPrice = getPrice(items[cursor], 0);
                        if (mode == 2)     
                            buyPrice /= (1 + gfx.purchaseFlags[0]);
                        if (mode == 3) 
                            buyPrice /= 10;
                        String desc = buyPrice != 1 
                            ? "Giá:" + buyPrice + "\n" 
                            : "Giá:" + buyPrice + "\n";
                        String extra  = "";
                        // A field 3 value of 1 marks an entry that carries an enchant gem in field
                        // 4. The gem name is the second '/' segment of itemTable row field4 +
                        // player.gemLevel - 1, and 0 shows the fallback text.
                        if (items[cursor][3] == 1) {
                            String[] gemName = {""};
                            if (items[cursor][4] > 0) {
                                TextUtil.readField(gfx.itemTable,
                                    items[cursor][4]
                                    + context.player.gemLevel - 1,
                                    0, 0, gemName, false);
                                gemName[0] = TextUtil.split(gemName[0], '/')[1];
                            } else {
                                gemName[0] = "Không";
                            }
                            extra += "\nPhụ Ma Pháp:" + gemName[0];
                        }
                        byte maxSlots;
                        // Entries with field 3 below 9 list sockets in fields 5 onward, as many as
                        // slotsFor reports for the item id. Each gem id is offset by
                        // player.socketBase - 1 before the table lookup, and an empty socket shows
                        // the fallback text.
                        if (items[cursor][3] < 9 && (maxSlots = slotsFor(items[cursor][0])) > 0) {
                            for (int i = 0; i < maxSlots; i++) {
                                String[] gemName = {""};
                                if (items[cursor][i + 5] > 0) {
                                    TextUtil.readField(gfx.itemTable,
                                        items[cursor][i + 5]
                                        + context.player.socketBase - 1,
                                        0, 0, gemName, false);
                                    gemName[0] = TextUtil.split(gemName[0], '/')[1];
                                } else {
                                    gemName[0] = "Không";
                                }
                                extra += "\nLỗ" + (i + 1) + ":" + gemName[0];
                            }
                        }
                        // enhancement level
                        if (items[cursor][8] > 0) {
                            extra += "\nCường Hóa:+";
                            // The enhancement level sits in field 8. The bonus is column 13 of the
                            // weapon row times GameContext.getUpgradeBonus(level) for type 1
                            // entries, or times the level itself for the rest. Type 1 shows it
                            // tripled as attack, others show it as defense; a row value of 4 at
                            // level 3 on a non-type-1 entry shows 12.
                            int bonus = TextUtil.readField(gfx.weaponNames,
                                items[cursor][0], 13, 0, null, false)
                                * (items[cursor][3] == 1
                                    ? GameContext.getUpgradeBonus(items[cursor][8])
                                    : (int) items[cursor][8]);
                            extra += items[cursor][3] == 1 ? bonus * 3 : bonus;
                            extra += items[cursor][3] == 1 ? "Công kích" : "Phòng Ngự";
                        }
                        // The text is built and wrapped only when the selection changes, and
                        // lastSlot records the cursor it was built for. The wrapped lines are
                        // reused on every later frame until the cursor moves.
                        if (lastSlot != cursor) {
                            lastSlot = cursor;
                           
                            StringBuffer line = new StringBuffer();
                            int selected = cursor;
                            BaseScreen self = this;

                            line.append(desc);
                    
                            String[] part = {""};

                            // The description body is the second '/' segment of the entry's table
                            // row, or the third for weapons whose field 9 is positive, while
                            // getItemName takes the first segment. Pet rows are offset by
                            // player.slotBase before the lookup.
                            if ((self.mode == 2
                                    || self.mode == 3
                                    || self.mode == 4)
                                    && self.items != null && selected < self.items.length) {

                                if (self.items[selected][1] == 2) {
                                    TextUtil.readField(self.gfx.petNames,
                                        self.items[selected][0]
                                        - self.context.player.slotBase, 0, 0, part, false);
                                    part[0] = TextUtil.split(part[0], '/')[1];
                                } else if (self.items[selected][1] == 1) {
                                    TextUtil.readField(self.gfx.itemTable,
                                        self.items[selected][0], 0, 0, part, false);
                                    part[0] = TextUtil.split(part[0], '/')[1];
                                } else if (self.items[selected][1] == 0) {
                                    if (self.items[selected][9] > 0) {
                                        TextUtil.readField(self.gfx.weaponNames,
                                            self.items[selected][0], 0, 0, part, false);
                                        part[0] = TextUtil.split(part[0], '/')[2];
                                    } else {
                                        TextUtil.readField(self.gfx.weaponNames,
                                            self.items[selected][0], 0, 0, part, false);
                                        part[0] = TextUtil.split(part[0], '/')[1];
                                    }
                                }
                            }
                            line.append(part[0]);
                            line.append(extra);
                            // The wrap width is the description panel width less 40 px, matching
                            // the clip and the 20 px left text margin used when drawing.
                            textLines = TextUtil.wrapText(line.toString(),
                                bounds[0] - descLeft - 40, false, 0, true);
                        }
                    
                    // clip description to panel bounds
                    g.setClip(TextUtil.width / 2 - (bounds[0] - descLeft) / 2 + 5,
                        descTop + 2,
                        bounds[0] - descLeft - 10,
                        bounds[1] - descTop - 5);
                    // visibleLines counts whole line heights in the panel, and textTop centres
                    // that block vertically. Each line is drawn lineHeight lower and shifted up by
                    // scrollOffset, and the clip hides what leaves the panel.
                    visibleLines = (bounds[1] - descTop) / gfx.lineHeight;
                    int descHeight = bounds[1] - descBottom;
                    int textTop    = (bounds[1] - descTop
                                      - gfx.lineHeight * visibleLines) / 2;
                    // The loop stops at the end of textLines or after descHeight passes, whichever
                    // comes first.
                    for (int i = 0; i < descHeight; i++) {
                        if (i >= textLines.length) break;
                        TextUtil.drawString(textLines[i],
                            TextUtil.width / 2 - (bounds[0] - descLeft) / 2 + 20,
                            descTop + textTop - scrollOffset,
                            g, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
                        textTop += gfx.lineHeight;
                    }
                    // Restores the full-screen clip so the cursor, pickers and footer drawn
                    // afterwards are not cut to the description panel.
                    g.setClip(0, 0, TextUtil.width, TextUtil.height);
                    }
                    // Auto-scroll runs only when the text overflows and no picker is open. Between
                    // frames lineHeight+1 and 2*lineHeight, the text moves up 1 px per frame, one
                    // line in total; then the timer restarts for the next line.
                    if (textLines.length > visibleLines && panelMode == 0) {
                        scrollTimer++;
                        if (scrollTimer > gfx.lineHeight
                            && scrollTimer <= gfx.lineHeight << 1) {
                            scrollOffset++;
                        } else if (scrollTimer > gfx.lineHeight << 1) {
                            scrollTimer = 0;
                        }
                        // The reset fires once the offset passes the last full scroll. For
                        // example, 5 lines with 3 visible and lineHeight 14 reset after 28 px, and
                        // the text starts again from the top.
                        if (scrollOffset > (textLines.length - visibleLines) * gfx.lineHeight) {
                            scrollTimer = 0;
                            scrollOffset = 0;
                        }
                    }
                }
                // The cell cursor marks the selected cell in every grid mode, 4 included.
                if (hoverX != -1 && hoverY != -1) {
                    // frame alternates between 0 and 1 every four ticks, switching the cell marker
                    // between pointer frames 11 and 12.
                    int frame = context.ticks[0] / 4 % 2;
                    gfx.drawSprite(g, gfx.pointerSprite,
                        hoverX, hoverY, frame + 11, -1, null);
                }
                // sub-mode: buy quantity picker
                if (panelMode == 1) {
                    // Buy picker, drawn over the grid while panelMode is 1. The shown amount is
                    // quantity + 1, the arrows on both sides drift outward by 1 to 3 px as ticks
                    // advance, and a two-digit amount starts 2 px further left.
                    gfx.drawPanelFrame(g,
                        TextUtil.width / 2 - 56 - 5,
                        TextUtil.height / 2 - 60,
                        122, 120, 16771517, 16, 16, 1, 5, 0, false);
                    int panelLeft = TextUtil.width / 2 - 56 + 25;
                    int panelTop  = TextUtil.height / 2 - 60 + 28;
                    gfx.drawSprite(g, gfx.pointerSprite,
                        panelLeft, panelTop, 4, 4, null);
                    // item sprite
                    gfx.drawSprite(g, gfx.iconSprite,
                        panelLeft - 7, panelTop - 7, 9, items[cursor][10], null);
                    gfx.drawSprite(g, gfx.iconSprite,
                        panelLeft + 15, panelTop - 5, 6, 13, null);
                    int bounce = context.ticks[0] / 2 % 3 + 1;
                    gfx.drawSprite(g, gfx.pointerSprite,
                        panelLeft + 41 - bounce, panelTop, 4, 0, null);
                    gfx.drawSprite(g, gfx.pointerSprite,
                        panelLeft + 41 + 10 + bounce, panelTop, 4, 1, null);
                    if (quantity + 1 > 9) {
                        context.screen.drawText(g, panelLeft + 42, panelTop - 3,
                            "" + (quantity + 1), false, null, 14, 5);
                    } else {
                        context.screen.drawText(g, panelLeft + 44, panelTop - 3,
                            "" + (quantity + 1), false, null, 14, 5);
                    }
                    gfx.drawSprite(g, gfx.iconSprite,
                        panelLeft + 5, panelTop + 16, 22, 13, null);
                    // The total uses the same discounted unit price that the confirm branch
                    // charges, times quantity + 1, so a unit price of 40 with quantity 2 shows
                    // 120.
                    int unitPrice = getPrice(items[cursor], 0)
                                  / (1 + gfx.purchaseFlags[0]);
                    context.screen.drawText(g,
                        panelLeft + TextUtil.font.stringWidth("Giá:") - 7,
                        panelTop + 20,
                        "" + unitPrice * (quantity + 1),
                        false, null, 14, 6);
                    gfx.drawSprite(g, gfx.iconSprite,
                        panelLeft + 5, panelTop + 41, 22, 14, null);
                    context.screen.drawText(g,
                        panelLeft + TextUtil.font.stringWidth("Tiền Vàng:") - 7,
                        panelTop + 45,
                        BattleScreen2.coins + "", false, null, 14, 6);
                    drawButton(g,
                        TextUtil.width / 2 - 56,
                        TextUtil.height / 2 + 60, 3);
                }
                // sub-mode: sell quantity picker
                if (panelMode == 2) {
                    // Sell picker for panelMode 2. It draws the same frame and controls as the buy
                    // picker and differs only in the price line.
                    gfx.drawPanelFrame(g,
                        TextUtil.width / 2 - 56 - 5,
                        TextUtil.height / 2 - 60,
                        122, 120, 16771517, 16, 16, 1, 5, 0, false);
                    int panelLeft = TextUtil.width / 2 - 56 + 25;
                    int panelTop  = TextUtil.height / 2 - 60 + 28;
                    gfx.drawSprite(g, gfx.pointerSprite,
                        panelLeft, panelTop, 4, 4, null);
                    gfx.drawSprite(g, gfx.iconSprite,
                        panelLeft - 7, panelTop - 7, 9, items[cursor][10], null);
                    gfx.drawSprite(g, gfx.iconSprite,
                        panelLeft + 15, panelTop - 5, 6, 13, null);
                    int bounce = context.ticks[0] / 2 % 3 + 1;
                    gfx.drawSprite(g, gfx.pointerSprite,
                        panelLeft + 41 - bounce, panelTop, 4, 0, null);
                    gfx.drawSprite(g, gfx.pointerSprite,
                        panelLeft + 41 + 10 + bounce, panelTop, 4, 1, null);
                    if (quantity + 1 > 9) {
                        context.screen.drawText(g, panelLeft + 42, panelTop - 3,
                            "" + (quantity + 1), false, null, 14, 5);
                    } else {
                        context.screen.drawText(g, panelLeft + 44, panelTop - 3,
                            "" + (quantity + 1), false, null, 14, 5);
                    }
                    gfx.drawSprite(g, gfx.iconSprite,
                        panelLeft + 5, panelTop + 16, 22, 13, null);
                    // Divides by 10 before multiplying, just as the sale does: a price of 95 pays
                    // 9 per unit, so quantity 2 shows 27.
                    int sellPrice = getPrice(items[cursor], 0);
                    context.screen.drawText(g,
                        panelLeft + TextUtil.font.stringWidth("Giá:") - 7,
                        panelTop + 20,
                        "" + sellPrice / 10 * (quantity + 1),
                        false, null, 14, 6);
                    gfx.drawSprite(g, gfx.iconSprite,
                        panelLeft + 5, panelTop + 41, 22, 14, null);
                    context.screen.drawText(g,
                        panelLeft + TextUtil.font.stringWidth("Tiền Vàng:") - 7,
                        panelTop + 45,
                        BattleScreen2.coins + "", false, null, 14, 6);
                    drawButton(g,
                        TextUtil.width / 2 - 56,
                        TextUtil.height / 2 + 60, 3);
                }
                break;
            }
            // ── boss select list ──────────────────────────
            case 5: {
                // Lists six enemies at a time, 25 px apart, each with its price. Every row index
                // up to scrollFirst + 5 is read, so the table needs at least six lines.
                drawMenu(g, BaseScreen.focus, 1);
                short[] bounds = gfx.layoutPoint(null, gfx.layout,
                    TextUtil.width / 2, TextUtil.height / 2,
                    BaseScreen.focus, 2);
                short boxLeft = bounds[0];
                short boxTop  = bounds[1];
                bounds = gfx.layoutPoint(null, gfx.layout,
                    TextUtil.width / 2, TextUtil.height / 2,
                    BaseScreen.focus, 5);
                short boxBottom = bounds[1];
                // scrollFirst keeps the cursor on the sixth row once the cursor passes it. Cursor
                // 8 gives rows 3 to 8, and the arrow and highlight box below use row 5 for any
                // cursor from 6 on.
                int scrollFirst = cursor >= 6 ? cursor - 6 + 1 : 0;
                
                // header
                TextUtil.drawString(" Tiền Vàng ", boxLeft + 105, boxTop + 2,
                    g, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
                
                // enemy rows
                for (int i = 0; i < 6; i++) {
                    TextUtil.drawString(enemyNames[i + scrollFirst], boxLeft + 30,
                        boxTop + 22 + i * 25,
                        g, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
                    context.screen.drawText(g, boxLeft + 105, boxTop + 27 + i * 25,
                        enemyPrices[i + scrollFirst] + "", false, null, 14, 6);
                }
                // gold footer
                gfx.drawSprite(g, gfx.iconSprite,
                    boxLeft + 98, boxTop + 21 + 150,
                    21, 0, null);
                context.screen.drawText(g, boxLeft + 115, boxTop + 26 + 150, BattleScreen2.coins + 
                    "", false, null, 14, 6);
                // cursor arrow
                gfx.drawSprite(g, gfx.pointerSprite,
                    boxLeft + 10, boxTop + 6 + 25
                    * (cursor >= 6 ? 5 : cursor) + 25,
                    4, 1, null);
                // highlight box
                g.setColor(0xffff00);
                // The yellow rounded box frames the cursor's row, 25 px per row from boxTop + 21,
                // in line with the names drawn above.
                g.drawRoundRect(boxLeft + 25, boxTop + 21
                    + 25 * (cursor >= 6 ? 5 : cursor),
                    125, gfx.lineHeight, 10, 10);
                // scroll arrows
                if (cursor >= 6) {
                    gfx.drawSprite(g, gfx.pointerSprite,
                        (TextUtil.width >> 1) - 4, boxTop + 8, 4, 2, null);
                }
                // The down arrow hides only on the last entry, even when that row is already
                // visible without scrolling.
                if (cursor != enemyLines.length - 1) {
                    gfx.drawSprite(g, gfx.pointerSprite,
                        (TextUtil.width >> 1) - 4, boxBottom + 4 - 22, 4, 3, null);
                }
                break;
            }
            // ── boss fight screen ─────────────────────────
            case 6: {
                // Replays context.fightLog. Entries come in pairs: element 2i is the text of entry
                // i, and element 2i + 1 is an int[] whose [0] is a progress value, [1] the pet HP
                // and [2] the monster HP at that step. The progress in the first pair drives the
                // view, at one entry per 10 units.
                drawMenu(g, BaseScreen.focus, 1);
                short[] bounds = gfx.layoutPoint(null, gfx.layout,
                    TextUtil.width / 2, TextUtil.height / 2,
                    BaseScreen.focus, 2);
                short boxLeft = bounds[0];
                short boxTop  = bounds[1];
                bounds = gfx.layoutPoint(null, gfx.layout,
                    TextUtil.width / 2, TextUtil.height / 2,
                    BaseScreen.focus, 5);
                short boxBottom = bounds[1];
                // scroll list
                int listFirst = ((int[]) context.fightLog.elementAt(1))[0] >= 50
                    ? ((int[]) context.fightLog.elementAt(1))[0] / 10 - 5
                      + 1
                    : 0;
                // Once progress reaches 50, the five-line window scrolls: listFirst is progress /
                // 10 - 4, so progress 73 shows entries 3 to 7. When the window reaches the end of
                // the log it is pinned to the last five entries, and pendingDefeat marks the
                // replay finished.
                if (listFirst >= context.fightLog.size() / 2 - 5
                    && context.fightLog.size() / 2 - 5 >= 0) {
                    listFirst = context.fightLog.size() / 2 - 5;
                    pendingDefeat = true;
                }
                // Logs shorter than five entries never scroll. They finish once progress / 10 + 1
                // reaches the entry count, for example 4 entries at progress 30.
                if (context.fightLog.size() / 2 - 5 < 0
                    && ((int[]) context.fightLog.elementAt(1))[0] / 10 + 1
                       >= context.fightLog.size() / 2) {
                    listFirst = 0;
                    pendingDefeat = true;
                }
                // Draws up to five rows and stops at the entry count when the log is shorter. An
                // entry appears only when its own progress [0] has reached its index times 10, so
                // the lines show up one at a time.
                for (int i = 0;
                    i < 5 && (5 <= context.fightLog.size() / 2
                              || i != context.fightLog.size() / 2);
                    i++) {
                    if (((int[]) context.fightLog.elementAt(((i + listFirst) << 1) + 1))[0]
                        >= (i + listFirst) * 10) {
                        TextUtil.drawString(
                            context.fightLog.elementAt((i + listFirst) << 1)
                            .toString(),
                            TextUtil.width / 2
                            - (bounds[0] - boxLeft) / 2 + 6,
                            boxTop + 40 + i * 25,
                            g, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // The HP bars use the entry the progress points at, clamped to the last entry, so
                // they follow the replay rather than the final result.
                int shownEntry = ((int[]) context.fightLog.elementAt(1)) [0] / 10;
                if (shownEntry >= context.fightLog.size() / 2 - 1) {
                    shownEntry = context.fightLog.size() / 2 - 1;
                }
                int shownPlayerHp = ((int[]) context.fightLog.elementAt(
                    (shownEntry << 1) + 1)) [1];
                int shownMonsterHp = ((int[]) context.fightLog.elementAt(
                    (shownEntry << 1) + 1)) [2];
                // enemy name + HP bar
                TextUtil.drawString(enemyNames[cursor],
                    boxLeft + 95, boxTop + 10, g, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
                gfx.drawSprite(g, gfx.iconSprite,
                    boxLeft + 15, boxTop + 15, 16, 2, null);
                // The bars are 55 px at full HP, scaled by the logged HP over the maximum: 300 of
                // 1000 monster HP fills 16 px.
                int barWidth = (shownMonsterHp * 55) / monsterMaxHp;
                g.setColor(0);
                g.drawRect(boxLeft + 27, boxTop + 17, 56, 4);
                g.setColor(0xff0000);
                g.fillRect(boxLeft + 28, boxTop + 18, barWidth, 3);
                // player name + HP bar
                TextUtil.drawString("Ames",
                    boxLeft + 10, boxBottom - 30,
                    g, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
                gfx.drawSprite(g, gfx.iconSprite,
                    boxLeft + 70, boxBottom - 25, 16, 2, null);
                // The pet bar uses the same 55 px scale against playerMaxHp, which is the pet HP
                // at fight start.
                int playerBar = (shownPlayerHp * 55) / playerMaxHp;
                g.setColor(0);
                g.drawRect(boxLeft + 82, boxBottom - 23, 56, 4);
                g.setColor(0xff0000);
                g.fillRect(boxLeft + 83, boxBottom - 22, playerBar, 3);
                break;
            }
        }
        // cursor arrow animation
        if (hoverX != -1 && hoverY != -1 && BaseScreen.mode < 2) {
            // The bouncing arrow marks the hovered option only in the two menus; the grid modes
            // use the animated cell marker instead. bounce cycles through 1, 2 and 3, advancing
            // every two ticks.
            int bounce = context.ticks[0] / 2 % 3
                       + 1;
            gfx.drawSprite(g, gfx.iconSprite,
                hoverX + bounce, hoverY + bounce, 5, 2, null);
        }
        // ── footer buttons (shop/boss modes) ─────────────────────────────────
        if (mode >= 2) {
            // Footer button for modes 2 to 6, placed by mirroring layout point 1 horizontally;
            // mode 6 uses button style 2 and the other modes use style 3.
            short[] bounds = gfx.layoutPoint(null, gfx.layout,
                TextUtil.width / 2, TextUtil.height / 2,
                BaseScreen.focus, 1);
            if (mode == 6) {
                drawButton(g, TextUtil.width  - bounds[0],
                    bounds[1], 2);
            } else {
                drawButton(g, TextUtil.width  - bounds[0],
                    bounds[1], 3);
            }
        }
        // clear dirty flags after drawing
        context.dirtyFlags = 0;
    }

    /**
     * Handles one key code or one touch. A touch is first translated into a key code, so the key
     * switch below serves both. Branches that stay on this screen end by setting focus to 8 and
     * bit 0 of context.dirtyFlags, while branches that close the screen or step back a level
     * return early.
     */
    final void handleInput(int keyCode, int touch) {
        gfx.begin();
        int key = keyCode;
        if (touch != 0) {
            // convert touch event to pixel coords
            int px = touch >> 16;
            // touch packs x in its high 16 bits and y in its low 16 bits: 0x006400C8 gives px 100
            // and py 200.
            int py = touch & 0xffff;
            // The two soft keys sit at the bottom corners and map to -6 and -7. A result of 0 is
            // treated below as no soft-key hit, which lets the mode's own buttons be tried next.
            gfx.clearButtons();
            gfx.addButton(0, 33, 250, 20, 20, -6, false);
            gfx.addButton(1, 187, 250, 20, 20, -7, false);
            key = gfx.hitButton(px, py);
            if (mode >= 2 && mode <= 4) {
                if (panelMode == 0) {
                    if (key == 0) {
                        // In the grid, the up and down arrows act as keys 2 and 8, and a third
                        // button acts as key 0; all three are tested before the cells.
                        gfx.addButton(0, 192, 80, 10, 11, Canvas.KEY_NUM2, false);
                        gfx.addButton(1, 192, 102, 10, 11, Canvas.KEY_NUM8, false);
                        gfx.addButton(2, 153, 125, 50, 18, Canvas.KEY_NUM0, false);
                        key = gfx.hitButton(px, py);
                        short[] bounds = gfx.layoutPoint(null, gfx.layout,
                            TextUtil.width / 2, TextUtil.height / 2,
                            BaseScreen.focus, 2);
                        short boxLeft = bounds[0];
                        short boxTop  = bounds[1];
                        bounds = gfx.layoutPoint(null, gfx.layout,
                            TextUtil.width / 2, TextUtil.height / 2,
                            BaseScreen.focus, 3);
                        short boxBottom = bounds[1];
                        int columns = gridDims[0];
                        // The hit grid starts at the box corner plus half the space left over
                        // after whole cells, modX across and modY down. gridHit reports the tapped
                        // cell on the current page, or -1.
                        int modX = (TextUtil.width - boxLeft * 2 - 12 - 16)
                                   % gridDims[2] / 2;
                        int modY = (boxBottom - boxTop - 8) % gridDims[2] / 2;
                        int totalRows = totalItems / columns
                                      + ((totalItems % columns + (columns - 1))
                                         / columns);
                        int totalRows2 = totalRows;
                        int visibleRows = totalRows;
                        if (totalRows > gridDims[1]) visibleRows = gridDims[1];
                        // pageStart is computed the same way as in paint, so a tap maps to the
                        // item that the tapped cell shows.
                        int pageStart = cursor / (visibleRows * columns)
                                     * (visibleRows * columns);
                        
                        int idx = TextUtil.gridHit(px, py, visibleRows, columns, boxLeft + 6 + modX,
                                                        boxTop + 4 + modY, gridDims[2], gridDims[2], 0, 0);
                        // A tap on a cell that holds an item selects it. Tapping the already
                        // selected cell becomes a confirm (KEY_NUM5), while moving to another cell
                        // restarts the description scroll.
                        if (idx != -1 && idx + pageStart < totalItems) {
                            if (idx + pageStart == cursor) {
                                key = Canvas.KEY_NUM5;
                            } else {
                                scrollOffset = 0;
                            }
                            cursor = (short) (idx + pageStart);
                        }
                    }
                } else if (panelMode == 1 || panelMode == 2) {
                    // With a picker open, touches map to keys 4 and 6 for changing the quantity,
                    // -5 for confirm and -7 for back.
                    gfx.addButton(0, 112, 120, 16, 12, Canvas.KEY_NUM4, false);
                    gfx.addButton(1, 142, 120, 16, 12, Canvas.KEY_NUM6, false);
                    gfx.addButton(2, 65, 201, 17, 14, -5, false);
                    gfx.addButton(3, 157, 201, 17, 14, -7, false);
                    key = gfx.hitButton(px, py);
                }
            } else if (mode < 2) {
                // Menu touches recompute the panel geometry that paint uses. They test the two 26
                // by 16 px boxes at the panel bottom (the left one confirms, the right one backs
                // out), then the option column, 56 px wide with 27 px rows.
                int optCount = 3;
                if (mode == 1) optCount = 2;
                short panelX = (short) ((TextUtil.width  - 106) / 2);
                short panelY = (short) ((TextUtil.height - optCount * 27 - 12) / 2);
                key = gfx.hitButton(px, py);
                if (key == 0) {
                    int[] btn = new int[4];
                    btn[0] = panelX + 5;
                    btn[1] = TextUtil.height - panelY;
                    btn[2] = btn[0] + 26;
                    btn[3] = btn[1] + 16;
                    if (TextUtil.inRect(btn, px, py)) key = Canvas.KEY_NUM5;
                    btn[0] = TextUtil.width - panelX - 5 - 26;
                    btn[1] = TextUtil.height - panelY;
                    btn[2] = btn[0] + 26;
                    btn[3] = btn[1] + 16;
                    if (TextUtil.inRect(btn, px, py)) key = -7;
                }
                int idx = TextUtil.gridHit(px, py, optCount, 1,
                    TextUtil.width / 2 - 28, panelY + 8, 56, 27, 0, 0);
                // Tapping the highlighted option confirms it; tapping any other option only moves
                // the cursor.
                if (idx != -1) {
                    if (idx == cursor) key = Canvas.KEY_NUM5;
                    cursor = (short) idx;
                }
            }
            // A finished replay is settled here only by a touch. Once paint has set pendingDefeat,
            // a loss shows the failure dialog, a win calls grantRewards, and the screen returns to
            // the enemy list. The key switch below still runs on whatever the touch mapped to.
            if (mode == 6 && pendingDefeat) {
                pendingDefeat = false;
                if (getBattleResult() == 1) {
                    DialogHelper.forContext(context)
                        .show("Khiêu chiến Thất Bại,hãy tiếp tục cố gắng", null, 2);
                } else {
                    grantRewards();
                }
                mode = 5;
            }
        }
        switch (key) {
            // ── confirm / select ──────────────────────────────────────────────
            case Canvas.KEY_NUM5:
            case -6:
            case -5:
                // Confirm has no branch for mode 4 or mode 6; there it only clears key and button
                // state.
                switch (BaseScreen.mode) {
                    case 0:
                        switch (cursor) {
                            case 0:
                                // Menu 0 option 0 opens the buy grid and option 1 the sell grid.
                                // In each case totalItems is set right after openPage:
                                // items.length for buying, countItems(0) for selling.
                                BaseScreen.mode = 2;
                                cursor = 0;
                                openPage(1, 0);
                                totalItems = (short) items.length;
                                break;
                            case 1:
                                BaseScreen.mode = 3;
                                cursor = 0;
                                openPage(2, 10);
                                totalItems = countItems(0);
                                break;
                            case 2:
                                close();
                                return;
                        }
                        break;
                    case 1:
                         switch (cursor) {
                            case 0:
                                // Menu 1 option 0 opens the mode 4 grid, sized by items.length
                                // like the buy grid, and option 1 closes the screen.
                                BaseScreen.mode = 4;
                                cursor = 0;
                                openPage(3, 0);
                                totalItems = (short) items.length;
                                break;
                            case 1:
                                close();
                                return;
                        }
                        break;
                    case 2:
                        if (panelMode == 0) {
                            // The charged price matches the grid display: base price over 1 +
                            // purchaseFlags[0]. For single entries the coins are deducted only
                            // after tryBuy succeeds, and achievements 3 and 4 are granted with
                            // each purchase.
                            int buyPrice = getPrice(items[cursor], 0)
                                         / (1 + gfx.purchaseFlags[0]);
                            if (items[cursor][3] < 9) {
                                if (BattleScreen2.coins >= buyPrice) {
                                    if (tryBuy (items[cursor], 1)) {
                                        BattleScreen2.coins -= buyPrice;
                                        context.spentGold += buyPrice;
                                        context.grantAchievement(3, true);
                                        context.grantAchievement(4, true);
                                        DialogHelper.forContext(context)
                                            .show("Mua thành công" +
                                                getItemName(cursor, 0), null, 2);                                                
                                    }
                                } else {
                                    DialogHelper.forContext(context)
                                        .show(context.texts[85], null, 2);
                                }
                            } else {
                                // For stackable entries ([3] >= 9), the picker's upper bound is 99
                                // minus ownedCount. A bound of 0 refuses the purchase without opening
                                // the picker.
                                maxQuantity = (byte) (99
                                    - ownedCount(items[cursor][0],
                                        items[cursor][1]));
                                if (maxQuantity == 0) {
                                    DialogHelper.forContext(context)
                                        .show(context.texts[40] + ","
                                            + "Không thể mua", null, 2);
                                } else {
                                    panelMode = 1;
                                }
                            }
                        } else if (panelMode == 1) {
                            int buyPrice = getPrice(items[cursor], 0)
                                         / (1 + gfx.purchaseFlags[0]);
                            // The picker charges the unit price times quantity + 1 and checks
                            // coins first. On success it closes and quantity resets. If tryBuy
                            // returns false the picker stays open with its amount, and when coins
                            // fall short it closes after the message.
                            if (BattleScreen2.coins >= buyPrice * (quantity + 1)) {
                                if (tryBuy(items[cursor], quantity + 1)) {
                                    BattleScreen2.coins -= buyPrice * (quantity + 1);
                                    context.spentGold += buyPrice
                                                       * (quantity + 1);
                                    context.grantAchievement(3, true);
                                    context.grantAchievement(4, true);
                                    DialogHelper.forContext(context)
                                        .show("Mua thành công" +
                                            getItemName(cursor, 0), null, 2);             
                                    panelMode = 0;
                                    quantity = 0;
                                }
                            } else {
                                DialogHelper.forContext(context)
                                    .show(context.texts[85], null, 2);
                                panelMode  = 0;
                                quantity = 0;
                            }
                        }
                        break;
                    case 3:
                        if (panelMode == 0) {
                            // Selling a single entry pays a tenth of its price, with coins capped
                            // at 99999999. It removes one unit through updateInventory, passing
                            // every attribute field of the row, then reopens the sell page and
                            // restarts the description scroll.
                            if (items != null && cursor < items.length) {
                                if (items[cursor][3] < 9) {
                                    int sellPrice = getPrice(items[cursor], 0);
                                    BattleScreen2.coins += sellPrice / 10;
                                    if (BattleScreen2.coins > 99999999) {
                                        BattleScreen2.coins = 99999999;
                                    }
                                    context.grantAchievement(6, true);
                                    context.grantAchievement(7, true);
                                    context.grantAchievement(8, true);
                                    updateInventory(items[cursor][0],
                                        items[cursor][3],
                                        -1,
                                        items[cursor][1],
                                        items[cursor][4],
                                        items[cursor][5],
                                        items[cursor][6],
                                        items[cursor][7],
                                        items[cursor][8],
                                        items[cursor][9]);
                                    DialogHelper.forContext(context)
                                        .show(context.texts[86]
                                            + sellPrice / 10, null, 2);
                                    openPage(2, 10);
                                    scrollOffset = 0;
                                    scrollTimer  = 0;
                                } else {
                                    // For selling stacks, the picker's upper bound is the ownedCount
                                    // value itself.
                                    maxQuantity = ownedCount(items[cursor][0],
                                        items[cursor][1]);
                                    panelMode = 2;
                                }
                            }
                        } else if (panelMode == 2) {
                            // A stack sale pays quantity + 1 units at price / 10 each, so price 95
                            // with quantity 4 pays 45. It then runs the same inventory update with
                            // -(quantity + 1), refreshes the page and resets the picker.
                            int sellPrice = getPrice(items[cursor], 0);
                            BattleScreen2.coins += sellPrice / 10
                                        * (quantity + 1);
                            if (BattleScreen2.coins > 99999999) {
                                BattleScreen2.coins = 99999999;
                            }
                            context.grantAchievement(6, true);
                            context.grantAchievement(7, true);
                            context.grantAchievement(8, true);
                            updateInventory(items[cursor][0],
                                items[cursor][3],
                                -(quantity + 1),
                                items[cursor][1],
                                items[cursor][4],
                                items[cursor][5],
                                items[cursor][6],
                                items[cursor][7],
                                items[cursor][8],
                                items[cursor][9]);
                            DialogHelper.forContext(context)
                                        .show(context.texts[86]
                                            + sellPrice / 10
                                            * (quantity + 1), null, 2);
                            openPage(2, 10);
                            scrollOffset = 0;
                            scrollTimer  = 0;
                            panelMode  = 0;
                            quantity = 0;
                        }
                        break;
                    case 5:
                    {
                        // Entering a challenge costs the listed price and grants achievements 3
                        // and 4, as a purchase does. Fields 2 to 8 of the enemy line become HP,
                        // attack, defense, speed, dodge, crit and spell bits, in that order.
                        short enemyPrice = enemyPrices[cursor];
                        if (BattleScreen2.coins >= enemyPrice) {
                            BattleScreen2.coins -= enemyPrice;
                            context.spentGold += enemyPrice;
                            context.grantAchievement(3, true);
                            context.grantAchievement(4, true);
                            int[] enemyStats = new int[7];
                            for (int i = 0; i < 7; i++) {
                                enemyStats[i] = Integer.parseInt(
                                    TextUtil.split(enemyLines[cursor], '|')[i + 2]);
                            }
                            monsterHp = enemyStats[0];
                            monsterMaxHp = enemyStats[0];
                            monsterAttack     = enemyStats[1];
                            // monsterDefense holds enemy field 4 and is
                            // subtracted from the pet's attack. playerDefense is built from pet
                            // stats and is subtracted from the monster's attack.
                            monsterDefense = enemyStats[2];
                            monsterSpeed      = enemyStats[3];
                            monsterDodge      = enemyStats[4];
                            critChance        = enemyStats[5];
                            skillFlags        = enemyStats[6];
                            // Both boost markers are cleared, so the monster's one-time spells are
                            // available again in each new fight.
                            hasSpeedBoost = false;
                            hasDodgeBoost = false;
                            // calculate player combat stats
                            playerHp = context.pet.hpValues[1];
                            playerMaxHp = context.pet.hpValues[1];
                            // Pet attack is stats[10] plus twice stats[7], and stats[8] feeds
                            // defense, speed, dodge and crit at once. With stats[8] = 56, dodge
                            // gains 56 / 28 = 2 and crit gains 2 + 4 = 6, on top of statusTimers
                            // and rank.
                            playerAttack = context.pet.stats[10]
                                          + (context.pet.stats[7] << 1);
                            playerDefense    = context.pet.stats[12]
                                          + context.pet.stats[8]
                                          + context.pet.stats[9];
                            playerSpeed = context.pet.stats[8];
                            playerDodge = context.pet.statusTimers[1]
                                          + context.pet.stats[8] / 28;
                            playerCritChance  = context.pet.rank
                                          + context.pet.stats[8] / 28
                                          + context.pet.stats[8] / 14
                                          + context.pet.statusTimers[0];
                            playerSpellFlags = 0;
                            // Bit i of playerSpellFlags is set when skillData[10 + i][1] > 0, so bits 0
                            // to 3 select pet spells 1 to 4.
                            for (int i = 0; i < 4; i++) {
                                if (context.player.skillData[i + 10][1] > 0) {
                                    switch (i) {
                                        case 0: playerSpellFlags++;     break;
                                        case 1:      playerSpellFlags += 2;   break;
                                        case 2: playerSpellFlags += 4;  break;
                                        case 3: playerSpellFlags += 8;  break;
                                    }
                                }
                            }
                            // fightLog is cleared and then filled by logEvent while runCombatRound
                            // plays the fight out synchronously. The mode 6 paint then replays
                            // these entries step by step, so this order matters: clear, set mode
                            // 6, run the fight, then add the two closing log lines.
                            context.fightLog.removeAllElements();//initialize
                            // pendingDefeat is cleared before the new replay, so the finished
                            // state of a previous fight does not carry over.
                            pendingDefeat = false;
                            mode  = 6;
                            runCombatRound();
                            // The two closing lines are logged after the fight with the final HP
                            // values, so the replay ends on the outcome.
                            if (getBattleResult() == 1) {
                                logEvent("Sủng Vật Tử Vong",
                                    playerHp, monsterHp);
                                logEvent("Sủng Vật khiêu chiến Thất Bại",
                                    playerHp, monsterHp);
                            } else {
                                logEvent("Quái Vật Tử Vong",
                                    playerHp, monsterHp);
                                logEvent("Sủng Vật khiêu chiến Thành Công .",
                                    playerHp, monsterHp);
                            }
                        } else {
                            DialogHelper.forContext(context)
                                .show(context.texts[85], null, 2);
                        }
                        break;
                    }
                }
                gfx.clearKeyState();
                gfx.clearButtons();
                break;
            // ── navigate up/down/left/right ──────────────────────────────────
            case -1:  case -2: case -3: case -4:
            // Arrow keys -1 to -4 and keys 2, 4, 6 and 8 all move. The menus and the enemy list
            // cycle through their option counts, the grid moves through moveCursorGrid over
            // totalRows by 6 columns, and an open picker cycles quantity instead of the cursor.
            case Canvas.KEY_NUM4:  case Canvas.KEY_NUM6:  case Canvas.KEY_NUM8:  case Canvas.KEY_NUM2:
                switch (BaseScreen.mode) {
                    case 0:
                        cursor = (byte) TextUtil.cycleIndex(
                            cursor, 3, key, 2);
                        break;
                    case 1:
                        cursor = (byte) TextUtil.cycleIndex(
                            cursor, 2, key, 2);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if (panelMode == 0) {
                            // Moving in the grid restarts the description scroll, and the last
                            // valid index passed on is totalItems - 1.
                            scrollOffset = 0;
                            scrollTimer  = 0;
                            int totalRows = totalItems / gridDims[0]
                                          + ((totalItems % gridDims[0]
                                              + (gridDims[0] - 1)) / gridDims[0]);
                            cursor = (short) moveCursorGrid(cursor,
                                totalRows, gridDims[0], totalItems - 1, key);
                        } else if (panelMode == 1) {
                            // In both pickers, quantity is zero-based and ranges within
                            // maxQuantity, so the amount shown and charged is quantity + 1.
                            quantity = (byte) TextUtil.cycleIndex(
                                quantity, maxQuantity, key, 5);
                        } else if (panelMode == 2) {
                            quantity = (byte) TextUtil.cycleIndex(
                                quantity, maxQuantity, key, 5);
                        }
                        break;
                    case 5:
                        cursor = (byte) TextUtil.cycleIndex(
                            cursor, enemyLines.length, key, 2);
                        break;
                }
                gfx.clearKeyState();
                gfx.clearButtons();
                break;
            // ── back / cancel ─────────────────────────────────────────────────
            case -7: 
                // Back first closes an open picker, discarding its quantity, and stays in the
                // grid. Otherwise it leaves the current level: the menus and the enemy list close
                // the screen, the buy and sell grids return to menu 0, and the mode 4 grid returns
                // to menu 1.
                if (panelMode == 1) {
                    panelMode  = 0;
                    quantity = 0;
                } else if (panelMode == 2) {
                    panelMode  = 0;
                    quantity = 0;
                } else {
                    switch (BaseScreen.mode) {
                        case 0: case 1: case 5: 
                            close();   return;
                        case 2:
                            scrollOffset = (short) 0;
                            scrollTimer  = (short) 0;
                            BaseScreen.mode   = 0;
                            cursor        = (byte)  0;
                            // Leaving a grid sets focus to -1 and marks the screen dirty, then
                            // returns, so the focus = 8 at the end of the method does not apply.
                            BaseScreen.focus  = -1;
                            context.dirtyFlags |= 1;
                            gfx.clearKeyState();
                            gfx.clearButtons();
                            return;
                        case 3:
                            scrollOffset = (short) 0;
                            scrollTimer  = (short) 0;
                            BaseScreen.mode   = 0;
                            cursor        = (byte)  0;
                            BaseScreen.focus  = -1;
                            context.dirtyFlags |= 1;
                            gfx.clearKeyState();
                            gfx.clearButtons();
                            return;
                        case 4:
                            scrollOffset = (short) 0;
                            scrollTimer  = (short) 0;
                            BaseScreen.mode   = 1;
                            cursor        = (byte)  0;
                            BaseScreen.focus  = -1;
                            context.dirtyFlags |= 1;
                            gfx.clearKeyState();
                            gfx.clearButtons();
                            return;
                        case 6:
                            // Back during a replay jumps to its end. Adding 100000 to every
                            // entry's progress makes every line and the final HP visible, and the
                            // outcome is then settled as it is on a touch.
                            for (int i = 0; i < context.fightLog.size() / 2; i++) {
                                int[] entry = (int[]) context.fightLog
                                    .elementAt((i << 1) + 1);
                                    entry[0] += 100000;
                            }
                            if (getBattleResult() == 1) {
                                DialogHelper.forContext(context)
                                    .show("Khiêu chiến Thất Bại,hãy tiếp tục cố gắng", null, 2);
                            } else {
                                grantRewards();
                            }
                            mode = 5;
                            gfx.clearKeyState();
                            gfx.clearButtons();
                            return;
                    }
                }
                gfx.clearKeyState();
                break;
            // Key 0 only clears key and button state, then reaches the shared focus and dirty-flag
            // update below.
            case Canvas.KEY_NUM0: 
                gfx.clearKeyState();
                gfx.clearButtons();
                break;
        }
        // Each handled key that did not return sets focus to 8 and requests a redraw through bit 0
        // of dirtyFlags, which paint clears after drawing.
        BaseScreen.focus = 8;
        context.dirtyFlags |= 1;
    }

    // ── helpers ───────────────────────────────────────────────────────────────
    private byte ownedCount(int itemType, int category) {
        // Callers use the result as the quantity-picker bound: 99 minus it when buying a stack,
        // the count itself when selling one.
        byte result = 0;
        // Category 3 always yields 0. Otherwise the result is column 2 of player.stockTable at row
        // itemType, or 0 when there is no such row.
        if (category != 3) {
            for (int i = 0; i < context.player.stockTable.length; i++) {
                if (i == itemType) {
                    result = (byte) context.player.stockTable[i][2];
                }
            }
        }
        return result;
    }

    /**
     * Returns the display name of items[idx], the first '/' segment of its table row, in grid
     * modes 2 to 4. Outside those modes, or past the end of items, it returns the empty string.
     */
    private String getItemName(int idx, int category) {
        String[] result = {""};
        if ((BaseScreen.mode == 2 || BaseScreen.mode == 3 || BaseScreen.mode == 4) && items != null
            && idx < items.length) {
            if (items[idx] [1] == 2) {
                TextUtil.readField(gfx.petNames,
                    items[idx][0]
                    - context.player.slotBase, 0, 0, result, false);
                result[0] = TextUtil.split(result[0], '/')[0];
            } else if (items[idx] [1] == 1) {
                TextUtil.readField(gfx.itemTable, items[idx][0], 0, 0, result, false);
                result[0] = TextUtil.split(result[0], '/')[0];
            } else if (items[idx] [1] == 0) {
                TextUtil.readField(gfx.weaponNames, items[idx][0], 0, 0, result, false);
                result[0] = TextUtil.split(result[0], '/')[0];
                // Weapons with a positive field 9 get a prefix, and an enhancement level in field
                // 8 is prepended after that, so level 3 puts "+3" in front of the prefix and the
                // base name.
                if (items[idx][9] > 0) {
                    result[0] = "Tuyệt Vời" + result[0];
                }
                if (items[idx][8] > 0) {
                    result[0] = "+" + items[idx][8] + result[0];
                }
            }
        }
        return result[0];
    }

    /**
     * Resolves the whole fight at once, before anything is drawn. playerSpeed is the pet's speed
     * (context.pet.stats[8]) and is compared with monsterSpeed. The slower side acts second, and a side
     * more than twice as fast as the other acts twice. For example, pet 30 against monster 70
     * gives monster, monster, pet every round, while equal speeds give the pet the first hit. The
     * result is checked after every single hit, so no attack is made once either HP reaches 0. Pet
     * hits can deal 0, but landed monster hits deal at least 20, so the loop ends only as long as
     * monster attacks can land.
     */
    private void runCombatRound() {
        // The loop reads both speeds again on each pass, so a monster speed boost mid-fight
        // changes the order from the next round on. Result 0 means both sides are still up.
        while (true) {
            if (getBattleResult() != 0) break;
            if (playerSpeed < monsterSpeed) {
                monsterAttack();
                if (getBattleResult() > 0) break;
                if (monsterSpeed > playerSpeed << 1) {
                    monsterAttack();
                    if (getBattleResult() > 0) break;
                }
                petAttack();
                if (getBattleResult() > 0) break;
                // continue skips the pet-first branch below, which runs when the pet's speed is at
                // least the monster's.
                continue;
            }
            petAttack();
            if (getBattleResult() > 0) break;
            if (playerSpeed > monsterSpeed << 1) {
                petAttack();
                if (getBattleResult() > 0) break;
            }
            monsterAttack();
            if (getBattleResult() > 0) break;
        }
    }

    private void petAttack() {
        // Each set spell bit gets its own roll of context.random(100) below 20, in bit order, and
        // the first success picks that spell. If random(100) is uniform over 0 to 99, four spells
        // give chances of 20%, 16%, 12.8% and 10.24%, leaving 40.96% for the basic attack.
        int spell = 0;
        for (byte b = 0; b < 6; b++) {
            if ((playerSpellFlags >> b & 1) == 1 && context.random(100) < 20) {
                spell = b + 1;
                break;
            }
        }
        switch (spell) {
            case 0:
            {
                // basic attack
                if (context.random(100) < 100 - monsterDodge) {
                    // Damage is the pet's attack less monster defense, doubled on a crit before
                    // the floor at 0, so a pet weaker than the defense deals 0 even on a crit.
                    // Each hit logs two entries, the action and the damage, both with HP after the
                    // hit.
                    int damage = playerAttack - monsterDefense;
                    String logMsg = "";
                    if (context.random(100) < playerCritChance) {
                        damage <<= 1;
                        logMsg  = "Bạo Kích";
                        System.out.println("Sủng Vật Bạo Kích");
                    }
                    if (damage < 0) damage = 0;
                    monsterHp -= damage;
                    if (monsterHp < 0) monsterHp = 0;
                    logEvent("Sủng Vật công kích", playerHp, monsterHp);
                    logEvent("Tạo thành" + damage + " Điểm " + logMsg + "Thương Tổn", playerHp, monsterHp);
                    System.out.println("Máu Quái=" + monsterHp);
                } else {
                    logEvent("Sủng Vật công kích không trúng mục tiêu", playerHp, monsterHp);
                    System.out.println("Sủng Vật không có đánh trúng Quái Vật");
                }
                break;
            }
            case 1:
            {
                // Spells skip the dodge roll. Their multipliers work in integers, multiplying
                // before dividing: a base of 45 gives 54 here, 67 for spell 2 and 90 for spell 3,
                // and spell 4 repeats this factor of 1.2.
                int damage = (playerAttack - monsterDefense) * 12 / 10;
                System.out.println("Sủng Vật phóng thích Phong Nộ");
                String logMsg = "";
                if (context.random(100) < playerCritChance) {
                    damage <<= 1;
                    logMsg  = "Bạo Kích";
                    System.out.println("Sủng Vật Bạo Kích");
                }
                if (damage < 0) damage = 0;
                monsterHp -= damage;
                if (monsterHp < 0) monsterHp = 0;
                logEvent("Sủng Vật sử dụng Phong Nộ", playerHp, monsterHp);
                logEvent("Tạo thành" + damage + " Điểm " + logMsg + "Thương Tổn", playerHp, monsterHp);
                System.out.println("Máu Quái=" + monsterHp);
                break;
            }
            case 2:
            {
                int damage = (playerAttack - monsterDefense) * 15 / 10;
                System.out.println("Sủng Vật phóng thích Lôi Bạo");
                String logMsg = "";
                if (context.random(100) < playerCritChance) {
                    damage <<= 1;
                    logMsg  = "Bạo Kích";
                    System.out.println("Sủng Vật Bạo Kích");
                }
                if (damage < 0) damage = 0;
                monsterHp -= damage;
                if (monsterHp < 0) monsterHp = 0;
                logEvent("Sủng Vật sử dụng Lôi Bạo", playerHp, monsterHp);
                logEvent("Tạo thành" + damage + " Điểm " + logMsg + "Thương Tổn", playerHp, monsterHp);
                System.out.println("Máu Quái=" + monsterHp);
                break;
            }
            case 3:
            {
                int damage = (playerAttack - monsterDefense) * 20 / 10;
                System.out.println("Sủng Vật phóng thích Nội Hạch Bạo");
                String logMsg = "";
                if (context.random(100) < playerCritChance) {
                    damage <<= 1;
                    logMsg  = "Bạo Kích";
                    System.out.println("Sủng Vật Bạo Kích");
                }
                if (damage < 0) damage = 0;
                monsterHp -= damage;
                if (monsterHp < 0) monsterHp = 0;
                logEvent("Sủng Vật sử dụng Nội Hạch Bạo", playerHp, monsterHp);
                logEvent("Tạo thành" + damage + " Điểm " + logMsg + "Thương Tổn", playerHp, monsterHp);
                System.out.println("Máu Quái=" + monsterHp);
                break;
            }
            case 4:
            {
                int damage = (playerAttack - monsterDefense) * 12 / 10;
                System.out.println("Sủng Vật phóng thích Phong Linh Phi Đao");
                String logMsg = "";
                if (context.random(100) < playerCritChance) {
                    damage <<= 1;
                    logMsg  = "Bạo Kích";
                    System.out.println("Sủng Vật Bạo Kích");
                }
                if (damage < 0) damage = 0;
                monsterHp -= damage;
                if (monsterHp < 0) monsterHp = 0;
                logEvent("Sủng Vật sử dụng Phong Linh Phi Đao", playerHp, monsterHp);
                logEvent("Tạo thành" + damage + " Điểm " + logMsg + "Thương Tổn", playerHp, monsterHp);
                System.out.println("Máu Quái=" + monsterHp);
                break;
            }
        }
    }

    private void monsterAttack() {
        // Bits 0 to 3 of skillFlags enable four spells, and each enabled bit gets its own roll
        // below 20, in order. The speed and dodge spells are passed over without a roll once used,
        // so each of them fires at most once per fight.
        int spell = 0;
        for (byte b = 0; b < 4; b++) {
            if ((skillFlags >> b & 1) == 1) {
                if (b == 1 && hasSpeedBoost) continue;
                if (b == 3 && hasDodgeBoost) continue;
                if (context.random(100) < 20) {
                    spell = b + 1;
                    break;
                }
            }
        }
        switch (spell) {
            case 0:
            {
                // The basic attack lands when random(100) is below 100 - playerDodge, so a dodge
                // of 100 or more blocks it entirely. Landed damage is attack less pet defense,
                // raised to at least 20 before a crit doubles it, so a crit deals at least 40.
                if (context.random(100) < 100 - playerDodge) {
                    int damage = monsterAttack - playerDefense;
                    if (damage < 20) damage = 20;
                    String logMsg = "";
                    if (context.random(100) < critChance) {
                        damage <<= 1;
                        logMsg  = "Bạo Kích";
                    }
                    playerHp -= damage;
                    if (playerHp < 0) playerHp = 0;
                    logEvent("Quái Vật công kích", playerHp, monsterHp);
                    logEvent("Tạo thành" + damage + " Điểm " + logMsg + "Thương Tổn", playerHp, monsterHp);
                    System.out.println("Máu Sủng Vật=" + playerHp);
                } else {
                    logEvent("Quái Vật công kích không trúng mục tiêu", playerHp, monsterHp);
                    System.out.println("Quái Vật không có đánh trúng Sủng Vật");
                }
                break;
            }
            case 1:
            {
                // The heavy strike doubles attack before subtracting defense, keeps the minimum of
                // 20 and skips the dodge roll.
                int damage = (monsterAttack << 1) - playerDefense;
                if (damage < 20) damage = 20;
                System.out.println("Quái Vật nhân đôi công kích");
                String logMsg = "";
                if (context.random(100) < critChance) {
                    damage <<= 1;
                    logMsg  = "Bạo Kích";
                    System.out.println("Quái Vật Bạo Kích");
                }
                playerHp -= damage;
                if (playerHp < 0) playerHp = 0;
                logEvent("Quái Vật sử dụng Trọng Kích", playerHp, monsterHp);
                logEvent("Tạo thành" + damage + " Điểm " + logMsg + "Thương Tổn", playerHp, monsterHp);
                System.out.println("Máu Sủng Vật=" + playerHp);
                break;
            }
            case 2:
            {
                // speed boost
                monsterSpeed <<= 1;
                // runCombatRound compares speeds on each pass, so doubled speed can put the
                // monster first from the next round: 30 against a pet's 40 becomes 60, now faster.
                hasSpeedBoost = true;
                logEvent("Quái Vật sử dụng Gia Tốc", playerHp, monsterHp);
                logEvent("Tốc Độ trên diện rộng tăng lên", playerHp, monsterHp);
                System.out.println("Gia Tốc");
                break;
            }
            case 3:
            {
                // heal 10% max HP
                monsterHp += monsterMaxHp / 10;
                // The heal is a tenth of max HP in integer division (a max of 95 heals 9) and is
                // capped at the maximum.
                if (monsterHp > monsterMaxHp) monsterHp = monsterMaxHp;
                logEvent("Quái Vật sử dụng Trị Liệu", playerHp, monsterHp);
                logEvent("Khôi phục 10% Thể Lực", playerHp, monsterHp);
                System.out.println("Tăng máu,máu quái=" + monsterHp);
                break;
            }
            case 4:
            {
                // dodge boost
                monsterDodge += 10;
                // Adding 10 dodge lowers the pet's basic hit threshold by 10 points; pet spells
                // still land.
                hasDodgeBoost = true;
                logEvent("Quái Vật sử dụng Linh Xảo", playerHp, monsterHp);
                logEvent("Tăng giá trị Né Tránh", playerHp, monsterHp);
                System.out.println("Thêm Né Tránh");
                break;
            }
        }
    }

    /**
     * Pet defeat is tested first, so 1 is returned when both sides are at 0; 2 means the monster
     * fell and 0 that the fight goes on. Callers stop on any value above 0.
     */
    private int getBattleResult() {
        if (playerHp <= 0) return 1;
        if (monsterHp <= 0) return 2;
        return 0;
    }

    private void grantRewards() {
        Vector rewards = new Vector();
        String[] name = {""};
        // Fields 9 and 10 of the fought enemy's line give the reward type and value; cursor still
        // selects that enemy because mode 6 never moves it. count (random(3) + 1) applies to pet
        // and item rewards, and weapons grant one.
        int rewardType = Integer.parseInt(TextUtil.split(enemyLines[cursor], '|')[9]);
        int rewardValue = Integer.parseInt(TextUtil.split(enemyLines[cursor], '|')[10]);
        int count = context.random(3) + 1;
        switch (rewardType) {
            case 1:
                context.player.applyReward(rewardValue, 0, 1, false);
                TextUtil.readField(context.screen.weaponNames, rewardValue, 0, 0, name, false);
                name[0] = TextUtil.split(name[0], '/')[0];
                rewards.addElement("" + name[0] + " X" + 1);
                break;
            case 2:
                Vector found = new Vector();
                // Pets are matched on the code in column 4 of each row. Equal tens digits are
                // required, and a value ending in 0 accepts any units digit, so 30 matches codes
                // 30 to 39 while 32 matches only 32. One match is picked at random; with no match,
                // no pet is granted and the plain success message shows.
                for (int i = 0; i <= gfx.petNames.size() / 2 - 2; i++) {
                    int petCode = TextUtil.readField(gfx.petNames, i, 4, 0, null, false);
                    if (petCode / 10 == rewardValue / 10) {
                        if (rewardValue % 10 == 0) {
                            found.addElement(i + "");
                        } else if (petCode % 10 == rewardValue % 10) {
                            found.addElement(i + "");
                        }
                    }
                }
                if (found.size() > 0) {
                    byte petId = (byte) Integer.parseInt(
                        found.elementAt((byte) context.random(found.size())).toString());
                    context.player.applyReward(petId, 5, count, false);
                    TextUtil.readField(context.screen.petNames, petId, 0, 0, name, false);
                    name[0] = TextUtil.split(name[0], '/')[0];
                    rewards.addElement("" + name[0] + " X" + count);
                }
                break;
            case 3:
                context.player.applyReward(rewardValue, 6, count, false);
                TextUtil.readField(context.screen.itemTable, rewardValue, 0, 0, name, false);
                name[0] = TextUtil.split(name[0], '/')[0];
                rewards.addElement("" + name[0] + " X" + count);
                break;
            case 4:
                // gold reward, varied by up to 20%
                int variance = context.random(41) - 20;
                // Value 500 with a variance of -7 grants 500 - 35 = 465, and the message shows the
                // same computed amount.
                context.player.applyReward(rewardValue + rewardValue * variance / 100, 4, 0, false);
                rewards.addElement(" Tiền Vàng " + (rewardValue + rewardValue * variance / 100));
                break;
        }
        // The success message joins up to three reward entries with commas; an empty list gets the
        // message without rewards.
        if (rewards.size() > 0) {
            String more1 = "";
            String more2 = "";
            String first = rewards.elementAt(0).toString();
            if (rewards.size() > 1) more1 = "," + rewards.elementAt(1).toString();
            if (rewards.size() > 2) more2 = "," + rewards.elementAt(2).toString();
            DialogHelper.forContext(context)
                .show("Khiêu chiến thành công,nhận được" + first + more1 + more2, null, 2);
        } else {
            DialogHelper.forContext(context).show("Khiêu chiến thành công", null, 2);
        }
    }
}
