/*
 * Stand-in for the native patcher (libpatcher): a Robolectric shadow of BsdiffPatcher that applies
 * the bsdiff patch with the jbsdiff library (io.sigpipe:jbsdiff) instead.
 */
package standin.nativelib;

import com.netease.cloudmusic.utils.BsdiffPatcher;

import io.sigpipe.jbsdiff.Patch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

@Implements(BsdiffPatcher.class)
public class ShadowBsdiffPatcher {
    @Implementation
    protected static void __staticInitializer__() {
        // ReLinker.loadLibrary(..., "patcher"): the shadow is the library
    }

    @Implementation
    protected boolean nativeApplyPatch(String oldApkPath, String patchPath, String outputPath) {
        try (OutputStream out = new FileOutputStream(outputPath)) {
            Patch.patch(Files.readAllBytes(new File(oldApkPath).toPath()), Files.readAllBytes(new File(patchPath).toPath()), out);
            return true;
        } catch (Exception e) {
            new File(outputPath).delete();
            return false;
        }
    }
}
