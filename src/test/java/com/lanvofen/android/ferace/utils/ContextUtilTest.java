package com.lanvofen.android.ferace.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The number rules the sport screens rest on: lenient parsing and two-decimal, locale-free text. */
public class ContextUtilTest {

    @Test
    public void parsesLenientlyAndFormatsTwoDecimals() {
        assertEquals(12, ContextUtil.toInt(" 12 "));
        assertEquals(12, ContextUtil.toInt("12.7"));
        assertEquals(0, ContextUtil.toInt(null));
        assertEquals(10000, ContextUtil.toInt("--", 10000));
        assertEquals(0.0, ContextUtil.toDouble("n/a"), 0);
        assertEquals("5.20", ContextUtil.getKm(5200));
        assertEquals("3.46", ContextUtil.getXiaoshu2String(3.456));
        assertEquals("0.00", ContextUtil.getXiaoshu2String(Double.NaN));
        assertEquals(25f, ContextUtil.getPercentage(1, 4), 0);
        assertEquals(0f, ContextUtil.getPercentage(3, 0), 0);
    }
}
