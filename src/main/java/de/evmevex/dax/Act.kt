/*
 * Holds one button action, whose type string alone decides whether it counts as local.
 */
package de.evmevex.dax

class Act(val type: String, val folder: String?, val profile: String?, val key: String? = null) {
    /**
     * Recomputed on each read; only folder, back, profile and none match, case-sensitively.
     */
    val isLocal: Boolean
        get() = type == "folder" || type == "back" || type == "profile" || type == "none"
}
