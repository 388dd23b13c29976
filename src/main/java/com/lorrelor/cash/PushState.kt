/*
 * Collapses the push preference and OS permission into one of three states, with the preference
 * checked first.
 */
package com.lorrelor.cash

/**
 * Push state combining the user's preference with whether the OS permission
 * is granted.
 */
enum class PushState {
    /** The preference is off. */
    MUTED,

    /** The preference is on, but the OS permission is not granted. */
    NEEDS_PERMISSION,

    /** The preference is on and the OS permission is granted. */
    ENABLED;

    companion object {
        fun resolve(preference: Boolean, permitted: Boolean): PushState = when {
            // The preference outranks the permission: resolve(false, true) gives MUTED, while
            // resolve(true, false) gives NEEDS_PERMISSION.
            !preference -> MUTED
            !permitted -> NEEDS_PERMISSION
            else -> ENABLED
        }
    }
}
