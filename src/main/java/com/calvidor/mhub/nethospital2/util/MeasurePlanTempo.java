/*
 * Scores how fully one user kept their measurement plans in a given calendar month. getMonthTempo
 * loads the user's plans. For each plan, parsePlan splits its date range into PlanMonth records
 * keyed by year and month; each record holds PMonthWeek slices from getWeeksOfMonth and an
 * expected count from getMonthShouldFreq. The day, week or month scorer then compares the stored
 * messages in that span with the expectation and caps the ratio at 1. The plan scores are averaged
 * with equal weight, and the hospital and user IDs given at construction select both the plans and
 * the messages.
 */
package com.calvidor.mhub.nethospital2.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.calvidor.mhub.nethospital2.lib.Manager.MeasurPlanManager;
import com.calvidor.mhub.nethospital2.lib.Manager.MsgSummaryManager;
import com.calvidor.mhub.nethospital2.lib.bean.MeasurePlan;
import com.calvidor.mhub.nethospital2.lib.bean.MsgSummary;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Title: MeasurePlanTempo
 * @Package com.calvidor.mhub.nethospital2.util
 * @Description: 计算按照测量计划的测量规律
 */

public class MeasurePlanTempo {
	private static final String TAG= "MeasurePlanTempo";

	/**
	 * Frequency type IDs compared with MeasurePlan.getFreqTypeID to choose both the scoring method
	 * and the expected-count rule; any other ID scores 0.
	 */
	public static final int DAY_PLAN = 1;
	public static final int WEEK_PLAN = 2;
	public static final int MONTH_PLAN = 3;
	
	private Context mContext;
	
	/**
	 * These IDs are passed to every plan and message lookup, so one instance scores only one user
	 * at one hospital.
	 */
	private int mHostitalID =0;
	private int mUserID = 0;
	
	public MeasurePlanTempo(int hospitalid,int userid,Context ctx) {
		mHostitalID = hospitalid;
		mUserID = userid;
		mContext = ctx;
	}
	/**
	 * 
	 * @Title: getMonthTempo
	 * @Description: 获取一个月的测量规律
	 * @param @param year 计划的年份
	 * @param @param month 月份
	 * @param @return
	 * @return float
	 * @throws
	 */
	public float getMonthTempo(int year,int month){
		float fTempo = 0.0F;
		
		MeasurPlanManager planManger = new MeasurPlanManager(mContext);
		MeasurePlan plan = new MeasurePlan(mHostitalID, mUserID, 0, 0, 0, 0, 0, "","");
		List<MeasurePlan> mplans = planManger.getMeasurePlan(mHostitalID, mUserID);
		// No plans gives 0 before the weight below would divide by zero.
		if (mplans == null||mplans.size() == 0){
			return fTempo;
		}
		// Each plan gets equal weight, so two plans scoring 1.0 and 0.5 give 0.75; a plan of
		// unknown type still takes its share but adds 0.
		float fWeight = 1.0F/mplans.size();
		float fTmp = 0;
		for (MeasurePlan mplan : mplans){
			switch (mplan.getFreqTypeID()){
			case DAY_PLAN:
				fTmp = getMonth_day_Temo(year , month,mplan);
				break;
			case WEEK_PLAN:
				fTmp = getMonth_Week_Temo(year , month,mplan);
				break;
			case MONTH_PLAN:
				fTmp =	getMonth_Month_Temo(year , month,mplan);
				break;
			default:
				fTmp = 0;
				break;
			}
			fTempo += (fWeight*fTmp);
		}
		return fTempo;
	}
	
	private float getMonth_Month_Temo(int year, int month, MeasurePlan mplan) {
		float fRes = 0.0f;
		
		// The plan is re-split into months on every call. The key is year, dash and unpadded month
		// number, built the same way as in parsePlan, so a month outside the plan's range scores
		// 0.
		Map<String,PlanMonth>pplans = parsePlan(mplan);
			
		if (pplans != null&&pplans.containsKey(year+"-"+month)){
			PlanMonth pm = pplans.get(year+"-"+month);			
			
			MsgSummaryManager msgManager = new MsgSummaryManager(mContext);
			List<MsgSummary> msgs = msgManager.getMsgByDate(mHostitalID, mUserID, mplan.getArchiveType(), pm.getStartDate(), pm.getEndDate());
			
			
			// No messages, or an expectation under 1, scores 0, which also keeps the division
			// below from dividing by zero.
			if (msgs==null ||msgs.size() == 0){
				return fRes;
			}
			
			if (pm.getShouldFreqValue() < 1){
				return fRes;
			}
			
			// Ratio of stored messages to expected ones: 3 of 4 gives 0.75, while 6 of 4 gives 1.5
			// and is capped to 1; the small tolerance leaves an exact 1 unchanged.
			fRes = (float)msgs.size()/(float)pm.getShouldFreqValue();
			if ((fRes-1F)>1.e-8){
				fRes = 1.0F;
			}
		}
		
		return fRes;
	}

