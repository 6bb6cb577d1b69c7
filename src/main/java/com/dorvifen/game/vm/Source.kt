/*
 * Says which list, tray or hold bank, a piece index refers to.
 */
package com.dorvifen.game.vm

enum class Source { TRAY, BANK }
