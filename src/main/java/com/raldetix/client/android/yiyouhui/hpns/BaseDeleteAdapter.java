/*
 * Base for cursor lists that have a batch delete mode; subclasses read the flag and the map when
 * they bind rows.
 */
package com.raldetix.client.android.yiyouhui.hpns;

import java.util.HashMap;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

/**
 * 可批量删除的列表适配器：记录批量模式和每条消息（按 _id）的勾选状态。
 */
public abstract class BaseDeleteAdapter extends CursorAdapter {

	protected boolean mIsBatchMode = false;
	/**
	 * Filled by subclasses; emptied whenever batch mode is switched off.
	 */
	protected HashMap<String, Boolean> mBatchMap = new HashMap<String, Boolean>();

	public BaseDeleteAdapter(Context context, Cursor c) {
		// Flags 0: the adapter neither requeries automatically nor watches the cursor for changes.
		super(context, c, 0);
	}

	protected void setBatchMode(boolean b) {
		mIsBatchMode = b;
		if (!b) {
			mBatchMap.clear();
		}
		// Redraws every row so the batch state shows at once.
		notifyDataSetChanged();
	}
}
