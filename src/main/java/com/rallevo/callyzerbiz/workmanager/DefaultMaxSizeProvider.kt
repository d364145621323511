package com.rallevo.callyzerbiz.workmanager

object DefaultMaxSizeProvider {

    /**
     * One billion, used as the default when no other size is given.
     */
    fun get(): Int =
        1000000000
}
