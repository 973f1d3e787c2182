/*
 * Supplies fixed composable content for the smaller help screens: a Reload button label and three
 * column-scoped blocks of help text. Each block calls Step with a number and two strings, or
 * Trouble with two strings, in the order they appear on screen. Being top-level values, the
 * lambdas are each created once and reused on every composition.
 */
package com.eldaro.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets this be passed directly as a button's content.
 */
internal val reloadButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("Reload")
}

/**
 * Step numbers are written by hand, here and in serverSteps, so inserting a step means renumbering
 * the ones after it. Body text is split with + only to keep source lines short, so every piece
 * except the last must end in a space or words run together.
 */
internal val installSteps: @Composable (ColumnScope.() -> Unit) = {
    Step(
        1, "Install the launcher APK",
        "Copy it to the phone and open it. Android asks " +
            "once to allow installs from your file manager or " +
            "browser. There is no root involved.",
    )
    Step(
        2, "Install the game from the Play tab",
        "The launcher carries a Eldaro build of Pokémon GO " +
            "0.35 and installs it for you as " +
            "\"Eldaro GO\" — its own app, so the Play Store's " +
            "Pokémon GO can stay on the phone next to it.",
    )
    Step(
        3, "The phone must run 32-bit apps",
        "Pokémon GO 0.35 only exists for " +
            "32-bit ARM. Most phones still run it; some recent " +
            "flagships are 64-bit only and cannot.",
    )
}

/**
 * The certificate step says a missing certificate makes login fail with nothing in the log;
 * troubleshootingSteps repeats that as its first symptom, so both texts should change together.
 */
internal val serverSteps: @Composable (ColumnScope.() -> Unit) = {
    Step(
        1, "Start the server",
        "It starts with the launcher. The first start unpacks " +
            "the server from the app, which takes a little while " +
            "once.",
    )
    Step(
        2, "Install the server's certificate",
        "Settings tab › Server certificate › Save to Downloads, then " +
            "Open Settings and install it as a CA certificate. The " +
            "game refuses the server without it, and the login " +
            "fails with nothing in the log.",
    )
    Step(
        3, "Allow notifications",
        "So you hear about eggs finishing and lures running out, " +
            "and so the server can keep running while the game has " +
            "the screen.",
    )
}

/**
 * Remedies name screens by their on-screen paths, and the second one quotes the "Open the log"
 * label defined as openLogButtonLabel. Nothing links these strings to the real labels, so renaming
 * a tab or button means editing this text by hand.
 */
internal val troubleshootingSteps: @Composable (ColumnScope.() -> Unit) = {
    Trouble(
        "Login fails with an empty log",
        "The certificate is not installed. Settings › Server " +
            "certificate shows whether this phone trusts it.",
    )
    Trouble(
        "The game never reaches the server",
        "Settings › Open the log. Lines tagged [config] mean " +
            "the game asked the launcher for its settings; if " +
            "there are none, the installed game is not the " +
            "Eldaro build.",
    )
    Trouble(
        "\"Unable to authenticate\" after it worked",
        "Server tab › Server settings › Server: switch " +
            "custom_login_page off. It is an experiment that " +
            "breaks this client's login.",
    )
    Trouble(
        "The server stops while I play",
        "Android killed the launcher in the background. Allow " +
            "notifications, and in Android's battery settings set " +
            "Eldaro to Unrestricted.",
    )
}
