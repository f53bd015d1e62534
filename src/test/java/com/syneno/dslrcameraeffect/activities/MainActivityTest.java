/*
 * Robolectric tests of the home screen. They cover the title font, the strip of other apps and its
 * request to a local HTTP server, and the gallery and camera flows with their permission and
 * result request codes. They also cover the creations, share and rate buttons and the double back
 * press to exit. Before each test app data and FileProvider roots are reset, and any server that
 * serve started is stopped after the test. The server handler runs on its own thread while the
 * test thread polls what it records.
 */
package com.syneno.dslrcameraeffect.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.syneno.dslrcameraeffect.AppController;
import com.syneno.dslrcameraeffect.Pictures;
import com.syneno.dslrcameraeffect.R;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Passed back to onRequestPermissionsResult with results 0, which is
     * PackageManager.PERMISSION_GRANTED.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private HttpServer server;
    /**
     * Body sent back to every request on /apps.
     */
    private String answer;
    /**
     * Method and body of the last request, written by the server thread and read by the test
     * thread, hence volatile; null until one arrives.
     */
    private volatile String request;

    @Before
    public void forgetPickedPicture() {
        AppController.clearData();
        Pictures.forgetFileProviderRoots();
    }

    @After
    public void stopServer() {
        // Only tests that called serve have a server; stop(0) closes it without waiting for
        // exchanges to finish.
        if (server != null) {
            server.stop(0);
        }
    }

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Pictures.idle();
        return activity;
    }

    /**
     * Fails unless the dialog opened by the start button is showing, then returns its view with
     * the given id for the caller to click.
     */
    private View dialogView(MainActivity activity, int id) {
        activity.findViewById(R.id.btnstart).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }

    /**
     * Draws the word Camera on a 400 by 100 bitmap so typefaces can be compared by pixels. It sets
     * the typeface on the view's own paint, so the title's typeface changes with every call.
     */
    private static Bitmap draw(TextView view, Typeface typeface) {
        Bitmap bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        view.getPaint().setTypeface(typeface);
        new Canvas(bitmap).drawText("Camera", 10, 60, view.getPaint());
        return bitmap;
    }

    @Test
    public void homeOpensWithTitleFontAndTheAppsStripOnlyOnANetwork() {
        MainActivity activity = launch();
        TextView title = activity.findViewById(R.id.main_app_name);
        assertEquals("DSLR Camera Effect", title.getText().toString());
        // The title's typeface is read before the first draw changes it. The title must render
        // like the main_photo.ttf asset, unlike the default typeface, and not as a blank bitmap.
        Bitmap shown = draw(title, title.getTypeface());
        assertTrue(shown.sameAs(draw(title, Typeface.createFromAsset(activity.getAssets(), "main_photo.ttf"))));
        assertFalse(shown.sameAs(draw(title, Typeface.DEFAULT)));
        assertFalse(shown.sameAs(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_ads).getVisibility());

        // With no active network a newly launched home screen must hide the strip.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(View.GONE, launch().findViewById(R.id.ll_ads).getVisibility());
    }

    private void serve(String body) throws Exception {
        answer = body;
        // Port 0 lets the system pick a free port, which is then put into AppController.adsUrl so
        // the app sends its request here.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/apps", exchange -> {
            // Recorded before answering, so once the answer shows on screen the request is already
            // visible to the test.
            request = exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The exact byte length sets a fixed Content-Length; closing the body stream completes
            // the exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        AppController.adsUrl = "http://localhost:" + server.getAddress().getPort() + "/apps";
    }

    @Test
    public void moreAppsShowsThreeNotInstalledAppsAndOpensTheirStorePage() throws Exception {
        // Four apps whose names carry surrounding spaces, such as " App 2 ", which the strip must
        // show trimmed as "App 2".
        StringBuilder apps = new StringBuilder("[");
        for (int i = 1; i <= 4; i++) {
            apps.append(i > 1 ? "," : "").append("{\"appname\":\" App ").append(i).append(" \",\"packagename\":\"com.example.app").append(i).append("\",\"appicon\":\"//localhost/icon").append(i).append(".png\"}");
        }
        serve(apps.append("]").toString());
        // With app 2 marked installed, only apps 1, 3 and 4 must appear, so the test waits for
        // three rows.
        Pictures.install("com.example.app2");
        MainActivity activity = launch();
        RecyclerView ads = activity.findViewById(R.id.ads);
        Pictures.waitFor(() -> ads.getChildCount() == 3);

        // The request must be a POST whose body starts with targetApp set to this app's package;
        // the recorded request doubles as the failure message.
        assertTrue(request, request.startsWith("POST targetApp=com.syneno.dslrcameraeffect"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trendMsg).getVisibility());
        assertEquals(3, ads.getChildCount());
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < ads.getChildCount(); i++) {
            titles.add(((TextView) ads.getChildAt(i).findViewById(R.id.app1Title)).getText().toString());
        }
        assertEquals(Set.of("App 1", "App 3", "App 4"), titles);

        View first = ads.getChildAt(0);
        String title = ((TextView) first.findViewById(R.id.app1Title)).getText().toString();
        first.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Titles read "App n", so charAt(4) is the digit n; for "App 3" the store link must end in
        // com.example.app3.
        assertEquals("market://details?id=com.example.app" + title.charAt(4), store.getDataString());
    }

    @Test
    public void moreAppsLeavesTheStripEmptyWhenTheAnswerIsNotJson() throws Exception {
        // A body that is not JSON must leave the adapter empty and the trend message gone.
        serve("<html>no list</html>");
        MainActivity activity = launch();
        RecyclerView ads = activity.findViewById(R.id.ads);
        Pictures.waitFor(() -> request != null);
        // Nothing visible changes after a bad answer, so the test sleeps half a second for the
        // reply to be handled and calls Pictures.idle before checking.
        Thread.sleep(500);
        Pictures.idle();
        assertTrue(request, request.startsWith("POST targetApp=com.syneno.dslrcameraeffect"));
        assertEquals(0, ads.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.trendMsg).getVisibility());
    }

    @Test
    public void startGalleryAsksStorageThenOpensTheEditorOnThePickedPicture() throws Exception {
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        dialogView(activity, R.id.ll_select_from_gallery).performClick();
        assertEquals(1000, shadow.getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());

        Pictures.grantStorage();
        activity.onRequestPermissionsResult(1000, STORAGE, new int[]{0, 0});
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(123, gallery.requestCode);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());

        // A result with no data URI must toast the load failure, and the next started intent must
        // carry no data.
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Couldn't not load image Please select Other one.", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity().getData());

        // A real file URI must start the crop screen on that URI and also be kept in
        // MainActivity.pickedImageUri.
        Uri picked = Uri.fromFile(Pictures.write(new File(activity.getCacheDir(), "picked.png"), Pictures.stripes(60, 40, Color.RED)));
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(picked, editor.getData());
        assertEquals(picked, MainActivity.pickedImageUri);
    }

    @Test
    public void startCameraAsksTheMissingPermissionsThenOpensTheEditorOnThePhoto() throws Exception {
        // A camera feature and one camera are added, and storage is granted, so only the camera
        // permission is missing when the camera is chosen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Pictures.grantStorage();
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        dialogView(activity, R.id.ll_select_from_camera).performClick();
        assertEquals(1010, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivityForResult().intent.getAction());
        // -1 is PackageManager.PERMISSION_DENIED; a denial must start nothing.
        activity.onRequestPermissionsResult(1010, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertNull(shadow.getNextStartedActivityForResult());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once granted, the capture intent starts with code 1234, and its output URI must equal
        // MainActivity.pickedImageUri.
        activity.onRequestPermissionsResult(1010, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(1234, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(output, MainActivity.pickedImageUri);

        // A 60 by 40 red picture is written to the output URI and the result comes back with no
        // data intent, yet the started intent must still carry that URI.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            Pictures.stripes(60, 40, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent editorIntent = shadow.getNextStartedActivity();
        assertEquals(output, editorIntent.getData());
        // The crop screen built from that intent must decode the written picture: width 60 and red
        // at (10, 5).
        CropActivity editor = Robolectric.buildActivity(CropActivity.class, editorIntent).setup().get();
        assertEquals(60, editor.sourceBitmap.getWidth());
        assertEquals(Color.RED, editor.sourceBitmap.getPixel(10, 5));
    }

    @Test
    public void myCreationsAsksStorageThenOpens() {
        MainActivity activity = launch();
        activity.findViewById(R.id.imgcreation).performClick();
        // The creations button uses request code 1001, apart from the gallery's 1000.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        Pictures.grantStorage();
        activity.onRequestPermissionsResult(1001, STORAGE, new int[]{0, 0});
        assertEquals(CreationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareAppSendsTheStoreLinkAndRateOpensTheStorePage() {
        MainActivity activity = launch();
        // The share button wraps an ACTION_SEND with the store link as text inside a chooser.
        activity.findViewById(R.id.imgshare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.syneno.dslrcameraeffect", send.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.imgrate).performClick();
        assertEquals("market://details?id=com.syneno.dslrcameraeffect", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backExitsOnlyOnASecondPressWithinTenSeconds() {
        MainActivity activity = launch();
        // The first press only shows the hint.
        activity.onBackPressed();
        assertEquals("Please BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After ten seconds of looper time the next press counts as a first press again and shows
        // a second toast; only the third press, at once, finishes.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
