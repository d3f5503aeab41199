/*
 * Helpers that act like a user on the running app through AppHost: finding views in the current
 * activity or scene, finding list rows by their text, tapping menu entries and control buttons,
 * typing into rows, answering dialogs and building two-finger touch events. Each action that
 * changes the screen is followed by host.run with a short wait so the UI settles before the caller
 * goes on. Lookups by text throw AssertionError naming the text sought, which fails the test with
 * that message.
 */
package support;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.emw.arnix.R;

import java.util.ArrayList;
import java.util.List;

import start.AppHost;

/** What a user does on screen: finding rows by their text, typing, tapping menu entries. */
public final class Ui
{
    private Ui() {}

    /**
     * Searches the whole activity, including the side and option menus, whereas inScene searches
     * only the scene's own view.
     */
    public static View find(AppHost host, int id)
    {
        return host.current().findViewById(id);
    }

    /** The scene's own view with that id (the scene's layout, not Main's menus). */
    public static View inScene(AppHost host, int id)
    {
        return host.scene().getView().findViewById(id);
    }

    /** The row with that text, scrolling the list to it when it is not on screen. */
    public static View row(AppHost host, RecyclerView list, int textId, String text)
    {
        // Starts from the top, then for each adapter position checks the bound children and
        // scrolls to that position, so an off-screen row is reached; the last call checks once
        // more after the final scroll and throws when the row is still absent.
        list.scrollToPosition(0);
        host.run(50);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
        {
            for (int c = 0; c < list.getChildCount(); c++)
            {
                View row = list.getChildAt(c);
                TextView label = row.findViewById(textId);
                if (label != null && text.equals(label.getText().toString())) return row;
            }
            list.scrollToPosition(i);
            host.run(50);
        }
        return row(list, textId, text);
    }

    public static View row(RecyclerView list, int textId, String text)
    {
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            TextView label = row.findViewById(textId);
            if (label != null && text.equals(label.getText().toString())) return row;
        }
        throw new AssertionError("no row " + text + " in " + texts(list, textId));
    }

    /**
     * Collects the labels of the rows now bound for the error message; a row without the label
     * view would throw NullPointerException.
     */
    public static List<String> texts(RecyclerView list, int textId)
    {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            result.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return result;
    }

    /** Opens a scene from the side menu by its title. */
    public static void openScene(AppHost host, String title)
    {
        // Uses the non-scrolling row lookup, so the title must be among rows already bound in the
        // side menu.
        find(host, R.id.menu_btn).performClick();
        host.run(400);
        RecyclerView list = find(host, R.id.main_side_menu).findViewById(R.id.side_menu_list);
        row(list, R.id.name_text, title).findViewById(R.id.name_text).performClick();
        host.run(800);
    }

    /** Taps an entry of the option menu by its title. */
    public static void option(AppHost host, String title)
    {
        // A non-zero translationX means the option menu is slid off screen, so the scene's option
        // button is clicked to open it first.
        View menu = find(host, R.id.main_option_menu);
        if (menu.getTranslationX() != 0)
        {
            inScene(host, R.id.option_btn).performClick();
            host.run(400);
        }
        RecyclerView list = menu.findViewById(R.id.option_menu_list);
        row(host, list, R.id.name_text, title).findViewById(R.id.name_text).performClick();
        host.run(400);
    }

    /** Taps a button of the player's control bar by its text. */
    public static void control(AppHost host, String text)
    {
        controlView(host, text).performClick();
        host.run(300);
    }

    public static View controlView(AppHost host, String text)
    {
        // Every child of the control bar is cast to TextView, so a child of another type would
        // throw ClassCastException.
        android.view.ViewGroup bar = (android.view.ViewGroup) inScene(host, R.id.control_button_layer);
        for (int i = 0; i < bar.getChildCount(); i++)
        {
            View button = bar.getChildAt(i);
            if (text.equals(((TextView) button).getText().toString())) return button;
        }
        throw new AssertionError("no control " + text);
    }

    /** Types into the input of a labelled row (EditDevice's rows). */
    public static void type(AppHost host, int rowId, String text)
    {
        ((EditText) find(host, rowId).findViewById(R.id.input)).setText(text);
    }

    public static void check(AppHost host, int rowId, boolean checked)
    {
        ((android.widget.CheckBox) find(host, rowId).findViewById(R.id.checkbox)).setChecked(checked);
    }

    /**
     * Reads the standard message view of the dialog now shown; with no dialog open, host.dialog()
     * is null and this throws NullPointerException.
     */
    public static String dialogMessage(AppHost host)
    {
        return ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The cast limits this to AlertDialog, since getButton belongs to it.
     */
    public static void pressDialog(AppHost host, int button)
    {
        ((AlertDialog) host.dialog()).getButton(button).performClick();
        host.run(300);
    }

    public static void confirm(AppHost host)
    {
        pressDialog(host, DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps the item of a list (ListView) whose text is given. */
    public static void tapItem(AppHost host, AdapterView<?> list, String text)
    {
        // Only visible children are searched, and each must itself be a TextView; the position
        // passed is first visible position plus child index, and the id passed is the child index.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View child = list.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString()))
            {
                list.performItemClick(child, list.getFirstVisiblePosition() + i, i);
                host.run(300);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    public static ViewGroup root(AppHost host)
    {
        return (ViewGroup) host.current().getWindow().getDecorView();
    }
    /** Two fingers, spread apart by the given distance around (x, y). */
    public static MotionEvent pinch(long time, int action, float x, float y, float spread)
    {
        // Pointer 0 sits spread / 2 left of x and pointer 1 spread / 2 right, both at y; for
        // example spread 100 around x = 300 puts the fingers at 250 and 350.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++)
        {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? -spread / 2 : spread / 2);
            coords[i].y = y;
        }
        return MotionEvent.obtain(time, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

}
