/*
 * Starts the game only on the first startApp call, keeping the instance in app, showing the canvas
 * and starting its loop; destroying the MIDlet stops that loop by clearing its running flag.
 */
package game.battle;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: builds the canvas and the engine and starts the game thread.
public final class MainMIDlet extends MIDlet {
    static MainMIDlet app;
    GameContext context;
    GameScreen screen;

    protected void startApp() {
        // The static guard makes later startApp calls, such as a resume after pauseApp, keep the
        // existing screen and thread.
        if (app == null) {
            app = this;
            screen = new GameScreen();
            context = screen.context;
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.running = false;
        }
    }

    void quit() {
        // Stops the loop before telling the platform the MIDlet is finished.
        destroyApp(true);
        notifyDestroyed();
    }
}
