package com.dorvifen.game.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The server's answer to register and recover: the player's id, alias and auth token. */
@Serializable
data class AuthResp(
    @SerialName("player_id") val playerId: String,
    val alias: String,
    val token: String,
)
