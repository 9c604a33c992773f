/*
 * Drives the player end to end under Robolectric. MiniPlayerManager commands reach PlayService
 * through the binding that setUp opens, songs and audio come from the server that
 * StandInServer.start() returns, and each test polls with idleUntil because the service posts its
 * work to the main looper. setUp runs in a fixed order: application context and preferences, SDK
 * config and device info, the server's base URL, an anonymous-login token handler, then service
 * start and bind. The service lives across tests, so setUp resets the play mode and some tests
 * pause first. Later tests build LocalPlayback, ServiceConnector, NCMAudioPlayer and data sources
 * directly.
 */
package com.netease.cloudmusic.miniplayer

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import com.google.gson.JsonParser
import com.netease.cloudmusic.mini.common.MiniSDKContext
import com.netease.cloudmusic.mini.player.audiofocus.NeteaseMusicAudioManager
import com.netease.cloudmusic.mini.player.config.PlayerConfig
import com.netease.cloudmusic.mini.player.datasource.ComplexBaseDataSource
import com.netease.cloudmusic.mini.player.manager.GlobalPlayConnectionInfoManager
import com.netease.cloudmusic.mini.player.manager.MiniPlayerManager
import com.netease.cloudmusic.mini.player.meta.MusicInfo
import com.netease.cloudmusic.mini.player.ncm.NCMAudioPlayer
import com.netease.cloudmusic.mini.player.playback.Playback
import com.netease.cloudmusic.mini.player.rpc.IPlayCommandDispatcher
import com.netease.cloudmusic.mini.player.service.PlayService
import com.netease.cloudmusic.minisdkbase.config.DeviceInfo
import com.netease.cloudmusic.minisdkbase.config.GlobalConfigsProvider
import com.netease.cloudmusic.minisdkbase.config.SDKConfig
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofit
import com.netease.cloudmusic.minisdkbase.oauth.OAuthConst
import com.netease.cloudmusic.minisdkbase.player.common.PlayMode
import com.netease.cloudmusic.minisdkbase.OpenApiClientTest
import com.netease.cloudmusic.minisdkbase.network.config.CMNetworkConfig
import com.netease.cloudmusic.minisdkbase.network.interceptor.INoAccessTokenHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.OpenApi
import standin.StandInServer
import java.io.File

