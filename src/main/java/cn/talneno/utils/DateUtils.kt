/*
 * Formats and parses date strings with SimpleDateFormat in the default locale and time zone. Most
 * helpers read a "yyyy-MM-dd HH:mm:ss" input, build a Date, and re-format it with a display
 * pattern. The ones with try blocks return "" or null instead of throwing on bad input. The two
 * day-only helpers form a round trip on "yyyy-MM-dd".
 */
package cn.talneno.utils

import java.text.SimpleDateFormat
import java.util.Date

class DateUtils {
   companion object {
       fun getBirthDay(date: Date): String {
           val dateFormat = SimpleDateFormat("yyyy-MM-dd")
           return dateFormat.format(date)
       }

       /**
        * Unlike the other parsers, a string that does not match "yyyy-MM-dd" throws ParseException
        * to the caller.
        */
       fun getBitthDayDate(string: String): Date {

           val dateFormat = SimpleDateFormat("yyyy-MM-dd")
           return dateFormat.parse(string)!!
       }

       fun getMonthDayTimeString(string: String): String {
           try {
               val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
               val date = sdf.parse(string)
               // Dates in the current year drop the year, for example 05月01日 08:30; other years
               // keep it as yyyy年MM月dd日 HH:mm.
               var dateFormatString = "MM月dd日 HH:mm"
               // Date.year is offset from 1900 on both sides, so comparing them still compares
               // calendar years.
               if (date.year != Date().year) {
                   dateFormatString = "yyyy年MM月dd日 HH:mm"
               }
               val dateFormat = SimpleDateFormat(dateFormatString)
               return dateFormat.format(date)
           } catch (e: Exception) {
               return ""
           }
       }

       fun getYearMonthDayHourMinuteString(string: String): String {
           try {
               val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
               val date = sdf.parse(string)
               val dateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm")
               return dateFormat.format(date)
           } catch (e: Exception) {
               return ""
           }
       }

       fun getHourMinuteString(string: String): String {
           try {
               val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
               val date = sdf.parse(string)
               val dateFormat = SimpleDateFormat("HH:mm")
               return dateFormat.format(date)
           } catch (e: Exception) {
               return ""
           }
       }

       /**
        * The separator is placed unquoted inside the pattern, so "/" gives yyyy/MM/dd HH:mm.
        * Letters in it would act as pattern letters, and invalid ones throw, which returns "".
        */
       fun getYMHMString(string: String, separator: String = "-"): String {
           try {
               val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
               val date = sdf.parse(string)!!
               var dateFormatString = "yyyy${separator}MM${separator}dd HH:mm"
               val dateFormat = SimpleDateFormat(dateFormatString)
               return dateFormat.format(date)
           } catch (e: Exception) {
               return ""
           }
       }

       /**
        * Returns null instead of "" on failure, so callers can tell a parse error from a result.
        */
       fun getDate(string: String): Date? {
           try {
               val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
               return sdf.parse(string)
           } catch (e: Exception) {
               return null
           }
       }
   }
}
