/*
 * Wraps one MPAndroidChart LineChart. The constructor takes the chart's axes and the unit
 * preference, then applies a fixed style in which x indices read as minutes and seconds and the
 * left Y range follows the unit. The show methods turn value lists into entries whose x is the
 * list index and set them as chart data. Each styles its data sets through initLineDataSet, which
 * resets the left Y range to the unit range unless setYAxisData(max, min, labelCount) ran earlier.
 * The axis, limit-line and description setters change the shared axis objects afterwards, and only
 * some of them invalidate the chart.
 */
package com.pelvivo.view.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.pelvivo.smartech.R;
import com.pelvivo.utils.MySharedPreferences;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 图表管理类
 */
public class LineChartManager {

    //xy轴、线条、图例...的管理类
    private LineChart lineChart;
    private YAxis leftYAxis;
    private YAxis rightYAxis;
    private XAxis xAxis;
    private Legend legend;
    private LimitLine limitLine;
    /**
     * Application context of the chart, used for colors, strings and display metrics.
     */
    private Context context;
    /**
     * A getMetric() of 0 selects the 32 to 42 left Y range; any other value selects 88 to 108.
     */
    MySharedPreferences mySharedPreferences;
    // Set by setYAxisData(max, min, labelCount); initLineDataSet then keeps that range.
    private boolean yAxisDataSet;



    /**
     * 初始化 LineChart和各轴
     */
    public LineChartManager(LineChart mLineChart) {
        this.lineChart = mLineChart;         //获取传过来的图表

        leftYAxis = lineChart.getAxisLeft(); //获取左侧轴管理类
        rightYAxis = lineChart.getAxisRight();//右侧轴
        xAxis=lineChart.getXAxis();          //X轴
        context=lineChart.getContext().getApplicationContext();
        mySharedPreferences=MySharedPreferences.getInstance(context);
        initChart(mLineChart);               //初始化图表


    }

    //------------*************** MPAndroidChart 第三方框架的使用*****************--------------\\

