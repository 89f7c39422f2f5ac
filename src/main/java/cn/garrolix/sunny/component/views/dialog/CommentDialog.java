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
 * Dialog anchored to the bottom at full display width with one text field; the typed text is
 * handed to Listener. It stays open: callers cancel it once the server accepted the text.
 */
public class CommentDialog extends Dialog {

    public interface Listener {
        void commentContent(String content);
    }

    private EditText contentText;

    private Listener listener;

    public CommentDialog(Context context, String title) {
        super(context, R.style.comment_style);
        setContentView(R.layout.dialog_comment);

        setCanceledOnTouchOutside(true);
        // Show at the bottom, spanning the full display width
        Window win = getWindow();
        win.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = win.getAttributes();
        WindowManager m = win.getWindowManager();
        Display d = m.getDefaultDisplay();
        lp.width = d.getWidth();
        win.setAttributes(lp);

        contentText = (EditText) findViewById(R.id.content);
        contentText.setHint(title);
        Button sendBtn = (Button) findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = contentText.getText().toString().trim();
                if (content.isEmpty()) {
                    Toast.makeText(getContext(), "请输入内容", Toast.LENGTH_SHORT).show();
                } else if (listener != null) {
                    listener.commentContent(content);
                }
            }
        });
    }

    /**
     * Returns this, so it can be chained onto construction.
     */
    public CommentDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }
}
