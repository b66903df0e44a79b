/*
 * Cancels a rename by setting the shared `renaming` state to null; NearbyController is not called.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

import com.welrimex.app.nearby.model.Hushpal

internal class RenameCancelAction(
                    private val renaming: MutableState<Hushpal?>,
                ) : () -> Unit {
                    override fun invoke() {
                        // Setting null here matches the null that RenameConfirmAction leaves after
                        // it saves.
                        renaming.value = null
                    }
                }
