/*
 * Holds the display fields for one list card: title, subtitle, mobile, face, timestamp, ids,
 * header and blocked flags, and an exit code.
 */
package app.core.ui;

public class CardData {

    /**
     * The empty-string defaults are overwritten by the constructor, so a null argument leaves the
     * field null.
     */
    public String title = "",face ="",subtitle = "",mobile ="",timeStamp = "";
    public int id;
    public int action;
    public boolean isHeader = false,isBlocked = false;
    public String exitCode;

    public CardData(String title, String subtitle, String mobile,String face, int id, int action,String timeStamp,boolean isHeader,boolean isBlocked,String callStatus,String exitCode){
        this.title = title;
        this.subtitle = subtitle;
        this.mobile = mobile;
        this.id = id;
        this.action = action;
        this.timeStamp = timeStamp;
        this.face = face;
        this.isHeader = isHeader;
        this.isBlocked = isBlocked;
        this.exitCode = exitCode;
    }

    public String getTitle(){
        return title;
    }
}
