package com.vmware.ops.api.model.common;

/**
 * Stand-in for the vROps client SDK's paging model (stubs/, see README "Stand-in product
 * servers"): the 0-based page asked for, and the page size and total the server answers with.
 */
public class PageInfo {
    private int page;
    private int pageSize;
    private int totalCount;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
