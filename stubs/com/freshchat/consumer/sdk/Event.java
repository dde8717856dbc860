/*
 * Stand-in for the chat SDK's user event (the hosted chat service's SDK can't be had here): a name
 * and the properties that came with it.
 */
package com.freshchat.consumer.sdk;

import java.util.Map;

public class Event {
    private final EventName eventName;
    private final Map<String, Object> properties;

    Event(String name, Map<String, Object> properties) {
        this.eventName = new EventName(name);
        this.properties = properties;
    }

    public EventName getEventName() {
        return eventName;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public static class EventName {
        private final String name;

        EventName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
