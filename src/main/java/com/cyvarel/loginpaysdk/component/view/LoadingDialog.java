/*
 * A dialog that shows only a spinner and cannot be cancelled, so Back does not close it; whoever
 * shows it has to dismiss it.
 */
package com.cyvarel.loginpaysdk.component.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * 加载中的转圈对话框
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        setCancelable(false);
        setContentView(new ProgressBar(context));
    }
}
