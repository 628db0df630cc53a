package com.evvonix.photophetch.model

import java.nio.file.Path

/**
 * One import request. Only HEIC conversion and Motion Photo stripping are on by default; deletion,
 * Live Photo companions and folder structure are opt-in.
 */
data class ImportJob(
    val selectedPhotos: List<PhonePhoto>,
    val stagingRoot: Path,
    val folderName: String,
    val convertHeicToJpeg: Boolean = true,
    /** Strip the motion segment from Android "Motion Photo" JPEGs after
        import so the .jpg is a clean still. On by default. */
    val stripLivePhotoMotion: Boolean = true,
    /** Delete verified files from the phone. Off by default. */
    val deleteAfterVerify: Boolean = false,
    /** Opt-in import of iOS Live Photo `.MOV` companions. Off by default. */
    val importLivePhotoCompanions: Boolean = false,
    /** Opt-in preserving the source folder structure below `folderName`.
     *  Off by default, which places every photo flat in `<folderName>/`. */
    val preserveFolderStructure: Boolean = false,
)
