package com.zenberix.utils;

import java.util.ArrayList;
import java.util.List;

/** An object that represent a user */

public class User {
	private String userName;
	private float money;
	private List<String> powers;
	
	/** Creates an instance of User with a name,money and unlocked powers */
	
	public User(String userName,float money,String powers) {
		super();
		this.userName = userName;
		this.money = money;
		this.powers = new ArrayList<String>();
		// Null or empty input leaves no powers. Otherwise the colon-separated string is split.
		if(powers==null||powers.equals(""))return;
		for(String s:powers.split(":"))this.powers.add(s);
	}
	
	/** Get the user name */
	public String getUserName() {
		return userName;
	}
	
	/** Get user money */
	public float getMoney() {
		return money;
	}
	
	/** Get user unlocked powers */
	public List<String> getPowers() {
		// Returns the stored list itself, so changes made by callers alter this user.
		return powers;
	}
	
	/** Get a String with the given power followed by all the user powers */
	public String addPower(String power){
		// Builds a string only and leaves the list unchanged. With powers [a, b], addPower("c")
		// gives "c:a:b".
		for(String p:powers){
			power+=":";
			power+=p;
		}
		return power;
	}
	
	/** Get a String with the user powers (used for storage) */
	public String getPowersString(){
		// Inverse of the constructor's parsing: [a, b] gives "a:b", and no powers gives "".
		String result="";
		boolean separatorNeeded=false;
		for(String p:powers){
			if(separatorNeeded)result+=":";
			else separatorNeeded=true;
			result+=p;
		}
		return result;
	}
}
