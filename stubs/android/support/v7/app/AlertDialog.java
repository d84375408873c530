package android.support.v7.app;

// Stand-in for the support library's AlertDialog (served only as an AAR, not under these names)
// as the soundboard screen calls it: a Builder that hands each call on to the framework's
// android.app.AlertDialog.Builder; the negative button is set in its params (field a).

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    /** What the caller sets on the builder directly. */
    public static class Params {
        /** The context the dialog is built with. */
        public final Context a;
        /** Negative button text; no negative button while null. */
        public CharSequence k;
        /** Negative button listener. */
        public DialogInterface.OnClickListener l;

        Params(Context context) {
            a = context;
        }
    }

    public static class Builder {
        public final Params a;
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            a = new Params(context);
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** Sets the message. */
        public Builder b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Sets the positive (OK) button's listener. */
        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Sets the title. */
        public Builder a(int titleRes) {
            builder.setTitle(titleRes);
            return this;
        }

        /** Sets the content view. */
        public Builder a(View view) {
            builder.setView(view);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public android.app.AlertDialog a() {
            if (a.k != null)
                builder.setNegativeButton(a.k, a.l);
            return builder.create();
        }
    }
}
