package com.dorvifen.game.audio

/**
 * Game SFX: short procedurally synthesized one-shots, fired on game events and played through
 * a low-latency [android.media.SoundPool] by [SoundFx].
 */
enum class Sfx { PLACE, CLEAR, INVALID, TWIST, STASH, RECORD, GAMEOVER }
