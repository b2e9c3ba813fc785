package com.pelvevia.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.entity.BaoYang;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The maintenance plan: per item its name and what to do with it (the chosen method, or the
 * plan's own text), in the item's colour.
 * <p>
 * Rows are BaoYang objects (BaoYangRemindActivity) or the raw JSON of the server's contents
 * (MaintenancePlanActivity); both erase to List, so one constructor takes either.
 */
public class PlanAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<?> dataList;

	public PlanAdapter(Context c, List<?> list) {
		this.dataList = list;
		mInflater = LayoutInflater.from(c);
	}

	/** The rows, when they are BaoYang objects. */
	@SuppressWarnings("unchecked")
	public List<BaoYang> getDataList() {
		// This is valid only when the rows are BaoYang. With JSON rows the cast itself passes, but
		// reading an element as BaoYang throws ClassCastException.
		return (List<BaoYang>) dataList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	/** The row as a BaoYang; a JSON row is read as BaoYangRemindActivity reads the contents. */
	@Override
	public BaoYang getItem(int position) {
		Object row = dataList.get(position);
		if (row instanceof BaoYang) {
			return (BaoYang) row;
		}
		BaoYang baoyang = new BaoYang();
		try {
			// String.valueOf lets a row be either a JSON String or a JSONObject, whose toString is
			// its JSON text.
			JSONObject item = new JSONObject(String.valueOf(row));
			baoyang.setUserCarBaoYangContentId(item.optLong("userCarBaoYangContentId"));
			baoyang.setDoMethods(item.optInt("doMethods"));
			JSONObject carItem = item.optJSONObject("carBaoYangItem");
			// The name is read from the nested carBaoYangItem when it is present, and otherwise
			// from the row itself.
			baoyang.setItemName(carItem != null ? carItem.optString("itemName") : item.optString("itemName"));
			baoyang.setBaoYangContent(item.optString("baoYangContent"));
			baoyang.setContentColor(item.optInt("contentColor"));
			// An empty method name makes getView show baoYangContent instead.
			baoyang.setMethodName("");
		} catch (JSONException e) {
			// On bad JSON the BaoYang is returned with only the fields set before the failure.
			e.printStackTrace();
		}
		return baoyang;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_plan, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.plan_itemName);
			holder.method = (TextView) convertView.findViewById(R.id.plan_itemMethod);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// JSON rows are parsed into a new BaoYang on every bind.
		BaoYang baoyang = getItem(position);
		holder.name.setText(baoyang.getItemName());
		String method = baoyang.getMethodName();
		holder.method.setText(TextUtils.isEmpty(method) ? baoyang.getBaoYangContent() : method);
		// The colour is an RGB value from the server; it is drawn opaque.
		holder.method.setTextColor(0xFF000000 | baoyang.getContentColor());
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView method;
	}
}
