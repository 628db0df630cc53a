/*
 * Graphics-layer block that draws its content at 0.4 alpha, i.e. semi-transparent.
 */
package com.evvonix.photophetch.ui

import androidx.compose.ui.graphics.GraphicsLayerScope

internal val VerifyResultRowGraphicsBlock: GraphicsLayerScope.() -> Unit = { alpha = 0.4f }
