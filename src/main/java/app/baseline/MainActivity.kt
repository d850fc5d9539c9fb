/*
 * On create, it switches to edge-to-edge drawing, initialises ServiceLocator with the application
 * context, then sets the shared root composable, so initialisation finishes before composition
 * starts.
 */
package app.baseline

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

import app.baseline.data.ServiceLocator

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        ServiceLocator.init(applicationContext)
        setContent(content = ComposableSingletonsMainActivity.lambda)
    }
}
