/*
 * Holds game state: scores keyed by string, turn and round counters, timer fields, and dice
 * settings with the last roll.
 */
package app.baseline.data.dto

/**
 * A default instance is round 1, turn 0, timer stopped at zero, and one six-sided die with no roll
 * yet.
 */
data class SessionState(
    val scores: Map<String, Int> = emptyMap(),
    val turnIndex: Int = 0,
    val round: Int = 1,
    val timerRunning: Boolean = false,
    val timerBaseMs: Long = 0L,
    val timerStartedAt: Long = 0L,
    val lastDice: List<Int> = emptyList(),
    val diceSides: Int = 6,
    val diceCount: Int = 1,
)
