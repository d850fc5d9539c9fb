package app.baseline

import androidx.compose.runtime.Composable

import app.baseline.ui.App

// Root content of MainActivity, kept as a single shared lambda instance.
internal object ComposableSingletonsMainActivity {
    /**
     * Created once per process, so each recreated MainActivity passes setContent the same instance
     * instead of a new lambda.
     */
    val lambda: @Composable () -> Unit = { App() }
}
