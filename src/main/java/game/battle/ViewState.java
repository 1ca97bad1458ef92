package game.battle;

// The draw state restored when a quest dialog closes.
final class ViewState {
    static int nextView;
    static int transition;
}
