/*
 * Lets the user write a report from a text message plus photo and video attachments, saves it as a
 * draft in mSettings whenever the screen pauses, and sends it through NoticeServer. Attachments
 * come from gallery or camera intents. onActivityResult only stores the result, and
 * processAttachResult adds it to mAttachments later, either in onResume once mInit is set or at
 * the end of init after the draft is reloaded, so the reload cannot drop the new attachment. mDone
 * decides whether a pause saves the draft or clears it. Three slide-in menus share one shade view,
 * and hideMenus closes them all.
 */
package com.cyvivik.CapitalsKremlin;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvivik.CapitalsKremlin.support.NoticeServer;

import java.io.File;
import java.util.Vector;

//////////////////////////////////////////////////////////////////////////////////////
public class ReportActivity extends NNActivity {
		//////////////////////////////////////////////////////////////////////////////////
		private static final int PHOTO_GALLERY_CODE = 10;
		/**
		 * Request codes given to startActivityForResult; processAttachResult switches on them to
		 * decide where the new attachment Uri comes from.
		 */
		private static final int PHOTO_CAMERA_CODE  = 11;
		private static final int VIDEO_GALLERY_CODE = 20;
		private static final int VIDEO_CAMERA_CODE  = 21;

		/**
		 * Attachments in the order they were added. Its size is shown on the attachments button
		 * and also numbers the next camera file. init replaces this vector with the one stored in
		 * mSettings.
		 */
		private Vector<Uri> mAttachments = new Vector<Uri>();
		/**
		 * File the camera is asked to write the current photo to. storeReport saves it and init
		 * restores it, so the photo can still be attached when the activity is created again while
		 * the camera runs.
		 */
		private Uri 		mCurrentPhoto = null;

		/**
		 * The last attach result, held from onActivityResult until processAttachResult uses it;
		 * mAttachPresent marks it as not yet applied.
		 */
		private boolean 		mAttachPresent     = false;
		private int     		mAttachRequestCode = 0;
		private int     		mAttachResultCode  = 0;
		private Intent  		mAttachData        = null;

		private Button	    mAttachmentsButton;
		private View 			mAttachmentsMenu;
		private View      	mVideoMenu;
		private View    		mPhotoMenu;
		private LinearLayout mShadeView;
		private Animation 	mMenuInAnim;
		private Animation 	mMenuOutAnim;

		private boolean		mKeyHit = false;
		/**
		 * Set once the report is sent or thrown away, so that onPause clears the stored draft
		 * instead of saving it again; init resets it.
		 */
		private boolean		mDone   = false;

