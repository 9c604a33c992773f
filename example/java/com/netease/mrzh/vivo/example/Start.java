/*
 * Runs a plug-in SDK host inside one Robolectric test and drives it from a script read on stdin.
 * main passes the configuration path through a system property and runs the test, and run builds a
 * Game with Game.start, hands it each input line, then copies the app's files out with keep. Game
 * holds the state the commands share: the application, the game activity, the activity on top, the
 * activities it launched, the last toast printed and the picker's single worker. Every command
 * ends with idle(0), so main-thread work, finished activities and new toasts are dealt with before
 * the next line. Results are printed as one-line JSON, either directly or through the
 * ExtendFuncListener.
 */
package com.netease.mrzh.vivo.example;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.netease.android.protect.NativeLoader;
import com.netease.ntunisdk.BackgroundThread;
import com.netease.ntunisdk.atr.AppTimeRecorder;
import com.netease.cloudmusic.minisdk.login.auth.CloudMusicAuthLoginManager;
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences;
import com.netease.ntunisdk.base.SdkApplication;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.unifix_hotfix_library.UniFixLoader;
import com.netease.gl.glidentify.http.HttpConstant;
import com.netease.gl.glidentify.http.HttpUtils;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.loader.CheckImageTypeTask;
import com.netease.ntunisdk.piclib.loader.LoadVideoCoverTask;
import com.netease.ntunisdk.piclib.loader.ScaleImageLoadTask;
import com.netease.ntunisdk.piclib.loader.VideoCoverTask;

import com.vivo.unionsdk.q.ShortcutsRequest;
import com.vivo.unionsdk.q.UnionManager;
import com.vivo.unionsdk.r.RequestData;
import com.vivo.unionsdk.utils.SafetyTask;

