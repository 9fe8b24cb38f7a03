/*
 * Base screen whose onCreate runs a language check, passing LaunchActivity to LanguageUtil, then
 * tries to hide the navigation bar on devices with a bottom smart bar.
 */
package com.pelvivo.smartech;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.pelvivo.view.LanguageUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtil.isLanguageChanged(BaseActivity.this, LaunchActivity.class);
        hide(getWindow().getDecorView());//隐藏手机的虚拟按键
    }
    
    /**
	 * 针对魅族，隐藏下方栏
	 * 
	 * @param root
	 */
	public static void hide(View root) {
		// Devices without a smart bar keep their navigation bar unchanged.
		if (!hasSmartBar()) {
			return;
		}
		try {
			// Found by reflection; if the flag field cannot be read, value stays null, invoke
			// throws, and the outer catch prints it.
			Method method = View.class.getMethod("setSystemUiVisibility",
					int.class);
			Field field = View.class
					.getField("SYSTEM_UI_FLAG_HIDE_NAVIGATION");
			Object value = null;
			try {
				value = field.get(null);
			} catch (Exception e) {
			}
			method.invoke(root, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 针对魅族，判断手机是否有底部全局状态栏
	 * 
	 * @return
	 */
	public static boolean hasSmartBar() {
		// Uses Build.hasSmartBar through reflection when it exists; otherwise it falls back to two
		// markers in Build.FINGERPRINT.
		try {
			//新型号可用反射调用Build.hasSmartBar()
			Method method = Class.forName("android.os.Build").getMethod("hasSmartBar");
			return ((Boolean) method.invoke(null)).booleanValue();
		} catch (Exception e) {
		}

		//反射不到Build.hasSmartBar()，则用Build.FINGERPRINT判断
		if(Build.FINGERPRINT.toLowerCase().contains("meizu")||Build.FINGERPRINT.toLowerCase().contains("flm")){
		    return true;
		}
		if (Build.DEVICE.equals("mx") || Build.DEVICE.equals("m9")) {
			return false;
		}
		return false;
	}

}
