/*
 * Settings the worker fetches over RMI from the deduplicator, and Serializable so they can cross
 * that call. The deduplication flags choose which keys Hasher builds and whether Worker drops
 * duplicates or keeps them unprocessed.
 */
package com.selmevik.workflowfornuix.worker;

import com.selmevik.workflowfornuix.worker.options.DateFilterIntervalType;
import com.selmevik.workflowfornuix.worker.options.DateFilterScope;
import com.selmevik.workflowfornuix.worker.options.MimeTypeFilterType;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Configuration implements Serializable {
    public boolean deduplicationAtIngestion, deduplicationActionSkipEntirely, deduplicationMethodMD5, deduplicationMethodEmailMessageId, deduplicationMethodEmailMapiSearchKey;
    public DateFilterIntervalType dateFilterIntervalType;
    public DateFilterScope dateFilterScope;
    public Date dateFilterAfter, dateFilterBefore;
    public MimeTypeFilterType mimeTypeFilterType;
    public List<Object[]> mimeTypeFilters;
}
