/*
 * Names six screens; each entry's ordinal follows declaration order, so reordering entries changes
 * those ordinals.
 */
package com.evvonix.photophetch.ui

enum class Screen {
    CONNECT, BROWSE, IMPORT_CONFIG, IMPORTING, VERIFY, SETTINGS
}
