package app.call.util

import android.database.Cursor

/**
 * Calls notNullAndEmpty only when the cursor has rows and moveToFirst succeeds, with the cursor on
 * its first row; a cursor that fails moveToFirst goes to onEmpty.
 */
fun ifCursorNotEmpty(
    cursor: Cursor?,
    notNullAndEmpty: (cursor: Cursor) -> Unit,
    onNull: () -> Unit,
    onEmpty: (cursor: Cursor?) -> Unit
) {
    if (cursor != null) {
        if (cursor.count > 0 && cursor.moveToFirst()) notNullAndEmpty(cursor)
        else onEmpty(cursor)
    } else {
        onNull()
    }
}

inline fun <T>  ifNotNull(t: T?, notNull: (t: T) -> Unit, ifNull: () -> Unit) {
    if (t != null) {
        notNull(t)
    } else {
        ifNull()
    }
}

/**
 * Receiver form of ifNotNull, for Kotlin callers that write value.ifNotNull({ ... }, { ... }).
 */
@JvmName("ifNotNullReceiver")
inline fun <T> T?.ifNotNull(notNull: (t: T) -> Unit, ifNull: () -> Unit) = ifNotNull(this, notNull, ifNull)

inline fun <T> ifListNotEmpty(
    list : List<T>?,
    notNullAndEmpty: (list: List<T>) -> Unit,
    onNull : () -> Unit,
    onEmpty: (list: List<T>?) -> Unit
) {
    if(list != null) {
        if(list.isEmpty()) {
            onEmpty(list)
        } else {
            notNullAndEmpty(list)
        }
    } else {
        onNull()
    }
}

/**
 * Receiver form of ifListNotEmpty, for Kotlin callers that write list.ifListNotEmpty({ ... }, { ... }, { ... }).
 */
@JvmName("ifListNotEmptyReceiver")
inline fun <T> List<T>?.ifListNotEmpty(
    notNullAndEmpty: (list: List<T>) -> Unit,
    onNull: () -> Unit,
    onEmpty: (list: List<T>?) -> Unit
) = ifListNotEmpty(this, notNullAndEmpty, onNull, onEmpty)

/**
 * Returns onTrue's result when true; when false, returns false without calling it.
 */
fun Boolean.ifTrue(onTrue: (value: Boolean) -> Boolean): Boolean {
    if (this) {
        return onTrue(this)
    }
    return this
}

/**
 * Function form of Boolean.ifTrue, for callers that write ifTrue(condition) { ... }.
 */
@JvmName("ifTrueValue")
fun ifTrue(value: Boolean, onTrue: (value: Boolean) -> Boolean): Boolean = value.ifTrue(onTrue)

/**
 * check if string is null, empty or equals string "null", ignoring case
 * */
val String?.isNullOrEmptyOrNullString
    get() =
        this == null || this.isEmpty() || this.equals("null", ignoreCase = true)

/**
 * check if string has any non empty value, considering null and "null" as empty
 * */
val String?.hasContent get() = !this.isNullOrEmptyOrNullString

/**
 * Function form of hasContent, for callers that write hasContent(text).
 */
fun hasContent(text: String?): Boolean = text.hasContent

/**
 * True for null, empty and the text "null" (ignoring case), like isNullOrEmptyOrNullString.
 */
fun String?.isBlankString(): Boolean = isNullOrEmptyOrNullString
