/*
 * Shows one shortcut, an Account looked up in the template registry by the GUID string in its
 * arguments, with its name, icon and amount, and books a transaction from it when Apply is
 * pressed. newInstance stores the GUID, onCreate resolves it and dismisses when nothing is found,
 * onCreateDialog builds the AlertDialog, and onStart takes over the Apply button. Apply either
 * shows the trial limit hint or saves a transaction on a thread-pool AsyncTask while a two-stage
 * scale animation swaps the amount for a checkmark. After that the listener is told the booking
 * happened and the dialog closes; Edit instead reports a request to edit.
 */
package com.lantenex.MoneyControl;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.lantenex.MoneyControl.Common.Model.Account;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.Transaction;
import com.lantenex.MoneyControl.Common.preferences.AppSettings2;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;
import com.lantenex.MoneyControl.UI.Common.IAPActivity;
import com.lantenex.util.DateUtils;

import java.util.UUID;

public class ShortcutDialog extends DialogFragment {
    /**
     * Within this class the listener is called with only two combinations: Edit gives booked false
     * and edit true, Apply gives booked true and edit false. Cancel does not call it.
     */
    public interface ShortcutListener {
        /**
         * Called as soon as a shortcut booking action has occurred.
         * @param account       The shortcut that has been used
         * @param booked        Whether a booking occurred, if false: abort
         * @param edit          Whether the user wants to edit the shortcut
         */
        void onShortcutAction(Account account, boolean booked, boolean edit);
    }

    /**
     * Kept as fields because the animation callbacks started from onStart reach these views long
     * after onCreateDialog returns.
     */
    private TextView nameView, valueView;
    private View valueContainer;
    private View checkView;
    /**
     * Set in onCreate; when it stays null the dialog is never built.
     */
    private Account shortcut;

    /**
     * Optional; every call site checks it for null.
     */
    private ShortcutListener listener;

