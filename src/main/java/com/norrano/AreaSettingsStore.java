/*
 * Passes red-zone reads and writes straight to AreaRulesRepository, so these flags live in the
 * areas table that applyRemoteRules clears and rewrites.
 */
package com.norrano;

import android.content.Context;

import java.util.Set;

final class AreaSettingsStore {

    private AreaSettingsStore() {
    }

    static Set<String> getRedAreas(Context context) {
        return AreaRulesRepository.getRedAreas(context);
    }

    static boolean isRedArea(Context context, String areaName) {
        return AreaRulesRepository.isRedArea(context, areaName);
    }

    static void setRedArea(Context context, String areaName, boolean red) {
        AreaRulesRepository.setRedArea(context, areaName, red);
    }
}
