/*
 * Validity step for a shared contact name: a placeholder name is rewritten in place to its
 * normalized form, and validity becomes whether that form has content. Any other name keeps the
 * incoming flag.
 */
package com.rallevo.callyzerbiz.services

import app.call.util.hasContent
import kotlin.jvm.internal.Ref

class ApplyContactNameFallback(
    private val finder: CallRecordingFinder,
    private val contactName: Ref.ObjectRef<String?>,
) : (Boolean) -> Boolean {
    override fun invoke(isValid: Boolean): Boolean =
        if (finder.isPlaceholderName(contactName.element)) {
            contactName.element = finder.normalizeName(contactName.element!!, "")
            hasContent(contactName.element)
        } else {
            isValid
        }
}
