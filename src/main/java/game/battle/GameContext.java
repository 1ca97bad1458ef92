package game.battle;

import java.util.Random;
import java.util.Vector;

// The engine: world state, map, units, scripts queue, timers and the per-tick update.
public final class GameContext {
    static final byte[][] DIRS = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
    static int[] safeMaps = new int[0];

    GameScreen screen;
    SkillManager skills;
    EventScript scriptRunner;
    Camera camera;
    Pathfinder map;
    BattleScreen2 player;
    BattleUnit pet;

    Vector units = new Vector();
    Vector actors = new Vector();
    Vector allActors = new Vector();
    Vector activeScripts = new Vector();
    Vector dialogs = new Vector();
    Vector rankList = new Vector();
    int[][] scripts = new int[64][];
    String[][] messages = new String[64][];
    String[] texts;
    byte[][] grid;
    byte[] vars = new byte[31];
    boolean varFail;
    byte[][] quests = new byte[64][6];
    byte[][] tiles = new byte[0][0];
    short[][] slots;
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

    GameContext(GameScreen s) {
        screen = s;
        skills = new SkillManager(this);
        scriptRunner = new EventScript(this);
        camera = new Camera();
        map = new Pathfinder(this);
        frameSize[10] = frameSize[11] = 16;
        spriteData = new short[] { 0, 0, (short) TextUtil.width, (short) TextUtil.height };
    }

    static int getUpgradeBonus(int level) {
        return level * (level + 1) / 2;
    }

    int random(int n) {
        return n <= 0 ? 0 : rnd.nextInt(n);
    }

    short[] convert(int x, int y, short[] out, boolean toTile) {
        if (out == null) {
            out = new short[2];
        }
        out[0] = (short) (toTile ? x >> 4 : x);
        out[1] = (short) (toTile ? y >> 4 : y);
        return out;
    }

    void tileToPixel(int tx, int ty, short[] out) {
        out[0] = (short) (tx * 16 + 8);
        out[1] = (short) (ty * 16 + 8);
    }

    short[] stepPosition(int x, int y, int d, int dir) {
        return new short[] { (short) (x + DIRS[dir][0] * d), (short) (y + DIRS[dir][1] * d) };
    }

    BattleUnit findUnit(int x, int y, int maskA, int maskB, BattleUnit self, boolean b, Projectile proj, int mode) {
        return null;
    }

    byte findSlot(int row, int col, int value, boolean write) {
        return 0;
    }

    int startScene(int reg, int value, boolean write) {
        if (write) {
            regs[reg] = value;
        }
        return regs[reg];
    }

    void setFlag(int id, boolean on) {
    }

    boolean canSpend(int product, int arg) {
        return false;
    }

    int countItem(int id, boolean inBag, boolean b) {
        return 0;
    }

    void refreshAll() {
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

    void scrollTo(int x, int y, boolean a, boolean b) {
    }

    void registerActor(BattleUnit a) {
    }

    void loadMap(int id, int x, int y, int dir, boolean b) {
    }

    void updateSwitch(int id) {
    }
}
