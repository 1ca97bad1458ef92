/*
 * A full-screen MIDP canvas that loads the game's text tables, string groups, start script and
 * sprite data when constructed, then runs the game on its own thread. Each 50 ms loop passes the
 * latest key and touch input to the GameContext tick and repaints. Key and pointer callbacks
 * either go to an active DialogHelper or are stored in heldKey, pressedKey and pendingTouch, and a
 * tick clears the one-shot values only if they are unchanged. Painting stacks the world, the open
 * menu, quest dialogs, an SMS status box and the modal dialog. The sprite tables built by
 * loadSprites back the drawing and geometry helpers, and openMenu and closeMenu pause and resume
 * the context.
 */
package game.battle;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// The canvas: resources, drawing helpers, touch zones and the game thread.
public final class GameScreen extends Canvas implements Runnable {
    /**
     * Shared by all code; 0 makes the run loop call context.restart instead of tick, and makes
     * paint skip the world.
     */
    static int currentScreen;

    GameContext context;
    Vector weaponNames, itemTable, petNames, skillTable, unitData, equipText, shopList, smsList;
    /**
     * Indexed by group number from strings.txt; starts with 14 slots and is grown by loadStrings
     * when a higher group appears.
     */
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
    /**
     * heldKey lasts until keyReleased of that same key; pressedKey and pendingTouch are one-shot
     * and are cleared after a tick consumes them. pendingTouch packs x in the high 16 bits and y
     * in the low 16.
     */
    int heldKey, pressedKey, pendingTouch;
    BaseScreen nextMenu;
    int nextFrame;
    /**
     * Two slots written only through setLook, which ignores out-of-range indexes.
     */
    int[] look = new int[2];
    String smsStatus;
    DialogHelper activeDialog;
    boolean running;
    // Sprite data: images, parts per frame id (7 shorts each: img sx sy w h dx dy),
    // info word per frame id (-1 = no frame), body-box words then hit-box lists.
    Image[] images;
    /**
     * Indexed by frame id; ids with no F record stay null.
     */
    short[][] parts;
    int[] frameInfo;
    /**
     * A body word packs four coordinates, each plus 128, into one byte apiece. A hit list starts
     * with count << 27 in its first corner word, uses two words per box with 10-bit coordinates
     * offset by 512, and ends with a 0 word.
     */
    int[] words;
    // Touch zones 0..7: {x, y, w, h, key}, null = none.
    private final int[][] buttons = new int[8][];

    /**
     * TextUtil gets the screen size and font before anything loads, and the GameContext is created
     * last, once every table and the sprite data are in place.
     */
    public GameScreen() {
        setFullScreenMode(true);
        TextUtil.width = getWidth();
        TextUtil.height = getHeight();
        TextUtil.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = TextUtil.font.getHeight();
        weaponNames = TextUtil.loadTable("/tables/weapons.txt");
        itemTable = TextUtil.loadTable("/tables/items.txt");
        petNames = TextUtil.loadTable("/tables/pets.txt");
        skillTable = TextUtil.loadTable("/tables/skills.txt");
        unitData = TextUtil.loadTable("/tables/units.txt");
        equipText = TextUtil.loadTable("/tables/ai.txt");
        shopList = TextUtil.loadTable("/shop.txt");
        smsList = TextUtil.loadTable("/sms.txt");
        loadStrings();
        loadStartScript();
        loadSprites();
        context = new GameContext(this);
    }

    /**
     * Updates TextUtil and slots 2 and 3 of the context's spriteData; the null checks cover calls
     * that arrive before the context or its spriteData exists.
     */
    protected void sizeChanged(int w, int h) {
        TextUtil.width = w;
        TextUtil.height = h;
        if (context != null && context.spriteData != null) {
            context.spriteData[2] = (short) w;
            context.spriteData[3] = (short) h;
        }
    }

