/*
 * Running totals for one report bucket: four size sums and an item count. Each is an AtomicLong
 * starting at 0, so several threads can add to the same bucket.
 */
package com.selmevik.workflowfornuix.execution.options.report;

import java.util.concurrent.atomic.AtomicLong;

public class ReportMeasure {
    public AtomicLong auditedSize;
    public AtomicLong fileSize;
    public AtomicLong textSize;
    public AtomicLong attachmentsAuditedSize;
    public AtomicLong count;

    public ReportMeasure() {
        auditedSize = new AtomicLong(0);
        fileSize = new AtomicLong(0);
        textSize = new AtomicLong(0);
        attachmentsAuditedSize = new AtomicLong(0);
        count = new AtomicLong(0);
    }
}
