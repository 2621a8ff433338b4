/*
 * Embeds a web page in the home screen, starting at an auto-login address derived from the section
 * URL. The client keeps navigation to the section's own page inside the view and hands every other
 * link to the data source. It supplies stored credentials for HTTP auth only to the two known
 * hosts, and hides the whole section when the main page fails to load.
 */
package app.home.sections;

import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.rpulsaonline.app.R;

import app.adapters.HomeSectionBuilder;

public class WebViewSection {
    public static class WebViewData {
        public String url;
    }
    
    public final View root;
    public final WebViewData data;
    public final HomeSectionBuilder pageContext;
    private final ProgressBar progressBar;
    private final WebView webView;
    
    public WebViewSection(HomeSectionBuilder builder, WebViewData data) {
        this.pageContext = builder;
        this.data = data;
        this.root = View.inflate(builder.activity, R.layout.main_content_web_view, null);
        
        this.progressBar = root.findViewById(R.id.progressBar);
        this.webView = root.findViewById(R.id.webView);
    }
    
    public WebViewSection bind() {
        // Two hosts are captured once: the host of the section page and the host of the auto-login
        // URL, which may differ.
        final String startUrl = pageContext.dataSource.getAutoLoginUrl(data.url);
        final String pageHost = Uri.parse(pageContext.dataSource.absoluteUrl(data.url)).getHost();
        final String startHost = Uri.parse(startUrl).getHost();
        
        WebViewClient client = new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(android.view.View.GONE);
            }
            
            // Only main-frame failures hide the section; errors for images or scripts inside the
            // page are ignored.
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    root.setVisibility(android.view.View.GONE);
                }
            }
            
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Credentials go only to a host that matches either captured host, ignoring case.
                // Any other host, or a null host, gets the default WebViewClient handling.
                if (host != null && (host.equalsIgnoreCase(pageHost) || host.equalsIgnoreCase(startHost))) {
                    handler.proceed(
                        pageContext.dataSource.getUsername(), 
                        pageContext.dataSource.getToken()
                    );
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }
            
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // HTTP error statuses follow the same rule: only a failing main page hides the
                // section.
                if (request.isForMainFrame()) {
                    root.setVisibility(android.view.View.GONE);
                }
            }
            
            // Only the section's own page loads inside the view; other links are handed off
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both URLs are given a trailing slash and compared ignoring case, so "/promo" and
                // "/PROMO/" on the same host count as the same page. The comparison uses the
                // section URL, not the auto-login start URL.
                String normalized = pageContext.dataSource.absoluteUrl(data.url).toLowerCase();
                
                if (!normalized.endsWith("/")) {
                    normalized = normalized + "/";
                }
                
                if (!url.endsWith("/")) {
                    url = url + "/";
                }
                
                if (url.toLowerCase().equals(normalized)) {
                    return false;
                }
                
                pageContext.dataSource.openLink(url);
                return true;
            }
        };
        
        // The client is attached and the view configured before loadUrl, so the very first
        // navigation already goes through these callbacks.
        webView.setWebViewClient(client);
        pageContext.dataSource.configureWebView(pageContext.activity, webView);
        webView.loadUrl(startUrl);
        
        return this;
    }
}
