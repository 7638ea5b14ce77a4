/*
 * Renders each order map as a list row with thumbnail, car name, colours and the same grey/orange
 * price line as the finished-order list, plus a pay button and a delete button. Pay copies the
 * order's fields into extras and opens OrderActivity. Delete asks for confirmation in a dialog,
 * then requests deletion of that id from the server. The list passed to the constructor is shared
 * with the caller and shrinks when the server accepts a delete, after which notifyDataSetChanged
 * redraws the rows. Each field is read with map.get(...).toString(), so every key used must be
 * present.
 */
package com.quarevan.cheshishangcheng.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.activity.OrderActivity;
import com.quarevan.cheshishangcheng.utils.ScreenUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class UnfinishedOrderAdapter extends BaseAdapter
{
	private Context context;
	/**
	 * The constructor overwrites this with the caller's list itself, so removals here change the
	 * caller's list too.
	 */
	private List<LinkedHashMap<String, Object>> list = new ArrayList<LinkedHashMap<String, Object>>();
	private LayoutInflater inflater;
	
	public UnfinishedOrderAdapter(List<LinkedHashMap<String, Object>> list, Context context)
	{
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount()
	{
		if (list.size() > 0)
		{
			return list.size();
		}
		return 0;	
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		int scrWidth = ScreenUtils.getWidth(context);
		// A fresh row is inflated for every position, so each row starts from the layout's own
		// button states and text.
		View view = inflater.inflate(R.layout.listitem_unfinishedorder, null);
		ViewHolder holder = new ViewHolder();
		holder.img_car = (ImageView)view.findViewById(R.id.img_car);
		holder.txt_carname = (TextView)view.findViewById(R.id.txt_carname);
		holder.txt_color = (TextView)view.findViewById(R.id.txt_color);
		holder.txt_price = (TextView)view.findViewById(R.id.txt_price);
		holder.btn_pay_order = (Button)view.findViewById(R.id.btn_pay_order);
		holder.btn_delete_order = (Button)view.findViewById(R.id.btn_delete_order);
		LayoutParams imgParams = holder.img_car.getLayoutParams();
		// Example: a 720 px screen gives width 240 and height 720*46/225 = 147 after integer
		// division.
		imgParams.width = scrWidth/3;
		imgParams.height = scrWidth*46/225;
		holder.img_car.setLayoutParams(imgParams);
		view.setTag(holder);
		// There is no empty-list check here, because the list view only requests positions below
		// getCount.
		final HashMap<String, Object> map = list.get(position);
		String imgUrl = "http://www.shop.example"+map.get("thumb").toString();
		Glide.with(context).load(imgUrl).diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.drawable.default_pic).override(imgParams.width, imgParams.height).centerCrop().into(holder.img_car);
		holder.txt_carname.setText(map.get("series").toString()+" "+map.get("model").toString());
		holder.txt_color.setText("外观:"+map.get("car_waiguan").toString()+" "+"内饰:"+map.get("car_neishi").toString());
		String money = "售价:"+map.get("car_price").toString()+"万元"+"  "+"订金:"+map.get("total_fee").toString()+"元";
		SpannableStringBuilder builder = new SpannableStringBuilder(money);
		ForegroundColorSpan frontSpan1 = new ForegroundColorSpan(Color.GRAY);
		ForegroundColorSpan frontSpan2 = new ForegroundColorSpan(Color.parseColor("#EA9513"));
		// The first space splits the text. "售价:12.5万元  订金:5000元" gets grey on indices 0–8 and
		// orange from index 9 to the end.
		builder.setSpan(frontSpan1, 0, money.indexOf(" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(frontSpan2, money.indexOf(" "), money.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		holder.txt_price.setText(builder);
		holder.btn_pay_order.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// OrderActivity receives display-ready strings rather than raw numbers. Units are
				// already appended: car_price "12.5" becomes "12.5万元" and total_fee "5000" becomes
				// "5000元".
				Intent payIntent = new Intent(context,OrderActivity.class);
				// The city extra joins tc_p_name and tc_c_name with a space.
				payIntent.putExtra("city", map.get("tc_p_name").toString()+" "+map.get("tc_c_name").toString());
				payIntent.putExtra("dealer", map.get("sp_name").toString());
				payIntent.putExtra("color", "(外观)"+map.get("car_waiguan").toString()+",(内饰)"+map.get("car_neishi").toString());
				payIntent.putExtra("id", map.get("id").toString());
				payIntent.putExtra("series_id", map.get("series_id").toString());
				payIntent.putExtra("model_id", map.get("model_id").toString());
				// The thumb extra is the full image URL, built with the same host prefix used for
				// the row image.
				payIntent.putExtra("thumb", "http://www.shop.example"+map.get("thumb").toString());
				payIntent.putExtra("carname", map.get("series").toString()+" "+map.get("model").toString());
				payIntent.putExtra("sale_price", map.get("car_price").toString()+"万元");
				payIntent.putExtra("sale_dingjin", map.get("total_fee").toString()+"元");
				// The existing out_trade_no is passed so the payment screen can reuse the order's
				// trade number.
				payIntent.putExtra("out_trade_no", map.get("out_trade_no").toString());
				payIntent.putExtra("lx_name", map.get("lx_name").toString());
				payIntent.putExtra("lx_tel", map.get("lx_tel").toString());
				context.startActivity(payIntent);
			}
		});
		holder.btn_delete_order.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// setContentView runs after show so the isquit layout replaces the content
				// AlertDialog creates when it is first shown.
				final LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.isquit, null);
				final Dialog dialog = new AlertDialog.Builder(context).create();
				dialog.show();
				dialog.setContentView(linearLayout);
				TextView txt_title = (TextView)linearLayout.findViewById(R.id.txt_title);
				txt_title.setText("确定要删除该订单吗?");
				Button btn_confirm = (Button) linearLayout.findViewById(R.id.btn_confirm);
				Button btn_cancel = (Button) linearLayout.findViewById(R.id.btn_cancel);
				btn_cancel.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
				btn_confirm.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						// The dialog closes before the request is sent, so the row stays until the
						// server replies.
						dialog.dismiss();
						String url = "http://www.shop.example/?m=app&c=app_mall_dingdan&a=app_dingdan_del&ddid="+map.get("id").toString();
						HttpUtils httpUtils = new HttpUtils();
						httpUtils.send(HttpMethod.GET, url, new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException error, String msg)
							{
								
							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo)
							{
								try
								{
									String result = responseInfo.result;
									if (result != null)
									{
										JSONObject jsonObject = new JSONObject(result);
										// Only the string code "200" removes the row. Any other
										// code just shows the server's message.
										if (jsonObject.getString("code").equals("200"))
										{
											Toast.makeText(context, jsonObject.getString("message"), 2000).show();
											// remove(Object) uses map equality, so it removes the
											// first entry with identical contents.
											list.remove(map);
											notifyDataSetChanged();
										}else {
											Toast.makeText(context, jsonObject.getString("message"), 2000).show();
										}
									}
								} catch (Exception e)
								{
									// A parse error, such as a missing "code" key, is printed and
									// leaves the list unchanged.
									e.printStackTrace();
								}
							}
						});
					}
				});
			}
		});
		return view;
	}
	
	/**
	 * Per-row view references filled in getView and stored as the row's tag.
	 */
	class ViewHolder
	{
		TextView txt_carname,txt_color,txt_price;
		ImageView img_car;
		Button btn_pay_order,btn_delete_order;
	}
}
