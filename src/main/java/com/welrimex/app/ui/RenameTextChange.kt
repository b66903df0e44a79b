/*
 * Input handler for the rename field that writes each edit into the shared text state.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class RenameTextChange(
                    private val text: MutableState<String>,
                ) : (String) -> Unit {
                    /**
                     * A 45-character input keeps only its first 40 characters, and shorter input
                     * is stored unchanged.
                     */
                    override fun invoke(value: String) {
                        // Nicknames are capped at 40 characters.
                        text.value = value.take(40)
                    }
                }
