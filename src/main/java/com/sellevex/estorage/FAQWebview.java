/*
 * Shows the FAQ page whose link sits in the faqLinks array at the app's current language index, in
 * a WebView with JavaScript enabled.
 */
package com.sellevex.estorage;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.service.LocaleManager;

public class FAQWebview extends Activity
   {
      @Override public void onCreate(Bundle savedInstanceState)
         {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.faq_webview);

            int localeId = LocaleManager.getInstance().getLanguageIndex();
            String[] faqUrls = getResources().getStringArray(R.array.faqLinks);
            // The language index is used directly as an array position, so faqLinks needs an entry
            // for every index the locale manager can return.
            String selected = faqUrls[localeId];

            WebView webView = (WebView) findViewById(R.id.webViewFAQ);
            webView.getSettings().setJavaScriptEnabled(true);
            // A plain WebViewClient keeps links that are followed inside this view.
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient());
            webView.loadUrl(selected);
         }
   }
