/*
 * Shows an AppDetailsLegacy banner URL inside a WebView ad slot. An empty banner hides the
 * container and stops. Otherwise the WebView gets JavaScript and DOM storage, a far zoom and a
 * single-column layout, and then loads the banner. The container becomes visible only once a page
 * finishes loading. Clicks are disabled, and every navigation request is refused by both
 * shouldOverrideUrlLoading overloads.
 */
package com.callelio.nativstore.viewholders.ad;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.callelio.nativstore.R;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.model.app.AppDetailsLegacy;
import com.callelio.nativstore.viewholders.BaseViewHolder;

public final class AdWebViewHolder extends BaseViewHolder {
    private RelativeLayout container;
    private WebView webView;

    public AdWebViewHolder(View view, int i) {
        super(view, i);
    }

    @Override
    public final void bindViews(View view) {
        this.container = view.findViewById(R.id.ad_container);
        this.webView = view.findViewById(R.id.ad_web);
    }

    @Override
    public final void bind(ListItemBase listItemBase) {
        final AppDetailsLegacy compact = (AppDetailsLegacy) listItemBase;
        // Hides the slot for a null or empty banner; the return skips loading anything.
        if (TextUtils.isEmpty(compact.banner)) {
            this.container.setVisibility(View.GONE);
            return;
        }
        WebSettings settings = this.webView.getSettings();
        // Settings, clients and the load all repeat on every bind of a recycled holder.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public final void onLoadResource(WebView webView, String str) {
            }

            @Override
            public final void onPageStarted(WebView webView, String str, Bitmap bitmap) {
            }

            @Override
            public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // super applies WebViewClient's default SSL handling, which cancels the load.
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
            }

            // Navigation inside the ad view is blocked.
            @Override
            public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
                return true;
            }

            @Override
            public final void onPageFinished(WebView webView, String str) {
                // Only place that makes the container visible, so a slot hidden by an empty banner
                // reappears once a later bind's page finishes.
                container.setVisibility(View.VISIBLE);
            }

            @Override
            @TargetApi(21)
            public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                // API 21+ overload with the same rule as the string overload.
                return true;
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient() {
        });
        // Clicks on the WebView itself are turned off and any listener removed.
        this.webView.setClickable(false);
        this.webView.setOnClickListener(null);
        this.webView.loadUrl(compact.banner);
    }
}
