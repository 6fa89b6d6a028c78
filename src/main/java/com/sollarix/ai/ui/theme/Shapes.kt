/*
 * The Material 3 expressive shapes (a shape that morphs while pressed) that the app's buttons and
 * icon buttons pass as `shapes =`. Properties with composable getters, since the defaults read
 * the current theme's shapes.
 */
@file:OptIn(ExperimentalMaterial3ExpressiveApi::class)

package com.sollarix.ai.ui.theme

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonShapes
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconButtonShapes
import androidx.compose.runtime.Composable

val expressiveButtonShapes: ButtonShapes
    @Composable get() = ButtonDefaults.shapes()

val expressiveIconButtonShapes: IconButtonShapes
    @Composable get() = IconButtonDefaults.shapes()
