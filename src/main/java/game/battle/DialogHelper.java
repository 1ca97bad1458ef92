/*
 * Shows modal boxes by blocking the game thread inside open, which lays the box out, publishes it
 * through kind and activeDialog, and repaints every 50 ms until key or touch, called from the UI
 * thread, sets answered. One helper per GameContext is kept in a shared Hashtable, so every show,
 * confirm and choose for a context shares these fields. paint reads kind to draw a message, a
 * yes/no pair or a list. The returned selection is 0 yes or 1 no for confirm, and the picked row
 * or -1 for choose.
 */
package game.battle;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

// Modal message, confirm and choice boxes; each call blocks the game thread until answered.
final class DialogHelper {
    /**
     * The synchronized block in forContext makes its get-then-put one step, so two threads cannot
     * both create a helper for the same context.
     */
    private static final Hashtable helpers = new Hashtable();
    /**
     * Text wraps at BOX_W - 2*PAD = 188 px; the buttons are 50x18.
     */
    private static final int BOX_W = 200, PAD = 6, BTN_W = 50, BTN_H = 18;

    private final GameContext context;
    // The open box, answered from the UI thread (or a test) through key/touch. kind: 0 none, 1 message,
    // 2 yes/no, 3 list; it is written last when a box opens, so the layout fields below are seen with it.
    private volatile int kind;
    /**
     * Written by key and touch on the UI thread and read by open's waiting thread once answered is
     * set; volatile so that write is seen.
     */
    private volatile int selection;
    private volatile boolean answered;
    private String[] lines = new String[0];
    private String[] choices = new String[0];
    private boolean cancel;
    /**
     * Set by open and used by touch for hit tests and by paint for drawing, so all three agree on
     * where the box and its rows are.
     */
    private int boxX, boxY, boxH, lineH;

    private DialogHelper(GameContext c) {
        context = c;
    }

    static DialogHelper forContext(GameContext c) {
        synchronized (helpers) {
            DialogHelper h = (DialogHelper) helpers.get(c);
            if (h == null) {
                h = new DialogHelper(c);
                helpers.put(c, h);
            }
            return h;
        }
    }

    void show(String text, Object extra, int style) {
        open(1, text, null, false, 0);
    }

    /**
     * dflt 0 preselects yes, any other value preselects no. With dflt 1, fire pressed at once
     * answers selection 1, so the result is false.
     */
    boolean confirm(String text, int dflt) {
        return open(2, text, null, false, dflt == 0 ? 0 : 1) == 0;
    }

    /**
     * Returns the picked row, or -1 only when cancel is true and -7 is pressed.
     */
    int choose(String prompt, String[] choices, boolean cancel) {
        return open(3, prompt, choices, cancel, 0);
    }

