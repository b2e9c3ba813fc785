/*
 * Turns a message into a short text chosen by its type. Text and location bodies are cast without
 * a check, so the body must match the message type.
 */
package com.pelvevia.android.ease.chatui.utils;

import android.content.Context;

import com.easemob.chat.EMMessage;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.TextMessageBody;

/**
 * 聊天消息工具
 */
public class CommonUtils {

	/**
	 * 消息摘要, 用于通知栏: 文字消息为内容, 图片消息为 "[图片]", 位置消息为 "[位置]地址", 其他为 "[消息]"
	 */
	public static String getMessageDigest(EMMessage message, Context context) {
		if (message.getType() == EMMessage.Type.TXT) {
			return ((TextMessageBody) message.getBody()).getMessage();
		} else if (message.getType() == EMMessage.Type.IMAGE) {
			return "[图片]";
		} else if (message.getType() == EMMessage.Type.LOCATION) {
			return "[位置]" + ((LocationMessageBody) message.getBody()).getAddress();
		}
		// Any other type gets the generic label.
		return "[消息]";
	}
}
