package com.selmevik.utils.discover;

/**
 * GraphQL request body, sent as {"query": "..."}.
 */
public class Query {
    private String query;

    public Query(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