	private float getMonth_day_Temo(int year, int month, MeasurePlan mplan) {
		float fRes = 0.0f;
		
		Map<String,PlanMonth>pplans = parsePlan(mplan);
			
		if (pplans != null&&pplans.containsKey(year+"-"+month)){
			PlanMonth pm = pplans.get(year+"-"+month);			
			
			MsgSummaryManager msgManager = new MsgSummaryManager(mContext);
			// Only the number of entries in this list is used below, not the Integer values
			// themselves.
			List<Integer> msgs = msgManager.getMsgCountByDay(mHostitalID, mUserID, mplan.getArchiveType(), pm.getStartDate(), pm.getEndDate());
			
			
			if (msgs==null ||msgs.size() == 0){
				return fRes;
			}
			
			if (pm.getShouldFreqValue() < 1){
				return fRes;
			}
			
			// Adds 1/haveDays per entry, so the result is entries divided by covered days: 10
			// entries over 20 days gives 0.5, capped at 1. The expected count is checked above but
			// does not enter this ratio.
			for (int n=0;n<msgs.size();n++){
				fRes = fRes +1F/((float)pm.haveDays);
			}
			
			if ((fRes-1F)>1.e-8){
				fRes = 1.0F;
			}
		}
		
		return fRes;
	}

	private float getMonth_Week_Temo(int year, int month, MeasurePlan mplan) {
		float fRes = 0.0f;
		Map<String,PlanMonth>pplans = parsePlan(mplan);
		
		if (pplans != null&&pplans.containsKey(year+"-"+month)){
			PlanMonth pm = pplans.get(year+"-"+month);
			// Without week slices, a week plan scores 0 for the month.
			if (pm.getWeeks()==null||pm.getWeeks().length <1){
				return fRes;
			}
			float f = 1.0f/pm.getWeeks().length;
			MsgSummaryManager msgManager = new MsgSummaryManager(mContext);
			// Messages are fetched once per week slice, over that slice's own date span.
			for (PMonthWeek pweek : pm.getWeeks()){
				List<MsgSummary> msgs = msgManager.getMsgByDate(mHostitalID, mUserID, mplan.getArchiveType(), pweek.getStartDate(), pweek.getEndDate());
				// A week with no messages, or with an expectation under 1, adds nothing, so the
				// month total can stay below 1.
				if (msgs==null ||msgs.size() == 0){
					continue;
				}
				
				if (pweek.getShouldFreqValue() < 1){
					continue;
				}
				// The week ratio is capped at 1 and weighted by the week's share of the month's
				// covered days: 2 of 3 expected in a 7-day week of a 30-day span adds 0.667 × 7/30
				// ≈ 0.156.
				float tmp = (float)msgs.size()/(float)pweek.getShouldFreqValue();
				if ((tmp-1F)>1.e-8F){
					tmp = 1.0F;
				}
				float fWeekWeight = (float)pweek.haveDays/(float)pm.haveDays;
				tmp = tmp*fWeekWeight;
				fRes += tmp;
			}
		}
		
		return fRes;
	}

	/**
	 * One week-long slice of a plan month; the first and last slices can be shorter, and haveDays
	 * and shouldFreqValue apply to that slice only.
	 */
	private class PMonthWeek{
		/**
		 * 计划中该周是本月的第几周
		 */
		private int index;
		/**
		 * 所跨月中测量的天数
		 */
		private int haveDays;
		/**
		 * 开始日期
		 */
		private String startDate;
		/**
		 * 结束日期
		 */
		private String endDate;
		/**
		 * 计划完成的该月中的次数(应完成)
		 */
		private int shouldFreqValue;
		
		public PMonthWeek(int index,int haveDays, String startDate,String endDate, int shouldFreqValue){
			this.index = index;
			this.haveDays = haveDays;
			this.startDate = startDate;
			this.endDate = endDate;
			this.shouldFreqValue = shouldFreqValue;
		}
		
