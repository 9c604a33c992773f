package com.netease.cloudmusic.core.webcache.res.load

import com.netease.cloudmusic.core.webcache.vo.FastWebResInfo
import com.netease.cloudmusic.core.webcache.vo.SplitInfo
import com.netease.cloudmusic.core.webcache.vo.WebResInfo

/** The parsed answer of reslist/v2. */
class FastResListData(
    val resInfos: List<FastWebResInfo>?,
    val platform: String?,
    val splitInfo: Map<String, SplitInfo>?
)

/** The answer of the older reslist call. */
class ResListData(val platform: String? = null, val resInfos: List<WebResInfo>? = null)
