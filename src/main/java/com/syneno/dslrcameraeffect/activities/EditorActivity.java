/*
 * Displays the bitmap that an earlier screen left in MainActivity.pickedBitmap. When Save is
 * tapped, it writes that bitmap as a PNG into the app's storage folder. After a successful write,
 * the file is handed to the media scanner and its path goes to ShareActivity under the extra
 * "SAVE". A failed write only shows a toast and stays on this screen.
 */
package com.syneno.dslrcameraeffect.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.syneno.dslrcameraeffect.R;
import com.syneno.dslrcameraeffect.utils.BitmapLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the picture composed in CropActivity; Save writes it into the app's folder and opens
 * ShareActivity on the file.
 */
public class EditorActivity extends AppCompatActivity {
    ImageView editedImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_activity);
        editedImageView = (ImageView) findViewById(R.id.iv_editor);
        // Relies on pickedBitmap being set before this screen starts.
        editedImageView.setImageBitmap(MainActivity.pickedBitmap);
    }

    public void saveImage(View view) {
        // The name comes from the current time in milliseconds, so saves made at different moments
        // get different files.
        File file = new File(BitmapLoader.appFolder(this), "IMG_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            MainActivity.pickedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Toast.makeText(this, "Couldn't save the picture", Toast.LENGTH_SHORT).show();
            // Returning here skips the scan and the share screen, so ShareActivity is only opened
            // after a completed write.
            return;
        }
        // Registers the new file with the media store so galleries list it; the null callback
        // means the scan is not awaited.
        MediaScannerConnection.scanFile(this, new String[]{file.getPath()}, null, null);
        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("SAVE", file.getPath());
        startActivity(intent);
    }
}
