/*
 * Stand-in for the vendor union SDK's shortcuts request (com.vivo.unionsdk.q), which no registry
 * serves: the manager that holds it, its request and the game's callback (or none).
 */
package com.vivo.unionsdk.q;

import com.vivo.unionsdk.open.DynamicShortcutsCallback;
import com.vivo.unionsdk.r.RequestData;

public class ShortcutsRequest {
    final UnionManager unionManager;
    public final RequestData requestData;
    final DynamicShortcutsCallback callback;

    public ShortcutsRequest(UnionManager unionManager, RequestData requestData, DynamicShortcutsCallback callback) {
        this.unionManager = unionManager;
        this.requestData = requestData;
        this.callback = callback;
        unionManager.pending.add(requestData);
    }
}
