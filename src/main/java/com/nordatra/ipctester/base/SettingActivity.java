/*
 * Shows two checkboxes, for auto-play and for keeping the aspect ratio, and loads their saved
 * state from the default SharedPreferences. The state is written back only when the save button is
 * pressed. mAutoPlay and mKeepAspectRatio hold the last saved values, so a save compares each
 * checkbox with them and writes only the keys that differ. Objects registered through the static
 * observer methods are notified only after a save that changed something. The back button finishes
 * without saving.
 */
package com.nordatra.ipctester.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

/**
 * 
 *本界面功能
 *保持四个窗口的比例不变
 *实现本机播放视频
 *返回主界面
 *保存数据到本地
 */
public class SettingActivity extends Activity implements CompoundButton.OnCheckedChangeListener,View.OnClickListener{

	/**
	 * Defaults used by getBoolean when a key has never been written.
	 */
	public static final boolean DEFAULT_AUTO_PLAY = true;
	public static final boolean DEFAULT_KEEP_ASPECT_RATIO = false;
	public static final String KEY_AUTO_PLAY = "auto paly";
	public static final String KEY_KEEP_ASPECT_RATIO = "keep aspect ratio";
	
	/**
	 * Static, so an observer added here stays registered across instances of this screen until
	 * unregisterObserver removes it.
	 */
	private static Observable mObservable = new Observable()//观察者模式，当数据改变时通知观察者
	{
		// Observable.notifyObservers does nothing unless hasChanged is true, and setChanged is
		// protected. Always returning true lets the plain notifyObservers call in onClick reach
		// every observer.
		@Override
		public boolean hasChanged()//始终返回true
		{
			return true;
		}
	};
	
	private SharedPreferences mPreferences;//共享的真实状态
	private boolean mAutoPlay;//本机可动播放	真实状态
	private boolean mKeepAspectRatio;//保持窗口比例不变	真实状态
	private Toast mToast;

	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting);
                                           
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);//返回共享的引用
		mAutoPlay      = mPreferences.getBoolean(KEY_AUTO_PLAY, DEFAULT_AUTO_PLAY);//获取真实的数据
		mKeepAspectRatio = mPreferences.getBoolean(KEY_KEEP_ASPECT_RATIO, DEFAULT_KEEP_ASPECT_RATIO);
				
		findViewById(R.id.button_back).setOnClickListener(this);//返回主界面
		findViewById(R.id.button_save).setOnClickListener(this);//保存重要数据

		CheckBox checkBox = (CheckBox)findViewById(R.id.auto_check_box);
		checkBox.setChecked(mAutoPlay);//设置按钮选中的状态
		checkBox.setOnCheckedChangeListener(this);

		checkBox = (CheckBox)findViewById(R.id.keep_aspect_check_box);
		checkBox.setChecked(mKeepAspectRatio);
		checkBox.setOnCheckedChangeListener(this);
		
		// A single toast is created once with empty text and reused, so each save only swaps in
		// the message.
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	}

	/**在list中加入观察者
	 * @param observer	观察者
	 * */
	public static void registerObserver(Observer observer)
	{
		mObservable.addObserver(observer);
	}
	
	/**在list中删除观察者
	 * @param observer	观察者
	 * */
	public static void unregisterObserver(Observer observer)
	{
		mObservable.deleteObserver(observer);
	}
	
	
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)//改变BUttonView的状态
	{
		final int id = buttonView.getId();//获取buttonView的ID

		// Both branches return without doing anything; the checkbox state is read only in onClick
		// when saving.
		if ( id == R.id.auto_check_box )
		{
			/** 状态只在点击保存时才写入，这里不做任何事情	*/
			return;
		}
		else if ( id == R.id.keep_aspect_check_box )
		{
			/** 状态只在点击保存时才写入，这里不做任何事情	*/
			return;
		}		
	}

	@Override
	public void onClick(View v)
	{
		final int id = v.getId();
		if ( id == R.id.button_back )  //返回主界面，不保持当前的按钮状态
		{
			finish();
		}
		
		else if ( id == R.id.button_save )  //保存按钮状态,并修改真实状态 。并且存到SharedPreferences里
		{
			// Edits are collected first and committed only if at least one value differs. Example:
			// saved values are auto-play true and keep-ratio false, and the user ticks keep-ratio.
			// Only KEY_KEEP_ASPECT_RATIO is put, then the commit, the notify and the toast follow.
			// If nothing differs, there is no commit, no notification and no toast.
			boolean hasBeenChanged = false;
			final SharedPreferences.Editor editor = mPreferences.edit();	
						
			CheckBox checkBox = (CheckBox)findViewById(R.id.auto_check_box);
			if ( checkBox.isChecked() != mAutoPlay )
			{
				mAutoPlay = checkBox.isChecked();
				editor.putBoolean(KEY_AUTO_PLAY, checkBox.isChecked());
				hasBeenChanged = true;
			}
			
			checkBox = (CheckBox)findViewById(R.id.keep_aspect_check_box);
			if ( checkBox.isChecked() != mKeepAspectRatio )
			{
				mKeepAspectRatio = checkBox.isChecked();
				editor.putBoolean(KEY_KEEP_ASPECT_RATIO, checkBox.isChecked());
				hasBeenChanged = true;				
			}
			
			if ( hasBeenChanged )
			{
				editor.commit();
				mObservable.notifyObservers();
				mToast.setText(R.string.settings_saved);
				mToast.show();
			}
		}		
	}
}
