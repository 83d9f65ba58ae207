/*
 * Plain holder for one session event: date, session and sub-session ids, type and free-form
 * properties, set and read with no checks.
 */
package com.selmevik.licence.services;

import java.io.Serializable;
import java.util.Map;

/**
 * Session event sent to the licence server: start, ping, metrics or end of a session.
 */
public class EventInfo implements Serializable {

    /**
     * Boxed, so an unset date is null, not zero.
     */
    private Long date;
    private String sessionId;
    private String subSessionId;
    private Type type;
    /**
     * Serializing the event writes this map too, so its values must be serializable.
     */
    private Map<String, Object> properties;

    public Long getDate() { return date; }
    public void setDate(Long date) { this.date = date; }

    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public String getSubSessionId() { return subSessionId; }
    public void setSubSessionId(String subSessionId) { this.subSessionId = subSessionId; }

    public Type getType() { return type; }
    public void setType(Type type) { this.type = type; }

    public Map<String, Object> getProperties() { return properties; }
    public void setProperties(Map<String, Object> properties) { this.properties = properties; }

    @Override
    public String toString() {
        // A null type or session id prints as "null".
        return "EventInfo " + type + " of session " + sessionId;
    }
}
