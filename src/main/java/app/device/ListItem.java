package app.device;

/**
 * One row of the side or option menu. id is the scene or option id, index the side menu's icon
 * drawable; enabled keeps the row in the menu, visible and clickable give its text state and
 * checked its selected look.
 */
public class ListItem
{
    public int id;
    public int index;
    public String title;
    public boolean enabled = true;
    public boolean checked;
    public boolean visible = true;
    public boolean clickable = true;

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
