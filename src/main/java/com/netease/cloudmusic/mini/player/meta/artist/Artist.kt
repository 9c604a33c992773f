/*
 * Holds an artist's id and name as a serializable IArtist. Static helpers build artists from a
 * JSON array and join several artists' names into one display string. Parsing skips entries that
 * are not JSON objects, and joining skips null entries.
 */
package com.netease.cloudmusic.mini.player.meta.artist

import java.io.Serializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

public class Artist(private var id: String, private var name: String) : Serializable, IArtist {
    override fun getId(): String = id

    override fun getName(): String = name

    companion object {
        /**
         * Fixing this value stops Java serialization from computing one from the class shape.
         */
        private const val serialVersionUID: Long = -7269401170687474441

        @JvmStatic
        fun getMultiArtistNames(artists: List<IArtist?>?): String {
            val names = mutableListOf<String>()
            if (artists != null && artists.isNotEmpty()) {
                val size = artists.size
                for (i in 0 until size) {
                    val artist = artists[i]
                    if (artist != null) {
                        names.add(artist.name)
                    }
                }
            }
            return names.joinToString("/")
        }

        /**
         * getJSONObject throws JSONException for an entry that is not an object. That entry is
         * printed and skipped, so the result can be shorter than the array.
         */
        fun parseSimpleArtists(jsonArray: JSONArray): List<IArtist> {
            val artists = mutableListOf<IArtist>()
            for (i in 0 until jsonArray.length()) {
                try {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val artist = innerParseSimpleArtist(jsonObject)
                    if (artist != null) {
                        artists.add(artist)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return artists
        }

        private fun innerParseSimpleArtist(json: JSONObject?): Artist? {
            return json?.let {
                val id = it.optString("id", "")
                // org.json turns a JSON null into the text "null", so the isNull check is needed
                // to get an empty name instead. A missing id also becomes "".
                val name = if (it.isNull("name")) "" else it.optString("name", "")
                Artist(id, name)
            }
        }
    }
}
