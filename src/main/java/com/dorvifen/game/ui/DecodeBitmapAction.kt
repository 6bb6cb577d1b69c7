package com.dorvifen.game.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/** Decodes the source Uri into an upright, sampled bitmap. */
class DecodeBitmapAction(
    private val context: Context,
    private val sourceUri: Uri,
) : suspend (CoroutineScope) -> Bitmap {
    /**
     * The scope argument is unused, so decoding runs in whatever context the caller provides.
     */
    override suspend fun invoke(scope: CoroutineScope): Bitmap = decodeSampledUpright(context, sourceUri)
}
