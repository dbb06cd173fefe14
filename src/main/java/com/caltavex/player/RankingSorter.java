/*
 * Ranks resolved activities by recent use: each call rebuilds a map from package name to entry,
 * adds usage weights newest first with a decaying factor, then sorts the list by the entries' own
 * ordering.
 */
package com.caltavex.player;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class RankingSorter implements ListsCallback {
    private final Map rankings;
    final AppRegistry registry;

    RankingSorter(AppRegistry registry) {
    	this.registry = registry;
        this.rankings = new HashMap();
    }

    @Override
    public final void onListsLoaded(List resolveList, List timesList) {
        Map rankings = this.rankings;
        // The map and every weight are reset so no score from an earlier call carries over;
        // entries with the same package keep only the last one in the map.
        rankings.clear();
        int resolveCount = resolveList.size();
        for (int i = 0; i < resolveCount; i++) {
            WeightedResolveInfo resolveInfo = (WeightedResolveInfo) resolveList.get(i);
            resolveInfo.weight = 0.0f;
            rankings.put(resolveInfo.resolveInfo.activityInfo.packageName, resolveInfo);
        }
        // newer entries count more; each older entry weighs 5% less
        float weight = 1.0f;
        for (int i = timesList.size() - 1; i >= 0; i--) {
            ActivityTimeWeight activityTimeWeight = (ActivityTimeWeight) timesList.get(i);
            WeightedResolveInfo resolveInfo = (WeightedResolveInfo) rankings.get(activityTimeWeight.componentName.getPackageName());
            if (resolveInfo != null) {
                // The factor shrinks only after an entry whose package is known. Example: three
                // matches with weight 1 give 1, 0.95 and 0.9025.
                resolveInfo.weight += weight * activityTimeWeight.weight;
                weight *= 0.95f;
            }
        }
        Collections.sort(resolveList);
    }
}
