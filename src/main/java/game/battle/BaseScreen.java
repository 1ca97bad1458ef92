package game.battle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Shared state and helpers of the menu screens (pause menu tabs, shop, arena, dialogs).
class BaseScreen {
    static int mode, focus, touchMode, selectedIcon;

    // Pause menu tabs in order: layout frame and label (EnhancePanel, AchievementScreen, ErrorScreen).
    private static final int[] TAB_FRAMES = { 1, 5, 6 };
    private static final String[] TAB_NAMES = { "Trang bị", "Thành tựu", "Lưu game" };

    GameContext context;
    GameScreen gfx;
    byte[] gridDims;
    short cursor, itemIndex, slot, socketIndex, totalItems, lastSlot, lastItemIndex;
    short[][] items, stockRows;
    short[] listIndexMap;
    int panelMode, quantity, blink;
    byte[] optionIds, optionFlags;
    String[] levelLabels;
    int deltaAtk, deltaDef, deltaHp, deltaMaxHp, deltaSpeed, deltaCritical, deltaEvasion, deltaAccuracy, deltaBlock,
            deltaMagic, deltaResist;
    // The worn item taken off by swapEquip(…, 1, …), put back into the bag by the following swapEquip(…, 0, …).
    private short[] unequipped;

    BaseScreen(GameContext c) {
        context = c;
        gfx = c.screen;
        gridDims = new byte[3];
        lastSlot = -1;
        lastItemIndex = -1;
        optionFlags = new byte[10];
        optionIds = new byte[0];
        levelLabels = new String[] { "", "", "" };
        mode = 0;
        touchMode = 0;
    }

    // The fixed OK (-6) and back (-7) touch buttons of drawButton(g, 33, 270, 3): the key a tap gives, or 0.
    int softKey(int touch) {
        gfx.clearButtons();
        gfx.addButton(0, 33, 250, 20, 20, -6, false);
        gfx.addButton(1, 187, 250, 20, 20, -7, false);
        return gfx.hitButton(touch >> 16, touch & 0xFFFF);
    }

