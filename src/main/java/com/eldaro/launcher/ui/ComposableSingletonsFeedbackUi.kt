/*
 * Fixed composable lambdas for the feedback UI's badge, button labels and field hints, each built
 * once as a top-level value so every caller shares the same instance. Values with a RowScope
 * receiver match the content slot of Material3 buttons, and the receiver-less ones fit plain slots
 * such as a text field's label or placeholder.
 */
package com.eldaro.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bold 10 sp tag in the accent colour, padded so the text sits clear of its neighbours.
 */
internal val newBadge: @Composable () -> Unit = {
    Text(
        "NEW", Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = WSColors.accent, fontSize = 10.sp, fontWeight = FontWeight.Bold
    )
}

internal val shareButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Share")
}

internal val whatWentWrongLabel: @Composable () -> Unit = {
    Text("What went wrong?")
}

/**
 * Shows the same text as doneButtonLabel but is a separate instance.
 */
internal val reportDoneButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Done")
}

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
}

internal val contactFieldLabel: @Composable () -> Unit = {
    Text(text = "Discord name or email (optional)")
}

/**
 * Receiver-less, so it can be passed to a placeholder-style slot as well as a label slot.
 */
internal val reportDetailsHint: @Composable () -> Unit = {
    Text(text = "What you were doing, and what happened instead")
}

internal val sendButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Send")
}

internal val doneButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Done")
}
