/*
 * Base for the app's screens: subclasses supply findViewById and initView, and get helpers for a
 * progress dialog and a long toast. mAlertDialog is never assigned here.
 */
package com.galretec.pms.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * 界面的基类：查找控件、初始化控件，以及进度框和提示
 */
public abstract class BaseActivity extends Activity {
	protected AlertDialog mAlertDialog;

	/**
	 * 查找界面上的控件
	 */
	protected abstract void findViewById();

	/**
	 * 初始化控件
	 */
	protected abstract void initView();

	public ProgressDialog showProgressDialog(String title, String message, DialogInterface.OnCancelListener cancelListener) {
		// The dialog spins without showing progress, and it can be cancelled only when a listener
		// is passed.
		return ProgressDialog.show(this, title, message, true, cancelListener != null, cancelListener);
	}

	public void showLongToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
}
