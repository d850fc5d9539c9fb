/*
 * Shows the wishlist screen. WishlistScreen reloads items from the repository whenever refreshKey
 * changes and keeps them, plus any error message, in remembered state. From that state it picks
 * one of three views: a spinner before anything has loaded, an empty state, or a lazy list of
 * WishlistRow entries. Rows report taps by item id through onOpenItem. onAdd is reached from the
 * empty state's action or from the floating button, which only appears once items exist.
 */
package app.baseline.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.baseline.data.ServiceLocator
import app.baseline.data.dto.WishlistItemDto
import app.baseline.util.ApiResult

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WishlistScreen(
    refreshKey: Int,
    onOpenItem: (String) -> Unit,
    onAdd: () -> Unit,
) {
    val repo = ServiceLocator.wishlistRepository
    // Null means nothing has loaded yet and drives the spinner, while an empty list means loading
    // finished with no items, so the two must stay distinct.
    val items = remember { mutableStateOf<List<WishlistItemDto>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // Re-runs on every refreshKey change. Only the error is cleared first, so the items already
    // shown stay on screen during a reload instead of falling back to the spinner.
    LaunchedEffect(refreshKey) {
        error.value = null
        when (val r = repo.list()) {
            is ApiResult.Success -> items.value = r.data
            is ApiResult.Error -> {
                error.value = r.message
                // On failure any previously loaded items are kept. If none were loaded, the state
                // becomes an empty list so the spinner stops. For example, a failed first load
                // shows the empty state with r.message as its body. If items were already present,
                // the message is stored but no view shows it.
                items.value = items.value ?: emptyList()
            }
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Wishlist") }) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Read once so the when branches work on a single stable snapshot, letting list be
            // smart-cast to non-null after the null check.
            val list = items.value
            when {
                list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                list.isEmpty() -> EmptyState(
                    icon = Icons.Filled.FavoriteBorder,
                    title = "Nothing on the wishlist yet",
                    body = error.value
                        ?: "Add games you're dreaming of, save where you saw them, and track the price.",
                    actionLabel = "Add your first game",
                    onAction = onAdd,
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keying by id keeps each row's identity across reloads. Ids must be unique
                    // within the list, since LazyColumn rejects duplicate keys.
                    items(list, key = { it.id }) { dto ->
                        WishlistRow(dto, onOpenItem)
                    }
                }
            }

            // Only shown once the list has items
            if (!items.value.isNullOrEmpty()) {
                // Aligned to the Box's bottom end, so it floats over the list rather than taking
                // layout space.
                ExtendedFloatingActionButton(
                    text = { Text("Add game") },
                    icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                    onClick = onAdd,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
                )
            }
        }
    }
}

@Composable
private fun WishlistRow(dto: WishlistItemDto, onOpenItem: (String) -> Unit) {
    // Clipping comes before clickable so the touch ripple follows the medium shape, and padding
    // after clickable keeps the 4dp inset inside the tappable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .clickable { onOpenItem(dto.id) }
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WishlistBox(
            dto,
            Modifier.width(52.dp).height(68.dp).shadow(2.dp, RoundedCornerShape(8.dp)).clip(RoundedCornerShape(8.dp)),
        )
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column whatever width the 52dp box and 14dp spacer leave, so a
        // long name is ellipsized on one line.
        Column(modifier = Modifier.weight(1f)) {
            Text(dto.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A null price shows "No price yet". A null currency falls back to "GBP" only when
                // a price exists.
                val priceText = dto.latestPricePence?.let { formatPrice(it, dto.latestCurrency ?: "GBP") } ?: "No price yet"
                Text(
                    priceText,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                // The link icon and count appear only when there are links. For example, three
                // links show the icon followed by "3".
                if (dto.links.isNotEmpty()) {
                    Icon(Icons.Filled.Link, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(
                        "${dto.links.size}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
