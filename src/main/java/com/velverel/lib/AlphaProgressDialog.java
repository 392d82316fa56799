/*
 * A ProgressDialog whose window background is swapped for a transparent one once the dialog is
 * created, so only the dialog's own content draws over the screen.
 */
package com.velverel.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

/** A loading spinner over a see-through background. */
public class AlphaProgressDialog extends ProgressDialog {
	public AlphaProgressDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs after super.onCreate, when the window exists, so the theme's background is
		// replaced and not restored.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
