package com.dorvifen.game.data

import kotlinx.serialization.Serializable

/** The body of register and recover. */
@Serializable
data class AliasPin(val alias: String, val pin: String)
