package com.lanvolio.standalone.dra;

/**
 * The callbacks arrive on whichever thread native code calls them from.
 */
public interface DraEventListener
{
	void playCallback( long instance , int cb , int ch_);
	void liveCallback( long instance , int cb , int ch_);
	void liveEvent(long instance, int cb, int ch, String data);
	void searchCallback( long instance , int cb , int ch_);
	void playEvent(long instance, int cb, int ch, String data);
}
