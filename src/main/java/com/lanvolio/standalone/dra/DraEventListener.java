/*
 * Receives the control callbacks and decoded text events that Dra2JniLib forwards for play, live
 * and search instances.
 */
package com.lanvolio.standalone.dra;

public interface DraEventListener
{
	void playCallback( long instance , int type , int status);
	void liveCallback( long instance , int type , int status);
	void liveEvent(long instance, int type, int status, String data);
	void searchCallback( long instance , int type , int status);
	void playEvent(long instance, int type, int status, String data);
}
