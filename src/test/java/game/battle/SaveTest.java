/*
 * Drives saving and loading through key presses on the running game loop, then checks what a load
 * brings back. Each test changes the player, saves with the pause-menu helper, disturbs the state
 * with a new game or more walking, and compares against earlier snapshots. The @After step deletes
 * the "dtsave" record store whenever a save exists, so no test starts with another test's save.
 */
package game.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class SaveTest extends GameTestBase {
    @After
    public void dropSave() throws Exception {
        // The hasSave check keeps deleteRecordStore from being called on a store that was never
        // written, where it would throw.
        if (game.hasSave()) {
            RecordStore.deleteRecordStore("dtsave");
        }
    }

    /**
     * Feeds one key press through a single tick, with the first and third tick arguments left at
     * zero.
     */
    static void press(int key) {
        game.tick(0, key, 0);
    }

    // The save tab of the pause menu: -6, right, right, 5 (the box answered), back.
    static void saveFromPauseMenu() {
        press(-6);
        press(-4);
        press(-4);
        // Fails early if the menu did not reach the save confirmation box.
        assertTrue(screen.menu instanceof ErrorScreen);
        answer(-6);
        press(53);
        press(-7);
    }

    // A save from the pause menu in the field, then a new game and a load: map, position, level, gold, items and equipment come back.
    @Test
    public void saveTabInTheFieldThenLoadAfterANewGameRestoresThePlayer() {
        ticks(70, -1); // the town door leads to the field
        ticks(9, -4);
        BattleScreen2 p = game.player;
        assertEquals(1, game.scriptRunner.mapId);
        p.addExperience(100, false);
        p.applyReward(250, 4, 0, false);
        p.applyReward(1, 6, 3, false);
        p.applyReward(1, 0, 1, false);
        p.equipment[0][8] = 3;
        // The values are copied rather than referenced, so the checks after newGame and load
        // compare against the state at save time.
        byte tx = p.state[0], ty = p.state[1];
        short[][] stock = new short[p.stockTable.length][];
        for (int i = 0; i < stock.length; i++) {
            stock[i] = (short[]) p.stockTable[i].clone();
        }
        short[] bagGear = (short[]) ((short[]) p.inventory.elementAt(0)).clone();
        short[] sword = (short[]) p.equipment[0].clone();

        saveFromPauseMenu();
        assertTrue(screen.menu == null);
        // newGame puts the player back on map 0, so the map 1 seen after loading can only come
        // from the save.
        game.newGame();
        assertEquals(0, game.scriptRunner.mapId);
        assertTrue(game.loadGame());

        p = game.player;
        assertEquals(1, game.scriptRunner.mapId);
        assertEquals(1, game.regs[2]);
        assertEquals(tx, p.state[0]);
        assertEquals(ty, p.state[1]);
        assertEquals(2, p.stats[25]);
        // The 500 starting coins plus the 250 reward give 750.
        assertEquals(750, BattleScreen2.coins);
        assertEquals(3, p.stockTable[1][2]);
        for (int i = 0; i < stock.length; i++) {
            assertArrayEquals(stock[i], p.stockTable[i]);
        }
        assertEquals(1, p.inventory.size());
        assertArrayEquals(bagGear, (short[]) p.inventory.elementAt(0));
        assertArrayEquals(sword, p.equipment[0]);
        // Stat 15 must be rebuilt from the first entry of the loaded sword, not only the array
        // itself.
        assertEquals(sword[0], p.stats[15]);
        assertTrue(game.units.contains(p) && game.units.contains(game.pet));
    }

    // With a save, the restart asks; yes continues the saved game, no starts a new one.
    @Test
    public void restartWithASaveYesContinuesNoStartsNew() {
        ticks(9, -4);
        BattleScreen2.coins = 321;
        byte tx = game.player.state[0];
        // The start column is 7, so a different column tells a restored save apart from a fresh
        // start.
        assertTrue(tx != 7);
        saveFromPauseMenu();
        // Walking left after saving makes the live position differ from the saved one.
        ticks(9, -3);

        // Yes on the restart prompt: the next tick reloads the save, bringing back tx and the 321
        // coins.
        game.exitFlag = true;
        answer(-6);
        game.tick(0, 0, 0);
        assertEquals(tx, game.player.state[0]);
        assertEquals(321, BattleScreen2.coins);

        // No on the prompt: a fresh game, back on (7,9) with 500 coins.
        game.gameLost = true;
        answer(-7);
        game.tick(0, 0, 0);
        assertEquals(7, game.player.state[0]);
        assertEquals(9, game.player.state[1]);
        assertEquals(500, BattleScreen2.coins);
    }
}
