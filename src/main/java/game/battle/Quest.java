/*
 * Draws a quest's name, wrapped description and objective from quests[id][3], then waits for a
 * key. A confirm key marks a quest in state 0 as state 1 and sets menuSelect to 0, key -7 sets it
 * to -1, and either one closes the dialog and hands the view over to ViewState.nextView.
 */
package game.battle;

import javax.microedition.lcdui.Graphics;

// The quest dialog opened by script op 10: shows quest context.menuType, accept (5/-6) or decline (-7).
final class Quest extends BaseScreen {
    /**
     * Copied from menuType once, so later menu changes don't alter the quest shown.
     */
    private final int id;

    Quest(GameContext c) {
        super(c);
        id = c.menuType;
    }

    void paint(Graphics g) {
        gfx.drawPanelFrame(g, 20, 60, 200, 170, 0x304060, 0, 0, 0, 0, 0, false);
        String name = context.questNames[id];
        String desc = context.questDescs[id];
        TextUtil.drawString(name == null ? "" : name, TextUtil.width / 2, 68, g, 0xFFFF60, 0, Graphics.TOP | Graphics.HCENTER);
        String[] lines = TextUtil.wrapText(desc == null ? "" : desc, 180, false, 0, true);
        int top = 72 + gfx.lineHeight;
        // The text area ends above the objective line; with a lineHeight of 12, top is 84 and the
        // height is 120.
        DialogHelper.forContext(context).drawLines(g, 30, top, 180, 216 - top - gfx.lineHeight, lines, 0, null, 0xFFFFFF, 0, false);
        TextUtil.drawString("Mục tiêu: " + context.quests[id][3], 30, 222 - gfx.lineHeight, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
        drawButton(g, 33, 270, 3);
    }

    void handleInput(int key, int touch) {
        if (touch != 0) {
            // A touch overrides the key with the mapped soft key.
            key = softKey(touch);
        }
        if (key == 53 || key == -5 || key == -6) {
            // Only state 0 is raised, so accepting a quest already in progress keeps its state.
            if (context.quests[id][0] == 0) {
                context.quests[id][0] = 1;
            }
            context.menuSelect = 0;
        } else if (key == -7) {
            context.menuSelect = -1;
        } else {
            // Any other key leaves the dialog open.
            return;
        }
        context.dialogs.removeElement(this);
        gfx.drawState = ViewState.nextView;
        ViewState.transition = 0;
    }
}
