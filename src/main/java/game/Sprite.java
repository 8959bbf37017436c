/*
 * Runs the level's interactive objects. Each is a Sprite whose numeric type picks its size and
 * images from typeTable and its behaviour from the switch in update. loadSprites builds the
 * initial set from binary level data into activeSprites. spawn queues new sprites in
 * pendingSprites, and they enter activeSprites only when flushPending runs. updateAll switches
 * sprites on or off by whether the player touches their span box, updateActive steps the active
 * ones, and paintAll draws visible ones inside the view. Sprites read and change shared state in
 * LevelScreen and PlayerSprite, including lives, ammo, gems, score and the player's pendingAction.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite implements GameData {
  /**
   * Walked by updateAll, updateActive and paintAll in load and flush order; remove takes a sprite
   * out of it.
   */
  public static final Vector activeSprites = new Vector();
  /**
   * Holds sprites from spawn until flushPending appends them; clearAll empties both lists.
   */
  public static final Vector pendingSprites = new Vector();
  /**
   * paint wraps a type 31 frame index only when this counter is even, since that type uses divisor
   * 2; every other type uses divisor 1 and wraps on any value.
   */
  public static int animationTick = 1;
  /**
   * Rows of type, width, height and resource id. The constructor takes the first row whose first
   * value equals the type and falls back to row 0 when none matches. Type 22 has -1 sizes because
   * it takes its size from its images. Type 30 has resource 0 because it loads no images.
   */
  public static final int[][] typeTable = new int[][]{
    {
      0,
      24,
      17,
      507707620
    },
    {
      1,
      24,
      21,
      272826745
    },
    {
      2,
      24,
      20,
      289603948
    },
    {
      5,
      18,
      14,
      423821555
    },
    {
      6,
      18,
      17,
      474153220
    },
    {
      14,
      29,
      13,
      490930685
    },
    {
      15,
      25,
      17,
      407044585
    },
    {
      16,
      29,
      30,
      373491563
    },
    {
      17,
      20,
      5,
      524484770
    },
    {
      20,
      24,
      16,
      323158280
    },
    {
      21,
      24,
      16,
      323158280
    },
    {
      22,
      -1,
      -1,
      390268225
    },
    {
      25,
      25,
      24,
      306382695
    },
    {
      26,
      24,
      22,
      440600402
    },
    {
      27,
      20,
      21,
      457376800
    },
    {
      28,
      11,
      6,
      356712614
    },
    {
      29,
      16,
      16,
      339937292
    },
    {
      30,
      8,
      8,
      0
    },
    {
      31,
      16,
      16,
      574816950
    }
  };
  /**
   * Images loaded by GameLet.loadImages for the type's resource id; stays null for type 30.
   */
  private Image[] frames;
  /**
   * x and y are the centre in level coordinates: paint centres the frame there, and the hit tests
   * subtract halfWidth and halfHeight.
   */
  public int x;
  public int y;
  /**
   * Start as the first path step and are then overridden by type in the constructor; types 17, 22,
   * 25 to 27 and 29 move by them in update.
   */
  public int velocityX;
  public int velocityY;
  public int width;
  public int height;
  public int halfWidth;
  public int halfHeight;
  /**
   * Passed to drawRegion as the transform, so by the MIDP transform values 0 draws unflipped, 2
   * mirrors horizontally and 1 mirrors with a half turn, which flips vertically.
   */
  public int facing;
  /**
   * Position restored when a type 17 or 22 sprite resets.
   */
  private int startX;
  private int startY;
  private int type;
  /**
   * Activation box centred on x and y, separate from the drawn size; updateAll tests the player
   * against it.
   */
  private int spanWidth;
  private int spanHeight;
  private int halfSpanWidth;
  private int halfSpanHeight;
  /**
   * Step counter with several uses: the path index for types 20 and 21, a fixed path entry for
   * type 28, and the dying-animation step for types 25 to 27.
   */
  private int pathIndex;
  private int frameIndex;
  private int[] pathDx;
  private int[] pathDy;
  /**
   * Once set, setActive can no longer switch the sprite off; for types 25 to 26 it starts the
   * dying animation.
   */
  private boolean triggered;
  private boolean visible = true;
  private boolean active = false;
  /**
   * Consecutive enemy updates with both velocities zero; any movement resets it to 0.
   */
  private byte stuckCount;
  /**
   * Construction time in milliseconds of a type 29 sprite, which is removed once more than 4000 ms
   * have passed.
   */
  private long startTime = 0L;

  /**
   * Reads big-endian shorts: a count, then for each sprite its type, x, y, span width and span
   * height. An extra value follows only for types 14, 15, 17 and 22, then a path length and that
   * many dx, dy pairs. Each path needs at least one pair, because the constructor reads pathDx[0].
   * Types 17 and 22 start hidden.
   */
  public static void loadSprites(byte[] data) throws IOException {
    // Entries 7 onward of resourceIds; any entry equal to a loaded sprite's type becomes -1 before
    // the array goes to GameLet.unloadResources.
    int[] remainingIds = new int[resourceIds.length - 7];
    System.arraycopy(resourceIds, 7, remainingIds, 0, remainingIds.length);
    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
    short count = stream.readShort();
    // Must exist before any sprite is built, because the constructor adds types 20 and 21 to it.
    LevelScreen.instance.solidSprites = new Vector();
    for (int i = 0; i < count; i++) {
      short type = stream.readShort();
      short x = stream.readShort();
      short y = stream.readShort();
      short spanWidth = stream.readShort();
      short spanHeight = stream.readShort();
      short frame = 0;
      // Reaches the constructor as dir, where 180 selects the flipped facing or the negative
      // speed.
      if (type == 15 || type == 17 || type == 14 || type == 22) {
        frame = stream.readShort();
      }
      short pathLength = stream.readShort();
      int[] pathDx = new int[pathLength];
      int[] pathDy = new int[pathLength];
      for (int j = 0; j < pathLength; j++) {
        pathDx[j] = stream.readShort();
        pathDy[j] = stream.readShort();
      }
      Sprite sprite = new Sprite(type, x, y, spanWidth, spanHeight, type != 17 && type != 22, frame, pathDx, pathDy);
      activeSprites.addElement(sprite);
      for (int j = 0; j < remainingIds.length; j++) {
        if (remainingIds[j] == type) {
          remainingIds[j] = -1;
        }
      }
    }
    GameLet.unloadResources(remainingIds);
  }

  /**
   * Appends in spawn order, then empties the queue, so queued sprites are updated and drawn only
   * after this call.
   */
  public static void flushPending() {
    for (int i = 0; i < pendingSprites.size(); i++) {
      activeSprites.addElement(pendingSprites.elementAt(i));
    }
    pendingSprites.removeAllElements();
  }

  /**
   * The sprite is created already active, unlike loaded ones, but stays out of update and paint
   * until flushPending; path arrays need at least one entry.
   */
  public static void spawn(int type, int x, int y, int spanWidth, int spanHeight, boolean visible, int[] pathDx, int[] pathDy) {
    Sprite sprite = new Sprite(type, x, y, spanWidth, spanHeight, visible, 0, pathDx, pathDy);
    sprite.active = true;
    pendingSprites.addElement(sprite);
  }

  /**
   * The view rectangle starts at the negated scroll offsets and is 128 by 96 pixels; it is tested
   * against the drawn box centred on x and y.
   */
  public static boolean isOnScreen(Sprite sprite) {
    return LevelScreen.overlaps(sprite.x - sprite.halfWidth, sprite.y - sprite.halfHeight, sprite.width, sprite.height, -LevelScreen.instance.offsetX, -LevelScreen.instance.offsetY, 128, 96);

  }

  /**
   * PlayerSprite.touches, tested on the span rectangle centered on x and y, decides activation.
   * Type 21 is skipped here and is switched on only by a type 16 sprite.
   */
  public static void updateAll() {
    for (int i = 0; i < activeSprites.size(); i++) {
      Sprite sprite = (Sprite) activeSprites.elementAt(i);
      if (sprite.type != 21) {
        sprite.setActive(PlayerSprite.instance.touches(sprite.x - sprite.halfSpanWidth, sprite.y - sprite.halfSpanHeight, sprite.spanWidth, sprite.spanHeight));
      }
    }
  }

  public static void updateActive() {
    for (int i = 0; i < activeSprites.size(); i++) {
      Sprite sprite = (Sprite) activeSprites.elementAt(i);
      if (sprite.active) {
        sprite.update();
        // A removal at or before i during the update moves the next sprite down to index i.
        if (activeSprites.indexOf(sprite) < i) {
          i--;
        }
      }
    }
  }

  /**
   * Sprites are painted in list order, so later ones draw over earlier ones.
   */
  public static void paintAll(Graphics graphics) {
    for (int i = 0; i < activeSprites.size(); i++) {
      Sprite sprite = (Sprite) activeSprites.elementAt(i);
      if (sprite.visible) {
        if (isOnScreen(sprite)) {
          sprite.paint(graphics);
        }
      }
    }
  }

  /**
   * Also drops LevelScreen's solid list, so loadSprites must run again before a type 20 or 21
   * sprite can be built.
   */
  public static void clearAll() {
    activeSprites.removeAllElements();
    pendingSprites.removeAllElements();
    LevelScreen.instance.solidSprites = null;
  }

  /**
   * dir is the extra value read by loadSprites, or 0 from spawn.
   */
  private Sprite(int type, int x, int y, int spanWidth, int spanHeight, boolean visible, int dir, int[] pathDx, int[] pathDy) {
    this.type = type;
    int index = 0;
    for (int i = 0; i < typeTable.length; i++) {
      if (typeTable[i][0] == this.type) {
        index = i;
        break;
      }
    }
    this.visible = visible;
    // Type 22 takes its size from its first image, since its typeTable row holds -1.
    if (this.type == 22) {
      this.frames = GameLet.loadImages(typeTable[index][3]);
      this.width = this.frames[0].getWidth();
      this.height = this.frames[0].getHeight();
    } else {
      this.width = typeTable[index][1];
      this.height = typeTable[index][2];
      if (this.type != 30) {
        this.frames = GameLet.loadImages(typeTable[index][3]);
      } else {
        // Type 30 loads no images and is never drawn; enemies test it only for overlap, and
        // touching it turns them round.
        this.visible = false;
      }
    }
    this.x = x;
    this.startX = x;
    this.y = y;
    this.startY = y;
    this.spanWidth = spanWidth;
    this.spanHeight = spanHeight;
    // Reading index 0 is why every path must be non-empty.
    this.velocityX = pathDx[0];
    this.velocityY = pathDy[0];
    this.pathDx = pathDx;
    this.pathDy = pathDy;
    // Type 15 with dir 180 gets facing 2, a mirror, and type 14 gets 1, a vertical flip. Types 17
    // and 22 move 16 pixels per update, leftward when dir is 180. Types 25 to 27 start at
    // velocityX -4 when dir is 0 and 4 otherwise. Type 29 records its start time.
    if (this.type == 15) {
      this.facing = (dir == 180) ? 2 : 0;
    } else if (this.type == 14) {
      this.facing = (dir == 180) ? 1 : 0;
    } else if (this.type != 17 && this.type != 22) {
      if (this.type != 27 && this.type != 26 && this.type != 25) {
        if (this.type == 29) {
          this.startTime = System.currentTimeMillis();
        } else {
          // A positive first dx faces 0, and zero or negative faces 2.
          this.facing = (this.velocityX > 0) ? 0 : 2;
        }
      } else {
        this.velocityX = (dir == 0) ? -4 : 4;
      }
    } else {
      this.velocityX = (dir == 180) ? -16 : 16;
    }
    // Types 20 and 21 stay in LevelScreen's solid list until remove takes them out.
    if (this.type == 20 || this.type == 21) {
      LevelScreen.instance.solidSprites.addElement(this);
    }
    // Computed last, after type 22 has set width and height from its image.
    this.halfWidth = this.width / 2;
    this.halfHeight = this.height / 2;
    this.halfSpanWidth = this.spanWidth / 2;
    this.halfSpanHeight = this.spanHeight / 2;
  }

  /**
   * Requests to switch off are ignored for a triggered sprite and for types 17, 20, 21 and 22,
   * which stop themselves in update. Types 14 and 15 restart from frame 0 when switched off.
   */
  private void setActive(boolean active) {
    if (this.triggered && !active) {
      return;
    }
    if ((this.type == 20 || this.type == 21 || this.type == 17 || this.type == 22) && !active) {
      return;
    }
    this.active = active;
    if ((this.type == 14 || this.type == 15) && !this.active) {
      this.frameIndex = 0;
    }
  }

  /**
   * Runs one step of the type's behaviour. In most branches, player contact sets
   * PlayerSprite.pendingAction to 101. Several branches call remove, which updateActive allows
   * for.
   */
  private void update() {
    switch (this.type) {
      case 0:
      case 1:
      case 2:
      case 5:
      case 6:
        // Types 0, 1 and 2 are taken only below their caps of 3 lives, 10 ammo and 6 gems, and
        // otherwise stay in place; types 5 and 6 are always taken. For example, ammo 8 becomes 13
        // and is clamped to 10.
        if (PlayerSprite.instance.touches(this.x - this.halfWidth, this.y - this.halfHeight, this.width, this.height)) {
          boolean picked = false;
          if ((this.type == 0) && (LevelScreen.lives < 3)) {
            LevelScreen.lives++;
            picked = true;
          } else if ((this.type == 1) && (LevelScreen.ammo < 10)) {
            LevelScreen.ammo += 5;
            if (LevelScreen.ammo > 10) {
              LevelScreen.ammo = 10;
            }
            picked = true;
          } else if ((this.type == 2) && (LevelScreen.gems < 6)) {
            LevelScreen.gems += 2;
            if (LevelScreen.gems > 6) {
              LevelScreen.gems = 6;
            }
            picked = true;
          } else if (this.type == 5) {
            LevelScreen.score += 10;
            picked = true;
          } else if (this.type == 6) {
            LevelScreen.score += 100;
            picked = true;
          }
          if (picked) {
            // remove runs before the sound, but type is unchanged, so types 0 to 2 still spawn
            // their type 31 sprite. Type 0 plays its own effect and returns; types 1 and 2 share
            // one effect, and types 5 and 6 share another.
            remove();
            if (GameLet.effectsEnabled) {
              if (this.type == 0) {
                GameLet.getPlayer(104988782).play(1);
                return;
              }
              GameLet.getPlayer((this.type < 5) ? 121765999 : 138543234).play(1);
            }
          }
        }
        break;
      case 14:
      case 15:
        // The hit box uses the current frame's size, not width and height.
        int width = this.frames[this.frameIndex].getWidth();
        int height = this.frames[this.frameIndex].getHeight();
        if (PlayerSprite.instance.touches(this.x - (width >> 1), this.y - (height >> 1), width, height)) {
          PlayerSprite.instance.pendingAction = 101;
        }
        // Plays once and holds the last frame until setActive switches the sprite off.
        this.frameIndex++;
        if (this.frameIndex >= this.frames.length) {
          this.frameIndex = this.frames.length - 1;
        }
        break;
      case 31:
        // Rises 4 pixels per update and is removed when the frame index reaches the frame count,
        // so it lasts one update per frame.
        this.frameIndex++;
        this.y -= 4;
        if (this.frameIndex == this.frames.length) {
          remove();
        }
        break;
      case 30:
        break;
      case 20:
        // Counts only when PlayerSprite.posY is greater than this sprite's y; the box is shifted
        // down one pixel.
        if (PlayerSprite.instance.touches(this.x - this.halfWidth, this.y - this.halfHeight + 1, this.width, this.height) && PlayerSprite.posY > this.y) {
          PlayerSprite.instance.pendingAction = 101;
        }
        // Path step 0 served only as the initial velocity, so movement starts at entry 1; a
        // one-entry path is removed on its first update.
        this.pathIndex++;
        if (this.pathIndex < this.pathDx.length) {
          this.x += this.pathDx[this.pathIndex];
          this.y += this.pathDy[this.pathIndex];
        } else {
          remove();
        }
        break;
      case 29:
        // After 4 seconds it plays an effect and is removed, and remove spawns a type 16 sprite at
        // its position.
        if (System.currentTimeMillis() - this.startTime > 4000L) {
          if (GameLet.effectsEnabled) {
            GameLet.getPlayer(172097681).play(1);
          }
          remove();
        } else {
          this.frameIndex++;
          if (this.frameIndex >= this.frames.length) {
            this.frameIndex = 0;
          }
          if (this.velocityX != 0 || this.velocityY != 0) {
            // The X and Y moves are tested separately, so a sprite blocked in one direction can
            // still move in the other.
            boolean blockedX = LevelScreen.instance.hitsAny(this.x + this.velocityX - this.halfWidth, this.y - this.halfHeight, this.width, this.height);
            boolean blockedY = LevelScreen.instance.hitsAny(this.x - this.halfWidth, this.y + this.velocityY - this.halfHeight, this.width, this.height);
            if (!blockedX) {
              this.x += this.velocityX;
            }
            if (!blockedY) {
              this.y += this.velocityY;
            }
            // velocityX drops by 1 toward 0 each update before any reversal; for example, 3
            // becomes 2, and then -2 if X was blocked.
            if (this.velocityX > 0) {
              this.velocityX--;
            }
            if (this.velocityX < 0) {
              this.velocityX++;
            }
            if (this.velocityY < 0) {
              this.velocityY++;
            }
            if (blockedX) {
              this.velocityX = -this.velocityX;
            }
            // On landing, y snaps down to a multiple of 4, so 37 becomes 36; otherwise it falls 4
            // per update. Once both speeds are 0, this block is never entered again.
            if (blockedY) {
              this.velocityY = 0;
              this.y = (this.y >> 2) << 2;
            } else {
              this.velocityY = 4;
            }
          }
        }
        break;
      case 16:
        this.frameIndex++;
        // Player contact counts only for the first four updates, frame indexes 1 to 4.
        boolean hit = (this.frameIndex < 5) && PlayerSprite.instance.touches(this.x - this.halfWidth, this.y - this.halfHeight, this.width, this.height);
        if (hit) {
          PlayerSprite.instance.pendingAction = 101;
        }
        for (int i = 0; i < activeSprites.size(); i++) {
          Sprite other = (Sprite) activeSprites.elementAt(i);
          // Switches on type 21 sprites that overlap a box twice this sprite's width, centred on
          // x; updateAll never activates them.
          if (other.type == 21 && LevelScreen.overlaps(this.x - this.width, this.y - this.halfHeight, this.width + this.width, this.height, other.x - other.halfSpanWidth, other.y - other.halfSpanHeight, other.width, other.height)) {
            other.setActive(true);
          }
        }
        if (this.frameIndex == this.frames.length) {
          remove();
        }
        break;
      case 17:
        // The fixed velocity is 16 pixels sideways plus the first path dy.
        this.x += this.velocityX;
        this.y += this.velocityY;
        this.visible = true;
        if (PlayerSprite.instance.touches(this.x - this.halfWidth, this.y - this.halfHeight, this.width, this.height)) {
          PlayerSprite.instance.pendingAction = 101;
        }
        // Leaving the level or hitting a solid resets it to its start, hidden and inactive, until
        // updateAll switches it on again.
        if (LevelScreen.instance.isOutOfBounds(this.x - this.halfWidth, this.y - this.halfHeight, this.width, this.height) || LevelScreen.instance.hitsAny(this.x - this.halfWidth, this.y - this.halfHeight, this.width, this.height)) {
          this.x = this.startX;
          this.y = this.startY;
          this.pathIndex = 0;
          this.active = false;
          this.visible = false;
        }
        break;
      case 21:
        // Steps the path like type 20, but tests the player after the move and without the posY
        // check.
        this.pathIndex++;
        if (this.pathIndex < this.pathDx.length) {
          this.x += this.pathDx[this.pathIndex];
          this.y += this.pathDy[this.pathIndex];
          if (PlayerSprite.instance.touches(this.x - this.halfWidth, this.y - this.halfHeight + 1, this.width, this.height)) {
            PlayerSprite.instance.pendingAction = 101;
          }
        } else {
          remove();
        }
        break;
      case 22:
        // Plays its frames once while moving, resizing its box to each frame. When update finds
        // the index at the frame count, it resets to the start, hidden and inactive.
        if (this.frameIndex < this.frames.length) {
          this.visible = true;
          this.x += this.velocityX;
          this.y += this.velocityY;
          this.width = this.frames[this.frameIndex].getWidth();
          this.height = this.frames[this.frameIndex].getHeight();
          this.halfWidth = this.width >> 1;
          this.halfHeight = this.height >> 1;
          this.frameIndex++;
          if (PlayerSprite.instance.touches(this.x - this.halfWidth, this.y - this.halfHeight, this.width, this.height)) {
            PlayerSprite.instance.pendingAction = 101;
          }
        } else {
          this.x = this.startX;
          this.y = this.startY;
          this.frameIndex = 0;
          this.active = false;
          this.visible = false;
        }
        break;
      case 25:
      case 26:
      case 27:
        if (this.triggered) {
          // Play the dying animation from the table, then remove
          if (this.pathIndex < animationTable[0].length) {
            // Frames 3 and 4 alternate, so these types need at least five images.
            this.frameIndex = animationTable[0][this.pathIndex] + 3;
            this.x += animationTable[1][this.pathIndex];
            this.y += animationTable[2][this.pathIndex];
            this.pathIndex++;
          } else {
            if (GameLet.effectsEnabled) {
              GameLet.getPlayer(188874881).play(1);
            }
            remove();
          }
          return;
        }
        if (PlayerSprite.instance.touches(this.x - this.halfWidth, this.y - this.halfHeight, this.width, this.height)) {
          PlayerSprite.instance.pendingAction = 101;
        }
        // A type 30 marker only turns the enemy round. Overlap with types 28, 22, 16, 17 or 14
        // triggers death and ends the scan, and a touched type 28 is also removed.
        boolean atMarker = false;
        for (int i = 0; i < activeSprites.size(); i++) {
          Sprite other = (Sprite) activeSprites.elementAt(i);
          if ((other.type == 30) && LevelScreen.overlaps(this.x, this.y, this.width, this.height, other.x, other.y, other.width, other.height)) {
            atMarker = true;
          }
          if ((other.type == 28) && LevelScreen.overlaps(this.x, this.y, this.width, this.height, other.x, other.y, other.width, other.height)) {
            this.triggered = true;
            other.remove();
            break;
          }
          if ((other.type == 22) && LevelScreen.overlaps(this.x, this.y, this.width, this.height, other.x, other.y, other.width, other.height)) {
            this.triggered = true;
            break;
          }
          if ((other.type == 16) && LevelScreen.overlaps(this.x, this.y, this.width, this.height, other.x, other.y, other.width, other.height)) {
            this.triggered = true;
            break;
          }
          if ((other.type == 17) && LevelScreen.overlaps(this.x, this.y, this.width, this.height, other.x, other.y, other.width, other.height)) {
            this.triggered = true;
            break;
          }
          if ((other.type == 14) && LevelScreen.overlaps(this.x, this.y, this.width, this.height, other.x, other.y, other.width, other.height)) {
            this.triggered = true;
            break;
          }
        }
        // Type 27 is never triggered by the scan, though a type 28 it touches is still removed.
        if (this.type == 27) {
          this.triggered = false;
        }
        if (this.triggered) {
          break;
        }
        // Turns round at the level edge, on a marker, or at a wall ahead. The wall test uses a box
        // whose bottom sits 4 pixels above the sprite's, so ground underneath does not count.
        if (LevelScreen.instance.hitsAny(this.x + this.velocityX - this.halfWidth, this.y - this.halfHeight - 2, this.width, this.height - 2) || LevelScreen.instance.isOutOfBounds(this.x, this.y, this.velocityX, 0) || atMarker) {
          this.velocityX = -this.velocityX;
        }
        this.x += this.velocityX;
        // Unlike the constructor's rule for other types, moving right here uses facing 2, the
        // mirror.
        this.facing = (this.velocityX > 0) ? 2 : 0;
        if (LevelScreen.instance.hitsAny(this.x - this.halfWidth, this.y + this.velocityY - this.halfHeight, this.width, this.height) || LevelScreen.instance.isOutOfBounds(this.x, this.y, 0, this.velocityY)) {
          this.velocityY = 0;
          this.y = (this.y >> 2) << 2;
        } else {
          this.velocityY = 4;
          this.y += this.velocityY;
        }
        // After more than 16 such updates, type 27 is removed and types 25 and 26 start dying.
        if (this.velocityY == 0 && this.velocityX == 0) {
          this.stuckCount++;
        } else {
          this.stuckCount = 0;
        }
        if (this.stuckCount > 16) {
          if (this.type == 27) {
            remove();
          } else {
            this.triggered = true;
          }
        }
        // Type 27 loops all its frames and shows frame 1 while falling. Types 25 and 26 loop
        // frames 0 to 2 and show frames 2 and 0 respectively while falling.
        this.frameIndex++;
        if (this.type == 27) {
          if (this.velocityY != 0) {
            this.frameIndex = 1;
          }
          if (this.frameIndex >= this.frames.length) {
            this.frameIndex = 0;
          }
        } else if (this.type == 25) {
          if (this.velocityY != 0) {
            this.frameIndex = 2;
          }
          if (this.frameIndex >= 3) {
            this.frameIndex = 0;
          }
        } else if (this.type == 26) {
          if (this.velocityY != 0) {
            this.frameIndex = 0;
          }
          if (this.frameIndex >= 3) {
            this.frameIndex = 0;
          }
        }
        break;
      case 28:
        // pathIndex never changes for this type, so it moves by the first path step every update
        // until it hits a solid and is removed.
        this.x += this.pathDx[this.pathIndex];
        this.y += this.pathDy[this.pathIndex];
        if (LevelScreen.instance.hitsAny(this.x - this.halfWidth, this.y - this.halfHeight, this.width, this.height)) {
          remove();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Adds the level scroll offsets to x and y; types 25 and 26 draw 4 pixels higher, and type 27
   * draws 3 pixels higher.
   */
  private void paint(Graphics graphics) {
    int levelOffsetX = LevelScreen.instance.offsetX;
    int levelOffsetY = LevelScreen.instance.offsetY;
    int divisor = 1;
    switch (this.type) {
      case 25:
        levelOffsetY -= 4;
        break;
      case 26:
        levelOffsetY -= 4;
        break;
      case 27:
        levelOffsetY -= 3;
        break;
      case 31:
        divisor = 2;
        break;
    }
    if (this.visible) {
      // A frame index that update left at the frame count is wrapped to 0 here before drawing.
      if (this.frames.length > 0 && animationTick % divisor == 0 && this.frameIndex == this.frames.length) {
        this.frameIndex = 0;
      }
      // The frame is centered on x and y.
      graphics.drawRegion(this.frames[this.frameIndex], 0, 0, this.frames[this.frameIndex].getWidth(), this.frames[this.frameIndex].getHeight(), this.facing, this.x + levelOffsetX, this.y + levelOffsetY, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  /**
   * Leaves the fields intact, so type and position can still be read afterwards. Removing a sprite
   * that is not in activeSprites only clears active.
   */
  public void remove() {
    if (this.type == 29) {
      // Spawned sprites go to pendingSprites, and updateAll keeps them active only while the
      // player touches their 512 by 512 span box.
      spawn(16, this.x, this.y, 512, 512, true, new int[]{
        0
      }, new int[]{
        0
      });
    }
    if (this.type == 20 || this.type == 21) {

      LevelScreen.instance.solidSprites.removeElement(this);
    }
    if (this.type == 0 || this.type == 1 || this.type == 2) {
      spawn(31, this.x + 4, this.y - this.halfSpanHeight, 512, 512, true, new int[]{
        0
      }, new int[]{
        -4
      });
    }
    this.active = false;
    activeSprites.removeElement(this);
  }

  public String toString() {
    return "type: " + this.type;
  }
}
