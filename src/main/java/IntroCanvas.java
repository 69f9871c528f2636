/*
 * Plays the start-up sequence as a state machine driven by a 50 ms timer. run moves stage through
 * 0 and 1 (two centred images on white, 15 ticks each), 2 (the logo with a ball hopping along four
 * waypoints, 50 ticks), 3 (a splash on dark red, 35 ticks) and 4, where it stops its timer, drops
 * its images and hands over to the midlet's main menu. paint draws whichever stage is current. Any
 * key or pointer press jumps straight to stage 4, and the next tick finishes the intro.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroCanvas extends Canvas implements Runnable {
   private RepeatingTask timer;
   /**
    * Ball waypoints as {x, y} pairs in 256ths of the logo width and height; four pairs give three
    * path segments.
    */
   private static final int[][] ballPoints = new int[][]{{19, 24}, {105, 82}, {200, 82}, {240, 32}};
   int stage;
   /**
    * Ticks left in the current stage; run decrements it and the stage ends once it reaches zero.
    */
   public int stageTimer;
   /**
    * While true, stage 2 keeps counting down but the ball stops moving.
    */
   public boolean paused;
   public KujuMidlet midlet;
   Image splashImage;
   Image logoImage;
   Image cmccImage;
   Image bbxImage;
   Image ballSprite;
   int logoY;
   int ballX;
   int ballY;
   /**
    * Waypoints in pixels, relative to the logo's top-left corner.
    */
   int[] ballXs;
   int[] ballYs;
   int step;
   /**
    * Index of the waypoint the ball last passed; 3 means the ball has reached the end.
    */
   int segment;

   IntroCanvas(KujuMidlet midlet) {
      this.loadImages();
      this.midlet = midlet;
   }

   void loadImages() {
      try {
         this.logoImage = Image.createImage("/kujulogo60.png");
         this.cmccImage = Image.createImage("/cmcc.png");
         this.bbxImage = Image.createImage("/bbx.png");
         this.ballSprite = Image.createImage("/kujuball60.png");
         this.splashImage = Image.createImage("/splash.png");
      } catch (IOException e) {
         // On a load failure the logo and ball become blank 1×1 images, so the path arithmetic
         // below still has sizes to work with.
         this.logoImage = Image.createImage(1, 1);
         this.ballSprite = Image.createImage(1, 1);
      }

      int logoWidth = this.logoImage.getWidth();
      int logoHeight = this.logoImage.getHeight();
      this.logoY = (this.getHeight() >> 1) - (logoHeight >> 1);
      this.ballXs = new int[4];
      this.ballYs = new int[4];
      // Integer division: a 100-pixel logo gives a step of 4, and a logo under 25 pixels wide
      // gives 0.
      this.step = logoWidth / 25;

      // path points are given in 1/256 of the logo size
      for(int i = 0; i < this.ballXs.length; ++i) {
         // Multiplication binds before the shift, so a 100×100 logo gives x waypoints 7, 41, 78,
         // 93 and y waypoints 9, 32, 32, 12.
         this.ballXs[i] = logoWidth * ballPoints[i][0] >> 8;
         this.ballYs[i] = logoHeight * ballPoints[i][1] >> 8;
      }

      this.segment = 0;
      this.ballX = this.ballXs[0];
      this.ballY = this.ballYs[0];
      // The first stage lasts 15 ticks, 0.75 s at the 50 ms period.
      this.stageTimer = 15;
   }

   void paintCmcc(Graphics g) {
      // -1 selects white (0xFFFFFF); the fill covers a fixed 240×240 area whatever the canvas
      // size.
      g.setColor(-1);
      g.fillRect(0, 0, 240, 240);
      g.drawImage(this.cmccImage, 120, 128, Graphics.HCENTER | Graphics.VCENTER);
   }

   void paintBbx(Graphics g) {
      g.setColor(-1);
      g.fillRect(0, 0, 240, 240);
      g.drawImage(this.bbxImage, 120, 128, Graphics.HCENTER | Graphics.VCENTER);
   }

   void paintLogo(Graphics g) {
      g.setColor(-1);
      g.fillRect(0, 0, 240, 240);
      g.drawImage(this.logoImage, (this.getWidth() - this.logoImage.getWidth()) / 2, this.logoY, Graphics.TOP | Graphics.LEFT);
      // The ball uses the logo's horizontal margin and is centred on (ballX, ballY), which are
      // logo-relative.
      g.drawImage(this.ballSprite, this.ballX - (this.ballSprite.getWidth() >> 1) + (this.getWidth() - this.logoImage.getWidth()) / 2, this.logoY + this.ballY - (this.ballSprite.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
   }

   void moveBall() {
      if(this.segment < this.ballXs.length - 1) {
         // The segment advances as soon as the next step would reach the next waypoint: with
         // waypoints 7 and 41 and step 4, the ball at 39 moves into segment 1 and on to 43.
         if(this.ballX + this.step >= this.ballXs[this.segment + 1]) {
            ++this.segment;
         }

         // Clamped so the ball ends exactly on the last waypoint.
         this.ballX = Math.min(this.ballX + this.step, this.ballXs[this.ballXs.length - 1]);
         this.ballY = this.ballYAt(this.ballX, this.segment == 1, this.segment == 2);
         this.repaint(0, 0, 240, 240);
      }

   }

   void releaseImages() {
      this.logoImage = null;
      this.cmccImage = null;
      this.bbxImage = null;
      this.splashImage = null;
      this.ballSprite = null;
      this.ballXs = null;
      this.ballYs = null;
      System.gc();
   }

   /**
    * Gives y on a parabola over the current segment; this.segment sets the span and the flags pick
    * the curve. Segment 0 runs from ballYs[0] at its start to ballYs[1] at its end. Segment 1 has
    * ballYs[1] at both ends and ballYs[0] at mid-span. Segment 2 runs from ballYs[2] to ballYs[3].
    */
   int ballYAt(int x, boolean secondSegment, boolean thirdSegment) {
      if(this.segment >= this.ballYs.length - 1) {
         return this.ballYs[this.ballYs.length - 1];
      } else {
         int span = this.ballXs[this.segment + 1] - this.ballXs[this.segment];
         int dx = Math.min(span, x - this.ballXs[this.segment]);
         int height;
         int baseY;
         int divisor;
         if(secondSegment) {
            height = this.ballYs[1] - this.ballYs[0];
            baseY = this.ballYs[1] - height;
            divisor = (span >> 1) * (span >> 1);
            // With the 100-pixel example (span 37, half 18, height 23, base 9), x = 41 gives dx
            // −18 and y 32, and x = 59 gives dx 0 and y 9.
            dx -= span >> 1;
         } else if(thirdSegment) {
            height = this.ballYs[2] - this.ballYs[3];
            baseY = this.ballYs[3];
            dx -= span;
            divisor = span * span;
         } else {
            height = this.ballYs[1] - this.ballYs[0];
            baseY = this.ballYs[0];
            divisor = span * span;
         }

         // min caps the offset at height, which the halved divisor can exceed: dx 19 gives
         // 361·23/324 = 25, capped to 23.
         return baseY + Math.min(height, dx * dx * height / divisor);
      }
   }

   public void paint(Graphics g) {
      if(this.stage == 0) {
         this.paintCmcc(g);
      }

      if(this.stage == 1) {
         this.paintBbx(g);
      }

      // Stages 2 and 3 are drawn only while the timer exists; stages 0 and 1 are drawn regardless.
      if(this.timer != null) {
         if(this.stage == 2) {
            this.paintLogo(g);
         } else if(this.stage == 3) {
            g.setColor(153, 0, 0);
            g.fillRect(0, 0, 240, 240);
            g.drawImage(this.splashImage, (240 - this.splashImage.getWidth()) / 2, (240 - this.splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
         }
      }

   }

   public void startTimer() {
      // Repeated calls keep a single timer, which calls run every 50 ms on its own thread.
      if(this.timer == null) {
         this.timer = new RepeatingTask(this, 50);
      }

   }

   public void stopTimer() {
      if(this.timer != null) {
         this.timer.cancelTimer();
      }

      // Cleared even when it was already null, so startTimer can create a fresh timer afterwards.
      this.timer = null;
   }

   public void run() {
      if(this.stage == 4) {
         // Cancelling the timer first ends the tick loop, so this branch runs once before the
         // images are dropped and the menu shown.
         this.stopTimer();
         this.releaseImages();
         this.midlet.showMainMenu();
      } else if(this.stage == 0) {
         --this.stageTimer;
         if(this.stageTimer <= 0) {
            this.stage = 1;
            this.stageTimer = 15;

            // Only the move to stage 1 repaints here; stage 2 first appears when moveBall repaints
            // on the following tick.
            this.repaint();
         }
      } else if(this.stage == 1) {
         --this.stageTimer;
         if(this.stageTimer <= 0) {
            this.stage = 2;
            this.stageTimer = 50;
         }
      } else if(this.stage == 2) {
         --this.stageTimer;
         if(this.stageTimer <= 0) {
            this.stage = 3;
            this.stageTimer = 35;
            this.repaint(0, 0, 240, 240);
         } else if(!this.paused) {
            this.moveBall();
         }
      } else if(this.stage == 3) {
         --this.stageTimer;
         if(this.stageTimer <= 0) {
            this.stage = 4;
         }
      }

   }

   public void pointerPressed(int x, int y) {
      // Any tap or key skips the rest of the intro.
      this.stage = 4;
   }

   public void keyPressed(int keyCode) {
      this.stage = 4;
   }
}
