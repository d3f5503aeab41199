package app.device;

/**
 * One row of the side or option menu. id is the scene or option id, iconResId the side menu's
 * icon drawable; shown keeps the row in the menu, enabled gives its text state (savedEnabled holds
 * it while edit mode shows every row enabled) and checked its selected look.
 */
public class ListItem
{
    public int id;
    public int iconResId;
    public String title;
    public boolean shown = true;
    public boolean checked;
    public boolean enabled = true;
    public boolean savedEnabled = true;

    public ListItem(String title, int id)
    {
        this.title = title;
        this.id = id;
    }

    public ListItem(String title, int id, boolean checked)
    {
        this(title, id);
        this.checked = checked;
    }
}
