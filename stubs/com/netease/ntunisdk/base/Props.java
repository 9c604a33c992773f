/*
 * Stand-in for part of the host framework (com.netease.ntunisdk.base) that loads the plug-ins;
 * the framework is not in this project and no registry serves it.
 * The props and features of one channel or application handler: what it sets itself, read
 * through to the host's configuration for what it has not set.
 */
package com.netease.ntunisdk.base;

import java.util.HashMap;
import java.util.Map;

class Props {
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Boolean> features = new HashMap<>();

    private Props parent() {
        SdkMgr host = SdkMgr.getInst();
        return host == null || host.props == this ? null : host.props;
    }

    String get(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        Props parent = parent();
        return parent == null ? null : parent.get(key);
    }

    void set(String key, String value) {
        values.put(key, value);
    }

    int getInt(String key, int def) {
        try {
            String value = get(key);
            return value == null ? def : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    boolean hasFeature(String key) {
        Boolean on = features.get(key);
        if (on != null) {
            return on;
        }
        Props parent = parent();
        return parent != null && parent.hasFeature(key);
    }

    void setFeature(String key, boolean on) {
        features.put(key, on);
    }
}
