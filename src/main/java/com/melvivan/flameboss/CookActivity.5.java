package com.melvivan.flameboss;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.ArrayList;
import java.util.List;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.temporal.ChronoUnit;

public class CookActivity extends AppCompatActivity {
    private static String connectMode;
    private static int mHwId = 0;
    private CookData mCookData;
    private boolean mCelsius;
    private Integer mProbes;
    private EditText mCardPitTempTitle;
    private EditText mCardMeatTemp1Title;
    private EditText mCardMeatTemp2Title;
    private EditText mCardMeatTemp3Title;
    private TextView mCardSetTempTitle;
    private TextView mCardFanOutputTitle;
    private Button mEditButton;
    private Button mEndButton;
    private Button mSetTempButton;
    private Button mPitAlarmButton;
    private Button mMeatAlarm1Button;
    private Button mMeatAlarm2Button;
    private Button mMeatAlarm3Button;
    private TextView mConnection;
    private TextView mLine;
    private LineChart mLineChart;

    private Handler mHandler = new Handler();
    public FbMqtt mFbMqtt;
    public boolean FBT = false;

    private class MyXAxisValueFormatter implements IAxisValueFormatter {
        private Integer[] mValues;

        private MyXAxisValueFormatter(Integer[] values) {
            this.mValues = values;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            if (value >= mValues.length || value < 0) {
                return "";
            } else {
                return mTimeFormatter.format(ZonedDateTime.ofInstant(Instant.ofEpochSecond(mValues[(int) value]), ZoneId.systemDefault()));
            }
        }
    }


