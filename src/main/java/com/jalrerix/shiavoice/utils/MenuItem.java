/*
 * Holds one menu entry: its title, image id, the Intent to start and whether the parent should
 * finish.
 */
package com.jalrerix.shiavoice.utils;

import android.content.Intent;

public class MenuItem {
	public String title;
	public int imgid;
	public Intent intent;
	public boolean finishparent;
	
	public MenuItem(String title, int imgid, boolean finishparent, Intent intent) {
		this.title = title;
		this.imgid = imgid;
		this.intent = intent;
		this.finishparent = finishparent;
	}
}
