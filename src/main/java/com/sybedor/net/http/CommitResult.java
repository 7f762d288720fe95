/*
 * Outcome of a commit call, chosen from the server's "msg" text: success, a general failure, or a
 * lack of space.
 */
package com.sybedor.net.http;

public enum CommitResult {
    OK,
    Error,
    SpaceError
}
