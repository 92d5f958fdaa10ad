/*
 * Builds a confirmation screen in code, showing the amount text and Confirm and Cancel buttons.
 * Confirm, Cancel and Back all go through answer. answer passes true or false to the
 * ValidationCallBack that PicoPay currently holds, then closes the screen.
 */
package com.cyvarel.loginpaysdk.pay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 支付确认界面：显示金额（extra "sum"），确认或取消的结果交给 PicoPay 的内部回调
 */
public class PayValidationSingleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView sum = new TextView(this);
        // A missing "sum" extra appears as "null" in the text.
        sum.setText("Pay " + getIntent().getStringExtra("sum") + " PIC?");
        layout.addView(sum);

        Button confirm = new Button(this);
        confirm.setText("Confirm");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(true);
            }
        });
        layout.addView(confirm);

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(false);
            }
        });
        layout.addView(cancel);

        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        // Back counts as a refusal, so leaving this way still reports false.
        answer(false);
    }

    private void answer(boolean isValidated) {
        // The callback is fetched when the user answers. If PicoPay holds none, finish still runs
        // and the screen simply closes.
        PicoPay.ValidationCallBack callBack = PicoPay.getInstance(this).getInnerCallBack();
        if (callBack != null) {
            callBack.onValidated(isValidated);
        }
        finish();
    }
}
