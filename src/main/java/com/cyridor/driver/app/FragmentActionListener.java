/*
 * Callback through which a fragment passes itself and an action string.
 */
package com.cyridor.driver.app;

import androidx.fragment.app.Fragment;

public interface FragmentActionListener {
    void onFragmentAction(Fragment fragment, String str);
}