    private void underlineProbeNames(boolean underline) {
        if (underline) {
            if (FBT) {
                mCardPitTempTitle.setPaintFlags(mCardPitTempTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else {
                mCardPitTempTitle.setPaintFlags(mCardPitTempTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }
            mCardMeatTemp1Title.setPaintFlags(mCardMeatTemp1Title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mCardMeatTemp2Title.setPaintFlags(mCardMeatTemp2Title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mCardMeatTemp3Title.setPaintFlags(mCardMeatTemp3Title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            mCardPitTempTitle.setPaintFlags(mCardPitTempTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            mCardMeatTemp1Title.setPaintFlags(mCardMeatTemp1Title.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            mCardMeatTemp2Title.setPaintFlags(mCardMeatTemp2Title.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            mCardMeatTemp3Title.setPaintFlags(mCardMeatTemp3Title.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
    }


    private void enableButtons(boolean connected, boolean running, boolean editable) {
        mEditButton.setEnabled(connected);
        mSetTempButton.setEnabled(editable);

        if ((FBT || (mHwId == 4 || mHwId == 6 || mHwId == 8 || mHwId == 10)) && !connectMode.equals("Cloud Connect")) {
            mPitAlarmButton.setEnabled(false);
            mMeatAlarm1Button.setEnabled(false);
            mMeatAlarm2Button.setEnabled(false);
            mMeatAlarm3Button.setEnabled(false);
        } else {
            mPitAlarmButton.setEnabled(editable);
            mMeatAlarm1Button.setEnabled(editable);
            mMeatAlarm2Button.setEnabled(editable);
            mMeatAlarm3Button.setEnabled(editable);
        }

        if (connectMode.equals("Cloud Connect")) {
            if (running) {
                ZonedDateTime cookCreatedAt = ZonedDateTime.parse(mCookData.getCreatedAt(), DateTimeFormatter.ISO_DATE_TIME).withZoneSameInstant(ZoneId.systemDefault());
                ZonedDateTime currentTime = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
                long cookCreatedAtToNowInSeconds = ChronoUnit.SECONDS.between(cookCreatedAt, currentTime);
                long awaitingStreamInSeconds = 10 * 60 - cookCreatedAtToNowInSeconds;
                long startingCookOlderThan24HoursLeft = cookCreatedAtToNowInSeconds - 24 * 60 * 60;
                if (awaitingStreamInSeconds > 0) {
                    mHandler.removeCallbacks(mEndRunnable);
                    mHandler.postDelayed(mEndRunnable, awaitingStreamInSeconds * 1000);
                } else {
                    if (startingCookOlderThan24HoursLeft > 0) {
                        mEndButton.setEnabled(false);
                    } else {
                        mEndButton.setEnabled(true);
                    }
                }
            } else {
                mEndButton.setEnabled(false);
                if (mCookData.getEndedAt() != null) {
                    mConnection.setVisibility(View.GONE);
                    hideConnectSpinner();
                    mLine.setVisibility(View.GONE);
                    findViewById(R.id.set_temp_card_view).setVisibility(View.GONE);
                    findViewById(R.id.pit_temp_card_view).setVisibility(View.GONE);
                    findViewById(R.id.fan_card_view).setVisibility(View.GONE);
                    findViewById(R.id.cook_card_meat_temp_1).setVisibility(View.GONE);
                    findViewById(R.id.cook_card_meat_temp_2).setVisibility(View.GONE);
                    findViewById(R.id.cook_card_meat_temp_3).setVisibility(View.GONE);
                }
            }
        } else {
            mEndButton.setEnabled(true);
        }
    }


    private Runnable mEndRunnable = new Runnable() {
        @Override
        public void run() {
            mEndButton.setEnabled(true);
        }
    };


    private void makePlot() {
        int numberOfTemps = mCookData.getData().size();
        List<Entry> pitValues = new ArrayList<>();
        List<List<Entry>> pitSegments = new ArrayList<>();
        List<Entry> mt1Values = new ArrayList<>();
        List<List<Entry>> mt1Segments = new ArrayList<>();

        List<Entry> setValues = new ArrayList<>();

        List<Entry> fanValues = new ArrayList<>();

        List<Entry> mt2Values = new ArrayList<>();
        List<List<Entry>> mt2Segments = new ArrayList<>();
        List<Entry> mt3Values = new ArrayList<>();
        List<List<Entry>> mt3Segments = new ArrayList<>();


        if (numberOfTemps < 2) {
            ((TextView) findViewById(R.id.chart_footer)).setText(R.string.cook_initializing);
            return;
        }
        int startingSeconds = mCookData.getData().get(0).getSec();

        for (int t = 0; t < numberOfTemps; t++) {
            CookData.Datum datum = mCookData.getData().get(t);
            int sec = datum.getSec() - startingSeconds;

            // A missing reading (at or below -32767) closes the current line segment
            int fit = tdcToTemp(mCelsius, datum.getPitTemp());
            if (fit > -32767) {
                pitValues.add(new Entry(sec, fit));
            } else if (!pitValues.isEmpty()) {
                List<Entry> pvc = new ArrayList<>();
                for (int pvcIndex = 0; pvcIndex < pitValues.size(); pvcIndex++) {
                    pvc.add(pitValues.get(pvcIndex));
                }
                pitValues.clear();
                pitSegments.add(pvc);
            }

            setValues.add(new Entry(sec, tdcToTemp(mCelsius, datum.getSetTemp())));
            fanValues.add(new Entry(sec, processDc(datum.getFanDc())));

            int m1t = tdcToTemp(mCelsius, datum.getMeatTemps().get(0));
            if (m1t > -32767) {
                mt1Values.add(new Entry(sec, m1t));
            } else if (!mt1Values.isEmpty()) {
                List<Entry> mt1c = new ArrayList<>();
                for (int mt1cIndex = 0; mt1cIndex < mt1Values.size(); mt1cIndex++) {
                    mt1c.add(mt1Values.get(mt1cIndex));
                }
                mt1Values.clear();
                mt1Segments.add(mt1c);
            }

            int m2t = tdcToTemp(mCelsius, datum.getMeatTemps().get(1));
            if (m2t > -32767) {
                mt2Values.add(new Entry(sec, m2t));
            } else if (!mt2Values.isEmpty()) {
                List<Entry> mt2c = new ArrayList<>();
                for (int mt2cIndex = 0; mt2cIndex < mt2Values.size(); mt2cIndex++) {
                    mt2c.add(mt2Values.get(mt2cIndex));
                }
                mt2Values.clear();
                mt2Segments.add(mt2c);
            }

            int m3t = tdcToTemp(mCelsius, datum.getMeatTemps().get(2));
            if (m3t > -32767) {
                mt3Values.add(new Entry(sec, m3t));
            } else if (!mt3Values.isEmpty()) {
                List<Entry> mt3c = new ArrayList<>();
                for (int mt3cIndex = 0; mt3cIndex < mt3Values.size(); mt3cIndex++) {
                    mt3c.add(mt3Values.get(mt3cIndex));
                }
                mt3Values.clear();
                mt3Segments.add(mt3c);
            }

        }


        if (!pitValues.isEmpty()) {
            pitSegments.add(pitValues);
        }

        if (!mt1Values.isEmpty()) {
            mt1Segments.add(mt1Values);
        }

        if (!mt2Values.isEmpty()) {
            mt2Segments.add(mt2Values);
        }

        if (!mt3Values.isEmpty()) {
            mt3Segments.add(mt3Values);
        }

        List<ILineDataSet> pitSet = new ArrayList<>();
        for (int pitSegmentCount = 0; pitSegmentCount < pitSegments.size(); pitSegmentCount++) {
            pitSet.add(new LineDataSet(pitSegments.get(pitSegmentCount), mCardPitTempTitle.getText().toString()));
            ((LineDataSet) pitSet.get(pitSegmentCount)).setColor(ContextCompat.getColor(this, R.color.cook_pit_temp));
            ((LineDataSet) pitSet.get(pitSegmentCount)).setDrawCircles(false);
            ((LineDataSet) pitSet.get(pitSegmentCount)).setLineWidth(1f);
            ((LineDataSet) pitSet.get(pitSegmentCount)).setHighlightLineWidth(1f);
            ((LineDataSet) pitSet.get(pitSegmentCount)).setDrawHorizontalHighlightIndicator(false);
            ((LineDataSet) pitSet.get(pitSegmentCount)).setHighLightColor(ContextCompat.getColor(this, R.color.colorAccent));
            ((LineDataSet) pitSet.get(pitSegmentCount)).setDrawValues(false);
        }

        LineDataSet setTempSet = new LineDataSet(setValues, mCardSetTempTitle.getText().toString());
        setTempSet.setColor(ContextCompat.getColor(this, R.color.cook_set_temp));
        setTempSet.setDrawCircles(false);
        setTempSet.setLineWidth(1f);
        setTempSet.setHighlightLineWidth(1f);
        setTempSet.setDrawHorizontalHighlightIndicator(false);
        setTempSet.setHighLightColor(ContextCompat.getColor(this, R.color.colorAccent));
        setTempSet.setDrawValues(false);

        LineDataSet fanSet = new LineDataSet(fanValues, mCardFanOutputTitle.getText().toString());
        fanSet.setColor(ContextCompat.getColor(this, R.color.cook_fan_output));
        fanSet.setDrawCircles(false);
        fanSet.setLineWidth(1f);
        fanSet.setHighlightLineWidth(1f);
        fanSet.setDrawHorizontalHighlightIndicator(false);
        fanSet.setHighLightColor(ContextCompat.getColor(this, R.color.colorAccent));
        fanSet.setDrawValues(false);

        List<ILineDataSet> mt1Set = new ArrayList<>();
        for (int mt1SegmentCount = 0; mt1SegmentCount < mt1Segments.size(); mt1SegmentCount++) {
            mt1Set.add(new LineDataSet(mt1Segments.get(mt1SegmentCount), mCardMeatTemp1Title.getText().toString()));
            ((LineDataSet) mt1Set.get(mt1SegmentCount)).setColor(ContextCompat.getColor(this, R.color.cook_meat_temp_1));
            ((LineDataSet) mt1Set.get(mt1SegmentCount)).setDrawCircles(false);
            ((LineDataSet) mt1Set.get(mt1SegmentCount)).setLineWidth(1f);
            ((LineDataSet) mt1Set.get(mt1SegmentCount)).setHighlightLineWidth(1f);
            ((LineDataSet) mt1Set.get(mt1SegmentCount)).setDrawHorizontalHighlightIndicator(false);
            ((LineDataSet) mt1Set.get(mt1SegmentCount)).setHighLightColor(ContextCompat.getColor(this, R.color.colorAccent));
            ((LineDataSet) mt1Set.get(mt1SegmentCount)).setDrawValues(false);
        }

        List<ILineDataSet> mt2Set = new ArrayList<>();
        for (int mt2SegmentCount = 0; mt2SegmentCount < mt2Segments.size(); mt2SegmentCount++) {
            mt2Set.add(new LineDataSet(mt2Segments.get(mt2SegmentCount), mCardMeatTemp2Title.getText().toString()));
            ((LineDataSet) mt2Set.get(mt2SegmentCount)).setColor(ContextCompat.getColor(this, R.color.cook_meat_temp_2));
            ((LineDataSet) mt2Set.get(mt2SegmentCount)).setDrawCircles(false);
            ((LineDataSet) mt2Set.get(mt2SegmentCount)).setLineWidth(1f);
            ((LineDataSet) mt2Set.get(mt2SegmentCount)).setHighlightLineWidth(1f);
            ((LineDataSet) mt2Set.get(mt2SegmentCount)).setDrawHorizontalHighlightIndicator(false);
            ((LineDataSet) mt2Set.get(mt2SegmentCount)).setHighLightColor(ContextCompat.getColor(this, R.color.colorAccent));
            ((LineDataSet) mt2Set.get(mt2SegmentCount)).setDrawValues(false);
        }

        List<ILineDataSet> mt3Set = new ArrayList<>();
        for (int mt3SegmentCount = 0; mt3SegmentCount < mt3Segments.size(); mt3SegmentCount++) {
            mt3Set.add(new LineDataSet(mt3Segments.get(mt3SegmentCount), mCardMeatTemp3Title.getText().toString()));
            ((LineDataSet) mt3Set.get(mt3SegmentCount)).setColor(ContextCompat.getColor(this, R.color.cook_meat_temp_3));
            ((LineDataSet) mt3Set.get(mt3SegmentCount)).setDrawCircles(false);
            ((LineDataSet) mt3Set.get(mt3SegmentCount)).setLineWidth(1f);
            ((LineDataSet) mt3Set.get(mt3SegmentCount)).setHighlightLineWidth(1f);
            ((LineDataSet) mt3Set.get(mt3SegmentCount)).setDrawHorizontalHighlightIndicator(false);
            ((LineDataSet) mt3Set.get(mt3SegmentCount)).setHighLightColor(ContextCompat.getColor(this, R.color.colorAccent));
            ((LineDataSet) mt3Set.get(mt3SegmentCount)).setDrawValues(false);
        }

        mLineChart = findViewById(R.id.chart);
        mLineChart.getLayoutParams().height = (MyUtilities.dpToPx(this, MyUtilities.getSmallestScreenWidth(this)));

        List<ILineDataSet> dataSets = new ArrayList<>();
        if (!FBT) {
            dataSets.add(setTempSet);
        }

        for (int pitSetsCount = 0; pitSetsCount < pitSet.size(); pitSetsCount++) {
            dataSets.add(pitSet.get(pitSetsCount));
        }

        if (!FBT) {
            dataSets.add(fanSet);
        }

        for (int mt1SetsCount = 0; mt1SetsCount < mt1Set.size(); mt1SetsCount++) {
            dataSets.add(mt1Set.get(mt1SetsCount));
        }

        if (mProbes > 1 || FBT) {
            for (int mt2SetsCount = 0; mt2SetsCount < mt2Set.size(); mt2SetsCount++) {
                dataSets.add(mt2Set.get(mt2SetsCount));
            }
            for (int mt3SetsCount = 0; mt3SetsCount < mt3Set.size(); mt3SetsCount++) {
                dataSets.add(mt3Set.get(mt3SetsCount));
            }
        }

        LineData data = new LineData(dataSets);
        mLineChart.setData(data);

        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelRotationAngle(-80f);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        xAxis.setGranularity(1f);
        if (numberOfTemps > 1) {
            int diff = mCookData.getData().get(numberOfTemps - 1).getSec() - startingSeconds;
            Integer[] xValues = new Integer[diff];
            for (int xValueCount = 0; xValueCount < diff; xValueCount++) {
                xValues[xValueCount] = startingSeconds + xValueCount;
            }
            xAxis.setValueFormatter(new MyXAxisValueFormatter(xValues));
        }
        mLineChart.getAxisRight().setEnabled(false);
        YAxis yAxis = mLineChart.getAxisLeft();
        yAxis.setDrawAxisLine(true);
        yAxis.setDrawGridLines(true);

        // Segmented data sets share a label, so keep one legend entry per label
        List<LegendEntry> le = new ArrayList<>();
        LegendEntry[] original = mLineChart.getLegend().getEntries();
        for (int legendEntryCount = 0; legendEntryCount < original.length; legendEntryCount++) {
            boolean found = false;
            for (int sortedLegendEntryCount = 0; sortedLegendEntryCount < le.size(); sortedLegendEntryCount++) {
                if (TextUtils.equals(le.get(sortedLegendEntryCount).label, original[legendEntryCount].label)) {
                    found = true;
                }
            }
            if (!found) {
                le.add(original[legendEntryCount]);
            }
        }

        if (FBT) {
            le = new ArrayList<>();
            for (int legendEntryCount = 1; legendEntryCount <= 4; legendEntryCount++) {
                LegendEntry legendEntry = new LegendEntry();
                legendEntry.label = "Temp " + legendEntryCount;
                switch (legendEntryCount) {
                    case 1:
                        legendEntry.formColor = getResources().getColor(R.color.cook_pit_temp);
                        break;
                    case 2:
                        legendEntry.formColor = getResources().getColor(R.color.cook_meat_temp_1);
                        break;
                    case 3:
                        legendEntry.formColor = getResources().getColor(R.color.cook_meat_temp_2);
                        break;
                    case 4:
                        legendEntry.formColor = getResources().getColor(R.color.cook_meat_temp_3);
                        break;
                }
                le.add(legendEntry);
            }
        }

        mLineChart.getLegend().setCustom(le);
        mLineChart.getLegend().setWordWrapEnabled(true);
        mLineChart.getDescription().setEnabled(false);
        mLineChart.setDrawGridBackground(false);
        mLineChart.setExtraBottomOffset(-24f);

        MarkerView markerView;
        if (FBT) {
            markerView = new FbtMarkerView(mLineChart.getContext(), R.layout.marker_fbt);
        } else {
            markerView = new MyMarkerView(mLineChart.getContext(), R.layout.marker);
        }
        mLineChart.setMarker(markerView);

        mLineChart.invalidate();
        mLineChart.requestLayout();

        String connectTitle;
        if (connectMode.equals("Cloud Connect")) {
            String deviceName = mCookData.getDeviceName();
            if (deviceName == null || deviceName.equals("")) {
                if (FBT) {
                    deviceName = "Thermometer " + mCookData.getDeviceId();
                } else {
                    deviceName = "Controller " + mCookData.getDeviceId();
                }
            }
            connectTitle = HistoryRecyclerAdapter.historyItemFormatter2(this, mCookData.getTitle(), String.valueOf(mCookData.getId()), deviceName);
        } else {
            connectTitle = mFbMqtt.connectedDevice.getName();
        }
        ((TextView) findViewById(R.id.chart_footer)).setText(connectTitle);
    }
}