    // Lays the box out at the bottom of the screen and waits, keeping the screen painted, until answered.
    private int open(int k, String text, String[] list, boolean canCancel, int sel) {
        GameScreen s = context.screen;
        lineH = s.lineHeight > 0 ? s.lineHeight : 16;
        lines = TextUtil.wrapText(text == null ? "" : text, BOX_W - 2 * PAD, false, 0, true);
        choices = list == null ? new String[0] : list;
        cancel = canCancel;
        // Example: a message of 3 wrapped lines with lineH 16 gives 12 + 48 + 24 = 84 px. A list
        // (k 3) has no button row, so 2 prompt lines and 4 choices give 12 + 96 = 108 px.
        boxH = 2 * PAD + (lines.length + choices.length) * lineH + (k == 3 ? 0 : BTN_H + PAD);
        // The clamp keeps a 10 px margin above and below, and may cut off choice rows; paint and
        // touch both drop rows past boxY + boxH.
        if (boxH > TextUtil.height - 20) {
            boxH = TextUtil.height - 20;
        }
        boxX = (TextUtil.width - BOX_W) / 2;
        boxY = TextUtil.height - boxH - 10;
        // selection and answered are reset before kind, so a key arriving as the box opens acts on
        // the fresh state.
        selection = sel;
        answered = false;
        kind = k;
        s.activeDialog = this;
        try {
            while (!answered) {
                // The forced paint each pass keeps the box visible while the game thread sits in
                // this loop and cannot run its own frame.
                s.repaint();
                s.serviceRepaints();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // keep waiting for the answer
                }
            }
        } finally {
            // Runs even if the wait ends by an exception, so key, touch and paint stop treating a
            // box as open.
            kind = 0;
            // activeDialog is cleared only if it still points here, so a box registered meanwhile
            // by another helper is left in place.
            if (s.activeDialog == this) {
                s.activeDialog = null;
            }
        }
        s.clearKeyState();
        return selection;
    }

    void drawLines(Graphics g, int x, int y, int w, int h, String[] lines, int first, Object extra, int rgb, int n, boolean b) {
        if (lines == null) {
            return;
        }
        int lh = context.screen.lineHeight > 0 ? context.screen.lineHeight : 16;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.setClip(x, y, w, h);
        // A negative first starts i at -first, shifting the text down. For example, first -2 draws
        // lines[0] two rows lower, and rows stop once i * lh reaches h.
        for (int i = first < 0 ? -first : 0; first + i < lines.length && i * lh < h; i++) {
            TextUtil.drawString(lines[first + i], x, y + i * lh, g, rgb, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Restores the caller's clip so drawing after this call is not confined to the text area.
        g.setClip(cx, cy, cw, ch);
    }

    // Message: any key. Yes/no: left/right move, 5/fire pick, -6 yes, -7 no. List: up/down move,
    // 5/fire/-6 pick, -7 cancels (-1) when allowed.
    void key(int k) {
        // kind is read once, so one key is judged against a single box state even if open resets
        // kind meanwhile.
        int open = kind;
        if (open == 1) {
            answered = true;
        } else if (open == 2) {
            if (k == -3 || k == 52) {
                selection = 0;
            } else if (k == -4 || k == 54) {
                selection = 1;
            } else if (k == 53 || k == -5) {
                answered = true;
            } else if (k == -6 || k == -7) {
                selection = k == -6 ? 0 : 1;
                answered = true;
            }
        } else if (open == 3) {
            int count = choices.length;
            if (count > 0 && (k == -1 || k == 50)) {
                // Moving up wraps: with 4 choices, selection 0 becomes (0 + 3) % 4 = 3.
                selection = (selection + count - 1) % count;
            } else if (count > 0 && (k == -2 || k == 56)) {
                selection = (selection + 1) % count;
            } else if (k == 53 || k == -5 || k == -6) {
                answered = true;
            } else if (k == -7 && cancel) {
                selection = -1;
                answered = true;
            }
        }
    }

    // Message: any tap. Yes/no: the left or right half of the button row. List: a tap on a row picks it.
    void touch(int x, int y) {
        int open = kind;
        // This checks only the horizontal span; each kind then tests its own vertical band.
        boolean inBox = x >= boxX && x < boxX + BOX_W;
        if (open == 1) {
            answered = true;
        } else if (open == 2) {
            int by = buttonY();
            if (inBox && y >= by && y < by + BTN_H) {
                // The left half of the box answers yes (0) and the right half no (1), matching the
                // buttons drawn 10 px either side of centre.
                selection = x < boxX + BOX_W / 2 ? 0 : 1;
                answered = true;
            }
        } else if (open == 3) {
            int top = boxY + PAD + lines.length * lineH;
            // Row index from the tap: with top 100 and lineH 16, y 137 gives (137 - 100) / 16 = 2.
            int i = y >= top ? (y - top) / lineH : -1;
            if (inBox && i >= 0 && i < choices.length && y < boxY + boxH) {
                selection = i;
                answered = true;
            }
        }
    }

    void paint(Graphics g) {
        int open = kind;
        if (open == 0) {
            return;
        }
        // For a list, only the prompt lines are clipped to their own height. For other kinds the
        // text gets the box minus the padding and the button row.
        int textH = open == 3 ? lines.length * lineH : boxH - 2 * PAD - BTN_H - PAD;
        context.screen.drawPanelFrame(g, boxX, boxY, BOX_W, boxH, 0x203050, 0, 0, 0, 0, 0, false);
        drawLines(g, boxX + PAD, boxY + PAD, BOX_W - 2 * PAD, textH, lines, 0, null, 0xFFFFFF, 0, false);
        if (open == 3) {
            int sel = selection;
            for (int i = 0; i < choices.length; i++) {
                int y = boxY + PAD + (lines.length + i) * lineH;
                // This is the same bound touch uses, so a row cut off by the clamped height can be
                // neither seen nor tapped.
                if (y + lineH > boxY + boxH) {
                    break;
                }
                if (i == sel) {
                    g.setColor(0x3A5A90);
                    g.fillRect(boxX + 3, y, BOX_W - 6, lineH);
                }
                TextUtil.drawString(choices[i], boxX + 2 * PAD, y, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else if (open == 1) {
            drawButton(g, boxX + (BOX_W - BTN_W) / 2, "OK", true);
        } else {
            // The button matching the current selection is drawn highlighted, so left/right keys
            // show which answer fire will give.
            drawButton(g, boxX + BOX_W / 2 - BTN_W - 10, "Có", selection == 0);
            drawButton(g, boxX + BOX_W / 2 + 10, "Không", selection == 1);
        }
    }

    private int buttonY() {
        return boxY + boxH - PAD - BTN_H;
    }

    private void drawButton(Graphics g, int x, String label, boolean on) {
        int y = buttonY();
        g.setColor(on ? 0x3A5A90 : 0x203050);
        g.fillRect(x, y, BTN_W, BTN_H);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, BTN_W - 1, BTN_H - 1);
        TextUtil.drawString(label, x + BTN_W / 2, y + 2, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
    }
}