import standin.ScreenCapture;
import standin.Page;
import standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's part, run under Robolectric: reads the host configuration (argument 1), starts the
 * plug-ins' Application handlers, a game activity and the plug-ins, then reads one call a line
 * from stdin and prints every reply and push the plug-ins send back. Line forms:
 * <pre>
 *   {"methodId":...}            SdkMgr.ntExtendFunc(line)
 *   @channel {"methodId":...}   that plug-in's extendFunc(json)
 *   wait MS                     lets the main looper run for MS milliseconds
 *   launch                      starts the activity the code last asked to start
 *   start URI                   another app starts the activity of an intent URI (Intent.toUri)
 *   page load                   the player page loads (stubs/standin/Page)
 *   page {"method":...}         the page calls prompt(json); prints what the app sent back
 *   screen FILE.png             writes the top window (dialog or activity) as a PNG
 *   click NAME|TEXT             clicks the view of that id name, else the one showing TEXT, in
 *                               the top window
 *   answer yes|no               the player's answer to the system's last prompt: a permission
 *                               request, else the screen the code started for a result
 *   host URL                    HttpConstant.setUrlHostReleaseInput(URL), {tls}: the stand-in's TLS base
 *   post NAME {...}             HttpUtils.postHttps(HttpConstant.getUrlNAME(), json), prints the result
 *   image FILE [png|jpeg]       runs CheckImageTypeTask on FILE, prints the entity it gives
 *   cover FILE W H              runs LoadVideoCoverTask (video FILE shown at W x H), prints the entity
 *   append FILE W H             runs VideoCoverTask the same way
 * </pre>
 * Toasts are printed as they show; activities that finish are stopped and destroyed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * JUnitCore builds the test class itself and gives run no arguments, so the path travels in a
     * system property; the exit code is 0 only when the test passed, and failure traces go to
     * stderr.
     */
    public static void main(String[] args) {
        System.setProperty("start.config", args.length > 0 ? args[0] : "example/config.json");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The game's own activity, which the plug-ins get as their context; it hands them its results. */
    public static class GameActivity extends Activity {
        /**
         * Every result goes to every registered plug-in and nothing is filtered here, so each
         * plug-in sees every request code.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            SdkMgr.getInst().getSdkInstMap().values().forEach(s -> s.sdkOnActivityResult(requestCode, resultCode, data));
        }

        /**
         * answer() calls this directly with the results it made up, and it fans them out to all
         * plug-ins just like activity results.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
            SdkMgr.getInst().getSdkInstMap().values().forEach(s -> s.sdkOnRequestPermissionsResult(requestCode, permissions, results));
        }
    }

    /**
     * The "{standin}" replacement is done on the raw text before parsing, so it works inside any
     * string value. After stdin ends, idle(300) lets late asynchronous replies print before keep
     * copies the data folder.
     */
    @Test
    public void run() throws Exception {
        // "{standin}" in the configuration stands for the stand-in server's base url
        JSONObject config = new JSONObject(new String(Files.readAllBytes(
                new File(System.getProperty("start.config")).toPath()), StandardCharsets.UTF_8)
                .replace("{standin}", StandInServer.start()));
        Game game = Game.start(config, System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Lines are trimmed here; call itself skips blank lines and those starting with '#'.
        for (String line; (line = in.readLine()) != null; ) {
            game.call(line.trim());
        }
        game.idle(300);
        game.keep(config);
    }

    /** The host, the application handlers, the game activity and the plug-ins, as a game joins them. */
    public static class Game {
        /**
         * Robolectric's application for this test, shared by the host, the handlers and every
         * helper below.
         */
        public final Application app = RuntimeEnvironment.getApplication();
        /**
         * Kept so that onCreate can run on all handlers after every one of them has attached.
         */
        public final List<SdkApplication> handlers = new ArrayList<>();
        /**
         * The GameActivity built in start: plug-ins are constructed with it, permission answers go
         * to it, and top falls back to it.
         */
        public Activity activity;
        /** The activity last resumed: the one on top. */
        public Activity top;
        /**
         * The last permission request answered, compared by identity, so a second "answer" moves
         * on to activity results instead of answering the same request again.
         */
        private ShadowActivity.PermissionsRequest answered;
        /**
         * Controllers of activities started by launch; idle destroys and removes the ones that
         * finish, and launch searches them for a running singleTask activity.
         */
        private final List<ActivityController<?>> launched = new ArrayList<>();
        /**
         * The last toast printed, compared by identity so each toast prints once.
         */
        private Toast toast;
        /** Where replies and the line forms' results go. */
        public SdkMgr.ExtendFuncListener out;
        /**
         * Task id counter, incremented before use, so the first picker task is 1.
         */
        private long tasks;
        /** The picker's worker: its tasks run one at a time (two at once hung Robolectric's native graphics here). */
        private final ExecutorService worker = Executors.newSingleThreadExecutor();
        /** The picker's tasks hold their listeners weakly, as the picker's page keeps them: the game keeps them here. */
        private final ScaleImageLoadTask.OnScaleCallbackListener picked = this::picked;
        /**
         * One listener per append task, added and never removed during the run.
         */
        private final List<VideoCoverTask.IAppendVideoVideoListener> appended = new ArrayList<>();

        /**
         * The steps follow a device start: files in place, installer data set, application-level
         * hooks (recorder, hot fix, protection, handlers) before any activity exists, then the
         * activity, then plug-ins built with it and told it resumed.
         */
        public static Game start(JSONObject config, SdkMgr.ExtendFuncListener listener) throws Exception {
            // Set first, before any of the steps below touch system services.
            System.setProperty("robolectric.bindRealServices", "true");
            Game game = new Game();
            // the app's files as a device keeps them: those kept from earlier starts, then those made for this one
            File data = game.app.getDataDir();
            // With no "keep" the path is "-", which is not normally a folder, so copy does
            // nothing.
            copy(new File(config.optString("keep", "-")), data);
            // The "data" folders are copied after the kept files, so with REPLACE_EXISTING a file
            // in both ends up with the "data" copy.
            for (int i = 0; config.has("data") && i < config.getJSONArray("data").length(); i++) {
                copy(new File(config.getJSONArray("data").getString(i)), data);
            }
            // what the installer sets and Robolectric does not: the library folder and the signing certificate
            game.app.getApplicationInfo().nativeLibraryDir = new File(data, "lib/arm").getPath();
            // The certificate is given as the hex text that Signature(String) parses.
            if (config.has("signature")) {
                shadowOf(game.app.getPackageManager()).getInternalMutablePackageInfo(game.app.getPackageName())
                        .signatures = new Signature[]{new Signature(config.getString("signature"))};
            }
            game.out = listener;
            // the host trusts the stand-in server's certificate
            HttpsURLConnection.setDefaultSSLSocketFactory(StandInServer.tls().getSocketFactory());
            // Robolectric's native graphics must first run on the main thread: a first use on a worker aborts
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, new ByteArrayOutputStream());
            // These callbacks keep top current: each resume makes its activity the top, and
            // destroying the top activity drops back to the game activity.
            game.app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityResumed(Activity a) {
                    game.top = a;
                }

                // Destroying an activity that is not on top leaves top as it is.
                public void onActivityDestroyed(Activity a) {
                    if (game.top == a) {
                        game.top = game.activity;
                    }
                }

                public void onActivityCreated(Activity a, Bundle b) {
                }

                public void onActivityStarted(Activity a) {
                }

                public void onActivityPaused(Activity a) {
                }

                public void onActivityStopped(Activity a) {
                }

                public void onActivitySaveInstanceState(Activity a, Bundle b) {
                }
            });
            // A missing "props" becomes an empty object; the listener gets every reply the host
            // sends.
            SdkMgr host = SdkMgr.init(game.app, config.optString("channel", "netease"),
                    config.optJSONObject("props") == null ? new JSONObject() : config.getJSONObject("props"), listener);
            if (config.optBoolean("unifix")) {  // the game's Application at attach: launch recorder, hot fix
                // The message waits on the BackgroundThread's looper; idling that looper runs it
                // now, so the record exists before UniFixLoader runs.
                AppTimeRecorder.getInstance(game.app).handler.sendEmptyMessage(0);
                shadowOf(BackgroundThread.getInstance().getLooper()).idle();  // its first record is written
                new UniFixLoader().tryLoad(game.app, game.app.getBaseContext(), true);
            }
            if (config.optBoolean("protect")) {  // then the protection loader
                // The protection loader's configuration is printed as JSON through the listener.
                listener.onExtendFuncCall(new Gson().toJson(new NativeLoader(game.app, game.app, "").getConfig()));
            }
            // the tester's stored overrides of the player SDK's hosts (CMSharedPreferences)
            JSONObject settings = config.optJSONObject("cloudmusicSettings");
            if (settings != null) {
                CMSharedPreferences.INSTANCE.init(game.app, null);
                // Each setting is stored under its own key, read as a string.
                for (java.util.Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    CMSharedPreferences.INSTANCE.putString(key, settings.getString(key));
                }
            }
            JSONArray apps = config.optJSONArray("applications");
            for (int i = 0; apps != null && i < apps.length(); i++) {
                // Names are relative to the package prefix written here, and each class needs a
                // public constructor taking a Context; any reflection failure propagates out of
                // start and fails the test.
                SdkApplication handler = (SdkApplication) Class.forName("com.netease.ntunisdk." + apps.getString(i))
                        .getConstructor(android.content.Context.class).newInstance(game.app);
                handler.handleOnApplicationAttachBaseContext(game.app.getBaseContext(), game.app);
                game.handlers.add(handler);
            }
            // Runs only after every handler has attached, as an Application attaches its base
            // context before it is created.
            for (SdkApplication handler : game.handlers) {
                handler.handleOnApplicationOnCreate(game.app, game.app);
            }
            // setup creates, starts and resumes the activity, so the lifecycle callback makes it
            // top.
            game.activity = Robolectric.buildActivity(GameActivity.class).setup().get();
            // the game's activity is the app's launcher
            ComponentName main = new ComponentName(game.app, GameActivity.class);
            // Registering the launcher filter lets resolveActivity find GameActivity for a
            // MAIN/LAUNCHER intent, which launch then treats as this app's activity.
            shadowOf(game.app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(game.app.getPackageManager()).addIntentFilterForActivity(main, launcher);
            JSONArray plugins = config.optJSONArray("plugins");
            for (int i = 0; plugins != null && i < plugins.length(); i++) {
                SdkBase sdk = (SdkBase) Class.forName("com.netease.ntunisdk." + plugins.getString(i))
                        .getConstructor(android.content.Context.class).newInstance(game.activity);
                // Added to the host before init, so SdkMgr already knows the plug-in when init
                // reports back; each finishInit report carries the plug-in's channel and code.
                host.addSdk(sdk);
                sdk.init(code -> listener.onExtendFuncCall("{\"callback\":\"finishInit\",\"channel\":\""
                        + sdk.getChannel() + "\",\"code\":" + code + "}"));
            }
            // the game's activity is resumed: it hands that on to the plug-ins
            for (SdkBase sdk : host.getSdkInstMap().values()) {
                // This covers every plug-in in the host's map, so each is resumed once after all
                // have been initialised.
                sdk.sdkOnResume();
            }
            // Runs the main-thread messages posted during startup without waiting.
            game.idle(0);
            return game;
        }

        /** Copies the files under from (when it is a folder) into to. */
        static void copy(File from, File to) throws IOException {
            if (from.isDirectory()) {
                try (Stream<Path> files = Files.walk(from.toPath())) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        Path target = to.toPath().resolve(from.toPath().relativize(f).toString());
                        if (Files.isDirectory(f)) {
                            Files.createDirectories(target);
                        } else {
                            Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }

        /** Keeps the app's files for the next start in the folder "keep" names. */
        public void keep(JSONObject config) throws IOException {
            if (config.has("keep")) {
                // Copies the data folder over the keep folder; files already there but gone from
                // the app stay.
                copy(app.getDataDir(), new File(config.optString("keep")));
            }
        }

        public void call(String line) throws Exception {
            // The checks below go by prefix, and their order matters: "page load" is tested before
            // "page ", and a line matching none of them goes to the host as a raw call.
            if (line.isEmpty() || line.startsWith("#")) {
                return;
            }
            if (line.startsWith("wait ")) {
                // "wait 500" idles about 500 ms of real time, moving the looper's clock along with
                // it.
                idle(Long.parseLong(line.substring(5).trim()));
            } else if (line.equals("launch")) {
                launch();
            } else if (line.startsWith("start ")) {  // {state}: the app's last authorisation state, as the music app gives it back
                String uri = line.substring(6).trim();
                if (uri.contains("{state}")) {
                    // With no stored grant state the default given here is used.
                    uri = uri.replace("{state}", CMSharedPreferences.INSTANCE.getString(CloudMusicAuthLoginManager.SP_KEY_GRANT_STATE, ""));
                }
                // URI_INTENT_SCHEME reads URIs in the form that Intent.toUri(URI_INTENT_SCHEME)
                // writes.
                launch(Intent.parseUri(uri, Intent.URI_INTENT_SCHEME));
            } else if (line.equals("page load")) {
                // The text Page.load returns is quoted as a JSON string.
                System.out.println("{\"page\":\"load\",\"served\":" + JSONObject.quote(Page.load(webView())) + "}");
            } else if (line.startsWith("page ")) {
                WebView view = webView();
                // The result of this first Page.sent is dropped; only what sent returns after the
                // prompt and a 300 ms idle is printed.
                Page.sent(view);
                Page.prompt(view, line.substring(5).trim());
                idle(300);
                System.out.println("{\"page\":" + new JSONArray(Page.sent(view)) + "}");
            } else if (line.startsWith("screen ")) {
                screen(new File(line.substring(7).trim()));
            } else if (line.startsWith("click ")) {
                click(line.substring(6).trim());
            } else if (line.startsWith("answer ")) {
                // Any answer other than one ending in "yes" counts as no.
                answer(line.endsWith("yes"));
            } else if (line.startsWith("shortcutsError")) {  // the vendor SDK's shortcuts request fails
                shortcutsError(line.endsWith("callback"));
            } else if (line.startsWith("host ")) {
                // "{tls}" is replaced by StandInServer's TLS base.
                HttpConstant.setUrlHostReleaseInput(line.substring(5).trim().replace("{tls}", StandInServer.tlsBase()));
            } else if (line.startsWith("post ")) {
                // The limit of 3 keeps spaces inside the JSON body. p[1] picks the static getter
                // by name: "post Login {...}" calls getUrlLogin(), and an unknown name throws out
                // of call. With no body null is posted; the result is put into the JSON as it
                // comes.
                String[] p = line.split(" ", 3);
                HttpUtils.postHttps((String) HttpConstant.class.getMethod("getUrl" + p[1]).invoke(null),
                        p.length > 2 ? p[2] : null, r -> out.onExtendFuncCall("{\"post\":\"" + p[1] + "\",\"result\":" + r + "}"));
            } else if (line.startsWith("image ")) {
                String[] p = line.split(" ");
                // The output folder is created first, on the calling thread.
                new File(app.getExternalCacheDir(), "uni_sdk_pic_edit_cache").mkdirs(); // the picker's output folder
                // ++tasks gives the task its id, which also appears in its tag, e.g. "checked-3"
                // for the third task. The optional third word is passed as the format.
                worker.execute(new CheckImageTypeTask(app, media(p[1]), picked, "checked-" + ++tasks, tasks,
                        p.length > 2 ? p[2] : null, false));
            } else if (line.startsWith("cover ") || line.startsWith("append ")) {
                String[] p = line.split(" ");
                // The size is taken as {W, H} from the third and fourth words.
                int[] size = {Integer.parseInt(p[2]), Integer.parseInt(p[3])};
                // The id is fixed here because the lambda and the file name must keep this value
                // while tasks goes on counting.
                long id = ++tasks;
                if (p[0].equals("cover")) {
                    worker.execute(new LoadVideoCoverTask(app, media(p[1]), size, picked, "cover-" + id + ".jpg", id));
                } else {
                    // The lambda adds this task's id to the entity it gets; appended keeps it
                    // reachable.
                    VideoCoverTask.IAppendVideoVideoListener listener = e -> picked(id, e);
                    appended.add(listener);
                    worker.execute(new VideoCoverTask(app, media(p[1]), size, listener, "cover-" + id + ".jpg"));
                }
            } else if (line.startsWith("@")) {
                // The text between '@' and the first space is the plug-in's key in the host's map.
                // An unknown key gives null and a line without a space makes substring throw, so
                // either fails the call.
                int space = line.indexOf(' ');
                SdkMgr.getInst().getSdkInstMap().get(line.substring(1, space)).extendFunc(line.substring(space + 1).trim());
            } else {
                SdkMgr.getInst().ntExtendFunc(line);
            }
            // Every command ends here, so posted main-thread work runs, finished activities are
            // destroyed and new toasts are printed before the next line.
            idle(0);
        }

        /** Runs the vendor SDK's error task of a failed shortcuts request, with a callback that prints the status or none. */
        void shortcutsError(boolean withCallback) throws Exception {
            // A new manager per command, so the pending count printed below reflects only this
            // request.
            UnionManager manager = new UnionManager();
            ShortcutsRequest request = new ShortcutsRequest(manager, new RequestData("getDynamicShortcutsData"),
                    withCallback ? status -> System.out.println("{\"dynamicShortcutsStatus\":" + status + "}") : null);
            // Looked up by name and opened with setAccessible, so the call goes through whatever
            // the constructor's access.
            Constructor<?> task = Class.forName("com.vivo.unionsdk.q.DynamicShortcutsErrorTask")
                    .getDeclaredConstructor(ShortcutsRequest.class, RequestData.class);
            task.setAccessible(true);
            // Posted to the main looper like the vendor SDK's own tasks; idle(0) below runs it, so
            // the count printed afterwards shows its effect.
            new Handler(Looper.getMainLooper()).post((SafetyTask) task.newInstance(request, new RequestData("shortcuts response")));
            idle(0);
            System.out.println("{\"shortcutsPending\":" + manager.pending.size() + "}");
        }

        private static MediaInfoEntity media(String file) {
            // Only the path and uri are set; the tasks fill in the size, orientation, duration and
            // cover.
            MediaInfoEntity entity = new MediaInfoEntity();
            entity.absolutePath = new File(file).getAbsolutePath();
            entity.uri = Uri.fromFile(new File(entity.absolutePath));
            return entity;
        }

        private void picked(long task, MediaInfoEntity e) {
            out.onExtendFuncCall("{\"task\":" + task + (e == null ? ",\"media\":null}" : String.format(",\"path\":\"%s\",\"uri\":\"%s\","
                    + "\"width\":%d,\"height\":%d,\"orientation\":%d,\"duration\":%d,\"cover\":\"%s\"}",
                    e.absolutePath, e.uri, e.width, e.height, e.orientation, e.duration, e.cover)));
        }

        /** Starts the activity that the code last asked for, as the system would. */
        public Activity launch() throws Exception {
            // getNextStartedActivity takes the intent off Robolectric's queue, so each start is
            // launched once; with none queued the null case prints {"launch":null}.
            return launch(shadowOf(app).getNextStartedActivity());
        }

        /** Starts the activity of this app that the intent names or resolves to. */
        @SuppressWarnings("unchecked")
        public Activity launch(Intent intent) throws Exception {
            if (intent == null) {
                System.out.println("{\"launch\":null}");
                return null;
            }
            // Resolved even for explicit intents, because its launchMode decides the singleTask
            // case below.
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            // another app's activity is not here: only its intent is printed
            String name = intent.getComponent() != null ? (app.getPackageName().equals(intent.getComponent().getPackageName())
                    ? intent.getComponent().getClassName() : null) : info == null ? null : info.activityInfo.name;
            System.out.println("{\"launch\":\"" + (name != null ? name : intent.toUri(0)) + "\"}");
            if (name == null) {
                return null;
            }
            for (ActivityController<?> running : launched) {  // a running singleTask activity gets the intent
                // Only activities this app resolves as singleTask are reused; any other launch
                // builds a new instance even when one of that class is running.
                if (running.get().getClass().getName().equals(name) && info != null
                        && info.activityInfo.launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK) {
                    running.newIntent(intent);
                    idle(0);
                    return running.get();
                }
            }
            ActivityController<?> controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent);
            // Added before setup, so an activity that finishes while being set up is still found
            // and destroyed by idle.
            launched.add(controller);
            Activity a = controller.setup().get();
            idle(0);
            return a;
        }

        /** Runs the main looper, for ms milliseconds of real time while other threads work. */
        public void idle(long ms) throws InterruptedException {
            // The loop runs at least once. With ms 0 it runs only the messages already due,
            // without sleeping; otherwise each pass moves the looper's clock by the real time
            // since the last pass and sleeps 20 ms, so idle(300) makes about fifteen passes.
            long last = System.currentTimeMillis();
            long end = last + ms;
            do {
                // the looper's clock moves on with real time, so delayed messages come due
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms > 0 ? now - last : 0));
                last = now;
                // Iterates over a copy because finished controllers are removed from launched
                // during the loop.
                for (ActivityController<?> controller : new ArrayList<>(launched)) {
                    if (controller.get().isFinishing()) {
                        launched.remove(controller);
                        // The steps a finished activity goes through on a device; destroy also
                        // fires the callback that resets top.
                        controller.pause().stop().destroy();
                    }
                }
                // Compared by identity so a toast is printed once, however many passes see it.
                if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
                    toast = ShadowToast.getLatestToast();
                    System.out.println("{\"toast\":" + JSONObject.quote(ShadowToast.getTextOfLatestToast()) + "}");
                }
                if (ms > 0) {
                    Thread.sleep(20);
                }
            } while (System.currentTimeMillis() < end);
        }

        /** The web view of the top activity. */
        private WebView webView() {
            // A breadth-first search from the top activity's decor view; the first WebView found
            // wins, and null is returned when there is none.
            ArrayList<View> views = new ArrayList<>();
            views.add(top.getWindow().getDecorView());
            for (int i = 0; i < views.size(); i++) {
                View v = views.get(i);
                if (v instanceof WebView) {
                    return (WebView) v;
                }
                if (v instanceof ViewGroup) {
                    for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) {
                        views.add(((ViewGroup) v).getChildAt(c));
                    }
                }
            }
            return null;
        }

        private View topWindow() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog counts only while it is still showing; otherwise the top
            // activity's window is used.
            return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
        }

        public void click(String text) {
            // getIdentifier gives 0 when the app has no id of that name; then the view is looked
            // up by its text instead.
            int id = top.getResources().getIdentifier(text, "id", top.getPackageName());
            View byId = id == 0 ? null : topWindow().findViewById(id);
            ArrayList<View> found = new ArrayList<>();
            if (byId != null) {
                found.add(byId);
            } else {
                topWindow().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            }
            System.out.println("{\"click\":\"" + text + "\",\"found\":" + !found.isEmpty() + "}");
            if (!found.isEmpty()) {
                // Only the first view found is clicked; the printed "found" tells whether anything
                // matched.
                found.get(0).performClick();
            }
        }

        /** Answers a permission request not yet answered, else the activity started for a result. */
        public void answer(boolean yes) {
            ShadowActivity shadow = shadowOf(activity);
            // Only requests made through the game activity are seen here.
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            // A request already answered counts as none, so a second "answer" goes on to the
            // screens started for a result.
            if (asked != null && asked != answered) {
                answered = asked;
                int[] results = new int[asked.requestedPermissions.length];
                // Every permission in the request gets the same result. Granting them too makes
                // later permission checks see them as granted.
                Arrays.fill(results, yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (yes) {
                    shadowOf(app).grantPermissions(asked.requestedPermissions);
                }
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                return;
            }
            // the permission screens' entries were answered above: a device shows no prompt for them any more
            ShadowActivity.IntentForResult started;
            // Permission screens are taken off the queue and skipped; the first other screen
            // started for a result gets the answer, and with none queued nothing happens.
            do {
                started = shadow.getNextStartedActivityForResult();
            } while (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction()));
            if (started != null) {
                // a screen-capture request gets the device's consent (a stand-in)
                shadow.receiveResult(started.intent, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        yes ? ScreenCapture.consent() : null);
            }
        }

        public void screen(File png) throws Exception {
            View view = topWindow();
            // A window never laid out has width 0; it is measured within 1080 x 1920 and laid out
            // at its measured size before drawing.
            if (view.getWidth() == 0) {
                view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            }
            // At least 1 x 1, since a bitmap cannot be created with a zero size.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                    Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("{\"screen\":\"" + png + "\",\"width\":" + bitmap.getWidth()
                    + ",\"height\":" + bitmap.getHeight() + "}");
        }
    }
}
