/*
 * Builds three Compose pieces of the More screen: a news teaser that opens a full-screen list, an
 * invite card with a share action, and a problem-report dialog. The news and invite parts read
 * StateFlows from EldaroNews and EldaroProfile through collectAsState, so they redraw
 * whenever those objects publish new values. Each of those two parts draws nothing when its data
 * is empty or null. Closing the full news list calls EldaroNews.markSeen, and the NEW markers
 * compare each item's timestamp with the seenAt flow. The report dialog keeps its form and send
 * state in remembered locals and hands the work to ProblemReport on the IO dispatcher, moving from
 * form to sending to sent.
 */
package com.eldaro.launcher.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.eldaro.launcher.EldaroNews
import com.eldaro.launcher.EldaroProfile
import com.eldaro.launcher.ProblemReport
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The news and invite sections of More, plus the "Report a problem" dialog.
 */
@Composable
fun NewsSection() {
    // The teaser below shows the first two entries of this list in the order given, and nothing
    // here sorts it.
    val items by EldaroNews.items.collectAsState()
    val seenAt by EldaroNews.seenAt.collectAsState()
    // Held with remember, not rememberSaveable, so an open full list is not restored after the
    // activity is recreated.
    var showAll by remember { mutableStateOf(false) }

    // Keyed on Unit, so refresh runs once each time NewsSection enters composition, not on every
    // recomposition. The effect is registered before the empty check returns, so an empty list
    // still triggers a fetch.
    LaunchedEffect(Unit) { EldaroNews.refresh() }
    // With no items not even the header is drawn, but the effect above stays active.
    if (items.isEmpty()) return

    // Example: with seenAt = 1000 and items stamped 1500, 1000 and 800, only 1500 is strictly
    // greater, so newCount is 1 and the header shows "1 NEW". An item stamped exactly at seenAt
    // does not count.
    val newCount = items.count { it.at > seenAt }

    Section {
        // The header and the teaser rows form a single click target, announced to accessibility
        // services as a button, which opens the full list.
        Column(
            Modifier.clickable(
                role = Role.Button,
                onClickLabel = "Open the full news list",
            ) { showAll = true },
        ) {
            // heightIn(min = 48.dp) keeps the header row at least a standard touch-target height.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Icons in this file pass a null content description because the text beside them
                // already says what they mean.
                Icon(Icons.Filled.Newspaper, null, Modifier.size(20.dp), tint = WSColors.accent)
                Text(
                    "What's new",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                )
                // "NEW" counts items newer than the last time the full list was closed.
                if (newCount > 0) {
                    Text(
                        "$newCount NEW",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        color = WSColors.accent,
                    )
                }
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // The newest two as a teaser.
            items.take(2).forEach { n ->
                NewsRow(n, isNew = n.at > seenAt, lines = 3)
            }
        }
    }

    // The full list is a Dialog over everything, and it fills the whole window because
    // usePlatformDefaultWidth is false.
    if (showAll) {
        // A back press or outside tap and the Done button run the same two steps, so every way of
        // closing calls markSeen.
        Dialog(
            onDismissRequest = { showAll = false; EldaroNews.markSeen() },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // Because the dialog fills the screen, safeDrawing insets keep the header and list
                // clear of the system bars and cutouts.
                Column(Modifier.windowInsetsPadding(WindowInsets.safeDrawing)) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, end = 8.dp, top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "What's new",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold,
                        )
                        TextButton(onClick = { showAll = false; EldaroNews.markSeen() }) {
                            Text("Done")
                        }
                    }
                    // weight(1f) gives the scrolling list all the height left under the header
                    // row, so the header stays fixed while the items scroll.
                    Column(
                        Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp),
                    ) {
                        // lines = null lifts the body line limit here. inset = false drops the
                        // row's own horizontal padding because this Column already pads 16.dp.
                        items.forEach { n -> NewsRow(n, isNew = n.at > seenAt, lines = null, inset = false) }
                    }
                }
            }
        }
    }
}

