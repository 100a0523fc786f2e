/*
 * Loads a tile map from a binary resource (tilesets, a tile grid, a terrain grid, sprite
 * placements, objects and events), then draws the visible part through an off-screen buffer that
 * wraps in both directions. load must run first: it sizes the buffer, allocates a fresh
 * Battle.mapGrid, publishes the tile size to Game and splits events into hero and foe starts.
 * centerOn and scroll move offsetX and offsetY; paint then draws only the tile strips that entered
 * the view since the last call, copies the buffer to the screen in up to four pieces and draws
 * sprites on top. findTile resolves tile ids across tilesets, and getTerrain reads the terrain
 * grid.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
   /**
    * Searched in array order by findTile; the first set whose id range holds a match wins.
    */
   private Tileset[] tilesets;
   private int mapCols;
   private int mapRows;
   /**
    * Indexed [layer][row][col]; drawTiles only ever draws layer 0.
    */
   private short[][][] layers;
   private int tileWidth;
   private int tileHeight;
   /**
    * Events of type 1, in file order, filled by splitEvents.
    */
   public MapEvent[] heroStarts;
   /**
    * Events of type 2, in file order, filled by splitEvents.
    */
   public MapEvent[] foeStarts;
   /**
    * All events read from the file; an empty array when the map has none.
    */
   private MapEvent[] events;
   private com.game.ImageCache assets = com.game.ImageCache.getInstance();
   /**
    * Ring buffer two tiles larger than the view each way; a map pixel x is stored at x mod buffer
    * width, and likewise for y.
    */
   private Image buffer;
   /**
    * Map pixel shown at the view's left edge; offsetY is the same for the top edge.
    */
   public int offsetX;
   public int offsetY;
   public int marginX = 0;
   public int marginY = 0;
   private Graphics bufferGraphics;
   /**
    * Per-cell terrain byte read from the second grid block; read through getTerrain.
    */
   private byte[][] attributes;
   public MapObject[] objects;
   private int drawX;
   private int drawY;
   /**
    * Parallel to spriteX and spriteY, one entry per sprite; spriteY is the sprite's bottom edge.
    */
   private short[] spriteIds;
   private short[] spriteX;
   private short[] spriteY;
   /**
    * Carries the last resolved tile across loop iterations in paint, so a sprite id of 0 reuses
    * the previous sprite's tile.
    */
   private Tile currentSprite;
   /**
    * Clip saved in paint so that every sprite draw restores the same clip.
    */
   private int savedClipX;
   private int savedClipY;
   private int savedClipWidth;
   private int savedClipHeight;
   private int viewWidth = com.game.Game.canvasWidth;
   private int viewHeight = com.game.Game.canvasHeight;
   private boolean hasEvents;
   private int startRow;
   private int startCol;
   /**
    * The cached bounds give the column and row range the buffer currently holds, so paint can work
    * out which strips are new.
    */
   private int cachedMinY;
   private int cachedMaxY;
   private int cachedMinX;
   /**
    * When set, the next paint redraws the whole visible range; load and centerOn set it.
    */
   private boolean dirty;
   private int cachedMaxX;
   private int minRow;
   private int minCol;

   public final void load(String path) {
      // Start from empty arrays so paint's sprite loop and splitEvents still work when the file
      // has no object or event block.
      this.events = new MapEvent[0];
      this.spriteIds = new short[0];
      try {
         InputStream in = this.getClass().getResourceAsStream(path);
         DataInputStream stream = new DataInputStream(in);
         
         // A leading int is read and discarded.
         stream.readInt();
         String section;
         if((section = stream.readUTF()).equalsIgnoreCase("tileset")) {
            // The count byte is one more than the number of tilesets, so a byte of 3 gives two
            // tilesets.
            byte tilesetCount = (byte)(stream.readByte() - 1);
            this.tilesets = new Tileset[tilesetCount];

            for(int setIndex = 0; setIndex < tilesetCount; ++setIndex) {
               String folder = stream.readUTF();
               int tileCount = stream.readShort();
               Tile[] tiles = new Tile[tileCount];

               for(int tileIndex = 0; tileIndex < tiles.length; ++tileIndex) {
                  short tileId = (short)stream.readUnsignedShort();
                  String imageName = stream.readUTF();
                  Image image = this.assets.getImage(folder, imageName);
                  // Each tile record is an unsigned short id, an image name loaded from the
                  // tileset's folder, then an int transform.
                  int transform = stream.readInt();
                  tiles[tileIndex] = new Tile(image, tileId, transform, 0);
               }

               this.tilesets[setIndex] = new Tileset(tiles);
            }
         }

         // The map section name is read whether or not the first section was a tileset block.
         section = stream.readUTF();
         System.out.println("readmap!!!" + section);
         if(section.equalsIgnoreCase("map")) {
        	 
        	 //读取地图大小、图层

        	 mapCols = stream.readInt();
        	 
             // Columns come before rows in the file; the tile size follows as single bytes, then
             // the layer count and two ignored bytes.
             mapRows = stream.readInt();
             this.tileWidth = stream.readByte();
             this.tileHeight = stream.readByte();
             byte layerCount = stream.readByte(); //图层个数
             stream.readByte();
             stream.readByte();
             // Battle.mapGrid is replaced by an empty grid of the same size; only attributes is
             // filled from the file.
             this.layers = new short[layerCount][this.mapRows][this.mapCols];
             
             byte layerIndex = 0;
             // gridBlock and objectBlock count the -6 and -5 blocks seen so far, choosing which
             // array the next block fills.
             byte gridBlock = 1;
             byte objectBlock = 1;
             com.game.Battle.mapGrid= new byte[this.mapRows][this.mapCols];
             this.attributes = new byte[this.mapRows][this.mapCols];

            byte blockId;
            // Blocks are tagged by a leading byte and read until a zero tag; an unknown tag has no
            // payload read, so the next byte is taken as a tag.
            while((blockId = stream.readByte()) != 0) { 
            	System.out.println("layerId:"+blockId);
            	//地图层
               if(blockId == -6) { 
            	   
            	   // The first -6 block fills layer 0; gridBlock never goes back to 1, so every
            	   // later -6 block overwrites the terrain grid.
            	   if(gridBlock == 1) {
                       
                       for(int row = 0; row < this.mapRows; ++row) {
                          for(int col = 0; col < this.mapCols; ++col) {
                             this.layers[layerIndex][row][col] = stream.readShort();
                          }
                       }

                       ++layerIndex;
                       ++gridBlock;//读取完毕，gridBlock=2
                       
                    } else if(gridBlock == 2) {
                    	
                       for(int row = 0; row < this.mapRows; ++row) {
                          for(int col = 0; col < this.mapCols; ++col) {
                             // Terrain values are stored as shorts but kept as their low byte.
                             this.attributes[row][col] = (byte)stream.readShort();
                             
                          }
                       }

                       for(int row = 0; row < this.mapRows; ++row) {
                          System.out.println(" ");
                       }
                    }
                    
            	
               } else if(blockId == -5) {
                  int count = stream.readInt();
                  // -5 blocks alternate: the first fills the sprite arrays, the second builds
                  // objects, and objectBlock then returns to 1 so a third would replace the
                  // sprites.
                  if(objectBlock == 1) {
                	  
                     this.spriteIds = new short[count];
                     this.spriteX = new short[count];
                     this.spriteY = new short[count];
                     for(int i = 0; i < count; ++i) {
                        // Sprite records are x, y, then tile id.
                        this.spriteX[i] = stream.readShort();
                        this.spriteY[i] = stream.readShort();
                        this.spriteIds[i] = stream.readShort();
                     }

                     ++objectBlock;
                     
                  } else if(objectBlock == 2) {
                     this.objects = new MapObject[count];

                     for(int i = 0; i < count; ++i) {
                        short objectX = stream.readShort();
                        short objectY = stream.readShort();
                        short objectTileId = stream.readShort();
                        // The tile is resolved now, so an id that no tileset holds gives an object
                        // with a null tile.
                        this.objects[i] = new MapObject(objectX, objectY, this.findTile(objectTileId));
                     }
                     objectBlock = 1;
                  }
               } else if(blockId == -4) {
                  // Events are read only when the flag byte that follows the tag is true.
                  this.hasEvents = stream.readBoolean();
                  if(this.hasEvents) {
                     // Without this block, or with the flag false, events stays empty; were it null,
                     // splitEvents throws at the end of load.
                     this.events = readEvents(stream);
                  }
               }
            }
         }
         stream.close();
      } catch (Exception e) {
    	  // Any read error, including a missing resource making the first read fail, is printed
    	  // and loading continues with whatever was read.
    	  e.printStackTrace();
      }

      this.buffer = null;
      this.bufferGraphics = null;
      this.dirty = true;
      // tileWidth and tileHeight must be non-zero here, so the map section must have been read.
      // With a 240 by 320 view and 16-pixel tiles the buffer is (15 + 2) * 16 = 272 by (20 + 2) *
      // 16 = 352 pixels.
      this.buffer = Image.createImage((this.viewWidth / this.tileWidth + 2) * this.tileWidth, (this.viewHeight / this.tileHeight + 2) * this.tileHeight);
      this.bufferGraphics = this.buffer.getGraphics();
      // Runs after events is final, so heroStarts and foeStarts match this map.
      this.splitEvents();
      
      // Game keeps the tile size as bytes, so sizes above 127 would not fit.
      com.game.Game.tileWidth = (byte)tileWidth;
      com.game.Game.tileHeight = (byte)tileHeight;
   }

   /**
    * Each record is id, type, column, row, a short, a flag byte, a skipped int, then three pairs
    * of strings where the first of each pair is skipped and the second is parsed as an int. A
    * non-numeric value throws NumberFormatException, which ends the read in load's catch.
    */
   private static MapEvent[] readEvents(DataInputStream stream) throws IOException {
      int count = stream.readInt();
      MapEvent[] result = new MapEvent[count];

      for(int i = 0; i < count; ++i) {
          short id = stream.readShort();
          short type = stream.readShort();
          short col = stream.readShort();
          short row = stream.readShort();
          short reserved = stream.readShort();
          byte flag = stream.readByte();
          stream.readInt();
          stream.readUTF();
          String param1 = stream.readUTF();
          stream.readUTF();
          String param2 = stream.readUTF();
          stream.readUTF();
          String param3 = stream.readUTF();
          result[i] = new MapEvent(id, type, col, row, reserved, flag, Integer.parseInt(param1), Integer.parseInt(param2), Integer.parseInt(param3));
      }

      return result;
   }

   public final int getPixelWidth() {
      return this.mapCols * this.tileWidth;
   }

   public final int getPixelHeight() {
      return this.mapRows * this.tileHeight;
   }

   public final int getColumns() {
      return this.mapCols;
   }

   public final int getRows() {
      return this.mapRows;
   }

   public final void paint(Graphics g) {
	   int clipX = g.getClipX();
	      int clipY = g.getClipY();
	      int clipWidth = g.getClipWidth();
	      int clipHeight = g.getClipHeight();
	      // Visible tile range, one tile wider and taller to cover partly shown tiles: offsetX 40,
	      // 16-pixel tiles and a 240-pixel view give columns 2 to 18.
	      int colStart = this.offsetX / this.tileWidth;
	      int colEnd = colStart + this.viewWidth / this.tileWidth + 1;
	      int rowStart = this.offsetY / this.tileHeight;
	      int rowEnd = rowStart + this.viewHeight / this.tileHeight + 1;
	      // Clamped to the map; an end past the map becomes its last index.
	      int fromCol = colStart < 0?0:colStart;
	      int toCol = colEnd < this.mapCols?colEnd:this.mapCols-1;
	      int fromRow = rowStart < 0?0:rowStart;
	      int toRow = rowEnd < this.mapRows?rowEnd:this.mapRows-1;
	      if(this.dirty) {
	         this.dirty = false;
	         this.drawTiles(this.bufferGraphics, fromCol, fromRow, toCol, toRow);
	         this.cachedMinX = fromCol;
	         this.cachedMinY = fromRow;
	         this.cachedMaxX = toCol;
	         this.cachedMaxY = toRow;
	      }

	      int rangeStart;
	      int rangeEnd;
	      // After a horizontal move only the new columns are drawn: moving right draws from the
	      // old last column plus one to toCol, moving left from fromCol to the old first column
	      // minus one. With a 272-pixel buffer, going from columns 2..18 to 3..19 draws column 19
	      // at 304 mod 272 = 32, the slot column 2 used.
	      if(this.cachedMinX != fromCol) {
	         if(this.cachedMinX < fromCol) {
	            rangeStart = this.cachedMaxX + 1;
	            rangeEnd = toCol;
	         } else {
	            rangeStart = fromCol;
	            rangeEnd = this.cachedMinX - 1;
	         }

	         this.drawTiles(this.bufferGraphics, rangeStart, fromRow, rangeEnd, toRow);
	         this.cachedMinX = fromCol;
	         this.cachedMaxX = toCol;
	      }

	      // Same for rows, drawn across the column range just updated.
	      if(this.cachedMinY != fromRow) {
	         if(this.cachedMinY < fromRow) {
	            rangeStart = this.cachedMaxY + 1;
	            rangeEnd = toRow;
	         } else {
	            rangeStart = fromRow;
	            rangeEnd = this.cachedMinY - 1;
	         }

	         this.drawTiles(this.bufferGraphics, fromCol, rangeStart, toCol, rangeEnd);
	         this.cachedMinY = fromRow;
	         this.cachedMaxY = toRow;
	      }

	      // the buffer wraps around, so it is drawn in up to four pieces
	      int srcX = this.offsetX % this.buffer.getWidth();
	      int srcY = this.offsetY % this.buffer.getHeight();
	      // wrapX is where the view's right edge falls in the buffer; when it is not past srcX the
	      // view crosses the buffer edge. With a 272-pixel buffer, offsetX 100 and a 240-pixel
	      // view, srcX is 100 and wrapX 68, so buffer pixels 100 to 271 go to screen x 0 and
	      // pixels 0 to 67 go to screen x 172.
	      int wrapX = (this.offsetX + this.viewWidth) % this.buffer.getWidth();
	      int wrapY = (this.offsetY + this.viewHeight) % this.buffer.getHeight();
	      if(wrapX > srcX) {
	         if(wrapY > srcY) {
	            this.drawBuffer(g, srcX, srcY, this.viewWidth, this.viewHeight, 0, 0);
	         } else {
	            this.drawBuffer(g, srcX, srcY, this.viewWidth, this.viewHeight - wrapY, 0, 0);
	            this.drawBuffer(g, srcX, 0, this.viewWidth, wrapY, 0, this.viewHeight - wrapY);
	         }
	      } else if(wrapY > srcY) {
	         this.drawBuffer(g, srcX, srcY, this.viewWidth - wrapX, this.viewHeight, 0, 0);
	         this.drawBuffer(g, 0, srcY, wrapX, this.viewHeight, this.viewWidth - wrapX, 0);
	      } else {
	         this.drawBuffer(g, srcX, srcY, this.viewWidth - wrapX, this.viewHeight - wrapY, 0, 0);
	         this.drawBuffer(g, srcX, 0, this.viewWidth - wrapX, wrapY, 0, this.viewHeight - wrapY);
	         this.drawBuffer(g, 0, srcY, wrapX, this.viewHeight - wrapY, this.viewWidth - wrapX, 0);
	         this.drawBuffer(g, 0, 0, wrapX, wrapY, this.viewWidth - wrapX, this.viewHeight - wrapY);
	      }

	      // drawBuffer replaces the clip, so the caller's clip is restored before sprites are
	      // drawn.
	      g.setClip(clipX, clipY, clipWidth, clipHeight);
	    
	      this.savedClipX = g.getClipX();
	      this.savedClipY = g.getClipY();
	      this.savedClipWidth = g.getClipWidth();
	      this.savedClipHeight = g.getClipHeight();

	      for(int i = 0; i < this.spriteIds.length; ++i) {
	         // An id of 0 leaves currentSprite as it was, so that sprite draws with the previous
	         // tile.
	         if(this.spriteIds[i] != 0) {
	            this.currentSprite = this.findTile(this.spriteIds[i]);
	         }

	         // Anchor 36 is BOTTOM | LEFT, so spriteY is the bottom edge and the visibility test
	         // takes spriteY minus the image height as the top.
	         if(com.game.UiGraphics.rectsIntersect(this.spriteX[i], this.spriteY[i] - this.currentSprite.image.getHeight(), this.currentSprite.image.getWidth(), this.currentSprite.image.getHeight(), this.offsetX, this.offsetY, this.viewWidth, this.viewHeight)) {
	            g.drawRegion(this.currentSprite.image, 0, 0, this.currentSprite.image.getWidth(), this.currentSprite.image.getHeight(), this.currentSprite.transform, this.spriteX[i] - this.offsetX, this.spriteY[i] - this.offsetY, 36);
	         }

	         g.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
	      }

	      // Releases the reference held between sprite draws.
	      this.currentSprite = null;
	   }

   /**
    * Clips to the destination rectangle and draws the whole buffer shifted so buffer point (srcX,
    * srcY) lands at (destX, destY); anchor 20 is TOP | LEFT.
    */
   private void drawBuffer(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
      g.setClip(destX, destY, width, height);
      g.clipRect(destX, destY, width, height);
      this.drawX = destX - srcX;
      this.drawY = destY - srcY;
      g.drawImage(this.buffer, this.drawX, this.drawY, 20);
   }

   /**
    * Moves the view without clamping or setting dirty, so the next paint draws only the new
    * strips.
    */
   public final void scroll(int dx, int dy) {
      this.offsetX += dx;
      this.offsetY += dy;
   }

   /**
    * Places the view so the given map point is centred, clamped to the map edges. With an
    * 800-pixel-wide map and a 240-pixel view: centre 100 gives offsetX 0, centre 750 gives 560,
    * centre 400 gives 280.
    */
   public final void centerOn(int centerX, int centerY) {
	   this.offsetX = centerX;
	      this.offsetY = centerY;
	      int viewW = this.viewWidth;
	      int viewH = this.viewHeight;
	      if(centerX <= viewW >> 1) {
	         this.offsetX = 0;
	      } else if(centerX >= this.mapCols * this.tileWidth - (viewW >> 1)) {
	         this.offsetX = this.mapCols * this.tileWidth - viewW;
	      } else {
	         this.offsetX -= viewW >> 1;
	      }

	      if(centerY <= viewH >> 1) {
	         this.offsetY = 0;
	      } else if(centerY >= this.mapRows * this.tileHeight - (viewH >> 1)) {
	         this.offsetY = this.mapRows * this.tileHeight - viewH;
	      } else {
	         this.offsetY -= viewH >> 1;
	      }

	      this.startCol = this.offsetX / this.tileWidth;
	      this.startRow = this.offsetY / this.tileHeight;
	      this.minRow = this.startRow;
	      this.minCol = this.startCol;
	      if(this.minRow > 0) {
	         this.minRow = 0;
	      }

	      if(this.minCol > 0) {
	         this.minCol = 0;
	      }

	      // Forces a full redraw, since the jump may be larger than the buffer.
	      this.dirty = true;
	   }

   /**
    * Draws layer 0 tiles for the inclusive ranges into the buffer, stepping positions modulo the
    * buffer size so strips wrap around.
    */
   private void drawTiles(Graphics g, int fromCol, int fromRow, int toCol, int toRow) {
      int bufX = fromCol * this.tileWidth % this.buffer.getWidth();
      int bufY = fromRow * this.tileHeight % this.buffer.getHeight();

      for(int col = fromCol; col <= toCol; ++col) {
         // Each column restarts at the buffer row of fromRow.
         bufY = fromRow * this.tileHeight % this.buffer.getHeight();

         for(int row = fromRow; row <= toRow; ++row) {
            short tileId = this.layers[0][row][col];
            if(tileId != 0) {
               Tile tile;
               if((tile = this.findTile(tileId)) != null) {
                  Image image = tile.image;
                  int transform = tile.transform;
                  g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, bufX, bufY, 0);
               }
            } else if(tileId == 0) {
               // Empty cells are filled black; an id that findTile cannot resolve draws nothing
               // and leaves the old buffer content.
               g.setColor(0);
               g.fillRect(bufX, bufY, this.tileWidth, this.tileHeight);
            }

            bufY = (bufY + this.tileHeight) % this.buffer.getHeight();
         }

         bufX = (bufX + this.tileWidth) % this.buffer.getWidth();
      }

   }

   /**
    * Out-of-range cells read as terrain 0.
    */
   public final byte getTerrain(int row, int col) {
      return row >= 0 && col >= 0 && row < this.mapRows && col < this.mapCols?this.attributes[row][col]:0;
   }

   /**
    * Returns the first matching tile across tilesets in order, or null when none has the id.
    */
   private Tile findTile(int id) {
      for(int setIndex = 0; setIndex < this.tilesets.length; ++setIndex) {
         Tile found = null;
         int index = id;
         Tileset set = this.tilesets[setIndex];
         // Only sets whose firstId..lastId range holds the id are searched.
         if(index >= set.firstId && index <= set.lastId) {
            index -= set.firstId;
            // The search starts at position id minus firstId, clamped to the last tile, and walks
            // down to 0, so it finds the tile only if it sits at or before that position: firstId
            // 100 and id 105 start at index 5.
            index = index < set.tiles.length?index:set.tiles.length - 1;

            for(int i = index; i >= 0; --i) {
               if(set.tiles[i].id == id) {
                  found = set.tiles[i];
                  break;
               }
            }
         } else {
        	 found = null;
         }

         if(found != null) {
            return found;
         }
      }

      return null;
   }

   /**
    * Two passes: the first counts type 1 and type 2 events so the arrays are sized exactly, the
    * second fills them in file order; other types are dropped.
    */
   private void splitEvents() {
      int heroStartCount = 0;
      int foeStartCount = 0;

      int i;
      for(i = 0; i < this.events.length; ++i) {
         if(this.events[i].type == 1) {
            ++heroStartCount;
         } else if(this.events[i].type == 2) {
            ++foeStartCount;
         }
      }

      this.heroStarts = new MapEvent[heroStartCount];
      this.foeStarts = new MapEvent[foeStartCount];
      heroStartCount = 0;
      foeStartCount = 0;

      for(i = 0; i < this.events.length; ++i) {
         System.out.println("events:" + this.events[i].type);
         if(this.events[i].type == 1) {
            this.heroStarts[heroStartCount] = this.events[i];
            ++heroStartCount;
         } else if(this.events[i].type == 2) {
            this.foeStarts[foeStartCount] = this.events[i];
            ++foeStartCount;
         }
      }
   }
}
