package com.syneno.dslrcameraeffect.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.syneno.dslrcameraeffect.Pictures;
import com.syneno.dslrcameraeffect.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest {
    /**
     * Kept so every shared stream and the wallpaper can be compared pixel for pixel with what was
     * written.
     */
    private final Bitmap picture = Pictures.stripes(100, 60, Color.RED);
    private ShareActivity activity;

    @Before
    public void open() throws Exception {
        Pictures.forgetFileProviderRoots();
        File saved = Pictures.write(new File(Pictures.appFolder(), "saved.png"), picture);
        activity = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("SAVE", saved.getPath())).setup().get();
    }

    @Test
    public void showsTheSavedPictureAndSharesIt() throws Exception {
        ImageView shown = activity.findViewById(R.id.iv_save_img);
        // The preview loads later, so the test waits for a drawable first.
        Pictures.waitFor(() -> shown.getDrawable() != null);
        assertTrue(shown.getDrawable().getIntrinsicWidth() > 0);
        activity.findViewById(R.id.ib_share).performClick();
        Intent share = Pictures.sent(activity);
        assertEquals("image/*", share.getType());
        assertTrue(Pictures.stream(share).sameAs(picture));
    }

    @Test
    public void sendsToFacebookWhatsAppAndInstagramOnlyWhenInstalled() throws Exception {
        // Parallel arrays: button i, the package it targets, and the name in its toast.
        int[] buttons = {R.id.ib_fb, R.id.ib_wa, R.id.ib_is};
        String[] packages = {"com.facebook.katana", "com.whatsapp", "com.instagram.android"};
        String[] names = {"Facebook", "WhatsApp", "Instagram"};
        for (int i = 0; i < buttons.length; i++) {
            // Before install a click must only toast and start nothing; after install the same
            // click must send the picture to that package.
            activity.findViewById(buttons[i]).performClick();
            assertEquals(names[i] + " is not installed", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());

            Pictures.install(packages[i]);
            activity.findViewById(buttons[i]).performClick();
            Intent share = Pictures.sent(activity);
            assertEquals(packages[i], share.getPackage());
            assertTrue(Pictures.stream(share).sameAs(picture));
        }
    }

    @Test
    public void setsTheWallpaperOpensTheStoreAndClosesOnBack() {
        activity.findViewById(R.id.ib_sw).performClick();
        // The wallpaper button must set exactly the saved picture.
        assertTrue(Pictures.wallpaper().sameAs(picture));
        // The two menu items must open the publisher search and this app's store page.
        shadowOf(activity).clickMenuItem(R.id.more_app);
        assertEquals("market://search?q=pub:Photo+Frames+Collection", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.rate_us);
        assertEquals("market://details?id=com.syneno.dslrcameraeffect", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
