/*
 * Singleton that keeps one single-thread executor per player id, so PlayerWorkerRunnable tasks for
 * one player run one at a time in submission order while different players run in parallel. Tasks
 * offered with removeLast true are remembered through a soft reference as that player's latest
 * task, and sendMessage routes a response by numeric player id to that task.
 */
package com.xc.hdscreen.ui.player;

import com.xc.hdscreen.bean.JniResponseBean;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayerThreadPool {
    private static PlayerThreadPool instance;
    private Map<String,ExecutorService> threads;
    private Map<String, SoftReference<PlayerWorkerRunnable>> list;
    /**
     * Only the initial capacity of the threads map, not a limit on the number of executors.
     */
    private final static int MAX_THREAD = 16;

    public static final PlayerThreadPool getInstance(){
        synchronized(PlayerThreadPool.class){
            if(instance == null){
                instance = new PlayerThreadPool();
            }
        }
        return instance;
    }

    public PlayerThreadPool(){
        threads = new HashMap<>(MAX_THREAD);
        list = new HashMap<>();
    }

    /**
     * With removeLast true, r replaces the remembered task before it is queued, so responses from
     * then on go to r; with false the earlier one stays. The soft reference lets the collector
     * drop it under memory pressure, after which responses are ignored.
     */
    public void offerRunnable(boolean removeLast, PlayerWorkerRunnable r){
        if(r != null){
            String playerId = r.getPlayerId();
            // One single-thread executor is kept per player in threads, so order between
            // calls for that player is kept.
            ExecutorService exec = threads.get(playerId);
            if(exec == null){
                exec = Executors.newSingleThreadExecutor();
                threads.put(playerId, exec);
            }
            if(removeLast){
                list.put(r.getPlayerId(), new SoftReference<PlayerWorkerRunnable>(r));
            }
            exec.execute(r);
        }
    }

    public void offerRunnable(PlayerWorkerRunnable r){
        offerRunnable(false, r);
    }

    /**
     * The int id is turned into a string to match the keys from getPlayerId; with no remembered
     * task, or one already collected, the response is dropped.
     */
    public void sendMessage(JniResponseBean msg , int playerid){
        if(msg != null){
            String playerId = String.valueOf(playerid);
            SoftReference<PlayerWorkerRunnable> soft = list.get(playerId);
            if(soft != null){
                PlayerWorkerRunnable pr = soft.get();
                if(pr != null){
                    pr.sendMessage(msg);
                }
            }
        }
    }
}
