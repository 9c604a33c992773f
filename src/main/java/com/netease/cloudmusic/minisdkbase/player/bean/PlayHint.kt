package com.netease.cloudmusic.minisdkbase.player.bean

/**
 * The guide text shown for a song the user may not play in full, with its button's text.
 */
data class PlayHint(
    val text: String? = null,
    val buttonText: String? = null,
)
