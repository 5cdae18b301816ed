/*
 * Shows the stored push-notification history as a list and lets a tapped entry reopen its target.
 * onCreate reads every PUSHHISTORY row once through getPushList into pushList, newest first by the
 * time column, and MyAdapter renders that same list once onResume attaches it. A tap either hands
 * a web link to MainActivity, both by broadcast and by starting it, or treats the stored value as
 * an image id and opens ImageUploadActivity on a local detail page. Both paths finish this screen.
 */
package com.raldetix.client.android.yiyouhui;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldetix.client.android.yiyouhui.db.DBUtil;
import com.raldetix.client.android.yiyouhui.util.ActivityUtil;
import com.raldetix.client.android.yiyouhui.util.FileUtil;
import com.raldetix.client.android.yiyouhui.view.NewTitleView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class PushHistoryActivity extends BaseActivity implements
        View.OnClickListener {
    private NewTitleView mPushHistoryTitle;
    private ListView mPushListView;
    /**
     * Rows as maps keyed pushTime, pushTitle, pushMessage and pushUrl; the click listener and
     * MyAdapter both read this list, so a position means the same entry in both.
     */
    private ArrayList<HashMap<String, String>> pushList;
    private MyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_history);
        mPushHistoryTitle = (NewTitleView) findViewById(R.id.pushHistory_title);
        mPushHistoryTitle.setLeftOnClick(this);
        mPushListView = (ListView) findViewById(R.id.newPushHistory_pushlist);
        // Loaded before any listener or adapter can read it; rows written after this point appear
        // only when the activity is created again.
        pushList = getPushList();
        adapter = new MyAdapter();
        mPushListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // position indexes pushList directly, which holds because the adapter serves this
                // list in the same order. A null pushUrl makes the tap do nothing.
                String pushUrl = pushList.get(position).get("pushUrl");
                if (pushUrl != null) {
                    if (pushUrl.contains("http://")
                            || pushUrl.contains("https://")) {
                        Intent intent = new Intent();
                        // The broadcast lets a running MainActivity load the URL, and the started
                        // intent carries the same extra; CLEAR_TOP brings an existing MainActivity
                        // forward and removes activities above it.
                        intent.setAction("MAIN_LOAD_NEW_URL");
                        intent.putExtra("jpush_url", pushUrl);
                        sendBroadcast(intent);
                        Intent i = new Intent(PushHistoryActivity.this,
                                MainActivity.class);
                        i.putExtra("jpush_url", pushUrl);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    } else {
                        // Not a web link: the stored value is an image id
                        Intent i = new Intent(PushHistoryActivity.this,
                                ImageUploadActivity.class);
                        // For a stored value 42 the page URL becomes the html path plus
                        // /scan_detail.html?imageId=42, and the raw value is also passed on its
                        // own as jpush_image_id.
                        String url = 
                            FileUtil.getHtmlRaldetix3Path(PushHistoryActivity.this) + "/scan_detail.html";
                        i.putExtra("jpush_url",
                                   url + "?imageId=" + pushUrl);
                        i.putExtra("jpush_image_id", pushUrl);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-attaching on each resume rebinds the same adapter and list; it does not reload
        // anything from the database.
        mPushListView.setAdapter(adapter);
        ActivityUtil.onResume(this);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityUtil.onPause(this);
        MobclickAgent.onPause(this);
    }

    /**
     * Reads PUSHHISTORY sorted descending by column 1 of PUSH_HISTORY_COLUMNS, the value stored as
     * pushTime, and copies columns 1 to 4 into one map per row. An empty table yields an empty
     * list. Cursor and database are closed before returning, so the result holds no database
     * state.
     */
    private ArrayList<HashMap<String, String>> getPushList() {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase db = DBUtil.getDB(this);
        String sql = "select * from PUSHHISTORY order by "
                + DBUtil.PUSH_HISTORY_COLUMNS[1] + " desc";
        Cursor cursor = DBUtil.queryBySQL(db, sql, null);
        while (cursor.moveToNext()) {
            String pushTime = cursor.getString(cursor
                    .getColumnIndex(DBUtil.PUSH_HISTORY_COLUMNS[1]));
            String pushTitle = cursor.getString(cursor
                    .getColumnIndex(DBUtil.PUSH_HISTORY_COLUMNS[2]));
            String pushMessage = cursor.getString(cursor
                    .getColumnIndex(DBUtil.PUSH_HISTORY_COLUMNS[3]));
            String pushUrl = cursor.getString(cursor
                    .getColumnIndex(DBUtil.PUSH_HISTORY_COLUMNS[4]));
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("pushTime", pushTime);
            map.put("pushTitle", pushTitle);
            map.put("pushMessage", pushMessage);
            map.put("pushUrl", pushUrl);
            list.add(map);
        }
        cursor.close();
        DBUtil.closeDB(db);
        return list;
    }

    @Override
    public void onClick(View v) {
        // Only the title's left button is registered with this listener, so any click here leaves
        // the screen with RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Count and items come straight from pushList, and item ids are simply positions.
            return pushList.size();
        }

        @Override
        public Object getItem(int position) {
            return pushList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(PushHistoryActivity.this).inflate(
                    R.layout.push_history_listview_items, null);
            TextView pushTimeView = (TextView) view
                    .findViewById(R.id.pushTime);
            // Only the text before the first space of pushTime is shown; for a stored value "A B"
            // the row shows "A".
            pushTimeView.setText(pushList.get(position).get("pushTime")
                    .split(" ")[0]);

            TextView pushTitle = (TextView) view.findViewById(R.id.pushTitle);
            pushTitle.setText(pushList.get(position).get("pushTitle"));

            TextView pushMessageView = (TextView) view
                    .findViewById(R.id.pushMessage);

            pushMessageView.setText(pushList.get(position).get("pushMessage"));
            return view;
        }

    }
}
