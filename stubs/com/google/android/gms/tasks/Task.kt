// Stand-in for the camera code scanner's task type (Google Play services, not on Maven Central).
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(error: Exception)
}

/** A finished task: listeners added after completion run at once. */
class Task<T> private constructor(private val result: T?, private val error: Exception?) {
    /**
     * Calls the listener on the calling thread; Play services calls it on the main thread.
     */
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> = apply {
        @Suppress("UNCHECKED_CAST")
        if (error == null) listener.onSuccess(result as T)
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply {
        error?.let(listener::onFailure)
    }

    companion object {
        fun <T> success(result: T): Task<T> = Task(result, null)
        fun <T> failure(error: Exception): Task<T> = Task(null, error)
    }
}
