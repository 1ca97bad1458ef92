package game.battle;

import javax.microedition.lcdui.Graphics;

// Modal message, confirm and choice boxes; each call blocks the game thread until answered.
final class DialogHelper {
    private final GameContext context;

    private DialogHelper(GameContext c) {
        context = c;
    }

    static DialogHelper forContext(GameContext c) {
        return new DialogHelper(c);
    }

    void show(String text, Object extra, int style) {
    }

    boolean confirm(String text, int dflt) {
        return false;
    }

    int choose(String prompt, String[] choices, boolean cancel) {
        return -1;
    }

    void drawLines(Graphics g, int x, int y, int w, int h, String[] lines, int first, Object extra, int rgb, int n, boolean b) {
    }

    void key(int k) {
    }

    void touch(int x, int y) {
    }

    void paint(Graphics g) {
    }
}
