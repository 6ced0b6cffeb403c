/*
 * Collects a registration form, checks it with PCTUtils.validateRegister, and sends the fields to
 * UserService.register while a blocking progress dialog is shown. On success without citizen
 * alerts it swaps in ComplaintFragment. With citizen alerts it first fetches the user's locations,
 * stores them on the current user, and then lets goToNextScreen pick the security list, a
 * citizen-tag application or the complaint form. DataManager.hasCitizenAlerts is read at three
 * points: it shows or hides the ID field, decides whether "nif" is sent, and picks the
 * post-registration path. The isCitizenRegister flag from the arguments steers the final choice.
 */
package es.lannerio.appvisadorcity.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.ErrorResponse;
import es.lannerio.appvisadorcity.models.Locations;
import es.lannerio.appvisadorcity.models.PCTCitizenAlertError;
import es.lannerio.appvisadorcity.services.CitizenAlertService;
import es.lannerio.appvisadorcity.services.UserService;
import es.lannerio.appvisadorcity.ui.activities.SecurityInfoActivity;
import es.lannerio.appvisadorcity.ui.activities.SecurityListActivity;
import es.lannerio.appvisadorcity.ui.activities.WebActivity;
import es.lannerio.appvisadorcity.utils.PCTUtils;

import java.util.HashMap;

