// Stand-in for Huawei's task type (com.huawei.hmf.tasks), which no registry here serves.
// A task is already complete when made: a listener added later is called at once.
package com.huawei.hmf.tasks

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }

fun interface OnFailureListener { fun onFailure(error: Exception) }

class Task<T> private constructor(private val result: T?, private val error: Exception?) {
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        @Suppress("UNCHECKED_CAST")
        if (error == null) listener.onSuccess(result as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        error?.let(listener::onFailure)
        return this
    }

    companion object {
        fun <T> succeeded(result: T) = Task(result, null)
        fun <T> failed(error: Exception) = Task<T>(null, error)
    }
}
