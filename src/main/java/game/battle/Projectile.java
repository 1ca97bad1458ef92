/*
 * Runs one attack effect in battle from launch to end. setup takes a skill type, an owner and
 * packed flags, rolls the damage the effect carries and chooses its travel limit, start point and
 * target. Each update advances the animation through loadFrame. A stationary effect then tests its
 * current frame's hitboxes against units, and a moving one steps forward and asks the engine's
 * findUnit for a collision. A collision goes through hitTarget, which screens the victim and
 * decides whether the projectile ends, and then applyDamage. state[3] is both the frame-set index
 * and the live flag: -1 means finished, and paint draws nothing.
 */
package game.battle;

import javax.microedition.lcdui.Graphics;

public final class Projectile {

    /**
     * Slots as the code uses them: 0 and 1 are the world x and y, 2 is the travel limit (0 means
     * stationary), 3 is the distance travelled, 4 is the rolled damage and 5 counts extra
     * animation loops for stationary effects.
     */
    protected short[] pos;
    /**
     * Slots as used: 0 and 1 cache tile coordinates, 2 is the step size, 3 is the frame set (-1
     * when finished), 4 is the effect id, 5 is the frame index, 8 is the launch direction, 12 is
     * the owner's side, 13 is the hit id, 14 enables hitbox checks and 15 is the raw type.
     */
    protected byte[] state;
    /**
     * Filled only by loadFrame mode 2, with each stored byte shifted down by 128.
     */
    protected byte[] extra;

    /**
     * Bits 0-3 set the frame speed that update uses; the higher bits are unpacked in setup and
     * update.
     */
    private int flags;
    /**
     * Four shorts per box (x1, y1, x2, y2), relative to pos[0] and pos[1]. loadFrame zeroes them
     * on every call, and mode 1 replaces the array with the current frame's boxes.
     */
    private short[] hitBoxes;
    private short[][] frames;
    private BattleUnit owner;
    /**
     * Counts updates since the last frame advance and wraps at 126, so it stays inside a byte.
     */
    private byte tick;
    /**
     * Multiplies the frame speed. loadFrame resets it to 1 on every call and only mode 0 reads a
     * real value from the frame info.
     */
    private byte frameDelay;
    private GameContext engine;
    /**
     * startX, startY, destX and destY are the endpoints handed to BattleUnit.interpolate on the
     * interpolating paths of update.
     */
    private int startX;
    private int startY;
    private int destX;
    private int destY;
    /**
     * Counts hits for types 14 to 17. The projectile ends when it reaches maxHits.
     */
    private int hitCount = 0;
    private int maxHits = 3;

    /**
     * Allocates the arrays once, so setup can reuse the same object many times. state[3] starts at
     * -1, so an object that was never set up counts as finished.
     */
    public Projectile( GameContext context ) {

        engine = context;
        state = new byte[ 16 ];
        state[ 3 ] = -1;
        frameDelay = 1;
        hitBoxes = new short[ 4 ];
        extra = new byte[ 4 ];
        pos = new short[ 6 ];

    }

