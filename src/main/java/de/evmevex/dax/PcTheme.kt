package de.evmevex.dax

/** Design-Einstellungen aus dem Layout; Farben als Text. */
class PcTheme(
    val enabled: Boolean,
    val accent: String, val accent2: String,
    val bg: String, val panel: String, val text: String,
    val tileStyle: String, val tileColor: String,
    val radius: Int, val iconScale: Int, val showLabels: Boolean,
    val backdrop: String,
)
