/*
 * Stand-in for the CustomAdapter of the com.custom.vg.list flow-layout list library, written from
 * this app's calls (UserTagAdapter); it is not the library's code.
 */
package com.custom.vg.list;

import android.view.View;
import android.view.ViewGroup;

public abstract class CustomAdapter {

	public abstract int getCount();

	public abstract Object getItem(int position);

	public abstract long getItemId(int position);

	public abstract View getView(int position, View convertView, ViewGroup parent);
}
