/*
 * Shows the images saved in the app's folder on external storage as a two-column grid of cards,
 * each with open, wallpaper, share and delete actions. The listing is read in onContentChanged,
 * which setContentView in onCreate triggers, so imagePaths is already set when onCreate chooses
 * between asking for storage permission and attaching the adapter. The adapter and its holders
 * read imagePaths and displayMetrics from the activity rather than keeping their own fields for
 * them. Deleting an image removes it from that shared list and swaps in a fresh adapter so every
 * row rebinds to the new positions.
 */
package com.syneno.dslrcameraeffect.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.syneno.dslrcameraeffect.AppController;
import com.syneno.dslrcameraeffect.R;
import com.syneno.dslrcameraeffect.utils.BitmapLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds the path list, grid and empty-state label that the inner adapter and its dialog listeners
 * reach through CreationActivity.this.
 */
public class CreationActivity extends AppCompatActivity {

    /**
     * Absolute file paths in display order, or null when the folder could not be listed; onCreate
     * attaches the adapter only when this is non-null.
     */
    ArrayList<String> imagePaths;
    RecyclerView recyclerView;
    TextView noImageText;
    /**
     * Holds the display size; holders use its height to size each card.
     */
    DisplayMetrics displayMetrics;

    /**
     * Builds the list from the folder's entries, deleting and skipping the entry named temp, then
     * reverses it. For example, entries a, temp, b give a and b, returned as b, a. listFiles gives
     * no guaranteed order, so the reversal only flips whatever order the platform returned.
     */
    public ArrayList<String> getImagePaths() {
        ArrayList<String> paths = new ArrayList<>();
        File folder = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
        // listFiles returns null when the folder does not exist or cannot be read, and so does
        // this, so that onCreate asks for storage permission.
        File[] files = folder.listFiles();
        if (files == null) {
            return null;
        }
        int length = files.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                Collections.reverse(paths);
                return paths;
            }
            File file = files[i];
            // The temporary file is removed and left out of the list
            if (file.getPath().equals(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/temp")) {
                // The result of delete is not checked; the entry is skipped whether or not the
                // removal succeeds.
                file.delete();
            } else {
                paths.add(file.getPath());
            }
            i++;
        }
    }

    /**
     * Notifies AppController before closing the screen, in place of the default back handling.
     */
    @Override
    public void onBackPressed() {
        AppController.onScreenExit();
        finish();
    }

    /**
     * Runs during setContentView, before onCreate continues past that call, so this is where
     * imagePaths is first loaded. It also sets the empty-state label for the initial listing.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        this.noImageText = (TextView) findViewById(R.id.no_img);
        // getImagePaths returns null when the folder cannot be listed, which shows as empty.
        this.imagePaths = getImagePaths();
        if (this.imagePaths == null || this.imagePaths.size() == 0) {
            this.noImageText.setVisibility(View.VISIBLE);
        } else {
            this.noImageText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.creation_image_layout);
        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerCreation);
        // The metrics are read before the adapter exists, since each holder's card height depends
        // on them.
        this.displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
        // A null list here means the folder listing failed; after the permission request the
        // screen stays without an adapter.
        if (this.imagePaths == null) {
            BitmapLoader.requestStoragePermission(this);
            return;
        }
        // Lays the cards out two per row; fixed size tells the RecyclerView that item changes do
        // not alter its own size.
        this.recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setAdapter(new CreationImageAdapter());
    }

    /**
     * Binds one card per path in imagePaths, reading the activity's list directly so removals
     * there change the count it reports.
     */
    class CreationImageAdapter extends RecyclerView.Adapter<CreationImageAdapter.CreationImageViewHolder> {
        CreationImageAdapter() {
        }

        @Override
        public int getItemCount() {
            return CreationActivity.this.imagePaths.size();
        }

        @Override
        public CreationImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createRowHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(CreationImageViewHolder holder, int position) {
            loadImage(holder, position);
        }

        public void loadImage(CreationImageViewHolder holder, int position) {
            // Glide loads each image asynchronously into the card's image view, from a file URI
            // built by prefixing the stored path.
            Glide.with(CreationActivity.this).load("file:///" + CreationActivity.this.imagePaths.get(position)).into(holder.imageView);
        }

        public CreationImageViewHolder createRowHolder(ViewGroup parent, int viewType) {
            // Inflates with attachToRoot false so the RecyclerView attaches the row itself.
            return new CreationImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.creation_row, parent, false));
        }

        class CreationImageViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            ImageView deleteButton;
            ImageView imageView;
            ImageView setButton;
            ImageView shareButton;

            CreationImageViewHolder(View view) {
                super(view);
                this.cardView = (CardView) view.findViewById(R.id.box);
                // Each card fills the row width and is 1/2.5 of the screen height. For
                // example, a 1920 px tall screen gives 768 px. This needs displayMetrics, which
                // onCreate fills before any holder is made.
                this.cardView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (CreationActivity.this.displayMetrics.heightPixels / 2.5d)));
                this.imageView = (ImageView) view.findViewById(R.id.creationimg);
                this.setButton = (ImageView) view.findViewById(R.id.creationset);
                this.shareButton = (ImageView) view.findViewById(R.id.creationshare);
                this.deleteButton = (ImageView) view.findViewById(R.id.creationdelete);
                // A click anywhere on the row opens the viewer.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(CreationActivity.this, ImageViewerActivity.class);
                        // getAdapterPosition is read at click time, not bind time, so it follows
                        // the row's current position in the adapter.
                        intent.putExtra("POS", CreationImageViewHolder.this.getAdapterPosition());
                        // The viewer receives the whole list plus the index of the tapped image.
                        intent.putStringArrayListExtra("LIST", CreationActivity.this.imagePaths);
                        CreationActivity.this.startActivity(intent);
                    }
                });
                this.setButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hands the tapped image's path to BitmapLoader.setWallpaper.
                        BitmapLoader.setWallpaper(CreationActivity.this, CreationActivity.this.imagePaths.get(CreationImageViewHolder.this.getAdapterPosition()));
                    }
                });
                this.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BitmapLoader.shareImage(CreationActivity.this, CreationActivity.this.imagePaths.get(CreationImageViewHolder.this.getAdapterPosition()), null, "image/*");
                    }
                });
                this.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Asks for confirmation first; No only dismisses the dialog and leaves the
                        // file and the list untouched.
                        new AlertDialog.Builder(CreationActivity.this).setTitle(R.string.app_name).setMessage(R.string.note_delete).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                try {
                                    // If deleting throws, the toast, the second delete call and
                                    // the dismissal are skipped, but the entry is still removed
                                    // from the list below. If the file is not deleted, the
                                    // card stays and nothing else happens.
                                    if (!new File(CreationActivity.this.imagePaths.get(CreationImageViewHolder.this.getAdapterPosition())).delete()) {
                                        return;
                                    }
                                    Toast.makeText(CreationActivity.this, "Successfully Deleted!", Toast.LENGTH_SHORT).show();
                                    // Once the file is gone, the same path is also passed to
                                    // BitmapLoader.deleteImage.
                                    BitmapLoader.deleteImage(CreationActivity.this, CreationActivity.this.imagePaths.get(CreationImageViewHolder.this.getAdapterPosition()));
                                    dialogInterface.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Removes by value, meaning the first entry equal to the tapped
                                // path, not by index.
                                CreationActivity.this.imagePaths.remove(CreationActivity.this.imagePaths.get(CreationImageViewHolder.this.getAdapterPosition()));
                                // The label is set here because onContentChanged does not run
                                // again after a delete.
                                if (CreationActivity.this.imagePaths.size() == 0) {
                                    CreationActivity.this.noImageText.setVisibility(View.VISIBLE);
                                } else {
                                    CreationActivity.this.noImageText.setVisibility(View.GONE);
                                }
                                // A new adapter replaces the old one instead of a removal
                                // notification, so the whole grid rebinds and positions match the
                                // shortened list.
                                CreationActivity.this.recyclerView.setAdapter(new CreationImageAdapter());
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        }).create().show();
                    }
                });
            }
        }
    }
}
