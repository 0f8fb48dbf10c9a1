/*
 * Value holder for one subscription entry, filled by the constructor in the server's field order.
 * Getters exist only for title and message; everything else is read through the public fields.
 */
package app.core.ui;

/**
 * One entry of the subscriptions list the server sends (title, msg, stype, img, sid, status).
 * imagePath holds the base64 image URL, which is also the image's cache name; status is "yes" or
 * "no".
 */
public class Subscription {

    public String title, message, type, imagePath, id, status;

    public Subscription(String title, String message, String type, String imagePath, String id, String status) {
        this.title = title;
        this.message = message;
        this.type = type;
        this.imagePath = imagePath;
        this.id = id;
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
