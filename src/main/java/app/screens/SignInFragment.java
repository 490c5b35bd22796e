/*
 * Runs the sign-in screen: a form of company id, username and password, prefilled from the private
 * "user" SharedPreferences. The form is sent either to the session manager (independent login) or
 * to the auth manager (company login). The fragment registers with the session manager in onCreate
 * and unregisters in onDestroy; state codes from it drive the loading UI through onAuthStarted and
 * onAuthEnded, save or blank the stored fields, and show errors. The loading flag keeps start and
 * end from running twice in a row. Each text field gets a FocusHintListener that swaps its hint
 * for a floating label while focused.
 */
package app.screens;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import app.jobs.SessionManager;
import app.debug.DebugIconToggle;
import driver.auth.AuthManager;
import server.api.ServerRegistry;

/**
 * Gets callbacks from two sources: the session manager, which it joins in onCreate, and the auth
 * manager, which receives this fragment as the listener in each company login.
 */
public class SignInFragment extends Fragment implements SessionManager.StateListener, AuthManager.AuthListener {
    private DriverApp app;

    private EditText companyField;
    private EditText usernameField;
    private EditText passwordField;
    private CheckBox rememberCheck;

    /**
     * Holds the typed company while the independent box replaces the field text with the
     * "Independent" label, so unchecking can put it back.
     */
    private String savedCompany = "";

    private Button signInButton;
    private Button cancelButton;

    private View debugButtonView;
    private DebugIconToggle debugPanel;

    private ProgressBar progressBar;

    private TextView companyIdLabel;
    private TextView usernameLabel;
    private TextView passwordLabel;

    private RelativeLayout companyLayout;

    private TextView independentLabel;
    private CheckBox independentCheck;

    /**
     * Only showError assigns this, and it dismisses the old dialog first, so showError keeps at
     * most one of its dialogs open.
     */
    private androidx.appcompat.app.AlertDialog dialog = null;
    /**
     * True from onAuthStarted until onAuthEnded; both check it, so repeated calls do not re-run
     * the animations or toggle the buttons again.
     */
    private boolean loading = false;


    public static SignInFragment newInstance() {
        SignInFragment fragment = new SignInFragment();

        return fragment;
    }

    public SignInFragment() {


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity's Application must be a DriverApp, or this cast throws; app is used by
        // every later callback.
        this.app = (DriverApp)this.getActivity().getApplication();
        // Paired with removeListener in onDestroy.
        this.app.getSessionManager().addListener(this);

        ServerRegistry.checkServers();
    }

    /**
     * Overwrites every stored key with an empty string or false rather than removing it; commit
     * writes synchronously before onDestroy returns.
     */
    private void clearSavedCredentials() {
        SharedPreferences prefs = this.getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("company", "");
        editor.putString("user", "");
        editor.putString("pwd", "");
        editor.putBoolean("independent", false);
        editor.putBoolean("remember", false);
        editor.commit();
    }


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

						/*
						* Setup action bar
						*/

        Toolbar toolbar = ((Toolbar)view.findViewById(R.id.cyridor_toolbar));
        ((AppCompatActivity) this.getActivity()).setSupportActionBar(toolbar);
        ActionBar bar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();

        // Independents are offered only when the allow_independents string is exactly "true" and
        // the app is not branded; attemptSignIn recomputes the same test.
        boolean showIndependents = this.getString(R.string.allow_independents).equals("true") && !app.isBranded();

        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setTitle(R.string.Sign_in);

					/*
					 * Remaining
					 */

        this.signInButton = (Button)view.findViewById(R.id.fragment_sign_in_button_sign_in);

        this.companyLayout = (RelativeLayout) view.findViewById(R.id.fragment_sign_in_relative_layout_company);
        this.independentLabel = (TextView) view.findViewById(R.id.fragment_sign_in_text_view_independent);
        this.companyField = (EditText)view.findViewById(R.id.fragment_sign_in_edit_text_company);
        this.usernameField = (EditText)view.findViewById(R.id.fragment_sign_in_edit_text_username);
        this.passwordField = (EditText)view.findViewById(R.id.fragment_sign_in_edit_text_password);
        this.companyIdLabel = (TextView)view.findViewById(R.id.fragment_sign_in_text_view_company_id);
        this.usernameLabel = (TextView)view.findViewById(R.id.fragment_sign_in_text_view_username);
        this.passwordLabel = (TextView)view.findViewById(R.id.fragment_sign_in_text_view_password);
        this.rememberCheck = (CheckBox) view.findViewById(R.id.fragment_sign_in_check_box_remember_me);
        this.independentCheck = (CheckBox) view.findViewById(R.id.fragment_sign_in_check_box_independent);
        this.cancelButton = (Button) view.findViewById(R.id.fragment_sign_in_button_cancel);
        this.progressBar = (ProgressBar)view.findViewById(R.id.fragment_sign_in_progress_bar_sign_in);

