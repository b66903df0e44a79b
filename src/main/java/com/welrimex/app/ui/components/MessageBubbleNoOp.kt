/*
 * Empty no-argument lambda returning Unit; calling it does nothing.
 */
package com.welrimex.app.ui.components

val MessageBubbleNoOp = {}
