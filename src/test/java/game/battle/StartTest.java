/*
 * Checks the state a fresh game starts in, and that loadStats fills a unit's HP and defence from
 * its row of the unit table.
 */
package game.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTestBase {
    @Test
    public void newGameStandsOnTheTownMapAtLevelOneWithItsPotions() {
        BattleScreen2 p = game.player;
        assertEquals(0, game.regs[2]);
        assertEquals(7, p.state[0]);
        assertEquals(9, p.state[1]);
        assertTrue(game.units.contains(p));
        // Level is kept in stats[25]; it is 1 at the start and 2 after the experience given in
        // SaveTest.
        assertEquals(1, p.stats[25]);
        assertEquals(10, p.stockTable[0][2]);
        assertEquals(10, p.stockTable[6][2]);
        assertEquals(500, BattleScreen2.coins);
    }

    @Test
    public void loadStatsReadsTheUnitTable() {
        BattleUnit u = new BattleUnit(game);
        u.allocate(true);
        u.place(1, 1, screen.frameSets[2], screen.spriteInfo[2], 0, 2);
        u.loadStats(1, 2, false);
        // units.txt row 2 "Sói Hoang": 60 HP, defence 2
        assertEquals(60, u.hpValues[1]);
        // Current HP at index 0 must equal the maximum at index 1 right after loading.
        assertEquals(60, u.hpValues[0]);
        assertEquals(2, u.stats[12]);
    }
}
