/*
 * Runs the equipment and enhancement screen: drawPanel paints the player's derived stats with
 * previewed changes, the nine equipment slots, a paged bag grid, an info box and one popup chosen
 * by panelMode, and handleInput turns key codes or packed pointer taps into moves through that
 * state. Three states drive both methods: BaseScreen.touchMode (browser closed at 0, open at 1),
 * BaseScreen.mode (slots at 0, bag grid at 1) and panelMode (0 none, 1 action list, 2 details, 3
 * socket picker, 4 enchant view, 5 to 7 the card, gem and bless lists). Confirming an entry in
 * lists 5, 6 or 7 calls replaceSlotItem, enchantItem or enhanceItem. Each writes into an equipped
 * record or a bag entry, consumes one item through updateInventory and reloads the grid with
 * openPage. Selection fields, stockRows and the static delta fields are shared with BaseScreen,
 * and handleInput zeroes the deltas on each key and resets lastItemIndex so the next frame
 * recomputes the preview.
 */
package game.battle;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A final screen built on BaseScreen; everything it shows is read from context.player and the
 * record tables in context.screen on each frame, so apart from the scroll fields below it keeps no
 * copy of player data between calls.
 */
public final class EnhancePanel extends BaseScreen {
    /**
     * Pixel offset subtracted from every info-box line's y position. drawPanel advances it while
     * the description is longer than one line, and every navigation step in handleInput puts it
     * back to 0 so a new selection starts at its first line.
     */
    private short textScroll = 0;
    /**
     * Frame counter that paces textScroll. drawPanel adds one per frame; the text holds still for
     * lineHeight frames, then moves one pixel per frame for another lineHeight frames, then the
     * counter wraps to 0.
     */
    private short scrollTick = 0;
    /**
     * First visible line of the details popup (panelMode 2) and first visible entry of the card,
     * gem and bless lists (panelModes 5 to 7). handleInput sets it to 0 each time one of those
     * popups opens.
     */
    private int dialogScroll;
    /**
     * Wrapped description lines shared by the info box and the details popup. It starts as one
     * empty line so the draw loop has a valid array before the first wrapText call replaces it.
     */
    private String[] descLines = {""};
    // Enhancement success chance out of 10000, indexed by the current enhancement level
    private short[] successRates = {10000, 8500, 7500, 5000, 3000, 1500, 300, 100, 1};

    /**
     * gridDims is laid out as [columns, visible rows, cell size in pixels], here 6 columns by 3
     * rows of 16 px cells.
     */
    public EnhancePanel(GameContext context) {
        super(context);
        // gfx and context.screen point at the same object after this line, which is why drawPanel
        // mixes super.gfx and this.context.screen calls freely.
        super.gfx = context.screen;
        super.gridDims[2] = 16;
        super.gridDims[1] = 3;
        super.gridDims[0] = 6;
        // totalItems starts at one full page, 6 × 3 = 18 cells, so the grid draws empty frames
        // before any bag is loaded. The back key in handleInput restores this same value when the
        // browser closes.
        super.totalItems = (short) (super.gridDims[0] * super.gridDims[1]);
    }

