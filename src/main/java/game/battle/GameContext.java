/*
 * Holds the running world and advances it one tick at a time. The constructor reads config, texts,
 * achievements and quests; newGame or loadGame then creates the player and pet and enters a map
 * through loadMap. Each tick, an open menu or dialog takes the input and freezes the world.
 * Otherwise runScripts drives the first queued EventScript through its wait states, then units,
 * skills, popups, timers, the message queue, the camera and the depth order are updated. saveGame
 * and loadGame use the same field order in record 1 of "dtsave", so any change to one must be
 * mirrored in the other.
 */
package game.battle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

// The engine: world state, map, units, scripts queue, timers and the per-tick update.
public final class GameContext {
    /**
     * (dx, dy) per direction index 0..3. stepPosition steps along it, and loadMap places the pet
     * one step against it.
     */
    static final byte[][] DIRS = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
    static int[] safeMaps = new int[0];

    GameScreen screen;
    SkillManager skills;
    EventScript scriptRunner;
    Camera camera;
    Pathfinder map;
    BattleScreen2 player;
    BattleUnit pet;

    /**
     * units is the draw list ordered by getDepth, rebuilt by refreshAll from the player plus
     * actors. actors holds the map's units, and the pet is appended to it last.
     */
    Vector units = new Vector();
    Vector actors = new Vector();
    Vector allActors = new Vector();
    Vector activeScripts = new Vector();
    Vector dialogs = new Vector();
    Vector fightLog = new Vector();
    /**
     * Indexed by script id 0..63 and refilled by each loadMap from its "script" and "text" lines.
     */
    int[][] scripts = new int[64][];
    String[][] messages = new String[64][];
    String[] texts;
    byte[][] grid;
    byte[] vars = new byte[31];
    boolean varFail;
    /**
     * One row per quest id. [0] is the state (updateSwitch turns 1 into 2), [1..3] come from quest
     * table columns 1..3, and [4] is progress compared against [3].
     */
    byte[][] quests = new byte[64][6];
    byte[][] tiles = new byte[0][0];
    short[][] slots;
    /**
     * Filled by scrollTo: [2..5] are the first and end tile columns and rows to draw, and [6..7]
     * are the pixel shift from map to screen.
     */
    short[] offsets = new short[8];
    short[] frameSize = new short[12];
    short[] cellSize = { 16, 16 };
    short[] spriteData;
    int[] ticks = new int[1];
    int[] counters = new int[1];
    int[] touchPoint = new int[2];
    int[] statusDurations = { 40, 0, 20 };
    Popup[] popups;
    int[] regs = new int[8];
    String[] achievementNames, achievementDescs;
    byte[] achievementDone;
    int achievementCount;
    int[] achievementIds, achievementKind, achievementGoal;
    String[] questNames = new String[64], questDescs = new String[64];
    int mapCount;

    int dirtyFlags, race, classIndex, kills, screenMode, spentGold, hpRestores, mpRestores, pendingScreen, viewMode,
            timerLeft;
    boolean showClock, timerPaused;
    int warpX, warpY, warpDelay, warpStyle, warpFlag;
    int waitValue, waitCount, waitTicks;
    boolean waitLoop, waitDone, waitingMove;
    BattleUnit waitActor;
    boolean busy, chasing;
    short cameraX, cameraY, moveX, moveY;
    boolean exitFlag, mapLoading, paused;
    boolean inMap;
    int sceneStep, sceneTimer, sceneFlag;
    boolean gameLost, messagesVisible, pendingFlag;
    int spawnMode, menuType, menuSelect, dialogSlot;
    int phase, bgmId, bgmVol;

    private final Random rnd = new Random();
    /**
     * Filled from /config.txt by the constructor and read by newGame.
     */
    private int startGold, playerSet, playerRow, petSet, petRow, gemLevel, socketBase;
    private int[] skillSlots;
    private Vector questTable;

