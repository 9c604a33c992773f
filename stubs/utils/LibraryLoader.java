/*
 * Stand-in for the protection SDK's library loader (top-level package utils), which is not here.
 * The protection library itself is the code's hidden native part: this records each load asked
 * for and loads nothing.
 */
package utils;

import java.util.ArrayList;
import java.util.List;

public class LibraryLoader {
    public static final List<String> LOADED = new ArrayList<>();

    public static void load(String name) {
        LOADED.add(name);
        Logger.info("load lib%s.so (stand-in: recorded, nothing loaded)", name);
    }
}
