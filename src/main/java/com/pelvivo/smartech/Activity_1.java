/*
 * Shows one person's records for a chosen day: a paged month calendar with per-day dose and
 * temperature markers, a line chart of 480 three-minute temperature slots with hourly maxima and
 * dose markers, and a swipeable list of that day's cooling records. Each way of choosing a day
 * (swiping a month, tapping a day, the today button, onResume and the midnight broadcast) leads to
 * getInfo for the day, usually together with getAllMedInfo for its month. getAllMedInfo posts to
 * the server and sets the calendar markers. getInfo first redraws the chart from the local
 * database through updateTempUI, then may fetch the day from the server, replace that day's stored
 * rows on a worker thread and post message 2 so the handler refreshes the list and chart. Worker
 * threads fill shared fields (tempFloats, the hourly flag lists, coolingRecordInfos) and hand
 * results to views only through the handler, so onCreate loads the person list and sizes the slot
 * and flag lists before onResume starts the first load.
 */
package com.pelvivo.smartech;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.databasemode.CoolingRecordInfo;
import com.pelvivo.databasemode.Person;
import com.pelvivo.databasemode.TempInfo;
import com.pelvivo.entity.CalendarViewAdapter;
import com.pelvivo.entity.HistoryRecoadAdapter;
import com.pelvivo.entity.HistoryRecordInfo;
import com.pelvivo.greendaoutils.DataBaseUtil;
import com.pelvivo.service.MyService;
import com.pelvivo.utils.MyConfig;
import com.pelvivo.utils.MySharedPreferences;
import com.pelvivo.utils.Util;
import com.pelvivo.view.CalendarView;
import com.pelvivo.view.DateModel;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyLinechart;
import com.pelvivo.view.MyProgressDialog;
import com.pelvivo.view.chart.DoseRecordBean;
import com.pelvivo.view.chart.LineChartManager;
import com.selletix.comyouhttp.SelletixHttpCallBack;
import com.selletix.comyouhttp.SelletixHttpClient;
import com.selletix.comyouhttp.SelletixHttpProgram;
import com.selletix.customviews.SlideListView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CalendarView.OnDateClickListener, so each of the three calendar pages reports a
 * tapped day to onClick below.
 */
public class Activity_1 extends BaseActivity implements CalendarView.OnDateClickListener {


    /**
     * Wraps the three CalendarView pages built in setViewPager; getAllItems() returns that array,
     * which is indexed by pager position modulo 3.
     */
    private CalendarViewAdapter calendarViewAdapter;
    private ViewPager mViewPager;
    CalendarView calendarview;
    /**
     * Starts at 498, the item setViewPager selects, so the first swipe is compared against the
     * starting page; measureDirection keeps it equal to the last selected position.
     */
    private int mCurrentIndex = 498;
    /**
     * Set by measureDirection, then read and reset by updateCalendarView, so each page change
     * shifts the month at most once.
     */
    private Activity_1.SildeDirection mDirection = Activity_1.SildeDirection.NO_SILDE;

    /**
     * Day of month of the shown date: init sets it to today, a month swipe sets it to 1 and a
     * tapped day sets it to selectday + 1.
     */
    int buffDay;

    ImageView image_up_down;
    RelativeLayout relate_date, relate_up_down;
    private LineChartManager lineChartManager;
    TextView tv_test, tv_date, tv_day;
    HorizontalScrollView h_ScrollView;
    SlideListView listView;
    HistoryRecoadAdapter historyRecoadAdapter = null;

    List<Person> personsList = null;

    DataBaseUtil dataBaseUtil = null;
    TextView tv_one, tv_two, tv_three, tv_four, tv_five, tv_six, tv_seven, tv_eighter, tv_nine, tv_ten, tv_eleven;
    RelativeLayout parentRl;
    MyProgressDialog progressDialog;
    /**
     * True while the calendar is expanded, so the next UpAndDownAction tap shrinks it; each tap
     * flips it.
     */
    boolean b_up_down = true;

    /**
     * One flag per hour of the shown day, 24 each, created in onCreate; updateTempUI sets
     * medicineBooleans for records of type 0 and tempdownBooleans for any other type.
     */
    ArrayList<Boolean> medicineBooleans = new ArrayList<Boolean>(),
            tempdownBooleans = new ArrayList<Boolean>();
    /**
     * Chart values for the 480 three-minute slots of the shown day; onCreate fills them with zeros
     * because updateTempUI only overwrites entries with set().
     */
    ArrayList<Float> tempFloats = new ArrayList<Float>();
    MyLinechart lineChart;
    /**
     * The latest chart worker; updateTempUI calls interrupt() on the previous one before starting
     * a new one.
     */
    Thread thread = null;
    /**
     * Runs on the main thread and takes over results from the worker threads: what 1 redraws the
     * chart from tempFloats, what 2 comes from getInfo's save thread with the day string in obj.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    setChartview();

                    break;
                case 2:

                    String dateString = (String) msg.obj;
                    // The save thread replaced the coolingRecordInfos field with the rows just
                    // re-read from the database; handing them to the adapter here keeps the list
                    // update on the main thread.
                    historyRecoadAdapter.setAdapterValues(coolingRecordInfos);
                    // Rebuilds the chart for the same day from the rows just stored, which in turn
                    // posts message 1.
                    updateTempUI(dateString);
                    // Closes the dialog getInfo opened before its request; when the server answers
                    // with status 200 this is the only place it is dismissed.
                    progressDialog.dismiss();
                    break;

                default:
                    break;
            }
        }
    };

    MySharedPreferences mySharedPreferences;
    String action = "";
    /**
     * Index into personsList of the person whose data is shown; updateUI clamps it to the list
     * size.
     */
    int select_tag = 0;


