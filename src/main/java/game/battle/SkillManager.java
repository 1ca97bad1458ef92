package game.battle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Effects (the projectile pool), ground drops and skill casting.
final class SkillManager {
    static boolean trialMode;

    boolean skillActive;
    Vector spawnQueue = new Vector();
    Projectile[] effects = new Projectile[32];
    private final GameContext context;
    private int hitId = 100;

    SkillManager(GameContext c) {
        context = c;
    }

    void spawnEffect(int x, int y, int dir, int effect, int type, BattleUnit owner) {
    }

    void unitDied(BattleUnit u) {
    }

    void spawnPlayerObject(int tag, int level, int row, int tx, int ty, int set) {
    }

    void adjustStat(int op, int id, int value) {
    }

    boolean purchase(int id, int type, int count, boolean b) {
        return true;
    }

    void open(int dir) {
        adjustStat(6, 0, 0);
    }

    boolean tryCast(BattleScreen2 c, byte[] row, int dir, int base, int skill, boolean addFrame) {
        return false;
    }

    void update() {
    }

    void paint(Graphics g, short[] clip) {
    }
}