    /**
     * Must run before each use. It resets the counters and flags, then lets the type-specific
     * switch fill in damage, range and aim. It needs frames[0] to hold at least one frame, because
     * it calls loadFrame(0, 0, 2).
     */
    final void setup( int x, int y, short[][] newFrames, int newFlags, int effect, int direction, int type, BattleUnit newOwner, int hitId ) {

        flags = newFlags;
        frames = newFrames;
        owner = newOwner;
        pos[ 3 ] = 0;
        hitCount = 0;
        pos[ 0 ] = ( short )x;
        pos[ 1 ] = ( short )y;
        if ( owner != null ) {
            // Copies the owner's skillData[type][1] unchanged. An ownerless shot keeps whatever
            // state[10] already held.
            state[ 10 ] = owner.skillData[ type ][ 1 ];
        }

        // Bits 10-15 of flags give the movement step, and bits 16-23 and 24-31 are later passed to
        // findUnit. For example, flags 0xC03 gives step 3 and animation speed 3.
        state[ 2 ] = ( byte )( flags >> 10 & 63 );
        // state[8] keeps the direction for the whole flight. state[3] starts with the same value,
        // but several cases below reset it to frame set 0.
        state[ 8 ] = state[ 3 ] = ( byte )direction;
        if ( type == 80 ) {
            // Type 80 forces effect id 80 whatever effect is passed. update then skips frame
            // hitbox checks for it, and hitTarget ends it without damage.
            state[ 4 ] = 80;
        } else {
            state[ 4 ] = ( byte )effect;
        }

        // state[15] keeps the raw type for the switch below and for hitTarget. state[4] holds the
        // effect id, or 80 when the type is 80.
        state[ 15 ] = ( byte )type;
        state[ 5 ] = 0;
        state[ 6 ] = 0;
        state[ 9 ] = 1;
        state[ 7 ] = 0;
        state[ 11 ] = 0;
        state[ 12 ] = 0;
        tick = 0;
        frameDelay = 1;
        extra[ 0 ] = 0;
        extra[ 1 ] = 0;
        extra[ 2 ] = 0;
        extra[ 3 ] = 0;
        // Victims record this id in their state[41]. A unit already tagged with it is skipped by
        // later frame hitboxes, so one swing hits each unit once.
        state[ 13 ] = ( byte )hitId;
        state[ 14 ] = 1;
        pos[ 4 ] = 0;
        // Mode 2 reads the first frame's four extra bytes into extra. hitBoxes are zeroed, and
        // frameDelay goes back to 1.
        loadFrame( 0, 0, 2 );
        // state[12] records which side the owner is on, and update skips units of that side.
        if ( owner != null && ( owner.state[ 13 ] == 1 || owner.state[ 13 ] == engine.player.petTag ) ) {
            state[ 12 ] = 1;
        }

        TextUtil.readField( engine.screen.skillTable, type, 2, 0, ( String[] )null, false );
        switch ( state[ 15 ] ) {
            case 11, 13 -> {
                // Damage is rolled between the owner's stats[10] and stats[11]. The +1 includes
                // the upper bound when random(n) returns 0 to n-1, so a range of 40 to 60 uses
                // random(21).
                pos[ 4 ] = ( short )( owner.stats[ 10 ] + engine.random( owner.stats[ 11 ] - owner.stats[ 10 ] + 1 ) );
                // Sets a large travel limit and a fixed step of 18 in place of the step taken from
                // the flags. The aim point is the player's position at launch.
                pos[ 2 ] = 11720;
                state[ 7 ] = 0;
                startX = pos[ 0 ];
                startY = pos[ 1 ];
                destX = engine.player.stats[ 0 ];
                destY = engine.player.stats[ 1 ];
                state[ 2 ] = 18;
                state[ 11 ] = 1;
            }
            case 12, 14 -> {
                if ( owner == engine.player ) {
                    // Recomputes the player's damage range before rolling. For example, stats[23]
                    // 100, stats[7] 5, stats[8] 28 and stats[25] 2 give min 90 + 10 = 100 and max
                    // 100 + 2800/14/2 + 10 = 210.
                    owner.stats[ 10 ] = ( short )( owner.stats[ 23 ] * 9 / 10 + ( owner.stats[ 7 ] << 1 ) );
                    owner.stats[ 11 ] = ( short )( owner.stats[ 23 ] + owner.stats[ 23 ] * owner.stats[ 8 ] / 14 / owner.stats[ 25 ] + ( owner.stats[ 7 ] << 1 ) );
                }

                // A shot without an owner is the player's: it rolls from the player's numbers.
                if ( owner == null ) {
                    // base = stats[10] + 2*stats[7], plus a roll over (base + 1)/10. With
                    // stats[10] 100 and stats[7] 5, base is 110 and the roll is random(11). If
                    // random(n) yields 0 to n-1, the damage falls between 110 and 120.
                    pos[ 4 ] = ( short )( engine.player.stats[ 10 ] + ( engine.player.stats[ 7 ] << 1 ) + engine.random( ( engine.player.stats[ 10 ] + ( engine.player.stats[ 7 ] << 1 ) + 1 ) / 10 ) );
                } else {
                    pos[ 4 ] = ( short )( owner.stats[ 10 ] + engine.random( owner.stats[ 11 ] - owner.stats[ 10 ] + 1 ) );
                }

                // A non-zero limit sends update down its moving branch, which ends the projectile
                // once pos[3] reaches this value.
                pos[ 2 ] = 72;
                state[ 7 ] = 0;
                // Starts the projectile half the owner's box ahead in its direction. The vertical
                // offset is not applied for direction 0.
                pos[ 0 ] = ( short )( pos[ 0 ] + GameContext.DIRS[ state[ 8 ] ][ 0 ] * ( owner == null ? engine.player : owner ).boxWidth / 2 );
                if ( state[ 8 ] != 0 ) {
                    pos[ 1 ] = ( short )( pos[ 1 ] + GameContext.DIRS[ state[ 8 ] ][ 1 ] * ( owner == null ? engine.player : owner ).boxHeight / 2 );
                }

                // Switches to frame set 0 for drawing, while state[8] keeps the real direction for
                // movement.
                state[ 3 ] = 0;
                state[ 11 ] = 1;
            }
            // Set up the same way as types 12 and 14. The difference is in update, where 16 and 17
            // add a sideways drift each step.
            case 15, 16, 17 -> {
                if ( owner == engine.player ) {
                    owner.stats[ 10 ] = ( short )( owner.stats[ 23 ] * 9 / 10 + ( owner.stats[ 7 ] << 1 ) );
                    owner.stats[ 11 ] = ( short )( owner.stats[ 23 ] + owner.stats[ 23 ] * owner.stats[ 8 ] / 14 / owner.stats[ 25 ] + ( owner.stats[ 7 ] << 1 ) );
                }

                if ( owner == null ) {
                    pos[ 4 ] = ( short )( engine.player.stats[ 10 ] + ( engine.player.stats[ 7 ] << 1 ) + engine.random( ( engine.player.stats[ 10 ] + ( engine.player.stats[ 7 ] << 1 ) + 1 ) / 10 ) );
                } else {
                    pos[ 4 ] = ( short )( owner.stats[ 10 ] + engine.random( owner.stats[ 11 ] - owner.stats[ 10 ] + 1 ) );
                }

                pos[ 2 ] = 72;
                state[ 7 ] = 0;
                pos[ 0 ] = ( short )( pos[ 0 ] + GameContext.DIRS[ state[ 8 ] ][ 0 ] * ( owner == null ? engine.player : owner ).boxWidth / 2 );
                if ( state[ 8 ] != 0 ) {
                    pos[ 1 ] = ( short )( pos[ 1 ] + GameContext.DIRS[ state[ 8 ] ][ 1 ] * ( owner == null ? engine.player : owner ).boxHeight / 2 );
                }

                state[ 3 ] = 0;
                state[ 11 ] = 1;
            }
            case 18, 19, 20 -> {
                pos[ 4 ] = ( short )( owner.stats[ 10 ] + engine.random( owner.stats[ 11 ] - owner.stats[ 10 ] + 1 ) );
                // Here state[3] still holds the direction. Any non-zero direction makes the effect
                // stationary, and only direction 0 gives a travel limit of 1720.
                if ( state[ 3 ] != 0 ) {
                    pos[ 2 ] = 0;
                } else {
                    pos[ 2 ] = 1720;
                }

                state[ 7 ] = 0;
                startX = pos[ 0 ];
                startY = pos[ 1 ];
                // Types 18 to 20 aim at the player's scatterTiles entries 0 to 2, scaled by the 16 px tile.
                destX = engine.player.scatterTiles[ state[ 15 ] - 18 ][ 0 ] * 16;
                destY = engine.player.scatterTiles[ state[ 15 ] - 18 ][ 1 ] * 16;
                state[ 11 ] = 1;
            }
            case 21, 22, 23 -> {
                pos[ 4 ] = ( short )( owner.stats[ 10 ] + engine.random( owner.stats[ 11 ] - owner.stats[ 10 ] + 1 ) );
                pos[ 2 ] = 1720;
                state[ 7 ] = 0;
                startX = pos[ 0 ];
                startY = pos[ 1 ];
                // Aims at a fixed offset from the start. Type 21 aims 100 along +y, type 22 aims
                // 45 along -x and 45 along +y, and type 23 mirrors 22 on x.
                if ( type == 21 ) {
                    destX = pos[ 0 ];
                    destY = pos[ 1 ] + 100;
                } else if ( type == 22 ) {
                    destX = pos[ 0 ] - 45;
                    destY = pos[ 1 ] + 45;
                } else if ( type == 23 ) {
                    destX = pos[ 0 ] + 45;
                    destY = pos[ 1 ] + 45;
                }

                // Replaces the step taken from the flags with a fixed 18.
                state[ 2 ] = 18;
                state[ 11 ] = 1;
            }
            case 33 -> {
                if ( owner == engine.player ) {
                    owner.stats[ 10 ] = ( short )( owner.stats[ 23 ] * 9 / 10 + ( owner.stats[ 7 ] << 1 ) );
                    owner.stats[ 11 ] = ( short )( owner.stats[ 23 ] + owner.stats[ 23 ] * owner.stats[ 8 ] / 14 / owner.stats[ 25 ] + ( owner.stats[ 7 ] << 1 ) );
                    // If the computed max overflows a short and turns negative, it is clamped to
                    // 32000. This keeps the roll range below positive.
                    if ( owner.stats[ 11 ] < 0 ) {
                        owner.stats[ 11 ] = 32000;
                    }
                }

                pos[ 2 ] = 0;
                state[ 7 ] = 0;
                // Effect 33 keeps its direction's frame set, and every other effect draws set 0.
                if ( state[ 4 ] != 33 ) {
                    state[ 3 ] = 0;
                }

                // Unlike the moving types, this leaves state[11] at 0. pos[2] is 0, so the effect
                // stays where it was launched.
                state[ 11 ] = 0;
                if ( state[ 4 ] == 33 ) {
                    pos[ 5 ] = 40;
                }

                if ( owner == null ) {
                    pos[ 4 ] = ( short )( engine.player.stats[ 10 ] + ( engine.player.stats[ 7 ] << 1 ) + engine.random( ( engine.player.stats[ 10 ] + ( engine.player.stats[ 7 ] << 1 ) + 1 ) / 10 ) );
                } else {
                    pos[ 4 ] = ( short )( owner.stats[ 10 ] + engine.random( owner.stats[ 11 ] - owner.stats[ 10 ] + 1 ) );
                }
            }
            case 39 -> {
                pos[ 4 ] = ( short )( owner.stats[ 10 ] + engine.random( owner.stats[ 11 ] - owner.stats[ 10 ] + 1 ) );
                // owner.state[70] selects the pattern: 3 stays in place, 2 travels at most 120,
                // and all others at most 1720.
                if ( owner.state[ 70 ] == 3 ) {
                    pos[ 2 ] = 0;
                } else if ( owner.state[ 70 ] == 2 ) {
                    pos[ 2 ] = 120;
                } else {
                    pos[ 2 ] = 1720;
                }

                state[ 7 ] = 0;
                if ( owner.state[ 70 ] != 3 ) {
                    // For odd directions (1 and 3), the start is lifted by a third of the owner's
                    // height before the half-box offset is added.
                    if ( state[ 8 ] % 2 != 0 ) {
                        pos[ 1 ] = ( short )( pos[ 1 ] - owner.boxHeight / 3 );
                    }

                    pos[ 0 ] = ( short )( pos[ 0 ] + GameContext.DIRS[ state[ 8 ] ][ 0 ] * owner.boxWidth / 2 );
                    if ( state[ 8 ] != 0 ) {
                        pos[ 1 ] = ( short )( pos[ 1 ] + GameContext.DIRS[ state[ 8 ] ][ 1 ] * owner.boxHeight / 2 );
                    }
                }

                // Patterns 4 and 6 keep the direction's frame set, and the others draw set 0.
                if ( owner.state[ 70 ] != 4 && owner.state[ 70 ] != 6 ) {
                    state[ 3 ] = 0;
                }

                // This type takes its speed from owner.state[73] instead of the flags.
                state[ 2 ] = owner.state[ 73 ];
                // Patterns 2, 5 and 6 fix the endpoints here. Pattern 5 uses them as stored,
                // pattern 6 only compares them, and pattern 2 reads the player's live position
                // again in update.
                if ( owner.state[ 70 ] == 2 || owner.state[ 70 ] == 5 || owner.state[ 70 ] == 6 ) {
                    startX = pos[ 0 ];
                    startY = pos[ 1 ];
                    destX = engine.player.stats[ 0 ];
                    destY = engine.player.stats[ 1 ];
                }

                state[ 11 ] = 1;
            }
            case 80 -> {
                // Type 80 stays in place and has hitbox checks turned off through state[14], so it
                // only animates until its loop ends.
                pos[ 2 ] = 0;
                state[ 7 ] = 0;
                state[ 14 ] = 0;
            }
            default -> {
            }
        }

        // Caches the tile coordinates after the case-specific offsets have moved the start point.
        short[] tile = engine.convert( pos[ 0 ], pos[ 1 ], ( short[] )null, true );
        state[ 0 ] = ( byte )tile[ 0 ];
        state[ 1 ] = ( byte )tile[ 1 ];
    }

