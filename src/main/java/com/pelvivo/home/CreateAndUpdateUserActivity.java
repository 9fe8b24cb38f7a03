/*
 * Screen that either creates a new user profile or edits an existing one, chosen by the int extra
 * under ValueSelect, where 0 means create. Click and picker listeners collect the form state
 * (sex_flag, the buff date fields, header_flag and the two photo files). SaveAction then posts
 * that state as a multipart form to addUser or modifyUser and saves the returned record locally
 * through DataBaseUtil. In edit mode the Person extra under VALUEPERSON, read in init, also drives
 * the remove-user and unbind-patch requests, which showSureDialog confirms according to
 * choice_num. Photos go from camera or gallery through crop into tempFile, which becomes the
 * preview and is uploaded only after a crop decodes.
 */
package com.pelvivo.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelvivo.databasemode.Patchs;
import com.pelvivo.databasemode.Person;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.service.MyService;
import com.pelvivo.smartech.Activity_0;
import com.pelvivo.smartech.BaseActivity;
import com.pelvivo.smartech.HBApplication;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.ActionSheet;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog;
import com.pelvivo.view.SelectDatePicPopupWindow;
import com.selletix.comyouhttp.SelletixHttpCallBack;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpFileProgram;
import com.selletix.comyouhttp.SelletixHttpProgram;
import com.selletix.comyouhttp.SelletixHttpUploadCallBack;
import com.selletix.roundimageview.RoundedImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity's own onClick handles the birthday, remove, unbind and avatar views. The sex
 * choices, the action sheet and the date popup each use separate listeners.
 */
