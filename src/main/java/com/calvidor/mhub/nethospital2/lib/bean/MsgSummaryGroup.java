/*
 * Summarizes one group of messages: the latest description, archive type and time, the title, and
 * the unread and total counts. getContent builds a one-line preview from the description and the
 * time.
 */
package com.calvidor.mhub.nethospital2.lib.bean;

import com.calvidor.mhub.nethospital2.lib.utils.Util;

import java.util.Date;

public class MsgSummaryGroup {

	String Description;

	int ArchiveType;

	Date ArchiveTime;

	String Title;

	int unreadCount;

	int allCount;

	public MsgSummaryGroup() {

	}

	public MsgSummaryGroup(String description, int archiveType,
			Date archiveTime, String title, int unreadCount, int allCount) {
		super();
		Description = description;
		ArchiveType = archiveType;
		ArchiveTime = archiveTime;
		Title = title;
		this.unreadCount = unreadCount;
		this.allCount = allCount;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public int getArchiveType() {
		return ArchiveType;
	}

	public void setArchiveType(int archiveType) {
		ArchiveType = archiveType;
	}

	public Date getArchiveTime() {
		return ArchiveTime;
	}

	public void setArchiveTime(Date archiveTime) {
		ArchiveTime = archiveTime;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public int getAllCount() {
		return allCount;
	}

	public void setAllCount(int allCount) {
		this.allCount = allCount;
	}

	/**
	 * Returns null if Description or ArchiveTime is null. A Description over 10 characters keeps
	 * its first 8 plus three dots and three spaces, so an 11-character text becomes 14 characters;
	 * otherwise it is kept whole plus two spaces. When Util.formatDate gives at least 19
	 * characters, characters 5 through 15 (11 of them) are appended; otherwise no time is added.
	 */
	public String getContent() {
		if (Description == null || ArchiveTime == null) {
			return null;
		}
		
		String content;
		if (Description.length() > 10) {
			content = Description.substring(0, 8);
			content += "...   ";
		} else {
			content = Description;
			content += "  ";
		}
		
		String time = Util.formatDate(ArchiveTime);
		if (time != null && time.length() >= 19) {
			time = time.substring(5, 16);
			content = content + time;
		}
		
		return content;
	}
}
