/*
 * Holds the fixed labels, icons and hint texts of the world data screen as composable lambdas for
 * its buttons, menus, dialogs and text fields. Lambdas with a RowScope receiver fit Row-based
 * slots such as Material3 button content, and plain lambdas fit slots like field placeholders and
 * menu item text. The setters are private and nothing in the object reassigns them, so each
 * property keeps its first lambda.
 */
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

    internal var catalogUrlPlaceholder: @Composable () -> Unit = { Text("https://…/catalog.json") }
        private set

    internal var dismissImportLabel: @Composable RowScope.() -> Unit = { Text("Dismiss") }
        private set

    internal var cancelImportLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
        private set

    /**
     * Destructive actions use WSColors.bad, as do the other Remove labels below, which sets them
     * apart from the plain Cancel labels.
     */
    internal var removePackConfirmLabel: @Composable RowScope.() -> Unit = { Text("Remove", color = WSColors.bad) }
        private set

    internal var removePackCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
        private set

    internal var removePackText: @Composable () -> Unit = { Text("Its stops and gyms disappear from the map. You can download it again.") }
        private set

    internal var cancelDownloadLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
        private set

    internal var downloadLabel: @Composable RowScope.() -> Unit = { Text("Download") }
        private set

    internal var updateLabel: @Composable RowScope.() -> Unit = { Text("Update") }
        private set

    /**
     * The icon and the text sit side by side in the caller's row, and the leading space in the
     * text keeps them apart. The icon needs no content description because the text next to it
     * already says Installed.
     */
    internal var installedLabel: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Filled.CheckCircle, contentDescription = null, tint = WSColors.accent) ; Text(text = " Installed", color = WSColors.accent) }
        private set

    internal var removeInstalledLabel: @Composable RowScope.() -> Unit = { Text("Remove", color = WSColors.bad) }
        private set

    internal var regionSearchPlaceholder: @Composable () -> Unit = { Text("Country or state") }
        private set

    internal var cancelRegionLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
        private set

    /**
     * This icon stands alone, unlike the checkmark, so it carries its own content description for
     * accessibility services.
     */
    internal var moreIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.MoreVert, contentDescription = "More") }
        private set

    internal var updateRegionMenuText: @Composable () -> Unit = { Text("Update from OpenStreetMap") }
        private set

    internal var removeRegionMenuText: @Composable () -> Unit = { Text("Remove", color = WSColors.bad) }
        private set

    internal var openLinkMenuText: @Composable () -> Unit = { Text("Open link in browser") }
        private set

    internal var copyLinkMenuText: @Composable () -> Unit = { Text("Copy link") }
        private set

    /**
     * The confirm label says that adding a region also starts a download.
     */
    internal var downloadAndAddLabel: @Composable RowScope.() -> Unit = { Text("Download and Add") }
        private set

    internal var cancelAddLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
        private set

    internal var removeRegionConfirmLabel: @Composable RowScope.() -> Unit = { Text("Remove", color = WSColors.bad) }
        private set

    internal var removeRegionCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
        private set

    /**
     * The pack and region messages differ only in how the item comes back: a pack is downloaded
     * again, but a region is added again.
     */
    internal var removeRegionText: @Composable () -> Unit = { Text("Its stops and gyms disappear from the map. You can add it again.") }
        private set
}
