package com.bravara;

import com.cysavio.meat.BBAnalytics;
import com.cysavio.meat.BBApplication;

public class MainApplication extends BBApplication  {
	
	// Change the value to change environments
	public static final Environment ENVIRONMENT = Environment.RELEASE;   // Choose 'Environment.TEST' for Test,
																	    // Choose 'Environment.RELEASE' for production
	
	@Override
	public void onCreate() {
		super.onCreate();   
		// Analytics opt-ins run after super.onCreate, once the base application setup has
		// finished.
		BBAnalytics.getInstance(this).optIn(4);   
		BBAnalytics.getInstance(this).optIn(1);
	}

	/**
	 * ENVIRONMENT selects the home and CMS hosts: RELEASE gives production, and any other value
	 * gives the UAT hosts.
	 */
	public enum Environment{
		TEST, RELEASE, S2S
	}

}
