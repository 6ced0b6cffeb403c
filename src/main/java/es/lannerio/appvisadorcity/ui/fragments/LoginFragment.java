/*
 * Signs a user in and sends them on to the complaint screen or to the citizen security screens.
 * onAttach reads the citizen-login flag from the arguments. onCreateView wires the buttons and, if
 * a user is already stored in DataManager, fills in their credentials and logs in at once.
 * loginUser checks the fields and calls UserService.login. On success it either loads
 * ComplaintFragment directly or first fetches the user's locations and then calls goToNextScreen.
 * goToNextScreen picks the destination from isCitizenLogin and the user's citizen status.
 */
package es.lannerio.appvisadorcity.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.services.CitizenAlertService;
import es.lannerio.appvisadorcity.services.UserService;
import es.lannerio.appvisadorcity.ui.activities.SecurityInfoActivity;
import es.lannerio.appvisadorcity.ui.activities.SecurityListActivity;
import es.lannerio.appvisadorcity.ui.activities.WebActivity;
import es.lannerio.appvisadorcity.utils.PCTUtils;

public class LoginFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the citizen-login flag and onAttach reads it back.
     */
    private static final String ARG_CITIZEN_LOGIN = "cat.llinarsdelvalles.app:CitizenLogin";

    private TextView mEmailTextView = null;
    private TextView mPasswordTextView = null;
    /**
     * Chooses the branch taken in goToNextScreen and is passed on to RegisterFragment; it stays
     * false when the fragment has no arguments or no activity at attach time.
     */
    private boolean isCitizenLogin = false;


    public LoginFragment() {
    }

    public static LoginFragment newInstance(boolean citizenLogin) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putBoolean(ARG_CITIZEN_LOGIN, citizenLogin);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        mEmailTextView = view.findViewById(R.id.editEmail);
        mPasswordTextView = view.findViewById(R.id.editPasword);

        Button loginButton = view.findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(v -> loginUser());
        View registerButton = view.findViewById(R.id.btnRegister);
        registerButton.setOnClickListener(v -> goToRegister());
        View forgetButton = view.findViewById(R.id.btnForget);
        forgetButton.setOnClickListener(v -> goToForgetPassword());
        // When the primary colour counts as light, the login button text is switched to black so
        // it stays readable against that colour.
        if(PCTUtils.isLight(R.color.colorPrimary)){
            loginButton.setTextColor(getResources().getColor(android.R.color.black));
        }

        //Si ja tinguem un usuari logejat el redireccionem o no...
        if (DataManager.getInstance().isUserLogged()) {
            // The stored user's email and password are put back into the fields and loginUser runs
            // immediately, so a returning user goes through validation and the server login
            // without typing anything.
            mEmailTextView.setText(DataManager.getInstance().getCurrentUser().getEmail());
            mPasswordTextView.setText(DataManager.getInstance().getCurrentUser().getPassword());
            loginUser();
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(getActivity() != null){
            getActivity().setTitle(R.string.title_access);
            if(getArguments() != null){
                // onAttach runs before onCreateView, so the flag is already set when the automatic
                // login started in onCreateView reaches goToNextScreen.
                isCitizenLogin = getArguments().getBoolean(ARG_CITIZEN_LOGIN);
            }
        }
    }

    private void loginUser(){
        // Both values are trimmed before validation and login, so a password made only of spaces
        // becomes empty and is rejected by validate.
        String email = mEmailTextView.getText().toString().trim();
        String password = mPasswordTextView.getText().toString().trim();
        if(validate(email, password)){
            if (getActivity() != null){
                // Indeterminate and not cancelable by the user (last argument false); the dialog
                // is handed to UserService.login together with the credentials.
                ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.loading), true, false);
                UserService.login(getActivity(), progressDialog, email, password, response -> {
                    // Only a null response counts as success here; any non-null response shows the
                    // non-existent-user toast and stops the flow.
                    if(response != null){
                        //Aquest usuari no és de l'Ajuntament:
                        Toast.makeText(getContext(), R.string.nonexistant_user, Toast.LENGTH_SHORT).show();
                    } else {
                        //Mostrem repost, img i info o anem a la llista d'avisos ciutadans.
                        if (!DataManager.getInstance().hasCitizenAlerts()) {
                            // Without citizen alerts the complaint screen loads directly, skipping
                            // both the locations request and goToNextScreen, so isCitizenLogin has
                            // no effect on this path.
                            PCTUtils.loadFragment(getActivity(), ComplaintFragment.newInstance());
                        } else {
                            // Locations are saved on the current user and persisted only when the
                            // result is non-null and non-empty; goToNextScreen runs in every case,
                            // so an empty or failed request still moves on.
                            UserService.listLocations(getActivity(), locations -> {
                                if(locations != null && !locations.empty()){
                                    DataManager.getInstance().getCurrentUser().setLocations(locations.getLocations());
                                    if(getContext() != null) DataManager.storeUser(getContext());
                                }
                                goToNextScreen();
                            });

                        }
                    }
                });
            }
        }
    }

    /**
     * Picks the screen after a successful login. On the citizen path, a user who is already a
     * citizen goes straight to the security list and the host activity finishes; otherwise the
     * user applies first. Any other login loads the complaint fragment.
     */
    private void goToNextScreen() {
        if(getActivity() != null){
            if(isCitizenLogin){
                if(DataManager.getInstance().isUserCitizen()){
                    SecurityListActivity.start(getActivity(), DataManager.getInstance().isUserCitizen());
                    getActivity().finish();
                } else {
                    // Applies with the current user's id. Success requests citizenship, opens the
                    // security info screen and finishes the activity. Failure keeps the user here
                    // behind a dialog that can only be closed with its button.
                    CitizenAlertService.apply(getActivity(), DataManager.getInstance().getCurrentUser().getUserId(), error -> {
                        // The screen may be gone by the time the answer comes.
                        if (getActivity() == null) return;
                        if (error == null) {
                            DataManager.requestCitizenship(getActivity());
                            SecurityInfoActivity.start(getActivity(), true);
                            getActivity().finish();
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setCancelable(false)
                                    .setTitle(R.string.attention)
                                    .setMessage(R.string.citizen_security_request_error)
                                    .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                                    .show();
                        }
                    });
                }
            } else {
                PCTUtils.loadFragment(getActivity(), ComplaintFragment.newInstance());
            }
        }
    }

    /**
     * Registered as a field initializer, so it exists before the fragment is created, as
     * registerForActivityResult requires. RESULT_OK continues to goToNextScreen. Any other result
     * finishes the host activity but still reports RESULT_OK to its caller.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        int resultCode = result.getResultCode();
        if (resultCode == Activity.RESULT_OK) {
            goToNextScreen();
        } else {
            if(getActivity() != null){
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
    });


    private void goToForgetPassword() {
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("url", "http://citycouncil.example/recordar");
        intent.putExtra("title", getString(R.string.title_activity_forgot_password));
        startActivity(intent);
    }

    /**
     * Checks run in a fixed order and only the first failure is shown as a toast. For example, an
     * empty email reports email_empty even though it also fails the address pattern, and a
     * password is checked only once the email is well formed.
     */
    private Boolean validate(String email, String password) {
        String error = null;
        boolean validEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        boolean emptyEmail = TextUtils.isEmpty(email);
        boolean emptyPass = TextUtils.isEmpty(password);
        if (emptyEmail) {
            error = getString(R.string.email_empty);
        } else if (!validEmail) {
            error = getString(R.string.email_wrong);
        } else if (emptyPass) {
            error = getString(R.string.password_empty);
        }

        boolean valid = false;
        if (error != null) {
            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Anem a la pantalla de registre
     */
    private void goToRegister() {
        // The register screen is added on top of the login view rather than replacing it, and the
        // transaction goes on the back stack so Back returns to login; the citizen flag is carried
        // over.
        RegisterFragment registerFragment = RegisterFragment.newInstance(isCitizenLogin);
        if(getActivity() != null){
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container, registerFragment);
            ft.addToBackStack(null);
            ft.commit();
        }
    }
}
