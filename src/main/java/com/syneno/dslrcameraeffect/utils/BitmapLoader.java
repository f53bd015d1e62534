/*
 * Static helpers that the app's screens use to check permissions, pick or shoot a picture, decode
 * it at a bounded size, open the store, share files and set the wallpaper. No state is kept
 * between calls beyond the constant store prefixes and storage permissions. Files reach other apps
 * through the FileProvider authority built from the package name plus ".provider", which
 * openCamera and the share intents depend on through uriOf. Pictures live in the folder named
 * after app_name under external storage, which appFolder creates on demand.
 */
package com.syneno.dslrcameraeffect.utils;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import com.syneno.dslrcameraeffect.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The home screen's and the share buttons' helpers: permissions, gallery, camera, picture
 * loading, the store, shares and the wallpaper.
 */
public class BitmapLoader {
    /**
     * Each prefix is joined with the same page string, such as "details?id=...", so one page
     * serves both the store app and the web fallback.
     */
    private static final String STORE_APP = "market://";
    private static final String STORE_WEB = "https://play.google.com/store/";
    /**
     * Asked for under every request code; the camera is added only for 1010.
     */
    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * True when the permissions for this request are held: storage, and the camera too for 1010.
     * Otherwise the missing ones are asked for under requestCode and false is returned.
     */
    public static boolean checkAndRequestPermissions(Activity activity, int requestCode) {
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list that would
        // reject the add below.
        List<String> needed = new ArrayList<>(Arrays.asList(STORAGE_PERMISSIONS));
        if (requestCode == 1010) {
            needed.add(Manifest.permission.CAMERA);
        }
        // Only the missing permissions are requested, so the result callback lists just those.
        List<String> missing = new ArrayList<>();
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // The answer arrives later in the activity's onRequestPermissionsResult under the same
        // requestCode; false tells the caller to wait for it.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    public static void requestStoragePermission(Activity activity) {
        // The result is ignored; this only brings up the dialog when something is missing.
        checkAndRequestPermissions(activity, 1001);
    }

    public static boolean hasSystemFeature(Context context, String feature) {
        return context.getPackageManager().hasSystemFeature(feature);
    }

    public static boolean isCameraAvailable(Context context) {
        return Camera.getNumberOfCameras() > 0;
    }

    public static void openGallery(Activity activity, int requestCode) {
        // ACTION_PICK on the external images collection; the chosen item's Uri comes back in
        // onActivityResult under requestCode.
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
    }

    /** The app's folder in external storage, where pictures are saved; made when missing. */
    public static File appFolder(Context context) {
        File folder = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
        // mkdirs returns false when the folder already exists, so its result is not checked.
        folder.mkdirs();
        return folder;
    }

    /**
     * Opens the camera app to write its photo to the file "temp" in the app's folder, through the
     * app's FileProvider, and returns that Uri.
     */
    public static Uri openCamera(Activity activity, int requestCode) {
        // Every shot reuses the same "temp" file, so a new photo replaces the previous one.
        Uri uri = uriOf(activity, new File(appFolder(activity), "temp").getPath());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // These grants let the camera app write to, and read from, the content Uri it is given.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
        // The caller keeps this Uri and reads the photo from it when the capture result comes
        // back.
        return uri;
    }

