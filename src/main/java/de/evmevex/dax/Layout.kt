/*
 * Parsed deck layout: agent name, its profiles and an optional PC theme.
 */
package de.evmevex.dax

class Layout(val agentName: String, val profiles: List<Prof>, val theme: PcTheme? = null)
