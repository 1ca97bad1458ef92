/*
 * Interprets scripts made of packed 32-bit command words held in GameContext.scripts, and drives
 * the behaviour of non-player actors. One instance, built from a GameContext, acts as the runner.
 * Other instances are script entries that carry only a script index, a trigger type, a result, an
 * owning actor and a resume position, and they stay in activeScripts while unfinished. execute
 * walks an entry's commands from its saved pc and pauses on commands that set nextState;
 * moveCameraToward, isIdle and waitForActor report when such waits end. updateActor runs a mode
 * machine kept in each actor's state array, built on reposition, wander, advancePlan and
 * resetActor.
 */
package game.battle;

import java.util.Vector;

public final class EventScript {
    /**
     * screen and state are set only by the GameContext constructor. Entries built with the other
     * constructors leave them null, so every method that touches them must run on the runner
     * instance. That is why execute takes the entry as a parameter.
     */
    private GameScreen screen; private GameContext state;
    /**
     * errorScreen holds a screen only while it is being shown inside execute. spawning is raised
     * when action 7 option 4 queues actor scripts, and lowered by the first opcode 5 that finds an
     * actor of type 48, 49 or 50. It lives on the runner, so all entries share it.
     */
    private ErrorScreen errorScreen; private boolean spawning=false;
    /**
     * Per-entry data. actor owns the script and is null for entries made by start. scriptId
     * indexes state.scripts and state.messages. result is matched against each command's
     * required-result field. pc is the next command to run. nextState is the wait state a pausing
     * command asks the caller to enter.
     */
    BattleUnit actor; int scriptId, result, pc, nextState;
    /**
     * cmdType is the trigger type a command must carry to run. Branch commands overwrite it with 9
     * when their test passes and 10 when it fails, so later commands carrying trigger 9 or 10 run
     * only on the matching outcome.
     */
    private int cmdType;
    /**
     * repeat marks an entry whose result is re-read in finish from its actor's map slot; done
     * makes that re-read happen at most once.
     */
    private boolean repeat, done;
    /**
     * Written by opcode 1 mode 0 and read by mode 1 on the runner, so the pair links across
     * entries as long as the same runner executes them.
     */
    private int savedMapId;
    /**
     * Id of the last map loaded by opcode 1 mode 1; stays 0 until such a load.
     */
    public int mapId=0;

    /**
     * Builds the runner, which shares the context's screen. No entry data is set, so pc, result
     * and cmdType stay 0 on it.
     */
    public EventScript(GameContext gameState) {
        state=gameState;
        screen=gameState.screen;
    }

    /**
     * Builds a non-repeating script entry through the five-argument form.
     */
    public EventScript(int id, int type, int res, BattleUnit owner) {
        this(id,type,res,owner,false);
    }

    /**
     * Builds a script entry that is added to activeScripts and passed to the runner's execute. pc
     * starts at 0, so the script runs from its first command. type is the starting trigger type,
     * and res is the starting value for the required-result filter.
     */
    public EventScript(int id, int type, int res, BattleUnit owner, boolean repeating) {
        actor=owner;
        scriptId=id;
        cmdType=type;
        result=res;
        repeat=repeating;
    }

    /**
     * A repeating entry with an actor refreshes result from the map slot keyed by the actor's
     * state[8] before it is marked done. The lookup goes through MainMIDlet.app.context because
     * entries hold no context of their own.
     */
    public final void finish() {
        EventScript script=this;
        if(script.repeat&& !script.done && script.actor!=null)
            script.result=MainMIDlet.app.context.mapSlot(
                            -1,(int)script.actor.state[8],0,false);
        script.done=true;
    }

