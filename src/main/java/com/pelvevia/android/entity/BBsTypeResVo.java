/*
 * Pairs a board with its announcements. It has no setters, so both fields stay null unless
 * deserialization or reflection fills them.
 */
package com.pelvevia.android.entity;

import java.io.Serializable;
import java.util.List;

/** 论坛版块及其公告 */
public class BBsTypeResVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private BBsType bbsType;
	private List<Announcement> bbsAnnouncementList;

	public BBsType getBbsType() {
		return bbsType;
	}

	public List<Announcement> getBbsAnnouncementList() {
		return bbsAnnouncementList;
	}
}
