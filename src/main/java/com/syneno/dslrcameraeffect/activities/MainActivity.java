/*
 * Acts as the home screen: it starts CreationActivity, shares or rates the app, and offers a
 * dialog to take a photo or pick one from the gallery before passing it to CropActivity. Each
 * action that needs storage or camera access first calls BitmapLoader with a request code, and
 * onRequestPermissionsResult matches those same codes to resume the action once access is granted.
 * Camera and gallery results return through onActivityResult, which forwards the image URI to
 * CropActivity. On creation the screen also POSTs to AppController.adsUrl and turns the JSON reply
 * into a shuffled list of apps that are not installed. It shows up to three of them in a grid.
 */
package com.syneno.dslrcameraeffect.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.InterstitialAd;
import com.syneno.dslrcameraeffect.AppController;
import com.syneno.dslrcameraeffect.R;
import com.syneno.dslrcameraeffect.utils.BitmapLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity {

  /**
   * This is static and is read back in onActivityResult for request code 1234, because the camera
   * path sets it before the result arrives.
   */
  public static Uri pickedImageUri;
  public static Bitmap pickedBitmap;
  InterstitialAd interstitialAd;
  LinearLayout adsContainer;
  RecyclerView adsRecycler;
  AppsAdapter adsAdapter;
  String adListUrl;
  HashMap<String, String> appInfo;
  /**
   * adsAdapter holds this same list by reference, so the response handler fills and shuffles it
   * and then calls notifyDataSetChanged to refresh the grid.
   */
  ArrayList<HashMap<String, String>> adsItems = new ArrayList<>();
  /**
   * The first back press sets this flag and a delayed task clears it; a second press while it is
   * still true exits.
   */
  private boolean backPressedOnce = false;

  String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
  String[] cameraPermissions = {Manifest.permission.CAMERA};
  RelativeLayout trendMessage;

  public void btnmain(View view) {
    int id = view.getId();
    if (id == R.id.imgcreation) {
      // When this returns true the screen opens at once; code 1001 is the one
      // onRequestPermissionsResult handles to open it later.
      if (BitmapLoader.checkAndRequestPermissions(this, 1001)) {
        startActivity(new Intent(this, CreationActivity.class));
      }
    } else if (id == R.id.imgshare) {

      BitmapLoader.shareApp(this);
    }else if (id == R.id.imgrate) {

      BitmapLoader.openPlayStore(this,getPackageName());
    } else if (id == R.id.btnstart) {

      final Dialog dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.upload_image);
      dialog.findViewById(R.id.iv_close_dialog).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          dialog.dismiss();
        }
      });
      dialog.findViewById(R.id.ll_select_from_camera).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The camera is tried only when the device reports the camera feature and BitmapLoader
          // finds a camera available. If either check fails, the dialog just closes.
          if (BitmapLoader.hasSystemFeature(MainActivity.this, PackageManager.FEATURE_CAMERA)) {
            if (BitmapLoader.isCameraAvailable(MainActivity.this)){
              // Both permission sets are required. If either is missing, code 1010 is used so that
              // onRequestPermissionsResult opens the camera once both are held.
              if (!EasyPermissions.hasPermissions(MainActivity.this, storagePermissions) || !EasyPermissions.hasPermissions(MainActivity.this, cameraPermissions)) {
                BitmapLoader.checkAndRequestPermissions(MainActivity.this, 1010);
              } else {
                // The returned URI is kept so that onActivityResult can hand it to CropActivity
                // under code 1234.
                pickedImageUri = BitmapLoader.openCamera(MainActivity.this, 1234);
              }

            }
          }
          dialog.dismiss();
        }
      });
      dialog.findViewById(R.id.ll_select_from_gallery).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (BitmapLoader.checkAndRequestPermissions(MainActivity.this, 1000)) {
            // Gallery results come back under code 123, and code 1000 resumes this step after a
            // permission grant.
            BitmapLoader.openGallery(MainActivity.this,123);
          }
          dialog.dismiss();
        }
      });
      dialog.show();

    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // CropActivity is started for every OK result, with data attached only when a URI was found.
    if (resultCode == RESULT_OK) {
      Intent intent = new Intent(this, CropActivity.class);
      // Code 123 is the gallery request, whose image URI comes from the result Intent. Code 1234
      // is the camera request, whose URI was stored in pickedImageUri when the camera was opened.
      if (requestCode != 123) {
        if (requestCode == 1234) {
          if(pickedImageUri==null){
            Toast.makeText(this, "Failed to load Image", Toast.LENGTH_SHORT).show();
          }else{
            intent.setData(pickedImageUri);
          }
        }

      } else if (data.getData() == null) {
        Toast.makeText(this, "Couldn't not load image Please select Other one.", Toast.LENGTH_SHORT).show();
      } else {
        pickedImageUri = data.getData();
        intent.setData(pickedImageUri);
      }
      startActivity(intent);
    }
  }

  @Override
  public void onBackPressed() {
    // BitmapLoader gets the first chance to consume the press, and the double-press exit runs only
    // when it returns false.
    if (!BitmapLoader.handleBackPressed(this)) {
      if (backPressedOnce) {
        super.onBackPressed();
        return;
      }
      backPressedOnce = true;
      Toast.makeText(this, "Please BACK again to exit", Toast.LENGTH_SHORT).show();

      // The flag resets after 10000 ms, so the two presses must come within 10 seconds of each
      // other.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          backPressedOnce = false;
        }
      }, 10000);
    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
      interstitialAd = new InterstitialAd(this);
       interstitialAd.setAdUnitId(getString(R.string.interstitial));

    ((TextView) findViewById(R.id.main_app_name)).setTypeface(Typeface.createFromAsset(getAssets(), "main_photo.ttf"));

    adsContainer = (LinearLayout) findViewById(R.id.ll_ads);
    trendMessage = (RelativeLayout) findViewById(R.id.trendMsg);
    // Ad container visibility is decided once, from connectivity at creation time; the request
    // below is sent either way.
    if(BitmapLoader.isNetworkAvailable(this)){
      adsContainer.setVisibility(View.VISIBLE);
    }else {
      adsContainer.setVisibility(View.GONE);
    }
    adListUrl = AppController.adsUrl;
    adsRecycler = (RecyclerView) findViewById(R.id.ads);
    adsRecycler.setHasFixedSize(true);
    // The grid has three columns to match the three-item cap in getItemCount, so the apps fill a
    // single row.
    adsRecycler.setLayoutManager(new GridLayoutManager(this, 3));
    adsAdapter = new AppsAdapter(this, adsItems);
    adsRecycler.setAdapter(adsAdapter);

    StringRequest appsRequest = new StringRequest(Request.Method.POST, adListUrl,
            new Response.Listener<String>() {
              @Override
              public void onResponse(String response) {

                try {

                  JSONArray appsArray = new JSONArray(response);
                  List<Integer> removeDuplicate = new ArrayList<>();
                  List<Integer> removeInstalled = new ArrayList<>();
                  for (int i = 0; i < appsArray.length(); i++) {
                    appInfo = new HashMap<>();
                    // This is made visible inside the loop, so it appears only when the reply
                    // holds at least one app.
                    trendMessage.setVisibility(View.VISIBLE);
                    JSONObject cur;
                    String title, pname, icon;
                    do {
                      cur = appsArray.getJSONObject(i);

                    }

                    while (removeDuplicate.contains(i));
                    title = cur.getString("appname");
                    title = title.trim();
                    pname = cur.getString("packagename");
                    icon = "http:" + cur.getString("appicon");
                    appInfo.put("TITLE", title);
                    appInfo.put("PNAME", pname);
                    appInfo.put("ICON", icon);
                    adsItems.add(appInfo);
                    removeDuplicate.add(i);
                    // These indices match positions in adsItems because the list starts empty and
                    // gains exactly one entry per index.
                    if (BitmapLoader.isAppInstalled(getApplicationContext(), pname)) {
                      removeInstalled.add(i);
                    }
                  }

                  // Removing from the highest index down keeps the lower indices valid; with
                  // installed indices [1, 3], removing 3 and then 1 drops the right entries.
                  // intValue() makes this call remove(int) by position rather than remove(Object).
                  for (int i = removeInstalled.size() - 1; i >= 0; i--) {
                    adsItems.remove(removeInstalled.get(i).intValue());
                  }

                  // Shuffling comes after the installed apps are removed, so the three shown are a
                  // random pick from the rest.
                  Collections.shuffle(adsItems);
                  adsAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                  // On malformed JSON the trace is printed and notifyDataSetChanged is skipped, so
                  // the grid is not refreshed.
                  e.printStackTrace();
                }
              }
            }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
      }
    }

    ){
      @Override
      protected Map<String,String> getParams(){
        Map<String,String> params = new HashMap<>();
        // Volley sends these as the POST form body, which tells the server which app is asking.
        params.put("targetApp", getPackageName());
        return params;
      }
    };
    AppController.getInstance().addToRequestQueue(appsRequest);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // None of this class's own permission calls use code 101. When it arrives with camera access
    // held, storage is requested under 1010 if it is missing; otherwise the camera opens.
    if (EasyPermissions.hasPermissions(this, cameraPermissions) && requestCode == 101) {
      if (!EasyPermissions.hasPermissions(this, storagePermissions)) {
        BitmapLoader.checkAndRequestPermissions(this, 1010);
      }else {
        pickedImageUri = BitmapLoader.openCamera(MainActivity.this, 1234);
      }
    } else if (EasyPermissions.hasPermissions(this, storagePermissions)) {
      // Every branch here needs storage permission, and the camera also needs the camera
      // permission. If one is denied, nothing happens.
      if (requestCode == 1001) {
        startActivity(new Intent(this, CreationActivity.class));
      } else if (requestCode == 1000) {
        BitmapLoader.openGallery(this, 123);
      } else if (requestCode == 1010 && EasyPermissions.hasPermissions(this, cameraPermissions)) {
        pickedImageUri = BitmapLoader.openCamera(MainActivity.this, 1234);
      }
    }

  }

  private class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.AppViewHolder> {

    Context context;
    ArrayList<HashMap<String, String>> apps;

    AppsAdapter(Context aContext, ArrayList<HashMap<String, String>> apps) {
      context = aContext;
      this.apps = apps;
    }

    // shows at most three apps
    @Override
    public int getItemCount() {
      return (apps.size() < 3) ? apps.size() : 3;
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
      bindItem(holder, position);
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return newViewHolder(parent, viewType);
    }

    public void bindItem(AppViewHolder holder, int position) {
      // Icon and title are read from the shared list; the item cap keeps position below 3.
      Glide.with(getApplicationContext()).load(apps.get(position).get("ICON")).into(holder.appIcon);
      holder.appTitle.setText(apps.get(position).get("TITLE"));
      holder.appTitle.setSelected(true);
    }

    public AppViewHolder newViewHolder(ViewGroup parent, int viewType) {
      return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_row, parent, false));
    }

    class AppViewHolder extends RecyclerView.ViewHolder {

      ImageView appIcon;
      TextView appTitle;

      AppViewHolder(View itemView) {
        super(itemView);
        appIcon = (ImageView) itemView.findViewById(R.id.app1Icon);
        appTitle = (TextView) itemView.findViewById(R.id.app1Title);

        itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // getAdapterPosition gives the row's index at the moment of the click, which selects
            // the package name that opens in the store.
            BitmapLoader.openPlayStore(context, apps.get(AppViewHolder.this.getAdapterPosition()).get("PNAME"));
          }
        });
      }
    }
  }

}
