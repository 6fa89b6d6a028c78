/*
 * Orders ParseHit matches by ascending start offset, ignoring end and call.
 */
package com.sollarix.ai

internal class ParseHitStartComparator : Comparator<ParseHit> {
    override fun compare(a: ParseHit, b: ParseHit): Int = a.start.compareTo(b.start)
}
