/*
 * Runnable that performs one send for its SmsSender. If the stored value times the multiplier
 * already meets a positive threshold, it marks the send done; otherwise it calls sendData and
 * stores the outcome in the owner's sent, status and running fields.
 */
package game.battle;

final class SendTask implements Runnable {
    private final SmsSender owner;

    SendTask(SmsSender paramSend) {
        this.owner = paramSend;
    }

    public final void run() {
        try {
            // Nothing to send once the stored score already reaches the threshold
            if (this.owner.threshold > 0 && Integer.parseInt(this.owner.getValue(false)) * this.owner.multiplier >= this.owner.threshold) {
                this.owner.sent = true;
                this.owner.setStatus("Th\u00e0nh c\u00f4ng,h\u00e3y l\u01b0u game");
                // The static state is set to 4, one of the two codes treated as sent below.
                SmsSender.state = 4;
                this.owner.running = false;
                return;
            }
            this.owner.setStatus("==G\u1eedi==");
            int state = SmsSender.sendData(this.owner);
            // Codes 4 and 6 both count as sent; 6 gets its own status text instead.
            this.owner.sent = state == 4 || state == 6;
            if (state == 6) {
                this.owner.setStatus("\u0110ang g\u1eedi");
            } else {
                this.owner.setStatus(new StringBuffer().append("G\u1eedi").append(this.owner.sent ? "Th\u00e0nh c\u00f4ng,h\u00e3y l\u01b0u game" : "Th\u1ea5t B\u1ea1i").toString());
            }
            // This is reached only without an exception; the catch leaves running unchanged.
            this.owner.running = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