        // Labels start hidden; FocusHintListener shows each one only while its field has focus.
        this.companyIdLabel.setVisibility(View.INVISIBLE);
        this.usernameLabel.setVisibility(View.INVISIBLE);
        this.passwordLabel.setVisibility(View.INVISIBLE);

        // Password fields can get a monospace face from their input type; setting DEFAULT keeps it
        // like the other fields while the transformation still masks the characters.
        this.passwordField.setTypeface(Typeface.DEFAULT);
        this.passwordField.setTransformationMethod(new PasswordTransformationMethod());
        this.companyField.setOnFocusChangeListener(new FocusHintListener(this.companyIdLabel, this.companyField, R.string.Company_id));
        this.usernameField.setOnFocusChangeListener(new FocusHintListener(this.usernameLabel, this.usernameField, R.string.username));
        this.passwordField.setOnFocusChangeListener(new FocusHintListener(this.passwordLabel, this.passwordField, R.string.login_password));

        this.debugButtonView = view.findViewById(R.id.debugButton);
        this.debugPanel = new DebugIconToggle(this.getActivity(), this.debugButtonView, this.app.getServerSettings().debug);

        this.signInButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        attemptSignIn();
                    }
                }
        );

        this.cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // Cancel resets both managers, then restores the form; onAuthEnded does
                        // nothing if no sign-in was loading.
                        app.getAuthManager().reset();
                        app.getSessionManager().resetWaitingState();
                        onAuthEnded();
                    }
                }
        );

        this.passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Only the keyboard's Done action submits; returning false for other actions leaves
            // them to the default handling.
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptSignIn();
                    return true;
                }
                return false;
            }
        });

        // Fields fall back to empty strings when nothing was saved or clearSavedCredentials ran.
        SharedPreferences prefs = this.getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);

        companyField.setText(prefs.getString("company", ""));
        usernameField.setText(prefs.getString("user", ""));
        passwordField.setText(prefs.getString("pwd", ""));
        // Seeded here so the independent listener has a company to restore even if the box is
        // checked before the user types.
        savedCompany = this.companyField.getText().toString();
        rememberCheck.setChecked(prefs.getBoolean("remember", false));

        // Independent check box only visible if "allow_independents" is "true"
        // and the app is not branded
        this.independentCheck.setVisibility(showIndependents ? View.VISIBLE : View.GONE);
        this.independentLabel.setVisibility(   showIndependents ? View.VISIBLE : View.GONE   );

        // The listener is attached before setChecked below, so restoring a saved independent flag
        // of true fires it and disables and relabels the company field as if the user had clicked.
        if (showIndependents) {
            this.independentCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    companyField.setEnabled(!b);

                    if (b) {
                        // If just checked independent
                        savedCompany = companyField.getText().toString();

                        // Focus moves to username before the company field stays disabled, so
                        // typing continues in an enabled field.
                        if (companyField.hasFocus()) usernameField.requestFocus();
                    }

                    // Checking shows the Independent text; unchecking restores savedCompany, which
                    // the check step captured.
                    companyField.setText(b ? app.getResources().getString(R.string.Independent) : savedCompany);

                    // Independent logins ask for an email instead of a username, in both the label
                    // and the hint.
                    usernameLabel.setText(b ? R.string.email : R.string.username);
                    usernameField.setHint(!b ? R.string.username : R.string.email);

                }
            });
        }

        String companyId = this.getString(R.string.branding_companyid);
        // A non-empty branding_companyid hides the whole company row; attemptSignIn then uses that
        // id and ignores the field.
        companyLayout.setVisibility(companyId.length() > 0 ? View.GONE : View.VISIBLE);
        // Forced to false when independents are hidden, so a stale saved flag cannot switch the
        // form into independent mode.
        independentCheck.setChecked( (showIndependents && prefs.getBoolean("independent", false)) ? true : false);

        // With a saved password, focus goes to the password with the cursor at its end; otherwise
        // focus goes to username (independent) or company, and the keyboard is forced open.
        if ( (this.passwordField.getText() != null) && (this.passwordField.getText().length() > 0) ) {

            this.passwordField.requestFocus();
            this.passwordField.setSelection(this.passwordField.getText().length());

        } else {

            if (independentCheck.isChecked()){
                usernameField.requestFocus();
                usernameField.setSelection(this.usernameField.getText().length());
            } else  {
                companyField.requestFocus();
                companyField.setSelection(this.companyField.getText().length());
            }

            InputMethodManager imm = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        return view;
    }

    /**
     * Reads the fields at the moment of submission. Independent logins send only username and
     * password to the session manager; company logins send company, username and password to the
     * auth manager with this fragment as listener.
     */
    private void attemptSignIn() {

        String company, username, password;

        boolean showIndependents = this.getString(R.string.allow_independents).equals("true") && !app.isBranded();

        boolean logInAsIndependent = showIndependents && independentCheck.isChecked();
        if (showIndependents && logInAsIndependent) {
            // Login as independent
            username = this.usernameField.getText().toString();
            password = this.passwordField.getText().toString();
            this.app.getSessionManager().submitAction(username, password);
        } else {
            // Login as company
            // If branding_companyid string is given - just ignore companyField.getText()
            company = this.getString(R.string.branding_companyid);
            // A branding id of "X1" is sent regardless of the field; an empty branding id falls
            // back to whatever the company field holds.
            if (company.length() <= 0) company = this.companyField.getText().toString();
            username = this.usernameField.getText().toString();
            password = this.passwordField.getText().toString();
            this.app.getAuthManager().login(company, username, password, this);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering mirrors onCreate; the resets that follow restore the form so no loading
        // state outlives the fragment.
        this.app.getSessionManager().removeListener(this);
        this.app.getAuthManager().reset();
        this.app.getSessionManager().resetWaitingState();
        this.onAuthEnded();
        // rememberCheck is null when onCreateView never ran; the saved values are then left alone.
        if (this.rememberCheck != null && !this.rememberCheck.isChecked()) {
            this.clearSavedCredentials();
        }
        super.onDestroy();
    }

    @Override
    public void onStateChanged(int what, Object obj) {
        switch(what) {

            case 8:
                this.onAuthStarted();
                break;
            case 1:

                SharedPreferences prefs = this.getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                boolean rememberMe = this.rememberCheck.isChecked();
                // The company is saved only when remembering a non-independent login, so an
                // independent login always stores an empty company; user and password are blank
                // unless remember is checked.
                editor.putString("company", (rememberMe && !this.independentCheck.isChecked()) ? this.companyField.getText().toString() : "");
                editor.putString("user", (rememberMe) ? this.usernameField.getText().toString() : "");
                editor.putString("pwd", (rememberMe) ? this.passwordField.getText().toString() : "");
                // Both flags are written even when remember is off, so the next screen restores
                // the independent box state.
                editor.putBoolean("independent", this.independentCheck.isChecked());
                editor.putBoolean("remember", this.rememberCheck.isChecked() );
                editor.commit();
                break;
            case 10:
                // For code 10 the payload must be an Integer; a null or other type throws during
                // the cast or unboxing.
                this.showError((Integer) obj);
                this.onAuthEnded();
                break;
            case 2:
                this.onAuthEnded();
                break;
        }
    }

    /**
     * Any previous error dialog is dismissed first so dialogs do not stack.
     */
    public void showError(int errorCode) {
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // Only the bits kept by the mask pick the case: 0x10003 masks to 0x10000 and shows the
        // new-version dialog, 0x30001 masks to 0x30000 and shows a toast, and other values show
        // nothing.
        switch (errorCode & 0xfff0000) {
            case 0x10000:

                AlertDialog.Builder builder2 = new AlertDialog.Builder(this.getActivity());
                builder2.setMessage(R.string.new_version_required)
                        .setCancelable(false)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                this.dialog=builder2.create();
                break;
            case 0x30000:
                Toast.makeText(this.getActivity(), R.string.error_wrong_password,Toast.LENGTH_SHORT).show();
                break;
        }
        // Only the 0x10000 case leaves a dialog here; the toast case and unmatched codes keep it
        // null.
        if(dialog != null) {
            dialog.show();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onAuthStarted() {
        if (!this.loading) {
            this.companyField.setEnabled(false);
            this.usernameField.setEnabled(false);
            this.passwordField.setEnabled(false);
            this.loading = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Cancelling first stops a running fade-out, and setListener(null) below drops its
                // hide-on-end listener so it cannot hide the bar when this fade-in ends.
                this.progressBar.animate().cancel();
                this.progressBar.setVisibility(View.VISIBLE);
                // The bar starts half its height lower and slides up to its resting place while
                // fading in over 200 ms.
                this.progressBar.setY(this.progressBar.getY() + this.progressBar.getHeight() / 2);
                this.progressBar.animate().setInterpolator(new DecelerateInterpolator()).translationY(0).setDuration(200).alpha(1.0f).setListener(null);
            } else {
                this.progressBar.setVisibility(View.VISIBLE);
            }

            // Sign-in is swapped for Cancel so a second submission cannot start while loading.
            this.signInButton.setVisibility(View.GONE);
            this.cancelButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAuthError(int msgcode, int... params) {
        StringBuilder msg = new StringBuilder();
        msg.append(this.getString(msgcode));

        if (params != null && params.length > 0) {
            msg.append("(");
            for (int a = 0; a < params.length; a++) {
                if (a > 0) {
                    msg.append(", ");
                }
                msg.append(Integer.toString(params[a]));
            }
            msg.append(")");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setMessage(msg.toString())
                .setCancelable(false)
                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        Dialog dialog = builder.create();
        if (!this.getActivity().isFinishing()) {
            dialog.show();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onAuthEnded() {
        if (this.loading) {
            this.companyField.setEnabled(true);
            this.usernameField.setEnabled(true);
            this.passwordField.setEnabled(true);
            this.loading = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.progressBar.animate().cancel();
                // Mirrors the fade-in: slides down half its height, fades out over 200 ms, and
                // becomes invisible only when the animation ends.
                this.progressBar.animate().translationY(this.progressBar.getHeight() / 2).setInterpolator(new AccelerateInterpolator()).setDuration(200).alpha(0.0f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    public void onAnimationCancel(Animator animator) {}
                    public void onAnimationRepeat(Animator animator) {}
                    public void onAnimationStart(Animator animator) {}
                });
            } else {
                this.progressBar.setVisibility(View.INVISIBLE);
            }

            this.signInButton.setVisibility(View.VISIBLE);
            this.cancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * A floating label for one field: on focus the field's hint is cleared and the label appears;
     * on blur the hint comes back from hintResId and the label hides.
     */
    private class FocusHintListener implements View.OnFocusChangeListener {
        private TextView hintLabel;
        private EditText hintField;
        private int hintResId;

        public FocusHintListener(TextView hintLabel, EditText hintField, int hintResId) {
            this.hintLabel = hintLabel;
            this.hintField = hintField;
            this.hintResId = hintResId;
        }

        @Override
        @SuppressLint("NewApi")
        public void onFocusChange(View view, boolean b) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                if (b) {
                    this.hintField.setHint(null);
                    this.hintLabel.animate().cancel();
                    this.hintLabel.setVisibility(View.VISIBLE);
                    // Offsets the label half its height down so translationY(0) slides it back
                    // into place as it fades in.
                    this.hintLabel.setY(this.hintLabel.getY() + this.hintLabel.getHeight() / 2);
                    this.hintLabel.animate().setInterpolator(new DecelerateInterpolator()).translationY(0).setDuration(200).alpha(1.0f).setListener(null);
                    // Puts the cursor after any prefilled text when the field gains focus.
                    this.hintField.setSelection(this.hintField.getText().length());
                } else {
                    this.hintField.setHint(this.hintResId);
                    this.hintLabel.animate().cancel();
                    // Fades and slides the label down, setting it invisible only after the 200 ms
                    // animation ends.
                    this.hintLabel.animate().translationY(this.hintLabel.getHeight() / 2).setInterpolator(new AccelerateInterpolator()).setDuration(200).alpha(0.0f).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            hintLabel.setVisibility(View.INVISIBLE);
                        }
                        public void onAnimationCancel(Animator animator) {}
                        public void onAnimationRepeat(Animator animator) {}
                        public void onAnimationStart(Animator animator) {}
                    });
                }
            } else {

                // Without view animations the label is just shown or hidden, with the same hint
                // and cursor handling.
                if (b) {
                    this.hintField.setHint(null);
                    this.hintLabel.setVisibility(View.VISIBLE);
                    this.hintField.setSelection(this.hintField.getText().length());
                } else {
                    this.hintField.setHint(this.hintResId);
                    hintLabel.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

}
