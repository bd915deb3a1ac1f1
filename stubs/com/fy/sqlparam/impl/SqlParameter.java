package com.fy.sqlparam.impl;

import com.fy.sqlparam.param.ISqlParameter;
import com.fy.sqlparam.param.ISqlQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the SQL parameter library's parameter, written from its callers in this project.
 * toString gives the WHERE, ORDER BY and LIMIT text with a "?" for every value and, after it, the
 * values in order, e.g. "WHERE `a` = ? LIMIT ? OFFSET ? [x, 20, 0]".
 */
public class SqlParameter implements ISqlParameter {

    private Query where;
    private final Map<String, Boolean> orderBy = new LinkedHashMap<>();
    private Integer count;
    private int skip;

    /**
     * A condition: its SQL text and the values of its "?" in order.
     */
    public static final class Query implements ISqlQuery {
        private final String sql;
        private final List<Object> values;

        private Query(String sql, List<Object> values) {
            this.sql = sql;
            this.values = values;
        }

        public static Builder to(String property) {
            return new Builder(property);
        }

        @Override
        public ISqlQuery and(ISqlQuery other) {
            return join("AND", (Query) other);
        }

        @Override
        public ISqlQuery or(ISqlQuery other) {
            return join("OR", (Query) other);
        }

        private Query join(String relation, Query other) {
            List<Object> joined = new ArrayList<>(values);
            joined.addAll(other.values);
            return new Query("(" + sql + " " + relation + " " + other.sql + ")", joined);
        }
    }

    /**
     * Builds the conditions on one property.
     */
    public static final class Builder {
        private final String column;

        private Builder(String property) {
            this.column = toColumn(property);
        }

        public ISqlQuery eq(Object value) {
            return compare("=", value);
        }

        public ISqlQuery notEq(Object value) {
            return compare("<>", value);
        }

        public ISqlQuery like(Object value) {
            return compare("LIKE", value);
        }

        public ISqlQuery lessThan(Object value) {
            return compare("<", value);
        }

        public ISqlQuery notLessThan(Object value) {
            return compare(">=", value);
        }

        public ISqlQuery greaterThan(Object value) {
            return compare(">", value);
        }

        public ISqlQuery notGreaterThan(Object value) {
            return compare("<=", value);
        }

        public ISqlQuery in(List<?> values) {
            return within("IN", values);
        }

        public ISqlQuery notIn(List<?> values) {
            return within("NOT IN", values);
        }

        public ISqlQuery between(Object from, Object to) {
            return new Query(column + " BETWEEN ? AND ?", Arrays.asList(from, to));
        }

        public ISqlQuery isNull() {
            return new Query(column + " IS NULL", Collections.emptyList());
        }

        public ISqlQuery isNotNull() {
            return new Query(column + " IS NOT NULL", Collections.emptyList());
        }

        private ISqlQuery compare(String operator, Object value) {
            return new Query(column + " " + operator + " ?", Collections.singletonList(value));
        }

        private ISqlQuery within(String operator, List<?> values) {
            return new Query(column + " " + operator + " (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")", new ArrayList<Object>(values));
        }
    }

    @Override
    public void query(ISqlQuery query) {
        where = where == null ? (Query) query : (Query) where.and(query);
    }

    @Override
    public void setPagination(int page, int count, int offset) {
        this.count = count;
        this.skip = (page - 1) * count + offset;
    }

    @Override
    public void markOrderBy(String property, boolean isAsc) {
        orderBy.put(property, isAsc);
    }

    @Override
    public String toString() {
        List<String> clauses = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (where != null) {
            clauses.add("WHERE " + where.sql);
            values.addAll(where.values);
        }
        if (!orderBy.isEmpty()) {
            List<String> orders = new ArrayList<>();
            for (Map.Entry<String, Boolean> order : orderBy.entrySet()) {
                orders.add(toColumn(order.getKey()) + (order.getValue() ? " ASC" : " DESC"));
            }
            clauses.add("ORDER BY " + String.join(", ", orders));
        }
        if (count != null) {
            clauses.add("LIMIT ? OFFSET ?");
            values.add(count);
            values.add(skip);
        }
        return String.join(" ", clauses) + " " + values;
    }

    /**
     * A property as a quoted column name.
     */
    private static String toColumn(String property) {
        return "`" + property.replace("`", "``") + "`";
    }
}
