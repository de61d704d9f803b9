package com.dalnerel.yellowandwhitepages.util;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BlendMode;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * An item of {@link SimpleMenu}. Every item becomes a button of the compat action bar, so none
 * goes to an overflow.
 */
public class SimpleMenuItem implements MenuItem {

    private final SimpleMenu mMenu;
    private final int mGroupId;
    private final int mItemId;
    private final int mOrder;

    private CharSequence mTitle;
    private CharSequence mTitleCondensed;
    private CharSequence mContentDescription;
    private CharSequence mTooltipText;
    private Drawable mIcon;
    private int mIconRes;
    private ColorStateList mIconTintList;
    private PorterDuff.Mode mIconTintMode;
    private BlendMode mIconTintBlendMode;
    private Intent mIntent;
    private char mNumericShortcut;
    private int mNumericModifiers = KeyEvent.META_CTRL_ON;
    private char mAlphabeticShortcut;
    private int mAlphabeticModifiers = KeyEvent.META_CTRL_ON;
    private boolean mCheckable;
    private boolean mChecked;
    private boolean mExclusiveCheckable;
    private boolean mVisible = true;
    private boolean mEnabled = true;
    private OnMenuItemClickListener mClickListener;
    private int mShowAsAction = SHOW_AS_ACTION_NEVER;
    private View mActionView;
    private ActionProvider mActionProvider;
    private boolean mActionViewExpanded;
    private OnActionExpandListener mExpandListener;

    SimpleMenuItem(SimpleMenu menu, int groupId, int itemId, int order, CharSequence title) {
        mMenu = menu;
        mGroupId = groupId;
        mItemId = itemId;
        mOrder = order;
        mTitle = title;
    }

    @Override
    public int getItemId() {
        return mItemId;
    }

    @Override
    public int getGroupId() {
        return mGroupId;
    }

    @Override
    public int getOrder() {
        return mOrder;
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        mTitle = title;
        return this;
    }

    @Override
    public MenuItem setTitle(int title) {
        return setTitle(mMenu.mContext.getResources().getString(title));
    }

    @Override
    public CharSequence getTitle() {
        return mTitle;
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        mTitleCondensed = title;
        return this;
    }

    @Override
    public CharSequence getTitleCondensed() {
        return mTitleCondensed != null ? mTitleCondensed : mTitle;
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
        mIcon = icon;
        mIconRes = 0;
        return this;
    }

    @Override
    public MenuItem setIcon(int iconRes) {
        mIcon = null;
        mIconRes = iconRes;
        return this;
    }

    @Override
    public Drawable getIcon() {
        if (mIcon == null && mIconRes != 0) {
            mIcon = mMenu.mContext.getResources().getDrawable(mIconRes);
            mIconRes = 0;
        }
        if (mIcon != null && (mIconTintList != null || mIconTintMode != null
                || mIconTintBlendMode != null)) {
            mIcon = mIcon.mutate();
            if (mIconTintList != null) {
                mIcon.setTintList(mIconTintList);
            }
            if (mIconTintBlendMode != null) {
                mIcon.setTintBlendMode(mIconTintBlendMode);
            } else if (mIconTintMode != null) {
                mIcon.setTintMode(mIconTintMode);
            }
        }
        return mIcon;
    }

    @Override
    public MenuItem setIconTintList(ColorStateList tint) {
        mIconTintList = tint;
        return this;
    }

    @Override
    public ColorStateList getIconTintList() {
        return mIconTintList;
    }

    @Override
    public MenuItem setIconTintMode(PorterDuff.Mode tintMode) {
        mIconTintMode = tintMode;
        mIconTintBlendMode = null;
        return this;
    }

    @Override
    public MenuItem setIconTintBlendMode(BlendMode blendMode) {
        mIconTintBlendMode = blendMode;
        mIconTintMode = null;
        return this;
    }

    @Override
    public PorterDuff.Mode getIconTintMode() {
        return mIconTintMode;
    }

