/*
 * Holds parameters keyed by name in insertion order, with an optional whitelist that put enforces;
 * a null whitelist admits any name.
 */
package com.selmevik.workflowfornuix.execution.workflow;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Parameters {
    private Map<String, Parameter> parameters;
    private Set<String> parametersWhiteList;

    public Parameters(Set<String> whiteList) {
        parameters = new LinkedHashMap<String, Parameter>();
        parametersWhiteList = whiteList;
    }

    public Parameters() {
        this(null);
    }

    /**
     * Stores the parameter only when its name is absent and otherwise returns the existing one
     * untouched, so a null return means the new one was added; put's whitelist check still
     * applies.
     */
    public Parameter putIfNotExists(Parameter parameter) {
        Parameter previousValue = parameters.get(parameter.getName());
        if (previousValue == null) {
            put(parameter);
        }
        return previousValue;
    }

    /**
     * A parameter with a name already present replaces the earlier one but keeps the earlier
     * position in the iteration order.
     */
    public void put(Parameter parameter) {
        if (!isWhiteListed(parameter.getName())) {
            throw new RuntimeException("parameter is not whitelisted: " + parameter.getName());
        }
        parameters.put(parameter.getName(), parameter);
    }

    public boolean isWhiteListed(String parameterName) {
        if (parametersWhiteList != null) {
            return parametersWhiteList.contains(parameterName);
        }
        return true;
    }

    public Parameter get(String parameterName) {
        return parameters.get(parameterName);
    }

    /**
     * Both this and getParameters return live views of the map, so removing through them removes
     * from this collection.
     */
    public Set<String> getNames() {
        return parameters.keySet();
    }

    public Collection<Parameter> getParameters() {
        return parameters.values();
    }

    public Parameter remove(String name) {
        return parameters.remove(name);
    }

}
