package com.eldaro.launcher.world

/** Install status of a pack. */
enum class PackStatus { NOT_INSTALLED, UP_TO_DATE, UPDATE_AVAILABLE }
