/*
 * Signs in against the fallback auth host by posting the user name, service and password as form
 * fields and asking for JSON. The "login" object of the reply is mapped onto AuthData with Gson.
 * The callback gets the AuthData on status "ok", the server's description on any other status, and
 * a connection error message when there is no status.
 */
package com.sellevex.estorage.tasks;

import android.content.Context;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.afteroffice.estorage.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sellevex.fileapi.ServerConfig;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.model.AuthModel;
import com.sellevex.estorage.util.UrlBuilder;

import java.nio.charset.Charset;

public class LoginRequest {

    /**
     * Built once when the class loads, so ServerConfig must already hold the fallback host and
     * path by then, and later changes to them are not picked up.
     */
    static String LOGIN_URL = UrlBuilder.buildUrl(ServerConfig.getInstance().fallbackAuthHost, ServerConfig.getInstance().fallbackAuthLoginPath, false);

    private AuthModel authModel;

    public  LoginRequest(AuthModel authModel) {
        this.authModel = authModel;
    }

    public void login(final Context context, final Callback<AuthData> callback) {

        Ion.getDefault(context)
                .build(context)
                .load("POST", LOGIN_URL)
                .setBodyParameter("name", authModel.username)
                .setBodyParameter("format", "json")
                .setBodyParameter("service", authModel.service)
                .setBodyParameter("pswd", authModel.password)
                .asJsonObject(Charset.forName("UTF-8"))
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject jsonObject) {
                        if (e != null) {
                            // A transport failure sends both a readable message and the exception,
                            // with no data.
                            callback.onResult(context.getString(R.string.connection_error_mess), e, null);

                        } else if (jsonObject != null) {
                            // When the reply has no "login" member this is null, and Gson then
                            // yields null, which leads to the connection error branch.
                            JsonObject loginObject = jsonObject.getAsJsonObject("login");

                            Gson gson = new Gson();
                            AuthData authData = gson.fromJson(loginObject, AuthData.class);

                            if (authData != null && authData.status != null) {
                                // The status is compared exactly, so "OK" or "ok " counts as a
                                // failure and reports the description.
                                if (authData.status.equals("ok"))
                                    callback.onResult(null, null, authData);
                                else
                                    callback.onResult(authData.description, null, null);

                            } else {
                                callback.onResult(context.getString(R.string.connection_error_mess), null, null);
                            }
                        }
                    }
                });
    }
}
