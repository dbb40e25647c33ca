/*
 * Robolectric tests of how StickerBox places a bitmap sticker, keeps its frame, its delete and
 * rotate icons and their touch areas in step through move and transform, and draws them. Native
 * graphics mode is set so the drawn pixels can be read back and checked. Most cases start from
 * sticker(), and their expected numbers are traced from its geometry.
 */
package com.bramerel.movesticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerBoxTest {

    /** A 200x100 green sticker, 300 wide, with no position in a frame 1000 high: at (0, 425). */
    private static StickerBox sticker() {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        StickerBox stickerBox = new StickerBox(RuntimeEnvironment.getApplication());
        // A width of 300 over 200 gives a scale of 1.5, so the sticker is 150 high. With no
        // position it is centred in the 1000 frame: top (1000 - 150) / 2 = 425, left 0.
        stickerBox.setup(bitmap, 300, 1000, null);
        return stickerBox;
    }

    private static Bitmap draw(StickerBox stickerBox, boolean hasFrame) {
        Bitmap screen = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        stickerBox.draw(new Canvas(screen), hasFrame);
        return screen;
    }

    private static void assertRect(float left, float top, float right, float bottom, RectF rect) {
        // Compares the toString forms so that all four edges are checked at once and a failure
        // prints both rectangles.
        assertEquals(new RectF(left, top, right, bottom).toString(), rect.toString());
    }

    private static void assertPoint(float x, float y, float[] point) {
        // Half a pixel of tolerance absorbs float error in the mapped points.
        assertEquals(x, point[0], 0.5f);
        assertEquals(y, point[1], 0.5f);
    }

    private static float[] map(StickerBox stickerBox, float x, float y) {
        float[] point = {x, y};
        // matrix maps bitmap coordinates to the screen, so a mapped bitmap corner shows where the
        // drawn sticker lies.
        stickerBox.matrix.mapPoints(point);
        return point;
    }

    private static boolean isBlue(int color) {
        // Accepts any strongly blue, weakly red pixel rather than one exact colour.
        return Color.blue(color) > 150 && Color.red(color) < 100;
    }

    @Test
    public void setupPlacesTheStickerAndDrawShowsFrameAndIcons() {
        StickerBox stickerBox = sticker();
        assertRect(0, 425, 300, 575, stickerBox.baseRect);
        // Bitmap corner (200, 100) times 1.5, plus the offset (0, 425), is (300, 575), the bottom
        // right of baseRect.
        assertPoint(300, 575, map(stickerBox, 200, 100));
        // Touch areas are 60 square and centred on corners: rotate on the bottom right (300, 575),
        // delete on the top left (0, 425).
        assertRect(270, 545, 330, 605, stickerBox.rotateTouchRect);
        assertRect(-30, 395, 30, 455, stickerBox.deleteTouchRect);

        Bitmap screen = draw(stickerBox, false);
        // (150, 500) is the sticker's centre. (150, 425) is on its top edge, where the white frame
        // is drawn over it. (5, 420) falls in the reddish delete icon and (305, 580) in the blue
        // rotate icon.
        assertEquals(Color.GREEN, screen.getPixel(150, 500));
        assertEquals(Color.WHITE, screen.getPixel(150, 425));
        int delete = screen.getPixel(5, 420);
        assertTrue(Color.red(delete) > 150 && Color.blue(delete) < 100);
        assertTrue(isBlue(screen.getPixel(305, 580)));

        // Passing true leaves the rotate icon's spot transparent.
        assertEquals(0, draw(stickerBox, true).getPixel(305, 580));
        // setVisible(false) drops the icons but still draws the sticker; hide() removes the
        // sticker as well.
        stickerBox.setVisible(false);
        screen = draw(stickerBox, false);
        assertEquals(Color.GREEN, screen.getPixel(150, 500));
        assertEquals(0, screen.getPixel(305, 580));
        stickerBox.hide();
        assertEquals(0, draw(stickerBox, false).getPixel(150, 500));
    }

    @Test
    public void setupTakesScreenFractionsPinsZeroToTheTopAndKeepsGeometryOnRepeat() {
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        StickerBox stickerBox = new StickerBox(RuntimeEnvironment.getApplication());
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        stickerBox.setup(bitmap, 300, 1000, new float[]{0.5f, 0.5f});
        // Fractions are of the display size. The left edge is half the screen width less half the
        // 300 width, and the top is half the screen height less half the 1000 frame, each
        // truncated to int.
        float left = (int) (0.5f * metrics.widthPixels - 150);
        float top = (int) (0.5f * metrics.heightPixels - 500);
        assertRect(left, top, left + 300, top + 150, stickerBox.baseRect);

        // A second setup, even with a new width, leaves the first geometry as it was.
        stickerBox.setup(bitmap, 600, 1000, null);
        assertRect(left, top, left + 300, top + 150, stickerBox.baseRect);

        StickerBox pinned = new StickerBox(RuntimeEnvironment.getApplication());
        // A vertical fraction of 0 pins the top at 0 rather than applying the 500 offset.
        pinned.setup(bitmap, 300, 1000, new float[]{0.5f, 0f});
        assertRect(left, 0, left + 300, 150, pinned.baseRect);
    }

    @Test
    public void moveShiftsEverythingTogether() {
        StickerBox stickerBox = sticker();
        // Every rect and the matrix shift by (10, 20). borderRect equals baseRect until a
        // transform.
        stickerBox.move(10, 20);
        assertRect(10, 445, 310, 595, stickerBox.baseRect);
        assertRect(10, 445, 310, 595, stickerBox.borderRect);
        assertRect(-20, 415, 40, 475, stickerBox.deleteRect);
        assertRect(280, 565, 340, 625, stickerBox.rotateRect);
        assertRect(-20, 415, 40, 475, stickerBox.deleteTouchRect);
        assertRect(280, 565, 340, 625, stickerBox.rotateTouchRect);
        assertPoint(10, 445, map(stickerBox, 0, 0));
    }

    /** Drags the rotate handle to factor times its distance from the centre. */
    private static void dragHandle(StickerBox stickerBox, float factor) {
        // Adding (factor - 1) times the handle's offset from the centre puts the handle at factor
        // times that offset. From sticker() the offset is (150, 75).
        stickerBox.transform((factor - 1) * (stickerBox.rotateTouchRect.centerX() - stickerBox.baseRect.centerX()),
                (factor - 1) * (stickerBox.rotateTouchRect.centerY() - stickerBox.baseRect.centerY()));
    }

    @Test
    public void transformScalesAboutTheCentreDownToFifteenPercent() {
        StickerBox stickerBox = sticker();
        // Factor 1.2 makes the 300x150 sticker 360x180 about its centre (150, 500). borderRect
        // lies 25 beyond it, and the rotate area is centred on the border's corner (355, 615).
        dragHandle(stickerBox, 1.2f);
        assertRect(-30, 410, 330, 590, stickerBox.baseRect);
        assertRect(-55, 385, 355, 615, stickerBox.borderRect);
        assertRect(325, 585, 385, 645, stickerBox.rotateTouchRect);
        assertPoint(330, 590, map(stickerBox, 200, 100));

        // a tenth of 360 is 36, under 15% of the first 300: the step is rejected
        dragHandle(stickerBox, 0.1f);
        assertRect(-30, 410, 330, 590, stickerBox.baseRect);
        // half is 180: taken
        dragHandle(stickerBox, 0.5f);
        assertRect(60, 455, 240, 545, stickerBox.baseRect);
    }

    @Test
    public void transformTurnsAndTheRotateTouchRectFollowsTheDrawnIcon() {
        StickerBox stickerBox = sticker();
        // the handle (150, 75) from the centre (150, 500) dragged to (-75, 150): a quarter turn
        stickerBox.transform(-225, 75);
        // A turn changes only the matrix, not baseRect. The top left bitmap corner, at (-150, -75)
        // from the centre, is carried to (75, -150), which is (225, 350) on screen.
        assertRect(0, 425, 300, 575, stickerBox.baseRect);
        assertPoint(225, 350, map(stickerBox, 0, 0));
        // After a transform the handle sits on the border corner (325, 600), 25 beyond baseRect. A
        // quarter turn about (150, 500) carries its offset (175, 100) to (-100, 175), so the area
        // centres on (50, 675), stays 60 wide and covers the drawn blue icon.
        assertEquals(50, stickerBox.rotateTouchRect.centerX(), 0.5f);
        assertEquals(675, stickerBox.rotateTouchRect.centerY(), 0.5f);
        assertEquals(60, stickerBox.rotateTouchRect.width(), 0.01f);
        assertTrue(isBlue(draw(stickerBox, false).getPixel(50, 675)));
    }
}
