/*
 * Static helpers that show toasts, an inline message view, a shared progress dialog, yes/no
 * questions and a one-button message. Every method except displayMessage casts the given Context
 * to Activity, so callers must pass an activity. The progress dialog is one static instance:
 * setProgressDialog creates or reuses it, and dismissProgressDialog clears it. Yes/no answers go
 * back through a Handler message, so handleYesNo runs on the handler's looper rather than inside
 * the click callback.
 */
package com.lanvavel.slidybook.tools.global;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavel.slidybook.R;

/**
 * Fonctions statiques affichant un message à l'utilisateur
 */
public class GlobalDialog {

    /**
     * One progress dialog shared by the whole app. It stays tied to the context that created it
     * until dismissProgressDialog clears it, or a later call finds that activity finishing.
     */
    private static ProgressDialog progressDialog;

    /**
     * Affiche un toast contenant un message
     */
    public static void showMessage(final Context context, final String message) {
        // A null context is silently ignored. runOnUiThread lets background callbacks, such as the
        // billing setup callback, show the toast.
        if (context != null)
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
    }

    /**
     * The view is inflated and filled on the calling thread, and only the addView is posted to the
     * UI thread. The returned layout may therefore not be attached yet when this method returns. A
     * null context gives null.
     */
    public static LinearLayout showMessageWithLayout(final Context context, final String message, final ViewGroup parent) {
        final LinearLayout layout;
        if (context != null) {
            layout = (LinearLayout) LinearLayout.inflate(context, R.layout.layout_border_radius_green, null);
            final TextView tvInfos = ((TextView) layout.findViewById(R.id.layout_border_radius_green_tvMessage));
            tvInfos.setText(message);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                    // These margins are raw pixels, not density-independent units.
                    rlp.setMargins(20, 0, 20, 0);
                    parent.addView(layout, rlp);
                }
            });

            return layout;

        }

        return null;
    }

    /**
     * Crée la popup de progression
     */
    public static void setProgressDialog(final Context context, final int res) {
        // Resolves the string resource and uses the String overload, so reuse rules are the same
        // for both.
        setProgressDialog(context, context.getString(res));
    }

    /**
     * Crée la popup de progression
     */
    public static void setProgressDialog(final Context context, final String text) {

        // An existing dialog is reused, so later calls only change the message. The original
        // context is kept until its activity finishes: its window goes, so a new dialog is made.
        if (progressDialog == null || progressDialog.getOwnerActivity().isFinishing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setOwnerActivity((Activity) context);
        }

        // Message, touch-outside and cancel settings are applied on every call, including when the
        // dialog is reused.
        progressDialog.setMessage(text);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        // Checks the activity just passed in, not the dialog's owner, so a reused dialog is not
        // shown again if the calling activity is finishing.
        if (!progressDialog.isShowing() && !((Activity) context).isFinishing()) progressDialog.show();

    }

    /**
     * Supprime la popup de progression
     */
    public static void dismissProgressDialog() {
        // Exceptions from dismiss are swallowed, and the field is set to null either way, so the
        // next setProgressDialog always builds a new dialog.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        } catch (Exception e) {

        }
        progressDialog = null;
    }

    /**
     * Création de la popup QCM
     */
    public static void setYesNoQuestion(Context context, String question, YesNoHandler handler) {
        // Passing null labels selects the common yes and no strings.
        setYesNoQuestion(context, question, null, null, handler);
    }

    /**
     * Création de la popup QCM
     */
    public static void setYesNoQuestion(Context context, String question, String labelNo, String labelYes, YesNoHandler handler) {
        AlertDialog.Builder yesno_box;
        final YesNoHandler finalHandler = handler;

        yesno_box = new AlertDialog.Builder(context);
        yesno_box.setMessage(question);
        yesno_box.setPositiveButton((labelYes == null ? context.getResources().getString(R.string.common_yes) : labelYes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The answer is not handled here. It is stored in the handler and posted as a
                // message.
                finalHandler.sendYesNo(true);
            }

        });
        yesno_box.setNegativeButton((labelNo == null ? context.getResources().getString(R.string.common_no) : labelNo), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finalHandler.sendYesNo(false);
            }

        });

        // A finishing activity gets no dialog, and the handler then never receives an answer.
        if (!((Activity) context).isFinishing()) {
            yesno_box.show();
        }
    }

    /**
     * Builds on App's current activity, which must be set. The single button is labelled with the
     * common yes string.
     */
    public static void displayMessage(String msg, final GlobalDialogListener globalDialogListener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(App.getCurrentActivity());
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton(App.getContext().getResources().getString(R.string.common_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both the button and a cancel by back press call onClose, so the listener hears
                // about the close whichever way the dialog ends.
                globalDialogListener.onClose();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                globalDialogListener.onClose();
            }
        });
        if (!App.getCurrentActivity().isFinishing()) alertDialog.show();
    }

    public interface GlobalDialogListener {
        void onClose();
    }

    /**
     * Bound to the looper of the thread that created it, which is where handleYesNo runs.
     */
    public static abstract class YesNoHandler extends Handler {
        boolean isYes;

        public void sendYesNo(boolean val) {
            // The answer lives in a field rather than in the message, so if two answers are sent
            // before handling, both messages deliver the later value.
            isYes = val;
            sendEmptyMessage(0);
        }

        @Override
        public void handleMessage(Message msg) {
            handleYesNo(isYes);
        }

        public abstract void handleYesNo(boolean isYes);
    }

}
