/* Stand-in for the vendor union SDK's shortcuts callback (com.vivo.unionsdk.open), which no registry serves. */
package com.vivo.unionsdk.open;

public interface DynamicShortcutsCallback {
    void onDynamicShortcutsStatus(int status);
}
