/*
 * Function forms of the shapes in Shapes.kt, for callers (UpdateActivity) that call them as
 * getExpressiveButtonShapes(). Kept in their own file: beside the properties their JVM
 * signatures would clash with the property getters.
 */
package com.sollarix.ai.ui.theme

import androidx.compose.material3.ButtonShapes
import androidx.compose.material3.IconButtonShapes
import androidx.compose.runtime.Composable

@Composable
fun getExpressiveButtonShapes(): ButtonShapes = expressiveButtonShapes

@Composable
fun getExpressiveIconButtonShapes(): IconButtonShapes = expressiveIconButtonShapes
