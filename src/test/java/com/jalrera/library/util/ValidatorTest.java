/*
 * Pins the rules of Validator.isMobile and Validator.isPassword with accepted and rejected
 * samples.
 */
package com.jalrera.library.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidatorTest {
    @Test
    public void mobileIsElevenDigitsFrom13To19() {
        assertTrue(Validator.isMobile("13800000000"));
        assertTrue(Validator.isMobile("19912345678"));
        // Rejects null and empty input, a second digit of 2, ten and twelve digits, a letter, and
        // a leading space, so input is not trimmed.
        for (String s : new String[]{null, "", "12800000000", "1380000000", "138000000000", "1380000000a", " 13800000000"}) {
            assertFalse(s, Validator.isMobile(s));
        }
    }

    @Test
    public void passwordIsSixToSixteenLettersOrDigits() {
        assertTrue(Validator.isPassword("888888"));
        assertTrue(Validator.isPassword("Abcdefgh12345678"));
        // Rejects null, five and seventeen characters, a space, an underscore, and non-ASCII
        // characters.
        for (String s : new String[]{null, "abc12", "Abcdefgh123456789", "abc 1234", "abc_1234", "密码密码密码"}) {
            assertFalse(s, Validator.isPassword(s));
        }
    }
}
