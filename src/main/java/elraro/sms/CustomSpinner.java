package elraro.sms;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.data.AppUtil;

/**
 * The drop-down of the recipients screen: a tap opens its items in a list below it.
 */
public class CustomSpinner extends TextView {
    public interface OnSelectListener {
        void onItemSelected(int position);
    }

    public List<String> items = new ArrayList<>();
    public int selectedIndex = 0;
    public String hint = "#40403f";
    public View popupView;
    public RelativeLayout dropdownLayout;
    public OnSelectListener selectListener;

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });
    }

    public void setOnSelectListener(OnSelectListener listener) {
        selectListener = listener;
    }

    public void open() {
        // The list is built once, on the first open. Items changed afterwards are not shown unless
        // dropdownLayout is set back to null.
        if (dropdownLayout == null) {
            dropdownLayout = new RelativeLayout(getContext());
            LinearLayout list = new LinearLayout(getContext());
            list.setOrientation(LinearLayout.VERTICAL);
            list.setBackgroundColor(Color.WHITE);
            for (int i = 0; i < items.size(); i++) {
                // Copied into a final local, so each click handler keeps its own index.
                final int position = i;
                TextView item = new TextView(getContext());
                item.setText(items.get(i));
                item.setPadding(AppUtil.dp(15), AppUtil.dp(10), AppUtil.dp(15), AppUtil.dp(10));
                AppUtil.styleText(item, 16, 0, false, hint);
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select(position);
                    }
                });
                list.addView(item);
            }
            dropdownLayout.addView(list, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The context is cast to Activity, so the spinner must be inflated with an Activity
            // context.
            ViewGroup root = (ViewGroup) ((Activity) getContext()).findViewById(android.R.id.content);
            int[] spinnerAt = new int[2];
            int[] rootAt = new int[2];
            getLocationInWindow(spinnerAt);
            root.getLocationInWindow(rootAt);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Both positions are window coordinates, so their difference is the offset inside the
            // content view. For example, a spinner at (40, 300) in content at (0, 80) gives
            // margins of 40 and 220 plus the spinner's height.
            params.leftMargin = spinnerAt[0] - rootAt[0];
            params.topMargin = spinnerAt[1] - rootAt[1] + getHeight();
            root.addView(dropdownLayout, params);
        }
        dropdownLayout.setVisibility(View.VISIBLE);
        // Keeps the list above views added to the content after it.
        dropdownLayout.bringToFront();
        // popupView, when set, is shown and hidden together with the list.
        if (popupView != null) popupView.setVisibility(View.VISIBLE);
    }

    public void close() {
        if (dropdownLayout != null) dropdownLayout.setVisibility(View.GONE);
        if (popupView != null) popupView.setVisibility(View.GONE);
    }

    /**
     * position must lie within items. The listener is called only after the list has closed.
     */
    public void select(int position) {
        selectedIndex = position;
        setText(items.get(position));
        close();
        if (selectListener != null) selectListener.onItemSelected(position);
    }
}
