/*
 * Declares no fields and no methods.
 */
package com.lanvofen.android.ferace.entity;

public class PlanHistoryBean {
}
