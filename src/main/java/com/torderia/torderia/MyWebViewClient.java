package com.torderia.torderia;

import android.content.Context;
import android.webkit.WebViewClient;

/**
 * The terms screen's WebView client: having one keeps the page and its links inside the screen
 * instead of handing them to a browser.
 */
public class MyWebViewClient extends WebViewClient {

    public MyWebViewClient(Context context) {
        super();
    }
}
