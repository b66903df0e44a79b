package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

/** Shield tile: clamp pasted input to 4 000 chars. */
internal fun inputChangeHandler(inputState: MutableState<String>): (String) -> Unit = {
    inputState.value = it.take(4000)
}
