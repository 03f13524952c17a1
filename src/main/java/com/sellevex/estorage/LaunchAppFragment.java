/*
 * Shows the contact app launch screen and passes taps on its launch button to the host activity
 * through ContactInstallListener.onLaunchApp.
 */
package com.sellevex.estorage;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.afteroffice.estorage.R;

public class LaunchAppFragment extends Fragment{
    private ContactInstallListener listener;
    private Button launchButton;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_appinfo_launch, container, false);
        launchButton = (Button) view.findViewById(R.id.launchContactAppBtn);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement
        // ContactInstallListener; the field is read only from the click handler.
        listener = (ContactInstallListener) context;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // launchButton was found in onCreateView, which runs before this callback.
        launchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               listener.onLaunchApp();
            }
        });
    }
}
