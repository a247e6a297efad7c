/*
 * Routes player work and native responses to one worker thread per device-and-channel key. Every
 * public method only queues a task on a single-thread executor, so the map of key to
 * PlayerQueueWaitThread and the slot records are read and changed by tasks that run one at a time,
 * in call order. The offerRunnable overloads first drop entries whose thread is null or no longer
 * alive, then reuse or create the thread for the key and hand it the runnable. sendMessage later
 * forwards a JniResponseBean to the thread for its key, or to every thread of the device for
 * session status.
 */
package com.xc.hdscreen.ui.player;

import android.text.TextUtils;

import com.xc.hdscreen.bean.JniResponseBean;
import com.xc.hdscreen.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayerThreadSingPool {
	/**
	 * Keys are device id followed by channel id, the same form sendMessage builds. Values are
	 * null-checked before use, and entries are removed only during later offers, clear or
	 * session-status messages.
	 */
	private Map<String, PlayerQueueWaitThread> list = Collections.synchronizedMap(new WeakHashMap<String, PlayerQueueWaitThread>(16));
    /**
     * Maps a play slot id to the key last bound to it; read and written only inside executor tasks
     * of the playid overload.
     */
    private Map<Integer,String> switchRecords = new HashMap<Integer,String>();
	private final static int MAX_THREAD = 16;
	private ExecutorService service;
	
	public PlayerThreadSingPool()
	{
		// One thread runs every queued task in submission order, which serialises all updates to
		// both maps.
		service = Executors.newSingleThreadExecutor();
	}
	
	public synchronized void clear()
	{
		// Runs after any offer or message already queued, so those tasks finish before every
		// thread's queue is cleared and the map is emptied.
		service.execute(new Runnable(){

			@Override
			public void run() {
				for(Entry<String, PlayerQueueWaitThread> m:list.entrySet())
				{
					if(m.getValue() != null) m.getValue().clear();
				}
				list.clear();
			}
		});
	}
	
	public synchronized void offerRunnable(final String deviceIdAndChannel,final WaitRunnable runnable,final boolean closePlayer)
	{
		// A null runnable is dropped before anything is queued.
		if(runnable == null) return;
		
		service.execute(new Runnable(){
			@Override
			public void run() {
				LogUtil.debugLog("PlayerThreadSingPool##offerRunnable playerid = %s , list size = %d",deviceIdAndChannel,list.size());
				
				// Dead keys are collected first and removed afterwards, because removing entries
				// while iterating entrySet would break the iteration.
				List<String> deadKey = new ArrayList<String>();
				for(Entry<String, PlayerQueueWaitThread> m:list.entrySet())
				{
					if(m.getValue() != null && m.getValue().isAlive()) continue;
					deadKey.add(m.getKey());
				}
				for(String k:deadKey)
				{
					list.remove(k);
				}
				
				PlayerQueueWaitThread thread = list.get(deviceIdAndChannel);
				if(thread != null)
				{
					// With closePlayer set, the existing thread's queue is cleared before the new
					// runnable is added.
					if(closePlayer) thread.clear();
					// Only a thread currently in Thread.State.RUNNABLE is reused. A thread that is
					// alive but in any other state, such as WAITING or BLOCKED, is dropped from
					// the map and replaced by a new one for this key.
					if(thread.getState() == Thread.State.RUNNABLE)
					{
						thread.offerRunnable(runnable);
						return;
					}
					else
					{
						list.remove(deviceIdAndChannel);
						thread = null;
					}
				}
				
				if(thread == null)
				{
						LogUtil.debugLog("PlayerThreadSingPool##offerRunnable create thread playerid = %s",deviceIdAndChannel);
						thread = new PlayerQueueWaitThread(deviceIdAndChannel);
						list.put(deviceIdAndChannel,thread);
				}
				
				thread.offerRunnable(runnable);				
				LogUtil.debugLog("PlayerThreadSingPool##offerRunnable playerid = %s , offer list size = %d",deviceIdAndChannel,list.size());
			}});
	}
	
	public synchronized void offerRunnable(final String deviceIdAndChannel,final WaitRunnable runnable)
	{
		if(runnable == null) return;
		
		service.execute(new Runnable(){

			@Override
			public void run() {
				LogUtil.debugLog("PlayerThreadSingPool##offerRunnable playerid = %s , list size = %d",deviceIdAndChannel,list.size());
				
				List<String> deadKey = new ArrayList<String>();
				for(Entry<String, PlayerQueueWaitThread> m:list.entrySet())
				{
					if(m.getValue() != null && m.getValue().isAlive()) continue;
					deadKey.add(m.getKey());
				}
				for(String k:deadKey)
				{
					list.remove(k);
				}
				
				PlayerQueueWaitThread thread = list.get(deviceIdAndChannel);
				// Unlike the closePlayer overload, any alive thread is reused whatever its state.
				if(thread != null && !thread.isAlive())
				{
					list.remove(deviceIdAndChannel);
					thread = null;
				}
				
				if(thread == null)
				{
						LogUtil.debugLog("PlayerThreadSingPool##offerRunnable create thread playerid = %s",deviceIdAndChannel);
						thread = new PlayerQueueWaitThread(deviceIdAndChannel);
						list.put(deviceIdAndChannel,thread);
				}
				
				thread.offerRunnable(runnable);
				
				LogUtil.debugLog("PlayerThreadSingPool##offerRunnable playerid = %s , offer list size = %d",deviceIdAndChannel,list.size());
			}});
	}
	
	
	public synchronized void offerRunnable(final String deviceIdAndChannel,final WaitRunnable runnable,final int playid)
	{
		if(runnable == null) return;
		
		service.execute(new Runnable(){

			@Override
			public void run() {
				LogUtil.debugLog("PlayerThreadSingPool##offerRunnable playerid = %s , list size = %d",deviceIdAndChannel,list.size());
				
				// Reuse the thread previously bound to this play slot, if still running
				String key = switchRecords.get(playid);
				if(!TextUtils.isEmpty(key))
				{
					PlayerQueueWaitThread thr = list.get(key);
					if(thr != null)
					{
						// The slot's thread is reused only while RUNNABLE. Otherwise the slot
						// record is dropped and the normal lookup below runs.
						if(thr.getState() == Thread.State.RUNNABLE)
						{
							LogUtil.debugLog("PlayerThreadSingPool##offerRunnable switchrevord dev = %s,playid = %d",deviceIdAndChannel,playid);
							thr.offerRunnable(runnable);
							// Re-keys the reused thread under the new key and points the slot
							// record at the new key.
							list.remove(key);
							list.put(deviceIdAndChannel, thr);
							switchRecords.put(playid, deviceIdAndChannel);
							return;
						}
					}
					
					switchRecords.remove(playid);
				}

				// The reuse path returns before this pruning, so dead entries are removed only
				// when no running thread was found for the slot.
				List<String> deadKey = new ArrayList<String>();
				for(Entry<String, PlayerQueueWaitThread> m:list.entrySet())
				{
					if(m.getValue() != null && m.getValue().isAlive()) continue;
					deadKey.add(m.getKey());
				}
				for(String k:deadKey)
				{
					list.remove(k);
				}
				
				PlayerQueueWaitThread thread = list.get(deviceIdAndChannel);
				if(thread != null && !thread.isAlive())
				{
					list.remove(deviceIdAndChannel);
					thread = null;
				}
				
				if(thread == null)
				{
					LogUtil.debugLog("PlayerThreadSingPool##offerRunnable create thread playerid = %s",deviceIdAndChannel);
					thread = new PlayerQueueWaitThread(deviceIdAndChannel);
					list.put(deviceIdAndChannel,thread);
				}
				
				// Binds the slot to this key, so the next call with the same playid can take over
				// this thread even if the device key changes.
				switchRecords.put(playid, deviceIdAndChannel);
				thread.offerRunnable(runnable);
				
				LogUtil.debugLog("PlayerThreadSingPool##offerRunnable playerid = %s , offer list size = %d",deviceIdAndChannel,list.size());
			}});
	}

	
	public synchronized void sendMessage(final JniResponseBean msg)
	{
		if(msg == null) return;
		
		service.execute(new Runnable(){
			@Override
			public void run() {
				// Same key form as offerRunnable; it is empty only when both ids are empty
				// strings.
				final String deviceidchannel = msg.getDeviceId() + msg.getChannelId();
				if(TextUtils.isEmpty(deviceidchannel)) return;
				PlayerQueueWaitThread soft;
				
				LogUtil.debugLog("PlayerThreadSingPool##sendMessage playerid = %s , msg = %s",deviceidchannel,msg);
				
				{
					// Session status applies to every channel of the device
					if("session_status".equals(msg.getType()))
					{
						List<String> deadKey = new ArrayList<String>();
						for(Entry<String, PlayerQueueWaitThread> m:list.entrySet())
						{
							// A prefix match on the device id reaches every channel key of that
							// device. Dead entries found here are removed after the loop.
							if(m.getKey().startsWith(msg.getDeviceId())) 
							{
								LogUtil.debugLog("PlayerThreadSingPool##sendMessage for playerid = %s",m.getKey());
								if(m.getValue() != null && m.getValue().isAlive()) 
								{
									LogUtil.debugLog("PlayerThreadSingPool##sendMessage for playerid = %s send value threadid = %s",m.getKey(),""+m.getValue().getId());
									m.getValue().sendMessage(msg);
									LogUtil.debugLog("PlayerThreadSingPool##sendMessage for playerid = %s send value222",m.getKey());
								}
								else
									deadKey.add(m.getKey());
							}
						}
						for(String k:deadKey)
						{
							list.remove(k);
						}
					}
					else
					{
						// Other message types go only to the exact key, and are dropped silently
						// when no thread is registered for it.
						soft = list.get(deviceidchannel);
						if(soft != null) soft.sendMessage(msg);
					}
					
					LogUtil.debugLog("PlayerThreadSingPool##sendMessage list size = %d",list.size());
				}
			}
		});	
	}
}
