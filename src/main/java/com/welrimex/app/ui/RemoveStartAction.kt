/*
 * Starts a removal by storing the hushpal in the shared `removing` state, which
 * RemoveConfirmAction later clears.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState
import com.welrimex.app.nearby.model.Hushpal

internal class RemoveStartAction(
                            private val hushpal: Hushpal,
                            private val removing: MutableState<Hushpal?>,
                        ) : () -> Unit {
                            override fun invoke() {
                                // Overwrites any hushpal already pending removal, so only the last
                                // one tapped stays pending.
                                removing.value = hushpal
                            }
                        }
