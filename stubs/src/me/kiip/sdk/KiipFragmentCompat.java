/*
 * Stand-in for the Kiip rewards SDK: the headless fragment that shows Kiip's own dialogs. The
 * stand-in shows none.
 */
package me.kiip.sdk;

import android.support.v4.app.Fragment;

public class KiipFragmentCompat extends Fragment {
}
