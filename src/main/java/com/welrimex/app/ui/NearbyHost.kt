package com.welrimex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Switches between the chat list, discovery and a single chat thread, keeping the current route
 * in local state. Back from discovery or a thread returns to the chat list.
 */
@Composable
fun NearbyHost(onOpenHushpals: () -> Unit = {}, thread: String? = null) {
    // Plain remember keeps the route only while composed; a configuration change or leaving
    // composition resets it to Chats, or to the [thread] asked for when it enters.
    var route by remember { mutableStateOf(thread?.let { NearbyRoute.Thread(it) } ?: NearbyRoute.Chats) }
    when (val current = route) {
        NearbyRoute.Discover -> {
            // Chats registers no BackHandler, so back there reaches whatever handler encloses
            // NearbyHost.
            BackHandler { route = NearbyRoute.Chats }
            NearbyScreen(
                onOpenThread = { route = NearbyRoute.Thread(it) },
                onBack = { route = NearbyRoute.Chats },
            )
        }
        NearbyRoute.Chats -> ChatsListScreen(
            onOpenThread = { route = NearbyRoute.Thread(it) },
            onDiscover = { route = NearbyRoute.Discover },
        )
        is NearbyRoute.Thread -> {
            BackHandler { route = NearbyRoute.Chats }
            ChatScreen(
                peerId = current.peerId,
                onBack = { route = NearbyRoute.Chats },
                onOpenHushpals = onOpenHushpals,
            )
        }
    }
}
