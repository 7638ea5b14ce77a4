/*
 * Lets the user pick a province and then a city, and returns both to the caller. Province names
 * come from the "name" field of each object in the asset jsAddress.json. A tap starts
 * CitySelectActivity for a result, passing the province and the caller's "source" extra. The
 * intent built on that tap is kept in a field and reused in onActivityResult, which adds the city
 * and returns the whole intent as this screen's result.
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProvinceSelectActivity extends Activity implements View.OnClickListener{
	private TextView exit;
	private ListView provinceListView;
	private List<String> listprovince;
	private ImageView img_title_left;
	private Intent intent;
	HashMap<String, List<HashMap<String, Object>>> map = new HashMap<String, List<HashMap<String,Object>>>();
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_provinceselect);
		initView();
		getProvinceList();
	}
	public void onClick(View view) 
	{
		switch (view.getId()) 
		{
		// Both close controls finish without calling setResult, so the caller receives
		// RESULT_CANCELED.
		case R.id.exit:
		case R.id.img_title_left:
			ProvinceSelectActivity.this.finish();
			break;

		default:
			break;	
		}	
	}

	
	private void initView()
	{
		exit=(TextView) findViewById(R.id.exit);
		exit.setOnClickListener(this);
		img_title_left = (ImageView) findViewById(R.id.img_title_left);
		img_title_left.setOnClickListener(this);
		provinceListView=(ListView) findViewById(R.id.list_province);
		listprovince = new ArrayList<String>();
		provinceListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// ArrayAdapter reports each row's id as its position, so (int)id indexes
				// listprovince directly.
				String province=listprovince.get((int)id).toString();
				intent=new Intent(ProvinceSelectActivity.this,CitySelectActivity.class);
				intent.putExtra("province", province);
				String source=getIntent().getStringExtra("source");
				intent.putExtra("source", source);
				startActivityForResult(intent,1);
			}		
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is accepted. A cancelled city pick leaves this list open so that
		// another province can be chosen.
		if(resultCode==RESULT_OK){
			String city = data.getStringExtra("city");
			// Reuses the intent field set by the last item tap, so the result carries province,
			// source and city together.
			intent.putExtra("city", city);
			setResult(RESULT_OK,intent);	
			ProvinceSelectActivity.this.finish();
		}
	}
	private void getProvinceList()
	{
		try {		
			// getJson returns an empty string when the asset can't be read. Parsing that string
			// throws, the catch below swallows it, and the list is left with no adapter.
			JSONArray array = new JSONArray(getJson(ProvinceSelectActivity.this, "jsAddress.json").toString());
			for(int i=0;i<array.length();i++){
				JSONObject jsonobj = new JSONObject(array.get(i).toString());
				// An entry without "name" throws and ends the loop, and the adapter is then never
				// set.
				listprovince.add(jsonobj.getString("name"));
			}
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, R.layout.listitem_city,listprovince);
			provinceListView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String getJson(Context context,String fileName) {
		StringBuilder stringBuilder = new StringBuilder();
		AssetManager assetManager = context.getAssets();
		BufferedReader bf =null;
		try {
			bf = new BufferedReader(new InputStreamReader(
					assetManager.open(fileName)));
			String line;
			// readLine drops line breaks, so the lines are joined directly with nothing between
			// them.
			while ((line = bf.readLine()) != null) {
				stringBuilder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Clears any partial read so callers get an empty string, never truncated JSON.
			stringBuilder.delete(0, stringBuilder.length());
		}
		return stringBuilder.toString().trim();
	}


}
