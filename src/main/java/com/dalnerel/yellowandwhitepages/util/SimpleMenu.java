package com.dalnerel.yellowandwhitepages.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;

import java.util.ArrayList;

/**
 * A plain list of menu items, filled by MenuInflater and read by ActivityHelper to build the
 * compat action bar. It has no submenus.
 */
public class SimpleMenu implements Menu {

    final Context mContext;
    private final ArrayList<SimpleMenuItem> mItems = new ArrayList<SimpleMenuItem>();
    private boolean mQwertyMode;

    public SimpleMenu(Context context) {
        mContext = context;
    }

    /**
     * Returns the position of the item with this id, or -1 when the menu has none.
     */
    public int findItemIndex(int id) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getItemId() == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public MenuItem add(CharSequence title) {
        return add(0, 0, 0, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return add(0, 0, 0, titleRes);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return add(groupId, itemId, order, mContext.getResources().getString(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        SimpleMenuItem item = new SimpleMenuItem(this, groupId, itemId, order, title);
        // Kept sorted by order; equal orders stay in the order they were added.
        int index = mItems.size();
        while (index > 0 && mItems.get(index - 1).getOrder() > order) {
            index--;
        }
        mItems.add(index, item);
        return item;
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        throw new UnsupportedOperationException("SimpleMenu has no submenus");
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        throw new UnsupportedOperationException("SimpleMenu has no submenus");
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        throw new UnsupportedOperationException("SimpleMenu has no submenus");
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        throw new UnsupportedOperationException("SimpleMenu has no submenus");
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller,
            Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        throw new UnsupportedOperationException("SimpleMenu has no intent options");
    }

    @Override
    public void removeItem(int id) {
        int index = findItemIndex(id);
        if (index != -1) {
            mItems.remove(index);
        }
    }

    @Override
    public void removeGroup(int groupId) {
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).getGroupId() == groupId) {
                mItems.remove(i);
            }
        }
    }

    @Override
    public void clear() {
        mItems.clear();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        for (SimpleMenuItem item : mItems) {
            if (item.getGroupId() == group) {
                item.setCheckable(checkable);
                item.setExclusiveCheckable(exclusive);
            }
        }
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        for (SimpleMenuItem item : mItems) {
            if (item.getGroupId() == group) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        for (SimpleMenuItem item : mItems) {
            if (item.getGroupId() == group) {
                item.setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean hasVisibleItems() {
        for (SimpleMenuItem item : mItems) {
            if (item.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MenuItem findItem(int id) {
        int index = findItemIndex(id);
        return index == -1 ? null : mItems.get(index);
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public MenuItem getItem(int index) {
        return mItems.get(index);
    }

    @Override
    public void close() {
        // Nothing is shown by the menu itself; the action bar owns the views.
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        SimpleMenuItem item = findItemForShortcut(keyCode, event);
        return item != null && performItemAction(item);
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return findItemForShortcut(keyCode, event) != null;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        MenuItem item = findItem(id);
        return item != null && performItemAction(item);
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
        mQwertyMode = isQwerty;
    }

    void uncheckGroup(SimpleMenuItem checked) {
        for (SimpleMenuItem item : mItems) {
            if (item != checked && item.getGroupId() == checked.getGroupId()
                    && item.isExclusiveCheckable()) {
                item.setCheckedOnly(false);
            }
        }
    }

    private SimpleMenuItem findItemForShortcut(int keyCode, KeyEvent event) {
        char c = Character.toLowerCase((char) event.getUnicodeChar());
        for (SimpleMenuItem item : mItems) {
            char shortcut = mQwertyMode ? item.getAlphabeticShortcut() : item.getNumericShortcut();
            if (shortcut != 0 && item.isEnabled()
                    && Character.toLowerCase(shortcut) == c) {
                return item;
            }
        }
        return null;
    }

    /**
     * Runs the item the way a tapped menu item runs: its click listener, then the activity's
     * options-item handling, then its intent.
     */
    boolean performItemAction(MenuItem item) {
        if (!item.isEnabled()) {
            return false;
        }
        if (((SimpleMenuItem) item).invokeClickListener()) {
            return true;
        }
        if (mContext instanceof Activity
                && ((Activity) mContext).onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)) {
            return true;
        }
        if (item.getIntent() != null) {
            mContext.startActivity(item.getIntent());
            return true;
        }
        return false;
    }
}
