/*
 * Loads a tile map from a resource and stores its collision grid, five decorative image layers and
 * spawn list. Each frame it advances the player's movement state machine against that grid, then
 * runs the scene's shots, script events, platforms, monsters and npcs, and paints everything into
 * an off-screen 176x208 buffer. loadMap must run before update, paint or paintBuffer, because it
 * creates the layer arrays and the buffer they use. The collision helpers, handleAction and the AI
 * loops all read and change the same player through this.player, and they keep the view origin in
 * viewX and viewY. Images, player and the actor vectors are never filled in this class; it only
 * reads and changes them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state lives in instance fields shared by the methods below. Every call to handleAction in
 * this class passes this.player, so the argument and the field refer to the same player.
 */
public final class GameMap {
   /**
    * Grid size in tiles, read from the map section. Every collision lookup checks its bounds
    * against these before it indexes collision[row][col].
    */
   private int cols;
   private int rows;
   /**
    * Tile size in pixels, read as signed bytes, so only sizes 1 to 127 give a usable positive
    * value. The row or column of a pixel is its coordinate divided by these.
    */
   private int tileWidth;
   private int tileHeight;
   /**
    * Map size in pixels: cols times tileWidth and rows times tileHeight. centerView and
    * clampScroll keep the 176x208 view inside it.
    */
   public int mapWidth;
   public int mapHeight;
   /**
    * Counts grid records while a multi-layer map loads. The first grid record goes into tiles and
    * the second into collision.
    */
   private byte layerIndex = 0;
   /**
    * Used only during loadMap. Entry n-1 gives the image index and transform for the 1-based
    * tileset number stored with each layer object. It is cleared once the layers hold their own
    * copies of those values.
    */
   private TilesetRef[] tilesets;
   /**
    * Per-cell collision code, stored row-major as collision[row][col] and starting at -1. Code 1
    * is solid for walking, rising and landing. Code 2 is only a floor: it can be landed on and
    * dropped through. Other values never block.
    */
   private byte[][] collision;
   /**
    * Holds the first grid record of a multi-layer map, row-major, with -1 in cells that no record
    * sets.
    */
   private short[][] tiles;
   /**
    * Monster objects. update runs their AI, and hitEnemies damages them, only while their area
    * overlaps the view.
    */
   public Vector monsters = new Vector();
   /**
    * Npc objects. They are handled like monsters, except that they choose at random between two
    * attack actions and follow a staggering rule when hit.
    */
   public Vector npcs = new Vector();
   /**
    * Flags entries, consulted by resolveTileCollision when no tile supports the player.
    */
   private Vector triggers = new Vector();
   /**
    * ScriptEvent entries. Touching one can move the game to another map through DialogBase.
    */
   public Vector events = new Vector();
   public Vector blockers = new Vector();
   /**
    * MovingPlatform entries. Moving platforms patrol between minX and maxX, and the platform
    * touching the player becomes talkTarget.
    */
   public Vector platforms = new Vector();
   // the map's switchable effects (DialogBase.setFlag); no map of this game places one
   public Vector hitboxes = new Vector();
   public DataView spawnTable;
   /**
    * Skill shots fired by monsters and npcs. Each update moves them, removes any whose point
    * leaves the view, and applies the ones that touch the player.
    */
   public Vector projectiles = new Vector();
   /**
    * Each layer row is {x, y, image index, transform} in map pixels, where y is the bottom edge of
    * the image.
    */
   public short[][] backLayer;
   public short[][] middleLayer;
   public short[][] frontLayer;
   public short[][] backdropLayer;
   /**
    * Rows here have eight slots, but loadMap fills only the first four and leaves the rest at 0.
    */
   public short[][] effectLayer;
   private int updateCount = 0;
   public Controller handler;
   /**
    * The platform whose sprite currently collides with the player's sprite, or null. update sets
    * and clears it.
    */
   public MovingPlatform talkTarget;
   /**
    * Spawn records read from the map's -4 record. The field stays null if the map has no such
    * record.
    */
   public SpawnPoint[] spawns;
   /**
    * Top-left corner of the visible area in map pixels. Every on-screen position is a map position
    * minus these values.
    */
   public int viewX;
   public int viewY;
   public Image[] images;
   public Player player;
   /**
    * Off-screen 176x208 image. loadMap creates it after loading, and update paints each frame into
    * it through backGraphics.
    */
   private Image backImage = null;
   public Graphics backGraphics = null;
   /**
    * Screen-effect selector read by paint. Values 1 to 4 fill the screen over the back layers, and
    * 5 shakes the layers. States 10 and 11 set it back to 0 when their animation ends.
    */
   public byte mode;
   /**
    * Horizontal pixel offset added to the x of every layer image in paint, but not to actors. Mode
    * 5 cycles it through 5, 0 and -5.
    */
   public int shakeX = 0;
   /**
    * Read modulo 3 by paint's flashing and shaking modes. This class only reads it.
    */
   public int tick = 0;
   public int pendingOffset = 0;

   public GameMap() {}

