/*
 * Settings and account screen. It reads the stored login fields through SharedPreferencesUtils and
 * shows either the user's name and a round avatar or a login button, and it routes each row click
 * through one onClick switch. Background work reports back through the handler: avatar threads
 * post what=2 with a Bitmap, and the version request stores vision, URL and mode in fields and
 * then posts what=1. That message leads to showUpdateDialog, which either opens a web page or
 * starts and binds DownloadService; the bound binder starts the download, and onDestroy unbinds.
 * onResume reruns initView so the screen matches the stored state after returning from other
 * screens.
 */
package com.quarevan.cheshishangcheng.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.phone.mrpc.core.NetworkUtils;
import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.activity.AboutUsActivity;
import com.quarevan.cheshishangcheng.activity.LoginActivity;
import com.quarevan.cheshishangcheng.activity.MineActivity;
import com.quarevan.cheshishangcheng.activity.MyOrderActivity;
import com.quarevan.cheshishangcheng.activity.QuestionActivity;
import com.quarevan.cheshishangcheng.activity.ShowImage;
import com.quarevan.cheshishangcheng.activity.WebViewActivity;
import com.quarevan.cheshishangcheng.application.MyApplication;
import com.quarevan.cheshishangcheng.service.DownloadService;
import com.quarevan.cheshishangcheng.utils.DataCleanManager;
import com.quarevan.cheshishangcheng.utils.GoLogin;
import com.quarevan.cheshishangcheng.utils.SharedPreferencesUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Implements OnClickListener so that a single onClick handles every clickable view, dispatched by
 * view id.
 */
public class Fragment_set extends Fragment implements OnClickListener {

	private RelativeLayout relayout_mine, relayout_order, relayout_clean, relayout_checkVersion, relayout_feedback,
			relayout_aboutus, relayout_customerservice, relayout_exit, relayout_private, relayout_user,relayout_invite;
	/**
	 * Copies of the stored profile fields, reloaded on every initView. A non-empty username is the
	 * logged-in test used here and in the mine/order clicks.
	 */
	private String userphone = null, usericon = null, username = null,nickname=null;
	private TextView txt_username, txt_cache, txt_checkVersion;
	private Button btn_login;
	private ImageView img_icon;
	private String currentVersionName;
	/**
	 * currentVersionCode comes from PackageManager in onCreateView. serviceVersionCode is set by
	 * the getVersion callback. The two are compared only in handler case 1.
	 */
	private int currentVersionCode, serviceVersionCode;
	/**
	 * Set by the getVersion callback before message 1 is sent, and read later by showUpdateDialog
	 * and its confirm button.
	 */
	private String url;
	private Intent intent, intent1;
	private View view;
	/**
	 * Server-supplied update mode: "1" opens url in WebViewActivity, "2" downloads through
	 * DownloadService, and any other value does nothing after the dialog closes.
	 */
	private String mode;
	private DownloadService.DownloadBinder binder;
	/**
	 * Set once the download service is bound. It stops the confirm button from binding again and
	 * tells onDestroy whether unbindService is needed.
	 */
	private boolean isBindService = false;
	private static String path = "/sdcard/myHead/";// sd路径
	private String code;
	private static final String TAG = "Fragment_set";

