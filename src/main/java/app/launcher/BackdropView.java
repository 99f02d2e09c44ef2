/*
 * Paints a launcher backdrop in one of two modes fixed at construction. Mode 0 fills a base
 * colour, then draws a background bitmap scaled to cover the view with a translucent tint, then a
 * foreground figure; the bitmap pair depends on whether the owner's currentPage is "home". Any
 * other mode draws the owner's logo bitmap fitted inside the view at its top-left corner. Bitmaps
 * and orientation are read from the owning SettingsPanel on every draw, so a null bitmap just
 * skips its layer.
 */
package app.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public final class BackdropView extends View {
   public final int mode;
   public final SettingsPanel owner;
   public final Paint paint;

   public BackdropView(SettingsPanel p, int mode) {
      super(p.activity);
      this.mode = mode;
      this.owner = p;
      // FILTER_BITMAP_FLAG smooths scaled bitmaps.
      this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
      switch(this.mode) {
         case 1:
            this.setContentDescription("Grand Theft Auto IV");
            break;
         default:
            // The backdrop is purely decorative.
            this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      }

   }

   @Override
   public final void onDraw(Canvas canvas) {
      switch(this.mode) {
         case 0:
            canvas.drawColor(0xffe4dfd5);
            boolean isHome = this.owner.currentPage.equals("home");
            Bitmap bg = isHome ? this.owner.skylineBitmap : this.owner.streetBitmap;
            if (bg != null) {
               // Scale the background to cover the whole view, centered.
               float scale = Math.max((float)this.getWidth() / bg.getWidth(), (float)this.getHeight() / bg.getHeight());
               float dw = bg.getWidth() * scale;
               float dh = bg.getHeight() * scale;
               // Centering splits the overflow evenly: a 1080x1920 view with a 1000x1000 bitmap
               // gives scale 1.92, a 1920x1920 draw and left -420, top 0.
               float left = (this.getWidth() - dw) / 2.0F;
               float top = (this.getHeight() - dh) / 2.0F;
               RectF dst = new RectF(left, top, left + dw, top + dh);
               canvas.drawBitmap(bg, null, dst, this.paint);
               // Washes the background with the base colour at low alpha; drawRect uses the same
               // paint, so the colour must be reset afterwards.
               this.paint.setColor(0x42e4dfd5);
               canvas.drawRect(0.0F, 0.0F, this.getWidth(), this.getHeight(), this.paint);
               // drawBitmap honours the paint's alpha, so leaving the tint colour set would fade
               // the foreground drawn next.
               this.paint.setColor(Color.WHITE);
            }

            Bitmap fg = isHome ? this.owner.nikoBitmap : this.owner.suitBitmap;
            if (fg != null) {
               // The height factor is 1.35 in landscape (taller than the view), 0.75 on the
               // portrait home page and 0.8 on other portrait pages; width keeps the aspect ratio,
               // e.g. height 1000 on portrait home gives 750, and a 400x600 bitmap then gets width
               // 500.
               float targetHeight = this.getHeight() * (this.owner.isLandscape() ? 1.35F : (isHome ? 0.75F : 0.8F));
               float targetWidth = targetHeight * fg.getWidth() / fg.getHeight();
               // Non-home pages keep the figure at the left edge.
               float left = 0.0F;
               if (isHome) {
                  if (this.owner.isLandscape()) {
                     left = this.getWidth() * 0.51F;
                  } else {
                     left = this.getWidth() * 0.4F;
                  }
               }

               float top;
               if (this.owner.isLandscape()) {
                  // In landscape the figure starts slightly above the top edge.
                  top = -this.getHeight() * 0.045F;
               } else {
                  top = this.getHeight() * 0.04F;
               }

               // Portrait non-home pages draw the figure at alpha 95; alpha is restored to 255
               // right after, because the paint is reused.
               this.paint.setAlpha(!this.owner.isLandscape() && !isHome ? 95 : 255);
               RectF dst = new RectF(left, top, left + targetWidth, top + targetHeight);
               canvas.drawBitmap(fg, null, dst, this.paint);
               this.paint.setAlpha(255);
            }

            return;
         default:
            Bitmap logo = this.owner.gameLogoBitmap;
            if (logo != null) {
               // Min keeps the whole logo visible: a 600x200 view and a 1200x300 logo give scale
               // 0.5 and a 600x150 draw.
               float scale = Math.min((float)this.getWidth() / logo.getWidth(), (float)this.getHeight() / logo.getHeight());
               RectF dst = new RectF(0.0F, 0.0F, logo.getWidth() * scale, logo.getHeight() * scale);
               canvas.drawBitmap(logo, null, dst, this.paint);
            }

            return;
      }
   }
}
