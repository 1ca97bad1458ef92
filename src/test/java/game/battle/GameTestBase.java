package game.battle;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;

// Starts the MIDlet once, headless in this process, then stops its game thread: tests tick the engine themselves.
abstract class GameTestBase {
    static GameScreen screen;
    static GameContext game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (MainMIDlet.app == null) {
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "game.battle.MainMIDlet" });
            while (MainMIDlet.app == null || GameScreen.currentScreen == 0) {
                Thread.sleep(50);
            }
            MainMIDlet.app.screen.running = false;
            Thread.sleep(300);
        }
        screen = MainMIDlet.app.screen;
        game = MainMIDlet.app.context;
    }

    @Before
    public void freshGame() {
        game.newGame();
    }

    static void ticks(int n, int held) {
        for (int i = 0; i < n; i++) {
            game.tick(held, 0, 0);
        }
    }

    // Answers the next modal box with this key from another thread, as a player would.
    static void answer(final int key) {
        new Thread() {
            public void run() {
                while (screen.activeDialog == null) {
                    GameContext.sleep(10);
                }
                screen.activeDialog.key(key);
            }
        }.start();
    }

    // The field (map 1) with the player on tile (x, y) facing +x.
    static void enterField(int x, int y) {
        game.scriptRunner.mapId = 1;
        game.loadMap(1, x, y, 1, false);
    }

    // The screen as painted now, one pixel of it (RGB).
    static int pixel(int x, int y) {
        Image img = Image.createImage(240, 320);
        screen.paint(img.getGraphics());
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    static BattleUnit unit(int tag) {
        for (int i = 0; i < game.units.size(); i++) {
            BattleUnit u = (BattleUnit) game.units.elementAt(i);
            if (u.state[13] == tag) {
                return u;
            }
        }
        return null;
    }
}