	/**
	 * Worker threads and the HTTP callback post here instead of touching views directly. Case 1 is
	 * a version result and case 2 is a downloaded avatar bitmap.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// A message can arrive after the fragment has left its activity; without this check
			// the Toast, the dialog and the resource lookups would have no context.
			if (getActivity() == null) return;
			switch (msg.what) {
			case 1:
				// Example: installed code 5 and server code 6 shows the update dialog, while
				// server code 5 or 4 shows the up-to-date toast.
				if (currentVersionCode < serviceVersionCode) {
					showUpdateDialog();
				} else {
					Toast.makeText(getActivity(), "当前已经是最新版本！", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				Bitmap bitmap = (Bitmap) msg.obj;
				// BitmapFactory.decodeStream returns null when the bytes are not a decodable
				// image, so the current icon stays.
				if (bitmap == null) break;// 不是图片，保留默认头像
				bitmap = toRoundBitmap(bitmap);// 这个时候的图片已经被处理成圆形的了
				img_icon.setImageBitmap(bitmap);
				break;

			default:
				break;
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 填充布局
		view = inflater.inflate(R.layout.fragment_set, null);
		// The version is read before initView because initView builds the check-version label from
		// currentVersionName. If the lookup fails, the name stays null and the label shows "null".
		PackageManager manager = getActivity().getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(getActivity().getPackageName(), 0);
			currentVersionName = info.versionName;
			currentVersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		initView(view);

		return view;
	}

	/**
	 * Runs from onCreateView and again on every onResume. It re-reads the preferences, re-applies
	 * the logged-in or logged-out layout and re-sets all listeners.
	 */
	private void initView(View view) {

		userphone = (String) SharedPreferencesUtils.get(getActivity(), "phone", "");
		usericon = (String) SharedPreferencesUtils.get(getActivity(), "icon", "");
		username = (String) SharedPreferencesUtils.get(getActivity(), "username", "");
		nickname = (String) SharedPreferencesUtils.get(getActivity(), "nickname", "");
		btn_login = (Button) view.findViewById(R.id.btn_login);
		txt_username = (TextView) view.findViewById(R.id.txt_username);
		img_icon = (ImageView) view.findViewById(R.id.img_icon);
		relayout_mine = (RelativeLayout) view.findViewById(R.id.relayout_mine);
		relayout_order = (RelativeLayout) view.findViewById(R.id.relayout_order);
		relayout_clean = (RelativeLayout) view.findViewById(R.id.relayout_clean);
		relayout_checkVersion = (RelativeLayout) view.findViewById(R.id.relayout_checkVersion);
		txt_checkVersion = (TextView) view.findViewById(R.id.txt_checkVersion);
		
		SpannableStringBuilder spannable = new SpannableStringBuilder("检查新版本 (当前版本:" + currentVersionName + ")");
		ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.lightgray));
		// The span starts at index 5, just after the five-character heading, so only the bracketed
		// current-version part is grey.
		spannable.setSpan(span, 5, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		txt_checkVersion.setText(spannable);

		relayout_feedback = (RelativeLayout) view.findViewById(R.id.relayout_feedback);
		relayout_aboutus = (RelativeLayout) view.findViewById(R.id.relayout_aboutus);
		relayout_customerservice = (RelativeLayout) view.findViewById(R.id.relayout_customerservice);
		relayout_private = (RelativeLayout) view.findViewById(R.id.relayout_private);
		relayout_user = (RelativeLayout) view.findViewById(R.id.relayout_user);
		relayout_exit = (RelativeLayout) view.findViewById(R.id.relayout_exit);
		// The exit row is hidden first and shown again only in the logged-in branch below.
		relayout_exit.setVisibility(View.GONE);

		if (!TextUtils.isEmpty(username)) {
			img_icon.setVisibility(View.VISIBLE);
			final String imageString = (String) SharedPreferencesUtils.get(getActivity(), "iconData", "");
			// The full URL stored as iconData takes precedence. Otherwise the relative icon path
			// is appended to the server base, and with neither the bundled icon drawable is used.
			if (!imageString.equals("")) {
				new Thread() {
					// 子线程中运行

					public void run() {

						URL url;
						try {
							url = new URL(imageString);
							HttpURLConnection connection = (HttpURLConnection) url.openConnection();
							// In HttpURLConnection a timeout of 0 means no timeout, so the connect
							// waits as long as the network does.
							connection.setConnectTimeout(0);
							connection.setDoInput(true);
							connection.connect();
							InputStream input = connection.getInputStream();
							Bitmap bitmap = BitmapFactory.decodeStream(input);
							input.close();

							Message message = new Message();
							message.obj = bitmap;
							message.what = 2;
							// The bitmap is handed to the handler because the ImageView must be
							// changed on the handler's thread. On IOException nothing is sent and
							// the old image stays.
							handler.sendMessage(message);

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();
			} else if (!usericon.equals("")) {
				// Same download as above, but the URL is built from the server base plus the
				// stored relative icon path.
				new Thread() {
					// 子线程中运行

					public void run() {

						String serverUrl = "http://www.mall.example" + usericon;
						URL url;
						try {
							url = new URL(serverUrl);
							HttpURLConnection connection = (HttpURLConnection) url.openConnection();
							connection.setConnectTimeout(0);
							connection.setDoInput(true);
							connection.connect();
							InputStream input = connection.getInputStream();
							Bitmap bitmap = BitmapFactory.decodeStream(input);
							input.close();

							Message message = new Message();
							message.obj = bitmap;
							message.what = 2;
							handler.sendMessage(message);

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();
			} else {
				img_icon.setImageResource(R.drawable.icon);
			}
			txt_username.setVisibility(View.VISIBLE);
			// The nickname is shown when present, otherwise the login name.
			if (!nickname.equals("")) {
				txt_username.setText(nickname);
			} else {
				txt_username.setText(username);
			}

			btn_login.setVisibility(View.GONE);
			relayout_exit.setVisibility(View.VISIBLE);

		} else {
			img_icon.setVisibility(View.GONE);
			txt_username.setVisibility(View.GONE);

			btn_login.setVisibility(View.VISIBLE);
		}

		// Listeners are set on every initView call; each call replaces the previous listener on
		// the same view.
		img_icon.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		relayout_mine.setOnClickListener(this);
		relayout_order.setOnClickListener(this);
		relayout_clean.setOnClickListener(this);
		relayout_checkVersion.setOnClickListener(this);
		relayout_feedback.setOnClickListener(this);
		relayout_aboutus.setOnClickListener(this);
		relayout_customerservice.setOnClickListener(this);
		relayout_private.setOnClickListener(this);
		relayout_user.setOnClickListener(this);
		relayout_exit.setOnClickListener(this);

		
		txt_cache = (TextView) view.findViewById(R.id.txt_cache);
		try {
			// Shows the size of the app cache directory, formatted by DataCleanManager. Any
			// failure leaves the label's earlier text.
			txt_cache.setText(
					DataCleanManager.getFormatSize(DataCleanManager.getFolderSize(getActivity().getCacheDir())));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 把图片裁剪成圆型
	 * 
	 * @param bitmap
	 * @return
	 */
	public Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int r = 0;

		// 取最短边做边长
		if (width < height) {
			r = width;
		} else {
			r = height;
		}

		// 构建一个bitmap
		Bitmap output = Bitmap.createBitmap(r, r, Bitmap.Config.ARGB_8888);
		// new一个Canvas，在output上画图
		Canvas canvas = new Canvas(output);

		// 设置抗锯齿
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		RectF rect = new RectF(0, 0, r, r);
		// 取原图中间的正方形
		Rect src = new Rect((width - r) / 2, (height - r) / 2, (width + r) / 2, (height + r) / 2);
		// 以边长的一半为半径，在中心画一个圆
		canvas.drawCircle(r / 2, r / 2, r / 2, paint);
		// 设置当两个图形相交时的模式，SRC_IN为取SRC图形相交的部分，多余的将被去掉
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// canvas将bitmap画在output上
		canvas.drawBitmap(bitmap, src, rect, paint);
		return output;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_login:
			intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.img_icon:
			// The source order matches initView: first the iconData URL, then the server base plus
			// the relative icon path.
			String imageString = (String) SharedPreferencesUtils.get(getActivity(), "iconData", "");
			intent = new Intent(getActivity(), ShowImage.class);
			if (!imageString.equals("")) {
				intent.putExtra("iconurl", imageString);
			} else {
				intent.putExtra("iconurl", "http://www.mall.example"+usericon);
			}

			startActivity(intent);
			break;
		case R.id.relayout_aboutus:
			intent = new Intent(getActivity(), AboutUsActivity.class);
			startActivity(intent);
			break;
		case R.id.relayout_checkVersion:
			// The network is checked first, because a failed request is ignored silently by
			// getVersion's onFailure.
			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				getVersion();
			} else {
				Toast.makeText(getContext(), " 当前网络不可用,请检查网络设置", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.relayout_clean:
			LinearLayout inflate = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.isquit, null);
			final Dialog dialogForClean = new AlertDialog.Builder(getActivity()).create();
			// setContentView is called after show() so the custom layout replaces the content that
			// AlertDialog installs when it is first shown. The same order is used for the other
			// dialogs.
			dialogForClean.show();
			dialogForClean.setContentView(inflate);
			// 设置文字
			TextView txt_title = (TextView) inflate.findViewById(R.id.txt_title);
			txt_title.setText("确定要清除缓存吗?");
			// 确定关闭的按钮
			Button btn_confirm = (Button) inflate.findViewById(R.id.btn_confirm);
			// 取消关闭的按钮
			Button btn_cancel = (Button) inflate.findViewById(R.id.btn_cancel);
			btn_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogForClean.dismiss();
				}
			});

			btn_confirm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogForClean.dismiss();
					try {

						DataCleanManager.clearAllCache(getActivity());
						// After clearing, the label is refreshed with DataCleanManager's total
						// cache size.
						txt_cache.setText(DataCleanManager.getTotalCacheSize(getActivity()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			break;
		case R.id.relayout_customerservice:
			LinearLayout inflate1 = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.isquit, null);
			final Dialog dialogForCustom = new AlertDialog.Builder(getActivity()).create();
			dialogForCustom.show();
			dialogForCustom.setContentView(inflate1);
			// 设置文字
			TextView txt_title1 = (TextView) inflate1.findViewById(R.id.txt_title);
			txt_title1.setText("确定拨打客服热线?");
			// 确定关闭的按钮
			Button btn_confirm1 = (Button) inflate1.findViewById(R.id.btn_confirm);
			// 取消关闭的按钮
			Button btn_cancel1 = (Button) inflate1.findViewById(R.id.btn_cancel);

			btn_cancel1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogForCustom.dismiss();
				}
			});
			btn_confirm1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogForCustom.dismiss();
					try {
						// From Android M on, CALL_PHONE is a runtime permission. If it is missing,
						// this handler only requests it with request code 1 and returns without
						// dialing.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							int checkCallPhonePermission = getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE);
							if (checkCallPhonePermission == PackageManager.PERMISSION_GRANTED) {
								Intent intent2 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "040000000000"));
								// The call is started through the application context, which is
								// not an Activity, so FLAG_ACTIVITY_NEW_TASK is required.
								intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								MyApplication.context.startActivity(intent2);
							} else {
								ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1);
							}
					
						} else{
							Intent intent2 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "040000000000"));
							intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							MyApplication.context.startActivity(intent2);	
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			break;
		case R.id.relayout_exit:
			LinearLayout inflate2 = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.isquit, null);
			final Dialog dialog = new AlertDialog.Builder(getActivity()).create();
			dialog.show();
			dialog.setContentView(inflate2);
			// 设置文字
			TextView txt_title2 = (TextView) inflate2.findViewById(R.id.txt_title);
			txt_title2.setText("确定退出?");
			// 确定关闭的按钮
			Button btn_confirm2 = (Button) inflate2.findViewById(R.id.btn_confirm);
			// 取消关闭的按钮
			Button btn_cancel2 = (Button) inflate2.findViewById(R.id.btn_cancel);
			btn_cancel2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			btn_confirm2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					try {
						// The remove calls are wrapped for IllegalArgumentException,
						// IllegalAccessException and InvocationTargetException, which
						// SharedPreferencesUtils.remove declares.
						SharedPreferencesUtils.remove(getActivity(), "iconString");
						SharedPreferencesUtils.remove(getActivity(), "password");
						SharedPreferencesUtils.remove(getActivity(), "icon");
						SharedPreferencesUtils.remove(getActivity(), "nickname");
						SharedPreferencesUtils.remove(getActivity(), "username");
						SharedPreferencesUtils.remove(getActivity(), "iconData");

					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}

					// username is cleared in memory so that the mine and order rows fall back to
					// the login prompt. The views are switched to the logged-out layout without
					// rerunning initView.
					username = null;
					txt_username.setText(null);
					txt_username.setVisibility(View.GONE);
					img_icon.setVisibility(View.GONE);
					btn_login.setVisibility(View.VISIBLE);
					relayout_exit.setVisibility(View.GONE);
				}
			});

			break;
		case R.id.relayout_feedback:
			intent = new Intent(getActivity(), QuestionActivity.class);
			startActivity(intent);
			break;
		case R.id.relayout_mine:
			// Only a non-empty username opens the screen; otherwise GoLogin shows its login
			// prompt.
			if (username != null && !username.equals("")  ) {
				Log.e("1233aa", username);
				intent = new Intent(getActivity(), MineActivity.class);
				startActivity(intent);
			} else {
				new GoLogin(getActivity()).showEnterDialog();
			}

			break;
		case R.id.relayout_order:
			if (username != null && !username.equals("")) {
				intent = new Intent(getActivity(), MyOrderActivity.class);
				startActivity(intent);
			} else {
				new GoLogin(getActivity()).showEnterDialog();
			}
			break;
		case R.id.relayout_private:
			intent = new Intent(getActivity(),WebViewActivity.class);
			// Opens the page in WebViewActivity, with the page title passed under the img_url
			// extra and an empty id.
			intent.putExtra("url", "http://www.mall.example/app_mallfalv.php");
			intent.putExtra("img_url",  "隐私政策");
			intent.putExtra("id", "");
			startActivity(intent);
			break;
		case R.id.relayout_user:
			intent = new Intent(getActivity(),WebViewActivity.class);
			intent.putExtra("url", "http://www.mall.example/app_malltreaty.php");
			intent.putExtra("img_url", "用户协议");
			intent.putExtra("id", "");
			startActivity(intent);
			break;

		default:
			break;
		}

	}

	// 检查版本
	private void getVersion() {
		// Sends an asynchronous GET with xUtils HttpUtils. On success it parses data.vision,
		// data.URL and data.mode into fields and then posts message 1, so the comparison and any
		// dialog run on the handler. A parse error or missing key only logs, and onFailure does
		// nothing, so in those cases the user gets no feedback.
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.GET, "http://www.mall.example/?m=app&c=app_version&a=update_version_cssc", new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					String result = responseInfo.result;
					if (result != null) {

						JSONObject jsonObject = new JSONObject(result);
						JSONObject jsonObject2 = jsonObject.getJSONObject("data");
						serviceVersionCode = jsonObject2.getInt("vision");
						url = jsonObject2.getString("URL");
						mode = jsonObject2.getString("mode");
						handler.sendEmptyMessage(1);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});

	}

	private void showUpdateDialog() {
		// The download URL is stored on the MyApplication instance before the dialog opens.
		MyApplication.getInstance().setApkurl(url);
		LinearLayout inflate = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.isquit, null);
		final Dialog dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.show();
		dialog.setContentView(inflate);
		// 设置文字
		TextView txt_title = (TextView) inflate.findViewById(R.id.txt_title);
		txt_title.setText("检测到新版本,是否下载更新?");
		// 确定关闭的按钮
		Button btn_confirm = (Button) inflate.findViewById(R.id.btn_confirm);
		// 取消关闭的按钮
		Button btn_cancel = (Button) inflate.findViewById(R.id.btn_cancel);

		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btn_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// mode "1" opens url in WebViewActivity. mode "2" starts DownloadService and then
				// binds it with conn. Starting it first keeps the service running independently of
				// the binding.
				if (!isBindService) {
					dialog.dismiss();
					if (mode.equals("1")) {
						intent1 = new Intent(getActivity(), WebViewActivity.class);
						intent1.putExtra("url", url);
						intent1.putExtra("img_url", "");
						startActivity(intent1);
					}
					if (mode.equals("2")) {
						Intent intent = new Intent(getActivity(), DownloadService.class);
						getActivity().startService(intent);// 启动服务
						// 绑定服务
						getActivity().bindService(intent, conn, Context.BIND_AUTO_CREATE);
						isBindService = true;
					}
				}
			}

		});
	};

	
	/**
	 * Once binding succeeds, onServiceConnected casts the IBinder to DownloadBinder and calls
	 * start. The cast holds only when the service runs in this process and returns that binder
	 * type.
	 */
	ServiceConnection conn = new ServiceConnection() {

		// 只有在绑定成功的时候调用
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service) {
			binder = (DownloadService.DownloadBinder) service;
			binder.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unbindService is called only after a bind has happened, because unbinding a connection
		// that was never bound throws IllegalArgumentException.
		if (isBindService) {
			getActivity().unbindService(conn);
		}
	}

	/**
	 * Rebuilds the screen from the stored preferences each time the fragment returns to the
	 * foreground, for example after the login screen closes.
	 */
	public void onResume() {
		super.onResume();
		initView(view);

	}





}
