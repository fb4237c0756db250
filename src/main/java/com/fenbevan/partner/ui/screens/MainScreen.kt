/*
 * Hosts the signed-in app shell: a Scaffold whose bottom navigation bar and NavHost share one
 * NavController, plus a handler that turns pending push notifications into navigation. A push
 * arrives through PushNavigation.pending and is read by a LaunchedEffect. Planner pushes also
 * store their date and bump a revision counter, and the planner destination reads both. The bar
 * maps sub-screen routes back to their parent tab for highlighting and hides itself on two routes.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.fenbevan.partner.PushNavigation
import com.fenbevan.partner.data.model.SubscriptionStatus
import com.fenbevan.partner.ui.theme.fenbevanBackground
import com.fenbevan.partner.ui.theme.fenbevanGreen
import com.fenbevan.partner.ui.theme.fenbevanSurface

/**
 * Takes the user name, subscription status and two callbacks from the caller. The name goes to the
 * dashboard and profile, the subscription and its callback go to the dashboard, and logout goes to
 * the profile.
 */
@Composable
fun ActiveMainScreen(
    userName: String,
    onLogout: () -> Unit,
    subscription: SubscriptionStatus,
    onManageSubscription: () -> Unit
) {
    // This single controller is used by the push handler, the bottom bar and every destination
    // lambda, so all of them act on one back stack.
    val navController = rememberNavController()
    // Holds the date from the most recent planner push; it stays null until such a push is
    // handled.
    var pushPlannerDate by remember { mutableStateOf<String?>(null) }
    // The counter rises on every planner push, even when the date is the same, so it can serve as
    // a key that forces a fresh PlannerScreen.
    var pushPlannerRevision by remember { mutableIntStateOf(0) }
    // Reading the flow as state recomposes this screen whenever a push is stored or cleared.
    val pendingNav by PushNavigation.pending.collectAsState()
    // The effect restarts whenever pendingNav changes. Clearing it to null at the end restarts it
    // once more, and that run does nothing.
    LaunchedEffect(pendingNav) {
        // Запросы подписки здесь не обрабатываются и навигацию не вызывают.
        val nav = pendingNav?.takeIf { it.type != "subscription_request" }
        // A subscription_request push becomes null here, so it is neither navigated to nor
        // cleared, and the value stays in the flow.
        if (nav != null) {
            // The date and revision are updated before navigating, so the planner destination
            // composes with the new key and date.
            if (nav.type == "planner") {
                pushPlannerDate = nav.date
                pushPlannerRevision++
            }
            // For example, "coach" maps to "ai", and any other type, including an unknown one,
            // maps to "service_centers".
            val route = when (nav.type) {
                "planner" -> "planner"
                "coach" -> "ai"
                else -> "service_centers"
            }
            // launchSingleTop avoids stacking a second copy when the target route is already on
            // top.
            navController.navigate(route) { launchSingleTop = true }
            // The push is cleared after navigating, so the same value does not navigate again when
            // the effect reruns.
            PushNavigation.pending.value = null
        }
    }
    // List order sets the tab order. Each route must match a composable registered in the NavHost
    // below, or the tab click has no destination.
    val navItems = listOf(
        BottomNavItem("Главная", Icons.Default.Dashboard, "dashboard"),
        BottomNavItem("Партнёр", Icons.Default.Person, "partner"),
        BottomNavItem("Склад", Icons.Default.ShoppingCart, "stock"),
        BottomNavItem("Планнер", Icons.Default.CheckCircle, "planner"),
        BottomNavItem("СЦ", Icons.Default.LocationOn, "service_centers"),
        BottomNavItem("ИИ", Icons.Default.SmartToy, "ai")
    )

    Scaffold(
        containerColor = fenbevanBackground,
        bottomBar = {
            val navBackStackEntry by navController.currentBackStackEntryAsState()
            val currentDestination = navBackStackEntry?.destination
            val currentRoute = currentDestination?.route
            // Подэкраны подсвечивают таб своего раздела.
            val selectedRoute = when (currentRoute) {
                "fenbevan_account" -> "dashboard"
                "profile" -> "dashboard"
                "center_stock/{id}" -> "service_centers"
                "new_arrivals" -> "stock"
                else -> currentRoute
            }
            // На профиле и новинках нижняя панель не рисуется.
            if (currentRoute !in listOf("profile", "new_arrivals")) {
                // The bar is shown only on routes other than profile and new_arrivals, and it sits
                // on a vertical gradient background.
                NavigationBar(
                    modifier = Modifier.background(
                        Brush.verticalGradient(listOf(Color(0x0B0E11), fenbevanBackground))
                    ),
                    containerColor = fenbevanSurface,
                    tonalElevation = 0.dp
                ) {
                    // A tab is marked by comparing against selectedRoute, not the raw route. On
                    // "center_stock/{id}" the СЦ tab is lit, while on "fenbevan_transfer" no tab
                    // matches.
                    navItems.forEach { item ->
                        val selected = selectedRoute == item.route
                        // The icon lambda runs separately for each item, so each tab keeps its own
                        // scale animation.
                        NavigationBarItem(
                            icon = {
                                // Иконка выбранного таба плавно увеличивается (1.0 → 1.12).
                                val iconScale by animateFloatAsState(
                                    targetValue = if (selected) 1.12f else 1f,
                                    animationSpec = tween(durationMillis = 220),
                                    label = "tab-scale"
                                )
                                Icon(item.icon, contentDescription = item.label, modifier = Modifier.scale(iconScale))
                            },
                            label = { Text(item.label, fontSize = 10.sp) },
                            selected = selected,
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = fenbevanGreen,
                                selectedTextColor = fenbevanGreen,
                                indicatorColor = fenbevanGreen.copy(alpha = 0.15f),
                                unselectedIconColor = Color(0xFF8A939B),
                                unselectedTextColor = Color(0xFF8A939B)
                            ),
                            onClick = {
                                navController.navigate(item.route) {
                                    // Popping everything above the start destination with
                                    // saveState keeps the back stack shallow and saves the state
                                    // of the tab being left.
                                    popUpTo(navController.graph.startDestinationId) { saveState = true }
                                    launchSingleTop = true
                                    // restoreState brings back a tab's saved state when it is
                                    // selected again, so switching tabs does not reset its screen.
                                    restoreState = true
                                }
                            }
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = "dashboard",
            modifier = Modifier.padding(innerPadding),
            enterTransition = {
                fadeIn(animationSpec = tween(220)) +
                    slideInHorizontally(animationSpec = tween(260)) { it / 14 }
            },
            exitTransition = { fadeOut(animationSpec = tween(130)) },
            popEnterTransition = {
                fadeIn(animationSpec = tween(220)) +
                    slideInHorizontally(animationSpec = tween(260)) { -it / 14 }
            },
            popExitTransition = { fadeOut(animationSpec = tween(130)) }
        ) {
            // The dashboard can navigate to any route string it passes, so those strings must
            // match routes registered here.
            composable("dashboard") { DashboardScreen(onNavigateToSection = { navController.navigate(it) }, onNavigateToProfile = { navController.navigate("profile") }, userName = userName, subscription = subscription, onManageSubscription = onManageSubscription) }
            // partnerDestination is passed in directly as this destination's content lambda.
            composable("partner", content = partnerDestination)
            composable("stock") { StockScreen(onNavigateToNewArrivals = { navController.navigate("new_arrivals") }) }
            // key(revision) пересоздаёт экран при каждом новом push, даже с той же датой.
            composable("planner") {
                // pushPlannerDate is null when no planner push has been handled.
                key(pushPlannerRevision) { PlannerScreen(pushPlannerDate) }
            }
            composable("service_centers") {
                // The center id is placed in the route path and read back by the center_stock
                // destination.
                ServiceCentersScreen(onStock = { id -> navController.navigate("center_stock/$id") })
            }
            // The id argument is parsed as an integer. A missing or non-numeric value such as
            // "abc" becomes 0.
            composable("center_stock/{id}") { backStackEntry ->
                val id = backStackEntry.arguments?.getString("id")?.toIntOrNull() ?: 0
                ServiceCenterStockScreen(centerId = id, onBack = { navController.popBackStack() })
            }
            // aiChatDestination supplies the content for "ai", the route that "coach" pushes lead
            // to.
            composable("ai", content = aiChatDestination)
            composable("fenbevan_transfer") { FenbevanTransferScreen(onBack = { navController.popBackStack() }) }
            composable("fenbevan_account") { FenbevanAccountScreen(onBack = { navController.popBackStack() }) }
            composable("new_arrivals") { NewArrivalsScreen(onBack = { navController.popBackStack() }) }
            // Profile hides the bottom bar but lights the dashboard tab, and its logout simply
            // calls the caller's onLogout.
            composable("profile") {
                ProfileScreen(
                    userName = userName,
                    onBack = { navController.popBackStack() },
                    onLogout = { onLogout() },
                    onFenbevanAccount = { navController.navigate("fenbevan_account") }
                )
            }
        }
    }
}
