package app.settings

/**
 * Every field has a default, so EmptyShiftProgress() is the starting state: no items, nothing
 * current, not done, no fetch failure.
 */
data class EmptyShiftProgress(
        val items: List<Item> = listOf(),
        val currentItem: Item? = null,
        val isDone: Boolean = false,
        val failedToFetchList: Boolean = false) {

    /**
     * Represents one shift
     */
    data class Item(
            var state: ItemState,
            var data: ItemData = ItemData.empty(),
            var exception: Exception? = null
    ) {
        /**
         * Marks a shift to be either confirmed by the user or not.
         */
        var confirmed: Boolean = false

        /**
         * Tells if a shift is paid or not.
         */
        var paid: Boolean = false
    }

    /**
     * Download, upload and clear each have an in-progress, a finished and an error state.
     */
    enum class ItemState {
        Identified,
        Downloading,
        DownloadFinished,
        DownloadError,
        Uploading,
        UploadFinished,
        UploadError,
        Clearing,
        ClearFinished,
        ClearError
    }
}
