// Stand-in for Google's User Messaging Platform (not served here). No form is ever needed at
// launch; the privacy options form is not drawn and just reports back that it was dismissed.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.util.Log

fun interface OnConsentFormDismissedListener { fun onConsentFormDismissed(error: FormError?) }

object UserMessagingPlatform {
    private val info = object : ConsentInformation {
        override val privacyOptionsRequirementStatus =
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

        override fun canRequestAds() = true

        override fun requestConsentInfoUpdate(
            activity: Activity,
            params: ConsentRequestParameters,
            onSuccess: ConsentInformation.OnConsentInfoUpdateSuccessListener,
            onFailure: ConsentInformation.OnConsentInfoUpdateFailureListener,
        ) = onSuccess.onConsentInfoUpdateSuccess()
    }

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = info

    /** No form is required, so it reports back at once without an error. */
    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) =
        listener.onConsentFormDismissed(null)

    @JvmStatic
    fun showPrivacyOptionsForm(activity: Activity, listener: OnConsentFormDismissedListener) {
        Log.i("UserMessagingPlatform", "privacy options form shown (stand-in)")
        listener.onConsentFormDismissed(null)
    }
}
