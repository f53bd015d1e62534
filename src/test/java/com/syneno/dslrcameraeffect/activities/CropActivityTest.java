/*
 * Robolectric tests of CropActivity, where finger strokes erase a sharp copy of the picked picture
 * to reveal a blurred copy beneath it. Each test writes a 200x100 striped picture, points
 * MainActivity.pickedImageUri at it, opens the screen and sets the cursor offset to 0. Strokes are
 * replayed as touch events along one screen row, with a frame drawn after each move. Results are
 * read from the drawing view's mask bitmap, from the blur view's drawable, and from the bitmap the
 * done action leaves in MainActivity.pickedBitmap.
 */
package com.syneno.dslrcameraeffect.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.syneno.dslrcameraeffect.Pictures;
import com.syneno.dslrcameraeffect.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The editor on a 200x100 picture of black and red stripes, fitted to 320x160 on screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {
    /** A red stripe's middle on screen, and the rows of the strokes. */
    private static final int RED_X = 173, LINE = 40, OTHER_LINE = 120;
    private CropActivity activity;

    @Before
    public void open() throws Exception {
        // On screen the picture is fitted at scale 1.6 (200 to 320), so each 8 px stripe is 12.8
        // px wide.
        File picture = Pictures.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png"), Pictures.stripes(200, 100, Color.RED));
        // Set before the activity is built, because creating the screen reads it.
        MainActivity.pickedImageUri = Uri.fromFile(picture);
        activity = Robolectric.buildActivity(CropActivity.class).setup().get();
        // Lets work posted during setup, such as loading and blurring, finish before any stroke.
        Pictures.idle();
        // the cursor offset slider at 0: strokes land under the finger
        ((SeekBar) activity.findViewById(R.id.seekBar_space)).setProgress(0);
    }

    static void stroke(CropActivity activity, int y) {
        // All events share one timestamp; only the action and the coordinates matter here.
        long time = SystemClock.uptimeMillis();
        // Starting at x=10 and moving to 310 covers nearly the whole 320 px width, including
        // RED_X.
        activity.drawingView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 20; x <= 310; x += 10) {
            activity.drawingView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
            // Draws a frame between moves, as a device would between touch events.
            Pictures.screen(activity);
        }
        activity.drawingView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 310, y, 0));
        Pictures.screen(activity);
    }

    /** The sharp layer's alpha: 255 where it shows, about 0 where a stroke cleared it. */
    private int maskAlpha(int y) {
        // Alpha is the top byte; the unsigned shift keeps it in 0..255.
        int alpha = activity.drawingView.maskBitmap.getPixel(RED_X, y) >>> 24;
        // Antialiased stroke edges can leave a few units of alpha, so values below 8 count as
        // cleared.
        return alpha < 8 ? 0 : alpha;
    }

    private Bitmap blurred() {
        // Reads the blur layer from the bitmap its ImageView currently holds.
        return ((BitmapDrawable) activity.blurImage.getDrawable()).getBitmap();
    }

    /** How far the red channel swings across the first stripes of a row: less for a stronger blur. */
    private static int contrast(Bitmap bitmap) {
        int min = 255, max = 0;
        // The first quarter of the width (80 px on screen) spans about six 12.8 px stripes on the
        // middle row.
        for (int x = 0; x < bitmap.getWidth() / 4; x++) {
            int red = Color.red(bitmap.getPixel(x, bitmap.getHeight() / 2));
            min = Math.min(min, red);
            max = Math.max(max, red);
        }
        return max - min;
    }

    private void tool(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void opensTheFittedPictureOverItsBlurredCopy() {
        Bitmap mask = activity.drawingView.maskBitmap;
        // 200x100 scaled by 1.6 gives 320x160.
        assertEquals(320, mask.getWidth());
        assertEquals(160, mask.getHeight());
        // x=173 maps to source x 108, in stripe 13, which is odd and therefore red; x=160 maps to
        // 100, in stripe 12, which is black.
        assertEquals(Color.RED, mask.getPixel(RED_X, LINE));
        assertEquals(Color.BLACK, mask.getPixel(RED_X - 13, LINE));
        assertEquals(320, blurred().getWidth());
        // The blurred copy's red value swings less across the stripes than the sharp copy's.
        assertTrue(contrast(blurred()) < contrast(mask));
    }

    @Test
    public void withNoPickedPictureGoesBackHome() {
        MainActivity.pickedImageUri = null;
        CropActivity empty = Robolectric.buildActivity(CropActivity.class).setup().get();
        // With no Uri the screen finishes and starts MainActivity.
        assertTrue(empty.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnreadablePictureGoesBack() {
        MainActivity.pickedImageUri = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.png"));
        // A Uri pointing at a file that doesn't exist also ends the screen.
        assertTrue(Robolectric.buildActivity(CropActivity.class).setup().get().isFinishing());
    }

    @Test
    public void aStrokeClearsTheSharpLayerSoDoneShowsTheBlurThere() {
        stroke(activity, LINE);
        // One down-move-up sequence records one path.
        assertEquals(1, activity.drawnPaths.size());
        assertEquals(0, maskAlpha(LINE));
        assertEquals(255, maskAlpha(OTHER_LINE));

        // The menu item with id 1 composes the picture, stores it in pickedBitmap and opens the
        // editor.
        shadowOf(activity).clickMenuItem(1);
        Bitmap done = MainActivity.pickedBitmap;
        // Where the mask was cleared, the result equals the blurred layer; on the untouched row
        // the sharp red shows, brighter than the blur.
        assertEquals(blurred().getPixel(RED_X, LINE), done.getPixel(RED_X, LINE));
        assertTrue(Color.red(done.getPixel(RED_X, OTHER_LINE)) > Color.red(blurred().getPixel(RED_X, OTHER_LINE)));
        assertEquals(EditorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void undoRedoAndRepair() {
        tool(R.id.undo_ll);
        // With nothing recorded, undo only shows this toast.
        assertEquals("No record found!", ShadowToast.getTextOfLatestToast());
        stroke(activity, LINE);
        tool(R.id.undo_ll);
        assertEquals(255, maskAlpha(LINE));
        tool(R.id.redo_ll);
        assertEquals(0, maskAlpha(LINE));
        // Clears the recorded toasts, so the next check sees a toast raised by the second redo
        // itself.
        ShadowToast.reset();
        tool(R.id.redo_ll);
        assertEquals("No record found!", ShadowToast.getTextOfLatestToast());

        // Repair mode: the stroke paints the sharp picture back into the mask instead of clearing
        // it.
        tool(R.id.repair_ll);
        stroke(activity, LINE);
        assertEquals(Color.RED, activity.drawingView.maskBitmap.getPixel(RED_X, LINE));
        tool(R.id.undo_ll);
        // Undo removes only the repair stroke, so the earlier erase shows again.
        assertEquals(0, maskAlpha(LINE));
    }

    private int iconColor(int id) {
        View view = activity.findViewById(id);
        // Renders the view off screen and samples its centre, where the tinted icon sits.
        Bitmap icon = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(icon));
        return icon.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void toolsShowTheirSlidersAndTintTheirIcon() {
        int accent = activity.getResources().getColor(R.color.colorAccent);
        // Blur is the selected tool when the screen opens, so its icon carries the accent tint.
        assertEquals(accent, iconColor(R.id.blur));
        tool(R.id.brush_ll);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sp_blur_layout).getVisibility());
        assertEquals(accent, iconColor(R.id.brush));
        assertEquals(Color.WHITE, iconColor(R.id.blur));
        tool(R.id.blur_ll);
        assertEquals(View.GONE, activity.findViewById(R.id.spinner_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sp_blur_layout).getVisibility());
    }

    @Test
    public void slidersSetTheBrushSizeOffsetAndBlur() {
        stroke(activity, LINE);
        ((SeekBar) activity.findViewById(R.id.seekBar_size)).setProgress(90);
        ((SeekBar) activity.findViewById(R.id.seekBar_space)).setProgress(20);
        // The finger is at y=160, so with the new offset the stroke runs along y=120.
        stroke(activity, OTHER_LINE + 40);
        // the wider stroke, 40 px above the finger, clears 28 px off its line; the first did not
        assertEquals(0, maskAlpha(OTHER_LINE));
        // 148 is 28 px below the stroked row 120.
        assertEquals(0, maskAlpha(OTHER_LINE + 28));
        assertEquals(255, maskAlpha(LINE + 28));

        // Contrast at the starting blur level, to compare against both ends of the slider.
        int before = contrast(blurred());
        ((SeekBar) activity.findViewById(R.id.sb_blur)).setProgress(90);
        // A higher slider value gives a stronger blur and so lower contrast; a lower value gives
        // the opposite.
        assertTrue(contrast(blurred()) < before);
        ((SeekBar) activity.findViewById(R.id.sb_blur)).setProgress(10);
        assertTrue(contrast(blurred()) > before);
    }

    @Test
    public void resetClearsEveryStrokeAfterYes() {
        stroke(activity, LINE);
        stroke(activity, OTHER_LINE);
        // The menu item with id 0 is reset, which asks for confirmation first.
        shadowOf(activity).clickMenuItem(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pictures.idle();
        // After yes, the path list is empty and both rows of the mask are opaque again.
        assertTrue(activity.drawnPaths.isEmpty());
        assertEquals(255, maskAlpha(LINE));
        assertEquals(255, maskAlpha(OTHER_LINE));
    }

    @Test
    public void backAndUpCloseAndForgetThePicture() {
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Leaving the screen forgets the picked Uri.
        assertNull(MainActivity.pickedImageUri);

        // A new Uri is needed because back cleared the previous one.
        MainActivity.pickedImageUri = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png"));
        CropActivity second = Robolectric.buildActivity(CropActivity.class).setup().get();
        // The toolbar's up button (android.R.id.home) behaves the same as back.
        shadowOf(second).clickMenuItem(android.R.id.home);
        assertTrue(second.isFinishing());
        assertNull(MainActivity.pickedImageUri);
    }
}