    /*1.设置x轴，y轴，标线等原始数据
     *2.在DataSets集合里面设置需要的Datas数据集合，以及设置数据集合中的样式属性
     *3.设置数据线对象，设置一下样式
     *4.设置线条数据
     *5.setData()绘制点线状态
     *6.invalidate()刷新数据绘制结果
     *          */
    private void initChart(LineChart chart){
        chart.setDrawGridBackground(false); //网格线隐藏
        chart.setBackgroundColor(Color.WHITE);// 白色背景
        chart.setDrawBorders(false); // 不绘制边框
        chart.setDoubleTapToZoomEnabled(false);// 禁止双击缩放
        chart.setScaleYEnabled(false);// Y轴方向不可缩放
        chart.setScaleXEnabled(false);//x轴
        Description description = new Description();
        description.setEnabled(false);
        chart.setDescription(description);//说明

        xAxis = chart.getXAxis();   //X轴
        leftYAxis = chart.getAxisLeft();  //左侧轴
        rightYAxis = chart.getAxisRight();  //右侧轴

        xAxis.setDrawGridLines(false);  //划线
        rightYAxis.setDrawGridLines(false);//网格线
        leftYAxis.setDrawGridLines(true); //左侧Y轴网格线
        // Only the left Y axis draws grid lines here; the x grid lines are turned back on further
        // down.
        leftYAxis.enableGridDashedLine(10f, 10f, 0f); //网格线虚线效果
        // 不启用右侧Y轴
        rightYAxis.setEnabled(false);
        //X轴位置
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // X轴最小值
        xAxis.setAxisMinimum(0f);
        // X轴最小间隔
        xAxis.setGranularity(1f);
        //Y轴最小值
        leftYAxis.setAxisMinimum(0f);
        //右侧Y轴最小值
        rightYAxis.setAxisMinimum(0f);

        legend= chart.getLegend();
        //设置图例显示的样式
        legend.setForm(Legend.LegendForm.LINE);
        // 字体
        legend.setTextSize(12f);
        // 显示位置
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setEnabled(false);   //不显示图例

        // 显示X轴
        xAxis.setEnabled(true);
        //绘制标签  指x轴上的对应数值
        xAxis.setDrawLabels(true);
        //设置轴线
        xAxis.setDrawAxisLine(true);
        //是否显示格点直线
        xAxis.enableGridDashedLine(20f,10f,1f);
        xAxis.setDrawGridLines(true);
        xAxis.setAxisMaximum(0f);
        //x轴铺满
        xAxis.setAxisMaximum(480);
        //x轴标签个数
        xAxis.setLabelCount(480);

        //不显示左侧Y轴数据
        leftYAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return "";
            }
        });


        xAxis.setValueFormatter(new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Each x index stands for 3 seconds. Index 25 becomes 75 s, which gives minutes 1
                // and seconds 15, "1:15"; index 3 gives 9 s, padded to "0:09".
                value *= 3;
                int seconds = (int) (value % 60);//秒
                String s = seconds + "";
                int minutes = (int) (value / 60); //分钟
                return minutes + ":" + (seconds < 10 ? "0" + s:s);//返回数字加冒号 (自定义)
            }
        });


        // 颜色
        leftYAxis.setTextColor(context.getResources().getColor(R.color.item_green));
        //  颜色
        xAxis.setTextColor(context.getResources().getColor(R.color.item_green));

        //左侧Y轴范围
        if(mySharedPreferences.getMetric()==0){
            leftYAxis.setAxisMaximum(42);
            leftYAxis.setAxisMinimum( 32);
        }else {
            leftYAxis.setAxisMaximum(108);
            leftYAxis.setAxisMinimum( 88);
        }
        //设置Y轴的间距格数
        leftYAxis.setSpaceBottom(0f);
        leftYAxis.setLabelCount(10);
        //底部偏移为屏幕高度的5%
        double screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        // There is no left, top or right offset, so the plot runs to the view edges. The bottom
        // keeps 5% of the screen height in pixels for the x labels, for example 96 px on a 1920 px
        // screen.
        chart.setViewPortOffsets(0f, 0f, 0f, (int) (screenHeight * 0.05));
    }

    /**
     * 曲线初始化设置 一个LineDataSet 代表一条曲线
     * @param lineDataSet 线条
     * @param color       颜色
     * @param mode        模式
     */
    public void initLineDataSet(LineDataSet lineDataSet, int color, LineDataSet.Mode mode) {

        /***读取设置值***/
        if (yAxisDataSet) {
            // the range from setYAxisData(max, min, labelCount) stays
        } else if(mySharedPreferences.getMetric()==0){
            // This runs only when no explicit range was set. So after setYAxisData(list, number),
            // which writes 32 to 42, the chart still ends up with the unit range once data is
            // shown.
            leftYAxis.setAxisMaximum(42);
            leftYAxis.setAxisMinimum( 32);
        }else {
            leftYAxis.setAxisMaximum(108);
            leftYAxis.setAxisMinimum( 88);
        }
        lineDataSet.setColor(color); //设置曲线颜色
        lineDataSet.setCircleColor(color); //设置圆点颜色
        lineDataSet.setLineWidth(0.5f);//设置线宽
        lineDataSet.setCircleRadius(3f);//设置焦点圆心的大小
        lineDataSet.setHighLightColor(context.getResources().getColor(R.color.chart_red));
        //设置高亮的颜色
        lineDataSet.setHighLightColor(Color.RED); //点中的标示线的颜色
        // Points get no circles, but each value is written as text at its point.
        lineDataSet.setDrawCircles(false);//拐点是否显示为圆点
        lineDataSet.setDrawValues(true);//显示数值
        lineDataSet.setDrawCircleHole(false);//不绘制空心圆
        lineDataSet.setValueTextSize(10f); //设置显示值的文字大小
        lineDataSet.setDrawFilled(false); //设置禁用范围背景填充
        //线框宽度
        lineDataSet.setFormLineWidth(1f);
        lineDataSet.setFormSize(15.f);
        // The cubic default applies only when a caller passes null; every show method here passes
        // a mode.
        if (mode == null) { //未指定模式时使用圆滑曲线
            lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER); //圆滑效果
        }else {
            lineDataSet.setMode(mode);
        }
    }

    /**
     * 显示单条曲线
     * 1.把数据转成点集合
     * 2.得到LineDataSet
     * 3.初始化数据设置，颜色等
     * 4.在LineData中放入dataSet
     * 5.setData()传入lineData
     */
    public void showOneLineChart(List<Float> datas, String plotName, int color) {
        // Entries take the list index as x, so values are evenly spaced. The new data replaces
        // whatever the chart held, and no invalidate is called here.
        ArrayList<Entry> entries = new ArrayList<>();//点，dataset可以包含点
        //将数据添加到集合中，
        for (int i = 0; i < datas.size(); i++) {
            //x为序号，y为数值
            entries.add(new Entry(i, datas.get(i)));
        }
        //点组成曲线

        LineDataSet lineDataSet = new LineDataSet(entries, plotName);
        initLineDataSet(lineDataSet, color, LineDataSet.Mode.CUBIC_BEZIER);
        LineData lineData = new LineData();
        lineData.addDataSet(lineDataSet);
        //设置数据
        lineChart.setData(lineData);
    }

    /**显示多条曲线
     * 点，dataset可以包含点
     * 将数据添加到集合中
     */
    public void showMultiNormalLineChart(List<List<Float>> multilist,List<String> plotName,List<Integer> colour) {
      //显示多条线，每条线，需要定义一个存放点的集合
        ArrayList<ILineDataSet> iLineDataSets = new ArrayList<>();//线,每个线点的集合

        // plotName and colour are read at the same index x, so each needs at least as many items
        // as multilist, or get throws IndexOutOfBoundsException. The inner lists may differ in
        // length.
        for (int x = 0; x < multilist.size(); x++) {
            ArrayList<Entry> entries = new ArrayList<>();//底层有点
            for (int i = 0; i < multilist.get(x).size(); i++) {
                //x为序号，y为数值
                entries.add(new Entry(i,multilist.get(x).get(i)));
            }


            LineDataSet dataSet = new LineDataSet(entries, plotName.get(x));//一条线，对应一个dataSet,也可能有自己拐点的名字

            initLineDataSet(dataSet, colour.get(x), LineDataSet.Mode.CUBIC_BEZIER);

            iLineDataSets.add(dataSet);
        }
        // All lines share one LineData, and so share the axes and the Y range left by the last
        // initLineDataSet call.
        LineData mLinedata = new LineData(iLineDataSets);
        lineChart.setData(mLinedata);
    }


    /** 设置X轴的显示  */
    public void setXAxisData(float min, float max, int number) {
        xAxis.setAxisMinimum(min);
        xAxis.setAxisMaximum(max);
        // false lets the library place labels near this count instead of forcing exactly this
        // many.
        xAxis.setLabelCount(number, false); //设置x轴显示的个数
        lineChart.invalidate();
    }

    public void setXAxisData(final List<String> xAxisStr, int number) {
        xAxis.setLabelCount(number, false);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // This replaces the minute:second formatter. Labels repeat by index modulo list
                // size, so with three labels index 4 shows the second one. An empty list makes the
                // modulo throw ArithmeticException.
                return xAxisStr.get(((int) value) % xAxisStr.size());
            }
        });
        lineChart.invalidate();
    }

    /**
     * 设置Y轴值
     *
     * @param max         最大值
     * @param min         最小值
     * @param labelCount 间距格数
     */
    public void setYAxisData(float max, float min, int labelCount) {
        leftYAxis.setAxisMaximum(max);
        leftYAxis.setAxisMinimum(min);
        // This flag is only ever set to true, so once this method is called the range survives
        // every later initLineDataSet call for this manager.
        yAxisDataSet = true;
        // force true spaces exactly labelCount labels evenly from min to max.
        leftYAxis.setLabelCount(labelCount, true);
        lineChart.invalidate();
    }

    public void setYAxisData(List<String> yAxisStr, int number) {
        //间距格数
        leftYAxis.setLabelCount(number, false);
        // The Celsius range; unless setYAxisData(max, min, ..) set one, initLineDataSet later
        // sets the range of the unit in use.
        leftYAxis.setAxisMaximum(42);
        leftYAxis.setAxisMinimum( 32);
        // This forced count replaces the unforced one set above.
        leftYAxis.setLabelCount(number, true);
        //返回自定义左侧Y轴
        leftYAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Same modulo lookup as the x labels: value 35 with ten labels picks index 5, and
                // an empty list throws ArithmeticException.
                return yAxisStr.get(((int) value) % yAxisStr.size());
            }
        });
        lineChart.invalidate();
    }





    /** 高限制线
     * @param high  限制值
     * @param name  未使用，标签固定为体温警戒线文字
     * @param color 颜色
     */
    public void setHighLimitLine(float high, String name, int color) {
        // This clears every limit line on the axis, low ones included, so call it before
        // setLowLimitLine when both are wanted. The chart is not invalidated here.
        leftYAxis.removeAllLimitLines();//清除已有的限制线
        LimitLine limitLine = new LimitLine(high,context.getString(R.string.tempe_cordon));
        limitLine.setLineWidth(1f);//线的宽度
        limitLine.setTextSize(10f);//线字体大小
        limitLine.setLineColor(color);//线颜色
        limitLine.setTextColor(color);//线字体颜色
        leftYAxis.addLimitLine(limitLine);
    }

    /**
     * 低限制线
     */
    public void setLowLimitLine(float low, String name, int color) {
        // Only a null name gets the default label; an empty string is kept.
        if (name == null)
            name = "高限制线";
        LimitLine limitLine = new LimitLine(low, name);
        // Drawn twice as wide as the high line.
        limitLine.setLineWidth(2f);
        limitLine.setTextSize(10f);
        limitLine.setLineColor(color);
        limitLine.setTextColor(color);
        leftYAxis.addLimitLine(limitLine);
        lineChart.invalidate();
    }

    /** 设置描述信息  */
    public void setDescription(String str) {
        // A new Description replaces the disabled one from initChart, so the text is drawn.
        Description description = new Description();
        description.setText(str);
        lineChart.setDescription(description);
        lineChart.invalidate();
    }

    /**
     * 设置折线图的填充
     */
    public void setChartFillDrawable(Drawable drawable) {
        //有数据时才填充第一条线
        if (lineChart.getData() != null && lineChart.getData().getDataSetCount() > 0) {
            // Only the first data set is filled; the others keep the fill that initLineDataSet
            // turned off. The cast holds for data from the show methods here, which all create
            // LineDataSet objects.
            LineDataSet lineDataSet = (LineDataSet) lineChart.getData().getDataSetByIndex(0);
            lineDataSet.setDrawFilled(true);
            lineDataSet.setFillDrawable(drawable);
            lineChart.invalidate();
        }
    }

    /** 显示曲线  */
    public void showLineChart(List<IncomeBean> dataList, String name, int color) {
        // Unlike the other show methods, this one also restyles the shared axes below, and those
        // settings stay for later calls.
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < dataList.size(); i++) {
            IncomeBean data = dataList.get(i);
            //x为序号，y为数值
            entries.add(new Entry(i,
                    (float) data.getValue()));
        }
        // X轴标签个数
        xAxis.setLabelCount(6,false);
        //设置轴线
        xAxis.setDrawAxisLine(false);
        //设置y轴的间距格数
        leftYAxis.setLabelCount(8);
        //设置是否显示基线
        leftYAxis.setDrawZeroLine(true);
        //基线的颜色
        leftYAxis.setZeroLineColor(Color.GRAY);
        //设置基线的宽度
        leftYAxis.setZeroLineWidth(1f);
        //设置y轴轴线的宽度
        leftYAxis.setAxisLineWidth(1f);
        //设置y轴轴线的颜色
        leftYAxis.setAxisLineColor(Color.GRAY);

        leftYAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axisBase) {
                // Axis values are treated as fractions, so 0.25 is labelled "25%".
                return (int)(v * 100) + "%";
            }
        });
        // 每一个LineDataSet代表一条线
        LineDataSet lineDataSet = new LineDataSet(entries, name);
        initLineDataSet(lineDataSet, color, LineDataSet.Mode.LINEAR);
        // 数值显示为百分比
        lineDataSet.setValueFormatter(new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                // The ".00" pattern always shows two decimals but no integer digit below 1. So
                // 0.1234 gives "12.34%", while 0.005 gives ".50%".
                return new DecimalFormat(".00").format(value * 100) + "%";
            }
        });
        LineData lineData = new LineData(lineDataSet);
        lineChart.setData(lineData);
    }



    /**
     *显示标记view
     */

    public void setMarkerView(Context context){
        // The marker receives the x formatter in place right now, so call this after
        // setXAxisData(list, number) if those labels should appear in it.
        LineChartMarkView mv = new LineChartMarkView(context, xAxis.getValueFormatter());
        mv.setChartView(lineChart);
        lineChart.setMarker(mv);
        lineChart.invalidate();
    }


}
