/*
 * Builds a SELECT statement from separate string parts and joins them in a fixed order in build:
 * select, from, where, group by, order by, limit. Every part after select begins with its own
 * space, so plain concatenation stays valid. groupBy, orderBy and limit keep the first value they
 * receive. where conditions build up joined by AND. The copy constructor duplicates another
 * builder's parts, so the copy can diverge from it.
 */
package com.belrafen.jarofawesome.utils;

/**
 * Assembles a SELECT query from its clauses.
 */
public class SqlQueryBuilder {

    private String assembledQuery = "";

    private String
            selectClause,
            fromClause,
            whereClause,
            groupByClause,
            orderByClause,
            limitClause;

    public SqlQueryBuilder(String[] columns, String table) {
        selectClause = "SELECT";
        fromClause = " FROM ";
        whereClause = "";
        groupByClause = "";
        orderByClause = "";
        limitClause = "";

        //From table
        if (columns == null) {
            selectClause += " *";
        } else {
            StringBuilder columnsQuery = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                if (i > 0)
                    columnsQuery.append(",");
                // Columns {"a","b"} with table "t" give "SELECT a, b FROM t". Null columns give
                // "SELECT * FROM t".
                columnsQuery.append(" ").append(columns[i]);
            }
            selectClause += columnsQuery.toString();
        }
        fromClause += table;
    }

    private String getLimitClause() {
        return limitClause;
    }

    private String getOrderByClause() {
        return orderByClause;
    }

    private String getSelectClause() {
        return selectClause;
    }

    private String getWhereClause() {
        return whereClause;
    }

    public void addWhere(String selectionClause) {

        // If there are extra conditions
        if (selectionClause != null && selectionClause.length() > 2) {
            // Conditions that are null or two characters long or shorter are skipped.
            // addWhere("x=1") then addWhere("y=2") gives " WHERE (x=1) AND (y=2)".
            if (whereClause.isEmpty()) whereClause += " WHERE ("; // No conditions yet
            else whereClause += " AND (";
            whereClause += selectionClause + ")";  // Append new conditions
        }
    }

    /**
     * Sets the GROUP BY clause if not set yet.
     *
     * @param column column name.
     */
    public void groupBy(String column) {
        if (groupByClause.isEmpty()) groupByClause = " GROUP BY " + column;
    }

    /**
     * Sets the ORDER BY clause if not set yet.
     *
     * @param column column name.
     */
    public void orderBy(String column) {
        if (orderByClause.isEmpty()) orderByClause = " ORDER BY " + column;
    }

    private String getGroupByClause() {
        return groupByClause;
    }

    public void offset(int num) {
        // Ignored until limit has been set. limit(10) then offset(20) gives " LIMIT 10 OFFSET 20".
        if (!limitClause.isEmpty()) limitClause += " OFFSET " + num;
    }

    private String getFromClause() {
        return fromClause;
    }

    public void addWhereWithPrefix(String selectionClause, String prefix) {

        // If there are extra conditions
        if (selectionClause != null && selectionClause.length() > 2) {
            if (whereClause.isEmpty()) whereClause += " WHERE ("; // No conditions yet
            else whereClause += " AND (";
            // The prefix goes inside the parentheses, directly before the condition. ("x=1", "t.")
            // gives "(t.x=1)".
            whereClause += prefix + selectionClause + ")";  // Append new conditions
        }
    }

    public void limit(int limit) {
        if (limitClause.isEmpty()) limitClause = " LIMIT " + limit;
    }

    public String build() {
        assembledQuery = selectClause + fromClause + whereClause + groupByClause +
                orderByClause + limitClause;
        return assembledQuery;
    }

    public SqlQueryBuilder(SqlQueryBuilder q) {
        // Calling build on the source also refreshes the source's own assembledQuery. After
        // copying, the two builders change independently.
        assembledQuery = q.build();
        selectClause = q.getSelectClause();
        fromClause = q.getFromClause();
        whereClause = q.getWhereClause();
        groupByClause = q.getGroupByClause();
        orderByClause = q.getOrderByClause();
        limitClause = q.getLimitClause();
    }
}
