/*
 * Drives the cc_moment plug-in through Start.Game JSON method calls and checks its replies and
 * output files. It covers trimming, merging and dubbing mp4 files, screen recording with its
 * microphone and screen-capture prompts, quality presets, record regions and game-voice pushing.
 * Replies arrive on other threads into a thread-safe list. reply() polls that list by methodId and
 * removes each match, so a later wait never sees it again. Durations are measured by reading the
 * written file back with mp4parser. Each test gets a fresh game and temp folder, and turns off the
 * permission policy before anything else.
 */
package com.netease.ntunisdk;

import android.graphics.RectF;
import android.os.Handler;

import com.netease.cc.screen_record.codec.CCRecorder;
import com.netease.mrzh.vivo.example.Start;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cc_moment plug-in, started as the example starts it. */
@RunWith(RobolectricTestRunner.class)
public class CcMomentTest {
    /**
     * The trim tests rely on these key frames, one per second, so cuts at whole seconds give exact
     * durations.
     */
    private static final String CLIP = "src/test/resources/ccmoment/clip.mp4"; // 4 s, a key frame each second
    private static final String SOUND = "src/test/resources/ccmoment/sound.m4a"; // 6 s

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Copy-on-write because replies are added from worker threads while reply() iterates over the
     * list and removes from it.
     */
    private final List<String> replies = new CopyOnWriteArrayList<>();
    private Start.Game game;

    @Before
    public void start() throws Exception {
        game = Start.Game.start(new JSONObject("{\"plugins\":[\"SdkCcMoment\"]}"), replies::add);
        // every test asks for its own consent
        game.call("{\"methodId\":\"setNewPermissionPolicyEnable\",\"enable\":false}");
        // finishInit is the first reply and is removed here. The nothing-records test relies on
        // this when it expects the list to be completely empty.
        assertEquals("{\"callback\":\"finishInit\",\"channel\":\"cc_moment\",\"code\":0}", replies.remove(0));
    }

