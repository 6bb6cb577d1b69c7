/*
 * Pairs a player id and name as a kotlinx.serialization data class.
 */
package com.dorvifen.game.data

import kotlinx.serialization.Serializable

@Serializable
data class PlayerProfile(val id: String, val name: String)
