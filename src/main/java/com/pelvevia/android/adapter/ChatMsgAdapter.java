/*
 * Backs a chat list with UserMsgRecord rows, inflating a right-hand layout for the logged-in
 * user's messages and a left-hand layout for everyone else, and showing either text or a picture
 * with sending and failed indicators. Outgoing messages enter through addUserMsg as "sending"
 * rows, and doSend posts them to the server. The reply finds the row again by its send-time string
 * and either marks it "sent" with the server message id or marks it "failed". Picture bitmaps wait
 * in sendingImgs under the send time until an id exists, then move into the shared
 * CbbConfig.msgImgCache. Head pictures and message pictures are fetched through a Volley queue
 * held in CbbConfig.
 */
package com.pelvevia.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.entity.UserMsgRecord;
import com.pelvevia.android.ui.chat.ChatActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMsgAdapter extends BaseAdapter {

	private Context mContext = null;
	/**
	 * Static, so constructing another adapter or calling setDataList replaces the list that every
	 * instance reads; the caller's list is stored as-is, so addRecord changes that same list.
	 */
	private static List<UserMsgRecord> dataList = null;		// 会话信息集合
	
	/**
	 * Keeps the first head-picture URL getView sees for the logged-in user under "fromUser" and
	 * for the other side under "toUser"; addUserMsg reads "toUser", which stays absent until
	 * getView has drawn a row from the other side.
	 */
	private Map<String, String> headPicStr = null;
	private ChatMsgAdapter self = null;		// ChatMsgAdapter引用
	/**
	 * Read once in the constructor, so CbbConfig.user must already be set when the adapter is
	 * built.
	 */
	private long userId = 0L;				// 当前登录用户ID
	
	/**
	 * Compared against getMsgType(); the two addUserMsg overloads write the literals 1 and 2,
	 * which must stay equal to these values.
	 */
	private final int MSG_TEXT = 1;			// 文本消息
	private final int MSG_PIC = 2;			// 图片消息
	
	private ItemClick itemClick = null;
	
	/**
	 * Keyed by the send-time string, the same key updateMsgIdByTime and sendMsgFailed use to find
	 * a row; nothing in this adapter removes entries.
	 */
	private Map<String, Bitmap> sendingImgs = null;
	/**
	 * Holds only the most recent picture passed to addUserMsg; getView uses it only for a sending
	 * picture row that has no entry in sendingImgs yet.
	 */
	private Bitmap tempImg;
	
	/**
	 * getView builds a new Holder on every call and never attaches it to the view, so it only
	 * groups one row's view lookups.
	 */
	class Holder {
		TextView msgTime;						// 消息发送时间TextView
		ImageView headPic;						// 头像ImageView
		
		LinearLayout txtArea;					// 文本消息区域
		TextView msgText;						// 文本消息
		ProgressBar txtSending;					// 文本消息发送bar
		ImageView txtSendErr;					// 文本消息发送失败
		
		LinearLayout imgArea;					// 图片消息区域
		ImageView msgImg;						// 消息图片ImageView
		ProgressBar loadImage;					// 图片消息正在加载的进度条
		ImageView imgSendErr;					// 图片消息发送失败
	}
	
	/**
	 * ChatMsgAdapter的构造函数
	 * @param c
	 * @param list
	 * @param imgClick
	 */
	public ChatMsgAdapter(Context c, List<UserMsgRecord> list, ItemClick imgClick) {
		mContext = c;
		dataList = list;
		headPicStr = new HashMap<String, String>();
		userId = CbbConfig.user.getUserId();
		itemClick = imgClick;
		self = this;
		
		sendingImgs = new HashMap<String, Bitmap>();
	}

	/**
	 * Does not notify the list view, so the caller must call notifyDataSetChanged afterwards.
	 */
	public void setDataList(List<UserMsgRecord> list) {
		dataList = list;
	}
	
	public Map<String, String> getHeadPicStr() {
		return headPicStr;
	}
	
	/**
	 * 添加消息记录
	 * @param data
	 */
	public void addRecord(UserMsgRecord data) {
		// The addRecord overloads do not notify; showWelcomeNotice and addUserMsg notify on their
		// own after calling them.
		dataList.add(data);
	}
	
	/**
	 * 添加消息记录
	 * @param data
	 */
	public void addRecord(List<UserMsgRecord> data) {
		dataList.addAll(data);
	}
	
	/**
	 * 添加消息记录
	 * @param position
	 * @param data
	 */
	public void addRecord(int position, List<UserMsgRecord> data) {
		// Inserts before the row currently at position, so position 0 puts older history above
		// everything shown; a position greater than the size throws IndexOutOfBoundsException.
		dataList.addAll(position, data);
	}
	
	/**
	 * 获取消息记录
	 * @return
	 */
	public List<UserMsgRecord> getRecordList() {
		return dataList;
	}
	
	@Override
	public int getCount() {
		return dataList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}
	
	@Override
	public long getItemId(int id) {
		return id;
	}
	
	/**
	 * getView
	 * @param position
	 * @param convertView
	 * @param parent
	 * @return
	 */
	@Override
	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a fresh layout is inflated on every call, so a row never
		// keeps state from an earlier row.
		View view = null;
		
		UserMsgRecord preRecord = null;
		// The row above is used only to decide whether this row's time is hidden.
		if ( position > 0 ) preRecord = dataList.get(position - 1);
		
		final UserMsgRecord msgRecord = dataList.get(position);
		// The sender id as text is the key for CbbConfig.headPicCache, both when reading and when
		// getHeadPic stores a fetched picture.
		String key = String.valueOf(msgRecord.getFromUserId());
		
		String curPicUrl = "";
		// Own messages use the sender's picture, and so do messages from DR_USER_ID; any other
		// sender gets the record's to-user picture. Each side fills headPicStr only once.
		if (msgRecord.getFromUserId() == userId) {
			view = LayoutInflater.from(mContext).inflate(R.layout.chat_item_r, null);
			curPicUrl = msgRecord.getFromUserHeadPic();
			if (!headPicStr.containsKey("fromUser")) headPicStr.put("fromUser", curPicUrl);
		} else if (msgRecord.getFromUserId() == CbbConfig.DR_USER_ID) {
			view = LayoutInflater.from(mContext).inflate(R.layout.chat_item_l, null);
			curPicUrl = msgRecord.getFromUserHeadPic();
			if (!headPicStr.containsKey("toUser")) headPicStr.put("toUser", curPicUrl);
		} else {
			view = LayoutInflater.from(mContext).inflate(R.layout.chat_item_l, null);
			curPicUrl = msgRecord.getToUserHeadPic();
			if (!headPicStr.containsKey("toUser")) headPicStr.put("toUser", curPicUrl);
		}
		Log.e("photo1",curPicUrl);
		
		final Holder holder = new Holder();
		holder.headPic = (ImageView) view.findViewById(R.id.userHeadPic);
		holder.msgTime = (TextView) view.findViewById(R.id.msgTime);
		holder.msgText = (TextView) view.findViewById(R.id.recordText);
		holder.txtArea = (LinearLayout) view.findViewById(R.id.txtArea);
		holder.txtSending = (ProgressBar) view.findViewById(R.id.txtSending);
		holder.txtSendErr = (ImageView) view.findViewById(R.id.txtSendErr);
		holder.imgArea = (LinearLayout) view.findViewById(R.id.imgArea);
		holder.loadImage = (ProgressBar) view.findViewById(R.id.loadImage);
		holder.msgImg = (ImageView) view.findViewById(R.id.recordImg); 
		holder.imgSendErr = (ImageView) view.findViewById(R.id.imgSendErr);
		
		// 时间
		holder.msgTime.setText(msgRecord.getSendTime());
		
		String msgTxt = msgRecord.getMsgText();
		final long msgId = msgRecord.getMsgId();
		
		if (msgRecord.getMsgType() == MSG_TEXT) {
			holder.msgText.setText(msgTxt);
			
			holder.imgArea.setVisibility(View.GONE);
			holder.txtArea.setVisibility(View.VISIBLE);
			
			// getState() must be non-null for every record, because equals is called on it
			// directly.
			if (msgRecord.getState().equals("sending")) {
				holder.txtSending.setVisibility(View.VISIBLE);
			} else {
				holder.txtSending.setVisibility(View.GONE);
			}
			
			if (msgRecord.getState().equals("failed")) {
				holder.txtSendErr.setVisibility(View.VISIBLE);
			} else {
				holder.txtSendErr.setVisibility(View.GONE);
			}
		} else if (msgRecord.getMsgType() == MSG_PIC) {
			// A failed picture shows the error icon and, if sendingImgs still has it, the local
			// bitmap; this branch leaves txtArea and imgArea visibility as inflated.
			if (msgRecord.getState().equals("failed")) {
				holder.loadImage.setVisibility(View.GONE);
				holder.imgSendErr.setVisibility(View.VISIBLE);
				if (sendingImgs.containsKey(msgRecord.getSendTime()))
				{
					holder.msgImg.setImageBitmap(sendingImgs.get(msgRecord.getSendTime()));
				}
				
			} else {
				holder.imgSendErr.setVisibility(View.GONE);
				
				// 如果图片缓存中有，则直接使用
				if (CbbConfig.msgImgCache.containsKey(msgId)) {
					holder.loadImage.setVisibility(View.GONE);
					holder.msgImg.setImageBitmap(CbbConfig.msgImgCache.get(msgId));
					holder.txtArea.setVisibility(View.GONE);
					holder.imgArea.setVisibility(View.VISIBLE);
				} else {
					if (msgRecord.getState().equals("sending")) {
						holder.loadImage.setVisibility(View.VISIBLE);
						// If addUserMsg stored nothing under this send time, tempImg (the latest
						// picture passed in) is stored there, so the row keeps that bitmap from
						// then on.
						if (!sendingImgs.containsKey(msgRecord.getSendTime())) sendingImgs.put(msgRecord.getSendTime(), tempImg);
						holder.msgImg.setImageBitmap(sendingImgs.get(msgRecord.getSendTime()));
					} else {
						// 以"/"开头的相对路径拼成图片地址，否则按文本显示
						String size = "!800.LL";
						if (!msgTxt.contains("http")) {
							// A body starting with "/" is a relative path. For example, "/a.jpg"
							// becomes CarBucket + "/a.jpg" + "!800.LL" and is fetched. Any other
							// body without "http" is shown as plain text.
							if (msgTxt.indexOf("/") != 0) {
								holder.msgText.setText(msgTxt);
								
								holder.imgArea.setVisibility(View.GONE);
								holder.txtArea.setVisibility(View.VISIBLE);
							} else {
								msgTxt = CbbConstants.CarBucket + msgTxt + size;
								
								final String imgUrl = msgTxt;
								// The fetched bitmap goes into msgImgCache under msgId, so later
								// getView calls for this row take the cache branch.
								getMsgPic(mContext, imgUrl, holder.msgImg, msgId, holder.loadImage);
								
								holder.txtArea.setVisibility(View.GONE);
								holder.imgArea.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		}
		
		// 设置时间显示样式
		if (preRecord != null) {
			// sendTime must have the day in characters 0–10, the hour in 11–12, the minute in
			// 14–15 and the seconds from 17 to the end; a shorter or non-numeric value throws
			// here.
			String preDay = preRecord.getSendTime().substring(0, 11);
			int preHour = Integer.parseInt(preRecord.getSendTime().substring(11, 13));
			int preMinute = Integer.parseInt(preRecord.getSendTime().substring(14, 16));
			int preSecond = Integer.parseInt(preRecord.getSendTime().substring(17));
			
			String curDay = msgRecord.getSendTime().substring(0, 11);
			int curHour = Integer.parseInt(msgRecord.getSendTime().substring(11, 13));
			int curMinute = Integer.parseInt(msgRecord.getSendTime().substring(14, 16));
			int curSecond = Integer.parseInt(msgRecord.getSendTime().substring(17));
			
			// Only a forward change of hour and minute within the same day is folded in.
			int m = (curHour - preHour) * 60 + curMinute - preMinute;
			// Example: 10:59:50 then 11:00:20 gives m = 60 + 0 − 59 = 1, so curSecond becomes 20 +
			// 60 = 80 and 80 − 50 = 30 hides the time. For 10:05:10 then 10:05:40, m = 0 and only
			// 40 − 10 = 30 is compared.
			if (m > 0) curSecond += m * 60;
			
			// Messages on the same day less than 60 seconds after the previous one hide their
			// time. The first row always shows it.
			if (preDay.equals(curDay) && curSecond - preSecond < 60) {
				holder.msgTime.setVisibility(View.GONE);
			}
		} else {
			holder.msgTime.setVisibility(View.VISIBLE);
		}
		
		Log.e("photo",curPicUrl);
		
		// 设置头像
		if (CbbConfig.headPicCache.containsKey(key)) {
			Drawable curHeadPic = CbbConfig.headPicCache.get(key);
			holder.headPic.setBackgroundDrawable(curHeadPic);
		} else {
			// A relative URL is expanded. For example, "/u.png" becomes UserBucket + "/u.png" +
			// "!80x80". An empty URL or "temp_icon" falls back to the head image of
			// CbbConfig.drUser.
			if (!curPicUrl.equals("temp_icon") && !TextUtils.isEmpty(curPicUrl)) {
				String size = "!80x80";
				if (!curPicUrl.contains("http")) curPicUrl = CbbConstants.UserBucket + curPicUrl + size;
				final String imgUrl = curPicUrl;
				getHeadPic(mContext, imgUrl, holder.headPic, key);
			} else {
				getHeadPic(mContext, CbbConfig.drUser.getHeadImage(), holder.headPic, key);
			}
		}
		
		// 设置点击事件处理
		holder.headPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemClick.headPicClick(msgRecord.getFromUserId());
			}
		});
		
		holder.msgText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes the text currently displayed, which for a picture row shown as text is
				// the raw body.
				itemClick.textClickListener(holder.msgText, String.valueOf(holder.msgText.getText()));
			}
		});
		
		holder.msgImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemClick.imgClickListener(msgRecord.getMsgId());
			}
		});
		
		holder.txtSendErr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		holder.imgSendErr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		return view;
	}
	
	/**
	 * 
	 * @param mContext
	 * @param url
	 * @param iv
	 * @param key
	 * @param dialog
	 */
	public void getMsgPic(Context mContext, 
			String url, final ImageView iv, final long key, final ProgressBar dialog) {
		// Volley scales the bitmap to fit within 540×960. On success it is cached under the
		// message id, the progress bar is hidden and the image is set; on error only a log is
		// written, so the progress bar stays visible. The shared queue is created on first use.
		ImageRequest imgRequest = new ImageRequest(
				Utility.mEncodeUrl(url), 
				new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap bmp) {
						CbbConfig.msgImgCache.put(key, bmp);
						dialog.setVisibility(View.GONE);
						iv.setImageBitmap(bmp);
					}
				}, 
				540, 960, 
				Bitmap.Config.ARGB_8888, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError ve) {
						Log.v("getMsgPicErr", ve.toString());
					}
				});
		if (CbbConfig.requestQueue == null) {
			CbbConfig.requestQueue = Volley.newRequestQueue(mContext);
		}
		CbbConfig.requestQueue.add(imgRequest);
	}

	/**
	 * 
	 * @param mContext
	 * @param url
	 * @param iv
	 * @param key
	 */
	public void getHeadPic(Context mContext, 
			String url, final ImageView iv, final String key) {
		// Fits the head picture within 480×800 and caches it under the sender-id key as a
		// BitmapDrawable; an error is only logged. It shares the queue creation with getMsgPic.
		ImageRequest imgRequest = new ImageRequest(
				Utility.mEncodeUrl(url), 
				new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap bmp) {
						CbbConfig.headPicCache.put(key, new BitmapDrawable(bmp));
						iv.setImageBitmap(bmp);
					}
				}, 
				480, 800, 
				Bitmap.Config.ARGB_8888, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError ve) {
						Log.v("getHeadPicErr", ve.toString());
					}
				});
		if (CbbConfig.requestQueue == null) {
			CbbConfig.requestQueue = Volley.newRequestQueue(mContext);
		}
		CbbConfig.requestQueue.add(imgRequest);
	}
	
	/**
	 * 显示欢迎语
	 */
	public void showWelcomeNotice() {
		// Builds a local-only text record from DR_USER_ID, already "sent" and with no server
		// message id, then appends it, refreshes the list and scrolls to the last row.
		// ChatActivity.chatListView must exist when this runs.
		UserMsgRecord r = new UserMsgRecord();
		User u = CbbConfig.user;
		r.setFromUserId(CbbConfig.DR_USER_ID);
		r.setFromUserHeadPic(CbbConfig.drUser.getHeadImage());
		r.setToUserId(u.getUserId());
		r.setToUserHeadPic(u.getHeadImage());
		r.setMsgText("关于汽车如果你有任何问题，都可以在线咨询我，像聊天一样直接把问题发给我就可以了。" +
				"我会在9:00-23:00期间及时回复，其他时间你也可以留言，看到信息之后我会尽快回复！");
		r.setMsgType(1);
		r.setSendTime(Utility.getStringDate());
		r.setState("sent");
		self.addRecord(r);
		self.notifyDataSetInvalidated();
		self.notifyDataSetChanged();

		ChatActivity.chatListView.setSelection(self.getCount() - 1);
	}
	
	/**
	 * 添加用户新发送的消息
	 */
	public void addUserMsg(long toDarenId, String msgText, String sendTime) {
		// 存到内存中
		UserMsgRecord r = new UserMsgRecord();
		// The send time becomes the lookup key for this row's later update, so two messages with
		// the same sendTime string collide and only the first is ever updated.
		User u = CbbConfig.user;
		r.setFromUserId(u.getUserId());
		r.setFromUserHeadPic(u.getHeadImage());
		r.setToUserId(toDarenId);
		// May be null when no row from the other side has been drawn yet.
		r.setToUserHeadPic(self.getHeadPicStr().get("toUser"));
		r.setMsgText(msgText);
		r.setMsgType(1);
		r.setSendTime(sendTime);
		r.setState("sending");
		self.addRecord(r);
		self.notifyDataSetInvalidated();
		self.notifyDataSetChanged();
		ChatActivity.chatListView.setSelection(self.getCount() - 1);
		
		// 异步发送消息
		doSend(MSG_TEXT, toDarenId, msgText, sendTime);
	}
	
	/**
	 * 添加用户新发送的图片消息
	 * @param toDarenId
	 * @param msgText
	 * @param sendTime
	 */
	public void addUserMsg(long toDarenId, String msgText, String sendTime, Bitmap bmp) {
		// The bitmap is stored under sendTime before the row is added, so the first getView of
		// this "sending" row already finds it.
		tempImg = bmp;
		sendingImgs.put(sendTime, bmp);
		
		// 存到内存中
		UserMsgRecord r = new UserMsgRecord();
		User u = CbbConfig.user;
		r.setFromUserId(u.getUserId());
		r.setFromUserHeadPic(u.getHeadImage());
		r.setToUserId(toDarenId);
		r.setToUserHeadPic(self.getHeadPicStr().get("toUser"));
		r.setMsgText(msgText);
		r.setMsgType(2);		// msgType=2代表图片消息
		r.setSendTime(sendTime);
		r.setState("sending");
		self.addRecord(r);
		self.notifyDataSetInvalidated();
		self.notifyDataSetChanged();
		ChatActivity.chatListView.setSelection(self.getCount() - 1);
		
		// 异步发送消息
		doSend(MSG_PIC, toDarenId, msgText, sendTime);
	}
	
	/**
	 * 发送消息
	 * @param msgType
	 * @param msgText
	 */
	private void doSend(int msgType, long toDarenId, String msgText, final String sendTime) {
		// Builds the JSON body; a JSONException is only printed, and the request is still sent
		// with whatever fields were added. The request carries the tag "sendMsg".
		final String tempText = msgText;
		JSONObject addMsgParam = new JSONObject();
		try {
			addMsgParam.put("fromUserId", CbbConfig.user.getUserId());
			addMsgParam.put("toDarenUserId", toDarenId);
			addMsgParam.put("msgText", msgText);
			addMsgParam.put("msgType", msgType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Utility.log("send msg", "[param]" + addMsgParam.toString());
		
		String reqUrl = CbbConfig.BASE_URL + "/addUserMsg" + "?uId=" + CbbConfig.user.getUserId();
		HttpUtil.RequestBack onReqBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				// optInt defaults to 0, so a reply without statusCode counts as a failure.
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					JSONObject data = response.optJSONObject("data");
					// If data is absent, the resulting exception is caught and only logged, and
					// the row keeps its "sending" state.
					try {
						long mi = data.optLong("messageId");	// 消息标识
						updateMsgIdByTime(mi, sendTime);
					} catch (Exception e) {
						e.printStackTrace();
						Log.v("##send msg", tempText + "[发送失败]");
					}
				} else {
				sendMsgFailed(sendTime);
				Log.v("##send msg", tempText + "[发送失败]");
				}
			}
			@Override
			public void onError() {
				Toast.makeText(mContext, "发送失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
				sendMsgFailed(sendTime);
			}
		};
		HttpUtil.newJsonRequest(mContext, Request.Method.POST, reqUrl, addMsgParam, onReqBack, "sendMsg");
	}
	
	/**
	 * 更新消息ID
	 * @param id
	 * @param time
	 */
	public void updateMsgIdByTime(long id, String time) {
		UserMsgRecord umr = null;
		int position = 0;
		// Linear search that stops at the first record whose send time equals time; if none
		// matches, nothing changes.
		for (int i = 0; i < dataList.size() && umr == null; i++) {
			UserMsgRecord tmp = dataList.get(i);
			if (tmp.getSendTime().equals(time)) {
				umr = tmp;
				position = i;
			}
		}
		
		if (umr != null) {
			umr.setState("sent");
			umr.setMsgId(id);
			// Publishes the sent record to ChatActivity's static fields for use outside this
			// adapter.
			ChatActivity.chatted = true;
			ChatActivity.lastMsg = umr;
			
			dataList.set(position, umr);
						
			// Copies the local bitmap under the new id, so getView takes the cache branch from now
			// on.
			if (umr.getMsgType() == MSG_PIC && sendingImgs.containsKey(umr.getSendTime()))
			{
				CbbConfig.msgImgCache.put(id, sendingImgs.get(umr.getSendTime()));
			}
			
			self.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * 发送失败
	 * @param time
	 */
	public void sendMsgFailed(String time) {
		int position = 0;
		
		UserMsgRecord umr = null;
		// Same first-match search by send time as updateMsgIdByTime; an unmatched time is ignored.
		for (int i = 0; i < dataList.size() && umr == null; i++) {
			UserMsgRecord tmp = dataList.get(i);
			if (tmp.getSendTime().equals(time)) {
				umr = tmp;
				position = i;
			}
		}
		
		if (umr != null) {
			umr.setState("failed");
			dataList.set(position, umr);
			
			self.notifyDataSetChanged();
		}
	}
	
	/**
	 * 消息项点击回调
	 *
	 */
	public interface ItemClick
	{
		/**
		 * Receives the sender id of the row whose head picture was tapped.
		 */
		void headPicClick(long userId);
		void imgClickListener(long msgId);
		/**
		 * Receives the tapped TextView and its current text.
		 */
		void textClickListener(TextView tv, String msgText);
	}
}
