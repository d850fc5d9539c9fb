package app.baseline.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.baseline.BuildConfig
import app.baseline.data.ServiceLocator
import app.baseline.data.dto.AuthResponse
import app.baseline.util.ApiResult
import kotlinx.coroutines.launch

/** The account (sign in, create one, or sign out) and an About row with the app's version. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, onAbout: () -> Unit) {
    val auth = ServiceLocator.authRepository
    val scope = rememberCoroutineScope()

    // The signed-in account's email; null while signed out.
    var signedIn by remember { mutableStateOf<String?>(null) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Only asks who is signed in when a token is stored, so a signed-out screen shows no error.
    LaunchedEffect(Unit) {
        if (ServiceLocator.tokenStore.accessToken == null) return@LaunchedEffect
        when (val r = auth.me()) {
            is ApiResult.Success -> signedIn = r.data.email
            is ApiResult.Error -> error = r.message
        }
    }

    fun submit(call: suspend () -> ApiResult<AuthResponse>) {
        busy = true
        error = null
        scope.launch {
            when (val r = call()) {
                is ApiResult.Success -> {
                    signedIn = r.data.email
                    password = ""
                }
                is ApiResult.Error -> error = r.message
            }
            busy = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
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
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Account", style = MaterialTheme.typography.titleMedium)
            val account = signedIn
            if (account != null) {
                Text("Signed in as $account")
                OutlinedButton(
                    onClick = {
                        busy = true
                        scope.launch {
                            // The tokens are dropped whatever the server answers.
                            auth.logout()
                            signedIn = null
                            busy = false
                        }
                    },
                    enabled = !busy,
                ) { Text("Sign out") }
            } else {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("Email") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
                val ready = !busy && email.isNotBlank() && password.isNotEmpty()
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button(onClick = { submit { auth.login(email.trim(), password) } }, enabled = ready) {
                        Text("Sign in")
                    }
                    OutlinedButton(onClick = { submit { auth.register(email.trim(), password) } }, enabled = ready) {
                        Text("Create account")
                    }
                }
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            HorizontalDivider()
            Column(Modifier.fillMaxWidth().clickable(onClick = onAbout).padding(vertical = 8.dp)) {
                Text("About", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
