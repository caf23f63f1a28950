/*
 * Lifecycle callbacks count the started activities to tell when the app returns from the
 * background, and at that moment a stored passcode sets the locked flag. While that flag is set,
 * each resumed activity gets a full-screen dialog built in code; pausing that activity dismisses
 * it, so at most one dialog exists, tied to lockedActivity. The right code entered through unlock
 * clears the flag and removes the dialog. init must run before getStore or unlock, since store is
 * only set there. The store keeps a random salt and a SHA-256 hash of salt plus code, both Base64,
 * in a private preferences file.
 */
package com.lantenex.MoneyControl.Utils.PasscodeLock;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenex.MoneyControl.R;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * App-wide passcode lock. Once init has run, the app is locked whenever it comes to the
 * foreground with a passcode set; the resumed activity is then covered by a full-screen dialog
 * until the right code is entered.
 */
public class PasscodeManager
{
    /**
     * Created lazily by getInstance; all lock state lives on this one instance.
     */
    private static PasscodeManager instance;

    private PasscodeStore store;
    /**
     * Set on a return to the foreground and cleared only by unlock with the right code.
     */
    private boolean locked;
    /**
     * Activities started and not yet stopped, leaving out restarts for configuration changes; zero
     * means the app is in the background.
     */
    private int startedCount;
    /**
     * Set when an activity stops for a configuration change and consumed by the next
     * onActivityStarted, so that restart is not counted twice.
     */
    private boolean changingConfigurations;
    private Dialog lockDialog;
    /**
     * The activity whose window holds lockDialog, or null when no dialog is shown.
     */
    private Activity lockedActivity;

    public static PasscodeManager getInstance()
    {
        if (instance == null)
            instance = new PasscodeManager();
        return instance;
    }

    /**
     * Opens the store and watches the activities. Calling it again only replaces the store.
     */
    public void init(Application application)
    {
        // The store is null only before the first init, so the callbacks are registered once.
        boolean first = (store == null);
        store = new PasscodeStore(application);

        if (first)
        {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
            {
                @Override
                public void onActivityStarted(Activity activity)
                {
                    // A recreated activity (rotation) is not a return to the foreground.
                    if (changingConfigurations)
                    {
                        changingConfigurations = false;
                    }
                    else
                    {
                        // Example: with the app in the background the count is 0, so the first
                        // start with a passcode set locks; a second activity starting on top sees
                        // count 1 and does not lock again.
                        if (startedCount == 0 && store.isEnabled())
                            locked = true;
                        startedCount++;
                    }
                }

                @Override
                public void onActivityResumed(Activity activity)
                {
                    if (locked)
                        showLock(activity);
                }

                @Override
                public void onActivityPaused(Activity activity)
                {
                    // The dialog belongs to this window; it is shown again on the next resume.
                    if (lockedActivity == activity)
                        hideLock();
                }

                @Override
                public void onActivityStopped(Activity activity)
                {
                    // Example: on rotation the old instance stops with a configuration change, the
                    // count stays at 1 and the flag is set; the new instance's start clears the
                    // flag, so no lock.
                    if (activity.isChangingConfigurations())
                        changingConfigurations = true;
                    else
                        startedCount--;
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

                @Override
                public void onActivityDestroyed(Activity activity) { }
            });
        }
    }

    public PasscodeStore getStore()
    {
        return store;
    }

    /**
     * Lifts the lock if the code is right. A wrong code leaves it locked.
     */
    public boolean unlock(String code)
    {
        if (store.check(code))
        {
            locked = false;
            hideLock();
        }
        // Returns whether the app is unlocked afterwards, not whether this code matched.
        return !locked;
    }

