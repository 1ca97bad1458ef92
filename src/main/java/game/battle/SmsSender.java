/*
 * Looks up one product row in the screen's SMS table by id, keeps its name, number, payload text,
 * price and per-message value, and sends text messages until the price is covered. Paid messages
 * are counted per product as 8 ints in record 1 of RecordStore "dtsms". getValue and sendData read
 * that record fresh on each call, and sendData writes it back after every single send, so a count
 * survives a failure partway.
 */
package game.battle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// One SMS purchase: product data from sms.txt, the paid count in RecordStore "dtsms", and the send.
final class SmsSender {
    static int state;
    int multiplier, threshold, product;
    boolean sent, running;
    String number, text, name;
    private final GameContext context;

    SmsSender(GameContext c, int product) {
        context = c;
        this.product = product;
        // sms.txt: product|name|number|text|price|perSms
        String[] out = new String[1];
        // The bound is the table's row count, since the layout holds two leading entries and then
        // two per row. If ids repeat, the last matching row wins; with no match the strings stay
        // null and the ints 0.
        for (int r = 0; r < c.screen.smsList.size() / 2 - 1; r++) {
            if (TextUtil.readField(c.screen.smsList, r, 0, -1, null, false) == product) {
                TextUtil.readField(c.screen.smsList, r, 1, 0, out, false);
                name = out[0];
                TextUtil.readField(c.screen.smsList, r, 2, 0, out, false);
                number = out[0];
                TextUtil.readField(c.screen.smsList, r, 3, 0, out, false);
                text = out[0];
                threshold = TextUtil.readField(c.screen.smsList, r, 4, 0, null, false);
                multiplier = TextUtil.readField(c.screen.smsList, r, 5, 0, null, false);
            }
        }
    }

    void setStatus(String s) {
        context.screen.smsStatus = s;
        context.screen.requestRepaint();
    }

    // Paid-message count of this product as decimal text; consume also clears it.
    String getValue(boolean consume) {
        // An empty or unreadable store yields all zeros, so a product never paid for reads "0".
        int[] counts = readCounts();
        int value = counts[product];
        if (consume) {
            counts[product] = 0;
            writeCounts(counts);
        }
        return String.valueOf(value);
    }

    // Sends the messages still needed for the price: 4 when all were sent, 5 on any failure.
    static int sendData(SmsSender s) {
        try {
            // Ceiling of the unpaid remainder over the per-message value. Threshold 10, multiplier
            // 4 and 1 paid give (10 - 4 + 3) / 4 = 2 messages; 3 paid give (10 - 12 + 3) / 4 = 0,
            // and Java's truncation toward zero keeps larger overpayments at 0 too. A multiplier
            // of 0 throws ArithmeticException, which the catch turns into 5.
            int messages = (s.threshold - Integer.parseInt(s.getValue(false)) * s.multiplier + s.multiplier - 1)
                    / s.multiplier;
            for (int i = 0; i < messages; i++) {
                MessageConnection c = (MessageConnection) Connector.open("sms://" + s.number);
                TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
                m.setPayloadText(s.text);
                c.send(m);
                c.close();
                // Counting after each send rather than once at the end keeps messages already sent
                // on record if a later one fails.
                int[] counts = readCounts();
                counts[s.product]++;
                writeCounts(counts);
            }
            return 4;
        } catch (Exception e) {
            return 5;
        }
    }

    // Record 1 of "dtsms": 8 ints, the paid count per product id (0 when missing).
    private static int[] readCounts() {
        int[] counts = new int[8];
        try {
            RecordStore rs = RecordStore.openRecordStore("dtsms", true);
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                for (int i = 0; i < 8; i++) {
                    counts[i] = in.readInt();
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return counts;
    }

    private static void writeCounts(int[] counts) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 8; i++) {
                out.writeInt(counts[i]);
            }
            GameContext.writeRecord("dtsms", bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
