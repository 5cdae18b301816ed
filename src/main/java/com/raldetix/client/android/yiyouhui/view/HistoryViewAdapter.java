/*
 * Adapter that shows each UserDBInfo order as a plain TextView listing its fields and a computed
 * total. A null list is treated as empty.
 */
package com.raldetix.client.android.yiyouhui.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldetix.client.android.domain.UserDBInfo;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/*****
 * 类描述：历史展示适配器类
 *****/
public class HistoryViewAdapter extends BaseAdapter {
	private List<UserDBInfo> list;
	private Context context;
	private static final String TAG = "HistoryViewAdapter";
	/**
	 * 构造方法
	 * @param context
	 * @param list
	 */
	public HistoryViewAdapter(Context context,List<UserDBInfo> list) {
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list != null? list.size():0;
	}

	@Override
	public Object getItem(int position) {
		// With a null list this returns the Integer 0 rather than a record.
		return list != null? list.get(position):0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.e(TAG, position+"list"+list );
		// A new TextView is built on every call, and convertView is never reused.
		TextView t = new TextView(context);
		if( list != null ) {
			UserDBInfo userdb = list.get(position);
			Log.e(TAG, "user db info :"+userdb);
			t.setPadding(8, 8, 8, 8);
			float sum = 0;
			int amount = 0;
			float price = 0;
			try {
				try {
					// Parse failures are swallowed and the defaults are kept, so a bad amount or
					// bad price shows a total of 0.
					amount = Integer.valueOf(userdb.getAmount());
					price = Float.valueOf(userdb.getUnitPrice().trim());
				} catch (Exception e) {
				}
				
				sum = amount * price;
				 // Rounds the total to two decimals by formatting it and parsing it back. For
				 // example, amount 3 and price 2.5 give 7.5, formatted as 07.50 and parsed back to
				 // 7.5.
				 DecimalFormat df = new DecimalFormat("00.00");
				String tmp_sum = df.format(sum); 				
				sum = df.parse(tmp_sum).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			String text = "姓名："+userdb.getUserName()+"\n"+
					"地址："+userdb.getAddress()+"\n"+
					"电话号码："+userdb.getTelPhone()+"\n" +
					"订单id："+userdb.getOrderId()+"\n" +
					"商品名："+userdb.getGoodsName()+"\n" +
					"单价："+userdb.getUnitPrice()+"\n" +
					"数量："+userdb.getAmount()+"\n" +
					"总价："+sum+"\n" +
					"订单时间："+new Date(userdb.getOrderTime()).toLocaleString();
			t.setText(text);
		}
		
		
		return t;
	}

}
