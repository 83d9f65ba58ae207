/*
 * Pure data holder with no behaviour: public counters and sizes for hits, families, top-level
 * items and descendants, an "exclusive" set of the same kinds, plus the keyword and query text,
 * which start empty, and three Boolean flags, which start false.
 */
package com.selmevik.workflowfornuix.execution.operations;

public class SearchAndTagReportItemStats {
    public long hitsCount;
    public long familyCount;
    public long topLevelCount;
    public long descendantsCount;
    public long hitsSize;
    public long familySize;
    public long descendantsSize;

    public long exclusiveHitsCount;
    public long exclusiveFamilyCount;
    public long exclusiveTopLevelCount;
    public long exclusiveHitsSize;
    public long exclusiveFamilySize;

    public String keyword = "";
    public String searchQuery = "";
    public Boolean invalidQuery = false;
    public Boolean invalidTag = false;
    public Boolean additionalTextAfterQuery = false;
}
