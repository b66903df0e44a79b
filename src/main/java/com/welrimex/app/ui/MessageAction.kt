/*
 * Card action that passes the captured hushpal's peerId to the message callback it was given.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.model.Hushpal

internal class MessageAction(
                            private val onMessage: (String) -> Unit,
                            private val hushpal: Hushpal,
                        ) : () -> Unit {
                            /**
                             * This only forwards the peerId, and the callback decides what
                             * messaging means.
                             */
                            override fun invoke(): Unit =
                                onMessage(hushpal.peerId)
                        }
