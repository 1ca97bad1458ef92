/*
 * Menu tests that press single keys through the second argument of game.tick and a pointer tap
 * through the third, then check coins, inventory, stats, the open panel and painted pixels. answer
 * is started before the key that opens a confirmation box, because that box is answered from
 * another thread while the key is processed. The screen and game are shared statics across tests,
 * so closeMenu runs after each test to leave no menu open for the next one.
 */
package game.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

// The shop, the arena and the pause menu, driven by keys through GameContext.tick as a player would.
public class MenuTest extends GameTestBase {
    @After
    public void closeMenu() {
        if (screen.menu != null) {
            screen.closeMenu();
        }
    }

    static void key(int k) {
        game.tick(0, k, 0);
    }

    // Shop list (shop.txt): 0 Kiếm Gỗ, 1 Áo Vải (gear 1, 80), 2 Nhẫn Đồng, 3 Bình Máu (item 0, 20), ...
    static void openShopBuyList() {
        game.skills.adjustStat(6, 0, 0);
        key(53);
    }

    @Test
    public void buyingGearTakesThePriceAndPutsItInTheBag() {
        openShopBuyList();
        key(-4);
        assertEquals(0xFFFFFF, pixel(33, 262)); // the OK button below the description box
        answer(-6);
        key(53);
        assertEquals(500 - 80, BattleScreen2.coins);
        assertEquals(1, game.player.inventory.size());
        assertEquals(1, ((short[]) game.player.inventory.elementAt(0))[0]);
    }

    @Test
    public void buyingAStackUsesTheQuantityPicker() {
        openShopBuyList();
        for (int i = 0; i < 3; i++) {
            key(-4);
        }
        key(53);
        // panelMode 1 is the quantity picker, where each right press raises the quantity by one,
        // so two presses buy 3 at 20 each.
        assertEquals(1, screen.menu.panelMode);
        key(-4);
        key(-4);
        answer(-6);
        key(53);
        assertEquals(500 - 3 * 20, BattleScreen2.coins);
        // 13 shows that the 3 bought were added to the existing stack.
        assertEquals(13, game.player.stockTable[0][2]);
        assertEquals(0, screen.menu.panelMode);
    }

    @Test
    public void theListOfTheSecondMenuMarksTheSelectedCell() {
        game.skills.adjustStat(6, 0, 1);
        key(53);
        assertEquals(4, BaseScreen.mode);
        assertEquals(0xC8C8C8, pixel(61, 66)); // the cursor ring around the first cell
    }

    @Test
    public void tooLittleGoldIsRefused() {
        BattleScreen2.coins = 50;
        openShopBuyList();
        key(-4);
        answer(-6);
        key(53);
        // 50 gold is below Áo Vải's price of 80, so the purchase is refused with nothing charged
        // or added.
        assertEquals(50, BattleScreen2.coins);
        assertEquals(0, game.player.inventory.size());
    }

    @Test
    public void sellingPaysATenthOfThePrice() {
        game.player.applyReward(1, 0, 1, false);
        game.skills.adjustStat(6, 0, 0);
        key(-2);
        key(53);
        assertEquals(3, BaseScreen.mode);
        answer(-6);
        key(53);
        // One tenth of Áo Vải's price of 80 is 8.
        assertEquals(500 + 8, BattleScreen2.coins);
        assertEquals(0, game.player.inventory.size());
    }

    @Test
    public void equippingMovesTheItemIntoItsSlotAndRaisesTheStat() {
        BattleScreen2 p = game.player;
        p.applyReward(1, 0, 1, false);
        int def = p.stats[12];
        int maxHp = p.hpValues[1];
        // -6 opens the pause menu on its EnhancePanel tab; the presses that follow choose the item
        // and confirm the equip box.
        key(-6);
        assertTrue(screen.menu instanceof EnhancePanel);
        key(53);
        key(-4);
        key(-2);
        key(53);
        answer(-6);
        key(53);
        assertEquals(2, p.equipment[1][0]);
        assertEquals(2, p.stats[16]);
        assertEquals(0, p.inventory.size());
        assertEquals(0, screen.menu.items.length);
        // Áo Vải: defence 5, +20 max HP
        assertEquals(def + 5, p.stats[12]);
        assertEquals(maxHp + 20, p.hpValues[1]);
    }

    @Test
    public void enhancingTheSwordWithABlessStoneRaisesItsLevel() {
        BattleScreen2 p = game.player;
        p.applyReward(14, 6, 1, false);
        int atk = p.stats[23];
        key(-6);
        key(53);
        key(53);
        key(53);
        assertEquals(7, screen.menu.panelMode);
        // level 0 succeeds at 10000 of 10000
        answer(-6);
        key(53);
        // The sword's level now reads 1 in equipment[0][8].
        assertEquals(1, p.equipment[0][8]);
        // Kiếm Gỗ quality 2: 2 * 3 * level 1
        assertEquals(atk + 6, p.stats[23]);
        // The stone is consumed, and the first enhancement counts one achievement.
        assertEquals(0, p.stockTable[14][2]);
        assertEquals(1, game.achievementCount);
    }

    @Test
    public void theBlessListScrollsToAStoneBelowTheFourthRow() {
        BattleScreen2 p = game.player;
        p.applyReward(14, 6, 1, false);
        for (int row : new int[] { 0, 6, 12, 13 }) { // four more kinds of bless stone, before row 14
            p.stockTable[row] = new short[] { (short) row, 1, 1, 13, 14 };
        }
        key(-6);
        key(53);
        key(53);
        key(53);
        // Four down presses put the hand on the fifth stone, past the four visible rows, so the
        // list has scrolled and the hand sits at the fourth row.
        for (int i = 0; i < 4; i++) {
            key(-2);
        }
        assertEquals(0xC8C8C8, pixel(116, 179)); // the hand beside the fourth row
    }

    @Test
    public void aWonArenaFightPaysItsReward() {
        // Chuột Đồng: entry 10, 80 HP, reward 50 gold +-20 %; Ames (300 HP) wins unless nearly every blow misses.
        game.skills.adjustStat(6, 0, 5);
        key(53);
        assertEquals(6, BaseScreen.mode);
        // The 10-gold entry fee is taken as soon as the fight starts, before the reward box is
        // answered.
        assertEquals(490, BattleScreen2.coins);
        assertEquals("Sủng Vật khiêu chiến Thành Công .", game.fightLog.elementAt(game.fightLog.size() - 2));
        answer(-6);
        key(-7);
        assertEquals(5, BaseScreen.mode);
        // A reward of 50 plus or minus 20 % falls between 40 and 60.
        assertTrue(BattleScreen2.coins >= 490 + 40 && BattleScreen2.coins <= 490 + 60);
    }

    @Test
    public void sideKeysAndTheTabBarSwitchThePauseMenuTabs() {
        key(-6);
        assertTrue(screen.menu instanceof EnhancePanel);
        // Right (-4) steps through the three tabs and wraps back to the first; left (-3) wraps the
        // other way.
        key(-4);
        assertTrue(screen.menu instanceof AchievementScreen);
        assertEquals(5, BaseScreen.focus);
        key(-4);
        assertTrue(screen.menu instanceof ErrorScreen);
        key(-4);
        assertTrue(screen.menu instanceof EnhancePanel);
        key(-3);
        assertTrue(screen.menu instanceof ErrorScreen);
        // The pointer position is packed as x << 16 | y, so this taps (100, 50) on the tab bar.
        game.tick(0, 0, 100 << 16 | 50);
        assertTrue(screen.menu instanceof AchievementScreen);
        key(-7);
        assertNull(screen.menu);
    }
}
