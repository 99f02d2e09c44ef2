/*
 * Draws a small monochrome icon chosen by name as vector shapes on a 24-unit grid mapped onto the
 * bounds. The names are play, heart, cache, settings, back and check, and any other name draws a
 * circular arrow. setAlpha and setColorFilter act on one shared paint. draw captures the alpha
 * first and reapplies it after every temporary colour change, so an alpha set through setAlpha
 * survives across draws.
 */
package app.launcher;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public final class IconDrawable extends Drawable {
   public final Paint paint;
   public final String name;

   public IconDrawable(String name) {
      this.name = name;
      this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.paint.setColor(Color.WHITE);
   }

   // Icons are drawn on a 24x24 grid scaled to the bounds.
   @Override
   public final void draw(Canvas canvas) {
      // The saved count lets restoreToCount undo the translate and scale, plus the per-tooth saves
      // in the settings branch.
      int count = canvas.save();
      canvas.translate(this.getBounds().left, this.getBounds().top);
      // Non-square bounds stretch the icon, because x and y are scaled separately; stroke widths
      // below are in grid units and scale too.
      canvas.scale(this.getBounds().width() / 24.0F, this.getBounds().height() / 24.0F);
      this.paint.setStyle(Paint.Style.FILL);
      // setColor replaces alpha, so the current alpha is kept here and reapplied after each colour
      // switch.
      int alpha = this.paint.getAlpha();
      Path p = new Path();
      // Filled triangle pointing right.
      if (this.name.equals("play")) {
         p.moveTo(5.0F, 2.0F);
         p.lineTo(22.0F, 12.0F);
         p.lineTo(5.0F, 22.0F);
         p.close();
         canvas.drawPath(p, this.paint);
      } else if (this.name.equals("heart")) {
         p.moveTo(12.0F, 22.0F);
         p.cubicTo(7.0F, 17.0F, 0.0F, 12.0F, 1.0F, 6.0F);
         p.cubicTo(2.0F, -1.0F, 10.0F, -1.0F, 12.0F, 5.0F);
         p.cubicTo(15.0F, -1.0F, 23.0F, 0.0F, 23.0F, 7.0F);
         p.cubicTo(23.0F, 13.0F, 16.0F, 19.0F, 12.0F, 22.0F);
         canvas.drawPath(p, this.paint);
      } else if (this.name.equals("cache")) {
         // A cylinder made of a body rectangle and two end ovals, with dark arcs drawn on top as
         // ring lines.
         canvas.drawRect(3.0F, 5.0F, 21.0F, 19.0F, this.paint);
         canvas.drawOval(3.0F, 15.0F, 21.0F, 23.0F, this.paint);
         canvas.drawOval(3.0F, 1.0F, 21.0F, 9.0F, this.paint);
         this.paint.setColor(0xff252522);
         this.paint.setAlpha(alpha);
         this.paint.setStyle(Paint.Style.STROKE);
         this.paint.setStrokeWidth(1.4F);
         canvas.drawArc(3.0F, 4.0F, 21.0F, 12.0F, 0.0F, 180.0F, false, this.paint);
         canvas.drawArc(3.0F, 10.0F, 21.0F, 18.0F, 0.0F, 180.0F, false, this.paint);
         this.paint.setColor(Color.WHITE);
         this.paint.setAlpha(alpha);
      } else if (this.name.equals("settings")) {
         // Eight teeth, each a 4x6 bar at the top, rotated in 45-degree steps about the centre
         // (12,12).
         for(int i = 0; i < 8; ++i) {
            canvas.save();
            canvas.rotate(i * 45, 12.0F, 12.0F);
            canvas.drawRect(10.0F, 0.0F, 14.0F, 6.0F, this.paint);
            canvas.restore();
         }

         canvas.drawCircle(12.0F, 12.0F, 9.0F, this.paint);
         this.paint.setColor(0xff252522);
         this.paint.setAlpha(alpha);
         // A dark disc over the body forms the gear's hole.
         canvas.drawCircle(12.0F, 12.0F, 4.0F, this.paint);
         this.paint.setColor(Color.WHITE);
         this.paint.setAlpha(alpha);
      } else {
         // The remaining icons are stroked, so the style, width and round caps set here apply to
         // them all; style is reset to FILL at the start of each draw.
         this.paint.setStyle(Paint.Style.STROKE);
         this.paint.setStrokeWidth(3.0F);
         this.paint.setStrokeCap(Paint.Cap.ROUND);
         this.paint.setStrokeJoin(Paint.Join.ROUND);
         if (this.name.equals("back")) {
            p.moveTo(10.0F, 4.0F);
            p.lineTo(2.0F, 12.0F);
            p.lineTo(10.0F, 20.0F);
            p.moveTo(2.0F, 12.0F);
            p.lineTo(14.0F, 12.0F);
            p.quadTo(22.0F, 12.0F, 22.0F, 21.0F);
         } else if (this.name.equals("check")) {
            p.moveTo(2.0F, 12.0F);
            p.lineTo(9.0F, 19.0F);
            p.lineTo(22.0F, 4.0F);
         } else {
            // Any other name: circular arrow.
            canvas.drawArc(3.0F, 3.0F, 21.0F, 21.0F, 40.0F, 285.0F, false, this.paint);
            // Arrowhead at the upper-right end of the arc.
            p.moveTo(21.0F, 2.0F);
            p.lineTo(21.0F, 9.0F);
            p.lineTo(14.0F, 9.0F);
         }
         canvas.drawPath(p, this.paint);
      }

      canvas.restoreToCount(count);
   }

   @Override
   public final int getOpacity() {
      // Only part of the bounds is painted.
      return PixelFormat.TRANSLUCENT;
   }

   @Override
   public final void setAlpha(int alpha) {
      this.paint.setAlpha(alpha);
   }

   @Override
   public final void setColorFilter(ColorFilter colorFilter) {
      this.paint.setColorFilter(colorFilter);
   }
}
