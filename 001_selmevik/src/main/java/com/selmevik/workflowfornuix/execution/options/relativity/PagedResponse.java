package com.selmevik.workflowfornuix.execution.options.relativity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One page of results returned by a Relativity query, with paging information.
 */
public class PagedResponse<E> {
    /**
     * E is the element type of the results and must be supplied by the caller's type reference
     * when parsing. ResultCount is the size of this page; TotalResultCount covers the whole query.
     * This class has no ignore-unknown annotation, so whether extra keys fail parsing depends on
     * the mapper's settings.
     */
    private long totalResultCount;
    private long resultCount;
    private List<E> results;
    /**
     * Page links and the query token are kept as the returned strings and stay null when the key
     * is absent.
     */
    private String nextPage;
    private String previousPage;
    private String queryToken;

    /**
    * @return the totalResultCount
    */
    public long getTotalResultCount() {
        return totalResultCount;
    }

    /**
    * @param totalResultCount the totalResultCount to set
    */
    @JsonProperty("TotalResultCount")
    public void setTotalResultCount(long totalResultCount) {
        this.totalResultCount = totalResultCount;
    }

    /**
    * @return the resultCount
    */
    public long getResultCount() {
        return resultCount;
    }

    /**
    * @param resultCount the resultCount to set
    */
    @JsonProperty("ResultCount")
    public void setResultCount(long resultCount) {
        this.resultCount = resultCount;
    }

    /**
    * @return the results
    */
    public List<E> getResults() {
        return results;
    }

    /**
    * @param results the results to set
    */
    @JsonProperty("Results")
    public void setResults(List<E> results) {
        this.results = results;
    }

    /**
    * @return the nextPage
    */
    public String getNextPage() {
        return nextPage;
    }

    /**
    * @param nextPage the nextPage to set
    */
    @JsonProperty("NextPage")
    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }

    /**
    * @return the previousPage
    */
    public String getPreviousPage() {
        return previousPage;
    }

    /**
    * @param previousPage the previousPage to set
    */
    @JsonProperty("PreviousPage")
    public void setPreviousPage(String previousPage) {
        this.previousPage = previousPage;
    }

    /**
    * @return the queryToken
    */
    public String getQueryToken() {
        return queryToken;
    }

    /**
    * @param queryToken the queryToken to set
    */
    @JsonProperty("QueryToken")
    public void setQueryToken(String queryToken) {
        this.queryToken = queryToken;
    }

}
