/*
 * Info page for the web app. It shows one of two info panels depending on
 * AppSettings.isSupported(), and it has two buttons, one opening a mail chooser and one opening
 * the info web page. onCreateView inflates the layout and wires both buttons, and each button
 * turns a missing handling app into a toast. onResume shows a hint dialog only while AppSettings
 * reports the hint as not yet shown, then records it as shown. WebAppSettingsFragment reads the
 * same flag.
 */
package com.lantenex.MoneyControl.UI.Settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;

import java.util.Locale;

public class WebAppInfoFragment extends BaseSettingsFragment
{
    public WebAppInfoFragment()
    {
        titleResId = R.string.LOC_Common_WebApp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment__settings__webapp_info, container, false);
        View publicView = view.findViewById(R.id.webapp_settings_info_public);
        View prepublicView = view.findViewById(R.id.webapp_settings_info_prepublic);

        // Exactly one panel is visible: the public one when supported, the prepublic one
        // otherwise. GONE also removes the hidden panel from the layout, so it takes no space.
        publicView.setVisibility(AppSettings.isSupported() ? View.VISIBLE : View.GONE);
        prepublicView.setVisibility(!AppSettings.isSupported() ? View.VISIBLE : View.GONE);

        Button mailButton = (Button)view.findViewById(R.id.webapp_settings_info_mailButton);

        mailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ACTION_SENDTO with a mailto URI limits handlers to mail apps, and the chooser
                // lets the user pick one. If no activity can take it, ActivityNotFoundException is
                // caught and a short toast is shown instead of crashing.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "info@moneyapp.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "MoneyControl WebApp (Android)");

                try
                {
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.LOC_Common_SendMail)));
                }
                catch (android.content.ActivityNotFoundException ex)
                {
                    Toast.makeText(getActivity(), getString(R.string.LOC_Common_NoMailClientInstalled), Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button webPageButton = (Button)view.findViewById(R.id.webapp_settings_info_webpageButton);

        webPageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Only a device language of exactly "de" switches to the German page. For
                    // example, a German locale gives "de" and selects it, while "en" or "fr" keep
                    // the default URL.
                    String language = Locale.getDefault().getLanguage();
                    String url = "https://www.moneyapp.example/info?os=android";
                    if((language.equals("de")))
                    {
                        url = "https://www.moneyapp.example/de/info?os=android";
                    }
                    // If no app can handle ACTION_VIEW for the URL, startActivity throws, and the
                    // catch below shows a long toast.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                catch (android.content.ActivityNotFoundException ex)
                {
                    Toast.makeText(getActivity(), "No application can handle this request. Please install a webbrowser", Toast.LENGTH_LONG).show();
                }
            }
        });
        TextView infoTextView = (TextView)view.findViewById(R.id.webapp_settings_info_text);
        if(AppSettings.isSupported())
        {
            infoTextView.setText(R.string.LOC_WebApp_Info);
        }
        else
        {
            infoTextView.setText(R.string.LOC_WebApp_Info);
        }
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The flag is set before the dialog is built, so later resumes skip the hint even if this
        // dialog is closed without a tap.
        if(!AppSettings.isDropboxHintShown())
        {
            AppSettings.setDropboxHintShown(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.LOC_Common_Hint));
            builder.setMessage(getString(R.string.LOC_WebApp_DropboxAvailableHint));
            builder.setPositiveButton(R.string.LOC_Common_OK, null);
            builder.show();
        }
    }
}
