/*
 * Decides at launch whether to skip the login form; otherwise it checks the form and sends the
 * credentials to AuthService. Both a saved session and a successful login end in openStorage.
 * openStorage starts Explorer as the only screen of a new task and closes this one, so back never
 * returns to the login form.
 */
package com.sellevex.estorage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.model.AuthModel;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.service.AuthService;
import com.sellevex.estorage.tasks.Callback;
import com.sellevex.fileapi.AppUtils;

/**
 * The launcher and login screen. With stay-logged-in on and a saved session it goes straight to
 * the storage browser; otherwise it shows the user name and password form.
 */
public class MainActivity extends Activity {
    private EditText usernameInput;
    private EditText passwordInput;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountManager accounts = AccountManager.getInstance();
        // All three must hold: the switch alone is not enough when nothing is saved or when
        // AccountManager has marked the session expired. The return skips setContentView, so the
        // form never shows.
        if (accounts.isStayLoggedIn() && accounts.getAuthData() != null && !accounts.isExpired()) {
            openStorage();
            return;
        }
        setContentView(R.layout.login);
        usernameInput = (EditText) findViewById(R.id.loginUsername);
        passwordInput = (EditText) findViewById(R.id.loginPassword);
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // The user name is trimmed, so a name of only spaces counts as empty; the password is kept
        // exactly as typed, spaces included.
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            AppUtils.showAlertIfActive(this, getString(R.string.error_title), getString(R.string.login_fields_required));
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.Loading) + "...");
        // Not cancelable, so a second login cannot be started while the first runs; only the
        // callback dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        AuthModel model = new AuthModel(username, getString(R.string.service_name), password);
        AuthService.getInstance().authenticate(model, new Callback<AuthData>() {
            @Override
            public void onResult(String errorMsg, Exception e, AuthData authData) {
                // The activity may have closed while the request ran; the result is then dropped
                // without touching the dialog.
                if (isFinishing()) return;
                progressDialog.dismiss();
                if (authData != null) {
                    openStorage();
                } else {
                    // When the service gives no message, the generic connection error is shown
                    // instead.
                    AppUtils.showAlertIfActive(MainActivity.this, getString(R.string.error_title),
                            errorMsg != null ? errorMsg : getString(R.string.connection_error_mess));
                }
            }
        });
    }

    private void openStorage() {
        Intent intent = new Intent(this, Explorer.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
