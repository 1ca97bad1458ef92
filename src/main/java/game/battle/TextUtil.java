/*
 * Shared static helpers: screen size and font, '|' table resources, text splitting and wrapping,
 * outlined drawing, hit tests, keypad index cycling and length-prefixed array I/O. loadTable
 * builds each table from readLines and split into the Vector layout that readField indexes by row
 * and column. wrapText measures with textWidth, which falls back to a fixed 6 pixels per character
 * while font is unset.
 */
package game.battle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Static helpers: screen size, font, table reading, text and hit tests.
final class TextUtil {
    static int width = 240, height = 320;
    static Font font;

    // Table layout (loadTable): [0] name, [1] header, then per row String[] fields and int[] values.
    static int readField(Vector table, int row, int col, int dflt, String[] out, boolean b) {
        if (out != null) {
            out[0] = "";
        }
        // table.size() / 2 - 1 is the row count: two leading entries plus two per row, so 3 rows
        // make 8 entries and 8 / 2 - 1 = 3.
        if (table == null || row < 0 || row >= table.size() / 2 - 1 || col < 0) {
            return dflt;
        }
        String[] fields = (String[]) table.elementAt(2 + 2 * row);
        int[] nums = (int[]) table.elementAt(3 + 2 * row);
        if (col >= fields.length) {
            return dflt;
        }
        if (out != null) {
            out[0] = fields[col];
        }
        // Integer.MIN_VALUE marks a cell that was empty or not an integer, so a text cell still
        // fills out but returns dflt. For the row "3|Bình Máu", column 1 sets out[0] to "Bình Máu"
        // and returns dflt.
        return nums[col] == Integer.MIN_VALUE ? dflt : nums[col];
    }

