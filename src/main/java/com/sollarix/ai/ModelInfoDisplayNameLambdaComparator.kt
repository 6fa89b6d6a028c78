/*
 * Compares ModelInfo values by displayName with compareValues, giving ascending name order.
 */
package com.sollarix.ai

import java.util.Comparator

class ModelInfoDisplayNameLambdaComparator : Comparator<ModelInfo> {
    override fun compare(a: ModelInfo, b: ModelInfo) =
        compareValues(
            a.displayName,
            b.displayName,
        )
}
