/*
 * Robolectric test of the image viewer paging through three saved pictures, each a single flat
 * colour so the page shown is known from one pixel. It opens at the POS extra over the paths in
 * LIST, checks the counter and the centre colour, turns to the last page and shares it.
 */
package com.syneno.dslrcameraeffect.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.syneno.dslrcameraeffect.Pictures;
import com.syneno.dslrcameraeffect.R;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerActivityTest {

    /** The colour on screen in the middle of the page shown. */
    private static int shown(ImageViewerActivity activity, ViewPager pager) {
        // getLocationInWindow gives the pager's top-left corner, so adding half its width and
        // height picks the centre pixel of the screen capture.
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        return Pictures.screen(activity).getPixel(at[0] + pager.getWidth() / 2, at[1] + pager.getHeight() / 2);
    }

    @Test
    public void pagesFromPosWithTheCounterAndSharesThePageShown() throws Exception {
        Pictures.forgetFileProviderRoots();
        // Files 0.png to 2.png hold these colours in order, so POS 1, counted from zero, shows
        // green and the counter reads 2/3.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        ArrayList<String> list = new ArrayList<>();
        for (int color : colors) {
            Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            picture.eraseColor(color);
            list.add(Pictures.write(new File(Pictures.appFolder(), list.size() + ".png"), picture).getPath());
        }
        ImageViewerActivity activity = Robolectric.buildActivity(ImageViewerActivity.class, new Intent().putExtra("POS", 1).putStringArrayListExtra("LIST", list)).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        TextView counter = activity.findViewById(R.id.counter);
        // The page draws after loading, so the test waits for the colour before asserting.
        Pictures.waitFor(() -> shown(activity, pager) == Color.GREEN);
        assertEquals("2/3", counter.getText().toString());
        assertEquals(Color.GREEN, shown(activity, pager));

        // Passing false switches pages without a smooth scroll.
        pager.setCurrentItem(2, false);
        Pictures.waitFor(() -> shown(activity, pager) == Color.BLUE);
        assertEquals("3/3", counter.getText().toString());
        assertEquals(Color.BLUE, shown(activity, pager));
        activity.findViewById(R.id.ib_share).performClick();
        // The shared stream is decoded, and its corner must be blue, the page shown at the click.
        Bitmap sent = Pictures.stream(Pictures.sent(activity));
        assertEquals(Color.BLUE, sent.getPixel(0, 0));
    }
}
