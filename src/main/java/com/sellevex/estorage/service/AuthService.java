package com.sellevex.estorage.service;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.model.AuthModel;
import com.sellevex.estorage.tasks.Callback;
import com.sellevex.estorage.tasks.LoginRequest;
import com.sellevex.estorage.util.SessionPrefs;

public class AuthService {

  /**
   * initialize keeps the first context it gets and ignores later calls. getInstance returns null
   * until initialize has run.
   */
  static AuthService instance; //  there can only be one at a time
  private Context context;

  public AuthService(Context context) {

    this.context = context;

  }

  public static void initialize(Context context) {

    if (instance == null) {

      instance = new AuthService(context);
    }

  }

  public static AuthService getInstance() {

    return instance;
  }

  public void authenticate(final AuthModel authModel, final Callback<AuthData> callback) {

    new LoginRequest(authModel).login(context, new Callback<AuthData>() {
      @Override
      public void onResult(String errorMsg, Exception e, AuthData authData) {

        if (errorMsg == null && e == null) {
          // success
          authData.hash = SessionPrefs.encrypt(authModel.password);
          authData.service = authModel.service;
          // The data is saved before the caller is notified, so the caller sees the stored record.
          saveAuthData(authData);

          callback.onResult(null, null, authData);
        } else {

          callback.onResult(errorMsg, e, null);

        }

      }
    });

  }

  /**
   * Authenticates again on a background thread with the stored name, service and password. The
   * account is marked expired until a successful result clears it. Nothing is reported if the
   * activity is finishing.
   */
  public void login(final Activity activity, final Callback<AuthData> callback) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        final AuthData authData = AccountManager.getInstance().getAuthData();
        final String password = SessionPrefs.decrypt(authData.hash);
        final AuthModel model = new AuthModel(authData.fullname, authData.service, password);
        AccountManager.getInstance().setExpired(true);
        AuthService.this.authenticate(model, new Callback<AuthData>() {

          @Override
          public void onResult(String errorMsg, Exception e, AuthData authDataWithNewSession) {
            if (!activity.isFinishing()) {
              // An error message means the saved details were rejected, so the user is sent to
              // login. An exception alone is passed on to the caller.
              if (errorMsg != null) {
                // could not authenticate with saved details
                SessionPrefs.redirectToLogin(activity);
              } else if (e != null) {
                // a failed Login attempt happened not as a result of authentication failure
                // propagate the error
                callback.onResult(null, e, null);

              } else {
                AccountManager.getInstance().setExpired(false);
                authDataWithNewSession.service = authData.service;
                callback.onResult(null, null, authDataWithNewSession);
                // update the session and resume normal login

              }
            }
          }
        });
        return null;
      }
    }.execute();
  }

  public static boolean isInvalidProfile(String profileMessage) {
    // Matched by substring, so any message containing the phrase counts as an invalid profile.
    boolean res = profileMessage != null && profileMessage.contains("Invalid user profile");
    return res;
  }

  public void logout() {
    AccountManager.getInstance().logout();
  }

  private void saveAuthData(AuthData authData) {
    AuthData oldAuthData = AccountManager.getInstance().getAuthData();
    // When the user and service both match the stored record, only the session and the password
    // just signed in with are replaced. A null name or service, or any mismatch, replaces the whole
    // record.
    if (oldAuthData != null && authData.fullname != null && authData.fullname.equals(oldAuthData.fullname)) {
      if (authData.service != null && authData.service.equals(oldAuthData.service)) {
        oldAuthData.hash = authData.hash;
        String sessionId = authData.session;
        AccountManager.getInstance().updateSession(sessionId);
        return;
      }
    }

    AccountManager.getInstance().saveAuthData(authData);
  }


}
