/*
 * Holds fixed content for the diagnostics screen: a title, a back-arrow icon, and three button
 * bodies that each pair a small icon with a label. Each piece is a val in a singleton object, so
 * every reader gets the same lambda instance.
 */
package com.sollarix.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable content used by the DebugActivity screen.
object DebugActivitySingletons {
    internal val diagnosticsTitle: @Composable () -> Unit = {
        Text("Diagnostics")
    }

    /**
     * This icon carries the description "Back" so accessibility services announce it, while the
     * row icons below pass null because their text label already names the action.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back")
    }

    /**
     * The RowScope receiver means this can only be invoked inside a row-like scope. It lays out a
     * 16dp icon, a 6dp gap, then the label, and the two rows below follow the same layout.
     */
    internal val exportButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Upload, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Export")
    }

    /**
     * Same layout as the export row, with the download icon.
     */
    internal val importButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Download, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Import")
    }

    /**
     * Same layout again, with the copy icon.
     */
    internal val copyDiagnosticsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Copy diagnostics")
    }
}
