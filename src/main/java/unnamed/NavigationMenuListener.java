package unnamed;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Receives item selections and state changes for a MenuBuilder.
 */
public interface NavigationMenuListener {
    void onMenuItemSelected(MenuBuilder menu, MenuItem item);

    void onMenuStateChanged(MenuBuilder menu, MenuItem state);
}
