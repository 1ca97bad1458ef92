package game.battle;

// The draw state restored when a quest dialog closes.
final class ViewState {
    // GameScreen.drawState set when a Quest closes (EventScript sets 4: script mode).
    static int nextView;
    // 1 while a quest dialog is open, 0 after it closes; not read.
    static int transition;
}