    /**
     * Runs the script from its saved pc and returns true only when a trigger-type-4 command
     * matched. The field `this.savedMapId` links two map commands even when different scripts run
     * them.
     */
    final boolean execute(EventScript script) {
        // This local is the return value: true once any matching command ran while cmdType was 4.
        // It is separate from current.result, the entry's filter value.
        boolean result=false;
        EventScript current=script;
        int n;
        // A null script slot or an entry result of 16 skips the loop entirely; the entry is then
        // removed further down and false is returned.
        if(state.scripts[n=current.scriptId]!=null &&
            current.result!=16) {
            // p is a local copy of the resume position. It is written back to current.pc only
            // after a command has been handled without pausing.
            int p=current.pc;
            // command word: bits 28-31 trigger type, 24-27 required result (0 = any), 20-23 opcode
            commandLoop: while(p<state.scripts[n].length) {
            // Example: with cmdType 1 and result 2, a word whose top nibble is 1 and whose next
            // nibble is 0 or 2 runs. A word with required result 3, or with trigger 9, is skipped,
            // but a skipped word still advances pc.
            if(((state.scripts[n][p]>>28)&15)==current.cmdType &&
                (((state.scripts[n][p]>>24)&15)==0||
                ((state.scripts[n][p]>>24)&15)==
                current.result)) {
                // Type-4 commands first return the player to a standing pose, but only when the
                // player has no pending path and state[10] is not 2. In trial mode the pose is
                // state 12. Otherwise state[75] and state[22] are restored from state[31] and
                // state[32] before state 0 is set.
                if(current.cmdType==4) {
                    if(state.player.pending.size()==0  && state.player.state[10]!=2){
                        if(SkillManager.trialMode)
                            state.player.setState(state.player.state[9], state.player.state[11], 12, 0, true);
                        else {
                            state.player.state[75]=state.player.state[31];
                            state.player.state[22]=state.player.state[32];
                            state.player.setState(state.player.state[9],state.player.state[11],0,0,true);
                        }
                    }
                    // Key state is cleared on every type-4 match, even when the player's pose was
                    // left as it was.
                    screen.clearKeyState();
                    result=true;
                }
            // The opcode in bits 20-23 selects the command; the lower 20 bits carry its operands.
            switch((state.scripts[n][p]>>20)&15) {
                case 0:
                    // Opcode 0 stores a pending warp and resets warpFlag. Example: operand bits
                    // 0x14C21 give x 5 (bits 14-19), y 3 (bits 10-13), delay 2 (bits 4-9) and
                    // style 1 (bits 0-3).
                    state.warpX=((state.scripts[n][p]>>14)&63);
                    state.warpY=((state.scripts[n][p]>>10)&15);
                    state.warpFlag=0;
                    state.warpDelay=((state.scripts[n][p]>>4)&63);
                    state.warpStyle=(state.scripts[n][p]&15);
                    current.nextState=8;
                    // Every `break commandLoop` exits before the pc update at the end of the loop. It
                    // leaves pc on this command and keeps the script in activeScripts; nextState
                    // tells the caller which wait state to enter.
                    break commandLoop;
                case 1:
                    // Opcode 1 reads a mode from bits 18-19, x from bits 10-17, y from bits 2-9
                    // and a direction from bits 0-1. Mode 0 only remembers x as the map id and
                    // leaves the switch, so the next command runs in the same pass.
                    int mapMode=((state.scripts[n][p]>>18)&3);
                    int mapX=((state.scripts[n][p]>>10)&255);
                    int mapY=((state.scripts[n][p]>>2)&255);
                    int mapDir=(state.scripts[n][p]&3);
                    if(mapMode==0) {
                        savedMapId=mapX;
                        break;
                    } else if(mapMode==1) {
                        // The map id comes from the x field of an earlier mode-0 command, held in
                        // `this.savedMapId`. A mode-1 command without that earlier command loads
                        // whatever id was saved last.
                        int mid=savedMapId;
                        // The load works on the runner (me), so the saved id, mapId and the loaded
                        // map are all runner state.
                        EventScript me=this;
                        me.mapId=mid;
                        System.out.println("MapID ==== "+mid);
                        me.state.mapLoading=true;
                        me.state.loadMap(mid, mapX, mapY, mapDir,false);
                        // The camera is placed on the pixel of the tile one step from the arrival
                        // tile, along DIRS indexed by the player's state[9].
                        short[] pixel=new short[2];
                        me.state.tileToPixel(mapX+me.state.DIRS[me.state.player.state[9]][0],mapY+me.state.DIRS[me.state.player.state[9]][1],pixel);
                        me.state.cameraX=pixel[0];
                        me.state.cameraY=pixel[1];
                        me.state.scrollTo(
                            me.state.cameraX,
                            me.state.cameraY, false,false);
                        // The unit list is rebuilt with only the player, and activeScripts is
                        // emptied, so this entry and all others stop. Returning true reports the
                        // map change to the caller.
                        me.state.units.removeAllElements();
                        me.state.registerActor(me.state.player);
                        me.state.viewMode=127;
                        state.activeScripts.removeAllElements();
                        return true;
                    }
                    // other modes fall through to the target update
                case 2:
                    // Opcode 2, and opcode 1 modes 2 and 3, take the low 20 bits (0 to 1048575).
                    // With an owning actor the value goes to stats[2] as a short. Without one it
                    // goes to register 5 when the running array is the one in slot 0, and to
                    // register 4 otherwise. The arrays are compared by reference.
                    int targetValue=state.scripts[n][p]&0xfffff;
                    if(current.actor!=null)
                        current.actor.stats[2]=(short)targetValue;
                    else if(state.scripts[n]==state.scripts[0])
                        state.register(5,targetValue,true);
                    else
                        state.register(4,targetValue,true);
                    break;
                case 3:
                    // Opcode 3 writes value bits 0-4 at row bits 12-19 and column bits 5-11
                    // through mapSlot with true as its last argument. The same call with false is
                    // used elsewhere to obtain a slot's value.
                    int slotRow=(state.scripts[n][p]>>12)&255;
                    int slotCol=(state.scripts[n][p]>>5)&127;
                    int slotValue=state.scripts[n][p]&31;
                    // The row is stored one higher than used, so a stored 0 reaches mapSlot as
                    // -1.
                    state.mapSlot(slotRow-1,slotCol,slotValue,true);
                    break;
                case 4:
                    // Opcode 4 groups several actions. action is in bits 17-19, param in bits
                    // 10-16 and option in bits 5-9. amount is the low five bits minus 15, giving
                    // -15 to 16: a stored 20 gives 5, and a stored 0 gives -15.
                    int action=(state.scripts[n][p]>>17)&7;
                    int param=(state.scripts[n][p]>>10)&127;
                    int option=(state.scripts[n][p]>>5)&31;
                    int amount=(state.scripts[n][p]&31)-15;
                    switch(action) {
                        // Action 0 drives the timer. Option 1 sets it to param times 600, so param
                        // 3 gives 1800. Option 2 pauses on param 0 and resumes on param 1. Option
                        // 3 branches to 9 while time is left and to 10 otherwise. Option 4 clears
                        // the timer.
                        case 0:
                            if(option==1) {
                                state.timerLeft=param*600;
                            } else if(option==2) {
                                if(param==0)
                                    state.timerPaused=true;
                                else if(param==1)
                                    state.timerPaused=false;
                            } else if(option==3) {
                                if(state.timerLeft>0)
                                    current.cmdType=9;
                                else
                                    current.cmdType=10;
                            } else if(option==4)
                                state.timerLeft=0;
                            break;
                        // Action 1 takes the music id from option and the volume from param, then
                        // empties the dialog list and sets drawState 4.
                        case 1:
                            state.register(0,17,true);
                            state.bgmId=(byte)option;
                            state.bgmVol=(byte)param;
                            state.dialogs.removeAllElements();
                            state.dialogs.trimToSize();
                            screen.drawState=4;
                            break;
                        // Action 2 is keyed by param; params 0 and 14 do nothing.
                        case 2:
                            if(param==0) {}
                            else if(param==1) {
                               // Param 1 leaves trial mode when purchaseFlags[6] is set and [7] is
                               // clear. With [6] set it branches to 9 at once. Otherwise
                               // canSpend(0,0) must succeed; the flag is then set, an ErrorScreen
                               // is shown and the branch goes to 9. When neither holds, cmdType is
                               // left unchanged, so trigger 9 and 10 commands run only if cmdType
                               // already was one of those.
                               if(screen.purchaseFlags[6]>0 && screen.purchaseFlags[7]==0) {
                                   SkillManager.trialMode=false;
                               }
                                if(screen.purchaseFlags[6]>0) {
                                    current.cmdType=9;
                                }
                                else if(state.canSpend(0,0)) {
                                    SkillManager.trialMode=false;
                                    screen.purchaseFlags[6]=1;
                                    errorScreen=new ErrorScreen(state);
                                    errorScreen.show();
                                    errorScreen=null;
                                    current.cmdType=9;
                                }
                            } else if(param==2) {
                               // Params 2 and 3 require purchaseFlags[6]; without it a dialog is
                               // shown and cmdType is unchanged. With it, an already set flag (3
                               // for param 2, 4 for param 3) or a successful canSpend with kind 5
                               // or 6 sets that flag, shows an ErrorScreen and branches to 9.
                               if(screen.purchaseFlags[6]==0) {
                                   DialogHelper.forContext(state).show("Nội dung ẩn chưa mở ra,nên vật phẩm đã bị phong ấn"
                                   ,null,2);
                               } else if(screen.purchaseFlags[3]==1 ||
                                           state.canSpend(5,-1)) {
                                   screen.purchaseFlags[3]=1;
                                   errorScreen=new ErrorScreen(state);
                                   errorScreen.show();
                                   errorScreen=null;
                                   current.cmdType=9;
                               }
                            } else if(param==3) {
                               if(screen.purchaseFlags[6]==0) {
                                   DialogHelper.forContext(state).show("Nội dung ẩn chưa mở ra,nên vật phẩm đã bị phong ấn"
                                   ,null,2);
                               } else {
                                   // This message is shown whenever flag 4 is still clear, before
                                   // the spend attempt, so it also appears when that attempt then
                                   // succeeds.
                                   if(screen.purchaseFlags[4]==0) {
                                       DialogHelper.forContext(state).show(
                                               "Hòm đồ đã khóa.", null, 2);
                                   }
                                   if(screen.purchaseFlags[4]==1 ||
                                               state.canSpend(6,-1)) {
                                       screen.purchaseFlags[4]=1;
                                       errorScreen=new ErrorScreen(state);
                                       errorScreen.show();
                                       errorScreen=null;
                                       current.cmdType=9;
                                   }
                               }
                            } else if(param==4) {
                                // Params 4 to 9 each raise one player unlock flag, call register 0
                                // with a fixed value, empty the dialogs and set drawState 4.
                                // Params 5, 7 and 8 pass the same value 7.
                                state.player.unlockA=true;
                                state.register(0,9,true);
                                state.dialogs.removeAllElements();
                                state.dialogs.trimToSize();
                                screen.drawState=4;
                            } else if(param==5) {
                                state.player.unlockB=true;
                                state.register(0,7,true);
                                state.dialogs.removeAllElements();
                                state.dialogs.trimToSize();
                                screen.drawState=4;
                            } else if(param==6) {
                                state.player.unlockC=true;
                                state.register(0,8,true);
                                state.dialogs.removeAllElements();
                                state.dialogs.trimToSize();
                                screen.drawState=4;
                            } else if(param==7) {
                                state.player.unlockD=true;
                                state.register(0,7,true);
                                state.dialogs.removeAllElements();
                                state.dialogs.trimToSize();
                                screen.drawState=4;
                            } else if(param==8) {
                                state.player.unlockE=true;
                                state.register(0,7,true);
                                state.dialogs.removeAllElements();
                                state.dialogs.trimToSize();
                                screen.drawState=4;
                            } else if(param==9) {
                                state.player.unlockF=true;
                                state.register(0,6,true);
                                state.dialogs.removeAllElements();
                                state.dialogs.trimToSize();
                                screen.drawState=4;
                            } else if(param==10) {
                                // Param 10 sets storyProgress to 0 for option 0 and to 10 for any
                                // other option.
                                if(option==0)
                                    state.player.storyProgress=0;
                                else
                                    state.player.storyProgress=10;
                            } else if(param==11) {
                                state.player.unlockG=true;
                            } else if(param==12) {
                                state.player.unlockH=true;
                            } else if(param==13) {
                                // Param 13 moves phase from 0 to 1 and leaves any other phase as
                                // it is, but refreshes the view every time.
                                if(state.phase==0)
                                    state.phase=1;
                                state.refreshView();
                            } else if(param==14) {
                            } else if(param==15) {
                                // Param 15 only raises screen.quitting; the script keeps running
                                // to its next pause or end.
                                screen.quitting=true;
                            }
                            break;
                        case 3:
                            // Action 3 param 0 sets unlockI, and param 1 leaves trial mode.
                            if(param==0)
                                state.player.unlockI=true;
                            else if(param==1)
                                SkillManager.trialMode=false;
                            break;
                        case 4:
                            // Action 4 adds the signed amount to grid cell [param][option]; a
                            // stored 12 subtracts 3.
                            state.grid[param][option]+=amount;
                            break;
                        case 5:
                            // Action 5 addresses variable option-1, so option is one-based. Param
                            // 0 stores amount, and param 1 adds it.
                            if(param==0)
                                state.vars[option-1]=(byte)amount;
                            else if(param==1)
                                state.vars[option-1]+=amount;
                            break;
                        case 6:
                            // Action 6 requires every test to pass. Params 1-31 test variable
                            // param-1 and set varFail when option 0 finds it below amount, or
                            // option 1 finds it at or above amount. Param 0 then branches to 10 if
                            // any test failed, else to 9, and clears varFail. Example: with
                            // vars[2] at 4, param 3 option 0 amount 5 fails, so the next param 0
                            // picks 10.
                            if(param==0) {
                                if(state.varFail)
                                    current.cmdType=10;
                                else
                                    current.cmdType=9;
                                state.varFail=false;
                            } else if(param>=1 && param<=31) {
                                if(option==0) {
                                    if(state.vars[param-1]<amount)
                                        state.varFail=true;
                                } else if(option==1) {
                                    if(state.vars[param-1]>=amount)
                                        state.varFail=true;
                                }
                            }
                            break;
                        case 7:
                            // Option 0 refills the player: hpValues[0] from hpValues[1], and
                            // stats[4] from stats[6]. With param 0 a confirm dialog follows. On
                            // yes, an ErrorScreen becomes the menu, the current screen is saved in
                            // prevScreen, currentScreen moves to 103 and pendingReturn is set.
                            // Param 1 installs the menu directly in mode 1.
                            if(option==0) {
                                if(param==0) {
                                    state.player.hpValues[0] = state.player.hpValues[1];
                                    state.player.stats[4] = state.player.stats[6];
                                    if(DialogHelper.forContext(state).confirm(screen.getText(4, 9),0)){
                                        screen.menu=new ErrorScreen(state);
                                        screen.prevScreen = GameScreen.currentScreen;
                                        GameScreen.currentScreen = 103;
                                        screen.pendingReturn = true;
                                    }
                                }
                                else if(param==1){
                                    state.player.hpValues[0] = state.player.hpValues[1];
                                    state.player.stats[4] = state.player.stats[6];
                                    screen.menu=new ErrorScreen(state);
                                    screen.menu.setMode(1);
                                }
                            }
                            else if(option==1)
                                state.grantAchievement(param,true);
                            else if(option==2) {
                                // Option 2 branches to 9 when the player has at least param coins
                                // and to 10 otherwise. Option 3 sets skillData[param][5] to 1.
                                if(state.player.coins<param)
                                    current.cmdType=10;
                                else
                                    current.cmdType=9;
                            } else if(option==3) {
                                state.player.skillData[param][5]=1;
                            } else if(option==4) {
                                // Option 4 queues a trigger-type-1 entry for every visible actor
                                // whose state[8] equals param. Each entry is owned by that actor,
                                // uses script index param and starts with the result read from map
                                // slot param. spawning stays raised for a later opcode 5.
                                for(int i=0;i<state.actors.size();i++) {
                                    BattleUnit e=(BattleUnit)state.actors.elementAt(i);
                                    if(e.state[8]==param) {
                                        if(e.frames!=null) {
                                            spawning=true;
                                            state.activeScripts.addElement(new EventScript(
                                                        param,1,state.mapSlot(-1,param,0,false),e));
                                        }
                                    }
                                }
                                // pc is moved past this command before returning, so the entry
                                // resumes at the next command. It stays in activeScripts, and
                                // false is returned even if a type-4 command matched earlier in
                                // this pass.
                                current.pc++;
                                return false;
                            }
                            break;
                    }
                    break;
                case 5:
                    if(current.actor!=null) {
                        // Opcode 5 needs an owning actor and is skipped without one. It sets the
                        // tag state[13] from bits 14-19, loads stats of kind bit 13 with id bits
                        // 2-12, and sets state 0 facing bits 0-1.
                        int newTag=(state.scripts[n][p]>>14)&63;
                        int statKind=(state.scripts[n][p]>>13)&1;
                        int statId=(state.scripts[n][p]>>2)&2047;
                        int newDir=state.scripts[n][p]&3;
                        current.actor.state[13]=(byte)newTag;
                        current.actor.loadStats(statKind,statId,false);
                        current.actor.setState(newDir,newDir,0,0,true);
                        // An actor of type 48, 49 or 50 reached while spawning is raised joins
                        // allActors and actors and is registered. Clearing spawning means later
                        // opcode 5 commands add no more actors until the flag is raised again.
                        // updateActor itself skips these types.
                        if(spawning) {
                            if(current.actor.getType(true)==48 || current.actor.getType(true)==49 || current.actor.getType(true)==50) {
                                spawning=false;
                                state.allActors.addElement(current.actor);
                                state.actors.addElement(current.actor);
                                state.registerActor(current.actor);
                            }
                        }
                    }
                    break;
                case 6:
                    // Opcode 6 grants an item. Kind bits 18-19 choose the slot (0 gives 4, 1 gives
                    // 0, 2 gives 6, 3 gives 5), id comes from bits 10-17, and count is the low ten
                    // bits minus 500. For kind 0 the id is replaced by count times 10: a stored
                    // 520 gives count 20 and id 200.
                    int itemKind=(state.scripts[n][p]>>18)&3;
                    int itemId=(state.scripts[n][p]>>10)&255;
                    int itemCount=(state.scripts[n][p]&1023)-500;
                    int itemSlot=0;
                    switch(itemKind) {
                        case 0:
                            itemSlot=4;
                            break;
                        case 1:
                            itemSlot=0;
                            break;
                        case 2:
                            itemSlot=6;
                            break;
                        case 3:
                            itemSlot=5;
                            break;
                        case 4:
                            itemSlot=7;
                            break;
                    }
                    if(itemKind==0)
                        itemId=itemCount*10;
                    // When the item does not fit, a drop record [id, pixelX, pixelY, slot, count]
                    // is queued at the tile next to the player along GameContext.DIRS[0].
                    if(!state.player.applyReward(itemId,itemSlot,itemCount,true)) {
                        short[] drop=new short[5];
                        int dropX=(short)state.player.state[0]+GameContext.DIRS[0][0];
                        int dropY=(short)state.player.state[1]+GameContext.DIRS[0][1];
                        drop[0]=(short)itemId;
                        drop[3]=(short)itemSlot;
                        drop[4]=(short)itemCount;
                        short[] dropPixel=new short[2];
                        state.tileToPixel(dropX,dropY,dropPixel);
                        drop[1]=dropPixel[0];
                        drop[2]=dropPixel[1];
                        state.skills.spawnQueue.addElement(drop);
                    }
                    break;
                case 7:
                    // Opcode 7 adds the low 17 bits (up to 131071) as experience, coins or score
                    // for kinds 0, 1 and 2; other kinds do nothing.
                    int rewardKind=(state.scripts[n][p]>>17)&7;
                    int rewardValue=state.scripts[n][p]&131071;
                    if(rewardKind==0)
                        state.player.addExperience(rewardValue,true);
                    else if(rewardKind==1)
                        state.player.coins+=rewardValue;
                    else if(rewardKind==2)
                        state.player.score+=rewardValue;
                    break;
                case 8:
                    // Opcode 8 writes value bits 0-4 to grid cell [row bits 12-19][column bits
                    // 5-11], skipping a null row and a value of 0. If the row is the one register
                    // 2 reports, every actor whose state[8] is the column gets state[7] -1, which
                    // makes updateActor skip it. That happens even when the value is 0.
                    int currentRow=state.register(2,0,false);
                    int gridRow=(state.scripts[n][p]>>12)&255;
                    int gridCol=(state.scripts[n][p]>>5)&127;
                    int gridValue=state.scripts[n][p]&31;
                    if(state.grid[gridRow]!=null) {
                        if(gridValue>0)
                            state.grid[gridRow][gridCol]=(byte)gridValue;
                        if(gridRow==currentRow) {
                            for(int i=0;i<state.actors.size();i++) {
                                BattleUnit e=(BattleUnit)state.actors.elementAt(i);
                                if(e.state[8]==gridCol)
                                    e.state[7]=-1;
                            }
                        }
                    }
                    break;
                case 9:
                    // Opcode 9 reads moveOp from bits 17-19, tag from bits 12-16, x from bits 6-11
                    // and y from bits 0-5; x and y are each 0 to 63.
                    int moveOp=(state.scripts[n][p]>>17)&7;
                    int targetTag=(state.scripts[n][p]>>12)&31;
                    int argX=(state.scripts[n][p]>>6)&63;
                    int argY=state.scripts[n][p]&63;
                    BattleUnit mover=null;
                    // targetTag 0 selects no actor and 1 selects the player. Values above 1 select
                    // the first visible actor carrying that tag in state[13]. moveOps 0, 2 and 4
                    // do nothing when none is found, and moveOp 1 sets no chase.
                    if(targetTag>1) {
                        for(int i=0;i<state.actors.size();i++) {
                            if(((BattleUnit)state.actors.elementAt(i)).frames!=null &&
                               ((BattleUnit)state.actors.elementAt(i)).state[13]==targetTag) {
                                mover=(BattleUnit)state.actors.elementAt(i);
                                break;
                            }
                        }
                    } else if(targetTag==1)
                        mover=state.player;
                    // moveOp 0 plans a path for the mover to tile (argX,argY) through the
                    // context's scriptRunner. A player-tagged mover in state 12 first raises
                    // specialMode. busy stops updateActor's own decisions for all actors while it
                    // is set.
                    if(moveOp==0 && mover!=null) {
                        if(mover.state[13]==1 &&
                            mover.state[10]==12) {
                            state.player.specialMode=true;
                        }
                        state.busy=true;
                        state.scriptRunner.planPath(mover,(byte)argX,(byte)argY);
                    } else if(moveOp==1) {
                        // moveOp 1 pauses in wait state 10. With an actor tag and a found mover,
                        // it also marks the mover moved and sets chasing, which keeps resetView
                        // from making the camera follow the player.
                        state.busy=true;
                        if(targetTag>1 && mover!=null) {
                            state.chasing=true;
                            mover.moved=true;
                        }
                        current.nextState=10;
                        break commandLoop;
                    } else if(moveOp==2) {
                        if(mover!=null) {
                            state.busy=true;
                            // These fields feed waitForActor. waitDone false makes its first call
                            // always report not finished.
                            state.waitingMove=true;
                            mover.turnDone=false;
                            mover.setState(argX,argX,argY,0,true);
                            state.waitDone=false;
                            state.waitActor=mover;
                            state.waitValue=argY;
                            current.nextState=11;
                            break commandLoop;
                        }
                    } else if(moveOp==3) {
                        // moveOp 3 calls spawnEffect at the pixel of tile (argX,argY), with the
                        // tag as its fourth argument and 80 as its fifth.
                        short[] coords=new short[2];
                        state.tileToPixel(argX,argY,coords);
                        state.skills.spawnEffect(
                        coords[0],coords[1],
                        0,targetTag,80,null);
                    } else if(moveOp==4) {
                        // moveOp 4 sets the mover to facing argX and state argY without pausing.
                        // State 11 also enters trial mode. A mover whose state[10] is 5 after the
                        // change gets state[46] 7 and raises BattleUnit.unitDying.
                        if(mover!=null) {
                            mover.setState(argX,argX,argY,0,true);
                            if(argY==11)
                                SkillManager.trialMode=true;
                            mover.turnDone=false;
                            if(mover.state[10]==5) {
                                mover.state[46]=7;
                                BattleUnit.unitDying=true;
                            }
                        }
                    } else if(moveOp==5) {
                        // moveOp 5 is a set of view commands chosen by tag. Tag 0 sets the camera
                        // offsets, 1 locks or unlocks the camera, 4 locks or unlocks input, 6 sets
                        // offsetX to 30000 or 0 and offsetY to argY, and 7 equips. Tags 2, 3 and 5
                        // pause the entry.
                        if(targetTag==0) {
                            state.camera.offsetX=(byte)argX;
                            state.camera.offsetY=(byte)argY;
                        } else if(targetTag==1) {
                            if(argX==1)
                                state.camera.locked=true;
                            else
                                state.camera.locked=false;
                        } else if(targetTag==2) {
                            // With argX 1, tag 2 holds the player in place and starts a camera
                            // snap from time 0 without easing; any other argX releases both.
                            // Either way the entry pauses in wait state 6.
                            if(argX==1) {
                                state.player.state[75]=state.player.state[31];
                                state.player.isLockPosition=true;
                                state.camera.snapping=true;
                                state.camera.snapTime=0;
                                state.camera.easing=false;
                                current.nextState=6;
                                break commandLoop;
                            } else {
                                state.player.isLockPosition=false;
                                state.camera.snapping=false;
                                current.nextState=6;
                                break commandLoop;
                            }
                        } else if(targetTag==3) {
                            // Tag 3 pauses in wait state 9 with a count of argX times 10, so argX
                            // 3 gives 30. argY 1 sets waitLoop.
                            state.waitTicks=0;
                            state.waitCount=argX*10;
                            if(argY==1)
                                state.waitLoop=true;
                            else
                                state.waitLoop=false;
                            current.nextState=9;
                            break commandLoop;
                        } else if(targetTag==4) {
                            if(argX==1)
                                screen.inputLocked=true;
                            else
                                screen.inputLocked=false;
                        } else if(targetTag==5) {
                            // Tag 5 stores the pixel of tile (argX,argY) as the move target and
                            // pauses in wait state 7.
                            short[] coords=new short[2];
                            state.tileToPixel(argX,argY,coords);
                            state.moveX=coords[0];
                            state.moveY=coords[1];
                            state.busy=true;
                            current.nextState=7;
                            break commandLoop;
                        } else if(targetTag==6) {
                            if(argX==1)
                                state.camera.offsetX=30000;
                            else
                                state.camera.offsetX=0;
                            state.camera.offsetY=(byte)argY;
                        } else if(targetTag==7) {
                            // Tag 7 puts item argY in equipment slot argX. It reads field 14 of
                            // weapon entry argY-1 into entry [10] and mirrors the item in
                            // stats[argX+15]; argY is one-based in the weapon lookup.
                            state.player.equipment[argX][0]=(short)argY;
                            state.player.equipment[argX][10]=
                            (short)TextUtil.readField(screen.weaponNames,argY-1,14,0,
                            null,false);
                            state.player.stats[argX+15]=(short)argY;
                        }
                    } else if(moveOp==6) {
                        // moveOp 6 tag 0 sets the player's hidden flag from argX and position lock
                        // from argY. Tag 1 raises exitFlag, empties every active entry and returns
                        // false at once.
                        if(targetTag==0) {
                            if(argX==1)
                                state.player.hidden=true;
                            else
                                state.player.hidden=false;
                            if(argY==1)
                                state.player.isLockPosition=true;
                            else
                                state.player.isLockPosition=false;
                        } else if(targetTag==1) {
                            state.exitFlag=true;
                            state.activeScripts.removeAllElements();
                            return false;
                        }
                    } else if(moveOp==7) {
                        // moveOp 7 tag 0 calls setLook with argX-1 and argY-1. Tag 1 starts spawn
                        // mode argX when argX is above 0 and random(10) falls below argY, so argY
                        // 0 never starts one. Modes 1-3 get 100 popups, mode 4 gets 5 and mode 5
                        // gets 1, all built fresh.
                        if(targetTag==0)
                            screen.setLook(argX-1,argY-1);
                        else if(targetTag==1) {
                            int roll=state.random(10);
                            if(argX>0 && roll<argY) {
                                state.spawnMode      =(byte)argX;
                                switch(state.spawnMode) {
                                    case 1:
                                    case 2:
                                    case 3:
                                        state.popups=new Popup[100];
                                        break;
                                    case 4:
                                        state.popups=new Popup[5];
                                        break;
                                    case 5:
                                        state.popups=new Popup[1];
                                        break;
                                }
                                for(int i=0;i<state.popups.length;i++)
                                state.popups[i]=new Popup(
                                                16,2,state,state.spawnMode);
                            }
                        }
                    }
                    break;
                case 10:
                    // Opcode 10 reads op from bits 16-19, id from bits 10-15, value from bits 2-9
                    // and currency from bits 0-1, and works on the quests[id] row. Ops 1 to 5 are
                    // handled here; any other op goes to skills.adjustStat with id and value.
                    int switchOp=(state.scripts[n][p]>>16)&15;
                    int switchId=(state.scripts[n][p]>>10)&63;
                    int switchValue=(state.scripts[n][p]>>2)&255;
                    int currency=state.scripts[n][p]&3;
                    switch(switchOp) {
                        case 1:
                            // Op 1 with value 1 opens the quest menu for this id and pauses in
                            // wait state 12. A Quest dialog and a view transition are added only
                            // when no dialog is open. Any other value is stored in quests[id][0].
                            if(switchValue==1) {
                                state.menuType=(byte)
                                switchId;
                                state.menuSelect=-1;
                                screen.drawState=18;
                                if(state.dialogs.size()==0) {
                                    ViewState.nextView=4;
                                    ViewState.transition=1;
                                    state.dialogs.addElement(new Quest(state));
                                }
                                state.dialogSlot=switchId;
                                current.nextState=12;
                                break commandLoop;
                            } else state.quests[switchId][0]=
                                (byte)switchValue;
                            break;
                        case 2:
                            // Op 2 branches to 9 when quests[id][0] equals value, where value 1
                            // also accepts 2. It then falls into op 3, so value is also added to
                            // quests[id][4] when quests[id][0] is 1.
                            if(switchValue==1) {
                                if(state.quests[switchId][0]==switchValue ||
                                    state.quests[switchId][0]==2) {
                                    current.cmdType=9;
                                } else {
                                    current.cmdType=10;
                                }
                            } else {
                                if(state.quests[switchId][0]==switchValue)
                                    current.cmdType=9;
                                else
                                    current.cmdType=10;
                            }
                            // falls through to the progress update
                        case 3:
                            // Op 3 adds value to quests[id][4] only while quests[id][0] is 1, then
                            // calls updateSwitch; [4] at 2 with value 3 becomes 5.
                            if(state.quests[switchId][0]==1) {
                                state.quests[switchId][4]+=switchValue;
                                state.updateSwitch(switchId);
                            }
                            break;
                        case 4:
                            // Op 4 tests only while quests[id][5] is 0. Kinds 1 and 3 in
                            // quests[id][1] call canAfford with the currency, value and
                            // quests[id][3]; other kinds compare quests[id][4] with quests[id][3].
                            // When quests[id][0] is 2, [5] is raised, so later op 4 commands leave
                            // cmdType unchanged. It then falls into op 5 with the same value.
                            if(state.quests[switchId][5]==0) {
                                if(state.quests[switchId][1]==1 ||
                                    state.quests[switchId][1]==3) {
                                    if(state.player.canAfford(currency,switchValue,
                                        state.quests[switchId][3])) {
                                        current.cmdType=9;
                                    } else {
                                        current.cmdType=10;
                                    }
                                } else {
                                    if(state.quests[switchId][4]>=
                                        state.quests[switchId][3])
                                        current.cmdType=9;
                                    else
                                        current.cmdType=10;
                                }
                                if(state.quests[switchId][0]==2)
                                    state.quests[switchId][5]++;
                            }
                            // falls through to the hit animation update
                        case 5:
                            // Op 5 sets a hit animation index from value. Id 1 means the player;
                            // any other id means the first visible actor whose state[8] is the id.
                            // Value 0 changes nothing.
                            if(switchId==1) {
                                if(switchValue>0)
                                    state.player.hitAnimIndex=(byte)switchValue;
                            } else {
                                for(int i=0;i<state.actors.size();i++) {
                                    BattleUnit e=(BattleUnit)state.actors.elementAt(i);
                                    if(e.frames!=null && e.state[8]==switchId) {
                                        if(switchValue>0)
                                            e.hitAnimIndex=(byte)switchValue;
                                        break;
                                    }
                                }
                            }
                            break;
                        default:
                            state.skills.adjustStat(switchOp,switchId,switchValue);
                            break;
                    }
                    break;
                case 11:
                    // Opcode 11 asks a yes/no question using message msgIndex (bits 17-19) of this
                    // script. If costAmount (bits 0-6) is above 0 and canAfford fails for kind
                    // bits 15-16 and id bits 7-14, the question is skipped and the entry pauses in
                    // state 3. Otherwise yes gives state 1 and no gives 2; the entry always
                    // pauses.
                    int msgIndex=(state.scripts[n][p]>>17)&7;
                    int costKind=(state.scripts[n][p]>>15)&3;
                    int costId=(state.scripts[n][p]>>7)&255;
                    int costAmount=(state.scripts[n][p]&127);
                    if(costAmount>0 && !state.player.canAfford(costKind,costId,costAmount)) {
                        state.register(0,18,true);
                        current.nextState=3;
                        break commandLoop;
                    }
                    if(DialogHelper.forContext(state).confirm(
                                state.messages[n][msgIndex],0)) {
                        state.register(0,18,true);
                        current.nextState=1;
                    } else {
                        state.register(0,18,true);
                        current.nextState=2;
                    }
                    break commandLoop;
                case 12:
                    // Opcode 12 splits message promptIndex (bits 14-19) at newlines into a prompt
                    // line and choice lines. The chosen index plus one becomes result, which later
                    // commands filter on: picking B from choices A and B gives result 2. Since the
                    // required-result field has four bits, only results 1 to 15 can be matched. A
                    // one-line message leaves result unchanged. Any non-zero cancelMode (bits
                    // 8-13) passes true to choose.
                    int promptIndex=(state.scripts[n][p]>>14)&63;
                    int cancelMode=(state.scripts[n][p]>>8)&63;
                    String[] lines    =TextUtil.split(state.messages[n][promptIndex],'\n');
                    if(lines.length>1) {
                        String prompt=lines[0];
                        String[] choices=new String
                        [lines.length-1];
                        for(int i=0;i<choices.length;i++)
                            choices[i]=lines[i+1];
                        int choice=0;
                        if(cancelMode==0)
                            choice=DialogHelper.forContext(state
                            ).choose(prompt,choices,false);
                        else
                            choice=DialogHelper.forContext(state
                            ).choose(prompt,choices,true);
                        current.result=choice+1;
                    }
                    state.register(0,18,true);
                    current.nextState=5;
                    break commandLoop;
                case 13:
                    // Opcode 13 reads tag from bits 16-19, op from bits 14-15, x from bits 7-13
                    // and y from bits 0-6. The tag finds a unit as in opcode 9. Op 0 ignores that
                    // unit and moves the player to tile (x,y), writing the pixel into the player's
                    // stats.
                    int placeTag=(state.scripts[n][p]>>16)&15;
                    int placeOp=(state.scripts[n][p]>>14)&3;
                    int posX=(state.scripts[n][p]>>7)&127;
                    int posY=(state.scripts[n][p]&127);
                    BattleUnit placed=null;
                    if(placeTag>1) {
                        for(int i=0;i<state.actors.size();i++) {
                            if(((BattleUnit)state.actors.elementAt(i)).frames!=null &&
                                ((BattleUnit)state.actors.elementAt(i)).state[13]==placeTag) {
                                placed=(BattleUnit)state.actors.elementAt(i);
                                break;
                            }
                        }
                    } else if(placeTag==1)
                        placed=state.player;
                    if(placeOp==0) {
                        state.player.state[0]=(byte)posX;
                        state.player.state[1]=(byte)posY;
                        state.tileToPixel(posX,posY,state.player.stats);
                    } else if(placeOp==1) {
                        // Op 1 creates a unit of type slots[1][tag]. Here x becomes the new unit's
                        // tag state[13] and y becomes its state[8], so the position fields carry
                        // ids. A unit with frames is allocated with true unless bits 4-9 of its
                        // sprite info equal 50.
                        BattleUnit spawned=new BattleUnit(state);
                        short type=
                        state.slots
                            [1][placeTag];
                        int info=screen.spriteInfo[type];
                        short[][] frames=screen.frameSets[type];
                        if(frames!=null && ((info>>4)&63)!=50)
                            spawned.allocate(true);
                        else
                            spawned.allocate(false);
                        spawned.place(0,0,frames,info,0,type);
                        state.actors.addElement(spawned);
                        spawned.state[8]=(byte)posY;
                        spawned.state[13]=(byte)posX;
                    } else if(placeOp==2) {
                        // Op 2 moves the found unit to tile (x,y), setting both state[0..1] and
                        // state[2..3]; updateActor uses state[2..3] as the centre for wander
                        // targets. Op 3 loads stats of kind 1 with id y and sets facing x.
                        placed.state[0]=placed.state[2]=(byte)posX;
                        placed.state[1]=placed.state[3]=(byte)posY;
                        state.tileToPixel(posX,posY,placed.stats);
                    } else if(placeOp==3) {
                        placed.loadStats(1,posY,false);
                        placed.setState(posX,posX,0,0,true);
                    }
                    break;
                case 14:
                    // Opcode 14 turns the player toward the owning actor's pixel and starts state
                    // 2. Facing comes from bits 17-19, where 0 picks random(3)+1, and animTime
                    // from bits 5-16 (0 to 4095). The actor is recorded as scriptActor, so this
                    // opcode needs an owning actor.
                    int castFacing=(state.scripts[n][p]>>17)&7;
                    int castTime=(state.scripts[n][p]>>5)&4095;
                    byte[] dir=new byte[]{0,0,0,0,0};
                    state.player.chooseDirection(dir,
                        current.actor.stats[0],current.actor.stats[1]);
                    if(castFacing==0)
                        state.player.facing=(byte)(state.random(3)+1);
                    else
                        state.player.facing=(byte)castFacing;
                    state.player.animTime=(short)castTime;
                    state.player.scriptActor=current.actor;
                    state.player.setState(dir[0],dir[0],2,0,true);
                    break;
            }
            }
            // Matched and skipped commands both reach this point, so pc advances by one per word;
            // a return or a break commandLoop bypasses it.
            p++;
            current.pc=p;
        }
        // A script is removed only after running to its end. Scripts paused by `break commandLoop` stay
        // active.
        if(current.pc==state.scripts[n].length) {
            state.activeScripts.removeElement(current);
            state.activeScripts.size();
        }
        return result;
        }
        // Reached when the script slot is null or the entry's result is 16; the entry is dropped
        // without running any command.
        state.activeScripts.removeElement(current);
        return false;
    }