   /**
    * Replaces the grids, layers and spawns with those in the resource /map/<mapId>.map; for id 7
    * that is /map/7.map. The stream is read strictly in order, so any change to the file layout
    * must be matched here field by field. Any exception is printed and swallowed, which can leave
    * the fields partly loaded. The back buffer is rebuilt in every case. Actor vectors, images and
    * player are left untouched.
    */
   public final void loadMap(int mapId) {
      this.layerIndex = 0;

      try {
         InputStream in = this.getClass().getResourceAsStream(new StringBuffer("/map/").append(mapId).append(".map").toString());
         DataInputStream dataIn = new DataInputStream(in);
         Vector tilesetVec = new Vector(10);
         // A leading int is read and discarded.
         dataIn.readInt();
         String section = dataIn.readUTF();
         // The tileset section has to come first, because the layer records later look up entries
         // in tilesets. A file that lacks this section cannot load any layer.
         if(section.equals("tileset")) {
            // One byte after the section name is skipped.
            dataIn.readByte();

            // Exactly two groups are read, each a name followed by a short entry count. Entries
            // from both groups go into one list in file order, so a layer's tileset number counts
            // across both groups.
            for(int j = 0; j < 2; ++j) {
               dataIn.readUTF();
               short size = dataIn.readShort();

               for(int i = 0; i < size; ++i) {
                  // Each entry is a skipped short, an image path and an int transform. Only the
                  // entry's position in the list identifies it.
                  dataIn.readShort();
                  String path = dataIn.readUTF();
                  StringBuffer digits = new StringBuffer();

                  // the image index is the file name up to its extension
                  for(int k = 0; k < path.length() && path.charAt(k) != 46; ++k) {
                     digits.append(path.charAt(k));
                  }

                  // A path such as "12.png" gives 12. If the part before the dot is not a decimal
                  // integer, NumberFormatException is thrown and the catch below ends the whole
                  // load.
                  int imageIndex = Integer.parseInt(digits.toString());
                  int transform = dataIn.readInt();
                  tilesetVec.addElement(new TilesetRef(imageIndex, transform));
               }
            }

            // Copied into an array so the layer records can index it directly.
            this.tilesets = new TilesetRef[tilesetVec.size()];

            for(int i = 0; i < tilesetVec.size(); ++i) {
               this.tilesets[i] = (TilesetRef)tilesetVec.elementAt(i);
            }
         }

         // The map section follows. If its name differs, nothing more is read and the grids keep
         // their previous contents.
         section = dataIn.readUTF();
         if(section.equals("map")) {
            this.cols = dataIn.readInt();
            this.rows = dataIn.readInt();
            this.tileWidth = dataIn.readByte();
            this.tileHeight = dataIn.readByte();
            // For example, 40 columns of 16-pixel tiles give a mapWidth of 640.
            this.mapWidth = this.cols * this.tileWidth;
            this.mapHeight = this.rows * this.tileHeight;
            // layerCount decides how the grid records below are routed. The two bytes after it are
            // skipped.
            byte layerCount = dataIn.readByte();
            dataIn.readByte();
            dataIn.readByte();
            // Both grids start at -1, so a cell that no grid record covers is neither solid (1)
            // nor floor (2).
            this.tiles = new short[this.rows][this.cols];

            for(int i = 0; i < this.rows; ++i) {
               for(int slot = 0; slot < this.cols; ++slot) {
                  this.tiles[i][slot] = -1;
               }
            }

            this.collision = new byte[this.rows][this.cols];

            for(int i = 0; i < this.rows; ++i) {
               for(int slot = 0; slot < this.cols; ++slot) {
                  this.collision[i][slot] = -1;
               }
            }

            // Counts object-layer (-5) records. Their order in the file, not any tag, decides
            // which layer each one fills: backdrop, back, middle, effect, then front.
            byte objectLayer = 1;
            byte type;

            // Records are read as a one-byte tag followed by its data, until a tag of 0 ends the
            // list.
            while((type = dataIn.readByte()) != 0) {
               if(type == -6) {
                  // With more than one layer, the first grid record fills tiles and the second
                  // fills collision.
                  if(layerCount > 1) {
                     ++this.layerIndex;
                     if(this.layerIndex == 1) {
                        for(int i = 0; i < this.rows; ++i) {
                           for(int slot = 0; slot < this.cols; ++slot) {
                              this.tiles[i][slot] = dataIn.readShort();
                           }
                        }
                     } else if(this.layerIndex == 2) {
                        for(int i = 0; i < this.rows; ++i) {
                           for(int slot = 0; slot < this.cols; ++slot) {
                              // Each cell is stored as a short and narrowed to a byte, so its
                              // value must fit in -128 to 127.
                              this.collision[i][slot] = (byte)dataIn.readShort();
                           }
                        }
                     }
                  } else {
                     for(int i = 0; i < this.rows; ++i) {
                        for(int slot = 0; slot < this.cols; ++slot) {
                           this.collision[i][slot] = (byte)dataIn.readShort();
                        }
                     }
                  }
               } else if(type == -5) {
                  // An int count, then three shorts per object: x, bottom y and a 1-based tileset
                  // number.
                  int count = dataIn.readInt();
                  if(objectLayer == 1) {
                     this.backdropLayer = new short[count][];

                     for(int i = 0; i < count; ++i) {
                        this.backdropLayer[i] = new short[4];
                        this.backdropLayer[i][0] = dataIn.readShort();
                        this.backdropLayer[i][1] = dataIn.readShort();
                        int tilesetIdx = dataIn.readShort();
                        // Converts the 1-based number to an array index, so number 3 reads
                        // tilesets[2]. A number of 0, or one past the end of the list, throws and
                        // aborts the load.
                        --tilesetIdx;
                        // The image index and transform are copied into the row, which is why
                        // tilesets can be dropped after loading.
                        this.backdropLayer[i][2] = (short)this.tilesets[tilesetIdx].imageIndex;
                        this.backdropLayer[i][3] = (short)this.tilesets[tilesetIdx].transform;
                     }

                     ++objectLayer;
                  } else if(objectLayer == 2) {
                     this.backLayer = new short[count][];

                     for(int i = 0; i < count; ++i) {
                        this.backLayer[i] = new short[4];
                        this.backLayer[i][0] = dataIn.readShort();
                        this.backLayer[i][1] = dataIn.readShort();
                        int tilesetIdx = dataIn.readShort();
                        --tilesetIdx;
                        this.backLayer[i][2] = (short)this.tilesets[tilesetIdx].imageIndex;
                        this.backLayer[i][3] = (short)this.tilesets[tilesetIdx].transform;
                     }

                     ++objectLayer;
                  } else if(objectLayer == 3) {
                     this.middleLayer = new short[count][];

                     for(int i = 0; i < count; ++i) {
                        this.middleLayer[i] = new short[4];
                        this.middleLayer[i][0] = dataIn.readShort();
                        this.middleLayer[i][1] = dataIn.readShort();
                        int tilesetIdx = dataIn.readShort();
                        --tilesetIdx;
                        this.middleLayer[i][2] = (short)this.tilesets[tilesetIdx].imageIndex;
                        this.middleLayer[i][3] = (short)this.tilesets[tilesetIdx].transform;
                     }

                     ++objectLayer;
                  } else if(objectLayer == 4) {
                     this.effectLayer = new short[count][];

                     for(int i = 0; i < count; ++i) {
                        this.effectLayer[i] = new short[8];
                        this.effectLayer[i][0] = dataIn.readShort();
                        this.effectLayer[i][1] = dataIn.readShort();
                        int tilesetIdx = dataIn.readShort();
                        --tilesetIdx;
                        this.effectLayer[i][2] = (short)this.tilesets[tilesetIdx].imageIndex;
                        this.effectLayer[i][3] = (short)this.tilesets[tilesetIdx].transform;
                     }

                     ++objectLayer;
                  } else if(objectLayer == 5) {
                     this.frontLayer = new short[count][];

                     for(int i = 0; i < count; ++i) {
                        this.frontLayer[i] = new short[4];
                        this.frontLayer[i][0] = dataIn.readShort();
                        this.frontLayer[i][1] = dataIn.readShort();
                        int tilesetIdx = dataIn.readShort();
                        --tilesetIdx;
                        this.frontLayer[i][2] = (short)this.tilesets[tilesetIdx].imageIndex;
                        this.frontLayer[i][3] = (short)this.tilesets[tilesetIdx].transform;
                     }

                     ++objectLayer;
                  }
               } else if(type == -4) {
                  // A boolean comes before the spawn list and is skipped.
                  dataIn.readBoolean();
                  this.spawns = readSpawns(dataIn);
               }
            }

            dataIn.close();
            in.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // tilesets is only a lookup for loading, so it is released here.
      this.tilesets = null;
      this.backImage = null;
      this.backGraphics = null;
      // Each load gets a fresh black 176x208 buffer. update paints each frame into it and
      // paintBuffer copies it to the screen.
      this.backImage = Image.createImage(176, 208);
      this.backGraphics = this.backImage.getGraphics();
      this.backGraphics.setColor(0);
      this.backGraphics.fillRect(0, 0, 176, 208);
   }

   /**
    * Reads count spawn records. Each record is a skipped short, then x, y, w and h shorts, a type
    * byte, a skipped int, and four key/value string pairs. The values are decimal text for id,
    * monster id, facing and group, in that fixed order. Keys are thrown away, so the pairs must
    * appear in this order. Each value is parsed as an int and then narrowed, id to short and the
    * rest to byte, so "300" as a monster id becomes 44. A non-numeric value throws out to loadMap.
    */
   private static SpawnPoint[] readSpawns(DataInputStream in) throws IOException {
      int count = in.readInt();
      SpawnPoint[] result = new SpawnPoint[count];

      for(int i = 0; i < count; ++i) {
         in.readShort();
         short x = in.readShort();
         short y = in.readShort();
         short w = in.readShort();
         short h = in.readShort();
         byte type = in.readByte();
         in.readInt();
         // properties are stored as key/value pairs; only the values are used
         in.readUTF();
         String idStr = in.readUTF();
         in.readUTF();
         String monsterIdStr = in.readUTF();
         in.readUTF();
         String facingStr = in.readUTF();
         in.readUTF();
         String groupStr = in.readUTF();
         short id = (short)Integer.parseInt(idStr);
         byte monsterId = (byte)Integer.parseInt(monsterIdStr);
         byte facing = (byte)Integer.parseInt(facingStr);
         byte group = (byte)Integer.parseInt(groupStr);
         result[i] = new SpawnPoint(id, x, y, w, h, type, monsterId, facing, group);
      }

      return result;
   }

   /**
    * Turns an action code into a change of player state, mostly by handing it to player.setAction.
    * Codes 3, 5, 6, 8, 10, 11, 12 and unknown codes do nothing beyond clearing holdFrame. While
    * the player is in state 24, codes 1 and 15 only turn the player left or right, code 2 becomes
    * code 0, and code 24 tries to drop the player through the floor.
    */
   public final void handleAction(byte action, Player player) {
      // Every code, even an ignored one, releases a held animation frame first.
      player.holdFrame = false;
      switch(action) {
      case 0:
         player.setAction(action);
         break;
      case 1:
         if(player.state == 24) {
            if(player.facing == GameConstants.faceRight) {
               player.setFacing(GameConstants.faceLeft);
            }
         } else {
            player.setAction(action);
         }
         break;
      case 2:
         if(player.state == 24) {
            player.setAction((byte)0);
            break;
         }

         // A jump from any state other than 24 first clears onPlatform, then uses the same
         // setAction call as code 14.
         this.resetTriggerHold();
         // falls through
      case 14:
         player.setAction(action);
         break;
      case 3:
      case 5:
      case 6:
      case 8:
      case 10:
      case 11:
      case 12:
      default:
         break;
      case 4:
         player.setAction(action);
         break;
      case 7:
         player.setAction(action);
         break;
      case 9:
         player.setAction(action);
         break;
      case 13:
         player.setAction(action);
         break;
      case 15:
         if(player.state == 24) {
            if(player.facing == GameConstants.faceLeft) {
               player.setFacing(GameConstants.faceRight);
            }
         } else {
            player.setAction(action);
         }
         break;
      case 16:
         player.setAction(action);
         break;
      case 24:
         // States 0, 1 and 15 accept code 24 as a normal action. Only a player already in state 24
         // attempts the drop, and every other state ignores the code.
         if(player.state != 0 && player.state != 1 && player.state != 15) {
            if(player.state == 24 && this.player.state == 24) {
               int x = this.player.posX;
               // Finds the row just under the feet. With tileHeight 16 and posY 79, (79+1)/16
               // gives row 5, the row the player stands on after resolveTileCollision snaps posY
               // to 5*16-1.
               int row = (this.player.posY + 1) / this.tileHeight;
               // The feet span is 20 pixels centred on posX. With posX 50 and tileWidth 16, left
               // is 40, startCol is 2 and endCol is 60/16 = 3.
               int left = x - 10;
               int startCol = left / this.tileWidth;
               int endCol = (left + 20) / this.tileWidth;
               if(endCol > this.cols - 1) {
                  endCol = this.cols - 1;
               }

               // A solid cell (1) anywhere under the span forbids the drop. Only floor cells (2)
               // can be passed through.
               boolean ledge = true;

               for(int col = startCol; col <= endCol; ++col) {
                  if(col >= 0 && col < this.cols && row >= 0 && row < this.rows && this.collision[row][col] == 1) {
                     ledge = false;
                  }
               }

               if(ledge) {
                  for(int col = startCol; col <= endCol; ++col) {
                     // If any span column lies outside the grid, the whole action stops with no
                     // change to the player.
                     if(col < 0 || col >= this.cols || row < 0 || row >= this.rows) {
                        return;
                     }

                     // The first floor cell found moves the feet to the top of the next row, below
                     // the floor line, so the next ground check no longer tests that floor. The
                     // player then gets the same falling setup fallIfOpen uses: the jump animation
                     // at its mid frame, jumpStep one below jumpSteps, phase 1 and state 2.
                     if(this.collision[row][col] == 2) {
                        this.player.posY = row * this.tileHeight + this.tileHeight;
                        this.player.animId = 2;
                        this.player.sprite.setAnimation(this.player.animId);
                        this.player.animTick = -1;
                        this.player.sprite.setFrame(this.player.sprite.getFrameCount() / 2 - 1);
                        this.player.holdFrame = false;
                        this.player.jumpStep = this.player.jumpSteps - 1;
                        this.player.jumpPhase = 1;
                        this.player.state = 2;
                        return;
                     }
                  }
               }

               // If there is no floor cell to pass, a player standing on a platform drops one tile
               // and enters the same falling state. The sprite is moved at once relative to the
               // view.
               if(this.player.onPlatform) {
                  this.player.onPlatform = false;
                  this.player.posY += this.tileHeight;
                  this.player.sprite.setPosition(this.player.posX - this.viewX, this.player.posY - this.viewY);
                  this.player.animId = 2;
                  this.player.sprite.setAnimation(this.player.animId);
                  this.player.animTick = -1;
                  this.player.sprite.setFrame(this.player.sprite.getFrameCount() / 2 - 1);
                  this.player.holdFrame = false;
                  this.player.jumpStep = this.player.jumpSteps - 1;
                  this.player.jumpPhase = 1;
                  this.player.state = 2;
               }
            }
         } else {
            player.setAction(action);
         }
      }

   }

   /**
    * Advances one frame. The player's state machine runs first and may move the view. Then shots
    * move, and events, platforms, monsters and npcs are handled against the new view. After that
    * shot hits are applied, idle energy regenerates, and the frame is painted into the back
    * buffer. Events, platforms and actors are handled only while their area overlaps the view,
    * except that dead monsters count down to respawn wherever they are.
    */
   public final void update() {
      ++this.updateCount;
      Player player = this.player;

      // Labelled so that an arc which hands control back to a jump state can leave with break
      // stateUpdate. That exit skips the jumpStep clamp below.
      stateUpdate: {
         // An inactive player is not moved, but the rest of the frame still runs.
         if(player.active) {
            switch(player.state) {
            // Standing states only check for ground under the feet.
            case 0:
            case 24:
               this.fallIfOpen();
               break;
            // State 1 walks left by walkSpeed for as long as heldKey stays 4. The step is undone
            // if the body would overlap a solid cell or leave the map.
            case 1:
               if(player.heldKey != 4) {
                  this.handleAction((byte)0, player);
                  break;
               }

               player.posX -= GameConstants.walkSpeed;
               if(this.isWalkBlocked()) {
                  player.posX += GameConstants.walkSpeed;
               }

               this.fallIfOpen();
               this.centerView(player.posX, player.posY);
               break;
            // Vertical jump. In phase 0 the player rises by jumpRise[jumpStep] for steps 0 to
            // jumpSteps-1; then jumpStep drops back by one and phase 1 retraces the table
            // downward. With jumpSteps 3, the player rises by entries 0, 1 and 2, spends one
            // update turning, falls by entries 2 and 1, and then falls by entry 0 each update
            // until resolveTileCollision lands it.
            case 2:
            case 20:
               if(player.jumpPhase == 0) {
                  // At the frame just before mid-animation, holdFrame freezes the rising pose
                  // until the turn releases it.
                  if(player.sprite.getFrame() == player.sprite.getFrameCount() / 2 - 1) {
                     player.holdFrame = true;
                  }

                  if(player.jumpStep < player.jumpSteps) {
                     // A rising step that puts the body into a solid cell is undone. By then
                     // isBlockedAbove has already switched the player to falling.
                     player.posY -= Player.jumpRise[player.jumpStep];
                     if(this.isBlockedAbove()) {
                        player.posY += Player.jumpRise[player.jumpStep];
                     }

                     this.centerView(player.posX, player.posY);
                     ++player.jumpStep;
                     break;
                  }

                  player.holdFrame = false;
                  --player.jumpStep;
                  player.jumpPhase = 1;
                  break;
               }

               // During the fall, the animation freezes on its last frame.
               if(player.sprite.isLastFrame()) {
                  player.holdFrame = true;
               }

               if(player.jumpStep > 0) {
                  player.posY += Player.jumpRise[player.jumpStep];
                  this.resolveTileCollision();
                  this.centerView(player.posX, player.posY);
                  --player.jumpStep;
                  break;
               }

               player.posY += Player.jumpRise[0];
               this.resolveTileCollision();
               this.centerView(player.posX, player.posY);
               break;
            // State 4 is entered through handleAction(4) when a shot hits the player. queuedState,
            // which is set outside this class, says what to return to.
            case 4:
               // When the animation ends: a queued 0, 10 or 24 returns to code 0. A queued 9
               // resumes attacking only while heldKey is 5. A queued 16 or 23 resumes the arc of
               // jumpState. A queued 1 or 15 resumes walking only while heldKey is 4 or 6. The
               // airborne states 2, 13, 14, 20, 21 and 22 resume in the falling pose. Any other
               // queued state leaves the player in state 4.
               if(player.sprite.isFinished()) {
                  if(player.queuedState != 10 && player.queuedState != 24 && player.queuedState != 0) {
                     if(player.queuedState == 9) {
                        if(player.heldKey == 5) {
                           player.animId = 10;
                           player.attackHit = false;
                           player.sprite.setAnimation(player.animId);
                           player.animTick = -1;
                           player.state = player.queuedState;
                           break;
                        }

                        this.handleAction((byte)0, player);
                        break;
                     }

                     if(player.queuedState != 16 && player.queuedState != 23) {
                        if(player.queuedState != 1 && player.queuedState != 15) {
                           if(player.queuedState != 2 && player.queuedState != 13 && player.queuedState != 14 && player.queuedState != 20 && player.queuedState != 21 && player.queuedState != 22) {
                              break;
                           }

                           // Airborne resumes start at the mid frame of the jump animation, with
                           // jumpStep one below jumpSteps.
                           player.animId = 2;
                           player.sprite.setAnimation(player.animId);
                           player.animTick = -1;
                           player.sprite.setFrame(player.sprite.getFrameCount() / 2 - 1);
                           player.holdFrame = false;
                           player.jumpStep = player.jumpSteps - 1;
                           player.state = player.queuedState;
                           break;
                        }

                        if(player.heldKey != 4 && player.heldKey != 6) {
                           this.handleAction((byte)0, player);
                           break;
                        }

                        this.handleAction(player.queuedState, player);
                        break;
                     }

                     player.animId = 2;
                     player.sprite.setAnimation(player.animId);
                     player.animTick = -1;
                     player.sprite.setFrame(player.sprite.getFrameCount() / 2 - 1);
                     player.holdFrame = false;
                     player.jumpStep = player.jumpSteps - 1;
                     player.state = player.jumpState;
                     break;
                  }

                  this.handleAction((byte)0, player);
                  break;
               }

               // While state 4's animation plays, only an airborne queued state keeps moving. A
               // grounded one stands still.
               if(player.queuedState != 2 && player.queuedState != 13 && player.queuedState != 14 && player.queuedState != 20 && player.queuedState != 21 && player.queuedState != 22 && player.queuedState != 16 && player.queuedState != 23) {
                  break;
               }

               // The player is first pushed down by walkSpeed. The interrupted arc then continues
               // according to jumpState: 20 or 2 goes straight up and down, 21 or 13 drifts left,
               // and 22 or 14 drifts right.
               player.posY += GameConstants.walkSpeed;
               if(player.jumpState != 20 && player.jumpState != 2) {
                  if(player.jumpState != 21 && player.jumpState != 13) {
                     if(player.jumpState != 22 && player.jumpState != 14) {
                        break;
                     }

                     if(player.jumpPhase == 0) {
                        // When the animation reaches its last frame, the player returns to
                        // jumpState with the jump animation at the pose that matches the phase:
                        // the mid frame while rising, the last frame while falling.
                        if(player.sprite.isLastFrame()) {
                           player.animId = 2;
                           player.sprite.setAnimation(player.animId);
                           player.sprite.setFrame(player.sprite.getFrameCount() / 2 - 1);
                           player.holdFrame = false;
                           player.jumpPhase = 0;
                           player.state = player.jumpState;
                           break stateUpdate;
                        }

                        if(player.jumpStep < player.jumpSteps) {
                           player.posY -= Player.jumpRise[player.jumpStep];
                           if(this.isBlockedAbove()) {
                              player.posY += Player.jumpRise[player.jumpStep];
                           }

                           // Each rising step also drifts posX by jumpDrift[jumpStep]. The drift
                           // is undone if the body box hits a solid cell or leaves the map.
                           player.posX += Player.jumpDrift[player.jumpStep];
                           if(this.isDriftBlocked()) {
                              player.posX -= Player.jumpDrift[player.jumpStep];
                           }

                           this.centerView(player.posX, player.posY);
                           ++player.jumpStep;
                           break;
                        }

                        player.holdFrame = false;
                        --player.jumpStep;
                        player.jumpPhase = 1;
                        break;
                     }

                     if(player.sprite.isLastFrame()) {
                        player.animId = 2;
                        player.sprite.setAnimation(player.animId);
                        player.sprite.setFrame(player.sprite.getFrameCount() - 1);
                        player.holdFrame = false;
                        player.jumpPhase = 1;
                        player.state = player.jumpState;
                        break stateUpdate;
                     }

                     if(player.jumpStep > 0) {
                        player.posY += Player.jumpRise[player.jumpStep];
                        // isBlockedAbove tests the whole 20x54 body box, not just the head. Here
                        // it undoes a downward step that would put the body into a solid cell.
                        if(this.isBlockedAbove()) {
                           player.posY -= Player.jumpRise[player.jumpStep];
                        }

                        player.posX += Player.jumpDrift[player.jumpStep];
                        if(this.isDriftBlocked()) {
                           player.posX -= Player.jumpDrift[player.jumpStep];
                        }

                        this.resolveTileCollision();
                        this.centerView(player.posX, player.posY);
                        --player.jumpStep;
                        break;
                     }

                     player.posY += Player.jumpRise[0];
                     if(this.isBlockedAbove()) {
                        player.posY -= Player.jumpRise[0];
                     }

                     player.posX += Player.jumpDrift[0];
                     if(this.isDriftBlocked()) {
                        player.posX -= Player.jumpDrift[0];
                     }

                     this.resolveTileCollision();
                     this.centerView(player.posX, player.posY);
                     break;
                  }

                  if(player.jumpPhase == 0) {
                     if(player.sprite.isLastFrame()) {
                        player.animId = 2;
                        player.sprite.setAnimation(player.animId);
                        player.sprite.setFrame(player.sprite.getFrameCount() / 2 - 1);
                        player.holdFrame = false;
                        player.jumpPhase = 0;
                        player.state = player.jumpState;
                        break stateUpdate;
                     }

                     if(player.jumpStep < player.jumpSteps) {
                        player.posY -= Player.jumpRise[player.jumpStep];
                        if(this.isBlockedAbove()) {
                           player.posY += Player.jumpRise[player.jumpStep];
                        }

                        player.posX -= Player.jumpDrift[player.jumpStep];
                        if(this.isDriftBlocked()) {
                           player.posX += Player.jumpDrift[player.jumpStep];
                        }

                        this.centerView(player.posX, player.posY);
                        ++player.jumpStep;
                        break;
                     }

                     player.holdFrame = false;
                     --player.jumpStep;
                     player.jumpPhase = 1;
                     break;
                  }

                  if(player.sprite.isLastFrame()) {
                     player.animId = 2;
                     player.sprite.setAnimation(player.animId);
                     player.sprite.setFrame(player.sprite.getFrameCount() - 1);
                     player.holdFrame = false;
                     player.jumpPhase = 1;
                     player.state = player.jumpState;
                     break stateUpdate;
                  }

                  if(player.jumpStep > 0) {
                     player.posY += Player.jumpRise[player.jumpStep];
                     if(this.isBlockedAbove()) {
                        player.posY -= Player.jumpRise[player.jumpStep];
                     }

                     player.posX -= Player.jumpDrift[player.jumpStep];
                     if(this.isDriftBlocked()) {
                        player.posX += Player.jumpDrift[player.jumpStep];
                     }

                     this.resolveTileCollision();
                     this.centerView(player.posX, player.posY);
                     --player.jumpStep;
                     break;
                  }

                  player.posY += Player.jumpRise[0];
                  if(this.isBlockedAbove()) {
                     player.posY -= Player.jumpRise[0];
                  }

                  player.posX -= Player.jumpDrift[0];
                  if(this.isDriftBlocked()) {
                     player.posX += Player.jumpDrift[0];
                  }

                  this.resolveTileCollision();
                  this.centerView(player.posX, player.posY);
                  break;
               }

               if(player.jumpPhase == 0) {
                  if(player.sprite.isLastFrame()) {
                     player.animId = 2;
                     player.sprite.setAnimation(player.animId);
                     player.sprite.setFrame(player.sprite.getFrameCount() / 2 - 1);
                     player.holdFrame = false;
                     player.jumpPhase = 0;
                     player.state = player.jumpState;
                     break stateUpdate;
                  }

                  if(player.jumpStep < player.jumpSteps) {
                     player.posY -= Player.jumpRise[player.jumpStep];
                     if(this.isBlockedAbove()) {
                        player.posY += Player.jumpRise[player.jumpStep];
                     }

                     this.centerView(player.posX, player.posY);
                     ++player.jumpStep;
                     break;
                  }

                  player.holdFrame = false;
                  --player.jumpStep;
                  player.jumpPhase = 1;
                  break;
               }

               if(player.sprite.isLastFrame()) {
                  player.animId = 2;
                  player.sprite.setAnimation(player.animId);
                  player.sprite.setFrame(player.sprite.getFrameCount() - 1);
                  player.holdFrame = false;
                  player.jumpPhase = 1;
                  player.state = player.jumpState;
                  break stateUpdate;
               }

               if(player.jumpStep > 0) {
                  player.posY += Player.jumpRise[player.jumpStep];
                  this.resolveTileCollision();
                  this.centerView(player.posX, player.posY);
                  --player.jumpStep;
                  break;
               }

               player.posY += Player.jumpRise[0];
               this.resolveTileCollision();
               this.centerView(player.posX, player.posY);
               break;
            // Once state 7's animation ends, its last frame is held and DialogBase.game.player is
            // asked to change to mode 99, unless its mode is already 99. Meanwhile the player
            // sinks 5 pixels per update until resolveTileCollision finds ground.
            case 7:
               if(player.sprite.isFinished()) {
                  player.holdFrame = true;
                  if(DialogBase.game.player.mode != 99) {
                     DialogBase.game.player.changeState(DialogBase.game.player.previousMode, (byte)99);
                  }
               }

               if(!this.resolveTileCollision()) {
                  player.posY += 5;
               }
               break;
            // State 9: comboCount falls by one each update. When the animation ends, holding key 5
            // always chains nextAttack. Otherwise the chain continues only while comboCount is
            // still positive, and the player goes idle when it is not. hitEnemies(-1) deals basic
            // damage on every update of the state.
            case 9:
               if(player.comboCount > 0) {
                  --player.comboCount;
               }

               if(player.heldKey != 5) {
                  if(player.sprite.isFinished()) {
                     if(player.comboCount > 0) {
                        player.nextAttack();
                     } else {
                        this.handleAction((byte)0, player);
                     }
                  }
               } else if(player.sprite.isFinished()) {
                  player.nextAttack();
               }

               this.hitEnemies((byte)-1);
               break;
            // States 10 and 11 apply the skills in slots 0 and 2 of skillTable[0] on each update.
            // When the animation ends, the screen mode, shake and pendingOffset are reset and the
            // player goes idle.
            case 10:
               this.hitEnemies((byte)0);
               if(player.sprite.isFinished()) {
                  this.mode = 0;
                  this.shakeX = 0;
                  this.pendingOffset = 0;
                  this.handleAction((byte)0, player);
               }
               break;
            case 11:
               this.hitEnemies((byte)2);
               if(player.sprite.isFinished()) {
                  this.mode = 0;
                  this.shakeX = 0;
                  this.pendingOffset = 0;
                  this.handleAction((byte)0, player);
               }
               break;
            // Jump drifting left. It is the same two-phase arc as state 2, but each step also
            // subtracts jumpDrift from posX, and the rising pose is held at the exact middle
            // frame.
            case 13:
            case 21:
               if(player.jumpPhase == 0) {
                  if(player.sprite.getFrame() == player.sprite.getFrameCount() / 2) {
                     player.holdFrame = true;
                  }

                  if(player.jumpStep < player.jumpSteps) {
                     player.posY -= Player.jumpRise[player.jumpStep];
                     if(this.isBlockedAbove()) {
                        player.posY += Player.jumpRise[player.jumpStep];
                     }

                     player.posX -= Player.jumpDrift[player.jumpStep];
                     if(this.isDriftBlocked()) {
                        player.posX += Player.jumpDrift[player.jumpStep];
                     }

                     this.centerView(player.posX, player.posY);
                     ++player.jumpStep;
                     break;
                  }

                  player.holdFrame = false;
                  --player.jumpStep;
                  player.jumpPhase = 1;
                  break;
               }

               if(player.sprite.isLastFrame()) {
                  player.holdFrame = true;
               }

               if(player.jumpStep > 0) {
                  player.posY += Player.jumpRise[player.jumpStep];
                  if(this.isBlockedAbove()) {
                     player.posY -= Player.jumpRise[player.jumpStep];
                  }

                  player.posX -= Player.jumpDrift[player.jumpStep];
                  if(this.isDriftBlocked()) {
                     player.posX += Player.jumpDrift[player.jumpStep];
                  }

                  this.resolveTileCollision();
                  this.centerView(player.posX, player.posY);
                  --player.jumpStep;
                  break;
               }

               player.posY += Player.jumpRise[0];
               if(this.isBlockedAbove()) {
                  player.posY -= Player.jumpRise[0];
               }

               player.posX -= Player.jumpDrift[0];
               if(this.isDriftBlocked()) {
                  player.posX += Player.jumpDrift[0];
               }

               this.resolveTileCollision();
               this.centerView(player.posX, player.posY);
               break;
            // Mirror of states 13 and 21: the jump drifts right by adding jumpDrift.
            case 14:
            case 22:
               if(player.jumpPhase == 0) {
                  if(player.sprite.getFrame() == player.sprite.getFrameCount() / 2) {
                     player.holdFrame = true;
                  }

                  if(player.jumpStep < player.jumpSteps) {
                     player.posY -= Player.jumpRise[player.jumpStep];
                     if(this.isBlockedAbove()) {
                        player.posY += Player.jumpRise[player.jumpStep];
                     }

                     player.posX += Player.jumpDrift[player.jumpStep];
                     if(this.isDriftBlocked()) {
                        player.posX -= Player.jumpDrift[player.jumpStep];
                     }

                     this.centerView(player.posX, player.posY);
                     ++player.jumpStep;
                     break;
                  }

                  player.holdFrame = false;
                  --player.jumpStep;
                  player.jumpPhase = 1;
                  break;
               }

               if(player.sprite.isLastFrame()) {
                  player.holdFrame = true;
               }

               if(player.jumpStep > 0) {
                  player.posY += Player.jumpRise[player.jumpStep];
                  if(this.isBlockedAbove()) {
                     player.posY -= Player.jumpRise[player.jumpStep];
                  }

                  player.posX += Player.jumpDrift[player.jumpStep];
                  if(this.isDriftBlocked()) {
                     player.posX -= Player.jumpDrift[player.jumpStep];
                  }

                  this.resolveTileCollision();
                  this.centerView(player.posX, player.posY);
                  --player.jumpStep;
                  break;
               }

               player.posY += Player.jumpRise[0];
               if(this.isBlockedAbove()) {
                  player.posY -= Player.jumpRise[0];
               }

               player.posX += Player.jumpDrift[0];
               if(this.isDriftBlocked()) {
                  player.posX -= Player.jumpDrift[0];
               }

               this.resolveTileCollision();
               this.centerView(player.posX, player.posY);
               break;
            // State 15 walks right while heldKey is 6, mirroring state 1.
            case 15:
               if(player.heldKey != 6) {
                  this.handleAction((byte)0, player);
                  break;
               }

               player.posX += GameConstants.walkSpeed;
               if(this.isWalkBlocked()) {
                  player.posX -= GameConstants.walkSpeed;
               }

               this.fallIfOpen();
               this.centerView(player.posX, player.posY);
               break;
            // State 16 continues the arc of jumpState 2, 13 or 14 while hitEnemies(-1) deals basic
            // damage. When its animation reaches the last frame, the player returns to jumpState
            // at the pose that matches the phase. Any other jumpState leaves the player unmoved
            // here, though the damage still applies.
            case 16:
               if(player.jumpState == 2) {
                  if(player.jumpPhase == 0) {
                     if(player.sprite.isLastFrame()) {
                        player.animId = 2;
                        player.sprite.setAnimation(player.animId);
                        player.sprite.setFrame(player.sprite.getFrameCount() / 2 - 1);
                        player.holdFrame = false;
                        player.jumpPhase = 0;
                        player.state = 2;
                        break stateUpdate;
                     }

                     if(player.jumpStep < player.jumpSteps) {
                        player.posY -= Player.jumpRise[player.jumpStep];
                        if(this.isBlockedAbove()) {
                           player.posY += Player.jumpRise[player.jumpStep];
                        }

                        this.centerView(player.posX, player.posY);
                        ++player.jumpStep;
                     } else {
                        player.holdFrame = false;
                        --player.jumpStep;
                        player.jumpPhase = 1;
                     }
                  } else {
                     if(player.sprite.isLastFrame()) {
                        player.animId = 2;
                        player.sprite.setAnimation(player.animId);
                        player.sprite.setFrame(player.sprite.getFrameCount() - 1);
                        player.holdFrame = false;
                        player.jumpPhase = 1;
                        player.state = 2;
                        break stateUpdate;
                     }

                     if(player.jumpStep > 0) {
                        player.posY += Player.jumpRise[player.jumpStep];
                        this.resolveTileCollision();
                        this.centerView(player.posX, player.posY);
                        --player.jumpStep;
                     } else {
                        player.posY += Player.jumpRise[0];
                        this.resolveTileCollision();
                        this.centerView(player.posX, player.posY);
                     }
                  }
               } else if(player.jumpState == 13) {
                  if(player.jumpPhase == 0) {
                     if(player.sprite.isLastFrame()) {
                        player.animId = 2;
                        player.sprite.setAnimation(player.animId);
                        player.sprite.setFrame(player.sprite.getFrameCount() / 2 - 1);
                        player.holdFrame = false;
                        player.jumpPhase = 0;
                        player.state = 13;
                        break stateUpdate;
                     }

                     if(player.jumpStep < player.jumpSteps) {
                        player.posY -= Player.jumpRise[player.jumpStep];
                        if(this.isBlockedAbove()) {
                           player.posY += Player.jumpRise[player.jumpStep];
                        }

                        player.posX -= Player.jumpDrift[player.jumpStep];
                        if(this.isDriftBlocked()) {
                           player.posX += Player.jumpDrift[player.jumpStep];
                        }

                        this.centerView(player.posX, player.posY);
                        ++player.jumpStep;
                     } else {
                        player.holdFrame = false;
                        --player.jumpStep;
                        player.jumpPhase = 1;
                     }
                  } else {
                     if(player.sprite.isLastFrame()) {
                        player.animId = 2;
                        player.sprite.setAnimation(player.animId);
                        player.sprite.setFrame(player.sprite.getFrameCount() - 1);
                        player.holdFrame = false;
                        player.jumpPhase = 1;
                        player.state = 13;
                        break stateUpdate;
                     }

                     if(player.jumpStep > 0) {
                        player.posY += Player.jumpRise[player.jumpStep];
                        if(this.isBlockedAbove()) {
                           player.posY -= Player.jumpRise[player.jumpStep];
                        }

                        player.posX -= Player.jumpDrift[player.jumpStep];
                        if(this.isDriftBlocked()) {
                           player.posX += Player.jumpDrift[player.jumpStep];
                        }

                        this.resolveTileCollision();
                        this.centerView(player.posX, player.posY);
                        --player.jumpStep;
                     } else {
                        player.posY += Player.jumpRise[0];
                        if(this.isBlockedAbove()) {
                           player.posY -= Player.jumpRise[0];
                        }

                        player.posX -= Player.jumpDrift[0];
                        if(this.isDriftBlocked()) {
                           player.posX += Player.jumpDrift[0];
                        }

                        this.resolveTileCollision();
                        this.centerView(player.posX, player.posY);
                     }
                  }
               } else if(player.jumpState == 14) {
                  if(player.jumpPhase == 0) {
                     if(player.sprite.isLastFrame()) {
                        player.animId = 2;
                        player.sprite.setAnimation(player.animId);
                        player.sprite.setFrame(player.sprite.getFrameCount() / 2 - 1);
                        player.holdFrame = false;
                        player.jumpPhase = 0;
                        player.state = 14;
                        break stateUpdate;
                     }

                     if(player.jumpStep < player.jumpSteps) {
                        player.posY -= Player.jumpRise[player.jumpStep];
                        if(this.isBlockedAbove()) {
                           player.posY += Player.jumpRise[player.jumpStep];
                        }

                        player.posX += Player.jumpDrift[player.jumpStep];
                        if(this.isDriftBlocked()) {
                           player.posX -= Player.jumpDrift[player.jumpStep];
                        }

                        this.centerView(player.posX, player.posY);
                        ++player.jumpStep;
                     } else {
                        player.holdFrame = false;
                        --player.jumpStep;
                        player.jumpPhase = 1;
                     }
                  } else {
                     if(player.sprite.isLastFrame()) {
                        player.animId = 2;
                        player.sprite.setAnimation(player.animId);
                        player.sprite.setFrame(player.sprite.getFrameCount() - 1);
                        player.holdFrame = false;
                        player.jumpPhase = 1;
                        player.state = 14;
                        break stateUpdate;
                     }

                     if(player.jumpStep > 0) {
                        player.posY += Player.jumpRise[player.jumpStep];
                        if(this.isBlockedAbove()) {
                           player.posY -= Player.jumpRise[player.jumpStep];
                        }

                        player.posX += Player.jumpDrift[player.jumpStep];
                        if(this.isDriftBlocked()) {
                           player.posX -= Player.jumpDrift[player.jumpStep];
                        }

                        this.resolveTileCollision();
                        this.centerView(player.posX, player.posY);
                        --player.jumpStep;
                     } else {
                        player.posY += Player.jumpRise[0];
                        if(this.isBlockedAbove()) {
                           player.posY -= Player.jumpRise[0];
                        }

                        player.posX += Player.jumpDrift[0];
                        if(this.isDriftBlocked()) {
                           player.posX -= Player.jumpDrift[0];
                        }

                        this.resolveTileCollision();
                        this.centerView(player.posX, player.posY);
                     }
                  }
               }

               this.hitEnemies((byte)-1);
               break;
            // State 23 works like state 16 for jumpState 20, 21 or 22, with an extra walkSpeed
            // drop at the start of every update.
            case 23:
               player.posY += GameConstants.walkSpeed;
               if(player.jumpState == 20) {
                  if(player.jumpPhase == 0) {
                     if(player.sprite.isLastFrame()) {
                        player.animId = 2;
                        player.sprite.setAnimation(player.animId);
                        player.sprite.setFrame(player.sprite.getFrameCount() / 2 - 1);
                        player.holdFrame = false;
                        player.jumpPhase = 0;
                        player.state = 20;
                        break stateUpdate;
                     }

                     if(player.jumpStep < player.jumpSteps) {
                        player.posY -= Player.jumpRise[player.jumpStep];
                        if(this.isBlockedAbove()) {
                           player.posY += Player.jumpRise[player.jumpStep];
                        }

                        this.centerView(player.posX, player.posY);
                        ++player.jumpStep;
                     } else {
                        player.holdFrame = false;
                        --player.jumpStep;
                        player.jumpPhase = 1;
                     }
                  } else {
                     if(player.sprite.isLastFrame()) {
                        player.animId = 2;
                        player.sprite.setAnimation(player.animId);
                        player.sprite.setFrame(player.sprite.getFrameCount() - 1);
                        player.holdFrame = false;
                        player.jumpPhase = 1;
                        player.state = 20;
                        break stateUpdate;
                     }

                     if(player.jumpStep > 0) {
                        player.posY += Player.jumpRise[player.jumpStep];
                        this.resolveTileCollision();
                        this.centerView(player.posX, player.posY);
                        --player.jumpStep;
                     } else {
                        player.posY += Player.jumpRise[0];
                        this.resolveTileCollision();
                        this.centerView(player.posX, player.posY);
                     }
                  }
               } else if(player.jumpState == 21) {
                  if(player.jumpPhase == 0) {
                     if(player.sprite.isLastFrame()) {
                        player.animId = 2;
                        player.sprite.setAnimation(player.animId);
                        player.sprite.setFrame(player.sprite.getFrameCount() / 2 - 1);
                        player.holdFrame = false;
                        player.jumpPhase = 0;
                        player.state = 21;
                        break stateUpdate;
                     }

                     if(player.jumpStep < player.jumpSteps) {
                        player.posY -= Player.jumpRise[player.jumpStep];
                        if(this.isBlockedAbove()) {
                           player.posY += Player.jumpRise[player.jumpStep];
                        }

                        player.posX -= Player.jumpDrift[player.jumpStep];
                        if(this.isDriftBlocked()) {
                           player.posX += Player.jumpDrift[player.jumpStep];
                        }

                        this.centerView(player.posX, player.posY);
                        ++player.jumpStep;
                     } else {
                        player.holdFrame = false;
                        --player.jumpStep;
                        player.jumpPhase = 1;
                     }
                  } else {
                     if(player.sprite.isLastFrame()) {
                        player.animId = 2;
                        player.sprite.setAnimation(player.animId);
                        player.sprite.setFrame(player.sprite.getFrameCount() - 1);
                        player.holdFrame = false;
                        player.jumpPhase = 1;
                        player.state = 21;
                        break stateUpdate;
                     }

                     if(player.jumpStep > 0) {
                        player.posY += Player.jumpRise[player.jumpStep];
                        if(this.isBlockedAbove()) {
                           player.posY -= Player.jumpRise[player.jumpStep];
                        }

                        player.posX -= Player.jumpDrift[player.jumpStep];
                        if(this.isDriftBlocked()) {
                           player.posX += Player.jumpDrift[player.jumpStep];
                        }

                        this.resolveTileCollision();
                        this.centerView(player.posX, player.posY);
                        --player.jumpStep;
                     } else {
                        player.posY += Player.jumpRise[0];
                        if(this.isBlockedAbove()) {
                           player.posY -= Player.jumpRise[0];
                        }

                        player.posX -= Player.jumpDrift[0];
                        if(this.isDriftBlocked()) {
                           player.posX += Player.jumpDrift[0];
                        }

                        this.resolveTileCollision();
                        this.centerView(player.posX, player.posY);
                     }
                  }
               } else if(player.jumpState == 22) {
                  if(player.jumpPhase == 0) {
                     if(player.sprite.isLastFrame()) {
                        player.animId = 2;
                        player.sprite.setAnimation(player.animId);
                        player.sprite.setFrame(player.sprite.getFrameCount() / 2 - 1);
                        player.holdFrame = false;
                        player.jumpPhase = 0;
                        player.state = 22;
                        break stateUpdate;
                     }

                     if(player.jumpStep < player.jumpSteps) {
                        player.posY -= Player.jumpRise[player.jumpStep];
                        if(this.isBlockedAbove()) {
                           player.posY += Player.jumpRise[player.jumpStep];
                        }

                        player.posX += Player.jumpDrift[player.jumpStep];
                        if(this.isDriftBlocked()) {
                           player.posX -= Player.jumpDrift[player.jumpStep];
                        }

                        this.centerView(player.posX, player.posY);
                        ++player.jumpStep;
                     } else {
                        player.holdFrame = false;
                        --player.jumpStep;
                        player.jumpPhase = 1;
                     }
                  } else {
                     if(player.sprite.isLastFrame()) {
                        player.animId = 2;
                        player.sprite.setAnimation(player.animId);
                        player.sprite.setFrame(player.sprite.getFrameCount() - 1);
                        player.holdFrame = false;
                        player.jumpPhase = 1;
                        player.state = 22;
                        break stateUpdate;
                     }

                     if(player.jumpStep > 0) {
                        player.posY += Player.jumpRise[player.jumpStep];
                        if(this.isBlockedAbove()) {
                           player.posY -= Player.jumpRise[player.jumpStep];
                        }

                        player.posX += Player.jumpDrift[player.jumpStep];
                        if(this.isDriftBlocked()) {
                           player.posX -= Player.jumpDrift[player.jumpStep];
                        }

                        this.resolveTileCollision();
                        this.centerView(player.posX, player.posY);
                        --player.jumpStep;
                     } else {
                        player.posY += Player.jumpRise[0];
                        if(this.isBlockedAbove()) {
                           player.posY -= Player.jumpRise[0];
                        }

                        player.posX += Player.jumpDrift[0];
                        if(this.isDriftBlocked()) {
                           player.posX -= Player.jumpDrift[0];
                        }

                        this.resolveTileCollision();
                        this.centerView(player.posX, player.posY);
                     }
                  }
               }

               this.hitEnemies((byte)-1);
               break;
            default:
               break;
            }
         }

         // Keeps jumpStep a usable jumpRise index after a turn-around decrement from 0, for
         // example when jumpSteps is 0.
         if(player.jumpStep < 0) {
            player.jumpStep = 0;
         }
      }

      // Shots move three times moveSpeed per update in the direction they face. After a removal
      // the index steps back, so the next shot is not skipped.
      if(this.projectiles.size() > 0) {
         for(int i = 0; i < this.projectiles.size(); ++i) {
            Skill proj = (Skill)this.projectiles.elementAt(i);
            if(proj.facing == GameConstants.faceLeft) {
               proj.x -= GameConstants.moveSpeed * 3;
            } else if(proj.facing == GameConstants.faceRight) {
               proj.x += GameConstants.moveSpeed * 3;
            }

            // A shot is dropped as soon as its point leaves the 176x208 view. A point exactly on
            // an edge still counts as inside.
            if(proj.x - this.viewX < 0 || proj.x - this.viewX > 176 || proj.y - this.viewY < 0 || proj.y - this.viewY > 208) {
               this.projectiles.removeElementAt(i);
               --i;
            }
         }
      }

      if(this.events.size() > 0) {
         for(int i = 0; i < this.events.size(); ++i) {
            ScriptEvent event = (ScriptEvent)this.events.elementAt(i);
            // Only events whose area overlaps the view are tested.
            if(rectsOverlap(event.areaX, event.areaY, event.areaWidth, event.areaHeight, this.viewX, this.viewY, 176, 208)) {
               // the player's feet: a strip one tile high below a 20x20 box
               int[] feet = new int[4];
               // Both boxes are in screen coordinates: the player sprite's position here, and the
               // event sprite that paint places at drawX - viewX, drawY - viewY.
               feet[0] = this.player.sprite.getX() - 10;
               feet[1] = this.player.sprite.getY() - 54;
               feet[2] = 20;
               feet[3] = 20;
               // With no collision rectangle on the event sprite, the event cannot be touched.
               int[] box = event.sprite.getCollisionRect(0);
               boolean touching;
               if(box != null) {
                  feet[1] += feet[3];
                  feet[3] = this.tileHeight;
                  int acx = feet[0] + feet[2] / 2;
                  int acy = feet[1] + feet[3] / 2;
                  int bcx = box[0] + box[2] / 2;
                  int bcy = box[1] + box[3] / 2;
                  // Centre-distance test. The boxes overlap when their centres are no farther
                  // apart than half the summed widths and half the summed heights, so touching
                  // edges count. With a 20-wide strip and a 16-wide box, the centres may be up to
                  // 18 pixels apart horizontally.
                  if(Math.abs(acx - bcx) <= (feet[2] + box[2]) / 2 && Math.abs(acy - bcy) <= (feet[3] + box[3]) / 2) {
                     touching = true;
                  } else {
                     touching = false;
                  }
               } else {
                  touching = false;
               }

               // ready acts as a one-shot latch. An event fires only on the first update of
               // contact, and the player must stop touching it for an update before it can fire
               // again.
               if(touching) {
                  trigger: {
                     if(event.ready) {
                        // The destination is altMap once the script index reaches altProgress,
                        // provided altProgress is 0 or more. Otherwise, if requiredProgress is set
                        // and not yet reached, the first message is shown instead of travelling.
                        // In all other cases the destination is targetMap.
                        if(event.altProgress >= 0 && DialogBase.script.index >= event.altProgress) {
                           DialogBase.currentMap = event.altMap;
                        } else if(event.requiredProgress >= 0) {
                           if(DialogBase.script.index < event.requiredProgress) {
                              DialogBase.game.player.setLayerCount(2);
                              DialogBase.game.player.setLine(event.messages[0], 1, 176);
                              DialogBase.game.player.changeState(DialogBase.game.player.previousMode, (byte)19);
                              break trigger;
                           }

                           DialogBase.currentMap = event.targetMap;
                        } else {
                           DialogBase.currentMap = event.targetMap;
                        }

                        // The hero's entry position, facing and related slots for the next map are
                        // handed to DialogBase before the scene change is requested.
                        DialogBase.heroX = event.heroX;
                        DialogBase.heroY = event.heroY;
                        DialogBase.heroFacing = event.heroFacing;
                        DialogBase.actorSlot = event.actorSlot;
                        DialogBase.talkState = event.talkState;
                        DialogBase.saveSlot = event.saveSlot;
                        DialogBase.game.loader.changeScene(DialogBase.game.player, (byte)3, (byte)0);
                     }
                  }

                  event.ready = false;
                  // Only the first touched event is handled in an update. Events later in the list
                  // wait until the next update.
                  break;
               }

               // Reached only when the player is not touching the event, which re-arms it.
               event.ready = true;
            }
         }
      }

      if(this.platforms.size() > 0) {
         for(int i = 0; i < this.platforms.size(); ++i) {
            MovingPlatform platform = (MovingPlatform)this.platforms.elementAt(i);
            // Inactive platforms and platforms outside the view are skipped.
            if(platform.active && rectsOverlap(platform.areaX, platform.areaY, platform.areaWidth, platform.areaHeight, this.viewX, this.viewY, 176, 208)) {
               // Platforms with type above 1 and moving set patrol. Reaching minX while facing
               // left turns them right, and reaching maxX while facing right turns them left,
               // switching the sprite's play mode with each turn. Each update they move by
               // moveSpeed, clamped into [minX, maxX].
               if(platform.type > 1) {
                  if(platform.type > 1 && platform.moving) {
                     if(platform.posX <= platform.minX && platform.facing == GameConstants.faceLeft) {
                        platform.sprite.setPlayMode((byte)1);
                        platform.facing = GameConstants.faceRight;
                     } else if(platform.posX >= platform.maxX && platform.facing == GameConstants.faceRight) {
                        platform.sprite.setPlayMode((byte)0);
                        platform.facing = GameConstants.faceLeft;
                     }

                     if(platform.facing == GameConstants.faceLeft) {
                        platform.posX -= GameConstants.moveSpeed;
                        if(platform.posX < platform.minX) {
                           platform.posX = platform.minX;
                        }
                     } else if(platform.facing == GameConstants.faceRight) {
                        platform.posX += GameConstants.moveSpeed;
                        if(platform.posX > platform.maxX) {
                           platform.posX = platform.maxX;
                        }
                     }
                  }
               }

               // Contact makes the platform talkTarget and starts its overlay animation once
               // (animState -1 becomes 0). Losing contact clears talkTarget only if it pointed at
               // this platform, and sets animState 0 back to -1.
               if(platform.sprite.collidesWith(this.player.sprite, 0, 0)) {
                  this.talkTarget = platform;
                  if(platform.animState == -1) {
                     platform.animState = 0;
                     platform.overlaySprite.setAnimation(platform.animState);
                  }
               } else {
                  if(this.talkTarget == platform) {
                     this.talkTarget = null;
                  }

                  if(platform.animState == 0) {
                     platform.animState = -1;
                  }
               }
            }
         }
      }

      if(this.monsters.size() > 0) {
         for(int i = 0; i < this.monsters.size(); ++i) {
            Monster monster = (Monster)this.monsters.elementAt(i);
            // Dead monsters are skipped until respawnDelay milliseconds have passed since
            // deathTime, whatever the view.
            if(!monster.isDead) {
               if(rectsOverlap(monster.areaX, monster.areaY, monster.areaWidth, monster.areaHeight, this.viewX, this.viewY, 176, 208)) {
                  // The player's 20x54 body box above the feet and the monster's area are both
                  // converted to screen coordinates before the centre-distance test. A monster
                  // acts on the player only while the player stands in its area, and wanders
                  // otherwise.
                  int[] body = new int[4];
                  body[0] = this.player.posX - 10 - this.viewX;
                  body[1] = this.player.posY - 54 - this.viewY;
                  body[2] = 20;
                  body[3] = 54;
                  int[] area = new int[4];
                  area[0] = monster.areaX - this.viewX;
                  area[1] = monster.areaY - this.viewY;
                  area[2] = monster.areaWidth;
                  area[3] = monster.areaHeight;
                  int acx = body[0] + body[2] / 2;
                  int acy = body[1] + body[3] / 2;
                  int bcx = area[0] + area[2] / 2;
                  int bcy = area[1] + area[3] / 2;
                  if(Math.abs(acx - bcx) <= (body[2] + area[2]) / 2 && Math.abs(acy - bcy) <= (body[3] + area[3]) / 2) {
                     // A player in state 7 is ignored by monsters, which keep wandering.
                     if(this.player.state == 7) {
                        monster.wander(this);
                     } else {
                        AnimSprite target = this.player.sprite;
                        // aiState 0: once the animation ends, a melee monster (attackType 0) faces
                        // the player. It walks (action 1) if it is horizontally farther away than
                        // its body width plus 20; otherwise it spends its remaining idleCount
                        // turns idle and then attacks (action 2). A ranged monster (attackType 1)
                        // attacks whenever its sprite x is within 0 to 176 on screen, after its
                        // idle turns, and walks otherwise.
                        switch(monster.aiState) {
                        case 0:
                           if(monster.attackType == 0) {
                              if(monster.sprite.isFinished()) {
                                 monster.faceTarget(target);
                                 // With a bodyRect width of 24, the monster walks while more than
                                 // 44 pixels away horizontally.
                                 if(Math.abs(monster.sprite.getX() - target.getX()) > monster.bodyRect[2] + 20) {
                                    monster.setAction((byte)1);
                                    break;
                                 }

                                 if(monster.idleCount > 0) {
                                    --monster.idleCount;
                                    monster.setAction((byte)0);
                                    break;
                                 }

                                 monster.setAction((byte)2);
                              }
                              break;
                           }

                           if(monster.attackType == 1 && monster.sprite.isFinished()) {
                              monster.faceTarget(target);
                              if(monster.sprite.getX() >= 0 && monster.sprite.getX() <= 176) {
                                 if(monster.idleCount > 0) {
                                    --monster.idleCount;
                                    monster.setAction((byte)0);
                                    break;
                                 }

                                 monster.setAction((byte)2);
                                 break;
                              }

                              monster.setAction((byte)1);
                           }
                           break;
                        // aiState 1: a melee monster faces the player and attacks once closer than
                        // its collision width plus 20, which is within 50 pixels for a width of
                        // 30. Otherwise it steps by moveSpeed the way it faces, clamped to
                        // [patrolMin, patrolMax]. A ranged monster attacks as soon as it is on
                        // screen; off screen it patrols and turns at either bound.
                        case 1:
                           if(monster.attackType == 0) {
                              monster.faceTarget(target);
                              int[] rect = monster.sprite.getCollisionRect(0);
                              if(Math.abs(monster.sprite.getX() - target.getX()) < rect[2] + 20) {
                                 monster.setAction((byte)2);
                                 break;
                              }

                              if(monster.facing == GameConstants.faceLeft) {
                                 monster.patrolX -= GameConstants.moveSpeed;
                                 if(monster.patrolX < monster.patrolMin) {
                                    monster.patrolX = monster.patrolMin;
                                 }
                                 break;
                              }

                              if(monster.facing == GameConstants.faceRight) {
                                 monster.patrolX += GameConstants.moveSpeed;
                                 if(monster.patrolX > monster.patrolMax) {
                                    monster.patrolX = monster.patrolMax;
                                 }
                              }
                              break;
                           }

                           if(monster.attackType == 1) {
                              if(monster.sprite.getX() >= 0 && monster.sprite.getX() <= 176) {
                                 monster.faceTarget(target);
                                 monster.setAction((byte)2);
                                 break;
                              }

                              if(monster.patrolX <= monster.patrolMin && monster.facing == GameConstants.faceLeft) {
                                 monster.setFacing(GameConstants.faceRight);
                                 if(monster.attackType == 1) {
                                    monster.shotSprite.setPlayMode((byte)1);
                                 }
                              } else if(monster.patrolX >= monster.patrolMax && monster.facing == GameConstants.faceRight) {
                                 monster.setFacing(GameConstants.faceLeft);
                                 if(monster.attackType == 1) {
                                    monster.shotSprite.setPlayMode((byte)0);
                                 }
                              }

                              if(monster.facing == GameConstants.faceLeft) {
                                 monster.patrolX -= GameConstants.moveSpeed;
                                 if(monster.patrolX < monster.patrolMin) {
                                    monster.patrolX = monster.patrolMin;
                                 }
                                 break;
                              }

                              if(monster.facing == GameConstants.faceRight) {
                                 monster.patrolX += GameConstants.moveSpeed;
                                 if(monster.patrolX > monster.patrolMax) {
                                    monster.patrolX = monster.patrolMax;
                                 }
                              }
                           }
                           break;
                        // aiState 2: after the animation, a melee monster decides again, walking
                        // if it is far and otherwise taking one idle turn. It calls updateAttack
                        // on every update.
                        case 2:
                           if(monster.attackType == 0) {
                              if(monster.sprite.isFinished()) {
                                 monster.faceTarget(target);
                                 int[] rect = monster.sprite.getCollisionRect(0);
                                 if(Math.abs(monster.sprite.getX() - target.getX()) > rect[2] + 20) {
                                    monster.setAction((byte)1);
                                 } else {
                                    monster.idleCount = 1;
                                    monster.setAction((byte)0);
                                 }
                              }

                              monster.updateAttack();
                              break;
                           }

                           // A ranged monster fires one shot when its animation is at the
                           // second-to-last frame. The shot is placed ahead of it by its collision
                           // width and raised by half its height. Damage is rolled at launch
                           // against the team leader, and after the animation the monster takes
                           // one idle turn.
                           if(monster.attackType == 1) {
                              if(monster.sprite.isAtFrame(monster.sprite.getFrameCount() - 2)) {
                                 int[] rect = monster.sprite.getCollisionRect(0);
                                 Skill shot = null;
                                 if(monster.facing == GameConstants.faceLeft) {
                                    shot = new Skill(monster.shotSprite, monster.facing, monster.patrolX - rect[2], monster.patrolY - rect[3] / 2, monster.shotId);
                                 } else if(monster.facing == GameConstants.faceRight) {
                                    shot = new Skill(monster.shotSprite, monster.facing, monster.patrolX + rect[2], monster.patrolY - rect[3] / 2, monster.shotId);
                                 }

                                 boolean critical = Combat.rollCritical(monster, DialogBase.game.player.team.leader);
                                 shot.damage = Combat.rollDamage(critical, monster, DialogBase.game.player.team.leader);
                                 this.projectiles.addElement(shot);
                              }

                              if(monster.sprite.isFinished()) {
                                 monster.faceTarget(target);
                                 monster.idleCount = 1;
                                 monster.setAction((byte)0);
                              }
                           }
                           break;
                        // aiStates 3 and 4 return to action 1 once their animation ends.
                        case 3:
                        case 4:
                           if(monster.sprite.isFinished()) {
                              monster.setAction((byte)1);
                           }
                           break;
                        // aiState 6 marks the monster dead after its animation and records
                        // deathTime for the respawn timer.
                        case 6:
                           if(monster.sprite.isFinished()) {
                              monster.isDead = true;
                              monster.deathTime = System.currentTimeMillis();
                           }
                           break;
                        default:
                           break;
                        }
                     }
                  } else {
                     monster.wander(this);
                  }
               }
            } else if(System.currentTimeMillis() - monster.deathTime >= GameConstants.respawnDelay) {
               monster.setAction((byte)0);
               monster.idleCount = 5;
               monster.isDead = false;
               monster.reset();
            }
         }
      }

      if(this.npcs.size() > 0) {
         for(int i = 0; i < this.npcs.size(); ++i) {
            Npc npc = (Npc)this.npcs.elementAt(i);
            // Npcs follow the monster pattern: they are skipped while dead, and a player in state
            // 7 makes them wander.
            if(!npc.isDead && rectsOverlap(npc.areaX, npc.areaY, npc.areaWidth, npc.areaHeight, this.viewX, this.viewY, 176, 208)) {
               int[] body = new int[4];
               body[0] = this.player.posX - 10 - this.viewX;
               body[1] = this.player.posY - 54 - this.viewY;
               body[2] = 20;
               body[3] = 54;
               int[] area = new int[4];
               area[0] = npc.areaX - this.viewX;
               area[1] = npc.areaY - this.viewY;
               area[2] = npc.areaWidth;
               area[3] = npc.areaHeight;
               int acx = body[0] + body[2] / 2;
               int acy = body[1] + body[3] / 2;
               int bcx = area[0] + area[2] / 2;
               int bcy = area[1] + area[3] / 2;
               if(Math.abs(acx - bcx) <= (body[2] + area[2]) / 2 && Math.abs(acy - bcy) <= (body[3] + area[3]) / 2 && this.player.state != 7) {
                  AnimSprite target = this.player.sprite;
                  switch(npc.aiState) {
                  case 0:
                     if(npc.attackType == 0) {
                        if(npc.sprite.isFinished()) {
                           npc.faceTarget(target);
                           if(Math.abs(npc.sprite.getX() - target.getX()) > npc.bodyRect[2] + 20) {
                              npc.setAction((byte)1);
                              break;
                           }

                           if(npc.idleCount > 0) {
                              --npc.idleCount;
                              npc.setAction((byte)0);
                              break;
                           }

                           // A roll of at most 60 picks action 2; any higher roll picks action 7.
                           int rand = Combat.nextRandom(100);
                           if(rand <= 60) {
                              npc.setAction((byte)2);
                              break;
                           }

                           npc.setAction((byte)7);
                        }
                        break;
                     }

                     if(npc.attackType == 1 && npc.sprite.isFinished()) {
                        npc.faceTarget(target);
                        if(npc.sprite.getX() >= 0 && npc.sprite.getX() <= 176) {
                           if(npc.idleCount > 0) {
                              --npc.idleCount;
                              npc.setAction((byte)0);
                              break;
                           }

                           int rand = Combat.nextRandom(100);
                           if(rand <= 60) {
                              npc.setAction((byte)2);
                              break;
                           }

                           npc.setAction((byte)7);
                           break;
                        }

                        npc.setAction((byte)1);
                     }
                     break;
                  case 1:
                     if(npc.attackType == 0) {
                        npc.faceTarget(target);
                        // Npc melee range uses bodyRect width plus 20, whereas monsters in aiState
                        // 1 use the sprite's collision rectangle.
                        if(Math.abs(npc.sprite.getX() - target.getX()) < npc.bodyRect[2] + 20) {
                           int rand = Combat.nextRandom(100);
                           if(rand <= 60) {
                              npc.setAction((byte)2);
                              break;
                           }

                           npc.setAction((byte)7);
                           break;
                        }

                        if(npc.facing == GameConstants.faceLeft) {
                           npc.patrolX -= GameConstants.moveSpeed;
                           if(npc.patrolX < npc.patrolMin) {
                              npc.patrolX = npc.patrolMin;
                           }
                           break;
                        }

                        if(npc.facing == GameConstants.faceRight) {
                           npc.patrolX += GameConstants.moveSpeed;
                           if(npc.patrolX > npc.patrolMax) {
                              npc.patrolX = npc.patrolMax;
                           }
                        }
                        break;
                     }

                     if(npc.attackType == 1) {
                        if(npc.sprite.getX() >= 0 && npc.sprite.getX() <= 176) {
                           npc.faceTarget(target);
                           int rand = Combat.nextRandom(100);
                           if(rand <= 60) {
                              System.out.println("进入战斗PT");
                              npc.setAction((byte)2);
                              break;
                           }

                           System.out.println("进入战斗JN");
                           npc.setAction((byte)7);
                           break;
                        }

                        if(npc.patrolX <= npc.patrolMin && npc.facing == GameConstants.faceLeft) {
                           npc.setFacing(GameConstants.faceRight);
                           if(npc.attackType == 1) {
                              npc.shotSprite.setPlayMode((byte)1);
                           }
                        } else if(npc.patrolX >= npc.patrolMax && npc.facing == GameConstants.faceRight) {
                           npc.setFacing(GameConstants.faceLeft);
                           if(npc.attackType == 1) {
                              npc.shotSprite.setPlayMode((byte)0);
                           }
                        }

                        if(npc.facing == GameConstants.faceLeft) {
                           npc.patrolX -= GameConstants.moveSpeed;
                           if(npc.patrolX < npc.patrolMin) {
                              npc.patrolX = npc.patrolMin;
                           }
                           break;
                        }

                        if(npc.facing == GameConstants.faceRight) {
                           npc.patrolX += GameConstants.moveSpeed;
                           if(npc.patrolX > npc.patrolMax) {
                              npc.patrolX = npc.patrolMax;
                           }
                        }
                     }
                     break;
                  // aiState 2 behaves like the monster melee case for every npc, whatever its
                  // attackType.
                  case 2:
                     if(npc.sprite.isFinished()) {
                        npc.faceTarget(target);
                        if(Math.abs(npc.sprite.getX() - target.getX()) > npc.bodyRect[2] + 20) {
                           npc.setAction((byte)1);
                        } else {
                           npc.idleCount = 1;
                           npc.setAction((byte)0);
                        }
                     }

                     npc.updateAttack();
                     break;
                  case 3:
                  case 4:
                     if(npc.sprite.isFinished()) {
                        npc.setAction((byte)1);
                     }
                     break;
                  // aiState 6 does not mark the npc dead. After its animation, the boss is flagged
                  // as shown for this map on every update.
                  case 6:
                     if(npc.sprite.isFinished()) {
                        DialogBase.setBossShown(DialogBase.currentMap, npc.monsterId, true, true);
                     }
                     break;
                  // aiState 7: a melee npc behaves as in aiState 2. A ranged npc fires one shot
                  // from its own position at mid-height once its animation ends, then takes one
                  // idle turn. The damage comes from its first skill: kind 0, 1 or 2 picks the
                  // skill, magic or mixed formula, and any other kind gives 0 damage.
                  case 7:
                     if(npc.attackType == 0) {
                        if(npc.sprite.isFinished()) {
                           npc.faceTarget(target);
                           if(Math.abs(npc.sprite.getX() - target.getX()) > npc.bodyRect[2] + 20) {
                              npc.setAction((byte)1);
                           } else {
                              npc.idleCount = 1;
                              npc.setAction((byte)0);
                           }
                        }

                        npc.updateAttack();
                        break;
                     }

                     if(npc.attackType == 1 && npc.sprite.isFinished()) {
                        Skill shot = new Skill(npc.shotSprite, npc.facing, npc.patrolX, npc.patrolY - npc.bodyRect[3] / 2, npc.shotId);
                        Combat.rollCritical(npc, DialogBase.game.player.team.leader);
                        int damage = 0;
                        if(SkillTable.kinds[npc.skillIds[0]] == 0) {
                           damage = Combat.rollSkillDamage(SkillTable.powers[npc.skillIds[0]], npc, DialogBase.game.player.team.leader);
                        } else if(SkillTable.kinds[npc.skillIds[0]] == 1) {
                           damage = Combat.rollMagicDamage(SkillTable.powers[npc.skillIds[0]], npc, DialogBase.game.player.team.leader);
                        } else if(SkillTable.kinds[npc.skillIds[0]] == 2) {
                           damage = Combat.rollMixedDamage(SkillTable.powers[npc.skillIds[0]], npc, DialogBase.game.player.team.leader);
                        }

                        shot.damage = damage;
                        this.projectiles.addElement(shot);
                        npc.faceTarget(target);
                        npc.idleCount = 1;
                        npc.setAction((byte)0);
                     }
                     break;
                  default:
                     break;
                  }
               } else {
                  npc.wander(this);
               }
            }
         }
      }

      // Shots hurt the player only while the team leader is in neither state 11 nor 7. Each
      // touching shot puts the player into state 4 unless it is already there, deals its damage
      // and is removed. The same index is then tested again.
      if(DialogBase.game.player.team.leader.state != 11 && DialogBase.game.player.team.leader.state != 7 && this.projectiles.size() > 0) {
         int i = 0;

         while(i < this.projectiles.size()) {
            Skill shot = (Skill)this.projectiles.elementAt(i);
            if(this.player.state != 7) {
               if(shot.sprite.collidesWith(this.player.sprite, 0, 0)) {
                  if(this.player.state != 4) {
                     this.handleAction((byte)4, this.player);
                  }

                  this.player.takeDamage(shot.damage, false);
                  this.projectiles.removeElementAt(i);
                  continue;
               }

               ++i;
            }
         }
      }

      // Standing in state 0 regenerates one energy per update, up to maxEnergy.
      if(this.player.state == 0 && this.player.energy < this.player.maxEnergy) {
         ++this.player.energy;
         if(this.player.energy > this.player.maxEnergy) {
            this.player.energy = this.player.maxEnergy;
         }
      }

      // The frame is painted here, once per update, into the off-screen buffer.
      this.paint(this.backGraphics);
   }

   /**
    * Ground check under the 20-pixel feet span. It looks at the row containing posY and the row
    * below, column by column from the left, and within a column solid cells are checked before
    * floor cells. The first column with a solid (1) or floor (2) cell in either row snaps the feet
    * onto that cell's top and returns true. A span that reaches off the grid deactivates the
    * player, requests mode 99 and also returns true.
    */
   private boolean resolveTileCollision() {
      int x = this.player.posX;
      // Example with tileHeight 16: posY 70 gives row 4 and nextRow 5. A solid cell in row 5 snaps
      // posY to 5*16-1 = 79, one pixel above that row; a solid cell in row 4 snaps it up to 63.
      int row = this.player.posY / this.tileHeight;
      int nextRow = row + 1;
      int left = x - 10;
      // Java division truncates toward zero, so a left edge anywhere from -1 to -(tileWidth-1)
      // still gives column 0.
      int startCol = left / this.tileWidth;
      int endCol = (left + 20) / this.tileWidth;
      // The right end is clipped to the last column rather than treated as off the grid.
      if(endCol > this.cols - 1) {
         endCol = this.cols - 1;
      }

      for(int col = startCol; col <= endCol; ++col) {
         // A span off the grid counts as handled: the player is deactivated, and mode 99 is
         // requested unless it is already active.
         if(col < 0 || col >= this.cols || nextRow < 0 || nextRow >= this.rows || row < 0 || row >= this.rows) {
            if(DialogBase.game.player.mode != 99) {
               this.player.active = false;
               DialogBase.game.player.changeState(DialogBase.game.loader.previousMode, (byte)99);
            }

            return true;
         }

         if(this.collision[nextRow][col] == 1 || this.collision[row][col] == 1) {
            // Every landing clears onPlatform first.
            this.resetTriggerHold();
            // State 7 only snaps to the surface and keeps its state.
            if(this.player.state == 7) {
               if(this.collision[row][col] == 1) {
                  this.player.posY = row * this.tileHeight - 1;
               } else if(this.collision[nextRow][col] == 1) {
                  this.player.posY = nextRow * this.tileHeight - 1;
               }

               this.player.setPosition(this.player.posX, this.player.posY);
               return true;
            }

            // An airborne state lands, and the player goes idle. The exceptions are leftward jumps
            // (13, 21), which carry on as a left walk (state 1) while heldKey is 4, and rightward
            // jumps (14, 22), which carry on as a right walk (state 15) while heldKey is 6.
            if(this.player.state != 1 && this.player.state != 15 && this.player.state != 0 && this.player.state != 24) {
               if(this.collision[row][col] == 1) {
                  this.player.posY = row * this.tileHeight - 1;
               } else if(this.collision[nextRow][col] == 1) {
                  this.player.posY = nextRow * this.tileHeight - 1;
               }

               this.player.setPosition(this.player.posX, this.player.posY);
               if(this.player.state != 13 && this.player.state != 21) {
                  if(this.player.state != 14 && this.player.state != 22) {
                     this.handleAction((byte)0, this.player);
                  } else if(this.player.heldKey == 6) {
                     this.player.holdFrame = false;
                     this.player.animId = 1;
                     this.player.sprite.setAnimation(this.player.animId);
                     this.player.setFacing(GameConstants.faceRight);
                     this.player.animTick = -1;
                     this.player.state = 15;
                  } else {
                     this.handleAction((byte)0, this.player);
                  }
               } else if(this.player.heldKey == 4) {
                  this.player.holdFrame = false;
                  this.player.animId = 1;
                  this.player.sprite.setAnimation(this.player.animId);
                  this.player.animTick = -1;
                  this.player.setFacing(GameConstants.faceLeft);
                  this.player.state = 1;
               } else {
                  this.handleAction((byte)0, this.player);
               }

               return true;
            }

            // A grounded state only snaps its feet. It goes idle when no key is held (heldKey -1)
            // and it is not already in state 0 or 24.
            if(this.collision[row][col] == 1) {
               this.player.posY = row * this.tileHeight - 1;
            } else if(this.collision[nextRow][col] == 1) {
               this.player.posY = nextRow * this.tileHeight - 1;
            }

            if(this.player.heldKey == -1 && this.player.state != 0 && this.player.state != 24) {
               this.handleAction((byte)0, this.player);
            }

            this.player.setPosition(this.player.posX, this.player.posY);
            return true;
         }

         // Floor cells (2) are landed on exactly like solid ones. They differ only in not blocking
         // walking or rising, and in the drop that handleAction allows.
         if(this.collision[nextRow][col] == 2 || this.collision[row][col] == 2) {
            this.resetTriggerHold();
            if(this.player.state == 7) {
               if(this.collision[row][col] == 2) {
                  this.player.posY = row * this.tileHeight - 1;
               } else if(this.collision[nextRow][col] == 2) {
                  this.player.posY = nextRow * this.tileHeight - 1;
               }

               this.player.setPosition(this.player.posX, this.player.posY);
               return true;
            }

            if(this.player.state != 1 && this.player.state != 15 && this.player.state != 0 && this.player.state != 24) {
               if(this.collision[row][col] == 2) {
                  this.player.posY = row * this.tileHeight - 1;
               } else if(this.collision[nextRow][col] == 2) {
                  this.player.posY = nextRow * this.tileHeight - 1;
               }

               this.player.setPosition(this.player.posX, this.player.posY);
               if(this.player.state != 13 && this.player.state != 21) {
                  if(this.player.state != 14 && this.player.state != 22) {
                     this.handleAction((byte)0, this.player);
                  } else if(this.player.heldKey == 6) {
                     this.player.holdFrame = false;
                     this.player.animId = 1;
                     this.player.sprite.setAnimation(this.player.animId);
                     this.player.setFacing(GameConstants.faceRight);
                     this.player.animTick = -1;
                     this.player.state = 15;
                  } else {
                     this.handleAction((byte)0, this.player);
                  }
               } else if(this.player.heldKey == 4) {
                  this.player.holdFrame = false;
                  this.player.animId = 1;
                  this.player.sprite.setAnimation(this.player.animId);
                  this.player.animTick = -1;
                  this.player.setFacing(GameConstants.faceLeft);
                  this.player.state = 1;
               } else {
                  this.handleAction((byte)0, this.player);
               }

               return true;
            }

            if(this.collision[row][col] == 2) {
               this.player.posY = row * this.tileHeight - 1;
            } else if(this.collision[nextRow][col] == 2) {
               this.player.posY = nextRow * this.tileHeight - 1;
            }

            if(this.player.heldKey == -1 && this.player.state != 0 && this.player.state != 24) {
               this.handleAction((byte)0, this.player);
            }

            this.player.setPosition(this.player.posX, this.player.posY);
            return true;
         }
      }

      // With no supporting cell, the triggers list is consulted. An empty list means no ground, so
      // the method returns false.
      if(this.triggers.size() > 0) {
         for(int i = 0; i < this.triggers.size(); ++i) {
            Flags trigger = (Flags)this.triggers.elementAt(i);
            if(rectsOverlap(0, 0, 0, 0, this.viewX, this.viewY, 176, 208)) {
               int[] feet = this.player.sprite.getCollisionRect(0);
               int[] box = ((AnimSprite)null).getCollisionRect(0);
               boolean touching;
               if(feet != null && box != null) {
                  feet[1] += feet[3];
                  feet[3] = this.tileHeight;
                  int acx = feet[0] + feet[2] / 2;
                  int acy = feet[1] + feet[3] / 2;
                  int bcx = box[0] + box[2] / 2;
                  int bcy = box[1] + box[3] / 2;
                  if(Math.abs(acx - bcx) <= (feet[2] + box[2]) / 2 && Math.abs(acy - bcy) <= (feet[3] + box[3]) / 2) {
                     touching = true;
                  } else {
                     touching = false;
                  }
               } else {
                  touching = false;
               }

               boolean landed;
               if(touching) {
                  switch(this.player.state) {
                  case 2:
                  case 16:
                  case 20:
                  case 23:
                     this.player.holdFrame = false;
                     this.player.setAction((byte)0);
                     break;
                  case 13:
                  case 21:
                     this.player.holdFrame = false;
                     if(this.player.heldKey == 4) {
                        this.player.animId = 1;
                        this.player.sprite.setAnimation(this.player.animId);
                        this.player.animTick = -1;
                        this.player.setFacing(GameConstants.faceLeft);
                        this.player.state = 1;
                        break;
                     }

                     this.player.setAction((byte)0);
                     break;
                  case 14:
                  case 22:
                     this.player.holdFrame = false;
                     if(this.player.heldKey == 6) {
                        this.player.animId = 1;
                        this.player.sprite.setAnimation(this.player.animId);
                        this.player.animTick = -1;
                        this.player.setFacing(GameConstants.faceRight);
                        this.player.state = 15;
                        break;
                     }

                     this.player.setAction((byte)0);
                     break;
                  default:
                     break;
                  }

                  this.player.onPlatform = true;
                  this.player.setPosition(this.player.posX, 0 - ((int[])null)[3] + 1);
                  landed = true;
               } else {
                  this.player.onPlatform = false;
                  trigger.touched = false;
                  landed = false;
               }

               if(landed) {
                  return true;
               }
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Clears onPlatform, so the next ground check treats the player as not standing on a platform.
    */
   private void resetTriggerHold() {
      if(this.triggers.size() > 0) {
         for(int i = 0; i < this.triggers.size(); ++i) {
            this.triggers.elementAt(i);
         }
      }

      this.player.onPlatform = false;
   }

   /**
    * When resolveTileCollision finds no ground under a standing or walking player, drops the
    * player one tile and starts a fall. A left walk becomes action 13, a right walk action 14, and
    * anything else action 2. The state is set to 0 before each handleAction call so that the
    * state-24 rules there cannot turn the fall into a plain idle. The animation is then placed at
    * its mid frame, and the jump machine starts in its falling phase at jumpSteps-1.
    */
   private void fallIfOpen() {
      if(!this.resolveTileCollision() && (this.player.state == 0 || this.player.state == 1 || this.player.state == 15 || this.player.state == 24)) {
         this.player.onPlatform = false;
         this.player.setPosition(this.player.posX, this.player.posY + this.tileHeight);
         if(this.player.state == 1) {
            this.player.state = 0;
            this.handleAction((byte)13, this.player);
         } else if(this.player.state == 15) {
            this.player.state = 0;
            this.handleAction((byte)14, this.player);
         } else {
            this.player.state = 0;
            this.handleAction((byte)2, this.player);
         }

         this.player.sprite.setFrame(this.player.sprite.getFrameCount() / 2 - 1);
         this.player.holdFrame = false;
         this.player.jumpStep = this.player.jumpSteps - 1;
         this.player.jumpPhase = 1;
      }
   }

   /**
    * True when the player's body box would overlap a solid cell (1) or lie outside the map; floor
    * cells (2) never block. The box is 20 pixels wide, centred on posX, and covers rows from its
    * top down to top+54. Normally the top is 54 above posY, so the box ends in posY's row. In
    * state 24 the top is 36 above, so the box reaches 18 pixels below the feet.
    */
   private boolean isWalkBlocked() {
      int left = this.player.posX - 10;
      int top = this.player.posY - 54;
      if(this.player.state == 24) {
         left = this.player.posX - 10;
         top = this.player.posY - 36;
      }

      // A box that reaches past the left or top edge of the map blocks at once.
      if(left < 0) {
         return true;
      } else if(top < 0) {
         return true;
      } else {
         int startCol = left / this.tileWidth;
         int startRow = top / this.tileHeight;
         int endCol = (left + 20) / this.tileWidth;
         // Example with 16-pixel tiles, posX 50 and posY 79: left is 40 and top is 25, giving
         // columns 2 to 3 and rows 1 to 4.
         int endRow = (top + 54) / this.tileHeight;

         for(int row = startRow; row <= endRow; ++row) {
            for(int col = startCol; col <= endCol; ++col) {
               if(col >= this.cols || col < 0 || row >= this.rows || row < 0) {
                  return true;
               }

               if(this.collision[row][col] == 1) {
                  return true;
               }
            }
         }

         if(this.blockers.size() > 0) {
            for(int i = 0; i < this.blockers.size(); ++i) {
               this.blockers.elementAt(i);
            }

            return false;
         } else {
            return false;
         }
      }
   }

   /**
    * Runs the same 20x54 box test as isWalkBlocked, without the state-24 variant. Hitting a solid
    * cell also turns the jump around: the animation goes to its mid frame with holdFrame released,
    * and the fall starts at jumpSteps-2, one index lower than a normal turn at jumpSteps-1.
    */
   private boolean isBlockedAbove() {
      int left = this.player.posX - 10;
      int top = this.player.posY - 54;
      if(left < 0) {
         return true;
      } else if(top < 0) {
         return true;
      } else {
         int startCol = left / this.tileWidth;
         int startRow = top / this.tileHeight;
         int endCol = (left + 20) / this.tileWidth;
         int endRow = (top + 54) / this.tileHeight;

         for(int row = startRow; row <= endRow; ++row) {
            for(int col = startCol; col <= endCol; ++col) {
               if(col < 0 || row < 0) {
                  return true;
               }

               // A cell past the right or bottom edge does not count as blocking. Instead the
               // player is deactivated, mode 99 is requested unless already active, and the scan
               // continues.
               if(col < this.cols && row < this.rows) {
                  if(this.collision[row][col] == 1) {
                     this.player.sprite.setFrame(this.player.sprite.getFrameCount() / 2 - 1);
                     this.player.holdFrame = false;
                     this.player.jumpStep = this.player.jumpSteps - 2;
                     this.player.jumpPhase = 1;
                     return true;
                  }
               } else {
                  System.out.println("超屏自动返回true");
                  if(DialogBase.game.player.mode != 99) {
                     this.player.active = false;
                     DialogBase.game.player.changeState(DialogBase.game.loader.previousMode, (byte)99);
                  }
               }
            }
         }

         if(this.triggers.size() > 0) {
            for(int i = 0; i < this.triggers.size(); ++i) {
               this.triggers.elementAt(i);
            }

            return false;
         } else {
            return false;
         }
      }
   }

   /**
    * Horizontal check used for jump drift. It follows the same rules, with the same box, as
    * isWalkBlocked outside state 24.
    */
   private boolean isDriftBlocked() {
      int left = this.player.posX - 10;
      int top = this.player.posY - 54;
      if(left < 0) {
         return true;
      } else if(top < 0) {
         return true;
      } else {
         int startCol = left / this.tileWidth;
         int startRow = top / this.tileHeight;
         int endCol = (left + 20) / this.tileWidth;
         int endRow = (top + 54) / this.tileHeight;

         for(int row = startRow; row <= endRow; ++row) {
            for(int col = startCol; col <= endCol; ++col) {
               if(col >= this.cols || col < 0 || row >= this.rows || row < 0) {
                  return true;
               }

               if(this.collision[row][col] == 1) {
                  return true;
               }
            }
         }

         if(this.blockers.size() > 0) {
            for(int i = 0; i < this.blockers.size(); ++i) {
               this.blockers.elementAt(i);
            }

            return false;
         } else {
            return false;
         }
      }
   }

   /**
    * Places the view so that (x, y) sits at the screen centre (88, 104), clamped to the map. On a
    * 640-wide map, x 300 gives viewX 212, while x 600 gives 512, which is clamped to 464.
    */
   private void centerView(int x, int y) {
      int vx = x - 88;
      int vy = y - 104;
      if(vx < 0) {
         vx = 0;
      } else if(vx > this.mapWidth - 176) {
         vx = this.mapWidth - 176;
      }

      if(vy < 0) {
         vy = 0;
      } else if(vy > this.mapHeight - 208) {
         vy = this.mapHeight - 208;
      }

      this.viewX = vx;
      this.viewY = vy;
   }

   /**
    * Applies one player attack to every living monster and npc that is not in aiState 6, whose
    * area overlaps the view, whose body box is on screen, and whose sprite collides with the
    * player's sprite. action -1 is a basic attack. A value of 0 or more indexes a skill in
    * player.skillTable[0], whose kind 0, 1 or 2 picks the skill, magic or mixed formula; other
    * kinds deal 0. It runs on every update of an attack state, so a target is hit again each
    * update while contact lasts.
    */
   private void hitEnemies(byte action) {
      if(this.monsters.size() > 0) {
         for(int i = 0; i < this.monsters.size(); ++i) {
            Monster monster = (Monster)this.monsters.elementAt(i);
            if(!monster.isDead && monster.aiState != 6 && rectsOverlap(monster.areaX, monster.areaY, monster.areaWidth, monster.areaHeight, this.viewX, this.viewY, 176, 208)) {
               int[] body = new int[4];
               // The target's body box is centred on its sprite x with its feet at sprite y,
               // already in screen coordinates. It is tested against the 176x208 screen rectangle.
               body[0] = monster.sprite.getX() - monster.bodyRect[2] / 2;
               body[1] = monster.sprite.getY() - monster.bodyRect[3];
               body[2] = monster.bodyRect[2];
               body[3] = monster.bodyRect[3];
               int[] screen = new int[4];
               screen[0] = 0;
               screen[1] = 0;
               screen[2] = 176;
               screen[3] = 208;
               int acx = body[0] + body[2] / 2;
               int acy = body[1] + body[3] / 2;
               int bcx = screen[0] + screen[2] / 2;
               int bcy = screen[1] + screen[3] / 2;
               if(Math.abs(acx - bcx) <= (body[2] + screen[2]) / 2 && Math.abs(acy - bcy) <= (body[3] + screen[3]) / 2 && this.player.sprite.collidesWith(monster.sprite, 0, 1)) {
                  // Marks the player's current attack as having connected.
                  this.player.attackHit = true;
                  boolean critical = Combat.rollCritical(this.player, monster);
                  int damage = 0;
                  switch(action) {
                  case -1:
                     damage = Combat.rollDamage(critical, this.player, monster);
                     break;
                  default:
                     if(SkillTable.kinds[this.player.skillTable[0][action]] == 0) {
                        damage = Combat.rollSkillDamage(SkillTable.powers[this.player.skillTable[0][action]], this.player, monster);
                        break;
                     }

                     if(SkillTable.kinds[this.player.skillTable[0][action]] == 1) {
                        damage = Combat.rollMagicDamage(SkillTable.powers[this.player.skillTable[0][action]], this.player, monster);
                        break;
                     }

                     if(SkillTable.kinds[this.player.skillTable[0][action]] == 2) {
                        damage = Combat.rollMixedDamage(SkillTable.powers[this.player.skillTable[0][action]], this.player, monster);
                     }
                     break;
                  }

                  // Damage is applied first, and only a survivor reacts. Basic attacks and slot 1
                  // give action 3; slots 0 and 2 give action 4, but slot 0 does not do so while
                  // the monster is already in aiState 4.
                  monster.takeDamage(damage, critical);
                  if(monster.isAlive()) {
                     switch(action) {
                     case -1:
                        monster.setAction((byte)3);
                        break;
                     case 0:
                        if(monster.aiState != 4) {
                           monster.setAction((byte)4);
                        }
                        break;
                     case 1:
                        monster.setAction((byte)3);
                        break;
                     case 2:
                        monster.setAction((byte)4);
                        break;
                     default:
                        break;
                     }

                     // Each target gets one hit effect, created on its first surviving hit and
                     // placed at the top of its body.
                     if(monster.hitEffect == null) {
                        monster.hitEffect = new AnimSprite(DialogBase.flagLayer);
                        monster.hitEffect.setAnimation(0);
                        monster.hitEffect.setLoopCount(-1);
                        monster.hitEffect.setPosition(monster.sprite.getX(), monster.sprite.getY() - monster.bodyRect[3]);
                     }
                  } else {
                     // A kill removes the effect, grants rewards and starts the dying action 6.
                     monster.hitEffect = null;
                     this.awardKill(monster, monster.monsterId);
                     monster.setAction((byte)6);
                  }
               }
            }
         }
      }

      if(this.npcs.size() > 0) {
         for(int i = 0; i < this.npcs.size(); ++i) {
            Npc npc = (Npc)this.npcs.elementAt(i);
            if(!npc.isDead && npc.aiState != 6 && rectsOverlap(npc.areaX, npc.areaY, npc.areaWidth, npc.areaHeight, this.viewX, this.viewY, 176, 208)) {
               int[] body = new int[4];
               body[0] = npc.sprite.getX() - npc.bodyRect[2] / 2;
               body[1] = npc.sprite.getY() - npc.bodyRect[3];
               body[2] = npc.bodyRect[2];
               body[3] = npc.bodyRect[3];
               int[] screen = new int[4];
               screen[0] = 0;
               screen[1] = 0;
               screen[2] = 176;
               screen[3] = 208;
               int acx = body[0] + body[2] / 2;
               int acy = body[1] + body[3] / 2;
               int bcx = screen[0] + screen[2] / 2;
               int bcy = screen[1] + screen[3] / 2;
               if(Math.abs(acx - bcx) <= (body[2] + screen[2]) / 2 && Math.abs(acy - bcy) <= (body[3] + screen[3]) / 2 && this.player.sprite.collidesWith(npc.sprite, 0, 1)) {
                  this.player.attackHit = true;
                  boolean critical = Combat.rollCritical(this.player, npc);
                  // Npcs decide their reaction before damage is applied. If hp exceeds the damage
                  // and the npc is not in aiState 7, a successful rollPercent(50) staggers it.
                  // Then a successful rollPercent(20) halves the damage and gives action 3;
                  // otherwise it gets action 4. Halving rounds down with a minimum of 1, so 7
                  // becomes 3 and 1 stays 1.
                  boolean stagger = Combat.rollPercent(50);
                  int damage = 0;
                  switch(action) {
                  case -1:
                     damage = Combat.rollDamage(critical, this.player, npc);
                     break;
                  default:
                     if(SkillTable.kinds[this.player.skillTable[0][action]] == 0) {
                        damage = Combat.rollSkillDamage(SkillTable.powers[this.player.skillTable[0][action]], this.player, npc);
                        break;
                     }

                     if(SkillTable.kinds[this.player.skillTable[0][action]] == 1) {
                        damage = Combat.rollMagicDamage(SkillTable.powers[this.player.skillTable[0][action]], this.player, npc);
                        break;
                     }

                     if(SkillTable.kinds[this.player.skillTable[0][action]] == 2) {
                        damage = Combat.rollMixedDamage(SkillTable.powers[this.player.skillTable[0][action]], this.player, npc);
                     }
                     break;
                  }

                  if(npc.hp > damage) {
                     if(npc.aiState != 7 && stagger) {
                        if(Combat.rollPercent(20)) {
                           damage = damage * 50 / 100;
                           if(damage <= 0) {
                              damage = 1;
                           }

                           npc.setAction((byte)3);
                        } else {
                           npc.setAction((byte)4);
                        }
                     }

                     if(npc.hitEffect == null) {
                        npc.hitEffect = new AnimSprite(DialogBase.flagLayer);
                        npc.hitEffect.setAnimation(0);
                        npc.hitEffect.setLoopCount(-1);
                        npc.hitEffect.setPosition(npc.sprite.getX(), npc.sprite.getY() - npc.bodyRect[3]);
                     }
                  } else {
                     npc.hitEffect = null;
                     this.awardKill(npc, npc.monsterId);
                     npc.setAction((byte)6);
                     DialogBase.setBossShown(DialogBase.currentMap, npc.monsterId, true, true);
                  }

                  npc.takeDamage(damage, critical);
               }
            }
         }
      }

   }

   /**
    * Grants experience from expTable, scaled by calcExp, then gold from calcMoney. Each is logged
    * with recordPoint, 0 for experience and 1 for gold, and levelUp runs after experience. Up to
    * three item drops follow as a chain: slot 2 is tried only when slot 1 is defined (0 or more),
    * and slot 3 only when slot 2 is. Each drop succeeds when nextRandom(100) is not above that
    * slot's rate, and each one is added to the inventory and logged with recordPoint 2.
    */
   private void awardKill(Actor target, int monsterId) {
      DialogBase.tick = 1;
      int expToGain = Combat.calcExp(this.player, target, Monster.expTable[monsterId]);
      this.player.exp += expToGain;
      DialogBase.game.player.recordPoint(0, expToGain);
      Combat.levelUp(this.player);
      int moneyToGain = Combat.calcMoney(this.player, target, monsterId);
      this.player.gold += moneyToGain;
      DialogBase.game.player.recordPoint(1, moneyToGain);
      if(Monster.dropItem1[monsterId] >= 0) {
         int roll = Combat.nextRandom(100);
         if(roll <= Monster.dropRate1[monsterId]) {
            Item drop = new Item(Monster.dropItem1[monsterId]);
            DialogBase.game.player.addItem(drop);
            DialogBase.game.player.recordPoint(2, drop.id);
         }

         if(Monster.dropItem2[monsterId] >= 0) {
            roll = Combat.nextRandom(100);
            if(roll <= Monster.dropRate2[monsterId]) {
               Item drop = new Item(Monster.dropItem2[monsterId]);
               DialogBase.game.player.addItem(drop);
               DialogBase.game.player.recordPoint(2, drop.id);
            }

            if(Monster.dropItem3[monsterId] >= 0) {
               roll = Combat.nextRandom(100);
               if(roll <= Monster.dropRate3[monsterId]) {
                  Item drop = new Item(Monster.dropItem3[monsterId]);
                  DialogBase.game.player.addItem(drop);
                  DialogBase.game.player.recordPoint(2, drop.id);
               }
            }
         }
      }

   }

   /**
    * Performs the same centring and clamping as centerView, but returns {viewX, viewY} without
    * changing the view. For example, y 50 gives 50-104, which clamps to 0.
    */
   public final int[] clampScroll(int x, int y) {
      int[] result = new int[2];
      int vx = x - 88;
      int vy = y - 104;
      if(vx < 0) {
         vx = 0;
      } else if(vx > this.mapWidth - 176) {
         vx = this.mapWidth - 176;
      }

      if(vy < 0) {
         vy = 0;
      } else if(vy > this.mapHeight - 208) {
         vy = this.mapHeight - 208;
      }

      result[0] = vx;
      result[1] = vy;
      return result;
   }

   /**
    * Draws a full frame in painter's order: black, the first backdrop image, the back layer, the
    * mode overlay, the middle layer, the effect layer, events, monsters, visible npcs, active
    * platforms, the player, shots, and the front layer on top. All five layer arrays must exist,
    * so a map needs five object-layer records. The fills for modes 1 to 4 cover the backdrop and
    * back layer, and everything drawn after them appears on top.
    */
   public final void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      if(this.backdropLayer.length > 0) {
         // Anchor 3 is HCENTER|VCENTER, so the backdrop's centre lands on the screen centre. Only
         // its first entry is used, and it does not scroll.
         g.drawImage(this.images[this.backdropLayer[0][2]], 88, 104, 3);
      }

      int i;
      int var3;
      int var4;
      if(this.backLayer.length > 0) {
         for(i = 0; i < this.backLayer.length; ++i) {
            var3 = 0;
            var4 = 0;
            // Transforms 0 to 3 keep the image's width and height. Transforms 4 to 7 are the
            // quarter-turn transforms in the MIDP Sprite numbering and swap them, so the drawn box
            // is height by width.
            switch(this.backLayer[i][3]) {
            case 0:
               var3 = this.images[this.backLayer[i][2]].getWidth();
               var4 = this.images[this.backLayer[i][2]].getHeight();
               break;
            case 1:
               var3 = this.images[this.backLayer[i][2]].getWidth();
               var4 = this.images[this.backLayer[i][2]].getHeight();
               break;
            case 2:
               var3 = this.images[this.backLayer[i][2]].getWidth();
               var4 = this.images[this.backLayer[i][2]].getHeight();
               break;
            case 3:
               var3 = this.images[this.backLayer[i][2]].getWidth();
               var4 = this.images[this.backLayer[i][2]].getHeight();
               break;
            case 4:
               var3 = this.images[this.backLayer[i][2]].getHeight();
               var4 = this.images[this.backLayer[i][2]].getWidth();
               break;
            case 5:
               var3 = this.images[this.backLayer[i][2]].getHeight();
               var4 = this.images[this.backLayer[i][2]].getWidth();
               break;
            case 6:
               var3 = this.images[this.backLayer[i][2]].getHeight();
               var4 = this.images[this.backLayer[i][2]].getWidth();
               break;
            case 7:
               var3 = this.images[this.backLayer[i][2]].getHeight();
               var4 = this.images[this.backLayer[i][2]].getWidth();
            }

            // The stored y is the image bottom, so the top is y minus the drawn height. Images
            // outside the view are skipped.
            if(rectsOverlap(this.backLayer[i][0], this.backLayer[i][1] - var4, var3, var4, this.viewX, this.viewY, 176, 208)) {
               if(this.backLayer[i][3] != 0) {
                  // Non-zero transforms go through DialogBase.drawImageRegion with the whole image
                  // as the region. Anchor 20 is TOP|LEFT, and shakeX shifts only x.
                  DialogBase.drawImageRegion(g, this.images[this.backLayer[i][2]], 0, 0, var3, var4, this.backLayer[i][3], this.backLayer[i][0] - this.viewX + this.shakeX, this.backLayer[i][1] - var4 - this.viewY, 20);
               } else {
                  g.drawImage(this.images[this.backLayer[i][2]], this.backLayer[i][0] - this.viewX + this.shakeX, this.backLayer[i][1] - var4 - this.viewY, 20);
               }
            }
         }
      }

      // Mode 1 fills black and mode 2 fills red. Mode 3 fills black when tick is a multiple of 3
      // and red otherwise, and mode 4 alternates black and white the same way. Mode 5 sets shakeX
      // to 5, 0 and -5 for tick 0, 1 and 2 modulo 3.
      switch(this.mode) {
      case 1:
         g.setColor(0);
         g.fillRect(0, 0, 176, 208);
         break;
      case 2:
         g.setColor(16711680);
         g.fillRect(0, 0, 176, 208);
         break;
      case 3:
         if(this.tick % 3 == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
         } else {
            g.setColor(16711680);
            g.fillRect(0, 0, 176, 208);
         }
         break;
      case 4:
         if(this.tick % 3 == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
         } else {
            g.setColor(16777215);
            g.fillRect(0, 0, 176, 208);
         }
         break;
      case 5:
         if(this.tick % 3 == 0) {
            this.shakeX = 5;
         } else if(this.tick % 3 == 1) {
            this.shakeX = 0;
         }

         if(this.tick % 3 == 2) {
            this.shakeX = -5;
         }
         break;
      default:
         break;
      }

      if(this.middleLayer.length > 0) {
         for(i = 0; i < this.middleLayer.length; ++i) {
            var3 = 0;
            var4 = 0;
            switch(this.middleLayer[i][3]) {
            case 0:
               var3 = this.images[this.middleLayer[i][2]].getWidth();
               var4 = this.images[this.middleLayer[i][2]].getHeight();
               break;
            case 1:
               var3 = this.images[this.middleLayer[i][2]].getWidth();
               var4 = this.images[this.middleLayer[i][2]].getHeight();
               break;
            case 2:
               var3 = this.images[this.middleLayer[i][2]].getWidth();
               var4 = this.images[this.middleLayer[i][2]].getHeight();
               break;
            case 3:
               var3 = this.images[this.middleLayer[i][2]].getWidth();
               var4 = this.images[this.middleLayer[i][2]].getHeight();
               break;
            case 4:
               var3 = this.images[this.middleLayer[i][2]].getHeight();
               var4 = this.images[this.middleLayer[i][2]].getWidth();
               break;
            case 5:
               var3 = this.images[this.middleLayer[i][2]].getHeight();
               var4 = this.images[this.middleLayer[i][2]].getWidth();
               break;
            case 6:
               var3 = this.images[this.middleLayer[i][2]].getHeight();
               var4 = this.images[this.middleLayer[i][2]].getWidth();
               break;
            case 7:
               var3 = this.images[this.middleLayer[i][2]].getHeight();
               var4 = this.images[this.middleLayer[i][2]].getWidth();
            }

            if(rectsOverlap(this.middleLayer[i][0], this.middleLayer[i][1] - var4, var3, var4, this.viewX, this.viewY, 176, 208)) {
               if(this.middleLayer[i][3] != 0) {
                  DialogBase.drawImageRegion(g, this.images[this.middleLayer[i][2]], 0, 0, var3, var4, this.middleLayer[i][3], this.middleLayer[i][0] - this.viewX + this.shakeX, this.middleLayer[i][1] - var4 - this.viewY, 20);
               } else {
                  g.drawImage(this.images[this.middleLayer[i][2]], this.middleLayer[i][0] - this.viewX + this.shakeX, this.middleLayer[i][1] - var4 - this.viewY, 20);
               }
            }
         }
      }

      if(this.effectLayer.length > 0) {
         for(i = 0; i < this.effectLayer.length; ++i) {
            var3 = 0;
            var4 = 0;
            switch(this.effectLayer[i][3]) {
            case 0:
               var3 = this.images[this.effectLayer[i][2]].getWidth();
               var4 = this.images[this.effectLayer[i][2]].getHeight();
               break;
            case 1:
               var3 = this.images[this.effectLayer[i][2]].getWidth();
               var4 = this.images[this.effectLayer[i][2]].getHeight();
               break;
            case 2:
               var3 = this.images[this.effectLayer[i][2]].getWidth();
               var4 = this.images[this.effectLayer[i][2]].getHeight();
               break;
            case 3:
               var3 = this.images[this.effectLayer[i][2]].getWidth();
               var4 = this.images[this.effectLayer[i][2]].getHeight();
               break;
            case 4:
               var3 = this.images[this.effectLayer[i][2]].getHeight();
               var4 = this.images[this.effectLayer[i][2]].getWidth();
               break;
            case 5:
               var3 = this.images[this.effectLayer[i][2]].getHeight();
               var4 = this.images[this.effectLayer[i][2]].getWidth();
               break;
            case 6:
               var3 = this.images[this.effectLayer[i][2]].getHeight();
               var4 = this.images[this.effectLayer[i][2]].getWidth();
               break;
            case 7:
               var3 = this.images[this.effectLayer[i][2]].getHeight();
               var4 = this.images[this.effectLayer[i][2]].getWidth();
            }

            if(rectsOverlap(this.effectLayer[i][0], this.effectLayer[i][1] - var4, var3, var4, this.viewX, this.viewY, 176, 208)) {
               if(this.effectLayer[i][3] != 0) {
                  DialogBase.drawImageRegion(g, this.images[this.effectLayer[i][2]], 0, 0, var3, var4, this.effectLayer[i][3], this.effectLayer[i][0] - this.viewX + this.shakeX, this.effectLayer[i][1] - var4 - this.viewY, 20);
               } else {
                  g.drawImage(this.images[this.effectLayer[i][2]], this.effectLayer[i][0] - this.viewX + this.shakeX, this.effectLayer[i][1] - var4 - this.viewY, 20);
               }
            }
         }
      }

      if(this.events.size() > 0) {
         for(i = 0; i < this.events.size(); ++i) {
            ScriptEvent event = (ScriptEvent)this.events.elementAt(i);
            if(rectsOverlap(event.areaX, event.areaY, event.areaWidth, event.areaHeight, this.viewX, this.viewY, 176, 208)) {
               // Each event is positioned from drawX and drawY, drawn, and then has its animation
               // advanced. Only events whose area overlaps the view animate.
               event.sprite.setPosition(event.drawX - this.viewX, event.drawY - this.viewY);
               event.sprite.paint(g);
               event.sprite.update();
            }
         }
      }

      if(this.monsters.size() > 0) {
         for(i = 0; i < this.monsters.size(); ++i) {
            Monster monster = (Monster)this.monsters.elementAt(i);
            if(!monster.isDead && rectsOverlap(monster.areaX, monster.areaY, monster.areaWidth, monster.areaHeight, this.viewX, this.viewY, 176, 208)) {
               monster.paint(g, this.viewX, this.viewY);
            }
         }
      }

      if(this.npcs.size() > 0) {
         for(i = 0; i < this.npcs.size(); ++i) {
            Npc npc = (Npc)this.npcs.elementAt(i);
            // Npcs also need visible to be set to be drawn, but update still runs their AI while
            // they are hidden.
            if(!npc.isDead && npc.visible && rectsOverlap(npc.areaX, npc.areaY, npc.areaWidth, npc.areaHeight, this.viewX, this.viewY, 176, 208)) {
               npc.paint(g, this.viewX, this.viewY);
            }
         }
      }

      if(this.platforms.size() > 0) {
         for(i = 0; i < this.platforms.size(); ++i) {
            MovingPlatform platform = (MovingPlatform)this.platforms.elementAt(i);
            if(platform.active) {
               // A platform is drawn when either its area or its current body box overlaps the
               // view.
               if(rectsOverlap(platform.areaX, platform.areaY, platform.areaWidth, platform.areaHeight, this.viewX, this.viewY, 176, 208)) {
                  platform.paint(g, this.viewX, this.viewY);
               } else if(rectsOverlap(platform.sprite.getX() - platform.bodyRect[2] / 2, platform.sprite.getY() - platform.bodyRect[3], platform.bodyRect[2], platform.bodyRect[3], this.viewX, this.viewY, 176, 208)) {
                  platform.paint(g, this.viewX, this.viewY);
               }
            }
         }
      }

      this.player.paint(g, this.viewX, this.viewY);
      if(this.projectiles.size() > 0) {
         for(i = 0; i < this.projectiles.size(); ++i) {
            Skill shot = (Skill)this.projectiles.elementAt(i);
            // Shots are positioned, drawn and animated here. update only moves them.
            shot.sprite.setPosition(shot.x - this.viewX, shot.y - this.viewY);
            shot.sprite.paint(g);
            shot.sprite.update();
         }
      }

      // The front layer is drawn last, so it covers actors and shots.
      if(this.frontLayer.length > 0) {
         for(i = 0; i < this.frontLayer.length; ++i) {
            var3 = 0;
            var4 = 0;
            switch(this.frontLayer[i][3]) {
            case 0:
               var3 = this.images[this.frontLayer[i][2]].getWidth();
               var4 = this.images[this.frontLayer[i][2]].getHeight();
               break;
            case 1:
               var3 = this.images[this.frontLayer[i][2]].getWidth();
               var4 = this.images[this.frontLayer[i][2]].getHeight();
               break;
            case 2:
               var3 = this.images[this.frontLayer[i][2]].getWidth();
               var4 = this.images[this.frontLayer[i][2]].getHeight();
               break;
            case 3:
               var3 = this.images[this.frontLayer[i][2]].getWidth();
               var4 = this.images[this.frontLayer[i][2]].getHeight();
               break;
            case 4:
               var3 = this.images[this.frontLayer[i][2]].getHeight();
               var4 = this.images[this.frontLayer[i][2]].getWidth();
               break;
            case 5:
               var3 = this.images[this.frontLayer[i][2]].getHeight();
               var4 = this.images[this.frontLayer[i][2]].getWidth();
               break;
            case 6:
               var3 = this.images[this.frontLayer[i][2]].getHeight();
               var4 = this.images[this.frontLayer[i][2]].getWidth();
               break;
            case 7:
               var3 = this.images[this.frontLayer[i][2]].getHeight();
               var4 = this.images[this.frontLayer[i][2]].getWidth();
            }

            if(rectsOverlap(this.frontLayer[i][0], this.frontLayer[i][1] - var4, var3, var4, this.viewX, this.viewY, 176, 208)) {
               if(this.frontLayer[i][3] != 0) {
                  DialogBase.drawImageRegion(g, this.images[this.frontLayer[i][2]], 0, 0, var3, var4, this.frontLayer[i][3], this.frontLayer[i][0] - this.viewX + this.shakeX, this.frontLayer[i][1] - var4 - this.viewY, 20);
               } else {
                  g.drawImage(this.images[this.frontLayer[i][2]], this.frontLayer[i][0] - this.viewX + this.shakeX, this.frontLayer[i][1] - var4 - this.viewY, 20);
               }
            }
         }
      }

   }

   /**
    * Copies the back buffer to g at its top-left corner. Nothing is drawn before loadMap has built
    * the buffer.
    */
   public final void paintBuffer(Graphics g) {
      if(this.backImage != null) {
         g.drawImage(this.backImage, 0, 0, 20);
      }

   }

   /**
    * True when two rectangles, each given as x, y, width, height, share interior area. The
    * comparisons are strict, so rectangles that only touch do not overlap: (0, 0, 10, 10) and (10,
    * 0, 10, 10) give false.
    */
   public static boolean rectsOverlap(int x, int y, int w, int h, int ax, int ay, int aw, int ah) {
      return ax < x + w && ay < y + h && ax + aw > x && ay + ah > y;
   }
}
