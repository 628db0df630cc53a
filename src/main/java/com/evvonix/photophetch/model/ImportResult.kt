/*
 * Records an import job's per-file copy results along with its start and end times.
 */
package com.evvonix.photophetch.model

import java.time.Instant

data class ImportResult(
    val job: ImportJob,
    val results: List<CopyResult>,
    val startedAt: Instant,
    val completedAt: Instant,
) {
    val successCount: Int get() = results.count { it.verified && it.error == null }
    /**
     * The exact complement of successCount, so the two always sum to results.size.
     */
    val failureCount: Int get() = results.count { !it.verified || it.error != null }
}
