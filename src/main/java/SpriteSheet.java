/*
 * Splits a grid image into equal frames numbered down each column first, so frame f is at column f
 * / rows and row f % rows. With useSheet false the constructor copies every frame into its own
 * image. Otherwise the source is kept and drawn whole, shifted so that the wanted frame lands on
 * the target point, with a clip hiding the rest.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
   private int frameCols;
   private int frameRows;
   public int frameCount;
   public int frameHeight;
   public int frameWidth;
   public int imageWidth;
   public int imageHeight;
   public Image[] frames;
   public Image sheet;
   public boolean useSheet;

   public SpriteSheet(Image source, int cols, int rows, boolean useSheet) {
      this.useSheet = useSheet;
      this.imageWidth = source.getWidth();
      this.imageHeight = source.getHeight();
      this.frameCols = cols;
      this.frameRows = rows;
      this.frameCount = this.frameRows * this.frameCols;
      // Integer division: leftover pixels at the right or bottom edge belong to no frame.
      this.frameHeight = this.imageHeight / this.frameRows;
      this.frameWidth = this.imageWidth / this.frameCols;
      if(!this.useSheet) {
         this.frames = new Image[this.frameCount];
         int frame = 0;

         // Column outer, row inner, so the copy order matches the numbering used when drawing from
         // the sheet.
         for(int col = 0; col < this.frameCols; ++col) {
            for(int row = 0; row < this.frameRows; ++row) {
               this.frames[frame] = Image.createImage(this.frameWidth, this.frameHeight);
               this.frames[frame].getGraphics().drawImage(source, -col * this.frameWidth, -row * this.frameHeight, Graphics.TOP | Graphics.LEFT);
               ++frame;
            }
         }
      } else {
         this.sheet = source;
      }

   }

   public void drawClipped(int frame, Graphics g, int x, int y) {
      if(frame >= 0 && frame <= this.frameCount) {
         if(!this.useSheet) {
            g.drawImage(this.frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
         } else {
            int clipLeft = x;
            // Sets its own clip to the frame rectangle, trimmed at the left and top screen edges,
            // then restores the previous clip; it replaces the caller's clip rather than
            // intersecting it.
            int sheetX = x - frame / this.frameRows * this.frameWidth;
            int clipTop = y;
            int sheetY = y - this.frameHeight * (frame % this.frameRows);
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipWidth = g.getClipWidth();
            int oldClipHeight = g.getClipHeight();
            int width = this.frameWidth;
            int height = this.frameHeight;
            if(clipLeft < 0) {
               width += clipLeft;
               clipLeft = 0;
            }

            if(clipTop < 0) {
               height += clipTop;
               clipTop = 0;
            }

            g.setClip(clipLeft, clipTop, width, height);
            g.drawImage(this.sheet, sheetX, sheetY, Graphics.TOP | Graphics.LEFT);
            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
         }

      }
   }

   public void drawFrame(int frame, Graphics g, int x, int y) {
      if(frame >= 0 && frame <= this.frameCount) {
         if(!this.useSheet) {
            g.drawImage(this.frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
         } else {
            // Sets no clip, so the caller must clip to the frame. With 2 rows and 30×40 frames,
            // frame 3 is column 1, row 1, and the sheet is drawn at (x−30, y−40).
            int sheetX = x - frame / this.frameRows * this.frameWidth;
            int sheetY = y - this.frameHeight * (frame % this.frameRows);
            g.drawImage(this.sheet, sheetX, sheetY, Graphics.TOP | Graphics.LEFT);
         }

      }
   }
}
