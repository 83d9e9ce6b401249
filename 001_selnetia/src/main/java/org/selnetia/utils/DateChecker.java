/*
 * Decides whether the current moment falls inside a publication window whose bounds are given as
 * dd/mm/yyyy strings. checkDate parses each bound with parseDate, which turns an empty or
 * unparsable string into null; a null bound is then left out of the check, so with no usable bound
 * the result is true.
 */
package org.selnetia.utils;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Controle des dates de publication (format dd/mm/yyyy)
 */
public class DateChecker {

	static Logger logger = Logger.getLogger(DateChecker.class);

	public static boolean checkDate(String strbegin, String strend)
	{
		Date now=new Date();
		Date begin=parseDate(strbegin);
		Date end=parseDate(strend);
		
		boolean result=true;
		
		if(begin!=null && end!=null)
		{
			// Both comparisons are strict, and a parsed date is midnight, so a begin of today
			// already lies before now.
			result=begin.before(now) && end.after(now);
			logger.debug("begin date :"+begin.toGMTString()+"\nend date :"+end.toGMTString());		
		}
		else if(begin!=null)
		{
			result=begin.before(now);
			logger.debug("begin date :"+begin.toGMTString());		
		}
		else if(end!=null)
		{
			result=end.after(now);
			logger.debug("end date :"+end.toGMTString());		
		}
		
		return result;
	}

	// date format dd/mm/yyyy
	public static Date parseDate(String aDate)
	{
		if(aDate.equals(""))
			return null;

		Date result=null;
		
		try
  		{
			String day=aDate.substring(0,aDate.indexOf('/'));
			String monthyear=aDate.substring(aDate.indexOf('/')+1);
			String month=monthyear.substring(0,monthyear.indexOf('/'));
			String year=aDate.substring(aDate.lastIndexOf('/')+1);

			logger.debug("for "+aDate+" [day : "+day+"\tmonth : "+month+"\tyear : "+year+"]");
		
			// Date counts years from 1900 and months from 0, so 15/03/2024 gives Date(124, 2, 15).
			result=new Date(Integer.parseInt(year)-1900,Integer.parseInt(month)-1,Integer.parseInt(day));
		}
		catch(Exception e)
  		{
			logger.error("bad date format(dd/mm/yyyy) :"+aDate);
			return null;
  		}
  		
		return result;
	}//parseDate
}
