/*
 * Asks the User Messaging Platform for fresh consent information, shows the consent form if one is
 * required, and starts the Mobile Ads SDK once consent permits ad requests. gather starts the
 * flow. Both its success path and its failure path end in finish, which records whether a privacy
 * options entry is required and decides whether to initialize ads. Results are exposed as Compose
 * state, so UI that reads canRequestAds or privacyOptionsRequired recomposes when they change.
 */
package com.dorvifen.game.ui

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object AdsConsent {
    private const val TAG = "AdsConsent"
    private const val DEBUG_FORCE_EEA_FORM = false
    private val DEBUG_TEST_DEVICE_IDS = emptyList<String>()
    /**
     * Set by the first initializeAds call, so any later call returns early and the SDK is
     * initialized only once.
     */
    private var initStarted = false

    /**
     * Becomes true only after MobileAds.initialize returns, and the shown code never resets it to
     * false.
     */
    var canRequestAds by mutableStateOf(false)
        private set
    var privacyOptionsRequired by mutableStateOf(false)
        private set

    fun gather(activity: Activity) {
        val ci = UserMessagingPlatform.getConsentInformation(activity)
        val builder = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false)
        ci.requestConsentInfoUpdate(
            activity,
            builder.build(),
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                    if (formError != null) {
                        Log.w(TAG, "consent form: ${formError.errorCode} ${formError.message}")
                    }
                    // Runs whether or not the form reported an error, so the ads decision still
                    // reflects ci's consent status.
                    finish(activity, ci)
                }
            },
            { updateError ->
                Log.w(TAG, "consent info update: ${updateError.errorCode} ${updateError.message}")
                // A failed update still reaches finish, so the ads decision falls back to ci's
                // current consent status.
                finish(activity, ci)
            },
        )
    }

    private fun finish(context: Context, ci: ConsentInformation) {
        privacyOptionsRequired = ci.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
        if (ci.canRequestAds()) initializeAds(context) else Log.i(TAG, "ads not permitted")
    }

    /** Shows the privacy options form on demand. */
    fun showPrivacyOptions(activity: Activity) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
            if (formError != null) {
                Log.w(TAG, "privacy options: ${formError.errorCode} ${formError.message}")
            }
        }
    }

    private fun initializeAds(context: Context) {
        if (initStarted) return
        initStarted = true
        // Initialization runs on the IO dispatcher, and the state write is switched back to Main.
        CoroutineScope(Dispatchers.IO).launch {
            MobileAds.initialize(context)
            withContext(Dispatchers.Main) { canRequestAds = true }
        }
    }
}
