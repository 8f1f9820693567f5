package com.tortetec;

import android.content.Context;

/**
 * Confirmation dialog (title, message, negative and positive button) made by its Builder: the
 * same dialog as CustomNoticeDialog, except that a touch outside closes it.
 */
public class CustomDialogHint extends CustomNoticeDialog {

    public CustomDialogHint(Context context) {
        super(context);
    }

    public static class Builder extends CustomNoticeDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        protected CustomNoticeDialog newDialog() {
            return new CustomDialogHint(context);
        }

        @Override
        public CustomDialogHint create() {
            return (CustomDialogHint) super.create();
        }
    }
}
