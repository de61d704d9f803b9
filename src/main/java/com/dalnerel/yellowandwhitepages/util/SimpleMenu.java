/*
 * Stores the items that MenuInflater adds in a list, for ActivityHelper to read by index when it
 * builds the action-bar buttons. add resolves titles and creates SimpleMenuItem entries, and
 * removeItem, findItem and findItemIndex search the list by id. Groups, order, submenus, intents
 * and shortcuts are accepted without effect or answered with null, 0 or false.
 */
package com.dalnerel.yellowandwhitepages.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/**
 * A plain list of menu items, filled by MenuInflater and read by ActivityHelper to build the
 * compat action bar. Only adding, removing, finding and listing items do anything.
 */
public class SimpleMenu implements Menu {

    /**
     * Package-visible so that SimpleMenuItem can resolve title and icon resource ids.
     */
    final Context mContext;
    private final ArrayList<SimpleMenuItem> mItems = new ArrayList<SimpleMenuItem>();

    public SimpleMenu(Context context) {
        mContext = context;
    }

    /**
     * Returns the position of the item with this id, or -1 when the menu has none.
     */
    public int findItemIndex(int id) {
        // A linear search that stops at the first match, so with duplicate ids the earliest added
        // item wins.
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getItemId() == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public MenuItem add(CharSequence title) {
        // Uses item id 0. Several items added this way share that id, and findItem or removeItem
        // reach only the first of them.
        return add(0, 0, 0, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return add(0, 0, 0, titleRes);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        // The resource is resolved at once; getString throws for an unknown id.
        return add(groupId, itemId, order, mContext.getResources().getString(titleRes));
    }

    /** Items stay in the order they are added. */
    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        // groupId and order are ignored; only the id and the title are kept.
        SimpleMenuItem item = new SimpleMenuItem(this, itemId, title);
        mItems.add(item);
        return item;
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        // Submenus are not built: every addSubMenu overload returns null.
        return null;
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        return null;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        return null;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return null;
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller,
            Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        return 0;
    }

    @Override
    public void removeItem(int id) {
        int index = findItemIndex(id);
        if (index != -1) {
            // Only the first item with the id is removed.
            mItems.remove(index);
        }
    }

    @Override
    public void removeGroup(int groupId) {
    }

    @Override
    public void clear() {
        mItems.clear();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
    }

    @Override
    public boolean hasVisibleItems() {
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
        // An index outside 0..size()-1 throws IndexOutOfBoundsException from the list.
        return mItems.get(index);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        return false;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        return false;
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
    }
}