    // Splits at every sep, keeping empty fields (a trailing one too).
    static String[] split(String s, char sep) {
        // Part count is separators plus one, so "a||b|" gives four parts "a", "", "b", "" and an
        // empty string gives one empty part.
        int n = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == sep) {
                n++;
            }
        }
        String[] parts = new String[n];
        int start = 0;
        int k = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == sep) {
                parts[k++] = s.substring(start, i);
                start = i + 1;
            }
        }
        parts[k] = s.substring(start);
        return parts;
    }

    // Lines at '\n', then at spaces so each line fits widthPx (a longer word stands alone).
    static String[] wrapText(String s, int widthPx, boolean b, int i, boolean b2) {
        Vector lines = new Vector();
        String[] paragraphs = split(s == null ? "" : s, '\n');
        for (int p = 0; p < paragraphs.length; p++) {
            String[] words = split(paragraphs[p], ' ');
            String line = null;
            for (int w = 0; w < words.length; w++) {
                String next = line == null ? words[w] : line + " " + words[w];
                // The line != null test is what lets an over-wide word stand alone instead of
                // producing an empty line before it.
                if (line != null && textWidth(next) > widthPx) {
                    lines.addElement(line);
                    line = words[w];
                } else {
                    line = next;
                }
            }
            lines.addElement(line == null ? "" : line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static void drawString(String s, int x, int y, Graphics g, int rgb, int outline, int anchor) {
        if (s == null) {
            return;
        }
        if (font != null) {
            g.setFont(font);
        }
        // The four one-pixel offsets in the outline colour are drawn before the fill, so the text
        // in rgb sits on top of its outline.
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(rgb);
        g.drawString(s, x, y, anchor);
    }

    static int gridHit(int px, int py, int rows, int cols, int x0, int y0, int cw, int ch, int gx, int gy) {
        int pitchX = cw + gx;
        int pitchY = ch + gy;
        if (rows <= 0 || cols <= 0 || pitchX <= 0 || pitchY <= 0) {
            return -1;
        }
        // Gaps count with the cell before them, so a point in a gap still hits that cell. With x0
        // 10, cw 20 and gx 4 the pitch is 24, and px 60 lands in column (60 - 10) / 24 = 2; the
        // result is row * cols + column.
        if (px < x0 || py < y0 || px >= x0 + cols * pitchX || py >= y0 + rows * pitchY) {
            return -1;
        }
        return (py - y0) / pitchY * cols + (px - x0) / pitchX;
    }

    static boolean inRect(int[] r, int x, int y) {
        return r[0] <= x && x <= r[2] && r[1] <= y && y <= r[3];
    }

    // axes 2: up/down keys step the index, axes 5: left/right keys; wraps modulo count.
    static int cycleIndex(int cur, int count, int key, int axes) {
        if (count <= 0) {
            return 0;
        }
        int step = 0;
        if (axes == 2) {
            // Each direction accepts a negative key code or a keypad digit: 2 (50) and 8 (56) step
            // up and down, 4 (52) and 6 (54) step left and right.
            step = key == -1 || key == 50 ? -1 : key == -2 || key == 56 ? 1 : 0;
        } else if (axes == 5) {
            step = key == -3 || key == 52 ? -1 : key == -4 || key == 54 ? 1 : 0;
        }
        if (step == 0) {
            return cur;
        }
        // Adding count before the second modulo keeps the result non-negative: cur 0, count 5 and
        // step -1 give ((-1 % 5) + 5) % 5 = 4.
        return ((cur + step) % count + count) % count;
    }

    static boolean intersects(short[] a, short[] b) {
        // Boxes are left, top, right, bottom with strict comparisons, so boxes that only share an
        // edge do not intersect.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    // Length -1 = null; type 1 int[], 2 short[].
    static Object readArray(DataInputStream in, int p, int type) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            return null;
        }
        // Any type other than 1 is read as short[], matching writeArray, so both sides must pass
        // the same type for the stream to stay aligned.
        if (type == 1) {
            int[] a = new int[len];
            for (int i = 0; i < len; i++) {
                a[i] = in.readInt();
            }
            return a;
        }
        short[] a = new short[len];
        for (int i = 0; i < len; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    static void writeArray(DataOutputStream out, Object a, int type) throws IOException {
        if (a == null) {
            out.writeInt(-1);
        } else if (type == 1) {
            int[] v = (int[]) a;
            out.writeInt(v.length);
            for (int i = 0; i < v.length; i++) {
                out.writeInt(v[i]);
            }
        } else {
            short[] v = (short[]) a;
            out.writeInt(v.length);
            for (int i = 0; i < v.length; i++) {
                out.writeShort(v[i]);
            }
        }
    }

    // Reads a '|' table resource: header line, then one row per line ("-" = empty row).
    static Vector loadTable(String resource) {
        Vector table = new Vector();
        table.addElement(resource);
        String[] lines = readLines(resource);
        boolean header = true;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Blank lines and lines starting with '#' are skipped before the header is taken, so
            // comments may precede it.
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            if (header) {
                table.addElement(split(line, '|'));
                header = false;
                continue;
            }
            // A "-" line yields empty arrays, so readField returns dflt for every column of that
            // row while row numbering stays intact.
            String[] fields = line.equals("-") ? new String[0] : split(line, '|');
            int[] nums = new int[fields.length];
            for (int c = 0; c < fields.length; c++) {
                try {
                    nums[c] = fields[c].length() == 0 ? Integer.MIN_VALUE : Integer.parseInt(fields[c]);
                } catch (NumberFormatException e) {
                    nums[c] = Integer.MIN_VALUE;
                }
            }
            table.addElement(fields);
            table.addElement(nums);
        }
        // A resource with no header still gets an empty header entry, which keeps the rows at
        // index 2 onward for readField.
        if (header) {
            table.addElement(new String[0]);
        }
        return table;
    }

    private static int textWidth(String s) {
        return font == null ? s.length() * 6 : font.stringWidth(s);
    }

    // Lines of a UTF-8 resource, '\r' and a byte-order mark removed.
    static String[] readLines(String resource) {
        StringBuffer sb = new StringBuffer();
        try {
            InputStreamReader reader = new InputStreamReader(TextUtil.class.getResourceAsStream(resource), "UTF-8");
            char[] buf = new char[512];
            int n;
            while ((n = reader.read(buf, 0, buf.length)) > 0) {
                for (int i = 0; i < n; i++) {
                    // Carriage returns and byte-order marks are dropped anywhere in the text, not
                    // only at line ends or at the start. A trailing newline leaves a final empty
                    // line, which loadTable skips.
                    if (buf[i] != '\r' && buf[i] != '\uFEFF') {
                        sb.append(buf[i]);
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return split(sb.toString(), '\n');
    }
}
