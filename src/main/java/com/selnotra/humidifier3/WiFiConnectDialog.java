/*
 * Dialog fragment that shows a given message as its title, with a single OK button that just
 * dismisses it.
 */
package com.selnotra.humidifier3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

public class WiFiConnectDialog extends DialogFragment {
    private static final String MSG = "message";

    /**
     * The message is stored in the arguments Bundle, which the fragment gets back when it is
     * recreated, so onCreateDialog reads it from there rather than from a field.
     */
    public static WiFiConnectDialog newInstance(String msg) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(MSG, msg);
        WiFiConnectDialog wifiConnectDialog = new WiFiConnectDialog();
        wifiConnectDialog.setArguments(bundle);
        return wifiConnectDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String msg = (String) getArguments().getSerializable(MSG);
        return new AlertDialog.Builder(getActivity())
                .setTitle(msg)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
