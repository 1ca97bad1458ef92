/*
 * Draws an achievement panel that shows three rows at a time, each with a name and whether it is
 * reached, plus scroll arrows, a total count and the selected entry's wrapped description, and
 * turns key and touch input into moves on that panel. The arrays achievementNames, achievementDone
 * and achievementDescs in the context are read in parallel by the shared cursor index. When
 * touchMode is 0, input goes to the surrounding menu. When it is 1, the list has focus, and only
 * then are the cursor icon and the description drawn. handleInput sets bit 0 of dirtyFlags and
 * paintAchievements clears the flags.
 */
package game.battle;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Thành tựu
public final class AchievementScreen extends BaseScreen {
    /**
     * Keeps gameContext.screen in gfx, which every layout lookup, sprite draw and touch hit test
     * below goes through.
     */
    public AchievementScreen(GameContext gameContext) {
        super(gameContext);
        this.gfx = gameContext.screen;
    }

    /**
     * All anchors come from gfx.layoutPoint around the screen centre: indices 2 and 3 bound the
     * list box, 4 and 5 the description box, and 1 places the soft buttons.
     */
    final void paintAchievements(Graphics g) {
        drawMenu(g, BaseScreen.focus, 0);
        short[] listBounds = this.gfx.layoutPoint(null, this.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 2);
        short boxX = listBounds[0];
        short boxY = listBounds[1];
        short[] bounds = this.gfx.layoutPoint(null, this.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, BaseScreen.focus, 3);
        // Centres the panel by taking twice boxX off the screen width. Its height runs from the
        // list top down to the y of layout point 3.
        this.gfx.drawPanelFrame(g, boxX, boxY, TextUtil.width - (boxX << 1), bounds[1] - boxY, 16771517, 12, 12, -1, 5, 0, false);
        // Only three rows fit; once cursor reaches 3 the list scrolls to keep the selection on
        // the bottom row, e.g. cursor 5 shows entries 3 to 5. Needs at least three achievements.
        int first = cursor >= 3 ? cursor - 3 + 1 : 0;

        for (int i = 0; i < 3; ++i) {
            // Rows are 22 pixels apart. Names are left aligned and the status is right aligned at
            // bounds[0] minus 5. A done value of 1 means reached, and any other value shows not
            // reached.
            TextUtil.drawString(context.achievementNames[i + first], boxX + 5, boxY + 10 + i * 22, g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
            TextUtil.drawString(context.achievementDone[i + first] == 1 ? "Đã đạt được" : "Chưa đạt",
                    bounds[0] - 5, boxY + 10 + i * 22, g, 16777215, 0, Graphics.TOP | Graphics.RIGHT);
        }

        int cursorX = boxX + 25;
        // Once the list scrolls, the row is held at 2, which matches the first-row formula above.
        // For example, cursor 1 gives boxY plus 37.
        int cursorY = boxY + 15 + 22 * (cursor >= 3 ? 2 : cursor);
        if (cursorX != -1 && cursorY != -1 && touchMode == 1) {
            int offset = 1;
            // When blink is 0 the icon bobs by 1 to 3 pixels. For example, ticks[0] of 8 gives 4 %
            // 3 + 1 = 2.
            if (blink == 0) {
                offset = context.ticks[0] / 2 % 3 + 1;
            }

            this.gfx.drawSprite(g, this.gfx.iconSprite, cursorX + offset, cursorY + offset, 5, 2, null);
        }

        if (cursor >= 3) {
            this.gfx.drawSprite(g, this.gfx.pointerSprite, (TextUtil.width >> 1) - 4, boxY + 2, 4, 2, null);
        }

        // The down arrow is hidden only while the last entry is selected.
        if (cursor != context.achievementNames.length - 1) {
            this.gfx.drawSprite(g, this.gfx.pointerSprite, (TextUtil.width >> 1) - 4, bounds[1] - 8, 4, 3, null);
        }

        short[] countBounds = this.gfx.layoutPoint(null, this.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, focus, 4);
        boxX = countBounds[0];
        boxY = countBounds[1];
        bounds = this.gfx.layoutPoint(null, this.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, focus, 5);
        TextUtil.drawString("Thành tựu：" + context.achievementCount, boxX + 25, bounds[1] - this.gfx.lineHeight, g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
        this.gfx.drawSprite(g, this.gfx.pointerSprite, TextUtil.width / 2, boxY, 17, -1, null);
        if (touchMode == 1) {
            // Wrapped lines past what fits in the box height are not drawn.
            int maxLines = (bounds[1] - boxY) / this.gfx.lineHeight;
            int y = boxY + 5;
            // Shift binds looser than +, so the width is screen minus 2*(boxX+5): 240 wide with boxX
            // 20 gives 190.
            String[] descLines = TextUtil.wrapText(context.achievementDescs[cursor], TextUtil.width - (boxX + 5 << 1), false, 0, true);

            for (int k = 0; k < maxLines && k < descLines.length; ++k) {
                // Left edge is the screen centre minus half the box width, plus 6. With width 240,
                // boxX 20 and bounds[0] 220, that is 120 - 100 + 6 = 26.
                TextUtil.drawString(descLines[k], TextUtil.width / 2 - (bounds[0] - boxX) / 2 + 5 + 1, y, g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
                y += this.gfx.lineHeight;
            }
        }
        short[] keyBounds = this.gfx.layoutPoint(null, this.gfx.layout, TextUtil.width / 2, TextUtil.height / 2, focus, 1);
        drawButton(g, TextUtil.width - keyBounds[0], keyBounds[1], 1);
        drawButton(g, TextUtil.width - keyBounds[0], keyBounds[1], 2);
        context.dirtyFlags = 0;
    }

    final void handleInput(int key, int touch) {
        this.gfx.begin();
        if (touch != 0) {
            // A touch packs x into the high 16 bits and y into the low 16. A hit replaces key with
            // that button's key code.
            int x = touch >> 16;
            int y = touch & 0xFFFF;
            this.gfx.clearButtons();
            this.gfx.addButton(0, 33, 250, 20, 20, -6, false);
            this.gfx.addButton(1, 187, 250, 20, 20, -7, false);
            this.gfx.hitButton(x, y);
            if (touchMode == 0) {
                // In menu mode a single large area acts as -6, and handleOpen also receives the
                // raw point.
                this.gfx.addButton(2, 32, 70, 176, 185, -6, false);
                key = this.gfx.hitButton(x, y);
                handleOpen(x, y, focus);
            } else {
                // In list mode two small areas act as up (KEY_NUM2) and down (KEY_NUM8).
                this.gfx.addButton(2, 112, 70, 15, 15, Canvas.KEY_NUM2, false);
                this.gfx.addButton(3, 110, 136, 18, 19, Canvas.KEY_NUM8, false);
                key = this.gfx.hitButton(x, y);
            }
        }

        switch (key) {
            // Backing out takes two steps: first from list mode to menu mode, then from menu mode
            // it closes the screen after resetting cursor and pendingFlag.
            case -7:
                if (touchMode == 1) {
                    touchMode = 0;
                    this.gfx.clearKeyState();
                    this.gfx.clearButtons();
                    break;
                }
                context.pendingFlag = false;
                cursor = 0;
                close();
                return;
            case -4:
            case -3:
            case -2:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                // In menu mode, horizontal keys go to handleKey and down keys enter list mode at
                // the top entry. In list mode, each of these keys moves cursor through cycleIndex
                // over the achievement count.
                if (touchMode == 0) {
                    if (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6 || key == -4 || key == -3) {
                        handleKey(key, focus);
                    }

                    if (key == Canvas.KEY_NUM8 || key == -2) {
                        touchMode = 1;
                        cursor = 0;
                    }
                } else {
                    cursor = (byte) TextUtil.cycleIndex(cursor, context.achievementNames.length, key, 2);
                }

                this.gfx.clearKeyState();
                this.gfx.clearButtons();
                break;
            case Canvas.KEY_NUM5:
            case -6:
            case -5:
                // Select keys enter list mode at the first entry. In list mode they only clear
                // input state.
                if (touchMode == 0) {
                    touchMode = 1;
                    cursor = 0;
                }

                this.gfx.clearKeyState();
                this.gfx.clearButtons();
                break;
            default:
                break;
        }

        // Paint clears context.dirtyFlags, so bit 0 set here marks input received since the last
        // paint.
        focus = 5;
        context.dirtyFlags |= 1;
    }
}
