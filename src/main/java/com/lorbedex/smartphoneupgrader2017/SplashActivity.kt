/*
 * Shows a full-screen splash, checks for an update, then moves on to MainActivity after an
 * interstitial ad. onCreate sets up the HTTP client, the ad and the preferences, then starts the
 * check. On an IO thread the check loads a web page, cuts a JSON address from its body between two
 * markers, downloads that JSON and parses it. Back on the main thread the result is stored in
 * preferences, and if the update flag is set a dialog offers the link. On success or failure an ad
 * then loads, and its listener opens MainActivity.
 */
package com.lorbedex.smartphoneupgrader2017

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Window
import android.view.WindowManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.GsonBuilder
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import rx.Observable
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SplashActivity : AppCompatActivity() {

    /**
     * Read from the "update.url" system property, falling back to the given page; Jsoup fetches
     * this page, not the OkHttp client.
     */
    val updateUrl = System.getProperty("update.url", "https://updates.example/2017/09/20/update-info/")

    lateinit var okHttpClient: OkHttpClient
    lateinit var interstitialAd: InterstitialAd
    lateinit var mPref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before setContentView, so these calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        // The lateinit fields must be assigned before getUpdateInfo reads them, or access throws.
        okHttpClient = initOkHttpClient()
        interstitialAd = InterstitialAd(this)
        mPref = PreferenceManager.getDefaultSharedPreferences(this)

        getUpdateInfo()

    }

    fun initOkHttpClient(): OkHttpClient = OkHttpClient.Builder()

            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

    fun getUpdateInfo() {

        Observable.fromCallable({

            // body().toString() returns the body's HTML markup, so the markers are searched in
            // markup as well as text.
            val doc = Jsoup.connect(updateUrl).get()
            val bodyContent = doc.body().toString()
            val startMarker = "[abc]"
            val endMarker = "[xyz]"

            //get json file endpoint
            val startIndex = bodyContent.indexOf(startMarker)
            // indexOf returns each marker's first occurrence; if "[xyz]" comes before "[abc]", the
            // end is below the start and substring throws.
            val endIndex = bodyContent.indexOf(endMarker)

            // Adding the start marker's length skips "[abc]". With the start at 10 and the end at 40,
            // characters 15 to 39 are taken. If either marker is absent, indexOf gives -1 and
            // substring throws.
            val jsonUrl = bodyContent.substring(startIndex + startMarker.length, endIndex)


            val request = Request.Builder()
                    .url(jsonUrl)
                    .build()

            //get json
            val gson = GsonBuilder().create()
            val response = okHttpClient.newCall(request).execute()
            val bufferedReader = BufferedReader(InputStreamReader(response.body()?.byteStream()))

            var line = bufferedReader.readLine()
            var rawJson = ""

            // Lines are joined without their line breaks.
            while (line != null) {
                rawJson += line
                line = bufferedReader.readLine()
            }
            bufferedReader.close()
            // The parsed entity becomes onNext's value; any exception thrown in this callable,
            // from network, substring or parsing, reaches onError instead. Gson returns null for
            // empty input, so onNext may receive null.
            gson.fromJson(rawJson, UpdateInfoEntity::class.java)

        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<UpdateInfoEntity> {
                    // On failure, MainActivity opens after the ad, as on success.
                    override fun onError(e: Throwable?) {
                        loadAds(getString(R.string.splash_ads))
                    }

                    override fun onNext(t: UpdateInfoEntity?) {

                        saveUpdateInfo(t)

                        // The dialog reads its text from preferences, so saving must come first;
                        // apply updates the in-memory values at once.
                        if (t != null && t.update) {
                            showUpdateDialog()
                        }

                        // The ad starts loading right after the dialog is shown, without waiting
                        // for the user.
                        loadAds(getString(R.string.splash_ads))
                    }

                    override fun onCompleted() {

                    }
                })
    }

    fun saveUpdateInfo(entity: UpdateInfoEntity?) {
        val pref = mPref.edit()
        // putString with a null value removes the key, so a null entity or field clears the stored
        // value.
        pref.putString(getString(R.string.update_link), entity?.update_link)
        pref.putString(getString(R.string.update_title), entity?.update_title)
        pref.putString(getString(R.string.update_message), entity?.update_message)
        pref.apply()
    }

    fun showUpdateDialog() {
        AlertDialog.Builder(this)
                .setTitle(mPref.getString(getString(R.string.update_title), null))
                .setMessage(mPref.getString(getString(R.string.update_message), null))
                .setPositiveButton(R.string.update_button) { _, _ ->
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mPref.getString(getString(R.string.update_link), null))))
                }
                .show()
    }

    fun loadAds(adsId: String) {
        val adRequest = AdRequest.Builder()
                .addTestDevice("Your Device Hash")
                .build()
        interstitialAd.adUnitId = adsId

        interstitialAd.loadAd(adRequest)

        // Both exits, load failure and ad closed, start MainActivity and finish the splash so Back
        // does not return here.
        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                interstitialAd.show()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))

                finish()
            }

            override fun onAdClosed() {
                super.onAdClosed()
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                finish()
            }
        }
    }

}
