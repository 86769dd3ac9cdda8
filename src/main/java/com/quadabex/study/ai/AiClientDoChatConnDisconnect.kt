package com.quadabex.study.ai

import java.net.HttpURLConnection

/**
 * Each call disconnects the connection captured at construction time.
 */
class AiClientDoChatConnDisconnect(private val conn: HttpURLConnection) : () -> Unit { override fun invoke() { conn.disconnect() } }
