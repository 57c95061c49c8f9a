/*
 * Builds a title, a message and a three-button bar in code on a transparent, title-less window,
 * sizing padding from the display density. Each button's click first dismisses the dialog and then
 * passes a fixed name string to the listener set with getClickedState, so callers tell buttons
 * apart by name. Callers change text and visibility after construction through the index-based
 * accessors.
 */
package com.calvidor.mhub.nethospital2.lib.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;

/**
 * 提示对话框：标题、内容和“PositiveButton”“NegativeButton”“NeutralButton”三个按钮。
 * 点按钮先关闭对话框，再把按钮名交给OnStateListener。
 */
public class DialogBox extends Dialog {

    /** 按钮点击的监听 */
    public interface OnStateListener {
        /** @param clickedButton "PositiveButton"、"NegativeButton" 或 "NeutralButton" */
        void OnClick(String clickedButton);
    }

    private final TextView txtTitle;
    private final TextView txtMessage;
    /** 下标：0 确定，1 取消，2 中间按钮 */
    private final Button[] buttons = new Button[3];
    private OnStateListener listener;

    /**
     * @param theme 对话框主题，0为默认
     */
    public DialogBox(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        float density = context.getResources().getDisplayMetrics().density;
        // 12 dp in pixels: at density 2.0 this gives 24 px of padding and 8 px button margins.
        int padding = (int) (12 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.drawable.dialogboxstyle);
        root.setPadding(padding, padding, padding, padding);
        // A minimum width of 280 dp keeps short text from shrinking the box.
        root.setMinimumWidth((int) (280 * density));

        txtTitle = new TextView(context);
        txtTitle.setTextSize(18);
        txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
        txtTitle.setTextColor(Color.BLACK);
        root.addView(txtTitle);

        txtMessage = new TextView(context);
        txtMessage.setTextSize(16);
        txtMessage.setTextColor(Color.DKGRAY);
        txtMessage.setPadding(0, padding, 0, padding);
        root.addView(txtMessage);

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER);
        String[] names = {"PositiveButton", "NegativeButton", "NeutralButton"};
        int[] texts = {R.string.pf_ok, R.string.pf_cancel, R.string.pf_dialogBox_back};
        // 从左到右：确定、中间按钮、取消
        int[] order = {0, 2, 1};
        for (int i : order) {
            final String name = names[i];
            Button button = new Button(context);
            button.setText(texts[i]);
            button.setTextColor(Color.BLACK);
            button.setBackgroundResource(R.drawable.pf_dialog);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs for every button, so any click closes the dialog even when no listener
                    // is set.
                    Close();
                    if (listener != null) {
                        listener.OnClick(name);
                    }
                }
            });
            // Zero width with weight 1 splits the bar equally among the visible buttons; a GONE
            // button takes no share.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(padding / 3, 0, padding / 3, 0);
            bar.addView(button, params);
            buttons[i] = button;
        }
        root.addView(bar);
        setContentView(root);
    }

    public void setTitle(String title) {
        txtTitle.setText(title);
    }

    public void setMessage(String message) {
        txtMessage.setText(message);
    }

    /** 设置按钮点击的监听 */
    public void getClickedState(OnStateListener listener) {
        this.listener = listener;
    }

    /**
     * @param index      0 确定，1 取消，2 中间按钮
     * @param visibility View.VISIBLE / View.GONE ...
     */
    public void setBtnVisible(int index, int visibility) {
        // An index outside 0..2 throws ArrayIndexOutOfBoundsException.
        buttons[index].setVisibility(visibility);
    }

    public Button getBtnPos() {
        return buttons[0];
    }

    public Button getBtnNeg() {
        return buttons[1];
    }

    public Button getBtnNeu() {
        return buttons[2];
    }

    /** 对话框窗口的大小（像素） */
    public void setWindowsize(int width, int height) {
        // Values are pixels and apply to the whole window, separate from the 280 dp minimum width
        // of the content.
        getWindow().setLayout(width, height);
    }

    public void Close() {
        dismiss();
    }
}
