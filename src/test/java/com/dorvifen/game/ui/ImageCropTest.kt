/*
 * Tests the avatar image helpers on real bitmaps, using Robolectric's native graphics so pixels
 * can be drawn and read back. clampOffset is checked on plain numbers. cropToSquare is checked on
 * a red-and-blue image, whose halves show which part of it a frame covered. decodeSampledUpright
 * is checked on a JPEG whose EXIF orientation tag calls for a quarter turn.
 */
package com.dorvifen.game.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import com.dorvifen.game.app
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageCropTest {
    /** w x h, red on the left half, blue on the right. */
    private fun halves(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
        for (x in 0 until w) for (y in 0 until h) setPixel(x, y, if (x < w / 2) Color.RED else Color.BLUE)
    }

    /**
     * Thresholds instead of exact colours, so that blending from scaling and JPEG near the seam
     * still counts.
     */
    private fun Int.isRed() = Color.red(this) > 200 && Color.blue(this) < 60
    private fun Int.isBlue() = Color.blue(this) > 200 && Color.red(this) < 60

    @Test
    fun clampOffsetKeepsTheFrameCovered() {
        // 400 x 200 at scale 1 under a 100 frame: 150 of play sideways, 50 up and down.
        val clamp = { o: Offset, s: Float -> ImageCropDialogHelper.clampOffset(400f, 100f, 200f, o, s) }
        // Half the overflow in each direction: (400 - 100) / 2 = 150 sideways and (200 - 100) / 2
        // = 50 up and down, so 500 and -500 are cut to those limits.
        assertEquals(Offset(150f, -50f), clamp(Offset(500f, -500f), 1f))
        assertEquals(Offset(-150f, 50f), clamp(Offset(-150f, 50f), 1f))
        // Offsets inside the range come back unchanged.
        assertEquals(Offset(10f, -20f), clamp(Offset(10f, -20f), 1f))
        // Exactly as tall as the frame at 0.5: no play up and down.
        assertEquals(Offset(50f, 0f), clamp(Offset(70f, 9f), 0.5f))
        // Smaller than the frame: centred.
        assertEquals(Offset.Zero, clamp(Offset(70f, 9f), 0.2f))
    }

    @Test
    fun cropToSquareSavesTheFramedPart() {
        val bmp = halves(200, 100)
        fun crop(scale: Float, offset: Offset) =
            File(cropToSquare(app, bmp, scale, offset, 100f, 60)!!.path!!).inputStream().use { BitmapFactory.decodeStream(it) }
        // Image moved 50 right at scale 1: the frame shows the left 100 x 100, scaled down to 60.
        val left = crop(1f, Offset(50f, 0f))
        assertEquals(60, left.width)
        assertEquals(60, left.height)
        // Both corners are red, so the whole crop came from the left half.
        assertTrue(left.getPixel(0, 0).isRed() && left.getPixel(59, 59).isRed())
        // Moved 50 left: the right half.
        assertTrue(crop(1f, Offset(-50f, 0f)).getPixel(0, 20).isBlue())
        // Zoomed 2x and centred: the middle 50 x 50, half red and half blue.
        val mid = crop(2f, Offset.Zero)
        // At scale 2 the 100 frame covers 50 image pixels around the centre, x 75..125 and y
        // 25..75; that is under 60, so the output stays 50 wide.
        assertEquals(50, mid.width)
        assertTrue(mid.getPixel(5, 25).isRed() && mid.getPixel(45, 25).isBlue())
    }

    @Test
    fun decodeTurnsAnExifRotatedPhotoUpright() {
        val file = File(app.cacheDir, "rotated.jpg")
        // Written 40 wide and 20 tall with red on the left, at quality 100 so the colours stay
        // close.
        file.outputStream().use { halves(40, 20).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        ExifInterface(file.path).apply {
            // Only the tag changes; the pixels stay landscape, so the turn must be done by the
            // decoder.
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val bmp = decodeSampledUpright(app, Uri.fromFile(file))
        // A quarter turn clockwise: the left (red) half comes on top.
        assertEquals(20, bmp.width)
        assertEquals(40, bmp.height)
        // Pixel (10, 5) lies in the top half and (10, 35) in the bottom half.
        assertTrue(bmp.getPixel(10, 5).isRed() && bmp.getPixel(10, 35).isBlue())
    }
}
