/*
 * Shows the contact app install screen and forwards taps on its install button and learn-more area
 * to the host activity through ContactInstallListener. Views are looked up in onCreateView, and
 * click handlers are attached later in onActivityCreated, when both the views and the listener
 * exist.
 */
package com.sellevex.estorage;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.afteroffice.estorage.R;

public class InstallAppFragment extends Fragment{
    private ContactInstallListener listener;
    private Button installButton;
    private FrameLayout learnMoreLayout;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_appinfo_install, container, false);
        installButton = (Button) view.findViewById(R.id.installContactAppBtn);
        learnMoreLayout = (FrameLayout) view.findViewById(R.id.learnMoreEcontact);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ContactInstallListener, or this cast throws
        // ClassCastException when the fragment attaches.
        listener = (ContactInstallListener) context;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By the time this runs, onAttach has set listener and onCreateView has found both views,
        // so the handlers can use them.
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onInstallApp();
            }
        });
        learnMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLearnMore();
            }
        });
    }



}
