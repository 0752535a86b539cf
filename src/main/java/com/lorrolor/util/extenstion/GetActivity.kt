/*
 * Walks a context's chain of ContextWrapper base contexts to find the enclosing BVActivity,
 * returning null if none wraps it.
 */
package com.lorrolor.util.extenstion

import android.content.Context
import android.content.ContextWrapper

import com.lorrolor.BVActivity

fun Context.getActivity(): BVActivity? {
    var context = this
    while (context is ContextWrapper) {
        if (context is BVActivity) {
            return context
        }
        context = context.baseContext
    }
    return null
}
