/*
 * Stand-in for the vendor union SDK's manager (com.vivo.unionsdk.q), which no registry serves:
 * it holds the requests under way until they are finished.
 */
package com.vivo.unionsdk.q;

import com.vivo.unionsdk.r.RequestData;

import java.util.ArrayList;
import java.util.List;

public class UnionManager {
    public final List<RequestData> pending = new ArrayList<>();

    static void finishRequest(UnionManager manager, RequestData requestData) {
        manager.pending.remove(requestData);
    }
}
