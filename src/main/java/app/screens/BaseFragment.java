/*
 * Holds the ButterKnife binding that a subclass creates by calling bindViews from onCreateView,
 * and releases it when the fragment's view is destroyed.
 */
package app.screens;

import android.view.View;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

public class BaseFragment extends Fragment {

    private Unbinder unbinder;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    public <T extends BaseFragment> View bindViews(T fragment, View root) {
        unbinder = ButterKnife.bind(fragment, root);
        return root;
    }
}