    // Game thread: one tick, then a repaint, 50 ms per loop.
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            try {
                if (currentScreen == 0) {
                    context.restart();
                } else {
                    // Takes a snapshot so the tick sees one consistent set of inputs. Afterwards a
                    // one-shot value is cleared only if it is unchanged, so input that arrives
                    // during the tick survives to the next loop. For example, if p was 5 and key 6
                    // was pressed mid-tick, pressedKey is 6 and is kept.
                    int h = heldKey, p = pressedKey, t = pendingTouch;
                    context.tick(h, p, t);
                    if (pressedKey == p) {
                        pressedKey = 0;
                    }
                    if (pendingTouch == t) {
                        pendingTouch = 0;
                    }
                }
            } catch (Exception e) {
                // A failing tick is only printed; the loop still repaints and keeps running.
                e.printStackTrace();
            }
            repaint();
            // Forces the paint to finish inside this loop, so the 50 ms budget covers both tick
            // and drawing.
            serviceRepaints();
            // If tick and paint take 30 ms, the thread sleeps 20 ms. If they take 70 ms, left is
            // -20 and it sleeps 1 ms, so it always yields at least briefly.
            long left = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 1 ? left : 1);
            } catch (InterruptedException e) {
                // An interrupt ends the thread without clearing running.
                return;
            }
        }
    }

    void start() {
        // Set before the thread starts because the loop tests it first.
        running = true;
        new Thread(this).start();
    }

    // The world, then the open menu, its dialogs, the SMS status box and the modal box on top.
    protected void paint(Graphics g) {
        int w = TextUtil.width, h = TextUtil.height;
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        GameContext c = context;
        // Before the constructor has built the context, the frame is left plain black.
        if (c == null) {
            return;
        }
        try {
            if (currentScreen != 0 && c.player != null) {
                paintWorld(g, c, w, h);
            }
            // Resets the clip because world drawing can leave it narrowed.
            g.setClip(0, 0, w, h);
            // Reads the field once so a menu swapped by another thread mid-paint is not seen
            // half-changed. Menus of other types draw nothing here.
            BaseScreen m = menu;
            if (m instanceof BattleScreen) {
                ((BattleScreen) m).paint(g);
            } else if (m instanceof AchievementScreen) {
                ((AchievementScreen) m).paintAchievements(g);
            } else if (m instanceof EnhancePanel) {
                ((EnhancePanel) m).drawPanel(g);
            } else if (m instanceof ErrorScreen) {
                ((ErrorScreen) m).paint(g);
            }
            // Quest dialogs are drawn in list order, so later entries sit on top.
            for (int i = 0; i < c.dialogs.size(); i++) {
                ((Quest) c.dialogs.elementAt(i)).paint(g);
            }
            g.setClip(0, 0, w, h);
            String status = smsStatus;
            if (status != null) {
                // Centred box with 20 px side margins. For example, with lineHeight 14 on a 320 px
                // high screen, bh = 30, by = 145, and the text starts at y = 153.
                int bh = lineHeight + 16;
                int by = h / 2 - bh / 2;
                drawPanelFrame(g, 20, by, w - 40, bh, 0x203040, 0, 0, 0, 0, 0, false);
                TextUtil.drawString(status, w / 2, by + 8, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
            }
            // Local copy, because key or touch handling may replace the field between the check
            // and the call.
            DialogHelper d = activeDialog;
            if (d != null) {
                d.paint(g);
            }
        } catch (RuntimeException e) {
            // Catches runtime errors so one broken layer does not stop the canvas from painting
            // later frames.
            e.printStackTrace();
        }
    }

    // In this order: tiles, units, drops and effects, popups, weather, HUD, warp fade.
    private void paintWorld(Graphics g, GameContext c, int w, int h) {
        // offsets give the visible tile columns o[2]..o[4] and rows o[3]..o[5], plus the pixel
        // shift o[6], o[7]. Tiles are 16 px: with o[6] = -40, column 3 starts at x = 8. Tile value
        // 0 is drawn green and any other value grey.
        short[] o = c.offsets;
        byte[][] tiles = c.tiles;
        for (int row = Math.max(0, o[3]); row < o[5] && row < tiles.length; row++) {
            for (int col = Math.max(0, o[2]); col < o[4] && col < tiles[row].length; col++) {
                g.setColor(tiles[row][col] == 0 ? 0x3A6B35 : 0x5A5A5A);
                g.fillRect(col * 16 + o[6], row * 16 + o[7], 16, 16);
            }
        }
        Vector units = c.units;
        for (int i = 0; i < units.size(); i++) {
            BattleUnit u = (BattleUnit) units.elementAt(i);
            // Only units marked inView are drawn: body, overlay, then hit animation.
            if (u.inView) {
                u.draw(g, c.spriteData);
                u.drawOverlay(g, c.spriteData);
                u.drawHitAnim(g);
            }
        }
        g.setClip(0, 0, w, h);
        // Each queued spawn is a short[] whose entries 1 and 2 are world x and y, drawn as a
        // yellow 6x6 square centred on that point.
        Vector drops = c.skills.spawnQueue;
        g.setColor(0xFFFF00);
        for (int i = 0; i < drops.size(); i++) {
            short[] drop = (short[]) drops.elementAt(i);
            g.fillRect(drop[1] + o[6] - 3, drop[2] + o[7] - 3, 6, 6);
        }
        c.skills.paint(g, c.spriteData);
        // Popups are drawn in a second pass so they sit above every unit and effect.
        for (int i = 0; i < units.size(); i++) {
            ((BattleUnit) units.elementAt(i)).drawPopups(g, c.spriteData);
        }
        c.player.drawTimers(g);
        g.setClip(0, 0, w, h);
        Popup[] weather = c.popups;
        for (int i = 0; weather != null && i < weather.length; i++) {
            if (weather[i] != null) {
                weather[i].paint(g);
            }
        }
        g.setClip(0, 0, w, h);
        // The scene overlay is shown only in view mode 0 and while no menu is open.
        if (c.viewMode == 0 && menu == null) {
            c.player.drawScene(g);
            g.setClip(0, 0, w, h);
        }
        // Blacks out the whole screen while the first active script is about to enter state 8
        // under a nonzero warp style.
        if (!c.activeScripts.isEmpty() && c.warpStyle != 0
                && ((EventScript) c.activeScripts.elementAt(0)).nextState == 8) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
        }
    }

    // Point `point` of UI frame sprite[frame]: {cx + dx, cy + dy}, or {cx, cy} when absent.
    short[] layoutPoint(short[] out, short[] sprite, int cx, int cy, int frame, int point) {
        // Reuses out when given, to avoid allocating. With cx = 100, cy = 50 and a part offset of
        // (-12, 8), the result is (88, 58).
        if (out == null) {
            out = new short[2];
        }
        out[0] = (short) cx;
        out[1] = (short) cy;
        short[] p = framePart(sprite, frame, point);
        if (p != null) {
            out[0] = (short) (cx + p[5]);
            out[1] = (short) (cy + p[6]);
        }
        return out;
    }

    void drawSprite(Graphics g, short[] sprite, int x, int y, int frame, int part, short[] clip) {
        if (sprite == null || sprite.length == 0) {
            return;
        }
        int len = sprite.length;
        // Wraps the frame index, negatives included: with len 4, frame -1 gives ((-1 % 4) + 4) % 4
        // = 3.
        int id = sprite[((frame % len) + len) % len];
        if (id < 0 || id >= parts.length || parts[id] == null) {
            return;
        }
        short[] p = parts[id];
        int n = p.length / 7;
        if (clip != null) {
            g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        }
        // part -1 draws every part; any other value draws only that part, and nothing if it is at
        // or beyond n.
        for (int i = part == -1 ? 0 : part; i < n && (part == -1 || i == part); i++) {
            int k = i * 7;
            Image img = p[k] >= 0 && p[k] < images.length ? images[p[k]] : null;
            // Parts with a missing image or zero size are skipped.
            if (img != null && p[k + 3] > 0 && p[k + 4] > 0) {
                g.drawRegion(img, p[k + 1], p[k + 2], p[k + 3], p[k + 4], Sprite.TRANS_NONE, x + p[k + 5],
                        y + p[k + 6], Graphics.TOP | Graphics.LEFT);
            }
        }
        if (clip != null) {
            // Restores the full screen clip, not the clip that was set before the call.
            g.setClip(0, 0, TextUtil.width, TextUtil.height);
        }
    }

    void drawText(Graphics g, int x, int y, String s, boolean b, Object extra, int style, int advance) {
        // Style 17 is green, 18 is red and anything else is white; black is passed as TextUtil's
        // second colour.
        int rgb = style == 17 ? 0x00FF00 : style == 18 ? 0xFF4040 : 0xFFFFFF;
        TextUtil.drawString(s, x, y, g, rgb, 0x000000, Graphics.TOP | Graphics.LEFT);
    }

    // Popup text: font = {Integer rgb, short[] y offsets}, frame indexes the offsets.
    void drawText(Graphics g, Vector font, int x, int y, int frame, String s, short[] clip) {
        if (font == null) {
            return;
        }
        short[] dys = (short[]) font.elementAt(1);
        // Clamps the frame to the offset list: with offsets {0, -2, -4}, frame 5 uses -4 and frame
        // -1 uses 0.
        int dy = dys.length == 0 ? 0 : dys[Math.max(0, Math.min(frame, dys.length - 1))];
        if (clip != null) {
            g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        }
        TextUtil.drawString(s, x, y + dy, g, ((Integer) font.elementAt(0)).intValue(), 0,
                Graphics.TOP | Graphics.HCENTER);
        if (clip != null) {
            g.setClip(0, 0, TextUtil.width, TextUtil.height);
        }
    }

    /**
     * Fills the rectangle, then draws two nested 1 px brown outlines along its inner edge; for w =
     * 200 they are 199 and 197 wide.
     */
    void drawPanelFrame(Graphics g, int x, int y, int w, int h, int rgb, int a, int b, int c, int d, int e, boolean f) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
        g.setColor(0x6B4A2B);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    // out = {l, t, r, b}: union of the frame's parts (or part `part`) drawn at (x, y).
    void toScreen(int x, int y, short frameId, short[] out, int part) {
        // The box starts collapsed at (x, y) and stays that way for an unknown id or a part index
        // with no match. The any flag lets the first part seed all four edges. For example, at
        // (100, 100), parts at offset (-8, -16) size 16x16 and offset (0, 0) size 4x4 give {92,
        // 84, 108, 108}.
        out[0] = out[2] = (short) x;
        out[1] = out[3] = (short) y;
        if (frameId < 0 || frameId >= parts.length || parts[frameId] == null) {
            return;
        }
        short[] p = parts[frameId];
        boolean any = false;
        for (int i = 0; i < p.length / 7; i++) {
            if (part != -1 && i != part) {
                continue;
            }
            int k = i * 7;
            int l = x + p[k + 5], t = y + p[k + 6], r = l + p[k + 3], b = t + p[k + 4];
            if (!any || l < out[0]) {
                out[0] = (short) l;
            }
            if (!any || t < out[1]) {
                out[1] = (short) t;
            }
            if (!any || r > out[2]) {
                out[2] = (short) r;
            }
            if (!any || b > out[3]) {
                out[3] = (short) b;
            }
            any = true;
        }
    }

    // Info word of a frame: delay << 19 | hitOffset << 8 | bodyOffset (2047 / 255 = none), -1 if unknown.
    int getFrameInfo(short frameId) {
        // For example, delay 2, hit offset 10 and body offset 3 are stored as 2 << 19 | 10 << 8 |
        // 3 = 1051139.
        return frameId < 0 || frameId >= frameInfo.length ? -1 : frameInfo[frameId];
    }

    int readWord(int offset) {
        // Out-of-range offsets read as 0, the same value that ends a hit list.
        return offset < 0 || offset >= words.length ? 0 : words[offset];
    }

    void begin() {
    }

    void addButton(int id, int x, int y, int w, int h, int key, boolean b) {
        // Ids outside 0..7 are ignored; reusing an id replaces its zone.
        if (id >= 0 && id < buttons.length) {
            buttons[id] = new int[] { x, y, w, h, key };
        }
    }

    int hitButton(int x, int y) {
        // The lowest-numbered zone that contains the point wins. Right and bottom edges are
        // exclusive: zone {10, 20, 30, 40} covers x 10..39 and y 20..59. A return of 0 means no
        // zone.
        for (int i = 0; i < buttons.length; i++) {
            int[] z = buttons[i];
            if (z != null && z[0] <= x && x < z[0] + z[2] && z[1] <= y && y < z[1] + z[3]) {
                return z[4];
            }
        }
        return 0;
    }

    void clearButtons() {
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = null;
        }
    }

    /**
     * Leaves pendingTouch as it is.
     */
    void clearKeyState() {
        heldKey = 0;
        pressedKey = 0;
    }

    void requestRepaint() {
        repaint();
    }

    void setLook(int which, int value) {
        if (which >= 0 && which < look.length) {
            look[which] = value;
        }
    }

    String getText(int group, int index) {
        if (group < 0 || group >= strings.length || strings[group] == null || index < 0) {
            return "";
        }
        // The group is split on every call; index 0 is its first line, and an index past the end
        // gives "".
        String[] lines = TextUtil.split(strings[group], '\n');
        return index < lines.length ? lines[index] : "";
    }

    void openMenu(BaseScreen s, int frame) {
        // Drops any queued next menu, pauses the context and clears keys, so the key that opened
        // the menu is not handed to it.
        BaseScreen.focus = frame;
        menu = s;
        nextMenu = null;
        context.paused = true;
        clearKeyState();
    }

    void closeMenu() {
        menu = null;
        nextMenu = null;
        context.paused = false;
        context.pendingFlag = false;
        // A pending return restores the saved screen once and then clears the request.
        if (pendingReturn) {
            currentScreen = prevScreen;
            pendingReturn = false;
        }
    }

    protected void keyPressed(int k) {
        DialogHelper d = activeDialog;
        // While a dialog is active, keys go only to it and are never recorded for the tick.
        if (d != null) {
            d.key(k);
        } else {
            heldKey = k;
            pressedKey = k;
        }
    }

    protected void keyReleased(int k) {
        // Releasing a key other than the one last pressed leaves heldKey unchanged.
        if (heldKey == k) {
            heldKey = 0;
        }
    }

    protected void pointerPressed(int x, int y) {
        DialogHelper d = activeDialog;
        if (d != null) {
            d.touch(x, y);
        } else {
            // A tap at (120, 200) is stored as 120 * 65536 + 200 = 7864520. A second tap before
            // the next tick overwrites the first.
            pendingTouch = x << 16 | y;
        }
    }

    // Part `point` of frame sprite[frame mod len] as 7 shorts, or null.
    private short[] framePart(short[] sprite, int frame, int point) {
        if (sprite == null || sprite.length == 0 || point < 0) {
            return null;
        }
        int len = sprite.length;
        int id = sprite[((frame % len) + len) % len];
        // Needs the whole 7-short part to exist; the copy protects the table from changes by the
        // caller.
        if (id < 0 || id >= parts.length || parts[id] == null || (point + 1) * 7 > parts[id].length) {
            return null;
        }
        short[] p = new short[7];
        System.arraycopy(parts[id], point * 7, p, 0, 7);
        return p;
    }

    // strings.txt: "@N" starts group N; its lines are joined with '\n' (trailing empty lines dropped).
    private void loadStrings() {
        String[] lines = TextUtil.readLines("/strings.txt");
        int group = -1;
        Vector text = new Vector();
        // Runs one step past the end with a made-up "@" line so the last group is flushed. For
        // example, "@2", "a", "b", "" stores "a\nb" in strings[2].
        for (int i = 0; i <= lines.length; i++) {
            String line = i < lines.length ? lines[i] : "@";
            if (line.startsWith("#")) {
                continue;
            }
            if (!line.startsWith("@")) {
                text.addElement(line);
                continue;
            }
            // Lines before the first "@N", or after a bare "@", belong to group -1 and are thrown
            // away.
            if (group >= 0) {
                while (!text.isEmpty() && ((String) text.lastElement()).length() == 0) {
                    text.removeElementAt(text.size() - 1);
                }
                StringBuffer sb = new StringBuffer();
                for (int k = 0; k < text.size(); k++) {
                    if (k > 0) {
                        sb.append('\n');
                    }
                    sb.append((String) text.elementAt(k));
                }
                if (group >= strings.length) {
                    String[] grown = new String[group + 1];
                    System.arraycopy(strings, 0, grown, 0, strings.length);
                    strings = grown;
                }
                strings[group] = sb.toString();
            }
            text.removeAllElements();
            group = line.length() > 1 ? Integer.parseInt(line.substring(1).trim()) : -1;
        }
    }

    // start.txt: hex script words.
    private void loadStartScript() {
        Vector found = new Vector();
        String[] lines = TextUtil.readLines("/start.txt");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("#")) {
                continue;
            }
            String[] w = tokens(lines[i]);
            for (int j = 0; j < w.length; j++) {
                // Parsed as a long and then cast, so eight-digit values fit: "FFFFFFFF" becomes
                // -1.
                found.addElement(new Integer((int) Long.parseLong(w[j], 16)));
            }
        }
        startScript = new int[found.size()];
        for (int i = 0; i < startScript.length; i++) {
            startScript[i] = ((Integer) found.elementAt(i)).intValue();
        }
    }

    // sprites.txt: images, frames (parts, body box, hit boxes), sets, UI sprites, popup fonts.
    private void loadSprites() {
        String[] lines = TextUtil.readLines("/sprites.txt");
        Vector imageList = new Vector(); // {Integer n, String path}
        Vector frames = new Vector(); // {Integer id, Integer delay, Vector parts, int[] body, Vector hits}
        Vector sets = new Vector(); // {Integer set, Integer info, short[][] anims}
        Object[] current = null;
        int maxImage = -1, maxFrame = -1, maxSet = -1;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("#")) {
                continue;
            }
            String[] w = tokens(lines[i]);
            if (w.length == 0) {
                continue;
            }
            String kind = w[0];
            if (kind.equals("I")) {
                int n = Integer.parseInt(w[1]);
                maxImage = Math.max(maxImage, n);
                imageList.addElement(new Object[] { new Integer(n), w[2] });
            } else if (kind.equals("F")) {
                int id = Integer.parseInt(w[1]);
                maxFrame = Math.max(maxFrame, id);
                current = new Object[] { new Integer(id), new Integer(Integer.parseInt(w[2])), new Vector(), null,
                        new Vector() };
                frames.addElement(current);
            } else if (kind.equals("P") && current != null) {
                short[] p = new short[7];
                for (int k = 0; k < 7; k++) {
                    p[k] = (short) Integer.parseInt(w[1 + k]);
                }
                ((Vector) current[2]).addElement(p);
            } else if ((kind.equals("B") || kind.equals("H")) && current != null) {
                int[] box = new int[4];
                for (int k = 0; k < 4; k++) {
                    box[k] = Integer.parseInt(w[1 + k]);
                }
                if (kind.equals("B")) {
                    // A later B line in the same frame replaces the earlier box.
                    current[3] = box;
                } else {
                    ((Vector) current[4]).addElement(box);
                }
            } else if (kind.equals("S")) {
                int set = Integer.parseInt(w[1]);
                int n = Integer.parseInt(w[3]);
                short[][] anims = new short[n][];
                for (int a = 0; a < n; a++) {
                    // Each of the n animations gets its own copy of the same id list.
                    anims[a] = new short[w.length - 4];
                    for (int k = 4; k < w.length; k++) {
                        anims[a][k - 4] = (short) Integer.parseInt(w[k]);
                    }
                }
                maxSet = Math.max(maxSet, set);
                sets.addElement(new Object[] { new Integer(set), new Integer(Integer.parseInt(w[2])), anims });
            } else if (kind.equals("U")) {
                short[] ids = new short[w.length - 2];
                for (int k = 2; k < w.length; k++) {
                    ids[k - 2] = (short) Integer.parseInt(w[k]);
                }
                if (w[1].equals("layout")) {
                    layout = ids;
                } else if (w[1].equals("icons")) {
                    iconSprite = ids;
                } else if (w[1].equals("pointers")) {
                    pointerSprite = ids;
                } else if (w[1].equals("hud")) {
                    hudSprite = ids;
                }
            } else if (kind.equals("T")) {
                int n = Integer.parseInt(w[3]);
                short[] dys = new short[n];
                for (int k = 0; k < n; k++) {
                    // Offsets rise 2 px per frame: n = 3 gives {0, -2, -4}.
                    dys[k] = (short) (-2 * k);
                }
                Vector font = new Vector();
                font.addElement(new Integer(Integer.parseInt(w[2])));
                font.addElement(dys);
                if (w[1].equals("crit")) {
                    damageTexts = font;
                } else if (w[1].equals("hit")) {
                    hitTexts = font;
                }
            }
        }

        // Sized by the highest image index; unlisted indexes and images that fail to load stay
        // null, and drawSprite skips them.
        images = new Image[maxImage + 1];
        for (int i = 0; i < imageList.size(); i++) {
            Object[] e = (Object[]) imageList.elementAt(i);
            try {
                images[((Integer) e[0]).intValue()] = Image.createImage((String) e[1]);
            } catch (Exception ex) {
                System.out.println("image " + e[1] + ": " + ex);
            }
        }

        // Words: every body box first (offsets 0..254), then each hit list (offsets up to 2046).
        parts = new short[maxFrame + 1][];
        frameInfo = new int[maxFrame + 1];
        for (int i = 0; i <= maxFrame; i++) {
            // -1 marks ids with no F record, which getFrameInfo also returns for unknown ids.
            frameInfo[i] = -1;
        }
        Vector wordList = new Vector();
        int[] bodyOffset = new int[frames.size()];
        for (int i = 0; i < frames.size(); i++) {
            int[] body = (int[]) ((Object[]) frames.elementAt(i))[3];
            // 255 means no body box, and only the first 255 body boxes get a word.
            bodyOffset[i] = 255;
            if (body != null && wordList.size() < 255) {
                bodyOffset[i] = wordList.size();
                // Each coordinate plus 128 is kept to one byte: box (-10, -20, 10, 0) packs the
                // bytes 118, 108, 138, 128.
                wordList.addElement(new Integer((body[0] + 128 & 255) << 24 | (body[1] + 128 & 255) << 16
                        | (body[2] + 128 & 255) << 8 | (body[3] + 128 & 255)));
            }
        }
        for (int i = 0; i < frames.size(); i++) {
            Object[] f = (Object[]) frames.elementAt(i);
            int id = ((Integer) f[0]).intValue();
            // Only the low 4 bits of the delay are kept.
            int delay = ((Integer) f[1]).intValue() & 15;
            Vector hits = (Vector) f[4];
            int hitOffset = 2047;
            int count = hits.size();
            // A list is stored only if its 2 * count + 1 words end at or below 2047; otherwise
            // hitOffset stays 2047. The count is then capped at 31 to fit the 5 bits above bit 27.
            if (count > 0 && wordList.size() + 2 * count + 1 <= 2047) {
                count = Math.min(count, 31);
                hitOffset = wordList.size();
                for (int k = 0; k < count; k++) {
                    int[] box = (int[]) hits.elementAt(k);
                    // Each coordinate plus 512 is kept to 10 bits, so -5 becomes 507.
                    int corner = (box[0] + 512 & 1023) << 16 | (box[1] + 512 & 1023);
                    wordList.addElement(new Integer(k == 0 ? count << 27 | corner : corner));
                    wordList.addElement(new Integer((box[2] + 512 & 1023) << 16 | (box[3] + 512 & 1023)));
                }
                wordList.addElement(new Integer(0));
            }
            Vector partList = (Vector) f[2];
            short[] p = new short[partList.size() * 7];
            for (int k = 0; k < partList.size(); k++) {
                System.arraycopy((short[]) partList.elementAt(k), 0, p, k * 7, 7);
            }
            // A repeated F id overwrites the earlier frame; bodyOffset is indexed by record order,
            // not by id.
            parts[id] = p;
            frameInfo[id] = delay << 19 | hitOffset << 8 | bodyOffset[i];
        }
        words = new int[wordList.size()];
        for (int i = 0; i < words.length; i++) {
            words[i] = ((Integer) wordList.elementAt(i)).intValue();
        }

        // Sets: ids up to the highest listed set that are not listed: info 0, 4 animations of frame 3.
        frameSets = new short[maxSet + 1][][];
        spriteInfo = new int[maxSet + 1];
        for (int i = 0; i < sets.size(); i++) {
            Object[] s = (Object[]) sets.elementAt(i);
            int set = ((Integer) s[0]).intValue();
            // A set's info is the second field of its S line.
            spriteInfo[set] = ((Integer) s[1]).intValue();
            frameSets[set] = (short[][]) s[2];
        }
        for (int i = 0; i <= maxSet; i++) {
            if (frameSets[i] == null) {
                frameSets[i] = new short[][] { { 3 }, { 3 }, { 3 }, { 3 } };
            }
        }
    }

    // Space-separated tokens of a line, empty ones dropped.
    private static String[] tokens(String line) {
        // Runs of spaces produce empty tokens, which are dropped below.
        String[] raw = TextUtil.split(line.trim(), ' ');
        Vector kept = new Vector();
        for (int i = 0; i < raw.length; i++) {
            if (raw[i].length() > 0) {
                kept.addElement(raw[i]);
            }
        }
        String[] result = new String[kept.size()];
        kept.copyInto(result);
        return result;
    }
}
