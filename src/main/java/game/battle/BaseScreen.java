package game.battle;

import javax.microedition.lcdui.Graphics;

// Shared state and helpers of the menu screens (pause menu tabs, shop, arena, dialogs).
class BaseScreen {
    static int mode, focus, touchMode, selectedIcon;

    GameContext context;
    GameScreen gfx;
    byte[] gridDims;
    short cursor, itemIndex, slot, recipeIndex, totalItems, lastSlot, lastItemIndex;
    short[][] items, stockRows;
    short[] listIndexMap;
    int panelMode, quantity, blink;
    byte[] optionIds, optionFlags;
    String[] levelLabels;
    int deltaAtk, deltaDef, deltaHp, deltaMaxHp, deltaSpeed, deltaCritical, deltaEvasion, deltaAccuracy, deltaBlock,
            deltaMagic, deltaResist;

    BaseScreen(GameContext c) {
        context = c;
        gfx = c.screen;
        gridDims = new byte[3];
        lastSlot = -1;
        lastItemIndex = -1;
        optionFlags = new byte[10];
        optionIds = new byte[0];
        levelLabels = new String[] { "", "", "" };
        mode = 0;
        touchMode = 0;
    }

    void drawMenu(Graphics g, int frame, int variant) {
    }

    void drawButton(Graphics g, int x, int y, int mask) {
    }

    int getPrice(short[] item, int k) {
        return 0;
    }

    byte slotsFor(int id) {
        return 0;
    }

    boolean tryBuy(short[] item, int n) {
        return false;
    }

    void updateInventory(int id, int type, int delta, int kind, int f4, int f5, int f6, int f7, int f8, int f9) {
    }

    void openPage(int source, int filter) {
    }

    short countItems(int filter) {
        return 18;
    }

    int moveCursorGrid(int cur, int rows, int cols, int last, int key) {
        return cur;
    }

    void close() {
        gfx.closeMenu();
    }

    void logEvent(String text, int petHp, int monsterHp) {
        context.rankList.addElement(text);
        context.rankList.addElement(new int[] { 0, petHp, monsterHp });
    }

    void handleKey(int key, int frame) {
    }

    void handleOpen(int x, int y, int frame) {
    }

    void previewItem(short[] item) {
    }

    void applyItemStats(int id, int sign) {
    }

    void swapEquip(short[] entry, int dir, int s, boolean b) {
    }

    void resetOptions() {
        for (int i = 0; i < optionFlags.length; i++) {
            optionFlags[i] = 0;
        }
    }

    void setMode(int m) {
        mode = m;
    }
}
