/*
 * Holds a profile's grid size, its folders and its device dimensions; portrait means taller than
 * wide.
 */
package de.evmevex.dax

class Prof(
    val id: String,
    val name: String,
    val cols: Int,
    val rows: Int,
    val folders: Map<String, Fold>,
    val deviceW: Int = 640,
    val deviceH: Int = 360
) {
    val portrait get() = deviceH > deviceW
}
