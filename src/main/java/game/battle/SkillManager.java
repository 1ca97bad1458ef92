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
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new Projectile(c);
        }
    }

    // Starts the first free projectile; hit ids cycle 100..127, never -1 or a unit tag.
    void spawnEffect(int x, int y, int dir, int effect, int type, BattleUnit owner) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].state[3] == -1) {
                effects[i].setup(x, y, context.screen.frameSets[effect], context.screen.spriteInfo[effect], effect, dir,
                        type, owner, hitId);
                hitId = hitId >= 127 ? 100 : hitId + 1;
                return;
            }
        }
    }

    // Rolls the unit's four drop triples into ground drops {id, px, py, rewardType, count}.
    void unitDied(BattleUnit u) {
        for (int k = 0; k < 4; k++) {
            int kind = u.state[50 + k];
            int item = u.stats[16 + k];
            if (kind != 0 && context.random(100) < u.state[15 + k]) {
                short[] drop = { (short) item, u.stats[0], u.stats[1], 0, 1 };
                if (kind == 2) {
                    drop[3] = 6;
                } else if (kind == 3) {
                    drop[3] = 5;
                } else if (kind == 4) {
                    drop[0] = (short) (item * 10);
                    drop[3] = 4;
                    drop[4] = 0;
                }
                spawnQueue.addElement(drop);
            }
        }
    }

    void spawnPlayerObject(int tag, int level, int row, int tx, int ty, int set) {
        BattleUnit u = new BattleUnit(context);
        u.allocate(true);
        u.place(tx, ty, context.screen.frameSets[set], context.screen.spriteInfo[set], 0, set);
        u.state[13] = (byte) tag;
        u.loadStats(level, row, false);
        u.setState(0, 0, 0, 0, true);
        context.actors.addElement(u);
        context.registerActor(u);
    }

    // Op 6 opens the shop screen in mode value (0 shop, 1 browse, 5 arena).
    void adjustStat(int op, int id, int value) {
        if (op == 6) {
            context.screenMode = value;
            context.screen.openMenu(new BattleScreen(context), 8);
        }
    }

    // Room check: the bag and the used stock rows fill at most three pages of 18 cells.
    boolean hasRoom(int id, int type, int count, boolean b) {
        if (count <= 0) {
            return true;
        }
        BattleScreen2 p = context.player;
        int used = p.inventory.size();
        for (int i = 0; i < p.stockTable.length; i++) {
            if (p.stockTable[i][2] > 0) {
                used++;
            }
        }
        return used < 54;
    }

    // Key 0: the portable shop.
    void open(int dir) {
        adjustStat(6, 0, 0);
    }

    // Starts a skill when the caster stands ready, the skill is learnt and charged and the MP suffice.
    boolean tryCast(BattleScreen2 c, byte[] row, int dir, int base, int skill, boolean addFrame) {
        int now = c.state[10];
        if (now != 0 && now != 1 && now != 11 && now != 12 || row[1] <= 0 || row[4] < row[2]
                || c.stats[4] < c.getSkillCost(skill)) {
            return false;
        }
        int action = row[0];
        String[] text = new String[1];
        TextUtil.readField(context.screen.skillTable, skill, 11, 0, text, false);
        String[] parts = TextUtil.split(text[0], '/');
        int animBase = base + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
        c.state[42] = action == 26 || action == 90 || action == 92 ? row[6] : 0;
        skillActive = action >= 78;
        c.setState(dir, dir, action, animBase, addFrame);
        return true;
    }

    // Live projectiles, then the drops on the player's tile.
    void update() {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].state[3] != -1) {
                effects[i].update();
            }
        }
        BattleScreen2 p = context.player;
        short[] tile = context.convert(p.stats[0], p.stats[1], null, true);
        for (int i = spawnQueue.size() - 1; i >= 0; i--) {
            short[] drop = (short[]) spawnQueue.elementAt(i);
            short[] at = context.convert(drop[1], drop[2], null, true);
            if (at[0] == tile[0] && at[1] == tile[1] && p.applyReward(drop[0], drop[3], drop[4], true)) {
                spawnQueue.removeElementAt(i);
            }
        }
    }

    void paint(Graphics g, short[] clip) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].state[3] != -1) {
                effects[i].paint(g, clip);
            }
        }
    }
}
