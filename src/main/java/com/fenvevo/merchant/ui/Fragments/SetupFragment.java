package com.fenvevo.merchant.ui.Fragments;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.fenvevo.merchant.R;

/**
 * Base setup screen: an optional instruction view plus up to two buttons, each shown only when its
 * text is not NO_SUCH_RESOURCE.
 */
public abstract class SetupFragment extends Fragment {
  /**
   * Sentinel for "no text". It is checked before setText, so it never reaches a view.
   */
  protected static final int NO_SUCH_RESOURCE = -1;

  private View mInstructionView;
  private ViewGroup mButtonContainer;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_setup, container, false);

    // A null instruction view leaves the container empty, and getInstructionView then returns
    // null.
    if ((mInstructionView = createInstructionView(container)) != null) {
      ((ViewGroup) v.findViewById(R.id.container_instructions)).addView(mInstructionView);
    }

    // Must be set before getButton, which inflates against this container.
    mButtonContainer = (ViewGroup) v.findViewById(R.id.container_buttons);

    // The left button is added first, so it comes before the right one in the container.
    final int leftButtonText = getLeftButtonText();
    if (leftButtonText != NO_SUCH_RESOURCE) {
      final Button btnLeft = getButton(getLeftButtonLayout());
      btnLeft.setText(leftButtonText);
      btnLeft.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          handleLeftButtonClick();
        }
      });
      mButtonContainer.addView(btnLeft);
    }

    final int rightButtonText = getRightButtonText();
    if (rightButtonText != NO_SUCH_RESOURCE) {
      final Button btnRight = getButton(getRightButtonLayout());
      btnRight.setText(rightButtonText);
      btnRight.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          handleRightButtonClick();
        }
      });
      mButtonContainer.addView(btnRight);
    }

    return v;
  }

  /**
   * Called by {@link #onCreateView} to allow subclasses to create their own instruction view.
   *
   * @param container the container passed to {@link #onCreateView}
   * @return the instruction view, or null to show none
   */
  abstract protected View createInstructionView(ViewGroup container);

  /**
   * Allows subclasses to set the text resource for the left button.
   *
   * @return the resource ID of the text for the left button or {@link #NO_SUCH_RESOURCE} to
   * hide the button.
   */
  protected int getLeftButtonText() {
    return NO_SUCH_RESOURCE;
  }


  /**
   * Allows subclasses to handle right buttons clicks.
   */
  protected void handleRightButtonClick() {
  }

  /**
   * Allows subclasses to set the text resource for the right button.
   *
   * @return the resource ID of the text for the right button or {@link #NO_SUCH_RESOURCE} to
   * hide the button.
   */
  protected int getRightButtonText() {
    return NO_SUCH_RESOURCE;
  }

  /**
   * Allows subclasses to handle left buttons clicks.
   */
  protected void handleLeftButtonClick() {
  }

  /**
   * Allows subclasses to modify the appearance of the left button by specifying a different layout.
   *
   * @return the layout resource to be used for the left button.
   */
  protected int getLeftButtonLayout() {
    return R.layout.button_setup_primary;
  }

  /**
   * Allows subclasses to modify the appearance of the right button by specifying a different
   * layout.
   *
   * @return the layout resource to be used for the right button.
   */
  protected int getRightButtonLayout() {
    return R.layout.button_setup_primary;
  }

  /**
   * Hides the call button on devices without telephony when the result is used as a button text.
   */
  protected static int getPhoneButtonTextOrDisable(Activity activity) {
    boolean hasPhoneButton = activity.getPackageManager()
                                     .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

    return hasPhoneButton ? R.string.sumup_btn_call_support : NO_SUCH_RESOURCE;
  }

  /**
   * @return the instruction view created by {@link #createInstructionView}
   */
  protected View getInstructionView() {
    return mInstructionView;
  }

  private Button getButton(int resource) {
    // The container only supplies layout params. attachToRoot is false, so the caller adds the
    // button. This needs an attached activity.
    return (Button) getActivity().getLayoutInflater().inflate(resource, mButtonContainer, false);
  }
}
