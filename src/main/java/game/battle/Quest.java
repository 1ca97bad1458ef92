package game.battle;

import javax.microedition.lcdui.Graphics;

// The quest dialog opened by script op 10.
final class Quest extends BaseScreen {
    Quest(GameContext c) {
        super(c);
    }

    void paint(Graphics g) {
    }

    void handlePointer(int key, int touch) {
    }
}
