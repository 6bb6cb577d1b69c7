// Stand-in for the Google Mobile Ads SDK (not served here): a plain empty View that loads nothing.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdView(context: Context) : View(context) {
    var adUnitId: String = ""
    private var adSize: AdSize? = null

    fun setAdSize(size: AdSize) { adSize = size }

    /** No ad network here: nothing is loaded and the view stays empty. */
    fun loadAd(request: AdRequest) {}

    fun destroy() {}
}
