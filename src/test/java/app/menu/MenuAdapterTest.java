/*
 * Checks that both menu adapters hide entries when a stored order with a hide count is loaded, and
 * show them again on selectAll. The preferences are committed before the adapters are built, so
 * loadOrder, called after addItems, reads them; the option adapter takes its key names as
 * arguments, while the side adapter uses the sideMenu keys.
 */
package app.menu;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.config.SettingsStore;
import app.device.ListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuAdapterTest
{
    private static List<ListItem> items()
    {
        return List.of(new ListItem("A", 1), new ListItem("B", 2), new ListItem("C", 3));
    }

    @Test
    public void selectAllShowsTheItemsThatAStoredOrderHid()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Each stored order names all three item numbers with a hide count of one, so loading
        // leaves two of the three items visible.
        SettingsStore.getPreferences(context).edit()
                .putString("GalleryOrder", "2,1,3").putInt("GalleryHideCount", 1)
                .putString("sideMenuOrder", "3,1,2").putInt("sideMenuHideCount", 1).commit();

        OptionMenuAdapter options = new OptionMenuAdapter(context);
        options.addItems(items());
        options.loadOrder("GalleryOrder", "GalleryHideCount");
        assertEquals(2, options.getItemCount());
        options.selectAll();
        assertEquals(3, options.getItemCount());

        SideMenuAdapter side = new SideMenuAdapter(context);
        side.addItems(items());
        side.loadOrder();
        assertEquals(2, side.getItemCount());
        side.selectAll();
        assertEquals(3, side.getItemCount());
    }
}
