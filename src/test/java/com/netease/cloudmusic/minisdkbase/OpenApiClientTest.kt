/*
 * Checks the HTTP client that the SDK signs its open-API calls with, against the server that
 * StandInServer.start() returns: request signing, token handling, storage, song data, play URLs,
 * user info and play logs. setUp reads the app's keys from app.json, points CMRetrofit at the
 * server and installs two token handlers that count their calls in refreshes and anonymousLogins,
 * so tests can assert how often the client fell back to each. signIn stores a token, a refresh
 * token and the login flag before a test's requests. Tests that log plays wait until the server
 * has recorded their uploads before ending.
 */
package com.netease.cloudmusic.minisdkbase

import android.app.Application
import android.util.Base64
import com.google.gson.JsonParser
import com.netease.cloudmusic.mini.common.MiniSDKContext
import com.netease.cloudmusic.mini.net.api.ApiResult
import com.netease.cloudmusic.mini.player.meta.MusicInfo
import com.netease.cloudmusic.minisdkbase.config.DeviceInfo
import com.netease.cloudmusic.minisdkbase.config.GlobalConfigsProvider
import com.netease.cloudmusic.minisdkbase.config.SDKConfig
import com.netease.cloudmusic.minisdkbase.log.bilog.BiLogConst
import com.netease.cloudmusic.minisdkbase.log.bilog.BiLogger
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.mmkv.MultiProcessSp
import com.netease.cloudmusic.minisdkbase.network.config.CMNetworkConfig
import com.netease.cloudmusic.minisdkbase.network.interceptor.IAccessTokenRefreshHandler
import com.netease.cloudmusic.minisdkbase.network.interceptor.INoAccessTokenHandler
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofit
import com.netease.cloudmusic.minisdkbase.oauth.OAuthConst
import com.netease.cloudmusic.minisdkbase.song.SongApi
import com.netease.cloudmusic.minisdkbase.song.SongDataSource
import com.netease.cloudmusic.minisdkbase.user.ProfileHelper
import com.netease.cloudmusic.minisdkbase.user.Session
import com.netease.cloudmusic.minisdkbase.utils.LoginUtils
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import standin.OpenApi
import standin.StandInServer
import java.io.File
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** The signed open-API client (interceptors, signer, song data) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class OpenApiClientTest {
    /** The sign-in calls the SDK entry makes (its AuthApi), for the handlers below. */
    interface Auth {
        /**
         * The answer's data map carries accessToken, which the handlers store.
         */
        @FormUrlEncoded
        @POST("/openapi/music/basic/oauth2/login/anonymous")
        fun loginAnonymous(@Field("clientId") clientId: String): Call<ApiResult<Map<String, Any>>>

        /**
         * Exchanges the refresh token stored by signIn for a new access token, using the app id
         * and secret.
         */
        @FormUrlEncoded
        @POST("/openapi/music/basic/user/oauth2/token/refresh/v2")
        fun refreshToken(
            @Field("clientId") clientId: String,
            @Field("clientSecret") clientSecret: String,
            @Field("refreshToken") refreshToken: String
        ): Call<ApiResult<Map<String, Any>>>
    }

    /**
     * Fields used: appId, appSecret and privateKey for signing, and publicKey in verifies.
     */
    private val app = JsonParser.parseString(File(OpenApi.DIR, "app.json").readText()).asJsonObject
    private lateinit var context: Application
    /**
     * A getter, so each use creates the service from CMRetrofit.retrofit as it is at that time,
     * after setUp has set the base URL.
     */
    private val auth get() = CMRetrofit.retrofit.create(Auth::class.java)
    /**
     * JUnit 4 creates a new instance for each test, so both counters start at 0 in every test.
     */
    private var anonymousLogins = 0
    private var refreshes = 0

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        MiniSDKContext.attachApplication(context)
        CMSharedPreferences.init(context, null)
        GlobalConfigsProvider.sdkConfig = SDKConfig.Builder().appId(app["appId"].asString)
            .appSecret(app["appSecret"].asString).rsaPriKey(app["privateKey"].asString)
            .clientType("android").build()
        OAuthConst.initDeviceInfo(DeviceInfo.Builder().channel("standin").deviceId("device-1")
            .deviceType("phone").appVer("1.0").os("android").brand("robo").model("electric").build())
        CMSharedPreferences.putString(CMRetrofit.KEY_BASE_URL, StandInServer.start())
        CMNetworkConfig.accessTokenRefreshHandler = object : IAccessTokenRefreshHandler {
            override fun onAccessTokenRefreshHandle() {
                // Counted before the call, so a refresh that throws still counts.
                refreshes++
                val token = auth.refreshToken(OAuthConst.appId, OAuthConst.appSecret,
                    CMSharedPreferences.getString("key_refresh_token")!!).execute().body()!!.data!!
                CMSharedPreferences.putString("accessToken", token["accessToken"] as String)
            }

            // Only URLs containing /openapi/ are checked for a refresh.
            override fun needCheckAccessTokenRefresh(url: String) = url.contains("/openapi/")
        }
        CMNetworkConfig.noAccessTokenHandler = object : INoAccessTokenHandler {
            override fun onNoAccessTokenHandle() {
                anonymousLogins++
                val token = auth.loginAnonymous(OAuthConst.appId).execute().body()!!.data!!
                CMSharedPreferences.putString("accessToken", token["accessToken"] as String)
                // An anonymous token clears key_has_login, so the session reads as anonymous,
                // which the tests check with LoginUtils.isAnonymousLogin.
                CMSharedPreferences.putBoolean("key_has_login", false)
            }
        }
    }

    private fun signIn(accessToken: String) {
        CMSharedPreferences.putString("accessToken", accessToken)
        // This is the refresh token the refresh handler sends. key_has_login true marks a user
        // session.
        CMSharedPreferences.putString("key_refresh_token", "standin-refresh-1001")
        CMSharedPreferences.putBoolean("key_has_login", true)
    }

    @Test
    fun signedPostCarriesBizContentDeviceTokenAndAVerifyingSign() {
        signIn("token-1")
        val original = Request.Builder().url("http://127.0.0.1/x")
            .post(FormBody.Builder().add("songId", "7").build()).build()
        val builder = original.newBuilder()
        // The signed request is read back from builder, which was created from original.
        RequestSigner.signPostRequest(builder, original)
        val body = builder.build().body() as FormBody
        // Maps each field name to its value. A name given twice keeps its last value.
        val fields = (0 until body.size()).associate { body.name(it) to body.value(it) }

        // The original form fields are folded into bizContent as JSON with string values: songId=7
        // becomes {"songId":"7"}.
        assertEquals("{\"songId\":\"7\"}", fields["bizContent"])
        // device is JSON built from the DeviceInfo that setUp registers.
        assertEquals("electric", JsonParser.parseString(fields["device"]).asJsonObject["model"].asString)
        assertEquals("token-1", fields["accessToken"])
        assertTrue(verifies(fields))
    }

    /** Whether the sign verifies over the other fields as a server reads them. */
    private fun verifies(fields: Map<String, String>): Boolean {
        // The signed text is every field except sign, sorted by name and joined as name=value with
        // &. For example {b=2, a=1} becomes a=1&b=2, with the values already decoded.
        val content = fields.filterKeys { it != "sign" }.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
        val verifier = Signature.getInstance("SHA256withRSA")
        // The public key is Base64 X.509 DER from app.json. It must match the private key the
        // client signs with, or no sign verifies.
        verifier.initVerify(KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(app["publicKey"].asString, Base64.DEFAULT))))
        verifier.update(content.toByteArray())
        return verifier.verify(Base64.decode(fields["sign"], Base64.DEFAULT))
    }

    /** Form-decodes "a=1&b=2" as a server does; a later value of a name replaces an earlier one. */
    private fun decodeForm(encoded: String) = encoded.split("&").map { it.split("=", limit = 2) }
        .associate { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it[1], "UTF-8") }

    @Test
    fun signedRequestsCarryValuesAsGivenAndVerify() {
        signIn("token-1")
        // GET: a name given twice, and a value with a plus sign and a percent sequence
        val get = Request.Builder().url("http://127.0.0.1/x?tag=a&tag=b&q=1%2B1%2541").build()
        val getBuilder = get.newBuilder()
        RequestSigner.signGetRequest(getBuilder, get)
        // tag=a&tag=b keeps only b, and %2B and %25 decode to + and %, so q must reach the JSON as
        // 1+1%41 and not in its encoded form.
        val query = decodeForm(getBuilder.build().url().encodedQuery()!!)
        assertEquals("{\"tag\":\"b\",\"q\":\"1+1%41\"}", query["bizContent"])
        assertTrue(verifies(query))

        val post = Request.Builder().url("http://127.0.0.1/x")
            .post(FormBody.Builder().add("q", "1+1%41").build()).build()
        val postBuilder = post.newBuilder()
        RequestSigner.signPostRequest(postBuilder, post)
        val body = postBuilder.build().body() as FormBody
        // The body is rebuilt from its encoded names and values and then decoded, so the check
        // also covers how the body encodes + and %.
        val form = decodeForm((0 until body.size()).joinToString("&") { "${body.encodedName(it)}=${body.encodedValue(it)}" })
        assertEquals("{\"q\":\"1+1%41\"}", form["bizContent"])
        assertTrue(verifies(form))
    }

    @Test
    fun theLoggingFlagReachesTheClient() {
        CMNetworkConfig.openLog = true
        try {
            assertTrue(CMNetworkConfig.okHttpClient.interceptors().any { it is HttpLoggingInterceptor })
        } finally {
            // CMNetworkConfig is shared by every test in the process, so finally switches logging
            // off again.
            CMNetworkConfig.openLog = false
        }
    }

    @Test
    fun allKeysComeFromTheConfiguredStorage() {
        val own = context.getSharedPreferences("own-store", 0)
        // The configured storage returns own for every name, so a key written through
        // CMSharedPreferences must show up in own's keys.
        CMSharedPreferences.init(context, SDKConfig.Builder().appId(app["appId"].asString)
            .localPersistentStorage(object : MultiProcessSp {
                override fun getMainPreference(defName: String) = own
            }).build())
        try {
            CMSharedPreferences.putString("own-key", "1")
            assertTrue(CMSharedPreferences.getAllKeys(CMSharedPreferences.PREFERENCE_NAME_CLOUD_MUSIC)!!.contains("own-key"))
        } finally {
            // Clears the storage that this test installed. The next setUp calls init again.
            CMSharedPreferences.impl = null
        }
    }

    @Test
    fun withoutATokenTheClientSignsInAnonymouslyAndSongsMapToMusicInfo() {
        // No token is stored, so the first request runs the anonymous handler.
        val songs: List<MusicInfo> = SongDataSource.batchMusicInfosWithIds(listOf("2", "3"), "rcmd")

        assertEquals(1, anonymousLogins)
        assertTrue(LoginUtils.isAnonymousLogin())
        assertEquals(listOf("2", "3"), songs.map { it.id })
        val song = songs[0]
        assertEquals("Noon Tone", song.musicName)
        assertEquals("Pure Tones", song.album.name)
        // With two artists, singerName joins their names with /, and refer is the "rcmd" passed
        // in.
        assertEquals("Sine Quartet/The Hertz", song.singerName)
        assertEquals(listOf("11", "12"), song.simpleArtists.map { it.id })
        assertEquals("rcmd", song.refer)
        assertFalse(song.isLiked)

        val api = CMRetrofit.retrofit.create(SongApi::class.java)
        // After song "2" is added to favourites, a new fetch must mark it liked, and
        // batchFetchMusicInfo must record it in StarMusicStore.
        assertTrue(runBlocking { api.addOrRemoveFromMyFavoritePl("2", true) }.isSuccess)
        assertTrue(SongDataSource.batchMusicInfosWithIds(listOf("2")).single().isLiked)
        runBlocking { SongDataSource.batchFetchMusicInfo(listOf("2")) }
        assertTrue(StarMusicStore.isStarMusic("2"))
        // The token from the single anonymous sign-in serves every later request.
        assertEquals(1, anonymousLogins)
    }

    @Test
    fun anExpiredTokenIsRefreshedAndTheRequestRetried() {
        signIn("standin-expired-1001")

        val songs = SongDataSource.batchMusicInfosWithIds(listOf("1"))

        assertEquals(1, refreshes)
        assertEquals("Morning Tone", songs.single().musicName)
        // The stored token is replaced, and key_has_login stays true, so the session remains a
        // user one.
        assertNotEquals("standin-expired-1001", CMSharedPreferences.getString("accessToken"))
        assertTrue(LoginUtils.isUserLogin())
    }

    @Test
    fun missingOrUnknownTokenAnswersTriggerAnAnonymousLogin() {
        // 1408: a token the server never issued
        signIn("token-from-elsewhere")
        // The failing request returns an empty list rather than a retried answer. The next request
        // uses the anonymous token and gets the song.
        assertTrue(SongDataSource.batchMusicInfosWithIds(listOf("1")).isEmpty())
        assertEquals(1, anonymousLogins)
        assertEquals(1, SongDataSource.batchMusicInfosWithIds(listOf("1")).size)

        // 1407: no token, and the sign-in before the request failed
        val working = CMNetworkConfig.noAccessTokenHandler!!
        var calls = 0
        CMNetworkConfig.noAccessTokenHandler = object : INoAccessTokenHandler {
            override fun onNoAccessTokenHandle() {
                // The first call does nothing, which fails the sign-in made before the request.
                // From the second call on, the saved handler signs in.
                if (calls++ > 0) working.onNoAccessTokenHandle()
            }
        }
        CMSharedPreferences.putString("accessToken", null)
        assertTrue(SongDataSource.batchMusicInfosWithIds(listOf("1")).isEmpty())
        // Two calls: one before the request finds no token, one after the error answer.
        assertEquals(2, calls)
        assertTrue(LoginUtils.isAnonymousLogin())
    }

    @Test
    fun thePlayUrlServesTheSongByRange() {
        signIn("standin-expired-1001")
        val url = SongDataSource.fetchPlayUrl("1", 128)!!.data!!
        val audio = File(OpenApi.DIR, "audio/song1.mp3").readBytes()
        // The size the play URL reports must equal the audio file's length in bytes.
        assertEquals(audio.size.toLong(), url.size)

        // A byte range is inclusive, so bytes=100-199 asks for 100 bytes.
        val response = SongDataSource.getAudioStream(url.url, "bytes=100-199").execute()

        assertEquals(206, response.code())
        assertEquals("bytes 100-199/${audio.size}", response.headers()["Content-Range"])
        // The body must equal copyOfRange(100, 200), whose end is exclusive, and Content-Range
        // must give the file's full size.
        assertTrue(audio.copyOfRange(100, 200).contentEquals(response.body()!!.bytes()))
    }

    @Test
    fun refreshedUserInfoIsStoredAndBroadcast() {
        signIn("standin-expired-1001")

        runBlocking { ProfileHelper.refreshUserData() }

        assertEquals("Stand-in Listener", Session.getProfile()?.nickname)
        assertTrue(Session.isBlackVip())
        // last picks the latest matching broadcast in case earlier requests sent others.
        val intent = shadowOf(context).broadcastIntents.last { it.action == "com.miniplayer.refreshUserInfo" }
        assertEquals("1001", JsonParser.parseString(intent.getStringExtra("userInfo")).asJsonObject["id"].asString)
    }

    /** The play logs of a song that have reached the stand-in. */
    private fun playLogs(songId: String) = synchronized(OpenApi.records) {
        // Counted under the lock on records. A record counts when its second element contains the
        // song's resourceid as a JSON pair.
        OpenApi.records.count { it[1].contains("\"resourceid\":\"$songId\"") }
    }

    @Test
    fun thePlayEndLogFindsItsStartTime() {
        signIn("standin-expired-1001")
        val song = SongDataSource.batchMusicInfosWithIds(listOf("3")).single()
        // logged is the count before logging, so only this test's two uploads are checked.
        val logged = playLogs("3")

        BiLogger.logPlay(BiLogConst.LogScene.SCENE_PLAY_START.value, song, hashMapOf())
        val start = waitFor { CMSharedPreferences.getString(BiLogConst.SP_KEY_LOG_START_TIME) }
        // The start time is stored as the song id, a dash and digits, for example "3-" followed by
        // a number.
        assertTrue(start, start!!.matches(Regex("3-\\d+")))
        BiLogger.logPlay(BiLogConst.LogScene.SCENE_PLAY_END.value, song, hashMapOf("time" to 6000))

        // the end log reads the start time back for its song and clears it
        assertEquals(true, waitFor { (CMSharedPreferences.getString(BiLogConst.SP_KEY_LOG_START_TIME) == null).takeIf { it } })
        // both are sent before the test ends, so that no upload reaches the next test's client
        assertEquals(true, waitFor { (playLogs("3") == logged + 2).takeIf { it } })
    }

    @Test
    fun aRepeatedPlayLogIsSentOnce() {
        signIn("standin-expired-1001")
        val song = SongDataSource.batchMusicInfosWithIds(listOf("4")).single()
        val logged = playLogs("4")
        val start = BiLogConst.LogScene.SCENE_PLAY_START.value
        BiLogger.logPlay(BiLogConst.LogScene.SCENE_PLAY_CONTROL.value, song, hashMapOf())
        BiLogger.logPlay(start, song, hashMapOf())
        assertNotNull(waitFor { CMSharedPreferences.getString(BiLogConst.SP_KEY_LOG_START_TIME) })
        // The pause lets the start log finish before its saved time is cleared, so any later value
        // can only come from a new payload.
        Thread.sleep(300)
        CMSharedPreferences.putString(BiLogConst.SP_KEY_LOG_START_TIME, null)

        // the same action for the same song again: dropped, so no payload is built (none saves a start time)
        BiLogger.logPlay(start, song, hashMapOf())
        Thread.sleep(500)
        // 500 ms gives a second payload time to save a start time, and null shows that none was
        // built.
        assertNull(CMSharedPreferences.getString(BiLogConst.SP_KEY_LOG_START_TIME))
        // the first two reach the stand-in before the test ends, so that no upload reaches the next test
        assertEquals(true, waitFor { (playLogs("4") == logged + 2).takeIf { it } })
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s, and returns the first non-null value or null. A
     * Boolean false still counts as a value, which is why callers map it to null with takeIf.
     */
    private fun <T> waitFor(value: () -> T?): T? {
        repeat(100) {
            value()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }
}
