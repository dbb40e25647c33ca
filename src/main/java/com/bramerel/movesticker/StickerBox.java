/*
 * Places a bitmap on screen with a transformation matrix and keeps a set of rectangles in step
 * with it: the unscaled bounds, a border frame, and delete and rotate handles with their touch
 * areas. The setup method must run first, because it creates the matrix and every rectangle that
 * the draw, move and transform methods use. The move method shifts everything by the same offset.
 * The transform method turns a drag of the rotate handle into a scale and a rotation about the
 * sticker centre, then moves the frame and the handles to match.
 */
package com.bramerel.movesticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.model.s10.launcher.R;
import com.taboola.android.tblnative.RectRotation;

public final class StickerBox {
    /**
     * Decoded once and shared by every instance, together with rotateIcon.
     */
    private static Bitmap deleteIcon;
    public Bitmap bitmap;
    public RectF borderRect;
    private Rect iconSrcRect;
    public Matrix matrix;
    private Paint redPaint;
    private boolean hidden;
    public int screenWidth;
    public int screenHeight;
    private Paint bitmapPaint;
    public RectF deleteRect;
    boolean visible;
    public RectF deleteTouchRect;
    private Paint borderPaint;
    /**
     * Axis-aligned screen bounds of the drawn bitmap before rotation; its centre is the pivot for
     * scaling and rotating.
     */
    public RectF baseRect;
    /**
     * Width at setup time, used as the reference for the minimum scale in transform.
     */
    private float initialWidth;
    private static Bitmap rotateIcon;
    /**
     * Total rotation in degrees, added up over all transform calls.
     */
    private float rotation;
    private Paint greenPaint;
    public RectF rotateTouchRect;
    public RectF rotateRect;

    public StickerBox(Context context) {
        this.rotation = 0.0f;
        this.visible = true;
        this.redPaint = new Paint();
        this.bitmapPaint = new Paint();
        this.borderPaint = new Paint();
        this.greenPaint = new Paint();
        this.hidden = false;

        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;

        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(5.0f);

        redPaint = new Paint();
        redPaint.setColor(Color.RED);
        redPaint.setAlpha(120);

        greenPaint = new Paint();
        greenPaint.setColor(Color.GREEN);
        greenPaint.setAlpha(120);

        if (deleteIcon == null) {
            deleteIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.sticker_delete_white);
        }


