/*
 * Holds one measurement plan row as ints and two strings. The ints are the hospital, user, MSID,
 * MSMeasureID, archive type, frequency value and frequency type id, and the strings are the start
 * and end dates. It has no logic: the no-argument constructor leaves every int at 0 and both dates
 * null, and the nine-argument constructor copies its arguments in field order.
 */
package com.calvidor.mhub.nethospital2.lib.bean;

public class MeasurePlan {

	private int HospitalID;

	private int UserID;

	private int MSID;

	private int MSMeasureID;

	private int ArchiveType;

	/**
	 * Stored beside FreqTypeID, with no check on either value.
	 */
	private int FreqValue;

	private int FreqTypeID;

	/**
	 * Kept as text with no parsing, and nothing checks that it comes before MeasureEndDate; its
	 * format is whatever the caller supplies.
	 */
	private String MeasureStartDate;

	private String MeasureEndDate;

	public MeasurePlan() {

	}

	public MeasurePlan(int hospitalID, int userID, int mSID, int mSMeasureID,
			int archiveType, int freqValue, int freqTypeID,
			String measureStartDate, String measureEndDate) {
		HospitalID = hospitalID;
		UserID = userID;
		MSID = mSID;
		MSMeasureID = mSMeasureID;
		ArchiveType = archiveType;
		FreqValue = freqValue;
		FreqTypeID = freqTypeID;
		MeasureStartDate = measureStartDate;
		MeasureEndDate = measureEndDate;
	}

	public int getHospitalID() {
		return HospitalID;
	}

	public void setHospitalID(int hospitalID) {
		HospitalID = hospitalID;
	}

	public int getUserID() {
		return UserID;
	}

	public void setUserID(int userID) {
		UserID = userID;
	}

	public int getMSID() {
		return MSID;
	}

	public void setMSID(int mSID) {
		MSID = mSID;
	}

	public int getMSMeasureID() {
		return MSMeasureID;
	}

	public void setMSMeasureID(int mSMeasureID) {
		MSMeasureID = mSMeasureID;
	}

	public int getArchiveType() {
		return ArchiveType;
	}

	public void setArchiveType(int archiveType) {
		ArchiveType = archiveType;
	}

	public int getFreqValue() {
		return FreqValue;
	}

	public void setFreqValue(int freqValue) {
		FreqValue = freqValue;
	}

	public int getFreqTypeID() {
		return FreqTypeID;
	}

	public void setFreqTypeID(int freqTypeID) {
		FreqTypeID = freqTypeID;
	}

	public String getMeasureStartDate() {
		return MeasureStartDate;
	}

	public void setMeasureStartDate(String measureStartDate) {
		MeasureStartDate = measureStartDate;
	}

	public String getMeasureEndDate() {
		return MeasureEndDate;
	}

	public void setMeasureEndDate(String measureEndDate) {
		MeasureEndDate = measureEndDate;
	}

}
