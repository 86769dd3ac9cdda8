package com.quadabex.study.nav

import androidx.navigation.NavOptionsBuilder

/**
 * Tab 切换的公共导航参数。
 *
 * popUpTo("home") { inclusive=false } + launchSingleTop=true：
 * - 弹栈到 home，home 本身保留（inclusive=false）；
 * - launchSingleTop 防同目的地重复入栈。
 */
internal object TabNavOptions : (NavOptionsBuilder) -> Unit {
  override fun invoke(navigate: NavOptionsBuilder) {
    // All tabs share one stack above home, so Back from any tab returns to home.
    navigate.popUpTo("home") { inclusive = false }
    navigate.launchSingleTop = true
  }
}
