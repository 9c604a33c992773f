/*
 * A read-only pair of album id and name, set once in the constructor and never changed, because
 * there are no setters. Both fields are Strings and can be null.
 */
package com.netease.cloudmusic.mini.player.meta.album;

import java.io.Serializable;

/**
 * The album a song belongs to, as MusicInfo carries it: id and name.
 */
public class Album implements Serializable {
    /**
     * This value is fixed, so serialized Album objects stay readable by this class.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;

    public Album(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Album{id='" + id + "', name='" + name + "'}";
    }
}
