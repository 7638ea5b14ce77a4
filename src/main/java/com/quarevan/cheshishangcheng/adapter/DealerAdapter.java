/*
 * Binds dealer records, each a string-keyed map, to recycled list rows showing a storefront image,
 * a name with a group label, a sales phone and up to five brand logos. A tap opens DealerActivity
 * with the dealer id. getView inflates a row once and keeps its views in a ViewHolder tag. On
 * every call it then reloads every image through Glide and resets every text, so a recycled row
 * keeps nothing from another dealer. MyNet is a separate AsyncTask that downloads a URL to bytes
 * off the main thread and sets the bitmap only if the target view's tag still equals that URL.
 */
package com.quarevan.cheshishangcheng.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.activity.DealerActivity;
import com.quarevan.cheshishangcheng.utils.ScreenUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class DealerAdapter extends BaseAdapter {
    /**
     * The constructor replaces this with the caller's list. getCount calls size on it, so it must
     * not be null.
     */
    private List<LinkedHashMap<String, Object>> list = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    private ListView listView;

    public DealerAdapter(List<LinkedHashMap<String, Object>> list, Context context, ListView listView) {
        this.list = list;
        this.context = context;
        this.listView = listView;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if (list.size() <= 0) {
            return 0;
        } else {
            return list.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Same sizing as the car list: a 720 px screen gives 720 / 3 = 240 by 720 * 46 / 225 = 147
        // (147.2 truncated). The Glide override reuses these numbers so the decoded image matches
        // the box.
        int width = ScreenUtils.getWidth(context);
        ViewHolder holder;
        // Lookups and sizing run only for a newly inflated row. Recycled rows reuse the holder
        // from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_dealer, null);
            holder = new ViewHolder();
            holder.img_dealer = (ImageView) convertView.findViewById(R.id.img_dealer);
            holder.txt_dealername = (TextView) convertView.findViewById(R.id.txt_dealer);
            holder.txt_phone = (TextView) convertView.findViewById(R.id.txt_phone);
            holder.img_brand1 = (ImageView) convertView.findViewById(R.id.img_brand1);
            holder.img_brand2 = (ImageView) convertView.findViewById(R.id.img_brand2);
            holder.img_brand3 = (ImageView) convertView.findViewById(R.id.img_brand3);
            holder.img_brand4 = (ImageView) convertView.findViewById(R.id.img_brand4);
            holder.img_brand5 = (ImageView) convertView.findViewById(R.id.img_brand5);
            ViewGroup.LayoutParams layoutParams = holder.img_dealer.getLayoutParams();
            layoutParams.width = width / 3;
            layoutParams.height = width * 46 / 225;
            holder.img_dealer.setLayoutParams(layoutParams);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (list != null && !list.isEmpty()) {
            // Every key read below, including the five brand keys and id, must be present, or
            // toString on a missing value throws a NullPointerException.
            final HashMap hashMap = list.get(position);
            // Logs the full storefront URL at error level under a fixed tag on every bind.
            Log.e("1233", "http://www.carmall.example" + hashMap.get("sp_image1").toString());

            Glide.with(context)
                    .load("http://www.carmall.example" + hashMap.get("sp_image1").toString())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(R.drawable.default_pic)
                    .override(width / 3, width * 46 / 225)
                    .centerCrop()
                    .into(holder.img_dealer);

            // Red starts at the first space. With sp_name North and group A the text is "North A",
            // and indexes 5 to 7 are red, covering the space and the group. A space inside sp_name
            // would move the red start earlier.
            String str = hashMap.get("sp_name").toString() + " " +hashMap.get("group").toString() ;
            SpannableStringBuilder ssb1 = new SpannableStringBuilder(str);
            ssb1.setSpan(new ForegroundColorSpan(Color.RED), str.indexOf(" "), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.txt_dealername.setText(ssb1);

            holder.txt_phone.setText("销售电话: " + hashMap.get("xs_tel").toString());

            // All five brand slots follow one rule. An empty path clears the ImageView so a
            // recycled row drops the previous dealer's logo; otherwise Glide loads the logo
            // center-cropped to 60 by 60 pixels.
            if (hashMap.get("pinpai").toString().equals("") || hashMap.get("pinpai").toString() == null) {
                holder.img_brand1.setImageDrawable(null);
            } else {
               Glide.with(context)
                        .load("http://www.carmall.example" + hashMap.get("pinpai").toString())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .override(60, 60)
                        .centerCrop()
                        .into(holder.img_brand1);
            }

            if (hashMap.get("pinpai2").toString().equals("") || hashMap.get("pinpai2").toString() == null) {
                holder.img_brand2.setImageDrawable(null);
            } else {
                Glide.with(context)
                        .load("http://www.carmall.example" + hashMap.get("pinpai2").toString())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .override(60, 60)
                        .centerCrop()
                        .into(holder.img_brand2);
            }

            if (hashMap.get("pinpai3").toString().equals("") || hashMap.get("pinpai3").toString() == null) {
                holder.img_brand3.setImageDrawable(null);
            } else {
              Glide.with(context)
                       .load("http://www.carmall.example" + hashMap.get("pinpai3").toString())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .override(60, 60)
                        .centerCrop()
                        .into(holder.img_brand3);
            }

            if (hashMap.get("pinpai4").toString().equals("") || hashMap.get("pinpai4").toString() == null) {
                holder.img_brand4.setImageDrawable(null);
            } else {
                Glide.with(context)
                        .load("http://www.carmall.example" + hashMap.get("pinpai4").toString())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .override(60, 60)
                        .centerCrop()
                        .into(holder.img_brand4);
            }

            // The slots are independent. An empty pinpai2 with a set pinpai3 leaves the second
            // position blank rather than shifting later logos left.
            if (hashMap.get("pinpai5").toString().equals("") || hashMap.get("pinpai5").toString() == null) {
                holder.img_brand5.setImageDrawable(null);
            } else {
              Glide.with(context)
                       .load("http://www.carmall.example" + hashMap.get("pinpai5").toString())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .override(60, 60)
                        .centerCrop()
                        .into(holder.img_brand5);
            }

            // Rebound on every call so the captured map is this position's record. The map's id is
            // sent under the spid extra.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, DealerActivity.class);
                    intent.putExtra("spid", hashMap.get("id").toString());
                    context.startActivity(intent);
                }
            });
        }
        return convertView;

    }

    /**
     * Holds the storefront, name, phone and five logo views, found once per inflated row.
     */
    class ViewHolder {
        ImageView img_dealer;
        TextView txt_dealername;
        TextView txt_phone;
        ImageView img_brand1;
        ImageView img_brand2;
        ImageView img_brand3;
        ImageView img_brand4;
        ImageView img_brand5;
    }

    /**
     * Fetches one URL into a byte array in doInBackground, and onPostExecute decodes it into the
     * given ImageView on the main thread. The view must carry a non-null tag, because
     * onPostExecute calls equals on it.
     */
    class MyNet extends AsyncTask<String, Void, byte[]> {
        private ImageView iv;
        /**
         * Set from the URL argument in doInBackground and read in onPostExecute, which AsyncTask
         * runs only after doInBackground returns.
         */
        private String path;

        public MyNet(ImageView iv) {
            this.iv = iv;
        }

        @Override
        protected byte[] doInBackground(String... strings) {
            URL url;
            HttpURLConnection connection = null;
            try {
                url = new URL(strings[0]);
                path = strings[0];
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Connecting and reading each give up after 5000 ms with an IOException, which is
                // caught below and ends in a null result.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();
                // A status other than 200, or a cancellation before reading starts, skips the body
                // and returns null.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    if (!isCancelled()) {
                        InputStream is = connection.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int len;
                        // Copies at most 4096 bytes per read until read returns -1, so a
                        // 10000-byte body needs at least three reads.
                        byte[] buffer = new byte[4096];
                        while ((len = is.read(buffer)) != -1) {
                            baos.write(buffer, 0, len);
                        }
                        is.close();
                        return baos.toByteArray();
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // 断开连接，读到一半出错时输入流也随之释放
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Reached on an exception, a non-200 status or a cancellation. onPostExecute treats
            // null as nothing to show.
            return null;
        }

        @Override
        protected void onPostExecute(byte[] bytes) {
            super.onPostExecute(bytes);
            // Only apply the image if the view still expects this URL
            if (bytes != null && iv.getTag().equals(path)) {
                // decodeByteArray returns null for bytes it cannot decode, and passing that null
                // to setImageBitmap clears the view.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                iv.setImageBitmap(bitmap);
            }
        }
    }
}
