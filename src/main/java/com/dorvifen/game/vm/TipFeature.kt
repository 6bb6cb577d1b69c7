/*
 * Names the moves whose non-use in the last game triggers a tip.
 */
package com.dorvifen.game.vm

enum class TipFeature { ROTATE, MIRROR, STASH }
