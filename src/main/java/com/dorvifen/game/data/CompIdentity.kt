package com.dorvifen.game.data

/** This device's competition registration; the token is the credential. */
data class CompIdentity(val playerId: String, val alias: String, val token: String)
