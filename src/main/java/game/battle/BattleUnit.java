/*
 * Models one unit on the battle map: its pixel position in stats[0..1] and tile in state[0..1],
 * its HP in hpValues, and an action code in state[10] that selects the animation index state[7]
 * and the frame state[6]. allocate must size the arrays before place, setState or loadStats run.
 * loadStats then fills stats, skills and equipment bonuses from the unit, skill and weapon tables.
 * Each tick update counts down timers, steps the animation and runs the current action, calling
 * applyAttack on hit frames to damage, flinch or kill other units. The draw methods render the
 * sprite and its effects, and writeState and readState store the same fields in the same order.
 */
package game.battle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Base battle unit: positioning, hit boxes, status timers and the per-frame
// action state machine.
public class BattleUnit
{
   static
   {
      int[] seeds = { 273678753, 689963808, -1991245422 };
      // unitDying is shared by all units. update raises it when a unit enters action 5 and lowers
      // it when a death animation finishes.
      unitDying = false;
   }

   /**
    * Only sets fixed-size buffers and shared references. state, stats and the other per-layout
    * arrays stay null until allocate runs, so allocate must come before place, setState or any
    * drawing. scriptRunner and skills are taken from game, so every unit built on the same context
    * uses the same ones.
    */
   public BattleUnit(GameContext game)
   {
      int[] defaults = { 1, 1, 1 };
      // This is the animation base used by actions 11 and 12 and by walking in specialMode, in
      // place of 4. A direction 0..3 added to it picks the animation.
      this.specialFrameOffset = 20;
      this.facing = 0;
      // scatter fills only rows 0..2, so rows 3 and 4 stay at zero.
      this.scatterTiles = new byte[5][2];
      this.game = game;
      this.scriptRunner = game.scriptRunner;
      this.skills = game.skills;
      this.pending = new Vector();
      this.hitBoxes = new short[4];
      this.bodyBox = new byte[4];
      // At 1 the frame delay in state[75] is used unscaled until loadAnimData mode 0 reads the
      // value stored for a frame.
      this.delayFactor = 1;
   }

   /**
    * Chooses between two layouts. The detailed one has 76 state bytes and 26 stats plus skill,
    * timer, popup and queue storage. The compact one has 14 state bytes and 3 stats and leaves
    * hpValues, statusTimers, popups and the queues null. Other methods tell the layouts apart by
    * state.length > 14, so that test and these sizes must stay in step.
    */
   final void allocate(boolean detailed)
   {
      if (detailed)
      {
         this.hpValues = new int[3];
         this.skillData = new byte[45][8];
         this.animTable = new byte[45][][];
         this.stats = new short[26];
         this.state = new byte[76];
         this.actionQueue = new Vector();
         this.popups = new Vector();
         this.statusTimers = new short[14];
      }
      else
      {
         this.stats = new short[3];
         this.state = new byte[14];
      }

      // With no animation, isInactive reports true, and draw, drawPopups and the frame step in
      // update skip the unit until setState picks one.
      this.state[7] = -1;
   }

   /**
    * A unit is out of play when it has no animation or is in action 5 (dying). With checkType it
    * is also out of play when its type field is 47 or more. The type is bits 4..9 of typeBits. For
    * example typeBits 0x2F3 gives (0x2F3 >> 4) & 63 = 47, so that unit counts as inactive only
    * when checkType is true.
    */
   final boolean isInactive(boolean checkType)
   {
      if (this.state[7] < 0)
      {
         return true;
      }
      else if (this.state[10] == 5)
      {
         return true;
      }
      else
      {
         if (checkType && (this.typeBits >> 4 & 63) >= 47)
         {
            return true;
         }
         else
         {
            return false;
         }
      }
   }

   /**
    * Builds the unit's body box around the position returned by game.convert and tests it against
    * rect with TextUtil.intersects. bodyBox holds the offsets from loadAnimData mode 2. A unit
    * without frames gets a box from frameSize[10] and [11] instead, halved plus 2, so
    * frameSize[10] of 16 gives left -10 and right 10. A unit with frames that is inactive is never
    * inside.
    */
   final boolean isInRect(short[] rect)
   {
      int left = this.bodyBox[0];
      int top = this.bodyBox[1];
      int right = this.bodyBox[2];
      int bottom = this.bodyBox[3];
      if (this.frames == null)
      {
         left = -((this.game.frameSize[10] >> 1) + 2);
         top = -((this.game.frameSize[11] >> 1) + 2);
         right = (this.game.frameSize[10] >> 1) + 2;
         bottom = (this.game.frameSize[11] >> 1) + 2;
      }
      else if (this.isInactive(false))
      {
         return false;
      }

      // The false flag here differs from the tile lookups elsewhere, which pass true and read the
      // result as tile coordinates.
      short[] position = this.game.convert(this.stats[0], this.stats[1], null, false);
      return TextUtil.intersects(rect, new short[] { (short)(position[0] + left), (short)(position[1] + top), (short)(position[0] + right), (short)(position[1] + bottom) });
   }

   /**
    * Switches to action 'action' and picks the animation index state[7] for it; most actions also
    * restart at frame 0 through state[6]. frame is normally a direction 0..3 added to the action's
    * base. For example action 1 with frame 2 gives 2 + (1 << 2) = 6, matching the 4 + direction
    * indices that walking in update writes. base and addFrame are read only by actions 78..93.
    * Actions 11, 12, 29, 90 and 92 keep state[6], so they continue from the current frame.
    */
   final void setState(int direction, int frame, int action, int base, boolean addFrame)
   {
      this.state[9] = (byte)direction;
      this.state[10] = (byte)action;
      this.state[11] = (byte)frame;
      // In the detailed layout state[41] holds the state[13] of the last unit that hit this one,
      // so any new action clears it to -1.
      if (this.state.length > 14)
      {
         this.state[41] = -1;
         this.actionFlag = false;
      }

      // Returns to 1 until the next frame step reloads it from the frame data.
      this.delayFactor = 1;
      // Without frames there is nothing to animate, so the unit stays hidden and inactive whatever
      // action is set.
      if (this.frames == null)
      {
         this.state[7] = -1;
      }
      else
         switch (this.state[10])
         {
            // Idle (0) and 7 also reset state[12], which selects the variant of the next attack in
            // action 3.
            case 0:
            case 7:
               this.state[12] = 0;
               this.state[6] = 0;
               this.state[7] = (byte)frame;
               break;
            case 1:
               this.state[6] = 0;
               this.state[7] = (byte)(frame + (this.state[10] << 2));
               break;
            case 2:
               this.state[6] = 0;
               this.state[7] = (byte)(frame + 95);
               break;
            // Attack animation. For state[13] 1 the base is 24 plus four per variant in state[12],
            // so variant 1 facing 2 gives 2 + 24 + 4 = 30. That path also sets
            // game.player.needsFrameStep, which makes action 3 return to idle when it ends.
            // state[13] 47 uses frame + 8, and every other kind uses 16 plus four per variant.
            case 3:
               this.state[6] = 0;
               if (this.state[13] == 1)
               {
                  this.game.player.needsFrameStep = true;
                  this.state[7] = (byte)(frame + 24 + (this.state[12] << 2));
               }
               else if (this.state[13] == 47)
               {
                  this.state[7] = (byte)(frame + 8);
               }
               else
               {
                  this.state[7] = (byte)(frame + 16 + (this.state[12] << 2));
               }
               break;
            case 5:
               this.state[6] = 0;
               if (this.state[13] == 1)
               {
                  this.state[7] = (byte)(frame + 16);
               }
               else
               {
                  this.state[7] = (byte)(frame + 20);
               }
               break;
            case 6:
               this.state[6] = 0;
               if (this.state[13] == 1)
               {
                  this.state[7] = (byte)(frame + 59);
               }
               else
               {
                  this.state[7] = (byte)(frame + 20);
               }
               break;
            case 8:
               this.state[6] = 0;
               this.state[7] = (byte)(frame + 8);
               break;
            case 9:
               this.state[6] = 0;
               this.state[7] = (byte)(frame + 12);
               break;
            // Actions 11 and 12 keep the current frame and use specialFrameOffset as their base.
            case 11:
               this.state[7] = (byte)(frame + this.specialFrameOffset);
               break;
            case 12:
               this.state[7] = (byte)(frame + this.specialFrameOffset);
               break;
            // Scripted actions take their animation from state[61]. Mode 1 in state[62] uses it as
            // a fixed index, mode 4 adds the direction, and any other mode leaves state[7] as it
            // was.
            case 13:
               this.state[6] = 0;
               if (this.state[62] == 1)
               {
                  this.state[7] = this.state[61];
               }
               else if (this.state[62] == 4)
               {
                  this.state[7] = (byte)(frame + this.state[61]);
               }
               break;
            // These bases step by four per race. For example action 14 with race 1 and frame 3
            // gives 3 + 40 + 4 = 47.
            case 14:
               this.state[6] = 0;
               this.state[7] = (byte)(frame + 40 + (this.game.race << 2));
               break;
            case 15:
               this.state[6] = 0;
               this.state[7] = (byte)(frame + 36);
               break;
            case 16:
               this.state[6] = 0;
               this.state[7] = (byte)(frame + 40);
               break;
            case 17:
               this.state[6] = 0;
               this.state[7] = (byte)(frame + 52 + (this.game.race << 2));
               break;
            case 18:
            case 19:
               this.state[6] = 0;
               this.state[7] = (byte)(frame + 44 + (this.game.race << 2));
               break;
            case 20:
               this.state[6] = 0;
               this.state[7] = (byte)(frame + 64 + (this.game.race << 2));
               break;
            case 21:
            case 22:
               this.state[6] = 0;
               this.state[7] = (byte)(frame + 56 + (this.game.race << 2));
               break;
            // Only race 0 adds the direction. Races 1 and 2 use single fixed animations, and other
            // races keep the previous state[7].
            case 23:
               this.state[6] = 0;
               if (this.game.race == 0)
               {
                  this.state[7] = (byte)(frame + 76);
               }
               else if (this.game.race == 1)
               {
                  this.state[7] = 80;
               }
               else if (this.game.race == 2)
               {
                  this.state[7] = 81;
               }
               break;
            case 24:
               this.state[6] = 0;
               this.state[7] = 72;
               break;
            case 25:
               this.state[6] = 0;
               this.state[7] = (byte)(73 + this.game.race);
               break;
            // Has the same shape as action 23, but any race beyond 2 falls back to animation 89.
            case 26:
               this.state[6] = 0;
               if (this.game.race == 0)
               {
                  this.state[7] = (byte)(frame + 83);
               }
               else if (this.game.race == 1)
               {
                  this.state[7] = 87;
               }
               else if (this.game.race == 2)
               {
                  this.state[7] = 88;
               }
               else
               {
                  this.state[7] = 89;
               }
               break;
            case 27:
               this.state[6] = 0;
               this.state[7] = 90;
               break;
            case 28:
               this.state[6] = 0;
               this.state[7] = 91;
               break;
            case 29:
               this.state[7] = 89;
               break;
            case 30:
               this.state[6] = 0;
               this.state[7] = 82;
               break;
            // Actions 31 to 34 share one animation whatever the direction.
            case 31:
            case 32:
            case 33:
            case 34:
               this.state[6] = 0;
               this.state[7] = 8;
               break;
            case 35:
            case 36:
            case 37:
            case 39:
            case 41:
            case 42:
            case 71:
            case 73:
            case 74:
               this.state[6] = 0;
               if (this.state[62] == 1)
               {
                  this.state[7] = this.state[61];
               }
               else if (this.state[62] == 4)
               {
                  this.state[7] = (byte)(frame + this.state[61]);
               }
               break;
            case 38:
               this.state[6] = 0;
               this.state[7] = 38;
               break;
            case 40:
               this.state[6] = 0;
               this.state[7] = 26;
               break;
            case 70:
               this.state[6] = 0;
               this.state[7] = 90;
               break;
            case 72:
               this.state[6] = 0;
               this.state[7] = 22;
               break;
            // Skill actions get their base from the caller, and addFrame decides whether the
            // direction is added. Actions 78 to 89 restart at frame 0.
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
               this.state[6] = 0;
               this.state[7] = (byte)(base + (addFrame ? frame : 0));
               break;
            // Action 90 works like the skill group above, but state[6] is not reset. Action 92
            // below behaves the same way.
            case 90:
               this.state[7] = (byte)(base + (addFrame ? frame : 0));
               break;
            case 91:
            case 93:
               this.state[6] = 0;
               this.state[7] = (byte)(base + (addFrame ? frame : 0));
               break;
            case 92:
               this.state[7] = (byte)(base + (addFrame ? frame : 0));
               break;
            // Any action code not listed behaves like idle, including the reset of state[12].
            default:
               this.state[12] = 0;
               this.state[6] = 0;
               this.state[7] = (byte)frame;
               break;
         }
   }

