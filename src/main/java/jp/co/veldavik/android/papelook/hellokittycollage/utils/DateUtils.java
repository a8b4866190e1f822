/*
 * Runs two date gates stored in the "HomeScreenActivity" SharedPreferences as "yyyy/MM/dd/"
 * strings. The one-day gate only reads its stored date, and setDateGettingALML_NEED_VERSION_UP
 * must be called to move it forward. The 30-day gate records today itself when it opens, and the
 * reset method can push it back to its initial date. Every method needs ContextManager to hold a
 * live context first.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

public class DateUtils
{
 private static String INITIAL_DATE_SGTKUSERCHECK = "2010/10/10";
 
	public static boolean isSpentOneDayWhenGettingALML_NEED_VERSION_UP()
 {
 	// SharedPreferencesから保存データを取得
 	SharedPreferences data = ContextManager.getContext().getSharedPreferences("HomeScreenActivity", Context.MODE_PRIVATE);
 	// The default date means that before any setter has run, the gap is counted from that early
 	// date.
 	String lastDate = data.getString("smpsuser_last_get_date_alml_need_version_up", "2010/10/10");
 	Date cur_date = new Date();
 	SimpleDateFormat df = new SimpleDateFormat("yyyy'/'MM'/'dd'/'", Locale.US);
 	String curDate = df.format(cur_date);

 	int diffDays = 0;
  try {
   // If parsing throws, diffDays stays 0 and the method returns false.
   diffDays = differenceDays(curDate, lastDate);
  } catch (ParseException e) {
   ALog.e("TAG", "ERROR = " + e.getMessage());
  }
 	if(diffDays >= 1) // １日経っているか
 	{
  return true;
 	}
  
 	return false;
 }
	
	public static void setDateGettingALML_NEED_VERSION_UP()
 {
 	SharedPreferences data = ContextManager.getContext().getSharedPreferences("HomeScreenActivity", Context.MODE_PRIVATE);
 	Date cur_date = new Date();
 	SimpleDateFormat df = new SimpleDateFormat("yyyy'/'MM'/'dd'/'", Locale.US);
 	String curDate = df.format(cur_date);
 	SharedPreferences.Editor editor = data.edit();
 	editor.putString("smpsuser_last_get_date_alml_need_version_up", curDate);
 	editor.commit();
 }
	
 public static boolean isNeedSgtkUserCheck()
 {
 	// SharedPreferencesから保存データを取得
 	SharedPreferences data = ContextManager.getContext().getSharedPreferences("HomeScreenActivity", Context.MODE_PRIVATE);
 	String lastDate = data.getString("last_showed_date_homescreenactivity", INITIAL_DATE_SGTKUSERCHECK);
 	Date cur_date = new Date();
 	SimpleDateFormat df = new SimpleDateFormat("yyyy'/'MM'/'dd'/'", Locale.US);
 	String curDate = df.format(cur_date);

 	int diffDays = 0;
  try {
   diffDays = differenceDays(curDate, lastDate);
  } catch (ParseException e) {
   ALog.e("TAG", "ERROR = " + e.getMessage());
   return false;
  }
 	// Storing today when the gate opens means later calls return false until another 30 days have
 	// passed. On a parse failure the method returns false and stores nothing.
 	if(diffDays >= 30) // １ケ月経っているか
 	{
 		SharedPreferences.Editor editor = data.edit();
 		editor.putString("last_showed_date_homescreenactivity", curDate);
 		editor.commit();
 		
 		return true;
 	}
  
 	return false;
 }
 
 public static void resetSgtkUserCheck()
 {
  // SharedPreferencesから保存データを取得
 	SharedPreferences data = ContextManager.getContext().getSharedPreferences("HomeScreenActivity", Context.MODE_PRIVATE);
  SharedPreferences.Editor editor = data.edit();
 	// Writing the initial date back makes the next isNeedSgtkUserCheck count from that early date.
 	editor.putString("last_showed_date_homescreenactivity", INITIAL_DATE_SGTKUSERCHECK);
 	editor.commit();
 }
 
	public static int differenceDays(String str1, String str2) throws ParseException
 {
     // Both strings are parsed with the default locale's date format, and a string that format
     // rejects throws ParseException. The result is the first date minus the second.
     Date date1= DateFormat.getDateInstance().parse(str1);
     Date date2= DateFormat.getDateInstance().parse(str2);

     return differenceDays(date1, date2);
 }
 
 public static int differenceDays(Date date1, Date date2)
 {
	 	long diff = date1.getTime()-date2.getTime() ;
	 	// Integer division truncates: a gap of 47 hours gives 47/24 = 1 day, and 172,800,000 ms /
	 	// 86,400,000 gives 2. The result is negative when date1 is earlier than date2.
	 	return (int)(diff/(24*60*60*1000)) ;
 }
}
