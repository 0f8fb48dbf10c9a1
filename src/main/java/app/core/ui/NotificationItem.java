/*
 * Value holder for one notification row, with public fields set only by the constructor. The
 * getters cover title, time and type, so isExpiring returns the string stored in type, such as
 * "true", not a boolean.
 */
package app.core.ui;

/**
 * One row of the "notifications" table as the inbox list shows it. detailsJson holds the img
 * column (JSON with bigImg, smallImg, isAction, btn_names) and type holds isExpire ("true" for
 * notifications that expire after 24 h).
 */
public class NotificationItem {

    public String title, message, time, detailsJson, type, notificationId, status;

    public NotificationItem(String title, String message, String time, String detailsJson, String type, String notificationId, String status) {
        this.title = title;
        this.message = message;
        this.time = time;
        this.detailsJson = detailsJson;
        this.type = type;
        this.notificationId = notificationId;
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public String isExpiring() {
        return type;
    }
}
