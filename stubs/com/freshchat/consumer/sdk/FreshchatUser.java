/* Stand-in for the chat SDK's user (the hosted chat service's SDK can't be had here). */
package com.freshchat.consumer.sdk;

import java.util.HashMap;
import java.util.Map;

public class FreshchatUser {
    private String firstName;
    private String lastName;
    private String restoreId;
    private final Map<String, String> properties = new HashMap<>();

    FreshchatUser(String restoreId) {
        this.restoreId = restoreId;
    }

    public String getFirstName() {
        return firstName;
    }

    public FreshchatUser setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public String getLastName() {
        return lastName;
    }

    public FreshchatUser setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public String getRestoreId() {
        return restoreId;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
