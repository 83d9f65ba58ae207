package com.selmevik.workflowfornuix.execution.options.relativity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Body of a Relativity object query: the condition text and the fields to return ("*" for all).
 */
public class Condition {
    private String condition;
    private List<String> fields;

    /**
     * @return the condition
     */
    @JsonProperty("condition")
    public String getCondition() {
        return condition;
    }

    /**
     * @param condition the condition to set
     */
    public void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * @return the fields
     */
    @JsonProperty("fields")
    public List<String> getFields() {
        return fields;
    }

    /**
     * @param fields the fields to set
     */
    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