    /**
     * Runs once per game tick. It advances the animation, then either checks frame hitboxes
     * (stationary) or moves and checks collisions (moving). Moving is skipped entirely while the
     * projectile is finished.
     */
    final void update() {
        if ( state[ 3 ] == -1 ) {
            // Dropping the owner reference lets the object be reused. Dirty bit 2 asks the engine
            // to redraw.
            owner = null;
            engine.dirtyFlags |= 2;
        } else {
            boolean looped = false;
            if ( state[ 3 ] >= 0 && frames != null ) {
                ++tick;
                tick = ( byte )( tick % 126 );
                int speed;
                // A speed of 0 or 1 advances the frame every update. Otherwise the frame advances
                // when tick reaches a multiple of speed * frameDelay. For example, speed 3 with
                // frameDelay 2 advances every 6 updates.
                if ( ( speed = flags & 15 ) < 2 || tick % ( speed * frameDelay ) == 0 ) {
                    tick = 0;
                    int frameCount = frames[ state[ 3 ] ].length;
                    // Wrapping back to frame 0 sets looped, which the stationary and end-of-set
                    // checks below use as their trigger.
                    if ( state[ 5 ] + 1 < frameCount ) {
                        ++state[ 5 ];
                    } else {
                        state[ 5 ] = 0;
                        looped = true;
                    }

                    // Mode 0 reads the new frame's delay into frameDelay, which sets how long this
                    // frame lasts.
                    loadFrame( state[ 3 ], state[ 5 ], 0 );
                    engine.dirtyFlags |= 1;
                }
            }

            // When state[7] is 1 and the last frame set is showing, the projectile does nothing
            // but finish its loop and end.
            if ( state[ 3 ] == frames.length - 1 && state[ 7 ] == 1 ) {
                if ( looped ) {
                    engine.dirtyFlags |= 2;
                    state[ 3 ] = -1;
                }
            } else {
                int index;
                BattleUnit unit;
                short[] point;
                if ( pos[ 2 ] == 0 ) {
                    if ( looped ) {
                        // When a loop completes, visible is cleared on every unit in the engine's
                        // list before the loop counter is checked.
                        for ( index = 0; index < engine.units.size(); ++index ) {
                            ( unit = ( BattleUnit )engine.units.elementAt( index ) ).visible = false;
                        }

                        engine.dirtyFlags |= 2;
                        // pos[5] counts extra animation loops. At 0 the stationary effect ends
                        // after its first loop; at 40 (effect 33) it lasts 40 loops.
                        if ( pos[ 5 ] > 0 ) {
                            --pos[ 5 ];
                            if ( pos[ 5 ] <= 0 ) {
                                pos[ 5 ] = 0;
                            }
                        }

                        if ( pos[ 5 ] == 0 ) {
                            state[ 3 ] = -1;
                        }
                    } else if ( state[ 4 ] != 80 && state[ 14 ] == 1 && ( loadFrame( state[ 3 ], state[ 5 ], 1 ) >> 1 & 1 ) == 1 ) {
                        for ( index = 0; index < hitBoxes.length / 4; ++index ) {
                            ( point = new short[]{ 0, 0, 0, 0 } )[ 0 ] = ( short )( hitBoxes[ index << 2 ] + pos[ 0 ] );
                            point[ 1 ] = ( short )( hitBoxes[ ( index << 2 ) + 1 ] + pos[ 1 ] );
                            point[ 2 ] = ( short )( hitBoxes[ ( index << 2 ) + 2 ] + pos[ 0 ] );
                            point[ 3 ] = ( short )( hitBoxes[ ( index << 2 ) + 3 ] + pos[ 1 ] );

                            for ( int unitIndex = 0; unitIndex < engine.units.size(); ++unitIndex ) {
                                // A unit counts as being on side 1 exactly when its state[13] is
                                // 1. It is hit only if that side differs from state[12], it is in
                                // view and active, it is not already tagged with this hit id, and
                                // it overlaps the box.
                                if ( ( unit = ( BattleUnit )engine.units.elementAt( unitIndex ) ).inView && !unit.isInactive( true ) && ( unit.state[ 13 ] == 1 ? 1 : 0 ) != state[ 12 ] && unit.state[ 41 ] != state[ 13 ] && unit.isInRect( point ) && unit.frames != null ) {
                                    hitTarget( unit, owner );
                                    // Tagging the unit keeps the same box, or any box on a later
                                    // frame, from hitting it again.
                                    unit.state[ 41 ] = state[ 13 ];
                                }
                            }
                        }
                    }
                } else if ( pos[ 3 ] >= pos[ 2 ] ) {
                    // Only the interpolating paths add to pos[3], so only they can reach the
                    // travel limit here.
                    state[ 3 ] = -1;
                } else {
                    // hitMode is passed to findUnit. 3 is the default, and several paths below
                    // switch to 1.
                    int hitMode = 3;
                    if ( state[ 15 ] == 39 ) {
                        if ( owner.state[ 71 ] == 1 ) {
                            hitMode = 1;
                        }

                        if ( owner.state[ 70 ] != 2 && owner.state[ 70 ] != 5 ) {
                            if ( owner.state[ 70 ] == 6 ) {
                                // Pattern 6 with the target more than 40 away on both axes uses a
                                // second point 5 px from start on each axis, signed toward the
                                // target. For example, start (0,0) and destination (100,-60) give
                                // (5,-5). Otherwise it steps straight along its direction.
                                if ( Math.abs( startX - destX ) > 40 && Math.abs( startY - destY ) > 40 ) {
                                    if ( destX > startX ) {
                                        if ( destY > startY ) {
                                            point = BattleUnit.interpolate( startX, startY, startX + 5, startY + 5, pos[ 0 ], pos[ 1 ], state[ 2 ] );
                                        } else {
                                            point = BattleUnit.interpolate( startX, startY, startX + 5, startY - 5, pos[ 0 ], pos[ 1 ], state[ 2 ] );
                                        }
                                    } else if ( destY > startY ) {
                                        point = BattleUnit.interpolate( startX, startY, startX - 5, startY + 5, pos[ 0 ], pos[ 1 ], state[ 2 ] );
                                    } else {
                                        point = BattleUnit.interpolate( startX, startY, startX - 5, startY - 5, pos[ 0 ], pos[ 1 ], state[ 2 ] );
                                    }
                                } else {
                                    point = engine.stepPosition( pos[ 0 ], pos[ 1 ], state[ 2 ], state[ 8 ] );
                                }
                            } else {
                                point = engine.stepPosition( pos[ 0 ], pos[ 1 ], state[ 2 ], state[ 8 ] );
                            }
                        } else {
                            if ( owner.state[ 70 ] == 2 ) {
                                // Pattern 2 passes the player's current position on every update,
                                // so its aim follows the player. Pattern 5 keeps the point stored
                                // at setup.
                                point = BattleUnit.interpolate( startX, startY, engine.player.stats[ 0 ], engine.player.stats[ 1 ], pos[ 0 ], pos[ 1 ], state[ 2 ] );
                            } else {
                                point = BattleUnit.interpolate( startX, startY, destX, destY, pos[ 0 ], pos[ 1 ], state[ 2 ] );
                            }

                            // Adds the step to the distance travelled, so patterns 2 and 5 end
                            // once they have covered pos[2].
                            pos[ 3 ] += state[ 2 ];
                        }
                    } else if ( state[ 15 ] != 15 && state[ 15 ] != 14 ) {
                        if ( state[ 15 ] == 16 ) {
                            // Type 16 drifts by 3 on one axis and 1 on the other before stepping.
                            // Type 17 below applies the mirrored drift for the same direction, so
                            // the two curve to opposite sides.
                            if ( state[ 8 ] == 0 ) {
                                pos[ 0 ] = ( short )( pos[ 0 ] - 3 );
                                ++pos[ 1 ];
                            } else if ( state[ 8 ] == 1 ) {
                                ++pos[ 0 ];
                                pos[ 1 ] = ( short )( pos[ 1 ] + 3 );
                            } else if ( state[ 8 ] == 2 ) {
                                pos[ 0 ] = ( short )( pos[ 0 ] + 3 );
                                --pos[ 1 ];
                            } else if ( state[ 8 ] == 3 ) {
                                --pos[ 0 ];
                                pos[ 1 ] = ( short )( pos[ 1 ] - 3 );
                            }

                            point = engine.stepPosition( pos[ 0 ], pos[ 1 ], state[ 2 ], state[ 8 ] );
                            hitMode = 1;
                        } else if ( state[ 15 ] == 17 ) {
                            if ( state[ 8 ] == 0 ) {
                                pos[ 0 ] = ( short )( pos[ 0 ] + 3 );
                                ++pos[ 1 ];
                            } else if ( state[ 8 ] == 1 ) {
                                ++pos[ 0 ];
                                pos[ 1 ] = ( short )( pos[ 1 ] - 3 );
                            } else if ( state[ 8 ] == 2 ) {
                                pos[ 0 ] = ( short )( pos[ 0 ] - 3 );
                                --pos[ 1 ];
                            } else if ( state[ 8 ] == 3 ) {
                                --pos[ 0 ];
                                pos[ 1 ] = ( short )( pos[ 1 ] + 3 );
                            }

                            point = engine.stepPosition( pos[ 0 ], pos[ 1 ], state[ 2 ], state[ 8 ] );
                            hitMode = 1;
                        } else if ( state[ 4 ] == 18 ) {
                            int step;
                            if ( state[ 15 ] == 21 ) {
                                step = 8;
                            } else {
                                step = 6;
                            }

                            point = BattleUnit.interpolate( startX, startY, destX, destY, pos[ 0 ], pos[ 1 ], step );
                            hitMode = 1;
                            pos[ 3 ] += state[ 2 ];
                        } else {
                            point = engine.stepPosition( pos[ 0 ], pos[ 1 ], state[ 2 ], state[ 8 ] );
                        }
                    } else {
                        // Types 14 and 15 shift 1 px along the axis of their direction before the
                        // normal step.
                        if ( state[ 8 ] == 0 ) {
                            ++pos[ 1 ];
                        } else if ( state[ 8 ] == 1 ) {
                            ++pos[ 0 ];
                        } else if ( state[ 8 ] == 2 ) {
                            --pos[ 1 ];
                        } else if ( state[ 8 ] == 3 ) {
                            --pos[ 0 ];
                        }

                        point = engine.stepPosition( pos[ 0 ], pos[ 1 ], state[ 2 ], state[ 8 ] );
                        hitMode = 1;
                    }

                    short nextX = point[ 0 ];
                    short nextY = point[ 1 ];
                    // The move is only tentative. nextX and nextY are committed below only if no
                    // unit answers.
                    unit = engine.findUnit( nextX, nextY, flags >> 16 & 255, flags >>> 24, owner, true, this, hitMode );
                    // While the player's state[10] is 11 or 12, or its cooldown is positive, every
                    // collision is ignored and the projectile keeps flying.
                    if ( engine.player.state[ 10 ] == 11 || engine.player.state[ 10 ] == 12 || engine.player.cooldown > 0 ) {
                        unit = null;
                    }

                    if ( unit != null && unit.isInactive( true ) ) {
                        unit = null;
                    }

                    // Meeting its own owner (findUnit answers with it for blocked terrain) ends the
                    // projectile without damage. Any other unit is hit instead.
                    if ( unit != null && unit != owner ) {
                        hitTarget( unit, owner );
                    } else if ( unit != null ) {
                        state[ 3 ] = -1;
                    }

                    if ( unit == null ) {
                        // Commits the move, refreshes the cached tile and marks the scene for
                        // redraw.
                        pos[ 0 ] = nextX;
                        pos[ 1 ] = nextY;
                        short[] tile = engine.convert( pos[ 0 ], pos[ 1 ], ( short[] )null, true );
                        state[ 0 ] = ( byte )tile[ 0 ];
                        state[ 1 ] = ( byte )tile[ 1 ];
                        engine.dirtyFlags |= 2;
                    }
                }
            }
        }
    }

