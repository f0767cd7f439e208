/*
 * Groups one folder's buttons, keyed by grid position, with id and name.
 */
package de.evmevex.dax

class Fold(val id: String, val name: String, val buttons: Map<Int, Btn>)
