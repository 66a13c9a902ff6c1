// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging, not served
// by Maven Central): a received message's data map and optional notification part.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the data and notification passed to its public constructor, where a null data map becomes
 * an empty one.
 */
public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data == null ? new HashMap<String, String>() : data;
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final String color;

        public Notification(String title, String body, String color) {
            this.title = title;
            this.body = body;
            this.color = color;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getColor() {
            return color;
        }
    }
}
