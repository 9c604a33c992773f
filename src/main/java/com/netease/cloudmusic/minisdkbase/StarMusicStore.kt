/*
 * Keeps a set of starred music ids in the preference named by STAR_MUSIC_IDS_KEY. Each id is
 * stored as a key with an empty value, so membership is a contains check. All writes go through
 * apply().
 */
package com.netease.cloudmusic.minisdkbase

import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences

object StarMusicStore {

    const val STAR_MUSIC_IDS_KEY = "star_music_ids"

    fun addStarMusic(musicId: String) {
        // Adding an id that is already stored rewrites the same empty value, so duplicates cannot
        // arise.
        CMSharedPreferences.getMainPreference(STAR_MUSIC_IDS_KEY).edit().putString(musicId, "").apply()
    }

    fun isStarMusic(musicId: String): Boolean {
        return CMSharedPreferences.getMainPreference(STAR_MUSIC_IDS_KEY).contains(musicId)
    }

    fun removeStarMusic(musicId: String) {
        CMSharedPreferences.getMainPreference(STAR_MUSIC_IDS_KEY).edit().remove(musicId).apply()
    }

    fun clearStarMusic() {
        // Clears every entry in this preference, removing all starred ids at once.
        CMSharedPreferences.getMainPreference(STAR_MUSIC_IDS_KEY).edit().clear().apply()
    }

}
