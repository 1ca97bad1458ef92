/*
 * Battle tests that play the engine one tick at a time through game.tick, holding key codes as a
 * player would and then reading the player's and units' arrays. Each test starts from the fresh
 * game GameTestBase makes, usually enters the field at a chosen tile, and many set game.busy to
 * keep enemies and the pet still. The loops tick until a condition holds but stop at a fixed
 * count, so a change that breaks the behaviour ends in a failed assertion rather than a hang.
 */
package game.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest extends GameTestBase {
    @Test
    public void heldFireHitsTheWolfAndItsDeathGivesXpAndTheHunterAchievement() {
        enterField(9, 4);
        game.busy = true; // enemies and Ames stand still
        BattleUnit wolf = unit(10); // "Sói Hoang" on (10, 4): 60 HP, 20 XP
        BattleScreen2 p = game.player;
        // The first loop only waits for the first hit; the second keeps fire (53) held until the
        // kill is counted.
        for (int i = 0; i < 40 && wolf.hpValues[0] == 60; i++) {
            game.tick(53, 0, 0);
        }
        assertTrue(wolf.hpValues[0] < 60);
        assertTrue(p.comboCount > 0);
        for (int i = 0; i < 600 && game.kills == 0; i++) {
            game.tick(53, 0, 0);
        }
        assertEquals(1, game.kills);
        assertEquals(20, p.experience[0]);
        assertEquals(1, game.achievementDone[0]);
        assertTrue(p.messageQueue.contains("Thành tựu: Thợ Săn"));
    }

    @Test
    public void aSkillWithTooLittleMpIsRefusedAndACastStartsItsCooldown() {
        enterField(2, 7);
        game.busy = true;
        BattleScreen2 p = game.player;
        p.stats[4] = 5; // key 1 = skill 2 "Trảm Kích", 10 MP, cooldown 3 s
        // With 5 MP the cast is refused outright: no MP is spent and no cooldown starts.
        game.tick(49, 0, 0);
        assertEquals(5, p.stats[4]);
        assertEquals(0, p.skillCooldowns[0]);
        p.stats[4] = 100;
        game.tick(49, 0, 0);
        assertEquals(90, p.stats[4]);
        // state[10] holds the running action. The cooldown is only checked after that action ends,
        // and a cast during the cooldown leaves MP at 90.
        assertEquals(78, p.state[10]);
        for (int i = 0; i < 100 && p.state[10] != 0; i++) {
            game.tick(0, 0, 0);
        }
        assertTrue(p.skillCooldowns[0] > 0);
        game.tick(49, 0, 0);
        assertEquals(90, p.stats[4]);
        for (int i = 0; i < 60 && p.skillCooldowns[0] > 0; i++) {
            game.tick(0, 0, 0);
        }
        game.tick(49, 0, 0);
        assertEquals(80, p.stats[4]);
    }

    @Test
    public void whileASlotRechargesTheToastStripBelowTheSlotsIsStillDrawn() {
        enterField(2, 7);
        game.busy = true;
        game.tick(49, 0, 0); // key 1: slot 0 starts its recharge sweep
        game.player.showMessage("Nhận được Bình Máu X1");
        // the strip spans x 40..199, y 290..309: below the slots, past the text
        assertEquals(0xC8C8C8, pixel(195, 307));
    }

    @Test
    public void inTheTownTheAttackAndSkillKeysDoNothing() {
        BattleScreen2 p = game.player;
        int[] keys = { 53, -5, 49, 51, 55, 57, 42 };
        for (int i = 0; i < keys.length; i++) {
            game.tick(keys[i], 0, 0);
            assertEquals(0, p.state[10]);
        }
        assertEquals(100, p.stats[4]);
    }

    @Test
    public void enoughXpLevelsUpOnceForEachThresholdPassed() {
        BattleScreen2 p = game.player;
        // 310 XP: level 2 at 100 (next threshold 100 + 1*1 + 100 = 201), level 3 at 201 more, 9 left
        p.addExperience(310, false);
        assertEquals(3, p.stats[25]);
        assertEquals(9, p.experience[0]);
        // The next threshold follows the same rule at level 2: 201 + 2 * 2 + 100 = 305.
        assertEquals(201 + 2 * 2 + 100, p.experience[1]);
        assertEquals(260, p.hpValues[1]);
        assertEquals(260, p.hpValues[0]);
        assertTrue(p.messageQueue.contains("Lên cấp 3 rồi!"));
    }

    @Test
    public void thePlayerKilledByEnemiesRevivesWithFullHpWhereItFell() {
        enterField(11, 9); // beside "Sói Hoang" on (12, 10)
        BattleScreen2 p = game.player;
        p.hpValues[0] = 1;
        answer(-6); // the free revive box
        int fellX = -1, fellY = -1;
        // The position is taken on the first tick with no HP left, and the loop ends once HP is
        // back after that, so the revive is compared against where the player fell.
        for (int i = 0; i < 3000 && !(fellX >= 0 && p.hpValues[0] > 0); i++) {
            game.tick(0, 0, 0);
            if (fellX < 0 && p.hpValues[0] <= 0) {
                fellX = p.stats[0];
                fellY = p.stats[1];
            }
        }
        assertTrue(fellX >= 0);
        assertEquals(p.hpValues[1], p.hpValues[0]);
        assertEquals(0, p.state[10]);
        assertFalse(game.gameLost);
        assertEquals(fellX, p.stats[0]);
        assertEquals(fellY, p.stats[1]);
    }

    @Test
    public void theShieldMakesEnemyHitsMiss() {
        enterField(11, 9);
        game.busy = true;
        BattleScreen2 p = game.player;
        BattleUnit wolf = unit(11);
        // A box from 4 pixels left to 4 pixels right of the player and from 4 above down to its
        // position, so the wolf's attack lands on the player.
        short[] onPlayer = { (short) (p.stats[0] - 4), (short) (p.stats[1] - 4), (short) (p.stats[0] + 4),
                p.stats[1] };
        game.tick(57, 0, 0); // key 9 = skill 11 "Lá Chắn"
        for (int i = 0; i < 40 && p.state[10] != 0; i++) {
            game.tick(0, 0, 0);
        }
        wolf.applyAttack(onPlayer, 3);
        assertEquals(200, p.hpValues[0]);
        // statusActive[1] stays 1 while the shield holds; once it drops, the same attack must
        // hurt.
        for (int i = 0; i < 200 && p.statusActive[1] == 1; i++) {
            game.tick(0, 0, 0);
        }
        wolf.applyAttack(onPlayer, 3);
        assertTrue(p.hpValues[0] < 200);
    }

    @Test
    public void aDropIsPickedUpByWalkingOverIt() {
        enterField(2, 7);
        BattleScreen2 p = game.player;
        // Tiles are 16 pixels, so 4 * 16 + 8 is the centre of tile column 4 (72 pixels) and 7 * 16
        // + 8 the centre of row 7.
        game.skills.spawnQueue.addElement(new short[] { 0, 4 * 16 + 8, 7 * 16 + 8, 6, 1 }); // a HP potion on (4, 7)
        for (int i = 0; i < 40 && !game.skills.spawnQueue.isEmpty(); i++) {
            game.tick(-4, 0, 0);
        }
        assertTrue(game.skills.spawnQueue.isEmpty());
        // 11 is the starting potion stock plus this one drop.
        assertEquals(11, p.stockTable[0][2]);
    }

    @Test
    public void amesFollowsThePlayerThroughTheFieldDoor() {
        enterField(2, 7); // arrival of the town door; the field door stands on (1, 7)
        int start = game.pet.stats[0];
        for (int i = 0; i < 120; i++) {
            game.tick(-4, 0, 0);
        }
        // More than 32 pixels, two tiles, shows the pet moved along rather than only turning.
        assertTrue(game.pet.stats[0] > start + 32);
    }

    @Test
    public void action74PlaysThreeTimesOnEveryUse() {
        enterField(2, 7);
        game.busy = true;
        BattleUnit wolf = unit(10);
        game.player.hpValues[0] = 100000; // the shots of action 74 land around the player
        int[] ticks = new int[2];
        for (int round = 0; round < 2; round++) {
            wolf.setState(wolf.state[9], wolf.state[11], 74, 0, true);
            for (; wolf.state[10] == 74 && ticks[round] < 500; ticks[round]++) {
                game.tick(0, 0, 0);
            }
        }
        assertEquals(0, wolf.state[10]);
        // Equal tick counts in both rounds show the action's repeat count starts over on each use
        // rather than carrying over.
        assertEquals(ticks[0], ticks[1]);
    }

    @Test
    public void aShotWithoutAnOwnerRollsThePlayersDamage() {
        enterField(2, 7);
        BattleScreen2 p = game.player;
        // The player's damage base is stats[10] plus twice stats[7]. A shot with no owner must
        // roll within base to base + base / 10, for example 50 to 55 for a base of 50.
        int base = p.stats[10] + (p.stats[7] << 1);
        for (int type : new int[] { 14, 33 }) {
            game.skills.spawnEffect(p.stats[0], p.stats[1], 0, 19, type, null);
            Projectile shot = game.skills.effects[type == 14 ? 0 : 1];
            assertTrue(shot.pos[4] >= base && shot.pos[4] <= base + base / 10);
        }
        // it lands on the player's side: the hit, the crit roll and the facing take the player's numbers
        for (int i = 0; i < 20 && p.hpValues[0] == p.hpValues[1]; i++) {
            game.skills.update();
        }
        assertTrue(p.hpValues[0] < p.hpValues[1]);
    }
}
