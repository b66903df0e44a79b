/*
 * Starts a rename by storing the hushpal in the shared `renaming` state, which the cancel and
 * confirm actions later set to null.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState
import com.welrimex.app.nearby.model.Hushpal

internal class RenameStartAction(
                            private val hushpal: Hushpal,
                            private val renaming: MutableState<Hushpal?>,
                        ) : () -> Unit {
                            override fun invoke() {
                                // Replaces any hushpal already being renamed, so only one rename
                                // is pending at a time.
                                renaming.value = hushpal
                            }
                        }