    /**
     * Screens the victim, applies damage through applyDamage and decides per type whether the
     * projectile survives. Any failed guard returns without damage and leaves the projectile
     * flying.
     */
    private void hitTarget( BattleUnit victim, BattleUnit attacker ) {
        if ( victim != null ) {
            if ( engine.player.cooldown <= 0 || victim != engine.player ) {
                if ( engine.player.statusActive[ 1 ] != 1 ) {
                    if ( !engine.paused ) {
                        // Victims whose state[10] is one of the listed values, or 13 together with
                        // state[65] 2, take no hit. The projectile stays live.
                        if ( victim.state[ 10 ] != 11 && victim.state[ 10 ] != 12 && victim.state[ 10 ] != 37 && victim.state[ 10 ] != 38 && victim.state[ 10 ] != 39 && victim.state[ 10 ] != 40 && victim.state[ 10 ] != 42 && victim.state[ 10 ] != 71 && victim.state[ 10 ] != 26 && victim.state[ 10 ] != 90 && victim.state[ 10 ] != 92 && ( victim.state[ 10 ] != 13 || victim.state[ 65 ] != 2 ) ) {
                            byte[] facing = new byte[]{ 0, 0, 0, 0, 0 };
                            // The direction is taken from the owner's position, not
                            // from the projectile itself; an ownerless shot takes the player's.
                            victim.chooseDirection( facing, ( owner == null ? engine.player : owner ).stats[ 0 ], ( owner == null ? engine.player : owner ).stats[ 1 ] );
                            switch ( state[ 15 ] ) {
                                // These types deal one hit and then fall through to the end of the
                                // method, where the projectile is finished.
                                case 11, 12, 13, 21, 22, 23:
                                    applyDamage( victim, facing[ 4 ], attacker );
                                    break;
                                case 14, 15, 16, 17:
                                    applyDamage( victim, facing[ 4 ], attacker );
                                    // Types 14 to 17 can hit several times. The first and second
                                    // hits restart at frame set 0, and the third reaches maxHits
                                    // 3, ends the projectile and resets the counter.
                                    ++hitCount;
                                    if ( hitCount >= maxHits ) {
                                        state[ 3 ] = -1;
                                        hitCount = 0;
                                        return;
                                    }
                                    state[ 3 ] = 0; // reset frame to replay (multi-hit effect)
                                    return;
                                // These types deal damage but stay live, so they keep travelling
                                // or animating and can hit other units.
                                case 18, 19, 20, 33:
                                    applyDamage( victim, facing[ 4 ], attacker );
                                    return;
                                case 39:
                                    applyDamage( victim, facing[ 4 ], attacker );
                                    // For type 39, the projectile ends only when the attacker's
                                    // state[72] is 1. Any other value lets it pierce.
                                    if ( attacker.state[ 72 ] != 1 ) {
                                        return;
                                    }
                                    break;
                                // Type 80 skips damage and goes straight to ending the projectile.
                                case 80:
                                    break;
                                default:
                                    return;
                            }

                            state[ 3 ] = -1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws nothing once finished. The world position is shifted by engine.offsets[6] and [7].
     */
    final void paint( Graphics graphics, short[] clip ) {
        if ( state[ 3 ] >= 0 ) {
            int drawX = pos[ 0 ] + engine.offsets[ 6 ];
            int drawY = pos[ 1 ] + engine.offsets[ 7 ];
            // The frame index is clamped to the last frame of the set, because state[5] may have
            // been counted against a longer set.
            engine.screen.drawSprite( graphics, frames[ state[ 3 ] ], drawX, drawY, Math.min( state[ 5 ], frames[ state[ 3 ] ].length - 1 ), -1, clip );
        }
    }

    /**
     * Returns bit flags: 1 when mode 0 read a delay, 2 when mode 1 read hitboxes, 4 when mode 2
     * read extra bytes, and 0 when getFrameInfo returns -1. Every call first zeroes hitBoxes and
     * resets frameDelay to 1, whatever the mode.
     */
    private int loadFrame( int set, int frame, int mode ) {
        short result = 0;

        for ( int i = 0; i < hitBoxes.length; ++i ) {
            hitBoxes[ i ] = 0;
        }

        frameDelay = 1;
        int info;
        if ( ( info = engine.screen.getFrameInfo( frames[ set ][ frame ] ) ) != -1 ) {
            switch ( mode ) {
                case 0 -> {
                    // The delay is the 4-bit field at bits 19-22 of the frame info.
                    frameDelay = ( byte )( info >> 19 & 15 );
                    ++result;
                }
                case 1 -> {
                    int offset;
                    // An 11-bit word offset sits at bits 8-18, and the all-ones value 2047 is
                    // turned into -1 before readWord.
                    if ( ( offset = info >> 8 & 2047 ) == 2047 ) {
                        offset = -1;
                    }

                    int word;
                    if ( ( word = engine.screen.readWord( offset ) ) != 0 ) {
                        int count;
                        // The top 5 bits of the first word give the box count (0 to 31), and the
                        // array is rebuilt to four shorts per box.
                        hitBoxes = new short[ ( count = word >> 27 & 31 ) << 2 ];
                        int next = 1;

                        // each box is stored as two words: top-left corner and bottom-right corner
                        for ( int box = 0; box < count; ++box ) {
                            // Each coordinate is a 10-bit field biased by 512, so a stored 520
                            // becomes 8 and a stored 0 becomes -512. The first box's top-left
                            // corner comes from the same word as the count.
                            hitBoxes[ box << 2 ] = ( short )( ( word >> 16 & 1023 ) - 512 );
                            hitBoxes[ ( box << 2 ) + 1 ] = ( short )( ( word & 1023 ) - 512 );
                            word = engine.screen.readWord( offset + next++ );
                            hitBoxes[ ( box << 2 ) + 2 ] = ( short )( ( word >> 16 & 1023 ) - 512 );
                            hitBoxes[ ( box << 2 ) + 3 ] = ( short )( ( word & 1023 ) - 512 );
                            word = engine.screen.readWord( offset + next++ );
                        }

                        result += 2;
                    }
                }
                case 2 -> {
                    int extraOffset;
                    // The extra-data offset is the low byte of the info, and 255 maps to -1.
                    if ( ( extraOffset = info & 255 ) == 255 ) {
                        extraOffset = -1;
                    }

                    int extraWord;
                    if ( ( extraWord = engine.screen.readWord( extraOffset ) ) != 0 ) {
                        // Each byte is read as unsigned and shifted down by 128, wrapping within a
                        // byte. A stored 200 becomes 72, and a stored 0 becomes -128.
                        extra[ 0 ] = ( byte )( ( byte )( extraWord >>> 24 ) - 128 );
                        extra[ 1 ] = ( byte )( ( byte )( extraWord >> 16 ) - 128 );
                        extra[ 2 ] = ( byte )( ( byte )( extraWord >> 8 ) - 128 );
                        extra[ 3 ] = ( byte )( ( byte )extraWord - 128 );
                        result += 4;
                    }
                }
                default -> {
                }
            }
        } else {
            result = 0;
        }

        return result;
    }

    /**
     * Computes the hit's damage and applies it. The formula depends on who fired: an enemy owner,
     * no owner (the player's skill shots) or the player. The method then applies the crit
     * multiplier, status riders, hit reaction, popups, combo count and boss display data.
     */
    private void applyDamage( BattleUnit victim, byte direction, BattleUnit attacker ) {
        byte[] facing = new byte[]{ 0, 0, 0, 0, 0 };
        victim.state[ 41 ] = state[ 13 ];
        int multiplier = 10;
        int roll = engine.random( 100 );
        int critBonus = 0;
        // The bonus is read from itemTable only for hits on units other than the player.
        if ( victim != engine.player && engine.player.equipment[ 0 ][ 4 ] > 0 && TextUtil.readField( engine.screen.itemTable, engine.player.equipment[ 0 ][ 4 ] + engine.player.gemLevel - 1, 6, 0, ( String[] )null, false ) > 0 ) {
            critBonus = TextUtil.readField( engine.screen.itemTable, engine.player.equipment[ 0 ][ 4 ] + engine.player.gemLevel - 1, 6, 0, ( String[] )null, false );
        }

        // critical hit doubles the damage; an ownerless shot is the player's, so it rolls and faces
        // with the player's numbers
        BattleUnit owner = attacker == null ? engine.player : attacker;
        // The crit chance is a percentage built from the shooter's numbers. For example, rank 5,
        // stats[8] 56 (giving 2), stats[24] 28 (giving 2), statusTimers[0] 0, skillData[1][1] 3
        // and critBonus 4 add up to 16, so a roll below 16 doubles the damage.
        if ( roll < owner.rank + owner.stats[ 8 ] / 28 + owner.stats[ 24 ] / 14 + owner.statusTimers[ 0 ] + owner.skillData[ 1 ][ 1 ] + critBonus ) {
            multiplier = 20;
        }

        // Clears this timer before any rider below can set it again.
        victim.statusTimers[ 11 ] = 0;
        if ( attacker != engine.player && attacker != null ) {
            // Defense is the sum of the victim's stats 12, 8 and 9, cut by the attacker's stats[7]
            // percent. For example, damage 200, defense 100 and stats[7] 20 give 200 - 80 = 120.
            victim.hpValues[ 2 ] = pos[ 4 ] - ( victim.stats[ 12 ] + victim.stats[ 8 ] + victim.stats[ 9 ] ) * ( 100 - attacker.stats[ 7 ] ) / 100;
            if ( this.state[ 15 ] == 39 ) {
                // state[63] is a scale in tenths, so 15 means 1.5 times. state[66] then picks one
                // rider: 1 always stuns, and 2 to 5 set a status timer on rolls below 30.
                victim.hpValues[ 2 ] = victim.hpValues[ 2 ] * attacker.state[ 63 ] / 10;
                switch ( attacker.state[ 66 ] ) {
                    case 1 -> victim.stunTurns = 3;
                    case 2 -> {
                        if ( engine.random( 100 ) < 30 ) {
                            victim.statusTimers[ 9 ] = 20;
                        }
                    }
                    case 3 -> {
                        if ( engine.random( 100 ) < 30 ) {
                            victim.statusTimers[ 11 ] = 40;
                        }
                    }
                    case 4 -> {
                        if ( engine.random( 100 ) < 30 ) {
                            victim.statusTimers[ 13 ] = 150;
                        }
                    }
                    case 5 -> {
                        if ( engine.random( 100 ) < 30 ) {
                            victim.statusTimers[ 10 ] = 50;
                        }
                    }
                    default -> {
                    }
                }
            }

            if ( this.state[ 15 ] == 33 ) {
                victim.hpValues[ 2 ] = victim.hpValues[ 2 ] * attacker.state[ 63 ] / 10;
            }

            if ( this.state[ 4 ] == 34 ) {
                victim.hpValues[ 2 ] = victim.hpValues[ 2 ] * attacker.state[ 63 ] / 10;
                victim.statusTimers[ 9 ] = 20;
            }

            if ( victim.hpValues[ 2 ] < 1 ) {
                // Damage is floored at 1 before the crit multiplier is applied, so a crit always
                // deals at least 2.
                victim.hpValues[ 2 ] = 1;
            }
        } else if ( attacker == null ) {
            // Ownerless shots skip defense entirely. The effect id adds a bonus scaled by the
            // player's matching skill level.
            victim.hpValues[ 2 ] = pos[ 4 ];
            if ( this.state[ 4 ] == 15 ) {
                victim.statusTimers[ 9 ] = 20;
            }

            if ( this.state[ 4 ] == 12 ) {
                // For damage 100 and skillData[10][1] 6, this gives 100*29/10 = 290 plus (500 <<
                // 1)/100 = 10, for a total of 300. The stun also needs the victim to be an enemy.
                victim.hpValues[ 2 ] = victim.hpValues[ 2 ] * 29 / 10 + ( victim.hpValues[ 2 ] * ( engine.player.skillData[ 10 ][ 1 ] - 1 ) << 1 ) / 100;
                if ( engine.random( 100 ) < 35 + ( engine.player.skillData[ 10 ][ 1 ] - 1 ) && BattleUnit.isEnemy( victim ) ) {
                    victim.stunTurns = 3;
                }
            }

            if ( this.state[ 4 ] == 19 ) {
                // The level term is added as a fraction of one point before truncation, so damage
                // 100 at level 1 becomes 125.
                victim.hpValues[ 2 ] = ( int )( victim.hpValues[ 2 ] + ( victim.hpValues[ 2 ] * 0.25D + ( engine.player.skillData[ 11 ][ 1 ] - 1 ) * 0.03D ) );
            }

            if ( this.state[ 4 ] == 20 ) {
                victim.hpValues[ 2 ] = ( int )( victim.hpValues[ 2 ] + ( victim.hpValues[ 2 ] * 0.1D + ( engine.player.skillData[ 12 ][ 1 ] - 1 ) * 0.02D ) );
                if ( engine.random( 100 ) < 30 + ( engine.player.skillData[ 12 ][ 1 ] - 1 ) ) {
                    victim.statusTimers[ 9 ] = 20;
                }
            }

            if ( this.state[ 4 ] == 16 ) {
                victim.hpValues[ 2 ] = ( int )( victim.hpValues[ 2 ] + ( victim.hpValues[ 2 ] * 1.5D + ( engine.player.skillData[ 13 ][ 1 ] - 1 ) * 0.02D ) );
                victim.statusTimers[ 13 ] = 150;
            }

            if ( victim.hpValues[ 2 ] < 1 ) {
                victim.hpValues[ 2 ] = 1;
            }
        } else {
            // The victim's stats[12] is reduced by the player's statusTimers[4] and
            // skillData[8][1] as percents. For example, damage 200, stats[12] 50 and a total of 20
            // give 200 - 40 = 160.
            victim.hpValues[ 2 ] = pos[ 4 ] - victim.stats[ 12 ] * ( 100 - engine.player.statusTimers[ 4 ] - engine.player.skillData[ 8 ][ 1 ] ) / 100;
            if ( this.state[ 15 ] == 14 ) {
                // Type 14 adds 45% plus 5% for each skill level above 1.
                victim.hpValues[ 2 ] = ( int )( victim.hpValues[ 2 ] + ( victim.hpValues[ 2 ] * 0.45D + victim.hpValues[ 2 ] * ( engine.player.skillData[ 3 ][ 1 ] - 1 ) * 5 / 100 ) );
                if ( engine.random( 100 ) < 9 + engine.player.skillData[ 3 ][ 1 ] ) {
                    victim.statusTimers[ 9 ] = 30;
                }
            }

            if ( this.state[ 15 ] == 15 || this.state[ 15 ] == 16 || this.state[ 15 ] == 17 ) {
                // Types 15 to 17 add 70% plus 5% for each level above 5. Levels below 5 shrink the
                // bonus.
                victim.hpValues[ 2 ] = ( int )( victim.hpValues[ 2 ] + ( victim.hpValues[ 2 ] * 0.7D + victim.hpValues[ 2 ] * ( engine.player.skillData[ 3 ][ 1 ] - 5 ) * 5 / 100 ) );
                if ( engine.random( 100 ) < 9 + engine.player.skillData[ 3 ][ 1 ] ) {
                    victim.statusTimers[ 9 ] = 30;
                }
            }

            // Column 4 of the same itemTable row is a percent bonus added to the player's damage.
            if ( engine.player.equipment[ 0 ][ 4 ] > 0 && TextUtil.readField( engine.screen.itemTable, engine.player.equipment[ 0 ][ 4 ] + engine.player.gemLevel - 1, 4, 0, ( String[] )null, false ) > 0 ) {
                int bonusPercent = TextUtil.readField( engine.screen.itemTable, engine.player.equipment[ 0 ][ 4 ] + engine.player.gemLevel - 1, 4, 0, ( String[] )null, false );
                victim.hpValues[ 2 ] += victim.hpValues[ 2 ] * bonusPercent / 100;
            }
            if ( victim.hpValues[ 2 ] < 1 ) {
                victim.hpValues[ 2 ] = 1;
            }
        }

        // The multiplier is in tenths, so 10 leaves the damage unchanged and 20 doubles it.
        victim.hpValues[ 2 ] = victim.hpValues[ 2 ] * multiplier / 10;
        // The popup holds the damage, a length taken from damageTexts for crits or hitTexts
        // otherwise, and the multiplier.
        int[] popup = new int[]{ victim.hpValues[ 2 ],
                multiplier > 10 ? ( int )( short )( ( short[] )engine.screen.damageTexts.elementAt( 1 ) ).length
                : ( int )( short )( ( short[] )engine.screen.hitTexts.elementAt( 1 ) ).length, multiplier };
        victim.popups.addElement( popup );
        if ( victim.state[ 10 ] == 11 ) {
            // A victim in state 11 copies state[31] into state[75] and state[32] into state[22].
            victim.state[ 75 ] = victim.state[ 31 ];
            victim.state[ 22 ] = victim.state[ 32 ];
        }

        if ( victim != engine.player ) {
            // Only hits on units other than the player feed the combo. Each hit at or past a
            // threshold calls grantAchievement for the highest threshold reached (50, 100, 300 or
            // 500).
            ++engine.player.comboCount;
            engine.player.comboTimer = 30;
            if ( engine.player.comboCount >= 500 ) {
                engine.grantAchievement( 27, true );
            } else if ( engine.player.comboCount >= 300 ) {
                engine.grantAchievement( 26, true );
            } else if ( engine.player.comboCount >= 100 ) {
                engine.grantAchievement( 25, true );
            } else if ( engine.player.comboCount >= 50 ) {
                engine.grantAchievement( 24, true );
            }
        }

        int immobile = 0;
        // Victims in any of these states get no hit reaction or turn. Their timers 9 and 11 are
        // also cleared, which cancels any rider just applied.
        if ( victim.state[ 10 ] == 30 || victim.state[ 10 ] == 17 || victim.state[ 10 ] == 26 || victim.state[ 10 ] == 20 || victim.state[ 10 ] == 14 || victim.state[ 10 ] == 23 || victim.state[ 10 ] == 35 || victim.state[ 10 ] == 36 || victim.state[ 10 ] == 41 || victim.state[ 10 ] == 72 || victim.state[ 10 ] == 73 || victim.state[ 10 ] == 74 || victim.state[ 10 ] == 13 && victim.state[ 65 ] == 1 ) {
            immobile = 1;
            victim.statusTimers[ 9 ] = 0;
            victim.statusTimers[ 11 ] = 0;
        }

        if ( immobile == 0 ) {
            // Faces the victim toward the local owner, meaning the attacker or the player, and
            // starts state 8 in the given direction.
            victim.chooseDirection( facing, owner.stats[ 0 ], owner.stats[ 1 ] );
            victim.setState( direction, direction, 8, 0, true );
            victim.state[ 42 ] = 0;
        }

        // Caps a single hit at 99999999 before it is subtracted.
        if ( victim.hpValues[ 2 ] > 99999999 ) {
            victim.hpValues[ 2 ] = 99999999;
        }

        if ( victim.state[ 39 ] == 1 ) {
            victim.state[ 39 ] = 2;
        }

        victim.hpValues[ 0 ] -= victim.hpValues[ 2 ];
        // Health is floored at 0, and the hit reaction is applied again even for the victims that
        // skipped it above.
        if ( victim.hpValues[ 0 ] <= 0 ) {
            victim.hpValues[ 0 ] = 0;
            victim.state[ 42 ] = 0;
            victim.setState( direction, direction, 8, 0, true );
        }

        if ( multiplier > 10 ) {
            // A crit uses the frame set in slot [0][1] with state[45] 4. A normal hit uses slot
            // [0][0], state[45] 0 and a random facing.
            victim.state[ 43 ] = ( byte )engine.screen.frameSets[ engine.slots[ 0 ][ 1 ] ][ 0 ].length;
            victim.state[ 45 ] = 4;
        } else {
            victim.state[ 43 ] = ( byte )engine.screen.frameSets[ engine.slots[ 0 ][ 0 ] ][ 0 ].length;
            victim.state[ 45 ] = 0;
            victim.facing = ( byte )engine.random( 4 );
        }

        // Units whose state[13] is above 1 feed the boss display. state[25] 2 drives the boss bar
        // and toast, and state[25] 3 drives the label and health pair. bossInfo slots 2 to 4 are
        // filled in either case.
        if ( victim.state[ 13 ] > 1 ) {
            String[] name = new String[]{ "" };
            TextUtil.readField( engine.screen.unitData, victim.unitRow, 0, 0, name, false );
            if ( victim.state[ 25 ] == 2 ) {
                engine.player.bossBarTimer = engine.player.bossBarDuration;
                victim.hpBarTimer = ( short )engine.player.bossBarDuration;
                engine.player.toastText = name[ 0 ];
            }

            if ( victim.state[ 25 ] == 3 ) {
                victim.hpBarTimer = engine.player.labelDuration;
                engine.player.hasLabel = true;
                engine.player.bossInfo[ 0 ] = victim.hpValues[ 1 ];
                engine.player.bossInfo[ 1 ] = victim.hpValues[ 0 ];
                engine.player.subtitleText = name[ 0 ];
            }

            engine.player.bossInfo[ 2 ] = victim.stats[ 25 ];
            engine.player.bossInfo[ 3 ] = victim.state[ 13 ];
            engine.player.bossInfo[ 4 ] = victim.state[ 24 ];
        }
    }
}
