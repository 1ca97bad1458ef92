package game.battle;

import javax.microedition.lcdui.Graphics;

// Thành tựu
public final class AchievementScreen extends BaseScreen {
    public AchievementScreen(GameContext gameContext) {
        super(gameContext);
        this.skills = gameContext.skillManager;
    }

    final void paintAchievements(Graphics g) {
        paintBase(g, BaseScreen.state, 0);
        short[] listBounds = this.skills.getPanelBounds(null, this.skills.panelFrame, MainCanvas.width / 2, MainCanvas.height / 2, BaseScreen.state, 2);
        short x4 = listBounds[0];
        short y4 = listBounds[1];
        short[] bounds = this.skills.getPanelBounds(null, this.skills.panelFrame, MainCanvas.width / 2, MainCanvas.height / 2, BaseScreen.state, 3);
        this.skills.drawPanel(g, x4, y4, MainCanvas.width - (x4 << 1), bounds[1] - y4, 16771517, 12, 12, -1, 5, 0, false);
        // Only three rows fit; once selected reaches 3 the list scrolls to keep the selection on
        // the bottom row, e.g. selected 5 shows entries 3 to 5. Needs at least three achievements.
        int first = selected >= 3 ? selected - 3 + 1 : 0;

        for (int i = 0; i < 3; ++i) {
            MainCanvas.drawText(GameData.achievementNames[i + first], x4 + 5, y4 + 10 + i * 22, g, 16777215, 0, 20);
            MainCanvas.drawText(GameData.achievementDone[i + first] == 1 ? "Đã đạt được" : "Chưa đạt",
                    bounds[0] - 5, y4 + 10 + i * 22, g, 16777215, 0, 24);
        }

        int cursorX = x4 + 25;
        // The cursor follows the same window, so it stays on row 2 once the list has scrolled.
        int cursorY = y4 + 15 + 22 * (selected >= 3 ? 2 : selected);
        if (cursorX != -1 && cursorY != -1 && touchMode == 1) {
            int offset = 1;
            if (blink == 0) {
                // With blink off the cursor bobs by 1 to 3 pixels, e.g. 10 ticks give 10/2%3+1 =
                // 3.
                offset = GameData.animTicks[0] / 2 % 3 + 1;
            }

            this.skills.drawSprite(g, this.skills.cursorImage, cursorX + offset, cursorY + offset, 5, 2, null);
        }

        if (selected >= 3) {
            this.skills.drawSprite(g, this.skills.arrowImage, (MainCanvas.width >> 1) - 4, y4 + 2, 4, 2, null);
        }

        if (selected != GameData.achievementNames.length - 1) {
            this.skills.drawSprite(g, this.skills.arrowImage, (MainCanvas.width >> 1) - 4, bounds[1] - 8, 4, 3, null);
        }

        short[] countBounds = this.skills.getPanelBounds(null, this.skills.panelFrame, MainCanvas.width / 2, MainCanvas.height / 2, state, 4);
        x4 = countBounds[0];
        y4 = countBounds[1];
        bounds = this.skills.getPanelBounds(null, this.skills.panelFrame, MainCanvas.width / 2, MainCanvas.height / 2, state, 5);
        MainCanvas.drawText("Thành tựu：" + GameData.achievementCount, x4 + 25, bounds[1] - this.skills.lineHeight, g, 16777215, 0, 20);
        this.skills.drawSprite(g, this.skills.arrowImage, MainCanvas.width / 2, y4, 17, -1, null);
        if (touchMode == 1) {
            int maxLines = bounds[1] - y4;
            int y = y4 + 5;
            // Shift binds looser than +, so the width is screen minus 2*(x4+5): 240 wide with x4
            // 20 gives 190.
            String[] descLines = MainCanvas.wrapText(GameData.achievementDescs[selected], MainCanvas.width - (x4 + 5 << 1), false, 0, true);

            for (int k = 0; k < maxLines && k < descLines.length; ++k) {
                MainCanvas.drawText(descLines[k], MainCanvas.width / 2 - (bounds[0] - x4) / 2 + 5 + 1, y, g, 16777215, 0, 20);
                y += this.skills.lineHeight;
            }
        }
        short[] keyBounds = this.skills.getPanelBounds(null, this.skills.panelFrame, MainCanvas.width / 2, MainCanvas.height / 2, state, 1);
        drawCornerButton(g, MainCanvas.width - keyBounds[0], keyBounds[1], 1);
        drawCornerButton(g, MainCanvas.width - keyBounds[0], keyBounds[1], 2);
        GameData.flags = 0;
    }

    final void handleInput(int key, int touch) {
        this.skills.begin();
        if (touch != 0) {
            // Touch packs x in the high 16 bits and y in the low 16, e.g. 0x006400C8 gives x 100,
            // y 200.
            int x = touch >> 16;
            int y = touch & '\uffff';
            this.skills.clearButtons();
            this.skills.addButton(0, 33, 250, 20, 20, -6, false);
            this.skills.addButton(1, 187, 250, 20, 20, -7, false);
            this.skills.pollTouch(x, y);
            if (touchMode == 0) {
                this.skills.addButton(2, 32, 70, 176, 185, -6, false);
                key = this.skills.pollTouch(x, y);
                selectAchievement(x, y, state);
            } else {
                this.skills.addButton(2, 112, 70, 15, 15, 50, false);
                this.skills.addButton(3, 110, 136, 18, 19, 56, false);
                key = this.skills.pollTouch(x, y);
            }
        }

        switch (key) {
            // In mode 1 this key only goes back to mode 0; in mode 0 it closes the screen and
            // resets the selection so it reopens at the first entry.
            case -7:
                if (touchMode == 1) {
                    touchMode = 0;
                    this.skills.commitButtons();
                    this.skills.clearButtons();
                    break;
                }
                GameData.achievementOpen = false;
                selected = 0;
                close();
                return;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                // In mode 0 only these four keys reach handleKey; 56 and -2 enter mode 1 at the
                // first entry.
                if (touchMode == 0) {
                    if (key == 52 || key == 54 || key == -4 || key == -3) {
                        handleKey(key, state);
                    }

                    if (key == 56 || key == -2) {
                        touchMode = 1;
                        selected = 0;
                    }
                } else {
                    // In mode 1 the direction keys step the selection through every achievement.
                    selected = (byte) MainCanvas.selectNext(selected, GameData.achievementNames.length, key, 2);
                }

                this.skills.commitButtons();
                this.skills.clearButtons();
                break;
            case 53:
            case -6:
            case -5:
                if (touchMode == 0) {
                    touchMode = 1;
                    selected = 0;
                }

                this.skills.commitButtons();
                this.skills.clearButtons();
                break;
            default:
                break;
        }

        // Paint clears GameData.flags, so bit 0 set here marks input received since the last
        // paint.
        state = 5;
        GameData.flags |= 1;
    }
}
