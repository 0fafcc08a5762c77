/*
 * Draws text, images, panels and backgrounds on a MIDP Graphics, and computes simple one-axis
 * layouts. Static tables hold the fonts, the images and their load ids for all callers, and
 * initResources must fill the fonts before any text call. Each instance wraps one Graphics
 * together with the screen size; bind swaps in a new Graphics and empties the clip stack, and
 * every pushClip must be paired with a popClip. Placement methods write their result into the
 * static rectBuffer, and the draw step then reads it from there, so the buffer holds only the
 * latest layout.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer
{
   private static final int[] KEY_COLORS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0xC00000, 0x00C000, 0x0000C0, 0xC0C000, 0xC000C0, 0x00C0C0};

   public static TextFont[] textFonts;
   public static Font[] systemFonts;

   public static Image[] images;
   /**
    * Load ids that run parallel to images; ensureImageLoaded skips any entry whose id is negative.
    */
   public static int[] imageIds;

   /**
    * Scratch x, y, width and height, shared by all instances and overwritten by each layout or
    * panel call.
    */
   public static int[] rectBuffer = new int[4];

   public static int fontHeight;
   public static int boldFontHeight;

   /**
    * Holds ten saved clips; more than ten unpopped pushes throw ArrayIndexOutOfBoundsException.
    */
   private int[][] clipStack;
   private int clipDepth;
   public Graphics graphics;
   public int width;
   public int height;

   public Renderer(Graphics graphics, int width, int height)
   {
      this.clipStack = new int[10][4];
      this.graphics = graphics;
      this.width = width;
      this.height = height;
   }

   public final void bind(Graphics graphics, int width, int height)
   {
      this.graphics = graphics;
      this.width = width;
      this.height = height;
      // Resetting the depth here drops any saves that an earlier use left unbalanced.
      this.clipDepth = 0;
   }

   public final void clipToBounds()
   {
      this.graphics.setClip(0, 0, this.width, this.height);
   }

   public final void pushClip()
   {
      int[] saved = this.clipStack[this.clipDepth++];
      saved[0] = this.graphics.getClipX();
      saved[1] = this.graphics.getClipY();
      saved[2] = this.graphics.getClipWidth();
      saved[3] = this.graphics.getClipHeight();
   }

   public final void popClip()
   {
      int[] saved = this.clipStack[--this.clipDepth];
      this.graphics.setClip(saved[0], saved[1], saved[2], saved[3]);
   }

   /**
    * Clamps the rectangle to the screen and sets it as the clip, replacing the current clip rather
    * than intersecting with it. Example: x -10 and w 30 give left 0 and w 20. The clip is set even
    * when it is empty; the result tells whether anything can be drawn.
    */
   public final boolean setClipRect(int x, int y, int w, int h)
   {
      int left;
      if((left = x) < 0)
      {
         w += x;
         left = 0;
      }

      int top;
      if((top = y) < 0)
      {
         h += y;
         top = 0;
      }

      if(left + w > this.width)
      {
         w = this.width - left;
      }

      if(top + h > this.height)
      {
         h = this.height - top;
      }

      this.graphics.setClip(left, top, w, h);
      if(w > 0 && h > 0)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   // Intersects the given rectangle with the current clip.
   private void intersectClip(int x, int y, int w, int h)
   {
      // When the clip starts left of x, clipWidth shrinks to the part of the clip right of x, and
      // w is then capped by it. Example: a clip at x 10 with width 50 and a rectangle at x 30 with
      // width 40 give dx -20 and clipWidth 30, so w is capped to 30 and covers 30 to 60.
      int clipWidth = this.graphics.getClipWidth();
      int clipHeight = this.graphics.getClipHeight();
      int dx;
      if((dx = this.graphics.getClipX() - x) > 0)
      {
         x += dx;
         w -= dx;
      }
      else
      {
         clipWidth += dx;
      }

      int dy;
      if((dy = this.graphics.getClipY() - y) > 0)
      {
         y += dy;
         h -= dy;
      }
      else
      {
         clipHeight += dy;
      }

      int overflowX;
      if((overflowX = w - clipWidth) > 0)
      {
         w -= overflowX;
      }

      int overflowY;
      if((overflowY = h - clipHeight) > 0)
      {
         h -= overflowY;
      }

      if(w > 0 && h > 0)
      {
         this.graphics.setClip(x, y, w, h);
      }
      else
      {
         // An empty intersection becomes a zero-size clip, so nothing is drawn.
         this.graphics.setClip(0, 0, 0, 0);
      }
   }

   public static final int getFontHeight(int font)
   {
      return textFonts[font].getHeight();
   }

   public static final int getCharWidth(char c, int font)
   {
      return textFonts[font].charWidth(c);
   }

   public static final int getCharAdvance(char c, int font)
   {
      return textFonts[font].charWidth(c);
   }

   public static final int getStringWidth(String text, int font)
   {
      return textFonts[font].stringWidth(text);
   }

   public static final String[] wrapText(String text, int maxWidth, int font)
   {
      return Gradient.wrapText(text, textFonts[font], maxWidth);
   }

   public final void drawChar(char c, int x, int y, int font)
   {
      textFonts[font].drawChar(this.graphics, c, x, y, Graphics.TOP | Graphics.LEFT);
   }

   private void drawStringAligned(String text, int x, int y, int font, int anchor)
   {
      // Text cannot be anchored at VCENTER, so shift up by half the font height instead.
      if((anchor & Graphics.VCENTER) != 0)
      {
         // Example: a 12-pixel font moves up by 6, so the middle of the text sits at y.
         y -= getFontHeight(font) / 2;
         // Clears the VCENTER bit so adjustFlags falls back to TOP.
         anchor &= ~Graphics.VCENTER;
      }

      int flags = adjustFlags(anchor);
      textFonts[font].drawString(this.graphics, text, x, y, flags);
   }

   public final void drawString(String text, int x, int y, int font)
   {
      this.drawStringAligned(text, x, y, font, Graphics.TOP | Graphics.LEFT);
   }

   public final void drawStringInBox(String text, int x, int y, int font, int align)
   {
      int textWidth = getStringWidth(text, font);
      int textHeight = getFontHeight(font);
      layoutBox(rectBuffer, x, y, textWidth, textHeight, 0, align);
      this.drawStringAligned(text, rectBuffer[0], rectBuffer[1], font, Graphics.TOP | Graphics.LEFT);
   }

   public final void drawStringInBoxAnchored(String text, int x, int y, int font, int anchor, int align)
   {
      int textWidth = getStringWidth(text, font);
      int textHeight = getFontHeight(font);
      layoutBox(rectBuffer, x, y, textWidth, textHeight, 0, align);
      // The anchor applies at the laid-out corner, so anything other than TOP|LEFT moves the text
      // off the box; HCENTER, for example, centres it on the box's left edge.
      this.drawStringAligned(text, rectBuffer[0], rectBuffer[1], font, anchor);
   }

   /**
    * Places the box within the renderer's full width and height, offset by x and y. Align uses the
    * anchor bits HCENTER, RIGHT, VCENTER and BOTTOM; otherwise margin from left or top.
    * Example: width 240, box 100, align HCENTER, x 0 gives left 70.
    */
   private void layoutBox(int[] rect, int x, int y, int boxWidth, int boxHeight, int margin, int align)
   {
      rect[2] = boxWidth;
      rect[3] = boxHeight;
      int freeWidth = this.width - boxWidth;
      int left;
      if((align & Graphics.HCENTER) != 0)
      {
         left = x + freeWidth / 2;
      }
      else if((align & Graphics.RIGHT) != 0)
      {
         // With RIGHT the margin is kept from the right edge: width 240, box 100 and margin 4 give
         // left x + 136.
         left = x + (freeWidth - margin);
      }
      else
      {
         left = x + margin;
      }

      int freeHeight = this.height - boxHeight;
      int top;
      if((align & Graphics.VCENTER) != 0)
      {
         top = y + freeHeight / 2;
      }
      else if((align & Graphics.BOTTOM) != 0)
      {
         top = y + (freeHeight - margin);
      }
      else
      {
         top = y + margin;
      }

      rect[0] = left;
      rect[1] = top;
   }

   // Scales the rectangle around its centre; 8192 is full size.
   private static void scaleRect(int[] rect, int scale)
   {
      // Example: 0,0,100,50 at scale 4096 becomes 25,12,50,25, because integer division truncates.
      int scaledWidth = scale * rect[2] / 8192;
      int scaledHeight = scale * rect[3] / 8192;
      rect[0] += (rect[2] - scaledWidth) / 2;
      rect[1] += (rect[3] - scaledHeight) / 2;
      rect[2] = scaledWidth;
      rect[3] = scaledHeight;
   }

   public final void drawBackground(int imageIndex, int color)
   {
      this.drawBackgroundImage(imageIndex, color);
   }

   private void drawBackgroundImage(int imageIndex, int color)
   {
      // The clip is saved and restored because both paths below change it.
      this.pushClip();
      // Index 42 skips the images and fills the whole screen with color.
      if(imageIndex != 42)
      {
         Image image;
         int imageWidth = (image = images[imageIndex]).getWidth();
         int imageHeight = image.getHeight();
         // An image of exactly screen size is drawn once; any other size is rebuilt from slices of
         // heights 38, 153 and 65.
         if(this.width == imageWidth && this.height == imageHeight)
         {
            this.graphics.drawImage(image, 0, 0, 0);
         }
         else
         {
            this.tileHorizontally(imageIndex, 38, 153, 65);
         }
      }
      else
      {
         this.clipToBounds();
         this.fillClip(color);
      }

      this.popClip();
   }

   public final void drawImage(int imageIndex, int x, int y)
   {
      this.graphics.drawImage(images[imageIndex], x, y, 0);
   }

   public final void drawImageAligned(int imageIndex, int x, int y, int anchor, int align)
   {
      this.drawImageAt(images[imageIndex], x, y, 0, anchor, align);
   }

   public final void drawTiledImage(int imageIndex, int cellWidth, int cellHeight, int frame, int x, int y)
   {
      // Cells lying wholly off screen return before the clip is touched.
      if(x + cellWidth < 0 || y + cellHeight < 0 || x >= this.width || y >= this.height)
      {
         return;
      }

      Image image = images[imageIndex];
      this.pushClip();
      // Frames run down each column first. A 64-pixel-high sheet with 16-pixel cells has 4 rows,
      // so frame 6 is column 1, row 2, and the sheet is drawn at x - 16, y - 32 to put that cell
      // at x, y.
      int rows = image.getHeight() / cellHeight;
      int column = frame / rows;
      int row = frame % rows;
      // Intersecting keeps the caller's clip as a limit, and the pop restores it.
      this.intersectClip(x, y, cellWidth, cellHeight);
      this.graphics.drawImage(image, x - column * cellWidth, y - row * cellHeight, 0);
      this.popClip();
   }

   public final void drawSpriteCell(int imageIndex, int cellWidth, int cellHeight, int frame, int x, int y)
   {
      Image image;
      if((image = images[imageIndex]) == null)
      {
         // A missing image is painted as a coloured rectangle instead of being skipped.
         this.drawPlaceholder(imageIndex, frame, x, y, cellWidth, cellHeight);
      }
      else
      {
         int rows = image.getHeight() / cellHeight;
         int column = frame / rows;
         int row = frame % rows;
         // This replaces the clip and leaves it set to the cell afterwards.
         if(this.setClipRect(x, y, cellWidth, cellHeight))
         {
            this.graphics.drawImage(image, x - column * cellWidth, y - row * cellHeight, 0);
         }
      }
   }

   public final void drawBorderBox(int x, int y, int w, int h, int fillColor, int borderColor)
   {
      // The interior goes through fillColorRect, so an alpha byte gives a line-shaded fill. The
      // four edges stop one pixel short of each end, which leaves the corner pixels unpainted.
      this.fillColorRect(x + 1, y + 1, w - 2, h - 2, fillColor);
      this.graphics.setColor(borderColor);
      this.graphics.fillRect(x, y + 1, 1, h - 2);
      this.graphics.fillRect(x + 1, y, w - 2, 1);
      this.graphics.fillRect(x + w - 1, y + 1, 1, h - 2);
      this.graphics.fillRect(x + 1, y + h - 1, w - 2, 1);
   }

   // The image holds a top, middle and bottom slice; the middle is centred and the others repeated outwards.
   private void tileHorizontally(int imageIndex, int topHeight, int middleHeight, int bottomHeight)
   {
      Image image;
      int imageWidth = (image = images[imageIndex]).getWidth();
      // Example on a 320-high screen: middleTop is 83, top slices go up at 45, 7 and -31, and
      // bottom slices go down at 236 and 301.
      int middleTop = (this.height - middleHeight) / 2;
      int column = 0;

      while(column < this.width)
      {
         this.graphics.setClip(column, middleTop, imageWidth, middleHeight);
         // Shifting the image up by topHeight puts its middle slice inside the clip.
         this.graphics.drawImage(image, column, middleTop - topHeight, 0);

         int top = middleTop;
         while(top > 0)
         {
            top -= topHeight;
            this.graphics.setClip(column, top, imageWidth, topHeight);
            this.graphics.drawImage(image, column, top, 0);
         }

         for(int bottom = middleTop + middleHeight; bottom < this.height; bottom += bottomHeight)
         {
            this.graphics.setClip(column, bottom, imageWidth, bottomHeight);
            // Shifting the image up by topHeight + middleHeight puts its bottom slice in the clip.
            // The clip is left on the last slice drawn, and drawBackgroundImage restores it.
            this.graphics.drawImage(image, column, bottom - (topHeight + middleHeight), 0);
         }

         column += imageWidth;
      }
   }

   private void drawImageAt(Image image, int x, int y, int margin, int anchor, int align)
   {
      int imageWidth = image.getWidth();
      int imageHeight = image.getHeight();
      this.layoutBox(rectBuffer, x, y, imageWidth, imageHeight, margin, align);
      int flags = adjustFlags(anchor);
      this.graphics.drawImage(image, rectBuffer[0], rectBuffer[1], flags);
   }

   // Defaults to LEFT and TOP when no horizontal or vertical anchor is set.
   private static int adjustFlags(int anchor)
   {
      int flags = anchor;
      if((flags & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) == 0)
      {
         flags |= Graphics.LEFT;
      }

      if((flags & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
      {
         flags |= Graphics.TOP;
      }

      return flags;
   }

   // A colour with an alpha byte is drawn as spaced horizontal lines.
   private void fillColorRect(int x, int y, int w, int h, int color)
   {
      // A zero top byte means one solid fill.
      if((color & -16777216) == 0)
      {
         this.graphics.setColor(color);
         this.graphics.fillRect(x, y, w, h);
      }
      else
      {
         int step;
         if((step = color >>> 24) > 0)
         {
            // A higher alpha gives denser lines: 128 gives step 2, which paints every other row,
            // and 255 gives step 1, a solid fill. MIDP setColor ignores the top byte, so the lines
            // use only the RGB part.
            step = 256 / step;
            this.graphics.setColor(color);
            int bottom = h + y;

            for(int line = y; line < bottom; line += step)
            {
               this.graphics.fillRect(x, line, w, 1);
            }
         }

      }
   }

   public final void fillRect(int[] rect, int color)
   {
      this.graphics.setColor(color);
      this.graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
   }

   private void fillClip(int color)
   {
      this.graphics.setColor(color);
      // Fills exactly the current clip, so callers set the clip first.
      this.graphics.fillRect(this.graphics.getClipX(), this.graphics.getClipY(), this.graphics.getClipWidth(), this.graphics.getClipHeight());
   }

   public final void drawPanel(int x, int y, int w, int h, int imageIndex, int fillColor, int borderColor, int scale)
   {
      rectBuffer[0] = x;
      rectBuffer[1] = y;
      rectBuffer[2] = w;
      rectBuffer[3] = h;
      // A scale of 8192 or more keeps the given size; a smaller one shrinks the rectangle around
      // its centre within rectBuffer.
      if(scale < 8192)
      {
         scaleRect(rectBuffer, scale);
      }

      this.drawPanelAt(rectBuffer, imageIndex, fillColor, borderColor);
   }

   private void drawPanelAt(int[] rect, int imageIndex, int fillColor, int borderColor)
   {
      this.drawPanelImages(rect[0], rect[1], rect[2], rect[3], imageIndex, fillColor, borderColor);
   }

   // The image's four quarters are used as the panel's corners.
   private void drawPanelImages(int x, int y, int w, int h, int imageIndex, int fillColor, int borderColor)
   {
      Image image;
      int imageWidth = (image = images[imageIndex]).getWidth();
      int imageHeight = image.getHeight();
      int halfWidth = imageWidth >> 1;
      int halfHeight = imageHeight >> 1;
      // Nothing is drawn when the rectangle is smaller than the corner image in either direction.
      if(w >= imageWidth && h >= imageHeight)
      {
         // Three fills cover the side strips between the corners and the full-height centre,
         // leaving the corner areas for the image.
         this.graphics.setColor(fillColor);
         this.graphics.fillRect(x, y + halfHeight, halfWidth, h - imageHeight);
         this.graphics.fillRect(x + halfWidth, y, w - imageWidth, h);
         this.graphics.fillRect(x + w - halfWidth, y + halfHeight, halfWidth, h - imageHeight);
         this.graphics.setColor(borderColor);
         this.graphics.fillRect(x, y + halfHeight, 1, h - imageHeight);
         this.graphics.fillRect(x + w - 1, y + halfHeight, 1, h - imageHeight);
         this.graphics.fillRect(x + halfWidth, y, w - imageWidth, 1);
         this.graphics.fillRect(x + halfWidth, y + h - 1, w - imageWidth, 1);
         this.pushClip();
         // Each clip shows one quarter, and the image is offset so that quarter lands in the
         // matching corner; the right corners, for example, draw it at x + w - imageWidth.
         this.graphics.setClip(x, y, halfWidth, halfHeight);
         this.graphics.drawImage(image, x, y, 0);
         this.graphics.setClip(x + w - halfWidth, y, halfWidth, halfHeight);
         this.graphics.drawImage(image, x + w - imageWidth, y, 0);
         this.graphics.setClip(x, y + h - halfHeight, halfWidth, halfHeight);
         this.graphics.drawImage(image, x, y + h - imageHeight, 0);
         this.graphics.setClip(x + w - halfWidth, y + h - halfHeight, halfWidth, halfHeight);
         this.graphics.drawImage(image, x + w - imageWidth, y + h - imageHeight, 0);
         this.popClip();
      }
   }

   public final void drawFramedBox(int x, int y, int w, int h)
   {
      Gradient.fillGradient(this.graphics, x, y, w, h, 10397814, 12632627, 4);

      FrameRenderer.drawFrame(this.graphics, x, y, w, h, 0);
   }

   public final void drawTextBlock(Gradient block, int x, int y, int align, int progress, int total)
   {
      // The block's own width and height set the box size, and align places the box within the
      // screen.
      this.layoutBox(rectBuffer, x, y, block.width, block.height, 0, align);
      this.drawGrowingBlock(block, rectBuffer, progress, total);
   }

   // While progress is below total the box grows and the content is not drawn yet.
   private void drawGrowingBlock(Gradient block, int[] rect, int progress, int total)
   {
      boolean growing = progress < total;
      if(growing)
      {
         // Example: progress 1 of 4 gives scale 2048, a quarter-size box around the same centre.
         scaleRect(rect, progress * 8192 / total);
      }

      // A frame one pixel or less across is skipped.
      if(rect[2] > 1 && rect[3] > 1)
      {
         this.drawFramedBox(rect[0], rect[1], rect[2], rect[3]);
      }

      if(!growing)
      {
         // Content is drawn only once progress reaches total, at the full-size position.
         block.draw(this.graphics, rect[0], rect[1]);
      }

   }

   // Stands in for a missing image with a colour derived from the image and frame.
   private void drawPlaceholder(int imageIndex, int frame, int x, int y, int w, int h)
   {
      // The seed combines the index and the frame; image 3 with frame 5, for example, gives 773.
      Rng.setSeed(imageIndex * 256 + frame, 4);
      this.graphics.setColor(Rng.next(16777215));
      this.graphics.fillRect(x, y, w, h);
   }

   public static final void initResources(int imageCount)
   {
      if(Resources.normalFont != null && Resources.boldFont != null)
      {
         // Bitmap fonts are taken only when no font table exists yet; an existing table is kept.
         if(textFonts == null)
         {
            textFonts = new TextFont[2];
            textFonts[0] = Resources.normalFont;
            textFonts[1] = Resources.boldFont;
         }
      }
      else if(textFonts == null)
      {
         systemFonts = new Font[2];
         systemFonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
         systemFonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
         // The text helpers read textFonts, so the system fonts stand in there, in the bitmap
         // fonts' colours.
         textFonts = new TextFont[2];
         textFonts[0] = new TextFont(systemFonts[0], 0x202020);
         textFonts[1] = new TextFont(systemFonts[1], 0xFFFFFF);
      }

      boldFontHeight = getFontHeight(1);
      fontHeight = getFontHeight(0);
      // A positive count allocates a fresh array and drops any loaded images; zero or less keeps
      // the current array.
      if(imageCount > 0)
      {
         images = new Image[imageCount];
      }

   }

   public static void ensureImageLoaded(int imageIndex)
   {
      // Loads lazily on first use, and later calls reuse the stored image.
      if(images[imageIndex] == null && imageIds[imageIndex] >= 0)
      {
         images[imageIndex] = ImageLoader.loadImage(imageIds[imageIndex]);
      }
   }

   public static final int[] distribute(int[] sizes, int[] weights, int total)
   {
      // A maxGap of 0 leaves the gaps uncapped.
      return distributeWithMax(sizes, weights, total, 0);
   }

   // Positive weights share the free space; non-positive weights are fixed gaps.
   public static final int[] distributeWithMax(int[] sizes, int[] weights, int total, int maxGap)
   {
      // weights needs count + 1 entries, one for each gap before an item plus one after the last
      // item. The result has count + 2 entries: the leading offset, the start of each item, and
      // the end of the trailing gap.
      int count = sizes.length;
      int[] positions = new int[count + 2];
      int remaining = total;

      for(int i = 0; i < count; ++i)
      {
         remaining -= sizes[i];
      }

      int totalWeight = 0;
      for(int i = 0; i < count + 1; ++i)
      {
         if(weights[i] > 0)
         {
            totalWeight += weights[i];
         }
      }

      int offset = 0;
      // Example: free 50 over total weight 4 gives 12 per unit, which is above a maxGap of 10. The
      // excess of 10 is split, so offset becomes 5 and remaining 40, which centres the capped
      // layout.
      if(maxGap > 0 && remaining / totalWeight > maxGap)
      {
         int excess = remaining - maxGap * totalWeight;
         offset = excess / 2;
         remaining -= excess;
      }

      positions[0] = offset;

      for(int i = 0; i < count; ++i)
      {
         int gap;
         if(weights[i] > 0)
         {
            // Dividing by the weight still left passes rounding remainders on to later gaps.
            // Example: sizes 20 and 30 with weights 1, 2 and 1 in a total of 100 leave 50 free;
            // the gaps are 12 and 25, the items start at 12 and 57, and the end is 100.
            gap = remaining * weights[i] / totalWeight;
            totalWeight -= weights[i];
         }
         else
         {
            // A non-positive weight is a fixed gap of its magnitude, taken from the free space but
            // not counted in the weight sum.
            gap = -weights[i];
         }

         int position = offset + gap;
         remaining -= gap;
         positions[i + 1] = position;
         offset = position + sizes[i];
      }

      // Whatever free space remains becomes the trailing gap.
      positions[count + 1] = offset + remaining;
      return positions;
   }

   public static int[] computeSpacing(int count, int itemSize, int total, int maxGap)
   {
      // The result holds the start offset, the item size and the stride from one item to the next.
      int[] result = new int[3];
      result[1] = itemSize;
      int free = total - count * itemSize;
      int gap = free;
      if(count > 1)
      {
         // Example: 4 items of 30 in 200 give free 80, gap 26, stride 56 and start (200 - 198) / 2
         // = 1. A single item keeps the whole free space as its gap and starts centred at (total -
         // itemSize) / 2.
         gap = free / (count - 1);
      }

      if(free < 0 && gap > 1)
      {
         --gap;
      }

      // The start is computed from the final gap, so a capped gap stays centred.
      if(maxGap > 0 && gap > maxGap)
      {
         gap = maxGap;
      }

      result[0] = (total - (gap * (count - 1) + itemSize * count)) / 2;
      result[2] = gap + itemSize;
      return result;
   }

   public static boolean fitSpacing(int[] positions, int[] sizes, int first, int last, int minSpan)
   {
      // The span runs from positions[first] to positions[last] plus sizes[last - 1]; in the layout
      // that distributeWithMax returns, that is the end of item last - 1.
      int span = positions[last] + sizes[last - 1] - positions[first];
      boolean fits = true;
      if(span < minSpan)
      {
         // Half the shortfall moves the entries before first to the left and the entries after
         // last to the right; entries first through last stay in place.
         int shift = (minSpan - span) / 2;
         if(positions[0] - shift < 0)
         {
            // The left shift is clamped so positions[0] does not go below zero, and false reports
            // that the clamp was applied.
            fits = false;
            shift = positions[0];
         }

         for(int i = 0; i < first; ++i)
         {
            positions[i] -= shift;
         }

         for(int i = last + 1; i < positions.length; ++i)
         {
            positions[i] += shift;
         }
      }

      return fits;
   }
}
