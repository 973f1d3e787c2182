/*
 * Four lifecycle states a server run can be reported in.
 */
package com.eldaro.launcher.server

enum class ServerState { STOPPED, STARTING, RUNNING, FAILED }
