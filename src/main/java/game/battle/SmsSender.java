package game.battle;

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
    }

    void setStatus(String s) {
        context.screen.smsStatus = s;
        context.screen.requestRepaint();
    }

    String getValue(boolean consume) {
        return "0";
    }

    static int sendData(SmsSender s) {
        return 5;
    }
}