    GameContext(GameScreen s) {
        screen = s;
        skills = new SkillManager(this);
        scriptRunner = new EventScript(this);
        camera = new Camera();
        map = new Pathfinder(this);
        frameSize[10] = frameSize[11] = 16;
        spriteData = new short[] { 0, 0, (short) TextUtil.width, (short) TextUtil.height };
        // Each config line is key=comma-separated integers; for example "skillSlots=1,2,3" yields
        // {1, 2, 3}. Keys not matched below are ignored.
        Vector lines = readLines("/config.txt");
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int eq = line.indexOf('=');
            String key = line.substring(0, eq);
            String[] v = TextUtil.split(line.substring(eq + 1), ',');
            int[] n = new int[v.length];
            for (int j = 0; j < v.length; j++) {
                n[j] = Integer.parseInt(v[j].trim());
            }
            if (key.equals("maps")) {
                mapCount = n[0];
            } else if (key.equals("safeMaps")) {
                safeMaps = n;
            } else if (key.equals("startGold")) {
                startGold = n[0];
            } else if (key.equals("playerSet")) {
                playerSet = n[0];
            } else if (key.equals("playerRow")) {
                playerRow = n[0];
            } else if (key.equals("petSet")) {
                petSet = n[0];
            } else if (key.equals("petRow")) {
                petRow = n[0];
            } else if (key.equals("gemLevel")) {
                gemLevel = n[0];
            } else if (key.equals("socketBase")) {
                socketBase = n[0];
            } else if (key.equals("skillSlots")) {
                skillSlots = n;
            } else if (key.equals("flashSets")) {
                // slots[0] takes the two configured values; slots[1] is replaced per map by
                // loadMap's "sets" line.
                slots = new short[][] { { (short) n[0], (short) n[1] }, {} };
            }
        }
        lines = readLines("/texts.txt");
        // texts is sized by the largest index + 1, with gaps left as "". For example, lines "0|a"
        // and "5|b" give 6 entries.
        int count = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            count = Math.max(count, Integer.parseInt(line.substring(0, line.indexOf('|'))) + 1);
        }
        texts = new String[count];
        for (int i = 0; i < count; i++) {
            texts[i] = "";
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int bar = line.indexOf('|');
            texts[Integer.parseInt(line.substring(0, bar))] = line.substring(bar + 1);
        }
        Vector table = TextUtil.loadTable("/achievements.txt");
        int n = table.size() / 2 - 1;
        achievementNames = new String[n];
        achievementDescs = new String[n];
        achievementDone = new byte[n];
        achievementIds = new int[n];
        achievementKind = new int[n];
        achievementGoal = new int[n];
        // A one-element holder that readField fills with the string of a text column.
        String[] out = new String[1];
        for (int r = 0; r < n; r++) {
            achievementIds[r] = TextUtil.readField(table, r, 0, 0, null, false);
            TextUtil.readField(table, r, 1, 0, out, false);
            achievementNames[r] = out[0];
            TextUtil.readField(table, r, 2, 0, out, false);
            achievementDescs[r] = out[0];
            achievementKind[r] = TextUtil.readField(table, r, 3, 0, null, false);
            achievementGoal[r] = TextUtil.readField(table, r, 4, 0, null, false);
        }
        questTable = TextUtil.loadTable("/quests.txt");
        // Names are stored by the id in column 0, not by row, so quest ids must stay below 64, the
        // size of questNames and quests.
        for (int r = 0; r < questTable.size() / 2 - 1; r++) {
            int id = TextUtil.readField(questTable, r, 0, 0, null, false);
            TextUtil.readField(questTable, r, 4, 0, out, false);
            questNames[id] = out[0];
            TextUtil.readField(questTable, r, 5, 0, out, false);
            questDescs[id] = out[0];
        }
    }

    // Lines of a resource without blank lines and comments ("# ..."; map rows may start with '#').
    static Vector readLines(String name) {
        String[] all = TextUtil.readLines(name);
        Vector lines = new Vector();
        for (int i = 0; i < all.length; i++) {
            // Only "# " with a space marks a comment; a map row starting with '#' is a wall tile
            // and must be kept.
            if (all[i].trim().length() > 0 && !all[i].startsWith("# ")) {
                lines.addElement(all[i]);
            }
        }
        return lines;
    }

    static int getUpgradeBonus(int level) {
        // Triangular sum 1 + 2 + ... + level; for example, level 4 gives 10.
        return level * (level + 1) / 2;
    }

    int random(int n) {
        // Returns 0 for n <= 0 instead of letting nextInt throw.
        return n <= 0 ? 0 : rnd.nextInt(n);
    }

    short[] convert(int x, int y, short[] out, boolean toTile) {
        if (out == null) {
            out = new short[2];
        }
        // Shifting by 4 divides by the 16 px tile; 37 becomes 2, and the arithmetic shift floors
        // negatives, so -1 becomes -1.
        out[0] = (short) (toTile ? x >> 4 : x);
        out[1] = (short) (toTile ? y >> 4 : y);
        return out;
    }

    void tileToPixel(int tx, int ty, short[] out) {
        // Centre of the tile: tile 2 gives pixel 40.
        out[0] = (short) (tx * 16 + 8);
        out[1] = (short) (ty * 16 + 8);
    }

    short[] stepPosition(int x, int y, int d, int dir) {
        // Example: (5, 5) with d 2 and dir 3 gives (3, 5).
        return new short[] { (short) (x + DIRS[dir][0] * d), (short) (y + DIRS[dir][1] * d) };
    }

    // Terrain (mode 2) answers with self; a unit (mode 1) whose body holds (x, y) answers with it.
    BattleUnit findUnit(int x, int y, int maskA, int maskB, BattleUnit self, boolean b, Projectile proj, int mode) {
        if ((mode & 2) != 0) {
            int tx = x >> 4, ty = y >> 4;
            // A point off the map or on a nonzero tile counts as hit terrain.
            if (x < 0 || y < 0 || ty >= tiles.length || tx >= tiles[ty].length || tiles[ty][tx] != 0) {
                return self;
            }
        }
        if ((mode & 1) != 0) {
            // A zero-size rectangle (x, y, x, y), so isInRect tests a single point.
            short[] point = { (short) x, (short) y, (short) x, (short) y };
            for (int i = 0; i < units.size(); i++) {
                BattleUnit u = (BattleUnit) units.elementAt(i);
                // Skips the asking unit, units of type 47, and framed units whose state[7] is
                // negative, which loadMap uses to hide switched-off objects.
                if (u == self || u.getType(true) == 47 || u.frames != null && u.state[7] < 0) {
                    continue;
                }
                // A projectile passes through units on its own side, compared with its state[12].
                if (proj != null && side(u) == proj.state[12]) {
                    continue;
                }
                if (u.isInRect(point)) {
                    return u;
                }
            }
        }
        return null;
    }

    private int side(BattleUnit u) {
        // Side 1 is state[13] equal to 1 or the pet's tag; every other unit is side 0.
        return u.state[13] == 1 || u.state[13] == player.petTag ? 1 : 0;
    }

    byte mapSlot(int row, int col, int value, boolean write) {
        // A negative row means the current map, whose id loadMap keeps in regs[2].
        int r = row < 0 ? regs[2] : row;
        // Grid rows are 64 wide (see newGame); a column past that reads as 0 and is not written.
        if (col >= 64) {
            return 0;
        }
        if (write) {
            grid[r][col] = (byte) value;
        }
        return grid[r][col];
    }

    int register(int reg, int value, boolean write) {
        if (write) {
            regs[reg] = value;
        }
        return regs[reg];
    }

    // Grants the achievement with this id once its counter reaches the goal.
    void grantAchievement(int id, boolean on) {
        if (!on) {
            return;
        }
        for (int r = 0; r < achievementIds.length; r++) {
            if (achievementIds[r] == id) {
                // Indexed by achievementKind. Kind 0 is granted on its first call, and kind 1 with
                // goal 50 is granted once kills reaches 50.
                int[] counters = { 0, kills, spentGold, BattleScreen2.coins, hpRestores, mpRestores };
                int kind = achievementKind[r];
                if (achievementDone[r] == 0 && (kind == 0 || counters[kind] >= achievementGoal[r])) {
                    achievementDone[r] = 1;
                    achievementCount++;
                    player.showMessage("Thành tựu: " + achievementNames[r]);
                }
                // The first row with this id ends the search, whether or not it was granted.
                return;
            }
        }
    }

    // SMS purchase: asks, sends on its own thread and waits for the outcome.
    boolean canSpend(int product, int arg) {
        SmsSender s = new SmsSender(this, product);
        // dflt 0 preselects yes.
        if (!DialogHelper.forContext(this).confirm("Gửi tin nhắn để mua " + s.name + " (" + s.threshold + "đ)?", 0)) {
            return false;
        }
        s.running = true;
        // The sending runs on its own thread while this loop keeps the screen painted every 100 ms
        // until the task clears s.running.
        new Thread(new SendTask(s)).start();
        while (s.running) {
            screen.repaint();
            screen.serviceRepaints();
            sleep(100);
        }
        screen.smsStatus = null;
        if (s.sent) {
            s.getValue(true);
            return true;
        }
        DialogHelper.forContext(this).show("Thất Bại", null, 2);
        return false;
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    int countItem(int id, boolean inBag, boolean b) {
        if (!inBag) {
            // With inBag false, the count is column 2 of the stock row, and 0 for an id outside
            // the table. With inBag true, it is the number of gear records with that id.
            return id >= 0 && id < player.stockTable.length ? player.stockTable[id][2] : 0;
        }
        int n = 0;
        for (int i = 0; i < player.inventory.size(); i++) {
            if (((short[]) player.inventory.elementAt(i))[0] == id) {
                n++;
            }
        }
        return n;
    }

    void refreshAll() {
        // The draw list is rebuilt from scratch: player first, then every actor, each inserted at
        // its depth.
        units.removeAllElements();
        registerActor(player);
        for (int i = 0; i < actors.size(); i++) {
            registerActor((BattleUnit) actors.elementAt(i));
        }
        scrollTo(cameraX, cameraY, false, false);
        // Bit value 2 makes the next tick re-sort units by depth.
        dirtyFlags |= 3;
    }

    void refreshView() {
        dirtyFlags |= 3;
    }

    void resetCamera(int x, int y) {
        camera.x = x;
        camera.y = y;
        camera.mode = 0;
        camera.target = 0;
    }

    // Centres the view on map pixel (x, y), clamped to the map.
    void scrollTo(int x, int y, boolean a, boolean b) {
        int w = TextUtil.width, h = TextUtil.height;
        int rows = tiles.length, cols = rows > 0 ? tiles[0].length : 0;
        // Example with w 240 and 20 columns: the centre is kept in 120..200, so x 50 becomes 120.
        // A map narrower than the screen (10 columns: hi 40 < lo 120) is centred at (120 + 40) / 2
        // = 80.
        cameraX = (short) clamp(x, w / 2, cols * 16 - w / 2);
        cameraY = (short) clamp(y, h / 2, rows * 16 - h / 2);
        offsets[6] = (short) (w / 2 - cameraX);
        offsets[7] = (short) (h / 2 - cameraY);
        // First visible tile column and row; the end bounds add 2 tiles so partly shown tiles at
        // the edges are drawn.
        offsets[2] = (short) Math.max(0, -offsets[6] / 16);
        offsets[3] = (short) Math.max(0, -offsets[7] / 16);
        offsets[4] = (short) Math.min(cols, offsets[2] + w / 16 + 2);
        offsets[5] = (short) Math.min(rows, offsets[3] + h / 16 + 2);
    }

    private static int clamp(int v, int lo, int hi) {
        // When the range is empty (hi < lo), the midpoint is returned instead of clamping.
        return hi < lo ? (lo + hi) / 2 : Math.max(lo, Math.min(hi, v));
    }

    // Inserts the unit into the draw list, ordered by depth.
    void registerActor(BattleUnit a) {
        // Adding a unit already in the list is ignored.
        if (units.contains(a)) {
            return;
        }
        int i = 0;
        // Using <= puts the new unit after all units of equal depth, so equal depths keep
        // insertion order.
        while (i < units.size() && ((BattleUnit) units.elementAt(i)).getDepth(0) <= a.getDepth(0)) {
            i++;
        }
        units.insertElementAt(a, i);
    }

    // Reads /maps/<id>.txt: tiles, scripts, texts, effect sets and units; places the player and the pet.
    void loadMap(int id, int x, int y, int dir, boolean b) {
        Vector lines = readLines("/maps/" + id + ".txt");
        // Scripts, texts and units are reset before parsing, and effects are switched off by
        // state[3] = -1, so nothing from the previous map survives.
        scripts = new int[64][];
        messages = new String[64][];
        actors.removeAllElements();
        allActors.removeAllElements();
        units.removeAllElements();
        skills.spawnQueue.removeAllElements();
        for (int i = 0; i < skills.effects.length; i++) {
            skills.effects[i].state[3] = -1;
        }
        spawnMode = 0;
        popups = null;
        for (int i = 0; i < lines.size(); i++) {
            String[] w = TextUtil.split((String) lines.elementAt(i), ' ');
            if (w[0].equals("size")) {
                // "size cols rows" gives tiles[rows][cols].
                tiles = new byte[Integer.parseInt(w[2])][Integer.parseInt(w[1])];
            } else if (w[0].equals("sets")) {
                slots[1] = new short[w.length - 1];
                for (int j = 1; j < w.length; j++) {
                    slots[1][j - 1] = Short.parseShort(w[j]);
                }
            } else if (w[0].equals("tiles")) {
                for (int r = 0; r < tiles.length; r++) {
                    // The "tiles" line is followed by one text row per map row; '#' marks a
                    // blocked tile (1), anything else free (0).
                    String row = (String) lines.elementAt(++i);
                    for (int c = 0; c < tiles[r].length; c++) {
                        tiles[r][c] = (byte) (row.charAt(c) == '#' ? 1 : 0);
                    }
                }
            } else if (w[0].equals("actor")) {
                // v[0] is the sprite set, v[1..2] the place coordinates, v[3] the starting state,
                // v[4] the switch column in grid, v[5] the tag put in state[13], and v[6..7] the
                // loadStats arguments.
                int[] v = new int[8];
                for (int j = 0; j < 8; j++) {
                    v[j] = Integer.parseInt(w[j + 1]);
                }
                short[][] frames = screen.frameSets[v[0]];
                int info = screen.spriteInfo[v[0]];
                BattleUnit a = new BattleUnit(this);
                // Stats are loaded only when the set has frames and bits 4..9 of its info are not
                // 50.
                boolean detailed = frames != null && (info >> 4 & 63) != 50;
                a.allocate(detailed);
                a.place(v[1], v[2], frames, info, v[4], v[0]);
                a.state[13] = (byte) v[5];
                if (detailed) {
                    a.loadStats(v[7], v[6], false);
                }
                a.setState(v[3], v[3], 0, 0, true);
                // An object its script switched off (op 8, e.g. an opened chest) stays hidden.
                if (v[4] > 0 && grid[id][v[4]] >= 16) {
                    a.state[7] = -1;
                }
                actors.addElement(a);
            } else if (w[0].equals("script")) {
                int[] words = new int[w.length - 2];
                for (int j = 0; j < words.length; j++) {
                    // Words are hex, parsed as long and cast so the top bit survives: "FFFFFFFF"
                    // becomes -1.
                    words[j] = (int) Long.parseLong(w[j + 2], 16);
                }
                scripts[Integer.parseInt(w[1])] = words;
            } else if (w[0].equals("text")) {
                int sid = Integer.parseInt(w[1]);
                int index = Integer.parseInt(w[2]);
                String line = (String) lines.elementAt(i);
                // Start of the text after the third space: in "text 3 0 Hello", at points to 'H'.
                int at = line.indexOf(' ', line.indexOf(' ', line.indexOf(' ') + 1) + 1) + 1;
                // A script's text array is grown to fit the index, keeping entries already read.
                String[] texts = messages[sid] == null ? new String[index + 1] : messages[sid];
                if (texts.length <= index) {
                    String[] grown = new String[index + 1];
                    System.arraycopy(texts, 0, grown, 0, texts.length);
                    texts = grown;
                }
                StringBuffer text = new StringBuffer(line.substring(at));
                // A literal backslash followed by n in the file becomes a real line break.
                for (int k = text.toString().indexOf("\\n"); k >= 0; k = text.toString().indexOf("\\n")) {
                    text.delete(k, k + 2).insert(k, '\n');
                }
                texts[index] = text.toString();
                messages[sid] = texts;
            }
        }
        // Both tile pairs of the player, state[0..1] and [2..3], are set to the entry tile.
        player.state[0] = player.state[2] = (byte) x;
        player.state[1] = player.state[3] = (byte) y;
        tileToPixel(x, y, player.stats);
        player.pending.removeAllElements();
        // In trial mode the player starts in state 12 instead of 0.
        player.setState(dir, dir, SkillManager.trialMode ? 12 : 0, 0, true);
        // The pet goes one tile against the facing direction, falling back to the player's own
        // tile when that tile is off the map or a wall.
        int px = x - DIRS[dir][0], py = y - DIRS[dir][1];
        if (py < 0 || py >= tiles.length || px < 0 || px >= tiles[py].length || tiles[py][px] != 0) {
            px = x;
            py = y;
        }
        // A map unit on that tile blocks too: the pet would stand inside its box and never step out.
        for (int i = 0; i < actors.size(); i++) {
            BattleUnit u = (BattleUnit) actors.elementAt(i);
            if (u.state[0] == px && u.state[1] == py) {
                px = x;
                py = y;
            }
        }
        pet.state[0] = pet.state[2] = (byte) px;
        pet.state[1] = pet.state[3] = (byte) py;
        tileToPixel(px, py, pet.stats);
        pet.pending.removeAllElements();
        pet.setState(dir, dir, 0, 0, true);
        actors.addElement(pet);
        // Records the current map for mapSlot calls with a negative row.
        regs[2] = id;
        camera.follow(player);
        refreshAll();
        chasing = busy = waitingMove = false;
    }

    void updateSwitch(int id) {
        if (quests[id][0] == 1 && quests[id][4] >= quests[id][3]) {
            quests[id][0] = 2;
            if (pendingScreen == 0) {
                pendingScreen = 9;
            }
        }
    }

    // One game tick: menus and dialogs on top freeze the world; otherwise scripts, units, effects and timers.
    void tick(int held, int pressed, int touch) {
        // Counted on every call, including frozen and menu ticks.
        ticks[0]++;
        if (gameLost || exitFlag) {
            gameLost = exitFlag = false;
            // A lost game or an exit request goes through restart, which may offer the saved game.
            restart();
            return;
        }
        if (screen.quitting) {
            MainMIDlet.app.quit();
            return;
        }
        BaseScreen menu = screen.menu;
        if (menu != null) {
            // The open menu gets input only on a key press or touch, dispatched by its concrete
            // type.
            if (pressed != 0 || touch != 0) {
                if (menu instanceof BattleScreen) {
                    ((BattleScreen) menu).handleInput(pressed, touch);
                } else if (menu instanceof AchievementScreen) {
                    ((AchievementScreen) menu).handleInput(pressed, touch);
                } else if (menu instanceof EnhancePanel) {
                    ((EnhancePanel) menu).handleInput(pressed, touch);
                } else if (menu instanceof ErrorScreen) {
                    ((ErrorScreen) menu).handleInput(pressed, touch);
                }
            }
            // A tab switch a handler asked for is applied here, after the handler has returned.
            if (screen.nextMenu != null) {
                screen.openMenu(screen.nextMenu, screen.nextFrame);
            }
            if (menu instanceof BattleScreen && BaseScreen.mode == 6) {
                // The log holds pairs (text, int[]), so odd indexes hold the counters; they run
                // only while the battle menu is in mode 6.
                for (int i = 1; i < fightLog.size(); i += 2) {
                    ((int[]) fightLog.elementAt(i))[0]++;
                }
            }
            // The world does not advance while a menu is open.
            return;
        }
        if (!dialogs.isEmpty()) {
            // Only the most recently pushed dialog gets input.
            if (pressed != 0 || touch != 0) {
                ((Quest) dialogs.lastElement()).handleInput(pressed, touch);
            }
            return;
        }
        if (pendingScreen == 9) {
            pendingScreen = 0;
            DialogHelper.forContext(this).show("Hoàn thành nhiệm vụ!", null, 2);
        }
        // With no script running, -6 or -7 opens the pause menu on its equipment tab (frame 1).
        // pendingFlag blocks another open until something clears it, such as ErrorScreen's back
        // key.
        if (screen.drawState == 0 && activeScripts.isEmpty() && !pendingFlag && (pressed == -6 || pressed == -7)) {
            pendingFlag = true;
            screen.openMenu(new EnhancePanel(this), 1);
            screen.clearKeyState();
            return;
        }
        if (viewMode == 127) {
            viewMode = 0;
            refreshAll();
        }
        // A script that ends this tick may have held a modal box: the input read before it is stale.
        boolean scripted = !activeScripts.isEmpty();
        boolean frozen = runScripts();
        // Player input is dropped whenever scripts ran this tick, drawing is in a non-zero state,
        // input is locked, or the player is held in place.
        if (scripted || screen.drawState != 0 || screen.inputLocked || player.isLockPosition) {
            held = touch = 0;
        }
        if (!frozen) {
            // Updates iterate over a copy, so a unit added or removed during update does not
            // disturb the loop.
            Vector copy = new Vector();
            for (int i = 0; i < units.size(); i++) {
                copy.addElement(units.elementAt(i));
            }
            for (int i = 0; i < copy.size(); i++) {
                BattleUnit u = (BattleUnit) copy.elementAt(i);
                u.isInView(spriteData);
                // Only the player receives held keys and touch.
                u.update(u == player ? held : 0, u == player ? touch : 0);
            }
            skills.update();
            for (int i = 0; popups != null && i < popups.length; i++) {
                popups[i].update();
            }
        }
        if (timerLeft > 0 && !timerPaused) {
            timerLeft--;
        }
        showClock = timerLeft > 0;
        // The combo count resets on the tick the timer counts down to 0.
        if (player.comboTimer > 0 && --player.comboTimer == 0) {
            player.comboCount = 0;
        }
        for (int i = 0; i < player.skillCooldowns.length; i++) {
            if (player.skillCooldowns[i] > 0) {
                player.skillCooldowns[i]--;
            }
        }
        Vector queue = player.messageQueue;
        // Pairs of (text, int[]): each message's [0] position drops by one per tick. The head pair
        // is removed once it passes height - 70, for example 250 on a 320 px screen.
        for (int i = 1; i < queue.size(); i += 2) {
            ((int[]) queue.elementAt(i))[0]--;
        }
        if (queue.size() > 1 && ((int[]) queue.elementAt(1))[0] < TextUtil.height - 70) {
            queue.removeElementAt(0);
            queue.removeElementAt(0);
        }
        EventScript first = activeScripts.isEmpty() ? null : (EventScript) activeScripts.firstElement();
        // The camera is left alone while the first script is moving it itself (states 6 and 7).
        if (first == null || first.nextState != 6 && first.nextState != 7) {
            camera.update(this);
        }
        if ((dirtyFlags & 2) != 0) {
            // A stable insertion sort by depth; a unit moves left only past strictly deeper ones.
            for (int i = 1; i < units.size(); i++) {
                BattleUnit u = (BattleUnit) units.elementAt(i);
                int j = i;
                while (j > 0 && ((BattleUnit) units.elementAt(j - 1)).getDepth(0) > u.getDepth(0)) {
                    j--;
                }
                units.removeElementAt(i);
                units.insertElementAt(u, j);
            }
            dirtyFlags &= ~2;
        }
    }

    // Runs the first queued script, or waits in its state; returns true while the world is frozen.
    boolean runScripts() {
        if (activeScripts.isEmpty()) {
            return false;
        }
        // drawState is 4 while any script is queued and returns to 0 below once the queue empties.
        screen.drawState = 4;
        EventScript s = (EventScript) activeScripts.firstElement();
        boolean done = false, frozen = false;
        // States: 0 runs the next op; 1..3 record a result; 5 ends the step; 6 brings the camera
        // back to the player; 7 moves it to moveX/moveY; 8 warps after warpDelay ticks; 9 waits
        // waitCount ticks; 10 and 11 wait on the runner or an actor; 12 waits for the dialogs to
        // close.
        switch (s.nextState) {
        case 0:
            scriptRunner.execute(s);
            runEntryScripts();
            break;
        case 1:
        case 2:
        case 3:
            s.result = s.nextState;
            done = true;
            break;
        case 5:
            done = true;
            break;
        case 6:
            camera.snapTime++;
            done = !camera.snapping || scriptRunner.moveCameraToward(cameraX, cameraY, player.stats[0], player.stats[1], 8);
            if (done) {
                camera.snapping = false;
            }
            break;
        case 7:
            done = scriptRunner.moveCameraToward(cameraX, cameraY, moveX, moveY, 8);
            busy &= !done;
            break;
        case 8:
            if (++warpFlag >= warpDelay) {
                player.state[0] = player.state[2] = (byte) warpX;
                player.state[1] = player.state[3] = (byte) warpY;
                tileToPixel(warpX, warpY, player.stats);
                refreshAll();
                done = true;
            }
            break;
        case 9:
            done = ++waitTicks >= waitCount;
            // The world is frozen only during a non-looping wait that has not finished.
            frozen = !done && !waitLoop;
            break;
        case 10:
            done = scriptRunner.isIdle();
            busy &= !done;
            break;
        case 11:
            done = scriptRunner.waitForActor();
            if (done) {
                waitingMove = busy = false;
            }
            break;
        case 12:
            done = dialogs.isEmpty();
            break;
        }
        if (done) {
            // On completion the script returns to executing and its pc steps past the waiting op.
            s.nextState = 0;
            s.pc++;
        }
        if (activeScripts.isEmpty()) {
            screen.drawState = 0;
            busy = chasing = false;
            camera.follow(player);
        }
        return frozen;
    }

    private void runEntryScripts() {
        // This repeats if starting the entry script sets mapLoading again.
        while (mapLoading) {
            mapLoading = false;
            scriptRunner.start(1, true);
        }
    }

    // A new game on map 0: the player, the companion, the world state and the start script.
    void newGame() {
        player = new BattleScreen2(this);
        // Row counts of the item and pet tables. stockTable holds items first, then pets offset by
        // slotBase; with 20 item rows, pet 3 sits at index 23.
        int itemRows = screen.itemTable.size() / 2 - 1;
        int petRows = screen.petNames.size() / 2 - 1;
        player.slotBase = (short) itemRows;
        player.gemLevel = (short) gemLevel;
        player.socketBase = (short) socketBase;
        player.stockTable = new short[itemRows + petRows][5];
        player.place(0, 0, screen.frameSets[playerSet], screen.spriteInfo[playerSet], 0, playerSet);
        player.newGame();
        // Copies as many configured slots as both arrays hold.
        for (int i = 0; i < skillSlots.length && i < player.skillSlots.length; i++) {
            player.skillSlots[i] = (byte) skillSlots[i];
        }
        pet = new BattleUnit(this);
        pet.allocate(true);
        pet.place(0, 0, screen.frameSets[petSet], screen.spriteInfo[petSet], 0, petSet);
        pet.state[13] = player.petTag;
        pet.loadStats(1, petRow, false);
        pet.setState(0, 0, 0, 0, true);
        // One 64-byte switch row per map, read and written through mapSlot.
        grid = new byte[mapCount][64];
        vars = new byte[31];
        quests = new byte[64][6];
        // Quest columns 1..3 seed quests[id][1..3]; the state and progress start at 0.
        for (int r = 0; r < questTable.size() / 2 - 1; r++) {
            int id = TextUtil.readField(questTable, r, 0, 0, null, false);
            for (int c = 1; c < 4; c++) {
                quests[id][c] = (byte) TextUtil.readField(questTable, r, c, 0, null, false);
            }
        }
        achievementDone = new byte[achievementDone.length];
        achievementCount = kills = spentGold = hpRestores = mpRestores = timerLeft = phase = race = classIndex = 0;
        SkillManager.trialMode = false;
        skills.skillActive = false;
        activeScripts.removeAllElements();
        dialogs.removeAllElements();
        fightLog.removeAllElements();
        BattleScreen2.coins = startGold;
        GameScreen.currentScreen = 1;
        scriptRunner.start(1, false);
        runEntryScripts();
    }

    boolean hasSave() {
        try {
            RecordStore rs = RecordStore.openRecordStore("dtsave", false);
            // Any record in the store counts as a save.
            boolean any = rs.getNumRecords() > 0;
            rs.closeRecordStore();
            return any;
        } catch (Exception e) {
            return false;
        }
    }

    // Offers the saved game when there is one, else starts a new game.
    void restart() {
        // A declined prompt or a failed load both fall through to a new game.
        if (hasSave() && DialogHelper.forContext(this).confirm("Tải trò chơi đã lưu?", 0) && loadGame()) {
            return;
        }
        newGame();
    }

    // Writes record 1 of RecordStore "dtsave".
    boolean saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Format marker; loadGame reads it and ignores it.
            out.writeInt(1);
            out.writeInt(scriptRunner.mapId);
            // Entry tile and state[9] as single bytes; loadGame reads them back with sign
            // extension, so they round-trip only within -128..127.
            out.writeByte(player.state[0]);
            out.writeByte(player.state[1]);
            out.writeByte(player.state[9]);
            player.writeState(out);
            out.writeInt(BattleScreen2.coins);
            out.writeInt(player.score);
            out.writeInt(player.experience[0]);
            out.writeInt(player.experience[1]);
            out.writeShort(player.storyProgress);
            // Written raw; loadGame reads back exactly 6 bytes, so the array must hold 6.
            out.write(player.skillSlots);
            out.writeShort(player.slotBase);
            out.writeShort(player.gemLevel);
            out.writeShort(player.socketBase);
            out.writeInt(player.statPoints);
            out.writeInt(player.skillPoints);
            out.writeShort(player.stockTable.length);
            for (int i = 0; i < player.stockTable.length; i++) {
                // Written at their own length, but loadGame reads 5 shorts per stock row, 11 per
                // bag record and 11 per equipment slot, so those widths must hold.
                writeShorts(out, player.stockTable[i]);
            }
            out.writeInt(player.inventory.size());
            for (int i = 0; i < player.inventory.size(); i++) {
                writeShorts(out, (short[]) player.inventory.elementAt(i));
            }
            for (int i = 0; i < 8; i++) {
                writeShorts(out, player.equipment[i]);
            }
            // The nine flags are written in this order, and loadGame reads them back in the same
            // order.
            boolean[] unlocks = { player.unlockA, player.unlockB, player.unlockC, player.unlockD, player.unlockE,
                    player.unlockF, player.unlockG, player.unlockH, player.unlockI };
            for (int i = 0; i < unlocks.length; i++) {
                out.writeBoolean(unlocks[i]);
            }
            pet.writeState(out);
            out.writeInt(grid.length);
            for (int i = 0; i < grid.length; i++) {
                out.writeInt(grid[i].length);
                out.write(grid[i]);
            }
            out.write(vars);
            for (int i = 0; i < 64; i++) {
                out.write(quests[i]);
            }
            out.writeInt(achievementDone.length);
            out.write(achievementDone);
            out.writeInt(achievementCount);
            out.writeInt(kills);
            out.writeInt(spentGold);
            out.writeInt(hpRestores);
            out.writeInt(mpRestores);
            out.writeInt(phase);
            out.writeBoolean(SkillManager.trialMode);
            // Written raw; loadGame fills the existing array, so its length must match the saved
            // one.
            out.write(screen.purchaseFlags);
            out.writeInt(screen.reviveCount);
            out.writeInt(screen.look[0]);
            out.writeInt(screen.look[1]);
            writeRecord("dtsave", bytes.toByteArray());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Writes record 1 of a RecordStore, creating both as needed.
    static void writeRecord(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        // In an empty store addRecord creates record 1; otherwise record 1 is overwritten.
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    private static void writeShorts(DataOutputStream out, short[] a) throws IOException {
        for (int i = 0; i < a.length; i++) {
            out.writeShort(a[i]);
        }
    }

    private static short[] readShorts(DataInputStream in, int n) throws IOException {
        short[] a = new short[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    // Reads record 1 of "dtsave" back and enters the saved map.
    boolean loadGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("dtsave", false);
            // The record's bytes are copied out before the store closes, so the stream reads from
            // memory.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            in.readInt();
            int mapId = in.readInt();
            // Read in the order saveGame wrote them: x, y, then the facing.
            int x = in.readByte(), y = in.readByte(), dir = in.readByte();
            player = new BattleScreen2(this);
            player.readState(in);
            BattleScreen2.coins = in.readInt();
            player.score = in.readInt();
            player.experience[0] = in.readInt();
            player.experience[1] = in.readInt();
            player.storyProgress = in.readShort();
            player.skillSlots = new byte[6];
            in.readFully(player.skillSlots);
            player.slotBase = in.readShort();
            player.gemLevel = in.readShort();
            player.socketBase = in.readShort();
            player.statPoints = in.readInt();
            player.skillPoints = in.readInt();
            player.stockTable = new short[in.readShort()][];
            for (int i = 0; i < player.stockTable.length; i++) {
                player.stockTable[i] = readShorts(in, 5);
            }
            for (int i = in.readInt(); i > 0; i--) {
                player.inventory.addElement(readShorts(in, 11));
            }
            for (int i = 0; i < 8; i++) {
                player.equipment[i] = readShorts(in, 11);
            }
            player.unlockA = in.readBoolean();
            player.unlockB = in.readBoolean();
            player.unlockC = in.readBoolean();
            player.unlockD = in.readBoolean();
            player.unlockE = in.readBoolean();
            player.unlockF = in.readBoolean();
            player.unlockG = in.readBoolean();
            player.unlockH = in.readBoolean();
            player.unlockI = in.readBoolean();
            pet = new BattleUnit(this);
            pet.readState(in);
            grid = new byte[in.readInt()][];
            for (int i = 0; i < grid.length; i++) {
                grid[i] = new byte[in.readInt()];
                in.readFully(grid[i]);
            }
            in.readFully(vars);
            for (int i = 0; i < 64; i++) {
                in.readFully(quests[i]);
            }
            achievementDone = new byte[in.readInt()];
            in.readFully(achievementDone);
            achievementCount = in.readInt();
            kills = in.readInt();
            spentGold = in.readInt();
            hpRestores = in.readInt();
            mpRestores = in.readInt();
            phase = in.readInt();
            SkillManager.trialMode = in.readBoolean();
            in.readFully(screen.purchaseFlags);
            screen.reviveCount = in.readInt();
            screen.look[0] = in.readInt();
            screen.look[1] = in.readInt();
            // Frame sets are not saved, so they are reattached from the screen by each unit's
            // sprite set.
            player.frames = screen.frameSets[player.spriteSet];
            pet.frames = screen.frameSets[pet.spriteSet];
            // Queued scripts and dialogs from the game being replaced are dropped before entering
            // the saved map.
            activeScripts.removeAllElements();
            dialogs.removeAllElements();
            scriptRunner.mapId = mapId;
            // Enters the saved map at the saved tile and facing, which rebuilds actors and places
            // the pet.
            loadMap(mapId, x, y, dir, false);
            GameScreen.currentScreen = 1;
            scriptRunner.start(1, true);
            runEntryScripts();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
