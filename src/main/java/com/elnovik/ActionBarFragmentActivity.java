package com.elnovik;

/**
 * Base of the screens that show fragments under the toolbar.
 */
public abstract class ActionBarFragmentActivity extends BaseActivity {
}
