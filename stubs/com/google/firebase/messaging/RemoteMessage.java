// Stand-in for Firebase Cloud Messaging, part of the Google Play services stand-in (the host is absent here): a push message: its data, the body of its notification part, and when it was sent.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;
    private final long sentTime;

    public RemoteMessage(Map<String, String> data, String notificationBody, long sentTime) {
        this.data = data;
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
        this.sentTime = sentTime;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public long getSentTime() {
        return sentTime;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
