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
 * Returns onTrue's result when true; when false, returns false without calling it.
 */
fun Boolean.ifTrue(onTrue: (value: Boolean) -> Boolean): Boolean {
    if (this) {
        return onTrue(this)
    }
    return this
}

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
