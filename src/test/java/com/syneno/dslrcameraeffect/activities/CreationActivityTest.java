/*
 * Robolectric tests, with native graphics, of CreationActivity's grid of saved pictures. Before
 * each test, FileProvider's cached roots are cleared, and three 40x30 striped PNGs plus a 10x10
 * "temp" file are written into the app's folder. Each test opens the screen and idles the main
 * looper so the cards are laid out. It then checks one area: the grid, the empty-folder and
 * missing-folder cases, or the tap, delete, wallpaper and share actions on single cards.
 */
package com.syneno.dslrcameraeffect.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syneno.dslrcameraeffect.Pictures;
import com.syneno.dslrcameraeffect.R;

import java.io.File;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreationActivityTest {
    /**
     * The camera's scratch file, which the screen is expected to delete when it opens.
     */
    private final File temp = new File(Pictures.appFolder(), "temp");
    private final List<File> pictures = List.of(new File(Pictures.appFolder(), "a.png"), new File(Pictures.appFolder(), "b.png"), new File(Pictures.appFolder(), "c.png"));

    @Before
    public void writePictures() throws Exception {
        // Must run before any share in the test, so that FileProvider resolves this test's
        // external storage.
        Pictures.forgetFileProviderRoots();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            Pictures.write(pictures.get(i), Pictures.stripes(40, 30, colors[i]));
        }
        Pictures.write(temp, Pictures.stripes(10, 10, Color.WHITE));
    }

    private CreationActivity open() {
        // setup takes the activity through create, start and resume and makes it visible.
        CreationActivity activity = Robolectric.buildActivity(CreationActivity.class).setup().get();
        // Flushes posted work such as the RecyclerView's first layout, so the cards exist as child
        // views.
        Pictures.idle();
        return activity;
    }

    /**
     * position is a child index, which matches the adapter position only while all cards fit on
     * screen; id 0 returns the whole card.
     */
    private static View card(CreationActivity activity, int position, int id) {
        View row = ((RecyclerView) activity.findViewById(R.id.recyclerCreation)).getChildAt(position);
        return id == 0 ? row : row.findViewById(id);
    }

    @Test
    public void listsThePicturesInTwoColumnsAndDeletesTemp() {
        CreationActivity activity = open();
        RecyclerView grid = activity.findViewById(R.id.recyclerCreation);
        assertEquals(3, grid.getChildCount());
        // Compared as sets because the order in which files are listed from a folder is not fixed.
        assertEquals(new HashSet<>(List.of(pictures.get(0).getPath(), pictures.get(1).getPath(), pictures.get(2).getPath())), new HashSet<>(activity.imagePaths));
        // Two columns: cards 0 and 1 share a top edge, and card 2 starts a new row below them.
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(1).getTop());
        assertTrue(grid.getChildAt(2).getTop() > grid.getChildAt(0).getTop());
        // temp is removed and not listed, leaving exactly the three pictures.
        assertFalse(temp.exists());
        assertEquals(View.GONE, activity.findViewById(R.id.no_img).getVisibility());
    }

    @Test
    public void anEmptyFolderShowsTheNoImageTextAndBackCloses() {
        for (File picture : pictures) {
            picture.delete();
        }
        CreationActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_img).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMissingFolderAsksForStorage() {
        for (File picture : pictures) {
            picture.delete();
        }
        temp.delete();
        // Deleting a folder only works once it is empty, hence removing the pictures and temp
        // first.
        Pictures.appFolder().delete();
        CreationActivity activity = open();
        // 1001 is the storage request code that requestStoragePermission uses.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_img).getVisibility());
    }

    @Test
    public void tappingACardOpensTheViewerOnIt() {
        CreationActivity activity = open();
        card(activity, 1, 0).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the tapped position and the same path list, so it can page through all
        // of them.
        assertEquals(1, viewer.getIntExtra("POS", -1));
        assertEquals(activity.imagePaths, viewer.getStringArrayListExtra("LIST"));
    }

    @Test
    public void deleteAsksThenRemovesTheFileItsMediaEntryAndItsCard() {
        CreationActivity activity = open();
        String path = activity.imagePaths.get(0);
        card(activity, 0, R.id.creationdelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The deletion only happens after the dialog's positive button is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pictures.idle();
        assertFalse(new File(path).exists());
        // The media-store entry is removed by path, matching deleteImage's selection.
        ShadowContentResolver.DeleteStatement deleted = shadowOf(activity.getContentResolver()).getDeleteStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, deleted.getUri());
        assertArrayEquals(new String[]{path}, deleted.getSelectionArgs());
        // The card disappears from the grid, leaving two.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recyclerCreation)).getChildCount());
    }

    @Test
    public void wallpaperAndShareActOnTheTappedCard() throws Exception {
        CreationActivity activity = open();
        String path = activity.imagePaths.get(2);
        card(activity, 2, R.id.creationset).performClick();
        // The wallpaper matches the third file pixel for pixel.
        assertTrue(Pictures.wallpaper().sameAs(BitmapFactory.decodeFile(path)));
        card(activity, 2, R.id.creationshare).performClick();
        // The shared stream, read back through its content Uri, decodes to the same picture.
        assertTrue(Pictures.stream(Pictures.sent(activity)).sameAs(BitmapFactory.decodeFile(path)));
    }
}