/** The player: MiniPlayerManager's commands over the binder to PlayService, songs from the stand-in server. */
/** Runs the main looper until done() holds or ms pass; whether it held. */
internal fun idleUntil(ms: Long, done: () -> Boolean): Boolean {
    // The deadline uses wall-clock time. done() is checked at least once for any positive ms and
    // is only false on return if it never held.
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        // idle() runs every task already queued on the main looper. The sleep then lets work on
        // other threads advance and post more.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @Before
    fun setUp() {
        // app.json under OpenApi.DIR supplies the app id, secret and private key that the client
        // signs with.
        val app = JsonParser.parseString(File(OpenApi.DIR, "app.json").readText()).asJsonObject
        val context = RuntimeEnvironment.getApplication()
        MiniSDKContext.attachApplication(context)
        CMSharedPreferences.init(context, null)
        GlobalConfigsProvider.sdkConfig = SDKConfig.Builder().appId(app["appId"].asString)
            .appSecret(app["appSecret"].asString).rsaPriKey(app["privateKey"].asString)
            .clientType("android").build()
        GlobalConfigsProvider.sdkConfig.cacheDirName = File(context.cacheDir, "miniPlayer").path
        OAuthConst.initDeviceInfo(DeviceInfo.Builder().channel("standin").deviceId("device-1")
            .deviceType("phone").appVer("1.0").os("android").brand("robo").model("electric").build())
        // Storing the server's address under KEY_BASE_URL points CMRetrofit at it, before the
        // service makes any request.
        CMSharedPreferences.putString(CMRetrofit.KEY_BASE_URL, StandInServer.start())
        CMNetworkConfig.noAccessTokenHandler = object : INoAccessTokenHandler {
            override fun onNoAccessTokenHandle() {
                // This runs synchronously on the requesting thread. The !! calls throw if the
                // answer has no body or no data.
                val token = CMRetrofit.retrofit.create(OpenApiClientTest.Auth::class.java).loginAnonymous(OAuthConst.appId).execute().body()!!.data!!
                CMSharedPreferences.putString("accessToken", token["accessToken"] as String)
            }
        }
        // as the SDK's init does it
        GlobalPlayConnectionInfoManager.getInstance().startService()
        GlobalPlayConnectionInfoManager.getInstance().connectServices()
        // The controller from bindController(null) is polled until connected, and only then do
        // MiniPlayerManager commands reach the service.
        assertTrue(idleUntil(5000) { PlayHelper.bindController(null).isConnected })
        // the service outlives a test: each starts in list loop
        MiniPlayerManager.setPlayMode(PlayMode.LOOP)
    }

    /**
     * The id of the song the service reports as playing, or null when there is none.
     */
    private fun playing() = MiniPlayerManager.getPlayingMusicInfo()?.id

    @Test
    fun aListPlaysItsFirstSongToTheEndThenTheNext() {
        MiniPlayerManager.setPlayList(0, listOf("1", "2", "3"), "test")
        // position() < 1000 makes the wait begin near the start of song "1", so the elapsed time
        // below covers most of the song.
        assertTrue(idleUntil(5000) { playing() == "1" && MiniPlayerManager.getPlayerState() == 100 && position() < 1000 })
        val start = System.currentTimeMillis()
        assertTrue(idleUntil(10000) { playing() == "2" })
        // the first song (3.5 s of MPEG-2 audio at 56 kbps) played to its end
        assertTrue(System.currentTimeMillis() - start > 2500)
    }

    /**
     * Read directly from the bound controller. seek(2500) followed by position() >= 2500 shows
     * that both use the same unit.
     */
    private fun position() = PlayHelper.bindController(null).playController.currentTime

    @Test
    fun pausePlaySeekNextPrevChangeStateAndPosition() {
        MiniPlayerManager.setPlayList(0, listOf("1", "2", "3"), "test")
        assertTrue(idleUntil(5000) { playing() == "1" && MiniPlayerManager.getPlayerState() == 100 })
        MiniPlayerManager.pause()
        assertTrue(idleUntil(2000) { MiniPlayerManager.getPlayerState() == 200 })
        MiniPlayerManager.play()
        assertTrue(idleUntil(2000) { MiniPlayerManager.getPlayerState() == 100 })
        MiniPlayerManager.seek(2500)
        assertTrue(idleUntil(2000) { position() >= 2500 })
        MiniPlayerManager.playNext()
        // After seek(2500) the next song must report a position below 2500, so it starts over
        // instead of keeping the old position.
        assertTrue(idleUntil(5000) { playing() == "2" && position() < 2500 })
        MiniPlayerManager.playPrev()
        assertTrue(idleUntil(5000) { playing() == "1" })
    }

    @Test
    fun volumeAndModeReadBack() {
        // paused first, so that playing again means the new list has started
        MiniPlayerManager.pause()
        assertTrue(idleUntil(2000) { MiniPlayerManager.getPlayerState() != 100 })
        MiniPlayerManager.setPlayList(0, listOf("1"), "test")
        assertTrue(idleUntil(5000) { MiniPlayerManager.getPlayerState() == 100 })
        MiniPlayerManager.setPlayerVolume(42)
        // The service applies the volume on its own thread, so the value is polled until it reads
        // 42.
        assertTrue(idleUntil(2000) { MiniPlayerManager.getPlayerVolume() == 42 })
        // The loop ends on the last PlayMode value. setUp resets the mode before the next test.
        for (mode in PlayMode.values()) {
            MiniPlayerManager.setPlayMode(mode)
            assertTrue(idleUntil(2000) { MiniPlayerManager.getPlayMode() == mode })
        }
    }

    /** What follows a song's end: the list's start (loop), the same song (single loop), another (random); order circulates as loop does. */
    @Test
    fun theModeDecidesWhatFollowsTheEnd() {
        // The first argument is the start index: 1 starts on "2", the last song of the list.
        MiniPlayerManager.setPlayList(1, listOf("1", "2"), "test")
        assertTrue(idleUntil(5000) { playing() == "2" && MiniPlayerManager.getPlayerState() == 100 && position() < 3000 })
        // Seeking to 3000 brings the song close to its end. In loop mode "1" follows the last
        // song.
        MiniPlayerManager.seek(3000)
        assertTrue(idleUntil(5000) { playing() == "1" })
        MiniPlayerManager.setPlayMode(PlayMode.ONE_LOOP)
        // In single loop the position must first reach 3000 and then drop below 1000 while "1" is
        // still the song, which is the same song restarting.
        MiniPlayerManager.seek(3000)
        assertTrue(idleUntil(2000) { position() >= 3000 })
        assertTrue(idleUntil(5000) { position() < 1000 })
        assertEquals("1", playing())
        MiniPlayerManager.setPlayMode(PlayMode.RANDOM)
        MiniPlayerManager.seek(3000)
        // Of two songs, "2" is the only other one the random mode can move to.
        assertTrue(idleUntil(5000) { playing() == "2" })
    }

    @Test
    fun aSecondPlayComesFromTheCache() {
        MiniPlayerManager.setPlayList(0, listOf("3", "2"), "test")
        // A position in 1000..2999 means playback is running and not yet near its end.
        assertTrue(idleUntil(5000) { playing() == "3" && position() in 1000..2999 })
        MiniPlayerManager.playNext()
        assertTrue(idleUntil(5000) { playing() == "2" && position() in 1000..2999 })
        // requests counts the range requests served once both songs have played. Going back to "3"
        // must not raise it, so that audio is read from the local cache.
        val requests = OpenApi.rangeRequests.get()
        MiniPlayerManager.playPrev()
        assertTrue(idleUntil(5000) { playing() == "3" && position() in 1000..2999 })
        assertEquals(requests, OpenApi.rangeRequests.get())
    }

    @Test
    fun anErrorOnOneSongSkipsToTheNext() {
        // the server has no audio for song 5
        MiniPlayerManager.setPlayList(0, listOf("5", "2"), "test")
        // 10000 ms leaves time for the failed load of "5" before the player moves on.
        assertTrue(idleUntil(10000) { playing() == "2" && MiniPlayerManager.getPlayerState() == 100 })
    }

    /** The system denies the focus (a call): the focus helper says so, and the new list does not start. */
    @Test
    fun aDeniedFocusKeepsThePlayerPaused() {
        val app = RuntimeEnvironment.getApplication()
        // The application's AudioManager and the one LocalPlayback holds each get the failed
        // answer, since the shadow answer is set per manager. The cast throws if sPlayback is
        // another Playback type.
        val managers = listOf(app.getSystemService(AudioManager::class.java), (PlayService.sPlayback as LocalPlayback<*>).mAudioManager)
        MiniPlayerManager.pause()
        assertTrue(idleUntil(2000) { MiniPlayerManager.getPlayerState() != 100 })
        managers.forEach { shadowOf(it).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED) }
        try {
            // A fresh focus helper built on the application must return the failure as its own
            // result.
            assertEquals(AudioManager.AUDIOFOCUS_REQUEST_FAILED, NeteaseMusicAudioManager(app)
                .requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN))
            MiniPlayerManager.setPlayList(0, listOf("1"), "test")
            assertTrue(idleUntil(5000) { playing() == "1" })
            // The song is taken, but state 100, the value other tests wait for after play(), must
            // not appear within 3 s.
            assertFalse(idleUntil(3000) { MiniPlayerManager.getPlayerState() == 100 })
        } finally {
            // The service and its managers live across tests, so finally restores the granted
            // answer.
            managers.forEach { shadowOf(it).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED) }
        }
    }

    /** The song info that the service pushes has its slots where MusicInfoIndex puts them. */
    @Test
    fun thePushedSongInfoFollowsMusicInfoIndex() {
        var info: Array<*>? = null
        val dispatcher = object : IPlayCommandDispatcher {
            override fun dispatchPlayCommand(context: Context?, what: Int, arg1: Int, arg2: Int, obj: Any?) {
                // Only messages with what 51 are kept, and for those obj is the song info array.
                // info is written on the dispatching thread and read by the polling lambda.
                if (what == 51) info = obj as Array<*>
            }
        }
        GlobalPlayConnectionInfoManager.getInstance().addDispatcher(dispatcher)
        try {
            MiniPlayerManager.setPlayList(0, listOf("2"), "test")
            assertTrue(idleUntil(5000) { info != null })
            assertEquals("2", (info!![PlayerConfig.MusicInfoIndex.CONTENT] as MusicInfo).id)
            // Both names must pick the same slot, so code using either one reads the song.
            assertEquals(PlayerConfig.MusicInfoIndex.CONTENT, PlayerConfig.MUSIC_INFO_INDEX_CONTENT)
        } finally {
            // Removing the dispatcher stops later tests' messages from landing in this test's
            // variable.
            GlobalPlayConnectionInfoManager.getInstance().removeDispatcher(dispatcher)
        }
    }

    /**
     * A data source for the given id with a default ComplexDataSourceConfig, built outside the
     * service.
     */
    private fun source(id: String) = MusicDataSource.create(MusicInfo().apply { this.id = id },
        ComplexBaseDataSource.ComplexDataSourceConfig())

    /** A seek made while an audition (here 30 s into the song) prepares: the player starts 2 s in. */
    @Test
    fun aSeekWhileAnAuditionPreparesLandsWhereAsked() {
        // A separate playback on the main looper, alongside the one PlayService holds.
        val playback = LocalPlayback<MusicInfo>(PlayService.sInstance, Looper.getMainLooper())
        val audition = object : Playback.BizProvider<MusicInfo> {
            override fun getSingerName() = ""
            override fun getAlbumName() = ""
            override fun getAlbumImage() = ""
            override fun isCurrentMusicPlayingAudition() = true
        }
        playback.play(source("1"), audition)
        // The source is swapped after play, with an audition start of 30000. seekTo(32000) is in
        // song time, so the player must land at 32000 − 30000 = 2000 in the audition audio.
        playback.mDataSource = source("1").apply { bizMusicMeta.auditionStartPosition = 30000 }
        try {
            playback.seekTo(32000)
            // Polls until the playback reports state 3 before reading the position.
            assertTrue(idleUntil(5000) { playback.state == 3 })
            assertTrue(playback.playerCurrentPosition >= 2000)
        } finally {
            // Stopping releases this extra playback, so it does not play alongside the service in
            // later tests.
            playback.stop(false, true)
        }
    }

    /** Disconnecting while the bind is pending leaves no timeout to restart and rebind the service. */
    @Test
    fun aDisconnectWhileConnectingLeavesNoRetry() {
        val app = RuntimeEnvironment.getApplication()
        // The intent names a class with no service, so the bind can only stay pending.
        val connector = ServiceConnector(app, Intent().setClassName(app, "test.NoService"), "test")
        connector.connect()
        connector.disconnect(true)
        // disconnect(true) right after connect() must leave no MSG_CONNECT_TIMEOUT queued on the
        // connector.
        assertFalse(connector.hasMessages(ServiceConnector.MSG_CONNECT_TIMEOUT))
    }

    @Test
    fun aReleasedPlayerLeavesNoThread() {
        // Counts live threads that carry the detector's name. Comparing with the count taken
        // before ignores detectors left by other tests.
        fun detectors() = Thread.getAllStackTraces().keys.count { it.name == "NeteaseAudioPlayerDetectThread" && it.isAlive }
        val before = detectors()
        repeat(3) { NCMAudioPlayer(RuntimeEnvironment.getApplication()).release() }
        // Three players, each created and released, must bring the count back to at most before
        // within 2 s.
        assertTrue(idleUntil(2000) { detectors() <= before })
    }

    /** A copy of a source (a stop keeps one) still reads once the original is closed. */
    @Test
    fun aClonedSourceOutlivesTheOriginal() {
        val original = source("3")
        val buffer = ByteArray(4096)
        assertTrue(original.read(buffer, buffer.size.toLong()) > 0)
        // The copy is taken after the original has read its first 4096 bytes, and it must still
        // read once the original is closed.
        val copy = original.clone()
        original.close()
        assertTrue(copy.read(buffer, buffer.size.toLong()) > 0)
        copy.close()
    }
}