    private void showLock(final Activity activity)
    {
        // The same activity resumed with its dialog showing keeps it; a dialog on another activity
        // is dismissed first.
        if (lockDialog != null && lockedActivity == activity)
            return;
        hideLock();

        lockDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // The views take the dialog's dark theme, so their text shows on its black screen.
        Context context = lockDialog.getContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        // 20 dp in pixels, e.g. 40 at density 2.0.
        int padding = (int)(20 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        final TextView prompt = new TextView(context);
        prompt.setId(android.R.id.message);
        prompt.setGravity(Gravity.CENTER);
        prompt.setText(R.string.LOC_Passcode_EnterPasscode);
        content.addView(prompt);

        final EditText codeText = new EditText(context);
        codeText.setId(android.R.id.edit);
        codeText.setGravity(Gravity.CENTER);
        codeText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        content.addView(codeText);

        Button okButton = new Button(context);
        okButton.setId(android.R.id.button1);
        okButton.setText(R.string.LOC_Common_OK);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A wrong code changes the prompt and clears the field; the dialog stays.
                if (!unlock(codeText.getText().toString()))
                {
                    prompt.setText(R.string.LOC_Passcode_WrongPasscode);
                    codeText.setText("");
                }
            }
        });
        content.addView(okButton);

        lockDialog.setContentView(content);
        // Not cancelable, so neither back nor a touch outside dismisses it; back is handled by the
        // key listener.
        lockDialog.setCancelable(false);
        // Back leaves the app instead of uncovering it.
        lockDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Acting only on key up makes one press send the task back once.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                {
                    activity.moveTaskToBack(true);
                    return true;
                }
                return false;
            }
        });
        // Set before show so the pause callback can match this activity.
        lockedActivity = activity;
        lockDialog.show();
    }

    private void hideLock()
    {
        if (lockDialog != null)
            lockDialog.dismiss();
        // Both fields are reset so the next showLock builds a new dialog.
        lockDialog = null;
        lockedActivity = null;
    }

    /**
     * The passcode kept as a salted SHA-256 hash in its own preferences file.
     */
    public static class PasscodeStore
    {
        private static final String SALT_KEY = "PasscodeSalt";
        private static final String HASH_KEY = "PasscodeHash";

        private final SharedPreferences preferences;

        PasscodeStore(Context context)
        {
            preferences = context.getSharedPreferences("Passcode", Context.MODE_PRIVATE);
        }

        public boolean isEnabled()
        {
            // Only the hash key is checked; the salt is read in check.
            return preferences.contains(HASH_KEY);
        }

        /**
         * A null code removes the passcode.
         */
        public void setPasscode(String code)
        {
            if (code == null)
            {
                preferences.edit().remove(SALT_KEY).remove(HASH_KEY).apply();
            }
            else
            {
                // A fresh salt on every call, so storing the same code twice gives different
                // hashes.
                byte[] salt = new byte[16];
                new SecureRandom().nextBytes(salt);
                // Salt and hash are written in one edit so they stay a matching pair.
                preferences.edit()
                        .putString(SALT_KEY, Base64.encodeToString(salt, Base64.NO_WRAP))
                        .putString(HASH_KEY, Base64.encodeToString(hash(salt, code), Base64.NO_WRAP))
                        .apply();
            }
        }

        public boolean check(String code)
        {
            String salt = preferences.getString(SALT_KEY, null);
            String stored = preferences.getString(HASH_KEY, null);
            // Without a stored passcode, or with a null code, check always fails.
            if (salt == null || stored == null || code == null)
                return false;
            // MessageDigest.isEqual compares the whole arrays, not stopping at the first differing
            // byte.
            return MessageDigest.isEqual(Base64.decode(stored, Base64.NO_WRAP),
                    hash(Base64.decode(salt, Base64.NO_WRAP), code));
        }

        private static byte[] hash(byte[] salt, String code)
        {
            try
            {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(salt);
                // The digest covers the salt bytes followed by the code's UTF-8 bytes.
                return digest.digest(code.getBytes("UTF-8"));
            }
            catch (Exception e)
            {
                // Checked exceptions from the algorithm lookup or encoding are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }
}
