/*
 * Renders each order record, a string-keyed map, as a list row with a car thumbnail, name,
 * colours, a two-colour price line and action buttons. Each button opens an order screen for that
 * row's id or deletes the order. getView builds the row, fills it from the map at that position,
 * then hides or relabels buttons based on zizhi_images1 and dd_status. The constructor's list is
 * shared with the caller: a confirmed delete that the server accepts removes the map from it and
 * calls notifyDataSetChanged so the row disappears. Each field is read with
 * map.get(...).toString(), so a missing key throws NullPointerException.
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
import com.quarevan.cheshishangcheng.activity.BackOrderActivity;
import com.quarevan.cheshishangcheng.activity.BackOrderStatusActivity;
import com.quarevan.cheshishangcheng.activity.BuyAptitudeActivity;
import com.quarevan.cheshishangcheng.activity.ShowOrderActivity;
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

public class FinishedOrderAdapter extends BaseAdapter
{
	private Context context;
	/**
	 * The constructor replaces this empty list with the caller's own list object. Deleting a row
	 * therefore also removes it from the caller's list.
	 */
	private List<LinkedHashMap<String, Object>> list = new ArrayList<LinkedHashMap<String, Object>>();
	private LayoutInflater inflater;
	
	public FinishedOrderAdapter(List<LinkedHashMap<String, Object>> list, Context context)
	{
		this.list = list;
		this.context = context;
		// The inflater is created once here and reused for every row.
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
		// The position doubles as the id, so ids of later rows shift down by one after a delete.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		int scrWidth = ScreenUtils.getWidth(context);
		// Each call inflates its own row, so hidden buttons or changed labels from another
		// position never carry over. This is why the code below only hides buttons and never
		// resets them to visible.
		View view = inflater.inflate(R.layout.listitem_finishedorder, null);
		ViewHolder holder = new ViewHolder();
		holder.img_car = (ImageView)view.findViewById(R.id.img_car);
		holder.txt_carname = (TextView)view.findViewById(R.id.txt_carname);
		holder.txt_color = (TextView)view.findViewById(R.id.txt_color);
		holder.txt_price = (TextView)view.findViewById(R.id.txt_price);
		holder.txt_insurance = (TextView)view.findViewById(R.id.txt_insurance);
		holder.btn_show_order = (Button)view.findViewById(R.id.btn_show_order);
		holder.btn_buy_aptitude = (Button)view.findViewById(R.id.btn_buy_aptitude);
		holder.btn_back_order = (Button)view.findViewById(R.id.btn_back_order);
		holder.btn_delete_order = (Button)view.findViewById(R.id.btn_delete_order);
		holder.btn_back_order_status = (Button)view.findViewById(R.id.btn_back_order_status);
		LayoutParams imgParams = holder.img_car.getLayoutParams();
		// Integer sizes from screen width: a 1080 px screen gives width 360 and height 1080*46/225
		// = 220. Multiplying before dividing keeps the height from truncating toward zero.
		imgParams.width = scrWidth/3;
		imgParams.height = scrWidth*46/225;
		holder.img_car.setLayoutParams(imgParams);
		view.setTag(holder);
		if (list != null && !list.isEmpty())
		{
			final HashMap<String, Object> map = list.get(position);
			// thumb holds a path that is appended to the site host to form the image URL.
			String imgUrl = "http://www.shop.example"+map.get("thumb").toString();
			// Glide shows the placeholder until the image arrives, decodes it at the box size
			// computed above and centre-crops it to fill that box.
			Glide.with(context).load(imgUrl).diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.drawable.default_pic).override(imgParams.width, imgParams.height).centerCrop().into(holder.img_car);
			holder.txt_carname.setText(map.get("series").toString()+" "+map.get("model").toString());
			holder.txt_color.setText("外观:"+map.get("car_waiguan").toString()+" "+"内饰:"+map.get("car_neishi").toString());
			// Example: car_price "12.5" and total_fee "5000" give "售价:12.5万元  订金:5000元", with two
			// spaces between the parts.
			String money = "售价:"+map.get("car_price").toString()+"万元"+"  "+"订金:"+map.get("total_fee").toString()+"元";
			SpannableStringBuilder builder = new SpannableStringBuilder(money);
			ForegroundColorSpan frontSpan1 = new ForegroundColorSpan(Color.GRAY);
			ForegroundColorSpan frontSpan2 = new ForegroundColorSpan(Color.parseColor("#EA9513"));
			// indexOf(" ") finds the first of the two separating spaces. In the example that is
			// index 9, so characters 0–8 (the sale price) turn grey and everything from index 9 to
			// the end (the deposit) turns orange.
			builder.setSpan(frontSpan1, 0, money.indexOf(" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.setSpan(frontSpan2, money.indexOf(" "), money.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.txt_price.setText(builder);
			// The insurer line is set only when renbao_name is non-empty; otherwise the label
			// keeps its layout text.
			if (!map.get("renbao_name").toString().equals("") && map.get("renbao_name").toString() != null)
			{
				holder.txt_insurance.setText("保险人:"+map.get("renbao_name").toString());
			}
			// When zizhi_images1 is non-empty, the buy-aptitude and back-order buttons are hidden
			// for this row.
			if (!map.get("zizhi_images1").toString().equals("") && map.get("zizhi_images1") != null)
			{
				holder.btn_buy_aptitude.setVisibility(View.GONE);
				holder.btn_back_order.setVisibility(View.GONE);
			}
			// Every listener below captures this row's map, so a click always acts on the order
			// shown in that row, even after other rows change.
			holder.btn_show_order.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					Intent showOrderIntent = new Intent(context,ShowOrderActivity.class);
					showOrderIntent.putExtra("id", map.get("id").toString());
					context.startActivity(showOrderIntent);
				}
			});
			holder.btn_buy_aptitude.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					Intent buyAptitudeIntent = new Intent(context,BuyAptitudeActivity.class);
					buyAptitudeIntent.putExtra("id", map.get("id").toString());
					context.startActivity(buyAptitudeIntent);
				}
			});
			holder.btn_back_order.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v)
				{
					Intent backOrderIntent = new Intent(context,BackOrderActivity.class);
					backOrderIntent.putExtra("id", map.get("id").toString());
					// The whole map is also sent. LinkedHashMap is Serializable, so this uses the
					// Serializable putExtra overload, and every value in the map must be
					// serializable too.
					backOrderIntent.putExtra("map", map);
					context.startActivity(backOrderIntent);
				}
			});
			holder.btn_back_order_status.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					Intent backOrderStatusIntent = new Intent(context,BackOrderStatusActivity.class);
					backOrderStatusIntent.putExtra("id", map.get("id").toString());
					context.startActivity(backOrderStatusIntent);
				}
			});
			holder.btn_delete_order.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					// The confirmation dialog uses the isquit layout. setContentView runs after
					// show, because AlertDialog installs its own content when first shown and
					// would replace an earlier custom view.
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
							dialog.dismiss();
							// The server deletes by the order id passed as ddid in a GET query.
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
											// The response is JSON whose "code" is compared as a
											// string. Either way its "message" is shown. Only
											// "200" removes the row.
											if (jsonObject.getString("code").equals("200"))
											{
												Toast.makeText(context, jsonObject.getString("message"), 2000).show();
												// List.remove(Object) removes the first map that is
												// equal by contents. notifyDataSetChanged then
												// redraws the list without that row.
												list.remove(map);
												notifyDataSetChanged();
											}else {
												Toast.makeText(context, jsonObject.getString("message"), 2000).show();
											}
										}
									} catch (Exception e)
									{
										// A malformed or incomplete JSON reply ends up here and
										// leaves the row in place.
										e.printStackTrace();
									}
								}
							});
						}
					});
				}
			});
			// dd_status 1: refund in progress, 2: refund completed
			if (map.get("dd_status").toString().equals("1")) {
				// These status branches run last, so they override the zizhi_images1 hiding and
				// leave only the status button visible.
				holder.btn_show_order.setVisibility(View.GONE);
				holder.btn_buy_aptitude.setVisibility(View.GONE);
				holder.btn_back_order.setVisibility(View.GONE);
				holder.btn_delete_order.setVisibility(View.GONE);
				holder.btn_back_order_status.setVisibility(View.VISIBLE);
				holder.btn_back_order_status.setText("退单中...");
				// While status is 1, the status button stays clickable and opens
				// BackOrderStatusActivity. For status 2 the same button is shown but made
				// unclickable. For any other value it keeps its layout visibility.
				holder.btn_back_order_status.setClickable(true);
			}else if (map.get("dd_status").toString().equals("2")) {
				holder.btn_show_order.setVisibility(View.GONE);
				holder.btn_buy_aptitude.setVisibility(View.GONE);
				holder.btn_back_order.setVisibility(View.GONE);
				holder.btn_delete_order.setVisibility(View.GONE);
				holder.btn_back_order_status.setVisibility(View.VISIBLE);
				holder.btn_back_order_status.setText("退单成功");
				holder.btn_back_order_status.setClickable(false);
			}
		}
		return view;
	}
	
	public interface XXListener
	{
		void onXXClick(int position);
	}
	
	private XXListener mXXListener;
	/**
	 * Replaces any listener set earlier; null is stored as given.
	 */
	public void setOnXXClickListener(XXListener listener)
	{
		mXXListener = listener;
	}
	
	/**
	 * Holds the row's views as looked up in getView; it is attached to the row as its tag.
	 */
	class ViewHolder
	{
		TextView txt_carname,txt_color,txt_price,txt_insurance;
		ImageView img_car;
		Button btn_show_order,btn_buy_aptitude,btn_back_order,btn_delete_order,btn_back_order_status;
	}
}
