/*
 * Stand-in for part of the host framework (com.netease.ntunisdk.base): the order a game hands to
 * checkOrder. No plug-in here reads any of its members.
 */
package com.netease.ntunisdk.base;

public class OrderInfo {
}
