package cn.garrolix.sunny.component.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.garrolix.sunny.R;

/**
 * Dialog anchored to the bottom at full display width asking for a whole amount; the digits are
 * handed to Listener and the dialog closes.
 */
public class DonateDialog extends Dialog {

    public interface Listener {
        void commentContent(String amountText);
    }

    private EditText amountText;

    private Listener listener;

    public DonateDialog(Context context, String defaultAmount) {
        super(context, R.style.comment_style);
        setContentView(R.layout.dialog_donate);

        setCanceledOnTouchOutside(true);
        // Show at the bottom, spanning the full display width
        Window win = getWindow();
        win.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = win.getAttributes();
        WindowManager m = win.getWindowManager();
        Display d = m.getDefaultDisplay();
        lp.width = d.getWidth();
        win.setAttributes(lp);

        amountText = (EditText) findViewById(R.id.amount);
        amountText.setText(defaultAmount);
        Button confirmBtn = (Button) findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String amount = amountText.getText().toString().trim();
                // Callers parse the text as an int, so only up to nine digits pass.
                if (!amount.matches("\\d{1,9}")) {
                    Toast.makeText(getContext(), "请输入正确的金额", Toast.LENGTH_SHORT).show();
                    return;
                }
                cancel();
                if (listener != null) {
                    listener.commentContent(amount);
                }
            }
        });
    }

    /**
     * Returns this, so it can be chained onto construction.
     */
    public DonateDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }
}