@Composable
fun InviteSection() {
    // A null invite hides the whole section. Otherwise the current value is captured for this
    // composition and passed to the share action.
    val invite = EldaroProfile.invite.collectAsState().value ?: return
    val context = LocalContext.current
    Section {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 4.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(Icons.Filled.Group, null, Modifier.size(20.dp), tint = WSColors.accent)
            Text(
                "Invite friends",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
            )
            // Tapping opens the system share sheet with the invite link, as built in shareInvite.
            Button(
                onClick = { shareInvite(context, invite) },
                modifier = Modifier.heightIn(min = 48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = WSColors.accent,
                    contentColor = Color(0xFF00241A),
                ),
            ) {
                Icon(Icons.Filled.Share, null, Modifier.size(18.dp))
                // The two leading spaces are the only gap between the share icon and its label.
                Text("  Share")
            }
        }
        // The reward sentence is built from the invite fields. For example, masterBallAt = 3
        // passes through ordinal and reads "your 3rd friend".
        Note(
            "Bring a friend to Eldaro. When they reach level ${invite.level}, " +
                "you get ${invite.coins} Pok\u00e9Coins, and your ${ordinal(invite.masterBallAt)} " +
                "friend also brings a Master Ball.",
        )
        // The progress line appears only once at least one person has joined. counted is shown as
        // supplied, not computed here.
        if (invite.invited > 0) {
            Note("${invite.invited} joined with your link, ${invite.counted} reached level ${invite.level}.")
        }
    }
}

/**
 * ACTION_SEND with type text/plain offers the subject and the message containing invite.url to any
 * app that accepts shared text. createChooser shows the picker every time instead of using a
 * remembered default app.
 */
private fun shareInvite(context: Context, invite: EldaroProfile.Invite) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "Play Eldaro with me")
        putExtra(
            Intent.EXTRA_TEXT,
            "Catch 'em like it's 2016 -- join me on Eldaro: ${invite.url}",
        )
    }
    context.startActivity(Intent.createChooser(send, "Share my invite"))
}

/**
 * Appends an English ordinal suffix. The 11..13 test must come first: 11 gives "11th" rather than
 * "11st", and 112 gives "112th" because 112 % 100 is 12. Meanwhile 21 gives "21st" and 23 gives
 * "23rd".
 */
private fun ordinal(n: Int): String {
    val suffix = when {
        n % 100 in 11..13 -> "th"
        n % 10 == 1 -> "st"
        n % 10 == 2 -> "nd"
        n % 10 == 3 -> "rd"
        else -> "th"
    }
    return "$n$suffix"
}

@Composable
private fun NewsRow(item: EldaroNews.Item, isNew: Boolean, lines: Int?, inset: Boolean = true) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = if (inset) 16.dp else 0.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f, fill = false) lets a long title shrink and wrap instead of pushing the
            // pill and date off the row, while a short title keeps only its own width.
            Text(
                item.title,
                modifier = Modifier.weight(1f, fill = false),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
            )
            if (isNew) {
                Spacer(Modifier.width(6.dp))
                Surface(shape = RoundedCornerShape(50), color = WSColors.accent.copy(alpha = 0.2f)) {
                    Text(
                        "NEW",
                        Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Bold,
                        color = WSColors.accent,
                    )
                }
            }
            // This spacer takes the leftover width and pushes the date to the right edge.
            Spacer(Modifier.weight(1f))
            // Date reads item.at as epoch milliseconds, and "d MMM" in the device locale gives,
            // for example, "5 Mar" with no year. A new formatter is created on every
            // recomposition.
            Text(
                SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(item.at)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(
            item.body,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = lines ?: Int.MAX_VALUE,
        )
        // let is inline, so reading LocalContext here still happens inside the composable.
        item.link?.let { link ->
            val context = LocalContext.current
            TextButton(onClick = { openLink(context, link) }, contentPadding = PaddingValues(0.dp)) {
                // Any link whose text contains "discord" anywhere gets the Discord label. Every
                // other link gets the generic one.
                Text(if (link.contains("discord")) "Open Discord ↗" else "Open link ↗")
            }
        }
    }
}

