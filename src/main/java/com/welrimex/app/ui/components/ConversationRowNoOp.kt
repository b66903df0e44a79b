/*
 * Holds an empty lambda that takes no arguments and returns Unit.
 */
package com.welrimex.app.ui.components

val ConversationRowNoOp = {}
