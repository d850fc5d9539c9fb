/*
 * Wraps one active session, which may be null, so callers must handle its absence.
 */
package app.baseline.data.dto

data class SessionResponse(val session: ActiveSessionDto?)
