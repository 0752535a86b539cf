package com.lorrolor.util.async

/**
 * Holds only the nested Status enum for task state.
 */
class Constant {
    /**
     * Indicates the status of a task.
     */
    enum class Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,

        /**
         * Indicates that the task is running.
         */
        RUNNING,

        /**
         * Indicates that the task has finished.
         */
        FINISHED
    }
}