    /**
     * The start result comes from register(1, 0, false) and filters commands by their
     * required-result field. With useLoaded true, script 0 of the loaded set runs if scripts exist.
     * With useLoaded false, the loaded set is replaced by startScript alone.
     */
    public final void start(int type, boolean useLoaded) {
        int startResult=state.register(1,0,false);
        if(useLoaded )
        {
            if(state.scripts != null)
            {
                // Both branches build an ownerless entry for script 0, so opcode 2 writes register
                // 5 and opcode 5 is skipped. register(0,18,true) is called before the entry runs,
                // as opcodes 11 and 12 call it before a dialog.
                EventScript entry = new EventScript(0, type, startResult, null);
                state.register(0, 18, true);
                state.activeScripts.addElement(entry);
                execute(entry);

            }
        }
        else {
            // A fresh one-element table replaces the loaded scripts, so script 0 is startScript
            // from this point on.
            state.scripts=new int[1][];
            state.scripts[0]=screen.startScript;
            EventScript entry=new EventScript(0,type,startResult,null);
            state.register(0,18,true);
            state.activeScripts.addElement(entry);
            execute(entry);
        }
    }

    /**
     * Resets the player's step and wait counters and updates the player. Unless keepCam is set, it
     * also resets the camera to 0,0 and refreshes everything. It then either scrolls to the stored
     * camera position or, unless chasing, has the camera follow the player. The unit list is
     * rebuilt with the player first and then every actor, and counters[0] rises once per call.
     */
    final void resetView(boolean scroll,boolean keepCam) {
        state.player.stepCount=0; state.player.waitCount=0;
        state.player.hasLabel=false; state.player.update(0,0);
        if(!keepCam) {
            state.resetCamera(0,0);
            state.refreshAll();
        }
        if(scroll)
            state.scrollTo(state.cameraX,state.cameraY,
                false,false);
        else if(!state.chasing)
            state.camera.follow(state.player);
        state.units.removeAllElements();
        state.registerActor(state.player);
        for(int i=0;i<state.actors.size();i++)
            state.registerActor((BattleUnit)state.actors.elementAt(i));
        state.counters[0]++;
    }

