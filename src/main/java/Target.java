/*
 * Models one pop-up target slot. reset binds it to a level's short array and active flag, and
 * spawn loads one target type's record and screen geometry. advanceAnimation runs once per game
 * tick to raise, hold, fire, hide or drop the target, shoot applies a player hit, and draw
 * repaints the slot. In state, 0 is hidden, 1 and 2 rise, 3 is fully up, and 4 and 5 fall after a
 * knock-down; sprite frame state−1 is drawn.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Target {
   /**
    * Ticks spent fully up; drives the time limit, firing and points.
    */
   private int tickCount;
   /**
    * Counts 0 to 2 between state changes, so each rise, hide or fall step lasts three calls.
    */
   private int frameCounter;
   static Random random = new Random();
   private int spriteType;
   private int typeIndex;
   public int minX;
   public int minY;
   public int drawX;
   public int drawY;
   public int drawWidth;
   public int drawHeight;
   public int clipX;
   public int clipY;
   public int clipWidth;
   public int clipHeight;
   public int iconX;
   public int iconY;
   /**
    * draw uses index 0 for effect frames 1–3 and index 1 for frames 4–6.
    */
   public static Image[] effectImages = new Image[3];
   int timeLimit;
   int fireInterval;
   /**
    * Out of 128, compared with a 7-bit random number after each firing effect.
    */
   int hitChance;
   int effectFrame;
   /**
    * Set by each firing roll and cleared by reset.
    */
   public boolean hitRoll;
   int shotsLeft;
   /**
    * True while the target sinks back after its time has run out; state then counts down.
    */
   boolean hiding;
   public boolean active;
   public boolean innocent;
   /**
    * True once a frame has been drawn, so the background under the clip rectangle must be restored
    * before the next draw.
    */
   boolean dirty = false;
   Image image;
   short[] data;
   int baseOffset;
   int recordOffset;
   int state;
   int index;

   public Target(int index) {
      this.index = index;
      this.active = false;
   }

   public void reset(short[] levelData, int offset, Image background) {
      this.data = levelData;
      this.baseOffset = offset;
      // The level block starts with 7 values, followed by one active flag per slot index.
      int activeFlag = offset + 7 + this.index;
      this.active = levelData[activeFlag] == 1;
      if(!this.active) {
         // Inactive slots hold state 5 but are never animated or drawn.
         this.state = 5;
      } else {
         this.hiding = false;
         this.state = 0;
      }

      this.tickCount = this.frameCounter = 0;
      this.image = background;
      this.effectFrame = -1;
      this.hitRoll = false;
   }

   public boolean advanceAnimation() {
      boolean changed = false;
      if(this.active && this.state != 0) {
         if(this.hiding) {
            if(this.frameCounter == 2) {
               --this.state;
               if(this.state == 0) {
                  this.hiding = false;
               }

               changed = true;
               this.frameCounter = 0;
            } else {
               ++this.frameCounter;
            }
         } else if(this.state != 3) {
            if(this.frameCounter == 2) {
               ++this.state;
               changed = true;
               if(this.state > 5) {
                  this.state = 0;
               }

               this.frameCounter = 0;
            } else {
               ++this.frameCounter;
            }
         } else if(this.state <= 3) {
            ++this.tickCount;
            if(this.tickCount > this.timeLimit) {
               this.hiding = true;
            }

            if(this.state == 3 && this.fireInterval > 0) {
               if(this.tickCount % this.fireInterval == 0) {
                  // Incremented in the same call, so the effect shows frames 1 to 6 and the roll
                  // comes on the seventh call.
                  this.effectFrame = 0;
               }

               if(this.effectFrame >= 0) {
                  ++this.effectFrame;
                  if(this.effectFrame > 6) {
                     this.effectFrame = -1;
                     // >>> binds before &, giving 0 to 127; a hitChance of 32 comes up true about
                     // one roll in four.
                     this.hitRoll = (random.nextInt() >>> 1 & 127) < this.hitChance;
                  }
               }
            }
         }
      }

      return changed;
   }

   public boolean shoot() {
      boolean hit = false;
      // Only rising or fully-up targets take hits; each hit uses one shot and the last starts the
      // fall, so a two-shot target returns true twice.
      if(this.active && this.state >= 1 && this.state <= 3) {
         hit = true;
         --this.shotsLeft;
         if(this.shotsLeft <= 0) {
            this.state = 4;
            this.hiding = false;
         }
      }

      return hit;
   }

   public void spawn(int spriteType, int timeReduction, SpriteSheet[] sprites) {
      this.spriteType = spriteType;
      // Type records follow the 7-value header and 9 active flags, 35 values each; type 2 starts
      // at baseOffset+86.
      this.recordOffset = this.baseOffset + 7 + 9 + spriteType * 35;
      this.state = 1;
      this.tickCount = this.frameCounter = 0;
      this.hiding = false;
      // Record fields: 0 is 0 for an innocent, 1 shots needed, 2 points factor, 3 fire interval, 4
      // hit chance, 5 time limit in ticks.
      this.timeLimit = this.data[this.recordOffset + 5];
      if(timeReduction != 0) {
         this.timeLimit -= timeReduction;
         // The floor applies only when a reduction is given: a limit of 12 minus 10 becomes 5.
         if(this.timeLimit < 5) {
            this.timeLimit = 5;
         }
      }

      this.typeIndex = this.spriteType;
      this.effectFrame = -1;
      this.fireInterval = this.data[this.recordOffset + 3];
      this.hitChance = this.data[this.recordOffset + 4];
      this.shotsLeft = this.data[this.recordOffset + 1];
      this.innocent = this.data[this.recordOffset + 0] == 0;
      // The record ends with three 8-value position blocks chosen by index % 3, at offsets 11, 19
      // or 27 (slot 4 uses 19). Each block holds the sprite origin, clip rectangle and effect
      // position, relative to (60, 100).
      int position = this.recordOffset + 35 - (3 - this.index % 3) * 8;
      this.minX = 60 + this.data[position + 0];
      this.minY = 100 + this.data[position + 1];
      this.clipX = 60 + this.data[position + 2];
      this.clipY = 100 + this.data[position + 3];
      this.clipWidth = this.data[position + 4];
      this.clipHeight = this.data[position + 5];
      int frameWidth = sprites[this.typeIndex].frameWidth;
      int frameHeight = sprites[this.typeIndex].frameHeight;
      // intersect the sprite rectangle with the clip rectangle
      this.drawX = this.minX > this.clipX?this.minX:this.clipX;
      this.drawY = this.minY > this.clipY?this.minY:this.clipY;
      int right = this.minX + frameWidth < this.clipX + this.clipWidth?this.minX + frameWidth:this.clipX + this.clipWidth;
      // Negative sizes clamp to 0: sprite x 70..110 inside clip x 80..100 gives drawX 80 and
      // drawWidth 20.
      this.drawWidth = right - this.drawX < 0?0:right - this.drawX;
      int bottom = this.minY + frameHeight < this.clipY + this.clipHeight?this.minY + frameHeight:this.clipY + this.clipHeight;
      this.drawHeight = bottom - this.drawY < 0?0:bottom - this.drawY;
      this.iconX = 60 + this.data[position + 6];
      this.iconY = 100 + this.data[position + 7];
   }

   public int getPoints() {
      // Earlier hits score more: limit 20, tickCount 5 and factor 10 give (20 − 5 + 2) × 10 = 170;
      // a hit while rising has tickCount 0.
      return (this.timeLimit - this.tickCount + 2) * this.data[this.recordOffset + 2];
   }

   public boolean isAlive() {
      // Also true while hiding and during falling states 4 and 5.
      return this.state != 0 && this.active;
   }

   void draw(Graphics g, SpriteSheet[] sprites) {
      if(this.active) {
         if(this.dirty) {
            // Redraws the background, placed at y 100, inside the clip rectangle to erase the
            // previous frame.
            g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            g.drawImage(this.image, 0, 100, Graphics.TOP | Graphics.LEFT);
            this.dirty = false;
         }

         if(this.state != 0) {
            // The clip stays set to the visible sprite rectangle, so the effect image is clipped
            // by it as well.
            g.setClip(this.drawX, this.drawY, this.drawWidth, this.drawHeight);
            sprites[this.typeIndex].drawFrame(this.state - 1, g, this.minX, this.minY);
            this.dirty = true;
            if(this.effectFrame > 0 && this.effectFrame <= 6) {
               g.drawImage(effectImages[(this.effectFrame - 1) / 3], this.iconX, this.iconY, Graphics.HCENTER | Graphics.VCENTER);
            }
         }
      }

   }

}
