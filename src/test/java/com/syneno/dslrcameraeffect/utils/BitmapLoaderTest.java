/*
 * Robolectric test of BitmapLoader.load, which fits a picture at a URI within a width and height
 * bound keeping its aspect, leaves a smaller one at its size, and throws FileNotFoundException for
 * a missing file.
 */
package com.syneno.dslrcameraeffect.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.syneno.dslrcameraeffect.Pictures;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLoaderTest {

    @Test
    public void loadFitsThePictureWithinTheBoundsWithItsAspect() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Uri big = Uri.fromFile(Pictures.write(new File(dir, "big.png"), Pictures.stripes(2000, 1000, Color.RED)));
        // 1280/2000 is 0.64 and 720/1000 is 0.72; the smaller factor 0.64 keeps both sides in
        // bounds, giving 1280 by 640.
        Bitmap loaded = BitmapLoader.load(big, 1280, 720, RuntimeEnvironment.getApplication());
        assertEquals(1280, loaded.getWidth());
        assertEquals(640, loaded.getHeight());

        Uri small = Uri.fromFile(Pictures.write(new File(dir, "small.png"), Pictures.stripes(300, 200, Color.RED)));
        // 300 by 200 already fits, so it is not scaled up.
        assertEquals(300, BitmapLoader.load(small, 1280, 720, RuntimeEnvironment.getApplication()).getWidth());

        // A file that does not exist must raise FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> BitmapLoader.load(Uri.fromFile(new File(dir, "none.png")), 1280, 720, RuntimeEnvironment.getApplication()));
    }
}
