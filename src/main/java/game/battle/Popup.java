/*
 * Moves and paints one particle on a screen of TextUtil.width by TextUtil.height pixels, drawing
 * randomness from the shared context. Each tick the caller runs update, then paint. Kinds 1 to 4
 * are moving dots or streaks that wrap at the edges, kind 5 is a full-screen flash on a random
 * timer, and any other kind does nothing.
 */
package game.battle;

import javax.microedition.lcdui.Graphics;

// One weather particle: rain, snow, petals, fireflies or lightning.
final class Popup {
    private final GameContext context;
    private final int kind, size, speed;
    /**
     * Screen pixel position, first set to a random spot in the constructor.
     */
    private int x, y;
    // Lightning: ticks until the next flash, and ticks left of the current flash.
    private int wait, flash;

    Popup(int size, int speed, GameContext c, int kind) {
        context = c;
        this.kind = kind;
        this.size = size;
        this.speed = speed;
        x = c.random(TextUtil.width);
        y = c.random(TextUtil.height);
        wait = 30 + c.random(60);
    }

    void update() {
        int w = TextUtil.width;
        int h = TextUtil.height;
        switch (kind) {
            case 1:
                // Rain falls straight down at four times its speed.
                y += speed * 4;
                break;
            case 2:
                y += speed;
                x += context.random(3) - 1;
                break;
            case 3:
                y += speed;
                x += context.random(5) - 2;
                break;
            // Kind 4 wanders on both axes without falling.
            case 4:
                x += context.random(3) - 1;
                y += context.random(3) - 1;
                break;
            case 5:
                if (flash > 0) {
                    flash--;
                } else if (--wait <= 0) {
                    flash = 2;
                    wait = 30 + context.random(60);
                }
                // Returns early because kind 5 has no position to wrap.
                return;
            default:
                return;
        }
        // Leaving the bottom starts again at the top; the sides wrap around.
        if (y >= h) {
            // Rain restarts half its length above the top, so the streak slides into view rather
            // than appearing whole.
            y = kind == 1 ? -(size / 2) : 0;
            x = context.random(w);
        } else if (y < 0 && kind == 4) {
            y = h - 1;
        }
        if (x < 0) {
            // With a width of 240, x = -1 becomes 239.
            x += w;
        } else if (x >= w) {
            x -= w;
        }
    }

    void paint(Graphics g) {
        switch (kind) {
            case 1:
                g.setColor(0x8080FF);
                // The streak spans size / 2 pixels; size 10 draws rows y to y + 4.
                g.drawLine(x, y, x, y + size / 2 - 1);
                break;
            case 2:
                g.setColor(0xFFFFFF);
                g.fillRect(x, y, 2, 2);
                break;
            case 3:
                g.setColor(0xFF80C0);
                g.fillRect(x, y, 2, 2);
                break;
            case 4:
                g.setColor(0xFFFF60);
                g.fillRect(x, y, 2, 2);
                break;
            case 5:
                if (flash > 0) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, TextUtil.width, TextUtil.height);
                }
                break;
            default:
                break;
        }
    }
}
