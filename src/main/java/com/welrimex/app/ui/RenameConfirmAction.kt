/*
 * Saves a rename: it sends the captured hushpal's peerId and the current text to NearbyController,
 * then clears `renaming`.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

import com.welrimex.app.nearby.NearbyController
import com.welrimex.app.nearby.model.Hushpal

internal class RenameConfirmAction(
                    private val hushpal: Hushpal,
                    private val text: MutableState<String>,
                    private val renaming: MutableState<Hushpal?>,
                ) : () -> Unit {
                    override fun invoke() {
                        // `text.value` is read when this is invoked, not when it is built, so it
                        // gets the latest typed value, which RenameTextChange caps at 40
                        // characters.
                        NearbyController.renameHushpal(hushpal.peerId, text.value)
                        // Cleared only after the rename call returns; if that call throws,
                        // `renaming` keeps its hushpal.
                        renaming.value = null
                    }
                }
