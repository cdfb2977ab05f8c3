/*
 * Hosts an article web page inside ArticleHTMLActivity and lets the user post a comment on it or
 * open its comment list. onCreateView reads the url and article id from the hosting activity,
 * which the casts require to be an ArticleHTMLActivity. It loads the page with a client that shows
 * or hides a failure layout, and wires a retry button. initClick then wires the comment box and
 * its two buttons, whose visibility swaps with the box's focus. A post goes out through
 * AppConnHelper.pubCmt, and its reply comes back to mUIHandler as a message with what code 5.
 */
package com.gardanex.watermaster.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.gardanex.watermaster.ArticleHTMLActivity;
import com.gardanex.watermaster.CmtListActivity;
import com.gardanex.watermaster.R;
import com.gardanex.watermaster.helper.AppConnHelper;
import com.gardanex.watermaster.helper.JsonHandler;
import com.gardanex.watermaster.util.CommonUtil;

public class WebArticleFragment extends Fragment {

    private View mFragment;

    private WebView webkit;
    /**
     * Set by a load error and cleared only by the retry button, so after a failed load the failure
     * layout stays visible until the user retries.
     */
    private boolean error = false;

    private String url;
    private String id;

    private AppConnHelper mConnHelper = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mFragment = inflater.inflate(R.layout.activity_article_html, container, false);

        mConnHelper = AppConnHelper.getInstance(getActivity());

        webkit = (WebView) mFragment.findViewById(R.id.webView);

        url = ((ArticleHTMLActivity) getActivity()).getUrl();
        id = ((ArticleHTMLActivity) getActivity()).getId();
        // Without a url no client is installed and nothing is loaded.
        if (url != null) {
            webkit.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // onPageFinished can also fire after a failed load, so the flag keeps it from
                    // hiding the failure layout that onReceivedError just showed.
                    if (!error) {
                        mFragment.findViewById(R.id.layoutFailed).setVisibility(View.GONE);
                    }
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    error = true;
                    mFragment.findViewById(R.id.layoutFailed).setVisibility(View.VISIBLE);

                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            });
            webkit.loadUrl(url);
        }

        mFragment.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // retry: clear the previous failure so a successful reload hides the error layout
                error = false;
                webkit.loadUrl(url);
            }
        });

        initClick();

        return mFragment;
    }

    private void initClick() {
        mFragment.findViewById(R.id.editTextCmt).setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the box swaps the open-comments button for the publish button. Losing
                // focus swaps them back and hides the soft keyboard for this view's window.
                if (hasFocus) {
                    mFragment.findViewById(R.id.buttonCmt).setVisibility(View.INVISIBLE);
                    mFragment.findViewById(R.id.buttonPub).setVisibility(View.VISIBLE);
                } else {
                    mFragment.findViewById(R.id.buttonCmt).setVisibility(View.VISIBLE);
                    mFragment.findViewById(R.id.buttonPub).setVisibility(View.INVISIBLE);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        mFragment.findViewById(R.id.buttonCmt).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CmtListActivity.class);
                // The article id is sent as the "msgid" extra.
                intent.putExtra("msgid", id);

                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
            }
        });

        mFragment.findViewById(R.id.buttonPub).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText etCmt = (EditText) mFragment.findViewById(R.id.editTextCmt);
                String content = etCmt.getText().toString();
                // Whitespace-only text counts as empty: a toast is shown and focus goes back to
                // the box, so nothing is sent.
                if (content.trim().equals("")) {
                    CommonUtil.displayToast(getActivity(), R.string.info65);
                    etCmt.requestFocus();
                } else {
                    String cmtid = "0";
                    // Clearing focus fires the focus listener, which hides the keyboard and
                    // restores the open-comments button before the request starts.
                    etCmt.clearFocus();
                    // The article id fills both of the first two arguments and the literal "0"
                    // fills the cmtid one. The 5 is the what code that mUIHandler matches when the
                    // reply arrives.
                    mConnHelper.pubCmt(id, id, content, cmtid, mUIHandler, 5,
                            getActivity(), true, null, null);
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private Handler mUIHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 5:
                    // The reply in msg.obj is a String. On success the comment box is emptied and
                    // a confirmation toast is shown; otherwise an error toast appears and the
                    // typed text stays in place.
                    if (JsonHandler.checkResult((String) msg.obj)) {

                        ((EditText) mFragment.findViewById(R.id.editTextCmt)).setText("");
                        CommonUtil.displayToast(getActivity(), R.string.info62);
                    } else {
                        CommonUtil.displayToast(getActivity(), R.string.error5);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
