/*
 * Confirms a pending removal: it removes the captured hushpal through NearbyController by peerId,
 * then clears the shared `removing` state.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

import com.welrimex.app.nearby.NearbyController
import com.welrimex.app.nearby.model.Hushpal

internal class RemoveConfirmAction(
                    private val hushpal: Hushpal,
                    private val removing: MutableState<Hushpal?>,
                ) : () -> Unit {
                    override fun invoke() {
                        // The removal uses the peerId captured when the action was built, even if
                        // `removing` now holds another hushpal.
                        NearbyController.removeHushpal(hushpal.peerId)
                        // Cleared only after the remove call returns; if that call throws,
                        // `removing` keeps its value.
                        removing.value = null
                    }
                }
