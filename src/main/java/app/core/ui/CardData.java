package app.core.ui;

/**
 * Field defaults are empty strings, but the constructor overwrites them all, so null arguments
 * stay null.
 */
public class CardData {

    public String title = "",body ="",subtitle = "",imageUrl ="",actionLabel = "";
    public int priority;
    public int colorIndex;
    public boolean isAction = false,isButton = false;
    public String nextPage;

    public CardData(String title, String subtitle, String imageUrl,String body, int priority, int colorIndex,String actionLabel,boolean isAction,boolean isButton,String id,String nextPage){
        this.title = title;
        this.subtitle = subtitle;
        this.imageUrl = imageUrl;
        this.priority = priority;
        this.colorIndex = colorIndex;
        this.actionLabel = actionLabel;
        this.body = body;
        this.isAction = isAction;
        this.isButton = isButton;
        this.nextPage = nextPage;
    }

    public String getTitle(){
        return title;
    }
}
