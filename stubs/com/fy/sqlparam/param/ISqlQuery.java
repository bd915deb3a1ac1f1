package com.fy.sqlparam.param;

/**
 * Stand-in for the SQL parameter library's query condition, written from its callers in this
 * project.
 */
public interface ISqlQuery {

    /**
     * @return this condition AND the other
     */
    ISqlQuery and(ISqlQuery other);

    /**
     * @return this condition OR the other
     */
    ISqlQuery or(ISqlQuery other);
}
