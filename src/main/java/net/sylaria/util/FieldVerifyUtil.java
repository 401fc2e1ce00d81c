/*
 * Static checks for form input: character counts, inclusive integer and floating-point ranges, an
 * e-mail pattern and a resident ID number, plus a label for the two verification expression types.
 * Every check except isValidEmail returns null on success and a message string on failure.
 * checkIdCard turns a 15-character number into 17 digits, then checks the birth date through
 * isValidDate, which runs isValidYear, isValidMonth and isValidDay before applying the day limit
 * for each month. For 18-character input it also compares the last character with a weighted
 * mod-11 check character.
 */
package net.sylaria.util;

import java.util.regex.Pattern;

public class FieldVerifyUtil
{
	public final static int EXPRESSION_TYPE_FUNCTION = 1;
	public final static int EXPRESSION_TYPE_REGULAR = 2;

	private final static String EXP_EMAIL="^([a-zA-Z0-9_-])+(\\.[a-zA-Z0-9_-]+)*@([a-zA-Z0-9_-])+(\\.[a-zA-Z0-9_-]+)*$";

	/**
	 * One weight for each of the 17 leading digits, applied in order by checkIdCard.
	 */
	private static final int[] Wi = new int[]
    {
    7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9,
    10, 5, 8, 4, 2}; //加权因子

  /**
   * Indexed by the weighted sum mod 11, so all 11 possible remainders have an entry.
   */
  private static final String[] arrVerifyCode = new String[]
       {
       "1", "0", "x", "9", "8", "7", "6", "5", "4", "3", "2"}; //校验码对应值

	public FieldVerifyUtil()
	{
	}

	//验证表单字段输入合法性的两种类型
	public static String getVerifyExpType(int type)
	{
		if (type == EXPRESSION_TYPE_FUNCTION)
		{
			return "函数";
		}
		else if (type == EXPRESSION_TYPE_REGULAR)
		{
			return "正则表达式";
		}
		else
		{
			return "错误类型";
		}
	}

  //限制输入字段的字符个数，返回null表示输入的字符数合法
	public static String validCharCount(String value, int min, int max)
	{
		// A min or max of 0 or less turns that bound off. value must be non-null.
		if (min > 0 && value.length() < min)
		{
			return "小于" + min + "个字符";
		}
		else if (max > 0 && value.length() > max)
		{
			return "大于" + max+ "个字符";
		}
		return null;
	}

	//验证数字值大小的范围
	public static String validNumericRange(long value, long min, long max)
	{
		// Both bounds are inclusive, and the lower bound is checked first.
		if (value < min)
		{
			return "小于指定值" + min;
		}
		else if (value > max)
		{
			return "大于指定值" + max;
		}
		return null;
	}

	//验证数字值大小的下限
	public static String validNumericRange1(long value, long min)
	{
		if (value < min)
		{
			return "小于指定值" + min;
		}
		return null;
	}

	//验证数字值大小的上限
	public static String validNumericRange2(long value, long max)
	{
		if (value > max)
		{
			return "大于指定值" + max;
		}
		return null;
	}

	//验证浮点值大小的范围
	public static String validFloatRange(double value, double min, double max)
	{
		// A NaN value fails both comparisons and so returns null.
		if (value < min)
		{
			return "小于指定值" + min;
		}
		else if (value > max)
		{
			return "大于指定值" + max;
		}
		return null;
	}

	//验证浮点值大小的下限
	public static String validFloatRange1(double value, double min)
	{
		if (value < min)
		{
			return "小于指定值" + min;
		}
		return null;
	}

	//验证浮点值大小的上限
	public static String validFloatRange2(double value, double max)
	{
		if (value > max)
		{
			return "大于指定值" + max;
		}
		return null;
	}

  //验证EMail地址的合法性
  public static boolean isValidEmail(String value)
  {
    return  Pattern.matches(EXP_EMAIL,value);
  }

