/*
 * Robolectric tests of the editing screen that drive real activities with native graphics. One
 * test starts the editor on a bitmap placed in MainActivity.pickedBitmap and saves it. The other
 * goes from the home screen's gallery pick through cropping and editing to saving and the
 * creations list. The helper next checks which activity the previous screen started and builds
 * that activity from the same intent. save chains a click on the save button to next, so each
 * screen receives the intent the one before it sent.
 */
package com.syneno.dslrcameraeffect.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.syneno.dslrcameraeffect.AppController;
import com.syneno.dslrcameraeffect.Pictures;
import com.syneno.dslrcameraeffect.R;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityTest {

    /** Starts the activity of the intent that the screen started last. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // If nothing was started this is null, and the next line fails with a NullPointerException
        // rather than an assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the started intent keeps its data and extras, so the new screen sees what
        // the previous one sent.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Pictures.idle();
        return activity;
    }

    /** Saves and returns the ShareActivity that opens on the written file. */
    private static ShareActivity save(EditorActivity editor) {
        // The click is expected to write the file and start ShareActivity; the returned activity
        // carries the written path in imagePath.
        editor.findViewById(R.id.btn_save).performClick();
        return next(editor, ShareActivity.class);
    }

    @Test
    public void showsTheComposedPictureAndSavesItIntoTheAppsFolder() {
        // Set before the editor is built, because the assertion below expects the editor, once set
        // up, to show this bitmap.
        MainActivity.pickedBitmap = Pictures.stripes(120, 80, Color.GREEN);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        assertEquals(MainActivity.pickedBitmap, ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.iv_editor)).getDrawable()).getBitmap());

        String path = save(editor).imagePath;
        File saved = new File(path);
        // The file must lie directly in the app folder, match the picked bitmap pixel for pixel,
        // and be the only path handed to the media scanner.
        assertEquals(Pictures.appFolder(), saved.getParentFile());
        assertTrue(BitmapFactory.decodeFile(path).sameAs(MainActivity.pickedBitmap));
        assertEquals(Set.of(path), ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void theWholeWayFromHomeToMyCreations() throws Exception {
        // Clearing data first lets the creations list at the end hold only this run's file, and
        // storage is granted up front.
        AppController.clearData();
        Pictures.grantStorage();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btnstart).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_select_from_gallery).performClick();
        // The gallery request is answered with a file URI to a 200 by 100 blue striped picture
        // written to the cache.
        Intent gallery = shadowOf(home).getNextStartedActivityForResult().intent;
        File picture = Pictures.write(new File(home.getCacheDir(), "beach.png"), Pictures.stripes(200, 100, Color.BLUE));
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        CropActivity crop = next(home, CropActivity.class);
        // The bitmap left in MainActivity.pickedBitmap after the crop screen's menu item 1 is
        // kept, because the saved file is compared against it.
        CropActivityTest.stroke(crop, 150);
        shadowOf(crop).clickMenuItem(1);
        Bitmap composed = MainActivity.pickedBitmap;

        ShareActivity share = save(next(crop, EditorActivity.class));
        assertTrue(BitmapFactory.decodeFile(share.imagePath).sameAs(composed));
        ImageView shown = share.findViewById(R.id.iv_save_img);
        // The preview is filled later, so the test waits for a drawable before checking its width.
        Pictures.waitFor(() -> shown.getDrawable() != null);
        assertTrue(shown.getDrawable().getIntrinsicWidth() > 0);

        // A newly built creations screen must list exactly the one saved path.
        CreationActivity creations = Robolectric.buildActivity(CreationActivity.class).setup().get();
        assertEquals(List.of(share.imagePath), creations.imagePaths);
    }
}
