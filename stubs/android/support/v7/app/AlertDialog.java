package android.support.v7.app;

// Stand-in for the support library's AlertDialog (served only as an AAR, not under these names)
// as the soundboard screen calls it: a Builder whose calls are gathered in its params (field a)
// and then handed on to the framework's android.app.AlertDialog.Builder by a().

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    /** What the builder has been given so far. */
    public static class Params {
        /** The context the dialog is built with. */
        public final Context a;
        /** Negative button text; no negative button while null. */
        public CharSequence k;
        /** Negative button listener. */
        public DialogInterface.OnClickListener l;

        int titleRes;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;

        Params(Context context) {
            a = context;
        }
    }

    public static class Builder {
        public final Params a;

        public Builder(Context context) {
            a = new Params(context);
        }

        /** Sets the message. */
        public Builder b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Sets the positive (OK) button's listener. */
        public Builder a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        /** Sets the title. */
        public Builder a(int titleRes) {
            a.titleRes = titleRes;
            return this;
        }

        /** Sets the content view. */
        public Builder a(View view) {
            a.view = view;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public android.app.AlertDialog a() {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(a.a);
            if (a.titleRes != 0)
                builder.setTitle(a.titleRes);
            if (a.message != null)
                builder.setMessage(a.message);
            if (a.view != null)
                builder.setView(a.view);
            if (a.positiveListener != null)
                builder.setPositiveButton(android.R.string.ok, a.positiveListener);
            if (a.k != null)
                builder.setNegativeButton(a.k, a.l);
            builder.setOnCancelListener(a.cancelListener);
            return builder.create();
        }
    }
}
