package com.velverel.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

/** A dialog showing one web page; the delegate sees every address the page moves to. */
public class WebViewDialog extends Dialog {
	public interface WebViewDialogDelegate {
		/** Returns true when the address ends the page: the dialog then closes without loading it. */
		boolean checkRedirectUrl(String url);

		void closeWebView();
	}

	// fullScreen: the dialog fills the whole screen, with no title bar.
	public WebViewDialog(Context context, String url, final WebViewDialogDelegate delegate, boolean fullScreen) {
		// Theme 0 keeps the context's default dialog theme.
		super(context, fullScreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : 0);
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String address) {
				// Called only for moves the page makes itself; the first address, given to
				// loadUrl, never comes here.
				if (delegate.checkRedirectUrl(address)) {
					// dismiss, not cancel, so closeWebView is not called when the delegate ends
					// the page.
					dismiss();
					return true;
				}
				// false lets the WebView load the address itself.
				return false;
			}
		});
		Button close = new Button(context);
		close.setText(android.R.string.cancel);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel, unlike dismiss, runs the cancel listener, as the back key does.
				cancel();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				delegate.closeWebView();
			}
		});
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(close);
		layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(layout);
		// Loaded last, once the client is set, so every later move reaches the delegate.
		webView.loadUrl(url);
	}
}
