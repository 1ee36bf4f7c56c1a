/*
 * Holds a 1-based page number and batch size for fetching records in batches, plus a total record
 * count stored separately through its setter.
 */
package com.nortetix.database;

import org.jetbrains.annotations.NotNull;

public class BatchContext {
    public final Integer page;
    public final Integer batchSize;

    /**
     * Stays null until setTotalRecordCount is called.
     */
    private Integer totalRecordCount;

    public BatchContext(@NotNull Integer page, @NotNull Integer batchSize) {
        this.page = page;
        this.batchSize = batchSize;
    }

    public Integer getOffset() {
        // Rows skipped before this page: page 1 gives 0, and page 3 with batchSize 20 gives (3 -
        // 1) * 20 = 40.
        return (page - 1) * batchSize;
    }

    public Integer getTotalRecordCount() {
        return totalRecordCount;
    }

    public void setTotalRecordCount(Integer totalRecordCount) {
        this.totalRecordCount = totalRecordCount;
    }

}