		//////////////////////////////////////////////////////////////////////////////////
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.report);
	
			// Keeps the keyboard open and resizes the window content to make room for it.
			getWindow().setSoftInputMode (LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
	    		  										 LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			
			Button backButton = (Button)findViewById(R.id.back_button);
			backButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Setting mDone before finish makes the next onPause clear the draft instead
					// of saving the text still in the field.
					mDone = true;
					mAttachments.clear();
					mSettings.clearReport();
					finish();
				}
				
			});

			Button sendButton = (Button)findViewById(R.id.send_button);
			sendButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isValid()) send();
				}
				
			});

			mAttachmentsButton = (Button)findViewById(R.id.attachments_button);
			mAttachmentsButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
  				showMenu(mAttachmentsMenu);
				}
				
			});

			ImageButton videoButton = (ImageButton)findViewById(R.id.video_button);
			videoButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				  showMenu(mVideoMenu);
				}
				
			});

			ImageButton photoButton = (ImageButton)findViewById(R.id.photo_button);
			photoButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				  showMenu(mPhotoMenu);
				}
				
			});
			
			// Attachments menu
  		Button attachmentsRemoveButton = (Button)findViewById(R.id.attachments_remove_button);
  		// Drops every attachment from memory and from the stored draft, then refreshes the button,
  		// which then reads '0 ' plus its label.
  		attachmentsRemoveButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					hideMenus();
					mAttachments.clear();
					mSettings.clearReportAttachments();
					updateAttachText();
				}
  			
  		});
  		
  		Button attachmentsCancelButton = (Button)findViewById(R.id.attachments_cancel_button);
  		attachmentsCancelButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					hideMenus();
				}
  			
  		});
  		
			// Video menu
  		Button videoGalleryButton = (Button)findViewById(R.id.video_gallery_button);
  		videoGalleryButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					hideMenus();
					getVideoFromGallery();					
				}
  			
  		});
  		
  		Button videoCameraButton = (Button)findViewById(R.id.video_camera_button);
  		videoCameraButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					hideMenus();
					getVideoFromCamera();
				}
  			
  		});
  		
  		Button videoCancelButton = (Button)findViewById(R.id.video_cancel_button);
  		videoCancelButton.setOnClickListener(new OnClickListener() {

  			@Override
  			public void onClick(View v) {
  				hideMenus();
  			}
  			
  		});
  		
  		// Photo menu
  		Button photoGalleryButton = (Button)findViewById(R.id.photo_gallery_button);
  		photoGalleryButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					hideMenus();
					getPhotoFromGallery();					
				}
  			
  		});
  		
  		Button photoCameraButton = (Button)findViewById(R.id.photo_camera_button);
  		photoCameraButton.setOnClickListener(new OnClickListener() {

  			@Override
  			public void onClick(View v) {
  				hideMenus();
  				getPhotoFromCamera();
  			}
  			
  		});
  		
  		Button photoCancelButton = (Button)findViewById(R.id.photo_cancel_button);
  		photoCancelButton.setOnClickListener(new OnClickListener() {

  			@Override
  			public void onClick(View v) {
  				hideMenus();
  			}
  			
  		});
  		
  		mShadeView = (LinearLayout)findViewById(R.id.shade_view);
  		// A tap on the shade outside an open menu closes it, like the cancel buttons.
  		mShadeView.setOnClickListener(new OnClickListener() {

  			@Override
  			public void onClick(View v) {
  				hideMenus();
  			}
  			
  		});
  		
  		// The menus must be found here because hideMenus, which onPause calls, reads their
  		// visibility.
  		mAttachmentsMenu = findViewById(R.id.attachments_menu);
  		mVideoMenu       = findViewById(R.id.video_menu);
  		mPhotoMenu       = findViewById(R.id.photo_menu);
  		
  		mMenuInAnim  = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.menu_in_anim);
  		mMenuOutAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.menu_out_anim);
  		
		}

		//////////////////////////////////////////////////////////////////////////////////
		public void onResume() {
			super.onResume();
			// Android delivers onActivityResult just before onResume, so a result stored there is
			// applied now if init has already run; otherwise init applies it after loading the
			// draft.
			if (mInit) processAttachResult();
		}
		
		//////////////////////////////////////////////////////////////////////////////////
		public void onPause() {
			hideMenus();
			// Closing menus first re-enables the title bar. An unfinished report is saved with its
			// text, photo target and attachments; a finished one is removed from settings.
			if (!mDone) storeReport(); else mSettings.clearReport();
			super.onPause();
		}

  	//////////////////////////////////////////////////////////////////////////////////
  	public void onActivityResult(int requestCode, int resultCode, Intent data) {
  		// Keep the result until the activity is initialized
  		mAttachRequestCode = requestCode;
  		// Cancelled results are stored too; processAttachResult filters them out.
  		mAttachResultCode  = resultCode;
  		mAttachData        = data;
  		mAttachPresent     = true;
  	}

		//////////////////////////////////////////////////////////////////////////////////
		protected void init() {
			super.init();
			
			// Resets the flag so later pauses save the draft again.
			mDone = false;
			
			EditText msgView = (EditText)findViewById(R.id.report_msg);
			msgView.setText(mSettings.getReportMsg());
			
			// The stored vector replaces the list in memory, so an attachment added before this
			// line would be lost; that is why the pending result is applied only after it.
			mAttachments   = mSettings.getReportAttachments();
			updateAttachText();
			
			mCurrentPhoto  = mSettings.getReportCurrentPhoto();

			processAttachResult();
		}
		
		//////////////////////////////////////////////////////////////////////////////////
		private void storeReport() {
			// Does nothing after a send or discard, so a finished report is not written back to
			// settings.
			if (!mDone) {
  			EditText msgView = (EditText)findViewById(R.id.report_msg);
  			String msg = msgView.getText().toString();
  			mSettings.setReportMsg(msg);
  			
  			// A null photo target is not written, so an earlier stored target stays.
  			if (mCurrentPhoto != null) mSettings.setReportCurrentPhoto(mCurrentPhoto);
  			
  			mSettings.setReportAttachments(mAttachments);
			}
		}
		
		//////////////////////////////////////////////////////////////////////////////////
		private boolean isValid() {
			boolean result = true;
			
			// Make sure we have a message or at least one attachment
			EditText reportMsg = (EditText)findViewById(R.id.report_msg);
			String msg = reportMsg.getText().toString();
			// Fails only when both are empty; text made only of spaces has a length above zero and
			// counts as a message.
			if (msg.length() == 0 && mAttachments.size() == 0) {
				// Both are missing
				String missingInfo = getResources().getString(R.string.error_report_must_contain);
				AlertDialog.Builder dlg = new AlertDialog.Builder(getLastSelected()).setTitle(getResources().getString(R.string.error_report_invalid))
					.setMessage(missingInfo)
					.setNegativeButton(getResources().getString(R.string.button_ok), null); 
				dlg.show();
				result = false;
			} 
			return result;
		}
  	
  	//////////////////////////////////////////////////////////////////////////////////
		private void send() {
			// The draft is written to settings first; sendReportAsync gets only the handler, not
			// the message or attachments.
			storeReport();
			
  		if (isValid()) {
  			// Setup response handler
  			Handler h = new Handler() {
  				public void handleMessage(Message msg) {
  					stopProgress();
  			    Bundle bundle = msg.getData();
  					int resultCode = bundle.getInt(NoticeServer.RESULT_CODE_KEY);
  					
  					if (resultCode == NoticeServer.RESULT_SUCCESS) {
  						mDone = true;
  						mAttachments.clear();
  						mSettings.clearReport();
  						finish();
  					} else {
  						// Any code other than success or file-too-large is reported as a network
  						// error.
  						if (resultCode == NoticeServer.RESULT_FILE_TOO_LARGE) {
  							AlertDialog.Builder dlg = new AlertDialog.Builder(getLastSelected()).setTitle(getResources().getString(R.string.error_report_file_size_title))
		  						.setMessage(getResources().getString(R.string.error_report_file_size))
		  						.setNegativeButton(getResources().getString(R.string.button_ok), null); 
		    				dlg.show();
  						} else {
	  						AlertDialog.Builder dlg = new AlertDialog.Builder(getLastSelected()).setTitle(getResources().getString(R.string.error_report_network_title))
	  							.setMessage(getResources().getString(R.string.error_report_network))
	  							.setNegativeButton(getResources().getString(R.string.button_ok), null); 
	  	    				dlg.show();
  						}
  					}
  				}
  				
  			};

  			// The progress display stays until the handler calls stopProgress.
  			startProgress(getResources().getString(R.string.report_sending_head), getResources().getString(R.string.report_sending));
  			NoticeServer.instance(getApplicationContext()).sendReportAsync(h);
  		}
  	}

  	//////////////////////////////////////////////////////////////////////////////////
  	private void getVideoFromGallery() {
  		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
  		intent.setType("video/*");
  		startActivityForResult(intent, VIDEO_GALLERY_CODE);
  	}
  	
  	//////////////////////////////////////////////////////////////////////////////////
  	private void getVideoFromCamera() {
  		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
  		// Quality 0 asks the camera app for low-quality video.
  		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
  		startActivityForResult(intent, VIDEO_CAMERA_CODE);
  	}
  	
  	//////////////////////////////////////////////////////////////////////////////////
  	private void getPhotoFromGallery() {
  		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
  		intent.setType("image/*");
  		startActivityForResult(intent, PHOTO_GALLERY_CODE);
  	}
  	
  	//////////////////////////////////////////////////////////////////////////////////
  	private void getPhotoFromCamera() {
  		// The file name uses the current attachment count: with two attachments the camera writes
  		// item2.jpg in the external storage root. After all attachments are removed the next photo
  		// reuses item0.jpg.
  		mCurrentPhoto = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "item" + mAttachments.size() + ".jpg"));
  		
  		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
  		// The camera writes to this Uri, so processAttachResult adds mCurrentPhoto instead of
  		// reading the returned intent.
  		intent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentPhoto);
  		startActivityForResult(intent, PHOTO_CAMERA_CODE);
  		Log.i("ReportActivity.getPhotoFromCamera", mCurrentPhoto.toString());
  	}
  	
  	//////////////////////////////////////////////////////////////////////////////////
  	private void showMenu(View menu) {
  		// The shade takes taps outside the menu, and title bar children are disabled while the
  		// menu is open.
  		mShadeView.setVisibility(View.VISIBLE);
  		setTitleBarEnabled(false);
	  	menu.setVisibility(View.VISIBLE);
  		menu.startAnimation(mMenuInAnim);
  	}
  	
  	//////////////////////////////////////////////////////////////////////////////////
  	private void hideMenus() {
  		mShadeView.setVisibility(View.GONE);
  		// Only a visible menu gets the out animation, so with no menu open this just hides the
  		// shade and enables the title bar.
  		if (mAttachmentsMenu.getVisibility() == View.VISIBLE) {
  			mAttachmentsMenu.startAnimation(mMenuOutAnim);
  			mAttachmentsMenu.setVisibility(View.GONE);
  		}
  		if (mPhotoMenu.getVisibility() == View.VISIBLE) {
  			mPhotoMenu.startAnimation(mMenuOutAnim);
  			mPhotoMenu.setVisibility(View.GONE);
  		}
  		if (mVideoMenu.getVisibility() == View.VISIBLE) {
  			mVideoMenu.startAnimation(mMenuOutAnim);
  			mVideoMenu.setVisibility(View.GONE);
  		}
  		setTitleBarEnabled(true);
  	}
  	
  	//////////////////////////////////////////////////////////////////////////////////
  	private void updateAttachText() {
  		// Label is the count plus a resource string, so three attachments give '3 ' followed by
  		// that string.
  		mAttachmentsButton.setText(mAttachments.size() + " " + getResources().getString(R.string.report_send_attachments));
  		mAttachmentsButton.invalidate();
  	}
  	
  	//////////////////////////////////////////////////////////////////////////////////
  	private void setTitleBarEnabled(boolean enabled) {
	  	RelativeLayout titleBar = (RelativeLayout)findViewById(R.id.main_title_bar);
  		// Only direct children are toggled; views nested deeper keep their own state.
  		for (int i = 0; i < titleBar.getChildCount(); i++) {
  			View child = titleBar.getChildAt(i);
  			child.setEnabled(enabled);
  		}
  	}
  	
  	//////////////////////////////////////////////////////////////////////////////////
  	private void processAttachResult() {
  		if (mAttachPresent) {
  			// Clearing the flag first means each stored result is applied once, even though both
  			// onResume and init call this.
  			mAttachPresent = false;
  			// A cancelled pick or capture adds nothing and leaves the label and the stored
  			// attachments as they were.
  			if (mAttachResultCode != RESULT_CANCELED) {
    			switch (mAttachRequestCode) {
    				case PHOTO_GALLERY_CODE:
    					Uri photo = mAttachData.getData();
    					mAttachments.add(photo);
    					break;
    					
    				// The photo Uri comes from getPhotoFromCamera, not from the result intent.
    				case PHOTO_CAMERA_CODE:
    					Log.i("ReportActivity.processAttachResult", "4");
    					if (mCurrentPhoto != null) mAttachments.add(mCurrentPhoto);
    					break;
    					
    				case VIDEO_GALLERY_CODE:
    					Uri video = mAttachData.getData();
    					mAttachments.add(video);
    					break;
    					
    				case VIDEO_CAMERA_CODE:
    					Uri content = mAttachData.getData();
    					// A missing video Uri adds nothing, but the label and stored list are
    					// still refreshed below.
    					if (content != null) mAttachments.add(content);
    					break;
    			}
    			updateAttachText();
    			// Attachments are saved right away instead of waiting for the next pause.
    			mSettings.setReportAttachments(mAttachments);
  			}
  		}
  	}
	}
//////////////////////////////////////////////////////////////////////////////////////
