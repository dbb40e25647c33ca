package com.taboola.android.tblnative;

import android.graphics.Matrix;
import android.graphics.RectF;

public final class RectRotation {
    /**
     * Moves rect so that its centre is turned by degrees about (centerX, centerY), as
     * Matrix.postRotate and Canvas.rotate turn. Width and height stay.
     */
    public static void rotate(RectF rect, float centerX, float centerY, float degrees) {
        float[] center = {rect.centerX(), rect.centerY()};
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, centerX, centerY);
        matrix.mapPoints(center);
        rect.offset(center[0] - rect.centerX(), center[1] - rect.centerY());
    }
}
