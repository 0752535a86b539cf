/*
 * Runs a task as a coroutine: onPreExecute and onPostExecute on the main thread, doInBackground on
 * the IO dispatcher between them. status moves PENDING to RUNNING to FINISHED, and execute checks
 * it before starting.
 */
package com.lorrolor.util.async

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AsyncTask on coroutines: onPreExecute and onPostExecute run on the main thread, doInBackground on
 * the IO dispatcher. A task runs once; executing it again throws IllegalStateException.
 */
abstract class CoroutinesAsyncTask<Params, Progress, Result> {

    /**
     * Log tag for subclasses: the runtime class's simple name.
     */
    protected val TAG: String = javaClass.simpleName

    var status: Constant.Status = Constant.Status.PENDING
        private set

    abstract fun doInBackground(vararg params: Params?): Result

    open fun onPreExecute() {}

    open fun onPostExecute(result: Result?) {}

    fun execute(vararg params: Params?) {
        when (status) {
            Constant.Status.RUNNING -> throw IllegalStateException("Cannot execute task: the task is already running.")
            Constant.Status.FINISHED -> throw IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)")
            Constant.Status.PENDING -> {}
        }
        // Set before launching, so a second execute right after the first throws even before
        // onPreExecute has run.
        status = Constant.Status.RUNNING
        CoroutineScope(Dispatchers.Main).launch {
            onPreExecute()
            // The vararg array is spread again so doInBackground gets the same arguments.
            val result = withContext(Dispatchers.IO) { doInBackground(*params) }
            onPostExecute(result)
            // Set only after onPostExecute returns, so onPostExecute still sees RUNNING.
            status = Constant.Status.FINISHED
        }
    }
}
