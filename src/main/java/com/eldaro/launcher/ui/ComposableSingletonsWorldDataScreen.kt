package com.eldaro.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambda instances for the dialogs, buttons and menu items of the
 * world data screen. None of them capture state, so one instance serves every call site.
 */
internal object ComposableSingletonsWorldDataScreen {

    /**
     * Only this object can reassign these properties, so every caller reads the same instance. The
     * catalog address appears as plain text, and nothing here opens it.
     */
    internal var `lambda$2051992661`: @Composable () -> Unit = { Text("https://…/catalog.json") }
        private set

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so these lambdas can
     * be passed to them directly.
     */
    internal var `lambda$-1610621370`: @Composable RowScope.() -> Unit = { Text("Dismiss") }
        private set

    internal var `lambda$648967197`: @Composable RowScope.() -> Unit = { Text("Cancel") }
        private set

    /**
     * Destructive actions are drawn in WSColors.bad so they stand apart from neutral choices such
     * as Cancel.
     */
    internal var `lambda$459011694`: @Composable RowScope.() -> Unit = { Text("Remove", color = WSColors.bad) }
        private set

    internal var `lambda$957568496`: @Composable RowScope.() -> Unit = { Text("Cancel") }
        private set

    internal var `lambda$-707936010`: @Composable () -> Unit = { Text("Its stops and gyms disappear from the map. You can download it again.") }
        private set

    internal var `lambda$-709760713`: @Composable RowScope.() -> Unit = { Text("Cancel") }
        private set

    internal var `lambda$-194413331`: @Composable RowScope.() -> Unit = { Text("Download") }
        private set

    internal var `lambda$255445268`: @Composable RowScope.() -> Unit = { Text("Update") }
        private set

    /**
     * The icon has no content description because the text beside it already says "Installed". The
     * leading space separates the text from the icon.
     */
    internal var `lambda$-1873356288`: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Filled.CheckCircle, contentDescription = null, tint = WSColors.accent) ; Text(text = " Installed", color = WSColors.accent) }
        private set

    internal var `lambda$-266324738`: @Composable RowScope.() -> Unit = { Text("Remove", color = WSColors.bad) }
        private set

    internal var `lambda$1668575894`: @Composable () -> Unit = { Text("Country or state") }
        private set

    internal var `lambda$-614768425`: @Composable RowScope.() -> Unit = { Text("Cancel") }
        private set

    /**
     * This icon is the only content, so "More" is what accessibility services announce.
     */
    internal var `lambda$-501964187`: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.MoreVert, contentDescription = "More") }
        private set

    internal var `lambda$1750120518`: @Composable () -> Unit = { Text("Update from OpenStreetMap") }
        private set

    internal var `lambda$1750120518$0`: @Composable () -> Unit = { Text("Remove", color = WSColors.bad) }
        private set

    internal var `lambda$1750120518$1`: @Composable () -> Unit = { Text("Open link in browser") }
        private set

    internal var `lambda$1750120518$2`: @Composable () -> Unit = { Text("Copy link") }
        private set

    internal var `lambda$1844299377`: @Composable RowScope.() -> Unit = { Text("Download and Add") }
        private set

    internal var `lambda$921131951`: @Composable RowScope.() -> Unit = { Text("Cancel") }
        private set

    internal var `lambda$-497583842`: @Composable RowScope.() -> Unit = { Text("Remove", color = WSColors.bad) }
        private set

    internal var `lambda$-1420751268`: @Composable RowScope.() -> Unit = { Text("Cancel") }
        private set

    internal var `lambda$958869910`: @Composable () -> Unit = { Text("Its stops and gyms disappear from the map. You can add it again.") }
        private set
}
