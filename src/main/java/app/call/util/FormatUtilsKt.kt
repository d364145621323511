/*
 * Formats doubles with up to two fraction digits, optionally thousands-grouped, and joins strings
 * as single-quoted comma-separated items.
 */
@file:JvmName("FormatUtilsKt")

package app.call.util

import java.text.DecimalFormat

fun formatDecimal(price: Double): String {
    val decimalFormat = DecimalFormat("#.##")
    return decimalFormat.format(price)
}

fun formatGrouped(price: Double): String {
    val decimalFormat = DecimalFormat("###,###,###.##")
    return decimalFormat.format(price)
}

fun joinQuoted(numList: List<String>): String {
    // E.g. ["1","2"] becomes '1','2'.
    return if (numList.isNotEmpty()) numList.toMutableList().joinToString(separator = ",") { "'$it'" } else ""
}
