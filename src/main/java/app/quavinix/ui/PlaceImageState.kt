package app.quavinix.ui

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Where a place image stands: still loading, failed (or absent), or ready to draw.
 */
sealed interface PlaceImageState {
    data object Loading : PlaceImageState

    data object Error : PlaceImageState

    data class Ready(val bitmap: ImageBitmap) : PlaceImageState
}