    /**
     * Moves the camera 8 pixels per axis toward (tx,ty) and returns false while a step was taken;
     * an axis closer than 8 jumps to its target in that step. It returns true once no axis has 8
     * or more left. Example: x from 100 toward 120 goes to 108, then 116, then returns true at 116
     * if y is also within 8.
     */
    final boolean moveCameraToward(short sx, short sy, short tx, short ty, int speed) {
        int dx=0;
        // (tx-sx)/|tx-sx| is the sign, -1 or 1, and shifting it left by 3 gives a step of -8 or 8.
        if(Math.abs(tx-sx)>0)
            dx=((tx-sx)/Math.abs(tx-sx))<<3;
        int dy=0;
        if(Math.abs(ty-sy)>0)
            dy=((ty-sy)/Math.abs(ty-sy))<<3;
        if((Math.abs(sx-tx)>=Math.abs(dx)&&dx!=0) ||
            (Math.abs(sy-ty)>=Math.abs(dy)&&dy!=0)) {
            int nx=0;
            if(Math.abs(sx-tx)>=Math.abs(dx))
                nx=sx+dx;
            else
                nx=tx;
            int ny=0;
            if(Math.abs(sy-ty)>=Math.abs(dy))
                ny=sy+dy;
            else
                ny=ty;
            state.cameraX=(short)nx;
            state.cameraY=(short)ny;
            resetView(true,true);
            return false;
        } else
            return true;
    }

