/*
 * Validity step for a shared name reference: a placeholder name is replaced in place by
 * finder.normalizeName with an empty second argument, and the result is whether it then has
 * content. Otherwise isValid is returned.
 */
package com.rallevo.callyzerbiz.services

import app.call.util.hasContent
import kotlin.jvm.internal.Ref

class ApplyNameFallback(
    private val finder: CallRecordingFinder,
    private val name: Ref.ObjectRef<String?>,
) : (Boolean) -> Boolean {
    override fun invoke(isValid: Boolean): Boolean =
        if (finder.isPlaceholderName(name.element)) {
            name.element = finder.normalizeName(name.element!!, "")
            hasContent(name.element)
        } else {
            isValid
        }
}