    @Override
    public BlendMode getIconTintBlendMode() {
        return mIconTintBlendMode;
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        mIntent = intent;
        return this;
    }

    @Override
    public Intent getIntent() {
        return mIntent;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        mNumericShortcut = numericChar;
        mAlphabeticShortcut = Character.toLowerCase(alphaChar);
        return this;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar, int numericModifiers,
            int alphaModifiers) {
        setShortcut(numericChar, alphaChar);
        mNumericModifiers = numericModifiers;
        mAlphabeticModifiers = alphaModifiers;
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        mNumericShortcut = numericChar;
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar, int numericModifiers) {
        mNumericShortcut = numericChar;
        mNumericModifiers = numericModifiers;
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return mNumericShortcut;
    }

    @Override
    public int getNumericModifiers() {
        return mNumericModifiers;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        mAlphabeticShortcut = Character.toLowerCase(alphaChar);
        return this;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar, int alphaModifiers) {
        mAlphabeticShortcut = Character.toLowerCase(alphaChar);
        mAlphabeticModifiers = alphaModifiers;
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return mAlphabeticShortcut;
    }

    @Override
    public int getAlphabeticModifiers() {
        return mAlphabeticModifiers;
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        mCheckable = checkable;
        return this;
    }

    @Override
    public boolean isCheckable() {
        return mCheckable;
    }

    void setExclusiveCheckable(boolean exclusive) {
        mExclusiveCheckable = exclusive;
    }

    boolean isExclusiveCheckable() {
        return mExclusiveCheckable;
    }

    @Override
    public MenuItem setChecked(boolean checked) {
        // Checking one item of an exclusive group unchecks the others.
        if (checked && mExclusiveCheckable) {
            mMenu.uncheckGroup(this);
        }
        mChecked = checked;
        return this;
    }

    void setCheckedOnly(boolean checked) {
        mChecked = checked;
    }

    @Override
    public boolean isChecked() {
        return mChecked;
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
        mClickListener = menuItemClickListener;
        return this;
    }

    boolean invokeClickListener() {
        return mClickListener != null && mClickListener.onMenuItemClick(this);
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        // Only context menus carry menu info.
        return null;
    }

    @Override
    public void setShowAsAction(int actionEnum) {
        mShowAsAction = actionEnum;
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        setShowAsAction(actionEnum);
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        mActionView = view;
        return this;
    }

    @Override
    public MenuItem setActionView(int resId) {
        return setActionView(LayoutInflater.from(mMenu.mContext).inflate(resId, null));
    }

    @Override
    public View getActionView() {
        return mActionView;
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        mActionProvider = actionProvider;
        return this;
    }

    @Override
    public ActionProvider getActionProvider() {
        return mActionProvider;
    }

    @Override
    public boolean expandActionView() {
        if ((mShowAsAction & SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW) == 0 || mActionView == null) {
            return false;
        }
        if (mExpandListener == null || mExpandListener.onMenuItemActionExpand(this)) {
            mActionViewExpanded = true;
        }
        return mActionViewExpanded;
    }

    @Override
    public boolean collapseActionView() {
        if (!mActionViewExpanded) {
            return false;
        }
        if (mExpandListener == null || mExpandListener.onMenuItemActionCollapse(this)) {
            mActionViewExpanded = false;
        }
        return !mActionViewExpanded;
    }

    @Override
    public boolean isActionViewExpanded() {
        return mActionViewExpanded;
    }

    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        mExpandListener = listener;
        return this;
    }

    @Override
    public MenuItem setContentDescription(CharSequence contentDescription) {
        mContentDescription = contentDescription;
        return this;
    }

    @Override
    public CharSequence getContentDescription() {
        return mContentDescription;
    }

    @Override
    public MenuItem setTooltipText(CharSequence tooltipText) {
        mTooltipText = tooltipText;
        return this;
    }

    @Override
    public CharSequence getTooltipText() {
        return mTooltipText;
    }

    @Override
    public boolean requiresActionButton() {
        return true;
    }

    @Override
    public boolean requiresOverflow() {
        return false;
    }
}
