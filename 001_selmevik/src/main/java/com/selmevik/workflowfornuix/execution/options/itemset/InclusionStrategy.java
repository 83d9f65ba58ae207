package com.selmevik.workflowfornuix.execution.options.itemset;

import com.nuix.storage.export.TraversalStrategy;
import com.selmevik.utils.general.LocalizableEnumUtils;

/**
 * Options for determining what artifacts to bring into evidence in the case as
 * evidence items.
 */
public enum InclusionStrategy {
    /**
     * Items returned from the search query itself.
     */
    SELECTED_ITEMS {
        @Override
        public String toNuixString() {
            return "SELECTED_ITEMS";
        }
    },
    /**
     * Items returned from the search query themselves as well as their
     * descendants (children, children's children, etc.).
     */
    SELECTED_ITEMS_AND_DESCENDANTS {
        @Override
        public String toNuixString() {
            return "SELECTED_ITEMS_AND_DESCENDANTS";
        }
    },
    /**
     * The individual top-level items which are returned from the search query,
     * filtered to remove any duplication. For example, consider a search query
     * that returns an attachment and its parent email as separate top-level
     * items. The attachment is the child of the email and thus a part of the
     * same "family" of items; the email is the "lead" of this family and the
     * attachment is a descendant of the lead. Therefore, top-level items which
     * share the same root represent the same item and are deduplicated.
     */
    TOP_LEVEL_ITEMS {
        @Override
        public String toNuixString() {
            return "TOP_LEVEL_ITEMS";
        }
    },
    /**
     * The individual top-level items which are returned from the search query,
     * filtered to remove any duplication, along with their descendants
     * (children, children's children, etc.).
     */
    TOP_LEVEL_ITEMS_AND_DESCENDANTS {
        @Override
        public String toNuixString() {
            return "TOP_LEVEL_ITEMS_AND_DESCENDANTS";
        }
    };

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
    
    /**
     * Each value is also the key getTraversalStrategy uses, so it must equal the text of a
     * TraversalStrategy constant exactly.
     */
    public abstract String toNuixString();
    
    /**
     * Exact, case-sensitive match on the four names; anything else gives null, and a null argument
     * throws NullPointerException.
     */
    public static InclusionStrategy getInclusionStrategy(String nuixString) {
        switch (nuixString) {
            case "SELECTED_ITEMS":
                return SELECTED_ITEMS;
            case "SELECTED_ITEMS_AND_DESCENDANTS":
                return SELECTED_ITEMS_AND_DESCENDANTS;
            case "TOP_LEVEL_ITEMS":
                return TOP_LEVEL_ITEMS;
            case "TOP_LEVEL_ITEMS_AND_DESCENDANTS":
                return TOP_LEVEL_ITEMS_AND_DESCENDANTS;
            default:
                return null;
        }
    }
    
    /**
     * Finds the constant whose toString() equals toNuixString(). Renaming either side breaks the
     * match silently, because a missing match gives null rather than an error.
     */
    public TraversalStrategy getTraversalStrategy() {
        // A linear scan over all constants on every call; the set is small.
        for (TraversalStrategy traversalStrategy : TraversalStrategy.values()) {
            if (traversalStrategy.toString().equals(toNuixString())) {
                return traversalStrategy;
            }
        }
        
        // Reached only when no TraversalStrategy has matching text.
        return null;
    }
}
