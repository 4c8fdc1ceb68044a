/*
 * Inserts a space before each group of three integer digits, counted back from the first decimal
 * separator, and leaves the fraction part untouched. It builds two offset tables so the cursor
 * maps between the stored text and the shown text in both directions.
 */
package com.landeza.app.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Shows the integer digits in groups of three separated by a space; the stored text stays ungrouped. */
class ThousandsGroupingVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        // The first '.' or ',' ends the integer part; with neither, the whole text counts as
        // integer.
        val end = raw.indexOfFirst { it == '.' || it == ',' }.let { if (it < 0) raw.length else it }
        var digitsLeft = raw.take(end).count { it.isDigit() }
        val out = StringBuilder()
        val toOriginal = ArrayList<Int>(raw.length * 2 + 1)
        val toTransformed = IntArray(raw.length + 1)
        for (i in raw.indices) {
            val c = raw[i]
            if (i < end && c.isDigit()) {
                // For "12345" the count starts at 5, and a space goes in front of the digit when
                // the count is divisible by three and a digit was already written, so the result
                // is "12 345".
                if (digitsLeft % 3 == 0 && out.isNotEmpty() && out.last().isDigit()) {
                    // The inserted space maps back to the original index of the digit that follows
                    // it.
                    toOriginal.add(i)
                    out.append(' ')
                }
                digitsLeft--
            }
            toTransformed[i] = out.length
            toOriginal.add(i)
            out.append(c)
        }
        // This closing entry lets a cursor at the very end of the text map in both directions.
        toTransformed[raw.length] = out.length
        toOriginal.add(raw.length)
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int = toTransformed[offset.coerceIn(0, raw.length)]
            override fun transformedToOriginal(offset: Int): Int = toOriginal[offset.coerceIn(0, out.length)]
        }
        return TransformedText(AnnotatedString(out.toString()), mapping)
    }

    override fun equals(other: Any?): Boolean = other is ThousandsGroupingVisualTransformation
    override fun hashCode(): Int = javaClass.hashCode()
}