		public int getIndex() {
			return index;
		}
		public void setIndex(int index) {
			this.index = index;
		}
		public int getHaveDays() {
			return haveDays;
		}
		public void setHaveDays(int haveDays) {
			this.haveDays = haveDays;
		}
		/**
		 * Dates are stored as yyyy-MM-dd and passed through Tools helpers on read; code that reads
		 * the fields directly, like the log line in getWeeksOfMonth, sees the raw value.
		 */
		public String getStartDate() {
			return Tools.zeroStartDate(startDate);
		}
		public void setStartDate(String startDate) {
			this.startDate = startDate;
		}
		public String getEndDate() {
			return Tools.timeEndDate(endDate);
		}
		public void setEndDate(String endDate) {
			this.endDate = endDate;
		}
		public int getShouldFreqValue() {
			return shouldFreqValue;
		}
		public void setShouldFreqValue(int shouldFreqValue) {
			this.shouldFreqValue = shouldFreqValue;
		}
	}
	
	/**
	 * 计划在一个月中的概括
	 */
	private class PlanMonth{
		/**
		 * 在计划中是第几月
		 */
		private int month;
		/**
		 * 所跨月中测量的天数
		 */
		private int haveDays;
		/**
		 * 开始日期
		 */
		private String startDate;
		/**
		 * 结束日期
		 */
		private String endDate;
		/**
		 * 计划完成的该月中的次数(应完成)
		 */
		private int shouldFreqValue;
		
		/**
		 * 该月所跨星期数组
		 */
		private PMonthWeek[] weeks = null;
		/**
		 * weeks may be null when getWeeksOfMonth could not split the range, and the week scorer
		 * then returns 0.
		 */
		public PlanMonth(int month,int haveDays, String startDate,String endDate, int shouldFreqValue,PMonthWeek[] weeks){
			this.month = month;
			this.haveDays = haveDays;
			this.startDate = startDate;
			this.endDate = endDate;
			this.shouldFreqValue = shouldFreqValue;
			this.weeks = weeks;
		}
		
