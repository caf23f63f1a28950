package com.lantenex.MoneyControl.Utils.PasscodeLock;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.UI.Settings.BaseSettingsFragment;

/**
 * Creates or changes the passcode: the code is asked twice and stored only when both entries
 * match. Two that differ are refused and the entry starts over.
 */
public class PasscodeSetupFragment extends BaseSettingsFragment
{
    private TextView prompt;
    private EditText codeText;
    // The first entry, or null while it is being asked.
    private String firstCode;

    public PasscodeSetupFragment()
    {
        titleResId = R.string.LOC_Common_Security;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int)(20 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        prompt = new TextView(getActivity());
        prompt.setId(android.R.id.message);
        prompt.setGravity(Gravity.CENTER);
        prompt.setText(R.string.LOC_Passcode_EnterNewPasscode);
        content.addView(prompt);

        codeText = new EditText(getActivity());
        codeText.setId(android.R.id.edit);
        codeText.setGravity(Gravity.CENTER);
        codeText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        content.addView(codeText);

        Button okButton = new Button(getActivity());
        okButton.setId(android.R.id.button1);
        okButton.setText(R.string.LOC_Common_OK);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submit(codeText.getText().toString());
            }
        });
        content.addView(okButton);

        firstCode = null;
        return content;
    }

    /**
     * One entry: the first is kept, the second must equal it. An empty entry is ignored.
     */
    void submit(String code)
    {
        if (code.length() == 0)
            return;

        codeText.setText("");

        if (firstCode == null)
        {
            firstCode = code;
            prompt.setText(R.string.LOC_Passcode_RepeatPasscode);
        }
        else if (!firstCode.equals(code))
        {
            firstCode = null;
            prompt.setText(R.string.LOC_Passcode_EnterNewPasscode);
            Toast.makeText(getActivity(), R.string.LOC_Passcode_PasscodesDiffer, Toast.LENGTH_SHORT).show();
        }
        else
        {
            PasscodeManager.getInstance().getStore().setPasscode(code);
            Toast.makeText(getActivity(), R.string.LOC_Passcode_Activated, Toast.LENGTH_SHORT).show();
            // Back to the settings list, which rebuilds its security section.
            getActivity().onBackPressed();
        }
    }
}
