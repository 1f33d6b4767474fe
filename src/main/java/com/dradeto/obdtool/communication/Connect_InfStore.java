/*
 * Keeps one shared holder that turns the connection status code into a label on a TextView.
 * Rebinding the view and calling setPA_Status both redraw the label at once. The text is posted to
 * the UI thread of the Activity given as context.
 */
package com.dradeto.obdtool.communication;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.dralelix.PA_Action;

public class Connect_InfStore {
	private static Connect_InfStore _instance;

	private Context context;
	private TextView CurTextView;

	private int PA_Status = PA_Action.pa_PortClosed;

	public void Release(){
		_instance = null;
		context = null;
		CurTextView = null;
	}

	public static Connect_InfStore instance(){
		return _instance;
	}

	/**
	 * Later calls keep the first context and only swap the view. After Release, the next call
	 * builds a fresh holder.
	 */
	public static Connect_InfStore initial(Context context,TextView textView) {
		if (_instance == null)
			_instance = new Connect_InfStore(context);

		_instance.setCurTextView(textView);

		return _instance;
	}

	private Connect_InfStore(Context context){
		this.context = context;
	}

	public void setCurTextView(TextView view){
		CurTextView = view;

		Reload_ConnectInf();
	}

	public void setPA_Status(int PA_Status){
		this.PA_Status = PA_Status;

		Reload_ConnectInf();
	}

	private void Reload_ConnectInf(){
		if (CurTextView == null)
			return;

		String Inf = "";

		// Codes not listed leave Inf empty, so the label keeps its previous text.
		switch (PA_Status){
			case PA_Action.pa_PortConnecting:
				Inf = "Connecting";
				break;
			case PA_Action.pa_PortOpened:
				Inf = "Connected";
				break;
			case PA_Action.pa_Connect_Failed:
			case PA_Action.pa_Connect_TimeOut:
			case PA_Action.pa_PortClosed:
			case PA_Action.pa_RequestEnBluetooth:
				Inf = "Unconnected";
				break;
		}

		if (!Inf.equals("")) {
			String finalInf = Inf;
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CurTextView.setText(finalInf);
				}
			});
		}
	}
}
