package com.dorvifen.game.model

const val SIZE = 9
const val BOX = 3
const val TRAY_SIZE = 3
const val BANK_CAPACITY = 3
/**
 * Board cells holding EMPTY count as unoccupied; isBoardEmpty checks for it.
 */
const val EMPTY = -1
