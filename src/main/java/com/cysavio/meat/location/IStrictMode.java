package com.cysavio.meat.location;

/**
 * Enables the Android StrictMode system
 */
public interface IStrictMode {
	/**
	 * Implementations turn on Android StrictMode checks. There is no other contract.
	 */
	public void enableStrictMode(); 
}
