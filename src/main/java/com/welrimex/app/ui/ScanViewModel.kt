/*
 * Runs a scan and publishes its phase as a StateFlow that the UI collects. A call to scan moves
 * the state from Idle or Done to Running, does the engine work on a background dispatcher, then
 * posts Done with the result.
 */
package com.welrimex.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welrimex.app.scan.ScanEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Owns scan state (idle → running → done) and runs off the main thread. */
class ScanViewModel(app: Application) : AndroidViewModel(app) {
    private val engine = ScanEngine.default()
    private val _state = MutableStateFlow<ScanState>(ScanState.Idle)
    /**
     * Read-only view, so only this class changes the phase.
     */
    val state: StateFlow<ScanState> = _state.asStateFlow()

    fun scan() {
        _state.value = ScanState.Running
        viewModelScope.launch {
            // Default keeps the engine's work off the main thread; getApplication supplies the
            // Context.
            val result = withContext(Dispatchers.Default) { engine.scan(getApplication()) }
            // Runs back on viewModelScope's dispatcher; if the ViewModel is cleared first, the job
            // is cancelled and Done is never set.
            _state.value = ScanState.Done(result)
        }
    }
}
