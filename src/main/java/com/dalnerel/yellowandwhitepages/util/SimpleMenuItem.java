/*
 * Holds the state of one SimpleMenu entry. The id and owning menu are fixed, while the title,
 * icon, visibility and enabled flag change through the setters and are read by ActivityHelper when
 * it creates the bar's buttons. Title and icon resource ids are resolved through the owning menu's
 * context. The other setters return this without storing anything, so MenuInflater's chained calls
 * keep working, and the matching getters answer null, 0 or false.
 */
package com.dalnerel.yellowandwhitepages.util;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * An item of {@link SimpleMenu}: the id, title, icon, visibility and enabled state the compat
 * action bar reads. The other settings MenuInflater makes are taken and dropped.
 */
public class SimpleMenuItem implements MenuItem {

    /**
     * Used only for its context when resolving resources.
     */
    private final SimpleMenu mMenu;
    private final int mItemId;

    private CharSequence mTitle;
    private Drawable mIcon;
    /**
     * Both default to true, so an item the inflater never hides or disables becomes an enabled
     * button.
     */
    private boolean mVisible = true;
    private boolean mEnabled = true;

    SimpleMenuItem(SimpleMenu menu, int itemId, CharSequence title) {
        mMenu = menu;
        mItemId = itemId;
        mTitle = title;
    }

    @Override
    public int getItemId() {
        return mItemId;
    }

    @Override
    public int getGroupId() {
        // SimpleMenu.add does not store the group or the order, so every item reports 0.
        return 0;
    }

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        mTitle = title;
        return this;
    }

    @Override
    public MenuItem setTitle(int title) {
        // Resolves the string at once and goes through setTitle(CharSequence), so both overloads
        // store the title the same way.
        return setTitle(mMenu.mContext.getResources().getString(title));
    }

    @Override
    public CharSequence getTitle() {
        return mTitle;
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        // The condensed title is dropped; getTitleCondensed returns the full title instead.
        return this;
    }

    /** Activity.onMenuItemSelected logs it. */
    @Override
    public CharSequence getTitleCondensed() {
        return mTitle;
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
        mIcon = icon;
        return this;
    }

    @Override
    public MenuItem setIcon(int iconRes) {
        // A resource id of 0 clears the icon instead of looking it up, and ActivityHelper then
        // sets a null drawable on the button.
        mIcon = iconRes == 0 ? null : mMenu.mContext.getResources().getDrawable(iconRes);
        return this;
    }

    @Override
    public Drawable getIcon() {
        // Returns the stored Drawable object itself on every call.
        return mIcon;
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        return this;
    }

    @Override
    public Intent getIntent() {
        // Always null, because setIntent does not keep the intent.
        return null;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return 0;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return 0;
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        return this;
    }

    @Override
    public boolean isCheckable() {
        // The checkable state is not kept, so items never report being checkable or checked.
        return false;
    }

    @Override
    public MenuItem setChecked(boolean checked) {
        return this;
    }

    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    public MenuItem setVisible(boolean visible) {
        mVisible = visible;
        return this;
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        mEnabled = enabled;
        return this;
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public boolean hasSubMenu() {
        return false;
    }

    @Override
    public SubMenu getSubMenu() {
        return null;
    }

    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
        // The click listener is dropped; clicks reach the activity through ActivityHelper's button
        // listener instead.
        return this;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        return null;
    }

    /**
     * Show-as-action flags are ignored; every visible item becomes a bar button regardless.
     */
    @Override
    public void setShowAsAction(int actionEnum) {
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        return this;
    }

    @Override
    public MenuItem setActionView(int resId) {
        return this;
    }

    @Override
    public View getActionView() {
        // No action view is kept, so ActivityHelper always shows the icon button.
        return null;
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        return this;
    }

    @Override
    public ActionProvider getActionProvider() {
        return null;
    }

    @Override
    public boolean expandActionView() {
        return false;
    }

    @Override
    public boolean collapseActionView() {
        return false;
    }

    @Override
    public boolean isActionViewExpanded() {
        return false;
    }

    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        return this;
    }
}
