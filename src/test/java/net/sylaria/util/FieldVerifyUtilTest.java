/*
 * Checks FieldVerifyUtil's validators, which return null when the input passes and a message
 * otherwise. The cases are 15- and 18-digit ID card numbers, email addresses, character-count
 * limits and numeric ranges.
 */
package net.sylaria.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class FieldVerifyUtilTest {
	@Test
	public void idCards() {
		// An 18-digit number passes with its check character in either case, and a 15-digit number
		// passes too.
		assertNull(FieldVerifyUtil.checkIdCard("11010519491231002X"));
		assertNull(FieldVerifyUtil.checkIdCard("11010519491231002x"));
		assertNull(FieldVerifyUtil.checkIdCard("110105491231002"));
		// A wrong last character is not reported as an error; the message contains the number with
		// the correct check character, x.
		assertTrue(FieldVerifyUtil.checkIdCard("110105194912310021").contains("11010519491231002x"));
		assertEquals("填写的身份证号码长度不正确，请重新填写!", FieldVerifyUtil.checkIdCard("1234"));
		assertEquals("身份证号码数字字符串不正确，请重新填写!", FieldVerifyUtil.checkIdCard("1101051949123100AX"));
		// 1900 is not a leap year (divisible by 100 but not 400), so 29 February fails. 2000 is a
		// leap year, so only 30 February fails, with the leap-year message.
		assertEquals("日格式错误，非闰年2月日数值在1-28之间", FieldVerifyUtil.checkIdCard("110105190002290021"));
		assertEquals("日格式错误，闰年2月日数值在1-29之间", FieldVerifyUtil.checkIdCard("110105200002300021"));
		// April has 30 days, so the 31st fails. Months 13 and 00 fail the month check.
		assertEquals("日格式错误", FieldVerifyUtil.checkIdCard("110105194904310021"));
		assertEquals("月份格式错误", FieldVerifyUtil.checkIdCard("110105194913010021"));
		assertEquals("月份格式错误", FieldVerifyUtil.checkIdCard("110105194900150021"));
	}

	@Test
	public void emailAndCounts() {
		assertTrue(FieldVerifyUtil.isValidEmail("a.b-c@mail.example.cn"));
		assertFalse(FieldVerifyUtil.isValidEmail("a@@b"));
		assertEquals("小于3个字符", FieldVerifyUtil.validCharCount("ab", 3, 5));
		assertEquals("大于5个字符", FieldVerifyUtil.validCharCount("abcdef", 3, 5));
		// Limits of 0 and 0 turn the count check off.
		assertNull(FieldVerifyUtil.validCharCount("abcdef", 0, 0));
	}

	@Test
	public void ranges() {
		assertEquals("小于指定值2", FieldVerifyUtil.validNumericRange(1, 2, 5));
		assertEquals("大于指定值5", FieldVerifyUtil.validNumericRange(6, 2, 5));
		// Bounds are inclusive: 5 within 2..5 passes, as does 1.5 against a lower bound of 1.5.
		assertNull(FieldVerifyUtil.validNumericRange(5, 2, 5));
		// The 1 variants check only the lower bound and the 2 variants only the upper bound.
		assertEquals("小于指定值2", FieldVerifyUtil.validNumericRange1(1, 2));
		assertEquals("大于指定值5", FieldVerifyUtil.validNumericRange2(6, 5));
		assertEquals("小于指定值1.5", FieldVerifyUtil.validFloatRange(1.4, 1.5, 2.5));
		assertEquals("大于指定值2.5", FieldVerifyUtil.validFloatRange(2.6, 1.5, 2.5));
		assertNull(FieldVerifyUtil.validFloatRange1(1.5, 1.5));
		assertEquals("大于指定值2.5", FieldVerifyUtil.validFloatRange2(2.6, 2.5));
	}
}