		public int getMonth() {
			return month;
		}
		public void setMonth(int month) {
			this.month = month;
		}
		public int getHaveDays() {
			return haveDays;
		}
		public void setHaveDays(int haveDays) {
			this.haveDays = haveDays;
		}
		public String getStartDate() {
			return Tools.zeroStartDate(startDate);
		}
		public void setStartDate(String startDate) {
			this.startDate = startDate;
		}
		public String getEndDate() {
			return Tools.timeEndDate(endDate);
		}
		public void setEndDate(String endDate) {
			this.endDate = endDate;
		}
		public int getShouldFreqValue() {
			return shouldFreqValue;
		}
		public void setShouldFreqValue(int shouldFreqValue) {
			this.shouldFreqValue = shouldFreqValue;
		}
		public PMonthWeek[] getWeeks() {
			return weeks;
		}
		public void setWeeks(PMonthWeek[] weeks) {
			this.weeks = weeks;
		}
	}
	/**
	 * 将计划分解到月份
	 * @param mplan
	 * @return
	 */
	@SuppressWarnings("unused")
	private Map<String,PlanMonth> parsePlan(MeasurePlan mplan){
		Map<String,PlanMonth> map = null;
		List<String> list = null;
		
		// Only the first ten characters, yyyy-MM-dd, of each plan date are used, so any time part
		// is dropped; a shorter string throws here.
		String startOldDate = mplan.getMeasureStartDate().substring(0, 10);
		String endOldDate = mplan.getMeasureEndDate().substring(0, 10);
		String startDate;
		String endDate;
		
		list = getMonthList(startOldDate, endOldDate);
		// On a parse failure getMonthList returns an empty list, not null, so the loop below adds
		// nothing and every month scores 0.
		if (list == null){
			return null;
		}else{
			map = new HashMap<String, PlanMonth>();
		}
		if(list.size() == 1){//月份相同
			String[] date = list.get(0).split("-");
			int year = Integer.parseInt(date[0]);
			int month = Integer.parseInt(date[1]);							
			// In a single-month plan, daysofMonth is the end date's day number and haveDays is the
			// inclusive span: the 10th to the 25th gives haveDays 16 and daysofMonth 25.
			int daysofMonth = Integer.parseInt(endOldDate.substring(8,10));
			int haveDays = Integer.parseInt(endOldDate.substring(8,10)) - Integer.parseInt(startOldDate.substring(8, 10)) + 1;
			
			PMonthWeek[] pw = getWeeksOfMonth(year, month,mplan.getFreqValue(), startOldDate, endOldDate);
			int shouldFreqValue = getMonthShouldFreq(mplan, pw,haveDays,daysofMonth);
			startDate = startOldDate;
			endDate = endOldDate;
			PlanMonth planMonth = new PlanMonth(month, haveDays, startDate, endDate, shouldFreqValue,pw);
			map.put(year+"-"+month, planMonth);
		}else{
			for(int i = 0; i < list.size(); i++){
				String[] date = list.get(i).split("-");
				int year = Integer.parseInt(date[0]);
				int month = Integer.parseInt(date[1]);
				
				// The first month runs from the plan start to the month's last day, middle months
				// are whole, and the last month runs from the 1st to the plan end.
				if((i == 0)){//头月
					startDate = startOldDate; 
					endDate = Tools.getLastDayOfMonth(year, month);
				}else if(i == (list.size()-1)){
					startDate = year+"-"+date[1]+"-01";
					endDate = endOldDate; 
				}else{
					startDate = year+"-"+date[1]+"-01";
					endDate = Tools.getLastDayOfMonth(year, month);
				}
				// daysofMonth comes from each range's end day, so it equals the month length
				// except in the last month, where it is the plan's end day.
				int daysofMonth = Integer.parseInt(endDate.substring(8,10));
				int haveDays = Integer.parseInt(endDate.substring(8,10)) - Integer.parseInt(startDate.substring(8, 10)) + 1;
				
				PMonthWeek[] pw = getWeeksOfMonth(year, month,mplan.getFreqValue(), startDate, endDate);
				int shouldFreqValue = getMonthShouldFreq(mplan, pw,haveDays,daysofMonth);
				
				PlanMonth planMonth = new PlanMonth(month, haveDays, startDate, endDate, shouldFreqValue,pw);
				map.put(year+"-"+month, planMonth);
			}
		}
		
		return map;
	}
	
	
	/**
	 * 
	 * @Title: getMonthShouldFreq
	 * @Description: 获取一个月总共需要测量的次数
	 * @param @param mplan 测量计划
	 * @param @param pw 该月的周，不足一周按比例折算
	 * @param @param daysofMonth 该月有多少天
	 * @param @param havedays 该月中有多少天
	 * @param @return
	 * @return int
	 * @throws
	 */
	private int getMonthShouldFreq(MeasurePlan mplan, PMonthWeek[] pw,
			int havedays, int daysofMonth) {
		
		int freqValue = 0;
		
		switch(mplan.getFreqTypeID()){
		case DAY_PLAN:
			// Day plans expect freqValue for each of daysofMonth days: 2 a day with daysofMonth 25
			// gives 50.
			freqValue = mplan.getFreqValue()*daysofMonth;
			break;
		case WEEK_PLAN:
			if (pw != null && pw.length >0){
				for (PMonthWeek p:pw){
					// Each week's expectation is scaled by havedays/daysofMonth, using integer
					// division per week: a week expecting 3, with 16 of 25 days, adds 48/25 = 1.
					freqValue += ((p.shouldFreqValue * havedays /daysofMonth)) ;
				}
			}
			
			break;
		case MONTH_PLAN:
			// Month plans expect the full monthly frequency even when the plan covers only part of
			// the month; unknown types return 0.
			freqValue = mplan.getFreqValue();
			break;
		}
		
		return freqValue;
	}
	/**
	 * 
	 * @Title: getWeeksOfMonth
	 * @Description: 获取两个日期之间有多少周,不足一周也做为一周统计
	 * @param @param year
	 * @param @param month 月份
	 * @param @param FreqValue
	 * @param @param startDate
	 * @param @param endDate
	 * @param @return
	 * @return PMonthWeek[]
	 * @throws
	 */
	private PMonthWeek[] getWeeksOfMonth(int year, int month,int FreqValue,String startDate,String endDate) {
		PMonthWeek[] pweeks = null;
		// Returns null for missing or short dates, and below when the end week comes before the
		// start week; callers treat null as having no weeks.
		if ((startDate == null)||(startDate.length()<10)||(endDate == null)||(endDate.length()<10)){
			return pweeks;
		}
		//取日期
		int startDay = Integer.parseInt(startDate.substring(8,10));
		int endDay = Integer.parseInt(endDate.substring(8,10));	
		
		Calendar c = Calendar.getInstance();
		// Weeks start on Monday here and in getWeekOfMonth, so the week numbers and the
		// Monday/Sunday bounds below agree.
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.set(Calendar.YEAR,year);
		c.set(Calendar.MONTH,month-1);
		int eWeek = getWeekOfMonth(endDate);
		int sWeek = getWeekOfMonth(startDate);
		// Partial weeks count as whole ones: a range from week 1 to week 5 of the month makes 5
		// slices.
		int weeks = eWeek - sWeek + 1;
		if (weeks <1){
			return pweeks;
		}
		pweeks = new PMonthWeek[weeks];
		Calendar tmp1,tmp2,tmp3;
		int daysofWeek;
		Date st,end;
		SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM-dd");
		int aa;
		
		for (int index=sWeek;index<=eWeek;index++){
			c.set(Calendar.WEEK_OF_MONTH,index);
			tmp1 = (Calendar) c.clone();
			// getTime makes the Calendar resolve the pending WEEK_OF_MONTH change before
			// DAY_OF_WEEK is set, so the Monday falls in the chosen week.
			tmp1.getTime();
			tmp1.set(Calendar.DAY_OF_WEEK, 2);//2 日期为星期一
			tmp1.getTime();
			tmp2 = (Calendar) tmp1.clone();
			// The first slice starts on the range's real start weekday instead of Monday, and the
			// last slice ends on the end date's weekday instead of Sunday.
			if ((index==sWeek)){
				aa = getDayofWeek(year,month,startDay);
				tmp2.set(Calendar.DAY_OF_WEEK, aa);
			}
			st = tmp2.getTime();
			
			tmp1.set(Calendar.DAY_OF_WEEK, 1);//1 日期为星期日
			tmp3 = (Calendar) tmp1.clone();
			if ((index==eWeek)){	
				 aa = getDayofWeek(year,month,endDay);
				tmp3.set(Calendar.DAY_OF_WEEK, aa);
			}
			end = tmp3.getTime();
			//计算时差
			daysofWeek = (int) Math.round((tmp3.getTimeInMillis() - tmp2.getTimeInMillis())/(1000.0*60*60*24))+1;
			
			// The expected count is prorated by days with integer division: 3 a week over 5 days
			// gives 15/7 = 2.
			PMonthWeek pw = new PMonthWeek(index, daysofWeek, monthFormat.format(st), monthFormat.format(end), (FreqValue*daysofWeek/7));
			// Slices are stored from position 0 by subtracting the first week number.
			pweeks[index-sWeek] = pw;
			Logcat.i(TAG, "****S:"+pw.startDate+",E:"+pw.endDate+",T:"+pw.haveDays);
		}
		
		
		return pweeks;
	}
	