/**
 * Sends ACTION_VIEW for the parsed URI so the system picks a browser or another app that handles
 * it.
 */
private fun openLink(context: Context, link: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    } catch (_: ActivityNotFoundException) {
        // No app can open the link; ignore the tap.
    }
}

/**
 * Dialog for sending a problem report, optionally with the log attached.
 */
@Composable
fun ReportProblemDialog(
    prefill: String = "",
    onDismiss: () -> Unit,
) {
    // remember captures prefill only on first composition, so a later change to prefill does not
    // reset the text.
    var text by remember { mutableStateOf(prefill) }
    var contact by remember { mutableStateOf("") }
    var includeLog by remember { mutableStateOf(true) }
    // sending and sentAs select the dialog's phase: the form with Send, then a spinner while
    // sending, then the thank-you text once sentAs is set.
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // sentAs holds the word placed into the thank-you line, either "sent" or "sent anonymously".
    var sentAs by remember { mutableStateOf<String?>(null) }
    // This scope is tied to the dialog's composition, so a pending send is cancelled if the dialog
    // leaves composition.
    val scope = rememberCoroutineScope()

    // While sending, back presses and outside taps do nothing and Cancel is hidden, so the dialog
    // stays until the request finishes.
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        title = { Text(if (sentAs != null) "Sent. Thanks!" else "Report a problem") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (sentAs != null) {
                    Text(
                        "Report $sentAs. If you left a way to reach you, you'll hear back" +
                            " there.",
                    )
                } else {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                        label = { Text("What happened?") },
                        placeholder = { Text("What you did, what you expected, what happened") },
                    )
                    OutlinedTextField(
                        value = contact,
                        onValueChange = { contact = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("How to reach you (optional)") },
                        singleLine = true,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Include the log", modifier = Modifier.weight(1f))
                        Switch(checked = includeLog, onCheckedChange = { includeLog = it })
                    }
                    Text(
                        "The log shows what the launcher and the game were doing." +
                            " Your location in it is rounded to about 10 km first," +
                            " and passwords are never in it.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // An error from the last attempt stays under the form until the next Send
                    // clears it.
                    error?.let { Text(it, color = WSColors.bad, style = MaterialTheme.typography.bodySmall) }
                }
            }
        },
        confirmButton = {
            when {
                // The confirm slot depends on the phase. Send stays disabled until the description
                // has at least three characters after trimming, so "  ab " trims to 2 and is
                // rejected.
                sentAs != null -> TextButton(onClick = onDismiss) { Text("OK") }
                sending -> CircularProgressIndicator(Modifier.padding(8.dp))
                else -> TextButton(
                    enabled = text.trim().length >= 3,
                    onClick = {
                        sending = true
                        error = null
                        scope.launch {
                            // runCatching wraps both building and sending, so an exception from
                            // either one lands in onFailure instead of escaping the launched
                            // coroutine.
                            runCatching {
                                // Building and sending run off the main thread. The state updates
                                // that follow run back in the composition's scope.
                                withContext(Dispatchers.IO) {
                                    // description is passed untrimmed, while contact is trimmed.
                                    ProblemReport.send(text, contact.trim(), includeLog)
                                }
                            }.onSuccess {
                                // A non-blank contact field yields "sent", otherwise "sent
                                // anonymously".
                                sentAs = if (contact.trim().isNotEmpty()) "sent" else "sent anonymously"
                            }.onFailure { e ->
                                // An HTML error page is replaced by a short readable message.
                                error = if (e.message?.contains("<") == true)
                                    "Could not reach the bug tracker" +
                                        " (it returned an error page). Try again soon."
                                else e.message ?: "Could not send"
                            }
                            // sending is reset after either outcome, so a failed attempt brings
                            // back the form with Send enabled beside the error.
                            sending = false
                        }
                    },
                ) { Text("Send") }
            }
        },
        dismissButton = {
            if (sentAs == null && !sending) {
                // Cancel only closes the dialog. After success it is hidden, and OK closes the
                // dialog instead.
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        },
    )
}
