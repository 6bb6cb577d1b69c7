package com.dorvifen.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * Switch for the real AdMob banner. When ad requests aren't allowed, the slot shows a
 * subtle placeholder label instead.
 */
const val ADS_ENABLED = true

/**
 * Google's published **test** banner ad-unit ID (works for any app, never earns).
 */
const val BANNER_UNIT_ID = "ca-app-pub-3940256099942544/6300978111"

/** Fallback height if the adaptive size can't be read (matches a standard banner). */
val AD_SLOT_FALLBACK_HEIGHT = 50.dp

/**
 * A labelled, dimension-stable slot below the playing field. Always reserves the same
 * height so the field doesn't resize when the real banner arrives, and shows the label
 * when no banner may be requested.
 */
@Composable
fun AdSlot(modifier: Modifier = Modifier, label: String = "Ad") {
    val context = LocalContext.current
    // Adaptive banner sized to the device width — deterministic from screen width alone,
    // so the slot height is stable before the ad loads.
    val widthDp = LocalConfiguration.current.screenWidthDp
    // Recomputed only when the screen width changes, such as on rotation.
    val adSize = remember(widthDp) {
        AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, widthDp)
    }
    // A non-positive adaptive height falls back to 50 dp so the slot still reserves space.
    val slotHeight = if (adSize.height > 0) adSize.height.dp else AD_SLOT_FALLBACK_HEIGHT
    val ink = MaterialTheme.colorScheme.onBackground

    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .height(slotHeight)
            .clip(RoundedCornerShape(8.dp))
            .background(ink.copy(alpha = 0.04f))
            .border(1.dp, ink.copy(alpha = 0.12f), RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Both branches sit inside the same fixed-height box, so switching between them doesn't
        // move the field.
        if (ADS_ENABLED && AdsConsent.canRequestAds) {
            Banner(adSize)
        } else {
            Text(
                text = label,
                color = ink.copy(alpha = 0.35f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 1.5.sp,
            )
        }
    }
}

/** The AdMob banner itself — only composed when AdsConsent allows ad requests. */
@Composable
private fun Banner(adSize: AdSize) {
    val context = LocalContext.current
    // Built and loaded once each time Banner enters composition; recomposition reuses this view
    // and sends no new request.
    val adView = remember {
        AdView(context).apply {
            setAdSize(adSize)
            adUnitId = BANNER_UNIT_ID
            loadAd(AdRequest.Builder().build())
        }
    }
    // Destroys the view when Banner leaves composition, e.g. when consent no longer allows ads, so
    // a remembered view is never used after destroy.
    DisposableEffect(Unit) { onDispose { adView.destroy() } }
    // The factory hands back the remembered view instead of creating one, so its lifetime follows
    // remember and the dispose above.
    AndroidView(factory = { adView }, modifier = Modifier.fillMaxWidth())
}
