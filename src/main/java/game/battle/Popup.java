package game.battle;

import javax.microedition.lcdui.Graphics;

// One weather particle: rain, snow, petals, fireflies or lightning.
final class Popup {
    Popup(int size, int speed, GameContext c, int kind) {
    }

    void update() {
    }

    void paint(Graphics g) {
    }
}
