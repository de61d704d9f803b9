package com.dalnerel.yellowandwhitepages.ui;

/**
 * Base class for activities that lay out their own fragments (tabs, pagers) instead of one pane.
 * Subclasses set their content view, action bar and quick actions themselves.
 */
public abstract class BaseMultiPaneActivity extends BaseActivity {
}
