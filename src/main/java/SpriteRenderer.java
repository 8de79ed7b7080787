/*
 * Keeps a playhead over one sequence. startSequence loads the frame durations, advance moves the
 * tick count across frame boundaries, and skipFrames jumps to a frame by advancing through the
 * frames before it. renderFrame walks the parts and cells of the current frame, substitutes
 * variant tiles and applies the mirror and swap flags, then draws, hit-tests, measures or collects
 * markers. The drawing target and all result arrays are static, so every instance shares them and
 * each call overwrites the last result.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Plays frame-timed sequences from SpriteBank tables and draws, hit-tests or measures the current
 * frame.
 */
public final class SpriteRenderer {

   int animSet;
   int variant;
   int animId;
   /**
    * Bit 2 mirrors x, bit 1 mirrors y and bit 4 swaps the axes, applied in that order in
    * renderFrame.
    */
   int flags;
   private int offsetX;
   private int offsetY;
   private int[] frameLengths;
   boolean loop;
   private int direction;
   /**
    * The playhead is measured in ticks from the start of the sequence and counts down when
    * direction is -1.
    */
   private int tickAccum;
   /**
    * prevPos and pos bound the current frame in ticks, and advance moves on to the next frame once
    * tickAccum reaches pos.
    */
   private int prevPos;
   private int pos;
   int frameCount;
   int frameIndex;
   private int totalLength;
   private static Graphics targetGraphics;
   /**
    * Slots 0 to 3 hold the query rectangle, and renderFrame(1) writes the id of an overlapping
    * piece into slot 4.
    */
   static int[] collisionRect;
   /**
    * renderFrame(3) fills markerBoxN with the x, y, width, height and id of a piece whose
    * orientation is N.
    */
   public static int[] markerBox1;
   public static int[] markerBox2;
   public static int[] markerBox3;
   public static int[] markerBox4;
   public static int[] markerBox5;
   /**
    * Slots 0 to 3 hold min x, min y, max x and max y, and computeBounds adds the extents in slots
    * 4 and 5.
    */
   public static int[] bounds;
   static short[][] scratchRows;


   public SpriteRenderer() {
      this(0);
   }

   public SpriteRenderer(int animSet) {
      this.setAnimSet(animSet, 0);
   }

   public final void setAnimSet(int animSet, int variant) {
      this.animSet = animSet;
      this.variant = variant;
   }

   public final void setOffset(int offsetX, int offsetY) {
      this.offsetX = offsetX;
      this.offsetY = offsetY;
   }

   public final void setSequence(int sequence) {
      this.startSequence(sequence, this.loop, this.flags);
   }

   public final void playSequence(int sequence, boolean loop) {
      if(this.animSet != -1 && sequence != -1) {
         this.startSequence(sequence, loop, this.flags);
      }

   }

   public final void startSequence(int sequence, boolean loop, int flags) {
      if(this.animSet != -1 && sequence != -1) {
         this.animId = sequence;
         this.frameLengths = SpriteBank.frameLengths[this.animSet][this.animId];
         this.frameCount = this.frameLengths.length;
         this.totalLength = 0;

         for(int i = 0; i < this.frameCount; ++i) {
            this.totalLength += this.frameLengths[i];
         }

         this.loop = loop;
         this.setDirection(1);
         this.flags = flags;
      }

   }

   /**
    * Returns true only on the call that stops a non-looping sequence at its end. With lengths {2,
    * 3}, advance(4) passes 2 and lands in frame 1 with pos 5. advance(1) then reaches 5, pins
    * tickAccum there and returns true, whereas a looping sequence would subtract 5 and restart at
    * frame 0.
    */
   public final boolean advance(int ticks) {
      if(this.animSet == -1) {
         return false;
      } else if(this.isFinished() || ticks == 0) {
         return false;
      } else {
         this.tickAccum += this.direction * ticks;
         while(this.direction > 0 && this.tickAccum >= this.pos || this.direction < 0 && this.tickAccum <= this.pos) {
            if(this.frameIndex == (this.direction > 0?this.frameCount - 1:0)) {
               if(this.loop) {
                  this.tickAccum -= this.direction * this.totalLength;
                  this.resetFrame(this.direction);
                  continue;
               }

               this.tickAccum = this.direction > 0?this.totalLength:0;
               return true;
            }

            this.frameIndex += this.direction;
            this.prevPos = this.pos;
            this.pos += this.direction * this.frameLengths[this.frameIndex];
         }

         return false;
      }
   }

   public final void paint(Graphics graphics) {
      if(this.animSet == -1) {
         return;
      }
      // renderFrame draws through this static field, so the field is set only for the duration of
      // the call.
      targetGraphics = graphics;
      this.renderFrame(0);
      targetGraphics = null;
   }

