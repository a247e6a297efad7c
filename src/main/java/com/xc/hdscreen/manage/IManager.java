/*
 * Contract for managers that must receive an Android Context before use.
 */
package com.xc.hdscreen.manage;

import android.content.Context;

public interface IManager {
	public abstract void init(Context ctx);
}
