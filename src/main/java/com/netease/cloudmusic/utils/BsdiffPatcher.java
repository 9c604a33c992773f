package com.netease.cloudmusic.utils;

import com.getkeepsafe.relinker.ReLinker;
import com.netease.cloudmusic.mini.common.MiniSDKContext;

public class BsdiffPatcher {
    static {
        // MiniSDKContext must already hold the app context when this class is first loaded.
        ReLinker.loadLibrary(MiniSDKContext.getAppContext(), "patcher");
    }

  /**
   * Applies a patch to an input file and writes the patched output.
   * @return The output path, or null if patching failed.
   */
  public String applyPatch(String oldApkPath, String patchPath, String outputPath) {
    boolean success = nativeApplyPatch(oldApkPath, patchPath, outputPath);
    // The native call returns only a boolean, so callers get null with no failure reason.
    return success ? outputPath : null;
  }

  private native boolean nativeApplyPatch(String oldApkPath, String patchPath, String outputPath);
}