	/**
	 * Returns Calendar's DAY_OF_WEEK, 1 for Sunday through 7 for Saturday, which getWeeksOfMonth
	 * passes straight back to Calendar.set; the first-day-of-week setting does not change this
	 * numbering.
	 */
	int getDayofWeek(int year,int month, int day)
	 {
		 Calendar c = Calendar.getInstance(); 
		 c.setFirstDayOfWeek(Calendar.MONDAY);
		 c.set(Calendar.YEAR,year);
		 c.set(Calendar.MONTH,month-1);//月份首位为0
		 c.set(Calendar.DATE, day);
		 int dayofweek = c.get(Calendar.DAY_OF_WEEK);
		 return dayofweek;
	 }
	 
	 int getWeekOfMonth(String dateString){
		 // Falls back to week 1 when the string is missing, shorter than ten characters, or fails
		 // to parse.
		 int week = 1;
		 if ((dateString == null)||(dateString.length()<10)){
				return week;
			}
		 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		 Date date;
		try {
			date = sdf.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
			return week;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(date);

        week = calendar.get(Calendar.WEEK_OF_MONTH);
        
		 return week;
	 }
	 
	 @SuppressLint("SimpleDateFormat")
	private List<String> getMonthList(String beginTime,String endTime) {
			SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
			List<String> monthList=new ArrayList<String>();
			try {
			Date begin=format.parse(beginTime);
			Date end=format.parse(endTime);
			// Counts months inclusively from the Date year and month fields: November to the next
			// February gives 12 + (1 − 10) + 1 = 4; an end before the start gives none.
			int months=(end.getYear()-begin.getYear())*12+(end.getMonth()-begin.getMonth())+1;
			for(int i=0;i<months;i++){
			Calendar calendar=Calendar.getInstance();
			calendar.setTime(begin);
			// Months are added to the start date each time, and Calendar clamps a day such as the
			// 31st to a shorter month's end, so each label stays in the intended month.
			calendar.add(Calendar.MONTH,i);
			monthList.add(monthFormat.format(calendar.getTime()));
			}
			} catch (ParseException e) {
			e.printStackTrace();
			}
			return monthList;
		}
}