    /**
     * Reads the picture through the ContentResolver, decoded with the largest power-of-two
     * sample size that still leaves it at least as large as needed, then scaled to fit within
     * maxWidth x maxHeight with its aspect kept. Smaller pictures keep their size.
     */
    public static Bitmap load(Uri uri, int maxWidth, int maxHeight, Context context) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, without allocating pixels.
        options.inJustDecodeBounds = true;
        decode(uri, options, context);
        // A stream that isn't a decodable image leaves the sizes unset (-1), and this is reported
        // as a FileNotFoundException, the same as a missing file.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new FileNotFoundException("No picture at " + uri);
        }
        // The scale is capped at 1, so pictures are only ever shrunk. Example: 4000x3000 into
        // 1000x1000 gives min(0.25, 0.333) = 0.25, so the target is 1000x750.
        float scale = Math.min(1f, Math.min((float) maxWidth / options.outWidth, (float) maxHeight / options.outHeight));
        int width = Math.round(options.outWidth * scale);
        int height = Math.round(options.outHeight * scale);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while the subsampled picture stays at least as large as the
        // target. With scale 0.25: 1*2*0.25 = 0.5 gives 2, then 2*2*0.25 = 1 gives 4, then
        // 4*2*0.25 = 2 stops, so the decode is 1000x750. With scale 1 the loop never runs.
        while (options.inSampleSize * 2 * scale <= 1) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(uri, options, context);
        // Sampling can hit the target exactly, as in the 4x case, and then the extra scaled copy
        // is skipped.
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return bitmap;
        }
        // Filtered scaling from the sampled decode to the exact fitted size.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static Bitmap decode(Uri uri, BitmapFactory.Options options, Context context) throws FileNotFoundException {
        // Each pass opens a fresh stream, because the bounds pass has already consumed the
        // previous one.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException e) {
            // Rethrown unchanged; any other I/O error, including one from closing the stream,
            // becomes a FileNotFoundException, so callers handle a single checked type.
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network, info is null, which counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openPlayStore(Context context, String packageName) {
        openStore(context, "details?id=" + packageName);
    }

    public static void openMoreApps(Context context, String developer) {
        // A store search by publisher name.
        openStore(context, "search?q=pub:" + developer);
    }

    /** The store app's page, or its web address when no store app takes it. */
    private static void openStore(Context context, String page) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_APP + page)));
        } catch (ActivityNotFoundException e) {
            // The web address for the same page; this call is not wrapped, so an
            // ActivityNotFoundException here reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB + page)));
        }
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Shares the web store address, so the link also opens on devices without the store app.
        intent.putExtra(Intent.EXTRA_TEXT, STORE_WEB + "apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, "Share via"));
    }

    public static void shareImage(Activity activity, String path, String text, String mimeType) {
        // The chooser lets the user pick any app that accepts this MIME type.
        activity.startActivity(Intent.createChooser(imageIntent(activity, path, text, mimeType), "Share via"));
    }

    public static void shareToFacebook(Activity activity, String path, View view, String mimeType) {
        shareToApp(activity, path, mimeType, "com.facebook.katana", "Facebook");
    }

    public static void shareToWhatsApp(Activity activity, String path, View view, String mimeType) {
        shareToApp(activity, path, mimeType, "com.whatsapp", "WhatsApp");
    }

    public static void shareToInstagram(Activity activity, String path, View view, String mimeType) {
        shareToApp(activity, path, mimeType, "com.instagram.android", "Instagram");
    }

    private static void shareToApp(Activity activity, String path, String mimeType, String packageName, String appName) {
        // Checking the package first turns a missing app into a toast rather than an
        // ActivityNotFoundException from the targeted start.
        if (!isAppInstalled(activity, packageName)) {
            Toast.makeText(activity, appName + " is not installed", Toast.LENGTH_SHORT).show();
            return;
        }
        // No caption for direct shares; setPackage sends the intent straight to that app, with no
        // chooser.
        activity.startActivity(imageIntent(activity, path, null, mimeType).setPackage(packageName));
    }

    private static Intent imageIntent(Activity activity, String path, String text, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        // Sends a content Uri rather than a file path; the read grant below lets the receiving app
        // open it.
        intent.putExtra(Intent.EXTRA_STREAM, uriOf(activity, path));
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /** The app's FileProvider Uri of a file under external storage. */
    private static Uri uriOf(Context context, String path) {
        // FileProvider throws IllegalArgumentException for a path outside the roots configured for
        // this authority.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));
    }

    public static void setWallpaper(Context context, String path) {
        try {
            // The whole file is decoded at full size before it is handed to WallpaperManager.
            WallpaperManager.getInstance(context).setBitmap(BitmapFactory.decodeFile(path));
            Toast.makeText(context, "Wallpaper set", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(context, "Couldn't set the wallpaper", Toast.LENGTH_SHORT).show();
        }
    }

    /** Removes the picture's entry from the media store. */
    public static void deleteImage(Context context, String path) {
        // Matches media-store rows by their DATA column, the file path; the file on disk is not
        // touched here.
        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{path});
    }

    /** Pops the screen's fragment back stack when it has entries; true when the press was used. */
    public static boolean handleBackPressed(Activity activity) {
        if (activity instanceof FragmentActivity && ((FragmentActivity) activity).getSupportFragmentManager().getBackStackEntryCount() > 0) {
            ((FragmentActivity) activity).getSupportFragmentManager().popBackStack();
            // popBackStack is asynchronous: the entry is removed when the fragment manager next
            // runs its pending transactions.
            return true;
        }
        return false;
    }
}
