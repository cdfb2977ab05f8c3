/*
 * Base for popup dialogs: it inflates a layout with a title, OK and Cancel buttons and a content
 * area, and sizes the window to 90 percent of the screen width. Subclasses fill the content area
 * by overriding initView. The window is built once, lazily, by create, which show calls when
 * needed; because initView runs inside that first build, anything a subclass sets up there is in
 * place before the first display. Both buttons dismiss the popup before calling their listener.
 * Screen density, height and width are read once into static fields and reused by every instance.
 */
package com.gardanex.watermaster.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardanex.watermaster.R;

public class PopupWindowDialog {
    /**
     * Fraction of the screen width used for the popup; on a 1080-pixel-wide screen the window is
     * (int)(1080 * 0.9) = 972 pixels.
     */
    private final float DIALOGWEIGHTPACENT = 0.9f;
    private PopupWindow mDialog;
    private boolean outTouchable = false;
    protected View.OnClickListener mPositiveListener;
    protected View.OnClickListener mNegativeListener;
    private Context mContext;
    private View mParent;
    private boolean show = false;
    private String title;
    /**
     * Content placed by the default initView; it must be set before the first create, since later
     * changes do not rebuild the window.
     */
    private View view;

    public PopupWindowDialog(View parent) {
        this.mParent = parent;
        mContext = parent.getContext();
    }

    public PopupWindowDialog(View parent, String title) {
        this.mParent = parent;
        mContext = parent.getContext();
        this.title = title;
    }

    public boolean isShow() {
        return show;
    }

    /**
     * Reads the display density on the first call and caches it in a static field, so later calls
     * return the cached value whatever context is passed. If reading fails, the stack trace is
     * printed and the cached value, still 0, is returned.
     */
    public static float getDeviceCsd(Context context) {
        try {
            if (mCsd == 0) {
                DisplayMetrics displayMetrics = context.getResources()
                        .getDisplayMetrics();
                mCsd = displayMetrics.density; // 密度
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mCsd;
    }

    /**
     * Same caching as getDeviceCsd, for the screen height in pixels.
     */
    public static int getDeviceHeight(Context context) {
        try {

            if (mHeight == 0) {
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                mHeight = displayMetrics.heightPixels;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mHeight;
    }

    /**
     * Same caching, for the screen width in pixels; create stores its result back into the shared
     * static.
     */
    public static int getDeviceWeight(Context context) {
        try {


            if (mWeight == 0) {
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                mWeight = displayMetrics.widthPixels;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mWeight;
    }


    /**
     * Zero means not read yet; these are shared by all instances, which keep the first values
     * read.
     */
    private static float mCsd = 0;
    private static int mHeight = 0;
    private static int mWeight = 0;

    public void setOnPositiveClick(View.OnClickListener ok) {
        this.mPositiveListener = ok;
    }

    public void setOnNegativeClick(View.OnClickListener cancel) {
        mNegativeListener = cancel;
    }

    /**
     * Builds the window only while mDialog is null, so changes to the title, view or outTouchable
     * made after the first build are not applied.
     */
    public void create() {
        if (mDialog == null) {
            LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflate.inflate(R.layout.pop_dtp_dlg, null);
            mWeight = getDeviceWeight(mContext);
            // The height wraps the content, so the fields or rows a subclass adds decide it.
            mDialog = new PopupWindow(view, (int) (mWeight * DIALOGWEIGHTPACENT), ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView tvTitle = (TextView) view.findViewById(R.id.textViewTitle);
            if (title != null) {
                tvTitle.setText(title);
            } else {
                // With no title, the header is removed from the layout rather than left blank.
                tvTitle.setVisibility(View.GONE);
            }
            Button okButton = (Button) view.findViewById(R.id.buttonOK);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing before the callback closes the popup whatever the listener does,
                    // even if it throws.
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    if (mPositiveListener != null) {
                        mPositiveListener.onClick(v);
                    }
                }
            });
            Button cancelButton = (Button) view.findViewById(R.id.buttonCancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    if (mNegativeListener != null) {
                        mNegativeListener.onClick(v);
                    }
                }
            });
            RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.layout);
            // Subclass content is built after the buttons are wired. A subclass may still set
            // mPositiveListener in initView, because the OK button reads the field at click time.
            initView(rl);
            setPopupWindowParams(mDialog, outTouchable);
        }
    }

    /**
     * Hides the soft keyboard for the parent's window first, so it does not cover the popup, then
     * anchors the popup to that window at the given gravity with no offset. Nothing happens when
     * there is no parent.
     */
    public void show(int gravity) {
        if (mParent != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mParent.getWindowToken(), 0); // 强制隐藏键盘
            if (mDialog == null) {
                create();
            }
            mDialog.showAtLocation(mParent, gravity, 0, 0);
            show = true;
        }
    }

    public void show() {
        // Default placement: bottom edge, centred horizontally.
        show(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    public boolean isOutTouchable() {
        return outTouchable;
    }

    public void setOutTouchable(boolean outTouchable) {
        this.outTouchable = outTouchable;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * Uses the AnimBottom animation style for showing and dismissing.
     */
    private void setPopupWindowParams(PopupWindow popupWindow, boolean focus) {
        setPopupWindowParams(popupWindow, R.style.AnimBottom, focus);
    }

    /**
     * The window is always focusable and outside-touchable. The focus flag only decides whether an
     * empty BitmapDrawable background is set, which older Android versions need before outside
     * touches or Back dismiss a popup.
     */
    private void setPopupWindowParams(PopupWindow popupWindow, int anim, boolean focus) {
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(anim);
        if (focus) {
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        }
    }

    /**
     * Default content is the view given through setView, if any; subclasses override this to build
     * their own content.
     */
    public void initView(RelativeLayout rl) {
        if (view != null) {
            rl.addView(view);
        }
    }
}
