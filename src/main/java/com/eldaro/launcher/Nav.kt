package com.eldaro.launcher

import androidx.compose.runtime.snapshots.SnapshotStateList

/** Tiny stack navigation; the root route is never popped. */
class Nav(private val stack: SnapshotStateList<Route>) {
    fun push(route: Route) { stack.add(route) }
    fun pop() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
}