    // Page background, the layout frame's sprite and, for the pause menu tabs, the tab bar (y 40..63).
    void drawMenu(Graphics g, int frame, int variant) {
        int w = TextUtil.width;
        g.setColor(0x1A2A40);
        g.fillRect(0, 0, w, TextUtil.height);
        gfx.drawSprite(g, gfx.layout, w / 2, TextUtil.height / 2, frame, -1, null);
        int tab = tabOf(frame);
        if (variant == 0 && tab >= 0) {
            for (int i = 0; i < 3; i++) {
                int x0 = i * w / 3;
                int x1 = (i + 1) * w / 3;
                if (i == tab) {
                    g.setColor(0x3A5A90);
                    g.fillRect(x0, 40, x1 - x0, 24);
                }
                g.setColor(0xFFFFFF);
                g.drawRect(x0, 40, x1 - x0 - 1, 23);
                TextUtil.drawString(TAB_NAMES[i], (x0 + x1) / 2, 44, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    // mask bit 0: "OK" box at (x, y-20); bit 1: "Về" box mirrored at (W-x-26, y-20); 26x16 each.
    void drawButton(Graphics g, int x, int y, int mask) {
        if ((mask & 1) != 0) {
            drawBox(g, x, y - 20, "OK");
        }
        if ((mask & 2) != 0) {
            drawBox(g, TextUtil.width - x - 26, y - 20, "Về");
        }
    }

    private static void drawBox(Graphics g, int x, int y, String label) {
        g.setColor(0x203050);
        g.fillRect(x, y, 26, 16);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, 25, 15);
        TextUtil.drawString(label, x + 13, y + 1, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
    }

    // Base price by category: gear weaponNames c30, item itemTable c15, pet petNames c7.
    int getPrice(short[] item, int k) {
        switch (item[1]) {
            case 0:
                return TextUtil.readField(gfx.weaponNames, item[0], 30, 0, null, false);
            case 1:
                return TextUtil.readField(gfx.itemTable, item[0], 15, 0, null, false);
            case 2:
                return TextUtil.readField(gfx.petNames, item[0] - context.player.slotBase, 7, 0, null, false);
            default:
                return 0;
        }
    }

    // Socket count of a gear id (weaponNames c31).
    byte slotsFor(int id) {
        return (byte) TextUtil.readField(gfx.weaponNames, id, 31, 0, null, false);
    }

    boolean tryBuy(short[] item, int n) {
        BattleScreen2 p = context.player;
        switch (item[1]) {
            case 0:
                return p.applyReward(item[0], 0, 1, false);
            case 1:
                return p.applyReward(item[0], 6, n, false);
            case 2:
                return p.applyReward(item[0] - p.slotBase, 5, n, false);
            default:
                return false;
        }
    }

    // kind 0: removes -delta gear records matching id, type and fields 4..9; kind 1 items, 2 pets: stack change.
    void updateInventory(int id, int type, int delta, int kind, int f4, int f5, int f6, int f7, int f8, int f9) {
        BattleScreen2 p = context.player;
        if (kind == 0) {
            int[] f = { f4, f5, f6, f7, f8, f9 };
            for (int i = 0; delta < 0 && i < p.inventory.size();) {
                short[] r = (short[]) p.inventory.elementAt(i);
                boolean same = r[0] == id && r[3] == type;
                for (int k = 0; same && k < 6; k++) {
                    same = r[4 + k] == f[k];
                }
                if (same) {
                    p.inventory.removeElementAt(i);
                    delta++;
                } else {
                    i++;
                }
            }
        } else if (kind == 1) {
            p.applyReward(id, 6, delta, false);
        } else if (kind == 2) {
            p.applyReward(id - p.slotBase, 5, delta, false);
        }
    }

    // source 1, 3: the shop list; source 2: the bag (gear of slot `filter`, all gear for 10; stacks for 10 and 8).
    // stockRows always holds every owned stack row, whatever the filter (EnhancePanel's card, gem and bless
    // lists index it from any slot, across the openPage that starts each input).
    void openPage(int source, int filter) {
        BattleScreen2 p = context.player;
        Vector rows = new Vector();
        Vector map = new Vector();
        Vector stock = new Vector();
        for (int i = 0; i < p.stockTable.length; i++) {
            if (p.stockTable[i][2] > 0) {
                stock.addElement(p.stockTable[i]);
            }
        }
        if (source == 2) {
            for (int i = 0; i < p.inventory.size(); i++) {
                short[] r = (short[]) p.inventory.elementAt(i);
                if (filter == 10 || filter == r[3] - 1) {
                    short[] copy = new short[11];
                    System.arraycopy(r, 0, copy, 0, 11);
                    rows.addElement(copy);
                    map.addElement(new Integer(i));
                }
            }
            if (filter == 10 || filter == 8) {
                for (int i = 0; i < p.stockTable.length; i++) {
                    short[] s = p.stockTable[i];
                    if (s[2] > 0) {
                        rows.addElement(new short[] { (short) i, s[1], s[2], s[3], 0, 0, 0, 0, 0, 0, s[4] });
                        map.addElement(new Integer(-1));
                    }
                }
            }
        } else {
            Vector shop = gfx.shopList;
            for (int r = 0; r < shop.size() / 2 - 1; r++) {
                int id = TextUtil.readField(shop, r, 1, 0, null, false);
                short[] row = new short[11];
                row[0] = (short) id;
                switch (TextUtil.readField(shop, r, 0, -1, null, false)) {
                    case 0:
                        row[2] = 1;
                        row[3] = (short) TextUtil.readField(gfx.weaponNames, id, 1, 0, null, false);
                        row[10] = (short) TextUtil.readField(gfx.weaponNames, id, 14, 0, null, false);
                        break;
                    case 1:
                        row[1] = 1;
                        row[3] = (short) TextUtil.readField(gfx.itemTable, id, 1, 0, null, false);
                        row[10] = (short) TextUtil.readField(gfx.itemTable, id, 14, 0, null, false);
                        break;
                    case 2:
                        row[0] = (short) (id + p.slotBase);
                        row[1] = 2;
                        row[3] = (short) TextUtil.readField(gfx.petNames, id, 2, 0, null, false);
                        row[10] = (short) TextUtil.readField(gfx.petNames, id, 6, 0, null, false);
                        break;
                    default:
                        continue;
                }
                rows.addElement(row);
                map.addElement(new Integer(-1));
            }
        }
        items = new short[rows.size()][];
        rows.copyInto(items);
        listIndexMap = new short[map.size()];
        for (int i = 0; i < listIndexMap.length; i++) {
            listIndexMap[i] = (short) ((Integer) map.elementAt(i)).intValue();
        }
        stockRows = new short[stock.size()][];
        stock.copyInto(stockRows);
        lastSlot = -1;
        lastItemIndex = -1;
    }

    // Grid cells: whole pages of 18, at least one page.
    short countItems(int filter) {
        int n = items == null ? 0 : (items.length + 17) / 18 * 18;
        return (short) (n < 18 ? 18 : n);
    }

    int moveCursorGrid(int cur, int rows, int cols, int last, int key) {
        int next = cur;
        if (key == -1 || key == 50) {
            next = cur - cols;
        } else if (key == -2 || key == 56) {
            next = cur + cols;
        } else if (key == -3 || key == 52) {
            next = cur - 1;
        } else if (key == -4 || key == 54) {
            next = cur + 1;
        }
        return next >= 0 && next <= last ? next : cur;
    }

    void close() {
        gfx.closeMenu();
    }

    void logEvent(String text, int petHp, int monsterHp) {
        context.fightLog.addElement(text);
        context.fightLog.addElement(new int[] { 0, petHp, monsterHp });
    }

    // Left/right on a tab's closed page: previous/next tab (wrapping), applied by the tick after the handler.
    void handleKey(int key, int frame) {
        int tab = tabOf(frame);
        if (tab < 0) {
            return;
        }
        if (key == -3 || key == 52) {
            openTab((tab + 2) % 3);
        } else if (key == -4 || key == 54) {
            openTab((tab + 1) % 3);
        }
    }

    // A tap on the tab bar switches to the tapped tab.
    void handleOpen(int x, int y, int frame) {
        int tab = tabOf(frame);
        if (tab < 0 || y < 40 || y >= 64) {
            return;
        }
        int hit = x * 3 / TextUtil.width;
        if (hit >= 0 && hit < 3 && hit != tab) {
            openTab(hit);
        }
    }

    private static int tabOf(int frame) {
        for (int i = 0; i < 3; i++) {
            if (TAB_FRAMES[i] == frame) {
                return i;
            }
        }
        return -1;
    }

    private void openTab(int tab) {
        gfx.nextMenu = tab == 0 ? (BaseScreen) new EnhancePanel(context)
                : tab == 1 ? (BaseScreen) new AchievementScreen(context) : new ErrorScreen(context);
        gfx.nextFrame = TAB_FRAMES[tab];
    }

    // Deltas of EnhancePanel's 11 shown stats when gear `item` replaces the item worn in slot item[3]-1.
    void previewItem(short[] item) {
        BattleScreen2 p = context.player;
        short[] st = new short[p.stats.length];
        System.arraycopy(p.stats, 0, st, 0, st.length);
        int[] hp = new int[p.hpValues.length];
        System.arraycopy(p.hpValues, 0, hp, 0, hp.length);
        short[] tm = new short[p.statusTimers.length];
        System.arraycopy(p.statusTimers, 0, tm, 0, tm.length);
        int[] before = shownStats(st, hp, tm);
        int s = item[3] - 1;
        if (item[1] == 0 && s >= 0 && s < 8) {
            addItemStats(st, hp, tm, p.equipment[s][0] - 1, -1);
            addItemStats(st, hp, tm, item[0], 1);
        }
        int[] after = shownStats(st, hp, tm);
        deltaAtk = after[0] - before[0];
        deltaDef = after[1] - before[1];
        deltaHp = after[2] - before[2];
        deltaMaxHp = after[3] - before[3];
        deltaSpeed = after[4] - before[4];
        deltaCritical = after[5] - before[5];
        deltaEvasion = after[6] - before[6];
        deltaAccuracy = after[7] - before[7];
        deltaBlock = after[8] - before[8];
        deltaMagic = after[9] - before[9];
        deltaResist = after[10] - before[10];
    }

    // EnhancePanel's rows (atk, def, HP, MP, speed, crit, evasion, accuracy, block, magic, resist) without the
    // terms gear cannot change (skill levels, rank, weapon enchant): those cancel in the deltas.
    private static int[] shownStats(short[] st, int[] hp, short[] tm) {
        return new int[] { st[23] + 2 * st[7], st[12] + st[8] + st[9], hp[1], st[6],
                st[8] / 28 + st[24] / 14 + tm[0], tm[1] + st[8] / 28, tm[5], tm[4], tm[2], tm[3], tm[6] };
    }

    void applyItemStats(int id, int sign) {
        BattleScreen2 p = context.player;
        addItemStats(p.stats, p.hpValues, p.statusTimers, id, sign);
    }

    // BattleUnit.loadStats' per-item rules for weaponNames row id, times sign.
    private void addItemStats(short[] st, int[] hp, short[] tm, int id, int sign) {
        if (id < 0) {
            return;
        }
        Vector t = gfx.weaponNames;
        st[12] += sign * (short) TextUtil.readField(t, id, 7, 0, null, false);
        st[23] += sign * (short) TextUtil.readField(t, id, 6, 0, null, false);
        int mask = (short) TextUtil.readField(t, id, 2, 0, null, false);
        int col = 3;
        for (int bit = 0; mask > 0 && bit < 5; bit++) {
            if ((mask >> bit & 1) == 1) {
                int v = sign * (short) TextUtil.readField(t, id, col++, 0, null, false);
                st[5 + bit] += v;
                if (bit == 0) {
                    hp[1] += v;
                }
            }
        }
        int effects = (short) TextUtil.readField(t, id, 8, 0, null, false);
        if (effects < 0) {
            effects += 256;
        }
        col = 9;
        for (int bit = 0; effects > 0 && bit < 8; bit++) {
            if ((effects >> bit & 1) == 1) {
                tm[bit] += sign * (short) TextUtil.readField(t, id, col++, 0, null, false);
            }
        }
    }

    // dir 1: takes the item off slot s (kept for the next call); dir 0: wears `entry` (the bag row at itemIndex)
    // in slot s, and the item taken off goes back to the bag in its place (and into `entry`).
    void swapEquip(short[] entry, int dir, int s, boolean b) {
        BattleScreen2 p = context.player;
        short[] worn = p.equipment[s];
        if (dir == 1) {
            unequipped = null;
            if (worn[0] != 0) {
                unequipped = new short[worn.length];
                System.arraycopy(worn, 0, unequipped, 0, worn.length);
            }
            for (int i = 0; i < worn.length; i++) {
                worn[i] = 0;
            }
            p.stats[15 + s] = 0;
            return;
        }
        System.arraycopy(entry, 0, worn, 0, Math.min(entry.length, worn.length));
        worn[0] = (short) (entry[0] + 1);
        p.stats[15 + s] = worn[0];
        int at = listIndexMap != null && itemIndex < listIndexMap.length ? listIndexMap[itemIndex] : -1;
        if (at >= 0 && at < p.inventory.size()) {
            p.inventory.removeElementAt(at);
        }
        for (int i = 0; i < entry.length; i++) {
            entry[i] = 0;
        }
        if (unequipped != null) {
            unequipped[0]--;
            if (at >= 0 && at <= p.inventory.size()) {
                p.inventory.insertElementAt(unequipped, at);
            } else {
                p.inventory.addElement(unequipped);
            }
            System.arraycopy(unequipped, 0, entry, 0, Math.min(entry.length, unequipped.length));
            unequipped = null;
        }
        // The page is rebuilt from the bag: a row of zeros left by an empty slot would show as gear id 0.
        openPage(2, slot);
    }

    void resetOptions() {
        for (int i = 0; i < optionFlags.length; i++) {
            optionFlags[i] = 0;
        }
    }

    void setMode(int m) {
        mode = m;
    }
}
