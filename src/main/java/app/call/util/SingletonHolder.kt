package app.call.util

/**
 * A generic singleton creator that delays the instantiation of a singleton until needed.
 *
 * @param C the type of the singleton
 * @param A the type of the argument passed to the constructor
 * @property creator A function converts param [A] to the singleton
 */
open class SingletonHolder<out C : Any, in A>(creator: (A) -> C) {
    /** @property creator A function converts param [A] to the singleton */
    private var creator: ((A) -> C)? = creator

    @Volatile
    private var instance: C? = null

    /**
     * @param arg Used if the singleton instance hasn't been initialised yet
     * @return A singleton instance of type [C]
     */
    fun getOrCreate(arg: A): C =
        synchronized(this) {
            // Only the first call's arg is used. The creator is then dropped so whatever it
            // captured can be released; later args are ignored.
            instance ?: creator!!(arg).also {
                instance = it
                creator = null
            }
        }
}
