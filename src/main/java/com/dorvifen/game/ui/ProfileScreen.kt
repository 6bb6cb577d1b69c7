package com.dorvifen.game.ui

import android.app.Activity
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvifen.game.R
import com.dorvifen.game.vm.GameViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.UUID

/** The block styles: saved key to shown label. */
private val TILE_STYLES = listOf(
    "classic" to "Classic",
    "glossy" to "Glossy",
    "stone" to "Stone",
    "gem" to "Gem"
)

/**
 * The block texture drawable for [style]. Null for Classic (pure colour).
 */
private fun textureRes(style: String): Int? = when (style) {
    "glossy" -> R.drawable.block_glossy
    "stone" -> R.drawable.block_stone
    "gem" -> R.drawable.block_gem
    else -> null
}

/**
 * Publishes the user's chosen skin + colour to [BlockSkin] on every recomposition, so every
 * Canvas block-draw reads the current values.
 */
@Composable
fun SyncBlockSkin(viewModel: GameViewModel) {
    // imageResource is composable, so the texture is loaded here rather than inside the
    // SideEffect.
    val texture = textureRes(viewModel.tileSkin)?.let { ImageBitmap.imageResource(it) }
    val tint = Color(viewModel.tileColor)
    // SideEffect runs only after the composition is applied, so BlockSkin is written with
    // committed values. It is rewritten on every recomposition, not only on change.
    SideEffect {
        BlockSkin.texture = texture
        BlockSkin.color = tint
    }
}

/** The rainbow colour for a 0..1 hue. */
private fun colorForHue(frac: Float): Color {
    // Adding 360 before the modulo keeps fractions down to −1 in range, because Kotlin's % keeps
    // the sign of the dividend. For example, −0.25 gives 270°. A fraction of 1.0 gives 0°, the
    // same red as 0.
    val hue = (frac * 360f + 360f) % 360f
    // Saturation and value are fixed, so every pick lands on one band of the rainbow and only the
    // hue varies.
    return Color.hsv(hue, 0.62f, 0.72f)
}

/** The 0..1 hue position of an ARGB colour (inverse of [colorForHue], for placing the thumb). */
private fun hueFractionOf(argb: Int): Float {
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(argb, hsv)
    // colorToHSV reports hue in 0..360, so dividing gives the thumb position. A grey or black
    // colour has hue 0 and puts the thumb at the left end.
    return hsv[0] / 360f
}

/**
 * The player's profile: an avatar (a cropped photo, or the name's first letter drawn as a
 * block), the username, the block style and colour, and sound.
 *
 * The colour can re-roll every game or be picked on a rainbow slider. The first letter is
 * drawn in the block colour and style, so the profile previews the blocks.
 */
