/*
 * Builds the app shell around one navigation controller. The route of the current back-stack entry
 * decides whether the bottom bar is shown and which tab is selected. The scaffold's inner padding
 * goes to the content that AppNavHostContent produces, which is remembered once per controller.
 */
package com.quadabex.study.nav

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

/** 四个主 tab 的标签与图标，顺序同 [R.tabs]。 */
private val tabLabels = listOf("首页", "题本", "复习", "设置")
/**
 * The bar looks up labels and icons by the index of each route in R.tabs, so both lists must match
 * its length and order, or a tab throws or gets the wrong label.
 */
private val tabIcons: List<ImageVector> = listOf(Icons.Outlined.Home, Icons.Outlined.MenuBook, Icons.Outlined.Refresh, Icons.Outlined.Settings)

/**
 * 应用导航：NavHost 外包 Scaffold，位于四个主 tab 时显示底栏；切 tab 用 [TabNavOptions]，返回键回到首页。
 */
@Composable
fun AppNav() {
    val nav = rememberNavController()
    // Reading the entry as state recomposes the scaffold after every navigation, so the bar
    // disappears on routes outside R.tabs. While the route is still null, no bar is shown.
    val entry by nav.currentBackStackEntryAsState()
    val current = entry?.destination?.route
    Scaffold(
        bottomBar = {
            if (current in R.tabs) NavigationBar {
                // Tapping the tab that is already selected does nothing, so the same tab route is
                // never pushed twice in a row.
                R.tabs.forEachIndexed { i, route ->
                    NavigationBarItem(
                        selected = current == route,
                        onClick = { if (current != route) nav.navigate(route, TabNavOptions) },
                        icon = { Icon(tabIcons[i], contentDescription = null) },
                        label = { Text(tabLabels[i]) },
                    )
                }
            }
        },
    ) { padding -> remember(nav) { AppNavHostContent(nav) }(padding) }
}
