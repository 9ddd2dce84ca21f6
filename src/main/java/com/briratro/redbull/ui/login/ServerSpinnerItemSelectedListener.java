/*
 * Applies the server picked in the login spinner: the chosen position indexes
 * AuthManager.getServerUrls, and that URL is handed to RestService. The first callback after each
 * LoginActivity resume is skipped through the shared spinnerFirstClick flag.
 */
package com.briratro.redbull.ui.login;

import android.view.View;
import android.widget.AdapterView;

import com.briratro.redbull.auth.AuthManager;
import com.briratro.redbull.rest.service.RestService;

class ServerSpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

    final LoginActivity loginActivity;

    ServerSpinnerItemSelectedListener(LoginActivity loginActivity){
        this.loginActivity = loginActivity;
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
        if (!loginActivity.spinnerFirstClick) {
            final String[] servers = AuthManager.getServerUrls();
            // Positions past the end of the URL array are ignored.
            if (pos < servers.length && pos < servers.length) {
                final String serverUrl = servers[pos];
                RestService.getInstance().setServerSelectedByUser(serverUrl);
            }
        }
        // Cleared after every callback, so only the first one after a resume is skipped.
        loginActivity.spinnerFirstClick = false;
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }
}