    /**
     * Registered in regist() for four actions and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (action.equals(MainActivity.SELESTDEVICE)) {
                // The device-selection broadcast carries the new person index, 0 when the extra is
                // absent; only the label is refreshed here.
                select_tag = intent.getIntExtra(MyService.SELECT_TAG, 0);
                updateUI();
            } else if (action.equals(Activity_0.UpdateAndCreate)) {
                // Persons were added or changed, so the list is reloaded before the label and
                // index are checked again.
                getPersonList();
                updateUI();
            } else if (action.equals(MyService.ACTION_MIDNIGHT)) {
                // At midnight the same reload as onResume runs, taking the index from MyConfig and
                // fetching the shown month and day.
                updata();
            } else if (action.equals(MyService.SCREEN_SHOT)) {
                Log.i("截图成功", "截图");

                // Widens the chart container to the full chart width so the whole scrollable chart
                // can be drawn; the OK button of showCancelDialog captures it and restores
                // MATCH_PARENT.
                ViewGroup.LayoutParams params = parentRl.getLayoutParams();
                params.width = lineChart.getWidth();
                parentRl.setLayoutParams(params);
                parentRl.invalidate();
                showCancelDialog("截图已经保存到相册");

            }
        }
    };

    /**
     * Builds three reusable calendar pages for a pager that shows position modulo 3, so a page is
     * redrawn with rightSlide or leftSlide when it comes into view.
     */
    private void setViewPager() {
        CalendarView[] views = new CalendarView[3];
        for (int i = 0; i < views.length; i++) {
            views[i] = new CalendarView(Activity_1.this, Activity_1.this);
        }
        calendarViewAdapter = new CalendarViewAdapter(views);
        mViewPager = (ViewPager) findViewById(R.id.vp_calendar);
        mViewPager.setAdapter(calendarViewAdapter);

        // Starting far from 0 leaves room to swipe back through many months; the value must match
        // the initial mCurrentIndex or the first swipe is read in the wrong direction.
        mViewPager.setCurrentItem(498);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // The direction has to be measured before updateCalendarView, which reads mDirection
            // to decide which way the month moves.
            @Override
            public void onPageSelected(int position) {
                measureDirection(position);
                updateCalendarView(position);

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Compares the new position with the last one; an equal position leaves mDirection as it was.
     */
    private void measureDirection(int position) {

        if (position > mCurrentIndex) {
            mDirection = Activity_1.SildeDirection.RIGHT;

        } else if (position < mCurrentIndex) {
            mDirection = Activity_1.SildeDirection.LEFT;
        }
        mCurrentIndex = position;

    }

    /**
     * Year and month currently shown, with buffMonth zero-based like Calendar.MONTH (0 is January,
     * 11 is December).
     */
    int buffYear = 0, buffMonth = 0;
    /**
     * Year and month last requested from the server; ToTdayAction skips the month request when
     * today falls in the same month.
     */
    int old_buffYear = 0, old_buffMonth = 0;


    /**
     * Moves the shown month one step in the swipe direction and loads it: swiping right from
     * buffMonth 11 gives buffMonth 0 of buffYear + 1, swiping left from buffMonth 0 gives
     * buffMonth 11 of buffYear - 1.
     */
    private void updateCalendarView(int position) {
        // The view for the current item, position modulo 3, becomes the one that receives the
        // month markers and the selected day.
        calendarview = calendarViewAdapter.getAllItems()[mViewPager.getCurrentItem() % calendarViewAdapter.getAllItems().length];
        CalendarView[] mShowViews = calendarViewAdapter.getAllItems();
        if (mDirection == Activity_1.SildeDirection.RIGHT) {
            mShowViews[position % mShowViews.length].rightSlide();
            if (buffMonth == 11) {
                buffMonth = 0;
                buffYear = buffYear + 1;
            } else {
                buffMonth = buffMonth + 1;
            }

        } else if (mDirection == Activity_1.SildeDirection.LEFT) {
            mShowViews[position % mShowViews.length].leftSlide();
            if (buffMonth == 0) {
                buffMonth = 11;
                buffYear = buffYear - 1;
            } else {
                buffMonth = buffMonth - 1;
            }
        }
        // Reset so that a call without a new measurement does not move the month a second time.
        mDirection = Activity_1.SildeDirection.NO_SILDE;

        // A month reached by swiping opens on its first day.
        buffDay = 1;

        // The month is made one-based here, so buffMonth 2 becomes month 3; getAllMedInfo later
        // reads the month from characters 5 to 7, so the string needs a four-digit year and a
        // two-character month.
        String daString = buffYear + "-" + Util.twoDigits(buffMonth + 1) + "-" + Util.twoDigits(buffDay);

        tv_date.setText(daString);

        DateModel dateModel = new DateModel();
        dateModel.year = buffYear;
        dateModel.month = buffMonth + 1;
        dateModel.day = buffDay;
        calendarview.setCurrentDay(dateModel);
        String monString = buffYear + "-" + Util.twoDigits(buffMonth + 1);
        old_buffYear = buffYear;
        old_buffMonth = buffMonth;
        {

            // The month request resets and then sets the calendar markers; the day request redraws
            // the chart and list for the first day of that month.
            getAllMedInfo(monString);

            getInfo(daString);


        }

    }

    /**
     * Caches the eleven y-axis labels beside the chart, which setSHE and setHUA fill for the
     * chosen unit.
     */
    void addText() {
        tv_one = (TextView) findViewById(R.id.tv_one);
        tv_two = (TextView) findViewById(R.id.tv_two);
        tv_three = (TextView) findViewById(R.id.tv_three);
        tv_four = (TextView) findViewById(R.id.tv_four);
        tv_five = (TextView) findViewById(R.id.tv_five);
        tv_six = (TextView) findViewById(R.id.tv_six);
        tv_seven = (TextView) findViewById(R.id.tv_seven);
        tv_eighter = (TextView) findViewById(R.id.tv_eighter);
        tv_nine = (TextView) findViewById(R.id.tv_nine);
        tv_ten = (TextView) findViewById(R.id.tv_ten);
        tv_eleven = (TextView) findViewById(R.id.tv_eleven);


    }


    /**
     * Runs on the main thread via message 1 and turns the 480 slots into one curve whose x value
     * is the slot index, so slot 20 is 01:00 and slot 479 is 23:57.
     */
    public void setChartview() {

        List<Entry> middleEntries = new ArrayList<Entry>();

        for (int i = 0; i < tempFloats.size(); i++) {
            float f = tempFloats.get(i);
            Entry entry = new Entry(i, f);
            middleEntries.add(entry);
        }


        LineDataSet chartDataSet = new LineDataSet(middleEntries, "温度");

        LineData chartData = new LineData(chartDataSet);

        lineChart.setData(chartData);
        lineChartManager.initLineDataSet(chartDataSet, getResources().getColor(R.color.item_green), LineDataSet.Mode.HORIZONTAL_BEZIER);


        // The warning line sits at the temperature stored in preferences; a stored value that is
        // not a number makes parseFloat throw.
        float limit1 = Float.parseFloat(mySharedPreferences.getWainTemp());
        lineChartManager.setHighLimitLine(limit1, "高温警告", getResources().getColor(R.color.item_green));


        Drawable drawable = getResources().getDrawable(R.drawable.fade_blue);
        lineChartManager.setChartFillDrawable(drawable);

        lineChartManager.setMarkerView(this);
        // Metric 0 gives Celsius labels and any other value Fahrenheit, matching the conversion
        // done in updateTempUI.
        if (mySharedPreferences.getMetric() == 0) {
            setSHE();
        } else {
            setHUA();
        }


    }

    /**
     * Sizes the chart area as fractions of screen height, e.g. a 2000 px tall screen gives 920,
     * 910 and 840 px; the layout param objects are changed in place.
     */
    void init() {
        lineChart = (MyLinechart) findViewById(R.id.lineChart);


        ViewGroup.LayoutParams chartParams = lineChart.getLayoutParams();
        chartParams.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.46);

        ViewGroup.LayoutParams backParams = findViewById(R.id.line_v).getLayoutParams();
        backParams.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.455);

        ViewGroup.LayoutParams lineParams = findViewById(R.id.lineChartLine).getLayoutParams();
        lineParams.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.42);


