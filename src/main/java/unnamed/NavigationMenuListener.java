package unnamed;

import android.view.MenuItem;

/**
 * Receives item selections and state changes for a MenuModel.
 */
public interface NavigationMenuListener {
    void onMenuItemSelected(MenuModel menu, MenuItem item);

    void onMenuStateChanged(MenuModel menu, Item state);
}
