/*
 * Shows a swipeable full-screen gallery of image files whose paths arrive in the launching Intent,
 * with a "current/total" counter and a banner ad. onCreate reads the "LIST" paths and the "POS"
 * start index, hands the list to an inner PagerAdapter that loads each page's file with Glide, and
 * jumps to the start page. The page listener keeps the counter in step with the pager. shareImage
 * reads the pager's current item to choose which path to send to BitmapLoader. The banner is
 * paused, resumed and destroyed along with the activity.
 */
package com.syneno.dslrcameraeffect.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.syneno.dslrcameraeffect.AppController;
import com.syneno.dslrcameraeffect.R;
import com.syneno.dslrcameraeffect.utils.BitmapLoader;

import java.util.ArrayList;

public class ImageViewerActivity extends AppCompatActivity  {
    ArrayList<String> imagePaths;
    AdView adView;
    InterstitialAd interstitialAd;
    int position;
    TextView counterText;
    ViewPager viewPager;
    String currentPath;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageviewer_activity);
        // A missing "POS" falls back to the first image, but imagePaths is dereferenced below, so
        // the caller must supply "LIST".
        position = getIntent().getIntExtra("POS", 0);
        imagePaths = getIntent().getStringArrayListExtra("LIST");
        adView = (AdView)findViewById(R.id.adView);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial));
        AppController.showInterstitialAd();
        AdRequest adRequest =new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        adView.loadAd(adRequest);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        counterText = (TextView)findViewById(R.id.counter);
        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.setCurrentItem(position);
        // The listener is attached only after setCurrentItem, so the first counter text is set
        // here by hand; for example, position 2 in a list of 10 shows "3/10".
        counterText.setText((position+1)+"/"+imagePaths.size());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Turns the zero-based page index into a one-based count, in the same format as
                // the text set in onCreate.
                counterText.setText((position+1)+"/"+imagePaths.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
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
        // The banner is paused before the activity pauses and is resumed only after
        // super.onResume, so the ad runs only while the screen is in the foreground.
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
    private class ImagePagerAdapter extends PagerAdapter {
        ImageView imageView;
        @Override
        public int getCount() {
            // There is one page per path read from the Intent.
            return imagePaths.size();
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.stickerimg_layout,null,true);
            imageView = (ImageView)view.findViewById(R.id.stickerimg);
            Glide.with(ImageViewerActivity.this).load("file:///"+imagePaths.get(position)).into(imageView);
            container.addView(imageView);
            return view;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);

        }
    }
    public void shareImage(View view) {
        // The pager's current item index picks the path, so the action applies to whichever page
        // is showing.
        currentPath = imagePaths.get(viewPager.getCurrentItem());
        // Each button ID maps to one BitmapLoader action, and a view with any other ID does
        // nothing.
        switch (view.getId()) {
            case R.id.ib_share: BitmapLoader.shareImage(this, currentPath, null, "image/*"); break;
            case R.id.ib_fb:BitmapLoader.shareToFacebook(this,currentPath,view, "image/*"); break;
            case R.id.ib_wa:BitmapLoader.shareToWhatsApp(this, currentPath, view, "image/*"); break;
            case R.id.ib_is:BitmapLoader.shareToInstagram(this,currentPath,view, "image/*"); break;
            case R.id.ib_sw:BitmapLoader.setWallpaper(this,currentPath); break;
        }
    }
}
