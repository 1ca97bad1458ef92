package game.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Walking, bumping into town NPCs and field objects, map change, quest progress.
public class WorldTest extends GameTestBase {
    // Stands the player on tile (tx, ty) facing dir, as op 1 / a warp does.
    static void standOn(int tx, int ty, int dir) {
        BattleScreen2 p = game.player;
        p.state[0] = p.state[2] = (byte) tx;
        p.state[1] = p.state[3] = (byte) ty;
        game.tileToPixel(tx, ty, p.stats);
        p.setState(dir, dir, 0, 0, true);
    }

    // Holds the key until the walk bumps into a unit whose script gets queued.
    static void walkInto(int key) {
        for (int i = 0; i < 60 && game.activeScripts.isEmpty(); i++) {
            game.tick(key, 0, 0);
        }
        assertFalse("no bump script", game.activeScripts.isEmpty());
    }

    static BattleUnit actorWithScript(int id) {
        for (int i = 0; i < game.actors.size(); i++) {
            BattleUnit u = (BattleUnit) game.actors.elementAt(i);
            if (u.state[8] == id) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void walkingIntoTheWallStopsOnTheLastFloorTile() {
        BattleScreen2 p = game.player;
        ticks(40, -2); // from (7,9) down towards the wall row 11
        int y = p.stats[1];
        ticks(10, -2);
        assertEquals(10, p.state[1]);
        assertEquals(y, p.stats[1]);
        assertTrue(y > 168 && y < 176);
    }

    @Test(timeout = 20000)
    public void innKeeperHealsAndOpensTheSaveScreenOnlyOnYes() {
        BattleScreen2 p = game.player;
        standOn(3, 9, 2);
        p.hpValues[0] = 1;
        p.stats[4] = 0;
        answer(-7);
        walkInto(-1);
        ticks(2, 0);
        assertEquals(p.hpValues[1], p.hpValues[0]);
        assertEquals(p.stats[6], p.stats[4]);
        assertNull(screen.menu);
        assertTrue(game.activeScripts.isEmpty());

        answer(-6);
        walkInto(-1);
        ticks(2, 0);
        assertTrue(screen.menu instanceof ErrorScreen);
        game.tick(0, -7, 0); // back to the town
        assertNull(screen.menu);
    }

    @Test(timeout = 20000)
    public void townDoorTakesThePlayerToTheFieldArrivalTileWithRainAndClock() {
        BattleScreen2 p = game.player;
        for (int i = 0; i < 200 && game.regs[2] == 0; i++) {
            game.tick(-1, 0, 0); // straight up from (7,9) to the door at (7,1)
        }
        assertEquals(1, game.regs[2]);
        assertEquals(1, game.scriptRunner.mapId);
        assertEquals(2, p.state[0]);
        assertEquals(7, p.state[1]);
        assertEquals(1, p.state[9]);
        assertEquals(2 * 16 + 8, p.stats[0]);
        assertEquals(7 * 16 + 8, p.stats[1]);
        assertTrue(game.units.contains(p));
        // field entry script: 60 s clock, rain, key 0 unlocked
        int clock = game.timerLeft;
        assertTrue(clock > 1190 && clock <= 1200);
        assertEquals(1, game.spawnMode);
        assertNotNull(game.popups);
        assertEquals(0, p.storyProgress);
        ticks(20, 0);
        assertTrue(game.showClock);
        assertEquals(clock - 20, game.timerLeft);
    }

    @Test(timeout = 20000)
    public void acceptedQuestCompletesWithTheSecondWolfPup() {
        BattleScreen2 p = game.player;
        standOn(11, 9, 2);
        walkInto(-1);
        ticks(1, 0);
        assertEquals(1, game.dialogs.size());
        game.tick(0, -6, 0); // accept
        ticks(2, 0);
        assertTrue(game.dialogs.isEmpty());
        assertTrue(game.activeScripts.isEmpty());
        assertEquals(1, game.quests[11][0]);

        p.applyReward(0, 5, 1, false); // pet 0 "Sói Con", as the shop and the arena give it
        assertEquals(1, game.quests[11][0]);
        p.applyReward(0, 5, 1, false);
        assertEquals(2, game.quests[11][0]);
        assertEquals(9, game.pendingScreen);
        answer(-6); // "Hoàn thành nhiệm vụ!"
        ticks(1, 0);
        assertEquals(0, game.pendingScreen);
    }

    @Test(timeout = 20000)
    public void theShopkeeperMetOffCentreOpensTheShopAndTheChestGivesItsRewardOnce() {
        BattleScreen2 p = game.player;
        standOn(3, 5, 0);
        p.stats[0] += 6; // 6 px right of the shopkeeper's centre (56, 56) on (3,3)
        walkInto(-1);
        assertEquals(64, p.stats[1]); // stopped on the row below, the squares overlapping by half
        ticks(2, 0);
        assertTrue(screen.menu instanceof BattleScreen); // the shop
        screen.closeMenu();

        game.scriptRunner.mapId = 1;
        game.loadMap(1, 7, 3, 3, false);
        BattleUnit chest = actorWithScript(1);
        int coins = BattleScreen2.coins;
        walkInto(-3); // along its row from the right
        ticks(2, 0);
        assertEquals(1, p.stockTable[15][2]);
        assertEquals(coins + 100, BattleScreen2.coins);
        assertTrue(p.messageQueue.contains(" Nhận được Rương Gỗ X1"));
        assertEquals(16, game.grid[1][1]);
        assertTrue(chest.state[7] < 0);
        assertNull(game.findUnit(chest.stats[0], chest.stats[1] - 4, 0, 0, p, true, null, 1));

        game.loadMap(1, 5, 4, 2, false); // back on the field later
        assertTrue(actorWithScript(1).state[7] < 0);
    }

    @Test
    public void aTestCommandSendsTheScriptDownBranch9Or10() {
        // op 4 timer test, then +10 coins on branch 9 (clock running) and +20 on branch 10 (clock off)
        game.scripts[20] = new int[] { 0x4040006F, 0x9072000A, 0xA0720014 };
        int coins = BattleScreen2.coins;
        game.timerLeft = 100;
        game.scriptRunner.execute(new EventScript(20, 4, 0, null));
        assertEquals(coins + 10, BattleScreen2.coins);
        game.timerLeft = 0;
        game.scriptRunner.execute(new EventScript(20, 4, 0, null));
        assertEquals(coins + 30, BattleScreen2.coins);
    }

    @Test
    public void aMoveCommandForAnActorNotOnTheMapIsSkipped() {
        // op 9: path move (op 0), then wait for the moves (op 1), both for tag 31, which no actor carries
        game.scripts[20] = new int[] { 0x4091F145, 0x4093F000 };
        EventScript s = new EventScript(20, 4, 0, null);
        game.scriptRunner.execute(s);
        assertEquals(10, s.nextState);
        assertFalse(game.chasing);
        assertEquals(0, game.player.pending.size());
    }

    @Test
    public void aUnitWithAStaleAnimationIndexIsStillSeen() {
        BattleUnit keeper = actorWithScript(1);
        keeper.state[7] = (byte) keeper.frames.length;
        assertTrue(keeper.isInView(game.spriteData));
    }
}
