/*
 * Builds, without showing it, a dialog styled and laid out as a loading indicator; callers show
 * and dismiss it themselves.
 */
package com.brirovio.utils;

import android.app.Dialog;
import android.content.Context;

import com.brirovio.xiaoer.R;

public class DialogUtils {

	/**
	 * 加载中的对话框
	 */
	public static Dialog createLoadingDialog(Context context) {
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		loadingDialog.setContentView(R.layout.layout_loading_dialog);
		return loadingDialog;
	}
}
