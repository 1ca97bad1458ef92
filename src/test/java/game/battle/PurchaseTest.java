package game.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class PurchaseTest extends GameTestBase {
    @After
    public void dropPaidCounts() throws Exception {
        try {
            RecordStore.deleteRecordStore("dtsms");
        } catch (Exception e) {
            // no store written
        }
        screen.purchaseFlags[6] = 0;
    }

    // Answers the next boxes one after another with these keys.
    static void answerInTurn(final int[] keys) {
        new Thread() {
            public void run() {
                for (int i = 0; i < keys.length; i++) {
                    while (screen.activeDialog == null) {
                        GameContext.sleep(5);
                    }
                    screen.activeDialog.key(keys[i]);
                    while (screen.activeDialog != null) {
                        GameContext.sleep(5);
                    }
                }
            }
        }.start();
    }

    // The town unlock stone asks, the stand-in refuses the SMS, "Thất Bại"; the full game stays locked.
    @Test
    public void unlockStoneSendFailsAndTheGameStaysLocked() {
        ticks(17, -4);
        for (int i = 0; i < 80 && game.activeScripts.isEmpty(); i++) {
            game.tick(-1, 0, 0);
        }
        assertFalse(game.activeScripts.isEmpty());
        answerInTurn(new int[] { -6, -6 });
        game.tick(-1, 0, 0); // up was still held when the boxes opened: no second bump once they close
        game.tick(0, 0, 0);
        assertTrue(game.activeScripts.isEmpty());
        assertEquals(0, screen.purchaseFlags[6]);
        assertNull(screen.menu);
        assertNull(screen.smsStatus);
        assertEquals("0", new SmsSender(game, 0).getValue(false));
    }

    // A paid count already stored (written here, in the test) skips the send: canSpend succeeds and consumes it.
    @Test
    public void storedPaidCountMakesCanSpendSucceedAndIsConsumed() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 8; i++) {
            out.writeInt(i == 0 ? 1 : 0);
        }
        RecordStore rs = RecordStore.openRecordStore("dtsms", true);
        rs.addRecord(bytes.toByteArray(), 0, 32);
        rs.closeRecordStore();

        answer(-6);
        assertTrue(game.canSpend(0, 0));
        assertEquals("0", new SmsSender(game, 0).getValue(false));
        assertNull(screen.smsStatus);
    }
}
