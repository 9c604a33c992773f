/*
 * Extra play information type that currently declares no fields or methods.
 */
package com.netease.cloudmusic.mini.player.playermanager;

public class PlayExtraInfo {

}