   public final void paintAt(Graphics graphics, int dx, int dy) {
      if(this.animSet != -1) {
         // The shift is undone after painting, which leaves the stored offset unchanged.
         this.offsetX += dx;
         this.offsetY += dy;
         this.paint(graphics);
         this.offsetX -= dx;
         this.offsetY -= dy;
      }
   }

   public final void computeBounds() {
      // The extreme seeds let the first piece that renderFrame(2) meets replace them.
      bounds[0] = Integer.MAX_VALUE;
      bounds[1] = Integer.MAX_VALUE;
      bounds[2] = Integer.MIN_VALUE;
      bounds[3] = Integer.MIN_VALUE;
      this.renderFrame(2);
      bounds[4] = bounds[2] - bounds[0] + 1;
      bounds[5] = bounds[3] - bounds[1] + 1;
   }

   /**
    * Restarts in the current direction, then advances by the lengths of the frames before target.
    * With lengths {2, 3, 4} and target 2 going forward, it advances 5 ticks and stops at the start
    * of frame 2. Going backward with target 0, it sums frames 2 and 1, which moves tickAccum from
    * 9 to 2 and lands in frame 0.
    */
   public final void skipFrames(int target) {
      this.setDirection(this.direction);
      int ticks = 0;
      int start = this.direction > 0?0:this.frameCount - 1;

      for(int i = 0; i < this.direction * (target - start); ++i) {
         ticks += this.frameLengths[this.direction * (i - start)];
      }

      this.advance(ticks);
   }

   public final boolean isFinished() {
      // Only a non-looping sequence finishes: it must be on the last frame in its direction, with
      // tickAccum at that frame's far edge, which is where advance leaves it.
      if(!this.loop && this.frameIndex == (this.direction > 0?(this.frameCount - 1):0) && this.tickAccum == this.pos) {
         return true;
      } else {
         return false;
      }
   }

