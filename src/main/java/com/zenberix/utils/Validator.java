/*
 * Null-safe checks, overloaded by argument type.
 */
package com.zenberix.utils;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;

public class Validator {

	public static boolean notEmpty(String value) {
		
		return value != null && value.length() != 0;
	}

	public static boolean notEmpty(Collection t) {
		
		return t != null && t.size() != 0;
	}

	public static boolean notEmpty(Object[] t) {
		
		return t != null && t.length != 0;
	}
	
	public static boolean isPositive(int a){
		
		// Zero also passes.
		return a >= 0;
	}
	
	/**
	 * A Date or Timestamp has no length, so only null fails.
	 */
	public static boolean notEmpty(Date t) {
		
		return t != null;
	}
	
	public static boolean notEmpty(Timestamp t) {
		
		return t != null;
	}
}
