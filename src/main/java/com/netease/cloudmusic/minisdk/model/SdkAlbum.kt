/*
 * Immutable album value whose nullable id and name default to empty strings.
 */
package com.netease.cloudmusic.minisdk.model

import com.netease.cloudmusic.mini.common.INoProguard
import java.io.Serializable

data class SdkAlbum(
    val id: String? = "",
    val name: String? = "",
) : Serializable, INoProguard {
    companion object {
        /**
         * A fixed UID keeps Java serialization from deriving one that changes with the class
         * shape.
         */
        private const val serialVersionUID = -90029072L
    }
}
