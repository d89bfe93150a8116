/*
 * Builds a dialog with the header as its message; Open hands the address to whichever activity can
 * view it, and Close only dismisses. Each call to create builds a new dialog, which the caller
 * still has to show.
 */
package com.obdarix.manga.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Dialog that shows a header and opens its address on request.
 */
public class LinkDialog {
	private final Context context;
	private final String header;
	private final String url;

	public LinkDialog(Context context, String header, String url) {
		this.context = context;
		this.header = header;
		this.url = url;
	}

	public AlertDialog create() {
		return new AlertDialog.Builder(context)
				.setMessage(header)
				.setPositiveButton("Open", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// If no app can view the address, the failure is swallowed and the
							// dialog just closes.
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							// nothing on the device opens the address
						}
					}
				})
				.setNegativeButton("Close", null)
				.create();
	}
}
