/*
 * Runs the picture picker's loader tasks through the game and calls CheckImageTypeTask directly,
 * with native graphics so that images really decode and encode. Lines such as "image path
 * [format]" and "cover path w h" each start a numbered task whose JSON reply carries "task", and
 * reply polls for that number. The checks cover a good PNG kept as is, a JPEG converted to PNG
 * under a provider uri, a non-image giving no media, truncated JPEGs, Exif kept through
 * re-encoding, and failure once the output folder is gone. The cover tests read a short clip's
 * size, duration and a scaled frame.
 */
package com.netease.ntunisdk.piclib.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import androidx.core.content.FileProvider;

import com.netease.mrzh.vivo.example.Start;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The picker's loader tasks, run as the example runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicLoaderTest {
    private final List<String> replies = new ArrayList<>();

    private Start.Game start() throws Exception {
        // FileProvider keeps the first paths it reads, while each Robolectric test has its own folders
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        return Start.Game.start(new JSONObject(), replies::add);
    }

    private JSONObject reply(Start.Game game, int task) throws Exception {
        // Up to 250 rounds with idle(20) between them; every reply is rescanned on each round and
        // the first one with that task wins, so task numbers must not repeat within one game.
        for (int i = 0; i < 250; i++) {
            for (String r : replies) {
                if (new JSONObject(r).getInt("task") == task) {
                    return new JSONObject(r);
                }
            }
            game.idle(20);
        }
        throw new AssertionError("no reply for task " + task);
    }

    @Test
    public void checkKeepsGoodPicturesAndReencodesTheRest() throws Exception {
        Start.Game game = start();
        game.call("image example/piclib/red.png");
        // Tasks are numbered in call order, 1 to 3; the trailing png asks for PNG output, which
        // reply 2 gives as a content uri named checked-2.png under uni_sdk_pic_edit_cache.
        game.call("image example/piclib/blue.jpg png");
        game.call("image example/piclib/notes.txt");
        // A valid PNG comes back at its own absolute path without being copied.
        assertEquals(new File("example/piclib/red.png").getAbsolutePath(), reply(game, 1).getString("path"));
        JSONObject png = reply(game, 2);
        assertEquals("content://com.netease.mrzh.vivo.piclib.OtherWayFileProvider/uni_sdk_pic_edit_cache/checked-2.png",
                png.getString("uri"));
        assertTrue(CheckImageTypeTask.isPng(new File(png.getString("path"))));
        // A text file gives a reply whose media is null.
        assertTrue(reply(game, 3).isNull("media"));
    }

    private static MediaInfoEntity entity(File file) {
        MediaInfoEntity entity = new MediaInfoEntity();
        entity.absolutePath = file.getAbsolutePath();
        return entity;
    }

    private static MediaInfoEntity check(Start.Game game, File file, boolean disableTransformJpeg) {
        // Builds the task with the name "checked" and runs checkImageType on a fresh entity, so
        // results land as checked.<ext> in the cache folder.
        return new CheckImageTypeTask(game.app, entity(file), null, "checked", 1, null, disableTransformJpeg)
                .checkImageType(entity(file), null);
    }

    @Test
    public void headerTailAndNameDecideExifIsKeptAndNoFolderFails() throws Exception {
        Start.Game game = start();
        File dir = new File(game.app.getExternalCacheDir(), "uni_sdk_pic_edit_cache");
        dir.mkdirs();
        File cache = game.app.getCacheDir();
        byte[] jpeg = Files.readAllBytes(new File("example/piclib/blue.jpg").toPath());
        File cut = new File(cache, "cut.jpg");
        // Dropping the last two bytes removes the JPEG end marker, so isJpeg must check the file's
        // tail as well as its header.
        Files.write(cut.toPath(), Arrays.copyOf(jpeg, jpeg.length - 2));
        assertFalse(CheckImageTypeTask.isJpeg(cut));

        File pngNamedJpg = new File(cache, "red.jpg");
        Files.copy(new File("example/piclib/red.png").toPath(), pngNamedJpg.toPath());
        // A PNG named .jpg is judged by its content and, with disableTransformJpeg true, rewritten
        // as a real JPEG at checked.jpeg in the folder.
        MediaInfoEntity out = check(game, pngNamedJpg, true);
        assertEquals(new File(dir, "checked.jpeg").getAbsolutePath(), out.absolutePath);
        assertTrue(CheckImageTypeTask.isJpeg(new File(out.absolutePath)));

        // a JPEG with Exif under a name of no known kind
        File tagged = new File(cache, "tagged.jpg");
        Files.write(tagged.toPath(), jpeg);
        ExifInterface exif = new ExifInterface(tagged.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        exif.saveAttributes();
        File other = new File(cache, "tagged.pic");
        Files.copy(tagged.toPath(), other.toPath());
        // With disableTransformJpeg true, a valid JPEG under an unknown extension keeps its own
        // path; with false it is rewritten and the Make tag still reads "Maker".
        assertEquals(other.getAbsolutePath(), check(game, other, true).absolutePath);
        out = check(game, other, false);
        assertEquals("Maker", new ExifInterface(out.absolutePath).getAttribute(ExifInterface.TAG_MAKE));

        // Once the output and its folder are removed, a check that needs to write returns null.
        new File(dir, "checked.jpeg").delete();
        assertTrue(dir.delete());
        assertNull(check(game, pngNamedJpg, false));
    }

    @Test
    public void coverTasksReadTheVideoAndWriteItsFrameScaled() throws Exception {
        Start.Game game = start();
        // cover and append run on the same clip with a 16 by 16 bound, as tasks 1 and 2.
        game.call("cover example/piclib/clip.mp4 16 16");
        game.call("append example/piclib/clip.mp4 16 16");
        for (int task = 1; task <= 2; task++) {
            JSONObject cover = reply(game, task);
            // The clip reads as 32 by 24, rotation 0 and duration 500. Its frame is scaled by half
            // to fit the bound: 32/2=16 and 24/2=12, so the 4:3 shape is kept.
            assertEquals(32, cover.getInt("width"));
            assertEquals(24, cover.getInt("height"));
            assertEquals(0, cover.getInt("orientation"));
            assertEquals(500, cover.getInt("duration"));
            Bitmap frame = BitmapFactory.decodeFile(cover.getString("cover"));
            assertEquals(16, frame.getWidth());
            assertEquals(12, frame.getHeight());
            // the clip is a green picture
            int pixel = frame.getPixel(8, 6);
            assertTrue(Color.green(pixel) > 100 && Color.red(pixel) < 50 && Color.blue(pixel) < 50);
        }
        // no video: no metadata, and the task gives the entity back as it was
        game.call("cover example/piclib/notes.txt 320 240");
        JSONObject none = reply(game, 3);
        assertEquals(0, none.getInt("width"));
        // Without metadata, the entity's cover comes back as the string "null".
        assertEquals("null", none.getString("cover"));
    }
}
