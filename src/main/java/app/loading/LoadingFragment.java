/*
 * Shows a loading screen by inflating a layout and putting an animated circular progress drawable
 * into its image view, sized and coloured from resources. The drawable is created and started in
 * onViewCreated and stopped in onDestroyView, so it animates only while the view exists.
 */
package app.loading;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import info.ColorIds;
import info.DimenIds;
import info.InfoLayoutIds;
import info.InfoViewIds;

public final class LoadingFragment extends Fragment {
    /**
     * Null until onViewCreated runs; kept as a field so onDestroyView can stop it.
     */
    private CircularProgressDrawable spinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(InfoLayoutIds.loadingFragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Guards the case where the view is destroyed before onViewCreated assigned the drawable.
        if (spinner != null) {
            spinner.stop();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView loadingImageView = view.findViewById(InfoViewIds.loadingImage);
        spinner = new CircularProgressDrawable(requireContext());
        spinner.setCenterRadius(getResources().getDimension(DimenIds.spinnerDimen));
        spinner.setColorSchemeColors(androidx.core.content.res.ResourcesCompat.getColor(getResources(), ColorIds.spinnerColor, null));
        spinner.start();
        loadingImageView.setImageDrawable(spinner);
    }
}
