/*
 * Lists the stream profiles of one camera. It reads a serialized TestorUserDate from the intent
 * extra "entry", turns each profile into a map of display values, and binds the maps to rows with
 * a SimpleAdapter. The adapter's key array and view-id array are paired by position, so both must
 * keep the same order and length. The return button finishes the screen.
 */
package com.nordatra.ipctester.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.nordatra.ipctester.base.domain.TestorUserDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 *本界面功能
 *本界面是从ListViewAdapter点击进来的，界面主要是数据的显示
 *实现返回上一个界面
 */
public class StreamActivity extends Activity {
	private ImageButton return_back;
	private ListView listView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, which is called below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	//不显示系统ICO 和标题栏
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stream);
		
		return_back = (ImageButton) findViewById(R.id.return_back);//返回主界面
		return_back.getBackground().setAlpha(0);//透明度，0完全透明 ，255不透明
		return_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {//点击返回到主界面
				finish();				
			}
		});
		/**
		 * 
		 *从ListViewAdapter传过来的值
		 *利用SimpleAdapter显示一组数据
		 */
		Bundle bundle = getIntent().getExtras();//获取传过来的值
		// The cast assumes the extra stored under "entry" is a TestorUserDate. getExtras returns
		// null when the intent has no extras, so the caller must always supply them.
		TestorUserDate testorUserDate = (TestorUserDate)bundle.getSerializable("entry");
		listView=(ListView)findViewById(R.id.list_stream);
		SimpleAdapter simpleAdapter = new SimpleAdapter(this,getUserData(testorUserDate), //将数据转换为List<Map<String, Object>>
						R.layout.sub_stream,
						new String[] { "streamName","resolution","encType","quantMode",
								"frameRate","bitRate","encInterval","encQuality","encGov","encProfile"},
						new int[] { R.id.streamName,  R.id.resolution,
								  R.id.encType,R.id.quantMode,R.id.frameRate,R.id.bitRate
								  ,R.id.encInterval,R.id.encQuality,R.id.encGov,R.id.encProfile});//映射关系
		listView.setAdapter(simpleAdapter);

	}
	
	/**
	 * @param testorUserDate 将数据转换为List<Map<String, Object>>格式 
	 * @return List<Map<String, Object>>
	 * */
	private List<Map<String, Object>> getUserData(TestorUserDate testorUserDate) {//将数据转换为List<Map<String, Object>>格式
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		// Builds one map per profile in list order, so row i shows profiles.get(i). Example: a
		// profile with encType "2" and quantMode "1" shows H264 and CBR.
		for(int i = 0; i < testorUserDate.camerInfo.profiles.size();i++){
			Map<String, Object> map = new HashMap<String, Object>();//以键值对的形式封装在List内
			map.put("streamName", testorUserDate.camerInfo.profiles.get(i).streamName);
			map.put("resolution", testorUserDate.camerInfo.profiles.get(i).resolution);
			String encType = testorUserDate.camerInfo.profiles.get(i).encType;
			String quanMode = testorUserDate.camerInfo.profiles.get(i).quantMode;
			// Only the codes "0", "1" and "2" get a name; any other code leaves the encType key
			// out of the map. equals is called on the field, so the field must not be null.
			if(encType.equals("0")){
				map.put("encType","JPEG" );
			}
			else if(encType.equals("1")){
				map.put("encType", "MPEG4");
			}
			else if(encType.equals("2")){
				map.put("encType", "H264");
			}
			// Same scheme as encType: an unknown code leaves the quantMode key unset, and a null
			// field would throw here.
			if(quanMode.equals("0")){
				map.put("quantMode", "AUTO");
			}
			else if(quanMode.equals("1")){
				map.put("quantMode", "CBR");
			}
			else if(quanMode.equals("2")){
				map.put("quantMode", "VBR");
			}
			map.put("frameRate",testorUserDate.camerInfo.profiles.get(i).frameRate);
			map.put("bitRate",testorUserDate.camerInfo.profiles.get(i).bitRate);
			map.put("encInterval",testorUserDate.camerInfo.profiles.get(i).encInterval);
			map.put("encQuality",testorUserDate.camerInfo.profiles.get(i).encQuality);
			map.put("encGov",testorUserDate.camerInfo.profiles.get(i).encGov);
			map.put("encProfile",testorUserDate.camerInfo.profiles.get(i).encProfile);
			list.add(map);
		}
		return list;
	}
	
	
}
