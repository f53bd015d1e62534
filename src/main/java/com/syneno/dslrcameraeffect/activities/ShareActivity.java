/*
 * Shows one saved image, passed as a file path in the "SAVE" extra, and lets the user share it
 * through BitmapLoader's share targets or set it as wallpaper. onCreate loads the image with Glide
 * and requests a banner ad. The lifecycle methods pause, resume and destroy that banner with the
 * activity. The options menu links to the store listing and to more apps, and pressing back shows
 * an interstitial through AppController before the screen finishes.
 */
package com.syneno.dslrcameraeffect.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.syneno.dslrcameraeffect.AppController;
import com.syneno.dslrcameraeffect.R;
import com.syneno.dslrcameraeffect.utils.BitmapLoader;

public class ShareActivity extends AppCompatActivity {
    ImageView sharedImageView;
    String imagePath;
    AdView adView;
    InterstitialAd interstitialAd;
    @Override
    public void onBackPressed() {
        // finish() takes the place of super.onBackPressed(), so the interstitial call always comes
        // before the screen closes.
        AppController.showInterstitialAd();
        finish();
    }
     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity);
        sharedImageView = (ImageView) findViewById(R.id.iv_save_img);
        imagePath = getIntent().getStringExtra("SAVE");
        adView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        adView.loadAd(adRequest);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial));
        AppController.showInterstitialAd();
        Log.e("DEBUG PATH", ""+imagePath);
        Glide.with(this).load("file:///" + imagePath).into(sharedImageView);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.app_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Only more_app and rate_us are consumed and return true; any other item goes to the
    // superclass.
    switch (item.getItemId())
    {
    default:
      return super.onOptionsItemSelected(item);
    case R.id.more_app:
      BitmapLoader.openMoreApps(this, "Photo+Frames+Collection");
      break;
    case R.id.rate_us:
      BitmapLoader.openPlayStore(this,getPackageName());
      break;
    }
    return true;
  }
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The banner pauses before super.onPause and resumes only after super.onResume, so it runs
        // only while the screen is in front.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
     public void shareImage(View view) {
         // Every button uses the same imagePath, so each target gets the image shown, and IDs not
         // listed are ignored.
         switch (view.getId()) {
             case R.id.ib_share: BitmapLoader.shareImage(this, imagePath, null, "image/*"); break;
             case R.id.ib_fb:BitmapLoader.shareToFacebook(this,imagePath,view, "image/*"); break;
             case R.id.ib_wa:BitmapLoader.shareToWhatsApp(this, imagePath, view, "image/*"); break;
             case R.id.ib_is:BitmapLoader.shareToInstagram(this,imagePath,view, "image/*"); break;
             case R.id.ib_sw:BitmapLoader.setWallpaper(this,imagePath); break;
         }
     }
}
