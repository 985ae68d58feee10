// Stand-in for ActionSheet (com.baoyz.actionsheet), which no registry here serves: show() lists the buttons in
// a plain dialog; a tap calls onOtherButtonClick(sheet, index), and closing it calls onDismiss(sheet, isCancel).
package com.baoyz.actionsheet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentManager;

public class ActionSheet {

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    private AlertDialog dialog;
    private boolean cancelled = true;

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    public static class Builder {
        private final Context context;
        private final FragmentManager fragmentManager;
        private String cancelButtonTitle = "Cancel";
        private String[] otherButtonTitles = new String[0];
        private boolean cancelableOnTouchOutside;
        private ActionSheetListener listener;

        Builder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            // The fragment manager is only held here; the library's ActionSheet is a Fragment
            // shown through it, not a plain dialog.
            this.fragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            this.cancelButtonTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            this.otherButtonTitles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            this.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public ActionSheet show() {
            final ActionSheet sheet = new ActionSheet();
            sheet.dialog = new AlertDialog.Builder(context)
                    .setItems(otherButtonTitles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sheet.cancelled = false;
                            if (listener != null) listener.onOtherButtonClick(sheet, which);
                        }
                    })
                    .setNegativeButton(cancelButtonTitle, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (listener != null) listener.onDismiss(sheet, sheet.cancelled);
                        }
                    })
                    .create();
            sheet.dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
            sheet.dialog.show();
            return sheet;
        }
    }
}
