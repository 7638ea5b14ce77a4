/*
 * Collects a feedback message and a contact, validates them, and submits them in the background. A
 * submit tap must pass a rapid-click guard and check(). The button is then disabled, and
 * networkTask runs on a new thread; it POSTs a JSON body and parses the XML reply for a
 * returnstatus tag. Outcomes return through handler as message 1 for success or 2 for failure, and
 * only that main-thread handler touches the UI: it shows a toast and then either re-enables the
 * button or finishes the screen two seconds later.
 */
package com.quarevan.cheshishangcheng.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.utils.BtnClickUtils;
import com.quarevan.cheshishangcheng.utils.ValidateUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 问题反馈
 * */
public class QuestionActivity extends Activity implements View.OnClickListener{

	private EditText edit_question,edit_contact;
	private Button btn_submit;
	private String result;
	private ImageView img_title_left;
	private TextView txt_title_left;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);
		init();
	}

	private void init(){
		img_title_left = (ImageView) findViewById(R.id.img_title_left);
		img_title_left.setOnClickListener(this);
		txt_title_left = (TextView) findViewById(R.id.txt_title_left);
		txt_title_left.setOnClickListener(this);
		
		edit_question = (EditText) findViewById(R.id.edit_question);
		edit_question.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		edit_question.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		edit_question.setGravity(Gravity.TOP);
		edit_question.setSingleLine(false);
		edit_question.setHorizontallyScrolling(false);
		edit_contact = (EditText) findViewById(R.id.edit_contact);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.img_title_left:
		case R.id.txt_title_left:
			finish();
			break;
		case R.id.btn_submit:
			// When the guard reports a rapid repeat, only a toast is shown, and nothing is
			// validated or sent.
			if (BtnClickUtils.isFastDoubleClick()) {  
				Toast.makeText(this , "请勿重复点击" , Toast.LENGTH_SHORT).show(); 
			} else {
				if(check()){
					//禁用提交按钮
					btn_submit.setClickable(false);
					btn_submit.setBackgroundColor(Color.LTGRAY);
					// The button stays disabled until message 2 arrives, so only one request runs
					// at a time. After a success it is never re-enabled, because the screen
					// closes.
					new Thread(networkTask).start();
				}
			}
			
			break;
		}
	}

	/**
	 * Rules are checked in order, and the first failure shows a toast and returns false: empty
	 * message, message over 200 characters, empty contact, then a contact that is neither a phone
	 * number nor an email according to ValidateUtils.
	 */
	private boolean check(){
		String question = edit_question.getText().toString();
		String contact = edit_contact.getText().toString();
		
		if(TextUtils.isEmpty(question)){
			Toast.makeText(QuestionActivity.this, "请填写您的意见！", Toast.LENGTH_SHORT).show();
			return false;
		}else if(question.length() > 200){
			// Reports the excess; for example, a 215-character message shows 15 characters over
			// the limit.
			Toast.makeText(QuestionActivity.this, "您已超出"+(question.length()-200)+"个字", Toast.LENGTH_SHORT).show();
			return false;
		}else if(TextUtils.isEmpty(contact)){
			Toast.makeText(QuestionActivity.this, "请填写您的联系方式！", Toast.LENGTH_SHORT).show();
			return false;
		}else if(ValidateUtils.isPhone(contact) || ValidateUtils.isEmail(contact)){
			return true;
		}else{
			Toast.makeText(QuestionActivity.this, "联系方式不正确,请重新填写！", Toast.LENGTH_SHORT).show();
			return false;
		}
	
	}
	
	//子线程进行网络请求处理
	Runnable networkTask = new Runnable() {
		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String question = edit_question.getText().toString();
			String contact = edit_contact.getText().toString();
			
			params.add(new BasicNameValuePair("content",question));
			params.add(new BasicNameValuePair("contact",contact));
			params.add(new BasicNameValuePair("f", "5"));

			HttpPost request = new HttpPost("http://www.mall.example/?m=app&c=app_my_data&a=app_feedback");
			// This JSON object is the body actually sent: content, contact, and f set to "5".
			JSONObject json = new JSONObject();
			try{
				json.put("content", question);
				json.put("contact", contact);
				json.put("f",  "5");

				// Encodes the body as UTF-8 so non-ASCII feedback text arrives intact.
				request.setEntity(new StringEntity(json.toString(), "UTF-8"));
						
				//请求
				HttpClient httpClient = new DefaultHttpClient(); 
				HttpResponse response = httpClient.execute(request);
				// Any status other than 200 counts as failure and sends message 2.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					System.out.println("提交成功");
					
					// 取得响应的内容  
					result = EntityUtils.toString(response.getEntity());
					//xml解析
					ByteArrayInputStream xml = null;
					try {
						// A blank response body leaves xml null, so the parser below gets no input
						// stream.
						if (result != null && !result.trim().equals("")) {
							xml = new ByteArrayInputStream(result.getBytes());
						}
					} catch (Exception e) {
						// This path returns without posting any message to handler.
						return;
					}
					XmlPullParser pullparser = Xml.newPullParser();
					try {
						pullparser.setInput(xml, "UTF-8");
						int event = pullparser.getEventType();
						while (event != XmlPullParser.END_DOCUMENT) {
							switch (event) {
							case XmlPullParser.START_DOCUMENT:
								break;
							case XmlPullParser.START_TAG:
								String tagName = pullparser.getName();
								// Tag names match without regard to case, but the status text must
								// equal "Success" exactly. Each returnstatus tag posts one
								// message, and a reply with no such tag posts nothing.
								if (tagName.equalsIgnoreCase("returnstatus")) {
									String returnStatus = pullparser.nextText();
									if(returnStatus.equals("Success")){
										handler.sendEmptyMessage(1);
									}else{
										handler.sendEmptyMessage(2);
									}
								}
								break;
							case XmlPullParser.END_TAG:
								break;
							}
							event = pullparser.next();
						}
						xml.close();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(2);
					} catch (IOException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(2);
					}
					
					
				} else {
					System.out.println("Error Response: " + response.getStatusLine().toString());
					handler.sendEmptyMessage(2);
				}
			}catch(Exception e)
			{
				result="";
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
			
		}
	};
	//主线程进行页面更新操作
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 1://提交成功
					Toast.makeText(QuestionActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
					
					//延迟销毁
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable(){    
	                    @Override    
	                    public void run() {    
	                        finish();
	                    }     
	                }, 2000); 
					break;
				case 2://提交失败
					Toast.makeText(QuestionActivity.this, "提交失败,请重试", Toast.LENGTH_SHORT).show();
					//提交按钮启用
					btn_submit.setClickable(true);
					btn_submit.setBackgroundColor(Color.parseColor("#EA9513"));
					break;
			}
		}
	};

}
