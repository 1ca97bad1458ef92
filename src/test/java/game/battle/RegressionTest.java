package game.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Faults mended in the game, seen through the program's own paths.
public class RegressionTest extends GameTestBase {
    @Test
    public void aStartScriptThatPausesIsQueuedAndFinishes() {
        // map entry script: op 0 warp to tile (5,5) after a delay of 1 tick
        game.scripts[0] = new int[] { 0x10015410 };
        game.scriptRunner.start(1, true);
        assertEquals(1, game.activeScripts.size());
        ticks(3, 0);
        assertEquals(0, game.activeScripts.size());
        assertEquals(5, game.player.state[0]);
        assertEquals(5, game.player.state[1]);
    }

    @Test
    public void aRefusedSendShowsTheFailure() {
        SmsSender s = new SmsSender(game, 0);
        s.running = true;
        new SendTask(s).run();
        assertFalse(s.sent);
        assertFalse(s.running);
        assertEquals("GửiThất Bại", screen.smsStatus);
        screen.smsStatus = null;
    }

    @Test
    public void anArenaTapDoesNotRunTheMainMenuHitTest() {
        game.skills.adjustStat(6, 0, 5);
        BattleScreen arena = (BattleScreen) screen.menu;
        arena.cursor = 4;
        // where the main menu's first option would be
        game.tick(0, 0, 120 << 16 | 126);
        assertEquals(4, arena.cursor);
        arena.close();
    }

    @Test
    public void aPlayerShotAgainstAStrongDefenceStillHurts() {
        enterField(2, 7);
        BattleUnit wolf = unit(10);
        wolf.stats[12] = 10000;
        int before = wolf.hpValues[0];
        game.skills.spawnEffect(wolf.stats[0] - 12, wolf.stats[1] - 8, 1, 12, 12, game.player);
        for (int i = 0; i < 20 && wolf.hpValues[0] == before; i++) {
            game.skills.update();
        }
        // floored at 1 (2 on a critical hit); unfloored it would heal the wolf
        assertTrue(wolf.hpValues[0] < before && wolf.hpValues[0] >= before - 2);
    }

    @Test
    public void aReusedMultiHitShotHitsThreeTimesAgain() {
        enterField(2, 7);
        BattleUnit wolf = unit(10);
        wolf.hpValues[0] = wolf.hpValues[1] = 10000;
        game.skills.spawnEffect(wolf.stats[0] - 12, wolf.stats[1] - 8, 1, 12, 14, game.player);
        for (int hp = wolf.hpValues[0]; wolf.hpValues[0] == hp;) {
            game.skills.update();
        }
        // a map change ends the shot after its first hit; the pool hands the same projectile out again
        enterField(2, 7);
        wolf = unit(10);
        wolf.hpValues[0] = wolf.hpValues[1] = 10000;
        game.skills.spawnEffect(wolf.stats[0] - 12, wolf.stats[1] - 8, 1, 12, 14, game.player);
        int hits = 0;
        for (int i = 0; i < 200 && game.skills.effects[0].state[3] != -1; i++) {
            int hp = wolf.hpValues[0];
            game.skills.update();
            if (wolf.hpValues[0] != hp) {
                hits++;
            }
        }
        assertEquals(3, hits);
    }
}
