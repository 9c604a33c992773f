package com.netease.mrzh.vivo.wxapi;

import com.netease.ntsharesdk.platform.WXEntry;

/**
 * 微信回调类
 */

public class WXEntryActivity extends WXEntry {
}