public class RegisterFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the citizen-register flag and onAttach reads it
     * back.
     */
    private final static String ARG_CITIZEN_REGISTER = "cat.llinarsdelvalles.app:CitizenRegister";

    private EditText mNameEditText = null;
    private EditText mSurname1EditText = null;
    private EditText mPhoneEditText = null;
    private EditText mEmailEditText = null;
    private EditText mPasswordEditText = null;
    private CheckBox mConditionsCheckBox = null;
    private ImageButton mImageButtonPassword = null;
    private EditText mIdEditText = null;

    /**
     * When true, a successful registration continues into the citizen security flow in
     * goToNextScreen; when false, it ends on ComplaintFragment. It stays false if the fragment was
     * built without arguments or had no activity in onAttach.
     */
    private boolean isCitizenRegister = false;

    /**
     * Factory that puts the flag into the arguments bundle; a fragment created any other way keeps
     * isCitizenRegister false.
     */
    public static RegisterFragment newInstance(boolean isCitizenRegister) {
        RegisterFragment registerFragment = new RegisterFragment();

        Bundle extras = new Bundle();
        registerFragment.setArguments(extras);
        extras.putBoolean(ARG_CITIZEN_REGISTER, isCitizenRegister);

        return registerFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register, container, false);

        mNameEditText = v.findViewById(R.id.editRegisterName);
        mSurname1EditText = v.findViewById(R.id.editRegisterSurname1);
        mPhoneEditText = v.findViewById(R.id.editRegisterPhone);
        mEmailEditText = v.findViewById(R.id.editRegisterEmail);
        mPasswordEditText = v.findViewById(R.id.editRegisterPassword);
        mConditionsCheckBox = v.findViewById(R.id.checkBox);
        mIdEditText = v.findViewById(R.id.editRegisterId);

        // The ID field is visible only when citizen alerts are enabled, matching registerUser,
        // which sends "nif" only in that case. When hidden, the field is still read and passed to
        // validation, but its value is not sent.
        if (DataManager.getInstance().hasCitizenAlerts()) {
            mIdEditText.setVisibility(View.VISIBLE);
        } else {
            mIdEditText.setVisibility(View.GONE);
        }

        Button btnRegister = v.findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener((view) -> registerUser());
        View btnConditions = v.findViewById(R.id.btnConditions);
        btnConditions.setOnClickListener((view) -> goToConditions());
        mImageButtonPassword = v.findViewById(R.id.imageButtonPassword);
        mImageButtonPassword.setOnClickListener((view) -> togglePassword());

        // When PCTUtils.isLight reports the primary colour as light, the register button text is
        // switched to black; otherwise the layout's text colour stays.
        if (PCTUtils.isLight(R.color.colorPrimary)) {
            btnRegister.setTextColor(getResources().getColor(android.R.color.black));
        }

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The flag is read only when both arguments and an activity are present; otherwise
        // isCitizenRegister keeps its default of false.
        if ((getArguments() != null) && (getActivity() != null)) {
            isCitizenRegister = getArguments().getBoolean(ARG_CITIZEN_REGISTER);
        }
    }

    /**
     * Reads and trims every field, validates them, and only on a pass sends the request. The
     * dialog is handed to UserService.register together with the parameters, and the callback then
     * branches on the response.
     */
    private void registerUser() {
        String name = mNameEditText.getText().toString().trim();
        String surname1 = mSurname1EditText.getText().toString().trim();
        String phone = mPhoneEditText.getText().toString().trim();
        String email = mEmailEditText.getText().toString().trim();
        // The password is trimmed like the other fields, so leading or trailing spaces typed in it
        // are not sent.
        String password = mPasswordEditText.getText().toString().trim();
        String nif = mIdEditText.getText().toString().trim();

        boolean checkBoxChecked = mConditionsCheckBox.isChecked();

        // When validation fails, this method does nothing further.
        if (PCTUtils.validateRegister(getContext(), name, surname1, phone, email,
                password, nif, checkBoxChecked)) {
            // Without an activity, the form is validated but nothing is sent.
            if (getActivity() != null) {
                // Indeterminate (true) and not cancelable (false), so the user cannot dismiss it
                // while the request runs.
                ProgressDialog dialog = ProgressDialog.show(
                        getActivity(), null, getResources().getString(R.string.loading),
                        true, false);

                // Create parameters
                HashMap<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("password", password);
                params.put("name", name);
                params.put("phone", phone);
                if (DataManager.getInstance().hasCitizenAlerts()) {
                    // The ID is upper-cased before sending; for example, "12345678z" is sent as
                    // "12345678Z".
                    params.put("nif", nif.toUpperCase());
                }
                params.put("last_name", surname1);

                // Add info of first time the app was launched
                params.put("since_time",
                        DataManager.getInstance().getFirstTimeLaunch());

                // Call register service
                UserService.register(getActivity(), dialog, params,
                        (ErrorResponse response) -> {
                            // A response carrying an error message means failure: the message is
                            // toasted and the flow stops. A null response, or one without a
                            // message, is treated as success.
                            if ((response != null) && (response.getErrorMsg() != null)) {
                                Toast.makeText(getActivity(), response.getErrorMsg(), Toast.LENGTH_SHORT).show();
                            } else {
                                // Skips navigation if the activity went away or is finishing while
                                // the request ran.
                                if ((getActivity() != null) && !getActivity().isFinishing()) {
                                    // If login is only for registering the complaints, no need to update user
                                    if (!DataManager.getInstance().hasCitizenAlerts()) {
                                        PCTUtils.loadFragment(getActivity(), ComplaintFragment.newInstance());
                                    } else {
                                        // Otherwise we need to update user data
                                        UserService.listLocations(getActivity(),
                                                (Locations locations) -> {
                                                    // Locations replace the current user's list only
                                                    // when the result is non-null and not empty.
                                                    // goToNextScreen runs in every case, including a
                                                    // null or empty result.
                                                    if ((locations != null) && !locations.empty()) {
                                                        // Update current user locations
                                                        DataManager.getInstance().getCurrentUser().setLocations(locations.getLocations());
                                                        // The in-memory user is updated even without a
                                                        // context; only persisting it through storeUser
                                                        // needs one.
                                                        if (getContext() != null) {
                                                            DataManager.storeUser(getContext());
                                                        }
                                                    }

                                                    goToNextScreen();
                                        });
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Opens the data-protection page inside WebActivity, passing the page address and the
     * conditions title as the "url" and "title" extras.
     */
    private void goToConditions() {
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("url", "https://www.town.example/altres-continguts/proteccio-de-dades/");
        intent.putExtra("title", getString(R.string.title_activity_conditions));
        startActivity(intent);
    }

    /**
     * The current transformation method tells the state: a PasswordTransformationMethod means the
     * text is hidden. Setting null shows plain text and swaps in the visible-eye icon tinted by
     * PCTUtils.setPrimaryColor. Hiding restores a new PasswordTransformationMethod and the
     * untinted hidden-eye icon.
     */
    private void togglePassword() {
        if (mPasswordEditText.getTransformationMethod() instanceof PasswordTransformationMethod) {
            // Show password
            mPasswordEditText.setTransformationMethod(null);
            mImageButtonPassword.setImageBitmap(PCTUtils.setPrimaryColor(getContext(), R.drawable.icon_eye_visible));
        } else {
            // Hide password
            mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
            mImageButtonPassword.setImageResource(R.drawable.icon_eye_hidden);
        }
    }

    /**
     * Chooses the screen after a successful registration; it is reached from the locations
     * callback and from the mStartForResult callback. Without an activity it does nothing.
     */
    private void goToNextScreen() {
        if (getActivity() != null) {
            if (isCitizenRegister) {
                // A user already marked as citizen goes straight to the security list;
                // isUserCitizen is true at this point, so the list starts in citizen mode.
                if (DataManager.getInstance().isUserCitizen()) {
                    // User listed as citizen so we can go directly to security list
                    SecurityListActivity.start(getActivity(), DataManager.getInstance().isUserCitizen());
                    getActivity().finish();
                } else {
                    // Apply for a citizen tag
                    CitizenAlertService.apply(getActivity(), DataManager.getInstance().getCurrentUser().getUserId(),
                            (PCTCitizenAlertError error) -> {
                                // The screen may be gone by the time the answer comes.
                                if (getActivity() == null) return;
                                // A null error means the application was accepted: citizenship is
                                // recorded as requested, SecurityInfoActivity starts with true,
                                // and the host activity finishes. Otherwise, a non-cancelable
                                // alert is shown and the user stays on this screen.
                                if (error == null) {
                                    DataManager.requestCitizenship(getActivity());
                                    SecurityInfoActivity.start(getActivity(), true);
                                    getActivity().finish();
                                } else {
                                    new AlertDialog.Builder(getActivity()).
                                            setCancelable(false).
                                            setTitle(R.string.attention).
                                            setMessage(R.string.citizen_security_request_error).
                                            setPositiveButton(R.string.ok,
                                                    (dialog, which) -> dialog.dismiss()).
                                            show();
                                }
                            });
                }
            } else {
                // Non-citizen registrations end on the complaint form, the same destination as the
                // no-citizen-alerts branch in registerUser.
                PCTUtils.loadFragment(getActivity(), ComplaintFragment.newInstance());
            }
        }
    }

    /**********************************
     * Navigation results - Callbacks *
     **********************************/

    ActivityResultLauncher<Intent> mStartForResult =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // RESULT_OK resumes the post-registration flow through goToNextScreen. Any
                        // other code, including a cancel, finishes the host activity.
                        if(result.getResultCode() == Activity.RESULT_OK) {
                            goToNextScreen();
                        } else {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    });
}
