package de.evmevex.dax

import androidx.compose.runtime.Composable

@Composable
fun DeckScreen() { T("Deck") }
