package com.caltavex.player;

/**
 * The share-chooser model that RankingSorter and WeightedResolveInfo name as their owner. They
 * only hold a reference to it, so it has no members; nothing in the app builds that model.
 */
final class AppRegistry {
}
