/*
 * Builder setters store text and listeners and return the builder for chaining. create then asks
 * the overridable newDialog for an empty dialog and fills it with a vertical layout of title,
 * message and a button row, all built in code. Setters that take a resource id resolve the string
 * at once through the builder's context, and a later call replaces the earlier value. Each create
 * call builds new views, so one builder can make several dialogs with the same content.
 */
package com.tortetec;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Notice dialog (title, message, negative and positive button) made by its Builder, used for the
 * privacy consent and the camera-side confirmations. The views are built in code; the message may
 * hold ClickableSpans, which stay clickable. A button calls its listener with this dialog and
 * DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, and the listener decides whether to dismiss;
 * a button without a listener only dismisses, one without text is not shown. Touching outside
 * does not close it, so consent needs a button.
 */
public class CustomNoticeDialog extends Dialog {
    private String TAG = "CustomNoticeDialog";

    public CustomNoticeDialog(Context context) {
        super(context);
    }

    public static class Builder {
        /**
         * Protected so that a subclass's newDialog can build its own dialog with it, as
         * CustomDialogHint does.
         */
        protected final Context context;
        private String title;
        private CharSequence message;
        /**
         * A null title or message hides its view, and a null button text hides that button; a null
         * listener makes its button only dismiss.
         */
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int title) {
            // getString throws Resources.NotFoundException for an id that names no string.
            this.title = context.getString(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int message) {
            this.message = context.getString(message);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = context.getString(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = context.getString(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * The dialog that create fills in; the notice ignores touches outside it.
         */
        protected CustomNoticeDialog newDialog() {
            CustomNoticeDialog dialog = new CustomNoticeDialog(context);
            // An override of newDialog skips this call, as CustomDialogHint's does.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        public CustomNoticeDialog create() {
            final CustomNoticeDialog dialog = newDialog();
            // This must come before setContentView further down, because a window feature cannot
            // be requested once content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // For example, at density 2.0 this is 16 * 2.0 + 0.5 = 32.5, truncated to 32 px; at
            // density 1.5 it is 24.5, truncated to 24 px.
            int pad = dp(16);

            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            // The bottom padding is half the others, e.g. 16 px when pad is 32, because the
            // buttons sit there.
            root.setPadding(pad, pad, pad, pad / 2);

            TextView tvTitle = new TextView(context);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
            tvTitle.setGravity(Gravity.CENTER);
            if (title != null) {
                tvTitle.setText(title);
            } else {
                tvTitle.setVisibility(View.GONE);
            }
            // The view is added even when GONE, so the layout always holds title, message and
            // buttons in that order.
            root.addView(tvTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView tvMessage = new TextView(context);
            tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tvMessage.setPadding(0, pad, 0, pad);
            if (message != null) {
                tvMessage.setText(message);
                // Makes the ClickableSpans of the message react to taps.
                tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
                // Without this, a tapped span keeps the highlight background that
                // LinkMovementMethod draws.
                tvMessage.setHighlightColor(Color.TRANSPARENT);
            } else {
                tvMessage.setVisibility(View.GONE);
            }
            root.addView(tvMessage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            // The negative button is added first, so it sits on the left. Width 0 with weight 1
            // makes the shown buttons split the row equally; a GONE button takes no space, so a
            // single button fills the row.
            buttons.addView(button(dialog, negativeButtonText, negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            buttons.addView(button(dialog, positiveButtonText, positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;
        }

        /**
         * Returns a GONE button rather than null when text is null, so create can add both buttons
         * without checks.
         */
        private Button button(final Dialog dialog, String text, final DialogInterface.OnClickListener listener, final int which) {
            Button button = new Button(context);
            if (text == null) {
                button.setVisibility(View.GONE);
                return button;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The dialog is not dismissed here, so a listener that wants it closed
                        // must call dismiss itself.
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            return button;
        }

        private int dp(int value) {
            // Adding 0.5 before the int cast rounds a positive product to the nearest pixel
            // instead of truncating it.
            return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
        }
    }
}
