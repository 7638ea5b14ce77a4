/*
 * Lists the cities of one province, read from a bundled JSON asset, and hands back the chosen
 * city. getCityList parses the province array returned by getJson and finds each entry whose
 * "name" equals the "province" extra. It lists that entry's city names with any trailing "市"
 * removed. A tap either starts FilterActivity with the city, when the "source" extra is "filter",
 * or returns it to the caller under "city" with RESULT_OK.
 */
package com.quarevan.cheshishangcheng.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarevan.cheshishangcheng.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CitySelectActivity extends Activity implements View.OnClickListener{

	private ImageView img_title_left;
	private TextView exit;
	private ListView cityListView;
	private List<String> listcity;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cityselect);
		initView();
		getCityList();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.img_title_left:
		case R.id.exit:
			this.finish();
		break;
		default:
		break;
		}
	}

	private void initView() {
		exit=(TextView) findViewById(R.id.exit);
		exit.setOnClickListener(this);
		img_title_left=(ImageView) findViewById(R.id.img_title_left);
		img_title_left.setOnClickListener(this);
		
		cityListView=(ListView) findViewById(R.id.list_city);
		listcity=new ArrayList<String>();
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				//判断是哪个界面跳到选择城市里来的
				if(getIntent().getStringExtra("source").equals("filter")){
					String str=listcity.get((int) id).toString();
					intent=new Intent(CitySelectActivity.this,FilterActivity.class);
					// CLEAR_TOP returns to an existing FilterActivity in the task, closing the
					// screens above it.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("city",str);
					startActivity(intent);
					CitySelectActivity.this.finish();
				}else{
					String str=listcity.get((int) id).toString();
					intent=new Intent();
			    	 intent.putExtra("city", str);
			    	 CitySelectActivity.this.setResult(Activity.RESULT_OK,intent);
			    	 CitySelectActivity.this.finish();
				}
			}
		});
	}
	private void getCityList() {
		try {
			JSONArray jsonArray = new JSONArray(getJson(this,
					"jsAddress.json").toString());
			for(int i=0;i<jsonArray.length();i++){
				JSONObject json1=new JSONObject(jsonArray.get(i).toString());
				// Cities from every matching province are appended; with no match the list stays
				// empty.
				if(getIntent().getStringExtra("province").equals(json1.getString("name"))){
					JSONArray jsonArray1 = json1.getJSONArray("cityList");
					for (int j = 0; j < jsonArray1.length(); j++) {
						JSONObject obj = new JSONObject(jsonArray1.get(j)
								.toString());
						String  str=obj.getString("name");
						// Drops one trailing "市", so "广州市" becomes "广州".
						if("市".equals(str.substring(str.length()-1,str.length()))){
						str=str.substring(0,str.length()-1);
						}
						listcity.add(str);
					}
				}
			}
			ArrayAdapter<String> Adapter=new ArrayAdapter<String>(this,R.layout.listitem_city,listcity);
			cityListView.setAdapter(Adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 读取本地JSON文件
	 * 
	 * @param context
	 *            上下文
	 * @param fileName
	 *            文件名
	 */
	public static String getJson(Context context, String fileName) {
		// Concatenates the asset's lines without separators. If reading fails, the partial text is
		// cleared and "" is returned.
		StringBuilder stringBuilder = new StringBuilder();
		AssetManager assetManager = context.getAssets();
		BufferedReader bf;
		try {
			bf = new BufferedReader(new InputStreamReader(
					assetManager.open(fileName)));
			String line;
			while ((line = bf.readLine()) != null) {
				stringBuilder.append(line);
			}
			bf.close();
		} catch (IOException e) {
			e.printStackTrace();
			stringBuilder.delete(0, stringBuilder.length());
		}
		return stringBuilder.toString().trim();
	}
}
