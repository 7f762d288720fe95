package com.sybedor.client;

/**
 * Task的执行状态
 *
 */
public enum TaskState {
    /**
     * 任务等待中
     */
    PENDING,
    /**
     * 任务执行中
     */
    RUNNING,
    /**
     * 任务已结束
     */
    FINISHED,
}