        lineChartManager = new LineChartManager(lineChart);
        parentRl = (RelativeLayout) findViewById(R.id.h_list_RelativeLayout);
        tv_test = (TextView) findViewById(R.id.tv_test);
        h_ScrollView = (HorizontalScrollView) findViewById(R.id.h_list_view);

        lineChart = (MyLinechart) findViewById(R.id.lineChart);

        String dateString = null;
        // Must run before the next line, which reads the pager adapter it creates.
        setViewPager();
        calendarview = calendarViewAdapter.getAllItems()[mViewPager.getCurrentItem() % calendarViewAdapter.getAllItems().length];
        calendarview.setToToday();

        Calendar calendar = Calendar.getInstance();
        // Seeds the shown month from today and copies it to the old values, so ToTdayAction does
        // not request the same month again.
        buffYear = calendar.get(Calendar.YEAR);
        old_buffYear = buffYear;
        buffMonth = calendar.get(Calendar.MONTH);
        old_buffMonth = buffMonth;
        buffDay = calendar.get(Calendar.DATE);
        tv_date = (TextView) findViewById(R.id.tv_date);

        tv_day = (TextView) findViewById(R.id.tv_day);
        dateString = Util.formatTimeYMD(System.currentTimeMillis());
        tv_date.setText(dateString);

        image_up_down = (ImageView) findViewById(R.id.image_up_down);

        listView = (SlideListView) findViewById(R.id.listview_history);
        listView.setRightBtnWidth(dp2px(90));
        // The adapter is given the coolingRecordInfos list object, which getInfo clears in place
        // before calling notifyDataSetChanged.
        historyRecoadAdapter = new HistoryRecoadAdapter(this, listView, coolingRecordInfos);
        listView.setAdapter(historyRecoadAdapter);