   // mode 0 draws, 1 hit-tests collisionRect, 2 accumulates bounds, 3 collects marker boxes
   final void renderFrame(int mode) {
      // Parts and cells are visited from the highest index down, so in modes 1 and 3 the
      // lowest-indexed match is written last.
      short frame = SpriteBank.sequenceFrames[this.animSet][this.animId][this.frameIndex];

      for(int part = SpriteBank.framePartCounts[this.animSet][frame] - 1; part >= 0; --part) {
         short shape = SpriteBank.framePartShapes[this.animSet][frame][part];
         // The offset packs a signed x in the high 16 bits and a signed y in the low 16, so
         // 0x0003FFFE gives x 3 and y -2.
         int partX = SpriteBank.framePartOffsets[this.animSet][frame][part] >> 16;
         short partY = (short) SpriteBank.framePartOffsets[this.animSet][frame][part];

         for(int cell = SpriteBank.shapeCellCounts[this.animSet][shape] - 1; cell >= 0; --cell) {
            short tile = SpriteBank.shapeCellIds[this.animSet][shape][cell];
            short[][] rows;
            byte group;
            // The search needs groupKeys sorted in ascending order. A hit substitutes the group's
            // tile and adds its shift, while a miss keeps the tile unshifted.
            if((group = SpriteBank.layerGroups[this.animSet][this.variant]) != -1) {
               short[] keys = SpriteBank.groupKeys[group];
               int high = keys.length - 1;
               int low = 0;

               // binary search for the tile in the variant's replacement table
               int found;
               while(true) {
                  if(low > high) {
                     found = -1;
                     break;
                  }

                  int mid = low + high >> 1;
                  short key;
                  if((key = keys[mid]) == tile) {
                     found = mid;
                     break;
                  }

                  if(tile < key) {
                     high = mid - 1;
                  } else if(tile > key) {
                     low = mid + 1;
                  }
               }

               if(found == -1) {
                  fillRow(scratchRows[0], tile, (short) 0, (short) 0);
                  rows = scratchRows;
               } else {
                  short replacement = SpriteBank.groupTiles[group][found];
                  short shiftX = SpriteBank.groupShiftX[group][found];
                  short shiftY = SpriteBank.groupShiftY[group][found];
                  fillRow(scratchRows[0], replacement, shiftX, shiftY);
                  rows = scratchRows;
               }
            } else {
               fillRow(scratchRows[0], tile, (short) 0, (short) 0);
               rows = scratchRows;
            }

            // The loop visits every row of the shared scratchRows, but only row 0 is refilled for
            // this cell.
            for(int row = 0; row < rows.length; ++row) {
               short id = rows[row][0];
               int packed = SpriteBank.shapeCellOffsets[this.animSet][shape][cell];
               int x = partX + (packed >> 16) + rows[row][1];
               int y = partY + (short) packed + rows[row][2];
               int packedSize;
               int width = (packedSize = SpriteBank.getPackedSize(id)) >>> 16;
               int height = packedSize & 0xFFFF;
               // Mirroring maps a span onto its negative: a piece from x 3 to 7 with width 4 ends
               // up spanning -7 to -3.
               if((this.flags & 2) != 0) {
                  x = -(x + width);
               }

               if((this.flags & 1) != 0) {
                  y = -(y + height);
               }

               if((this.flags & 4) != 0) {
                  int swap = x;
                  x = y;
                  y = swap;
                  swap = width;
                  width = height;
                  height = swap;
               }

               // Offsets apply only when drawing or hit-testing, so bounds and marker boxes stay
               // relative to the sprite origin.
               if(mode != 3 && mode != 2) {
                  x += this.offsetX;
                  y += this.offsetY;
               }

               if(mode == 0) {
                  if(SpriteBank.isTileIndex(id)) {
                     byte tileFlags = SpriteBank.getTileFlags(id);
                     // The renderer's flags are XORed into the tile's own flags. When tileFlags >>
                     // 2 is 1, the two mirror bits trade places first, so flags 2 becomes 1; when
                     // it is 0, they pass through unchanged.
                     SpriteBank.getTile(id, false).drawFrame(targetGraphics, x, y, tileFlags ^ (this.flags & 4 | this.flags << (tileFlags >> 2) & 2 | this.flags >> (tileFlags >> 2) & 1));
                  } else {
                     int color;
                     // Non-tile ids index objectColors from 2424; -1 means no colour is drawn.
                     if((color = SpriteBank.objectColors[id - 2424]) != -1) {
                        targetGraphics.setColor(color);
                        targetGraphics.fillRect(x, y, width, height);
                     }
                  }
               } else if(mode == 1) {
                  int rectX = collisionRect[0];
                  int rectY = collisionRect[1];
                  int rectWidth = collisionRect[2];
                  int rectHeight = collisionRect[3];
                  // The comparisons are strict, so rectangles that only share an edge do not
                  // count. Slot 4 is written only on a hit, so it keeps its earlier value when
                  // nothing overlaps.
                  if(rectX + rectWidth > x && rectX < x + width && rectY + rectHeight > y && rectY < y + height) {
                     collisionRect[4] = id;
                  }
               } else if(mode == 3) {
                  if(SpriteBank.isObjectIndex(id)) {
                     byte marker;
                     if((marker = (byte)SpriteBank.getOrientation(id)) == 1) {
                        markerBox1[0] = x;
                        markerBox1[1] = y;
                        markerBox1[2] = width;
                        markerBox1[3] = height;
                        markerBox1[4] = id;
                     }

                     if(marker == 2) {
                        markerBox2[0] = x;
                        markerBox2[1] = y;
                        markerBox2[2] = width;
                        markerBox2[3] = height;
                        markerBox2[4] = id;
                     }

                     if(marker == 3) {
                        markerBox3[0] = x;
                        markerBox3[1] = y;
                        markerBox3[2] = width;
                        markerBox3[3] = height;
                        markerBox3[4] = id;
                     }

                     if(marker == 4) {
                        markerBox4[0] = x;
                        markerBox4[1] = y;
                        markerBox4[2] = width;
                        markerBox4[3] = height;
                        markerBox4[4] = id;
                     }

                     if(marker == 5) {
                        markerBox5[0] = x;
                        markerBox5[1] = y;
                        markerBox5[2] = width;
                        markerBox5[3] = height;
                        markerBox5[4] = id;
                     }
                  }
               } else {
                  bounds[0] = x < bounds[0]?x:bounds[0];
                  bounds[2] = x + width < bounds[2]?bounds[2]:x + width;
                  bounds[1] = y < bounds[1]?y:bounds[1];
                  bounds[3] = y + height < bounds[3]?bounds[3]:y + height;
               }
            }
         }
      }

   }

   private void setDirection(int direction) {
      this.resetFrame(direction);
      this.tickAccum = this.prevPos;
      this.direction = direction;
   }

   /**
    * Starting backward with lengths {2, 3} gives frame 1, prevPos 5 and pos 2, so the playhead
    * crosses into frame 0 after 3 ticks.
    */
   private void resetFrame(int direction) {
      if(direction == 1) {
         this.frameIndex = 0;
         this.prevPos = 0;
         this.pos = this.frameLengths[0];
      } else {
         this.frameIndex = this.frameCount - 1;
         this.prevPos = this.totalLength;
         this.pos = this.totalLength - this.frameLengths[this.frameCount - 1];
      }

   }

   private static void fillRow(short[] row, short id, short dx, short dy) {
      row[0] = id;
      row[1] = dx;
      row[2] = dy;
   }
}
