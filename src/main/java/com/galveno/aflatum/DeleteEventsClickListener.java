/*
 * Dialog click handler for deleting events. It shows an indeterminate, non-cancelable progress
 * dialog and hands a DeleteEventsTask to Utils.execute(). The task receives the dialog so it can
 * cancel it after deletion finishes.
 */
package com.galveno.aflatum;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.galveno.aflatum.engine.EventInfo;

import ru.pelvomex.utils.Utils;

class DeleteEventsClickListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final EventInfo[] eventInfos;
	private final Handler handler;
	DeleteEventsClickListener(Context context, EventInfo[] eventInfos, Handler handler) {
		this.context = context;
		this.eventInfos = eventInfos;
		this.handler = handler;
	}
	@Override
	public void onClick(DialogInterface dialogInterface, int which) {

		ProgressDialog progressDlg = ProgressDialog.show(context,
				context.getString(R.string.event_deleting_label),
				context.getString(R.string.please_wait_label),
				true, false);

		Utils.execute(new DeleteEventsTask(context, eventInfos, handler, progressDlg));
	}
}
