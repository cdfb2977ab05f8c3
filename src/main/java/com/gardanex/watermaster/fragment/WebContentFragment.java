/*
 * Shows one web page whose url comes from the hosting WebContentActivity, with a failure layout
 * and a retry button. onCreateView reads the url and installs a client that shows the failure
 * layout on a load error and hides it when a page finishes without one. It then loads the page,
 * and the retry button reloads the same url.
 */
package com.gardanex.watermaster.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.WebContentActivity;

public class WebContentFragment extends Fragment {

    private View mFragment;

    private WebView webkit;
    /**
     * Once onReceivedError sets it, it stays true until retry clears it, which stops
     * onPageFinished from hiding the failure layout after a failed load.
     */
    private boolean error = false;

    private String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mFragment = inflater.inflate(R.layout.fragment_web_content, container, false);

        webkit = (WebView) mFragment.findViewById(R.id.webView);

        url = ((WebContentActivity) getActivity()).getUrl();
        // A null url leaves the view with no client and no load.
        if (url != null) {
            webkit.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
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

        return mFragment;
    }
}
