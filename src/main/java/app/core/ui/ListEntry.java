package app.core.ui;

import android.graphics.Color;

/**
 * The constructor leaves label, smallImage and iconRes unset, so callers assign them afterwards.
 * colorValue starts gray.
 */
public class ListEntry {
    public String text,type,detail,label,smallImage,nextPage;
    public boolean isExpired, isAction,isExpireFlag;
    public int iconRes,itemId;
    public int colorValue = Color.GRAY;

    public ListEntry(String text,int itemId,String type,boolean isAction,boolean isExpired,boolean isExpireFlag,String detail,String nextPage) {
        this.text = text;
        this.itemId = itemId;
        this.type = type;
        this.isAction = isAction;
        this.isExpired = isExpired;
        this.isExpireFlag = isExpireFlag;
        this.detail = detail;
        this.nextPage = nextPage;
    }

    public String getLabel() {
       return label;
    }

    public int getItemId() {
        return itemId;
    }

    public void setDetail(String text) {
        this.detail = text;
    }
}
