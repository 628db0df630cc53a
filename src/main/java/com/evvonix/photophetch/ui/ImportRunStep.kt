/*
 * Runs one import job through the copier and passes a reporter, so every progress callback during
 * copying updates the app state.
 */
package com.evvonix.photophetch.ui

import com.evvonix.photophetch.model.ImportJob
import com.evvonix.photophetch.model.ImportResult
import com.evvonix.photophetch.transfer.Copier

private class ImportRunStep(
    private val copier: Copier,
    private val job: ImportJob,
    private val state: AppState,
) {
    suspend operator fun invoke(): ImportResult = copier.run(job, ImportProgressReporter(state))
}
