/*
 * Compose building blocks for the launcher's settings-style pages. Section draws a tinted, rounded
 * card that callers fill with rows. ItemRow is the base row: ToggleRow, NavRow and ValueRow each
 * pass their own end content through its trailing slot. Note, StatusPill, LogList, WSButton and
 * bullet stand alone. None of them holds state, and every colour a caller leaves null falls back
 * to the MaterialTheme colour scheme.
 */
package com.eldaro.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A titled group of rows on a card, with an optional footer note under it. */
@Composable
fun Section(title: String? = null, footer: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // The 6dp vertical padding spaces stacked sections apart, so callers can place several in a
    // row without adding spacers of their own.
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // With a null title nothing is drawn above the card, so it sits right under the section's
        // top padding.
        title?.let {
            Text(it, Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall)
        }
        // Material3's Surface clips its content to its shape, so a row's click ripple stops at the
        // 14dp corners instead of spilling past them.
        Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)) {
            // The 4dp inner padding keeps the first and last rows clear of the rounded corners.
            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), content = content)
        }
        footer?.let {
            Text(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A short explanatory line, in [color] when it warns or reports. */
@Composable
fun Note(text: String, color: Color? = null) {
    // The 16dp horizontal inset matches ItemRow's, so a note lines up with row titles. The
    // fallback colour is the same one the Section footer uses.
    Text(text, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        color = color ?: MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/** A row with a title, an optional second line, something at its end and a [badge] under it all. */
@Composable
fun ItemRow(
    title: String,
    supporting: String? = null,
    subtitleColor: Color? = null,
    onClick: (() -> Unit)? = null,
    badge: (@Composable () -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // The outer Column puts the badge below the whole row, on its own full-width line, outside the
    // clickable area.
    Column(Modifier.fillMaxWidth()) {
        // Because clickable comes before heightIn and padding, the tap target and ripple cover the
        // padded area and are at least 48dp tall. With a null onClick an empty Modifier is used,
        // so the row gets no click handling at all.
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .heightIn(min = 48.dp)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Weighted children are measured after the trailing content, so long titles wrap
            // inside the leftover width rather than pushing the trailing items off the row.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyLarge)
                // subtitleColor only tints this second line, so it has no effect when supporting
                // is null.
                supporting?.let {
                    Text(it, color = subtitleColor ?: MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
            // The trailing lambda gets the Row's scope, so it can use RowScope modifiers, and its
            // items are spaced 12dp like the rest of the row.
            trailing?.invoke(this)
        }
        // The badge is inset 16dp to line up with the title. It sits outside the clickable Row, so
        // tapping it does not call onClick.
        badge?.let { Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) { it() } }
    }
}

/** A switch row; tapping anywhere on it flips the switch. */
@Composable
fun ToggleRow(
    title: String,
    checked: Boolean,
    description: String? = null,
    whyColor: Color? = null,
    onChange: (Boolean) -> Unit,
) {
    // A tap on the row sends !checked, so the next value comes from the checked prop. The caller
    // must update checked, or every tap sends the same value. whyColor becomes subtitleColor and
    // tints the description.
    ItemRow(title, description, whyColor, onClick = { onChange(!checked) }) {
        // The Switch reports its own new value to the same onChange, so a tap on the switch and a
        // tap on the row give the same result.
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** A row that opens another page. */
@Composable
fun NavRow(title: String, explanation: String? = null, value: String? = null, onClick: () -> Unit) {
    ItemRow(title, explanation, onClick = onClick) {
        // value is shown before the arrow. When it is null, only the arrow appears.
        value?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // The icon has no content description because the row's title already says what the row
        // is. The AutoMirrored version flips in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A title with its value at the end. */
@Composable
fun ValueRow(title: String, value: String) {
    // No onClick is passed, so a ValueRow is display-only and not clickable.
    ItemRow(title) { Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant) }
}

/** A coloured dot and a word: the state of something. */
@Composable
fun StatusPill(label: String, color: Color) {
    // RoundedCornerShape(50) means 50 percent corners, which gives fully rounded ends. The fill is
    // the status colour at 18% alpha, so the full-strength dot stands out against it.
    Surface(shape = RoundedCornerShape(50), color = color.copy(alpha = 0.18f)) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).background(color, CircleShape))
            Spacer(Modifier.width(6.dp))
            Text(label, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** Log lines in a small monospace block, or [empty] when there are none. */
@Composable
fun LogList(lines: List<String>, empty: String = "The log is empty.") {
    // An empty list shows the empty message as a Note and returns early, so no blank selectable
    // block is drawn.
    if (lines.isEmpty()) {
        Note(empty)
        return
    }
    // Joining the lines into one Text lets a selection run across line breaks, so several log
    // lines can be copied at once.
    SelectionContainer {
        Text(lines.joinToString("\n"), Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            fontFamily = FontFamily.Monospace, fontSize = 11.sp, lineHeight = 14.sp)
    }
}

/** The app's accent button with an icon. */
@Composable
fun WSButton(text: String, icon: ImageVector, onClick: () -> Unit) {
    // The padding goes on the button's modifier, so it acts as a margin outside the button, not as
    // space inside it.
    Button(
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = WSColors.accent, contentColor = Color(0xFF00241A)),
    ) {
        // The icon has no description, so accessibility services read only the text.
        Icon(icon, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(text)
    }
}

/** One point of a list. */
@Composable
fun bullet(text: String) {
    // The bullet and the text are separate children spaced 8dp apart, so a long text wraps under
    // itself, not under the bullet.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("•", color = WSColors.accent)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