        // Loaded last so updateUI in onCreate and updata in onResume find the persons.
        getPersonList();

    }

    /**
     * Converts density-independent pixels to pixels for this screen, e.g. 90 at density 2.0 gives
     * 180; the cast drops any fraction.
     */
    private int dp2px(int value) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, getResources().getDisplayMetrics()));
    }

    /**
     * Toggles the calendar between its shrunk and expanded form and swaps the arrow icon to match.
     */
    public void UpAndDownAction(View v) {


        if (b_up_down) {
            calendarview.shrink(true);

            image_up_down.setImageResource(R.drawable.icon_up_down);
        } else {

            calendarview.expand(true);
            image_up_down.setImageResource(R.drawable.icon_up_top);
        }

        b_up_down = !b_up_down;

    }

    /**
     * Jumps the current calendar page to today and reloads: the month only when it differs from
     * the last one requested, the day always.
     */
    public void ToTdayAction(View v) {

        calendarview = calendarViewAdapter.getAllItems()[mViewPager.getCurrentItem() % calendarViewAdapter.getAllItems().length];
        calendarview.setToToday();
        String dateString = Util.formatTimeYMD(System.currentTimeMillis());
        tv_date.setText(dateString);
        Calendar calendar = Calendar.getInstance();
        buffYear = calendar.get(Calendar.YEAR);
        buffMonth = calendar.get(Calendar.MONTH);
        buffDay = calendar.get(Calendar.DATE);
        if (old_buffYear != buffYear || old_buffMonth != buffMonth) {

            String monString = buffYear + "-" + Util.twoDigits(buffMonth + 1);
            old_buffYear = buffYear;
            old_buffMonth = buffMonth;
            getAllMedInfo(monString);
        }

        getInfo(dateString);


    }

    /**
     * Page-change direction passed from measureDirection to updateCalendarView.
     */
    enum SildeDirection {
        RIGHT, LEFT, NO_SILDE;
    }

    /**
     * Preferences and the database helper are set up before init, which loads persons through
     * dataBaseUtil.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_1);
        mySharedPreferences = MySharedPreferences.getInstance(Activity_1.this);
        dataBaseUtil = DataBaseUtil.getInstance(Activity_1.this);
        addText();
        init();
        // 480 slots of three minutes cover the 24 hours; updateTempUI writes them by index and
        // would fail on a shorter list.
        if (tempFloats != null && tempFloats.size() == 0) {
            for (int i = 0; i < 480; i++) {
                tempFloats.add(0f);
            }
        }
        // 24 hourly flags each, which updateTempUI resets and sets by index.
        if (medicineBooleans != null && medicineBooleans.size() == 0) {
            for (int i = 0; i < 24; i++) {
                medicineBooleans.add(false);
                tempdownBooleans.add(false);
            }
        }

        // Only the label is set here; onResume, which follows onCreate, fetches the month and day
        // data.
        updateUI();
        regist();
    }

    /**
     * Listens for person selection, person updates, midnight and screenshot broadcasts; the
     * receiver stays registered until onDestroy.
     */
    void regist() {
        IntentFilter filter = new IntentFilter(MainActivity.SELESTDEVICE);
        filter.addAction(Activity_0.UpdateAndCreate);
        filter.addAction(MyService.ACTION_MIDNIGHT);
        filter.addAction(MyService.SCREEN_SHOT);
        registerReceiver(receiver, filter);

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }



    /**
     * Rebuilds the chart data for one day from the local database on a worker thread: it zeroes
     * the slots, reads each hour's cooling records (hour flags and dose markers) and maximum
     * temperature, places every reading of the day in its slot, fills short gaps and posts message
     * 1.
     */
    void updateTempUI(final String dateString) {
        if (thread != null) {

            thread.interrupt();
        }
        thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Without persons the slots keep their old values and the chart is still redrawn.
                if (personsList != null && personsList.size() > 0) {

                    for (int i = 0; i < 480; i++) {
                        // Zeroed so readings of the previously shown day do not remain.
                        tempFloats.set(i, 0f);
                    }


                    String startTime, endTime, timeString = dateString;

                    // An empty string stands for today.
                    if ("".equals(dateString)) {

                        timeString = Util.formatTimeYMD(System.currentTimeMillis());

                    }
                    ArrayList<DoseRecordBean> doseRecordBeans = new ArrayList<DoseRecordBean>();
                    ArrayList<Float> teamsMax = new ArrayList<Float>();

                    for (int i = 0; i < 24; i++) {

                        // Hour i spans ":00:00" to ":59:59", e.g. i = 9 gives "09:00:00" to
                        // "09:59:59" after the date.
                        startTime = timeString + " " + Util.twoDigits(i) + ":00:00";
                        endTime = timeString + " " + Util.twoDigits(i) + ":59:59";


                        // The hour's flags are cleared before its records are read, so an hour
                        // without records shows no marker.
                        medicineBooleans.set(i, false);
                        tempdownBooleans.set(i, false);
                        Log.i("查询时间", startTime + endTime);
                        Log.i("personsList.size() ", "" + personsList.size());
                        List<CoolingRecordInfo> coolingRecordInfos = dataBaseUtil.getCoolingRecordInfo(personsList.get(select_tag).getUserId(), startTime, endTime);

                        if (coolingRecordInfos != null && coolingRecordInfos.size() > 0) {
                            for (int j = 0; j < coolingRecordInfos.size(); j++) {
                                DoseRecordBean doseRecordBean = new DoseRecordBean();
                                doseRecordBean.setDoseTime(coolingRecordInfos.get(j).getDoseTime());
                                doseRecordBean.setType(coolingRecordInfos.get(j).getType());
                                doseRecordBeans.add(doseRecordBean);
                                if (coolingRecordInfos.get(j).getType() == 0) {
                                    medicineBooleans.set(i, true);


                                } else {
                                    tempdownBooleans.set(i, true);
                                }

                            }

                        }

                        // Every hour gets a maximum, 0 by default, so index i in teamsMax is
                        // always hour i.
                        teamsMax.add(0f);
                        if (personsList == null || personsList.size() == 0) {
                            return;
                        }
                        List<TempInfo> tempInfos = dataBaseUtil.getTempInfoByUserID(personsList.get(select_tag).getUserId().intValue(),
                                startTime, endTime);

                        // Highest parsable reading of the hour: readings "37.2", "38.1" and one
                        // that fails to parse give 38.1.
                        Float maxTmep = 0f;
                        if (tempInfos != null && tempInfos.size() > 0) {
                            Float temp = 0f;
                            for (int j = 0; j < tempInfos.size(); j++) {

                                try {
                                    temp = Float.parseFloat(tempInfos.get(j).getTemData());
                                } catch (Exception e) {
                                    // a reading that cannot be parsed is left out of the maximum
                                    continue;
                                }
                                if (maxTmep < temp) {
                                    maxTmep = temp;
                                }
                            }
                            teamsMax.set(i, maxTmep);

                        }
                        // Called after each hour with the growing list; after the loop the chart
                        // holds all 24 maxima.
                        lineChart.setMaxTemps(teamsMax);


                    }

                    // The dose markers of all 24 hours are passed together.
                    lineChart.setDoseRecords(doseRecordBeans);
                    startTime = timeString + " " + "00:00:00";
                    endTime = timeString + " " + "23:59:59";
                    List<TempInfo> tempInfos = dataBaseUtil.getTempInfoByUserID(personsList.get(select_tag).getUserId().intValue(),
                            startTime, endTime);

                    if (tempInfos != null && tempInfos.size() != 0) {
                        int datePosition = 0;

                        for (int k = 0; k < tempInfos.size(); k++) {
                            String temTime = tempInfos.get(k).getTemTime();
                            // temTime is read by position as "yyyy-MM-dd HH:mm": for 14:37 the
                            // hour is 14 and the minute 37, giving slot 14 * 20 + 37 / 3 = 280 +
                            // 12 = 292.
                            String hour = (String) temTime.subSequence(11, 13);
                            String min = (String) temTime.subSequence(14, 16);
                            // one slot per three minutes, 480 slots per day
                            datePosition = Integer.parseInt(hour) * 20 + Integer.parseInt(min) / 3;


                            Float temp = 0f;

                            // A reading that does not parse stays 0, so its slot counts as empty
                            // and may be filled from the slot before it.
                            try {

                                temp = Float.parseFloat(tempInfos.get(k).getTemData());
                            } catch (Exception e) {
                            }

                            // Celsius values are capped at 42, the top Celsius label; otherwise
                            // the value is converted and capped at 108, the top Fahrenheit label.
                            if (mySharedPreferences.getMetric() == 0) {
                                if (temp > 42f) {
                                    temp = 42f;
                                }
                            } else {
                                temp = (float) Util.centigradeToFahrenheit(temp);
                                if (temp > 108f) {
                                    temp = 108f;
                                }
                            }
                            // When two readings fall into the same slot, the later one in the list
                            // wins.
                            tempFloats.set(datePosition, temp);

                        }

                        // gaps shorter than five slots take the value before them
                        for (int i = 0; i < tempFloats.size(); i++) {


                            // For each slot that is zero or positive, the inner loop finds the
                            // next positive slot j; if it is fewer than five slots away, slots i
                            // to j-1 take the value of slot i-1. E.g. slot 9 = 37, slots 10 to 12
                            // empty and slot 13 = 37.5: slots 10 to 12 become 37. In a run of five
                            // or more empty slots the first ones are skipped and the last four
                            // copy a zero, so long gaps stay at 0, as does an empty slot 0.
                            boolean hasReading = tempFloats.get(i) > 0 ? true : false;
                            if (tempFloats.get(i) == 0 || hasReading) {
                                for (int j = i; j < tempFloats.size(); j++) {

                                    if (tempFloats.get(j) > 0) {
                                        if (j - i < 5) {
                                            for (int k = i; k < j; k++) {
                                                if (i > 0) {
                                                    tempFloats.set(k, tempFloats.get(i - 1));
                                                }


                                            }
                                        }
                                        break;
                                    }
                                }
                            }

                        }
                    }
                }
                // Logs all 480 values as one comma-separated line before the redraw.
                StringBuffer stringBuffer = new StringBuffer();

                for (float value : tempFloats) {
                    stringBuffer.append(value + ",");

                }
                Log.i("tempFloats数据 activity1", stringBuffer.toString());
                // The redraw has to happen on the main thread, so the worker only posts message 1.
                handler.sendEmptyMessage(1);
            }
        });
        thread.start();

    }

    /**
     * Called by a calendar page when a day is tapped; date.toString() is used as "yyyy-MM-dd", so
     * its first seven characters are the month key, and selectday is zero-based.
     */
    @Override
    public void onClick(DateModel date, int selectday) {
        tv_date.setText(date.toString());

        buffDay = selectday + 1;
        // The month markers are requested again even when the tapped day is in the month already
        // shown.
        getAllMedInfo(date.toString().substring(0, 7));
        getInfo(date.toString());

        String startTime = date.toString() + " 00:00:00";
        String endTime = date.toString() + " 23:59:59";
        if (personsList != null && personsList.size() > 0) {
            // The list is filled straight from the local database for the whole day; getInfo's
            // request may later replace it through message 2.
            historyRecoadAdapter.setAdapterValues(dataBaseUtil.getCoolingRecordInfo(personsList.get(select_tag).getUserId(), startTime, endTime));
        }

    }

    /**
     * Celsius labels, top to bottom from 42 to 32 in one-degree steps, matching the cap of 42 in
     * updateTempUI.
     */
    void setSHE() {
        tv_one.setText("42℃");
        tv_two.setText("41℃");
        tv_three.setText("40℃");
        tv_four.setText("39℃");
        tv_five.setText("38℃");
        tv_six.setText("37℃");
        tv_seven.setText("36℃");
        tv_eighter.setText("35℃");
        tv_nine.setText("34℃");
        tv_ten.setText("33℃");
        tv_eleven.setText("32℃");
    }


    /**
     * Fahrenheit labels from 108 down to 88 in two-degree steps, matching the cap of 108 in
     * updateTempUI.
     */
    void setHUA() {
        tv_one.setText("108℉");
        tv_two.setText("106℉");
        tv_three.setText("104℉");
        tv_four.setText("102℉");
        tv_five.setText("100℉");
        tv_six.setText("98℉");
        tv_seven.setText("96℉");
        tv_eighter.setText("94℉");
        tv_nine.setText("92℉");
        tv_ten.setText("90℉");
        tv_eleven.setText("88℉");
    }


    /**
     * Draws the view at its measured size onto a white bitmap, saves it under the person's name
     * and the shown date, and asks the media scanner to index the file; with a zero width or
     * height nothing is saved and null is returned.
     */
    private Bitmap getCacheBitmapFromView(View view) {
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        Bitmap bmp = null;
        if (w > 0 && h > 0) {
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.WHITE);
            // Laying the view out at its measured size makes the draw cover the width set by the
            // screenshot broadcast.
            view.layout(0, 0, w, h);
            view.draw(canvas);
            String path = Util.saveImage(bmp, "" + personsList.get(select_tag).getUserName() + "_" + tv_date.getText());
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));

        }
        return bmp;
    }

    /**
     * Replaces the person list with all persons loaded from the database, emptying the old list
     * first.
     */
    void getPersonList() {
        if (personsList != null) {
            personsList.clear();
        }

        personsList = dataBaseUtil.loadAllPerson();
    }

    /**
     * Clamps select_tag to the last person when the list shrank, e.g. 3 persons and index 5 give
     * 2, then shows the selected person's id, or a fixed placeholder text when the list is empty.
     */
    void updateUI() {

        if (personsList != null && personsList.size() > 0) {
            if (select_tag > personsList.size() - 1) {
                select_tag = personsList.size() - 1;
            }

            tv_test.setText("" + personsList.get(select_tag).getUserId());
        } else {
            tv_test.setText("没人");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updata();


    }

    /**
     * Takes the selected person from MyConfig, clamps it and, if anyone exists, reloads the month
     * and day shown in tv_date, whose text must start with "yyyy-MM".
     */
    private void updata() {
        select_tag = MyConfig.select_tag;
        updateUI();
        if (personsList != null && personsList.size() > 0) {

            getAllMedInfo(tv_date.getText().toString().substring(0, 7));
            getInfo(tv_date.getText().toString());
        }
    }


    /**
     * Screen density, written by showToast.
     */
    double density;

    /**
     * Shows text in a custom toast layout centred vertically across the full width; the annotation
     * suppresses lint's check on the duration value 1500 passed below.
     */
    @SuppressLint("WrongConstant")
    void showToast(String str) {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.toastshow, null);
        TextView toastshow = (TextView) view.findViewById(R.id.toastshow);
        toastshow.setText(str);
        Toast toast = new Toast(this);
        density = getResources().getDisplayMetrics().density;

        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(1500);
        toast.setView(view);
        toast.show();
    }

    /**
     * Removes the listed ASCII and full-width punctuation and spaces, so a "yyyy-MM-dd" date
     * becomes eight digits that getInfo parses and compares as an int.
     */
    public static String format(String keyword) {
        return keyword.replaceAll("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……& amp;*（）——+|{}【】‘；：”“’。，、？|-]", "");
    }

    /**
     * The list object given to the adapter in init; getInfo clears it in place, while the save
     * thread replaces the field with fresh rows that message 2 hands to the adapter.
     */
    List<CoolingRecordInfo> coolingRecordInfos = new ArrayList<CoolingRecordInfo>();

    /**
     * Loads one "yyyy-MM-dd" day: draws the chart from local data, empties the list, then fetches
     * the day from the server unless the device is offline, the day is in the future, no person
     * exists, or the day is in the past and was fetched before.
     */
    void getInfo(final String dateTime) {

        // Drawn from stored readings first, so the chart is filled even when the request below is
        // skipped or fails.
        updateTempUI(dateTime);


        if (coolingRecordInfos != null) {
            coolingRecordInfos.clear();
            historyRecoadAdapter.notifyDataSetChanged();
        }
        if (!Util.hasNetwork(this)) {
            showToast(getResources().getString(
                    R.string.no_network));
            return;
        }
        String toDay = format(Util.formatTimeYMD(System.currentTimeMillis()));

        String tData = format(dateTime);
        // As eight-digit numbers, dates compare in calendar order, and sum is positive when the
        // day is before today; e.g. the day before today in the same month gives 1.
        int toDay_i = Integer.parseInt(toDay);
        int tData_i = Integer.parseInt(tData);
        int sum = toDay_i - tData_i;

        // Future days are not requested.
        if (tData_i > toDay_i) {
            return;
        }

        if (personsList == null || personsList.size() == 0) {
            return;
        }
        String usidString = String.valueOf(personsList.get(select_tag).getUserId());

        // A past day already fetched for this person is marked in preferences and not requested
        // again; today gives sum 0 and is requested every time.
        if (mySharedPreferences.getUsidTime(usidString, dateTime) && sum > 0) {
            updateTempUI(dateTime);

            return;
        }


        // Kept in a field so the handler can dismiss it after message 2; failure, a non-200 status
        // and a JSON error dismiss it in the callbacks below.
        progressDialog = new MyProgressDialog(Activity_1.this);
        progressDialog.setContent(getText(R.string.getting).toString());
        progressDialog.show();
        SelletixHttpProgram selletixHttpProgram = new SelletixHttpProgram();
        selletixHttpProgram.add("token", mySharedPreferences.getToken());
        selletixHttpProgram.add("userId", "" + personsList.get(select_tag).getUserId());
        selletixHttpProgram.add("setDay", dateTime);

        // Posts the token, the person's id and the day to the day endpoint.
        SelletixHttpClient selletixHttpClient = new SelletixHttpClient(MyConfig.IP + "apptem/getUserDateByID");
        selletixHttpClient.postAsync(selletixHttpProgram, new SelletixHttpCallBack() {
            @Override
            public void onFailure(String url, IOException e) {
                progressDialog.dismiss();
                showToast(getText(R.string.get_fail).toString());
            }

            @Override
            public void onResponse(final String result) {
                // Emptied before the response is parsed, so a failed parse leaves the list empty.
                if (coolingRecordInfos != null) {
                    coolingRecordInfos.clear();
                    historyRecoadAdapter.notifyDataSetChanged();
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int status = jsonObject.getInt("status");
                    if (status == 200) {


                        String toDay = format(Util.formatTimeYMD(System.currentTimeMillis()));
                        String tData = format(dateTime);
                        int toDayInt = Integer.parseInt(toDay);
                        int tDataInt = Integer.parseInt(tData);
                        int sum = toDayInt - tDataInt;

                        // Only a past day is marked as fetched, so today is requested again on
                        // every visit.
                        if (sum > 0) {


                            String usidString = String.valueOf(personsList.get(select_tag).getUserId());
                            mySharedPreferences.saveUsidTime(usidString, dateTime);

                        }

                        // The data object must hold both doseList and temList; a missing key
                        // throws JSONException, which ends in the failure toast below.
                        JSONObject object = jsonObject.getJSONObject("data");
                        JSONArray jsonArray = null;
                        // A local list of the parsed records; the field of the same name is only
                        // replaced later by the save thread.
                        final List<CoolingRecordInfo> coolingRecordInfos = new ArrayList<CoolingRecordInfo>();
                        List<TempInfo> tempInfos = new ArrayList<TempInfo>();

                        jsonArray = object.getJSONArray("doseList");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject jsonObject2 = (JSONObject) jsonArray.opt(j);
                                String createTime = jsonObject2.getString("createTime");
                                String doseTime = jsonObject2.getString("doseTime");
                                // Each dose entry needs all seven keys, since getString and getInt
                                // throw when one is missing.
                                String notePic = jsonObject2.getString("notePic");
                                int doseId = jsonObject2.getInt("doseId");
                                int type = jsonObject2.getInt("type");
                                String symptom = jsonObject2.getString("symptom");
                                String drugsName = jsonObject2.getString("drugsName");

                                CoolingRecordInfo coolingRecordInfoTem = new CoolingRecordInfo();
                                coolingRecordInfoTem.setCreateTime(createTime);
                                coolingRecordInfoTem.setDoseTime(doseTime);
                                coolingRecordInfoTem.setDrugsName(drugsName);
                                coolingRecordInfoTem.setSymptom(symptom);
                                coolingRecordInfoTem.setDoseId(doseId);
                                coolingRecordInfoTem.setType(type);
                                coolingRecordInfoTem.setNotePic(notePic);
                                coolingRecordInfoTem.setUserId(personsList.get(select_tag).getUserId());


                                coolingRecordInfos.add(coolingRecordInfoTem);

                            }
                        }
                        jsonArray = object.getJSONArray("temList");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject jsonObject3 = (JSONObject) jsonArray.opt(j);
                                String createTime = jsonObject3.getString("createTime");
                                String temData = jsonObject3.getString("temData");
                                // Each reading is stored with its value in both temData and
                                // rawData, upFlag 0, and the server's createTime as temTime, which
                                // updateTempUI later cuts into hour and minute.
                                TempInfo tempInfoTem = new TempInfo();
                                tempInfoTem.setTemData(temData);
                                tempInfoTem.setRawData(temData);
                                tempInfoTem.setUpFlag(0);
                                tempInfoTem.setTemTime(createTime);
                                tempInfoTem.setUserId(personsList.get(select_tag).getUserId());
                                tempInfos.add(tempInfoTem);
                            }
                        }

                        final List<CoolingRecordInfo> doseRecords = coolingRecordInfos;
                        final List<TempInfo> finalTempInfos = tempInfos;
                        // Database work runs off the main thread: the day's stored records and
                        // readings are deleted, the server's are saved, the records are read back,
                        // and message 2 returns to the main thread.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                String startTime = dateTime + " " + "00:00:00";
                                String endTime = dateTime + " " + "23:59:59";
                                // Deleting before saving makes the server's set replace the day's
                                // rows instead of adding duplicates on a repeated fetch.
                                dataBaseUtil.deleteCoolingRecordInfo(personsList.get(select_tag).getUserId(), startTime, endTime);
                                dataBaseUtil.deleteTempInfo(personsList.get(select_tag).getUserId(), startTime, endTime);
                                if (doseRecords != null && doseRecords.size() > 0) {
                                    dataBaseUtil.saveCoolingRecordInfoMore(doseRecords);
                                }
                                if (finalTempInfos != null && finalTempInfos.size() > 0) {
                                    for (int j = 0; j < finalTempInfos.size(); j++) {
                                        TempInfo tempInfo = finalTempInfos.get(j);
                                        dataBaseUtil.saveTempInfo(tempInfo);
                                    }
                                }

                                // Re-read after saving so the list shows the rows as stored; the
                                // handler passes them to the adapter.
                                Activity_1.this.coolingRecordInfos = dataBaseUtil.getCoolingRecordInfo(
                                        personsList.get(select_tag).getUserId(), startTime, endTime);

                                Message message = new Message();
                                message.what = 2;
                                message.obj = dateTime;
                                handler.sendMessage(message);
                            }
                        }).start();

                    } else {
                        // Any status other than 200 ends the load without changing the stored
                        // data.
                        progressDialog.dismiss();
                        showToast(getText(R.string.get_fail).toString());
                    }


                } catch (JSONException e) {
                    // On a parse error the dialog is closed and nothing is stored.
                    e.printStackTrace();
                    progressDialog.dismiss();
                    showToast(getText(R.string.get_fail).toString());
                }


            }
        });


    }



    /**
     * Parsed day entries of the last month response, cleared before each new one.
     */
    ArrayList<HistoryRecordInfo> historyArrayList = new ArrayList<HistoryRecordInfo>();
    /**
     * One flag per day of the shown month at index day - 1, handed to the calendar view together
     * with mmedicinesBooleans.
     */
    ArrayList<Boolean> mtempBooleans = new ArrayList<Boolean>();
    ArrayList<Boolean> mmedicinesBooleans = new ArrayList<Boolean>();

    /**
     * Loads the per-day markers for a "yyyy-MM" month: clears the calendar at once, then posts the
     * month request and, on status 200, sets the medicine and temperature flags of each day that
     * has data.
     */
    void getAllMedInfo(final String monString) {

        // Characters 0 to 4 give the year and 5 to 7 the one-based month, which Util.getMonthDays
        // turns into the number of flags.
        int year = Integer.parseInt(monString.substring(0, 4));
        int month = Integer.parseInt(monString.substring(5, 7));

        int monthDays = Util.getMonthDays(year, month);
        if (mtempBooleans != null) {
            mtempBooleans.clear();
        }
        if (mmedicinesBooleans != null) {
            mmedicinesBooleans.clear();
        }
        for (int i = 0; i < monthDays; i++) {
            mtempBooleans.add(false);
            mmedicinesBooleans.add(false);

        }
        // The calendar is cleared before the request, so no markers of another month remain while
        // loading, offline or on failure.
        calendarview.setTempAndMedicineStatus(mtempBooleans, mmedicinesBooleans);
        if (!Util.hasNetwork(this)) {
            showToast(getResources().getString(
                    R.string.no_network));
            return;
        }
        if (personsList == null || personsList.size() == 0) {
            return;
        }

        // A separate dialog for this request, dismissed first in either callback.
        final MyProgressDialog progressDialog = new MyProgressDialog(Activity_1.this);
        progressDialog.setContent(getText(R.string.getting).toString());
        progressDialog.show();

        SelletixHttpProgram selletixHttpProgram = new SelletixHttpProgram();
        selletixHttpProgram.add("token", mySharedPreferences.getToken());
        selletixHttpProgram.add("userId", "" + personsList.get(select_tag).getUserId());
        selletixHttpProgram.add("month", monString);
        SelletixHttpClient selletixHttpClient = new SelletixHttpClient(MyConfig.IP + "apptem/getUserDataByMonth");
        selletixHttpClient.postAsync(selletixHttpProgram, new SelletixHttpCallBack() {

            @Override
            public void onFailure(String url, IOException e) {
                progressDialog.dismiss();
                showToast(getText(R.string.get_fail).toString());
            }

            @Override
            public void onResponse(final String result) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int status = jsonObject.getInt("status");

                    if (status == 200) {

                        if (historyArrayList != null) {

                            historyArrayList.clear();
                        }
                        mtempBooleans.clear();
                        mmedicinesBooleans.clear();

                        int year = Integer.parseInt(monString.substring(0, 4));
                        int month = Integer.parseInt(monString.substring(5, 7));


                        int monthDays = Util.getMonthDays(year, month);


                        for (int i = 0; i < monthDays; i++) {
                            mtempBooleans.add(false);
                            mmedicinesBooleans.add(false);
                        }
                        JSONObject data = jsonObject.getJSONObject("data");
                        JSONArray jsonArray = data.getJSONArray("monthData");

                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int k = 0; k < jsonArray.length(); k++) {
                                JSONObject jsonObject2 = (JSONObject) jsonArray
                                        .opt(k);
                                String createDay = jsonObject2
                                        .getString("createDay");
                                int isDose = jsonObject2.getInt("isDose");
                                String temData = jsonObject2
                                        .getString("temData");
                                int temp = 0;
                                // temData "" or "0" means no temperature for the day; any other
                                // value marks it.
                                if (temData.equals("") || temData.equals("0")) {

                                    temp = 0;

                                } else {
                                    temp = 1;
                                }
                                int userId = jsonObject2.getInt("userId");
                                HistoryRecordInfo historyRecordInfo = new HistoryRecordInfo(
                                        isDose, userId, createDay, temp);
                                historyArrayList.add(historyRecordInfo);
                            }
                            // For each day k of the month, every entry whose createDay has k as
                            // its third dash-separated part sets that day's flags, e.g. a part
                            // "07" sets index 6; entries whose day lies beyond the month's length
                            // are ignored.
                            for (int k = 1; k <= monthDays; k++) {

                                for (int j = 0; j < historyArrayList.size(); j++) {
                                    HistoryRecordInfo recordInfo = historyArrayList
                                            .get(j);

                                    if (k == Integer.parseInt(recordInfo
                                            .getCreateDay().split("-")[2])) {

                                        if (recordInfo.getIsDose() == 1) {
                                            mmedicinesBooleans.set(k - 1, true);
                                        }

                                        if (recordInfo.getTempFlag() == 1) {
                                            mtempBooleans.set(k - 1, true);
                                        }


                                    }

                                }

                            }

                        }
                        // Set on every 200 response, so a month without entries shows no markers.
                        calendarview.setTempAndMedicineStatus(mtempBooleans,
                                mmedicinesBooleans);
                    } else {


                        // On a non-200 status the calendar keeps the cleared flags set before the
                        // request.
                        showToast(getText(R.string.get_fail).toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(getText(R.string.get_fail).toString());
                }


            }
        });
    }

    /**
     * Shows a one-button confirmation; its OK tap captures parentRl, already widened by the
     * screenshot broadcast, then restores the width to MATCH_PARENT.
     */
    void showCancelDialog(String s) {


        final MyDialog myDialog = new MyDialog(this);
        myDialog.setContent(s);
        myDialog.getLeftButton().setText(getText(R.string.ok));
        myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                myDialog.dismiss();
                // Captured before the width is restored so the image covers the full chart.
                getCacheBitmapFromView(parentRl);
                ViewGroup.LayoutParams params = parentRl.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                parentRl.setLayoutParams(params);
                parentRl.invalidate();

            }
        });
        myDialog.show();
    }

}
