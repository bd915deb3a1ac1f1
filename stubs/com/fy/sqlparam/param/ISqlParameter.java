package com.fy.sqlparam.param;

/**
 * Stand-in for the SQL parameter library's parameter: the conditions, order and paging of a query,
 * written from its callers in this project.
 */
public interface ISqlParameter {

    /**
     * Adds a condition; conditions given more than once are joined with AND.
     */
    void query(ISqlQuery query);

    void setPagination(int page, int count, int offset);

    void markOrderBy(String property, boolean isAsc);
}
