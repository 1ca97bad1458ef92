package game.battle;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The canvas: resources, drawing helpers, touch zones and the game thread.
public final class GameScreen extends Canvas implements Runnable {
    static int currentScreen;

    GameContext context;
    Vector weaponNames, itemTable, petNames, skillTable, unitData, equipText, shopList, smsList;
    String[] strings = new String[14];
    int[] startScript;
    short[] layout, iconSprite, pointerSprite, hudSprite;
    short[][][] frameSets;
    int[] spriteInfo;
    Vector damageTexts, hitTexts;
    int lineHeight;
    byte[] purchaseFlags = new byte[8];
    int reviveCount;
    boolean inputLocked;
    int drawState;
    BaseScreen menu;
    int prevScreen;
    boolean pendingReturn;
    boolean quitting;
    int heldKey, pressedKey, pendingTouch;
    BaseScreen nextMenu;
    int nextFrame;
    int[] look = new int[2];
    String smsStatus;
    DialogHelper activeDialog;
    boolean running;

    public void run() {
    }

    void start() {
        running = true;
        new Thread(this).start();
    }

    protected void paint(Graphics g) {
    }

    short[] layoutPoint(short[] out, short[] sprite, int cx, int cy, int frame, int point) {
        return new short[] { (short) cx, (short) cy };
    }

    void drawSprite(Graphics g, short[] sprite, int x, int y, int frame, int part, short[] clip) {
    }

    void drawText(Graphics g, int x, int y, String s, boolean b, Object extra, int style, int advance) {
    }

    void drawText(Graphics g, Vector font, int x, int y, int frame, String s, short[] clip) {
    }

    void drawPanelFrame(Graphics g, int x, int y, int w, int h, int rgb, int a, int b, int c, int d, int e, boolean f) {
    }

    void toScreen(int x, int y, short frameId, short[] out, int part) {
    }

    int decodeItem(short frameId) {
        return -1;
    }

    int readWord(int offset) {
        return 0;
    }

    void begin() {
    }

    void addButton(int id, int x, int y, int w, int h, int key, boolean b) {
    }

    int hitButton(int x, int y) {
        return 0;
    }

    void clearButtons() {
    }

    void clearKeyState() {
        heldKey = 0;
        pressedKey = 0;
    }

    void requestRepaint() {
        repaint();
    }

    void setSlot(int which, int value) {
        if (which >= 0 && which < look.length) {
            look[which] = value;
        }
    }

    String getText(int group, int index) {
        return "";
    }

    void openMenu(BaseScreen s, int frame) {
    }

    void closeMenu() {
    }
}