    /**
     * Takes the first reply whose text names the methodId, idling the game 50 ms at a time for up
     * to 10 s. Replies from different methods can therefore arrive in any order. On timeout it
     * fails and lists what did arrive.
     */
    private JSONObject reply(String methodId) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            for (String r : replies) {
                if (r.contains("\"methodId\":\"" + methodId + "\"")) {
                    replies.remove(r);
                    return new JSONObject(r);
                }
            }
            game.idle(50);
        }
        throw new AssertionError("no " + methodId + " in " + replies);
    }

    /**
     * Returns the longest track with the given handler ("vide" or "soun"), in seconds: duration
     * divided by timescale. For example, 8000 units at timescale 1000 gives 8.0. It returns 0 when
     * no track matches.
     */
    private static double seconds(String path, String handler) throws Exception {
        double longest = 0;
        for (Track t : MovieCreator.build(path).getTracks()) {
            if (t.getHandler().equals(handler)) {
                longest = Math.max(longest, (double) t.getDuration() / t.getTrackMetaData().getTimescale());
            }
        }
        return longest;
    }

    /**
     * Every output goes under the rule's temp folder, which is removed after each test.
     */
    private String out(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    @Test
    public void trimVideoCutsFromSecondsOrMilliseconds() throws Exception {
        // start and end of 1000 and 3000 are read as milliseconds, giving a 2 s cut.
        game.call("{\"methodId\":\"trimVideo\",\"fileInput\":\"" + CLIP + "\",\"fileOutput\":\"" + out("a.mp4") + "\",\"start\":1000,\"end\":3000}");
        assertEquals(0, reply("trimVideo").getInt("result"));
        assertEquals(2.0, seconds(out("a.mp4"), "vide"), 0.01);
        // an end before the start gives one second
        game.call("{\"methodId\":\"trimVideo\",\"fileInput\":\"" + CLIP + "\",\"fileOutput\":\"" + out("b.mp4") + "\",\"start\":2,\"end\":1}");
        // Here start 2 and end 1 are read as seconds, and the reversed pair still succeeds with a
        // 1 s result.
        assertEquals(0, reply("trimVideo").getInt("result"));
        assertEquals(1.0, seconds(out("b.mp4"), "vide"), 0.01);
    }

    @Test
    public void mergeVideoJoinsTheClips() throws Exception {
        game.call("{\"methodId\":\"mergeVideo\",\"fileInputs\":[\"" + CLIP + "\",\"" + CLIP + "\"],\"fileOutput\":\"" + out("m.mp4") + "\"}");
        assertTrue(reply("mergeVideo").getBoolean("result"));
        // Two 4 s clips joined give 8 s of picture. The sound gets 0.3 s of slack, while the
        // picture must match within 0.01.
        assertEquals(8.0, seconds(out("m.mp4"), "vide"), 0.01);
        assertEquals(8.0, seconds(out("m.mp4"), "soun"), 0.3);
    }

    @Test
    public void mergeVideoWithAudioCutsTheSoundToThePicture() throws Exception {
        // The sound is 6 s against a 4 s picture. The output must hold exactly two tracks, with
        // the sound cut to 4 s.
        game.call("{\"methodId\":\"mergeVideoWithAudio\",\"videoInput\":\"" + CLIP + "\",\"audioInput\":\"" + SOUND + "\",\"fileOutput\":\"" + out("d.mp4") + "\"}");
        assertEquals(0, reply("mergeVideoWithAudio").getInt("result"));
        Movie dubbed = MovieCreator.build(out("d.mp4"));
        assertEquals(2, dubbed.getTracks().size());
        assertEquals(4.0, seconds(out("d.mp4"), "soun"), 0.1);
        assertEquals(4.0, seconds(out("d.mp4"), "vide"), 0.01);
    }

    @Test
    public void missingInputsGiveTheFailureReplies() throws Exception {
        // This path is never created, so each call below meets a missing input.
        String none = out("none.mp4");
        game.call("{\"methodId\":\"trimVideo\",\"fileInput\":\"" + none + "\",\"fileOutput\":\"" + out("t.mp4") + "\",\"start\":0,\"end\":1}");
        assertEquals(-1, reply("trimVideo").getInt("result"));
        game.call("{\"methodId\":\"mergeVideo\",\"fileInputs\":[\"" + CLIP + "\",\"" + none + "\"],\"fileOutput\":\"" + out("m.mp4") + "\"}");
        assertFalse(reply("mergeVideo").getBoolean("result"));
        game.call("{\"methodId\":\"mergeVideoWithAudio\",\"videoInput\":\"" + CLIP + "\",\"audioInput\":\"" + none + "\",\"fileOutput\":\"" + out("d.mp4") + "\"}");
        JSONObject dub = reply("mergeVideoWithAudio");
        assertEquals(-1, dub.getInt("result"));
        assertEquals("input files not exist", dub.getString("msg"));
        // None of the three failures leaves an output file behind.
        assertFalse(new File(out("t.mp4")).exists() || new File(out("m.mp4")).exists() || new File(out("d.mp4")).exists());
    }

    @Test
    public void startRecordAsksConsentThenRecordsToTheFileUntilStopped() throws Exception {
        String start = "{\"methodId\":\"startRecord\",\"quality\":2,\"fileOutput\":\"" + out("r.mp4") + "\"}";
        game.call(start);
        // The first start shows a microphone dialog. Continue leads to the permission request,
        // granted here. Then the screen-capture consent is refused, which ends in an errorRecord
        // reply rather than a startRecord reply.
        game.click("Continue");
        game.answer(true); // the microphone
        game.answer(false); // the screen capture
        JSONObject refused = reply("errorRecord");
        assertEquals(-1, refused.getInt("code"));
        assertEquals("Cannot Get Screen Projection Permission", refused.getString("error"));

        // The microphone is already granted, so this start goes straight to the capture consent
        // and needs only one answer.
        game.call(start);
        game.answer(true);
        assertTrue(reply("startRecord").getBoolean("result"));
        // Recording runs in a started service.
        assertNotNull(shadowOf(game.app).getNextStartedService());
        game.call("{\"methodId\":\"isRecording\"}");
        assertTrue(reply("isRecording").getBoolean("isRecording"));
        game.call("{\"methodId\":\"stopRecord\"}");
        assertFalse(reply("stopRecord").has("error"));
        // the video's first sample, a key frame led by its sequence parameter set, kept until the sound's track is known
        String recorded = new String(Files.readAllBytes(new File(out("r.mp4")).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(recorded.contains("\0\0\0\1\u0067"));
        game.answer(true); // no prompt is open any more: nothing goes on
        // No capture consent was started after the stray answer.
        assertNull(shadowOf(game.activity).getNextStartedActivityForResult());
    }

    @Test
    public void queuedTasksKeepTheirOwnRequests() throws Exception {
        // A task posted first on the plug-in's worker thread blocks it until the latch opens.
        // trimVideo and isRecording therefore both queue up behind it.
        CountDownLatch hold = new CountDownLatch(1);
        new Handler(HandlerThreadUtil.getWorkerThread().getLooper()).post(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        game.call("{\"methodId\":\"trimVideo\",\"fileInput\":\"" + CLIP + "\",\"fileOutput\":\"" + out("a.mp4") + "\",\"start\":1,\"end\":3}");
        game.call("{\"methodId\":\"isRecording\"}");
        // Once released, each queued call must answer from its own arguments: the trim of 1 to 3
        // still gives 2 s, and isRecording reports false.
        hold.countDown();
        assertEquals(0, reply("trimVideo").getInt("result"));
        assertEquals(2.0, seconds(out("a.mp4"), "vide"), 0.01);
        assertFalse(reply("isRecording").getBoolean("isRecording"));
    }

    @Test
    public void aSecondStartEndsTheRunningRecording() throws Exception {
        // muteAudio skips the microphone prompt, so only the capture consent needs an answer.
        String start = "{\"methodId\":\"startRecord\",\"muteAudio\":true,\"fileOutput\":\"" + out("r1.mp4") + "\"}";
        game.call(start);
        game.answer(true);
        assertTrue(reply("startRecord").getBoolean("result"));
        // A start while recording ends the first recording. That adds a stopRecord reply without
        // error, alongside the new startRecord reply.
        game.call(start.replace("r1.mp4", "r2.mp4"));
        game.answer(true);
        assertTrue(reply("startRecord").getBoolean("result"));
        assertFalse("the first recording ends", reply("stopRecord").has("error"));
        game.call("{\"methodId\":\"stopRecord\"}");
        assertFalse(reply("stopRecord").has("error"));
        game.call("{\"methodId\":\"isRecording\"}");
        assertFalse(reply("isRecording").getBoolean("isRecording"));
        // After the last stop, no service connection is left bound.
        assertEquals(List.of(), shadowOf(game.app).getBoundServiceConnections());
    }

    @Test
    public void isRecordingAndStopRecordWhenNothingRecords() throws Exception {
        game.call("{\"methodId\":\"isRecording\"}");
        JSONObject state = reply("isRecording");
        assertFalse(state.getBoolean("result"));
        assertFalse(state.getBoolean("isRecording"));
        // With nothing recording, stopRecord sends no reply at all. This is checked by idling 200
        // ms and finding the list empty.
        game.call("{\"methodId\":\"stopRecord\"}");
        game.idle(200);
        assertEquals("[]", replies.toString());
    }

    @Test
    public void theMicrophonePromptCancelRefusesAndEitherAnswerGoesOnToConsent() throws Exception {
        game.call("{\"methodId\":\"startRecord\",\"fileOutput\":\"" + out("r.mp4") + "\"}");
        // Cancel on the microphone prompt refuses the start with "permission denied" and opens no
        // capture consent.
        game.click("Cancel");
        assertEquals("permission denied", reply("startRecord").getString("error"));
        assertNull(shadowOf(game.activity).getNextStartedActivityForResult());

        game.call("{\"methodId\":\"startRecord\",\"fileOutput\":\"" + out("r.mp4") + "\"}");
        game.click("Continue");
        assertEquals("android.permission.RECORD_AUDIO", shadowOf(game.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Refusing the microphone still goes on to the capture consent, just as granting it does
        // below.
        game.answer(false);
        assertNotNull(shadowOf(game.activity).getNextStartedActivityForResult());

        game.call("{\"methodId\":\"startRecord\",\"fileOutput\":\"" + out("r.mp4") + "\"}");
        game.click("Continue");
        game.answer(true);
        assertNotNull(shadowOf(game.activity).getNextStartedActivityForResult());
        // granted, the next start goes straight to the consent
        game.call("{\"methodId\":\"startRecord\",\"fileOutput\":\"" + out("r.mp4") + "\"}");
        assertNotNull(shadowOf(game.activity).getNextStartedActivityForResult());
    }

    @Test
    public void qualityLevelsAndCustomSizes() throws Exception {
        // calls[i] pairs with expected[i] as width, height, fps and bitrate, in the recorder's own
        // getter names. quality 5 and 0 fall on presets, and quality 1 takes the given size, fps
        // and vbr.
        CCRecorder recorder = CCRecorder.SharedCCRecorder();
        String[] calls = {"\"quality\":5", "\"quality\":0", "\"quality\":1,\"width\":640,\"height\":480,\"fps\":15,\"vbr\":1500",
                "\"quality\":1,\"width\":320,\"height\":240,\"fps\":10,\"vbr\":3000", "\"quality\":2", "\"quality\":4"};
        int[][] expected = {{1280, 720, 30, 2000000}, {720, 640, 20, 1200000}, {640, 480, 15, 1500000},
                {320, 240, 10, 3000}, {640, 360, 20, 800000}, {960, 540, 25, 1500000}};
        for (int i = 0; i < calls.length; i++) {
            // No fileOutput is given and no reply is awaited. The recorder's settings are read
            // right after the call, so they must be set before any prompt.
            game.call("{\"methodId\":\"startRecord\",\"muteAudio\":true," + calls[i] + "}");
            assertArrayEquals(calls[i], expected[i], new int[] {recorder.getWdith(), recorder.getHeight(),
                    recorder.getFps(), recorder.getBitrate()});
        }
    }

    @Test
    public void regionOrCropRegionSetsTheFlippedRecordRect() throws Exception {
        // screenRect is private, so it is read by reflection.
        Field rect = CCRecorder.class.getDeclaredField("screenRect");
        rect.setAccessible(true);
        game.call("{\"methodId\":\"startRecord\",\"muteAudio\":true,\"region\":{\"x\":0.2,\"y\":0.1,\"width\":0.8,\"height\":0.4}}");
        // The expected rect is left = x, top = 1 − height, right = width, bottom = 1 − y. For x
        // 0.2, y 0.1, width 0.8, height 0.4 that is (0.2, 0.6, 0.8, 0.9).
        assertEquals(new RectF(0.2f, 0.6f, 0.8f, 0.9f), round((RectF) rect.get(CCRecorder.SharedCCRecorder())));
        // cropRegion is read when region is no object
        game.call("{\"methodId\":\"startRecord\",\"muteAudio\":true,\"region\":true,\"cropRegion\":{\"x_ratio\":0,\"y_ratio\":0.5,\"w_ratio\":0.5,\"h_ratio\":1}}");
        // By the same rule, x_ratio 0, y_ratio 0.5, w_ratio 0.5, h_ratio 1 gives (0, 0, 0.5, 0.5).
        assertEquals(new RectF(0f, 0f, 0.5f, 0.5f), round((RectF) rect.get(CCRecorder.SharedCCRecorder())));
    }

    /**
     * Rounds to two decimals because float results such as 1 − 0.4 miss 0.6 slightly, and RectF
     * equality is exact.
     */
    private static RectF round(RectF r) {
        return new RectF(Math.round(r.left * 100) / 100f, Math.round(r.top * 100) / 100f,
                Math.round(r.right * 100) / 100f, Math.round(r.bottom * 100) / 100f);
    }

    @Test
    public void gameVoiceTakesJsonOrRawBytes() throws Exception {
        game.call("{\"methodId\":\"initGameVoice\",\"bitsPerSample\":8}");
        // bitsPerSample 8 is refused with -1. The next call gives only a sample rate and is
        // accepted.
        assertEquals(-1, reply("initGameVoice").getInt("result"));
        game.call("{\"methodId\":\"initGameVoice\",\"audioSampleRate\":8000}");
        assertEquals(0, reply("initGameVoice").getInt("result"));
        File pushed = tmp.newFile("push.pcm");
        // With a push path set, pushed voice data is written to that file, which the test then
        // reads.
        game.call("{\"methodId\":\"enableDebugVoice\",\"pushPath\":\"" + pushed + "\",\"pollPath\":\"" + out("poll.pcm") + "\"}");
        // JSON numbers are cut to their low byte: 1 stays 1, 255 becomes -1 and 256 becomes 0.
        game.call("{\"methodId\":\"pushGameVoiceData\",\"voiceData\":[1,255,256],\"size\":3}");
        // The same method called directly with a byte[] argument appends those raw bytes, 7 and 8.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"pushGameVoiceData\"}", (Object) new byte[] {7, 8});
        // Debug voice is switched off before the file is read.
        game.call("{\"methodId\":\"enableDebugVoice\",\"enable\":false,\"pushPath\":\"\",\"pollPath\":\"\"}");
        assertArrayEquals(new byte[] {1, -1, 0, 7, 8}, Files.readAllBytes(pushed.toPath()));
    }
}
