package game.battle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Static helpers: screen size, font, table reading, text and hit tests.
final class TextUtil {
    static int width = 240, height = 320;
    static Font font;

    static int readField(Vector table, int row, int col, int dflt, String[] out, boolean b) {
        return dflt;
    }

    static String[] split(String s, char sep) {
        return new String[] { s };
    }

    static String[] wrapText(String s, int widthPx, boolean b, int i, boolean b2) {
        return new String[] { s };
    }

    static void drawString(String s, int x, int y, Graphics g, int rgb, int outline, int anchor) {
    }

    static int gridHit(int px, int py, int rows, int cols, int x0, int y0, int cw, int ch, int gx, int gy) {
        return -1;
    }

    static boolean inRect(int[] r, int x, int y) {
        return r[0] <= x && x <= r[2] && r[1] <= y && y <= r[3];
    }

    static int cycleIndex(int cur, int count, int key, int axes) {
        return cur;
    }

    static boolean intersects(short[] a, short[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static Object readArray(DataInputStream in, int p, int type) throws IOException {
        return null;
    }

    static void writeArray(DataOutputStream out, Object a, int type) throws IOException {
    }
}
