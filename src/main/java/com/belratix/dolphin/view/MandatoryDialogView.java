/*
 * Shows a notice in a web view, with an optional button that dismisses it. After construction,
 * init picks the content from the MandatoryNotice: raw HTML, plain text wrapped into a vertically
 * centered page, or a URL. It also sets whether the button shows, which in turn decides
 * isDismissable. Links followed inside the page pass through shouldOverrideUrlLoading, which
 * consumes any link whose path is /delegate and, when that link names an app id, opens a store
 * page through an ACTION_VIEW intent.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.MandatoryNotice;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class MandatoryDialogView extends DialogView {
    WebView webView;
    Button button;

    public MandatoryDialogView(Context context) {
        super(context);
        
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.mandatory_dialog_view, this, true);

        webView = (WebView)findViewById(R.id.web_view);
        button = (Button)findViewById(R.id.main_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonPressed();
            }
        });

        // Routes link handling through the protected method below, so which URLs are intercepted
        // can be changed by overriding it.
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return MandatoryDialogView.this.shouldOverrideUrlLoading(view, url);
            }
        });


    }
    
    public void buttonPressed() {
        dismiss();
    }

    /**
     * Returns true only while the button is visible, so a notice initialised with hasButton false
     * reports itself as not dismissable.
     */
    public boolean isDismissable() {
        // Button shown or not depending on properties.
        return button.getVisibility() == View.VISIBLE;
    }

    public void init(MandatoryNotice notice) {
        if (!notice.hasButton) {
            // INVISIBLE keeps the button's space in the layout.
            button.setVisibility(View.INVISIBLE);
        } else {
            button.setVisibility(View.VISIBLE);
        }

        // HTML takes priority over text, and text over the URL; null and empty strings both count
        // as absent. Passing notice.url as the base lets relative links in the HTML resolve
        // against it.
        if (notice.html != null && notice.html.length() > 0) {
            webView.loadDataWithBaseURL(notice.url, notice.html, null, "UTF-8", null);
        } else if(notice.text != null && notice.text.length() > 0) {
            // loadData treats its data as percent-encoded, so '%' and '#' in the text are escaped.
            // The template's own 100% heights are written as 100%25 for the same reason.
            String html = "<html><body style=\"font-family: Helvetica;" +
            " background: none\"><table style=\"height: 100%25; width:100%25\"><tr><td style=\"vertical-align: middle\">" +
                    notice.text.replace("%", "%25").replace("#", "%23") + "</td></tr></table></body></html>";
            webView.loadData(html, "text/html", "UTF-8");
        } else {
            webView.loadUrl(notice.url);
        }
    }   

    
    
    /**
     * Splits on '&' and then '=', keeping only entries that have both a key and a value. A third
     * part, as in a=b=c, is dropped, a repeated key keeps its last value, and an empty query
     * yields an empty map. Values are stored after URLEncoder, so 'a b' is stored as 'a+b'.
     */
    protected HashMap<String, String> parseQuery(String query) {
        HashMap<String, String> dict = new HashMap<String, String>();

        String[] params = query.split("&");
        for (String p: params) {
            String[] pair = p.split("=");
            if (pair.length >= 2) {
            try {
                    dict.put(pair[0], URLEncoder.encode(pair[1], "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }
        }

        return dict;
    }

    /**
     * Returning false lets the web view load the URL itself, and true means the link was handled
     * here. A URL that fails to parse falls through to normal loading.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result = false;
        URL aURL;
        try {
            aURL = new URL(url);
        } catch (MalformedURLException e) {
            return result;
        }
        if (aURL.getPath().equals("/delegate")) {
            // getQuery is null when the URL has no '?', so an empty string is parsed instead.
            HashMap<String, String> params = parseQuery(aURL.getQuery() == null ? "" : aURL.getQuery());
            String appId = params.get("goToAppId");

            if (appId != null && appId.length() > 0) {
                String iTunesLink = "http://itunes.apple.com/WebObjects/MZStore.woa/wa/viewSoftware?id=" + appId + "&mt=8";
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(iTunesLink));
                    AppBase.instance().startActivity(i);
                } catch (Exception e) {
                    // A failure to start the intent is logged, not thrown back into the web view
                    // callback.
                    Log.e(AppConfig.LOG_TAG, "loading URL=" + iTunesLink + " error", e);
                }
            }
            // Every /delegate link is consumed, even one without an app id, so it never navigates
            // the web view.
            result = true;
        }

        return result;
    }

    
}
