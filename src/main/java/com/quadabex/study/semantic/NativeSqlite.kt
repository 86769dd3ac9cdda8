package com.quadabex.study.semantic

object NativeSqlite {
    @Volatile private var registered = false

    /**
     * Loads the SQLCipher and sqlite-vec native libraries and registers
     * sqlite-vec. Runs at most once per process; later calls return early.
     */
    @Synchronized
    fun initialize() {
        if (registered) return
        System.loadLibrary("sqlcipher")
        System.loadLibrary("wuhuivec")
        check(registerVec() == 0) { "sqlite-vec registration failed" }
        // Set only after registration succeeds, so a failed check lets a later call retry.
        registered = true
    }

    private external fun registerVec(): Int
}
