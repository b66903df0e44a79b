/*
 * Delivery states for a message; ChatMessage starts at SENT unless told otherwise.
 */
package com.welrimex.app.nearby.model

enum class MessageStatus { SENDING, SENT, FAILED, DELIVERED }
