package game.battle;

import javax.microedition.lcdui.Graphics;

// The save screen: third tab of the pause menu, also opened after a purchase, a paid revive or the inn.
final class ErrorScreen extends BaseScreen {
    ErrorScreen(GameContext c) {
        super(c);
    }

    // Opens this screen on top of the map; closing it restores GameScreen.currentScreen.
    void show() {
        gfx.prevScreen = GameScreen.currentScreen;
        GameScreen.currentScreen = 103;
        gfx.pendingReturn = true;
        context.pendingFlag = true;
        gfx.openMenu(this, 6);
    }

    void paint(Graphics g) {
        drawMenu(g, 6, 0);
        int y = 80;
        TextUtil.drawString("Lưu game", TextUtil.width / 2, y, g, 0xFFFF60, 0, Graphics.TOP | Graphics.HCENTER);
        String[] info = { "Bản đồ " + context.scriptRunner.mapId, "Cấp " + context.player.stats[25],
                "Tiền Vàng: " + BattleScreen2.coins };
        for (int i = 0; i < info.length; i++) {
            y += gfx.lineHeight + 8;
            TextUtil.drawString(info[i], 40, y, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
        }
        drawButton(g, 33, 270, 3);
    }

    // 5/fire/-6 save, -7 back, left/right (or a tab-bar tap) switch tabs.
    void handleInput(int key, int touch) {
        if (touch != 0) {
            key = softKey(touch);
            handleOpen(touch >> 16, touch & 0xFFFF, 6);
        }
        switch (key) {
            case 53:
            case -5:
            case -6:
                DialogHelper.forContext(context).show(context.saveGame() ? "Đã lưu game." : "Lưu game thất bại.", null, 2);
                break;
            case -7:
                context.pendingFlag = false;
                close();
                break;
            case -3:
            case -4:
            case 52:
            case 54:
                handleKey(key, 6);
                break;
            default:
                break;
        }
        focus = 6;
    }
}
