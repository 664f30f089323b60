/*
 * Shared by backend responses so callers can read their state and error fields in the same way.
 */
package com.zalletra.doorlock.backend

/** A backend response: its state, and its error when the request failed. */
interface BackendApiHasError {
    val state: String?
    val error: String?
    val error_msg: String?
}
