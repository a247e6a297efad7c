/*
 * Base for a player task that works in up to two steps and, after each step, waits for a matching
 * native response. run calls runWork, then blocks on the shared static lock for up to five seconds
 * unless a message has already arrived, then passes any received message to runMsgCallback.
 * sendMessage, called from another thread, stores an accepted message and notifies the lock.
 * Subclasses decide which messages count and whether to go on to the next step.
 */
package com.xc.hdscreen.ui.player;

import com.xc.hdscreen.bean.JniResponseBean;
import com.xc.hdscreen.utils.LogUtil;

public abstract class PlayerWorkerRunnable implements Runnable{
	private static final String TAG = "PlayerWorkerRunnable";
	/**
	 * Static, so all instances wait and notify on one monitor.
	 */
	public static Object lock = new Object();
	
	private final static int LOCK_TIME_OUT = 5000;

	private String playerId;
	private String deviceId;
	private JniResponseBean nativeMsg;
	
	public void sendMessage(JniResponseBean msg)
	{
		if(msg != null) 
		{
			LogUtil.debugLog("PlayerWorkerRunnable##sendMessage msg = %s",msg.toString());
			// Messages for another device are ignored; with the single-argument constructor only
			// messages whose device id equals "" match.
			if(msg.getDeviceId().equals(deviceId))
			{				
				if(isShouldMsg(msg))
				{
					nativeMsg = msg;
					workRunOver();
				}
			}
		}
	}
	
	private void workRunOver()
	{
		synchronized(lock)
		{
			LogUtil.debugLog("PlayerWorkerRunnable##workRunOver thread name = %s,thread id = %d",Thread.currentThread().getName(),Thread.currentThread().getId());
	    	lock.notify();
		}
	}		

	public void run()
	{
		try
		{	
			// Example: runWork(0) returns true, a message arrives within 5000 ms, and
			// runMsgCallback(msg, 0) returns true, so step 1 runs. A false from either method ends
			// the loop.
			for(int i = 0;i < 2;i++)
			{
				LogUtil.debugLog("PlayerWorkerRunnable##run start for step = %d",i);
				if(runWork(i) == false) break;
				
				LogUtil.debugLog("PlayerWorkerRunnable##run wait thread name = %s,thread id = %d",Thread.currentThread().getName(),Thread.currentThread().getId());
				LogUtil.debugLog("PlayerWorkerRunnable##run wait step = %d",i);
				
				// Wait for the native response unless it has already arrived
				if((nativeMsg == null || !isShouldMsg(nativeMsg)))
				{
					synchronized(lock)
					{
						lock.wait(LOCK_TIME_OUT);
						LogUtil.debugLog("PlayerWorkerRunnable##run wait");
					}
					LogUtil.debugLog("PlayerWorkerRunnable##run wait outside");
				}
				
				// After a timeout nativeMsg is still null, so the callback is skipped and the loop
				// goes on to the next step.
				if(nativeMsg != null)
				{
					LogUtil.debugLog("PlayerWorkerRunnable##run msg step = %d,msg = %s",i,nativeMsg.toString());
					
					if(!runMsgCallback(nativeMsg,i)) 
					{
						// Cleared in both branches so the next step waits for a fresh response.
						nativeMsg = null;
						break;
					}
					else
					{
						nativeMsg = null;
					}
				}

			}
			LogUtil.debugLog("PlayerWorkerRunnable##run over");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public PlayerWorkerRunnable(String playerId,String deviceId)
	{
		this.playerId = playerId;
		this.deviceId = deviceId;
	}
	
	public PlayerWorkerRunnable(String playerId)
	{
		this.playerId = playerId;
		this.deviceId = "";
	}
	
	public String getDeviceId()
	{
		return deviceId;
	}
	
	public String getPlayerId()
	{
		return playerId;
	}
	
	public boolean isShouldMsg(JniResponseBean msg)
	{
		// The default accepts nothing, so sendMessage never stores a message unless a subclass
		// overrides this.
		return false;	
	}
	
	public boolean runMsgCallback(JniResponseBean msg,int step)
	{
		return false;
	}
	
	public boolean runWork(int step)
	{
		LogUtil.debugLog("PlayerQueueWaitThread##runWork start workContent step = %d",step);
		workContent();
		LogUtil.debugLog("PlayerQueueWaitThread##runWork stop workContent step = %d",step);
		// The default returns false, so run stops after the first workContent call without
		// waiting.
		return false;
	}
	
	public abstract void workContent();
	
	public void error()
	{
	}
}
