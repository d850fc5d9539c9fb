package app.baseline.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/** Width over height of a box spine, as GameBox draws it. */
internal const val BOX_RATIO = 3.4f

/** Cuts the centred [BOX_RATIO] strip out of [src]. */
private fun frame(src: Bitmap): Bitmap {
    val w = src.width
    val h = src.height
    return if (w >= h * BOX_RATIO) {
        val cw = (h * BOX_RATIO).toInt().coerceIn(1, w)
        Bitmap.createBitmap(src, (w - cw) / 2, 0, cw, h)
    } else {
        val ch = (w / BOX_RATIO).toInt().coerceIn(1, h)
        Bitmap.createBitmap(src, 0, (h - ch) / 2, w, ch)
    }
}

/** Frames [photo] to the box's shape and hands the framed JPEG to [onUse]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BoxPhotoFrameScreen(photo: Uri, onBack: () -> Unit, onUse: (ByteArray) -> Unit) {
    val context = LocalContext.current
    // Null until the photo is read (or when it can't be, with error set).
    var source by remember { mutableStateOf<Bitmap?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(photo) {
        val bitmap = withContext(Dispatchers.IO) {
            runCatching {
                context.contentResolver.openInputStream(photo)?.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
        }
        if (bitmap == null || bitmap.width == 0 || bitmap.height == 0) error = "This photo can't be read."
        else source = bitmap
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Frame the box") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val src = source
            val message = error
            when {
                message != null -> Text(message, color = MaterialTheme.colorScheme.error)
                src == null -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                else -> {
                    // The preview is the very strip that will be sent.
                    val framed = remember(src) { frame(src) }
                    Image(
                        bitmap = framed.asImageBitmap(),
                        contentDescription = "Framed box photo",
                        modifier = Modifier.fillMaxWidth().aspectRatio(BOX_RATIO).clip(RoundedCornerShape(8.dp)),
                    )
                    Button(
                        onClick = {
                            val out = ByteArrayOutputStream()
                            framed.compress(Bitmap.CompressFormat.JPEG, 90, out)
                            onUse(out.toByteArray())
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Use photo") }
                }
            }
        }
    }
}