        // The rotate icon is stored turned by -90 degrees, so the rotated copy replaces the
        // decoded source.
        if (rotateIcon == null) {
            Bitmap rotateSrc = BitmapFactory.decodeResource(context.getResources(), R.drawable.sticker_rotate_white);
            Matrix m = new Matrix();
            m.postRotate(-90.0f);
            rotateIcon = Bitmap.createBitmap(rotateSrc, 0, 0, rotateSrc.getWidth(), rotateSrc.getHeight(), m, true);

        }
    }

    public final void hide() {
        this.hidden = true;
    }

    /**
     * The bitmap is drawn through the matrix, which already holds the scale and rotation; passing
     * hasFrame as true draws only the bitmap, without the frame or handles.
     */
    public final void draw(Canvas canvas, boolean hasFrame) {
        if (!hidden) {
            canvas.drawBitmap(bitmap, matrix, this.bitmapPaint);
            if (!hasFrame && this.visible) {
                canvas.save();
                // The frame and icon rectangles are kept unrotated, so the canvas is turned by the
                // total rotation around the frame centre to line them up with the bitmap.
                canvas.rotate(this.rotation, this.borderRect.centerX(), this.borderRect.centerY());
                canvas.drawRoundRect(this.borderRect, 10.0f, 10.0f, this.borderPaint);
                canvas.drawBitmap(deleteIcon, this.iconSrcRect, this.deleteRect, null);
                canvas.drawBitmap(rotateIcon, this.iconSrcRect, this.rotateRect, null);
                canvas.restore();
            }
        }
    }

    public final boolean isVisible() {
        return this.visible;
    }

    /**
     * Call this before any other method that uses the geometry; on a repeat call the null checks
     * keep the existing rectangles and matrix, and only the bitmap, initialWidth and visible are
     * reset.
     */
    public final void setup(Bitmap transparentBitmap, int size, int frameSize, float[] pos) {
        this.bitmap = transparentBitmap;
        // Keeps the aspect ratio at the target width, e.g. a 200x100 bitmap with size 400 gives a
        // height of 400*100/200 = 200.
        int height = this.bitmap.getHeight() * size / this.bitmap.getWidth();
        int x = 0;
        // With no position, the sticker is centred vertically in the frame, e.g. frameSize 1000
        // and height 200 give y = 500 - 100 = 400.
        int y = (frameSize >> 1) - (height >> 1);
        if (pos != null) {
            // pos holds fractions of the screen, e.g. pos[0] 0.5 on a 1080 px screen with size 400
            // gives x = 540 - 200 = 340.
            x = (int) (pos[0] * screenWidth - (float) (size / 2));
            // A vertical fraction of exactly zero pins the top edge to 0 instead of offsetting it
            // by half the frame.
            if (pos[1] == 0.0f) {
                y = 0;
            } else {
                y = (int) (pos[1] * screenHeight - (float) (frameSize / 2));
            }
        }

        if (this.baseRect == null) {
            this.baseRect = new RectF(x, y, x + size, y + height);
        }

        if (this.matrix == null) {
            this.matrix = new Matrix();
            this.matrix.postTranslate(this.baseRect.left, this.baseRect.top);
            // The scale pivots on the translated top-left corner, so the bitmap fills baseRect
            // exactly.
            this.matrix.postScale(((float) size) / this.bitmap.getWidth(),
                    ((float) height) / this.bitmap.getHeight(),
                    this.baseRect.left, this.baseRect.top);
        }

        this.initialWidth = this.baseRect.width();

        this.visible = true;

        if (this.borderRect == null) {
            this.borderRect = new RectF(this.baseRect);
        }

        if (this.iconSrcRect == null) {
            this.iconSrcRect = new Rect(0, 0, deleteIcon.getWidth(), deleteIcon.getHeight());
        }

        if (this.deleteRect == null) {
            // Each handle is a 60x60 square centred on a corner of the frame: delete on the
            // top-left corner and rotate on the bottom-right.
            this.deleteRect = new RectF(
                    this.borderRect.left - 30f,
                    this.borderRect.top - 30f,
                    this.borderRect.left + 30.0f,
                    this.borderRect.top + 30.0f);
        }

        if (this.rotateRect == null) {
            this.rotateRect = new RectF(
                    this.borderRect.right - 30.0f,
                    this.borderRect.bottom - 30.0f,
                    this.borderRect.right + 30.0f,
                    this.borderRect.bottom + 30.0f);
        }


        if (this.rotateTouchRect == null) {
            this.rotateTouchRect = new RectF(this.rotateRect);
        }

        if (this.deleteTouchRect == null) {
            this.deleteTouchRect = new RectF(this.deleteRect);
        }
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * The matrix and all six rectangles move by the same offset so that drawing and hit areas stay
     * aligned.
     */
    public final void move(float x, float y) {
        this.matrix.postTranslate(x, y);

        this.baseRect.offset(x, y);
        this.borderRect.offset(x, y);
        this.deleteRect.offset(x, y);
        this.rotateRect.offset(x, y);
        this.rotateTouchRect.offset(x, y);
        this.deleteTouchRect.offset(x, y);
    }

    /**
     * currX and currY are the drag offset from the rotate handle centre; the scale is the ratio of
     * the new to the old distance from the centre, e.g. centre (0,0), handle (100,0) and a drag of
     * (0,100) give distances 141.4 and 100, so the scale is 1.414.
     */
    public final void transform(float currX, float currY) {
        float borderCenterX = this.baseRect.centerX();
        float borderCenterY = this.baseRect.centerY();
        float touchCenterX = this.rotateTouchRect.centerX();
        float touchCenterY = this.rotateTouchRect.centerY();
        float centerToCurrX = currX + touchCenterX - borderCenterX;
        float centerToCurrY = currY + touchCenterY - borderCenterY;
        float centerToTouchX = touchCenterX - borderCenterX;
        float centerToTouchY = touchCenterY - borderCenterY;
        float distToCurr = (float) Math.sqrt(centerToCurrX * centerToCurrX + centerToCurrY * centerToCurrY);
        float distToTouch = (float) Math.sqrt(centerToTouchX * centerToTouchX + centerToTouchY * centerToTouchY);
        float scale = distToCurr / distToTouch;
        float minScale = 0.15f;
        // Rejects any shrink below 15% of the setup width, e.g. initial 400, current 80 and scale
        // 0.7 give 56/400 = 0.14, so nothing changes.
        if (this.baseRect.width() * scale / initialWidth < minScale)
            return;
        this.matrix.postScale(scale, scale, this.baseRect.centerX(), this.baseRect.centerY());

        // update baseRect
        float originWidth = this.baseRect.width();
        float originHeight = this.baseRect.height();
        float changedWidth = originWidth * scale;
        float changedHeight = originHeight * scale;
        // Half the growth is added on each side, so the rectangle grows about its own centre, just
        // as the matrix does.
        float dx = (changedWidth - originWidth) / 2;
        float dy = (changedHeight - originHeight) / 2;
        this.baseRect.left -= dx;
        this.baseRect.top -= dy;
        this.baseRect.right += dx;
        this.baseRect.bottom += dy;

        // update borderRect
        this.borderRect.set(this.baseRect);
        // The frame is padded by 25 px on every side of the scaled bounds.
        this.borderRect.left -= 25f;
        this.borderRect.right += 25f;
        this.borderRect.top -= 25f;
        this.borderRect.bottom += 25f;

        // update icon rects
        this.rotateRect.offsetTo(this.borderRect.right - 30f, this.borderRect.bottom - 30f);
        this.deleteRect.offsetTo(this.borderRect.left - 30f, this.borderRect.top - 30f);

        // update touch icon
        this.rotateTouchRect.offsetTo(this.borderRect.right - 30f, this.borderRect.bottom - 30f);
        this.deleteTouchRect.offsetTo(this.borderRect.left - 30f, this.borderRect.top - 30f);

        // update rotation
        //下面求cos值等同于求两个向量旋转的角度
        double cosValue = (centerToCurrX * centerToTouchX + centerToCurrY * centerToTouchY) / (distToTouch * distToCurr);

        // Rounding can push the ratio just past ±1, where acos returns NaN; the rotation is then
        // skipped, but the scale applied above stays.
        if (cosValue > 1 || cosValue < -1) {
            return;
        }

        // The sign of the 2D cross product picks the direction; in the example above it is 10000 >
        // 0, so the 45 degrees is added as a positive angle.
        int flag = centerToTouchX * centerToCurrY - centerToCurrX * centerToTouchY > 0 ? 1 : -1;
        float lastRotation = flag * (float) Math.toDegrees(Math.acos(cosValue));
        this.rotation += lastRotation;
        this.matrix.postRotate(lastRotation, this.baseRect.centerX(), this.baseRect.centerY());

        // The touch rectangles were just reset to their unrotated corners, so they are rotated by
        // the total angle, not by this step.
        RectRotation.rotate(this.rotateTouchRect, this.baseRect.centerX(), this.baseRect.centerY(), this.rotation);
        RectRotation.rotate(this.deleteTouchRect, this.baseRect.centerX(), this.baseRect.centerY(), this.rotation);
    }
}
