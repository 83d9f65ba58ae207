// Stand-in for the Nuix engine API (host program, not rebuilt): which items an item set or export takes.
package com.nuix.storage.export;

public enum TraversalStrategy {
    SELECTED_ITEMS, SELECTED_ITEMS_AND_DESCENDANTS, TOP_LEVEL_ITEMS, TOP_LEVEL_ITEMS_AND_DESCENDANTS
}
