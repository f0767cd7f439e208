/*
 * Holds two fixed channel strings as compile-time constants, usable without any instance.
 */
package de.evmevex.dax

/** Die beiden fest hinterlegten Kanäle. Reine Twitch-Links. */
object Channels {
    const val EDDIE = "https://www.twitch.tv/samplechannelone"
    const val LUPUS = "https://www.twitch.tv/samplechanneltwo"
}
