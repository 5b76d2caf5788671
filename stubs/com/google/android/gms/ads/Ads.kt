// Stand-in for the ad network's SDK: it reaches no network and shows no ad. Like the SDK, it answers
// later, on the main looper: loadAd reports loaded when an ad unit id is set, else failed to load;
// show() reports closed, as there is no ad to show.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdClosed() {}
}

class AdRequest {
    class Builder {
        fun addTestDevice(deviceId: String) = this
        fun build() = AdRequest()
    }
}

class InterstitialAd(context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        handler.post { if (adUnitId.isNullOrEmpty()) adListener?.onAdFailedToLoad(0) else adListener?.onAdLoaded() }
    }

    fun show() {
        handler.post { adListener?.onAdClosed() }
    }
}
