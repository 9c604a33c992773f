/*
 * Handles a failed dynamic-shortcuts request by logging the failing request data, finishing the
 * pending request on its manager, and then reporting status -6 to the caller's callback if one was
 * given.
 */
package com.vivo.unionsdk.q;

import com.vivo.unionsdk.open.DynamicShortcutsCallback;
import com.vivo.unionsdk.r.RequestData;
import com.vivo.unionsdk.utils.LOG;
import com.vivo.unionsdk.utils.SafetyTask;

class DynamicShortcutsErrorTask extends SafetyTask {
    final RequestData requestData;
    final ShortcutsRequest shortcutsRequest;

    DynamicShortcutsErrorTask(ShortcutsRequest shortcutsRequest, RequestData requestData) {
        this.shortcutsRequest = shortcutsRequest;
        this.requestData = requestData;
    }

    @Override
    public void doTask() {
        LOG.e("UnionManager", "getDynamicShortcutsData requestDatas error :" + this.requestData.toString());
        // This finishes the request stored on shortcutsRequest, not the separately passed
        // requestData field, which is only logged.
        UnionManager.finishRequest(this.shortcutsRequest.unionManager, this.shortcutsRequest.requestData);
        DynamicShortcutsCallback dynamicShortcutsCallback = this.shortcutsRequest.callback;
        // With no callback, the request is still finished, but nobody is told of the error.
        if (dynamicShortcutsCallback != null) {
            dynamicShortcutsCallback.onDynamicShortcutsStatus(-6);
        }
    }
}
