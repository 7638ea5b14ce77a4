/*
 * Binds a list of string-keyed maps, one per car offer, to recycled list rows showing a thumbnail,
 * name, styled price pair, gift text, deposit and an order badge. getView inflates a row once,
 * keeps its views in a ViewHolder stored as the view tag, and on every call rebinds every field
 * from the map at that position, because a recycled row still shows its previous item. Tapping a
 * row opens CarDetailActivity with three ids taken from the map.
 */
package com.quarevan.cheshishangcheng.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.activity.CarDetailActivity;
import com.quarevan.cheshishangcheng.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class CarListAdapter extends BaseAdapter {

    /**
     * The constructor replaces this with the caller's list. getCount calls size on it, so it must
     * not be null.
     */
    private List<LinkedHashMap<String, Object>> list = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    /**
     * Rewritten on each bind from the stock check in getView, so it holds the result for whichever
     * row was bound most recently. It stays null until the first bind, and unboxing what canClick
     * returns before then throws.
     */
    private Boolean isClick;

    public Boolean canClick() {
        return isClick;
    }

    public CarListAdapter(List<LinkedHashMap<String, Object>> list, Context context) {
        this.list = list;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Both branches give list.size(), and an empty list yields 0 rows.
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
        // On a 1080 px wide screen the image box is 1080 / 3 = 360 wide and 1080 * 46 / 225 = 220
        // high after integer division. The Glide override below uses the same numbers, so the
        // decoded bitmap matches the box.
        int width = ScreenUtils.getWidth(context);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_carlist, null);
            holder = new ViewHolder();
            holder.img_car = (ImageView) convertView.findViewById(R.id.img_car);
            holder.txt_carname = (TextView) convertView.findViewById(R.id.txt_carname);
            holder.txt_price = (TextView) convertView.findViewById(R.id.txt_price);
            holder.txt_gift = (TextView) convertView.findViewById(R.id.txt_gift);
            holder.txt_earnest = (TextView) convertView.findViewById(R.id.txt_earnest);
            holder.txt_order = (TextView) convertView.findViewById(R.id.txt_order);
            ViewGroup.LayoutParams layoutParams = holder.img_car.getLayoutParams();
            layoutParams.width = width / 3;
            layoutParams.height = width * 46 / 225;
            holder.img_car.setLayoutParams(layoutParams);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (list != null && !list.isEmpty()) {
            // Every key read below must be present, or get returns null and toString throws a
            // NullPointerException.
            final HashMap hashMap = list.get(position);

            Glide.with(context)
                    .load("http://www.carmall.example" + hashMap.get("thumb").toString())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(R.drawable.default_pic)
                    .override(width / 3, width * 46 / 225)
                    .centerCrop()
                    .into(holder.img_car);

            holder.txt_carname.setText(hashMap.get("series").toString() + " " + hashMap.get("model").toString());

            // The first space splits sale price from guide price. With sale_price 12.5 the space
            // falls at index 6, so indexes 0 to 5 are orange, 6 to the end gray, and 7 to the end
            // struck through. A space inside sale_price would move the split.
            String str = hashMap.get("sale_price").toString() + "万元 " + hashMap.get("zhidaojia").toString() + "万元";
            SpannableStringBuilder ssb1 = new SpannableStringBuilder(str);
            ssb1.setSpan(new ForegroundColorSpan(Color.parseColor("#EA9513")), 0, str.indexOf(" "), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb1.setSpan(new ForegroundColorSpan(Color.GRAY), str.indexOf(" "), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb1.setSpan(new StrikethroughSpan(), str.indexOf(" ") + 1, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.txt_price.setText(ssb1);

            holder.txt_gift.setText(hashMap.get("sale_active_title").toString());

            // With a deposit of 500 the first space is at index 3, right after the colon. Indexes
            // 0 to 2 are gray at 10 dp, since the true flag means density-independent pixels, and
            // the space plus the amount are red.
            String earnestStr = "订金: " + hashMap.get("sale_dingjin").toString() + "元";
            SpannableStringBuilder builder2 = new SpannableStringBuilder(earnestStr);
            builder2.setSpan(new ForegroundColorSpan(Color.GRAY), 0, earnestStr.indexOf(" "), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder2.setSpan(new ForegroundColorSpan(Color.RED), earnestStr.indexOf(" "), earnestStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder2.setSpan(new AbsoluteSizeSpan(10, true), 0, earnestStr.indexOf(" "), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.txt_earnest.setText(builder2);

            // Setting a listener also marks the row clickable, and this runs before the stock
            // check so the sold-out branch can switch that off afterwards. The closure captures
            // this bind's map, so a recycled row opens the item it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, CarDetailActivity.class);
                    intent.putExtra("id", hashMap.get("id").toString());
                    intent.putExtra("series_id", hashMap.get("series_id").toString());
                    intent.putExtra("model_id", hashMap.get("model_id").toString());
                    context.startActivity(intent);
                }
            });

            // Orderable only while both sale and oil stock remain
            Double sale = Double.parseDouble(hashMap.get("sale_sum").toString()) - Double.parseDouble(hashMap.get("sale_num").toString());
            Double oil = Double.parseDouble(hashMap.get("oil_sum").toString()) - Double.parseDouble(hashMap.get("oil_num").toString());
            // Stock left is sum minus count. For example, sale_sum 10 and sale_num 10 give 0,
            // which takes the sold-out branch even when oil stock remains. A non-numeric value
            // makes parseDouble throw NumberFormatException.
            if (sale > 0 && oil > 0) {
                holder.txt_order.setBackgroundResource(R.drawable.bg_red);
                holder.txt_order.setText("抢单");
                isClick = true;
            } else {
                holder.txt_order.setBackgroundResource(R.drawable.bg_gray);
                holder.txt_order.setText("已售完");
                holder.txt_order.setClickable(false);
                isClick = false;
                convertView.setClickable(false);
            }
        }
        return convertView;
    }

    class ViewHolder {
        ImageView img_car;
        TextView txt_carname;
        TextView txt_price;
        TextView txt_gift;
        TextView txt_earnest;
        TextView txt_order;
    }
}
