/*
 * Empty marker interface. It declares no members, so implementing it adds no behavior.
 */
package com.netease.cloudmusic.mini.common

public interface INoProguard {
}
