/*
 * Checks, under Robolectric, that DynamicShortcutsErrorTask hands the status -6 to its request's
 * callback exactly once, leaves the manager's pending list holding just the logged entry, and runs
 * without error when the request has a null callback.
 */
package com.vivo.unionsdk.q;

import com.vivo.unionsdk.r.RequestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The vendor SDK's error task for a failed shortcuts request. */
@RunWith(RobolectricTestRunner.class)
public class DynamicShortcutsErrorTaskTest {
    @Test
    public void finishesTheHeldRequestAndTellsTheCallbackIfAny() {
        List<Integer> statuses = new ArrayList<>();
        UnionManager manager = new UnionManager();
        ShortcutsRequest request = new ShortcutsRequest(manager, new RequestData("held"), statuses::add);
        RequestData logged = new RequestData("logged");
        // The logged entry goes in before the run, so the assertions can show the list still holds
        // only that entry afterwards.
        manager.pending.add(logged);
        new DynamicShortcutsErrorTask(request, logged).run();
        assertEquals(List.of(logged), manager.pending);
        assertEquals(List.of(-6), statuses);

        new DynamicShortcutsErrorTask(new ShortcutsRequest(manager, new RequestData("no callback"), null), logged).run();
        assertEquals(List.of(logged), manager.pending);
        // The statuses list belongs to the first request's callback, so a size of 1 means the
        // null-callback run added nothing.
        assertTrue(statuses.size() == 1);
    }
}
