/*
 * Runs a web-based purchase flow with one pending request at a time. changeConfigs must run first
 * to set the purchase page URL, the product list and the game id. Command 0 stores the caller's
 * ids and either opens that page in a WebViewDialog straight away or first shows a product picker
 * whose choice opens it. The pending request code is answered once: from a redirect seen in
 * checkRedirectUrl, from closeWebView, or from the picker's close button. Each of these resets the
 * code to -1.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.lib.WebViewDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginDafaa implements InterfacePlugin, WebViewDialog.WebViewDialogDelegate, DialogInterface.OnClickListener {
	/**
	 * -1 means no purchase is pending; any other value is the request code still waiting for its
	 * answer.
	 */
	private int curRequestCode = -1;

	@Override
	public int getPluginFunc() {
		return 1;
	}

	@Override
	public String getPluginInfo() {
		return "Brief:Android Paypal Plugin; PluginVersion:1.0; SDK Version:Web Version; Platform:Android; Programmer:coder";
	}

	private String webUrl;
	private List<DafaaProduct> products = new ArrayList<DafaaProduct>();
	private String gameId = "0";

	@Override
	public void changeConfigs(JSONObject obj) {
		if (obj != null) {
			if (obj.has("purchaseUrl")) {
				try {
					webUrl = obj.getString("purchaseUrl");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (obj.has("products")) {
				try {
					// The list is replaced before parsing, so if one entry is malformed it keeps
					// only the entries read before it.
					products = new ArrayList<DafaaProduct>();
					JSONArray ps = obj.getJSONArray("products");
					for (int i = 0; i < ps.length(); ++i) {
						DafaaProduct p = new DafaaProduct();
						JSONObject t = ps.getJSONObject(i);
						p.get = t.getString("get");
						p.price = t.getString("price");
						p.productId = t.getString("id");
						products.add(p);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (obj.has("gameId")) {
				try {
					gameId = obj.getString("gameId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void setDebugMode(boolean debugMode) {
	}

	private String platform;
	private String userId;
	private String serverId;

	@Override
	public void sendCommand(final int requestCode, int command, JSONObject msg) {
		if (command == 0) {
			// A second purchase while one is pending is refused with code 2, and the pending one
			// keeps its request code.
			if (curRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(requestCode, 2, null);
			} else {
				curRequestCode = requestCode;
				try {
					Activity act = PluginUtils.getInstance().getMainActivity();
					userId = msg.getString("uid");
					serverId = msg.getString("sid");
					platform = msg.getString("plat");
					// The picker is skipped when the caller names a product or none are
					// configured; the product then defaults to "0".
					if (msg.has("product") || products.size() <= 0) {
						String productId = msg.optString("product", "0");
						final String requestUrl = String.format("%s?uid=%s&product=%s&platform=%s&game=%s&sid=%s", webUrl, userId, productId, platform,
								gameId, serverId);
						// Dialogs are built on the UI thread because sendCommand may be called
						// from another thread.
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								WebViewDialog dialog = new WebViewDialog(act, requestUrl, PluginDafaa.this, true);
								dialog.show();
							}
						});
					} else {
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String[] items = new String[products.size()];
								for (int index = 0; index < products.size(); ++index) {
									DafaaProduct p = products.get(index);
									items[index] = String.format(Locale.CHINA, "%s = %s Crystal", p.price, p.get);
								}
								AlertDialog.Builder ab = new AlertDialog.Builder(act).setTitle(R.string.DAFAA_TITLE).setCancelable(false)
										.setNegativeButton(R.string.DAFAA_CLOSE, PluginDafaa.this).setItems(items, PluginDafaa.this);
								ab.create().show();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					PluginUtils.onPluginResultAsync(requestCode, 4, "{\"reason\":\"JSON format error\"}");
					curRequestCode = -1;
				}
			}
		}
	}

	private class DafaaProduct {
		String productId;
		String get;
		String price;
	}

	@Override
	public void onClick(DialogInterface dialoginterface, int index) {
		// Items were built in list order, so index 1 picks the second configured product.
		if (index >= 0) {
			DafaaProduct p = products.get(index);
			String productId = p.productId;
			String requestUrl = String.format("%s?uid=%s&product=%s&platform=%s&game=%s&sid=%s", webUrl, userId, productId, platform, gameId, serverId);
			WebViewDialog dialog = new WebViewDialog(PluginUtils.getInstance().getMainActivity(), requestUrl, this, true);
			dialog.show();
		} else {
			PluginUtils.onPluginResultAsync(curRequestCode, 2, "realCancel");
			curRequestCode = -1;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public boolean checkRedirectUrl(String url) {
		boolean isRedirectUrl = false;
		// Failure pages are tested first, so a URL containing both "fail.html" and "success.html"
		// is reported as a failure with code 4.
		if (!isRedirectUrl && (url.contains("fail.html") || url.contains("cancel.html"))) {
			isRedirectUrl = true;
			PluginUtils.onPluginResultAsync(curRequestCode, 4, "{\"reason\":\"request format error\"}");
			curRequestCode = -1;
		}
		if (!isRedirectUrl && (url.contains("success.php") || url.contains("success.html"))) {
			isRedirectUrl = true;
			PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
			curRequestCode = -1;
		}
		// True only when the URL matched one of these pages and the pending request was answered.
		return isRedirectUrl;
	}

	@Override
	public void closeWebView() {
		// Closing the page reports code 2 with "usercancel", unlike the picker's "realCancel".
		PluginUtils.onPluginResultAsync(curRequestCode, 2, "usercancel");
		curRequestCode = -1;
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle state, Bundle data) {
	}
}
