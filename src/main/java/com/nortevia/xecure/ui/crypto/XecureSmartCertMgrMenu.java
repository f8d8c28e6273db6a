/*
 * Builds and runs the action menu that a certificate list screen shows in its slide panel for one
 * selected certificate. A list activity calls getInstance with itself, then setCertOperationMenu
 * or setCertOperationMenu2 with the media ID, the parsed certificate data and a CertMenuType.
 * Those calls store the selection in shared fields and fill the panel with image buttons chosen by
 * type. Each button's click handler reads the fields only when tapped, so it acts on whatever
 * selection the latest set call stored. Actions either start another activity with the certificate
 * data as extras or, for delete, confirm in a dialog, delete through CertMgr and ask the calling
 * activity to refresh its list.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.menu.XSlideMenuPanel;
import com.nortevia.xecure.ui.webcall.XecureSmartCertManager;
import com.nortevia.xecure.ui.xkeypad.XecureSmartChangePasswordWithXecureKeypad;
import com.nortevia.xecure.util.CallBack;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;

import java.util.ArrayList;

public class XecureSmartCertMgrMenu {

	/**
	 * Menu kinds passed as certType; they pick which buttons appear and, after a delete, which
	 * list activity the caller is cast to for the refresh.
	 */
	public static class CertMenuType {
		public final static int USER_SDCARD = 0;
		public final static int PUBLIC = 1;
		public final static int ROOT = 2;
		public final static int USER_APPDATA = 3;		
	}
	
	/**
	 * Buttons for the current menu, cleared and refilled on each set call and handed to the panel
	 * in the order they were added.
	 */
	ArrayList<ImageButton> mPanelMenuList;
	
	/**
	 * Selection state written by the set methods and read by every action when its button is
	 * tapped; mMediaID also chooses the PIN-first delete path and the not-supported paths for
	 * media 401.
	 */
	private int mMediaID;
	private XDetailData mPassedCertData = null;
	private int mCertType;
	
	/**
	 * Internal action codes understood by addImageButton; mDelete2 has its own value so its button
	 * routes to deleteCert2 instead of deleteCert.
	 */
	private final int mSeeDetail = 1;
	private final int mDelete = 2;
	private final int mVerifyOwner = 3;
	private final int mChangePassword = 4;
	private final int mExport = 5;
	private final int mImport = 6;
	private final int mVerifyRoot = 7;
	private final int mCertCopy = 8;
	private final int mMoveCert = 9;
	private final int mDelete2 = 22;

	/**
	 * Single shared instance; volatile together with the synchronized getInstance keeps it to one
	 * creation.
	 */
	private static volatile XecureSmartCertMgrMenu mUniqueXecureSmartCertMgrMenuInstance = null;
	/**
	 * Activity used to build buttons, dialogs and intents, and the object cast for refreshCertList
	 * after a delete; replaced on every getInstance call.
	 */
	private Activity mCallerContext = null;
	
	private XecureSmartCertMgrMenu(Activity caller) {
		mCallerContext = caller;
	}

	/**
	 * Creates one button for the given action code, setting its icon, its click handler and, for
	 * some actions, an accessibility description. A code that matches no branch yields a button
	 * with no image and no listener.
	 */
	private ImageButton addImageButton(int menuType, final XSlideMenuPanel panel) {
		ImageButton imgBtn = new ImageButton(mCallerContext);
		if(mSeeDetail == menuType) {
			imgBtn.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					seeDetailCert();
				}
			});
			imgBtn.setImageResource(R.drawable.cert_detail);
			imgBtn.setContentDescription("자세히 보기");	
		} else if(mDelete == menuType) {
			imgBtn.setImageResource(R.drawable.cert_delete);
			imgBtn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {	
					// Hide the panel before the confirmation dialog opens; the detail, verify and
					// password buttons leave the panel as it is.
					panel.hide();
					deleteCert();										
				}
			});
			imgBtn.setContentDescription("삭제");			
		} else if(mVerifyOwner == menuType) {
			imgBtn.setImageResource(R.drawable.cert_verify_vid);
			imgBtn.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					verifyOwnerCert();
				}
			});
			imgBtn.setContentDescription("소유자 검증");			
		} else if(mChangePassword == menuType) {
			imgBtn.setImageResource(R.drawable.cert_change_password);
			imgBtn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					changePasswordCert();					
				}
			});
			imgBtn.setContentDescription("암호변경");					
		} else if(mExport == menuType) {
			imgBtn.setImageResource(R.drawable.cert_export);
			imgBtn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					alertNotSupport();
				}
			});
		} else if(mMoveCert == menuType) {
			imgBtn.setImageResource(R.drawable.cert_move);
			imgBtn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					moveCert();					
				}
			});
		} else if(mImport == menuType) {
			imgBtn.setImageResource(R.drawable.icon);
			imgBtn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					alertNotSupport();
				}
			});
		} else if(mVerifyRoot == menuType) {
			imgBtn.setImageResource(R.drawable.cert_verity_root);
			imgBtn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					verifyRoot();					
				}
			});
			imgBtn.setContentDescription("루트인증기관검증");			
		}else if(mCertCopy == menuType) {
			imgBtn.setImageResource(R.drawable.cert_copy);
			imgBtn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					copyCert();					
				}
			});
		}else if(mDelete2 == menuType) {
			imgBtn.setImageResource(R.drawable.cert_delete);
			imgBtn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {	
					panel.hide();
					deleteCert2();										
				}
			});
			imgBtn.setContentDescription("삭제");			
		} 
		
		return imgBtn;
	}
		
	/**
	 * Shows a non-cancelable notice that the function is not supported; its OK button only closes
	 * the dialog.
	 */
	private void alertNotSupport() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mCallerContext);

		builder.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution).setMessage(R.string.not_supported_function)
		.setCancelable(false).setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();		
	}
	
	/**
	 * Opens the keypad password-change screen for the selected certificate, except on media 401
	 * where the not-supported notice is shown instead; the result returns to the caller activity
	 * under that screen's request ID.
	 */
	private void changePasswordCert() {
		if( mMediaID == 401 ) {
			alertNotSupport();
			return;
		}		
		
		Intent changePasswordWithXecureKeypadIntent = new Intent(mCallerContext, XecureSmartChangePasswordWithXecureKeypad.class);	
		changePasswordWithXecureKeypadIntent.putExtra("xecure_smart_changepw_media_id_key", mMediaID);
		changePasswordWithXecureKeypadIntent.putExtra("xecure_smart_changepw_data_key", mPassedCertData.getValueArray());
		mCallerContext.startActivityForResult(changePasswordWithXecureKeypadIntent, XecureSmartChangePasswordWithXecureKeypad.mXecureSmartChangePasswordID);	
	}
	/**
	 * Starts the move screen as a copy from the current media to a computed destination; media 401
	 * as the source gets the not-supported notice and nothing is started.
	 */
	private void copyCert() {
		if(mMediaID == 401)
		{
			alertNotSupport();
			return;
		}
			
		// copy to media 101, or to 401 when the source already is 101
		int dstMediaID = mMediaID != 101 ? 101 : 401;
		// The same activity as moveCert is used here; the caller receives its result under request
		// code 110000.
		Intent copyCertificate = new Intent(mCallerContext, XecureSmartMoveCertificateToAppData.class);
		copyCertificate.putExtra("mSrcMediaID", mMediaID);
		copyCertificate.putExtra("mDstMediaID", dstMediaID);
		copyCertificate.putExtra("sign_cert_password_selected_cert_data_key", mPassedCertData.getValueArray());
		mCallerContext.startActivityForResult(copyCertificate, 110000);		
	}
	
	
	/**
	 * Asks for confirmation, then deletes the selected certificate by subject DN (value 7 of the
	 * certificate data) from mMediaID. On success it calls refreshCertList on the caller, cast by
	 * mCertType: both user types expect XecureSmartCertMgrUser, PUBLIC expects
	 * XecureSmartCertMgrPublic and ROOT expects XecureSmartCertMgrRoot. The caller must be that
	 * activity or the cast throws.
	 */
	private void deleteCert() {		
		AlertDialog.Builder builder = new AlertDialog.Builder(mCallerContext);

		builder.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution).setMessage(R.string.xecure_smart_cert_mgr_confirm_window)
		.setCancelable(false).setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				CallBack callBack = new CallBack(){					 
					public void onCallBack(){
						// A non-zero result is only logged; the list is refreshed just when the
						// result is 0.
						int result = CertMgr.getInstance().deleteCertificateWithSubjectDN(mMediaID, 3, mPassedCertData.getValue(7));
						Log.d("XecureSmart", "DeleteCert result : " + result );
						
						if(result == 0) {
							switch (mCertType) {
								case CertMenuType.USER_SDCARD:
									((XecureSmartCertMgrUser) mCallerContext).refreshCertList();					
									break;
								case CertMenuType.USER_APPDATA:
									((XecureSmartCertMgrUser) mCallerContext).refreshCertList();					
									break;							
								case CertMenuType.PUBLIC:
									((XecureSmartCertMgrPublic)  mCallerContext).refreshCertList();
									break;
								case CertMenuType.ROOT:
									((XecureSmartCertMgrRoot)  mCallerContext).refreshCertList();
									break;							
								default:
									break;
							}
						}
					}
				};
				
				// token media needs its PIN first; the callback runs after it is entered
				if( mMediaID == 401 ) {
					// The callback is stored under its hash-code string, and the same string goes
					// out as the callback extra, so the PIN screen receives a key rather than the
					// object itself.
					ActivityData.parameters.put(String.valueOf(callBack.hashCode()), callBack);
					
					Intent i = new Intent(mCallerContext, PKCS11Password.class);
					i.putExtra("callback", String.valueOf(callBack.hashCode()));
					mCallerContext.startActivityForResult(i, PKCS11Password.mPKCS11PasswordID);
					
				}else{
					// Other media delete at once, still inside the dialog's OK handler.
					callBack.onCallBack();
				}
			}
		}).setNegativeButton(R.string.xecure_smart_cert_mgr_confirm_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).show();
	}
	
	/**
	 * Same confirmation and delete flow as deleteCert, for callers that are
	 * XecureSmartCertManager. Every menu type casts the caller to that class. Success also sets
	 * its static tempResultCode to 0 and shows a completion dialog.
	 */
	private void deleteCert2() {		
		AlertDialog.Builder builder = new AlertDialog.Builder(mCallerContext);

		builder.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution).setMessage(R.string.xecure_smart_cert_mgr_confirm_window)
		.setCancelable(false).setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				CallBack callBack = new CallBack(){					 
					public void onCallBack(){
						int result = CertMgr.getInstance().deleteCertificateWithSubjectDN(mMediaID, 3, mPassedCertData.getValue(7));
						Log.d("XecureSmart", "DeleteCert result : " + result );
						
						if(result == 0){
							switch (mCertType) {
								
								case CertMenuType.ROOT:
									((XecureSmartCertManager)  mCallerContext).refreshCertList();	
									break;
								case CertMenuType.USER_SDCARD:
									((XecureSmartCertManager) mCallerContext).refreshCertList();					
									break;
								case CertMenuType.USER_APPDATA:
									((XecureSmartCertManager) mCallerContext).refreshCertList();					
									break;							
								case CertMenuType.PUBLIC:
									((XecureSmartCertManager)  mCallerContext).refreshCertList();
									break;						
								default:
									break;
							}
							
							XecureSmartCertManager.tempResultCode = 0;
							AlertDialog.Builder builder = new AlertDialog.Builder(mCallerContext);  
							builder.setTitle("알림").setMessage("인증서가 정상적으로 삭제되었습니다.")
							.setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									
								}
							}).show();
						}
					}
				};
				
				// token media needs its PIN first; the callback runs after it is entered
				if( mMediaID == 401 ) {
					ActivityData.parameters.put(String.valueOf(callBack.hashCode()), callBack);
					
					Intent i = new Intent(mCallerContext, PKCS11Password.class);
					i.putExtra("callback", String.valueOf(callBack.hashCode()));
					mCallerContext.startActivityForResult(i, PKCS11Password.mPKCS11PasswordID);
					
				}else{
					callBack.onCallBack();
				}
			}
		}).setNegativeButton(R.string.xecure_smart_cert_mgr_confirm_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * Returns the shared instance, creating it on first use, and always rebinds it to the given
	 * activity, so dialogs, intents and refreshes go to the most recent caller.
	 */
	public static synchronized XecureSmartCertMgrMenu getInstance(Activity caller) {
		if(mUniqueXecureSmartCertMgrMenuInstance == null) {
			mUniqueXecureSmartCertMgrMenuInstance = new XecureSmartCertMgrMenu(caller);		
		}
		
		mUniqueXecureSmartCertMgrMenuInstance.mCallerContext = caller;
		
		return mUniqueXecureSmartCertMgrMenuInstance;	
	}
	
	/**
	 * Rebuilds mPanelMenuList for the type, in display order. USER_SDCARD gets detail, delete,
	 * verify owner, password change and, when EnvironmentConfig.mSDCardAppDataUse is set, move,
	 * for 4 or 5 buttons. USER_APPDATA gets the first four, PUBLIC gets detail and delete, and
	 * ROOT gets detail and root verification. Any other type leaves the list empty.
	 */
	private void initializePanelMenus(int certType,final XSlideMenuPanel panel) {
		if(mPanelMenuList == null) {
			mPanelMenuList = new ArrayList<ImageButton>();
		} else {
			mPanelMenuList.clear();
		}

		if(certType == CertMenuType.USER_SDCARD)
		{
			mPanelMenuList.add(addImageButton(mSeeDetail, panel));
			mPanelMenuList.add(addImageButton(mDelete, panel));
			mPanelMenuList.add(addImageButton(mVerifyOwner, panel));
			mPanelMenuList.add(addImageButton(mChangePassword, panel));
			if(EnvironmentConfig.mSDCardAppDataUse)
				mPanelMenuList.add(addImageButton(mMoveCert, panel));
		}
		else if(CertMenuType.USER_APPDATA == certType)		
		{
			mPanelMenuList.add(addImageButton(mSeeDetail, panel));
			mPanelMenuList.add(addImageButton(mDelete, panel));
			mPanelMenuList.add(addImageButton(mVerifyOwner, panel));
			mPanelMenuList.add(addImageButton(mChangePassword, panel));
		}
		else if(CertMenuType.PUBLIC == certType)
		{
			mPanelMenuList.add(addImageButton(mSeeDetail, panel));
			mPanelMenuList.add(addImageButton(mDelete, panel));
		}
		else if(CertMenuType.ROOT == certType)
		{
			mPanelMenuList.add(addImageButton(mSeeDetail, panel));
			mPanelMenuList.add(addImageButton(mVerifyRoot, panel));
		}		
	}
	
	/**
	 * Variant menu whose delete button uses deleteCert2. USER_SDCARD gets detail, delete and
	 * password change, USER_APPDATA gets only delete and password change, and any other type gets
	 * no buttons.
	 */
	private void initializePanelMenus2(int certType,final XSlideMenuPanel panel) {
		if(mPanelMenuList == null) {
			mPanelMenuList = new ArrayList<ImageButton>();
		} else {
			mPanelMenuList.clear();
		}

		if(certType == CertMenuType.USER_SDCARD)
		{
			mPanelMenuList.add(addImageButton(mSeeDetail, panel));
			mPanelMenuList.add(addImageButton(mDelete2, panel));
			mPanelMenuList.add(addImageButton(mChangePassword, panel));
		}
		else if(CertMenuType.USER_APPDATA == certType)		
		{
			mPanelMenuList.add(addImageButton(mDelete2, panel));
			mPanelMenuList.add(addImageButton(mChangePassword, panel));
		}
	}
	
	/**
	 * Starts the detail screen without waiting for a result, passing the data array and the media
	 * ID.
	 */
	private void seeDetailCert() {
		Intent xecureSmartCertDetailInfoIntent = new Intent(mCallerContext, XecureSmartCertDetailInfo.class);
		xecureSmartCertDetailInfoIntent.putExtra("parsed_xdetail_data_key", mPassedCertData.getValueArray());
		xecureSmartCertDetailInfoIntent.putExtra("cert_location_key", mMediaID);
		mCallerContext.startActivity(xecureSmartCertDetailInfoIntent);		
	}
	
	/**
	 * Starts owner verification for the selected certificate; the result returns under
	 * XecureSmartVerifyVid's request ID.
	 */
	private void verifyOwnerCert() {
		Intent verifyVidIntentWithXecureKeypad = 
				new Intent(mCallerContext, XecureSmartVerifyVid.class);		
		verifyVidIntentWithXecureKeypad.putExtra("xecure_smart_verify_vid_media_id_key", mMediaID);
		verifyVidIntentWithXecureKeypad.putExtra("xecure_smart_verify_vid_data_key", mPassedCertData.getValueArray());
		mCallerContext.startActivityForResult(verifyVidIntentWithXecureKeypad, XecureSmartVerifyVid.mXecureSmartVerifyVidID);
	}
	
	/**
	 * Reads value 7 of the certificate data, the same subject DN that delete uses, and hands it to
	 * the root verification screen.
	 */
	private void verifyRoot() {
		String subjectDN = mPassedCertData.getValue(7);
		
		Intent verifyRootIntent = new Intent(mCallerContext, XecureSmartVerifyRoot.class);		
		verifyRootIntent.putExtra("verify_root_cert_subject_rdn_key", subjectDN);
		mCallerContext.startActivity(verifyRootIntent);	
	}
	
	
	/**
	 * Always moves from media 101 to 1401, whatever mMediaID holds; the button appears only in the
	 * USER_SDCARD menu, and only when mSDCardAppDataUse is on.
	 */
	public void moveCert(){
		Intent moveCertificateToAppData = new Intent(mCallerContext, XecureSmartMoveCertificateToAppData.class);
		moveCertificateToAppData.putExtra("mSrcMediaID", 101);
		moveCertificateToAppData.putExtra("mDstMediaID", 1401);
		moveCertificateToAppData.putExtra("sign_cert_password_selected_cert_data_key", mPassedCertData.getValueArray() );
		mCallerContext.startActivityForResult(moveCertificateToAppData, XecureSmartMoveCertificateToAppData.mXecureSmartMoveCertofocateToAppDataID);
	}
	/**
	 * Stores the selection before building the buttons, because their handlers read these fields,
	 * then passes the rebuilt list to the panel.
	 */
	public void setCertOperationMenu(int mediaID, XDetailData certData, int certType, XSlideMenuPanel panel) {		
		mMediaID = mediaID;
		mPassedCertData = certData;		
		mCertType = certType;
		initializePanelMenus(certType, panel);
		
		panel.setMenuItems(mPanelMenuList);
	}
	
	/**
	 * Same as setCertOperationMenu but builds the second menu set, whose delete goes through
	 * deleteCert2.
	 */
	public void setCertOperationMenu2(int mediaID, XDetailData certData, int certType, XSlideMenuPanel panel) {		
		mMediaID = mediaID;
		mPassedCertData = certData;		
		mCertType = certType;
		initializePanelMenus2(certType, panel);
		
		panel.setMenuItems(mPanelMenuList);
	}
}
