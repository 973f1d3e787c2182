package com.eldaro.launcher.ui

import androidx.compose.ui.graphics.Color

/** Shared accent, warning and error colours. */
object WSColors {
  /**
   * ARGB values with alpha FF, so every colour is fully opaque.
   */
  val accent = Color(0xFF5CC79E)
  val warn = Color(0xFFF2AD4A)
  val bad = Color(0xFFEB6B6B)
}
