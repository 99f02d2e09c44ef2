package app.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * Mode 0 draws the screen backdrop with a background and a foreground figure. Any other mode draws
 * the game logo.
 */
public final class BackdropView extends View {
   public final int mode;
   public final SettingsPanel owner;
   public final Paint paint;

   public BackdropView(SettingsPanel p, int mode) {
      super(p.activity);
      this.mode = mode;
      this.owner = p;
      // Flags 3 are ANTI_ALIAS_FLAG plus FILTER_BITMAP_FLAG, which smooths scaled bitmaps.
      this.paint = new Paint(3);
      switch(this.mode) {
         case 1:
            this.setContentDescription("Grand Theft Auto IV");
            break;
         default:
            // IMPORTANT_FOR_ACCESSIBILITY_NO (2): the backdrop is purely decorative.
            this.setImportantForAccessibility(2);
      }

   }

   @Override
   public final void onDraw(Canvas canvas) {
      switch(this.mode) {
         case 0:
            canvas.drawColor(-1777707);
            SettingsPanel p = this.owner;
            // The home screen uses one pair of bitmaps and every other screen the other pair. A
            // null bitmap is simply skipped.
            boolean isHome = p.currentPage.equals("home");
            Bitmap bg = isHome ? p.skylineBitmap : p.streetBitmap;
            Paint pt = this.paint;
            if (bg != null) {
               // Scale the background to cover the whole view, centered.
               float scale = Math.max((float)this.getWidth() / (float)bg.getWidth(), (float)this.getHeight() / (float)bg.getHeight());
               float dw = (float)bg.getWidth() * scale;
               float dh = (float)bg.getHeight() * scale;
               float left = ((float)this.getWidth() - dw) / 2.0F;
               float top = ((float)this.getHeight() - dh) / 2.0F;
               RectF dst = new RectF(left, top, left + dw, top + dh);
               canvas.drawBitmap(bg, (Rect)null, dst, pt);
               // The tint overlay is drawn only when a background exists. Afterwards the color is
               // restored because the paint is shared with the foreground.
               pt.setColor(1122295765);
               canvas.drawRect(0.0F, 0.0F, (float)this.getWidth(), (float)this.getHeight(), pt);
               pt.setColor(-1);
            }

            Bitmap fg = isHome ? p.nikoBitmap : p.suitBitmap;
            if (fg != null) {
               // In landscape the figure is 1.35 times the view height, so it overflows and is
               // cropped. Width keeps the bitmap's aspect ratio.
               float targetHeight = (float)this.getHeight() * (p.isLandscape() ? 1.35F : (isHome ? 0.75F : 0.8F));
               float targetWidth = targetHeight * (float)fg.getWidth() / (float)fg.getHeight();
               float left = 0.0F;
               if (isHome) {
                  if (p.isLandscape()) {
                     left = (float)this.getWidth() * 0.51F;
                  } else {
                     left = (float)this.getWidth() * 0.4F;
                  }
               }

               float top;
               if (p.isLandscape()) {
                  // A negative top shifts the landscape figure upward, cutting off part of its top
                  // edge.
                  top = -((float)this.getHeight()) * 0.045F;
               } else {
                  top = (float)this.getHeight() * 0.04F;
               }

               // The figure is faded only in portrait off the home screen. Alpha is reset to 255
               // after drawing.
               pt.setAlpha(!p.isLandscape() && !isHome ? 95 : 255);
               RectF dst = new RectF(left, top, left + targetWidth, top + targetHeight);
               canvas.drawBitmap(fg, (Rect)null, dst, pt);
               pt.setAlpha(255);
            }

            return;
         default:
            SettingsPanel st = this.owner;
            if (st.gameLogoBitmap != null) {
               // Fit scaling uses the smaller ratio, so the whole logo stays visible, anchored
               // top-left.
               float scale = Math.min((float)this.getWidth() / (float)st.gameLogoBitmap.getWidth(), (float)this.getHeight() / (float)st.gameLogoBitmap.getHeight());
               RectF dst = new RectF(0.0F, 0.0F, (float)st.gameLogoBitmap.getWidth() * scale, (float)st.gameLogoBitmap.getHeight() * scale);
               canvas.drawBitmap(st.gameLogoBitmap, (Rect)null, dst, this.paint);
            }

            return;
      }
   }
}
