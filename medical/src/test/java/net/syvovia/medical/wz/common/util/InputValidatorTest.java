/*
 * Unit tests that pin the rules of InputValidator and the identity-number helpers of Common: the
 * accepted phone, email and identity formats, upper length bounds that are strict and let null
 * pass, and sex and birthday read from an identity number with fallbacks for short or null input.
 */
package net.syvovia.medical.wz.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InputValidatorTest {

    @Test
    public void phoneEmailAndIdentityFormats() {
        assertTrue(InputValidator.isPhone("13912345678"));
        // A number beginning with 12 must fail, and so must an otherwise valid number with a
        // country-code prefix.
        assertFalse(InputValidator.isPhone("12912345678"));
        assertFalse(InputValidator.isPhone("+8613912345678"));
        assertTrue(InputValidator.isEmail("zhang3@example.com.cn"));
        // A dot in the local part must fail, and so must a domain with no dot.
        assertFalse(InputValidator.isEmail("zhang.san@example.com"));
        assertFalse(InputValidator.isEmail("zhang3@localhost"));
        assertTrue(InputValidator.isIdCard("11010119900307452X"));
        // This differs from the accepted number only in month 13 (digits 11 and 12), so the birth
        // date is checked; the next case fails for a leading 0.
        assertFalse(InputValidator.isIdCard("110101199013074527"));
        assertFalse(InputValidator.isIdCard("010101199003074527"));
        assertFalse(InputValidator.isIdCard(null));
    }

    @Test
    public void lengthLimitsAreStrictAndNullPasses() {
        // Each bound is exclusive: for lengthLessVar40, 39 characters pass and exactly 40 fail.
        assertTrue(InputValidator.lengthLessVar40(repeat(39)));
        assertFalse(InputValidator.lengthLessVar40(repeat(40)));
        assertTrue(InputValidator.lengthLessVar290(repeat(289)));
        assertFalse(InputValidator.lengthLessVar290(repeat(290)));
        assertFalse(InputValidator.lengthLessVar990(repeat(990)));
        assertTrue(InputValidator.lengthLessVar990(null));
    }

    @Test
    public void sexAndBirthdayComeFromTheIdentityNumber() {
        // These two numbers differ only in the 17th digit: 1 gives sex 1 and 2 gives 0; digits 7
        // to 14, 19900307, give 1990-03-07.
        assertEquals(1, Common.getSexByIdentity("110101199003074517"));
        assertEquals(0, Common.getSexByIdentity("110101199003074527"));
        assertEquals("1990-03-07", Common.getBirthdayByIdentity("110101199003074527"));
        // A 10-character number gives sex 0, and a null number gives an empty birthday.
        assertEquals(0, Common.getSexByIdentity("1101011990"));
        assertEquals("", Common.getBirthdayByIdentity(null));
    }

    private static String repeat(int n) {
        // A new char array holds n NUL characters; each one is replaced by 'x'.
        return new String(new char[n]).replace('\0', 'x');
    }
}