public class CreateAndUpdateUserActivity extends BaseActivity implements
		OnClickListener {
	RelativeLayout relate_birthday,relate_remove,relate_unbind,relate_update;
	TextView tv_title, tv_birthday;
	EditText edt_name;
	MySharedPreferences mySharedPreferences;
	ImageView image_man,image_woman,image_other;
	RoundedImageView image_photo;
	/**
	 * 0 selects create mode and any other value selects edit mode. It is read once in init and
	 * checked again by SaveAction.
	 */
	int updateMode = 0;
	/**
	 * Intent extra key under which the caller passes updateMode.
	 */
	public static String ValueSelect = "valueselect";
	/**
	 * Intent extra key for the serialized Person that is edited when updateMode is non-zero.
	 */
	public static String VALUEPERSON = "valueperson";
	/**
	 * onActivityResult uses these request codes to route each result. The crop step reports under
	 * PHOTO_REQUEST_CUT after either source.
	 */
	private static final int PHOTO_REQUEST_CAMERA = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_REQUEST_CUT = 3;// 结果
	/**
	 * Crop output, and the file uploaded as the "file" part once header_flag is true.
	 */
	private File tempFile;
	/**
	 * The camera writes its full-size shot here, and it is then cropped into tempFile.
	 */
	private  File tempFile2;
	/**
	 * Per the radio handlers, 0 is man, 1 is woman and 2 is other. The value is sent as the
	 * userSex form field.
	 */
	int sex_flag = 0;
	SelectDatePicPopupWindow selectDateTimePicPopuWindow;
	ActionSheet actionSheet;
	DataBaseUtil dataBaseUtil;
	/**
	 * Stays null in create mode. update and removeUserInfo read it, so they depend on edit mode.
	 */
	Person person = null;
	/**
	 * The patch bound to the edited person, or null. When it is null, init hides the unbind row,
	 * so the UI cannot reach deleteDevice.
	 */
	Patchs patchs=null;
	Button btn_save;
	/**
	 * These hold the date being edited. The month is zero-based as in Calendar and DatePicker, so
	 * a shown month of 04 is held as 3.
	 */
	int buffYear = 0;
	int buffMonth =0;
	int buffDay = 0;
	HBApplication application;
	/**
	 * The photo ActionSheet and the date popup share this listener, so one switch covers both sets
	 * of button ids. Every handled branch dismisses its popup.
	 */
	View.OnClickListener itemsOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_top:
				camera();
				actionSheet.dismiss();
				break;
			case R.id.btn_center:
				gallery();
				actionSheet.dismiss();
				break;
			case R.id.btn_down:
				actionSheet.dismiss();
				break;
			// OK on the date popup shows the picked date only when checkBirthday accepts it. The
			// buff fields keep the picked value even when it is rejected, so the next popup opens
			// at that date.
			case R.id.btn_setting_selecttime_ok:
				if(!checkBirthday()){
					showToast(getResources().getString(R.string.birthday_set_fail).toString());
				}else{
					// The month is shifted from zero-based back to 1-based before formatting, so
					// buffMonth 0 is written as month 1.
					String	birthdayString=buffYear+"-"+Util.twoDigits(buffMonth+1)+"-"+Util.twoDigits(buffDay);
					tv_birthday.setText(birthdayString);
				}
				selectDateTimePicPopuWindow.dismiss();
				break;
			default:
				break;
			}

		}
	};
	
	// 监听滚轮的选择
	DatePicker.OnDateChangedListener onDateChangedListener= new DatePicker.OnDateChangedListener()
  {
      // This only buffers the wheel position. Nothing is shown until OK passes checkBirthday.
      @Override
      public void onDateChanged(DatePicker view, int year, int monthOfYear,int dayOfMonth)
      {
          	buffYear = year;
          	buffMonth = monthOfYear;
          	buffDay = dayOfMonth;
      }
  };
  Toast toast=null;
  /**
   * getPath runs in a field initialiser when the activity object is built, before onCreate calls
   * checkPermission. The storage directory is therefore attempted before any permission answer
   * arrives.
   */
  private String PHOTO_FILE_PATH = getPath( Environment.getExternalStorageDirectory()+"/SmartECH/" );
	/**
	 * Preferences, database and application are set up before init, because init reads the edited
	 * user's patch from the database. initFile runs before init so tempFile and tempFile2 exist
	 * before any photo action.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_createandupdate);
		mySharedPreferences = MySharedPreferences.getInstance(this);
		dataBaseUtil = DataBaseUtil.getInstance(this);
		application=(HBApplication)getApplication();
		checkPermission();
		initFile();
		init();

	}

	boolean isNULL=true;
	String headURLString = "";
	 /**
	  * Only the camera permission is tested, but when it is missing all three permissions are
	  * requested together under code 200. The request is asynchronous, so init has already run
	  * when the answer arrives.
	  */
	 private void checkPermission() {
	        // 检测是否在 Android 6.0 及以上的设备上，不在则不会申请动态权限
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

	            //相机、位置和存储空间的权限
	            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	            // 检查是否已授予相机权限
	            if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
	                // 申请授权
	                ActivityCompat.requestPermissions(this, permissions, 200);

	            }
	        }
	    }

	    /**
	     * Only grantResults[0], the camera answer, decides the outcome. A refusal opens this app's
	     * system settings page and closes the screen, and the location and storage answers are not
	     * examined.
	     */
	    @Override
	    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
	        // 检测是否在 Android 6.0 及以上的设备上，不在则不会申请动态权限
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	            if (requestCode == 200) {
	                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
	                    Toast.makeText(this, R.string.permission_reminder, Toast.LENGTH_SHORT).show();
	                    //启用设置页面让用户手动开启权限
	                    Intent intent = new Intent();
	                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	                    intent.setData(Uri.fromParts("package", getPackageName(), null));
	                    startActivityForResult(intent, 200);
	                    finish();
	                }

	            }
	        }
	    }
	/**
	 * Binds the views, wires the sex toggles, defaults the birthday to today, then branches on
	 * updateMode. Create mode hides the edit-only section, and edit mode fills the form from the
	 * Person extra.
	 */
	private void init() {
		Intent intent = getIntent();
		updateMode = intent.getIntExtra(ValueSelect, 0);
		btn_save=(Button)findViewById(R.id.btn_save);
		image_man=(ImageView)findViewById(R.id.radio_man);
		image_woman=(ImageView)findViewById(R.id.radio_woman);
		image_other=(ImageView)findViewById(R.id.radio_other);
		// Each sex option sets sex_flag and redraws all three icons, so exactly one shows as
		// checked after a tap.
		image_man.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sex_flag=0;
				image_man.setImageResource(R.drawable.ech_ckbtrue);
				image_woman.setImageResource(R.drawable.ech_ckbfalse);
				image_other.setImageResource(R.drawable.ech_ckbfalse);
			}
		});
		image_woman.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				sex_flag=1;
				image_woman.setImageResource(R.drawable.ech_ckbtrue);
				image_man.setImageResource(R.drawable.ech_ckbfalse);
				image_other.setImageResource(R.drawable.ech_ckbfalse);
			}
		});
		image_other.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				sex_flag=2;
				image_other.setImageResource(R.drawable.ech_ckbtrue);
				image_woman.setImageResource(R.drawable.ech_ckbfalse);
				image_man.setImageResource(R.drawable.ech_ckbfalse);
			}
		});
		image_photo=(RoundedImageView)findViewById(R.id.iv_head);
		image_photo.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_birthday = (TextView) findViewById(R.id.tv_birthday);
		edt_name=(EditText)findViewById(R.id.edt_name);
		relate_birthday = (RelativeLayout) findViewById(R.id.rl_birthday);
		relate_update=(RelativeLayout)findViewById(R.id.relate_update);
		relate_remove=(RelativeLayout)findViewById(R.id.rl_remove_user);
		relate_unbind=(RelativeLayout)findViewById(R.id.rl_unwrap);
		relate_birthday.setOnClickListener(this);
		relate_remove.setOnClickListener(this);
		relate_unbind.setOnClickListener(this);
		// Today's date seeds both the popup's start and the label. In edit mode both are replaced
		// below when the person has a birthday.
		Calendar c = Calendar.getInstance();
		 buffYear = c.get(Calendar.YEAR);
		 buffMonth = c.get(Calendar.MONTH);
		  buffDay = c.get(Calendar.DAY_OF_MONTH);
		// Uses the same year-month-day layout as the OK handler, with the month shifted to
		// 1-based.
		tv_birthday.setText(""+buffYear+"-"+String.format("%02d", buffMonth+1)+"-"+String.format("%02d", buffDay));
		if (updateMode ==0) {
			tv_title.setText(getString(R.string.add_user));
			relate_update.setVisibility(View.GONE);
			
		} else {
			tv_title.setText(getString(R.string.user_folder));
			// The Person extra must be present whenever updateMode is non-zero, because it is
			// dereferenced immediately.
			person = (Person)intent.getSerializableExtra(VALUEPERSON);
			sex_flag=person.getUserSex();
			// A stored sex value outside 0..2 leaves all three icons at their layout defaults,
			// while sex_flag still holds that value.
			if (sex_flag==0) {
				image_man.setImageResource(R.drawable.ech_ckbtrue);
				image_woman.setImageResource(R.drawable.ech_ckbfalse);
				image_other.setImageResource(R.drawable.ech_ckbfalse);
			}else if (sex_flag==1) {
				image_woman.setImageResource(R.drawable.ech_ckbtrue);
				image_man.setImageResource(R.drawable.ech_ckbfalse);
				image_other.setImageResource(R.drawable.ech_ckbfalse);
			}else if (sex_flag==2) {
				image_other.setImageResource(R.drawable.ech_ckbtrue);
				image_woman.setImageResource(R.drawable.ech_ckbfalse);
				image_man.setImageResource(R.drawable.ech_ckbfalse);
			}
			edt_name.setText(person.getUserName());
			// The label shows the stored string unchanged. The parse below strips spaces, splits
			// on '-' and expects year, 1-based month and day, so a month part of 04 becomes
			// buffMonth 3.
			tv_birthday.setText(person.getUserBirthday());
			// A null or empty birthday leaves today's values in the buffers, so the popup opens at
			// today.
			if (person.getUserBirthday()!=null&&!person.getUserBirthday().equals("")) {
				String arr[]=person.getUserBirthday().replace(" ", "").split("-");
				buffYear=Integer.parseInt(arr[0]);
				buffMonth = Integer.parseInt(arr[1])-1;
				buffDay = Integer.parseInt(arr[2]);
			}
			// Glide loads the stored head reference, centre-cropped into the round view. Without
			// one, the layout's default image stays.
			if (person.getUserHead()!=null&&!person.getUserHead().equals("")) {
				Glide.with(this).load(person.getUserHead())
				.centerCrop()
				.into(image_photo);
				
			}
			// The unbind row is offered only when a patch is stored for this user. deleteDevice
			// relies on patchs being non-null.
			patchs=dataBaseUtil.loadPatchsByUserid(person.getUserId());
			if (patchs==null) {
				relate_unbind.setVisibility(View.GONE);
			}
			
			
		}

	}

	/**
	 * Remove is refused when only one person remains. choice_num records which action the shared
	 * confirm dialog will run when its right button is pressed.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_birthday:
			showSelectDatePicPopupWindow(buffYear, buffMonth, buffDay);
			break;
		case R.id.rl_remove_user:
			if (!checkPersonNum()) {
				showPersonDialog(getText(R.string.person_is_only_one).toString());
			}else {
				choice_num=1;
			showSureDialog(getText(R.string.sure_to_remove_person).toString());
			}
			
		
			break;
		case R.id.rl_unwrap:
			choice_num=2;
			showSureDialog(getText(R.string.sure_to_unbind_device).toString());
			break;
		case R.id.iv_head:
			showActionSheet();
			break;
		default:
			break;
		}

	}
	/**
	 * Returns false only for a list of exactly one person. A null list, an empty list, or two or
	 * more people all return true.
	 */
	boolean checkPersonNum(){
		List<Person> list_person=dataBaseUtil.loadAllPerson();
		if (list_person!=null) {
			if (list_person.size()==1) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Bound from the layout, since it takes a View. It dispatches on updateMode to create or
	 * modify.
	 */
	public void SaveAction(View view){
		if (updateMode==0) {
			addNewUser();
		}else {
			update();
		}
	}
	/**
	 * Set only after a cropped image decodes. Until then both save paths upload a fresh empty temp
	 * file instead of tempFile.
	 */
	boolean header_flag=false;
	
	//添加新的人物信息
	void addNewUser(){
		// Creates the profile on the server. It checks the network and a non-empty name, shows
		// progress, posts the form to appmember/addUser, and on status 200 stores the returned
		// record as a new Person.
		if (!Util.hasNetwork(this)) {
			showToast(getString(R.string.no_network).toString());
			return;
		}
		if (TextUtils.isEmpty(edt_name.getText())) {
			showToast(getString(R.string.input_user_name).toString());
			return;
		}
		final MyProgressDialog progressDialog=new MyProgressDialog(this);
		progressDialog.setContent(getString(R.string.saving));
		// Showing a dialog on a finishing or destroyed activity fails, so the show call is
		// guarded.
		if (!isDestroyed()&&!isFinishing()) {
			progressDialog.show();
		}
		
		SelletixHttpProgram selletixHttpProgram=new SelletixHttpProgram();
		selletixHttpProgram.add("token", mySharedPreferences.getToken());
		selletixHttpProgram.add("userName", edt_name.getText().toString());
		selletixHttpProgram.add("userSex", sex_flag+"");
		// The birthday is sent exactly as the label shows it, which is the year-month-day text
		// built by the popup or by init.
		selletixHttpProgram.add("userbirthday", tv_birthday.getText().toString());
		SelletixHttpClient selletixHttpClient=new SelletixHttpClient(MyConfig.IP+"appmember/addUser");
		SelletixHttpFileProgram selletixHttpFileProgram=new SelletixHttpFileProgram();
		// A cropped photo is uploaded from tempFile. Otherwise a new empty temp file is sent, so
		// the request still carries a file part unless creating it throws.
		if (header_flag) {
			Log.i("tag", "save 1111111");
			Log.i("tag", "save 22222222");
			selletixHttpFileProgram.add("file", tempFile);
		}else {
			try {
				selletixHttpFileProgram.add("file", File.createTempFile("123", "123"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.i("tag", "save 3333333333333");
		// onResponse parses the JSON body, and any status other than 200 shows the server's
		// message. A JSON error is only logged, leaving the form open once the progress dialog
		// closes.
		selletixHttpClient.postFile(selletixHttpProgram, selletixHttpFileProgram, new SelletixHttpUploadCallBack() {
			
			@Override
			public void onResponse(String body) {
				Log.i("tag", "response:"+body);
				progressDialog.dismiss();
				try {
					JSONObject jsonObject=new JSONObject(body);
					int status=jsonObject.getInt("status");
					String message=jsonObject.getString("message");
					if (status==200) {
						int userId = -1;
						int userStatus = -1;
						int userSex = -1;
						String userName=null;
						String userInfo=null;
						String userbirthday=null;;
						String userHead=null;
						int accId = -1;
						// userInfo and userHead may be absent and then default to empty strings.
						// The other keys are required, and a missing one lands in the catch.
						JSONObject data=jsonObject.getJSONObject("data");
						userId = data.getInt("userId");
						userStatus = data.getInt("userStatus");
						userSex = data.getInt("userSex");
						userName=data.getString("userName");
						if (data.has("userInfo")) {
							userInfo=data.getString("userInfo");
						}else {
							userInfo="";
						}
						userbirthday=data.getString("userbirthday");
						if (data.has("userHead")) {
							userHead=data.getString("userHead");
						}else {
							userHead="";
						}
						accId = data.getInt("accId");
						Person person=new Person();
						person.setUserId(userId);
						person.setUserStatus(userStatus);
						person.setUserSex(userSex);
						person.setUserName(userName);
						person.setUserBirthday(userbirthday);
						person.setUserHead(userHead);
						person.setUserInfo(userInfo);
						person.setAccId(accId);
						// The local copy uses the server's userId. The UpdateAndCreate broadcast
						// goes out before the success dialog, whose OK closes this screen.
						dataBaseUtil.savePerson(person);
						sendBroadcast(new Intent(Activity_0.UpdateAndCreate));
						showSuccessDialog(getString(R.string.add_person_success).toString());
					}else {
						showToast(message);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					Log.i("tag", "save 55555555");
				}
				
			}
			
			@Override
			public void onProgress(float progress) {
				
			}
			
			@Override
			public void onFailure(String errorMsg, IOException e) {
				progressDialog.dismiss();
				showToast(getString(R.string.add_person_fail).toString());
				
			}
		});
		
		
	
		
	}
	
	//修改个人信息
	void update(){
		// Follows the same flow as addNewUser against appmember/modifyUser. It adds a 10-character
		// name limit, strips spaces from the birthday and sends the existing userId.
		if (!Util.hasNetwork(this)) {
			showToast(getString(R.string.no_network).toString());
			return;
		}
		if (TextUtils.isEmpty(edt_name.getText())) {
			showToast(getString(R.string.input_user_name).toString());
			return;
		}
		String name=edt_name.getText().toString();
		// Length counts UTF-16 units, so 10 characters pass and 11 are refused with name_to_long.
		if (name.length()>10) {
			showToast(getString(R.string.name_to_long).toString());
			return;
		}
		final MyProgressDialog progressDialog=new MyProgressDialog(this);
		progressDialog.setContent(getString(R.string.saving));
		if (!isDestroyed()&&!isFinishing()) {
			progressDialog.show();
		}
		SelletixHttpProgram selletixHttpProgram=new SelletixHttpProgram();
		selletixHttpProgram.add("token", mySharedPreferences.getToken());
		selletixHttpProgram.add("userName", edt_name.getText().toString());
		selletixHttpProgram.add("userSex", sex_flag+"");
		selletixHttpProgram.add("userbirthday", tv_birthday.getText().toString().replace(" ", ""));
		// person comes from the intent extra set in init, so update relies on updateMode being
		// non-zero, which is the only case SaveAction calls it.
		selletixHttpProgram.add("userId", person.getUserId()+"");
		SelletixHttpClient selletixHttpClient=new SelletixHttpClient(MyConfig.IP+"appmember/modifyUser");
		SelletixHttpFileProgram selletixHttpFileProgram=new SelletixHttpFileProgram();
		if (header_flag) {
			selletixHttpFileProgram.add("file", tempFile);
		}else {
			try {
				selletixHttpFileProgram.add("file", File.createTempFile("123", "123"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.i("tag", "update 1111111");
		selletixHttpClient.postFile(selletixHttpProgram, selletixHttpFileProgram, new SelletixHttpUploadCallBack() {
			
			@Override
			public void onResponse(String body) {
				progressDialog.dismiss();
				Log.i("tag", "response:"+body);
				try {
					JSONObject jsonObject=new JSONObject(body);
					int status=jsonObject.getInt("status");
					String message=jsonObject.getString("message");
					if (status==200) {
						int userId = -1;
						int userStatus = -1;
						int userSex = -1;
						String userName=null;
						String userInfo=null;
						String userbirthday=null;;
						String userHead=null;
						int accId = -1;
						JSONObject data=jsonObject.getJSONObject("data");
						userId = data.getInt("userId");
						userStatus = data.getInt("userStatus");
						userSex = data.getInt("userSex");
						userName=data.getString("userName");
						// An absent userInfo or userHead keeps the value already on person instead
						// of clearing it.
						if (data.has("userInfo")) {
							userInfo=data.getString("userInfo");
							person.setUserInfo(userInfo);
						}
						userbirthday=data.getString("userbirthday");
						if (data.has("userHead")) {
							userHead=data.getString("userHead");
							person.setUserHead(userHead);
						}
						accId = data.getInt("accId");
						
						// The Person taken from the intent is updated in place and saved. No
						// broadcast is sent on this path before the success dialog.
						person.setUserId(userId);
						person.setUserStatus(userStatus);
						person.setUserSex(userSex);
						person.setUserName(userName);
						person.setUserBirthday(userbirthday);
						person.setAccId(accId);
						
						dataBaseUtil.savePerson(person);
						showSuccessDialog(getString(R.string.update_person_success).toString());
					}else {
						showToast(message);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			
			@Override
			public void onProgress(float progress) {
				
			}
			
			@Override
			public void onFailure(String errorMsg, IOException e) {
				progressDialog.dismiss();
				showToast(getString(R.string.add_person_fail).toString());
			}
		});
	}

	/**
	 * A new popup is built on each call, starting at the buffered date and wired to itemsOnClick
	 * and the wheel listener. It is anchored to the bottom of the root layout.
	 */
	private void showSelectDatePicPopupWindow( int year,
			int monthOfYear, int dayOfMonth)
	{
		selectDateTimePicPopuWindow = new SelectDatePicPopupWindow(this, itemsOnClick,onDateChangedListener,year, monthOfYear, dayOfMonth);
		selectDateTimePicPopuWindow.showAtLocation((View) findViewById(R.id.activity_creat_update), Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Compares the buffered date with today field by field and rejects only a future date; today
	 * itself passes. For example, with the current month index 5, buffMonth 6 in the current year
	 * fails, while any earlier year passes whatever its month.
	 */
	boolean checkBirthday(){
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		if (buffYear >year) {
			return false;
			
		}else{
			if (buffYear ==year&&buffMonth>month) {
				return false;
			}else{
				if (buffYear ==year&&buffMonth==month&&buffDay>day) {
					return false;
				}
			}
		}
		return true;
		
	}

	
	
	 /**
	  * Cancels the previous toast first, so rapid messages replace each other instead of queueing.
	  * setDuration receives 1500 rather than a LENGTH constant, which is what the WrongConstant
	  * suppression covers.
	  */
	 @SuppressLint("WrongConstant")
	void showToast(String str) {
		if (toast != null) {
			toast.cancel();
		}
		View view = getLayoutInflater().inflate(R.layout.toastshow, null);
		((TextView) view.findViewById(R.id.toastshow)).setText(str);
		toast = new Toast(this);
		float density = getResources().getDisplayMetrics().density;
		// The toast is centred vertically and stretched across the screen width.
		toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, 0);
		toast.setDuration(1500);
		toast.setView(view);
		toast.show();
	}
	
	/**
	 * Every success path of save, remove and unbind ends here. The activity finishes, with the
	 * slide-out animation, only after the user presses OK.
	 */
	void showSuccessDialog(String str){
		MyDialog myDialog=new MyDialog(this);
		myDialog.setTitle(getText(R.string.content));
		myDialog.setContent(str);
		myDialog.getLeftButton().setText(getText(R.string.ok).toString());
		myDialog.getLeftButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				myDialog.dismiss();
				finish();
				CreateAndUpdateUserActivity.this.overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			}
		});
		if (!isDestroyed()&&!isFinishing()) {
			myDialog.show();
		}
	}
	/**
	 * Both names derive from the clock divided by 100000, so they change every 100 seconds. For
	 * example, 1234567890123 ms gives 12345678, so the files are 12345678.jpg and 12345678two.jpg.
	 * Both files are created empty right away.
	 */
	void initFile(){
		long result = System.currentTimeMillis()/100000;
		int timeNum =(int) result;
		tempFile=getFile(PHOTO_FILE_PATH+"/"+timeNum+".jpg");
		tempFile2=getFile(PHOTO_FILE_PATH+"/"+timeNum+"two"+".jpg");
	}
	/**
	 * The labels are camera, album and cancel. itemsOnClick maps btn_top to camera, btn_center to
	 * gallery and btn_down to plain dismissal.
	 */
	void showActionSheet() {
		actionSheet = new ActionSheet(this, itemsOnClick,
				getString(R.string.camara).toString(),
				getString(R.string.photo_phone).toString(),
				getString(R.string.cancel).toString());
		actionSheet.showAtLocation((View) findViewById(R.id.activity_creat_update),
				Gravity.BOTTOM, 0, 0);
	}

	/**
	 * The result arrives under PHOTO_REQUEST_GALLERY, with the picked image's Uri in data.
	 */
	private void gallery() {
		Intent intentFromGallery = new Intent(Intent.ACTION_PICK);
		intentFromGallery.setType("image/*");
		startActivityForResult(intentFromGallery, PHOTO_REQUEST_GALLERY);
	}

	/**
	 * The camera writes straight to tempFile2 through EXTRA_OUTPUT, so its result is judged only
	 * by resultCode. When Util.hasSdcard returns false, nothing is started.
	 */
	private void camera() {

		if (Util.hasSdcard()) {
			Intent intentFromCapture = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(tempFile2));
			startActivityForResult(intentFromCapture, PHOTO_REQUEST_CAMERA);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The steps chain. A gallery or camera result goes to crop, which writes tempFile, and the
		// crop result then decodes tempFile for the preview. The gallery and crop results are
		// gated on data being non-null rather than on resultCode.
		switch (requestCode) {
		case PHOTO_REQUEST_GALLERY:
			if (data != null)
				// 得到图片的全路径
				crop(data.getData(), Uri.fromFile(tempFile));
			break;
		case PHOTO_REQUEST_CAMERA:
			if (resultCode == RESULT_OK)
				crop(Uri.fromFile(tempFile2), Uri.fromFile(tempFile));
			break;
		case PHOTO_REQUEST_CUT:
			if (data != null)
			{
				// 裁剪结果写入 tempFile，从文件读取
				Bitmap bitmap =
				decodeUriAsBitmap(Uri.fromFile(tempFile));
				Log.i("tag", "bitmap:是否为空："+(bitmap==null)+"  tempFile:"+tempFile);
				// A failed decode leaves header_flag as it was, so an earlier successful crop
				// still decides what is uploaded.
				if (bitmap!=null) {
					image_photo.setImageBitmap(bitmap);
					header_flag=true;
				}
			}

			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Requests a square 500x500 JPEG written to tempUri. Because return-data is false, the result
	 * is read back from tempFile instead of from the intent.
	 */
	private void crop(Uri uri, Uri tempUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY是剪裁图片的宽高
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}
	/**
	 * 根据uri转成Bitmap
	 * @param uri
	 * @return Bitmap
	 */
	 public  Bitmap decodeUriAsBitmap( Uri uri){
   	  // Returns null both when the Uri cannot be opened and when BitmapFactory cannot decode the
   	  // stream.
   	  Bitmap bitmap = null;  
         try {  
             bitmap = BitmapFactory.decodeStream(this.getContentResolver().openInputStream(uri));
         } catch (FileNotFoundException e) {  
             e.printStackTrace();  
             return null;  
         }  
            return bitmap;  
	    }  
	/**
	 * Returns the File whether or not creation succeeded. An existing file is kept, so its old
	 * content stays until something overwrites it.
	 */
	private File getFile(String path) {
		File output = new File(path);
		if (!output.exists()) {
			try {
				output.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return output;
	}
	/**
	 * Static because it runs from a field initialiser. It creates missing directories and returns
	 * the absolute path even if mkdirs fails.
	 */
	private static String getPath( String str )
	{
		File file = new File( str );
		if( !file.exists())
			file.mkdirs();

		return file.getAbsolutePath();
	}
	/**
	 * Leaving is allowed only when at least one person is stored. With none, the min_has_person
	 * dialog is shown and the screen stays.
	 */
	@Override
	public void onBackPressed() {
		List<Person> list_person=dataBaseUtil.loadAllPerson();
		if (list_person!=null&&list_person.size()!=0) {
			super.onBackPressed();
			finish();
			CreateAndUpdateUserActivity.this.overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
		}else{
			showPersonDialog(getResources().getString(R.string.min_has_person).toString());
		}
		
	}
	/**
	 * Layout-bound back button that applies the same rule as onBackPressed.
	 */
	public void backAction(View view){
		List<Person> list_person=dataBaseUtil.loadAllPerson();
		if (list_person!=null&&list_person.size()!=0) {
			finish();
			CreateAndUpdateUserActivity.this.overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
		}else{
			showPersonDialog(getResources().getString(R.string.min_has_person).toString());
		}
		
		
	}
	
	/**
	 * Single-button notice whose OK only dismisses the dialog.
	 */
	void showPersonDialog( String content){
		final MyDialog myDialog=new MyDialog(this);
		myDialog.setTitle(getText(R.string.content));
		myDialog.setContent(content);
		myDialog.getLeftButton().setText(getText(R.string.ok));
		myDialog.getLeftButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				myDialog.dismiss();
			}
		});
		if (!isDestroyed()&&!isFinishing()) {
			myDialog.show();
		}
	}
	/**
	 * The right button runs the action chosen by choice_num at the moment it is pressed: 1 removes
	 * the person and 2 unbinds the patch. Any other value just closes the dialog.
	 */
	void showSureDialog(String content){
		final MyDialog myDialog=new MyDialog(this);
		myDialog.setTitle(getText(R.string.content));
		myDialog.setContent(content);
		myDialog.getLeftButton().setText(getText(R.string.cancel));
		myDialog.getLeftButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				myDialog.dismiss();
			}
		});
		myDialog.getRighrButton().setText(getText(R.string.ok));
		myDialog.getRighrButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				myDialog.dismiss();
				if (choice_num==1) {
					removeUserInfo();//移除用户信息，同时解绑对应设备
				}else if (choice_num==2) {
					deleteDevice();
				}
				
			}
		});
		if (!isDestroyed()&&!isFinishing()) {
			myDialog.show();
		}
		
	}
	/**
	 * Stays 0 until onClick sets 1 for remove or 2 for unbind.
	 */
	int choice_num=0;
	/**
	 * Asks appmember/removeUser to delete person. On status 200 it deletes the local Person and
	 * any stored patch, and when a patch existed and MyConfig.canUse is true, it broadcasts to
	 * MyService with value 3 and the matching slot index.
	 */
	void removeUserInfo(){
		if (!Util.hasNetwork(this)) {
			showPersonDialog(getResources().getString(R.string.no_network));
			return;
		}
		final MyProgressDialog progressDialog=new MyProgressDialog(this);
		progressDialog.setContent(getString(R.string.saving));
		if (!isDestroyed()&&!isFinishing()) {
			progressDialog.show();
		}
		SelletixHttpProgram selletixHttpProgram=new SelletixHttpProgram();
		selletixHttpProgram.add("token", mySharedPreferences.getToken());
		selletixHttpProgram.add("userId", person.getUserId()+"");
		SelletixHttpClient selletixHttpClient=new SelletixHttpClient(MyConfig.IP+"appmember/removeUser");
		selletixHttpClient.postAsync(selletixHttpProgram, new SelletixHttpCallBack() {
			
			@Override
			public void onResponse(String body) {
				progressDialog.dismiss();
				Log.i("tag", "response:"+body);
				try {
					JSONObject jsonObject=new JSONObject(body);
					int status=jsonObject.getInt("status");
					String message=jsonObject.getString("message");
					if (status==200) {
						// The user id and the patch lookup are taken before deletePerson runs.
						int user_id=person.getUserId();
						Patchs patchs_temp=dataBaseUtil.loadPatchsByUserid(person.getUserId());
						dataBaseUtil.deletePerson(person);
						if (patchs_temp!=null) {
							dataBaseUtil.deletePatchs(patchs_temp);
							if (MyConfig.canUse) {
								// Only slots 0 to 2 of application.swDevicesList are scanned, and
								// the first slot whose userId matches wins. The list is read by
								// index, so it must hold at least three entries.
								for (int i = 0; i < 3; i++) {
									if (application.swDevicesList.get(i).userId==user_id) {
										sendBroadcast(new Intent(MyService.ACTION_MYSERVICE).putExtra(MyService.VALUE_TAG, 3).putExtra(MyService.SELECT_TAG, i));
										break;
									}
								}
							}
						}
						// isModify is set even when no patch was bound. isModify_tag is left
						// unchanged when no slot matches.
						MyConfig.isModify=true;
						for (int i = 0; i < 3; i++) {
							if (application.swDevicesList.get(i).userId==user_id) {
								MyConfig.isModify_tag=i;
								break;
							}
						}

						showSuccessDialog(getText(R.string.unbind_person_success).toString());
					}else {
						showToast(getResources().getString(R.string.unbind_person_fail));
					}
				} catch (JSONException e) {
					showToast(getResources().getString(R.string.unbind_person_fail));
				}
			}
			
			@Override
			public void onFailure(String errorMsg, IOException e) {
				progressDialog.dismiss();
				showToast(getResources().getString(R.string.unbind_person_fail));
			}
		});
	}
	/**
	 * Posts the stored patch id to appmember/unBindPatch. It needs patchs to be non-null, which
	 * init ensures by hiding the unbind row otherwise.
	 */
	void deleteDevice(){
		if (!Util.hasNetwork(this)) {
			showPersonDialog(getResources().getString(R.string.no_network));
			return;
		}
		final MyProgressDialog progressDialog=new MyProgressDialog(this);
		progressDialog.setContent(getString(R.string.unbing));
		if (!isDestroyed()&&!isFinishing()) {
			progressDialog.show();
		}
		SelletixHttpProgram selletixHttpProgram=new SelletixHttpProgram();
		selletixHttpProgram.add("token", mySharedPreferences.getToken());
		selletixHttpProgram.add("patchId", patchs.getPatchId()+"");
		SelletixHttpClient selletixHttpClient=new SelletixHttpClient(MyConfig.IP+"appmember/unBindPatch");
		selletixHttpClient.postAsync(selletixHttpProgram, new SelletixHttpCallBack() {
			
			@Override
			public void onResponse(String body) {
				progressDialog.dismiss();
				try {
					JSONObject jsonObject=new JSONObject(body);
					int status=jsonObject.getInt("status");
					String message=jsonObject.getString("message");
					if (status==200) {
						// The patch and its device slot are cleared as in removeUserInfo, but the
						// person stays and MyConfig.isModify is not set.
						if (patchs!=null) {
							int user_id=patchs.getUserId();
							dataBaseUtil.deletePatchs(patchs);
							
							if (MyConfig.canUse) {
								for (int i = 0; i < 3; i++) {
									if (application.swDevicesList.get(i).userId==user_id) {
										sendBroadcast(new Intent(MyService.ACTION_MYSERVICE).putExtra(MyService.VALUE_TAG, 3).putExtra(MyService.SELECT_TAG, i));
										break;
									}
								}
							}
						}
						showSuccessDialog(getResources().getString(R.string.unbind_device_success));
						
					}else {
						showToast(getResources().getString(R.string.unbind_device_fail));
					}
				} catch (JSONException e) {
					showToast(getResources().getString(R.string.unbind_device_fail));
				}
				
			}
			
			@Override
			public void onFailure(String errorMsg, IOException e) {
				progressDialog.dismiss();
				showToast(getResources().getString(R.string.unbind_device_fail));
			}
		});
	}
}
