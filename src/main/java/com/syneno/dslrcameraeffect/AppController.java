package com.syneno.dslrcameraeffect;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.syneno.dslrcameraeffect.activities.MainActivity;

/**
 * The application: one Volley queue, the more-apps list's address and the interstitial ad.
 */
public class AppController extends Application {

    /** Where MainActivity asks for the more-apps list; set from the string resource ads_url. */
    public static String adsUrl;
    private static AppController instance;
    private RequestQueue requestQueue;
    private InterstitialAd interstitialAd;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        adsUrl = getString(R.string.ads_url);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial));
    }

    public static AppController getInstance() {
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        requestQueue.add(request);
    }

    /** Shows the interstitial when one is loaded, else asks for the next one. */
    public static void showInterstitialAd() {
        if (instance.interstitialAd.isLoaded()) {
            instance.interstitialAd.show();
        } else {
            instance.interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /** Called when a screen is left: the moment for an interstitial. */
    public static void onScreenExit() {
        showInterstitialAd();
    }

    /** Forgets the picked picture once the editor is left. */
    public static void clearData() {
        MainActivity.pickedImageUri = null;
        MainActivity.pickedBitmap = null;
    }
}
