package app.baseline.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File

/**
 * Takes a box photo with the system camera into a file under the cache's box_photos/ path
 * (res/xml/file_paths.xml), shared with the camera through the FileProvider.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BoxCameraScreen(onBack: () -> Unit, onSnapped: (Uri) -> Unit) {
    val context = LocalContext.current
    val target = remember {
        val dir = File(context.cacheDir, "box_photos").apply { mkdirs() }
        FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            File(dir, "box_${System.currentTimeMillis()}.jpg"),
        )
    }
    // A cancelled or failed capture leaves the screen.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) onSnapped(target) else onBack()
    }
    // Opens the camera straight away; the button below opens it again.
    LaunchedEffect(Unit) { camera.launch(target) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Box photo") },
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
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Photograph the box's spine, filling the frame from end to end.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Button(onClick = { camera.launch(target) }) { Text("Open camera") }
        }
    }
}
