/*
 * Page for editing the web app sync server host. The field is filled from WebAppSyncManager's
 * current host. The save button stores the trimmed entry and then pops this page off the back
 * stack, returning to the page that pushed it.
 */
package com.lantenex.MoneyControl.UI.Settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.Model.WebAppSyncManager;

public class WebAppServerFragment extends BaseSettingsFragment
{
    private EditText serverInput;

    public WebAppServerFragment()
    {
        titleResId = R.string.LOC_Common_WebApp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment__settings__webapp_server, container, false);

        serverInput = (EditText)view.findViewById(R.id.webapp_settings_serverEdit);
        serverInput.setText(WebAppSyncManager.getInstance().getServerHost());

        Button saveServerButton = (Button)view.findViewById(R.id.webapp_settings_serverSaveButton);
        saveServerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String serverName = serverInput.getText().toString().trim();

                // A blank or whitespace-only entry is not stored, so the previous host stays. For
                // example, "  " trims to "" and is skipped.
                if(!serverName.isEmpty())
                {
                    WebAppSyncManager.getInstance().setServerHost(serverName);
                }

                // The page closes whether or not a host was stored.
                getFragmentManager().popBackStack();
            }
        });

        return view;
    }
}
