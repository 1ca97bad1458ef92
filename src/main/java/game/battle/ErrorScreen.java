package game.battle;

import javax.microedition.lcdui.Graphics;

// The save screen: third tab of the pause menu, also opened after a purchase, a paid revive or the inn.
final class ErrorScreen extends BaseScreen {
    ErrorScreen(GameContext c) {
        super(c);
    }

    void show() {
    }

    void paint(Graphics g) {
    }

    void handlePointer(int key, int touch) {
    }
}
