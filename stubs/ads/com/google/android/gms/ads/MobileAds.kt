// Stand-in for the Google Mobile Ads SDK (not served here): only the members the app calls.
// Nothing is fetched or shown; it lets AdsConsent and AdSlot run their whole path.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /** Returns at once: there is no ad network to set up. */
    @JvmStatic
    fun initialize(context: Context) {}
}
