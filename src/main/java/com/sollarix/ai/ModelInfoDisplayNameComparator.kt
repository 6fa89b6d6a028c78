/*
 * Orders ModelInfo values by ascending displayName through compareValues.
 */
package com.sollarix.ai

import java.util.Comparator

class ModelInfoDisplayNameComparator : Comparator<ModelInfo> {
    override fun compare(a: ModelInfo, b: ModelInfo): Int =
        compareValues(a.displayName, b.displayName)
}
