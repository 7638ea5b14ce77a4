/*
 * Loads one order and lets the user attach insurance-holder details, two policy numbers and five
 * document photos to it before submitting. onCreate reads the order id from the launching intent,
 * and getOrderData fetches the order and passes it to the handler (message 1), which fills the
 * order, product and insurance panels. Each of the five image views starts a camera or gallery
 * pick through showImagePickDialog. The shared photoIndex field tells the permission callback and
 * the capture, crop and load steps in onActivityResult which slot is being filled, ending in one
 * of the zizhi_images bitmaps. The submit button runs Check, then getAptitudeData posts everything
 * as JSON on a background thread and reports back through handler messages 2 and 3, with result
 * code 1000 and a backInfo extra returned to the caller.
 */
package com.quarevan.cheshishangcheng.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.utils.BtnClickUtils;
import com.quarevan.cheshishangcheng.utils.PhotoUtils;
import com.quarevan.cheshishangcheng.utils.ProgressBarUtils;
import com.quarevan.cheshishangcheng.utils.ScreenUtils;
import com.quarevan.cheshishangcheng.utils.ToastUtils;
import com.quarevan.cheshishangcheng.utils.ValidateUtils;
import com.quarevan.cheshishangcheng.view.LoadingFramelayout;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.LinkedHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BuyAptitudeActivity extends FragmentActivity implements View.OnClickListener {

    private static final String PATH = Environment.getExternalStorageDirectory() + "/DCIM";

    /**
     * Capture targets for slots 1 to 5, set just before the camera is launched: a file Uri below
     * Android N, a FileProvider content Uri from N on. The CODE_CAMERA_REQUEST branch of
     * onActivityResult reads the same field back as the crop source, so it has to stay unchanged
     * between capture and return.
     */
    private Uri imageUri1;
    private Uri imageUri2;
    private Uri imageUri3;
    private Uri imageUri4;
    private Uri imageUri5;
    /**
     * Crop outputs for slots 1 to 5, built with Uri.fromFile on the matching crop_ file; the
     * CODE_RESULT_REQUEST branch decodes the slot's bitmap from them.
     */
    private Uri cropImageUri1;
    private Uri cropImageUri2;
    private Uri cropImageUri3;
    private Uri cropImageUri4;
    private Uri cropImageUri5;

    /**
     * Codes 3 and 4 come back in onRequestPermissionsResult and codes 160 to 162 in
     * onActivityResult; each code selects the branch that continues the photo flow.
     */
    private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 3;
    private static final int STORAGE_PERMISSIONS_REQUEST_CODE = 4;
    private static final int CODE_GALLERY_REQUEST = 160;
    private static final int CODE_CAMERA_REQUEST = 161;
    private static final int CODE_RESULT_REQUEST = 162;

    /**
     * Passed as the last two size arguments to PhotoUtils.cropImageUri for every slot, after the
     * 1, 1 pair.
     */
    private static final int OUTPUT_X = 240;
    private static final int OUTPUT_Y = 320;

    private static String path = "/sdcard/myHead/";

    private TextView exit;
    private ImageView img_title_left;

    private TextView txt_order_code;
    private TextView txt_dealer_name;

    private ImageView img_car;
    private TextView txt_carname;
    private TextView txt_color;
    private TextView txt_goods_subscription;
    private TextView txt_order_time;

    private EditText edit_name;
    private EditText edit_tel;
    private EditText edit_id;

    public String name;
    private Intent intent;
    /**
     * Which slot (1 to 5) the current camera, gallery or crop round trip belongs to. Both
     * autoObtain methods set it before any permission request or activity launch, because the
     * later callbacks receive only request codes and read this field to pick the right Uri, file,
     * bitmap and view. At its initial 0, or any value outside 1 to 5, every slot branch is
     * skipped.
     */
    private int photoIndex;

    private EditText edit_strong_policy;
    private EditText edit_insurance_policy;

    /**
     * Photo slots in index order: 1 img_strong_policy, 2 img_insurance_policy, 3 img_buy_invoice,
     * 4 img_id_card, 5 img_id_card_back; each view shows the cropped bitmap with the same number.
     */
    private ImageView img_strong_policy;
    private ImageView img_insurance_policy;
    private ImageView img_buy_invoice;
    private ImageView img_id_card;
    private ImageView img_id_card_back;

    /**
     * Fixed files at the root of external storage, one capture file and one crop file per slot, so
     * a new photo for a slot overwrites the previous one instead of adding files.
     */
    private File fileUri1 = new File(Environment.getExternalStorageDirectory().getPath() + "/buyaptitude1.jpg");
    private File fileCropUri1 = new File(Environment.getExternalStorageDirectory().getPath() + "/crop_buyaptitude1.jpg");
    private File fileUri2 = new File(Environment.getExternalStorageDirectory().getPath() + "/buyaptitude2.jpg");
    private File fileCropUri2 = new File(Environment.getExternalStorageDirectory().getPath() + "/crop_buyaptitude2.jpg");
    private File fileUri3 = new File(Environment.getExternalStorageDirectory().getPath() + "/buyaptitude3.jpg");
    private File fileCropUri3 = new File(Environment.getExternalStorageDirectory().getPath() + "/crop_buyaptitude3.jpg");
    private File fileUri4 = new File(Environment.getExternalStorageDirectory().getPath() + "/buyaptitude4.jpg");
    private File fileCropUri4 = new File(Environment.getExternalStorageDirectory().getPath() + "/crop_buyaptitude4.jpg");
    private File fileUri5 = new File(Environment.getExternalStorageDirectory().getPath() + "/buyaptitude5.jpg");
    private File fileCropUri5 = new File(Environment.getExternalStorageDirectory().getPath() + "/crop_buyaptitude5.jpg");

    private Button btn_submit;
    /**
     * Cropped bitmap per slot; null until that slot's crop result has been loaded. Check refuses
     * to submit while any of them is null, and getAptitudeData compresses these bitmaps, not the
     * files, for the upload.
     */
    private Bitmap zizhi_images1;
    private Bitmap zizhi_images2;
    private Bitmap zizhi_images3;
    private Bitmap zizhi_images4;
    private Bitmap zizhi_images5;
    /**
     * Written by the upload thread from the server reply, or set to a fixed retry text on error;
     * handler messages 2 and 3 show message as their toast.
     */
    private String recode = "";
    private String message = "";
    private RelativeLayout relay_goods_info;
    private RelativeLayout relay_order_info;
    private RelativeLayout relay_insurance_info;
    /**
     * Order id from the launching intent; sent as the ddid query parameter when loading and as the
     * ddid JSON field when submitting.
     */
    private String id;
    /**
     * Order fields parsed in getOrderData and read by handler message 1; it stays null until a
     * load succeeds.
     */
    private LinkedHashMap<String, Object> map;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading wrapper is set as content so it can show loading and failed states; initView
        // binds the views before getOrderData sends its request, so the callbacks and handler find
        // the fields already set.
        mLoadingFramelayout = new LoadingFramelayout(this, R.layout.activity_buyaptitude);
        setContentView(mLoadingFramelayout);
        id = getIntent().getStringExtra("id");
        initView();
        getOrderData();
    }


    @Override
    public void onClick(View view) {
        // Both the title back image and the exit text end the screen as a cancel: result code 1000
        // with backInfo fail. The success path uses the same code with backInfo success, so the
        // caller has to read the extra to tell the two apart.
        switch (view.getId()) {
            case R.id.img_title_left:
            case R.id.exit:
                Intent intent = new Intent();
                intent.putExtra("backInfo", "fail");
                setResult(1000, intent);
                finish();
                break;
        }
    }


    /**
     * Binds every view field and wires the listeners; the five photo views differ only in the slot
     * number they pass to showImagePickDialog.
     */
    private void initView() {
        exit = (TextView) findViewById(R.id.exit);
        exit.setOnClickListener(this);
        img_title_left = (ImageView) findViewById(R.id.img_title_left);
        img_title_left.setOnClickListener(this);

        txt_order_code = (TextView) findViewById(R.id.txt_order_code);
        txt_dealer_name = (TextView) findViewById(R.id.txt_dealer_name);
        img_car = (ImageView) findViewById(R.id.img_car);
        txt_carname = (TextView) findViewById(R.id.txt_carname);
        txt_color = (TextView) findViewById(R.id.txt_color);
        txt_goods_subscription = (TextView) findViewById(R.id.txt_goods_subscription);
        txt_order_time = (TextView) findViewById(R.id.txt_order_time);

        edit_name = (EditText) findViewById(R.id.edit_name);
        edit_tel = (EditText) findViewById(R.id.edit_tel);
        edit_id = (EditText) findViewById(R.id.edit_id);

        edit_strong_policy = (EditText) findViewById(R.id.edit_strong_policy);
        edit_insurance_policy = (EditText) findViewById(R.id.edit_insurance_policy);

        img_strong_policy = (ImageView) findViewById(R.id.img_strong_policy);
        img_insurance_policy = (ImageView) findViewById(R.id.img_insurance_policy);
        img_buy_invoice = (ImageView) findViewById(R.id.img_buy_invoice);
        img_id_card = (ImageView) findViewById(R.id.img_id_card);
        img_id_card_back = (ImageView) findViewById(R.id.img_id_card_back);

        btn_submit = (Button) findViewById(R.id.btn_submit);

        relay_goods_info = (RelativeLayout) findViewById(R.id.relay_goods_info);
        relay_order_info = (RelativeLayout) findViewById(R.id.relay_order_info);
        relay_insurance_info = (RelativeLayout) findViewById(R.id.relay_insurance_info);


        img_strong_policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePickDialog(BuyAptitudeActivity.this, 1);
            }
        });
        img_insurance_policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePickDialog(BuyAptitudeActivity.this, 2);
            }
        });
        img_buy_invoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePickDialog(BuyAptitudeActivity.this, 3);
            }
        });
        img_id_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePickDialog(BuyAptitudeActivity.this, 4);
            }
        });
        img_id_card_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePickDialog(BuyAptitudeActivity.this, 5);
            }
        });
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When BtnClickUtils.isFastDoubleClick reports a tap as too fast, only a toast
                // appears. Otherwise Check must pass. The progress dialog is created before the
                // worker starts and is cancelled by handler message 2 or 3 once the upload ends.
                if (!BtnClickUtils.isFastDoubleClick()) {
                    if (Check()) {
                        ProgressBarUtils.create(BuyAptitudeActivity.this, "上传资质中……", true);
                        try {
                            // The network call blocks, so it runs on its own thread;
                            // getAptitudeData reports back only through handler messages.
                            new Thread(getAptitudeData).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(BuyAptitudeActivity.this, "请勿重复点击", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Loads the order named by id with a GET and stores its fields in map for display. On a
     * network failure, or when parsing the reply throws, the loading view switches to its failed
     * state with a reload action that restarts loading and calls this method again, so the user
     * can retry as often as needed.
     */
    private void getOrderData() {
        String url = "http://www.carmall.example/?m=app&c=app_mall_dingdan&a=app_dingdan_look"+"&ddid="+id;
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException e, String s) {
                mLoadingFramelayout.loadingFailed();
                mLoadingFramelayout.setOnReloadListener(new LoadingFramelayout.OnReloadListener() {
                    @Override
                    public void onReload() {
                        mLoadingFramelayout.startLoading();
                        getOrderData();
                    }
                });
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    String content = responseInfo.result;
                    // With a null body neither the success path nor the failure path runs, and the
                    // loading view keeps its current state.
                    if (content != null) {
                        JSONObject jsonObject = new JSONObject(content);
                        // Every field is read with getString, which throws JSONException when a
                        // key is missing, so one absent key fails the whole load through the catch
                        // below.
                        JSONObject data = jsonObject.getJSONObject("data");
                        map = new LinkedHashMap<>();

                        map.put("id", data.getString("id"));
                        map.put("lx_name", data.getString("lx_name"));
                        map.put("lx_tel", data.getString("lx_tel"));

                        map.put("series", data.getString("series"));
                        map.put("model", data.getString("model"));
                        map.put("thumb", data.getString("thumb"));

                        map.put("car_waiguan", data.getString("car_waiguan"));
                        map.put("car_neishi", data.getString("car_neishi"));
                        map.put("car_dingjin", data.getString("car_dingjin"));
                        map.put("out_trade_no", data.getString("out_trade_no"));
                        map.put("zizhi_images1", data.getString("zizhi_images1"));
                        map.put("zizhi_images2", data.getString("zizhi_images2"));
                        map.put("zizhi_images3", data.getString("zizhi_images3"));
                        map.put("zizhi_images4", data.getString("zizhi_images4"));
                        map.put("buy_time", data.getString("buy_time"));
                        map.put("sp_name", data.getString("sp_name"));
                        map.put("renbao_num", data.getString("renbao_num"));
                        map.put("shangbao_num", data.getString("shangbao_num"));
                        // The views are filled by handler message 1 rather than here.
                        handler.sendEmptyMessage(1);
                     }
                } catch (Exception e) {
                    e.printStackTrace();
                    //数据不对时与网络失败一样：显示加载失败，可重新加载
                    onFailure(null, e.getMessage());
                }
            }
        });
    }


    /**
     * Shows a two-button chooser for one slot: the camera button goes through
     * autoObtainCameraPermission and the album button through autoObtainStoragePermission, each
     * with the same slot number. The dialog is dismissed before either path starts.
     */
    public void showImagePickDialog(Activity activity, final int photoIndex) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.ispickimg, null);
        final Dialog dialog = new AlertDialog.Builder(this).create();
        // AlertDialog installs its own layout when first shown, so the inflated layout is set
        // after show to replace it.
        dialog.show();
        dialog.setContentView(layout);

        TextView txt_title = (TextView) layout.findViewById(R.id.txt_title);
        txt_title.setText("选择获取图片方式");
        Button btn_photograph = (Button) layout.findViewById(R.id.btn_photograph);
        Button btn_album = (Button) layout.findViewById(R.id.btn_album);

        btn_photograph.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // 进行有关打开相机的操作
                if (photoIndex == 1) {
                    autoObtainCameraPermission(1);
                }
                if (photoIndex == 2) {
                    autoObtainCameraPermission(2);
                }
                if (photoIndex == 3) {
                    autoObtainCameraPermission(3);
                }
                if (photoIndex == 4) {
                    autoObtainCameraPermission(4);
                }
                if (photoIndex == 5) {
                    autoObtainCameraPermission(5);
                }
            }
        });
        btn_album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (photoIndex == 1) {
                    autoObtainStoragePermission(1);
                }
                if (photoIndex == 2) {
                    autoObtainStoragePermission(2);
                }
                if (photoIndex == 3) {
                    autoObtainStoragePermission(3);
                }
                if (photoIndex == 4) {
                    autoObtainStoragePermission(4);
                }
                if (photoIndex == 5) {
                    autoObtainStoragePermission(5);
                }
            }
        });
    }

    //检查相机和存储权限，有权限则直接拍照
    private void autoObtainCameraPermission(int photoIndex) {
        // Stored first so that, if a permission dialog interrupts, onRequestPermissionsResult
        // still knows which slot to capture for.
        this.photoIndex = photoIndex;
        // Both CAMERA and WRITE_EXTERNAL_STORAGE must be held. If either is missing, both are
        // requested together under code 3 and the capture continues in onRequestPermissionsResult
        // instead of here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //判断用户是否拒绝过
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // shouldShowRequestPermissionRationale is true when the user has denied the camera
                // before without choosing never to be asked again; the toast is shown and the
                // request is still made.
                ToastUtils.showShort(this, "您已经拒绝过一次");
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERA_PERMISSIONS_REQUEST_CODE);//同意后的回调方法
        } else {
            //有权限，直接拍照
            if (hasSdcard()) {
                if (photoIndex == 1) {
                    this.photoIndex = 1;
                    imageUri1 = Uri.fromFile(fileUri1);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        //通过FileProvider创建一个content类型的Uri
                        imageUri1 = FileProvider.getUriForFile(this, "com.cheshishangcheng.fileprovider", fileUri1);
                    }
                    // The result returns to onActivityResult under CODE_CAMERA_REQUEST.
                    PhotoUtils.takePicture(this, imageUri1, CODE_CAMERA_REQUEST);
                }

                // Slots 2 to 5 repeat the same steps with their own file and Uri field.
                if (photoIndex == 2) {
                    this.photoIndex = 2;
                    imageUri2 = Uri.fromFile(fileUri2);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        //通过FileProvider创建一个content类型的Uri
                        imageUri2 = FileProvider.getUriForFile(this, "com.cheshishangcheng.fileprovider", fileUri2);
                    }
                    PhotoUtils.takePicture(this, imageUri2, CODE_CAMERA_REQUEST);
                }

                if (photoIndex == 3) {
                    this.photoIndex = 3;
                    imageUri3 = Uri.fromFile(fileUri3);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        //通过FileProvider创建一个content类型的Uri
                        imageUri3 = FileProvider.getUriForFile(this, "com.cheshishangcheng.fileprovider", fileUri3);
                    }
                    PhotoUtils.takePicture(this, imageUri3, CODE_CAMERA_REQUEST);
                }

                if (photoIndex == 4) {
                    this.photoIndex = 4;
                    imageUri4 = Uri.fromFile(fileUri4);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        //通过FileProvider创建一个content类型的Uri
                        imageUri4 = FileProvider.getUriForFile(this, "com.cheshishangcheng.fileprovider", fileUri4);
                    }
                    PhotoUtils.takePicture(this, imageUri4, CODE_CAMERA_REQUEST);
                }

                if (photoIndex == 5) {
                    this.photoIndex = 5;
                    imageUri5 = Uri.fromFile(fileUri5);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        //通过FileProvider创建一个content类型的Uri
                        imageUri5 = FileProvider.getUriForFile(this, "com.cheshishangcheng.fileprovider", fileUri5);
                    }
                    PhotoUtils.takePicture(this, imageUri5, CODE_CAMERA_REQUEST);
                }

            } else {
                ToastUtils.showShort(this, "设备没有SD卡！");
            }
        }
    }


    //用户申请权限返回的结果
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case CAMERA_PERMISSIONS_REQUEST_CODE:
                // Only the first entry is checked; it belongs to CAMERA because CAMERA was listed
                // first in the request. An empty array, which the platform delivers when the
                // request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (hasSdcard()) {
                        // photoIndex still holds the slot set by autoObtainCameraPermission before
                        // the request, so the capture resumes for that slot with the same Uri
                        // building as there.
                        if (photoIndex == 1) {
                            imageUri1 = Uri.fromFile(fileUri1);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                //通过FileProvider创建一个content类型的Uri
                                imageUri1 = FileProvider.getUriForFile(this, "com.cheshishangcheng.fileprovider", fileUri1);
                            }
                            PhotoUtils.takePicture(this, imageUri1, CODE_CAMERA_REQUEST);
                        }
                        if (photoIndex == 2) {
                            imageUri2 = Uri.fromFile(fileUri2);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                //通过FileProvider创建一个content类型的Uri
                                imageUri2 = FileProvider.getUriForFile(this, "com.cheshishangcheng.fileprovider", fileUri2);
                            }
                            PhotoUtils.takePicture(this, imageUri2, CODE_CAMERA_REQUEST);
                        }
                        if (photoIndex == 3) {
                            imageUri3 = Uri.fromFile(fileUri3);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                //通过FileProvider创建一个content类型的Uri
                                imageUri3 = FileProvider.getUriForFile(this, "com.cheshishangcheng.fileprovider", fileUri3);
                            }
                            PhotoUtils.takePicture(this, imageUri3, CODE_CAMERA_REQUEST);
                        }
                        if (photoIndex == 4) {
                            imageUri4 = Uri.fromFile(fileUri4);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                //通过FileProvider创建一个content类型的Uri
                                imageUri4 = FileProvider.getUriForFile(this, "com.cheshishangcheng.fileprovider", fileUri4);
                            }
                            PhotoUtils.takePicture(this, imageUri4, CODE_CAMERA_REQUEST);
                        }
                        if (photoIndex == 5) {
                            imageUri5 = Uri.fromFile(fileUri5);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                //通过FileProvider创建一个content类型的Uri
                                imageUri5 = FileProvider.getUriForFile(this, "com.cheshishangcheng.fileprovider", fileUri5);
                            }
                            PhotoUtils.takePicture(this, imageUri5, CODE_CAMERA_REQUEST);
                        }
                    } else {
                        ToastUtils.showShort(this, "设备没有SD卡！");
                    }
                } else {
                    ToastUtils.showShort(this, "请允许打开相机！！");
                }
                break;


            case STORAGE_PERMISSIONS_REQUEST_CODE:
                // A grant opens the gallery straight away; photoIndex already holds the slot set
                // in autoObtainStoragePermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PhotoUtils.openPic(this, CODE_GALLERY_REQUEST);
                } else {
                    ToastUtils.showShort(this, "请允许打操作SDCard！！");
                }
                break;

        }
    }


    /**
     * True only when the state is exactly MEDIA_MOUNTED; a read-only mount or removed storage
     * returns false.
     */
    public static boolean hasSdcard() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the slot keeps its earlier bitmap, if it had
        // one. The three request codes form a chain: a gallery or camera result starts a crop, and
        // the crop result loads the bitmap.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CODE_GALLERY_REQUEST:
                    // Gallery: PhotoUtils.getPath turns the picked content Uri into a file path,
                    // which is parsed back into a Uri; from Android N it is rewrapped through the
                    // FileProvider before going to the crop activity. The crop target is the
                    // slot's crop file.
                    if (hasSdcard()) {
                        if (photoIndex == 1) {
                            cropImageUri1 = Uri.fromFile(fileCropUri1);
                            Uri newUri = Uri.parse(PhotoUtils.getPath(this, data.getData()));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                newUri = FileProvider.getUriForFile(this, "com.cheshishangcheng.fileprovider", new File(newUri.getPath()));
                            }

                            PhotoUtils.cropImageUri(this, newUri, cropImageUri1, 1, 1, OUTPUT_X, OUTPUT_Y, CODE_RESULT_REQUEST);
                        }
                        if (photoIndex == 2) {
                            cropImageUri2 = Uri.fromFile(fileCropUri2);
                            Uri newUri = Uri.parse(PhotoUtils.getPath(this, data.getData()));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                newUri = FileProvider.getUriForFile(this, "com.cheshishangcheng.fileprovider", new File(newUri.getPath()));
                            }

                            PhotoUtils.cropImageUri(this, newUri, cropImageUri2, 1, 1, OUTPUT_X, OUTPUT_Y, CODE_RESULT_REQUEST);
                        }
                        if (photoIndex == 3) {
                            cropImageUri3 = Uri.fromFile(fileCropUri3);
                            Uri newUri = Uri.parse(PhotoUtils.getPath(this, data.getData()));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                newUri = FileProvider.getUriForFile(this, "com.cheshishangcheng.fileprovider", new File(newUri.getPath()));
                            }

                            PhotoUtils.cropImageUri(this, newUri, cropImageUri3, 1, 1, OUTPUT_X, OUTPUT_Y, CODE_RESULT_REQUEST);
                        }
                        if (photoIndex == 4) {
                            cropImageUri4 = Uri.fromFile(fileCropUri4);
                            Uri newUri = Uri.parse(PhotoUtils.getPath(this, data.getData()));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                newUri = FileProvider.getUriForFile(this, "com.cheshishangcheng.fileprovider", new File(newUri.getPath()));
                            }

                            PhotoUtils.cropImageUri(this, newUri, cropImageUri4, 1, 1, OUTPUT_X, OUTPUT_Y, CODE_RESULT_REQUEST);
                        }
                        if (photoIndex == 5) {
                            cropImageUri5 = Uri.fromFile(fileCropUri5);
                            Uri newUri = Uri.parse(PhotoUtils.getPath(this, data.getData()));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                newUri = FileProvider.getUriForFile(this, "com.cheshishangcheng.fileprovider", new File(newUri.getPath()));
                            }

                            PhotoUtils.cropImageUri(this, newUri, cropImageUri5, 1, 1, OUTPUT_X, OUTPUT_Y, CODE_RESULT_REQUEST);
                        }
                    } else {
                        ToastUtils.showShort(this, "设备没有SD卡！");
                    }
                    break;


                case CODE_CAMERA_REQUEST:
                    // Camera: the photo was written to the Uri stored just before capture, which
                    // becomes the crop input; the SD card check is not repeated here.
                    if (photoIndex == 1) {

                        cropImageUri1 = Uri.fromFile(fileCropUri1);
                        PhotoUtils.cropImageUri(this, imageUri1, cropImageUri1, 1, 1, OUTPUT_X, OUTPUT_Y, CODE_RESULT_REQUEST);
                    }
                    if (photoIndex == 2) {
                        cropImageUri2 = Uri.fromFile(fileCropUri2);
                        PhotoUtils.cropImageUri(this, imageUri2, cropImageUri2, 1, 1, OUTPUT_X, OUTPUT_Y, CODE_RESULT_REQUEST);
                    }
                    if (photoIndex == 3) {
                        cropImageUri3 = Uri.fromFile(fileCropUri3);
                        PhotoUtils.cropImageUri(this, imageUri3, cropImageUri3, 1, 1, OUTPUT_X, OUTPUT_Y, CODE_RESULT_REQUEST);
                    }
                    if (photoIndex == 4) {
                        cropImageUri4 = Uri.fromFile(fileCropUri4);
                        PhotoUtils.cropImageUri(this, imageUri4, cropImageUri4, 1, 1, OUTPUT_X, OUTPUT_Y, CODE_RESULT_REQUEST);
                    }
                    if (photoIndex == 5) {
                        cropImageUri5 = Uri.fromFile(fileCropUri5);
                        PhotoUtils.cropImageUri(this, imageUri5, cropImageUri5, 1, 1, OUTPUT_X, OUTPUT_Y, CODE_RESULT_REQUEST);
                    }
                    break;

                case CODE_RESULT_REQUEST:
                    // Crop finished: the bitmap is decoded from the slot's crop file, kept in its
                    // zizhi_images field for the upload and shown in its image view.
                    if (photoIndex == 1) {
                        zizhi_images1 = PhotoUtils.getBitmapFromUri(cropImageUri1, this);
                        img_strong_policy.setImageBitmap(zizhi_images1);
                    }
                    if (photoIndex == 2) {
                        zizhi_images2 = PhotoUtils.getBitmapFromUri(cropImageUri2, this);
                        img_insurance_policy.setImageBitmap(zizhi_images2);
                    }
                    if (photoIndex == 3) {
                        zizhi_images3 = PhotoUtils.getBitmapFromUri(cropImageUri3, this);
                        img_buy_invoice.setImageBitmap(zizhi_images3);
                    }
                    if (photoIndex == 4) {
                        zizhi_images4 = PhotoUtils.getBitmapFromUri(cropImageUri4, this);
                        img_id_card.setImageBitmap(zizhi_images4);
                    }
                    if (photoIndex == 5) {
                        zizhi_images5 = PhotoUtils.getBitmapFromUri(cropImageUri5, this);
                        img_id_card_back.setImageBitmap(zizhi_images5);
                    }
                    break;
            }
        }
    }

    /**
     * Gallery path for a slot, which needs only READ_EXTERNAL_STORAGE. photoIndex is stored first
     * for the same reason as in autoObtainCameraPermission; without the permission, the gallery
     * opens later from onRequestPermissionsResult under code 4.
     */
    private void autoObtainStoragePermission(int photoIndex) {
        this.photoIndex = photoIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS_REQUEST_CODE);//同意后的回调方法
        } else {
            //有权限，直接开图库
            PhotoUtils.openPic(this, CODE_GALLERY_REQUEST);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and its messages run on the UI thread even when the upload worker sends them. Message
     * 1 displays the loaded order, 2 ends a successful submit and 3 reports a failed one.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The load can finish after the screen has been destroyed; in that case the
                    // view updates are skipped.
                    if (isDestroyed()) return;
                    mLoadingFramelayout.completeLoading();
                    // The three info panels and the submit button appear only once the order data
                    // has arrived.
                    relay_goods_info.setVisibility(View.VISIBLE);
                    relay_order_info.setVisibility(View.VISIBLE);
                    relay_insurance_info.setVisibility(View.VISIBLE);
                    btn_submit.setVisibility(View.VISIBLE);
                    txt_order_code.setText("订单编号: " + map.get("out_trade_no").toString());
                    txt_dealer_name.setText("卖家名称: " + map.get("sp_name").toString());

                    // The car image box is a third of the screen width wide and 46/225 of it tall.
                    // On a 1080 px wide screen that is 360 by 220 px (1080 × 46 = 49680, / 225 =
                    // 220.8, truncated by integer division). Glide is told to load the image at
                    // exactly that size.
                    int screenWidth = ScreenUtils.getWidth(BuyAptitudeActivity.this);
                    ViewGroup.LayoutParams layoutParams = img_car.getLayoutParams();
                    layoutParams.width = screenWidth / 3;
                    layoutParams.height = (screenWidth * 46) / 225;
                    img_car.setLayoutParams(layoutParams);
                    // thumb from the reply is a path appended to the site's base address.
                    Glide.with(BuyAptitudeActivity.this)
                            .load("http://www.carmall.example" + map.get("thumb").toString())
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)//在磁盘中缓存原始尺寸的图片资源
                            .placeholder(R.drawable.default_pic)
                            .override(layoutParams.width, layoutParams.height)
                            .into(img_car);
                    txt_carname.setText(map.get("series").toString() + " " + map.get("model").toString());
                    txt_color.setText("外观:" + map.get("car_waiguan").toString() + " 内饰:" + map.get("car_neishi").toString());
                    txt_goods_subscription.setText("商品订金: " + map.get("car_dingjin").toString() + "元");
                    txt_order_time.setText("下单时间: " + map.get("buy_time").toString());
                    break;
                case 2:
                    // Success: the result is set now, and finish is delayed by 2000 ms so the
                    // server's message stays visible while the screen is still open.
                    ProgressBarUtils.cancel();
                    Toast.makeText(BuyAptitudeActivity.this, message, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra("backInfo", "success");
                    setResult(1000, intent);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            finish();
                        }
                    }, 2000);
                    break;
                case 3:
                    // Failure keeps the screen open with its inputs and photos, so the user can
                    // submit again.
                    ProgressBarUtils.cancel();
                    Toast.makeText(BuyAptitudeActivity.this, message, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Runs on the worker thread started by the submit button. It builds one JSON object with the
     * order id, the holder's name, phone and ID number, the two policy numbers and the five
     * images, POSTs it as a UTF-8 body and reads code and message from the JSON reply. A code of
     * "200" sends message 2, anything else sends 3 with the server's message, and any exception
     * sends 3 with a fixed retry text.
     */
    Runnable getAptitudeData = new Runnable() {

        @Override
        public void run() {
            String target = "http://www.carmall.example/?m=app&c=app_mall_dingdan&a=app_dingdan_zizhi";
            HttpPost httpRequest = new HttpPost(target);
            JSONObject object = new JSONObject();
            try {
                object.put("ddid", id);//传订单id
                object.put("renbao_name", edit_name.getText().toString());
                object.put("renbao_tel", edit_tel.getText().toString());
                object.put("renbao_idcard", edit_id.getText().toString());
                object.put("jiaoqiang_num", edit_strong_policy.getText().toString());
                object.put("shangxian_num", edit_insurance_policy.getText().toString());
                // Each image is compressed to JPEG at quality 80 in memory, then Base64-encoded
                // with DEFAULT flags, which wraps the output with line breaks. Each image has its
                // own try, so a failure is logged and leaves out only that key while the request
                // still goes out.
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    zizhi_images1.compress(Bitmap.CompressFormat.JPEG, 80, baos); //第二个参数是压缩质量百分比，0-100
                    byte[] byteArray = baos.toByteArray();
                    String result = Base64.encodeToString(byteArray, Base64.DEFAULT); //将压缩后的图片转换成base64
                    object.put("zizhi_images1", result);
                } catch (Exception e) {
                    Log.v("myApp", "Some error came up");
                }
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    zizhi_images2.compress(Bitmap.CompressFormat.JPEG, 80, baos); //第二个参数是压缩质量百分比，0-100
                    byte[] byteArray = baos.toByteArray();
                    String result = Base64.encodeToString(byteArray, Base64.DEFAULT); //将压缩后的图片转换成base64
                    object.put("zizhi_images2", result);

                } catch (Exception e) {
                    Log.v("myApp", "Some error came up");
                }
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    zizhi_images3.compress(Bitmap.CompressFormat.JPEG, 80, baos); //第二个参数是压缩质量百分比，0-100
                    byte[] byteArray = baos.toByteArray();
                    String result = Base64.encodeToString(byteArray, Base64.DEFAULT); //将压缩后的图片转换成base64
                    object.put("zizhi_images3", result);

                } catch (Exception e) {
                    Log.v("myApp", "Some error came up");
                }
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    zizhi_images4.compress(Bitmap.CompressFormat.JPEG, 80, baos); //第二个参数是压缩质量百分比，0-100
                    byte[] byteArray = baos.toByteArray();
                    String result = Base64.encodeToString(byteArray, Base64.DEFAULT); //将压缩后的图片转换成base64
                    object.put("zizhi_images4", result);

                } catch (Exception e) {
                    Log.v("myApp", "Some error came up");
                }
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    zizhi_images5.compress(Bitmap.CompressFormat.JPEG, 80, baos); //第二个参数是压缩质量百分比，0-100
                    byte[] byteArray = baos.toByteArray();
                    String result = Base64.encodeToString(byteArray, Base64.DEFAULT); //将压缩后的图片转换成base64
                    object.put("zizhi_images5", result);

                } catch (Exception e) {
                    Log.v("myApp", "Some error came up");
                }
                // The whole object is the request body; the text fields are read as typed, not
                // trimmed as in Check.
                StringEntity se = new StringEntity(object.toString(), "UTF-8");
                httpRequest.setEntity(se);
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse httpResponse = httpclient.execute(httpRequest);
                String s = EntityUtils.toString(httpResponse.getEntity());
                JSONObject dataJson = new JSONObject(s);
                // getString throws if code or message is missing, which lands in the outer catch
                // and replaces message with the fixed text.
                recode = dataJson.getString("code");
                message = dataJson.getString("message");
                // Compared as a string; a numeric 200 in the JSON also matches, because getString
                // converts numbers to their text.
                if (recode.equals("200")) {
                    handler.sendEmptyMessage(2);
                } else {
                    handler.sendEmptyMessage(3);
                }
            } catch (Exception e) {
                e.printStackTrace();
                message = "提交失败,请重试";
                handler.sendEmptyMessage(3);
            }
        }

    };

    /**
     * Validates in a fixed order and stops at the first problem, with a toast naming it: holder
     * name, phone present, phone format per ValidateUtils.isPhone, ID number, both policy numbers,
     * then the five photos in slot order. The text checks use trimmed copies, so input made only
     * of whitespace counts as empty. Returns true only when every check passes.
     */
    private boolean Check() {
        String strStrongPolicy = edit_strong_policy.getText().toString().trim();
        String strInsurancePolicy = edit_insurance_policy.getText().toString().trim();
        String strName = edit_name.getText().toString().trim();
        String strTel = edit_tel.getText().toString().trim();
        String strId = edit_id.getText().toString().trim();
        if (ValidateUtils.isEmpty(strName)) {
            Toast.makeText(this, "保险人姓名不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (ValidateUtils.isEmpty(strTel)) {
            Toast.makeText(this, "保险人电话不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!ValidateUtils.isPhone(strTel)) {
            Toast.makeText(this, "保险人电话格式不对", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (ValidateUtils.isEmpty(strId)) {
            Toast.makeText(this, "保险人身份证号不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (ValidateUtils.isEmpty(strStrongPolicy)) {
            Toast.makeText(this, "交强保单号不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (ValidateUtils.isEmpty(strInsurancePolicy)) {
            Toast.makeText(this, "商险保单号不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (zizhi_images1 == null) {
            Toast.makeText(this, "请上传交强险保单图片", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (zizhi_images2 == null) {
            Toast.makeText(this, "请上传商险保单图片", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (zizhi_images3 == null) {
            Toast.makeText(this, "请上传购车发票图片", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (zizhi_images4 == null) {
            Toast.makeText(this, "请上传身份证正面图片", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (zizhi_images5 == null) {
            Toast.makeText(this, "请上传身份证背面图片", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Declared last but assigned first in onCreate; getOrderData and handler message 1 drive its
     * loading, failed and completed states.
     */
    private LoadingFramelayout mLoadingFramelayout;

}