    /**
     * Returns true only when neither the player nor any visible actor has a pending path or is in
     * state 1. While anything moves, the view is rebuilt with a camera reset and false is
     * returned.
     */
    final boolean isIdle() {
        boolean moving=false;
        for(int i=0;i<state.actors.size();i++) {
            BattleUnit a=(BattleUnit)state.actors.elementAt(i);
            if(a.frames!=null && (a.pending.size()!=0 || a.state[10]==1)) {
                moving=true;
                break;
            }
        }
        if(state.player.pending.size()!=0 || state.player.state[10]==1)
            moving=true;
        if(moving) {
            resetView(false,false);
            return false;
        } else
            return true;
    }

    /**
     * Keeps waiting while waitActor is still in state waitValue and turnDone is false. Each
     * waiting call sets waitDone and refreshes the view through the context's scriptRunner with a
     * camera reset.
     */
    final boolean waitForActor() {
        if((state.waitActor.state[10]==state.waitValue &&
            !state.waitActor.turnDone) || !state.waitDone) {
            state.waitDone=true;
            state.scriptRunner.resetView(true,false);
            return false;
        } else
            return true;
    }

    /**
     * Actors with no frames, types 46, 48, 49 and 50, and actors with negative state[7] are
     * skipped. Type 0 only idles, type 47 uses the companion branch, and other types use the mode
     * machine in state[29].
     */
    public final void updateActor(BattleUnit a, int unitState, int flags, int type) {
        EventScript script=this;
        if(a.frames!=null && type!=50 && type!=48 && type!=49 &&
            type!=46  && a.state[7]>=0) {
            // dirs receives chooseDirection's output, and index 4 is used as the facing when
            // turning toward the player.
            byte[] dirs=new byte[]{0,0,0,0,0};
            switch(type) {
                default: {
                    // Decisions happen only while no script is busy, the actor is in view, and
                    // status timers 9 and 11 have run out.
                    if(!state.busy) {
                        if(a.inView && a.statusTimers[9]<=0 && a.statusTimers[11]<=0) {
                            // dist is the Manhattan distance in tiles.
                            int dist=Math.abs(
                            Math.abs(a.state[0]-state.player.state[0])+
                            Math.abs(a.state[1]-state.player.state[1]));
                            // Setting dist to 500 puts every range test below out of reach while
                            // the player is in state 11 or 12 or on cooldown.
                            if(state.player.state[10]==11 ||
                                state.player.state[10]==12 ||
                                state.player.cooldown>0)
                                dist=500;
                            // state[38] is a hold counter set by advancePlan and by type-47
                            // reactions. While it is positive, a roll of 6 or more idles;
                            // otherwise the actor repositions if it is within state[74]+1. Nothing
                            // else runs in that update.
                            if(a.state[38]>0) {
                                a.state[38]--;
                                if(state.random(10)>=6)
                                    a.setState(a.state[11],a.state[11],0,0,true);
                                else
                                    if(dist<a.state[74]+1)
                                        script.reposition(a,dist,0);
                                return;
                            }
                            // state[29] is the mode. Mode 0 wanders around its base tile, mode 1
                            // only turns or stops in place, mode 2 counts down at the edge of
                            // range, and mode 3 picks actions. Other values do nothing.
                            switch(a.state[29]) {
                                default:
                                    return;
                                case 0: {
                                    // state[74] is the range, and state[39] must be at least 2 to
                                    // engage. Inside the range the actor goes straight to mode 3.
                                    // Exactly at the range it enters mode 2 with countdown
                                    // state[4] taken from state[30], facing the player in state 4.
                                    // Example: with range 3, dist 2 gives mode 3 and dist 3 gives
                                    // mode 2.
                                    if(dist<a.state[74] && a.state[39]>=2) {
                                            a.state[29]=3;
                                            clearPath(a);
                                    } else if(dist<a.state[74]+1 && a.state[39]>=2) {
                                            a.state[29]=2;
                                            a.state[4]=a.state[30];
                                            a.chooseDirection(dirs,
                                                state.player.stats[0],state.player.stats[1]);
                                            a.setState(dirs[4],dirs[4],4,0,true);
                                            clearPath(a);
                                    } else if(a.state[4]<1 && (unitState==0 || unitState==7)) {
                                        if(a.state[23]!=3) {
                                            a.state[75]=(byte)(a.state[31]+1);
                                            a.state[22]=(byte)(a.state[32]-1);
                                        }
                                        a.state[27]=(byte)(state.random(a.state[74]<<1)+a.state[2]-a.state[74]);
                                        a.state[28]=(byte)(state.random(a.state[74]<<1)+a.state[3]-a.state[74]);
                                        // A target off the map is dropped, and the actor gets a
                                        // new delay of random(5)+5 and an idle pose; columns are
                                        // counted from tiles[0] and rows from tiles. Otherwise
                                        // only the longer axis is kept, so the move is straight:
                                        // from (4,4) toward (7,5) the target becomes (7,4).
                                        if(!(a.state[27]<0 || a.state[27]>=state.tiles[0].length-1 || a.state[28]<0 || a.state[28]>=state.tiles.length-1)) {
                                            if(Math.abs(a.state[27]-a.state[0])>Math.abs(a.state[28]-a.state[1]))
                                                a.state[28]=a.state[1];
                                            else
                                                a.state[27]=a.state[0];
                                            moveTo(a,(short)a.state[27],(short)a.state[28]);
                                        } else {
                                            a.state[4]=(byte)(state.random(5)+5);
                                            a.setState(a.state[9],a.state[11],0,0,true);
                                        }
                                    } else {
                                        if(unitState==0) {
                                            // Under unitState 0 the actor sometimes turns.
                                            // state[11] goes up one, or on a second roll down one,
                                            // with -1 wrapped to 3. The facing passed on is taken
                                            // mod 4, so 3 plus one gives 0. Actors with state[23]
                                            // 3 never turn.
                                            if(state.random(10)<=2 && a.state[23]!=3) {
                                                a.state[11]++;
                                                if(state.random(10)>=5) {
                                                    a.state[11]-=2;
                                                    if(a.state[11]==-1) a.state[11]=3;
                                                }
                                                a.setState(a.state[11]%4,a.state[11]%4,7,0,true);
                                            }
                                        } else if(unitState==1) {
                                            // Under unitState 1, either of the low two flag bits
                                            // stops the actor: the target is cleared, a new delay
                                            // of random(10)+5 is set and it idles.
                                            if((flags&3)!=0) {
                                                a.state[27] = -1;
                                                a.state[28] = -1;
                                                a.state[4]=(byte)(state.random(10)+5);
                                                a.setState(a.state[11],a.state[11],0,0,true);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    if(dist<a.state[74] && a.state[39]>=2) {
                                            a.state[29]=3;
                                            clearPath(a);
                                    } else if(dist<a.state[74]+1 && a.state[39]>=2) {
                                            a.state[29]=2;
                                            a.state[4]=a.state[30];
                                            a.chooseDirection(dirs,
                                                state.player.stats[0],state.player.stats[1]);
                                            a.setState(dirs[4],dirs[4],4,0,true);
                                            clearPath(a);
                                    } else if(a.state[4]>=1 || (unitState!=0 && unitState!=7)) {
                                        if(unitState==0) {
                                            if(state.random(10)<=2 && a.state[23]!=3) {
                                                a.state[11]++;
                                                if(state.random(10)>=5) {
                                                    a.state[11]-=2;
                                                    if(a.state[11]==-1) a.state[11]=3;
                                                }
                                                a.setState(a.state[11]%4,a.state[11]%4,7,0,true);
                                            }
                                        } else if(unitState==1) {
                                            if((flags&3)!=0) {
                                                a.pending.removeAllElements();
                                                a.state[4]=(byte)(state.random(10)+5);
                                                a.setState(a.state[9],a.state[11],0,0,true);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                        // Mode 2 restores state[75] and state[22] from state[31]
                                        // and state[32]. Inside range it enters mode 3. Exactly at
                                        // range it counts state[4] down and enters mode 3 once the
                                        // count goes below 0, so a countdown of 2 takes three
                                        // updates. Beyond range it resets to mode 0.
                                        a.state[75]=a.state[31];
                                        a.state[22]=a.state[32];
                                        if(dist<a.state[74]) {
                                            a.state[29]=3;
                                            clearPath(a);
                                        } else if(dist<a.state[74]+1) {
                                            a.state[4]--;
                                            if(a.state[4]<0) {
                                                a.state[29]=3;
                                                clearPath(a);
                                            }
                                        } else
                                            resetActor(a);
                                    break;
                                }
                                case 3: {
                                    EventScript self=script;
                                    // Mode 3 first starts any queued action, which can set the
                                    // hold counter state[38]. That is why the selection below
                                    // checks state[38] again, even though a positive value
                                    // returned earlier.
                                    advancePlan(a);
                                    if(dist<a.state[74]+1) {
                                        // Within range+1, the low two flag bits clear the
                                        // reposition latch state[40]; beyond that distance the
                                        // actor resets to mode 0.
                                        if((flags&3)!=0)
                                            a.state[40]=0;
                                        // Selection runs only when the queue is empty. If actions
                                        // are still queued after the one just started, nothing
                                        // else happens in this update.
                                        if(a.actionQueue!=null && a.actionQueue.size()==0) {
                                            int threshold;
                                            int bestIndex=-1;
                                            int bestPriority=0;
                                            // state[40] 1 is set by reposition. It skips selection
                                            // and goes straight to repositioning until a flags bit
                                            // or unitState 8 clears it.
                                            if(a.state[40]!=1) {
                                                if(a.state[38]<=0) {
                                                    // pick the usable action with the highest priority
                                                    for(int i=0;i<a.equipData.length;i++) {
                                                        switch(a.equipData[i][0]) {
                                                            case 1: {
                                                                int roll=
                                                                state.random(100);
                                                                int priority=0;
                                                                // When equipData[i][2] is positive, kind 1 also
                                                                // needs the actor within 20 pixels of the player on
                                                                // x or on y. Its chance test is a roll below [3],
                                                                // while the other kinds pass on a roll at or below
                                                                // [3].
                                                                if(a.equipData[i][2]==0 && dist<=a.equipData[i][1] ||
                                                                    a.equipData[i][2]>0 && (Math.abs(a.stats[0]-state.player.stats[0])<=20 ||
                                                                    Math.abs(a.stats[1]-state.player.stats[1])<=20) &&
                                                                                        dist<=a.equipData[i][1]) {
                                                                    if(roll<a.equipData[i][3]){
                                                                        priority+=a.equipData[i][4];
                                                                        if(priority>bestPriority) {
                                                                            bestPriority  =priority;
                                                                            bestIndex=i;
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            case 2: {
                                                                int roll=
                                                                state.random(100);
                                                                int priority=0;
                                                                if(dist<=a.equipData[i][1] && roll<=a.equipData[i][3]) {
                                                                    if(a.cooldown==0) {
                                                                        priority+=a.equipData[i][4];
                                                                        if(priority>bestPriority) {
                                                                            bestPriority=priority;
                                                                            bestIndex=i;
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            case 3: {
                                                                int roll=
                                                                state.random(100);
                                                                int priority=0;
                                                                if(dist<=a.equipData[i][1] && roll<=a.equipData[i][3]) {
                                                                    // Kinds 3 to 5 need no cooldown and health below 75
                                                                    // percent by integer division: 74 of 100 passes, 150
                                                                    // of 200 gives 75 and fails. Kind 7 needs below 50
                                                                    // percent, kind 2 needs only no cooldown, and kind 6
                                                                    // needs nothing more.
                                                                    if(a.cooldown==0 && a.hpValues[0]*100/a.hpValues[1]<75) {
                                                                        priority+=a.equipData[i][4];
                                                                        if(priority>bestPriority) {
                                                                            bestPriority=priority;
                                                                            bestIndex=i;
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            case 4: {
                                                                int roll=
                                                                state.random(100);
                                                                int priority=0;
                                                                if(dist<=a.equipData[i][1] && roll<=a.equipData[i][3]) {
                                                                    if(a.cooldown==0 && a.hpValues[0]*100/a.hpValues[1]<75) {
                                                                        priority+=a.equipData[i][4];
                                                                        if(priority>bestPriority) {
                                                                            bestPriority=priority;
                                                                            bestIndex=i;
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            case 5: {
                                                                int roll=
                                                                state.random(100);
                                                                int priority=0;
                                                                if(dist<=a.equipData[i][1] && roll<=a.equipData[i][3]) {
                                                                    if(a.cooldown==0 && a.hpValues[0]*100/a.hpValues[1]<75) {
                                                                        priority+=a.equipData[i][4];
                                                                        if(priority>bestPriority) {
                                                                            bestPriority=priority;
                                                                            bestIndex=i;
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            case 6: {
                                                                int roll=
                                                                state.random(100);
                                                                int priority=0;
                                                                if(dist<=a.equipData[i][1] && roll<=a.equipData[i][3]) {
                                                                    priority+=a.equipData[i][4];
                                                                    if(priority>bestPriority) {
                                                                        bestPriority=priority;
                                                                        bestIndex=i;
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            case 7: {
                                                                int roll=
                                                                state.random(100);
                                                                int priority=0;
                                                                if(dist<=a.equipData[i][1] && roll<=a.equipData[i][3]) {
                                                                    if(a.cooldown==0 && a.hpValues[0]*100/a.hpValues[1]<50) {
                                                                        priority+=a.equipData[i][4];
                                                                        if(priority>bestPriority) {
                                                                            bestPriority=priority;
                                                                            bestIndex=i;
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                    // threshold is the bound for random(10) that decides
                                                    // whether the chosen action is queued. unitState 8
                                                    // also clears state[40].
                                                    switch(unitState) {
                                                        case 8:
                                                            threshold=9;
                                                            a.state[40]=0;
                                                            // With state[25] 2 the bound depends on state[26]
                                                            // and distance. Under unitState 8 at dist 1, the
                                                            // threshold is 1, so only rolls of at most 1 queue
                                                            // the action.
                                                            if(a.state[25]==2) {
                                                                if(a.state[26]==1) threshold=5;
                                                                else if(dist<=2) threshold=dist;
                                                                else threshold=7;
                                                            }
                                                            break;
                                                        default:
                                                            threshold=9;
                                                            if(a.state[25]==2) {
                                                                if(a.state[26]==1) threshold=9;
                                                                else if(dist<=1) threshold=3;
                                                                else threshold=8;
                                                            }
                                                            break;
                                                    }
                                                // An action is queued only when some row scored
                                                // above zero and random(10) is at or below the
                                                // threshold.
                                                if(bestPriority>0) {
                                                    if(self.state.random(10)<=threshold) {
                                                        int n=bestIndex;
                                                        BattleUnit pick=a;
                                                        // The record copies the row's kind, then fields 5 to
                                                        // 11, field 2, then fields 12 to 17, for 15 bytes.
                                                        // advancePlan reads the bytes in that order and
                                                        // starts the action at once.
                                                        byte[] op=new byte[15];
                                                        op[0]    =pick.equipData[n][0];
                                                        op[1]    =pick.equipData[n][5];
                                                        op[2]    =pick.equipData[n][6];
                                                        op[3]    =pick.equipData[n][7];
                                                        op[4]    =pick.equipData[n][8];
                                                        op[5]    =pick.equipData[n][9];
                                                        op[6]    =pick.equipData[n][10];
                                                        op[7]    =pick.equipData[n][11];
                                                        op[8]    =pick.equipData[n][2];
                                                        op[9]    =pick.equipData[n][12];
                                                        op[10]   =pick.equipData[n][13];
                                                        op[11]   =pick.equipData[n][14];
                                                        op[12]   =pick.equipData[n][15];
                                                        op[13]   =pick.equipData[n][16];
                                                        op[14]   =pick.equipData[n][17];
                                                        pick.actionQueue.addElement(op);
                                                        self.advancePlan(pick);
                                                    } else
                                                        self.reposition(a,dist,1);
                                                    // This break leaves switch(a.state[29]). Once any
                                                    // action scored above zero, the fallback reposition
                                                    // below is skipped even when the roll fails, because
                                                    // the else branch has already repositioned.
                                                    break;
                                                }
                                            }
                                            // Reached when no row scored, when a positive
                                            // state[38] skipped selection, or when the latch
                                            // state[40] is 1. The actor repositions with wandering
                                            // allowed, and the update ends.
                                            self.reposition(a,dist,0);
                                            return;
                                        }
                                    } else
                                        resetActor(a);
                                    break;
                                }
                            }
                        }
                    } else if((flags&1)!=0) {
                        // While a script is busy, flag bit 0 stops the actor: its path and target
                        // are cleared and it idles.
                        a.state[27] = -1;
                        a.state[28] = -1;
                        a.pending.removeAllElements();
                        a.setState(a.state[9],a.state[11],0,0,true);
                    }
                    break;
                }
                case 0: {
                    // Type 0 only reasserts its idle pose on each update.
                    a.setState(a.state[9],a.state[11],0,0,true);
                    break;
                }
                case 47: {
                    EventScript self=script;
                    // Type 47 ignores the modes. Within 6 tiles of the player it either works down
                    // its hold counter or looks for other active actors within 8 tiles to react
                    // to. Beyond 6 tiles it repositions.
                    boolean noneNearby=true;
                    if(!state.busy) {
                        int dist=Math.abs(
                            Math.abs(a.state[0]-state.player.state[0])+
                            Math.abs(a.state[1]-state.player.state[1]));
                        // dist and the range test compute the same distance.
                        int range=6;
                        BattleUnit subj=a;
                        EventScript gs=self;
                        if(Math.abs(
                            Math.abs(subj.state[0]-gs.state.player.state[0])+
                            Math.abs(subj.state[1]-gs.state.player.state[1]
                                   ))<=range) {
                            if(a.state[38]>0) {
                                a.state[38]--;
                                if(state.random(10)>=4)
                                    a.setState(a.state[11],a.state[11],0,0,true);
                                else
                                    self.reposition(a,dist,0);
                            } else {
                                noneNearby=true;
                                // The scan continues after a reaction, so a later nearby actor can
                                // override the facing and animation set for an earlier one. While
                                // the player is in state 11 or 12 no actor counts, so noneNearby
                                // stays true and the actor may reposition.
                                for(int i=0;i<state.actors.size();i++) {
                                    BattleUnit b=
                                    (BattleUnit)state.actors.elementAt(i);
                                    int otherDist=
                                        Math.abs(
                                            Math.abs(a.state[0]-b.state[0])+
                                            Math.abs(a.state[1]-b.state[1]));
                                    if(state.player.state[10]!=11 &&
                                        state.player.state[10]!=12) {
                                        if(otherDist<8 && b!=a) {
                                            if(!b.isInactive(true)) {
                                                noneNearby=false;
                                                int reaction=self.state.random(4);
                                                // The reaction is enabled by skillData[10+reaction][1].
                                                // It plays animation state 31+reaction and holds for 10
                                                // updates.
                                                if(state.player.skillData[10+reaction][1]>0) {
                                                    a.chooseDirection(dirs,
                                                        b.stats[0],b.stats[1]);
                                                    a.setState(dirs[4],dirs[4],
                                                        31+reaction,0,true);
                                                    a.state[38]=10;
                                                }
                                            }
                                        }
                                    }
                                }
                                // With nobody nearby, the actor moves only when random(10) is
                                // below 3.
                                if(noneNearby && state.random(10)<3)
                                    self.reposition(a,dist,0);
                            }
                        } else
                            self.reposition(a,dist,0);
                    } else if((flags&1)!=0) {
                        a.state[27] = -1;
                        a.state[28] = -1;
                        a.pending.removeAllElements();
                        a.setState(a.state[9],a.state[11],0,0,true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Drops the pending path and clears the target tile state[27..28] to -1; mode and timers are
     * left alone.
     */
    private static void clearPath(BattleUnit a) {
        a.pending.removeAllElements();
        a.state[27] = -1;
        a.state[28] = -1;
    }

    /**
     * Chooses a target tile near or at the player and sets state[10] to 1. noWander 0 allows a
     * random wander. Actors with state[23] 4 never move here.
     */
    private void reposition(BattleUnit a, int dist, int noWander) {
        EventScript script=this;
        byte[] d=new byte[] {0,0,0,0,0};
        if(a.state[23]==4)
            return;
        // With state[25] 2 and state[26] 2, the actor acts only while the latch state[40] is 0. A
        // player within 2 tiles usually just sets the latch and the target stays. Otherwise a roll
        // may wander 2 tiles with the latch set, or, at 2 or more tiles, aim at the player's tile.
        if(a.state[25]==2) {
            if(a.state[26]==2) {
                if(a.state[40]==0) {
                    if(dist<=2 && script.state.random(10)<=8)
                        a.state[40]=1;
                    else if(noWander==0 &&
                        script.state.random(10)<3) {
                        a.state[40]=1;
                        script.wander(a,2,true);
                    } else if(dist>=2 && script.state.random(10)<7) {
                        a.state[27]=
                        script.state.player.state[0];
                        a.state[28]=
                        script.state.player.state[1];
                        // An actor already walking (state[10] 1) keeps its pose. Otherwise it
                        // faces the player and starts walking, and state[7] takes the facing plus
                        // 4.
                        if(a.state[10]!=
                            1) {
                            a.chooseDirection(d,
                                script.state.player.stats[0],
                                script.state.player.stats[1]);
                            a.
                            setState(
                                d[0],
                                d[4],1,0,true);
                            a.state[7]=(byte)(d[4]+4);
                        }
                    }
                }
            } else {
                // Other state[26] values act only when no path is pending and the latch is clear;
                // they wander 1 tile or aim at the player's tile.
                if(a.pending.size()==0) {
                    if(a.state[40]==0) {
                        if(noWander==0 && script.state.random(10)<2) {
                            a.state[40]=1;
                            script.wander(a,1,true);
                        } else if(script.state.random(10)<7) {
                            a.state[27]=
                            script.state.player.state[0];
                            a.state[28]=
                            script.state.player.state[1];
                            if(a.state[10]!=
                                1) {
                                a.chooseDirection(d,
                                    script.state.player.stats[0],
                                    script.state.player.stats[1]);
                                a.
                                setState(
                                    d[0],
                                    d[4],1,0,true);
                                a.state[7]=(byte)(d[4]+4);
                            }
                        }
                    }
                }
            }
        } else {
            // Any other state[25] always aims at the player's tile.
            a.state[27]=
            script.state.player.state[0];
            a.state[28]=
            script.state.player.state[1];
            if(a.state[10]!=
                1) {
                a.chooseDirection(d,
                    script.state.player.stats[0],
                    script.state.player.stats[1]);
                a.setState(
                    d[0],
                    d[4],1,0,true);
                a.state[7]=(byte)(d[4]+4);
            }
        }
        // Whichever branch set the target, or the old target if none did, is reduced to a straight
        // line along the longer axis. Example: an actor at (5,5) and a player at (9,7) give a gap
        // of 4 against 2, so the target is (9,5).
        if(Math.abs(a.state[27]-a.state[0])>
            Math.abs(a.state[28]-a.state[1]))
            a.state[28]=
            a.state[1];
        else
            a.state[27]=
            a.state[0];
        // state[10] is set to 1 last, so even the latch-only case ends in the moving state.
        if(a.state[10]!=
            1)
            a.state[10]=
                1;
    }

    /**
     * Picks a tile near the player as the actor's target. A base offset of random(3)-1 per axis is
     * pushed on both axes together, either up or down by random(2)+1 each. Then one axis is forced
     * to a side chosen by chooseDirection's d[0] toward the player. The result is added to the
     * player's tile, clamped to the map and stored in state[27..28], and state[10] is set to 1.
     */
    private void wander(BattleUnit a, int distance, boolean flag) {
        EventScript script  =this;
            byte x,y;
            byte randX=
            (byte)(script  .state.random(3)-1);
            byte randY=
            (byte)(script  .state.random(3)-1);
            if(script  .state.random(2)==1) {
                x=(byte)(randX+
                        (script  .state.random(2)+1));
                y=(byte)(randY+
                        (script  .state.random(2)+1));
            } else {
                x=(byte)(randX-
                        (script  .state.random(2)+1));
                y=(byte)(randY-
                        (script  .state.random(2)+1));
            }
            byte[] d=new byte[5];
            a.chooseDirection(d,
                    script  .state.player.stats[0],
                    script  .state.player.stats[1]);
            // d[0] 0 forces y negative, 1 forces x negative, 2 forces y positive, and any other
            // value forces x positive. Each applies only when that axis is on the other side.
            // Example: distance 2, d[0] 0 and y 1 with random(2) returning 1 give y -3.
            if(d[0]==0) {
                if(y>=0) {
                    y=(byte)
                        (-(script  .state.random(2)+distance));
                }
            } else if(d[0]==1) {
                if(x>=0) {
                    x=(byte)
                        (-(script  .state.random(2)+distance));
                }
            } else if(d[0]==2) {
                if(y<=0) {
                    y=(byte)(
                            script  .state.random(2)+distance);
                }
            } else {
                if(x<=0) {
                    x=(byte)(
                            script  .state.random(2)+distance);
                }
            }
            x+=script  .state.player.state[0];
            y+=script  .state.player.state[1];
            // Clamping keeps x within 0 to the column count minus 1 and y within 0 to the row
            // count minus 1 of tiles.
            if(x<0)
                x=0;
            else if(x>script  .state.tiles[0].length-1)
                x=(byte)(script  .state.tiles[0].length-1);
            if(y<0)
                y=0;
            else if(y>script  .state.tiles.length-1)
                y=(byte)(script  .state.tiles.length-1);
            a.state[27]=x;
            a.state[28]=y;
            if(a.state[10]!=1)
                a.state[10]=1;
    }

    /**
     * Starts the first queued action record, if any, and removes it. Bytes 2 to 14 go to
     * state[61..73], byte 0 selects the pose, and byte 1 becomes the hold counter state[38]. With
     * the layout built in updateActor, state[61] gets equipData field 6 and state[67] gets field
     * 2.
     */
    private void advancePlan(BattleUnit a) {
    if(a.actionQueue!=null) {
    if(a.actionQueue.size()>0) {
    byte[] dirs=new byte[]{0,0,0,0,0};
    byte[] action=
    (byte[])a.actionQueue.firstElement();
    a.state[61]=action[2];
    a.state[62]=action[3];
    a.state[63]=action[4];
    a.state[64]=action[5];
    a.state[65]=action[6];
    a.state[66]=action[7];
    a.state[67]=action[8];
    a.state[68]=action[9];
    a.state[69]=action[10];
    a.state[70]=action[11];
    a.state[71]=action[12];
    a.state[72]=action[13];
    a.state[73]=action[14];
    // Kind 0 idles. Kinds 1 to 7 face the player and enter states 13, 35, 36, 37, 39, 41 and 42 in
    // turn. Other kinds only copy the bytes, and the record is removed either way.
    switch(action[0]) {
    default:
        break;
    case 0:
        a.setState
        (a.state[9],a.state[11],0,0,
        true);
        a.state[38]=action[1];
        break;
    case 1:
        a.chooseDirection(dirs,
            state.player.stats[0],
            state.player.stats[1]);
        a.setState
        (dirs[4],dirs[4],13,0,
        true);
        a.state[38]=action[1];
        break;
    case 2:
        a.chooseDirection(dirs,
            state.player.stats[0],
            state.player.stats[1]);
        a.setState
        (dirs[4],dirs[4],35,0,
        true);
        a.state[38]=action[1];
        break;
    case 3:
        a.chooseDirection(dirs,
            state.player.stats[0],
            state.player.stats[1]);
        a.setState
        (dirs[4],dirs[4],36,0,
        true);
        a.state[38]=action[1];
        break;
    case 4:
        a.chooseDirection(dirs,
            state.player.stats[0],
            state.player.stats[1]);
        a.setState
        (dirs[4],dirs[4],37,0,
        true);
        a.state[38]=action[1];
        break;
    case 5:
        a.chooseDirection(dirs,
            state.player.stats[0],
            state.player.stats[1]);
        a.setState
        (dirs[4],dirs[4],39,0,
        true);
        a.state[38]=action[1];
        break;
    case 6:
        a.chooseDirection(dirs,
            state.player.stats[0],
            state.player.stats[1]);
        a.setState
        (dirs[4],dirs[4],41,0,
        true);
        a.state[38]=action[1];
        break;
    case 7:
        a.chooseDirection(dirs,
            state.player.stats[0],
            state.player.stats[1]);
        a.setState
        (dirs[4],dirs[4],42,0,
        true);
        a.state[38]=action[1];
        break;
    }
    a.actionQueue.removeElementAt(0);
    }
    }
    }

    /**
     * Returns an actor to mode 0 from any state. The hold, action queue, path, target and latch
     * are cleared, state[39] is refilled from state[24], and the actor idles facing state[11].
     * Modes 0 and 1 need state[39] of at least 2 to engage, so state[24] decides whether the actor
     * can engage again.
     */
    private static void resetActor(BattleUnit a) {
        a.state[38] = 0;
        a.actionQueue.removeAllElements();
        a.pending.removeAllElements();
        a.state[27] = -1;
        a.state[28] = -1;
        a.state[39] = a.state[24];
        a.state[40] = 0;
        a.state[29] = 0;
        if(a.state[23]!=3) {
            a.state[75]=(byte)(a.state[31]+1);
            a.state[22]=(byte)(a.state[32]-1);
        }
        a.setState(a.state[11],a.state[11],0,0,true);
    }

    /**
     * Counts consecutive calls on which the actor's tile equals the tile seen on the previous
     * call. The tenth such call resets the actor to mode 0 and clears the counter, and any move
     * restarts the count at 0. Example: ten calls on tile (3,4) reset the actor; nine do not.
     */
    final void checkStuck(BattleUnit a) {
        if(a.state[34]==a.state[0] &&
            a.state[35]==a.state[1])
            a.state[33]++;
        else
            a.state[33]=0;
        if(a.state[33]>=10) {
            resetActor(a);
            a.state[40]=0;
            a.state[33]=0;
        }
        a.state[34]=a.state[0];
        a.state[35]=a.state[1];
    }

    /**
     * Starts a walk toward a tile: the actor faces the tile's pixel, enters state 1 and records
     * its facing plus 4 in state[7]. Actors with state[23] 4 are left as they are.
     */
    private void moveTo(BattleUnit a, short x, short y) {
        if(a.state[23]!=4) {
            byte[] d=new byte[]{0,0,0,0,0};
            short[] coords=new short[2];
            state.tileToPixel(x,y,coords);
            a.chooseDirection(d,coords[0],coords[1]);
            a.setState(d[0],d[4],1,0,true);
            a.state[7]=(byte)(d[4]+4);
        }
    }

    /**
     * Finds a path from the actor's tile to (x,y) on state.map and starts the first step; nothing
     * happens when no map is loaded. Other units' tiles are blocked only during the search: the
     * player's tile for an actor, and every visible actor's tile for the player.
     */
    private void planPath(BattleUnit a, byte x, byte y) {
    if(state.map!=null) {
    if(a!=state.player)
        state.map.markBlocked(state.player.state[0],state.player.state[1]);
    else {
        for(int i=0;i<state.actors.size();i++) {
            BattleUnit b=(BattleUnit)state.actors.elementAt(i);
            if(b.frames!=null)
                state.map.markBlocked(b.state[0],b.state[1]);
        }
    }
    // findPath leaves its result in pathResult. The steps are copied into a new pending vector
    // before the search lists are emptied, so the map is ready for the next search.
    state.map.findPath((short)a.state[0],(short)a.state[1],(short)x,(short)y,
    GameContext.DIRS);
    a.pending=new Vector();
    for(int i=0;i<state.map.pathResult.size();i++)
        a.pending.addElement(state.map.pathResult.elementAt(i));
    state.map.openSet.removeAllElements();
    state.map.openSet.trimToSize();
    state.map.closedSet.removeAllElements();
    state.map.closedSet.trimToSize();
    state.map.pathResult.removeAllElements();
    state.map.pathResult.trimToSize();
    // The same tiles are unblocked in the same way, so both branches must stay in step with the
    // blocking above.
    if(a!=state.player)
        state.map.clearBlocked(state.player.state[0],state.player.state[1]);
    else {
        for(int i=0;i<state.actors.size();i++) {
            BattleUnit b=(BattleUnit)state.actors.elementAt(i);
            if(b.frames!=null)
                state.map.clearBlocked(b.state[0],b.state[1]);
        }
    }
    // The first step's tile becomes the walk target; an empty path leaves the actor idle.
    if(a.pending.size()!=0)
        moveTo(a,((short[])a.pending.firstElement())[0],
                 ((short[])a.pending.firstElement())[1]);
    else
        a.setState(a.state[9],a.state[11],0,0,true);
    }}
}
