/*
 * Holds one guide page: title, body text and an optional tip.
 */
package de.evmevex.dax

class GuidePage(val title: String, val text: String, val tip: String? = null)
