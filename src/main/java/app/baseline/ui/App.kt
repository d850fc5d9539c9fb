/*
 * Builds the app's single navigation shell: a Scaffold whose bottom bar appears only on the tab
 * routes, wrapping a NavHost that maps string routes to screens with fade-and-slide transitions.
 * Screens never call each other; they report through callbacks, and MainApp turns those into
 * navigation calls and into bumps of three refresh counters that flow back down as refresh keys. A
 * framed box photo travels to the game detail screen through one shared nullable state that the
 * receiver clears. An update check runs once on entering composition and, on a result, shows a
 * dialog until dismissed.
 */
package app.baseline.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import app.baseline.ui.theme.AppTheme
import app.baseline.update.UpdateChecker
import app.baseline.update.UpdateInfo

/**
 * Root composable, so every screen below composes inside AppTheme; the About action it hands to
 * MainApp is an empty lambda.
 */
@Composable
fun App() {
    AppTheme {
        MainApp(onAbout = {})
    }
}

/**
 * Owns all state shared between screens as remembered values, so it lives as long as MainApp stays
 * in composition and is passed to destinations as arguments or captured in their callbacks.
 */
@Composable
private fun MainApp(onAbout: () -> Unit) {
    val navController = rememberNavController()
    // Read here because the dialog's button lambda below is not composable and cannot read
    // LocalContext itself, yet downloadAndInstall needs a context.
    val context = LocalContext.current
    // Bumped to tell the Shelf tab its list is stale (a record was added/removed elsewhere).
    var shelfRefresh by remember { mutableIntStateOf(0) }
    // Wishlist and plays counterparts of shelfRefresh; MainApp only ever increments them, so only
    // the change matters, not the value.
    var wishlistRefresh by remember { mutableIntStateOf(0) }
    var playsRefresh by remember { mutableIntStateOf(0) }
    // A freshly framed box photo awaiting the game detail screen (one-shot handoff from the framer).
    var boxPhoto by remember { mutableStateOf<ByteArray?>(null) }
    // Stays null until the check returns something; updateDismissed is kept apart so hiding the
    // dialog does not discard the found update.
    var update by remember { mutableStateOf<UpdateInfo?>(null) }
    var updateDismissed by remember { mutableStateOf(false) }
    // Keyed on Unit, so the check runs once when MainApp enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { update = UpdateChecker.check() }
    // Observed as state so MainApp recomposes on every navigation, which drives both whether the
    // bar shows and which item is selected.
    val backStack by navController.currentBackStackEntryAsState()
    val currentRoute = backStack?.destination?.route

    // The Scaffold's padding is applied to the NavHost so content is not drawn under the bar;
    // forward moves slide toward Start, with exits at 180 ms finishing before the 220 ms enters.
    Scaffold(
        bottomBar = {
            // Show the tab bar only on the top-level destinations.
            if (Tab.entries.any { it.route == currentRoute }) {
                NavigationBar {
                    // Selection checks the destination's whole hierarchy, so an item still matches
                    // when the current destination sits inside a graph whose route is that tab's.
                    Tab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = backStack?.destination?.hierarchy?.any { it.route == tab.route } == true,
                            onClick = {
                                navController.navigate(tab.route) {
                                    // Popping to the start destination with saveState, then
                                    // restoreState, keeps one tab's stack per tab: going Shelf,
                                    // Wishlist, Play and pressing back returns to Shelf, and
                                    // reselecting a tab brings back its saved screens;
                                    // launchSingleTop stops a second copy when the current tab is
                                    // tapped again.
                                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(tab.icon, contentDescription = tab.label) },
                            label = { Text(tab.label) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = Tab.Shelf.route,
            modifier = Modifier.padding(padding),
            enterTransition = {
                fadeIn(tween(220)) + slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Start, tween(220))
            },
            exitTransition = {
                fadeOut(tween(180)) + slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Start, tween(180))
            },
            // Back navigation reverses the slide.
            popEnterTransition = {
                fadeIn(tween(220)) + slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.End, tween(220))
            },
            popExitTransition = {
                fadeOut(tween(180)) + slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.End, tween(180))
            },
        ) {
            // The Shelf and Play tabs both open games through the same game/{id} route, so one
            // detail screen serves both.
            composable(Tab.Shelf.route) {
                ShelfScreen(
                    refreshKey = shelfRefresh,
                    onOpenGame = { id -> navController.navigate("game/$id") },
                    onAddGame = { navController.navigate("addGame") },
                    onOpenSettings = { navController.navigate("settings") },
                )
            }
            composable(Tab.Wishlist.route) {
                WishlistScreen(
                    refreshKey = wishlistRefresh,
                    onOpenItem = { id -> navController.navigate("wishlistItem/$id") },
                    onAdd = { navController.navigate("wishlistAdd") },
                )
            }
            composable(Tab.Play.route) {
                PlayScreen(onOpenGame = { id -> navController.navigate("game/$id") })
            }
            // The counter is bumped before popping, so the shelf sees a new refresh key when it is
            // shown again.
            composable("addGame") {
                AddGameScreen(
                    onBack = { navController.popBackStack() },
                    onCreated = {
                        shelfRefresh++
                        navController.popBackStack()
                    },
                )
            }
            // Reached from the detail screen, which Uri-encodes parentName so a name containing a
            // slash still fills one path segment; parentId falls back via orEmpty while parentName
            // stays nullable.
            composable("addExpansion/{parentId}/{parentName}") { backStackEntry ->
                AddGameScreen(
                    onBack = { navController.popBackStack() },
                    onCreated = {
                        shelfRefresh++
                        navController.popBackStack()
                    },
                    parentId = backStackEntry.arguments?.getString("parentId").orEmpty(),
                    parentName = backStackEntry.arguments?.getString("parentName"),
                )
            }
            // Going back also bumps shelfRefresh, so the shelf reloads after every visit to a
            // game, not only after a delete.
            composable("game/{id}") { backStackEntry ->
                val id = backStackEntry.arguments?.getString("id").orEmpty()
                // Photo path: detail, then boxCamera or straight to boxFrame for an existing uri,
                // then onUse fills boxPhoto and pops back here, where pendingPhoto delivers it and
                // onPhotoConsumed clears it and bumps the shelf; refreshKey lets this screen
                // reload on that same bump.
                GameDetailScreen(
                    gameId = id,
                    refreshKey = shelfRefresh,
                    onBack = {
                        shelfRefresh++
                        navController.popBackStack()
                    },
                    onDeleted = {
                        shelfRefresh++
                        navController.popBackStack()
                    },
                    onOpenRules = { navController.navigate("rules/$id") },
                    onOpenPlays = { navController.navigate("plays/$id") },
                    onStartPlaying = { navController.navigate("session/$id") },
                    onAddExpansion = { parentName ->
                        navController.navigate("addExpansion/$id/${Uri.encode(parentName)}")
                    },
                    onOpenGame = { expId -> navController.navigate("game/$expId") },
                    onTakeBoxPhoto = { navController.navigate("boxCamera") },
                    onFramePhoto = { uri ->
                        navController.navigate("boxFrame/${Uri.encode(uri.toString())}")
                    },
                    pendingPhoto = boxPhoto,
                    onPhotoConsumed = {
                        boxPhoto = null
                        shelfRefresh++
                    },
                )
            }
            // The camera is popped before boxFrame is pushed, so backing out of the framer lands
            // on the game detail screen rather than the camera.
            composable("boxCamera") {
                BoxCameraScreen(
                    onBack = { navController.popBackStack() },
                    onSnapped = { uri ->
                        navController.popBackStack()
                        navController.navigate("boxFrame/${Uri.encode(uri.toString())}")
                    },
                )
            }
            composable("boxFrame/{uri}") { backStackEntry ->
                val uri = Uri.parse(backStackEntry.arguments?.getString("uri").orEmpty())
                // The framed JPEG goes into boxPhoto before popping. The game detail screen below
                // receives it as pendingPhoto and clears it through onPhotoConsumed, so each photo
                // is applied only once.
                BoxPhotoFrameScreen(
                    photo = uri,
                    onBack = { navController.popBackStack() },
                    onUse = { jpeg ->
                        boxPhoto = jpeg
                        navController.popBackStack()
                    },
                )
            }
            // Finishing replaces the session with the plays list: after pop and navigate the stack
            // reads detail, then plays, so back never returns to a finished session.
            composable("session/{id}") { backStackEntry ->
                val id = backStackEntry.arguments?.getString("id").orEmpty()
                PlaySessionScreen(
                    gameId = id,
                    onBack = { navController.popBackStack() },
                    onOpenRules = { navController.navigate("rules/$id") },
                    onFinished = {
                        playsRefresh++
                        navController.popBackStack()
                        navController.navigate("plays/$id")
                    },
                )
            }
            // Opened from both the detail and session screens; it only needs the game id.
            composable("rules/{id}") { backStackEntry ->
                val id = backStackEntry.arguments?.getString("id").orEmpty()
                RulesScreen(gameId = id, onBack = { navController.popBackStack() })
            }
            // Keyed by playsRefresh, which logPlay and a finished session bump, so the list
            // reloads on return.
            composable("plays/{id}") { backStackEntry ->
                val id = backStackEntry.arguments?.getString("id").orEmpty()
                PlaysScreen(
                    gameId = id,
                    refreshKey = playsRefresh,
                    onBack = { navController.popBackStack() },
                    onLogPlay = { navController.navigate("logPlay/$id") },
                )
            }
            composable("logPlay/{id}") { backStackEntry ->
                val id = backStackEntry.arguments?.getString("id").orEmpty()
                LogPlayScreen(
                    gameId = id,
                    onBack = { navController.popBackStack() },
                    onSaved = {
                        playsRefresh++
                        navController.popBackStack()
                    },
                )
            }
            // Saving bumps wishlistRefresh before popping so the wishlist tab reloads.
            composable("wishlistAdd") {
                WishlistAddScreen(
                    onBack = { navController.popBackStack() },
                    onSaved = {
                        wishlistRefresh++
                        navController.popBackStack()
                    },
                )
            }
            // Every way out bumps wishlistRefresh; a purchase also bumps shelfRefresh because both
            // lists change, then switches to the Shelf tab.
            composable("wishlistItem/{id}") { backStackEntry ->
                WishlistDetailScreen(
                    itemId = backStackEntry.arguments?.getString("id").orEmpty(),
                    onBack = {
                        wishlistRefresh++
                        navController.popBackStack()
                    },
                    onDeleted = {
                        wishlistRefresh++
                        navController.popBackStack()
                    },
                    onPurchased = {
                        shelfRefresh++
                        wishlistRefresh++
                        navController.popBackStack()
                        navController.navigate(Tab.Shelf.route) {
                            // Unlike a tab tap, no restoreState is set, so Shelf opens as its
                            // plain start screen instead of any saved stack of game screens.
                            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true
                        }
                    },
                )
            }
            // About is passed straight through to MainApp's own onAbout parameter.
            composable("settings") {
                SettingsScreen(
                    onBack = { navController.popBackStack() },
                    onAbout = { onAbout() },
                )
            }
        }
    }

    // Offers a found update until the user acts on it or dismisses it.
    val pending = update
    // Copying update into pending lets the compiler treat it as non-null and fixes the value the
    // Update button installs; once dismissed, the dialog stays hidden while MainApp stays
    // composed.
    if (pending != null && !updateDismissed) {
        // Tapping outside, Later and Update all set updateDismissed; Update sets it before
        // starting the download so the dialog closes first.
        AlertDialog(
            onDismissRequest = { updateDismissed = true },
            confirmButton = {
                TextButton(onClick = {
                    updateDismissed = true
                    UpdateChecker.downloadAndInstall(context, pending)
                }) { Text("Update") }
            },
            dismissButton = {
                TextButton(onClick = { updateDismissed = true }) { Text("Later") }
            },
            title = { Text("Update available") },
            text = { Text("Version ${pending.versionCode} is ready to install.") },
        )
    }
}
