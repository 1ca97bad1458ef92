/*
 * Holds the player's battle-side state (coins, soul score, item stock, weapon entries, six skill
 * slots with cooldowns, experience) and turns key and touch input into actions on the shared state
 * array through setState. onAction maps a touch to a HUD button or a direction, then to a key code
 * that starts an attack, a skill cast, a turn or a walk, while tryStep moves the actor by one step
 * and applies hits. applyReward is the common path for every gain or loss; useItem,
 * grantRandomItem and newGame go through it, and it reports through showMessage into messageQueue.
 * drawScene renders the bars, clock, combo, item counts, skill sweeps and the first queued
 * message. newGame is the only code here that creates skillSlots, which onAction and drawScene
 * index.
 */
package game.battle;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BattleScreen2 extends BattleUnit {

    /**
     * The GameScreen taken from gs.screen in the constructor; the purchase flags, revive count,
     * data tables and HUD drawing helpers used below are all read through it.
     */
    private GameScreen playerData;
    /**
     * Each time it is used, it is created, shown and set back to null in one step, so it holds
     * nothing between calls.
     */
    private ErrorScreen reviveMenu;
    /**
     * One counter per skill slot, indexed like skillSlots. A cast sets it to 1000 * cooldown / 50,
     * so cooldown column 2 = 5 gives 100. drawScene turns it into the sweep angle, and onAction
     * marks the skill ready once it reads 0.
     */
    protected int[] skillCooldowns = new int[6];
    /**
     * Six slots, each holding a row index into skillData, or -1 when empty. Slots 0 to 3 answer
     * keys 1, 3, 7 and 9, slot 4 answers the star key, and drawScene draws all six.
     */
    protected byte[] skillSlots;

    /**
     * Read by the attack combo in onAction: while set, a late attack frame advances state[12]
     * once, and then the flag is cleared.
     */
    protected boolean needsFrameStep;
    /**
     * Weapon entries, each a short[11] built by applyReward with the id in [0] and type 0 in [1];
     * a loss removes the first entry whose id and type match.
     */
    protected Vector inventory = new Vector();
    protected short[][] equipment = new short[8][11];
    /**
     * Rows are indexed by item id for items (type 6) and by id + slotBase for equipment (type 5).
     * Column 0 is the id, column 1 the kind (1 item, 2 equipment), column 2 the count capped at
     * 99, and columns 3 and 4 are copied table fields. drawScene sums rows 0 to 11 in two groups
     * of six.
     */
    protected short[][] stockTable;
    protected short[][] cards;
    protected short cardCount;
    protected short[][] gems;
    protected short gemCount;
    protected short[][] blessItems;
    protected short blessCount;
    protected short slotBase;
    protected short slotCount;
    protected short iwasktitut = 12;
    protected short wkitidsdth = 46;
    protected short maxcoins;
    protected short iketak = 0;
    protected short[][] cellTable;
    /**
     * Holds {current, threshold}. addExperience raises the threshold at each level-up, and newGame
     * resets it to {0, 100}.
     */
    protected int[] experience = { 0, 100 };
    /**
     * Stored as pairs: a String, then an int[2] of {y, colour}, so size() / 2 is the number of
     * messages.
     */
    protected Vector messageQueue = new Vector();
    /**
     * Static, so every instance shares it. applyReward caps it at 99999999, and canAfford compares
     * it against price * 100.
     */
    protected static int coins = 0;
    protected int score = 0;
    protected short streak = 0;
    protected int[] bossInfo = new int[5];
    protected String toastText;
    protected String subtitleText;
    /**
     * Counted down once per onAction call; drawScene shows toastText only while it is above 0.
     */
    protected byte bossBarTimer = 0;
    protected short labelDuration = 600;
    protected byte bossBarDuration = 50;
    protected byte selectedSlot = -1;
    protected byte sorttttetwwee = 0;
    protected byte markedRow = 0;
    protected short sastscores = 0;
    protected short[] statBonus = { 0, 0, 0, 0 };
    protected short bonusTotal = 0;
    protected short[] statBuffer = { 0, 0, 0, 0 };
    protected boolean bt_maski = false;
    /**
     * While true, drawScene returns before drawing anything.
     */
    protected boolean isPaused = false;
    protected short comboCount = 0;
    protected byte r23s4rr = 0;
    /**
     * Key 0 refuses to open the full story while this is 10; the value 0 also takes part in the
     * purchase check on that key.
     */
    protected short storyProgress = 10;
    protected boolean wkistitpss = false;
    protected short levelskilssh = 0;
    protected boolean tgensinppaddds = false;
    protected short btl = 0;
    protected boolean eventActive = false;
    protected short skilsllleiiis = 0;
    protected boolean btstrtsatss = false;
    protected short com = 0;
    protected boolean dtsispag = false;
    protected short levelwtestss = 0;
    protected boolean seassttetstts = false;
    protected short leveltsstets = 0;
    protected boolean beerisrwts = false;
    protected short reslofbatasss = 0;
    protected boolean asitdsoit = false;
    protected short levelstamsdoovsst = 0;
    /**
     * grantRandomItem reads this field from game.player, not from this instance, and uses it as
     * the stack size.
     */
    protected byte rewardAmount;
    /**
     * A group code for grantRandomItem: its tens must equal an equipment's field 4 tens, and a
     * units digit of 0 accepts any units.
     */
    protected short lastClassRow;
    protected byte stepIndex = 0;
    protected boolean spareFlag = false;
    /**
     * Each row is {code, ?, ?, mark}; markRow looks up column 0 and sets column 3.
     */
    protected byte[][] codeRows = { { 1, 5, 28, 2 }, { 12, 18, 13, 0 } };
    BattleUnit scriptActor;

    protected byte petTag = 47;
    protected boolean mmmbSTPCWH = false;
    protected boolean isLockPosition = false;
    protected short gemLevel;
    protected short socketBase;
    protected int statPoints;
    protected int skillPoints;
    protected byte critChance;
    protected short comboTimer;
    protected boolean hidden;
    protected boolean busyFlag;
    protected boolean shopOpen;
    protected boolean dialogOpen;
    protected boolean unlockA, unlockB, unlockC, unlockD, unlockE, unlockF, unlockG, unlockH, unlockI;
    /**
     * The only member that cancelAction resets.
     */
    protected short animTime;
    protected int stepCount;
    protected int waitCount;

    /**
     * super(gs) runs first, then playerData is cached before allocate(true), so anything allocate
     * reaches through this class already has it.
     */
    public BattleScreen2(GameContext gs) {
        super(gs);
        this.playerData = gs.screen;
        this.maxcoins = 32000;
        this.allocate(true);
    }

    /*Đánh dấu hàng có mã trùng khớp và ghi nhớ vị trí của nó*/

    final void markRow(int a_code) {
        // Only the first row whose column 0 equals a_code is marked; with no match nothing
        // changes.
        for (int i = 0; i < this.codeRows.length; i++) {
            if (a_code == this.codeRows[i][0]) {
                this.codeRows[i][3] = 1;
                // markedRow keeps the index of the matched row; newGame puts it back to 0.
                this.markedRow = (byte) i;
                return;
            }
        }
    }

    /**
     * Runs when the player dies: it releases the map and input flags, then either ends the game at
     * once or revives the actor and restores its HP, MP and timers.
     */
    final void onDeath() {
        game.inMap = true;
        playerData.inputLocked = false;
        game.sceneStep = 0;
        game.sceneTimer = 0;
        game.sceneFlag = 0;
        // Only with purchaseFlags[6] set, no revives left and game.canSpend(1, -1) false does the
        // game end here. This return skips every reset below, so the actor keeps its dead state.
        if (playerData.purchaseFlags[6] != 0 && playerData.reviveCount <= 0 && !game.canSpend(1, -1)) {
            DialogHelper.forContext(game).show("Trò Chơi Thất Bại", null, (byte) 2);
            game.gameLost = true;
            return;
        }
        playerData.inputLocked = false;
        // The actor keeps its facing but goes back to action 0, and game.player.cooldown is set to
        // 200 before any dialog is shown.
        setState(state[9], state[11], 0, 0, true);
        game.touchPoint[0] = 0;
        game.touchPoint[1] = 0;
        game.inMap = false;
        game.player.cooldown = 200;
        // With purchaseFlags[6] clear, the revive is free and needs only a notice.
        if (playerData.purchaseFlags[6] == 0) {
            DialogHelper.forContext(game).show(
                    "Không cẩn thận chết rồi ư?" + "Thôi thì hiện tại hồi sinh lại đi.",
                    null, (byte) 2);
        } else if (playerData.reviveCount > 0) {
            // Accepting spends one revive and opens ErrorScreen. Declining sets gameLost, but
            // unlike the early return it still falls through to the resets at the end.
            if (DialogHelper.forContext(game).confirm(
                    "Ngài còn có"
                    + playerData.reviveCount
                    + "Còn cơ hội phục sinh lần nữa,có muốn sử dụng chứ?",
                    0)) {
                playerData.reviveCount--;
                reviveMenu = new ErrorScreen(game);
                reviveMenu.show();
                reviveMenu = null;
            } else {
                DialogHelper.forContext(game).show("Trò Chơi Thất Bại", null, (byte) 2);
                game.gameLost = true;
            }
        } else {
            // Reached when purchaseFlags[6] is set, no revives are left and canSpend succeeded:
            // the revive count becomes 2 and 10000 coins are added, capped like every other coin
            // gain.
            DialogHelper.forContext(game).show("Mua thành công ,hãy mau Lưu game .", null,
                    (byte) 2);
            playerData.reviveCount = 2;
            coins += 10000;
            if (coins > 99999999) {
                coins = 99999999;
            }
            reviveMenu = new ErrorScreen(game);
            reviveMenu.show();
            reviveMenu = null;
        }
        // Whichever branch ran, pending popups and statusTimers 8 to 13 are cleared and the
        // animation, action and state[43] are reset.
        popups.removeAllElements();
        for (int i = 0; i < 6; i++) {
            statusTimers[i + 8] = 0;
        }
        state[7] = 0;
        state[10] = 0;
        state[43] = 0;
        // state[75] and state[22] (the step size that tryStep doubles) go back to the values kept
        // in state[31] and state[32].
        state[75] = state[31];
        state[22] = state[32];
        // HP and MP are refilled to their maxima, hpValues[1] and stats[6].
        hpValues[0] = hpValues[1];
        stats[4] = stats[6];
    }

    /*Xử lý cộng/trừ tiền, hồn và vật phẩm*/

    final boolean applyReward(int a_id, int a_type, int a_sl, boolean showText) {
        // A one-slot out parameter: readField writes the name string into it, and split on '/'
        // keeps the text before the first slash.
        String[] a_outstr = { "" };
        // a_type 4 is coins, 5 an equipment stack, 6 an item stack, 8 the soul score, and anything
        // else a weapon entry. false comes only from a failed hasRoom check; every other path
        // returns true.
        if (a_type == 4) {
            // A negative a_id takes coins away. Only the upper bound is clamped: 99999000 plus
            // 5000 gives 99999999.
            coins += a_id;
            if (coins > 99999999) {
                coins = 99999999;
            }
            if (a_id < 0) {
                if (showText) {
                    showMessage("Mất đi" + game.texts[41] + -a_id);
                }
            } else {
                if (showText) {
                    showMessage(" Nhận được " + game.texts[41] + a_id);
                }
            }
            // These three achievement calls run after every coin change, whatever its sign.
            game.grantAchievement(6, true);
            game.grantAchievement(7, true);
            game.grantAchievement(8, true);
        } else if (a_type == 5) {
            // Equipment rows in stockTable are offset by slotBase. A stack that would pass 99 is
            // set to 99 and shows texts[40]. No room check is made and the result is still true.
            if (stockTable[a_id + game.player.slotBase][2] + a_sl > 99) {
                stockTable[a_id + game.player.slotBase][2] = 99;
                if (showText) {
                    showMessage(game.texts[40]);
                }
            } else {
                // false is returned only when the bag has no room. The stock row is written only
                // after the room check passes.
                if (!game.skills.hasRoom(
                        a_id + game.player.slotBase,
                        TextUtil.readField(playerData.petNames, a_id, 2, 0,
                                null, false), a_sl, false)) {
                    if (showText) {
                        showMessage(game.texts[39]);
                    }
                    return false;
                }
                // Column 0 records the offset row index itself, and column 1 marks the row as
                // equipment (2), unlike items, which get 1.
                stockTable[a_id + game.player.slotBase][0] = (short) (a_id + game.player.slotBase);
                stockTable[a_id + game.player.slotBase][1] = 2;
                stockTable[a_id + game.player.slotBase][2] += a_sl;
                stockTable[a_id + game.player.slotBase][3] = (short) TextUtil
                        .readField(playerData.petNames, a_id, 2, 0, null,
                                false);
                stockTable[a_id + game.player.slotBase][4] = (short) TextUtil
                        .readField(playerData.petNames, a_id, 6, 0, null, false);
                TextUtil.readField(game.screen.petNames, a_id, 0,
                                0, a_outstr, false);
                // Only the text before the first '/' is shown in the message.
                a_outstr[0] = (TextUtil.split(a_outstr[0], '/'))[0];
                if (a_sl < 0) {
                    if (showText) {
                        showMessage("Mất đi" + a_outstr[0] // ItemName
                                + " X" + -a_sl // So luong
                                );
                    }
                } else {
                    // Only equipment gains count toward quest progress; losses and the other
                    // reward types never call addQuestProgress.
                    addQuestProgress(a_id, a_sl);
                    if (showText) {
                        showMessage(" Nhận được "
                                + a_outstr[0] // ItemName
                                + " X" + a_sl // So luong
                                );
                    }
                }
            }
        } else if (a_type == 6) {
            // Items use a_id as the row directly, with no slotBase offset, so item ids and offset
            // equipment rows share one table.
            if (stockTable[a_id][2] + a_sl > 99) {
                stockTable[a_id][2] = 99;
                if (showText) {
                    showMessage(game.texts[40]);
                }
            } else {
                if (!game.skills.hasRoom(
                        a_id,
                        TextUtil
                                .readField(playerData.itemTable, a_id, 1, 0,
                                        null, false), a_sl, false)) {
                    if (showText) {
                        showMessage(game.texts[39]);
                    }
                    return false;
                }
                // Same layout as the equipment branch, but with kind 1 and fields 1 and 14 of
                // itemTable.
                stockTable[a_id][0] = (short) a_id;
                stockTable[a_id][1] = 1;
                stockTable[a_id][2] += a_sl;
                stockTable[a_id][3] = (short) TextUtil.readField(playerData.itemTable,
                        a_id, 1, 0, null, false);
                stockTable[a_id][4] = (short) TextUtil.readField(playerData.itemTable,
                        a_id, 14, 0, null, false);
                TextUtil.readField(game.screen.itemTable, a_id, 0,
                        0, a_outstr, false);
                a_outstr[0] = TextUtil.split(a_outstr[0], '/')[0];
                if (a_sl < 0) {
                    if (showText) {
                        showMessage("Mất đi" + a_outstr[0] + " X" + -a_sl);
                    }
                } else {
                    if (showText) {
                        showMessage(" Nhận được " + a_outstr[0] + " X" + a_sl);
                    }
                }
            }
        } else if (a_type == 8) {
            // The soul score is clamped only at the top, like coins.
            score += a_id;
            if (score > 99999999) {
                score = 99999999;
            }
            if (a_id < 0) {
                if (showText) {
                    showMessage("Mất đi hồn" + -a_id);
                }
            } else {
                if (showText) {
                    showMessage("Nhận được hồn" + a_id);
                }
            }
        } else {
            // Weapons pass a literal 1 to hasRoom where the stack branches pass a table field.
            if (!game.skills.hasRoom(a_id, 1, a_sl, false)) {
                if(showText) {
                    showMessage(game.texts[39]);
                }
                return false;
            }
            TextUtil.readField(game.screen.weaponNames, a_id, 0, 0, a_outstr, false);
            a_outstr[0] = TextUtil.split(a_outstr[0], '/')[0];
            if (a_sl < 0) {
                // A loss removes at most the first matching entry, whatever the size of a_sl, and
                // still returns true when none matches.
                for (int i = 0; i < inventory.size(); i++) {
                    short[] invItem = (short[]) inventory.elementAt(i);
                    if (a_id == invItem[0] && a_type == invItem[1]) {
                        inventory.removeElementAt(i);
                        break;
                    }
                }
                if (showText) {
                    showMessage("Mất đi" + a_outstr[0] + " X" + -a_sl);
                }
                return true;
            }
            // One entry is added per call; a_sl only appears in the message text.
            short[] a_item = new short[11];
            a_item[0] = (short) a_id;
            a_item[1] = 0;
            a_item[2] = 1;
            a_item[3] = (short) TextUtil.readField(playerData.weaponNames, a_id, 1,
                    0, null, false);
            a_item[4] = 0;
            a_item[5] = 0;
            a_item[6] = 0;
            a_item[7] = 0;
            a_item[8] = 0;
            a_item[9] = 0;
            a_item[10] = (short) TextUtil.readField(playerData.weaponNames, a_id, 14,
                    0, null, false);
            inventory.addElement(a_item);
            if (showText) {
                showMessage(" Nhận được " + a_outstr[0] + " X" + a_sl);
            }
        }
        return true;
    }

    /*Xử lý hiển thị nhận đồ lên màn hình*/

    final void showMessage(String text) {
        // Clearing messagesVisible makes drawScene draw the queue again.
        game.messagesVisible = false;
        // Element size() - 2 is the text of the last pair. While that text is texts[39], the
        // bag-full message, every new message is dropped.
        if (messageQueue.size() > 1
                && game.texts[39].equals(messageQueue.elementAt(messageQueue.size() - 2)
                        .toString())) {
            return;
        }
        int[] entry = new int[2];
        // Each message is placed one lineHeight lower per message already queued. With height 320,
        // lineHeight 16 and two queued, y = 290 + 32 = 322, and drawScene draws the first message
        // only while its y is 290 or less.
        entry[0] = TextUtil.height - 30 + (messageQueue.size() / 2)
                * playerData.lineHeight;
        entry[1] = 0xFFFFFF;
        messageQueue.addElement(text);
        messageQueue.addElement(entry);
    }

    /*Xử lý sử dụng thuốc*/

    final boolean useItem(int itemId) {
        // Field 1 of itemTable selects the effect: 9 restores HP, 10 restores MP, 14 opens a
        // chest. Any other kind changes nothing but still reaches the achievement calls and
        // returns true.
        int itemType = TextUtil.readField(game.screen.itemTable, itemId, 1, 0,
                null, false);
        if (itemType == 9) {
            // A full HP bar refuses the item with a dialog and returns false before anything
            // changes.
            if (hpValues[0] == hpValues[1]) {
                DialogHelper
                        .forContext(game)
                        .show("Đã đầy Hp không thể bổ xung nữa", null,
                                (byte) 2);
                return false;
            }
            // Field 3 is scaled by 10 and the result is clamped to the maximum: 15 restores 150,
            // so 900 of 1000 becomes 1000.
            int itemAmount = TextUtil.readField(game.screen.itemTable, itemId, 3, 0,
                    null, false) * 10;

            hpValues[0] += itemAmount;
            if (hpValues[0] > hpValues[1]) {
                hpValues[0] = hpValues[1];
            }
            game.hpRestores++;
        } else if (itemType == 10) {
            if (stats[4] == stats[6]) {
                DialogHelper
                        .forContext(game)
                        .show("Đã đầy Mp không thể bổ xung nữa", null,
                                (byte) 2);
                return false;
            }
            int itemAmount = TextUtil.readField(game.screen.itemTable, itemId, 3, 0,
                    null, false) * 10;
            // Same rule for MP, with stats[4] as the current value and stats[6] as the maximum.
            stats[4] += itemAmount;
            if (stats[4] > stats[6]) {
                stats[4] = stats[6];
            }
            game.mpRestores++;
        } else if (itemType == 14) {

            // Collects one display line per reward actually given; rewards refused for lack of
            // room add no line.
            Vector gainedItems = new Vector();
            String[] itemStr = { "" };

            // A chest has three roll groups: field i*3+2 is the kind, i*3+3 the value, i*3+4 the
            // chance. A kind of 0 never drops, and a roll the bag has no room for is not listed.
            for (int i = 0; i < 3; i++) {
                int type = TextUtil.readField(game.screen.itemTable, itemId, i * 3 + 2,
                        0, null, false);
                int percent = TextUtil.readField(game.screen.itemTable, itemId, i * 3 + 4,
                        0, null, false);
                int roll = game.random(100);
                if (type != 0 && roll < percent) {
                    int value = TextUtil.readField(game.screen.itemTable, itemId, i * 3 + 3,
                            0, null, false);
                    // A random stack of game.random(3) + 1 is used by the equipment and item
                    // kinds. Weapons always give 1, and coins use the value.
                    int itemAmount = game.random(3) + 1;
                    switch (type) {
                        case 1:
                            // Type 0 falls into applyReward's weapon branch, which adds a single
                            // entry.
                            if (!applyReward(value, 0, 1, false)) {
                                break;
                            }
                            TextUtil.readField(game.screen.weaponNames, value, 0, 0, itemStr,
                                            false);
                            itemStr[0] = (TextUtil.split(itemStr[0], '/'))[0];
                            gainedItems.addElement("" + itemStr[0] + " X" + 1);
                            break;
                        case 2: {
                            Vector equips = new Vector();
                            // Scans equipment rows 0 to petNames.size() / 2 - 2; a size of 20
                            // scans rows 0 to 8.
                            for (int j = 0; j <= playerData.petNames.size() / 2 - 2; j++) {
                                int groupCode = TextUtil.readField(playerData.petNames, j, 4,
                                        0, null, false);
                                // value / 10 must match the equipment's field 4 / 10. value % 10 of
                                // 0 accepts any last digit; otherwise the last digits must match
                                // too.
                                if (groupCode / 10 == value / 10) {
                                    if (value % 10 == 0) {
                                        equips.addElement(j + "");
                                    } else if (groupCode % 10 == value % 10) {
                                        equips.addElement(j + "");
                                    }
                                }
                            }
                            // If no equipment matches the group, this roll gives nothing and adds
                            // no line.
                            if (equips.size() > 0) {
                                byte equipId = (byte) Integer.parseInt(equips.elementAt((byte) game.random(equips.size()))
                                        .toString());
                                if (!applyReward(equipId, 5, itemAmount, false)) {
                                    break;
                                }
                                TextUtil
                                        .readField(game.screen.petNames, equipId, 0,
                                                0, itemStr, false);
                                itemStr[0] = TextUtil.split(itemStr[0], '/')[0];
                                gainedItems
                                        .addElement("" + itemStr[0] + " X" + itemAmount);
                            }
                            break;
                        }
                        case 3:
                            if (!applyReward(value, 6, itemAmount, false)) {
                                break;
                            }
                            TextUtil.readField(game.screen.itemTable, value, 0, 0, itemStr,
                                            false);
                            itemStr[0] = TextUtil.split(itemStr[0], '/')[0];
                            gainedItems.addElement("" + itemStr[0] + " X" + itemAmount);
                            break;
                        case 4:
                            // The coin value is scaled by deltaPercent percent; value = 500 with
                            // deltaPercent = -10 gives 450, the same figure shown in the dialog.
                            int deltaPercent = game.random(41) - 20;
                            // Called with a_sl 0 and no message; the coin branch cannot fail, so
                            // its result is not checked.
                            applyReward(value + (value * deltaPercent / 100), 4, 0, false);
                            gainedItems.addElement(" Tiền Vàng "
                                    + (value + (value * deltaPercent / 100)));
                            break;
                    }
                }
            }

            // Up to three lines are joined with commas; with none, only a plain congratulation is
            // shown.
            if (gainedItems.size() > 0) {
                String second = "";
                String third = "";
                String first = gainedItems.elementAt(0).toString();
                if (gainedItems.size() > 1) {
                    second = "," + gainedItems.elementAt(1).toString();
                }
                if (gainedItems.size() > 2) {
                    third = "," + gainedItems.elementAt(2).toString();
                }
                DialogHelper.forContext(game).show(
                        "Chúc mừng ngươi đã lấy được" + first + second + third, null,
                        (byte) 2);
            } else {
                DialogHelper.forContext(game).show("Chúc Mừng", null, (byte) 2);
            }
            // Item 67 also grants achievement 38, whatever the chest gave.
            if (itemId == 67) {
                game.grantAchievement(38, true);
            }
        }
        // Reached by a successful HP or MP use, by every chest and by any other item kind.
        game.grantAchievement(10, true);
        game.grantAchievement(11, true);
        game.grantAchievement(12, true);
        game.grantAchievement(13, true);
        return true;
    }

    /*Kiểm tra nếu có đủ tài nguyên*/

    final boolean canAfford(int currencyType, int itemTypeOrId, int price) {
        boolean isAffordable = false;

        // Coin prices are in hundreds: price 5 needs at least 500 coins.
        if(currencyType == 0) {
            if (coins >= price * 100) {
                isAffordable = true;
            }
        } else if (currencyType == 1) {
            // Kinds 1 and 2 count the same id with different countItem flags; any other kind
            // offsets the id by game.player.slotBase, as equipment rows are stored.
            if (game.countItem(itemTypeOrId, true, true) >= price) {
                isAffordable = true;
            }
        } else if (currencyType == 2) {
            if (game.countItem(itemTypeOrId, false, false) >= price) {
                isAffordable = true;
            }
        } else {
            if (game.countItem(itemTypeOrId + game.player.slotBase, false, false) >= price) {
                isAffordable = true;
            }
        }
        return isAffordable;
    }

    /**
     * Returns true only when actType is not 0 and purchaseFlags[0] is 1. Callers pass a skill
     * index, so skill 0 never qualifies. When true, callers take half of column 2 off the
     * cooldown: column 2 = 9 gives 9 - 4 = 5, so 1000 * 5 / 50 = 100.
     */
    private boolean hasHalfCost(int actType) {
        if (actType == 0) {
            return false;
        }
        if (this.playerData.purchaseFlags[0] == 0x01) {
            return true;
        }
        return false;
    }

    /*Xử lý phím bấm và chạm màn hình*/

    final void onAction(int a_key, boolean a_redraw, int a_point) {
        
        // The boss bar countdown runs once per call, whether or not a key was pressed.
        if (bossBarTimer > 0) {
            bossBarTimer--;
        }

        // When a slot's counter in skillCooldowns is 0 but the skill's progress in column 4 is still
        // below column 2, progress jumps to column 2, which the slot-4 key and the HUD treat as
        // ready.
        for (int i = 0; i < 6; i++) {
            if (this.skillSlots[i] >= 0) {
                if (skillData[this.skillSlots[i]][4] < skillData[this.skillSlots[i]][2]) {
                    if (skillCooldowns[i] == 0) {
                        skillData[this.skillSlots[i]][4] = skillData[this.skillSlots[i]][2];
                    }
                }
            }
        }

        // Called with no key and no point it acts as a plain tick. With a_redraw it returns the
        // actor to idle, state 12 in trial mode, unless already in 0 or 12.
        if (a_key == 0 && a_point == 0) {
            // Bit 1 of dirtyFlags is set on each tick; tryStep uses bit 2 for position changes.
            game.dirtyFlags |= 1;
            if (a_redraw) {
                if (state[10] != 0 && state[10] != 12) {
                    if (SkillManager.trialMode) {
                        setState(state[9], state[11], 12, 0, true);
                    } else {
                        setState(state[9], state[11], 0, 0, true);
                    }
                }
            }
            // On a tick in state 11 this sets attacked, so the next tryStep takes no step and
            // switches to state 12.
            if (state[10] == 11) {
                attacked = true;
                return;
            }
        } else {
            // States 8 and 5 ignore every key and touch.
            if (state[10] == 8 || state[10] == 5) {
                return;
            }
            GameScreen p = this.playerData;
            int a_newDir = -1;
            int a_attack = 0;
            if (a_point != 0) {
                // The touch is packed as x in the upper 16 bits and y in the lower 16: (100 << 16)
                // | 200 gives x 100, y 200.
                int newx = a_point >> 16;
                int newy = a_point & 0xFFFF;

                // The same offsets[6] and offsets[7] are added to the actor's position for button
                // 7, so these deltas are measured without the view offset.
                int dxCursor = newx - game.offsets[6];
                int dyCursor = newy - game.offsets[7];

                // The buttons are rebuilt on every touch: ids 0 to 6 are 18x18 boxes centred on
                // HUD layout points and map to keys 1, 3, 7, 9, 0, star and pound.
                short[] myPos = p.layoutPoint(null, p.hudSprite, TextUtil.width / 2, TextUtil.height / 2, 0, 3);
                p.addButton(0, myPos[0] - 9, myPos[1] - 9, 18, 18, Canvas.KEY_NUM1, false);
                myPos = p.layoutPoint(null, p.hudSprite, TextUtil.width / 2, TextUtil.height / 2, 0, 4);
                p.addButton(1, myPos[0] - 9, myPos[1] - 9, 18, 18, Canvas.KEY_NUM3, false);
                myPos = p.layoutPoint(null, p.hudSprite, TextUtil.width / 2, TextUtil.height / 2, 0, 5);
                p.addButton(2, myPos[0] - 9, myPos[1] - 9, 18, 18, Canvas.KEY_NUM7, false);
                myPos = p.layoutPoint(null, p.hudSprite, TextUtil.width / 2, TextUtil.height / 2, 0, 6);
                p.addButton(3, myPos[0] - 9, myPos[1] - 9, 18, 18, Canvas.KEY_NUM9, false);
                myPos = p.layoutPoint(null, p.hudSprite, TextUtil.width / 2, TextUtil.height / 2, 0, 11);
                p.addButton(4, myPos[0] - 9, myPos[1] - 9, 18, 18, Canvas.KEY_NUM0, false);

                myPos = p.layoutPoint(null, p.hudSprite, TextUtil.width / 2, TextUtil.height / 2, 0, 7);
                p.addButton(5, myPos[0] - 9, myPos[1] - 9, 18, 18, Canvas.KEY_STAR, false);
                myPos = p.layoutPoint(null, p.hudSprite, TextUtil.width / 2, TextUtil.height / 2, 0, 8);
                p.addButton(6, myPos[0] - 9, myPos[1] - 9, 18, 18, Canvas.KEY_POUND, false);
                // Button 7 covers the actor's body box, stretched 15 px upward, and acts as the
                // attack key 5.
                p.addButton(7, stats[0] + game.offsets[6] + bodyBox[0],
                        stats[1] + game.offsets[7] + bodyBox[1] - 15,
                        bodyBox[2] - bodyBox[0], bodyBox[3] - bodyBox[1] + 15, Canvas.KEY_NUM5, false);
                a_key = p.hitButton(newx, newy);
                // A touch that hits no button becomes a direction key; a_dir[0] 0 to 3 gives keys
                // 8, 6, 2 or 4, and any other value leaves a_key at 0.
                if (a_key == 0) {
                    byte[] a_dir = { 0, 0, 0, 0, 0 };
                    chooseDirection(a_dir, dxCursor, dyCursor);
                    switch (a_dir[0]) {
                        case 0:
                            a_key = Canvas.KEY_NUM8; // UP ASCII
                            break;
                        case 1:
                            a_key = Canvas.KEY_NUM6; // RIGHT ASCII
                            break;
                        case 2:
                            a_key = Canvas.KEY_NUM2; // DOWN ASCII
                            break;
                        case 3:
                            a_key = Canvas.KEY_NUM4; // LEFT ASCII
                            break;
                    }
                }
            }
            /*Chặn phím tấn công và kỹ năng trong bản đồ an toàn*/
            boolean a_canAttack = true;
            // In a listed map the attack and skill keys clear a_canAttack, and the handlers that
            // check it then do nothing.
            for (int i = 0; i < GameContext.safeMaps.length; i++) {
                if (GameContext.safeMaps[i] == this.game.scriptRunner.mapId) {
                    switch (a_key) {
                        case -5:
                        case Canvas.KEY_STAR:
                        case Canvas.KEY_NUM0:
                        case Canvas.KEY_NUM1:
                        case Canvas.KEY_NUM3:
                        case Canvas.KEY_NUM5:
                        case Canvas.KEY_NUM7:
                        case Canvas.KEY_NUM9:
                            a_canAttack = false;
                    }
                }
            }
            boolean a_refresh = false;
            // Negative codes -5 and -1 to -4 are accepted beside the number keys, as fire and as
            // the four directions.
            switch (a_key) {
                case -5:
                case Canvas.KEY_NUM5:
                    if (a_canAttack) {
                        a_attack = 1;
                    }
                    break;
                // Directions are 0 up, 1 right, 2 down, 3 left, and are accepted only in the
                // states listed in acceptsDirection.
                case -4:
                case Canvas.KEY_NUM6:
                    if (acceptsDirection(state[10])) {
                        a_newDir = 1;
                    }
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    if (acceptsDirection(state[10])) {
                        a_newDir = 3;
                    }
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    if (acceptsDirection(state[10])) {
                        a_newDir = 0;
                    }
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    if (acceptsDirection(state[10])) {
                        a_newDir = 2;
                    }
                    break;
                // Pound toggles viewMode between 0 and 1 and refreshes everything.
                case Canvas.KEY_POUND:
                    game.viewMode++;
                    if(game.viewMode > 1) {
                        game.viewMode = 0;
                    }
                    game.refreshAll();
                    a_refresh = true;
                    break;
                case Canvas.KEY_STAR:
                    // Only the star slot also checks that progress column 4 has reached column 2.
                    // A successful cast records the skill in state[44], takes its cost from MP,
                    // starts the cooldown and zeroes column 4.
                    if (a_canAttack && (skillSlots[4] >= 0)) {
                        if (skillData[skillSlots[4]][4] >= skillData[skillSlots[4]][2])
                        {
                            if (game.skills.tryCast(this, skillData[skillSlots[4]],
                                    state[9], 0, skillSlots[4], true)) {
                                state[44] = skillSlots[4];
                                stats[4] -= getSkillCost(skillSlots[4]);
                                skillCooldowns[4] = (int) ((1000 * (skillData[skillSlots[4]][2] - (hasHalfCost(skillSlots[4]) ? (skillData[skillSlots[4]][2] / 2) : 0))) / 50);
                                skillData[skillSlots[4]][4] = 0;
                            }
                        }
                    }
                    game.dirtyFlags |= 1;
                    p.clearKeyState();
                    p.clearButtons();
                    p.requestRepaint();
                    break;
                case Canvas.KEY_NUM0:
                    // While storyProgress is 10 this key only shows a notice. Outside trial mode,
                    // with purchaseFlags[7] not 1 and either purchaseFlags[6] set or storyProgress
                    // not 0, it tries a purchase through canSpend(2, -1). Otherwise it opens the
                    // skill screen for the current facing.
                    if(storyProgress == 10) {
                        DialogHelper.forContext(game).show("Không mở ra full cốt truyện" , null, (byte)2);
                    } else if (p.purchaseFlags[7] != 1 && !SkillManager.trialMode
                            && (p.purchaseFlags[6] != 0 || storyProgress != 0)) {
                        if (game.canSpend(2, -1)) {
                            p.purchaseFlags[7] = 1;
                            reviveMenu = new ErrorScreen(game);
                            reviveMenu.show();
                            reviveMenu = null;
                            game.grantAchievement(5, true);
                            DialogHelper.forContext(game).show(game.texts[104], null , (byte) 2);
                        }
                    } else {
                        game.skills.open(state[9]);
                    }
                    a_refresh = true;
                    break;
                case Canvas.KEY_NUM1:
                    // Slots 0 to 3 repeat the star logic without the readiness check here; tryCast
                    // decides whether the cast happens.
                    if (a_canAttack && (skillSlots[0] >= 0)) {
                        if (game.skills.tryCast(this, skillData[skillSlots[0]],
                                state[9], 0, skillSlots[0], true)) {
                            state[44] = skillSlots[0];
                            stats[4] -= getSkillCost(skillSlots[0]);
                            skillCooldowns[0] = (int) ((1000 * (skillData[skillSlots[0]][2] - (hasHalfCost(skillSlots[0]) ? (skillData[skillSlots[0]][2] / 2) : 0))) / 50);
                            skillData[skillSlots[0]][4] = 0;
                        }
                    }
                    game.dirtyFlags |= 1;
                    p.clearKeyState();
                    p.clearButtons();
                    p.requestRepaint();
                    break;
                case Canvas.KEY_NUM3:
                    if (a_canAttack && (skillSlots[1] >= 0)) {
                        if (game.skills.tryCast(this, skillData[skillSlots[1]],
                                state[9], 0, skillSlots[1], true)) {
                            state[44] = skillSlots[1];
                            stats[4] -= getSkillCost(skillSlots[1]);
                            skillCooldowns[1] = (int) ((1000 * (skillData[skillSlots[1]][2] - (hasHalfCost(skillSlots[1]) ? (skillData[skillSlots[1]][2] / 2) : 0))) / 50);
                            skillData[skillSlots[1]][4] = 0;
                        }
                    }
                    game.dirtyFlags |= 1;
                    p.clearKeyState();
                    p.clearButtons();
                    p.requestRepaint();
                    break;
                case Canvas.KEY_NUM7:
                    if (a_canAttack && (skillSlots[2] >= 0)) {
                        if (game.skills.tryCast(this, skillData[skillSlots[2]],
                                state[9], 0, skillSlots[2], true)) {
                            state[44] = skillSlots[2];
                            stats[4] -= getSkillCost(skillSlots[2]);
                            skillCooldowns[2] = (int) ((1000 * (skillData[skillSlots[2]][2] - (hasHalfCost(skillSlots[2]) ? (skillData[skillSlots[2]][2] / 2) : 0))) / 50);
                            skillData[skillSlots[2]][4] = 0;
                        }
                    }
                    game.dirtyFlags |= 1;
                    p.clearKeyState();
                    p.clearButtons();
                    p.requestRepaint();
                    break;
                case Canvas.KEY_NUM9:
                    if (a_canAttack && (skillSlots[3] >= 0)) {
                        if (game.skills.tryCast(this, skillData[skillSlots[3]],
                                state[9], 0, skillSlots[3], true)) {
                            state[44] = skillSlots[3];
                            stats[4] -= getSkillCost(skillSlots[3]);
                            skillCooldowns[3] = (int) ((1000 * (skillData[skillSlots[3]][2] - (hasHalfCost(skillSlots[3]) ? (skillData[skillSlots[3]][2] / 2) : 0))) / 50);
                            skillData[skillSlots[3]][4] = 0;
                        }
                    }
                    game.dirtyFlags |= 1;
                    p.clearKeyState();
                    p.clearButtons();
                    p.requestRepaint();
                    break;
            }
            // Pound and key 0 share this refresh; the skill keys run the same four calls inside
            // their own cases.
            if (a_refresh) {
                game.dirtyFlags |= 1;
                p.clearKeyState();
                p.clearButtons();
                p.requestRepaint();
            }
            if (a_attack > 0) {
                // From idle (0) or walking (1) the attack starts state 3 with combo step state[12]
                // and state[42] reset. In state 3 only the last three frames count: with 10
                // frames, indexes 7, 8 and 9.
                switch (state[10]) {
                    case 0:
                    case 1:
                        state[12] = 0;
                        state[42] = 0;
                        setState(state[9], state[11], 3, 0, true);
                        break;
                    case 3:
                        if (state[6] > (frames[state[7]].length - 4)) {
                            if (needsFrameStep) {
                                state[12]++;
                                needsFrameStep = false;
                            }
                            // The combo step cycles 0, 1, 2, 3 and then wraps back to 0.
                            if (state[12] > 3) {
                                state[12] = 0;
                            }
                        }
                        break;
                }
                game.dirtyFlags |= 1;
            }
            // Any direction clears attacked. Outside states 90 and 92, a new direction only turns
            // the actor, keeping its action; the same direction starts walking (11 in trial mode)
            // unless it is already walking.
            if (a_newDir >= 0) {
                attacked = false;
                if (state[10] != 90 && state[10] != 92) {
                    if (state[9] != a_newDir) {
                        setState(a_newDir, a_newDir, state[10], 0, true);
                        return;
                    }
                    if (state[10] != 1 && state[10] != 11) {
                        if (SkillManager.trialMode) {
                            setState(a_newDir, a_newDir, 11, 0, true);
                        } else {
                            setState(a_newDir, a_newDir, 1, 0, true);
                        }
                        state[6] = 1;
                        game.dirtyFlags |= 1;
                    }
                    return;
                }
                // In states 90 and 92 the step size becomes 5, which tryStep doubles to 10, and
                // the action keeps playing with the frame and flag taken from animTable for the
                // class and race.
                state[22] = 5;
                if (state[10] == 92) {
                    setState(a_newDir, a_newDir, state[10],
                            animTable[game.classIndex][6][1], animTable[game.classIndex][1][game.race - 1] == 0);
                } else {
                    setState(a_newDir, a_newDir, state[10],
                            animTable[game.classIndex][0][1], animTable[game.classIndex][1][game.race - 1] == 0);
                }
                game.dirtyFlags |= 1;
                return;
            }
        }
    }

    /**
     * Directions are accepted only in actions 0, 1, 11, 12, 90 and 92.
     */
    private static boolean acceptsDirection(byte action) {
        if (!(action == 0
                || action == 1
                || action == 11
                || action == 12
                || action == 90
                || action == 92)) {
            return false;
        }
        return true;
    }

    /*Xử lý di chuyển và va chạm*/

    final boolean tryStep(int type, byte action) {

        // The step is state[22] doubled and cast to byte: 5 gives 10.
        byte step = (byte) (state[22] << 1);
        // attacked, set by an onAction tick in state 11, cancels this step and switches the actor
        // to state 12.
        if (attacked) {
            step = 0;
            setState(state[9], state[11], 12, 0, true);
            attacked = false;
        }
        // stepPosition gives the candidate position; nothing is committed until the blocking check
        // below passes.
        short[] a_data = game.stepPosition(stats[0], stats[1], step,
                state[9]);
        short newx = a_data[0];
        short newy = a_data[1];
        BattleUnit a_chr = null;
        // An actor without frames never blocks. For type 1 one with no frames ends the move with
        // true. One holding special item 4 queues an effect, starts a transition and also returns
        // true.
        if ((a_chr = game.findUnit(newx, newy, typeBits >> 16 & 0xFF,
                typeBits >>> 24, this, true, null, 3)) != null
                    && a_chr != this) {
            if (type == 1) {
                if (a_chr.frames == null) {
                    return true;
                }
                if (a_chr.hasEventEntry(4)) {
                    game.activeScripts.addElement(new EventScript(a_chr.state[8],
                            4, game.mapSlot(-1, a_chr.state[8], 0, false), a_chr));
                    game.screen.drawState = 4;
                    game.register(0, 18, true);
                    return true;
                }
            }
            // A frameless actor is treated as absent, so for other types it does not block.
            if (a_chr.frames == null) {
                a_chr = null;
            }
        }

        // States 90 and 92 attack only on frames whose animation data has bit 1 set. The zone is
        // hitBoxes shifted by the actor's position, as x, y, x, y corners.
        if ((action == 90 || action == 92)
                && ((loadAnimData(state[7], state[6], 1) >> 1) & 1) == 1)
        {
            short[] a_zone = new short[4];
            a_zone[0] = (short) (hitBoxes[0] + stats[0]);
            a_zone[1] = (short) (hitBoxes[1] + stats[1]);
            a_zone[2] = (short) (hitBoxes[2] + stats[0]);
            a_zone[3] = (short) (hitBoxes[3] + stats[1]);
            // With state[75] = 3 and delayFactor = 2, a_delay is 6 and hits land only when
            // frameCounter is a multiple of 6.
            int a_delay;
            // In states 90 and 92 the hit is applied on every call when state[75] * delayFactor
            // is below 2, otherwise only on frames divisible by it.
            if ((a_delay = (state[75] * delayFactor)) < 2
                    || (frameCounter) % a_delay == 0) {
                applyAttack(a_zone, game.classIndex);
            }
        }
        // The move is committed only when nothing blocks. The cell coordinates from convert go
        // into state[0] and state[1], and bit 2 marks the position change. This path always
        // returns false; true comes only from the type 1 cases above.
        if (a_chr == null) {
            stats[0] = newx;
            stats[1] = newy;
            a_data = game.convert(stats[0], stats[1], null, true);
            state[0] = (byte) a_data[0];
            state[1] = (byte) a_data[1];
            game.dirtyFlags |= 2;
        }
        return false;
    }

    private void drawText(Graphics g, int x, int y, String text) {
        game.screen.drawText(g, x, y, text, false, null, 10, 10);
    }

    /**
     * Draws the battle HUD in a fixed order: experience bar, HP and MP orbs, frame, level, clock,
     * boss toast, combo, item counts, skill slots and the first message.
     */
    final void drawScene(Graphics g) {
        int a = 0;
        GameScreen p = this.playerData;
        // Nothing is drawn without frames or while paused.
        if (this.frames == null) {
            return;
        }
        if (isPaused) {
            return;
        }
        short[] a_pos = p.layoutPoint(null, p.hudSprite, TextUtil.width / 2,
                TextUtil.height / 2, 0, 2);
        // The experience bar is clipped to 134 * current / threshold pixels: 50 of 100 shows 67.
        a = 134 * experience[0] / experience[1];
        short[] a_clip = { a_pos[0], a_pos[1], (short) (a + a_pos[0]),(short) (a_pos[1] + 9) };
        p.drawSprite(g, p.hudSprite, a_pos[0], a_pos[1], 1, 2, a_clip);
        a_pos = p.layoutPoint(null, p.hudSprite, TextUtil.width / 2, TextUtil.height / 2, 0, 0);
        // The orb is 28 px tall and drains from the top: 30 of 120 HP gives a = 28 - 7 = 21, so
        // the clip starts 21 px down and shows the bottom 7.
        a = 28 - (28 * hpValues[0]) / hpValues[1];
        a_clip = new short[] {a_pos[0], (short) (a_pos[1] + a),
                (short) (a_pos[0] + 29 ), (short) (a_pos[1] + 28)};
        p.drawSprite(g, p.hudSprite, a_pos[0], a_pos[1], 1, 0, a_clip);
        a_pos = p.layoutPoint(null, p.hudSprite, TextUtil.width / 2, TextUtil.height / 2, 0, 1);
        // The MP orb uses the same rule with stats[4] over stats[6].
        a = 28 - (28 * stats[4]) / stats[6];
        a_clip = new short[] {a_pos[0], (short) (a_pos[1] + a), (short) (a_pos[0] + 29), (short) (a_pos[1] + 28) };
        p.drawSprite(g, p.hudSprite, a_pos[0], a_pos[1], 1, 1, a_clip);
        p.drawSprite(g, p.hudSprite, TextUtil.width / 2,  TextUtil.height / 2, 0, -1, null);

        // Layout point 12 shows game.player's level, stats[25], offset 5 px at every digit count.
        a_pos = p.layoutPoint(null, p.hudSprite,  TextUtil.width / 2, TextUtil.height / 2, 0, 12);
        if (game.player.stats[25] < 10) {
            a = 5;
            drawText(g, a_pos[0] + a, a_pos[1], game.player.stats[25] + "");
        } else {
            if (game.player.stats[25] < 100) {
                a = 5;
                drawText(g, a_pos[0] + a, a_pos[1], game.player.stats[25] + "");
            } else {
                a = 5;
                drawText(g, a_pos[0] + a, a_pos[1], game.player.stats[25] + "");
            }
        }
        g.setColor(1827328);
        if (game.showClock) {
            // timerLeft counts 20 ticks per minor unit and 1200 per major unit; 2650 ticks
            // reads "02:12".
            int h = game.timerLeft / 1200;
            if (h < 10) {
                game.screen.drawText(g,
                        TextUtil.width - 88, 20, "0" + h, false,
                        null, 7, 19);
            } else {
                game.screen.drawText(g,
                        TextUtil.width - 88, 20, h + "", false,
                        null, 7, 19);
            }
            game.screen.drawText(g,
                    TextUtil.width - 49, 20, ":", false,
                    null, 7, 19);
            // The minor unit is the remainder after whole major units, divided by 20.
            int m = game.timerLeft % 1200 / 20;
            if (m < 10) {
                game.screen.drawText(g,
                        TextUtil.width - 75 + 35, 20, "0" + m,
                        false, null, 7, 19);
            } else {
                game.screen.drawText(g,
                        TextUtil.width - 75 + 35, 20, m + "",
                        false, null, 7, 19);
            }
        }

        // a now holds the font height, so the combo line sits 60 px below one line of text.
        a = TextUtil.font.getHeight();
        int toastLeft = TextUtil.width - 66;
        if (bossBarTimer > 0) {
            g.setFont(TextUtil.font);
            TextUtil.drawString(toastText, toastLeft + 63, 48, g, 16777215,
                    0, Graphics.TOP | Graphics.RIGHT);
        }
        if (comboCount > 0) {
            game.screen.drawText(g, TextUtil.width - 50,
                    a + 20 + 40, "@", false, null, 7, 13);
            // Each extra digit moves the number 25 px further left: 7 draws at width - 75 and 42
            // at width - 100.
            if (comboCount < 10) {
                game.screen.drawText(g, TextUtil.width - 50
                                - 25, a + 20 + 40,
                        "" + comboCount, false, null, 12, 25);
            } else if (comboCount < 100) {
                game.screen.drawText(g, TextUtil.width - 50
                                - 50, a + 20 + 40,
                        "" + comboCount, false, null, 12, 25);
            } else if (comboCount < 1000) {
                game.screen.drawText(g, TextUtil.width - 50
                                - 75, a + 20 + 40,
                        "" + comboCount, false, null, 12, 25);
            } else {
                game.screen.drawText(g, TextUtil.width - 50
                                - 100, a + 20 + 40,
                        "" + comboCount, false, null, 12, 25);
            }
        }
        short itemCount = 0;

        // Two item slots, each showing the summed counts of six stock rows: rows 0 to 5 and rows 6
        // to 11. The text shifts left as digits grow: +4 for one digit, 0 for two, -4 for three.
        for (int i = 0; i < 2; i++) {
            a_pos = p.layoutPoint(null, p.hudSprite, TextUtil.width / 2,
                    TextUtil.height / 2, 0, i + 9);
            p.drawSprite(g, p.hudSprite, a_pos[0] - 6, a_pos[1] - 6,
                    9, i + 8, null
                    );

            itemCount = 0;
            for (int j = 0; j < 6; j++) {
                itemCount += stockTable[i * 6 + j][2];
            }
            if (itemCount > 99) {
                game.screen.drawText(g, a_pos[0] - 4, a_pos[1] + 2,
                       itemCount + "", false, null, 6, 4);
            } else if (itemCount > 9) {
                game.screen.drawText(g, a_pos[0], a_pos[1] + 2,
                       itemCount + "", false, null, 6, 4);
            } else {
                game.screen.drawText(g, a_pos[0] + 4, a_pos[1] + 2,
                       itemCount + "", false, null, 6, 4);
            }
        }
        int sweep;
        // Each filled slot shows its icon, a dim overlay (frame 22) when MP is below the cost, and
        // a cooldown sweep while progress is short of column 2. The sweep is counter * 50 * 360 /
        // (1000 * duration): duration 5 with counter 50 gives 180 degrees.
        for (int i = 0; i < 6; i++) {
            a_pos = p.layoutPoint(null, p.hudSprite, TextUtil.width / 2, TextUtil.height / 2, 0, i + 3);
            if (skillSlots[i] >= 0) {
                game.screen.drawSprite(g, game.screen.hudSprite, a_pos[0], a_pos[1], 8, skillSlots[i], null);
                if (stats[4] < getSkillCost(skillSlots[i])) {
                    game.screen
                            .drawSprite(g, game.screen.hudSprite, a_pos[0], a_pos[1], 8, 22, null);
                }
                if ((skillData[skillSlots[i]][4] < skillData[skillSlots[i]][2])) {
                    sweep = (skillCooldowns[i] * 50 * 360) / (1000 * (skillData[skillSlots[i]][2] - (hasHalfCost(skillSlots[i]) ? (skillData[skillSlots[i]][2] / 2) : 0)));
                    g.setClip(a_pos[0] - 8, a_pos[1] - 8, 17, 17);
                    g.setColor(0x1e1e1e);
                    g.fillArc(a_pos[0] - 9 - 1 - 4, a_pos[1]
                            - (11) - 1
                            - 4, 30, 30, 95, sweep);
                    g.setClip(0, 0, TextUtil.width, TextUtil.height);
                }
            }
            // The slot frame index gives 1, 3, 7, 9, 14 and 15 for slots 0 to 5, since 2 * (i + 1)
            // + 1 gives 7 and 9 for slots 2 and 3.
            p.drawSprite(g, p.hudSprite, a_pos[0] - 7, a_pos[1] - 11, 6, i < 2 ? i * 2 + 1 : i < 4
                        ? 2 * (i + 1) + 1 : i + 10, null);
        }
        // Layout point 11 is the key 0 button, drawn with frame 0.
        a_pos = p.layoutPoint(null, p.hudSprite, (TextUtil.width / 2), (TextUtil.height / 2), 0, 11);
        p.drawSprite( g, p.hudSprite, a_pos[0] - 7, a_pos[1] - 11, 6, 0,
                null);
        // Only the first queued message is drawn: the bar sprite always, and its text only once
        // its stored y is at or above height - 30.
        if (game.messagesVisible == false) {
            for (int i = 0; i < messageQueue.size() / 2; i++) {
                if (i == 0) {
                    p.drawSprite(g, p.hudSprite,
                            TextUtil.width / 2, TextUtil.height - 30,
                            1, 3, null);
                }
                if (i > 0) {
                    break;
                } else {
                    int[] c_pos = (int[]) messageQueue.elementAt(1);
                    if (c_pos[0] <= TextUtil.height - 30) {
                        TextUtil
                                .drawString(
                                        messageQueue.elementAt(0)
                                                .toString(),
                                        TextUtil.width / 2,
                                        TextUtil.height
                                                - 30
                                                + (((30 - TextUtil.font
                                                        .getHeight()) / 2)),
                                        g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
        }
        // Each cooldown sweep restores the full screen clip after its fillArc; it is set once more
        // here for the caller.
        g.setClip(0, 0, TextUtil.width,
                TextUtil.height);
    }

    /**
     * Picks a random equipment row whose field 4 matches lastClassRow, with the same tens and
     * units rules as the chest's equipment roll, and grants game.player.rewardAmount of it with a
     * message. If nothing matches, nothing is granted.
     */
    final void grantRandomItem() {
        Vector equips = new Vector();
        for (int j = 0; j <= playerData.petNames.size() / 2 - 2; j++) {
            int groupCode = TextUtil.readField(playerData.petNames, j, 4, 0, null, false);
            if (groupCode / 10 == (int) lastClassRow / 10) {
                if (lastClassRow % 10 == 0) {
                    equips.addElement(j + "");
                } else if (groupCode % 10 == lastClassRow % 10) {
                    equips.addElement(j + "");
                }
            }
        }
        if (equips.size() > 0) {
            int equipId = (byte) Integer.parseInt(equips.elementAt((byte) game.random(equips.size()))
                    .toString());
            applyReward(equipId, 5, game.player.rewardAmount, true);
        }
    }

    /**
     * Quest rows 11 to 15 use column 0 as status (1 active, 2 done), 2 as the target id, 3 as the
     * goal and 4 as progress. Only the first active quest for a_id is advanced; finishing it
     * requests screen 9 unless another screen is already pending.
     */
    private void addQuestProgress(int a_id, int a_sl) {
        for (int i = 0; i < 5; i++) {
            if (game.quests[i + 11][0] == 1 && a_id == game.quests[i + 11][2]) {
                game.quests[i + 11][4] += a_sl;
                if (game.quests[i + 11][4] >= game.quests[i + 11][3]) {
                    game.quests[i + 11][0] = 2;
                    if (game.pendingScreen == 0) {
                        game.pendingScreen = 9;
                        return;
                    }
                }
                break;
            }
        }
    }

    final void addExperience(int amount, boolean autobat) {
        // At level 60, stored experience is dropped before the gain is added.
        if (stats[25] == 60) {
            experience[0] = 0;
        }
        if (!autobat) {
            // Manual gains are multiplied by purchaseFlags[1] + 1, so a flag of 1 doubles them;
            // autobat gains are added as they are.
            this.experience[0] += (amount * (playerData.purchaseFlags[1] + 1));
        } else {
            this.experience[0] += amount;

        }
        // Each pass spends the threshold and raises it by the square of stats[25] plus 100. At
        // level 1, 250 experience against 100 leaves 150 and a threshold of 201. At level 60
        // experience is set to 0, which ends the loop.
        while (this.experience[0] >= this.experience[1]) {
            if (stats[25] < 60) {
                game.touchPoint[0] = 0;
                game.touchPoint[1] = 0;
                this.experience[0] -= this.experience[1];
                this.experience[1] += (stats[25] * stats[25] + 100);
                this.loadStats(stats[25] + 1, 1, true);
                // state[47] takes the length of the frame set chosen by slot 0, and the streak and
                // the level-up message are on game.player.
                state[47] = (byte) game.screen.frameSets[game.slots[0][1]][1].length;
                this.game.player.streak += 1;
                this.showMessage(game.texts[99]
                        + (stats[25]) + game.texts[100]);
            } else {
                this.experience[0] = 0;
            }
        }
    }

    /**
     * Resets the character for a new game: skill levels, status timers, slots (all -1), boss info,
     * level 1 stats, experience {0, 100} and both looks. It ends by stocking 10 each of items 0
     * and 6, so stockTable must already exist.
     */
    final void newGame() {
        for (int i = 0; i < this.game.player.skillData.length; i++) {
            this.game.player.skillData[i][1] = 0;
        }
        for (int i = 0; i < this.statusTimers.length; i++) {
            this.statusTimers[i] = 0;
        }
        stats[12] = 0;
        stats[23] = 0;
        skillSlots = new byte[6];
        bossInfo = new int[5];
        state[13] = 1;
        loadStats(1, 0, false);
        this.iketak = 0;
        this.skillSlots[0] = this.skillSlots[1] = this.skillSlots[2] = this.skillSlots[3] = this.skillSlots[4] = this.skillSlots[5] = -1;
        this.markedRow = 0;
        this.experience[0] = 0;
        this.experience[1] = 100;
        this.playerData.setLook(0, 0);
        this.playerData.setLook(1, 0);
        this.applyReward(0, 6, 10, false);
        this.applyReward(6, 6, 10, false);

    }

    /**
     * Only animTime is reset; the state array and the animation are left as they are.
     */
    final void cancelAction() {
        animTime = 0;
    }

    /**
     * Cost is field 3 of skillTable plus 5 per level above 1, minus skillData[10][1] * 5 percent
     * of that extra. Base 20 at level 3 with skillData[10][1] = 2 gives 20 + 10 - 100 / 100 = 29;
     * level 1 costs the base alone.
     */
    final short getSkillCost(int skillIndex) {
        return (short) (((short) TextUtil.readField(
                game.screen.skillTable, skillIndex, 3, 0, null, false)) + ((5) * (skillData[skillIndex][1] - 1) - (5)
                * (skillData[skillIndex][1] - 1) * skillData[10][1] * 5 / 100));
    }

}
