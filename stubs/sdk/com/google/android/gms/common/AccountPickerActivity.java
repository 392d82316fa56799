// Stand-in for Google Play services (Google sign-in and push), which the game ships: the account
// picker lists the device's Google accounts; the one the user picks becomes the app's account.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AccountPickerActivity extends ListActivity {
	private Account[] accounts;

	/** Holds the chosen account's name under "account". */
	public static SharedPreferences choice(Context context) {
		return context.getSharedPreferences("gms.account", Context.MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accounts = AccountManager.get(this).getAccountsByType("com.google");
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		choice(this).edit().putString("account", accounts[position].name).commit();
		setResult(RESULT_OK);
		finish();
	}
}
