/*
 * Carries a task's return value or error; a non-null error means failure.
 */
package com.sybedor.client;

class TaskResult {

    public Object value;
    public Throwable error;
}
