/*
 * Immutable artist record; its integer type is classified by three predicates that compare it
 * against the companion constants.
 */
package com.netease.cloudmusic.minisdkbase.player.bean

data class Artist(
    val id: String? = "",
    val name: String? = "",
    val transName: String? = "",
    val coverImgUrl: String? = "",
    val type: Int = 0
) {
    /**
     * True only when type equals 1; the default type 0 matches none of the three predicates.
     */
    fun isTypeMaleSinger(): Boolean {
        return TYPE_MALE_SINGER == type
    }

    fun isTypeFemaleSinger(): Boolean {
        return TYPE_FEMALE_SINGER == type
    }

    fun isTypeBand(): Boolean {
        return TYPE_BAND == type
    }

    companion object {
        const val TYPE_MALE_SINGER = 1
        const val TYPE_FEMALE_SINGER = 2
        const val TYPE_BAND = 3
    }
}
