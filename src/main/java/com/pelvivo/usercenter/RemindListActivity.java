/*
 * Shows the user's reminders in a sliding list and keeps three copies in step: the server, the
 * local AlarmInfo database, and the in-memory remindInfos list that the adapter draws from. On
 * creation the activity asks the server for all reminders, writes each into the database by
 * alarmId and reloads the list; onResume also reloads from the database when the activity returns
 * to the front. Toggling a row's switch or confirming a delete posts the whole reminder to the
 * server first, and only a 200 status changes the database and list, followed by a broadcast with
 * tag 6 to MyService's action. Any failure just redraws the rows, which resets a flipped switch to
 * the stored status.
 */
package com.pelvivo.usercenter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelvivo.databasemode.AlarmInfo;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.service.MyService;
import com.pelvivo.smartech.BaseActivity;
import com.pelvivo.smartech.R;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog;
import com.selletix.comyouhttp.SelletixHttpCallBack;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpProgram;
import com.selletix.customviews.SlideListView;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemindListActivity extends BaseActivity {
    /**
     * Null until onResume or the first server response. Each reload replaces the whole list with a
     * fresh database read, and the adapter, toggle and delete callbacks all index into whichever
     * list is current.
     */
    private List<AlarmInfo> remindInfos;
    private SlideListView listView;
    /**
     * Row index of the delete button last pressed. It is kept in a field because the dialog's
     * confirm button runs later and reads it from here, not from the original click.
     */
    int position_delete = 0;
    MySharedPreferences mySharedPreferences;
    DataBaseUtil dataBaseUtil;
    /**
     * Only onCreate calls loadReminders, so the server is queried once per activity instance;
     * onResume, which follows, fills the list from the database until that response arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remindlist);
        mySharedPreferences = MySharedPreferences.getInstance(this);
        dataBaseUtil = DataBaseUtil.getInstance(this);
        setUpViews();
        loadReminders();
    }

    /**
     * Binds the shared adapter to the list. A row tap opens RemindSetActivity in update mode (flag
     * 1) with that row's AlarmInfo, and the Serializable cast throws unless AlarmInfo implements
     * it. onRestart calls this again and re-attaches the same adapter.
     */
    private void setUpViews() {
        listView = (SlideListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
        // The swiped-open button area is 90dp wide, converted to pixels for the current screen.
        listView.setRightBtnWidth(dp2px(90));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               Intent intent = new Intent(RemindListActivity.this , RemindSetActivity.class);
                intent.putExtra(RemindSetActivity.AddOrUpdateRemind, 1);
                intent.putExtra(RemindSetActivity.VALUE ,(Serializable)remindInfos.get(position));
                startActivity(intent);
            }
        });
    }

    /**
     * Opens RemindSetActivity with flag 0 and no reminder, the add case; onResume rereads the
     * database when this activity comes back to the front.
     */
    public void AddAction(View view) {
        Intent intent = new Intent(RemindListActivity.this, RemindSetActivity.class);
        intent.putExtra(RemindSetActivity.AddOrUpdateRemind, 0);
        startActivity(intent);
    }

    /**
     * finish and then overridePendingTransition, so the close slides out to the right, the same as
     * the hardware back path below.
     */
    public void BackAction(View view) {
        RemindListActivity.this.finish();
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
    }

    /**
     * setUpViews re-attaches the adapter; onResume, which runs next, supplies the fresh data.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        setUpViews();
    }

    /**
     * Adapter over remindInfos. getCount treats a null list as empty, so the list can be drawn
     * before any data has loaded.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        //显示条目个数
        @Override
        public int getCount() {
            return remindInfos == null ? 0 : remindInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        // One listener serves every row, and it knows the row only through the Integer tag that
        // getView sets on the toggle. Checked maps to status 0 and unchecked to 1, the same coding
        // getView uses to draw the switch.
        CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int position = (int) buttonView.getTag();
                Log.e("tag", "tag:" + position);
                if (isChecked) {
                    deleteOrOpenOrClose(position, 0);
                } else {
                    deleteOrOpenOrClose(position, 1);
                }
            }
        };
        // Shared click listener for the delete buttons. It checks the network before asking for
        // confirmation, so the dialog is not shown when the request could not be sent anyway.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ib_delete:
                        position_delete = (int) v.getTag();
                        if (!Util.hasNetwork(RemindListActivity.this)) {
                            showToast(getString(R.string.no_network).toString());
                            break;
                        }
                        showDeleteDialog(getString(R.string.delete_remind).toString());
                        break;
                    default:
                        break;
                }
            }
        };

        // Rows are recycled through the ViewHolder stored in the view's tag, so every bound
        // property, tags and listeners included, is set again on each call for the current
        // position.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_remind_item, null);
                viewHolder.tv_user = (TextView) view.findViewById(R.id.tv_user);
                viewHolder.tv_time = (TextView) view.findViewById(R.id.tv_time);
                viewHolder.tb_select = (ToggleButton) view.findViewById(R.id.tb_select);
                viewHolder.ib_delete = (ImageButton) view.findViewById(R.id.ib_delete);
                viewHolder.iv1 = (ImageView) view.findViewById(R.id.iv1);
                viewHolder.view1 = view.findViewById(R.id.view1);
                viewHolder.view2 = view.findViewById(R.id.view2);
                convertView = view;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String timeFormat = remindInfos.get(position).getAlarmTime();
            viewHolder.tb_select.setTag(position);
            // detach the listener so that restoring the state does not send a request
            viewHolder.tb_select.setOnCheckedChangeListener(null);
            viewHolder.tv_user.setText("" + remindInfos.get(position).getAlarmTitle());

            viewHolder.tv_time.setText(timeFormat);
            // Status 0 draws the switch on with the yes icon; any other value draws it off with
            // the no icon.
            if (remindInfos.get(position).getAlarmStatus() == 0) {

                viewHolder.tb_select.setChecked(true);
                viewHolder.iv1.setImageResource(R.drawable.ech_yx_yes);

            } else {
                viewHolder.tb_select.setChecked(false);
                viewHolder.iv1.setImageResource(R.drawable.ech_yx_no);
            }
            viewHolder.tb_select.setOnCheckedChangeListener(changeListener);
            viewHolder.ib_delete.setTag(position);
            viewHolder.ib_delete.setOnClickListener(clickListener);

            // Both views are made visible first because a recycled row may have had one hidden.
            // Then the first row hides view1 and the last row hides view2: with three rows, row 0
            // hides view1, row 1 shows both and row 2 hides view2, while a single row hides both.
            viewHolder.view1.setVisibility(View.VISIBLE);
            viewHolder.view2.setVisibility(View.VISIBLE);
            if (position == 0 && remindInfos.size() == 1) {
                viewHolder.view1.setVisibility(View.INVISIBLE);
                viewHolder.view2.setVisibility(View.INVISIBLE);
            } else if (position == 0) {
                viewHolder.view1.setVisibility(View.INVISIBLE);
            } else if (position == remindInfos.size() - 1) {
                viewHolder.view2.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        class ViewHolder {
            ToggleButton tb_select;
            TextView tv_user;
            TextView tv_time;
            ImageButton ib_delete;
            ImageView iv1;
            View view1, view2;
        }
    };

    /**
     * Confirmation dialog. Cancel only dismisses it; confirm dismisses it and sends a delete
     * (status 2) for the row saved in position_delete.
     */
    void showDeleteDialog(String content) {
        final MyDialog dialog = new MyDialog(RemindListActivity.this);
        dialog.setTitle(getText(R.string.content));
        dialog.setContent(content);
        dialog.getLeftButton().setText(getString(R.string.cancel));
        dialog.getRighrButton().setText(getString(R.string.ok));
        dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.getRighrButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteOrOpenOrClose(position_delete, 2);
            }
        });
        dialog.show();
    }

    /**
     * Last toast shown, kept so the next call can cancel it and a new message replaces the old one
     * instead of queueing behind it.
     */
    Toast toast = null;

    /**
     * Builds a custom toast from the toastshow layout, centred vertically and stretched across the
     * screen. 1500 is not one of Toast's LENGTH constants, which is what the lint suppression
     * covers.
     */
    @SuppressLint("WrongConstant")
    void showToast(String content) {
        if (toast != null) {
            toast.cancel();
        }
        View toastRoot = RemindListActivity.this.getLayoutInflater().inflate(R.layout.toastshow, null);
        TextView text = (TextView) toastRoot.findViewById(R.id.toastshow);
        text.setText(content);
        toast = new Toast(RemindListActivity.this);
        density = RemindListActivity.this.getResources().getDisplayMetrics().density;
        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(1500);
        toast.setView(toastRoot);
        toast.show();
    }

    double density;

    /**
     * Replaces the list with everything in the database and redraws, so changes saved elsewhere
     * show whenever the activity returns to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        remindInfos = dataBaseUtil.loadAllAlarmInfo();
        adapter.notifyDataSetChanged();
    }

    /**
     * checkStatus 0 turns the reminder on, 1 turns it off and 2 deletes it. The request always
     * carries the full reminder plus the new status, and local state changes only after the server
     * answers with status 200.
     */
    void deleteOrOpenOrClose(final int position, final int checkStatus) {
        // With no network the list entry is untouched, so the redraw flips the user's toggle back
        // to the stored status.
        if (!Util.hasNetwork(this)) {
            showToast(getString(R.string.no_network).toString());
            adapter.notifyDataSetChanged();
            return;
        }
        final MyProgressDialog progressDialog = new MyProgressDialog(this);
        progressDialog.setContent(getString(R.string.saving).toString());
        progressDialog.show();
        SelletixHttpProgram program = new SelletixHttpProgram();
        program.add("token", mySharedPreferences.getToken());
        program.add("alarmTitle", remindInfos.get(position).getAlarmTitle().toString());
        program.add("alarmDetail", remindInfos.get(position).getAlarmDetail().toString());
        program.add("alarmTime", remindInfos.get(position).getAlarmTime().toString());
        program.add("alarmId", "" + remindInfos.get(position).getAlarmId());
        program.add("alarmStatus", "" + checkStatus);
        // beginTime is the current time at the request, not the stored start time.
        program.add("beginTime", Util.formatTimeLongToString(System.currentTimeMillis()));
        // The local alarmDays is one more than the server's value, because loadReminders adds 1,
        // so 1 is subtracted here: a stored 3 is sent as 2.
        program.add("alarmDays", "" + (remindInfos.get(position).getAlarmDays() - 1));
        new SelletixHttpClient(MyConfig.IP + "appmember/drugRemind").postAsync(program, new SelletixHttpCallBack() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("status");
                    // On 200, a status change is written to the list entry and saved. A delete
                    // removes the database record and the list entry and has the SlideListView
                    // drop the row.
                    if (code == 200) {
                        if (checkStatus != 2) {
                            remindInfos.get(position).setAlarmStatus(checkStatus);
                            AlarmInfo alarmInfo =   remindInfos.get(position);
                            dataBaseUtil.saveAlarmInfo(alarmInfo);
                        } else {
                            // For deletes, position and position_delete hold the same value,
                            // because the dialog passes position_delete in.
                            dataBaseUtil.deleteAlarmInfo(remindInfos.get(position));
                            remindInfos.remove(position_delete);
                            listView.deleteItem();
                        }
                        adapter.notifyDataSetChanged();
                        // Sends MyService's action with tag 6 after any successful change, as
                        // loadReminders also does after a sync.
                        Intent intent = new Intent(MyService.ACTION_MYSERVICE);
                        intent.putExtra(MyService.VALUE_TAG, 6);
                        sendBroadcast(intent);
                    } else {
                        // A rejection or an unparsable reply also redraws, which undoes the toggle
                        // the user already flipped on screen.
                        adapter.notifyDataSetChanged();
                        showToast(getString(R.string.fail).toString());
                    }
                } catch (JSONException e) {
                    adapter.notifyDataSetChanged();
                    showToast(getString(R.string.fail).toString());
                }
            }

            @Override
            public void onFailure(String msg, IOException e) {
                progressDialog.dismiss();
                adapter.notifyDataSetChanged();
                showToast(getString(R.string.fail).toString());
            }
        });
    }

    /**
     * Fetches every reminder for the token, writes each into the database and then rereads the
     * whole table. Records stored locally but absent from the response therefore stay in the list.
     */
    void loadReminders() {
        final MyProgressDialog progressDialog = new MyProgressDialog(this);
        progressDialog.setContent(getString(R.string.getting).toString());
        progressDialog.show();
        SelletixHttpProgram program = new SelletixHttpProgram();
        program.add("token", mySharedPreferences.getToken());
        new SelletixHttpClient(MyConfig.IP + "appmember/getDrugRemind").postAsync(program, new SelletixHttpCallBack() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Log.e("tag", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("status");
                    if (code == 200) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // An empty array changes nothing: the list keeps what onResume loaded and
                        // no broadcast is sent.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonInfo = (JSONObject) jsonArray.opt(i);
                                String alarmDetail = jsonInfo.getString("alarmDetail");
                                int alarmStatus = jsonInfo.getInt("alarmStatus");
                                String alarmTime = jsonInfo.getString("alarmTime");

                                String alarmTitle = jsonInfo.getString("alarmTitle");
                                // Stored one higher than the server value, and deleteOrOpenOrClose
                                // subtracts 1 again, so a server 0 becomes 1 locally and is sent
                                // back as 0.
                                int alarmDays = jsonInfo.getInt("alarmDays") + 1;
                                int alarmId = jsonInfo.getInt("alarmId");
                                String beginTime = jsonInfo.getString("beginTime");
                                // Starts from the stored record with this alarmId if there is one,
                                // otherwise from a new AlarmInfo, and overwrites every field
                                // below; alarmFlag is always reset to 0.
                                AlarmInfo alarmInfo = dataBaseUtil.loadAlarmInfoByAlarmId(alarmId);
                                if (alarmInfo == null) {
                                    alarmInfo = new AlarmInfo();
                                }
                                alarmInfo.setAlarmDays(alarmDays);
                                alarmInfo.setAlarmDetail(alarmDetail);
                                alarmInfo.setAlarmFlag(0);
                                alarmInfo.setAlarmId(alarmId);
                                alarmInfo.setAlarmTime(alarmTime);
                                alarmInfo.setAlarmStatus(alarmStatus);
                                alarmInfo.setAlarmTitle(alarmTitle);
                                alarmInfo.setStartTime(beginTime);
                                dataBaseUtil.saveAlarmInfo(alarmInfo);
                            }
                            remindInfos = dataBaseUtil.loadAllAlarmInfo();
                            adapter.notifyDataSetChanged();
                            Intent intent = new Intent(MyService.ACTION_MYSERVICE);
                            intent.putExtra(MyService.VALUE_TAG, 6);
                            sendBroadcast(intent);
                        }
                    } else {
                        showToast(getString(R.string.get_fail).toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String msg, IOException e) {
                progressDialog.dismiss();
                showToast(getString(R.string.get_fail).toString());
            }
        });
    }

    /**
     * applyDimension scales by the screen density and the int cast truncates; at density 2.0, 90dp
     * gives 180 pixels.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
