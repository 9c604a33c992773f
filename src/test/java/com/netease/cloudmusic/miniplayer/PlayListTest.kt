/*
 * Exercises the list strategies that RefListPlayerManager.createPlayStrategy builds from a mode
 * number, a song list and a start index, and the FmPlayerList queue. Helpers make songs whose ids
 * are their ordinals, equal-id copies held in separate strings, and mode-2 lists cast to
 * ShufflePlayList. Each test builds its own lists. The FM test sends the service's player-handler
 * work to the main looper, so idleUntil must drive that looper before the queue fills.
 */
package com.netease.cloudmusic.miniplayer

import android.os.Handler
import android.os.Looper
import com.netease.cloudmusic.mini.player.meta.MusicInfo
import com.netease.cloudmusic.mini.player.playermanager.base.PlayerListManagerParamsBundle
import com.netease.cloudmusic.mini.player.service.IPlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicInteger

/** The play lists as MusicPlayerManager and the FM queue drive them: built by mode, songs added, moved and removed. */
@RunWith(RobolectricTestRunner::class)
class PlayListTest {
    private fun song(id: String) = MusicInfo().apply { setId(id) }
    // an equal id in a string of its own, as a song parsed again carries it
    private fun copy(music: MusicInfo) = song(String(music.id.toCharArray()))
    /**
     * Ids start at 1, so songs(3) yields "1", "2", "3", and songs[k] carries id k+1.
     */
    private fun songs(n: Int) = (1..n).map { song("$it") }.toMutableList()
    /**
     * start is an index, not an id: list(1, songs(5), 3) starts on the song with id "4".
     */
    private fun list(mode: Int, songs: MutableList<MusicInfo>, start: Int = 0) =
        RefListPlayerManager.createPlayStrategy(null, songs, mode, songs[start])
    private fun ids(songs: List<MusicInfo>) = songs.map { it.id }
    /**
     * The cast throws ClassCastException if mode 2 yields any other strategy, which fails the test
     * before its first assertion.
     */
    private fun shuffle(songs: MutableList<MusicInfo>, start: Int = 0) = list(2, songs, start) as ShufflePlayList

    @Test
    fun aCachedSongIsFoundByItsNumericId() {
        val list = list(1, songs(3))
        // getMusicById takes a number while MusicInfo ids are strings, so 2 has to find the song
        // whose id is "2".
        assertEquals("2", list.getMusicById(2)?.id)
        // The songs passed here are new objects, so the assertion needs hasAllMusics to match by
        // id and not by reference.
        assertTrue(list.hasAllMusics(listOf(song("1"), song("3"))))
    }

    @Test
    fun removingSongsBeforeTheCurrentKeepsItCurrent() {
        val loop = list(1, songs(5), 3)
        // Ids "1" and "3" both come before the current "4", so its index falls from 3 to 1 while
        // it must stay current.
        loop.pickRef(listOf(song("1"), song("3")))
        assertEquals("4", loop.currentRef?.id)
        val shuffle = shuffle(songs(5))
        repeat(3) { shuffle.getNextRef() }
        // toList copies the pass, so group keeps the order from before pickRef. After three steps
        // from group[0], group[3] is current.
        val group = shuffle.currentGroupList.toList()
        shuffle.pickRef(listOf(group[0], group[2]))
        assertEquals(group[3].id, shuffle.currentRef?.id)
    }

    @Test
    fun songsNamedByEqualIdsAreFoundInTheShuffle() {
        val shuffle = shuffle(songs(4))
        val order = shuffle.currentGroupList.toList()
        val ids = ids(order)
        // the current song asked to play next stays where it is
        assertEquals(order[0].id, shuffle.moveToNextPlay(copy(order[0]))?.id)
        assertEquals(ids, ids(shuffle.currentGroupList))
        // A copy is removed, so the match must be by id. Eight steps, twice the four songs, give
        // the removed id room to come back, and played becomes the failure message.
        shuffle.removeRef(copy(order[2]))
        val played = (1..8).map { shuffle.nextRef?.id }
        assertFalse(played.toString(), order[2].id in played)
    }

    @Test
    fun songsAppendedAfterAResetPlay() {
        val shuffle = shuffle(songs(3))
        shuffle.reset()
        // After reset nothing is current, and appending to that emptied list must still make a
        // song current.
        shuffle.appendQueue(songs(2), 0)
        assertNotNull(shuffle.currentRef)
    }

    @Test
    fun keepingTheLastPassKeepsTheCurrentSong() {
        // passes of two songs started at "2" are [2, 1], as a new pass may not start with the song just played
        val shuffle = shuffle(songs(2), 1)
        // From "2" the steps go to 1, then to a new pass [2, 1]: 2, then 1, so "1" is current.
        repeat(3) { shuffle.getNextRef() }
        assertEquals("1", shuffle.currentRef?.id)
        // getCurrentGroup must neither start a new pass nor move the current song.
        shuffle.getCurrentGroup()
        assertEquals("1", shuffle.currentRef?.id)
    }

    @Test
    fun anInsertPastTheLimitKeepsTheCurrentSong() {
        val loop = list(1, songs(10000), 5)
        // The 10000 songs are at the size limit. Adding one keeps the size at 10000, so the song
        // that is dropped must not be the current "6", and the new song must follow it.
        loop.filterRefs(mutableListOf(song("new")))
        assertEquals(10000, loop.getRefs().size)
        assertEquals("6", loop.currentRef?.id)
        assertEquals("new", loop.nextRef?.id)
        // stopped, nothing is current: the first 10000 of the added songs are kept
        loop.reset()
        loop.filterRefs(songs(10001))
        assertEquals(10000, loop.getRefs().size)
    }

    /**
     * fetched is shared by every batch, so ids never repeat: the first batch is fm1 to fm5, the
     * next fm6 to fm10.
     */
    private val fetched = AtomicInteger()
    private fun batch() = ArrayList((1..5).map { song("fm${fetched.incrementAndGet()}") })

    @Test
    fun aSkipInTheFmQueueKeepsNoDroppedSongs() {
        val player = Handler(Looper.getMainLooper())
        // Every IPlayService call returns the zero value of its return type, because a proxy
        // returning null for a primitive return throws. runOnPlayerHandler posts its Runnable to
        // the main looper.
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IPlayService::class.java)) { _, method, args ->
            if (method.name == "runOnPlayerHandler") player.post(args[0] as Runnable)
            when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                else -> null
            }
        } as IPlayService
        // Both loaders return a fresh batch of five, so each load the list makes draws new ids.
        val fm = object : FmPlayerList(PlayerListManagerParamsBundle.Builder().setService(service).setPlayType(6).build()) {
            override fun loadPendingMusics() = batch()
            override fun loadMusicsFromSource() = batch()
        }
        assertTrue(idleUntil(5000) { fm.musicList.size == 5 })
        val queue = fm.musicList
        // a user's skip, as goNextDataSource makes it: the new head stays, a fresh batch follows
        fm.advance(true)
        // 6 is the kept head plus a fresh batch of five.
        assertTrue(idleUntil(5000) { fm.musicList.size == 6 })
        // queue was taken before the skip. Its ids must match musicList's afterwards, so no song
        // dropped by the skip is left in it.
        assertEquals(ids(fm.musicList), ids(queue))
    }
}
