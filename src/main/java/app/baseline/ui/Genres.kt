/*
 * Defines the fixed table of eleven genres with label, icon and color, and the lookups built on
 * it. The table's order and size also set which palette color colorFromName returns for a given
 * name. Lookups by key always end in a style, because unknown keys resolve to the "other" entry.
 */
package app.baseline.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Castle
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.Diversity3
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Style
import androidx.compose.ui.graphics.Color

/** Board-game genres with their labels, icons and colors. */
private val GENRES: List<GenreStyle> = listOf(
    GenreStyle("strategy", "Strategy", Icons.Filled.Castle, Color(0xFF2F6BD6)),
    GenreStyle("family", "Family", Icons.Filled.Diversity3, Color(0xFF17A55B)),
    GenreStyle("party", "Party", Icons.Filled.Celebration, Color(0xFFF03E8C)),
    GenreStyle("cooperative", "Co-op", Icons.Filled.Handshake, Color(0xFF10B3A9)),
    GenreStyle("deckbuilder", "Cards", Icons.Filled.Style, Color(0xFF8A4FE0)),
    GenreStyle("dexterity", "Dexterity", Icons.Filled.Extension, Color(0xFFFF8A1E)),
    GenreStyle("abstract", "Abstract", Icons.Filled.Category, Color(0xFF64748B)),
    GenreStyle("thematic", "Thematic", Icons.Filled.Groups, Color(0xFFE24A3B)),
    GenreStyle("wargame", "Wargame", Icons.Filled.Shield, Color(0xFF8A6A3A)),
    GenreStyle("kids", "Kids", Icons.Filled.ChildCare, Color(0xFFFFB300)),
    GenreStyle("other", "Other", Icons.Filled.Casino, Color(0xFF7A6C63)),
)

/**
 * The list keeps table order. Reordering, adding or removing genres changes the fallback color
 * colorFromName gives to existing names.
 */
val ALL_GENRES: List<GenreStyle>
    get() = GENRES

/**
 * The map is built once from the table; if two entries shared a key, the later one would replace
 * the earlier.
 */
private val BY_KEY = GENRES.associateBy { it.key }

/**
 * An unknown or empty key resolves to "other"; getValue throws if that entry is ever removed from
 * the table.
 */
fun genreStyle(key: String): GenreStyle =
    BY_KEY[key] ?: BY_KEY.getValue("other")
