/*
 * Card action that asks NearbyController to re-pin the captured hushpal by peerId; the card gets
 * it as `onTrustNewCode`.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.NearbyController
import com.welrimex.app.nearby.model.Hushpal

internal class RepinAction(
                            private val hushpal: Hushpal,
                        ) : () -> Unit {
                            /**
                             * The peerId comes from the hushpal captured when the action was
                             * built.
                             */
                            override fun invoke(): Unit =
                                NearbyController.repinHushpal(hushpal.peerId)
                        }
