/*
 * Moves and draws the player. onInput receives both key codes and key 0 as the timed step; a state
 * machine uses them to set the pending move in moveX and moveY, choose the next state and pick the
 * frame. Keys only set the pending move, while a step applies it after per-axis bounds checks,
 * scrolls the map through LevelScreen and clears the horizontal part. Collisions test a 16 by 16
 * box around the position against LevelScreen's solids and platforms and against climbRects. Key
 * 101 switches to a scripted path from animationTable that replaces all of this, and position and
 * frames are static, so one player exists at a time, made by create and dropped by destroy.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerSprite implements GameData {

    public static PlayerSprite instance;
    /**
     * Comes from loadImages, so the same array stays in GameLet's cache slot; destroy drops only
     * this reference.
     */
    private static Image[] frames;

    /**
     * Level coordinates of the sprite centre; render adds LevelScreen's offsets to reach screen
     * coordinates.
     */
    public static int posX = 0;
    public static int posY = 0;
    /**
     * The move applied by the next step. moveX is cleared after each applied step, so walking
     * needs a key for every step.
     */
    public static int moveX = 0;
    public static int moveY = 0;
    private static int facing;

    /**
     * States are -1 initial, -2 supported below, -3 falling, -4 rising after a jump, and -5 while
     * overlapping one of the climb areas. Key 0 is a timed step, and only that step moves
     * the sprite.
     */
    public int state;
    public int frame = 0;
    /**
     * Index into animationTable; nonzero means the scripted path has begun, which also makes
     * touches and atTarget fail.
     */
    public int pathIndex = 0;
    public boolean visible = false;
    /**
     * Set to 101, the value onInput treats as the start of the scripted path, when a fall lasts
     * more than 30 steps.
     */
    public int pendingAction = 0;
    /**
     * Counts steps spent falling and resets on landing.
     */
    public int fallTicks;
    /**
     * One 2000 ms cooldown covers both shots in handleSpecialKey.
     */
    private long lastFireTime;
    public boolean crouching = true;
    /**
     * Set by a shot: the next step while standing shows frame 6, and the step after turns frame 6
     * into 11.
     */
    public boolean flashing = false;
    /**
     * Each rectangle is x, y, width, height. The list is empty by default, so climb area checks find
     * nothing until it is set.
     */
    public int[][] climbRects = new int[0][0];

    public static void create(int[] start) {
        // A new sprite resets position and state, but moveX and moveY are static and keep their
        // values.
        instance = new PlayerSprite(start);
    }

    public static void destroy() {
        instance = null;
        frames = null;
    }

    private PlayerSprite(int[] start) {
        frames = GameLet.loadImages(239278774);
        posX = start[0];
        posY = start[1];
        visible = true;
        // State -1 with nothing pending makes the first step choose the state from what lies under
        // the start point.
        state = -1;
        facing = 2;
        pathIndex = 0;
    }

    public void render(Graphics graphics) {
        if (visible) {
            int offsetX = LevelScreen.instance.offsetX;
            int offsetY = LevelScreen.instance.offsetY;
            // The frame is centred on the position. facing is the drawRegion transform: 0 draws
            // the frame as stored and 2 draws it mirrored.
            graphics.drawRegion(frames[frame], 0, 0, frames[frame].getWidth(), frames[frame].getHeight(), facing,
                    posX + offsetX, posY + offsetY - 4, Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    public void onInput(int key) {
        // Once started by key 101, the path advances on each step. At its end pathIndex stays put,
        // so steps change nothing and touches keeps returning false.
        if (key == 101 || pathIndex > 0 && key == 0) {
            // scripted movement along the animation table
            if (GameLet.musicEnabled && pathIndex == 0) {
                // The sound plays only on the call that starts the path.
                GameLet.getPlayer(155320489).play(1);
            }

            // Each step takes the frame and the x and y offsets from rows 0, 1 and 2 of
            // animationTable.
            if (pathIndex < animationTable[0].length) {
                frame = animationTable[0][pathIndex];
                posX += animationTable[1][pathIndex];
                posY += animationTable[2][pathIndex];
                ++pathIndex;
            }
        } else {
            // Kept so the block after the switch runs entry actions only when the state actually
            // changed.
            int prevState = state;
            switch (state) {
                case -5:
                    // Leaving every solid, platform and climb area makes a climbing sprite fall;
                    // otherwise vertical movement stops only where canStand finds ground and no
                    // climb area below.
                    if (key == 0) {
                        if (!isBlocked(posX, posY, moveX, moveY) && !hitsClimbArea(posX, posY, moveX, moveY)) {
                            state = -3;
                        } else if (canStand(posX, posY, moveY)) {
                            moveY = 0;
                        }
                    } else {
                        moveX = getKeyMove(key, false);
                        if (key != Canvas.UP && key != Canvas.KEY_NUM2) {
                            if (key == Canvas.DOWN || key == Canvas.KEY_NUM8) {
                                moveY = 4;
                            } else {
                                handleSpecialKey(key);
                            }
                        } else {
                            moveY = -4;
                        }
                    }
                    break;
                case -4:
                    // While rising, moveY goes up by one each step and the state turns to falling
                    // on the step it reads 0. From the entry value -10 the sprite rises 9+8+...+1
                    // = 45 pixels over ten steps when nothing stops it.
                    if (key == 0) {
                        // Being inside a solid cancels the whole move, and a solid overhead
                        // cancels the vertical part, which ends the rise on the next step.
                        if (checkBlocked(posX, posY, 0, 0, true)) {
                            moveX = 0;
                            moveY = 0;
                        }

                        if (checkBlocked(posX, posY, 0, moveY, true)) {
                            moveY = 0;
                        }

                        if (moveY == 0) {
                            state = -3;
                        } else {
                            ++moveY;
                        }
                    } else {
                        moveX = getKeyMove(key, true);
                    }
                    break;
                case -3:
                    if (key == 0) {
                        // Falling speed grows by one per step up to 4 pixels.
                        ++fallTicks;
                        if (moveY >= 4) {
                            moveY = 4;
                        } else {
                            ++moveY;
                        }

                        // Landing comes from touching a climb area, from a free sideways move
                        // whose downward part is blocked, or from already sitting inside a solid.
                        if (hitsClimbArea(posX, posY, moveX, moveY)) {
                            state = -2;
                            if (fallTicks > 30) {
                                pendingAction = 101;
                            }

                            fallTicks = 0;
                        } else if (!isBlocked(posX, posY, moveX, 0) && isBlocked(posX, posY, moveX, moveY)
                                || checkBlocked(posX, posY, 0, 0, true)) {
                            state = -2;
                            if (fallTicks > 30) {
                                pendingAction = 101;
                            }

                            fallTicks = 0;
                        }
                    } else {
                        moveX = getKeyMove(key, true);
                    }
                    break;
                case -2:
                    // Tested before the key is handled, so both the step and the down key use the
                    // same result.
                    boolean onClimbArea = hitsClimbArea(posX, posY, 0, 4);
                    if (key == 0) {
                        // With nothing 4 pixels below and no climb area there, a step starts a
                        // fall.
                        if (!isBlocked(posX, posY, 0, 4) && !onClimbArea) {
                            state = -3;
                        }
                    } else {
                        moveX = getKeyMove(key, true);
                        if (key == Canvas.UP || key == Canvas.KEY_NUM1 || key == Canvas.KEY_NUM2
                                || key == Canvas.KEY_NUM3) {
                            // An up key starts a jump, or switches to state -5 when a climb
                            // rectangle lies 4 pixels above.
                            state = hitsClimbArea(posX, posY, 0, -4) ? -5 : -4;
                        } else if ((key == Canvas.DOWN || key == Canvas.KEY_NUM8) && onClimbArea) {
                            state = -5;
                            moveY = 4;
                        } else {
                            handleSpecialKey(key);
                        }
                    }
                    break;
                case -1:
                    if (key == 0) {
                        // The first step picks climbing, standing or falling from the start
                        // position.
                        if (hitsClimbArea(posX, posY, 0, 0)) {
                            state = -5;
                        } else if (isBlocked(posX, posY, 0, 4)) {
                            state = -2;
                        } else {
                            state = -3;
                        }
                    }
            }

            if (prevState != state) {
                switch (state) {
                    case -4:
                        // A jump is refused, restoring the previous state, when the box 8 pixels
                        // up is blocked; otherwise it starts at 10 pixels up per step.
                        if (isBlocked(posX, posY, 0, -8)) {
                            state = prevState;
                        } else {
                            moveY = -10;
                            if (GameLet.effectsEnabled) {
                                GameLet.getPlayer(205652087).play(1);
                            }
                        }
                        break;
                    case -3:
                        // Dropping from standing or the initial state starts at full speed 4; if
                        // the sideways move would hit something 4 below, it is cancelled so the
                        // sprite falls straight.
                        if (prevState != -4 && prevState != -5) {
                            moveY = 4;
                            if (moveX != 0 && isBlocked(posX, posY, moveX, 4)) {
                                moveY = 4;
                                moveX = 0;
                            }
                        }
                        break;
                    case -2:
                        moveY = 0;
                        frame = 11;
                        // posY 37 becomes 36, and the map scrolls by the -1 difference so the view
                        // stays in step.
                        int oldY = posY;
                        // snap to the 4-pixel grid
                        posY = posY >> 2 << 2;
                        if (posY - oldY != 0) {
                            LevelScreen.instance.scrollMap(posX, posY, 0, posY - oldY);
                        }
                }
            }

            // Each axis is checked alone, so a diagonal move blocked on one axis still moves along
            // the other.
            if (LevelScreen.instance.isOutOfBounds(posX, posY, moveX, 0)) {
                moveX = 0;
            }

            if (LevelScreen.instance.isOutOfBounds(posX, posY, 0, moveY)) {
                moveY = 0;
            }

            if ((moveX != 0 || moveY != 0) && key == 0) {
                // The map scrolls by the move before the position changes, then every other sprite
                // is updated.
                LevelScreen.instance.scrollMap(posX, posY, moveX, moveY);
                posX += moveX;
                posY += moveY;
                Sprite.updateAll();
                moveX = 0;
                // While climbing the vertical move also lasts one step; in other states moveY
                // carries over, which the rise and fall counters depend on.
                if (state == -5) {
                    moveY = 0;
                }
            }

            switch (state) {
                case -5:
                    if (key == 0) {
                        // Climbing alternates frames 4 and 5 on each step.
                        ++frame;
                        if (frame >= 6 || frame < 4) {
                            frame = 4;
                        }
                    }
                    break;
                case -4:
                    frame = 7;
                    break;
                case -3:
                    frame = 9;
                    break;
                case -2:
                    if (moveX != 0) {
                        ++frame;
                        if (crouching) {
                            // Keys 7 and 9 set crouching and use frames 2 and 3. Other walking runs
                            // from frame 8 up to the last frame.
                            if (frame >= 4 || frame < 2) {
                                frame = 2;
                            }
                        } else if (frame == frames.length || frame < 8) {
                            frame = 8;
                        }
                    }

                    // Frame 6, the shot frame, lasts a single step before frame 11 replaces it.
                    if (key == 0 && frame == 6) {
                        frame = 11;
                    }

                    if (key == 0 && flashing) {
                        flashing = false;
                        frame = 6;
                    }
            }

        }
    }

    private void handleSpecialKey(int key) {
        // Canvas.KEY_NUM0 is the character code of '0', not 0, so neither shot key can match the
        // step key.
        if (key == Canvas.KEY_NUM5) {
            // A shot needs ammo and 2000 ms since the last shot; it starts 4 pixels above the
            // centre with -16 passed when facing is 0 and 16 otherwise.
            if (System.currentTimeMillis() - lastFireTime > 2000L && LevelScreen.ammo > 0) {
                --LevelScreen.ammo;
                if (GameLet.effectsEnabled) {
                    GameLet.getPlayer(222429301).play(1);
                }

                Sprite.spawn(28, posX, posY - 4, 512, 512, true,
                        new int[]{facing == 0 ? -16 : 16}, new int[]{0});
                lastFireTime = System.currentTimeMillis();
                flashing = true;
            }
        } else if (key == Canvas.KEY_NUM0 && System.currentTimeMillis() - lastFireTime > 2000L && LevelScreen.gems > 0) {
            // A gem throw uses the same cooldown, passing -8 or 8 by facing and -2.
            --LevelScreen.gems;
            Sprite.spawn(29, posX, posY - 4, 512, 512, true, new int[]{facing == 0 ? -8 : 8},
                    new int[]{-2});
            lastFireTime = System.currentTimeMillis();
        }

    }

    /**
     * Returns -4, 0 or 4 and updates facing, and clears crouching on every call. While falling or
     * rising, only solids block.
     */
    private int getKeyMove(int key, boolean allowDiagonal) {
        boolean solidOnly = state == -3 || state == -4;
        crouching = false;
        if (key != Canvas.LEFT && key != Canvas.KEY_NUM4) {
            if (key == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
                int dx = 4;
                // While climbing inside something, the probe reaches 8 pixels ahead instead of 4,
                // though the returned move stays 4; probes sit 2 pixels up.
                if (state == -5 && isBlocked(posX, posY, 0, 0)) {
                    dx = 8;
                }

                if (!checkBlocked(posX, posY, dx, -2, solidOnly)) {
                    facing = 2;
                    return 4;
                }
            } else if (key == Canvas.KEY_NUM7 && state == -2) {
                // Keys 7 and 9 move only while standing, and they set crouching.
                if (!checkBlocked(posX, posY, -4, 0, solidOnly)) {
                    facing = 0;
                    crouching = true;
                    return -4;
                }
            } else if (key == Canvas.KEY_NUM9 && state == -2 && !checkBlocked(posX, posY, 4, 0, solidOnly)) {
                facing = 2;
                crouching = true;
                return 4;
            }
        } else {
            int dx = -4;
            if (state == -5 && isBlocked(posX, posY, 0, 0)) {
                dx = -8;
            }

            if (!checkBlocked(posX, posY, dx, -2, solidOnly)) {
                facing = 0;
                return -4;
            }
        }

        // Diagonal keys 1 and 3 probe 4 pixels up and sideways, and only when allowDiagonal is
        // set; climbing passes false.
        if (allowDiagonal) {
            if (key == Canvas.KEY_NUM1) {
                if (!checkBlocked(posX, posY, -4, -4, solidOnly)) {
                    facing = 0;
                    return -4;
                }
            } else if (key == Canvas.KEY_NUM3 && !checkBlocked(posX, posY, 4, -4, solidOnly)) {
                facing = 2;
                return 4;
            }
        }

        // Returned when the key moves nothing or the probe is blocked; facing then keeps its
        // value.
        return 0;
    }

    /**
     * Returns false during the scripted path. The body box is 16 by 16 around the position, 4
     * pixels lower when crouching.
     */
    public boolean touches(int x, int y, int width, int height) {
        if (pathIndex > 0) {
            return false;
        } else {
            return crouching
                    ? LevelScreen.overlaps(posX - 8, posY - 8 + 4, 16, 16, x, y, width, height)
                    : LevelScreen.overlaps(posX - 8, posY - 8, 16, 16, x, y, width, height);
        }
    }

    private boolean hitsClimbArea(int x, int y, int dx, int dy) {
        for (int i = 0; i < climbRects.length; ++i) {
            // The 16 by 16 box sits at the moved position, so dx and dy test where the sprite
            // would be.
            if (LevelScreen.overlaps(x + dx - 8, y + dy - 8, 16, 16, climbRects[i][0], climbRects[i][1],
                    climbRects[i][2], climbRects[i][3])) {
                return true;
            }
        }

        return false;
    }

    private boolean isBlocked(int x, int y, int dx, int dy) {
        return checkBlocked(x, y, dx, dy, false);
    }

    private boolean checkBlocked(int x, int y, int dx, int dy, boolean solidOnly) {
        // The box is 16 by 16, centred on the moved position. With solidOnly set, level platforms
        // are ignored.
        boolean solid = LevelScreen.instance.hitsSolid(x + dx - 8, y + dy - 8, 16, 16);
        if (solidOnly) {
            return solid;
        } else {
            boolean platform = LevelScreen.instance.hitsPlatform(x + dx - 8, y + dy - 8, 16, 16);
            return solid || platform;
        }
    }

    /**
     * A strip 24 wide and moveY tall below the feet must touch the level, while an 8-wide strip
     * must miss every climb area. Moving up never counts as standing.
     */
    private boolean canStand(int posX, int posY, int moveY) {
        if (moveY < 0) {
            return false;
        } else {
            // The ground strip starts 4 pixels below the box's bottom edge, while the climb strip
            // starts right at that edge.
            boolean onGround = LevelScreen.instance.hitsAny(posX - 12, posY + 8 + 4, 24, moveY);
            boolean blocked = false;

            for (int i = 0; i < climbRects.length; ++i) {
                if (LevelScreen.overlaps(posX - 4, posY + 8, 8, moveY, climbRects[i][0], climbRects[i][1],
                        climbRects[i][2], climbRects[i][3])) {
                    blocked = true;
                }
            }

            return onGround && !blocked;
        }
    }

    /**
     * exitPositions is indexed by level, so the level must stay within that table.
     */
    public boolean atTarget() {
        // The exit is a 16 by 16 box whose top-left corner is the level's entry in exitPositions.
        return pathIndex == 0
                && LevelScreen.overlaps(posX - 8, posY - 8, 16, 16,
                exitPositions[LevelScreen.level][0],
                exitPositions[LevelScreen.level][1], 16, 16);
    }

}
