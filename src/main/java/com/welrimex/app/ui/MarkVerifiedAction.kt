/*
 * Card action that asks NearbyController to mark this hushpal's peerId as verified.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.NearbyController
import com.welrimex.app.nearby.model.Hushpal

internal class MarkVerifiedAction(
                            private val hushpal: Hushpal,
                        ) : () -> Unit {
                            /**
                             * The hushpal is captured when the action is built, so a later change
                             * reaches this call only through a new instance.
                             */
                            override fun invoke(): Unit =
                                NearbyController.markHushpalVerified(hushpal.peerId)
                        }
