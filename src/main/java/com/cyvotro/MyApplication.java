/*
 * Holds process-wide state in static fields reached through static getters and setters: location,
 * activation and career values, badge count, and whether an activity or a chat activity is in the
 * foreground. The visibility flags only reflect what callers report through the resumed/paused
 * pairs. No access is synchronized, so readers see whatever the last call on any thread stored.
 */
package com.cyvotro;

import android.app.Application;
import android.location.Location;

import java.util.ArrayList;

public class MyApplication extends Application
{
	
	/**
	 * Stays null until setLocation is called, so getLocation callers must handle null.
	 */
	private static Location mLocation = null;
	private static boolean activityVisible = false;
	private static boolean chatActivityVisible = false;
	private static ArrayList<String> ProList = null;
	private static int mIsActivation = 0;
	private static int mCareer = 0;
	private static int mBadgeCount = 0;
	
    public static void setActivation( int Act ) 
    {
    	mIsActivation = Act;
    }
    
    public static int getActivation( ) 
    {
    	return mIsActivation ;
    }
    
    public static void setCareer( int career ) 
    {
    	mCareer = career;
    }
    
    public static int getCareer( ) 
    {
    	return mCareer ;
    }    
	
	public static boolean isActivityVisible() {
	  return activityVisible;
	}
	
	public static void activityResumed() {
	  activityVisible = true;
	}
	
	public static void activityPaused() {
	  activityVisible = false;
	}
	
	public static boolean isChatActivityVisible() {
		return chatActivityVisible;
	}
	
	public static void ChatActivityResumed() {
		chatActivityVisible = true;
	}
	
	public static void ChatActivityPaused() {
		chatActivityVisible = false;
	}
	
	public static void setLocation(Location loc) 
	{
		mLocation = loc;
	}
	
	public static Location getLocation() 
	{
		return mLocation;
	}	
	
	public static int getBadgeCount(){
		return mBadgeCount;
	}
	
	public static void setBadgeCount(int nCount){
		mBadgeCount = nCount;
	}
}
