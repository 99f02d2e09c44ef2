/*
 * Draws and edits one touch-control layout, mapping a layout space the size of the activity's
 * decor view, minus cutout safe insets, onto this view with a uniform scale and centring offsets.
 * reloadLayout asks TouchSettings.layoutControl for the buttons of layoutIndex as a JSON array and
 * rebuilds the OverlayButton list, which onDraw and onTouchEvent both read. Drags and resizes go
 * through TouchSettings.moveControl. An accepted change reloads the whole layout from
 * TouchSettings, while a refused one only sets overlapping so the selected ring turns red.
 */
package com.brinonex;

import app.launcher.OverlayButton;
import app.launcher.ScaleListener;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowInsets;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public final class TouchLayoutView extends View {

    public final TouchSettingsPanel panel;
    public final ScaleGestureDetector scaleDetector;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final ArrayList<OverlayButton> buttons = new ArrayList<>();
    /**
     * Keyed by icon name; a null value records an icon that failed to load, so its asset is not
     * opened again.
     */
    public final HashMap<String, Bitmap> iconCache = new HashMap<>();

    /**
     * Size of the layout space in layout pixels, not of this view; scale and the canvas offsets
     * map it into the view.
     */
    public float viewWidth;
    public float viewHeight;
    public float scale = 1f;
    public float canvasOffsetX;
    public float canvasOffsetY;
    public int layoutIndex = 1;
    /**
     * The action value of the selected button, or -1 for none; lookups take the first button whose
     * action matches.
     */
    public int selectedId = -1;
    public float dragOffsetX;
    public float dragOffsetY;
    public int activePointer = -1;
    public boolean overlapping;

    public TouchLayoutView(TouchSettingsPanel panel) {
        super(panel.activity);
        this.panel = panel;
        setMinimumHeight(panel.dp(180));
        setContentDescription("Touch editor. Select a button and drag it.");
        scaleDetector = new ScaleGestureDetector(panel.activity, new ScaleListener(this));
    }

    public final void reloadLayout() {
        // An unmeasured view would give a zero scale; onSizeChanged calls this again once the size
        // is known.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        try {
            View decor = panel.activity.getWindow().getDecorView();
            viewWidth = decor.getWidth();
            viewHeight = decor.getHeight();
            WindowInsets insets = decor.getRootWindowInsets();
            if (insets != null) {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    viewWidth -= cutout.getSafeInsetLeft() + cutout.getSafeInsetRight();
                    viewHeight -= cutout.getSafeInsetTop() + cutout.getSafeInsetBottom();
                }
            }
            // If the cutout insets leave nothing, the view's own size becomes the layout space,
            // giving a scale of 1.
            if (viewWidth <= 0 || viewHeight <= 0) {
                viewWidth = getWidth();
                viewHeight = getHeight();
            }

            // Fits the whole layout space inside the view and centres it: a 1000 × 500 view
            // showing a 2000 × 900 space gets scale min(0.5, 0.556) = 0.5, a 1000 × 450 drawing,
            // and offsets of 0 and 25.
            scale = Math.min(getWidth() / viewWidth, getHeight() / viewHeight);
            canvasOffsetX = (getWidth() - viewWidth * scale) * 0.5f;
            canvasOffsetY = (getHeight() - viewHeight * scale) * 0.5f;

            // layoutIndex is 1-based; onDraw reads categoryLabels[layoutIndex - 1].
            JSONArray layout = new JSONArray(TouchSettings.layoutControl(layoutIndex, viewWidth, viewHeight, getResources().getDisplayMetrics().density));
            buttons.clear();
            for (int i = 0; i < layout.length(); i++) {
                buttons.add(new OverlayButton(layout.getJSONObject(i)));
            }
        } catch (JSONException error) {
            buttons.clear();
            panel.toast("Could not create the layout");
        }
        invalidate();
    }

    /**
     * Scales the selected button's radius by factor around its current centre (radius 40 with
     * factor 1.1 gives 44) and asks moveControl to accept it.
     */
    public final void resizeSelected(float factor) {
        OverlayButton selected = null;
        for (OverlayButton button : buttons) {
            if (button.action == selectedId) {
                selected = button;
                break;
            }
        }
        if (selected == null) {
            panel.toast("Select a button first");
            return;
        }
        float radius = selected.radius * factor;
        // moveControl returning false marks the change as refused; the view is then only redrawn,
        // so the stored buttons stay as they were.
        overlapping = !TouchSettings.moveControl(selected.action, selected.x, selected.y, radius);
        if (!overlapping) {
            reloadLayout();
        } else {
            invalidate();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF23272A);
        canvas.save();
        canvas.translate(canvasOffsetX, canvasOffsetY);
        canvas.scale(scale, scale);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(panel.dp(1));
        paint.setColor(0xFF454A4E);

        float grid = panel.dp(32);
        for (float x = 0; x < viewWidth; x += grid) {
            canvas.drawLine(x, 0, x, viewHeight, paint);
        }
        for (float y = 0; y < viewHeight; y += grid) {
            canvas.drawLine(0, y, viewWidth, y, paint);
        }

        for (OverlayButton button : buttons) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x24FFFFFF);
            if (button.action == selectedId) {
                canvas.drawCircle(button.x, button.y, button.radius, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(panel.dp(button.action == selectedId ? 2 : 1));
            paint.setColor(button.action == selectedId && overlapping ? 0xFFFF6666 : 0xFFDDDDDD);
            canvas.drawCircle(button.x, button.y, button.radius, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(Math.min(panel.dp(14), button.radius * 0.6f));
            Bitmap icon = iconCache.get(button.icon);
            // Checking containsKey rather than null lets cached misses skip the asset lookup on
            // every frame.
            if (!iconCache.containsKey(button.icon)) {
                try {
                    try (InputStream stream = getContext().getAssets().open("Resources/touch-icons/" + button.icon + ".png")) {
                        icon = BitmapFactory.decodeStream(stream);
                    }
                } catch (IOException error) {
                    // Missing icons are cached as null so the label is drawn instead.
                }
                iconCache.put(button.icon, icon);
            }
            if (icon != null) {
                // The icon fills a square of half-side 0.72 radius, and the label sits below it at
                // 0.88 radius, in smaller text.
                float size = button.radius * 0.72f;
                paint.setColor(0xFFFFFFFF);
                canvas.drawBitmap(icon, null, new RectF(button.x - size, button.y - size, button.x + size, button.y + size), paint);
                paint.setTextSize(Math.min(panel.dp(11), button.radius * 0.28f));
                canvas.drawText(button.label, button.x, button.y + button.radius * 0.88f, paint);
            } else if (button.action == 1) {
                paint.setColor(0x55707070);
                canvas.drawCircle(button.x, button.y, button.radius * 0.38f, paint);
            } else {
                float width = paint.measureText(button.label);
                // Shrinks the text to fit 1.7 radius: radius 40 allows 68, so a label measuring 85
                // has its size multiplied by 68 / 85 = 0.8.
                if (width > button.radius * 1.7f) {
                    paint.setTextSize(paint.getTextSize() * button.radius * 1.7f / width);
                }
                float textY = button.y - (paint.ascent() + paint.descent()) * 0.5f;
                canvas.drawText(button.label, button.x, textY, paint);
            }
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(panel.dp(13));
        paint.setColor(0xFFFFFFFF);
        String status = overlapping ? "Not enough room: move this button away from others" : TouchSettings.categoryLabels[layoutIndex - 1];
        canvas.drawText(status, viewWidth * 0.5f, panel.dp(20), paint);
        canvas.restore();
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Coordinates change with the size, so a drag in progress is dropped before the layout is
        // rebuilt for the new scale.
        activePointer = -1;
        reloadLayout();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so two-finger resizing is tracked alongside
        // drags.
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            selectedId = -1;
            activePointer = event.getPointerId(0);
            overlapping = false;
            // Searches from the end so the button drawn last, on top, wins when circles overlap;
            // touch points are converted to layout space by removing the offset and dividing by
            // scale.
            for (int i = buttons.size() - 1; i >= 0; i--) {
                OverlayButton button = buttons.get(i);
                float x = (event.getX() - canvasOffsetX) / scale;
                float y = (event.getY() - canvasOffsetY) / scale;
                if (Math.hypot(x - button.x, y - button.y) <= button.radius) {
                    selectedId = button.action;
                    // Keeps the grab point under the finger so the button's centre does not jump
                    // to the touch point.
                    dragOffsetX = button.x - x;
                    dragOffsetY = button.y - y;
                    break;
                }
            }
            // Stops a parent such as a scroll view from taking the gesture while editing; this is
            // released on up or cancel.
            getParent().requestDisallowInterceptTouchEvent(true);
            invalidate();
            return true;
        } else if (action == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
            OverlayButton selected = null;
            int pointerIndex = event.findPointerIndex(activePointer);
            for (OverlayButton button : buttons) {
                if (button.action == selectedId) {
                    selected = button;
                    break;
                }
            }
            // pointerIndex is -1 when the drag pointer is gone, for example after
            // ACTION_POINTER_UP cleared activePointer.
            if (selected != null && pointerIndex >= 0) {
                float x = (event.getX(pointerIndex) - canvasOffsetX) / scale + dragOffsetX;
                float y = (event.getY(pointerIndex) - canvasOffsetY) / scale + dragOffsetY;
                // Each accepted move reloads the layout, so the positions drawn come from
                // TouchSettings rather than from the raw finger position.
                overlapping = !TouchSettings.moveControl(selected.action, x, y, selected.radius);
                if (!overlapping) {
                    reloadLayout();
                } else {
                    invalidate();
                }
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            activePointer = -1;
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            activePointer = -1;
            getParent().requestDisallowInterceptTouchEvent(false);
            super.performClick();
        }
        return true;
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }
}