    public static ShortcutDialog newInstance(Account shortcut) {
        ShortcutDialog fragment = new ShortcutDialog();

        Bundle args = new Bundle();
        // Without a shortcut no GUID is stored, so onCreate finds nothing and dismisses.
        if(shortcut != null) {
            args.putString("shortcutGUID", shortcut.getGuid().toString());
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);

        // A missing GUID gives null here, and UUID.fromString then throws; that and any lookup
        // failure are caught, leaving shortcut null.
        String guid = getArguments().getString("shortcutGUID", null);
        try {
            UUID shortcutGUID = UUID.fromString(guid);
            this.shortcut = DatabaseManager.peekInstance().getTemplateRegistry().getById(shortcutGUID);
        } catch (Exception ex) {
            // ignore, nothing to load
        }
        // Without a shortcut there is nothing to show, so no dialog is built and the fragment goes.
        if (this.shortcut == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    public void setListener(ShortcutListener listener) {
        this.listener = listener;
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses shortcut without a null check; this holds because onCreate turns off showsDialog
        // when it is null, so this method is not reached.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        // Get the layout inflater
        LayoutInflater inflater = this.getActivity().getLayoutInflater();

        // Inflate the layout for the dialog
        View dialogView = inflater.inflate(R.layout.fragment__main__shortcutbox, null);
        builder.setView(dialogView);
        builder.setTitle(R.string.LOC_Common_Shortcut);

        // Look up the UI element
        nameView = (TextView)dialogView.findViewById(R.id.scbNameTextView);
        valueContainer = dialogView.findViewById(R.id.scbValueContainer);
        valueView = (TextView)dialogView.findViewById(R.id.scbValueTextView);
        checkView = dialogView.findViewById(R.id.scbCheckImageView);
        // The checkmark stays hidden until the first animation stage ends.
        checkView.setVisibility(View.INVISIBLE);

        // Fill values
        nameView.setText(this.shortcut.getName());
        int iconResId = DatabaseManager.peekInstance().getIconResId(this.shortcut.getIconGuid());
        nameView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);

        MoneyFormat.showAmount(this.shortcut.getBalance(), valueView, false, false);

        // Add action buttons
        builder.setPositiveButton(R.string.LOC_Common_Apply, null);
        // Apply was given no listener just above; onStart attaches its own click handler so the
        // dialog is not closed before the animation runs.
        builder.setNegativeButton(R.string.LOC_Common_Cancel, null);
        // Edit reports booked false and edit true; as a normal AlertDialog button it also closes
        // the dialog.
        builder.setNeutralButton(R.string.LOC_Common_Edit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // edit shortcut
                if(ShortcutDialog.this.listener != null) {
                    ShortcutDialog.this.listener.onShortcutAction(ShortcutDialog.this.shortcut, false, true);
                }
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog is null when showsDialog was turned off for a missing shortcut, so nothing is
        // wired then.
        AlertDialog dialog = (AlertDialog) getDialog();
        if(dialog != null)
        {
            // Setting the button's own OnClickListener replaces the AlertDialog handling that
            // would close the dialog, so closing happens only through dismiss after the animation.
            Button applyButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // If the trial booking limit is reached, offer the upgrade; otherwise record the shortcut and show the apply effect
                    AppSettings2 settings = AppSettings2.getInstance();
                    // With the limit reached nothing is booked and the button stays enabled; a
                    // hint dialog offers the in-app purchase screen or OK.
                    if(settings.isBookingLimitReached()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getActivity().getString(R.string.LOC_Common_Hint));
                        builder.setMessage(getActivity().getString(R.string.LOC_Msg_TrialVersionBookingsLimit));
                        builder.setPositiveButton(getActivity().getString(R.string.LOC_IAP_PremiumUpgrade_Buy), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Bring up IAP activity
                                Intent intent = new Intent(ShortcutDialog.this.getActivity(), IAPActivity.class);
                                ShortcutDialog.this.getActivity().startActivity(intent);
                            }
                        });
                        builder.setNeutralButton(R.string.LOC_Common_OK, null);
                        builder.show();
                    } else {
                        // One booking per dialog: a second tap while the effect runs books nothing.
                        v.setEnabled(false);
                        // Post an asynchronous task to register the shortcut action
                        new AsyncTask<Account, Void, Void>() {
                            // Books only the first shortcut passed and skips it silently when
                            // there is no transaction ledger. The transaction copies value,
                            // category, account, person, group and account type, is dated now and
                            // is marked as not a transfer.
                            protected Void saveTransaction(Account... params) {
                                if(params != null && params.length > 0)
                                {
                                    // Nonempty parameter list, record first shortcut
                                    if(DatabaseManager.peekInstance().getTransactionLedger() != null)
                                    {
                                        // Post transaction
                                        Account template = params[0];
                                        Transaction booking = new Transaction();
                                        // Mirror shortcut data
                                        booking.setValue(template.getBalance());
                                        booking.setDate(DateUtils.now());
                                        booking.setCategory(template.getCategory());
                                        booking.setAccount(template.getAccount());
                                        booking.setPerson(template.getPerson());
                                        booking.setGroup(template.getGroup());
                                        booking.setAccountType(template.getAccountType());
                                        booking.setTransfer(false);

                                        DatabaseManager.peekInstance().getTransactionLedger().saveTransaction(booking);
                                    }
                                }

                                return null;
                            }

                            @Override
                            protected Void doInBackground(Account... shortcut) {
                                // Runs on the thread pool, so saving happens alongside the
                                // animation; nothing makes the later listener call wait for the
                                // save to finish.
                                return saveTransaction(shortcut);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ShortcutDialog.this.shortcut);

                        // Remove value, replace with checkmark

                        // Apply effect
                        ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.0f);
                        // Stage one shrinks the value container from full size to zero over 400 ms
                        // after a 300 ms delay, with the anticipate interpolator. With stage two's
                        // 600 ms and the final 500 ms delay, the listener is called about 1800 ms
                        // after the tap.
                        anim.setInterpolator(new AnticipateInterpolator());
                        anim.setDuration(400);
                        anim.setStartDelay(300);
                        anim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // continue animation
                                ShortcutDialog.this.valueView.setVisibility(View.INVISIBLE);
                                ShortcutDialog.this.checkView.setVisibility(View.VISIBLE);

                                ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
                                // Stage two grows the container from zero to full size over 600
                                // ms; the overshoot interpolator briefly passes full size before
                                // settling.
                                anim.setInterpolator(new OvershootInterpolator());
                                anim.setDuration(600);
                                anim.setStartDelay(0);
                                anim.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Send "applied" event with a slight delay to the listener, then close dialog
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Reports the booking to the listener, if one is
                                                // set, before the dialog closes.
                                                if(ShortcutDialog.this.listener != null) {
                                                    ShortcutDialog.this.listener.onShortcutAction(ShortcutDialog.this.shortcut, true, false);
                                                }

                                                // Close dialog
                                                ShortcutDialog.this.dismiss();
                                            }
                                        }, 500);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }
                                });
                                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        // Both scale listeners apply the animated value to X and Y
                                        // alike, so the container scales evenly about its pivot.
                                        float scaleValue = (float) animation.getAnimatedValue();
                                        ShortcutDialog.this.valueContainer.setScaleX(scaleValue);
                                        ShortcutDialog.this.valueContainer.setScaleY(scaleValue);
                                    }
                                });
                                anim.start();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }
                        });
                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                // Drives stage one's shrink; at its end the value is zero and
                                // onAnimationEnd starts stage two.
                                float scaleValue = (float) animation.getAnimatedValue();
                                ShortcutDialog.this.valueContainer.setScaleX(scaleValue);
                                ShortcutDialog.this.valueContainer.setScaleY(scaleValue);
                            }
                        });
                        anim.start();
                    }
                }
            });
        }
    }
}
