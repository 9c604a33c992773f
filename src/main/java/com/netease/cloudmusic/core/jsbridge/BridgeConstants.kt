package com.netease.cloudmusic.core.jsbridge

class BridgeConstants {
    companion object {
        const val MODE_ONE = 1
        const val MODE_TWO = 2
    }
}
