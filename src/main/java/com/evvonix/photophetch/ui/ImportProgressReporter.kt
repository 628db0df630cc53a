/*
 * Turns each progress callback into a new ImportProgress value written to the shared app state.
 */
package com.evvonix.photophetch.ui

internal class ImportProgressReporter(
    private val state: AppState,
) : (Int, Int, String) -> Unit {
    override fun invoke(completed: Int, total: Int, currentFile: String) {
        state._importProgress.value = ImportProgress(completed, total, currentFile)
    }
}