@Composable
fun ProfileScreen(viewModel: GameViewModel, onClose: () -> Unit) {
    // Back closes the screen.
    BackHandler { onClose() }

    // Seeded from the profile only on first composition. Each edit is then written both here and
    // to the view model.
    var name by remember { mutableStateOf(viewModel.profile.name) }
    // A blank or empty name shows '?'.
    val initial = name.trim().firstOrNull()?.uppercaseChar() ?: '?'

    // The skin textures; the avatar letter and every swatch below paint them with the chosen
    // colour tinted on, exactly like a block. Null for Classic (pure colour).
    val texGlossy = ImageBitmap.imageResource(R.drawable.block_glossy)
    // All three textures are loaded up front, so every swatch can preview its own style whatever
    // is selected.
    val texStone = ImageBitmap.imageResource(R.drawable.block_stone)
    val texGem = ImageBitmap.imageResource(R.drawable.block_gem)
    fun texOf(style: String): ImageBitmap? = when (style) {
        "glossy" -> texGlossy
        "stone" -> texStone
        "gem" -> texGem
        else -> null
    }
    // One tint is shared by the avatar letter, the swatches and the slider puck ring.
    val tint = Color(viewModel.tileColor)

    // The picked image is copied into the cache and handed to the cropper; the crop is then
    // copied into filesDir and recorded as the avatar.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var cropSource by remember { mutableStateOf<Uri?>(null) }
    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) scope.launch {
            // A random name keeps successive picks from overwriting a file an open crop dialog may
            // still be reading.
            val tmp = File(context.cacheDir, "images/pick_${UUID.randomUUID()}.jpg")
            // The copy runs on the IO dispatcher, so a large or slow pick doesn't freeze the UI; a
            // pick that can't be opened or copied opens no cropper.
            try {
                withContext(Dispatchers.IO) {
                    tmp.parentFile?.mkdirs()
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        tmp.outputStream().use { input.copyTo(it) }
                    }
                }
                // Setting this recomposes the screen and opens the crop dialog below.
                cropSource = Uri.fromFile(tmp)
            } catch (e: IOException) {
                tmp.delete()
            } catch (e: SecurityException) {
                tmp.delete()
            }
        }
    }
    cropSource?.let { source ->
        ImageCropDialog(
            source = source,
            onDismiss = { cropSource = null },
            onCropped = { out ->
                cropSource = null
                // Copy the crop from the cache into filesDir so it survives cache eviction; a copy
                // that fails (a full disk) keeps the old avatar.
                val dest = File(context.filesDir, "avatar_${UUID.randomUUID()}.png")
                try {
                    context.contentResolver.openInputStream(out)?.use { input ->
                        dest.outputStream().use { input.copyTo(it) }
                    }
                    viewModel.chooseAvatar(dest.absolutePath)
                } catch (e: IOException) {
                    dest.delete()
                }
            }
        )
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().padding(24.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    "Profile",
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Black,
                    color = MaterialTheme.colorScheme.onBackground
                )
                IconButton(onClick = onClose) {
                    Icon(
                        Icons.Default.Close, "Close",
                        tint = MaterialTheme.colorScheme.onBackground
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // Avatar — a rounded square. Tap opens the photo picker; without a photo the
            // name's first letter is shown, drawn like a block.
            val avatar = viewModel.avatarPath
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Box(
                    Modifier
                        .size(140.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .clickable { pickPhoto.launch("image/*") },
                    contentAlignment = Alignment.Center
                ) {
                    val photo = avatar?.let {
                        // Keyed on the path, so the file is decoded once per path. A missing or
                        // undecodable file yields null, and the letter is shown instead.
                        remember(it) { BitmapFactory.decodeFile(it)?.asImageBitmap() }
                    }
                    if (photo != null) {
                        Image(
                            bitmap = photo,
                            contentDescription = "Avatar",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // Used both when no photo is set and when the saved file fails to decode.
                        BrickLetter(initial, 18.dp, tint, texOf(viewModel.tileSkin))
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Follows the stored path, not the decode result, so a photo that failed to load
                // can still be removed.
                if (avatar != null) {
                    TextButton(onClick = { viewModel.chooseAvatar(null) }) { Text("Remove photo") }
                } else {
                    Text(
                        "Tap the avatar to add a photo",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f)
                    )
                }
            }

            Spacer(Modifier.height(22.dp))

            OutlinedTextField(
                value = name,
                onValueChange = { value ->
                    name = value
                    viewModel.rename(value)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Name") },
                singleLine = true
            )

            Spacer(Modifier.height(24.dp))

            // Tile style — pick how every block is drawn (a swatch per look). Shared image,
            // tinted per block colour.
            SectionLabel("Blocks")
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A saved skin key not in this list selects no swatch. texOf returns null for it,
                // so it draws as Classic.
                TILE_STYLES.forEach { (key, label) ->
                    StyleSwatch(
                        label = label,
                        texture = texOf(key),
                        tint = tint,
                        selected = key == viewModel.tileSkin,
                        modifier = Modifier.weight(1f),
                        onClick = { viewModel.chooseTileSkin(key) }
                    )
                }
            }

            Spacer(Modifier.height(24.dp))

            // Block colour — a rainbow slider, OR let it re-roll every game.
            val randomOn = viewModel.tileRandomColor
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                SectionLabel("Color")
                // The weighted spacer pushes the toggle to the right edge.
                Spacer(Modifier.weight(1f))
                Row(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (randomOn) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
                        )
                        .clickable { viewModel.setRandomColorMode(!randomOn) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "🎲  Random each game",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = if (randomOn) MaterialTheme.colorScheme.onPrimary
                        else MaterialTheme.colorScheme.onBackground
                    )
                }
            }

            Spacer(Modifier.height(10.dp))

            // The colour slider is shown whether random colour is on or off.
            HueSlider(
                current = viewModel.tileColor,
                onPick = { argb -> viewModel.chooseTileColor(argb) }
            )

            Spacer(Modifier.height(28.dp))

            // Sound effects on/off.
            val sfxOn = viewModel.sfxOn
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                SectionLabel("Sound")
                // The weighted spacer pushes the toggle to the right edge.
                Spacer(Modifier.weight(1f))
                Row(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (sfxOn) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
                        )
                        .clickable { viewModel.enableSfx(!sfxOn) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        if (sfxOn) "🔊  Effects on" else "🔇  Silent",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = if (sfxOn) MaterialTheme.colorScheme.onPrimary
                        else MaterialTheme.colorScheme.onBackground
                    )
                }
            }

            // Privacy options — a way to review/change the ad-consent choice, shown only when
            // privacy options are required.
            if (AdsConsent.privacyOptionsRequired) {
                Spacer(Modifier.height(28.dp))
                SectionLabel("Privacy")
                // The context may not be an Activity. The button is then shown disabled.
                val activity = LocalContext.current as? Activity
                TextButton(
                    onClick = {
                        activity?.let {
                            // Nothing on this screen reacts to the consent form.
                            AdsConsent.showPrivacyOptions(it)
                        }
                    },
                    enabled = activity != null
                ) {
                    Text("Privacy options", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

@Composable
internal fun SectionLabel(text: String) {
    Text(
        text.uppercase(),
        fontSize = 12.sp,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Black,
        letterSpacing = 1.5.sp
    )
}

/** A tappable preview of one block style + its name; outlined when selected. */
@Composable
private fun StyleSwatch(
    label: String,
    texture: ImageBitmap?,
    tint: Color,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val accent = MaterialTheme.colorScheme.primary
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (selected) accent.copy(alpha = 0.14f)
                else MaterialTheme.colorScheme.surface
            )
            .then(
                if (selected) Modifier.border(2.dp, accent, RoundedCornerShape(14.dp))
                else Modifier
            )
            .clickable { onClick() }
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A little block preview in this style, with the chosen colour tinted on.
        Canvas(Modifier.size(40.dp)) { drawBlock(0f, 0f, size.minDimension, tint, texture = texture) }
        Spacer(Modifier.height(6.dp))
        Text(
            label,
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}

/** A rainbow strip you tap/drag to pick the block colour; a ring marks the current pick. */
@Composable
private fun HueSlider(current: Int, onPick: (Int) -> Unit) {
    // A full rainbow, sampled at stops for the gradient bar.
    val stops = remember {
        (0..12).map { (it / 12f).let { f -> colorForHue(f) } }      // 0..360°
    }

    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
    ) {
        val widthPx = constraints.maxWidth.toFloat()
        fun pickAt(x: Float) {
            // A drag can run past either end. x below 0 becomes 0, and x past the width becomes 1,
            // which is red like the left end.
            val f = (x / widthPx).coerceIn(0f, 1f)
            onPick(colorForHue(f).toArgb())
        }

        // The rainbow itself; a tap or a drag picks the colour under the finger.
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.horizontalGradient(stops))
                .pointerInput(Unit) {
                    // A single tap picks without a drag. The drag detector only fires after touch
                    // slop.
                    detectTapGestures { offset -> pickAt(offset.x) }
                }
                .pointerInput(Unit) {
                    detectDragGestures { change, _ ->
                        change.consume()
                        pickAt(change.position.x)
                    }
                }
        )

        // Current-colour puck pinned on the chosen hue.
        val frac = hueFractionOf(current)
        val puck = 22.dp
        val density = LocalDensity.current
        val puckPx = with(density) { puck.toPx() }
        // Floored at 0 so a bar narrower than the puck still gives a valid clamp range.
        val maxStart = (widthPx - puckPx).coerceAtLeast(0f)
        // Centres the puck on the hue and clamps it inside the bar. For example, with a 1000 px
        // bar, a 44 px puck and frac 0.5, the start is 500 − 22 = 478 px. A frac of 0 would give
        // −22, which is clamped to 0. A frac near 1 stops at 956 so the puck never overflows the
        // right edge.
        val startDp = with(density) { (frac * widthPx - puckPx / 2f).coerceIn(0f, maxStart).toDp() }
        Box(
            Modifier
                .padding(start = startDp)
                .align(Alignment.CenterStart)
                .size(puck)
                .clip(CircleShape)
                .background(Color.White)
                .border(3.dp, Color(current), CircleShape)
        )
    }
}