  //验证身份证合法性
  public static String checkIdCard(String strNumber)
  {
    String message=null;
    if (strNumber.length() != 15 && strNumber.length() != 18) {
      return "填写的身份证号码长度不正确，请重新填写!";
    }

    String ai;
    if (strNumber.length() == 18) {
      ai = strNumber.substring(0, 17);
    }
    else {
      // Inserts "19" after the six-digit prefix, so a 15-character number becomes 17 digits whose
      // year starts at index 6.
      ai = strNumber.substring(0, 6) + "19" + strNumber.substring(6);
    }
    // Only the first 17 characters are tested. An 18th character such as 'X' is left for the
    // check-character comparison.
    if (!StringTools.isInteger(ai)) {
      return "身份证号码数字字符串不正确，请重新填写!";
    }

    String strYear = ai.substring(6, 10);
    String strMonth = ai.substring(10, 12);
    String strDay = ai.substring(12, 14);
    if ( (message = FieldVerifyUtil.isValidDate(strYear, strMonth, strDay)) != null) {
      return message;
    }

    int TotalmulAiWi = 0;
    // Example: if the weighted sum is 100, then 100 % 11 = 1 and the check character is "0".
    for (int k = 0; k < 17; k++) {
      TotalmulAiWi = TotalmulAiWi +
                     Integer.parseInt(ai.substring(k, k + 1)) *
                     Wi[k];
    }
    int modValue = TotalmulAiWi % 11;
    String strVerifyCode = arrVerifyCode[modValue];
    ai = ai + strVerifyCode;

    if (strNumber.length() == 18)
    {
      // Compared ignoring case, so a final 'X' or 'x' both pass. A 15-character number has no
      // check character and skips this step.
      if (!strNumber.equalsIgnoreCase(ai))
      {
        return "身份证号码" + strNumber + "与正确的号码" + ai + "不一致，请重新填写!";
      }
    }

    return null;
  }

  private static String isValidYear(String psYear){
    if (psYear==null||psYear.equals("")) return "身份证号码出生日期中年份为空，请重新填写!";
    if (!StringTools.isInteger(psYear))
      return "身份证号码出生日期中年份必须为数字，请重新填写!";
    int nYear = Integer.parseInt(psYear, 10);
    // Accepts any value from 0 through 9999. Leading zeros parse, so "0000" passes.
    if (0 <= nYear && 9999 >= nYear)
    {
      return null;
    }
    else
    {
      return nYear+"身份证号码出生日期中年份必须为正常的正整数，请重新填写!";
    }
  }

	private static boolean isValidMonth(String psMonth)
	{
		if (psMonth == null)
    {
			return false;
    }
		if (!StringTools.isInteger(psMonth))
		{
			return false;
		}
		int nMonth = Integer.parseInt(psMonth, 10);
		if (1 <= nMonth && 12 >= nMonth)
    {
			return true;
    }
    else
    {
      return false;
    }
  }

  private static boolean isValidDay(String psDay)
	{
		if ( !StringTools.isInteger(psDay))
		{
			return false;
		}
		int nDay = Integer.parseInt(psDay, 10);
		// Allows 0 here; isValidDate later rejects it with its own 1 to 31 check.
		if (0 <= nDay && 31 >= nDay)
    {
			return true;
    }
    else
    {
			return false;
		}
	}

	private static String isValidDate(String psYear, String psMonth, String psDay)
	{
		int nYear;
		int nMonth;
		int nDay;
    String message=null;

		if (psYear == null || psMonth == null || psDay == null)
    {
			return "日期格式错误";
    }
    else if ( (message = FieldVerifyUtil.isValidYear(psYear)) !=null)
    {
      return message;
    }
    else if ( !FieldVerifyUtil.isValidMonth(psMonth))
		{
			return "月份格式错误";
		}
		else if ( !FieldVerifyUtil.isValidDay(psDay))
		{
			return "日格式错误";
		}
		else
		{
			nYear = Integer.parseInt(psYear, 10);
			nMonth = Integer.parseInt(psMonth, 10);
			nDay = Integer.parseInt(psDay, 10);
			if (1 <= nDay && 31 >= nDay)
			{
				if (2 == nMonth)
				{
					// Leap years are multiples of 400, or multiples of 4 that are not multiples of
					// 100. So 2000 allows 29 February and 1900 does not.
					if (nYear % 400 == 0 || (nYear % 4 == 0 && nYear % 100 != 0)) //是闰年
					{
						if (1 <= nDay && 29 >= nDay)
						{
							return null;
						}
						else
              return "日格式错误，闰年2月日数值在1-29之间";
					}
					else
					{
						if (1 <= nDay && 28 >= nDay)
						{
							return null;
						}
						else
						{
							return "日格式错误，非闰年2月日数值在1-28之间";
						}
					}
				}
				else if (1 == nMonth || 3 == nMonth || 5 == nMonth || 7 == nMonth || 8 == nMonth || 10 == nMonth || 12 == nMonth)
				{
					if (1 <= nDay && 31 >= nDay)
          {
						return null;
          }
          else
					{
						return "日格式错误，数值在1-31之间";
					}
				}
				else
				{
					// April, June, September and November fall through to here with a limit of 30.
					if (1 <= nDay && 30 >= nDay)
					{
						return null;
					}
					else
					{
						return "日格式错误";
					}
				}
			}
			else
			{
				return "日格式错误，数值不在1-31之间";
			}
		}
	}
  public static void main(String args[]) throws Exception
  {
  }
}
