/*
 * Holds one list row: its value, message, image, next-page target, action and button flags, and an
 * int view type read through getViewType, all set by the constructor.
 */
package app.core.ui;

import android.graphics.Color;

/**
 * The constructor leaves label, secondLabel and iconRes unset, so callers assign them afterwards.
 * colorValue starts gray.
 */
public class ListEntry {
    public String value,message,image,label,secondLabel,nextPage;
    public boolean hasSecondButton, isAction,hasButton;
    public int iconRes,viewType;
    /**
     * An ARGB color int, not a resource id.
     */
    public int colorValue = Color.GRAY;

    public ListEntry(String value,int viewType,String message,boolean isAction,boolean hasSecondButton,boolean hasButton,String image,String nextPage) {
        this.value = value;
        this.viewType = viewType;
        this.message = message;
        this.isAction = isAction;
        this.hasSecondButton = hasSecondButton;
        this.hasButton = hasButton;
        this.image = image;
        this.nextPage = nextPage;
    }

    public String getLabel() {
       return label;
    }

    public int getViewType() {
        return viewType;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