   /**
    * Fills a unit's level, speeds, skills, equipment bonuses and HP from row unitIndex of
    * game.screen.unitData and from the item and skill tables. With levelUp it applies only one
    * level's gains instead. It does nothing for units without frames or of type 50. The column
    * reads need the detailed layout, since they write state up to index 75 and use hpValues,
    * skillData and statusTimers.
    */
   final void loadStats(int level, int unitIndex, boolean levelUp)
   {
      if (this.frames != null && (this.typeBits >> 4 & 63) != 50)
      {
         this.stats[25] = (short)level;
         // A level-up past 60 stores 60 and grants nothing. Otherwise it adds 30 max HP and 10 to
         // stats[6], refills the current values from both maxima, and gives the player 3 stat and
         // 3 skill points. The level is the one passed in, so the caller raises it.
         if (levelUp)
         {
            if (this.stats[25] > 60)
            {
               this.stats[25] = 60;
               return;
            }
            else
            {
               this.hpValues[1] += 30;
               this.stats[6] += 10;
               this.hpValues[0] = this.hpValues[1];
               this.stats[4] = this.stats[6];
               this.game.player.statPoints += 3;
               this.game.player.skillPoints += 3;
            }
         }
         else
         {
            // A level of 0 or less asks for one near the player's. It takes the player's stats[25]
            // plus game.random(5) minus 1 and keeps the result within 1..60. With the player at
            // level 60 and a high roll, the clamp brings it back to 60.
            if (this.stats[25] <= 0)
            {
               this.stats[25] = this.game.player.stats[25];
               this.stats[25] += this.game.random(5) - 1;
               if (this.stats[25] < 1)
               {
                  this.stats[25] = 1;
               }
               else if (this.stats[25] > 60)
               {
                  this.stats[25] = 60;
               }
            }

            // unitRow is kept so applyAttack can read the unit's name from column 0 later, and
            // writeState saves it.
            this.unitRow = (short)unitIndex;
            this.state[74] = (byte)TextUtil.readField(this.game.screen.unitData, unitIndex, 11, 0, null, false);
            // Column 12 holds the frame delay state[75] and column 13 the walk step state[22]. The
            // copies in state[31] and state[32] are what update and reset restore after the
            // slowing statuses halve the working values.
            this.state[75] = (byte)TextUtil.readField(this.game.screen.unitData, unitIndex, 12, 0, null, false);
            this.state[31] = this.state[75];
            this.state[22] = (byte)TextUtil.readField(this.game.screen.unitData, unitIndex, 13, 0, null, false);
            this.state[32] = this.state[22];
            this.state[30] = 0;
            // For state[13] 1, columns 14..21 are the eight equipped item ids, stored in
            // stats[15..22]. A value that reads as a negative byte is lifted into 0..255, so -3
            // becomes 253.
            if (this.state[13] == 1)
            {
               for (int slot = 0; slot < 8; ++slot)
               {
                  this.stats[slot + 15] = (short)TextUtil.readField(this.game.screen.unitData, unitIndex, slot + 14, 0, null, false);
                  if (this.stats[slot + 15] < 0)
                  {
                     this.stats[slot + 15] += 256;
                  }
               }
            }
            else
            {
               // Other units read four drop entries of three columns each, starting at column 14.
               // The kind goes to state[50+n], the item id (made 0..255) to stats[16+n] and the
               // chance to state[15+n]. stats[15] comes from column 3.
               this.state[49] = 5;
               this.state[14] = 50;
               this.stats[15] = (short)TextUtil.readField(this.game.screen.unitData, unitIndex, 3, 0, null, false);

               for (int drop = 0; drop < 4; ++drop)
               {
                  byte dropKind = (byte)TextUtil.readField(this.game.screen.unitData, unitIndex, 14 + drop * 3, 0, null, false);
                  short dropItem;
                  if ((dropItem = (byte)TextUtil.readField(this.game.screen.unitData, unitIndex, 15 + drop * 3, 0, null, false)) < 0)
                  {
                     dropItem += 256;
                  }

                  byte dropChance = (byte)TextUtil.readField(this.game.screen.unitData, unitIndex, 16 + drop * 3, 0, null, false);
                  this.state[drop + 50] = dropKind;
                  this.state[drop + 15] = dropChance;
                  this.stats[drop + 16] = dropItem;
               }
            }

            // Four decimal digits packed into one value
            short digits = (short)TextUtil.readField(this.game.screen.unitData, unitIndex, 1, 0, null, false);
            // The digits go most significant first into state[23..26], so 1203 gives 1, 2, 0, 3.
            // state[23] changes facing in chooseDirection, state[24] seeds state[39], state[25]
            // picks the HP bar or label display, and state[26] decides isEnemy.
            int divisor = 1000;

            for (int digit = 0; digit < 4; ++digit)
            {
               this.state[digit + 23] = (byte)(digits / divisor);
               digits -= this.state[digit + 23] * divisor;
               divisor /= 10;
            }

            // state[39] starts from the second digit, and applyAttack turns a 1 here into 2 when
            // the unit is hit.
            this.state[39] = this.state[24];
            // Column 28 is five '%'-separated lists of '/'-separated numbers: equipment row ids,
            // then four values per entry. For example "3/7%1/2%0/0%5/5%9/9" gives two entries, for
            // rows 3 and 7. Each list needs at least as many entries as the first. A shorter list
            // or a non-numeric entry throws from the indexing or from Integer.parseInt, and
            // nothing here catches it.
            String[] text = new String[] { "" };
            TextUtil.readField(this.game.screen.unitData, unitIndex, 28, 0, text, false);
            if (!text[0].equals(""))
            {
               String[] ids = TextUtil.split((text = TextUtil.split(text[0], '%'))[0], '/');
               String[] values1 = TextUtil.split(text[1], '/');
               String[] values2 = TextUtil.split(text[2], '/');
               String[] values3 = TextUtil.split(text[3], '/');
               String[] values4 = TextUtil.split(text[4], '/');
               String[] equipText = new String[] { "" };
               this.equipData = new byte[ids.length][18];

               // Byte 0 and bytes 5..17 of each row come from fields 0..13 of the equipment row's
               // own '%' text. Bytes 1..4 come from the four lists.
               for (int entry = 0; entry < ids.length; ++entry)
               {
                  TextUtil.readField(this.game.screen.equipText, Integer.parseInt(ids[entry]), 0, 0, equipText, false);
                  equipText = TextUtil.split(equipText[0], '%');
                  this.equipData[entry][0] = (byte)Integer.parseInt(equipText[0]);
                  this.equipData[entry][1] = (byte)Integer.parseInt(values1[entry]);
                  this.equipData[entry][2] = (byte)Integer.parseInt(values2[entry]);
                  this.equipData[entry][3] = (byte)Integer.parseInt(values3[entry]);
                  this.equipData[entry][4] = (byte)Integer.parseInt(values4[entry]);
                  this.equipData[entry][5] = (byte)Integer.parseInt(equipText[1]);
                  this.equipData[entry][6] = (byte)Integer.parseInt(equipText[2]);
                  this.equipData[entry][7] = (byte)Integer.parseInt(equipText[3]);
                  this.equipData[entry][8] = (byte)Integer.parseInt(equipText[4]);
                  this.equipData[entry][9] = (byte)Integer.parseInt(equipText[5]);
                  this.equipData[entry][10] = (byte)Integer.parseInt(equipText[6]);
                  this.equipData[entry][11] = (byte)Integer.parseInt(equipText[7]);
                  this.equipData[entry][12] = (byte)Integer.parseInt(equipText[8]);
                  this.equipData[entry][13] = (byte)Integer.parseInt(equipText[9]);
                  this.equipData[entry][14] = (byte)Integer.parseInt(equipText[10]);
                  this.equipData[entry][15] = (byte)Integer.parseInt(equipText[11]);
                  this.equipData[entry][16] = (byte)Integer.parseInt(equipText[12]);
                  this.equipData[entry][17] = (byte)Integer.parseInt(equipText[13]);
               }
            }

            // Column 29 has the form ids%levels; for example "2/5%3/1" gives skill 2 level 3 and
            // skill 5 level 1. Skill ids index skillData directly, so they must stay below 45.
            text[0] = "";
            TextUtil.readField(this.game.screen.unitData, unitIndex, 29, 0, text, false);
            if (!text[0].equals(""))
            {
               String[] parts;
               String[] skillIds = TextUtil.split((parts = TextUtil.split(text[0], '%'))[0], '/');
               String[] skillLevels = TextUtil.split(parts[1], '/');

               for (int entry = 0; entry < skillIds.length; ++entry)
               {
                  byte skill = (byte)Integer.parseInt(skillIds[entry]);
                  // Byte 1 is the skill level that the damage formulas read. Bytes 2 and 4 both
                  // start at the cost from column 4. Byte 3 comes from column 1, and action 6
                  // passes it to spawnEffect.
                  this.skillData[skill][1] = (byte)Integer.parseInt(skillLevels[entry]);
                  this.skillData[skill][3] = (byte)TextUtil.readField(this.game.screen.skillTable, skill, 1, 0, null, false);
                  byte cost = (byte)TextUtil.readField(this.game.screen.skillTable, skill, 4, 0, null, false);
                  this.skillData[skill][2] = cost;
                  this.skillData[skill][4] = cost;
                  this.skillData[skill][6] = (byte)TextUtil.readField(this.game.screen.skillTable, skill, 5, 0, null, false);
                  String[] skillText = new String[] { "" };
                  TextUtil.readField(this.game.screen.skillTable, skill, 11, 0, skillText, false);
                  String[] skillParts = TextUtil.split(skillText[0], '/');
                  // Byte 0 is the first '/' field of the skill's column 11.
                  this.skillData[skill][0] = (byte)Integer.parseInt(skillParts[0]);
               }
            }

            // Column 2 is max HP and goes into hpValues[1]; columns 3..6 go to stats[6..9].
            for (int stat = 0; stat < 5; ++stat)
            {
               if (stat == 0)
               {
                  this.hpValues[1] = TextUtil.readField(this.game.screen.unitData, unitIndex, stat + 2, 0, null, false);
               }
               else
               {
                  this.stats[stat + 5] = (short)TextUtil.readField(this.game.screen.unitData, unitIndex, stat + 2, 0, null, false);
               }
            }

            // stats[10] is the low damage bound and stats[12] the defense, both read by
            // applyAttack. For units other than state[13] 1, the high bound stats[11] is read from
            // column 9 below. Type 1 attackers have both bounds recomputed by applyAttack on every
            // hit.
            this.stats[24] = (short)TextUtil.readField(this.game.screen.unitData, unitIndex, 7, 0, null, false);
            this.stats[10] = (short)TextUtil.readField(this.game.screen.unitData, unitIndex, 8, 0, null, false);
            this.stats[12] = (short)TextUtil.readField(this.game.screen.unitData, unitIndex, 10, 0, null, false);
            // For state[13] 1 the player's equipment rows are rebuilt from the player's
            // stats[15..22]. Each row holds the id, two fixed values, and columns 1 and 14 of its
            // weaponNames row, with zeros elsewhere. Item ids are 1-based, so the table row is the
            // id minus 1.
            if (this.state[13] == 1)
            {
               for (int slot = 0; slot < this.game.player.equipment.length; ++slot)
               {
                  this.game.player.equipment[slot][0] = this.game.player.stats[slot + 15];
                  this.game.player.equipment[slot][1] = 0;
                  this.game.player.equipment[slot][2] = 1;
                  this.game.player.equipment[slot][3] = (short)TextUtil.readField(this.game.screen.weaponNames, this.game.player.stats[slot + 15] - 1, 1, 0, null, false);
                  this.game.player.equipment[slot][4] = 0;
                  this.game.player.equipment[slot][5] = 0;
                  this.game.player.equipment[slot][6] = 0;
                  this.game.player.equipment[slot][7] = 0;
                  this.game.player.equipment[slot][8] = 0;
                  this.game.player.equipment[slot][9] = 0;
                  this.game.player.equipment[slot][10] = (short)TextUtil.readField(this.game.screen.weaponNames, this.game.player.stats[slot + 15] - 1, 14, 0, null, false);
               }

               // Add the bonuses of every equipped item
               for (int slot = 0; slot < 8; ++slot)
               {
                  // A slot value of 0 marks an empty slot, which adds nothing.
                  if (this.stats[slot + 15] != 0)
                  {
                     short statMask = (short)TextUtil.readField(this.game.screen.weaponNames, this.stats[slot + 15] - 1, 2, 0, null, false);
                     short defense = (short)TextUtil.readField(this.game.screen.weaponNames, this.stats[slot + 15] - 1, 7, 0, null, false);
                     this.stats[12] += defense;
                     short attack = (short)TextUtil.readField(this.game.screen.weaponNames, this.stats[slot + 15] - 1, 6, 0, null, false);
                     this.stats[23] += attack;
                     byte column = 0;
                     // Bits 0..4 of the stat mask select stats[5..9], and their values come from
                     // consecutive columns starting at 3, in bit order. So mask 5 (bits 0 and 2)
                     // reads column 3 for stats[5] and column 4 for stats[7]. Bit 0 also raises
                     // max HP.
                     if (statMask > 0)
                     {
                        for (int bit = 0; bit < 5; ++bit)
                        {
                           if ((statMask >> bit & 1) == 1)
                           {
                              short bonus = (short)TextUtil.readField(this.game.screen.weaponNames, this.stats[slot + 15] - 1, column + 3, 0, null, false);
                              this.stats[bit + 5] += bonus;
                              if (bit == 0)
                              {
                                 this.hpValues[1] += bonus;
                              }

                              ++column;
                           }
                        }
                     }

                     // Bits 0..7 of the effect mask add columns 9 onward into statusTimers[0..7],
                     // the equipment effect bonuses, which update never counts down. applyAttack
                     // reads them for crit, dodge, defense reduction, life steal and on-hit status
                     // chances.
                     short effectMask;
                     if ((effectMask = (short)TextUtil.readField(this.game.screen.weaponNames, this.stats[slot + 15] - 1, 8, 0, null, false)) < 0)
                     {
                        effectMask += 256;
                     }

                     if (effectMask > 0)
                     {
                        byte effectColumn = 0;

                        for (int bit = 0; bit < 8; ++bit)
                        {
                           if ((effectMask >> bit & 1) == 1)
                           {
                              short bonus = (short)TextUtil.readField(this.game.screen.weaponNames, this.stats[slot + 15] - 1, effectColumn + 9, 0, null, false);
                              this.statusTimers[bit] += bonus;
                              ++effectColumn;
                           }
                        }
                     }
                  }
               }

               // Add set bonuses once enough pieces of a set are equipped
               byte firstSet = 0;
               byte secondSet = 0;
               byte thirdSet = 0;
               byte fourthSet = 0;

               for (int slot = 0; slot < 8; ++slot)
               {
                  byte setId = (byte)TextUtil.readField(this.game.screen.weaponNames, this.stats[slot + 15] - 1, 17, 0, null, false);
                  byte setSize = (byte)TextUtil.readField(this.game.screen.weaponNames, this.stats[slot + 15] - 1, 16, 0, null, false);
                  // Each set id is handled once, at its first piece, and up to four ids are
                  // remembered in firstSet..fourthSet. A set counts when at least setSize of the
                  // eight slots carry it. Every piece of that set then adds its own set-mask
                  // bonuses (column 18, bits 0..7) from column 19 onward to statusTimers. For
                  // example two pieces of a size-2 set both add their set bonuses once.
                  if (setId > 0 && firstSet != setId && secondSet != setId && thirdSet != setId && fourthSet != setId)
                  {
                     if (firstSet == 0)
                     {
                        firstSet = setId;
                     }
                     else if (secondSet == 0)
                     {
                        secondSet = setId;
                     }
                     else if (thirdSet == 0)
                     {
                        thirdSet = setId;
                     }
                     else if (fourthSet == 0)
                     {
                        fourthSet = setId;
                     }

                     byte count = 0;

                     for (int other = 0; other < 8; ++other)
                     {
                        if (TextUtil.readField(this.game.screen.weaponNames, this.stats[other + 15] - 1, 17, 0, null, false) == setId)
                        {
                           ++count;
                        }
                     }

                     if (count >= setSize)
                     {
                        for (int other = 0; other < 8; ++other)
                        {
                           if (TextUtil.readField(this.game.screen.weaponNames, this.stats[other + 15] - 1, 17, 0, null, false) == setId)
                           {
                              short setMask;
                              if ((setMask = (short)TextUtil.readField(this.game.screen.weaponNames, this.stats[other + 15] - 1, 18, 0, null, false)) < 0)
                              {
                                 setMask += 256;
                              }

                              if (setMask > 0)
                              {
                                 byte setColumn = 0;

                                 for (int bit = 0; bit < 8; ++bit)
                                 {
                                    if ((setMask >> bit & 1) == 1)
                                    {
                                       short bonus = (short)TextUtil.readField(this.game.screen.weaponNames, this.stats[other + 15] - 1, setColumn + 19, 0, null, false);
                                       this.statusTimers[bit] += bonus;
                                       ++setColumn;
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
            else
            {
               // For these units stats[11] is the high damage bound.
               this.stats[11] = (short)TextUtil.readField(this.game.screen.unitData, unitIndex, 9, 0, null, false);
            }

            // stats[14] is the experience the player gains when this unit dies, and rank adds to
            // crit chance in applyAttack. Current HP and stats[4] then start full.
            this.stats[14] = (short)TextUtil.readField(this.game.screen.unitData, unitIndex, 26, 0, null, false);
            this.rank = (byte)TextUtil.readField(this.game.screen.unitData, unitIndex, 27, 0, null, false);
            this.hpValues[0] = this.hpValues[1];
            this.stats[4] = this.stats[6];
            return;
         }
      }
   }

   /**
    * Puts the unit on tile (tileX, tileY), with state[2..3] keeping the starting tile, and fills
    * its pixel position in stats[0..1] from game.tileToPixel. It leaves state[7] at -1, so
    * setState must run before the unit animates. With frames, the body box comes from frame 0 of
    * animation 0, and boxWidth and boxHeight from that frame's screen bounds. Without frames,
    * spriteSet is -1 and typeBits keeps its earlier value.
    */
   final void place(int tileX, int tileY, short[][] frames, int typeBits, int script, int spriteSet)
   {
      this.state[0] = this.state[2] = (byte)tileX;
      this.state[1] = this.state[3] = (byte)tileY;
      // state[27] and state[28] at -1 mean no walk target. detailed records the layout for
      // writeState and readState.
      if (this.state.length > 14)
      {
         this.state[27] = -1;
         this.state[28] = -1;
         this.detailed = true;
      }
      else
      {
         this.detailed = false;
      }

      this.inView = false;
      this.game.tileToPixel(this.state[2], this.state[3], this.stats);
      // state[8] is the event script id used by onDeath, hasEventEntry and runScript; 0 means
      // none.
      this.state[8] = (byte)script;
      this.state[7] = -1;
      this.spriteSet = -1;
      if (frames != null)
      {
         this.typeBits = typeBits;
         this.frames = frames;
         this.spriteSet = spriteSet;
         this.loadAnimData(0, 0, 2);
         short[] bounds = new short[] { 0, 0, 0, 0 };
         this.game.screen.toScreen(tileX, tileY, this.frames[0][0], bounds, -1);
         this.boxWidth = (short)(bounds[2] - bounds[0]);
         this.boxHeight = (short)(bounds[3] - bounds[1]);
      }

      // stats[2] is a countdown in update that calls reset when it reaches zero; 0 leaves it idle.
      this.stats[2] = 0;
      this.turnDone = false;
      this.moved = false;
      this.attacked = false;
   }

   /**
    * Modes below 2 return the pixel y. Otherwise the value orders units by tile row, then by
    * decreasing column. Tile (3, 5) gives 5 * 100 + 100 - 3 = 597, and tile (4, 5) gives 596. Rows
    * do not overlap while tile x stays in 0..99.
    */
   final int getDepth(int mode)
   {
      if (mode < 2)
      {
         return this.stats[1];
      }
      else
      {
         return this.state[1] * 100 + 100 - this.state[0];
      }
   }

   /**
    * Decides whether the unit touches the visible area and records the answer in inView. Units
    * without frames test their tile against the window in game.offsets[2..5] with one tile of
    * margin, so with offsets[2] at 10, tile x 9 still counts. Units with frames test the screen
    * bounds of the current frame against clip, and one without an animation is never visible. Any
    * change of inView sets bit 2 of game.dirtyFlags.
    */
   final boolean isInView(short[] clip)
   {
      boolean visibleNow;
      if (visibleNow = this.state[7] >= 0 || this.frames == null)
      {
         if (this.frames == null)
         {
            visibleNow = this.state[0] >= this.game.offsets[2] - 1 && this.state[0] < this.game.offsets[4] + 1 && this.state[1] >= this.game.offsets[3] - 1 && this.state[1] < this.game.offsets[5] + 1;
         }
         else
         {
            short[] bounds = new short[] { 0, 0, 0, 0 };
            int x = this.stats[0] + this.game.offsets[6] - this.game.camera.x;
            int y = this.stats[1] + this.game.offsets[7] - this.game.camera.y;

            short[] current;
            // A stale animation index or a missing animation falls back to frame id 0.
            try
            {
               current = this.frames[this.state[7]];
            }
            catch (Exception e)
            {
               current = null;
            }

            int frame;
            try
            {
               // A frame index past the end is clamped to the last frame, as in draw.
               frame = Math.min(this.state[6], current.length - 1);
            }
            catch (Exception e)
            {
               frame = 0;
            }

            this.game.screen.toScreen(x, y, current == null ? 0 : current[frame], bounds, -1);
            visibleNow = TextUtil.intersects(clip, bounds);
         }
      }

      if (this.inView != visibleNow)
      {
         this.game.dirtyFlags |= 2;
         this.inView = visibleNow;
      }

      return visibleNow;
   }

   /**
    * Draws the unit at its position shifted by offsets[6..7] and the camera, with the frame
    * clamped to the last one of its animation. For the detailed layout it then draws the HP bar
    * and the effect overlays. The player is skipped while hidden.
    */
   final void draw(Graphics g, short[] clip)
   {
      if (this != this.game.player || !this.game.player.hidden)
      {
         if (this.state[7] >= 0)
         {
            int x = this.stats[0] + this.game.offsets[6] - this.game.camera.x;
            int y = this.stats[1] + this.game.offsets[7] - this.game.camera.y;
            this.game.screen.drawSprite(g, this.frames[this.state[7]], x, y, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, clip);
            if (this.state.length > 14)
            {
               int index;
               // Draws a red fill on a black outline for state[25] 2 while hpBarTimer runs. The
               // fill is (boxWidth - 1) * HP / max HP wide, so a box 33 wide at 50 of 200 HP fills
               // 8 pixels.
               if (this.state[25] == 2 && this.hpBarTimer > 0)
               {
                  g.setColor(0);
                  g.drawRect(x - this.boxWidth / 2, y - this.boxHeight, this.boxWidth, 4);
                  g.setColor(16711680);
                  g.fillRect(x - this.boxWidth / 2 + 1, y - this.boxHeight + 1, (this.boxWidth - 1) * this.hpValues[0] / this.hpValues[1], 3);
               }

               // state[47] and state[48] count down in update from the length of their effect
               // animation, and the frame drawn is the length minus the counter. A 6-frame effect
               // therefore plays frames 0..5 as the counter drops from 6 to 1. A dodge in
               // applyAttack starts state[48].
               if (this.state[47] > 0)
               {
                  this.game.screen.drawSprite(g, this.game.screen.frameSets[this.game.slots[0][1]][1], x, y, this.game.screen.frameSets[this.game.slots[0][1]][1].length - this.state[47], -1, clip);
               }

               // Each running status with an overlay (timers 9, 11 and 13) uses the first frame
               // set in game.slots[1] whose sprite type field matches, or slot 0 when none does.
               // The overlay plays by the global tick counter.
               if (this.statusTimers != null && this.statusTimers[9] > 0)
               {
                  index = 0;

                  for (int slot = 0; slot < this.game.slots[1].length; ++slot)
                  {
                     short item = this.game.slots[1][slot];
                     if ((this.game.screen.spriteInfo[item] >> 4 & 63) == 54)
                     {
                        index = slot;
                        break;
                     }
                  }

                  this.game.screen.drawSprite(g, this.game.screen.frameSets[this.game.slots[1][index]][0], x, y - this.boxHeight, this.game.ticks[0], -1, clip);
               }

               if (this.statusTimers != null && this.statusTimers[11] > 0)
               {
                  index = 0;

                  for (int slot = 0; slot < this.game.slots[1].length; ++slot)
                  {
                     short item = this.game.slots[1][slot];
                     if ((this.game.screen.spriteInfo[item] >> 4 & 63) == 60)
                     {
                        index = slot;
                        break;
                     }
                  }

                  this.game.screen.drawSprite(g, this.game.screen.frameSets[this.game.slots[1][index]][0], x, y, this.game.ticks[0], -1, clip);
               }

               if (this.statusTimers != null && this.statusTimers[13] > 0)
               {
                  index = 0;

                  for (int slot = 0; slot < this.game.slots[1].length; ++slot)
                  {
                     short item = this.game.slots[1][slot];
                     if ((this.game.screen.spriteInfo[item] >> 4 & 63) == 61)
                     {
                        index = slot;
                        break;
                     }
                  }

                  // During actions 11 and 12 this overlay is drawn 60 pixels up instead of 20.
                  if (this.state[10] == 11 || this.state[10] == 12)
                  {
                     this.game.screen.drawSprite(g, this.game.screen.frameSets[this.game.slots[1][index]][0], x, y - 60, this.game.ticks[0], -1, clip);
                  }
                  else
                  {
                     this.game.screen.drawSprite(g, this.game.screen.frameSets[this.game.slots[1][index]][0], x, y - 20, this.game.ticks[0], -1, clip);
                  }
               }

               if (this.state[48] > 0)
               {
                  this.game.screen.drawSprite(g, this.game.screen.frameSets[this.game.slots[0][1]][2], x, y, this.game.screen.frameSets[this.game.slots[0][1]][2].length - this.state[48], -1, clip);
               }
            }

         }
      }
   }

   /**
    * Draws the hit spark and floating damage numbers of a detailed unit. state[43] counts down
    * from the spark length, like state[47]. state[45] 0 uses set 0 with the variant stored in
    * facing, 4 is the critical spark from set 1 variant 0, and 5 uses set 1 variant 1.
    */
   final void drawPopups(Graphics g, short[] clip)
   {
      if (this.state[7] >= 0)
      {
         int x = this.stats[0] + this.game.offsets[6] - this.game.camera.x;
         int y = this.stats[1] + this.game.offsets[7] - this.game.camera.y;
         if (this.state.length > 14)
         {
            if (this.state[43] > 0)
            {
               int set = 0;
               byte variant = 0;
               if (this.state[45] == 0)
               {
                  variant = this.facing;
               }
               else if (this.state[45] == 4)
               {
                  set = 1;
                  variant = 0;
               }
               else if (this.state[45] == 5)
               {
                  set = 1;
                  variant = 1;
               }

               this.game.screen.drawSprite(g, this.game.screen.frameSets[this.game.slots[0][set]][variant], x, y - 5, this.game.screen.frameSets[this.game.slots[0][set]][variant].length - this.state[43], -1, clip);
               // On the first frame of a critical spark on any unit other than the player,
               // game.player.critChance is set to 10.
               if (set == 1 && this != this.game.player && this.state[43] == this.game.screen.frameSets[this.game.slots[0][1]][0].length)
               {
                  this.game.player.critChance = 10;
               }
            }

            // Each popup is {damage, countdown, multiplier}. A multiplier above 10 marks a
            // critical hit and uses damageTexts; otherwise hitTexts is used. The frame is the text
            // animation length minus the countdown, so it runs forward as update counts down.
            if (this.popups != null)
            {
               for (int index = 0; index < this.popups.size(); ++index)
               {
                  int[] popup;
                  if ((popup = (int[])this.popups.elementAt(index))[2] > 10)
                  {
                     this.game.screen.drawText(g, this.game.screen.damageTexts, x, y - this.boxHeight / 2, ((short[])this.game.screen.damageTexts.elementAt(1)).length - popup[1], new StringBuffer().append(popup[0]).append("").toString(), clip);
                  }
                  else
                  {
                     this.game.screen.drawText(g, this.game.screen.hitTexts, x, y - this.boxHeight / 2, ((short[])this.game.screen.hitTexts.elementAt(1)).length - popup[1], new StringBuffer().append(popup[0]).append("").toString(), clip);
                  }
               }
            }

         }
      }
   }

   /**
    * Draws overlayFrames above the unit at its position plus offsets[6..7]; unlike draw, it does
    * not subtract the camera. It uses the frame index state[6], clamped to the overlay length.
    */
   final void drawOverlay(Graphics g, short[] clip)
   {
      if (this.overlayFrames != null)
      {
         this.game.screen.drawSprite(g, this.overlayFrames, this.stats[0] + this.game.offsets[6], this.stats[1] + this.game.offsets[7] - this.boxHeight + this.game.cellSize[1] / 2, Math.min(this.state[6], this.overlayFrames.length - 1), -1, clip);
      }
   }

   /**
    * Plays variant hitAnimIndex - 1 of the first slots[1] frame set with sprite type 52, one frame
    * per call. After the last frame both hitAnimFrame and hitAnimIndex go back to 0, which stops
    * it; setting hitAnimIndex positive starts it.
    */
   final void drawHitAnim(Graphics g)
   {
      if (this.hitAnimIndex > 0)
      {
         int index = 0;

         for (int slot = 0; slot < this.game.slots[1].length; ++slot)
         {
            short item = this.game.slots[1][slot];
            if ((this.game.screen.spriteInfo[item] >> 4 & 63) == 52)
            {
               index = slot;
               break;
            }
         }

         this.game.screen.drawSprite(g, this.game.screen.frameSets[this.game.slots[1][index]][this.hitAnimIndex - 1], this.stats[0] + this.game.offsets[6], this.stats[1] + this.game.offsets[7] - this.boxHeight, this.hitAnimFrame, -1, null);
         ++this.hitAnimFrame;
         if (this.hitAnimFrame > this.game.screen.frameSets[this.game.slots[1][index]][this.hitAnimIndex - 1].length - 1)
         {
            this.hitAnimFrame = 0;
            this.hitAnimIndex = 0;
         }

         return;
      }
   }

   /**
    * Input hook. update calls it every tick for state[13] 1 units unless the game is paused or
    * statuses 9 or 11 run. This version does nothing.
    */
   void onAction(int keys, boolean redrawn, int pressed)
   {
   }

   /**
    * Hook polled by actions 11, 29, 90 and 92; a true result from action 11 makes update return
    * true at once. This version always returns false.
    */
   boolean tryStep(int type, byte action)
   {
      return false;
   }

   /**
    * Runs when the death animation ends. A unit with a script queues an EventScript built with 2
    * as its second argument and switches drawState to 4, the same steps used wherever a script is
    * queued. It then goes idle and clears state[7], which leaves it inactive and undrawn.
    */
   void onDeath()
   {
      if (this.state[8] > 0)
      {
         EventScript script = new EventScript(this.state[8], 2, this.game.mapSlot(-1, this.state[8], 0, false), this, true);
         this.game.activeScripts.addElement(script);
         this.game.screen.drawState = 4;
         this.game.register(0, 18, true);
      }

      this.setState(this.state[9], this.state[11], 0, 0, true);
      this.state[7] = -1;
   }

   /**
    * Reads what writeState wrote, field for field. allocate runs first so state has the layout's
    * length. state and bodyBox carry no length prefix, so their sizes come from allocate and the
    * constructor. Arrays read by TextUtil.readArray replace the ones allocate made. Skill rows are
    * always read as 8 bytes, and an equipment count of 0 leaves equipData untouched.
    */
   final void readState(DataInputStream stream) throws IOException
   {
      this.detailed = stream.readBoolean();
      this.allocate(this.detailed);
      this.hpValues = (int[])TextUtil.readArray(stream, 0, 1);
      this.stats = (short[])TextUtil.readArray(stream, 0, 2);
      this.overlayFrames = (short[])TextUtil.readArray(stream, 0, 2);
      stream.read(this.state);
      this.hitBoxes = (short[])TextUtil.readArray(stream, 0, 2);
      stream.read(this.bodyBox);
      this.boxHeight = stream.readShort();
      this.boxWidth = stream.readShort();
      this.spriteSet = stream.readInt();
      this.typeBits = stream.readInt();
      if (this.state.length > 14)
      {
         this.unitRow = stream.readShort();
         this.statusTimers = (short[])TextUtil.readArray(stream, 0, 2);
         int skillCount = stream.readInt();
         this.skillData = new byte[skillCount][8];

         for (int index = 0; index < skillCount; ++index)
         {
            stream.read(this.skillData[index]);
         }

         byte equipCount;
         if ((equipCount = stream.readByte()) != 0)
         {
            this.equipData = new byte[equipCount][];

            for (int index = 0; index < equipCount; ++index)
            {
               byte length = stream.readByte();
               this.equipData[index] = new byte[length];
               stream.read(this.equipData[index]);
            }
         }

         this.rank = stream.readByte();
         this.cooldown = stream.readShort();
         this.buffTimer = stream.readShort();
         this.dodgeTimer = stream.readShort();
      }

   }

   /**
    * The detailed tail stores the skill rows raw after their count, and the equipment rows each
    * after a one-byte length. A null equipData is written as count 0.
    */
   final void writeState(DataOutputStream stream) throws IOException
   {
      // detailed comes first so readState can allocate the right layout before reading state.
      stream.writeBoolean(this.detailed);
      TextUtil.writeArray(stream, this.hpValues, 1);
      TextUtil.writeArray(stream, this.stats, 2);
      TextUtil.writeArray(stream, this.overlayFrames, 2);
      stream.write(this.state);
      TextUtil.writeArray(stream, this.hitBoxes, 2);
      stream.write(this.bodyBox);
      stream.writeShort(this.boxHeight);
      stream.writeShort(this.boxWidth);
      stream.writeInt(this.spriteSet);
      stream.writeInt(this.typeBits);
      if (this.state.length > 14)
      {
         stream.writeShort(this.unitRow);
         TextUtil.writeArray(stream, this.statusTimers, 2);
         // readState reads each skill row back as 8 bytes, so rows written here must keep that
         // length.
         stream.writeInt(this.skillData.length);

         for (int index = 0; index < this.skillData.length; ++index)
         {
            stream.write(this.skillData[index]);
         }

         if (this.equipData == null)
         {
            stream.writeByte(0);
         }
         else
         {
            stream.writeByte(this.equipData.length);

            for (int index = 0; index < this.equipData.length; ++index)
            {
               stream.writeByte(this.equipData[index].length);
               stream.write(this.equipData[index]);
            }
         }

         stream.writeByte(this.rank);
         stream.writeShort(this.cooldown);
         stream.writeShort(this.buffTimer);
         stream.writeShort(this.dodgeTimer);
      }

   }

   // Picks the cardinal directions toward the given pixel position and writes
   // them into dirs[0..4].
   final void chooseDirection(byte[] dirs, int targetX, int targetY)
   {
      // The target is pushed ten times as far from the unit before conversion, so a target only a
      // few pixels away still lands on another tile. A target 3 pixels to the right becomes 30
      // pixels to the right.
      int farX = (targetX - this.stats[0]) * 10 + this.stats[0];
      int farY = (targetY - this.stats[1]) * 10 + this.stats[1];
      short[] tile;
      // Direction codes are 0 when the tile difference is mostly positive y, 2 for negative y, 1
      // for positive x and 3 for negative x; a tie goes to the x axis. dirs[0] is the main
      // direction, dirs[1] and dirs[2] the two on the other axis, dirs[3] the opposite and dirs[4]
      // the facing used for the animation. For example a difference of (1, 4) gives {0, 1, 3, 2,
      // 0}.
      int dx = (tile = this.game.convert(farX, farY, null, true))[0] - this.state[0];
      int dy;
      if (Math.abs(dy = tile[1] - this.state[1]) > Math.abs(dx))
      {
         if (dy > 0)
         {
            dirs[0] = 0;
            dirs[4] = 0;
            dirs[3] = 2;
         }
         else
         {
            dirs[0] = 2;
            dirs[4] = 2;
            dirs[3] = 0;
         }

         if (dx > 0)
         {
            dirs[1] = 1;
            dirs[2] = 3;
            // With state[23] 3, facing differs from the main direction in two cases. A mostly
            // upward move (2) to the right faces 1. A mostly downward move whose x difference is 0
            // or less faces 3.
            if (this.state[23] == 2)
            {
               if (dirs[0] == 2)
               {
                  return;
               }
            }
            else if (this.state[23] == 3 && dirs[0] == 2)
            {
               dirs[4] = 1;
               return;
            }
         }
         else
         {
            dirs[1] = 3;
            dirs[2] = 1;
            if (this.state[23] == 2)
            {
               if (dirs[0] == 0 && dx < 0)
               {
                  return;
               }
            }
            else if (this.state[23] == 3 && dirs[0] == 0)
            {
               dirs[4] = 3;
               return;
            }
         }
      }
      else
      {
         if (dx > 0)
         {
            dirs[0] = 1;
            dirs[4] = 1;
            dirs[3] = 3;
         }
         else
         {
            dirs[0] = 3;
            dirs[4] = 3;
            dirs[3] = 1;
         }

         if (dy > 0)
         {
            dirs[1] = 0;
            dirs[2] = 2;
         }
         else
         {
            dirs[1] = 2;
            dirs[2] = 0;
         }
      }

   }

   /**
    * raw returns the 6-bit type field. Otherwise the field is reduced to a side: 1 for types 2..46
    * and 0 for the rest, including type 1 and types 47 and up. applyAttack hits only targets on
    * the other side. So a type 1 and a type 10 unit can hit each other, while two type 10 units
    * cannot.
    */
   final int getType(boolean raw)
   {
      int type = this.typeBits >> 4 & 63;
      if (raw)
      {
         return type;
      }
      else
      {
         if (type > 1 && type < 47)
         {
            return 1;
         }

         return 0;
      }
   }

   // Picks three distinct non-zero tile offsets around the unit
   private void scatter(int count)
   {
      // Draws x and y offsets from game.random(6) - 3, retrying until three of them are non-zero
      // and pairwise different. It then adds them to the unit's pixel position divided by 16 to
      // fill scatterTiles[0..2]. For example a unit at pixel (80, 48) with offset (2, -1) gets
      // tile (7, 2).
      byte[][] offsets = new byte[3][2];
      int picked = 0;

      while (true)
      {
         while (picked < 3)
         {
            offsets[picked][0] = (byte)(this.game.random(6) - 3);
            offsets[picked][1] = (byte)(this.game.random(6) - 3);
            if (picked == 0)
            {
               if (offsets[picked][0] != 0 || offsets[picked][1] != 0)
               {
                  ++picked;
               }
            }
            else if (picked == 1)
            {
               if ((offsets[picked][0] != 0 || offsets[picked][1] != 0) && (offsets[picked][0] != offsets[0][0] || offsets[picked][1] != offsets[0][1]))
               {
                  ++picked;
               }
            }
            else if (picked == 2 && (offsets[picked][0] != 0 || offsets[picked][1] != 0) && (offsets[picked][0] != offsets[0][0] || offsets[picked][1] != offsets[0][1]) && (offsets[picked][0] != offsets[1][0] || offsets[picked][1] != offsets[1][1]))
            {
               ++picked;
            }
         }

         for (int index = 0; index < 3; ++index)
         {
            this.scatterTiles[index][0] = (byte)(this.stats[0] / 16 + offsets[index][0]);
            this.scatterTiles[index][1] = (byte)(this.stats[1] / 16 + offsets[index][1]);
         }

         return;
      }
   }

   /**
    * Reports whether the unit's script has an entry for event 4 at the current map slot. Each
    * entry keeps its event in bits 28..31 and its slot in bits 24..27, where slot 0 applies
    * everywhere; 0x42000000 is event 4 for slot 2. The answer is false for units with frames and a
    * type of 0 or less, for units without a script, for a null script and for a slot of 16 or
    * more.
    */
   final boolean hasEventEntry(int trigger)
   {
      if ((this.typeBits >> 4 & 63) <= 0 && this.frames != null)
      {
         return false;
      }
      else if (this.state[8] > 0)
      {
         int[] defs = this.game.scripts[this.state[8]];
         byte level = this.game.mapSlot(-1, this.state[8], 0, false);
         int event = 4;
         int[] entries = defs;
         if (defs != null && level < 16)
         {
            boolean found = false;

            for (int index = 0; index < entries.length; ++index)
            {
               int entryLevel;
               if ((entries[index] >> 28 & 15) == event && ((entryLevel = entries[index] >> 24 & 15) == 0 || entryLevel == level) && (event == 4 || event == 7 || event == 1))
               {
                  found = true;
                  break;
               }
            }

            return found;
         }
         else
         {
            return false;
         }
      }
      else
      {
         return false;
      }
   }

   /**
    * Starts the unit's script at once through scriptRunner.execute and returns its result. If the
    * program counter stops before the end of the script, the script joins activeScripts with
    * drawState 4 so it can continue later. Units with frames and a type of 0 or less, and units
    * without a script, get false.
    */
   final boolean runScript(int trigger)
   {
      if ((this.typeBits >> 4 & 63) <= 0 && this.frames != null)
      {
         return false;
      }
      else if (this.state[8] > 0)
      {
         EventScript script = new EventScript(this.state[8], 1, this.game.mapSlot(-1, this.state[8], 0, false), this);
         boolean result = this.game.scriptRunner.execute(script);
         if (this.game.scripts[this.state[8]] != null && script.pc != this.game.scripts[this.state[8]].length)
         {
            this.game.activeScripts.addElement(script);
            this.game.screen.drawState = 4;
            this.game.register(0, 18, true);
         }

         return result;
      }
      else
      {
         return false;
      }
   }

   // Per-frame driver: ticks timers, advances the animation and runs the
   // behaviour of the current action (state[10]).
   final boolean update(int keys, int pressed)
   {
      int type = this.typeBits >> 4 & 63;
      boolean redraw = false;
      boolean finished = false;
      // The frame step and timers run only for units with an animation; the action switch below
      // runs either way.
      if (this.state[7] >= 0 && this.frames != null)
      {
         // frameCounter wraps at 126 and is zeroed on each frame step, so frameCounter % speed ==
         // 0 holds on the tick of a step, or on every tick when speed is below 2. The hit code in
         // the action cases uses the same test, so each hit frame applies its damage once.
         ++this.frameCounter;
         this.frameCounter %= 126;
         // The default speed is the low four bits of typeBits. For every type except 50 it is
         // replaced below by state[75] times delayFactor.
         int speed = this.typeBits & 15;
         // Type 50 units skip every timer, countdown and popup below.
         if (type != 50)
         {
            // state[43] is the spark counter. At the first countdown of a critical spark the
            // camera switches to mode 3 with target 0.
            if (this.state[43] > 0)
            {
               --this.state[43];
               if (this.state[45] == 4 && this.state[43] == this.game.screen.frameSets[this.game.slots[0][1]][0].length - 1)
               {
                  this.game.camera.mode = 3;
                  this.game.camera.target = 0;
               }
            }

            if (this.state[47] > 0)
            {
               --this.state[47];
            }

            if (this.state[48] > 0)
            {
               --this.state[48];
            }

            if (this.hpBarTimer > 0)
            {
               --this.hpBarTimer;
               // For a label unit (state[25] 3), the end of its timer hides the player's label.
               if (this.hpBarTimer == 0 && this.state[25] == 3)
               {
                  this.game.player.hasLabel = false;
               }
            }

            // Status 13 drains 2% of max HP every 60 ticks
            if (this.game.ticks[0] % 60 == 0 && this.statusTimers[13] > 0)
            {
               // A max of 2000 loses (2000 << 1) / 100 = 40 each time. The death path below is the
               // same one that action 8 uses.
               this.hpValues[0] -= (this.hpValues[1] << 1) / 100;
               if (this.hpValues[0] <= 0)
               {
                  this.hpValues[0] = 0;
                  // Entering death sets state[46] to 7, raises the static unitDying flag and
                  // switches to action 5. Case 5 lowers the flag once the death animation ends.
                  this.state[46] = 7;
                  BattleUnit.unitDying = true;
                  this.setState(this.state[9], this.state[11], 5, 0, true);
               }
            }

            // Timers count down every other tick
            if (this.game.ticks[0] % 2 == 0)
            {
               // Countdown statuses live in statusTimers[8..13]. While timer 8 runs, state[75] is
               // half of state[31], so a saved delay of 4 becomes 2 and frames advance twice as
               // often. Timer 10 halves the walk step state[22]. When either timer ends, both
               // values return to their saved copies.
               for (int status = 0; status < 6; ++status)
               {
                  if (this.statusTimers[status + 8] > 0)
                  {
                     if (status == 0)
                     {
                        this.state[75] = (byte)(this.state[31] / 2);
                        this.state[22] = this.state[32];
                     }
                     else if (status == 2)
                     {
                        this.state[22] = (byte)(this.state[32] / 2);
                     }

                     --this.statusTimers[status + 8];
                     if (this.statusTimers[status + 8] <= 0 && (status == 0 || status == 2))
                     {
                        this.state[75] = this.state[31];
                        this.state[22] = this.state[32];
                     }
                  }
               }

               if (this.cooldown > 0)
               {
                  --this.cooldown;
                  if (this.cooldown <= 0)
                  {
                     this.cooldown = 0;
                  }
               }

               if (this.buffTimer > 0)
               {
                  --this.buffTimer;
                  if (this.buffTimer <= 0)
                  {
                     this.buffTimer = 0;
                  }
               }

               if (this.dodgeTimer > 0)
               {
                  --this.dodgeTimer;
                  if (this.dodgeTimer <= 0)
                  {
                     this.dodgeTimer = 0;
                  }
               }

               // The three statusActive slots count statusLeft down on the same every-other-tick
               // rhythm, so the 450 set by action 30 lasts about 900 ticks.
               for (int status = 0; status < this.statusActive.length; ++status)
               {
                  if (this.statusActive[status] == 1 && this.statusLeft[status] > 0)
                  {
                     --this.statusLeft[status];
                     if (this.statusLeft[status] <= 0)
                     {
                        this.statusLeft[status] = 0;
                        this.statusActive[status] = 0;
                     }
                  }
               }
            }

            // Popup countdowns drive the damage text animation, and a popup is removed when its
            // countdown reaches zero.
            if (this.popups != null && this.popups.size() != 0)
            {
               for (int index = 0; index < this.popups.size(); ++index)
               {
                  int[] popup;
                  if ((popup = (int[])this.popups.elementAt(index))[1] > 0)
                  {
                     --popup[1];
                     if (popup[1] <= 0)
                     {
                        this.popups.removeElementAt(index);
                     }
                  }
               }
            }

            // Example: state[75] 3 and delayFactor 2 give 6, so the frame advances on every sixth
            // tick. A product below 2 advances every tick.
            speed = this.state[75] * this.delayFactor;
         }

         if (speed < 2 || this.frameCounter % speed == 0)
         {
            this.frameCounter = 0;
            // The step limit is the longer of the animation and the overlay. An overlay longer
            // than the sprite keeps playing while draw holds the sprite on its last frame.
            int length = this.frames[this.state[7]].length;
            if (this.overlayFrames != null && length < this.overlayFrames.length)
            {
               length = this.overlayFrames.length;
            }

            if (this.state[6] + 1 < length)
            {
               // applyAttack sets hitStop with hitStopFrames 0, so the next frame step takes the
               // counter to -1, clears hitStop and still advances. Until that step, hitStop keeps
               // action 3 from applying another hit.
               if (this.hitStopFrames >= 0)
               {
                  --this.hitStopFrames;
                  if (this.hitStopFrames < 0)
                  {
                     this.hitStopFrames = 0;
                     this.hitStop = false;
                  }
               }

               if (!this.hitStop)
               {
                  ++this.state[6];
                  if (this.overlayFrames != null && this.state[6] == (this.overlayFrames.length << 1) / 3)
                  {
                  }
               }
            }
            else if (!this.game.waitingMove)
            {
               // Only when game.waitingMove is clear does the animation wrap to frame 0 and flag
               // finished, which the action cases use to move on. Otherwise the last frame is held
               // and only turnDone is set.
               this.state[6] = 0;
               finished = true;
            }
            else
            {
               this.turnDone = true;
            }

            if (this.state[6] < this.frames[this.state[7]].length)
            {
               // Mode 0 refreshes delayFactor for the frame just reached.
               this.loadAnimData(this.state[7], this.state[6], 0);
            }

            this.game.dirtyFlags |= 1;
            redraw = true;
         }
      }

      // Per-action behaviour. Most attack cases test bit 1 of loadAnimData mode 1, which is set
      // only when the current frame carries hit boxes. They then offset each box by the unit's
      // position and pass it to applyAttack, so frame 0 never hits. When the animation ends they
      // usually return to idle through setState.
      switch (this.state[10])
      {
         case 0:
            // state[4] counts down by one each tick while idle.
            if (this.state[4] > 0)
            {
               --this.state[4];
            }

            if (finished)
            {
               // Units of type above 1 report the end of each idle loop to
               // scriptRunner.updateActor, and every unit marks turnDone.
               if (type > 1)
               {
                  this.scriptRunner.updateActor(this, 0, 0, type);
               }

               this.turnDone = true;
            }
            break;

         case 1:  // walking along a path
            if (this.frames != null)
            {
               // flags goes to updateActor, with 1 when the path or target is reached and 2 when
               // blocked. reported keeps a blocked report from being sent twice in one tick.
               byte flags = 0;
               byte[] dirs = new byte[] { 0, 0, 0, 0, 0 };
               short[] target = new short[2];
               int reported = 0;
               // The pending queue holds waypoint tiles. A waypoint counts as reached when the
               // pixel position is within state[22] of its tileToPixel position on both axes, and
               // it is then dropped. Otherwise the unit faces it and uses the walking animation 4
               // + facing, or specialFrameOffset + facing in specialMode. Facing 2 therefore gives
               // animation 6 and state[11] 2.
               if (this.pending != null && this.pending.size() > 0)
               {
                  short[] waypoint = (short[])this.pending.firstElement();
                  this.game.tileToPixel(waypoint[0], waypoint[1], target);
                  if (Math.abs(this.stats[0] - target[0]) <= this.state[22] && Math.abs(this.stats[1] - target[1]) <= this.state[22])
                  {
                     this.pending.removeElement(waypoint);
                  }
                  else
                  {
                     this.chooseDirection(dirs, target[0], target[1]);
                     this.state[9] = dirs[0];
                     if (this.specialMode)
                     {
                        this.state[7] = (byte)(dirs[4] + this.specialFrameOffset);
                     }
                     else
                     {
                        this.state[7] = (byte)(dirs[4] + 4);
                     }

                     this.state[11] = (byte)(this.state[7] % 4);
                     this.game.scriptRunner.checkStuck(this);
                  }

                  // An empty queue ends the walk. A type 1 unit returns to idle, or to action 12
                  // when it was in specialMode, and state[40] is cleared.
                  if (this.pending.size() == 0)
                  {
                     if (type == 1)
                     {
                        if (this.specialMode)
                        {
                           this.specialMode = false;
                           this.setState(this.state[9], this.state[11], 12, 0, true);
                        }
                        else
                        {
                           this.setState(this.state[9] % 4, this.state[11], 0, 0, true);
                        }
                     }

                     flags = 1;
                     this.state[40] = 0;
                  }
               }
               else if (type > 1)
               {
                  // Without a path, units of type above 1 walk to the single target tile in
                  // state[27..28]. With no target they go idle, report (1, 1) and leave update at
                  // once.
                  if (this.state[27] == -1 || this.state[28] == -1)
                  {
                     this.setState(this.state[9] % 4, this.state[11], 0, 0, true);
                     this.scriptRunner.updateActor(this, 1, 1, type);
                     this.game.dirtyFlags |= 2;
                     return false;
                  }

                  this.game.tileToPixel(this.state[27], this.state[28], target);
                  if (Math.abs(this.stats[0] - target[0]) <= this.state[22] && Math.abs(this.stats[1] - target[1]) <= this.state[22])
                  {
                     if (type > 1)
                     {
                        this.state[27] = -1;
                        this.state[28] = -1;
                        flags = 1;
                        this.state[40] = 0;
                     }
                  }
                  else
                  {
                     this.chooseDirection(dirs, target[0], target[1]);
                     this.state[9] = dirs[0];
                     this.state[7] = (byte)(dirs[4] + 4);
                     this.state[11] = (byte)(this.state[7] % 4);
                     this.game.scriptRunner.checkStuck(this);
                  }
               }

               // The next position is one step of state[22] pixels in direction state[9]. findUnit
               // looks for anything occupying it and is passed bits 16..23 and 24..31 of typeBits.
               short[] step = this.game.stepPosition(this.stats[0], this.stats[1], this.state[22], this.state[9]);
               short nextX = step[0];
               short nextY = step[1];

               BattleUnit blocker;
               if ((blocker = this.game.findUnit(nextX, nextY, this.typeBits >> 16 & 255, this.typeBits >>> 24, this, true, null, 3)) != null && blocker != this)
               {
                  // A type 1 unit stops and leaves update with true when the blocker has no
                  // frames, or when the blocker has an event 4 entry, whose script is then queued
                  // with drawState 4. A type 1 unit blocked by a unit with frames and no such
                  // entry stays where it is.
                  if (type == 1)
                  {
                     if (blocker.frames == null)
                     {
                        return true;
                     }

                     if (blocker.hasEventEntry(4))
                     {
                        EventScript script = new EventScript(blocker.state[8], 4, this.game.mapSlot(-1, blocker.state[8], 0, false), blocker);
                        this.game.activeScripts.addElement(script);
                        this.game.screen.drawState = 4;
                        this.game.register(0, 18, true);
                        return true;
                     }
                  }
                  else if (blocker.frames != null)
                  {
                     // Other units report a blocker that has frames. A blocker without frames is
                     // cleared below, so the unit walks through it.
                     flags |= 2;
                     reported = 1;
                     this.scriptRunner.updateActor(this, 1, flags, type);
                  }

                  if (blocker.frames == null)
                  {
                     blocker = null;
                  }
               }
               else if (blocker != null)
               {
                  // When findUnit returns this unit itself, units above type 1 report a block. A
                  // type 1 unit instead moves half a step in the direction held in
                  // player.selectedSlot, when one is set, and then clears it.
                  if (type > 1)
                  {
                     flags |= 2;
                     reported = 1;
                     this.scriptRunner.updateActor(this, 1, flags, type);
                  }
                  else if (this.game.player.selectedSlot >= 0)
                  {
                     this.moveTowards(this.state[22] / 2, this.game.player.selectedSlot);
                     this.game.player.selectedSlot = -1;
                  }
               }

               // Only an unblocked step moves the unit, and its tile is recomputed from the new
               // pixel position.
               if (blocker == null)
               {
                  this.stats[0] = nextX;
                  this.stats[1] = nextY;
                  short[] tile = this.game.convert(this.stats[0], this.stats[1], null, true);
                  this.state[0] = (byte)tile[0];
                  this.state[1] = (byte)tile[1];
                  this.game.dirtyFlags |= 2;
               }

               // Units above type 1 report progress on every even frame, unless a block was
               // already reported this tick. The camera follows them while they move during a
               // chase.
               if (type > 1)
               {
                  if (this.moved && this.game.chasing)
                  {
                     this.game.camera.follow(this);
                  }

                  if (this.state[6] % 2 == 0 && reported == 0)
                  {
                     this.scriptRunner.updateActor(this, 1, flags, type);
                  }
               }
            }
            break;

         case 2:
            redraw = false;
            // The end of action 2 cancels the player's action and hides its script actor before
            // returning to idle.
            if (finished)
            {
               this.game.player.cancelAction();
               this.game.player.scriptActor.state[7] = -1;
               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;

         case 3:  // basic attack
            redraw = false;
            // The hit test runs only on frames after the first whose data carries hit boxes. Each
            // box is shifted from unit-relative to map pixel coordinates.
            if (this.state[6] != 0 && (this.loadAnimData(this.state[7], this.state[6], 1) >> 1 & 1) == 1)
            {
               for (int box = 0; box < this.hitBoxes.length / 4; ++box)
               {
                  short[] area = new short[] { 0, 0, 0, 0 };
                  area[0] = (short)(this.hitBoxes[box << 2] + this.stats[0]);
                  area[1] = (short)(this.hitBoxes[(box << 2) + 1] + this.stats[1]);
                  area[2] = (short)(this.hitBoxes[(box << 2) + 2] + this.stats[0]);
                  area[3] = (short)(this.hitBoxes[(box << 2) + 3] + this.stats[1]);
                  int speed = this.state[75] * this.delayFactor;
                  // For a type 1 attacker, !hitStop stops further boxes and ticks from hitting
                  // once one hit has landed, until the next frame step.
                  if ((speed < 2 || this.frameCounter % speed == 0) && !this.hitStop)
                  {
                     this.applyAttack(area, 3);
                  }
               }
            }

            // Units above type 1 report the end. Otherwise, state[12] of zero or a set
            // needsFrameStep ends the combo. Any other state[12] plays action 3 again, with its
            // animation chosen by state[12].
            if (finished)
            {
               if (type > 1)
               {
                  this.scriptRunner.updateActor(this, 3, 0, type);
               }
               else if (this.state[12] == 0 || this.game.player.needsFrameStep)
               {
                  this.setState(this.state[9], this.state[11], 0, 0, true);
               }
               else
               {
                  this.setState(this.state[9], this.state[11], 3, 0, true);
               }

               this.turnDone = true;
            }
            break;

         case 4:
            if (finished && type > 1)
            {
               this.scriptRunner.updateActor(this, 4, 0, type);
            }
            break;

         case 5:  // dying
            redraw = false;
            if (finished)
            {
               // A state[13] 1 unit is left on frame 4 of its death animation.
               if (this.state[13] == 1)
               {
                  this.state[6] = 4;
               }

               // Clears the shared dying flag and the three overlay statuses before onDeath hides
               // the unit.
               BattleUnit.unitDying = false;
               this.statusTimers[9] = 0;
               this.statusTimers[11] = 0;
               this.statusTimers[13] = 0;
               this.hpBarTimer = 0;
               if (this.state[25] == 3)
               {
                  this.game.player.hasLabel = false;
               }

               this.onDeath();
               // A unit whose state[13] is not 1, dying while the game is not paused, triggers
               // skills.unitDied, gives the player its stats[14] experience, adds one kill and
               // checks achievements 0..2.
               if (this.state[13] != 1 && !this.game.paused)
               {
                  this.skills.unitDied(this);
                  short score = this.stats[14];
                  this.game.player.addExperience(score, false);
                  ++this.game.kills;
                  this.game.grantAchievement(0, true);
                  this.game.grantAchievement(1, true);
                  this.game.grantAchievement(2, true);
               }

               this.turnDone = true;
            }
            break;

         case 6:
         {
            redraw = false;
            int speed;
            // At frame 2, on the step tick, the cast spawns the effect of skill state[44], passing
            // byte 3 of that skill row as the fourth argument.
            if (this.state[6] == 2 && ((speed = this.state[75] * this.delayFactor) < 2 || this.frameCounter % speed == 0))
            {
               this.skills.spawnEffect(this.stats[0], this.stats[1], this.state[9], this.skillData[this.state[44]][3], this.state[44], this);
            }

            if (finished)
            {
               // A positive state[42] moves on to action 9. Action 9 returns to idle at the end of
               // an animation once state[42] is 0 or below.
               if (this.state[42] > 0)
               {
                  this.setState(this.state[9], this.state[11], 9, 0, true);
                  break;
               }

               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;
         }

         case 7:
            if (this.state[4] > 0)
            {
               --this.state[4];
            }

            if (finished && type > 1)
            {
               this.scriptRunner.updateActor(this, 7, 0, type);
            }
            break;

         case 8:  // hit reaction
            redraw = false;
            // A unit at 0 HP leaves the hit reaction at once for action 5 and raises unitDying.
            if (this.hpValues[0] <= 0)
            {
               this.hpValues[0] = 0;
               this.state[46] = 7;
               BattleUnit.unitDying = true;
               this.setState(this.state[9], this.state[11], 5, 0, true);
            }

            if (finished)
            {
               // When the reaction ends, stun and stagger clear. A living unit without timer 9
               // resumes walking if waypoints remain and otherwise idles; above type 1 it also
               // reports. With timer 9 running it idles without a report.
               this.stunTurns = 0;
               this.staggered = false;
               if (this.hpValues[0] <= 0)
               {
                  this.hpValues[0] = 0;
                  this.state[46] = 7;
                  BattleUnit.unitDying = true;
                  this.setState(this.state[9], this.state[11], 5, 0, true);
               }
               else if (this.statusTimers[9] <= 0)
               {
                  if (this.pending != null && this.pending.size() > 0)
                  {
                     this.setState(this.state[9], this.state[11], 1, 0, true);
                  }
                  else
                  {
                     this.setState(this.state[9], this.state[11], 0, 0, true);
                  }

                  if (type > 1)
                  {
                     this.scriptRunner.updateActor(this, 8, 0, type);
                  }
               }
               else
               {
                  this.setState(this.state[9], this.state[11], 0, 0, true);
               }

               this.turnDone = true;
            }
            break;

         case 9:
            redraw = false;
            // Action 9 waits: each time its animation ends, it returns to idle only once state[42]
            // is 0 or below.
            if (finished && this.state[42] <= 0)
            {
               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;

         case 11:
            redraw = false;
            // tryStep returning true ends update with true before the input hook and reset
            // countdown run.
            if (this.tryStep(type, this.state[10]))
            {
               return true;
            }
            break;

         case 12:
            redraw = false;
            break;

         case 13:
            redraw = false;
            // Scripted attack. Each hit frame first lunges state[67] pixels in the facing
            // direction when that value is positive, then applies kind 13, which takes its damage
            // and status from state[63] and state[66].
            if (this.state[6] != 0 && (this.loadAnimData(this.state[7], this.state[6], 1) >> 1 & 1) == 1)
            {
               if (this.state[67] > 0)
               {
                  this.moveTowards(this.state[67], this.state[9]);
               }

               for (int box = 0; box < this.hitBoxes.length / 4; ++box)
               {
                  short[] area = new short[] { 0, 0, 0, 0 };
                  area[0] = (short)(this.hitBoxes[box << 2] + this.stats[0]);
                  area[1] = (short)(this.hitBoxes[(box << 2) + 1] + this.stats[1]);
                  area[2] = (short)(this.hitBoxes[(box << 2) + 2] + this.stats[0]);
                  area[3] = (short)(this.hitBoxes[(box << 2) + 3] + this.stats[1]);
                  int speed = this.state[75] * this.delayFactor;
                  if (speed < 2 || this.frameCounter % speed == 0)
                  {
                     this.applyAttack(area, 13);
                  }
               }
            }

            if (finished)
            {
               // With state[68] set, the end spawns effect state[69] (id 39) at the player when
               // state[70] is 3, and at this unit otherwise.
               if (this.state[68] > 0)
               {
                  this.skills.spawnEffect(this.state[70] == 3 ? (int)this.game.player.stats[0] : (int)this.stats[0], this.state[70] == 3 ? (int)this.game.player.stats[1] : (int)this.stats[1], this.state[9], this.state[69], 39, this);
               }

               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;

         case 14:
            redraw = false;
            if (this.state[6] != 0 && (this.loadAnimData(this.state[7], this.state[6], 1) >> 1 & 1) == 1)
            {
               for (int box = 0; box < this.hitBoxes.length / 4; ++box)
               {
                  short[] area = new short[] { 0, 0, 0, 0 };
                  area[0] = (short)(this.hitBoxes[box << 2] + this.stats[0]);
                  area[1] = (short)(this.hitBoxes[(box << 2) + 1] + this.stats[1]);
                  area[2] = (short)(this.hitBoxes[(box << 2) + 2] + this.stats[0]);
                  area[3] = (short)(this.hitBoxes[(box << 2) + 3] + this.stats[1]);
                  int speed = this.state[75] * this.delayFactor;
                  if (speed < 2 || this.frameCounter % speed == 0)
                  {
                     this.applyAttack(area, 14);
                  }
               }
            }

            if (finished)
            {
               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;

         case 17:
            redraw = false;
            // Only race 2 hits through the hit boxes. Races 0 and 1 spawn effects at frame 4
            // instead, one for race 0 and three for race 1, and both set state[44] to 14.
            if (this.state[6] != 0 && this.game.race == 2 && (this.loadAnimData(this.state[7], this.state[6], 1) >> 1 & 1) == 1)
            {
               for (int box = 0; box < this.hitBoxes.length / 4; ++box)
               {
                  short[] area = new short[] { 0, 0, 0, 0 };
                  area[0] = (short)(this.hitBoxes[box << 2] + this.stats[0]);
                  area[1] = (short)(this.hitBoxes[(box << 2) + 1] + this.stats[1]);
                  area[2] = (short)(this.hitBoxes[(box << 2) + 2] + this.stats[0]);
                  area[3] = (short)(this.hitBoxes[(box << 2) + 3] + this.stats[1]);
                  int speed = this.state[75] * this.delayFactor;
                  if (speed < 2 || this.frameCounter % speed == 0)
                  {
                     this.applyAttack(area, 17);
                  }
               }
            }

            if (this.state[6] == 4 && this.game.race == 0)
            {
               this.state[44] = 14;
               int speed;
               if ((speed = this.state[75] * this.delayFactor) < 2 || this.frameCounter % speed == 0)
               {
                  this.skills.spawnEffect(this.stats[0], this.stats[1], this.state[9], 12, 14, this);
               }
            }
            else if (this.state[6] == 4 && this.game.race == 1)
            {
               this.state[44] = 14;
               int speed;
               if ((speed = this.state[75] * this.delayFactor) < 2 || this.frameCounter % speed == 0)
               {
                  this.skills.spawnEffect(this.stats[0], this.stats[1], this.state[9], 12, 15, this);
                  this.skills.spawnEffect(this.stats[0], this.stats[1], this.state[9], 12, 16, this);
                  this.skills.spawnEffect(this.stats[0], this.stats[1], this.state[9], 12, 17, this);
               }
            }

            if (finished)
            {
               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;

         case 20:
            redraw = false;
            if (this.state[6] != 0 && (this.loadAnimData(this.state[7], this.state[6], 1) >> 1 & 1) == 1)
            {
               // Each hit frame of action 20 lunges 10 pixels forward before hitting, and
               // moveTowards skips the move if the spot is taken.
               this.moveTowards(10, this.state[9]);

               for (int box = 0; box < this.hitBoxes.length / 4; ++box)
               {
                  short[] area = new short[] { 0, 0, 0, 0 };
                  area[0] = (short)(this.hitBoxes[box << 2] + this.stats[0]);
                  area[1] = (short)(this.hitBoxes[(box << 2) + 1] + this.stats[1]);
                  area[2] = (short)(this.hitBoxes[(box << 2) + 2] + this.stats[0]);
                  area[3] = (short)(this.hitBoxes[(box << 2) + 3] + this.stats[1]);
                  int speed = this.state[75] * this.delayFactor;
                  if (speed < 2 || this.frameCounter % speed == 0)
                  {
                     this.applyAttack(area, this.state[10]);
                  }
               }
            }

            if (finished)
            {
               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;

         case 23:
            redraw = false;
            if (this.state[6] != 0 && (this.loadAnimData(this.state[7], this.state[6], 1) >> 1 & 1) == 1)
            {
               for (int box = 0; box < this.hitBoxes.length / 4; ++box)
               {
                  short[] area = new short[] { 0, 0, 0, 0 };
                  area[0] = (short)(this.hitBoxes[box << 2] + this.stats[0]);
                  area[1] = (short)(this.hitBoxes[(box << 2) + 1] + this.stats[1]);
                  area[2] = (short)(this.hitBoxes[(box << 2) + 2] + this.stats[0]);
                  area[3] = (short)(this.hitBoxes[(box << 2) + 3] + this.stats[1]);
                  int speed = this.state[75] * this.delayFactor;
                  if (speed < 2 || this.frameCounter % speed == 0)
                  {
                     this.applyAttack(area, 23);
                  }
               }
            }

            if (finished)
            {
               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;

         case 26:
         case 29:
         case 70:
            redraw = false;
            // Action 29 is the chain link that deals no damage; it only polls tryStep while it
            // plays.
            if (this.state[6] != 0 && (this.loadAnimData(this.state[7], this.state[6], 1) >> 1 & 1) == 1 && this.state[10] != 29)
            {
               for (int box = 0; box < this.hitBoxes.length / 4; ++box)
               {
                  short[] area = new short[] { 0, 0, 0, 0 };
                  area[0] = (short)(this.hitBoxes[box << 2] + this.stats[0]);
                  area[1] = (short)(this.hitBoxes[(box << 2) + 1] + this.stats[1]);
                  area[2] = (short)(this.hitBoxes[(box << 2) + 2] + this.stats[0]);
                  area[3] = (short)(this.hitBoxes[(box << 2) + 3] + this.stats[1]);
                  int speed = this.state[75] * this.delayFactor;
                  if (speed < 2 || this.frameCounter % speed == 0)
                  {
                     this.applyAttack(area, 26);
                  }
               }
            }

            if (!finished)
            {
               if (this.state[10] == 29)
               {
                  this.tryStep(type, this.state[10]);
               }
               break;
            }

            // Race 2 chains through state[42]. With state[42] 1, action 26 ends into 29 with
            // state[42] 0. Action 29 ends into 29 again, which takes state[42] to -1 and switches
            // to 70. Action 70 then ends into idle. Other races go straight to idle.
            if (this.game.race == 2 && this.state[42] >= 0)
            {
               this.setState(this.state[9], this.state[11], 29, 0, true);
               --this.state[42];
               if (this.state[42] < 0)
               {
                  this.setState(this.state[9], this.state[11], 70, 0, true);
               }
               break;
            }

            this.setState(this.state[9], this.state[11], 0, 0, true);
            break;

         case 30:
         {
            redraw = false;
            int speed;
            // At frame 1 action 30 turns on slot 0 of statusActive for 450 countdown steps. While
            // it is on, applyAttack raises this unit's damage.
            if (this.state[6] == 1 && ((speed = this.state[75] * this.delayFactor) < 2 || this.frameCounter % speed == 0))
            {
               this.statusActive[0] = 1;
               this.statusMax[0] = 50;
               this.statusLeft[0] = 450;
            }

            if (finished)
            {
               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;
         }

         case 31:
            redraw = false;
            if (finished)
            {
               this.skills.spawnEffect(this.stats[0], this.stats[1], this.state[9], 12, 14, this);
               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;

         case 32:
            redraw = false;
            if (finished)
            {
               // On finishing, every active unit whose tile distance (x plus y) is below 12 gets
               // the effect, and this unit is not skipped. Tiles (5, 5) and (9, 12) are 11 apart,
               // so they qualify.
               for (int index = 0; index < this.game.units.size(); ++index)
               {
                  BattleUnit other = (BattleUnit)this.game.units.elementAt(index);
                  int distance = Math.abs(Math.abs(this.state[0] - other.state[0]) + Math.abs(this.state[1] - other.state[1]));
                  if (this.state[10] != 11 && this.state[10] != 12 && distance < 12 && !other.isInactive(true))
                  {
                     this.skills.spawnEffect(other.stats[0], other.stats[1], 0, 19, 33, this);
                  }
               }

               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;

         case 33:
            redraw = false;
            if (finished)
            {
               for (int index = 0; index < this.game.units.size(); ++index)
               {
                  BattleUnit other = (BattleUnit)this.game.units.elementAt(index);
                  int distance = Math.abs(Math.abs(this.state[0] - other.state[0]) + Math.abs(this.state[1] - other.state[1]));
                  if (this.state[10] != 11 && this.state[10] != 12 && distance < 12 && !other.isInactive(true))
                  {
                     this.skills.spawnEffect(other.stats[0], other.stats[1], 0, 20, 33, this);
                  }
               }

               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;

         case 34:
            redraw = false;
            if (finished)
            {
               this.skills.spawnEffect(this.stats[0], this.stats[1], this.state[9], 16, 14, this);
               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;

         case 35:
         {
            redraw = false;
            int speed;
            // Frame 1 picks three scatter tiles. At the end a player object is spawned on the
            // first of them, and cooldown is set to 300, counted down every other tick.
            if (this.state[6] == 1 && ((speed = this.state[75] * this.delayFactor) < 2 || this.frameCounter % speed == 0))
            {
               this.scatter(1);
            }

            if (finished)
            {
               this.cooldown = 300;
               this.game.skills.spawnPlayerObject(3, 6, 6, this.scatterTiles[0][0], this.scatterTiles[0][1], 57);
               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;
         }

         case 36:
            redraw = false;
            if (this.state[6] != 0 && (this.loadAnimData(this.state[7], this.state[6], 1) >> 1 & 1) == 1)
            {
               for (int box = 0; box < this.hitBoxes.length / 4; ++box)
               {
                  short[] area = new short[] { 0, 0, 0, 0 };
                  area[0] = (short)(this.hitBoxes[box << 2] + this.stats[0]);
                  area[1] = (short)(this.hitBoxes[(box << 2) + 1] + this.stats[1]);
                  area[2] = (short)(this.hitBoxes[(box << 2) + 2] + this.stats[0]);
                  area[3] = (short)(this.hitBoxes[(box << 2) + 3] + this.stats[1]);
                  int speed = this.state[75] * this.delayFactor;
                  if (speed < 2 || this.frameCounter % speed == 0)
                  {
                     this.applyAttack(area, 36);
                  }
               }
            }

            if (finished)
            {
               // Action 36 hits with kind 36, which heals this unit by 2% of its max HP per hit.
               this.cooldown = 200;
               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;

         case 37:
            redraw = false;
            if (finished)
            {
               // Action 37 only leads into the effect loop of action 38, and 39 leads into 40 the
               // same way.
               this.setState(this.state[9], this.state[11], 38, 0, true);
            }
            break;

         case 38:
         {
            redraw = false;
            int speed;
            // Actions 38 and 40 drop one effect per loop at frame 2, within 60 pixels of the
            // player on each axis through random(120) - 60. They loop until six have fallen, then
            // set cooldown (400 for 38), reset effectCount and go idle.
            if (this.state[6] > 1 && ((speed = this.state[75] * this.delayFactor) < 2 || this.frameCounter % speed == 0) && this.state[6] == 2)
            {
               this.skills.spawnEffect(this.game.player.stats[0] + this.game.random(120) - 60, this.game.player.stats[1] + this.game.random(120) - 60, 0, 19, 33, this);
               ++this.effectCount;
            }

            if (finished)
            {
               if (this.effectCount >= 6)
               {
                  this.effectCount = 0;
                  this.cooldown = 400;
                  this.setState(this.state[9], this.state[11], 0, 0, true);
                  break;
               }

               this.setState(this.state[9], this.state[11], 38, 0, true);
            }
            break;
         }

         case 39:
            redraw = false;
            if (finished)
            {
               this.setState(this.state[9], this.state[11], 40, 0, true);
            }
            break;

         case 40:
         {
            redraw = false;
            int speed;
            // This loop is the same as the one for action 38, but ends with a cooldown of 200.
            if (this.state[6] > 1 && ((speed = this.state[75] * this.delayFactor) < 2 || this.frameCounter % speed == 0) && this.state[6] == 2)
            {
               this.skills.spawnEffect(this.game.player.stats[0] + this.game.random(120) - 60, this.game.player.stats[1] + this.game.random(120) - 60, 0, 19, 33, this);
               ++this.effectCount;
            }

            if (finished)
            {
               if (this.effectCount >= 6)
               {
                  this.effectCount = 0;
                  this.cooldown = 200;
                  this.setState(this.state[9], this.state[11], 0, 0, true);
                  break;
               }

               this.setState(this.state[9], this.state[11], 40, 0, true);
            }
            break;
         }

         case 41:
            redraw = false;
            if (finished)
            {
               // Three effects with ids 21..23 are spawned together when action 41 ends.
               for (int index = 0; index < 3; ++index)
               {
                  this.skills.spawnEffect(this.stats[0], this.stats[1], 0, 18, index + 21, this);
               }

               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;

         case 42:
            redraw = false;
            if (this.state[6] != 0 && (this.loadAnimData(this.state[7], this.state[6], 1) >> 1 & 1) == 1)
            {
               for (int box = 0; box < this.hitBoxes.length / 4; ++box)
               {
                  short[] area = new short[] { 0, 0, 0, 0 };
                  area[0] = (short)(this.hitBoxes[box << 2] + this.stats[0]);
                  area[1] = (short)(this.hitBoxes[(box << 2) + 1] + this.stats[1]);
                  area[2] = (short)(this.hitBoxes[(box << 2) + 2] + this.stats[0]);
                  area[3] = (short)(this.hitBoxes[(box << 2) + 3] + this.stats[1]);
                  int speed = this.state[75] * this.delayFactor;
                  if (speed < 2 || this.frameCounter % speed == 0)
                  {
                     this.applyAttack(area, 42);
                  }
               }
            }

            if (finished)
            {
               this.cooldown = 400;
               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;

         case 71:  // teleport next to the player
            redraw = false;
            if (finished)
            {
               // Teleport: puts the unit 20 pixels left of, right of, above or below the player at
               // random, then attacks with action 72.
               switch (this.game.random(4))
               {
                  case 0:
                     this.stats[0] = (short)(this.game.player.stats[0] - 20);
                     this.stats[1] = this.game.player.stats[1];
                     break;

                  case 1:
                     this.stats[0] = (short)(this.game.player.stats[0] + 20);
                     this.stats[1] = this.game.player.stats[1];
                     break;

                  case 2:
                     this.stats[0] = this.game.player.stats[0];
                     this.stats[1] = (short)(this.game.player.stats[1] - 20);
                     break;

                  case 3:
                     this.stats[0] = this.game.player.stats[0];
                     this.stats[1] = (short)(this.game.player.stats[1] + 20);
                     break;

                  default:
                     break;
               }

               this.setState(this.state[9], this.state[11], 72, 0, true);
            }
            break;

         case 72:
            redraw = false;
            if (this.state[6] != 0 && (this.loadAnimData(this.state[7], this.state[6], 1) >> 1 & 1) == 1)
            {
               for (int box = 0; box < this.hitBoxes.length / 4; ++box)
               {
                  short[] area = new short[] { 0, 0, 0, 0 };
                  area[0] = (short)(this.hitBoxes[box << 2] + this.stats[0]);
                  area[1] = (short)(this.hitBoxes[(box << 2) + 1] + this.stats[1]);
                  area[2] = (short)(this.hitBoxes[(box << 2) + 2] + this.stats[0]);
                  area[3] = (short)(this.hitBoxes[(box << 2) + 3] + this.stats[1]);
                  int speed = this.state[75] * this.delayFactor;
                  if (speed < 2 || this.frameCounter % speed == 0)
                  {
                     this.applyAttack(area, 72);
                  }
               }
            }

            if (finished)
            {
               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;

         case 73:
            redraw = false;
            if (finished)
            {
               // Spawns three effects with ids 11..13, using the effect kind stored in state[69].
               for (int index = 0; index < 3; ++index)
               {
                  this.skills.spawnEffect(this.stats[0], this.stats[1], 0, this.state[69], index + 11, this);
               }

               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;

         case 74:
            redraw = false;
            // Action 74 uses the player's scatter tiles and plays three times in all. castCount 0
            // and 1 repeat the action, and 2 resets it and goes idle.
            if (finished)
            {
               ((BattleUnit)this.game.player).scatter(1);

               for (int index = 0; index < 3; ++index)
               {
                  this.skills.spawnEffect(this.stats[0], this.stats[1], 0, 18, index + 18, this);
               }

               if (this.castCount < 2)
               {
                  ++this.castCount;
                  this.setState(this.state[9], this.state[11], 74, 0, true);
                  break;
               }

               this.castCount = 0;
               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;

         case 78:
         case 79:
         case 81:
         case 82:
         case 84:
         case 85:
         case 86:
         case 87:
         case 88:
         case 89:
            redraw = false;
            // Player skill attacks 78..89, except 80 and 83 below, pass their own action code as
            // kind, so applyAttack's kind 78..89 branches scale them. Ending one clears
            // game.skills.skillActive, which lets attacks from units other than type 1 land again.
            if (this.state[6] != 0 && (this.loadAnimData(this.state[7], this.state[6], 1) >> 1 & 1) == 1)
            {
               for (int box = 0; box < this.hitBoxes.length / 4; ++box)
               {
                  short[] area = new short[] { 0, 0, 0, 0 };
                  area[0] = (short)(this.hitBoxes[box << 2] + this.stats[0]);
                  area[1] = (short)(this.hitBoxes[(box << 2) + 1] + this.stats[1]);
                  area[2] = (short)(this.hitBoxes[(box << 2) + 2] + this.stats[0]);
                  area[3] = (short)(this.hitBoxes[(box << 2) + 3] + this.stats[1]);
                  int speed = this.state[75] * this.delayFactor;
                  if (speed < 2 || this.frameCounter % speed == 0)
                  {
                     this.applyAttack(area, this.state[10]);
                  }
               }
            }

            if (finished)
            {
               this.game.skills.skillActive = false;
               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;

         case 80:  // heals the player by a percentage of max HP
         {
            redraw = false;
            int speed;
            if (this.state[6] == 1 && ((speed = this.state[75] * this.delayFactor) < 2 || this.frameCounter % speed == 0))
            {
               // The heal is a percentage of max HP from healPercents by skill 6 level, which must
               // be 1..5. Level 3 heals 15%, so 300 of 2000. HP is capped at max.
               int heal = this.game.player.hpValues[1] * this.healPercents[this.game.player.skillData[6][1] - 1] / 100;
               if (this.game.player.hpValues[0] + heal <= this.game.player.hpValues[1])
               {
                  this.game.player.hpValues[0] += heal;
               }
               else
               {
                  this.game.player.hpValues[0] = this.game.player.hpValues[1];
               }
            }

            if (finished)
            {
               this.game.skills.skillActive = false;
               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;
         }

         case 83:
            redraw = false;
            // Action 83 turns on statusActive slot 1 with a duration from skill 11's level, where
            // levels 1..5 pick 40..160 countdown steps, so level 4 gives 120. While it is on,
            // attackers other than type 1 skip every target.
            if (this.state[6] == 1)
            {
               int[] durations = { 40, 60, 80, 120, 160 };
               int speed;
               if ((speed = this.state[75] * this.delayFactor) < 2 || this.frameCounter % speed == 0)
               {
                  this.statusActive[1] = 1;
                  this.statusLeft[1] = durations[this.game.player.skillData[11][1] - 1];
               }
            }

            if (finished)
            {
               this.game.skills.skillActive = false;
               this.setState(this.state[9], this.state[11], 0, 0, true);
            }
            break;

         case 90:
            redraw = false;
            // While playing, action 90 polls tryStep. At the end, race 2 replays action 90 with
            // its base from animTable while state[42] is 0 or more, counting it down, so a
            // state[42] of 1 gives two more plays. Other races end the skill.
            if (!finished)
            {
               this.tryStep(type, this.state[10]);
               break;
            }

            if (this.game.race == 2 && this.state[42] >= 0)
            {
               this.setState(this.state[9], this.state[11], 90, this.animTable[this.game.classIndex][0][this.game.race - 1], this.animTable[this.game.classIndex][1][this.game.race - 1] == 0);
               --this.state[42];
               break;
            }

            this.game.skills.skillActive = false;
            this.setState(this.state[9], this.state[11], 0, 0, true);
            break;

         case 91:
         case 92:
         case 93:
            redraw = false;
            // Actions 91 and 93 hit with classIndex as the kind, while 92 only polls tryStep. For
            // race 2, each end of 91 or 92 while state[42] is 0 or more plays 92 with base
            // animTable[classIndex][6][1] and counts state[42] down. The play that takes state[42]
            // below 0 switches to 93 with base [6][2].
            if (this.state[6] != 0 && (this.loadAnimData(this.state[7], this.state[6], 1) >> 1 & 1) == 1 && this.state[10] != 92)
            {
               for (int box = 0; box < this.hitBoxes.length / 4; ++box)
               {
                  short[] area = new short[] { 0, 0, 0, 0 };
                  area[0] = (short)(this.hitBoxes[box << 2] + this.stats[0]);
                  area[1] = (short)(this.hitBoxes[(box << 2) + 1] + this.stats[1]);
                  area[2] = (short)(this.hitBoxes[(box << 2) + 2] + this.stats[0]);
                  area[3] = (short)(this.hitBoxes[(box << 2) + 3] + this.stats[1]);
                  int speed = this.state[75] * this.delayFactor;
                  if (speed < 2 || this.frameCounter % speed == 0)
                  {
                     this.applyAttack(area, this.game.classIndex);
                  }
               }
            }

            if (!finished)
            {
               if (this.state[10] == 92)
               {
                  this.tryStep(type, this.state[10]);
               }
               break;
            }

            if (this.game.race == 2 && this.state[42] >= 0)
            {
               this.setState(this.state[9], this.state[11], 92, this.animTable[this.game.classIndex][6][1], this.animTable[this.game.classIndex][1][this.game.race - 1] == 0);
               --this.state[42];
               if (this.state[42] < 0)
               {
                  this.setState(this.state[9], this.state[11], 93, this.animTable[this.game.classIndex][6][2], this.animTable[this.game.classIndex][1][this.game.race - 1] == 0);
               }
               break;
            }

            this.game.skills.skillActive = false;
            this.setState(this.state[9], this.state[11], 0, 0, true);
            break;

         default:
            break;
      }

      // Player-controlled unit gets its input hook unless statuses 9 or 11 block it
      if (this.state[13] == 1 && !this.game.paused && this.statusTimers[9] <= 0 && this.statusTimers[11] <= 0)
      {
         this.onAction(keys, redraw, pressed);
      }

      // stats[2] is a delay. When it runs out, reset restores the unit to full HP with its
      // statuses and queues cleared.
      if (this.stats[2] > 0)
      {
         --this.stats[2];
         if (this.stats[2] <= 0)
         {
            this.reset();
         }
      }

      // Only the early exits return true: the player stopped by a blocker, or tryStep in
      // action 11.
      return false;
   }

   // Deals damage to every opposing unit whose body box intersects area; kind
   // selects the skill-specific damage formula and status effects.
   final void applyAttack(short[] area, int kind)
   {
      byte[] dirs = new byte[] { 0, 0, 0, 0, 0 };

      for (int index = 0; index < this.game.units.size(); ++index)
      {
         // Target filter. The target must be active, on the other side by getType(false) and
         // inside area. It must not be in one of the listed evasive actions (11, 12, 26, 37..40,
         // 42, 71, 90, 92, or 13 with state[65] 2). Attackers other than type 1 also hit nothing
         // while the player's guardTimer runs, its statusActive[1] is on, or a player skill is
         // active.
         int type = this.typeBits >> 4 & 63;
         BattleUnit target;
         if (!(target = (BattleUnit)this.game.units.elementAt(index)).isInactive(true) && this.getType(false) != target.getType(false) && (type == 1 || this.game.player.guardTimer <= 0) && (type == 1 || this.game.player.statusActive[1] != 1) && (type == 1 || !this.game.skills.skillActive) && target.state[10] != 11 && target.state[10] != 12 && target.state[10] != 37 && target.state[10] != 38 && target.state[10] != 39 && target.state[10] != 40 && target.state[10] != 42 && target.state[10] != 71 && target.state[10] != 26 && target.state[10] != 90 && target.state[10] != 92 && (target.state[10] != 13 || target.state[65] != 2) && target.isInRect(area))
         {
            // With state[64] 0 the target may dodge: a roll below its dodge percent starts its
            // dodge effect and skips it. The player's dodge is statusTimers[1] + stats[8] / 28 +
            // the attacker's skill 3 level, so values 5, 56 and 0 give 7%. Other units use their
            // stats[8].
            if (this.state[64] == 0)
            {
               int roll = this.game.random(100);
               int dodge;
               if (target == this.game.player)
               {
                  dodge = this.game.player.statusTimers[1] + this.game.player.stats[8] / 28 + this.skillData[3][1];
               }
               else
               {
                  dodge = target.stats[8];
               }

               if (roll < dodge)
               {
                  target.state[48] = (byte)this.game.screen.frameSets[this.game.slots[0][1]][2].length;
                  continue;
               }
            }

            // multiplier is in tenths, 10 for a normal hit and 20 for a critical one, applied as
            // damage * multiplier / 10.
            int multiplier = 10;
            int critRoll = this.game.random(100);
            // Any hit ends the target's timer 11 status, though a later roll in this call can
            // start it again.
            target.statusTimers[11] = 0;
            int gemBonus = 0;
            if (target != this.game.player && this.game.player.equipment[0][4] > 0 && TextUtil.readField(this.game.screen.itemTable, this.game.player.equipment[0][4] + this.game.player.gemLevel - 1, 6, 0, null, false) > 0)
            {
               gemBonus = TextUtil.readField(this.game.screen.itemTable, this.game.player.equipment[0][4] + this.game.player.gemLevel - 1, 6, 0, null, false);
            }

            // Crit chance in percent is rank + stats[8] / 28 + stats[24] / 14 + statusTimers[0] +
            // 3 per skill 1 level + the gem's column 6. For example 2 + 84 / 28 + 28 / 14 + 1 + 6
            // + 0 = 14, so rolls 0..13 crit.
            if (critRoll < this.rank + this.stats[8] / 28 + this.stats[24] / 14 + this.statusTimers[0] + this.skillData[1][1] * 3 + gemBonus)
            {
               multiplier = 20;
            }

            // Type 1 damage bounds are rebuilt on every hit. The low bound is attack * 9 / 10 + 2
            // * stats[7] + 10 per skill 5 level. The high bound is attack + attack * stats[8] / 14
            // / level + 2 * stats[7] + the same skill term. Attack 100, stats[7] 20, stats[8] 28,
            // level 10 and skill level 0 give 130 to 160.
            if (type == 1)
            {
               this.stats[10] = (short)(this.stats[23] * 9 / 10 + (this.stats[7] << 1) + this.skillData[5][1] * 10);
               this.stats[11] = (short)(this.stats[23] + this.stats[23] * this.stats[8] / 14 / this.stats[25] + (this.stats[7] << 1) + this.skillData[5][1] * 10);
               short damage = (short)(this.stats[10] + this.game.random(this.stats[11] - this.stats[10] + 1));
               // Animations 36..39 deal 150% of the roll, plus 20% per level of the player's skill
               // 15.
               if (this.state[7] >= 36 && this.state[7] <= 39)
               {
                  if (this.game.player.skillData[15][1] > 0)
                  {
                     damage = (short)(damage * (150 + this.game.player.skillData[15][1] * 20) / 100);
                  }
                  else
                  {
                     damage = (short)(damage * 150 / 100);
                  }
               }

               // Defense plus 3 per level of the attacker's skill 0 is first cut by
               // statusTimers[4] plus 2 per skill 13 level, in percent, and then subtracted.
               // Damage 150, defense 40 and a cut of 10 leave 150 - 36 = 114. A result below 1
               // becomes 1.
               target.hpValues[2] = damage - (target.stats[12] + this.skillData[0][1] * 3) * (100 - this.statusTimers[4] - (this.skillData[13][1] << 1)) / 100;
               if (target.hpValues[2] < 1)
               {
                  target.hpValues[2] = 1;
               }

               // A gem in the player's first equipment slot adds the percent in column 4 of its
               // itemTable row, which is gem id + gemLevel - 1.
               if (this.game.player.equipment[0][4] > 0 && TextUtil.readField(this.game.screen.itemTable, this.game.player.equipment[0][4] + this.game.player.gemLevel - 1, 4, 0, null, false) > 0)
               {
                  int percent = TextUtil.readField(this.game.screen.itemTable, this.game.player.equipment[0][4] + this.game.player.gemLevel - 1, 4, 0, null, false);
                  target.hpValues[2] += target.hpValues[2] * percent / 100;
               }

               target.hpValues[2] = target.hpValues[2] * multiplier / 10;
            }
            else
            {
               // Other attackers roll between stats[10] and stats[11]. The target's stats[12] +
               // stats[8] + stats[9] is reduced by the attacker's stats[7] percent before it is
               // subtracted.
               short damage = (short)(this.stats[10] + this.game.random(this.stats[11] - this.stats[10] + 1));
               target.hpValues[2] = damage - (target.stats[12] + target.stats[8] + target.stats[9]) * (100 - this.stats[7]) / 100;
               if (target.hpValues[2] < 1)
               {
                  target.hpValues[2] = 1;
               }

               target.hpValues[2] = target.hpValues[2] * multiplier / 10;
            }

            // Kind-specific changes follow. Several use += with a double, and Java narrows the sum
            // back to int by truncation. For example race 2 kind 14 at skill 2 level 15 turns 100
            // into 100 + 225 + 0 = 325.
            if (kind == 3)
            {
               if (type == 1)
               {
                  // For basic hits, player animations 36..39 stun enemies for three turns. The hit
                  // pauses the attacker, and also the target unless it is in action 13 with
                  // state[65] 1 or more.
                  if (this.state[7] >= 36 && this.state[7] <= 39 && isEnemy(target))
                  {
                     target.stunTurns = 3;
                  }

                  this.hitStopFrames = 0;
                  this.hitStop = true;
                  if (target.state[10] != 13 || target.state[65] < 1)
                  {
                     target.hitStopFrames = 0;
                     target.hitStop = true;
                  }
               }
            }
            else if (kind == 13)
            {
               // Scripted hits scale by state[63] tenths. state[66] then chooses a stun, or a 30%
               // chance to start timer 9, 11, 13 or 10.
               target.hpValues[2] = target.hpValues[2] * this.state[63] / 10;
               switch (this.state[66])
               {
                  case 1:
                     target.stunTurns = 3;
                     break;

                  case 2:
                     if (this.game.random(100) < 30)
                     {
                        target.statusTimers[9] = 20;
                     }
                     break;

                  case 3:
                     if (this.game.random(100) < 30)
                     {
                        target.statusTimers[11] = 40;
                     }
                     break;

                  case 4:
                     if (this.game.random(100) < 30)
                     {
                        target.statusTimers[13] = 150;
                     }
                     break;

                  case 5:
                     if (this.game.random(100) < 30)
                     {
                        target.statusTimers[10] = 50;
                     }
                     break;

                  default:
                     break;
               }
            }
            else if (kind == 14)
            {
               // Kind 14 adds 50% for race 0, 80% for race 1 or 225% for race 2. Each also adds 6%
               // per skill 2 level above the race's base level of 1, 5 or 15, and race 2 at frame
               // 10 also stuns enemies.
               if (this.game.race == 0)
               {
                  target.hpValues[2] += target.hpValues[2] / 2 + target.hpValues[2] * (this.skillData[2][1] - 1) * 6 / 100;
               }
               else if (this.game.race == 1)
               {
                  target.hpValues[2] += (target.hpValues[2] << 3) / 10 + target.hpValues[2] * (this.skillData[2][1] - 5) * 6 / 100;
               }
               else if (this.game.race == 2)
               {
                  target.hpValues[2] += target.hpValues[2] * 2.25 + target.hpValues[2] * (this.skillData[2][1] - 15) * 6 / 100;
                  if (this.state[6] == 10 && isEnemy(target))
                  {
                     target.stunTurns = 3;
                  }
               }
            }
            else if (kind == 17)
            {
               // Kind 17 adds 2.9 times the damage plus 0.05 per skill 3 level above 15. It has a
               // 9% plus skill 3 level chance to start timer 9 for 30.
               target.hpValues[2] += target.hpValues[2] * 2.9 + (this.skillData[3][1] - 15) * 0.05;
               if (this.game.random(100) < 9 + this.skillData[3][1])
               {
                  target.statusTimers[9] = 30;
               }
            }
            else if (kind == 20)
            {
               // Kind 20 replaces the damage, for race 0 with 80% plus 3% per skill 4 level above
               // 1, and adds more when the target is under timer 9. Races 0 and 1 stun enemies,
               // and race 1 may also start timer 10.
               if (this.game.race == 0)
               {
                  target.hpValues[2] = (target.hpValues[2] << 3) / 10 + target.hpValues[2] * (this.skillData[4][1] - 1) * 3 / 100;
                  if (target.statusTimers[9] > 0)
                  {
                     target.hpValues[2] += target.hpValues[2] / 10 + target.hpValues[2] * (this.skillData[4][1] - 1) / 100;
                  }

                  if (isEnemy(target))
                  {
                     target.stunTurns = 3;
                  }
               }
               else if (this.game.race == 1)
               {
                  target.hpValues[2] = target.hpValues[2] * 11 / 10 + target.hpValues[2] * (this.skillData[4][1] - 5) * 3 / 100;
                  if (target.statusTimers[9] > 0)
                  {
                     target.hpValues[2] += target.hpValues[2] * 15 / 100 + target.hpValues[2] * (this.skillData[4][1] - 5) / 100;
                  }

                  if (this.game.random(100) < 10)
                  {
                     target.statusTimers[10] = 30;
                  }

                  if (isEnemy(target))
                  {
                     target.stunTurns = 3;
                  }
               }
               else if (this.game.race == 2)
               {
                  target.hpValues[2] += target.hpValues[2] * 25 / 10 + target.hpValues[2] * (this.skillData[4][1] - 5) * 3 / 100;
                  if (target.statusTimers[9] > 0)
                  {
                     target.hpValues[2] += target.hpValues[2] * 15 / 100 + target.hpValues[2] * (this.skillData[4][1] - 5) / 100;
                  }
               }
            }
            else if (kind == 23)
            {
               // For kind 23, races 0 and 2 give 180% plus 4% per skill 5 level above 1, while
               // race 1 adds 125% plus 4% per level above 5. Each race then rolls its own side
               // effect.
               if (this.game.race == 0)
               {
                  target.hpValues[2] = target.hpValues[2] * 18 / 10 + (target.hpValues[2] * (this.skillData[5][1] - 1) << 2) / 100;
                  if (this.game.random(100) < 9 + this.skillData[5][1])
                  {
                     target.statusTimers[10] = 30;
                  }
               }
               else if (this.game.race == 1)
               {
                  target.hpValues[2] += target.hpValues[2] * 1.25 + (target.hpValues[2] * (this.skillData[5][1] - 5) << 2) / 100;
                  if (this.game.random(100) < 9 + this.skillData[5][1] - 5)
                  {
                     target.statusTimers[9] = 30;
                  }
               }
               else if (this.game.race == 2)
               {
                  target.hpValues[2] = target.hpValues[2] * 18 / 10 + (target.hpValues[2] * (this.skillData[5][1] - 1) << 2) / 100;
                  if (this.game.random(100) < 9 + this.skillData[5][1] - 15 && isEnemy(target))
                  {
                     target.stunTurns = 3;
                  }
               }
            }
            else if (kind == 26)
            {
               // Kind 26 adds 225%, 325% or 450% by race, plus a quarter of the damage per skill 1
               // level above 1, 5 or 10.
               if (this.game.race == 0)
               {
                  target.hpValues[2] += target.hpValues[2] * 2.25 + target.hpValues[2] * (this.skillData[1][1] - 1) / 4;
               }
               else if (this.game.race == 1)
               {
                  target.hpValues[2] += target.hpValues[2] * 3.25 + target.hpValues[2] * (this.skillData[1][1] - 5) / 4;
               }
               else
               {
                  target.hpValues[2] += target.hpValues[2] * 4.5 + target.hpValues[2] * (this.skillData[1][1] - 10) / 4;
               }
            }
            else if (kind == 78)
            {
               // Kinds 78..89 change damage only for race 0, each scaled by the level of its own
               // skill.
               if (this.game.race == 0)
               {
                  target.hpValues[2] = target.hpValues[2] * 15 / 10 + target.hpValues[2] * (this.skillData[2][1] - 1) * 10 / 100;
               }
            }
            else if (kind == 79)
            {
               if (this.game.race == 0)
               {
                  target.hpValues[2] = target.hpValues[2] * 5 / 10 + target.hpValues[2] * (this.skillData[4][1] - 1) * 10 / 100;
                  // With the player buffed, frame 8 of kind 79 may drain half the damage into the
                  // player's HP, capped at max, and clear buffed. For example damage 51 drains 25.
                  if (this.game.player.buffed && this.state[6] == 8 && this.game.random(100) < 50 + (this.skillData[4][1] - 1) * 10)
                  {
                     this.game.player.buffed = false;
                     int drain;
                     if ((drain = target.hpValues[2] * 50 / 100) < 1)
                     {
                        drain = 1;
                     }

                     this.game.player.hpValues[0] += drain;
                     if (this.game.player.hpValues[0] > this.game.player.hpValues[1])
                     {
                        this.game.player.hpValues[0] = this.game.player.hpValues[1];
                     }
                  }
               }
            }
            else if (kind == 81)
            {
               if (this.game.race == 0)
               {
                  target.hpValues[2] = target.hpValues[2] * 133 / 100 + target.hpValues[2] * (this.skillData[7][1] - 1) * 7 / 100;
               }
            }
            else if (kind == 82)
            {
               if (this.game.race == 0)
               {
                  target.hpValues[2] = (target.hpValues[2] << 3) / 10 + target.hpValues[2] * (this.skillData[9][1] - 1) * 10 / 100;
                  if (this.game.random(100) < 50 + (this.skillData[9][1] - 1) * 10)
                  {
                     target.statusTimers[13] = 50;
                  }
               }
            }
            else if (kind == 84)
            {
               if (this.game.race == 0)
               {
                  target.hpValues[2] = target.hpValues[2] + target.hpValues[2] * (this.skillData[12][1] - 1) * 20 / 100;
                  // Status chances here shrink with the target's stats[24]: 20% against stats[24]
                  // 25 becomes 20 * 75 / 100 = 15%.
                  if (this.game.random(100) < 20 * (100 - target.stats[24]) / 100)
                  {
                     target.statusTimers[9] = 20;
                  }
               }
            }
            else if (kind == 85)
            {
               if (this.game.race == 0)
               {
                  target.hpValues[2] = target.hpValues[2] * 30 / 10 + target.hpValues[2] * (this.skillData[14][1] - 1) * 12 / 100;
               }
            }
            else if (kind == 86)
            {
               if (this.game.race == 0)
               {
                  target.hpValues[2] = target.hpValues[2] * 18 / 10 + target.hpValues[2] * (this.skillData[12][1] - 1) * 10 / 100;
                  if (this.game.random(100) < (20 + (this.skillData[12][1] - 1) * 15) * (100 - target.stats[24]) / 100)
                  {
                     target.statusTimers[9] = 20;
                  }
               }
            }
            else if (kind == 87)
            {
               if (this.game.race == 0)
               {
                  target.hpValues[2] = target.hpValues[2] * 21 / 10 + target.hpValues[2] * (this.skillData[17][1] - 1) * 10 / 100;
                  if (this.game.random(100) < 25 * (100 - target.stats[24]) / 100)
                  {
                     target.statusTimers[9] = 20;
                  }
               }
            }
            else if (kind == 88)
            {
               if (this.game.race == 0)
               {
                  target.hpValues[2] = target.hpValues[2] * 25 / 10 + target.hpValues[2] * (this.skillData[19][1] - 1) * 20 / 100;
               }
            }
            else if (kind == 89)
            {
               if (this.game.race == 0)
               {
                  target.hpValues[2] = target.hpValues[2] * 20 / 10 + target.hpValues[2] * (this.skillData[21][1] - 1) * 10 / 100;
                  target.statusTimers[9] = 20;
               }
            }
            else if (kind == 36)
            {
               // Kind 36 heals the attacker by 2% of max HP per hit, capped at max, and copies the
               // new HP into the player's bossInfo[1].
               this.hpValues[0] += (this.hpValues[1] << 1) / 100;
               if (this.hpValues[0] > this.hpValues[1])
               {
                  this.hpValues[0] = this.hpValues[1];
               }

               this.game.player.bossInfo[1] = this.hpValues[0];
            }

            // While statusActive slot 0 is on (from action 30), damage grows by 50% plus 10% per
            // skill 0 level above 1. At level 3, 200 becomes 200 + 100 + 40 = 340.
            if (this.statusActive[0] == 1)
            {
               target.hpValues[2] += target.hpValues[2] * 0.5 + target.hpValues[2] * (this.skillData[0][1] - 1) / 10;
            }

            // Type 1 hits build the combo. On each hit, the highest threshold reached (50, 100,
            // 300 or 500) grants its achievement.
            if (type == 1)
            {
               ++this.game.player.comboCount;
               this.game.player.comboTimer = 30;
               if (this.game.player.comboCount >= 500)
               {
                  this.game.grantAchievement(27, true);
               }
               else if (this.game.player.comboCount >= 300)
               {
                  this.game.grantAchievement(26, true);
               }
               else if (this.game.player.comboCount >= 100)
               {
                  this.game.grantAchievement(25, true);
               }
               else if (this.game.player.comboCount >= 50)
               {
                  this.game.grantAchievement(24, true);
               }
            }

            // Life steal on basic attacks
            if (type == 1 && this.game.player.statusTimers[6] + this.skillData[20][1] * 5 > 0 && kind == 3)
            {
               // The steal percent is statusTimers[6] plus 5 per skill 20 level, reduced by the
               // target's stats[24] percent. 200 damage at 10% against stats[24] 25 steals 15, and
               // the steal is never less than 1.
               int steal;
               if ((steal = target.hpValues[2] * (this.game.player.statusTimers[6] + this.skillData[20][1] * 5) / 100 * (100 - target.stats[24]) / 100) < 1)
               {
                  steal = 1;
               }

               this.game.player.hpValues[0] += steal;
               if (this.game.player.hpValues[0] > this.game.player.hpValues[1])
               {
                  this.game.player.hpValues[0] = this.game.player.hpValues[1];
               }
            }

            // Final damage is kept within 1..99999999.
            if (target.hpValues[2] < 1)
            {
               target.hpValues[2] = 1;
            }

            if (target.hpValues[2] > 99999999)
            {
               target.hpValues[2] = 99999999;
            }

            if (target.state[39] == 1)
            {
               target.state[39] = 2;
            }

            // Targets busy with one of the listed actions, or with action 13 and state[65] 1, are
            // unstoppable. They keep their action, lose timers 9 and 11, and get direction 0 if
            // the hit kills them.
            boolean unstoppable = false;
            if (target.state[10] != 30 && target.state[10] != 17 && target.state[10] != 26 && target.state[10] != 20 && target.state[10] != 14 && target.state[10] != 23 && target.state[10] != 35 && target.state[10] != 36 && target.state[10] != 41 && target.state[10] != 72 && target.state[10] != 73 && target.state[10] != 74 && (target.state[10] != 13 || target.state[65] != 1))
            {
               if (target.stunTurns == 3)
               {
               }
            }
            else
            {
               unstoppable = true;
               dirs[4] = 0;
               target.statusTimers[9] = 0;
               target.statusTimers[11] = 0;
            }

            if (!unstoppable)
            {
               // Flinching targets turn toward the attacker and enter action 8. For unstoppable
               // targets dirs[4] is set to 0 above, which is the direction used if the hit kills
               // them below.
               target.chooseDirection(dirs, this.stats[0], this.stats[1]);
               target.setState(dirs[4], dirs[4], 8, 0, true);
               // On-hit statuses apply only to basic hits (kind 3). Timer 9 uses statusTimers[2]
               // plus skill 8, and timer 11 uses statusTimers[3] plus the gem's column 5 for type
               // 1; both are reduced by stats[24]. Timer 13 uses statusTimers[5] plus the gem's
               // column 8 and 5 per skill 18 level, minus the target's stats[9].
               if ((this.statusTimers[2] > 0 || this.skillData[8][1] > 0) && kind == 3 && this.game.random(100) < (this.statusTimers[2] + this.skillData[8][1]) * (100 - target.stats[24]) / 100)
               {
                  target.statusTimers[9] = (short)this.game.statusDurations[2];
               }

               if ((this.statusTimers[3] > 0 || this.game.player.equipment[0][4] > 0 && TextUtil.readField(this.game.screen.itemTable, this.game.player.equipment[0][4] + this.game.player.gemLevel - 1, 5, 0, null, false) > 0 && type == 1) && kind == 3 && this.game.random(100) < (this.statusTimers[3] + (this.game.player.equipment[0][4] > 0 && TextUtil.readField(this.game.screen.itemTable, this.game.player.equipment[0][4] + this.game.player.gemLevel - 1, 5, 0, null, false) > 0 && type == 1 ? TextUtil.readField(this.game.screen.itemTable, this.game.player.equipment[0][4] + this.game.player.gemLevel - 1, 5, 0, null, false) : 0)) * (100 - target.stats[24]) / 100)
               {
                  target.statusTimers[11] = (short)this.game.statusDurations[0];
               }

               if ((this.statusTimers[5] > 0 || this.game.player.equipment[0][4] > 0 && TextUtil.readField(this.game.screen.itemTable, this.game.player.equipment[0][4] + this.game.player.gemLevel - 1, 8, 0, null, false) > 0 && type == 1 || this.skillData[18][1] * 5 > 0) && kind == 3 && this.game.random(100) < this.statusTimers[5] - target.stats[9] + (this.game.player.equipment[0][4] > 0 && TextUtil.readField(this.game.screen.itemTable, this.game.player.equipment[0][4] + this.game.player.gemLevel - 1, 8, 0, null, false) > 0 && type == 1 ? TextUtil.readField(this.game.screen.itemTable, this.game.player.equipment[0][4] + this.game.player.gemLevel - 1, 8, 0, null, false) : 0) + this.skillData[18][1] * 5)
               {
                  target.statusTimers[13] = 150;
               }

               // A flinch cancels the target's remaining chain count in state[42].
               target.state[42] = 0;
            }

            // A lethal hit puts even an unstoppable target into action 8, whose update then moves
            // it to action 5.
            target.hpValues[0] -= target.hpValues[2];
            if (target.hpValues[0] <= 0)
            {
               target.hpValues[0] = 0;
               target.state[42] = 0;
               target.setState(dirs[4], dirs[4], 8, 0, true);
            }

            // For targets with state[13] above 1, state[25] 2 shows a boss bar with the unit's
            // name, and 3 a label with its HP. Either way, level, state[13] and state[24] are
            // copied to bossInfo[2..4].
            if (target.state[13] > 1)
            {
               String[] name = new String[] { "" };
               TextUtil.readField(this.game.screen.unitData, target.unitRow, 0, 0, name, false);
               if (target.state[25] == 2)
               {
                  this.game.player.bossBarTimer = this.game.player.bossBarDuration;
                  target.hpBarTimer = (short)this.game.player.bossBarDuration;
                  this.game.player.toastText = name[0];
               }

               if (target.state[25] == 3)
               {
                  target.hpBarTimer = this.game.player.labelDuration;
                  this.game.player.hasLabel = true;
                  this.game.player.bossInfo[0] = target.hpValues[1];
                  this.game.player.bossInfo[1] = target.hpValues[0];
                  this.game.player.subtitleText = name[0];
               }

               this.game.player.bossInfo[2] = target.stats[25];
               this.game.player.bossInfo[3] = target.state[13];
               this.game.player.bossInfo[4] = target.state[24];
            }

            // The target records the attacker's state[13], and its next setState clears it again.
            target.state[41] = this.state[13];
            // The popup countdown starts at the length of the text animation it uses, so the text
            // plays once from the first frame. target.popups must exist, so targets need the
            // detailed layout.
            int[] popup = new int[] { target.hpValues[2], multiplier > 10 ? (int)(short)((short[])this.game.screen.damageTexts.elementAt(1)).length : (int)(short)((short[])this.game.screen.hitTexts.elementAt(1)).length, multiplier };
            target.popups.addElement(popup);
            // Critical hits start the set 1 spark with state[45] 4. Normal hits use set 0 with a
            // variant from game.random(4) stored in facing.
            if (multiplier > 10)
            {
               target.state[43] = (byte)this.game.screen.frameSets[this.game.slots[0][1]][0].length;
               target.state[45] = 4;
            }
            else
            {
               target.state[43] = (byte)this.game.screen.frameSets[this.game.slots[0][0]][0].length;
               target.state[45] = 0;
               target.facing = (byte)this.game.random(4);
            }
         }
      }

   }

   // Loads per-frame data of an animation frame: mode 0 the animation speed,
   // mode 1 the hit boxes, mode 2 the body box. Returns 0 when nothing was loaded.
   final int loadAnimData(int anim, int frame, int mode)
   {
      // hitBoxes is zeroed on every call. So after a mode 0 or 2 call, or a mode 1 call on a frame
      // without boxes, the old boxes read as empty; only mode 1 with data replaces the array.
      for (int index = 0; index < this.hitBoxes.length; ++index)
      {
         this.hitBoxes[index] = 0;
      }

      if (anim != -1 && frame < this.frames[anim].length)
      {
         int info;
         // getFrameInfo returns -1 when the frame id has no per-frame data, and the method then
         // returns 0.
         if ((info = this.game.screen.getFrameInfo(this.frames[anim][frame])) != -1)
         {
            int result = 0;
            switch (mode)
            {
               case 0:
                  // Mode 0: bits 19..22 hold the delay multiplier that update multiplies with
                  // state[75].
                  this.delayFactor = (byte)(info >> 19 & 15);
                  result = 1;
                  break;

               case 1:
               {
                  // Mode 1: bits 8..18 point to the box list, with 2047 meaning none. The first
                  // word holds the box count in bits 27..31 and one corner, x in bits 16..25 and y
                  // in bits 0..9, each biased by 512. The next word holds the opposite corner, and
                  // the word after that the first corner of the next box. A field of 544 becomes
                  // 32.
                  int offset;
                  if ((offset = info >> 8 & 2047) == 2047)
                  {
                     offset = -1;
                  }

                  int word;
                  if ((word = this.game.screen.readWord(offset)) != 0)
                  {
                     int count = word >> 27 & 31;
                     this.hitBoxes = new short[count << 2];
                     int next = 1;

                     for (int box = 0; box < count; ++box)
                     {
                        this.hitBoxes[box << 2] = (short)((word >> 16 & 1023) - 512);
                        this.hitBoxes[(box << 2) + 1] = (short)((word & 1023) - 512);
                        int corner = this.game.screen.readWord(offset + next++);
                        this.hitBoxes[(box << 2) + 2] = (short)((corner >> 16 & 1023) - 512);
                        this.hitBoxes[(box << 2) + 3] = (short)((corner & 1023) - 512);
                        word = this.game.screen.readWord(offset + next++);
                     }

                     result = 2;
                  }
                  break;
               }

               case 2:
               {
                  // Mode 2: the low 8 bits point to the body box word, with 255 meaning none. Its
                  // four bytes, high first, are left, top, right and bottom, each an unsigned
                  // value minus 128, so byte 0x88 gives 8 and 0x78 gives -8.
                  int offset;
                  if ((offset = info & 255) == 255)
                  {
                     offset = -1;
                  }

                  int word;
                  if ((word = this.game.screen.readWord(offset)) != 0)
                  {
                     this.bodyBox[0] = (byte)((byte)(word >>> 24) - 128);
                     this.bodyBox[1] = (byte)((byte)(word >> 16) - 128);
                     this.bodyBox[2] = (byte)((byte)(word >> 8) - 128);
                     this.bodyBox[3] = (byte)((byte)word - 128);
                     result = 4;
                  }
                  break;
               }

               default:
                  break;
            }

            // The result bit (1, 2 or 4 by mode) tells the caller that data was found; the attack
            // code tests bit 1.
            return result;
         }

         return 0;
      }

      return 0;
   }

   // Steps the unit by distance in direction unless another unit occupies the spot.
   private void moveTowards(int distance, int direction)
   {
      short[] step;
      short nextX = (step = this.game.stepPosition(this.stats[0], this.stats[1], distance, direction))[0];
      short nextY = step[1];
      // findUnit returning null means the spot is free; otherwise the unit stays where it is.
      // Unlike walking, this does not mark dirtyFlags.
      if (this.game.findUnit(nextX, nextY, this.typeBits >> 16 & 255, this.typeBits >>> 24, this, true, null, 3) == null)
      {
         this.stats[0] = nextX;
         this.stats[1] = nextY;
         short[] tile = this.game.convert(this.stats[0], this.stats[1], null, true);
         this.state[0] = (byte)tile[0];
         this.state[1] = (byte)tile[1];
      }

   }

   /**
    * Brings the unit back to full HP and empties its path, action queue and popups. It ends timers
    * 8..13 and the spark, restores the saved speed and step, and sets the unit idle. It uses the
    * detailed layout's queues, so only detailed units can be reset.
    */
   void reset()
   {
      this.hpValues[0] = this.hpValues[1];
      this.stats[4] = this.stats[6];
      this.moved = false;
      this.pending.removeAllElements();
      this.actionQueue.removeAllElements();
      this.popups.removeAllElements();

      for (int status = 0; status < 6; ++status)
      {
         this.statusTimers[status + 8] = 0;
      }

      this.state[43] = 0;
      this.state[75] = this.state[31];
      this.state[22] = this.state[32];
      this.setState(this.state[9], this.state[11], 0, 0, true);
      this.game.dirtyFlags |= 2;
   }

   // Moves a point along the line (x1,y1)-(x2,y2) by step along its major axis.
   public static short[] interpolate(int x1, int y1, int x2, int y2, int x, int y, int step)
   {
      int newX;
      int newY;
      // The axis with the larger span is stepped, and the other coordinate is solved on the line
      // through (x2, y2), scaled by 100. The step is negated when the end point has the smaller
      // coordinate, so the point moves toward (x2, y2). On (0,0)-(10,5) at x 4 with step 2, x
      // becomes 6 and y = (100 * -4 * -5 / -10 + 500) / 100 = 3.
      if (Math.abs(y2 - y1) < Math.abs(x2 - x1))
      {
         if (x2 < x1)
         {
            step = -step;
         }

         newX = x + step;
         if (y1 != y2)
         {
            newY = (100 * (newX - x2) * (y1 - y2) / (x1 - x2) + y2 * 100) / 100;
         }
         else
         {
            newY = y1;
         }
      }
      else
      {
         if (y2 < y1)
         {
            step = -step;
         }

         newY = y + step;
         if (x1 != x2)
         {
            newX = 100 * (newY - y2) * (x1 - x2) / (y1 - y2) / 100 + x2;
         }
         else
         {
            newX = x1;
         }
      }

      return new short[] { (short)newX, (short)newY };
   }

   /**
    * A unit is an enemy unless state[26], the last digit of loadStats column 1, is 2. Only enemies
    * receive the stuns in applyAttack.
    */
   public static boolean isEnemy(BattleUnit unit)
   {
      if (unit.state[26] != 2)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * While no player skill runs, draws an aura for each active statusActive slot of a state[13] 1
    * unit, using the first slots[1] frame set with sprite type 11. It is drawn at the player's
    * position plus offsets[6..7], without the camera. The variant is 1 during actions 11 and 12
    * and 0 otherwise, at half the tick rate.
    */
   public final void drawTimers(Graphics g)
   {
      if (!this.game.skills.skillActive)
      {
         for (int status = 0; status < this.statusActive.length; ++status)
         {
            if (this.statusActive[status] == 1 && this.state[13] == 1)
            {
               int index = 0;

               for (int slot = 0; slot < this.game.slots[1].length; ++slot)
               {
                  short item = this.game.slots[1][slot];
                  if ((this.game.screen.spriteInfo[item] >> 4 & 63) == 11)
                  {
                     index = slot;
                     break;
                  }
               }

               int variant = 0;
               if (this.state[10] != 0 && this.state[10] != 1)
               {
                  if (this.state[10] == 12 || this.state[10] == 11)
                  {
                     variant = 1;
                  }
               }
               else
               {
                  variant = 0;
               }

               this.game.screen.drawSprite(g, this.game.screen.frameSets[this.game.slots[1][index]][variant], this.game.player.stats[0] + this.game.offsets[6], this.game.player.stats[1] + this.game.offsets[7], this.game.ticks[0] / 2, -1, null);
            }
         }

      }
   }

   /**
    * [0] is current HP, [1] max HP and [2] the damage of the last hit taken.
    */
   protected int[] hpValues;
   /**
    * [0..1] pixel position, [2] reset delay, [10..11] damage range, [12] defense, [14] experience
    * reward, [15..22] equipment ids or drop data, [23] attack, [25] level. [24] lowers status
    * chances and life steal against the unit and adds to its own crit chance.
    */
   protected short[] stats;
   /**
    * [0..1] tile, [2..3] start tile, [6] frame, [7] animation (-1 none), [8] script id, [9]
    * direction, [10] action, [11] direction argument, [12] attack variant, [13] unit kind (1 runs
    * the input hook), [22] walk step, [23..26] digits of column 1, [27..28] walk target, [42]
    * chain count, [43], [47] and [48] effect countdowns, [75] frame delay.
    */
   protected byte[] state;
   protected boolean buffed = false;
   private byte castCount = 0;
   protected byte tier = 0;
   protected byte stunTurns = 0;
   private boolean staggered = false;
   private boolean actionFlag = false;
   protected boolean visible = false;
   /**
    * Ticks since the last frame step, wrapped at 126.
    */
   protected byte frameCounter;
   protected GameContext game;
   private EventScript scriptRunner;
   private SkillManager skills;
   protected boolean inView;
   /**
    * frames[animation] lists frame ids; state[7] picks the animation and state[6] the entry.
    */
   protected short[][] frames;
   protected short[] overlayFrames;
   /**
    * Bits 0..3 are the frame speed used by type 50, bits 4..9 the type, and bits 16..23 and 24..31
    * are passed to findUnit.
    */
   protected int typeBits;
   protected byte[][] skillData;
   protected byte[][][] animTable;
   protected byte[][] equipData;
   protected short unitRow;
   protected Vector actionQueue;
   protected Vector popups;
   protected Vector pending;
   /**
    * Per-frame delay multiplier from loadAnimData mode 0, applied to state[75].
    */
   protected byte delayFactor;
   /**
    * Four shorts per box, x1, y1, x2 and y2, relative to the unit.
    */
   protected short[] hitBoxes;
   /**
    * Left, top, right and bottom offsets from loadAnimData mode 2, used by isInRect.
    */
   protected byte[] bodyBox;
   protected short boxHeight;
   protected short boxWidth;
   /**
    * [0..7] hold equipment and set bonuses, and [8..13] the countdown statuses.
    */
   protected short[] statusTimers;
   protected byte rank;
   protected boolean turnDone;
   protected boolean moved;
   protected boolean attacked;
   protected int spriteSet;
   private boolean detailed;
   protected byte hitAnimIndex = 0;
   private byte hitAnimFrame = 0;
   protected short guardTimer = 0;
   protected short cooldown = 0;
   private short buffTimer = 0;
   private short dodgeTimer = 0;
   private short effectCount = 0;
   protected short hpBarTimer = 0;
   protected boolean hasLabel = false;
   private boolean hitStop = false;
   /**
    * Kept at 0 between frame steps; see the hitStop handling in update.
    */
   private int hitStopFrames = 0;
   protected boolean specialMode = false;
   /**
    * Indexed by the player's skill 6 level minus 1 in action 80.
    */
   private int[] healPercents = { 5, 10, 15, 20, 25 };
   /**
    * Three timed buffs: statusActive marks a slot on, and statusLeft counts it down in update.
    */
   protected int[] statusActive = { 0, 0, 0 };
   private int[] statusMax = { 50, 50, 50 };
   private int[] statusLeft = { 0, 0, 0 };
   /**
    * Base animation for actions 11 and 12 and for walking in specialMode.
    */
   private byte specialFrameOffset;
   /**
    * Spark variant for normal hits, chosen in applyAttack.
    */
   byte facing;
   public static boolean unitDying;
   /**
    * Tiles picked by scatter; action 35 spawns on row 0.
    */
   byte[][] scatterTiles;
}
