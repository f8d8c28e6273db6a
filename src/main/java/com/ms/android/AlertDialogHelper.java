package com.ms.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 
 * android의 기본 alert를 추가 기능을 넣어서 제작된 class 입니다.<br> 
 */
public class AlertDialogHelper {
	Context context;
	
	/**
	 * AlertDialogHelper
	 * @param context
	 */
	public AlertDialogHelper(Context context){
		this.context = context;
	}
	
	/**
	 * showAlertResource
	 * @param msg_resource_id resource.string에 등록되어 있는 resource id를 지정한다.
	 */
	public void showAlertResource(int msg_resource_id) {
		showAlertDialog(null, context.getString(msg_resource_id), null, null, null);
	}
	
	/**
	 * showAlert
	 * @param msg	설명 메세지를 String 형식으로 입력한다.
	 */
	public void showAlert(String msg) {
		showAlertDialog(null, msg, null, null, null);
	}
	
	/**
	 * showAlertWithListener
	 * @param msg	설명 메세지를 String 형식으로 입력한다.
	 * @param listener 버튼 선택을 받기 위해서 사용한다.
	 */
	public void showAlertWithListener(String msg,DialogInterface.OnClickListener listener) {
		showAlertDialog(null, msg, null, null, listener);
	}
	
	
	/**
	 * showAlertDialog
	 * <pre>
	 * 	showAlert 함수 자체에서 모든것을 가능하도록 만들었다.
	 * @param title	title 형태를 바꾸고 싶을때 사용
	 * @param msg	설명 메세지를 String 형식으로 입력한다.
	 * @param btnName_ok
	 * @param btnName_cancel
	 * @param listener 버튼 선택을 받기 위해서 사용한다.
	 * </pre>
	 * 
	 */
	public void showAlertDialog(String title,String msg, String btnName_ok, String btnName_cancel, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		if(title == null)
			alert.setTitle("알림");
		else alert.setTitle(title);
		alert.setMessage(msg);
		alert.setCancelable(false);
		
		/* if btnName_ok is null, set a default value "확인"*/
		if(btnName_ok == null) {
			alert.setPositiveButton("확인", listener);
		} else {
			alert.setPositiveButton(btnName_ok, listener);
		}
				
		/* if btnName_cancel is null setNegativbutton will not display.
		   or, yes, it will be displyed*/
		if(btnName_cancel != null) 
			alert.setNegativeButton(btnName_cancel, listener);
		
		alert.show();
	}

}
