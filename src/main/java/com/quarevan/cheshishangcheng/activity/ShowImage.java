/*
 * Full-screen image viewer with two modes, chosen by whether the "iconurl" extra is present. With
 * it, one zoomable PhotoView shows that URL and a tap closes the screen. Without it, a
 * ChildViewPager gets one inflated page per element of the JSON array passed as "allpic", each
 * with an "i/n" counter, image and title, and opens at index "picint". Both modes show a loading
 * dialog for a fixed two seconds, and touches that reach the activity itself also close it.
 * DensityUtil converts between dp or sp and pixels using the display density.
 */
package com.quarevan.cheshishangcheng.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.adapter.ImageAdapter;
import com.quarevan.cheshishangcheng.dialog.ImageLoadingDialog;
import com.quarevan.cheshishangcheng.photoview.PhotoView;
import com.quarevan.cheshishangcheng.utils.ScreenUtils;
import com.quarevan.cheshishangcheng.view.ChildViewPager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ShowImage extends Activity implements Serializable{


	private PhotoView img_icon;
	private ChildViewPager mPager;
	private List<RelativeLayout> viewlist;
	private ImageAdapter adapter;
	private JSONArray joa;
	private boolean isClose;
	private PointF startPoint = new PointF();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getStringExtra("iconurl") != null) {
			setContentView(R.layout.activity_showicon);
			img_icon = (PhotoView) findViewById(R.id.bigicon);
			img_icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			img_icon.enable();
			img_icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			Glide.with(ShowImage.this).load(getIntent().getStringExtra("iconurl"))
					.diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.drawable.icon).fitCenter().into(img_icon);
		} else {
			setContentView(R.layout.activity_showimage);
			mPager = (ChildViewPager) findViewById(R.id.pager);
			// 获取服务器图片地址
			String picarrays = (String) getIntent().getSerializableExtra("allpic");
			try {
				joa = new JSONArray(picarrays);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 获取页面传递的position的值
			int position = getIntent().getExtras().getInt("picint");
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPager.getLayoutParams();
			// Width and height are both set to the screen width, so pages are square, and every
			// page shares this same params object.
			params.width = ScreenUtils.getWidth(this);
			params.height = ScreenUtils.getWidth(this);
			mPager.setFocusable(true);
			mPager.setFocusableInTouchMode(true);
			mPager.requestFocus();
			viewlist = new ArrayList<RelativeLayout>();
			RelativeLayout[] view = new RelativeLayout[joa.length()];
			for (int i = 0; i < joa.length(); i++) {
				view[i] = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.item_showimage_viewpager, null);
				view[i].setLayoutParams(params);
				((TextView) view[i].findViewById(R.id.txt_imgno)).setText((i + 1) + "/" + joa.length());
				PhotoView img = (PhotoView) view[i].findViewById(R.id.bigicon);
				img.enable();
				try {
					// thumb is a path relative to the site root. A missing key throws before load,
					// so that page gets no image request.
					Glide.with(this).load("http://www.mall.example/" + joa.getJSONObject(i).getString("thumb"))
							.diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.drawable.default_pic_1).centerCrop().into(img);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				viewlist.add(view[i]);
				try {
					((TextView) view[i].findViewById(R.id.txt_imgtitle)).setText(joa.getJSONObject(i).getString("title"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// 将图片集合添加到adapter的数据源中
			adapter = new ImageAdapter(viewlist);
			mPager.setAdapter(adapter);
			mPager.setCurrentItem(position);
			mPager.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						System.out.println(11);
						isClose = true;
						startPoint.set(event.getX(), event.getY());
						break;
					case MotionEvent.ACTION_MOVE:
						System.out.println(22);
						// dip2px(…, 0) is 0 px, so any movement at all between down and this event
						// clears isClose.
						if ( Math.abs(event.getX() - startPoint.x) > DensityUtil.dip2px(getBaseContext(), 0) 
								|| Math.abs(event.getY() - startPoint.y) > DensityUtil.dip2px(getBaseContext(), 0)) {
							isClose = false;
						} 
						break;
					case MotionEvent.ACTION_UP:
						System.out.println(33);
						// Treats a tap as a close: down and up at the same point with no MOVE in
						// between keeps isClose true and finishes, while a 3 px drag does not.
						if ( isClose && (Math.abs(event.getX() - startPoint.x) <= DensityUtil.dip2px(getBaseContext(), 0) 
								|| Math.abs(event.getY() - startPoint.y) <= DensityUtil.dip2px(getBaseContext(), 0))) {
							finish();
						} 
						break;
					}
					// Returning false leaves the event to the pager, so swiping and zooming still
					// work.
					return false;
				}

			});
		}
		
		// Shown in both modes and dismissed after a fixed 2000 ms, whether or not Glide has
		// finished.
		ImageLoadingDialog loadingDialog=new ImageLoadingDialog(this);
		loadingDialog.show();
		
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				loadingDialog.dismiss();
			}
		},2000);
		
	}
	
	public static class DensityUtil {
		public static int dip2px(Context context, float dpValue) {
			final float scale = context.getResources().getDisplayMetrics().density;
			// Scales by density and truncates, so 10 dp at density 2.5 gives 25 px; adding 0.0f
			// does not round.
			return (int) (dpValue * scale + 0.0f);
		}

		public static int px2dip(Context context, float pxValue) {
			final float scale = context.getResources().getDisplayMetrics().density;
			return (int) (pxValue / scale + 0.0f);
		}

		public static int px2sp(Context context, float pxValue) {
			final float fontScale = context.getResources().getDisplayMetrics().density;
			return (int) (pxValue / fontScale + 0.0f);
		}

		public static int sp2px(Context context, float spValue) {
			final float fontScale = context.getResources().getDisplayMetrics().density;
			return (int) (spValue * fontScale + 0.0f);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
	
	
	
	
}