    /**
     * Draws the whole screen each frame, in this order: the stat column with preview deltas, the
     * nine equipment slots, gold, the bag grid with paging, the info box, and then the popup
     * chosen by panelMode. Drawing also clamps player HP values and clears context.dirtyFlags at the
     * end.
     */
    final void drawPanel(final Graphics g) {
        // drawMenu is called first with the current focus, so every sprite and string below paints
        // on top of what it draws.
        this.drawMenu(g, BaseScreen.focus, 0);
        int cursorX = -1;
        int cursorY = -1;
        // Twelve row frames sit at layout points 22 to 33, one behind each stat row drawn below:
        // attack at 22, defence 23, HP 24, max HP 25, speed 26, the fixed row 27, crit 28, evasion
        // 29, accuracy 30, block 31, magic 32 and resist 33.
        for (int k = 0; k < 12; ++k) {
            // Every layoutPoint call passes the screen centre and BaseScreen.focus together with a
            // point number, and the result is read as [x, y].
            final short[] framePos = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, k + 22);
            super.gfx.drawSprite(g, super.gfx.iconSprite, framePos[0], framePos[1], 16, 12, null);
        }
        // Point 17 anchors the hero portrait: a frame from the layout sprite first, then the
        // animated player sprite at the same spot.
        final short[] heroPos = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 17);
        super.gfx.drawSprite(g, super.gfx.layout, heroPos[0], heroPos[1], 18, 3, null);
        // The player sprite frame follows context.ticks[0] / 2.
        super.gfx.drawSprite(g, this.context.player.frames[0], heroPos[0], heroPos[1], this.context.ticks[0] / 2, -1, this.context.spriteData);
        // The preview is rebuilt only when the bag cursor lands on an index not yet previewed;
        // lastItemIndex caches that index and handleInput sets it to -1 on every input. Only bag
        // entries of type below 9 are passed to previewItem. For other types the delta fields keep
        // whatever value they had, which handleInput has already zeroed.
        if (BaseScreen.mode == 1 && super.lastItemIndex != super.itemIndex) {
            super.lastItemIndex = super.itemIndex;
            if (super.items != null && super.itemIndex < super.items.length && super.items[super.itemIndex][3] < 9) {
                this.previewItem(super.items[super.itemIndex]);
            }
        }
        final short[] atkPos = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 22);
        super.gfx.drawSprite(g, super.gfx.iconSprite, atkPos[0], atkPos[1], 16, 8, null);
        // Attack shown is stats[23] + 2 × stats[7] + 10 × skillData[5][1]. With 40, 5 and skill
        // level 2 that is 40 + 10 + 20 = 70. A deltaAtk of +6 draws "76@" in style 17, a negative
        // delta draws the lowered sum in style 18, and no delta draws plain 70 in style 6. Every
        // stat row below uses the same three styles.
        if (deltaAtk > 0) {
            this.context.screen.drawText(g, atkPos[0] + 25, atkPos[1] + 2, "" + (this.context.player.stats[23] + (this.context.player.stats[7] << 1) + this.context.player.skillData[5][1] * 10 + deltaAtk) + "@", false, null, 17, 5);
        }
        else if (deltaAtk < 0) {
            this.context.screen.drawText(g, atkPos[0] + 25, atkPos[1] + 2, "" + (this.context.player.stats[23] + (this.context.player.stats[7] << 1) + this.context.player.skillData[5][1] * 10 + deltaAtk) + "@", false, null, 18, 5);
        }
        else {
            this.context.screen.drawText(g, atkPos[0] + 25, atkPos[1] + 2, "" + (this.context.player.stats[23] + (this.context.player.stats[7] << 1) + this.context.player.skillData[5][1] * 10), false, null, 6, 5);
        }
        // Defence is stats[12] + stats[8] + stats[9] + 3 × skillData[0][1]. enhanceItem raises
        // stats[12] when armour is enhanced, so armour bonuses appear here.
        final short[] defPos = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 23);
        super.gfx.drawSprite(g, super.gfx.iconSprite, defPos[0], defPos[1], 16, 9, null);
        if (deltaDef > 0) {
            this.context.screen.drawText(g, defPos[0] + 25, defPos[1] + 2, "" + (this.context.player.stats[12] + this.context.player.stats[8] + this.context.player.stats[9] + this.context.player.skillData[0][1] * 3 + deltaDef) + "@", false, null, 17, 5);
        }
        else if (deltaDef < 0) {
            this.context.screen.drawText(g, defPos[0] + 25, defPos[1] + 2, "" + (this.context.player.stats[12] + this.context.player.stats[8] + this.context.player.stats[9] + this.context.player.skillData[0][1] * 3 + deltaDef) + "@", false, null, 18, 5);
        }
        else {
            this.context.screen.drawText(g, defPos[0] + 25, defPos[1] + 2, "" + (this.context.player.stats[12] + this.context.player.stats[8] + this.context.player.stats[9] + this.context.player.skillData[0][1] * 3), false, null, 6, 5);
        }
        final short[] hpPos = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 24);
        super.gfx.drawSprite(g, super.gfx.iconSprite, hpPos[0], hpPos[1], 16, 2, null);
        // Drawing also repairs state: current HP in hpValues[0] is cut down to the cap hpValues[1]
        // before the row is drawn, so a value above the cap never survives one frame of this
        // screen. The row itself shows the cap.
        if (this.context.player.hpValues[0] > this.context.player.hpValues[1]) {
            this.context.player.hpValues[0] = this.context.player.hpValues[1];
        }
        // A positive deltaHp shows the cap plus the delta, e.g. cap 120 and +20 gives "140@".
        if (deltaHp > 0) {
            this.context.screen.drawText(g, hpPos[0] + 25, hpPos[1] + 2, "" + (this.context.player.hpValues[1] + deltaHp) + "@", false, null, 17, 5);
        }
        else if (deltaHp < 0) {
            this.context.screen.drawText(g, hpPos[0] + 25, hpPos[1] + 2, "" + (this.context.player.hpValues[1] + deltaHp) + "@", false, null, 18, 5);
        }
        else {
            this.context.screen.drawText(g, hpPos[0] + 25, hpPos[1] + 2, "" + this.context.player.hpValues[1], false, null, 6, 5);
        }
        final short[] maxHpPos = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 25);
        super.gfx.drawSprite(g, super.gfx.iconSprite, maxHpPos[0], maxHpPos[1], 16, 3, null);
        // The same clamp for the pair stats[4] and stats[6]; the row shows stats[6], the value
        // replaceSlotItem changes by 5 per point of socket bonus.
        if (this.context.player.stats[4] > this.context.player.stats[6]) {
            this.context.player.stats[4] = this.context.player.stats[6];
        }
        if (deltaMaxHp > 0) {
            this.context.screen.drawText(g, maxHpPos[0] + 25, maxHpPos[1] + 2, "" + (this.context.player.stats[6] + deltaMaxHp) + "@", false, null, 17, 5);
        }
        else if (deltaMaxHp < 0) {
            this.context.screen.drawText(g, maxHpPos[0] + 25, maxHpPos[1] + 2, "" + (this.context.player.stats[6] + deltaMaxHp) + "@", false, null, 18, 5);
        }
        else {
            this.context.screen.drawText(g, maxHpPos[0] + 25, maxHpPos[1] + 2, "" + this.context.player.stats[6], false, null, 6, 5);
        }
        final short[] speedPos = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 26);
        super.gfx.drawSprite(g, super.gfx.iconSprite, speedPos[0], speedPos[1], 16, 10, null);
        // Speed adds rank, stats[8] / 28, stats[24] / 14, statusTimers[0], 3 × skillData[1][1] and
        // the weapon's enchant value. Integer division drops remainders: stats[8] = 60 gives 2,
        // and stats[24] = 30 gives 2.
        int itemSpeed = 0;
        // Weapon field 4 holds the enchant as an id plus one (0 = none), offset by gemLevel into
        // itemTable. Only a positive looked-up value counts, so anything else adds 0. The crit (field
        // 9), evasion (8), accuracy (7) and magic (5) rows repeat this pattern.
        if (this.context.player.equipment[0][4] > 0 && TextUtil.readField(this.context.screen.itemTable, this.context.player.equipment[0][4] + this.context.player.gemLevel - 1, 6, 0, null, false) > 0) {
            itemSpeed = TextUtil.readField(this.context.screen.itemTable, this.context.player.equipment[0][4] + this.context.player.gemLevel - 1, 6, 0, null, false);
        }
        // A changed value is drawn twice at the same spot: first a levelLabels entry picked by
        // digit count, then the number followed by "$@". Speed 45 gives 45 / 100 = 0 and 45 / 10 =
        // 4, so levelLabels[1]. Zero or negative sums fall through to levelLabels[0].
        if (deltaSpeed > 0) {
            // The cast to short truncates the int sum; the crit, evasion, accuracy, block, magic
            // and resist previews use the same cast.
            final short speed = (short) (this.context.player.rank + this.context.player.stats[8] / 28 + this.context.player.stats[24] / 14 + this.context.player.statusTimers[0] + this.context.player.skillData[1][1] * 3 + itemSpeed + deltaSpeed);
            if (speed / 100 > 0) {
                this.context.screen.drawText(g, speedPos[0] + 25, speedPos[1] + 2, super.levelLabels[2], false, null, 17, 5);
            }
            else if (speed / 10 > 0) {
                this.context.screen.drawText(g, speedPos[0] + 25, speedPos[1] + 2, super.levelLabels[1], false, null, 17, 5);
            }
            else {
                this.context.screen.drawText(g, speedPos[0] + 25, speedPos[1] + 2, super.levelLabels[0], false, null, 17, 5);
            }
            this.context.screen.drawText(g, speedPos[0] + 25, speedPos[1] + 2, speed + "$@", false, null, 17, 5);
        }
        else if (deltaSpeed < 0) {
            final short speed = (short) (this.context.player.rank + this.context.player.stats[8] / 28 + this.context.player.stats[24] / 14 + this.context.player.statusTimers[0] + this.context.player.skillData[1][1] * 3 + itemSpeed + deltaSpeed);
            if (speed / 100 > 0) {
                this.context.screen.drawText(g, speedPos[0] + 25, speedPos[1] + 2, super.levelLabels[2], false, null, 18, 5);
            }
            else if (speed / 10 > 0) {
                this.context.screen.drawText(g, speedPos[0] + 25, speedPos[1] + 2, super.levelLabels[1], false, null, 18, 5);
            }
            else {
                this.context.screen.drawText(g, speedPos[0] + 25, speedPos[1] + 2, super.levelLabels[0], false, null, 18, 5);
            }
            this.context.screen.drawText(g, speedPos[0] + 25, speedPos[1] + 2, speed + "$@", false, null, 18, 5);
        }
        else {
            // The unchanged case draws only the number with a "%" suffix in style 6, with no
            // levelLabels entry.
            this.context.screen.drawText(g, speedPos[0] + 25, speedPos[1] + 2, (this.context.player.rank + this.context.player.stats[8] / 28 + this.context.player.stats[24] / 14 + this.context.player.statusTimers[0] + this.context.player.skillData[1][1] * 3 + itemSpeed) + "%", false, null, 6, 5);
        }
        // This row always reads 85% and has no preview.
        final short[] fixedPos = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 27);
        super.gfx.drawSprite(g, super.gfx.iconSprite, fixedPos[0], fixedPos[1], 16, 16, null);
        this.context.screen.drawText(g, fixedPos[0] + 25, fixedPos[1] + 2, "85%", false, null, 6, 5);

        // Crit is statusTimers[1] + stats[8] / 28 + skillData[3][1] + the weapon enchant's field
        // 9, so stats[8] feeds both speed and crit through the same division by 28.
        final short[] critPos = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 28);
        super.gfx.drawSprite(g, super.gfx.iconSprite, critPos[0], critPos[1], 16, 11, null);
        int itemCrit = 0;
        if (this.context.player.equipment[0][4] > 0 && TextUtil.readField(this.context.screen.itemTable, this.context.player.equipment[0][4] + this.context.player.gemLevel - 1, 9, 0, null, false) > 0) {
            itemCrit = TextUtil.readField(this.context.screen.itemTable, this.context.player.equipment[0][4] + this.context.player.gemLevel - 1, 9, 0, null, false);
        }
        if (deltaCritical > 0) {
            // The preview sum puts deltaCritical in the same total, so with statusTimers[1] = 5,
            // stats[8] = 56, skill 1, item 0 and delta +3 it shows 5 + 2 + 1 + 3 = 11, labelled
            // with levelLabels[1].
            final short critical = (short) (this.context.player.statusTimers[1] + this.context.player.stats[8] / 28 + this.context.player.skillData[3][1] + deltaCritical + itemCrit);
            if (critical / 100 > 0) {
                this.context.screen.drawText(g, critPos[0] + 25, critPos[1] + 2, super.levelLabels[2], false, null, 17, 5);
            }
            else if (critical / 10 > 0) {
                this.context.screen.drawText(g, critPos[0] + 25, critPos[1] + 2, super.levelLabels[1], false, null, 17, 5);
            }
            else {
                this.context.screen.drawText(g, critPos[0] + 25, critPos[1] + 2, super.levelLabels[0], false, null, 17, 5);
            }
            this.context.screen.drawText(g, critPos[0] + 25, critPos[1] + 2, critical + "$@", false, null, 17, 5);
        }
        else if (deltaCritical < 0) {
            final short critical = (short) (this.context.player.statusTimers[1] + this.context.player.stats[8] / 28 + this.context.player.skillData[3][1] + deltaCritical + itemCrit);
            if (critical / 100 > 0) {
                this.context.screen.drawText(g, critPos[0] + 25, critPos[1] + 2, super.levelLabels[2], false, null, 18, 5);
            }
            else if (critical / 10 > 0) {
                this.context.screen.drawText(g, critPos[0] + 25, critPos[1] + 2, super.levelLabels[1], false, null, 18, 5);
            }
            else {
                this.context.screen.drawText(g, critPos[0] + 25, critPos[1] + 2, super.levelLabels[0], false, null, 18, 5);
            }
            this.context.screen.drawText(g, critPos[0] + 25, critPos[1] + 2, critical + "$@", false, null, 18, 5);
        }
        else {
            this.context.screen.drawText(g, critPos[0] + 25, critPos[1] + 2, "" + (this.context.player.statusTimers[1] + itemCrit + this.context.player.stats[8] / 28 + this.context.player.skillData[3][1]) + "%", false, null, 6, 5);
        }
        // Evasion is statusTimers[5] + 5 × skillData[18][1] + the weapon enchant's field 8;
        // stats[8] does not take part here.
        final short[] evadePos = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 29);
        super.gfx.drawSprite(g, super.gfx.iconSprite, evadePos[0], evadePos[1], 16, 24, null);
        int itemEvade = 0;
        if (this.context.player.equipment[0][4] > 0 && TextUtil.readField(this.context.screen.itemTable, this.context.player.equipment[0][4] + this.context.player.gemLevel - 1, 8, 0, null, false) > 0) {
            itemEvade = TextUtil.readField(this.context.screen.itemTable, this.context.player.equipment[0][4] + this.context.player.gemLevel - 1, 8, 0, null, false);
        }
        if (deltaEvasion > 0) {
            // Example: statusTimers[5] = 4, skill level 2, item 0 and delta -2 give 4 - 2 + 10 =
            // 12 in style 18.
            final short evasion = (short) (this.context.player.statusTimers[5] + deltaEvasion + this.context.player.skillData[18][1] * 5 + itemEvade);
            if (evasion / 100 > 0) {
                this.context.screen.drawText(g, evadePos[0] + 25, evadePos[1] + 2, super.levelLabels[2], false, null, 17, 5);
            }
            else if (evasion / 10 > 0) {
                this.context.screen.drawText(g, evadePos[0] + 25, evadePos[1] + 2, super.levelLabels[1], false, null, 17, 5);
            }
            else {
                this.context.screen.drawText(g, evadePos[0] + 25, evadePos[1] + 2, super.levelLabels[0], false, null, 17, 5);
            }
            this.context.screen.drawText(g, evadePos[0] + 25, evadePos[1] + 2, evasion + "$@", false, null, 17, 5);
        }
        else if (deltaEvasion < 0) {
            final short evasion = (short) (this.context.player.statusTimers[5] + deltaEvasion + this.context.player.skillData[18][1] * 5 + itemEvade);
            if (evasion / 100 > 0) {
                this.context.screen.drawText(g, evadePos[0] + 25, evadePos[1] + 2, super.levelLabels[2], false, null, 18, 5);
            }
            else if (evasion / 10 > 0) {
                this.context.screen.drawText(g, evadePos[0] + 25, evadePos[1] + 2, super.levelLabels[1], false, null, 18, 5);
            }
            else {
                this.context.screen.drawText(g, evadePos[0] + 25, evadePos[1] + 2, super.levelLabels[0], false, null, 18, 5);
            }
            this.context.screen.drawText(g, evadePos[0] + 25, evadePos[1] + 2, evasion + "$@", false, null, 18, 5);
        }
        else {
            this.context.screen.drawText(g, evadePos[0] + 25, evadePos[1] + 2, "" + (this.context.player.statusTimers[5] + this.context.player.skillData[18][1] * 5 + itemEvade) + "%", false, null, 6, 5);
        }
        // Accuracy is statusTimers[4] + 2 × skillData[13][1] + the weapon enchant's field 7.
        // replaceSlotItem also moves statusTimers[4] through bonus field 8 of a socket record.
        final short[] accuracyPos = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 30);
        super.gfx.drawSprite(g, super.gfx.iconSprite, accuracyPos[0], accuracyPos[1], 16, 15, null);
        int itemAccuracy = 0;
        if (this.context.player.equipment[0][4] > 0 && TextUtil.readField(this.context.screen.itemTable, this.context.player.equipment[0][4] + this.context.player.gemLevel - 1, 7, 0, null, false) > 0) {
            itemAccuracy = TextUtil.readField(this.context.screen.itemTable, this.context.player.equipment[0][4] + this.context.player.gemLevel - 1, 7, 0, null, false);
        }
        if (deltaAccuracy > 0) {
            // The shift by one doubles the skill level: level 3 adds 6.
            final short accuracy = (short) (this.context.player.statusTimers[4] + (this.context.player.skillData[13][1] << 1) + deltaAccuracy + itemAccuracy);
            if (accuracy / 100 > 0) {
                this.context.screen.drawText(g, accuracyPos[0] + 25, accuracyPos[1] + 2, super.levelLabels[2], false, null, 17, 5);
            }
            else if (accuracy / 10 > 0) {
                this.context.screen.drawText(g, accuracyPos[0] + 25, accuracyPos[1] + 2, super.levelLabels[1], false, null, 17, 5);
            }
            else {
                this.context.screen.drawText(g, accuracyPos[0] + 25, accuracyPos[1] + 2, super.levelLabels[0], false, null, 17, 5);
            }
            this.context.screen.drawText(g, accuracyPos[0] + 25, accuracyPos[1] + 2, accuracy + "$@", false, null, 17, 5);
        }
        else if (deltaAccuracy < 0) {
            final short accuracy = (short) (this.context.player.statusTimers[4] + (this.context.player.skillData[13][1] << 1) + deltaAccuracy + itemAccuracy);
            if (accuracy / 100 > 0) {
                this.context.screen.drawText(g, accuracyPos[0] + 25, accuracyPos[1] + 2, super.levelLabels[2], false, null, 18, 5);
            }
            else if (accuracy / 10 > 0) {
                this.context.screen.drawText(g, accuracyPos[0] + 25, accuracyPos[1] + 2, super.levelLabels[1], false, null, 18, 5);
            }
            else {
                this.context.screen.drawText(g, accuracyPos[0] + 25, accuracyPos[1] + 2, super.levelLabels[0], false, null, 18, 5);
            }
            this.context.screen.drawText(g, accuracyPos[0] + 25, accuracyPos[1] + 2, accuracy + "$@", false, null, 18, 5);
        }
        else {
            this.context.screen.drawText(g, accuracyPos[0] + 25, accuracyPos[1] + 2, "" + (this.context.player.statusTimers[4] + (this.context.player.skillData[13][1] << 1) + itemAccuracy) + "%", false, null, 6, 5);
        }
        // Block reads statusTimers[2] + skillData[8][1] only; no item field adds to it.
        final short[] blockPos = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 31);
        super.gfx.drawSprite(g, super.gfx.iconSprite, blockPos[0], blockPos[1], 16, 17, null);
        if (deltaBlock > 0) {
            // Example: statusTimers[2] = 7, skill 1 and delta +2 give 10, which picks
            // levelLabels[1] because 10 / 10 = 1.
            final short block = (short) (this.context.player.statusTimers[2] + this.context.player.skillData[8][1] + deltaBlock);
            if (block / 100 > 0) {
                this.context.screen.drawText(g, blockPos[0] + 25, blockPos[1] + 2, super.levelLabels[2], false, null, 17, 5);
            }
            else if (block / 10 > 0) {
                this.context.screen.drawText(g, blockPos[0] + 25, blockPos[1] + 2, super.levelLabels[1], false, null, 17, 5);
            }
            else {
                this.context.screen.drawText(g, blockPos[0] + 25, blockPos[1] + 2, super.levelLabels[0], false, null, 17, 5);
            }
            this.context.screen.drawText(g, blockPos[0] + 25, blockPos[1] + 2, block + "$@", false, null, 17, 5);
        }
        else if (deltaBlock < 0) {
            final short block = (short) (this.context.player.statusTimers[2] + this.context.player.skillData[8][1] + deltaBlock);
            if (block / 100 > 0) {
                this.context.screen.drawText(g, blockPos[0] + 25, blockPos[1] + 2, super.levelLabels[2], false, null, 18, 5);
            }
            else if (block / 10 > 0) {
                this.context.screen.drawText(g, blockPos[0] + 25, blockPos[1] + 2, super.levelLabels[1], false, null, 18, 5);
            }
            else {
                this.context.screen.drawText(g, blockPos[0] + 25, blockPos[1] + 2, super.levelLabels[0], false, null, 18, 5);
            }
            this.context.screen.drawText(g, blockPos[0] + 25, blockPos[1] + 2, block + "$@", false, null, 18, 5);
        }
        else {
            this.context.screen.drawText(g, blockPos[0] + 25, blockPos[1] + 2, "" + (this.context.player.statusTimers[2] + this.context.player.skillData[8][1]) + "%", false, null, 6, 5);
        }
        // Magic is statusTimers[3] plus the weapon enchant's field 5, with no skill term.
        final short[] magicPos = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 32);
        super.gfx.drawSprite(g, super.gfx.iconSprite, magicPos[0], magicPos[1], 16, 18, null);
        int itemMagic = 0;
        if (this.context.player.equipment[0][4] > 0 && TextUtil.readField(this.context.screen.itemTable, this.context.player.equipment[0][4] + this.context.player.gemLevel - 1, 5, 0, null, false) > 0) {
            itemMagic = TextUtil.readField(this.context.screen.itemTable, this.context.player.equipment[0][4] + this.context.player.gemLevel - 1, 5, 0, null, false);
        }
        if (deltaMagic > 0) {
            // With statusTimers[3] = 0, no enchant and delta +5, the preview is "5$@" labelled
            // with levelLabels[0].
            final short magic = (short) (this.context.player.statusTimers[3] + deltaMagic + itemMagic);
            if (magic / 100 > 0) {
                this.context.screen.drawText(g, magicPos[0] + 25, magicPos[1] + 2, super.levelLabels[2], false, null, 17, 5);
            }
            else if (magic / 10 > 0) {
                this.context.screen.drawText(g, magicPos[0] + 25, magicPos[1] + 2, super.levelLabels[1], false, null, 17, 5);
            }
            else {
                this.context.screen.drawText(g, magicPos[0] + 25, magicPos[1] + 2, super.levelLabels[0], false, null, 17, 5);
            }
            this.context.screen.drawText(g, magicPos[0] + 25, magicPos[1] + 2, magic + "$@", false, null, 17, 5);
        }
        else if (deltaMagic < 0) {
            final short magic = (short) (this.context.player.statusTimers[3] + deltaMagic + itemMagic);
            if (magic / 100 > 0) {
                this.context.screen.drawText(g, magicPos[0] + 25, magicPos[1] + 2, super.levelLabels[2], false, null, 18, 5);
            }
            else if (magic / 10 > 0) {
                this.context.screen.drawText(g, magicPos[0] + 25, magicPos[1] + 2, super.levelLabels[1], false, null, 18, 5);
            }
            else {
                this.context.screen.drawText(g, magicPos[0] + 25, magicPos[1] + 2, super.levelLabels[0], false, null, 18, 5);
            }
            this.context.screen.drawText(g, magicPos[0] + 25, magicPos[1] + 2, magic + "$@", false, null, 18, 5);
        }
        else {
            this.context.screen.drawText(g, magicPos[0] + 25, magicPos[1] + 2, "" + (this.context.player.statusTimers[3] + itemMagic) + "%", false, null, 6, 5);
        }
        // Resist is statusTimers[6] + 5 × skillData[20][1], with no item term.
        final short[] resistPos = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 33);
        super.gfx.drawSprite(g, super.gfx.iconSprite, resistPos[0], resistPos[1], 16, 29, null);
        if (deltaResist > 0) {
            // Example: statusTimers[6] = 0 and skill level 4 give 20; a delta of +5 shows 25.
            final short resist = (short) (this.context.player.statusTimers[6] + this.context.player.skillData[20][1] * 5 + deltaResist);
            if (resist / 100 > 0) {
                this.context.screen.drawText(g, resistPos[0] + 25, resistPos[1] + 2, super.levelLabels[2], false, null, 17, 5);
            }
            else if (resist / 10 > 0) {
                this.context.screen.drawText(g, resistPos[0] + 25, resistPos[1] + 2, super.levelLabels[1], false, null, 17, 5);
            }
            else {
                this.context.screen.drawText(g, resistPos[0] + 25, resistPos[1] + 2, super.levelLabels[0], false, null, 17, 5);
            }
            this.context.screen.drawText(g, resistPos[0] + 25, resistPos[1] + 2, resist + "$@", false, null, 17, 5);
        }
        else if (deltaResist < 0) {
            final short resist = (short) (this.context.player.statusTimers[6] + this.context.player.skillData[20][1] * 5 + deltaResist);
            if (resist / 100 > 0) {
                this.context.screen.drawText(g, resistPos[0] + 25, resistPos[1] + 2, super.levelLabels[2], false, null, 18, 5);
            }
            else if (resist / 10 > 0) {
                this.context.screen.drawText(g, resistPos[0] + 25, resistPos[1] + 2, super.levelLabels[1], false, null, 18, 5);
            }
            else {
                this.context.screen.drawText(g, resistPos[0] + 25, resistPos[1] + 2, super.levelLabels[0], false, null, 18, 5);
            }
            this.context.screen.drawText(g, resistPos[0] + 25, resistPos[1] + 2, resist + "$@", false, null, 18, 5);
        }
        else {
            this.context.screen.drawText(g, resistPos[0] + 25, resistPos[1] + 2, "" + (this.context.player.statusTimers[6] + this.context.player.skillData[20][1] * 5) + "%", false, null, 6, 5);
        }
        // The nine equipment slots sit at layout points 8 to 16. Slots 0 to 7 show the equipped
        // item's icon from equipment[k][10], and slot 8 always shows icon 8. The cursor position
        // is only recorded here and drawn after the loop.
        for (int k = 0; k < 9; ++k) {
            final short[] slotPos = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, k + 8);
            super.gfx.drawSprite(g, super.gfx.pointerSprite, slotPos[0], slotPos[1], 4, 4, null);
            if (k == 0) {
                // Slot 0 gets an extra marker 22 px to its left and slot 8 one 8 px to its right;
                // the other slots have only the cell frame.
                super.gfx.drawSprite(g, super.gfx.iconSprite, slotPos[0] - 22, slotPos[1] - 7, 5, 3, null);
            }
            if (k == 8) {
                super.gfx.drawSprite(g, super.gfx.iconSprite, slotPos[0] + 8, slotPos[1] - 7, 5, 4, null);
            }
            // This records the slot cursor even when the bag is active; the grid loop later
            // overwrites cursorX and cursorY when a cell matches itemIndex.
            if (k == super.slot) {
                cursorX = slotPos[0];
                cursorY = slotPos[1];
            }
            // stats[k + 15] is the equipped id for slot k, with 0 meaning empty. The icon index
            // comes from field 10 of the equipped record, the same field the bag grid uses for its
            // icons.
            if (this.context.player.stats[k + 15] > 0 && k != 8) {
                super.gfx.drawSprite(g, super.gfx.iconSprite, slotPos[0] - 7, slotPos[1] - 7, 9, this.context.player.equipment[k][10], null);
            }
            if (k == 8) {
                super.gfx.drawSprite(g, super.gfx.iconSprite, slotPos[0] - 7, slotPos[1] - 7, 9, 8, null);
            }
        }
        // The slot cursor shows only while browsing slots (mode 0) with the browser open. Its
        // frame alternates between 11 and 12 as context.ticks[0] advances by 4.
        if (cursorX != -1 && cursorY != -1 && BaseScreen.mode == 0 && BaseScreen.touchMode == 1) {
            final int blinkFrame = this.context.ticks[0] / 4 % 2;
            super.gfx.drawSprite(g, super.gfx.pointerSprite, cursorX, cursorY, blinkFrame + 11, -1, null);
        }
        // Point 34 anchors the gold counter, which reads the static BattleScreen2.coins rather
        // than a player field.
        final short[] goldPos = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 34);
        super.gfx.drawSprite(g, super.gfx.iconSprite, goldPos[0], goldPos[1], 21, 0, null);
        this.context.screen.drawText(g, goldPos[0] + 16, goldPos[1] + 4, BattleScreen2.coins + "", false, null, 6, 4);
        // The bag grid fills the box between point 20 (top left) and point 21 (bottom right).
        final short[] gridTop = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 20);
        final short gridLeft = gridTop[0];
        final short gridY = gridTop[1];
        final short[] gridBottom = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 21);
        final byte cellSize = super.gridDims[2];
        final byte gridCols = super.gridDims[0];
        // The horizontal offset centres the cells: free width = box width - cellSize × (columns -
        // 1) - 16, halved, minus 2. A 110 px box with 16 px cells and 6 columns leaves 110 - 80 -
        // 16 = 14, so the offset is 7 - 2 = 5.
        final int gridHOffset = (gridBottom[0] - gridLeft - cellSize * (gridCols - 1) - 16) / 2 - 2;
        // The vertical offset applies the same centring to the rows without the extra 2 px shift.
        final int gridVOffset = (gridBottom[1] - gridY - cellSize * (super.gridDims[1] - 1) - 16) / 2;
        // Row count is totalItems divided by columns, rounded up with integer maths: 20 items over
        // 6 columns gives 3 + (2 + 5) / 6 = 4 rows, while 18 items gives 3 + 5 / 6 = 3.
        final int rows = super.totalItems / gridCols + (super.totalItems % gridCols + (gridCols - 1)) / gridCols;
        int visibleRows = rows;
        // Only gridDims[1] rows fit, so 4 rows of content show as a page of 3.
        if (rows > super.gridDims[1]) {
            visibleRows = super.gridDims[1];
        }
        // pageStart rounds itemIndex down to a page boundary: with 18 cells per page, itemIndex 20
        // gives 20 / 18 × 18 = 18, so the second page is drawn.
        final int pageStart = super.itemIndex / (visibleRows * gridCols) * (visibleRows * gridCols);
        int rowY = gridY + gridVOffset;
        int cellIndex = 0;
        for (int row = 0; row < visibleRows; ++row) {
            for (int col = 0; col < gridCols; ++col) {
                cellIndex = row * gridCols + col + pageStart;
                final int cellX = gridLeft + col * cellSize + gridHOffset;
                // Cells past totalItems are not drawn; this break ends the row, and the matching
                // check after the inner loop ends the page.
                if (cellIndex >= super.totalItems) {
                    break;
                }
                super.gfx.drawSprite(g, super.gfx.pointerSprite, cellX + 8, rowY + 8, 4, 4, null);
                // Indices below totalItems but beyond items.length, or any index while items is
                // null, draw only the empty frame.
                if (super.items != null && cellIndex < super.items.length) {
                    super.gfx.drawSprite(g, super.gfx.iconSprite, cellX + 1, rowY + 1, 9, super.items[cellIndex][10], null);
                    // Counts of 10 or more start 5 px further left so the text stays inside the
                    // cell; counts of 9 or less sit at x + 11.
                    if (super.items[cellIndex][2] > 9) {
                        this.context.screen.drawText(g, cellX + 6, rowY + 7, "" + super.items[cellIndex][2], false, null, 6, 5);
                    }
                    else {
                        this.context.screen.drawText(g, cellX + 11, rowY + 7, "" + super.items[cellIndex][2], false, null, 6, 5);
                    }
                }
                // Cursor coordinates point at the cell centre, 8 px into the 16 px cell.
                if (cellIndex == super.itemIndex) {
                    cursorX = cellX + 8;
                    cursorY = rowY + 8;
                }
            }
            if (cellIndex >= super.totalItems) {
                break;
            }
            rowY += cellSize;
        }
        if (cursorX != -1 && cursorY != -1 && BaseScreen.mode == 1 && BaseScreen.touchMode == 1) {
            final int blinkFrame = this.context.ticks[0] / 4 % 2;
            super.gfx.drawSprite(g, super.gfx.pointerSprite, cursorX, cursorY, blinkFrame + 11, -1, null);
        }
        // The scrollbar is drawn only when totalItems exceeds one page of gridDims[0] ×
        // gridDims[1] cells.
        if (super.totalItems > super.gridDims[0] * super.gridDims[1]) {
            // pages is the whole number of full pages; with 54 items and 18 per page it is 3.
            final int pages = super.totalItems / (super.gridDims[0] * super.gridDims[1]);
            int barOffset;
            // The thumb sits at 0 on the first page and 22 px down on page pages - 1; a middle
            // page gets 22 / (pages - 1) × page, so page 1 of 3 gives 11 × 1 = 11.
            if (pageStart / (visibleRows * gridCols) == 0) {
                barOffset = 0;
            }
            else if (pageStart / (visibleRows * gridCols) == pages - 1) {
                barOffset = 22;
            }
            else {
                barOffset = 22 / (pages - 1) * (pageStart / (visibleRows * gridCols));
            }
            // Three frames of the layout sprite draw the bar at 42 px above the grid's
            // bottom-right point, and the thumb frame drawn last is moved down by barOffset.
            super.gfx.drawSprite(g, super.gfx.layout, gridBottom[0] - 2, gridBottom[1] - 42, 10, 2, null);
            super.gfx.drawSprite(g, super.gfx.layout, gridBottom[0] - 2, gridBottom[1] - 42, 10, 3, null);
            super.gfx.drawSprite(g, super.gfx.layout, gridBottom[0] - 2, gridBottom[1] - 42, 10, 0, null);
            super.gfx.drawSprite(g, super.gfx.layout, gridBottom[0] - 2, gridBottom[1] - 42 + barOffset, 10, 1, null);
        }
        // Points 18 and 19 give the top-left and bottom-right corners of the info box.
        final short[] infoTop = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 18);
        final short infoLeft = infoTop[0];
        final short infoY = infoTop[1];
        final short[] infoBottom = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 19);
        // The box background is centred on the screen at the info box's top edge.
        super.gfx.drawSprite(g, super.gfx.pointerSprite, TextUtil.width / 2, infoY, 17, -1, null);
        // The name follows the active area: the bag index in mode 1, the slot number otherwise.
        final String itemName = this.describeItem((BaseScreen.mode == 1) ? (int) super.itemIndex : (int) super.slot);
        // Rarity is field 13 of the item's record, the same field that multiplies the enhance
        // bonus. Bag items of type 9 to 14 read it from itemTable and lower types from weaponNames; types
        // 15 and up keep rarity 0.
        int rarity = 0;
        if (BaseScreen.mode == 0) {
            if (this.context.player.stats[15 + super.slot] > 0 && super.slot != 8) {
                rarity = TextUtil.readField(super.gfx.weaponNames, this.context.player.stats[15 + super.slot] - 1, 13, 0, null, false);
            }
        }
        else if (BaseScreen.mode == 1 && super.items != null && super.itemIndex < super.items.length && super.items[super.itemIndex][3] < 15) {
            rarity = TextUtil.readField((super.items[super.itemIndex][3] < 9) ? super.gfx.weaponNames : super.gfx.itemTable, super.items[super.itemIndex][0], 13, 0, null, false);
        }
        // The colour set here is used by g.drawString for the item name below. Rarity values
        // outside 0 to 6 leave the Graphics colour as it was.
        switch (rarity) {
            case 0:
            case 1: {
                g.setColor(16777215);
                break;
            }
            case 2: {
                g.setColor(65280);
                break;
            }
            case 3: {
                g.setColor(3794927);
                break;
            }
            case 4: {
                g.setColor(12648664);
                break;
            }
            case 5: {
                g.setColor(15613440);
                break;
            }
            case 6: {
                g.setColor(16711680);
                break;
            }
            default:
                break;
        }
        // The label lets the empty-selection case leave the info-box block early while still
        // reaching the clip reset and the popups.
        details: {
            // Name and description show only while the browser is open.
            if (BaseScreen.touchMode == 1) {
                g.drawString(itemName, TextUtil.width / 2 + 15, infoY + 2 + 2, Graphics.TOP | Graphics.HCENTER);
                // This leaves early unless the selection is an occupied slot other than 8 in mode
                // 0 or a valid bag index in mode 1. Clearing both caches makes the description
                // rewrap as soon as a valid selection appears.
                if (!(BaseScreen.mode == 0 && this.context.player.stats[15 + super.slot] > 0 && super.slot != 8)
                        && (BaseScreen.mode != 1 || super.items == null || super.itemIndex >= super.items.length)) {
                    super.lastItemIndex = -1;
                    super.lastSlot = -1;
                    break details;
                }
                // extraText collects the enchant, socket and enhance lines that are added to the
                // end of the wrapped description.
                String extraText = "";
                // Weapons (slot 0, or bag type 1) also list their enchant: the second part of the
                // '/'-split itemTable name, or the none label when field 4 is 0.
                if ((BaseScreen.mode == 0 && super.slot == 0) || (BaseScreen.mode == 1 && super.items[super.itemIndex][3] == 1)) {
                    final String[] enchantName = {""};
                    if (((BaseScreen.mode == 0) ? this.context.player.equipment[0][4] : super.items[super.itemIndex][4]) > 0) {
                        TextUtil.readField(super.gfx.itemTable, ((BaseScreen.mode == 0) ? this.context.player.equipment[0][4] : super.items[super.itemIndex][4]) + this.context.player.gemLevel - 1, 0, 0, enchantName, false);
                        enchantName[0] = TextUtil.split(enchantName[0], '/')[1];
                    }
                    else {
                        enchantName[0] = "Không có";
                    }
                    extraText = extraText + "\nPhụ Ma Pháp:" + enchantName[0];
                }
                // Sockets are listed for equipped slots and for bag types below 9. Socket ids in
                // fields 5 onward are offset by socketBase, just as enchant ids are offset by
                // gemLevel.
                final byte socketCount = this.slotsFor((BaseScreen.mode == 1) ? (int) super.items[super.itemIndex][0] : (this.context.player.stats[15 + super.slot] - 1));
                // Sockets are listed only when slotsFor reports at least one, and bag entries also
                // need a type below 9; each socket adds one line with its 1-based number.
                if ((socketCount > 0 && BaseScreen.mode == 0) || (socketCount > 0 && BaseScreen.mode == 1 && super.items[super.itemIndex][3] < 9)) {
                    for (int socket = 0; socket < socketCount; ++socket) {
                        final String[] socketName = {""};
                        if (((BaseScreen.mode == 0) ? this.context.player.equipment[super.slot][socket + 5] : super.items[super.itemIndex][socket + 5]) > 0) {
                            TextUtil.readField(super.gfx.itemTable, ((BaseScreen.mode == 0) ? this.context.player.equipment[super.slot][socket + 5] : super.items[super.itemIndex][socket + 5]) + this.context.player.socketBase - 1, 0, 0, socketName, false);
                            socketName[0] = TextUtil.split(socketName[0], '/')[1];
                        }
                        else {
                            socketName[0] = "Không có";
                        }
                        extraText = extraText + "\n Lỗ " + (socket + 1) + ":" + socketName[0];
                    }
                }
                // The enhance line appears only when field 8, the enhance level, is positive.
                if ((BaseScreen.mode == 0 && this.context.player.equipment[super.slot][8] > 0) || (BaseScreen.mode == 1 && super.items[super.itemIndex][8] > 0)) {
                    final String enhanceText = extraText + "\nCường Hóa:+";
                    if (BaseScreen.mode == 0) {
                        // The bonus is field 13 times the level for armour, or field 13 times
                        // getUpgradeBonus(level) for the weapon slot, and the weapon result is
                        // tripled. Armour with field 13 = 2 at +4 shows 2 × 4 = 8 followed by the
                        // defence label.
                        final int bonus = TextUtil.readField(super.gfx.weaponNames, this.context.player.stats[15 + super.slot] - 1, 13, 0, null, false)
                                * ((super.slot == 0) ? GameContext.getUpgradeBonus(this.context.player.equipment[super.slot][8]) : (int) this.context.player.equipment[super.slot][8]);
                        extraText = enhanceText + ((super.slot == 0) ? bonus * 3 : bonus) + ((super.slot == 0) ? "Công Kích" : "Phòng Ngự");
                    }
                    else {
                        final int bonus = TextUtil.readField(super.gfx.weaponNames, super.items[super.itemIndex][0], 13, 0, null, false)
                                * ((super.items[super.itemIndex][3] == 1) ? GameContext.getUpgradeBonus(super.items[super.itemIndex][8]) : (int) super.items[super.itemIndex][8]);
                        extraText = enhanceText + ((super.items[super.itemIndex][3] == 1) ? bonus * 3 : bonus) + ((super.items[super.itemIndex][3] == 1) ? "Công Kích" : "Phòng Ngự");
                    }
                }
                // wrapText runs only when the selection changes; lastSlot holds the index last
                // wrapped, a bag index in mode 1 and a slot in mode 0. Setting lastSlot to -1
                // anywhere forces a rewrap on the next frame.
                if (super.lastSlot != ((BaseScreen.mode == 1) ? super.itemIndex : super.slot)) {
                    super.lastSlot = ((BaseScreen.mode == 1) ? super.itemIndex : super.slot);
                    // The wrap width is the box width less 20 px, and the stats text comes before
                    // the extra lines.
                    this.descLines = TextUtil.wrapText(this.describeStats((BaseScreen.mode == 1) ? (int) super.itemIndex : (int) super.slot) + extraText, infoBottom[0] - infoLeft - 20, false, 0, true);
                }
                // The clip covers only the lower half of the info box, so lines scrolled up by
                // textScroll vanish at that edge instead of covering the name above.
                g.setClip(TextUtil.width / 2 - (infoBottom[0] - infoLeft) / 2, infoY + (infoBottom[1] - infoY) / 2 + 1, infoBottom[0] - infoLeft, (infoBottom[1] - infoY) / 2 - 2);
                final int areaHeight = infoBottom[1] - infoY;
                // lineY starts where one line is centred inside the lower half, plus 2 px.
                int lineY = ((infoBottom[1] - infoY) / 2 - super.gfx.lineHeight) / 2 + 2;
                // areaHeight only bounds the loop; the break on descLines.length is what ends it.
                for (int line = 0; line < areaHeight; ++line) {
                    if (line >= this.descLines.length) {
                        break;
                    }
                    // Each line's y is the box's vertical midpoint plus lineY, minus textScroll.
                    TextUtil.drawString(this.descLines[line], TextUtil.width / 2 - (infoBottom[0] - infoLeft) / 2 + 1, (infoBottom[1] + infoY) / 2 + lineY - this.textScroll, g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
                    lineY += super.gfx.lineHeight;
                }
                // Slowly scroll the description when it does not fit
                if (this.descLines.length > 1 && super.panelMode == 0) {
                    // With lineHeight 12, frames 1 to 12 hold still, frames 13 to 24 move the text
                    // up 12 px, exactly one line, and frame 25 wraps scrollTick to 0. Scrolling
                    // stops while any popup is open because panelMode must be 0.
                    ++this.scrollTick;
                    if (this.scrollTick > super.gfx.lineHeight) {
                        if (this.scrollTick <= super.gfx.lineHeight << 1) {
                            ++this.textScroll;
                        }
                        else {
                            this.scrollTick = 0;
                        }
                    }
                    // Once the last line has scrolled past the top, both counters return to 0 and
                    // the text starts over from its first line.
                    if (this.textScroll > (this.descLines.length - 1) * super.gfx.lineHeight) {
                        this.scrollTick = 0;
                        this.textScroll = 0;
                    }
                }
            }
        }
        // The clip is restored before the popups; without this they would be cut to the info box's
        // lower half.
        g.setClip(0, 0, TextUtil.width, TextUtil.height);
        // At most one popup draws per frame, chosen by panelMode; the cases below are independent
        // ifs on the same value.
        if (super.panelMode == 1) {
            // The action list gets 24 px per option plus one extra row for its buttons: 3 options
            // give 96 px.
            final short popupHeight = (short) (24 * (super.optionIds.length + 1));
            super.gfx.drawPanelFrame(g, TextUtil.width / 2 - 36 - 5, TextUtil.height / 2 - popupHeight / 2, 82, popupHeight, 15196085, 16, 16, 1, 5, 0, false);
            this.drawButton(g, TextUtil.width / 2 - 36, TextUtil.height / 2 + popupHeight / 2, 3);
            for (int option = 0; option < super.optionIds.length; ++option) {
                // Each option icon is frame optionIds[option] of icon set 22, so the icon follows
                // the flag index chosen in buildActionList.
                super.gfx.drawSprite(g, super.gfx.iconSprite, TextUtil.width / 2, TextUtil.height / 2 - popupHeight / 2 + 5 + 3 + option * 24, 22, super.optionIds[option], null);
                if (option == super.cursor) {
                    // The pointer wobble frame runs 1, 2, 3 as ticks[0] / 2 advances and shifts
                    // the pointer by that many pixels; every list popup below uses the same
                    // calculation.
                    final int frame = this.context.ticks[0] / 2 % 3 + 1;
                    super.gfx.drawSprite(g, super.gfx.iconSprite, TextUtil.width / 2 + 6 + frame, TextUtil.height / 2 - popupHeight / 2 + 5 + option * 24 + frame + 10, 5, 2, null);
                }
            }
        }
        // The details popup builds the same enchant, socket and enhance text as the info box, but
        // rebuilds it on every frame instead of caching it.
        if (super.panelMode == 2) {
            super.gfx.drawPanelFrame(g, TextUtil.width / 2 - 76 - 5, TextUtil.height / 2 - 72, 162, 144, 15196085, 16, 16, 1, 5, 0, false);
            String dialogText = "";
            // The indexing into items here assumes a valid bag index in mode 1; handleInput opens
            // this popup only from the action list, which itself needs a valid selection.
            if ((BaseScreen.mode == 0 && super.slot == 0) || (BaseScreen.mode == 1 && super.items[super.itemIndex][3] == 1)) {
                final String[] enchantName = {""};
                if (((BaseScreen.mode == 0) ? this.context.player.equipment[0][4] : super.items[super.itemIndex][4]) > 0) {
                    TextUtil.readField(super.gfx.itemTable, ((BaseScreen.mode == 0) ? this.context.player.equipment[0][4] : super.items[super.itemIndex][4]) + this.context.player.gemLevel - 1, 0, 0, enchantName, false);
                    enchantName[0] = TextUtil.split(enchantName[0], '/')[1];
                }
                else {
                    enchantName[0] = "Không có";
                }
                dialogText = dialogText + "\nPhụ Ma Pháp:" + enchantName[0];
            }
            // In mode 0 the id passed to slotsFor is the equipped id minus one, since stats[15 +
            // slot] stores ids plus one.
            final byte socketCount = this.slotsFor((BaseScreen.mode == 1) ? (int) super.items[super.itemIndex][0] : (this.context.player.stats[15 + super.slot] - 1));
            if ((socketCount > 0 && BaseScreen.mode == 0) || (socketCount > 0 && BaseScreen.mode == 1 && super.items[super.itemIndex][3] < 9)) {
                for (int socket = 0; socket < socketCount; ++socket) {
                    final String[] socketName = {""};
                    if (((BaseScreen.mode == 0) ? this.context.player.equipment[super.slot][socket + 5] : super.items[super.itemIndex][socket + 5]) > 0) {
                        TextUtil.readField(super.gfx.itemTable, ((BaseScreen.mode == 0) ? this.context.player.equipment[super.slot][socket + 5] : super.items[super.itemIndex][socket + 5]) + this.context.player.socketBase - 1, 0, 0, socketName, false);
                        socketName[0] = TextUtil.split(socketName[0], '/')[1];
                    }
                    else {
                        socketName[0] = "Không có";
                    }
                    dialogText = dialogText + "\n Lỗ " + (socket + 1) + ":" + socketName[0];
                }
            }
            if ((BaseScreen.mode == 0 && this.context.player.equipment[super.slot][8] > 0) || (BaseScreen.mode == 1 && super.items[super.itemIndex][8] > 0)) {
                final String enhanceText = dialogText + "\nCường Hóa:+";
                if (BaseScreen.mode == 0) {
                    final int bonus = TextUtil.readField(super.gfx.weaponNames, this.context.player.stats[15 + super.slot] - 1, 13, 0, null, false)
                            * ((super.slot == 0) ? GameContext.getUpgradeBonus(this.context.player.equipment[super.slot][8]) : (int) this.context.player.equipment[super.slot][8]);
                    dialogText = enhanceText + ((super.slot == 0) ? bonus * 3 : bonus) + ((super.slot == 0) ? "Công Kích" : "Phòng Ngự");
                }
                else {
                    final int bonus = TextUtil.readField(super.gfx.weaponNames, super.items[super.itemIndex][0], 13, 0, null, false)
                            * ((super.items[super.itemIndex][3] == 1) ? GameContext.getUpgradeBonus(super.items[super.itemIndex][8]) : (int) super.items[super.itemIndex][8]);
                    dialogText = enhanceText + ((super.items[super.itemIndex][3] == 1) ? bonus * 3 : bonus) + ((super.items[super.itemIndex][3] == 1) ? "Công Kích" : "Phòng Ngự");
                }
            }
            // This overwrites descLines, which the info box also uses, so leaving the popup with
            // back sets lastSlot to -1 to force the info box to rewrap its own text.
            this.descLines = TextUtil.wrapText(this.describeItem((BaseScreen.mode == 1) ? (int) super.itemIndex : (int) super.slot) + ":\n" + this.describeStats((BaseScreen.mode == 1) ? (int) super.itemIndex : (int) super.slot) + dialogText, 142, false, 0, true);
            // Drawing starts at line dialogScroll, which the up and down keys move in handleInput.
            DialogHelper.forContext(this.context).drawLines(g, TextUtil.width / 2 - 76 + 5, TextUtil.height / 2 - 72 + 5, 162, 139, this.descLines, this.dialogScroll, null, 16777215, 0, false);
            // About 134 px of the popup holds text, so with lineHeight 14 there are 134 / 14 = 9
            // visible lines. The up arrow shows when lines are hidden above, the down arrow when
            // more remain below.
            final int maxVisible = 134 / super.gfx.lineHeight;
            if (this.dialogScroll > 0) {
                super.gfx.drawSprite(g, super.gfx.pointerSprite, TextUtil.width / 2 - 10, TextUtil.height / 2 + 72 - 15, 4, 2, null);
            }
            if (this.dialogScroll + maxVisible < this.descLines.length) {
                super.gfx.drawSprite(g, super.gfx.pointerSprite, TextUtil.width / 2 + 2, TextUtil.height / 2 + 72 - 15, 4, 3, null);
            }
            this.drawButton(g, TextUtil.width / 2 - 76, TextUtil.height / 2 + 72, 2);
        }
        // The socket picker lists one row per socket 24 px apart, each with the socket's icon and
        // name, or the none label for an empty socket.
        if (super.panelMode == 3) {
            final byte socketCount = this.slotsFor((BaseScreen.mode == 1) ? (int) super.items[super.itemIndex][0] : (this.context.player.stats[15 + super.slot] - 1));
            super.gfx.drawPanelFrame(g, TextUtil.width / 2 - 72 - 5, TextUtil.height / 2 - 60, 154, 120, 15196085, 16, 16, 1, 5, 0, false);
            super.gfx.drawSprite(g, super.gfx.pointerSprite, TextUtil.width / 2, TextUtil.height / 2 + 20, 16, -1, null);
            final short socketX = (short) (TextUtil.width / 2 - 72 + 20);
            // socketY starts 16 px below the panel top; row 2 sits at 16 + 48 = 64 px.
            for (int socket = 0; socket < socketCount; ++socket) {
                final short socketY = (short) (TextUtil.height / 2 - 60 + 16 + socket * 24);
                super.gfx.drawSprite(g, super.gfx.iconSprite, socketX, socketY, 8, BaseScreen.selectedIcon, null);
                // Filled sockets take their icon from field 14 and their name from part 0 of the
                // '/'-split name field, with the id offset by socketBase.
                if (((BaseScreen.mode == 0) ? this.context.player.equipment[super.slot][socket + 5] : super.items[super.itemIndex][socket + 5]) > 0) {
                    final byte icon = (byte) TextUtil.readField(super.gfx.itemTable, ((BaseScreen.mode == 0) ? this.context.player.equipment[super.slot][socket + 5] : super.items[super.itemIndex][socket + 5]) + this.context.player.socketBase - 1, 14, 0, null, false);
                    super.gfx.drawSprite(g, super.gfx.iconSprite, socketX - 7, socketY - 7, 9, icon, null);
                    final String[] socketName = {""};
                    TextUtil.readField(super.gfx.itemTable, ((BaseScreen.mode == 0) ? this.context.player.equipment[super.slot][socket + 5] : super.items[super.itemIndex][socket + 5]) + this.context.player.socketBase - 1, 0, 0, socketName, false);
                    // Part 0 of the split record is the short name shown in the list; part 1, used
                    // just below, is the description shown at the bottom.
                    socketName[0] = TextUtil.split(socketName[0], '/')[0];
                    TextUtil.drawString(socketName[0], socketX + 20, socketY - 9, g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    TextUtil.drawString("Không có", socketX + 20, socketY - 9, g, 16777215, 15, Graphics.TOP | Graphics.LEFT);
                }
                if (((BaseScreen.mode == 0) ? this.context.player.equipment[super.slot][5 + super.socketIndex] : super.items[super.itemIndex][5 + super.socketIndex]) > 0) {
                    final String[] socketDesc = {""};
                    TextUtil.readField(super.gfx.itemTable, ((BaseScreen.mode == 0) ? this.context.player.equipment[super.slot][5 + super.socketIndex] : super.items[super.itemIndex][5 + super.socketIndex]) + this.context.player.socketBase - 1, 0, 0, socketDesc, false);
                    socketDesc[0] = TextUtil.split(socketDesc[0], '/')[1];
                    TextUtil.drawString(socketDesc[0], TextUtil.width / 2, TextUtil.height / 2 + 60 - 35, g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                }
                if (socket == super.socketIndex) {
                    final int frame = this.context.ticks[0] / 2 % 3 + 1;
                    super.gfx.drawSprite(g, super.gfx.iconSprite, socketX + frame, socketY + frame, 5, 2, null);
                }
            }
            this.drawButton(g, TextUtil.width / 2 - 72, TextUtil.height / 2 + 60, 3);
        }
        // The enchant view has one row for the weapon enchant, read from field 4 of equipment[0]
        // in mode 0 whatever slot is selected, or from the bag entry in mode 1.
        if (super.panelMode == 4) {
            super.gfx.drawPanelFrame(g, TextUtil.width / 2 - 72 - 5, TextUtil.height / 2 - 36, 154, 72, 15196085, 16, 16, 1, 5, 0, false);
            super.gfx.drawSprite(g, super.gfx.pointerSprite, TextUtil.width / 2, TextUtil.height / 2, 16, -1, null);
            final short dialogX = (short) (TextUtil.width / 2 - 72 + 20);
            final short dialogY = (short) (TextUtil.height / 2 - 36 + 16);
            super.gfx.drawSprite(g, super.gfx.iconSprite, dialogX, dialogY, 8, BaseScreen.selectedIcon, null);
            // The enchant id is offset by gemLevel, the same offset the stat rows use for their
            // enchant values.
            if (((BaseScreen.mode == 0) ? this.context.player.equipment[0][4] : super.items[super.itemIndex][4]) > 0) {
                final byte icon = (byte) TextUtil.readField(super.gfx.itemTable, ((BaseScreen.mode == 0) ? this.context.player.equipment[0][4] : super.items[super.itemIndex][4]) + this.context.player.gemLevel - 1, 14, 0, null, false);
                super.gfx.drawSprite(g, super.gfx.iconSprite, dialogX - 7, dialogY - 7, 9, icon, null);
                final String[] enchantName = {""};
                TextUtil.readField(super.gfx.itemTable, ((BaseScreen.mode == 0) ? this.context.player.equipment[0][4] : super.items[super.itemIndex][4]) + this.context.player.gemLevel - 1, 0, 0, enchantName, false);
                enchantName[0] = TextUtil.split(enchantName[0], '/')[0];
                TextUtil.drawString(enchantName[0], dialogX + 20, dialogY - 9, g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
                TextUtil.readField(super.gfx.itemTable, ((BaseScreen.mode == 0) ? this.context.player.equipment[0][4] : super.items[super.itemIndex][4]) + this.context.player.gemLevel - 1, 0, 0, enchantName, false);
                enchantName[0] = TextUtil.split(enchantName[0], '/')[1];
                TextUtil.drawString(enchantName[0], TextUtil.width / 2, TextUtil.height / 2 + 36 - 45, g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
            }
            else {
                TextUtil.drawString("Không có", dialogX + 20, dialogY - 9, g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
            }
            final int frame = this.context.ticks[0] / 2 % 3 + 1;
            super.gfx.drawSprite(g, super.gfx.iconSprite, dialogX + frame, dialogY + frame, 5, 2, null);
            this.drawButton(g, TextUtil.width / 2 - 72, TextUtil.height / 2 + 36, 3);
        }
        // Lists 5, 6 and 7 share one layout: up to four rows from dialogScroll, each with the name
        // and the count from column 1, plus the description of the row under the cursor at the
        // bottom.
        if (super.panelMode == 5) {
            super.gfx.drawPanelFrame(g, TextUtil.width / 2 - 72 - 5, TextUtil.height / 2 - 72, 154, 144, 15196085, 16, 16, 1, 5, 0, false);
            // An empty list shows the none label and a button drawn with argument 2 instead of 3.
            if (this.context.player.cardCount == 0) {
                TextUtil.drawString("Không có", TextUtil.width / 2, TextUtil.height / 2 - TextUtil.font.getHeight() / 2, g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                this.drawButton(g, TextUtil.width / 2 - 72, TextUtil.height / 2 + 72, 2);
            }
            else {
                super.gfx.drawSprite(g, super.gfx.pointerSprite, TextUtil.width / 2, TextUtil.height / 2 + 32, 16, -1, null);
                // The loop runs over every entry but draws only the first four, entries
                // dialogScroll to dialogScroll + 3.
                for (int entry = 0; entry < this.context.player.cardCount; ++entry) {
                    if (entry <= 3) {
                        final short entryX = (short) (TextUtil.width / 2);
                        final short entryY = (short) (TextUtil.height / 2 - 72 + 8 + entry * 24);
                        final String[] entryName = {""};
                        // Column 0 of each card row is the item id read from itemTable;
                        // handleInput filled these rows from stockRows.
                        TextUtil.readField(super.gfx.itemTable, this.context.player.cards[entry + this.dialogScroll][0], 0, 0, entryName, false);
                        entryName[0] = TextUtil.split(entryName[0], '/')[0];
                        TextUtil.drawString(entryName[0] + "   " + this.context.player.cards[entry + this.dialogScroll][1], entryX, entryY, g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                        // cursor is an absolute list index, so the highlight compares it with
                        // entry + dialogScroll rather than with the row number.
                        if (entry + this.dialogScroll == super.cursor) {
                            final String[] entryDesc = {""};
                            TextUtil.readField(super.gfx.itemTable, this.context.player.cards[entry + this.dialogScroll][0], 0, 0, entryDesc, false);
                            entryDesc[0] = TextUtil.split(entryDesc[0], '/')[1];
                            TextUtil.drawString(entryDesc[0], TextUtil.width / 2, TextUtil.height / 2 + 72 - 35, g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                            final int frame = this.context.ticks[0] / 2 % 3 + 1;
                            super.gfx.drawSprite(g, super.gfx.iconSprite, TextUtil.width / 2 - 5 + frame, entryY + 10 + frame, 5, 2, null);
                        }
                    }
                }
                // Scroll arrows appear only for more than four entries, and they follow the cursor
                // position rather than dialogScroll: the up arrow shows unless the cursor is on
                // the first entry, the down arrow unless it is on the last.
                if (this.context.player.cardCount > 4) {
                    if (super.cursor > 0) {
                        super.gfx.drawSprite(g, super.gfx.pointerSprite, TextUtil.width / 2 - 10, TextUtil.height / 2 + 72 - 10, 4, 2, null);
                    }
                    if (1 + super.cursor < this.context.player.cardCount) {
                        super.gfx.drawSprite(g, super.gfx.pointerSprite, TextUtil.width / 2 + 2, TextUtil.height / 2 + 72 - 10, 4, 3, null);
                    }
                }
                this.drawButton(g, TextUtil.width / 2 - 72, TextUtil.height / 2 + 72, 3);
            }
        }
        // The gem list mirrors the card list, reading player.gems and gemCount.
        if (super.panelMode == 6) {
            super.gfx.drawPanelFrame(g, TextUtil.width / 2 - 72 - 5, TextUtil.height / 2 - 72, 154, 144, 15196085, 16, 16, 1, 5, 0, false);
            if (this.context.player.gemCount == 0) {
                TextUtil.drawString("Không có", TextUtil.width / 2, TextUtil.height / 2 - TextUtil.font.getHeight() / 2, g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                this.drawButton(g, TextUtil.width / 2 - 72, TextUtil.height / 2 + 72, 2);
            }
            else {
                super.gfx.drawSprite(g, super.gfx.pointerSprite, TextUtil.width / 2, TextUtil.height / 2 + 32, 16, -1, null);
                for (int entry = 0; entry < this.context.player.gemCount; ++entry) {
                    if (entry <= 3) {
                        final short entryX = (short) (TextUtil.width / 2);
                        final short entryY = (short) (TextUtil.height / 2 - 72 + 8 + entry * 24);
                        final String[] entryName = {""};
                        TextUtil.readField(super.gfx.itemTable, this.context.player.gems[entry + this.dialogScroll][0], 0, 0, entryName, false);
                        entryName[0] = TextUtil.split(entryName[0], '/')[0];
                        TextUtil.drawString(entryName[0] + "   " + this.context.player.gems[entry + this.dialogScroll][1], entryX, entryY, g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                        if (entry + this.dialogScroll == super.cursor) {
                            final String[] entryDesc = {""};
                            TextUtil.readField(super.gfx.itemTable, this.context.player.gems[entry + this.dialogScroll][0], 0, 0, entryDesc, false);
                            entryDesc[0] = TextUtil.split(entryDesc[0], '/')[1];
                            TextUtil.drawString(entryDesc[0], TextUtil.width / 2, TextUtil.height / 2 + 72 - 35, g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                            final int frame = this.context.ticks[0] / 2 % 3 + 1;
                            super.gfx.drawSprite(g, super.gfx.iconSprite, TextUtil.width / 2 - 5 + frame, entryY + 10 + frame, 5, 2, null);
                        }
                    }
                }
                if (this.context.player.gemCount > 4) {
                    if (super.cursor > 0) {
                        super.gfx.drawSprite(g, super.gfx.pointerSprite, TextUtil.width / 2 - 10, TextUtil.height / 2 + 72 - 10, 4, 2, null);
                    }
                    if (1 + super.cursor < this.context.player.gemCount) {
                        super.gfx.drawSprite(g, super.gfx.pointerSprite, TextUtil.width / 2 + 2, TextUtil.height / 2 + 72 - 10, 4, 3, null);
                    }
                }
                this.drawButton(g, TextUtil.width / 2 - 72, TextUtil.height / 2 + 72, 3);
            }
        }
        // The bless list uses a different frame colour and draws no scroll arrows.
        if (super.panelMode == 7) {
            super.gfx.drawPanelFrame(g, TextUtil.width / 2 - 72 - 5, TextUtil.height / 2 - 72, 154, 144, 16771517, 16, 16, 1, 5, 0, false);
            if (this.context.player.blessCount == 0) {
                TextUtil.drawString("Không có", TextUtil.width / 2, TextUtil.height / 2 - TextUtil.font.getHeight() / 2, g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                this.drawButton(g, TextUtil.width / 2 - 72, TextUtil.height / 2 + 72, 2);
            }
            else {
                super.gfx.drawSprite(g, super.gfx.pointerSprite, TextUtil.width / 2, TextUtil.height / 2 + 32, 16, -1, null);
                for (int entry = 0; entry < this.context.player.blessCount; ++entry) {
                    if (entry <= 3) {
                        final short entryX = (short) (TextUtil.width / 2);
                        final short entryY = (short) (TextUtil.height / 2 - 72 + 8 + entry * 24);
                        final String[] entryName = {""};
                        TextUtil.readField(super.gfx.itemTable, this.context.player.blessItems[entry + this.dialogScroll][0], 0, 0, entryName, false);
                        entryName[0] = TextUtil.split(entryName[0], '/')[0];
                        TextUtil.drawString(entryName[0] + "   " + this.context.player.blessItems[entry + this.dialogScroll][1], entryX, entryY, g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                        if (entry + this.dialogScroll == super.cursor) {
                            final String[] entryDesc = {""};
                            TextUtil.readField(super.gfx.itemTable, this.context.player.blessItems[entry + this.dialogScroll][0], 0, 0, entryDesc, false);
                            entryDesc[0] = TextUtil.split(entryDesc[0], '/')[1];
                            TextUtil.drawString(entryDesc[0], TextUtil.width / 2, TextUtil.height / 2 + 72 - 35, g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                            final int frame = this.context.ticks[0] / 2 % 3 + 1;
                            super.gfx.drawSprite(g, super.gfx.iconSprite, TextUtil.width / 2 - 5 + frame, entryY + 10 + frame, 5, 2, null);
                        }
                    }
                }
                this.drawButton(g, TextUtil.width / 2 - 72, TextUtil.height / 2 + 72, 3);
            }
        }
        // The back button mirrors point 1 horizontally, so its x is the screen width minus that
        // point's x.
        final short[] backPos = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 1);
        this.drawButton(g, TextUtil.width - backPos[0], backPos[1], 3);
        // Marks the frame as drawn; handleInput sets bit 1 again after each handled input.
        this.context.dirtyFlags = 0;
    }

    /**
     * key is a key code or 0 and pointer is a packed position or 0. A pointer tap is converted
     * into a key code first, then a single switch handles both kinds of input.
     */
    final void handleInput(int key, final int pointer) {
        // Only the pointer translation is skipped while the player is busy or a shop or dialog is
        // open. A key code passed in still reaches the switch below.
        if (!this.context.player.busyFlag && !this.context.player.shopOpen && !this.context.player.dialogOpen) {
            // Every call reopens the bag page for the current slot and recounts totalItems, so the
            // grid always reflects the current inventory before hit testing.
            super.gfx.begin();
            this.openPage(2, super.slot);
            super.totalItems = this.countItems(0);
            // The layout of buttons is rebuilt from scratch for each tap, so hitButton only sees
            // the buttons that belong to the current state.
            if (pointer != 0) {
                // pointer position is packed as (x << 16) | y
                final int px = pointer >> 16;
                final int py = pointer & 0xFFFF;
                super.gfx.clearButtons();
                // Two fixed soft buttons return -6 (confirm) and -7 (back); they are checked first
                // in every state.
                super.gfx.addButton(0, 33, 250, 20, 20, -6, false);
                super.gfx.addButton(1, 187, 250, 20, 20, -7, false);
                key = super.gfx.hitButton(px, py);
                // With the browser closed, one large button covering most of the screen returns
                // -6, which the switch treats as opening the browser; handleOpen also receives the
                // tap.
                if (BaseScreen.touchMode == 0) {
                    super.gfx.addButton(2, 32, 70, 176, 185, -6, false);
                    key = super.gfx.hitButton(px, py);
                    this.handleOpen(px, py, BaseScreen.focus);
                }
                else if (super.panelMode == 0) {
                    // A tap in the main panel drops any preview before the selection can change.
                    deltaEvasion = 0;
                    deltaMagic = 0;
                    deltaBlock = 0;
                    deltaAccuracy = 0;
                    deltaCritical = 0;
                    deltaSpeed = 0;
                    deltaDef = 0;
                    deltaAtk = 0;
                    deltaMaxHp = 0;
                    deltaHp = 0;
                    deltaResist = 0;
                    this.textScroll = 0;
                    this.scrollTick = 0;
                    // slotHit records whether any slot box contained the tap, so the arrow buttons
                    // and grid are tested only when no slot was hit.
                    boolean slotHit = false;
                    // Slot and grid taps are tested only when neither soft button matched.
                    if (key == 0) {
                        final int[] rect = new int[4];
                        // Each of the nine slots is tested in turn; if boxes overlapped, the later
                        // slot would win because the loop does not stop on a hit.
                        for (int k = 0; k < 9; ++k) {
                            final short[] slotPos = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, k + 8);
                            rect[0] = slotPos[0] - 9;
                            rect[1] = slotPos[1] - 9;
                            rect[2] = slotPos[0] + 9;
                            rect[3] = slotPos[1] + 9;
                            // Each slot's hit box is 18 x 18 px around its layout point. Tapping
                            // the slot already selected in mode 0 becomes Canvas.KEY_NUM5,
                            // the same as the confirm key. Any hit switches to slot browsing and
                            // forces the info text to rebuild.
                            if (TextUtil.inRect(rect, px, py)) {
                                if (k == super.slot && BaseScreen.mode == 0) {
                                    key = Canvas.KEY_NUM5;
                                }
                                BaseScreen.mode = 0;
                                super.lastItemIndex = -1;
                                super.lastSlot = -1;
                                super.slot = (short) k;
                                super.itemIndex = 0;
                                this.openPage(2, super.slot);
                                super.totalItems = this.countItems(0);
                                slotHit = true;
                            }
                        }
                        // Outside the slots, the arrow buttons are added on top of the two soft
                        // buttons already registered.
                        if (!slotHit) {
                            super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 8);
                            final short[] arrowPos = super.gfx.layoutPoint(null, super.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 5);
                            // Outside the slots, four arrow buttons give the number-pad codes
                            // KEY_NUM2, KEY_NUM8, KEY_NUM1 and KEY_NUM3. The switch treats these as up, down, previous slot
                            // and next slot.
                            super.gfx.addButton(0, arrowPos[0] - 9, arrowPos[1] - 50, 15, 20, Canvas.KEY_NUM2, false);
                            super.gfx.addButton(1, arrowPos[0] - 9, arrowPos[1] - 10, 15, 20, Canvas.KEY_NUM8, false);
                            super.gfx.addButton(2, 34, 73, 15, 15, Canvas.KEY_NUM1, false);
                            super.gfx.addButton(3, 188, 72, 15, 15, Canvas.KEY_NUM3, false);
                            // When no arrow button matched either, the tap is mapped onto the bag
                            // grid.
                            if ((key = super.gfx.hitButton(px, py)) == 0) {
                                final byte gridCols = super.gridDims[0];
                                // This repeats drawPanel's row and page arithmetic so a tap lands
                                // on the same cell the player sees.
                                final int rows = super.totalItems / gridCols + (super.totalItems % gridCols + (gridCols - 1)) / gridCols;
                                int visibleRows = rows;
                                if (rows > super.gridDims[1]) {
                                    visibleRows = super.gridDims[1];
                                }
                                final int pageStart = super.itemIndex / (visibleRows * gridCols) * (visibleRows * gridCols);
                                final int cell;
                                // gridHit returns a cell number within the visible page, counted
                                // from the grid origin (89, 93) with square cells of gridDims[2]
                                // px, or -1. Adding pageStart gives the absolute index, and cells
                                // past totalItems are ignored.
                                if ((cell = TextUtil.gridHit(px, py, visibleRows, gridCols, 89, 93, super.gridDims[2], super.gridDims[2], 0, 0)) != -1 && cell + pageStart < super.totalItems) {
                                    // A second tap on the selected cell becomes confirm (KEY_NUM5),
                                    // which opens the action list.
                                    if (cell + pageStart == super.itemIndex && BaseScreen.mode == 1) {
                                        key = Canvas.KEY_NUM5;
                                    }
                                    super.itemIndex = (short) (cell + pageStart);
                                    BaseScreen.mode = 1;
                                    super.lastItemIndex = -1;
                                    super.lastSlot = -1;
                                }
                            }
                        }
                    }
                }
                else if (super.panelMode == 1) {
                    // The action list replaces the main buttons with its own confirm and back
                    // buttons on the popup's bottom row.
                    super.gfx.clearButtons();
                    // popupHeight matches drawPanel, so the buttons sit 19 px above the popup's
                    // lower edge.
                    final short popupHeight = (short) (24 * (super.optionIds.length + 1));
                    super.gfx.addButton(0, TextUtil.width / 2 - 35, TextUtil.height / 2 - popupHeight / 2 + (popupHeight - 19), 18, 18, -6, false);
                    super.gfx.addButton(1, TextUtil.width / 2 + 17, TextUtil.height / 2 - popupHeight / 2 + (popupHeight - 19), 18, 18, -7, false);
                    key = super.gfx.hitButton(px, py);
                    final int optionHit;
                    // Option rows are 25 px tall from x = width / 2 - 38. A tap on the option
                    // already selected becomes confirm; any other hit only moves the cursor.
                    if ((optionHit = TextUtil.gridHit(px, py, super.optionIds.length, 1, TextUtil.width / 2 - 38, TextUtil.height / 2 - popupHeight / 2, 73, 25, 0, 0)) != -1) {
                        if (optionHit == super.cursor) {
                            key = Canvas.KEY_NUM5;
                        }
                        super.cursor = (short) optionHit;
                    }
                }
                else if (super.panelMode == 2) {
                    // The details popup gets scroll buttons that return KEY_NUM2 and KEY_NUM8,
                    // which the direction case uses to move dialogScroll, plus a back button.
                    super.gfx.clearButtons();
                    super.gfx.addButton(0, 106, 214, 11, 11, Canvas.KEY_NUM2, false);
                    super.gfx.addButton(1, 121, 214, 11, 11, Canvas.KEY_NUM8, false);
                    super.gfx.addButton(2, 180, 214, 18, 15, -7, false);
                    key = super.gfx.hitButton(px, py);
                }
                else if (super.panelMode == 3) {
                    // The socket picker tests its rows as a single column of socketCount cells,
                    // each 24 px high, starting at (56, 104).
                    super.gfx.clearButtons();
                    final byte socketCount = this.slotsFor((BaseScreen.mode == 1) ? (int) super.items[super.itemIndex][0] : (this.context.player.stats[15 + super.slot] - 1));
                    super.gfx.addButton(0, 47, 205, 18, 15, -6, false);
                    super.gfx.addButton(1, 176, 205, 18, 15, -7, false);
                    key = super.gfx.hitButton(px, py);
                    final int socketHit;
                    // A second tap on the same socket becomes confirm, which opens the card list
                    // for that socket.
                    if ((socketHit = TextUtil.gridHit(px, py, socketCount, 1, 56, 104, 22, 24, 0, 0)) != -1) {
                        if (socketHit == super.socketIndex) {
                            key = Canvas.KEY_NUM5;
                        }
                        super.socketIndex = (short) socketHit;
                    }
                }
                else if (super.panelMode == 4) {
                    // The enchant view returns -5 for a tap on its one row; the switch treats -5
                    // like confirm and opens the gem list.
                    super.gfx.clearButtons();
                    super.gfx.addButton(0, 47, 180, 18, 15, -6, false);
                    super.gfx.addButton(1, 176, 180, 18, 15, -7, false);
                    super.gfx.addButton(2, 56, 129, 22, 22, -5, false);
                    key = super.gfx.hitButton(px, py);
                }
                else if (super.panelMode == 5 || super.panelMode == 6 || super.panelMode == 7) {
                    // All three item lists share the same scroll, confirm and back buttons.
                    super.gfx.clearButtons();
                    super.gfx.addButton(0, 106, 214, 11, 11, Canvas.KEY_NUM2, false);
                    super.gfx.addButton(1, 121, 214, 11, 11, Canvas.KEY_NUM8, false);
                    super.gfx.addButton(2, 47, 214, 18, 15, -6, false);
                    super.gfx.addButton(3, 176, 214, 18, 15, -7, false);
                    key = super.gfx.hitButton(px, py);
                }
            }
        }
        // Any input at all forces the next frame to recompute the preview.
        if (key != 0 || pointer != 0) {
            super.lastItemIndex = -1;
        }
        // A plain break out of this switch runs clearKeyState and clearButtons at the bottom. Cases
        // that already called them, or must skip them, leave with break handled.
        handled: {
            // Every case zeroes the eleven delta fields first, so a preview never outlives the key
            // that changed the selection.
            switch (key) {
                // Back: with the browser open and no popup, it closes the browser and resets every
                // selection field. items is dropped and totalItems returns to one page.
                case -7: {
                    deltaResist = 0;
                    deltaEvasion = 0;
                    deltaMagic = 0;
                    deltaBlock = 0;
                    deltaAccuracy = 0;
                    deltaCritical = 0;
                    deltaSpeed = 0;
                    deltaDef = 0;
                    deltaAtk = 0;
                    deltaMaxHp = 0;
                    deltaHp = 0;
                    // This check comes before the panelMode switch, so back from the plain browser
                    // closes only the browser, not the whole screen.
                    if (BaseScreen.touchMode == 1 && super.panelMode == 0) {
                        this.textScroll = 0;
                        this.scrollTick = 0;
                        BaseScreen.touchMode = 0;
                        super.socketIndex = 0;
                        super.cursor = 0;
                        super.itemIndex = 0;
                        super.slot = 0;
                        BaseScreen.mode = 0;
                        super.lastItemIndex = -1;
                        super.lastSlot = -1;
                        super.items = null;
                        super.totalItems = (short) (super.gridDims[0] * super.gridDims[1]);
                        break;
                    }
                    // Popups step back one level: the card list returns to the socket picker (3),
                    // the gem list to the enchant view (4), and every other popup returns to
                    // panelMode 0.
                    switch (super.panelMode) {
                        // With the browser closed and no popup, back closes the screen through
                        // close() and returns at once, skipping key cleanup, the focus reset and
                        // the dirty flag.
                        case 0: {
                            this.context.pendingFlag = false;
                            super.itemIndex = 0;
                            super.slot = 0;
                            this.close();
                            return;
                        }
                        // buildActionList never clears optionFlags, and each path here that leaves
                        // panelMode 1 calls resetOptions before a new list can be built.
                        case 1: {
                            super.cursor = 0;
                            this.resetOptions();
                            super.panelMode = 0;
                            break;
                        }
                        // The details popup overwrote descLines, so lastSlot is cleared to make
                        // the info box rewrap its own text.
                        case 2: {
                            super.panelMode = 0;
                            super.lastSlot = -1;
                            break;
                        }
                        case 3: {
                            super.socketIndex = 0;
                            super.panelMode = 0;
                            break;
                        }
                        case 4: {
                            super.panelMode = 0;
                            break;
                        }
                        // cursor is reset because it indexes the list being left, and the picker
                        // below uses socketIndex instead.
                        case 5: {
                            super.cursor = 0;
                            super.panelMode = 3;
                            break;
                        }
                        case 6: {
                            super.cursor = 0;
                            super.panelMode = 4;
                            break;
                        }
                        case 7: {
                            super.cursor = 0;
                            super.panelMode = 0;
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                // Confirm: -6 from the soft button, -5 from the enchant row, and KEY_NUM5 from
                // keys or a repeated tap all go through this case.
                case -6:
                case -5:
                case Canvas.KEY_NUM5: {
                    deltaResist = 0;
                    deltaEvasion = 0;
                    deltaMagic = 0;
                    deltaBlock = 0;
                    deltaAccuracy = 0;
                    deltaCritical = 0;
                    deltaSpeed = 0;
                    deltaDef = 0;
                    deltaAtk = 0;
                    deltaMaxHp = 0;
                    deltaHp = 0;
                    // With the browser closed, confirm only opens it and loads the page for the
                    // current slot.
                    if (BaseScreen.touchMode == 0) {
                        this.textScroll = 0;
                        this.scrollTick = 0;
                        BaseScreen.touchMode = 1;
                        super.lastItemIndex = -1;
                        super.lastSlot = -1;
                        this.openPage(2, super.slot);
                        super.totalItems = this.countItems(0);
                    }
                    else if (super.panelMode == 0) {
                        // Slot 8 never gets an action list, because it is limited to slots 0 to 7
                        // with an equipped id.
                        if (BaseScreen.mode == 0 && super.slot <= 7 && this.context.player.stats[15 + super.slot] > 0) {
                            this.buildActionList(super.slot);
                            super.panelMode = 1;
                        }
                        // A bag entry needs a loaded items array and a valid index before its
                        // action list is built.
                        if (BaseScreen.mode == 1 && super.items != null && super.itemIndex < super.items.length) {
                            this.buildActionList(super.itemIndex);
                            super.panelMode = 1;
                        }
                    }
                    else if (super.panelMode == 1) {
                        // optionIds[cursor] is the optionFlags index chosen in buildActionList: 0
                        // equips, 2 uses, 4 opens the enhance list, 5 the socket picker, 6 the
                        // enchant view, 8 the details and 9 removes the stack.
                        switch (super.optionIds[super.cursor]) {
                            // Equipping reads the bag item's name before any swap, because the
                            // swaps change the entry that items[itemIndex] points at.
                            case 0: {
                                final String[] nameOut = {""};
                                TextUtil.readField(this.context.screen.weaponNames, super.items[super.itemIndex][0], 0, 0, nameOut, false);
                                nameOut[0] = TextUtil.split(nameOut[0], '/')[0];
                                if (super.items[super.itemIndex][9] > 0) {
                                    nameOut[0] = "Tuyệt Vời" + nameOut[0];
                                }
                                // Type 1 goes to slot 0; any other type goes to slot type - 1, so
                                // type 3 lands in slot 2.
                                if (super.items[super.itemIndex][3] == 1) {
                                    // equipment[0][0] uses the same plus-one ids, hence the -1.
                                    // The first call removes the old weapon's stats; the second,
                                    // after both swaps, adds the stats of the weapon now in slot
                                    // 0.
                                    this.applyItemStats(this.context.player.equipment[0][0] - 1, -1);
                                    // setLook updates the appearance from field 15 of the new
                                    // item's record: look 0 for the weapon, and look 1 below for
                                    // type 2.
                                    super.gfx.setLook(0, TextUtil.readField(this.context.screen.weaponNames, super.items[super.itemIndex][0], 15, 0, null, false));
                                    this.swapEquip(this.context.player.equipment[0], 1, 0, false);
                                    this.swapEquip(super.items[super.itemIndex], 0, 0, false);
                                    this.applyItemStats(this.context.player.equipment[0][0] - 1, 1);
                                }
                                else {
                                    // The stats of whatever is equipped in the target slot are
                                    // removed before the swap, while its id is still in place.
                                    this.applyItemStats(this.context.player.equipment[super.items[super.itemIndex][3] - 1][0] - 1, -1);
                                    if (super.items[super.itemIndex][3] == 2) {
                                        super.gfx.setLook(1, TextUtil.readField(this.context.screen.weaponNames, super.items[super.itemIndex][0], 15, 0, null, false));
                                    }
                                    // The swap overwrites the bag entry, which is why its id is
                                    // copied into itemDeListed right after.
                                    this.swapEquip(this.context.player.equipment[super.items[super.itemIndex][3] - 1], 1, super.items[super.itemIndex][3] - 1, false);
                                    // keep a copy, the entry is overwritten by the swap
                                    final short[] itemDeListed = new short[4];
                                    itemDeListed[0] = super.items[super.itemIndex][0];
                                    itemDeListed[1] = super.items[super.itemIndex][1];
                                    itemDeListed[2] = super.items[super.itemIndex][2];
                                    itemDeListed[3] = super.items[super.itemIndex][3];
                                    this.swapEquip(super.items[super.itemIndex], 0, super.items[super.itemIndex][3] - 1, false);
                                    // The bag id is used without the -1 because bag ids, unlike
                                    // equipment ids, are not stored plus one.
                                    this.applyItemStats(itemDeListed[0], 1);
                                }
                                // Equipping can complete the enhancement set as well, so
                                // achievement 28 is checked here as in enhanceItem.
                                if (this.allSlotsEnhanced(6)) {
                                    this.context.grantAchievement(28, true);
                                }
                                this.textScroll = 0;
                                this.scrollTick = 0;
                                super.panelMode = 0;
                                super.cursor = 0;
                                super.lastSlot = -1;
                                // The confirmation joins texts[102] with the name read before the
                                // swap.
                                DialogHelper.forContext(this.context).show(this.context.texts[102] + nameOut[0], null, 2);
                                super.lastItemIndex = -1;
                                this.resetOptions();
                                break;
                            }
                            case 2: // su dung
                            {
                                // One item is taken from the stack only if player.useItem accepts
                                // its id; the panel closes either way.
                                if (this.context.player.useItem(super.items[super.itemIndex][0])) {
                                    // Passing -1 removes one unit of the used item; the other
                                    // fields are zero because only id, type and field 1 identify
                                    // the stack here.
                                    this.updateInventory(super.items[super.itemIndex][0], super.items[super.itemIndex][3], -1, super.items[super.itemIndex][1], 0, 0, 0, 0, 0, 0);
                                }
                                this.openPage(2, super.slot);
                                super.panelMode = 0;
                                super.cursor = 0;
                                this.resetOptions();
                                break;
                            }
                            // Enhancing reads the level from the slot in mode 0 or the bag entry
                            // in mode 1.
                            case 4: {
                                short level;
                                if (BaseScreen.mode == 0) {
                                    level = this.context.player.equipment[super.slot][8];
                                }
                                else {
                                    level = super.items[super.itemIndex][8];
                                }
                                // At level 9 only a message shows and panelMode stays 1, so the
                                // action list remains open. This check is what keeps enhanceItem
                                // from indexing successRates at 9.
                                if (level == 9) {
                                    DialogHelper.forContext(this.context).show("Cường hóa đã đạt cấp cuối rồi", null, 2);
                                    break;
                                }
                                this.dialogScroll = 0;
                                // countType13Items also rebuilds player.blessItems, which the
                                // bless list and enhanceItem read next.
                                this.context.player.blessCount = this.countType13Items();
                                super.panelMode = 7;
                                super.cursor = 0;
                                this.resetOptions();
                                break;
                            }
                            case 5: {
                                super.panelMode = 3;
                                super.cursor = 0;
                                this.resetOptions();
                                break;
                            }
                            case 6: {
                                super.panelMode = 4;
                                super.cursor = 0;
                                this.resetOptions();
                                break;
                            }
                            case 8: {
                                this.dialogScroll = 0;
                                super.panelMode = 2;
                                super.cursor = 0;
                                this.resetOptions();
                                break;
                            }
                            // Removing asks first with texts[91]. On yes, updateInventory gets the
                            // negated count from field 2 plus every field of the entry, so the
                            // whole stack goes.
                            case 9: {
                                // When the dialog is declined the action list stays open, and only
                                // the caches are cleared below.
                                if (DialogHelper.forContext(this.context).confirm(this.context.texts[91], 0)) {
                                    this.updateInventory(super.items[super.itemIndex][0], super.items[super.itemIndex][3], -super.items[super.itemIndex][2], super.items[super.itemIndex][1], super.items[super.itemIndex][4], super.items[super.itemIndex][5], super.items[super.itemIndex][6], super.items[super.itemIndex][7], super.items[super.itemIndex][8], super.items[super.itemIndex][9]);
                                    this.openPage(2, super.slot);
                                    super.panelMode = 0;
                                    super.cursor = 0;
                                    this.resetOptions();
                                }
                                super.lastItemIndex = -1;
                                super.lastSlot = -1;
                                break;
                            }
                            default:
                                break;
                        }
                        // The deltas are cleared again after the chosen action, since equipping or
                        // using changes the stats the preview was measured against.
                        deltaResist = 0;
                        deltaEvasion = 0;
                        deltaMagic = 0;
                        deltaBlock = 0;
                        deltaAccuracy = 0;
                        deltaCritical = 0;
                        deltaSpeed = 0;
                        deltaDef = 0;
                        deltaAtk = 0;
                        deltaMaxHp = 0;
                        deltaHp = 0;
                    }
                    else if (super.panelMode == 3) {
                        // Confirming in the socket picker gathers the type 11 rows of stockRows
                        // into player.cards as [id, count, stock index] and then opens list 5,
                        // even when there are none; the list then shows the none label.
                        this.dialogScroll = 0;
                        this.context.player.cardCount = this.countType11Items();
                        if (this.context.player.cardCount > 0) {
                            this.context.player.cards = new short[this.context.player.cardCount][3];
                            short numItem = 0;
                            // Column 2 keeps each card's row in stockRows, so replaceSlotItem can
                            // consume the right stack later.
                            for (int k = 0; k < super.stockRows.length; ++k) {
                                if (super.stockRows[k][3] == 11) {
                                    this.context.player.cards[numItem][0] = super.stockRows[k][0];
                                    this.context.player.cards[numItem][1] = super.stockRows[k][2];
                                    this.context.player.cards[numItem][2] = (short) k;
                                    numItem++;
                                }
                            }
                        }
                        super.panelMode = 5;
                    }
                    else if (super.panelMode == 4) {
                        // The gem list is built the same way from type 12 rows, and its column 2
                        // is the stock index that enchantItem consumes.
                        this.dialogScroll = 0;
                        // Gem rows have the same layout; enchantItem consumes the chosen gem through
                        // its inventory index.
                        this.context.player.gemCount = this.countType12Items();
                        if (this.context.player.gemCount > 0) {
                            this.context.player.gems = new short[this.context.player.gemCount][3];
                            short numItem = 0;
                            for (int k = 0; k < super.stockRows.length; ++k) {
                                if (super.stockRows[k][3] == 12) {
                                    this.context.player.gems[numItem][0] = super.stockRows[k][0];
                                    this.context.player.gems[numItem][1] = super.stockRows[k][2];
                                    this.context.player.gems[numItem][2] = (short) k;
                                    numItem++;
                                }
                            }
                        }
                        super.panelMode = 6;
                    }
                    else if (super.panelMode == 5) {
                        // The card's itemTable field 2 is the value written into the socket; with
                        // no cards, confirm does nothing and the list stays open.
                        if (this.context.player.cardCount > 0) {
                            // Field 2 of the chosen card's itemTable record is the value stored in
                            // the socket.
                            this.replaceSlotItem(super.itemIndex, TextUtil.readField(super.gfx.itemTable, this.context.player.cards[super.cursor][0], 2, 0, null, false));
                            super.socketIndex = 0;
                            super.cursor = 0;
                            super.panelMode = 0;
                        }
                    }
                    else if (super.panelMode == 6) {
                        if (this.context.player.gemCount > 0) {
                            // The gem's field 2 becomes the enchant id stored in field 4; cursor
                            // and panelMode reset only when a gem exists.
                            this.enchantItem(super.itemIndex, TextUtil.readField(super.gfx.itemTable, this.context.player.gems[super.cursor][0], 2, 0, null, false));
                            super.cursor = 0;
                            super.panelMode = 0;
                        }
                    }
                    else if (super.panelMode == 7 && this.context.player.blessCount > 0) {
                        // The bless item's field 2 is passed as value, and enhanceItem treats
                        // value 2 as a guaranteed success.
                        this.enhanceItem(super.itemIndex, TextUtil.readField(super.gfx.itemTable, this.context.player.blessItems[super.cursor][0], 2, 0, null, false));
                        super.cursor = 0;
                        super.panelMode = 0;
                    }
                    // This case clears key state itself and leaves through break handled, so the
                    // shared cleanup after the switch does not run twice.
                    super.gfx.clearKeyState();
                    super.gfx.clearButtons();
                    break handled;
                }
                // Direction keys: the four negative codes and the four number-pad codes share one
                // case, and the current state decides what they move.
                case -4:
                case -3:
                case -2:
                case -1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM8: {
                    deltaResist = 0;
                    deltaEvasion = 0;
                    deltaMagic = 0;
                    deltaBlock = 0;
                    deltaAccuracy = 0;
                    deltaCritical = 0;
                    deltaSpeed = 0;
                    deltaDef = 0;
                    deltaAtk = 0;
                    deltaMaxHp = 0;
                    deltaHp = 0;
                    // With the browser closed, the left and right codes go to handleKey; down
                    // opens the browser. Up does nothing in this state.
                    if (BaseScreen.touchMode == 0) {
                        // With the layout closed, the side keys go to handleKey and the down
                        // keys open the browser.
                        if (key == -4 || key == -3 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
                            this.handleKey(key, BaseScreen.focus);
                        }
                        if (key == -2 || key == Canvas.KEY_NUM8) {
                            this.textScroll = 0;
                            this.scrollTick = 0;
                            BaseScreen.touchMode = 1;
                            super.lastItemIndex = -1;
                            super.lastSlot = -1;
                            this.openPage(2, super.slot);
                            super.totalItems = this.countItems(0);
                        }
                    }
                    else if (super.panelMode == 0) {
                        this.textScroll = 0;
                        this.scrollTick = 0;
                        // In mode 0 the keys move along the nine slots; in mode 1 they move over
                        // the bag grid.
                        switch (BaseScreen.mode) {
                            case 0: {
                                // Direction keys other than down are passed to cycleIndex over the
                                // 9 slots; down (-2 or KEY_NUM8) moves into the bag grid at its first
                                // cell.
                                if (key != -2 && key != Canvas.KEY_NUM8) {
                                    super.slot = (short) TextUtil.cycleIndex(super.slot, 9, key, 5);
                                    this.openPage(2, super.slot);
                                    super.totalItems = this.countItems(0);
                                    break;
                                }
                                BaseScreen.mode = 1;
                                super.lastItemIndex = -1;
                                super.lastSlot = -1;
                                super.itemIndex = 0;
                                break;
                            }
                            // In the bag grid, up from the top row (itemIndex below the column
                            // count, 6) returns to slot browsing; every other move goes to
                            // moveCursorGrid.
                            case 1: {
                                if (super.itemIndex < super.gridDims[0] && (key == -1 || key == Canvas.KEY_NUM2)) {
                                    BaseScreen.mode = 0;
                                    super.lastItemIndex = -1;
                                    super.lastSlot = -1;
                                    super.itemIndex = 0;
                                    this.openPage(2, super.slot);
                                    super.totalItems = this.countItems(0);
                                    break;
                                }
                                final int rows = super.totalItems / super.gridDims[0] + (super.totalItems % super.gridDims[0] + (super.gridDims[0] - 1)) / super.gridDims[0];
                                // moveCursorGrid receives the full row count, the column count and
                                // the last valid index, so the cursor cannot move past the last
                                // item.
                                super.itemIndex = (short) this.moveCursorGrid(super.itemIndex, rows, super.gridDims[0], super.totalItems - 1, key);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    else if (super.panelMode == 1) {
                        // In the action list, the keys cycle the cursor over optionIds.
                        super.cursor = (byte) TextUtil.cycleIndex(super.cursor, super.optionIds.length, key, 2);
                    }
                    else if (super.panelMode == 2) {
                        final int maxVisible = 134 / super.gfx.lineHeight;
                        if (this.descLines.length > maxVisible) {
                            // The scroll range has descLines.length - maxVisible + 1 positions: 12
                            // lines with 9 visible give 4 positions, 0 to 3.
                            this.dialogScroll = TextUtil.cycleIndex(this.dialogScroll, this.descLines.length - maxVisible + 1, key, 2);
                        }
                    }
                    else if (super.panelMode == 3) {
                        // In the socket picker, the keys cycle socketIndex over the sockets that
                        // slotsFor reports for the selection.
                        final byte socketCount = this.slotsFor((BaseScreen.mode == 1) ? (int) super.items[super.itemIndex][0] : (this.context.player.stats[15 + super.slot] - 1));
                        super.socketIndex = (byte) TextUtil.cycleIndex(super.socketIndex, socketCount, key, 2);
                    }
                    else if (super.panelMode == 5) {
                        if (this.context.player.cardCount > 0) {
                            super.cursor = (byte) TextUtil.cycleIndex(super.cursor, this.context.player.cardCount, key, 2);
                            // Past the third entry, dialogScroll follows the cursor so it stays in
                            // view: cursor 5 gives dialogScroll 2, showing entries 2 to 5 with the
                            // cursor in the bottom row.
                            if (super.cursor > 2) {
                                this.dialogScroll = (short) (super.cursor - 3);
                            }
                        }
                    }
                    else if (super.panelMode == 6) {
                        if (this.context.player.gemCount > 0) {
                            super.cursor = (byte) TextUtil.cycleIndex(super.cursor, this.context.player.gemCount, key, 2);
                            if (super.cursor > 2) {
                                this.dialogScroll = (short) (super.cursor - 3);
                            }
                        }
                    }
                    else if (super.panelMode == 7 && this.context.player.blessCount > 0) {
                        super.cursor = (byte) TextUtil.cycleIndex(super.cursor, this.context.player.blessCount, key, 2);
                        if (super.cursor > 2) {
                            this.dialogScroll = (short) (super.cursor - 3);
                        }
                    }
                    super.gfx.clearKeyState();
                    super.gfx.clearButtons();
                    break handled;
                }
                // KEY_NUM1 moves to the previous slot and wraps from 0 to 8, then returns to slot
                // browsing at the start of the page.
                case Canvas.KEY_NUM1: {
                    deltaResist = 0;
                    deltaEvasion = 0;
                    deltaMagic = 0;
                    deltaBlock = 0;
                    deltaAccuracy = 0;
                    deltaCritical = 0;
                    deltaSpeed = 0;
                    deltaDef = 0;
                    deltaAtk = 0;
                    deltaMaxHp = 0;
                    deltaHp = 0;
                    // Only the open browser without a popup reacts; a plain break here falls
                    // through to the shared key cleanup after the switch.
                    if (BaseScreen.touchMode == 1 && super.panelMode == 0) {
                        this.textScroll = 0;
                        this.scrollTick = 0;
                        if (super.slot == 0) {
                            super.slot = 8;
                        }
                        else {
                            --super.slot;
                        }
                        this.openPage(2, super.slot);
                        super.totalItems = this.countItems(0);
                        BaseScreen.mode = 0;
                        super.itemIndex = 0;
                        super.lastItemIndex = -1;
                        super.lastSlot = -1;
                        break;
                    }
                    // Outside slot browsing these keys do nothing and leave without calling
                    // clearKeyState.
                    break handled;
                }
                // KEY_NUM3 moves to the next slot and wraps from 8 to 0.
                case Canvas.KEY_NUM3: {
                    deltaResist = 0;
                    deltaEvasion = 0;
                    deltaMagic = 0;
                    deltaBlock = 0;
                    deltaAccuracy = 0;
                    deltaCritical = 0;
                    deltaSpeed = 0;
                    deltaDef = 0;
                    deltaAtk = 0;
                    deltaMaxHp = 0;
                    deltaHp = 0;
                    if (BaseScreen.touchMode == 1 && super.panelMode == 0) {
                        this.textScroll = 0;
                        this.scrollTick = 0;
                        if (super.slot == 8) {
                            super.slot = 0;
                        }
                        else {
                            ++super.slot;
                        }
                        this.openPage(2, super.slot);
                        super.totalItems = this.countItems(0);
                        super.itemIndex = 0;
                        BaseScreen.mode = 0;
                        super.lastItemIndex = -1;
                        super.lastSlot = -1;
                        break;
                    }
                    break handled;
                }
                // Unhandled codes skip key cleanup but still reach the focus reset and the dirty
                // flag below.
                default:
                    break handled;
            }
            super.gfx.clearKeyState();
            super.gfx.clearButtons();
        }
        // Focus returns to 1 after every input that does not close the screen.
        BaseScreen.focus = 1;
        // Setting the lowest bit asks for a redraw; drawPanel clears the whole field when it
        // finishes.
        this.context.dirtyFlags |= 1;
    }

    /**
     * Returns the display name for a slot in mode 0 or a bag index in mode 1, taken from part 0 of
     * the '/'-split name field; an empty or invalid selection returns "".
     */
    private String describeItem(final int index) {
        final String[] name = {""};
        // In mode 0 slot 8 is skipped, as it has no record, and the name is read from weaponNames
        // using the equipped id minus one.
        if (BaseScreen.mode == 0) {
            if (this.context.player.stats[index + 15] > 0 && index != 8) {
                TextUtil.readField(super.gfx.weaponNames, this.context.player.stats[index + 15] - 1, 0, 0, name, false);
                name[0] = TextUtil.split(name[0], '/')[0];
                // The prefix for field 9 is added first and the "+level" prefix after it, so it
                // ends up at the front: a level-3 item with field 9 set reads "+3", then the
                // prefix, then the name.
                if (this.context.player.equipment[index][9] > 0) {
                    name[0] = "Tuyệt Vời" + name[0];
                }
                if (this.context.player.equipment[index][8] > 0) {
                    name[0] = "+" + this.context.player.equipment[index][8] + name[0];
                }
            }
        }
        else if (BaseScreen.mode == 1 && super.items != null && index < super.items.length) {
            // Field 1 selects the database: 2 reads petNames with the id offset by slotBase, 1 reads
            // itemTable, and any other value reads weaponNames.
            if (super.items[index][1] == 2) {
                TextUtil.readField(super.gfx.petNames, super.items[index][0] - this.context.player.slotBase, 0, 0, name, false);
                name[0] = TextUtil.split(name[0], '/')[0];
            }
            else if (super.items[index][1] == 1) {
                TextUtil.readField(super.gfx.itemTable, super.items[index][0], 0, 0, name, false);
                name[0] = TextUtil.split(name[0], '/')[0];
            }
            else {
                TextUtil.readField(super.gfx.weaponNames, super.items[index][0], 0, 0, name, false);
                name[0] = TextUtil.split(name[0], '/')[0];
                if (super.items[index][9] > 0) {
                    name[0] = "Tuyệt Vời" + name[0];
                }
                if (super.items[index][8] > 0) {
                    name[0] = "+" + super.items[index][8] + name[0];
                }
            }
        }
        return name[0];
    }

    /**
     * Returns the description: part 2 of the '/'-split record when field 9 is set, otherwise part
     * 1. Kinds other than 0, 1 and 2 give an empty string here, while describeItem still names
     * them from weaponNames.
     */
    private String describeStats(final int index) {
        // desc stays "" unless a branch below fills it.
        final String[] desc = {""};
        // Equipped items are always read from weaponNames; field 9 of the equipped record decides
        // between parts 2 and 1.
        if (BaseScreen.mode == 0) {
            if (this.context.player.stats[index + 15] > 0 && index != 8) {
                if (this.context.player.equipment[index][9] > 0) {
                    TextUtil.readField(super.gfx.weaponNames, this.context.player.stats[index + 15] - 1, 0, 0, desc, false);
                    desc[0] = TextUtil.split(desc[0], '/')[2];
                }
                else {
                    TextUtil.readField(super.gfx.weaponNames, this.context.player.stats[index + 15] - 1, 0, 0, desc, false);
                    desc[0] = TextUtil.split(desc[0], '/')[1];
                }
            }
        }
        else if (BaseScreen.mode == 1 && super.items != null && index < super.items.length) {
            if (super.items[index][1] == 2) {
                TextUtil.readField(super.gfx.petNames, super.items[index][0] - this.context.player.slotBase, 0, 0, desc, false);
                desc[0] = TextUtil.split(desc[0], '/')[1];
            }
            else if (super.items[index][1] == 1) {
                TextUtil.readField(super.gfx.itemTable, super.items[index][0], 0, 0, desc, false);
                desc[0] = TextUtil.split(desc[0], '/')[1];
            }
            else if (super.items[index][1] == 0) {
                // Bag weapons of kind 0 follow the same rule: field 9 set reads part 2, otherwise
                // part 1.
                if (super.items[index][9] > 0) {
                    TextUtil.readField(super.gfx.weaponNames, super.items[index][0], 0, 0, desc, false);
                    desc[0] = TextUtil.split(desc[0], '/')[2];
                }
                else {
                    TextUtil.readField(super.gfx.weaponNames, super.items[index][0], 0, 0, desc, false);
                    desc[0] = TextUtil.split(desc[0], '/')[1];
                }
            }
        }
        return desc[0];
    }

    /**
     * Builds optionIds from optionFlags, whose indices are the option ids: 0 equip, 2 use, 4
     * enhance, 5 sockets, 6 enchant, 8 details, 9 remove. It only sets flags to 1, so resetOptions
     * must run between lists.
     */
    private void buildActionList(final int index) {
        byte count = 0;
        // Equipped slots offer details always, enhance unless the slot is 5, 6 or 7, sockets when
        // slotsFor reports any, and enchant only for slot 0.
        if (BaseScreen.mode == 0) {
            if (this.context.player.stats[index + 15] > 0) {
                super.optionFlags[8] = 1;
                if (index != 5 && index != 6 && index != 7) {
                    super.optionFlags[4] = 1;
                }
                // The equipped id is stored plus one, so 1 is subtracted before slotsFor looks up
                // the socket count.
                if (this.slotsFor(this.context.player.stats[index + 15] - 1) > 0) {
                    super.optionFlags[5] = 1;
                }
                if (index == 0) {
                    super.optionFlags[6] = 1;
                }
            }
        }
        else if (BaseScreen.mode == 1 && super.items != null && index < super.items.length) {
            // Every bag entry offers details and, set further down, remove.
            super.optionFlags[8] = 1;
            // Type 14 and types 9 and 10 offer use. Types 11, 12, 13 and 15 and up fall through
            // with only details and remove.
            if (super.items[index][3] == 14) {
                super.optionFlags[2] = 1;
            }
            else if (super.items[index][3] < 11) {
                if (super.items[index][3] >= 9) {
                    super.optionFlags[2] = 1;
                }
                else {
                    super.optionFlags[0] = 1;
                    // Types below 9 can be equipped; only types below 6 can be enhanced, and only
                    // type 1 can be enchanted.
                    if (super.items[index][3] < 6) {
                        super.optionFlags[4] = 1;
                    }
                    if (this.slotsFor(super.items[index][0]) > 0) {
                        super.optionFlags[5] = 1;
                    }
                    if (super.items[index][3] == 1) {
                        super.optionFlags[6] = 1;
                    }
                }
            }
            super.optionFlags[9] = 1;
        }
        // The first pass counts the set flags so optionIds can be sized exactly.
        for (int k = 0; k < super.optionFlags.length; ++k) {
            if (super.optionFlags[k] == 1) {
                ++count;
            }
        }
        super.optionIds = new byte[count];
        byte filled = 0;
        // The second pass stores flag indices in ascending order. A socketed weapon of type 1
        // gives 0, 4, 5, 6, 8, 9, six options and a popup 7 × 24 = 168 px tall.
        for (int k = 0; k < super.optionFlags.length; ++k) {
            if (super.optionFlags[k] == 1) {
                super.optionIds[filled] = (byte) k;
                ++filled;
            }
        }
    }

    /**
     * Counts stockRows entries whose field 3 is 12; a null stockRows counts as 0. The caller
     * builds player.gems from the same rows.
     */
    private short countType12Items() {
        if (super.stockRows == null) {
            return 0;
        }
        short count = 0;
        for (int k = 0; k < super.stockRows.length; ++k) {
            if (super.stockRows[k][3] == 12) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Counts stockRows entries whose field 3 is 11, with null counting as 0; the caller fills
     * player.cards from the same rows.
     */
    private short countType11Items() {
        if (super.stockRows == null) {
            return 0;
        }
        short count = 0;
        for (int k = 0; k < super.stockRows.length; ++k) {
            if (super.stockRows[k][3] == 11) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Counts type 13 entries. When there are any, it rebuilds player.blessItems as rows of [id,
     * count, inventory index] in inventory order. When none are found, blessItems keeps its
     * previous contents.
     */
    private short countType13Items() {
        // A null stockRows returns 0 before blessItems is touched.
        if (super.stockRows == null) {
            return 0;
        }
        short count = 0;
        for (int k = 0; k < super.stockRows.length; ++k) {
            if (super.stockRows[k][3] == 13) {
                ++count;
            }
        }
        // Only a positive count replaces blessItems, so an empty result leaves the earlier array
        // in place; the list popup then relies on blessCount being 0.
        if (count > 0) {
            this.context.player.blessItems = new short[count][3];
            short filled = 0;
            for (int k = 0; k < super.stockRows.length; ++k) {
                if (super.stockRows[k][3] == 13) {
                    this.context.player.blessItems[filled][0] = super.stockRows[k][0];
                    this.context.player.blessItems[filled][1] = super.stockRows[k][2];
                    this.context.player.blessItems[filled][2] = (short) k;
                    ++filled;
                }
            }
        }
        return count;
    }

    /**
     * Sets the weapon enchant in field 4, then consumes the chosen gem. No player stat changes
     * here, because drawPanel reads the enchant's fields fresh from itemTable on each frame.
     */
    private void enchantItem(final int index, final int value) {
        // In mode 0 the value always goes to equipment[0], since the enchant option exists only
        // for slot 0 and type 1.
        if (BaseScreen.mode == 0) {
            this.context.player.equipment[0][4] = (short) value;
        }
        else if (BaseScreen.mode == 1) {
            // In mode 1 the value is written both to the items row and to the inventory element
            // whose index listIndexMap gives for this cell, so either array reads the new enchant.
            super.items[index][4] = (short) value;
            for (int k = 0; k < this.context.player.inventory.size(); ++k) {
                if (super.listIndexMap[index] == k) {
                    ((short[]) this.context.player.inventory.elementAt(k))[4] = (short) value;
                }
            }
        }
        // The gem's stock row comes from column 2 of gems[cursor]; the -1 removes one unit of that
        // stack.
        this.updateInventory(super.stockRows[this.context.player.gems[super.cursor][2]][0], super.stockRows[this.context.player.gems[super.cursor][2]][3], -1, super.stockRows[this.context.player.gems[super.cursor][2]][1], 0, 0, 0, 0, 0, 0);
        // openPage reloads the grid so the used gem's count updates right away.
        this.openPage(2, super.slot);
    }

    /**
     * Stores the looked-up value in socket socketIndex. For an equipped item (mode 0), the old
     * socket's bonuses are taken off the player before its id is overwritten, and then the new
     * socket's bonuses are added. Reversing that order would lose the id needed to remove the old
     * bonuses. Bag items only get the new id, in items and in the matching bag entry.
     */
    private void replaceSlotItem(final int index, final int value) {
        // In mode 0 the socket is on the selected slot, not on index.
        if (BaseScreen.mode == 0) {
            if (this.context.player.equipment[super.slot][5 + super.socketIndex] > 0) {
                // Socket record fields 3 to 8 map to player values: k 0 to 2 go to stats[7] to
                // stats[9], and k 2 also moves hpValues[1] by 5 per point. k 3 goes to
                // statusTimers[0], k 4 to stats[24] plus 5 × on stats[6], and k 5 to
                // statusTimers[4].
                for (int k = 0; k < 6; ++k) {
                    final short bonus;
                    if ((bonus = (short) TextUtil.readField(this.context.screen.itemTable, this.context.player.equipment[super.slot][5 + super.socketIndex] + this.context.player.socketBase - 1, k + 3, 0, null, false)) != 0) {
                        // Example: a bonus of 4 in field 5 (k = 2) takes 4 from stats[9] and 20
                        // from hpValues[1].
                        if (k < 3) {
                            this.context.player.stats[k + 7] -= bonus;
                            if (k == 2) {
                                this.context.player.hpValues[1] -= bonus * 5;
                            }
                        }
                        else if (k == 3) {
                            this.context.player.statusTimers[0] -= bonus;
                        }
                        else if (k == 5) {
                            this.context.player.statusTimers[4] -= bonus;
                        }
                        else {
                            this.context.player.stats[24] -= bonus;
                            this.context.player.stats[6] -= bonus * 5;
                        }
                    }
                }
            }
            // The new id is stored before the adding loop, which reads the bonuses back through
            // that stored id.
            this.context.player.equipment[super.slot][5 + super.socketIndex] = (short) value;
            // The adding loop mirrors the removal loop exactly, so swapping a socket back and
            // forth returns the stats to where they started.
            for (int k = 0; k < 6; ++k) {
                final short bonus;
                if ((bonus = (short) TextUtil.readField(this.context.screen.itemTable, this.context.player.equipment[super.slot][5 + super.socketIndex] + this.context.player.socketBase - 1, k + 3, 0, null, false)) != 0) {
                    if (k < 3) {
                        this.context.player.stats[k + 7] += bonus;
                        if (k == 2) {
                            this.context.player.hpValues[1] += bonus * 5;
                        }
                    }
                    else if (k == 3) {
                        this.context.player.statusTimers[0] += bonus;
                    }
                    else if (k == 5) {
                        this.context.player.statusTimers[4] += bonus;
                    }
                    else {
                        this.context.player.stats[24] += bonus;
                        this.context.player.stats[6] += bonus * 5;
                    }
                }
            }
        }
        else if (BaseScreen.mode == 1) {
            // Bag items are not worn, so only the stored socket id changes and no player stat moves.
            super.items[index][5 + super.socketIndex] = (short) value;
            for (int k = 0; k < this.context.player.inventory.size(); ++k) {
                if (super.listIndexMap[index] == k) {
                    ((short[]) this.context.player.inventory.elementAt(k))[5 + super.socketIndex] = (short) value;
                }
            }
        }
        // The card's stock row comes from column 2 of cards[cursor], and one unit is removed.
        this.updateInventory(super.stockRows[this.context.player.cards[super.cursor][2]][0], super.stockRows[this.context.player.cards[super.cursor][2]][3], -1, super.stockRows[this.context.player.cards[super.cursor][2]][1], 0, 0, 0, 0, 0, 0);
        this.openPage(2, super.slot);
    }

    /**
     * Rolls an enhancement for the selected slot (mode 0) or the bag entry at index (mode 1) and
     * raises field 8 by 1 on success. A failure leaves the level unchanged, and the bless item is
     * consumed either way.
     */
    private void enhanceItem(final int index, final int value) {
        int success;
        // A bless item whose itemTable field 2 equals 2 skips the roll and always succeeds. Any other
        // value rolls against successRates.
        if (value == 2) {
            success = 1;
        }
        else {
            // The roll is compared with successRates at the current level: at level 3 the rate is
            // 5000, so a roll of 4999 succeeds and 5000 fails.
            final int roll = this.context.random(10000);
            short level;
            if (BaseScreen.mode == 0) {
                level = this.context.player.equipment[super.slot][8];
            }
            else {
                level = super.items[index][8];
            }
            // The only caller is the bless list, which case 4 of the action list opens only below
            // level 9, so level stays within the table's nine entries.
            if (roll < this.successRates[level]) {
                success = 1;
            }
            else {
                success = 0;
            }
        }
        // success is 0 or 1, so adding it raises the level only on success.
        if (BaseScreen.mode == 0) {
            this.context.player.equipment[super.slot][8] += success;
            if (super.slot == 0 && success == 1) {
                // This runs after the level was raised, so the added attack uses the new level.
                // With field 13 equal to 2 and the weapon going from +2 to +3, stats[23] grows by
                // 2 * 3 * 3 = 18. Every success adds again, so the bonus accumulates over the
                // levels. equipment[..][0] holds the id plus one, hence the -1.
                this.context.player.stats[23] += TextUtil.readField(super.gfx.weaponNames, this.context.player.equipment[super.slot][0] - 1, 13, 0, null, false) * 3 * this.context.player.equipment[super.slot][8];
            }
            else if (success == 1) {
                // Armour adds field 13 once per success, so after three successes with field 13 =
                // 2, stats[12] has grown by 6, the same figure the info box shows for +3.
                this.context.player.stats[12] += TextUtil.readField(super.gfx.weaponNames, this.context.player.equipment[super.slot][0] - 1, 13, 0, null, false);
            }
            // Achievements for levels 1, 5 and 9 are checked after every attempt, failed ones
            // included, against the level the slot now has; the else chain grants at most one per
            // call.
            if (this.context.player.equipment[super.slot][8] == 9) {
                this.context.grantAchievement(16, true);
            }
            else if (this.context.player.equipment[super.slot][8] == 5) {
                this.context.grantAchievement(15, true);
            }
            else if (this.context.player.equipment[super.slot][8] == 1) {
                this.context.grantAchievement(14, true);
            }
            if (this.allSlotsEnhanced(6)) {
                this.context.grantAchievement(28, true);
            }
        }
        else if (BaseScreen.mode == 1) {
            // A bag item's new level is written to the items row and to the matching inventory
            // element; no player stat changes, since the item is not worn.
            super.items[index][8] += success;
            for (int k = 0; k < this.context.player.inventory.size(); ++k) {
                if (super.listIndexMap[index] == k) {
                    ((short[]) this.context.player.inventory.elementAt(k))[8] += success;
                }
            }
        }
        // Bag items trigger the same level achievements, but not the set achievement 28.
        if (BaseScreen.mode == 1) {
            if (super.items[index][8] == 9) {
                this.context.grantAchievement(16, true);
            }
            else if (super.items[index][8] == 5) {
                this.context.grantAchievement(15, true);
            }
            else if (super.items[index][8] == 1) {
                this.context.grantAchievement(14, true);
            }
        }
        // Which message appears depends only on the roll, not on the resulting level.
        if (success == 0) {
            DialogHelper.forContext(this.context).show("Cường Hóa thất bại", null, 2);
        }
        else {
            DialogHelper.forContext(this.context).show("Cường Hóa thành công", null, 2);
        }
        // The bless stack is found through column 2 of blessItems[cursor], and one unit is
        // removed.
        this.updateInventory(super.stockRows[this.context.player.blessItems[super.cursor][2]][0], super.stockRows[this.context.player.blessItems[super.cursor][2]][3], -1, super.stockRows[this.context.player.blessItems[super.cursor][2]][1], 0, 0, 0, 0, 0, 0);
        // The page reload shows the new level and the reduced bless count at once.
        this.openPage(2, super.slot);
    }

    /**
     * True when each of the first five equipment slots is either empty (id 0) or enhanced to level
     * 6 or more. A player with nothing equipped therefore passes. Slots 5 to 8 are not checked.
     */
    private boolean allSlotsEnhanced(final int level) {
        // The result starts true and flips only when a slot fails, so five empty slots pass.
        boolean allEnhanced = true;
        // The loop stops at the first occupied slot below level 6.
        for (int k = 0; k < 5; ++k) {
            if (this.context.player.equipment[k][0] != 0 && this.context.player.equipment[k][8] < 6) {
                allEnhanced = false;
                break;
            }
        }
        return allEnhanced;
    }
}
