package com.melvivan.flameboss;
import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class CookActivity extends AppCompatActivity {
  private boolean mCelsius;
  private Integer mProbes;
  private CookData mCookData;
  private LineChart mLineChart;
  private DateTimeFormatter mTimeFormatter;
  private ZonedDateTime mZonedDateTime;

  public class MyMarkerView extends MarkerView {
    private MPPointF mOffset;
    private int mCount;
    private int mSec;

    private LinearLayout mLinearLayout = findViewById(R.id.marker_linear_layout);
    private FrameLayout mSetTempImageStart = findViewById(R.id.marker_set_temp_image_start);
    private FrameLayout mSetTempImageEnd = findViewById(R.id.marker_set_temp_image_end);
    private FrameLayout mPitTempImageStart = findViewById(R.id.marker_pit_temp_image_start);
    private FrameLayout mPitTempImageEnd = findViewById(R.id.marker_pit_temp_image_end);
    private FrameLayout mFanOutputImageStart = findViewById(R.id.marker_fan_output_image_start);
    private FrameLayout mFanOutputImageEnd = findViewById(R.id.marker_fan_output_image_end);
    private FrameLayout mMeatTemp1ImageStart = findViewById(R.id.marker_meat_temp_1_image_start);
    private FrameLayout mMeatTemp1ImageEnd = findViewById(R.id.marker_meat_temp_1_image_end);
    private FrameLayout mMeatTemp2ImageStart = findViewById(R.id.marker_meat_temp_2_image_start);
    private FrameLayout mMeatTemp2ImageEnd = findViewById(R.id.marker_meat_temp_2_image_end);
    private FrameLayout mMeatTemp3ImageStart = findViewById(R.id.marker_meat_temp_3_image_start);
    private FrameLayout mMeatTemp3ImageEnd = findViewById(R.id.marker_meat_temp_3_image_end);
    private TextView mTimeTextView = findViewById(R.id.marker_time);
    private TextView mSetTempTextView = findViewById(R.id.marker_set_temp_temp);
    private TextView mPitTempTextView = findViewById(R.id.marker_pit_temp_temp);
    private TextView mFanOutputTextView = findViewById(R.id.marker_fan_output_percent);
    private TextView mMeatTemp1TextView = findViewById(R.id.marker_meat_temp_1_temp);
    private TextView mMeatTemp2TextView = findViewById(R.id.marker_meat_temp_2_temp);
    private TextView mMeatTemp3TextView = findViewById(R.id.marker_meat_temp_3_temp);

    private String mResourceStringTemp = getString(R.string.cook_card_temp);
    private String mResourceStringPercent = getString(R.string.cook_card_percent);
    private String mResourceStringNoTemp = getString(R.string.cook_card_no_temp);

    public MyMarkerView(Context context, int layoutResource) {
      super(context, layoutResource);

      if (mProbes == 1) {
        findViewById(R.id.marker_meat_temp_2).setVisibility(View.GONE);
        findViewById(R.id.marker_meat_temp_3).setVisibility(View.GONE);
      }
    }

    @Override
    public void refreshContent(Entry entry, Highlight highlight) {
      if (!mCookData.getData().isEmpty()) {
        mSec = (int) entry.getX();

        Integer temp = mCookData.getData().get(0).getSec();
        boolean found = false;
        for (int i = 0; i < mCookData.getData().size() && !found; i++) {
          if (mCookData.getData().get(i).getSec() - temp == mSec) {
            mCount = i;
            found = true;
          }
        }

        CookData.Datum thisDatum = mCookData.getData().get(mCount);

        mZonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochSecond(mSec + temp), ZoneId.systemDefault());
        DateTimeFormatter realFormatter = mTimeFormatter;
        String strTime = realFormatter.format(mZonedDateTime);
        int outTempSet = tdcToTemp(mCelsius, thisDatum.getSetTemp());
        int outTempPit = tdcToTemp(mCelsius, thisDatum.getPitTemp());
        int outTempMeat1 = tdcToTemp(mCelsius, thisDatum.getMeatTemps().get(0));
        int outTempMeat2 = tdcToTemp(mCelsius, thisDatum.getMeatTemps().get(1));
        int outTempMeat3 = tdcToTemp(mCelsius, thisDatum.getMeatTemps().get(2));

        mTimeTextView.setText(strTime);
        mSetTempTextView.setText(String.format(mResourceStringTemp, String.valueOf(outTempSet)));
        mPitTempTextView.setText(String.format(outTempPit <= -32767 ? mResourceStringNoTemp : mResourceStringTemp, String.valueOf(outTempPit)));
        mFanOutputTextView.setText(String.format(mResourceStringPercent, String.valueOf(processDc(thisDatum.getFanDc()))));
        mMeatTemp1TextView.setText(String.format(outTempMeat1 <= -32767 ? mResourceStringNoTemp : mResourceStringTemp, String.valueOf(outTempMeat1)));
        mMeatTemp2TextView.setText(String.format(outTempMeat2 <= -32767 ? mResourceStringNoTemp : mResourceStringTemp, String.valueOf(outTempMeat2)));
        mMeatTemp3TextView.setText(String.format(outTempMeat3 <= -32767 ? mResourceStringNoTemp : mResourceStringTemp, String.valueOf(outTempMeat3)));

        if (getOffset().getX() == 0) {
          mLinearLayout.setGravity(Gravity.START);

          mSetTempImageStart.setVisibility(View.VISIBLE);
          mSetTempImageEnd.setVisibility(View.GONE);
          mPitTempImageStart.setVisibility(View.VISIBLE);
          mPitTempImageEnd.setVisibility(View.GONE);
          mFanOutputImageStart.setVisibility(View.VISIBLE);
          mFanOutputImageEnd.setVisibility(View.GONE);
          mMeatTemp1ImageStart.setVisibility(View.VISIBLE);
          mMeatTemp1ImageEnd.setVisibility(View.GONE);
          mMeatTemp2ImageStart.setVisibility(View.VISIBLE);
          mMeatTemp2ImageEnd.setVisibility(View.GONE);
          mMeatTemp3ImageStart.setVisibility(View.VISIBLE);
          mMeatTemp3ImageEnd.setVisibility(View.GONE);
        } else {
          mLinearLayout.setGravity(Gravity.END);

          mSetTempImageStart.setVisibility(View.GONE);
          mSetTempImageEnd.setVisibility(View.VISIBLE);
          mPitTempImageStart.setVisibility(View.GONE);
          mPitTempImageEnd.setVisibility(View.VISIBLE);
          mFanOutputImageStart.setVisibility(View.GONE);
          mFanOutputImageEnd.setVisibility(View.VISIBLE);
          mMeatTemp1ImageStart.setVisibility(View.GONE);
          mMeatTemp1ImageEnd.setVisibility(View.VISIBLE);
          mMeatTemp2ImageStart.setVisibility(View.GONE);
          mMeatTemp2ImageEnd.setVisibility(View.VISIBLE);
          mMeatTemp3ImageStart.setVisibility(View.GONE);
          mMeatTemp3ImageEnd.setVisibility(View.VISIBLE);
        }
      }

      super.refreshContent(entry, highlight);
    }

    @Override
    public MPPointF getOffset() {
      float getHighestVisibleX = mLineChart.getHighestVisibleX();
      float getVisibleXRange = mLineChart.getVisibleXRange();
      float threshold = getHighestVisibleX - getVisibleXRange / 2;

      if (mSec < threshold) {
        mOffset = new MPPointF(0f, -getHeight());
      } else {
        mOffset = new MPPointF(-getWidth(), -getHeight());
      }

      return mOffset;
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
      // The marker is always drawn just above the top of the chart, so posY is not used.
      float shiftX = posX + getOffset().getX();
      float shiftY = (0 - MyUtilities.dpToPx(getContext(), 4));

      canvas.translate(shiftX, shiftY);
      draw(canvas);
      canvas.translate(-shiftX, -shiftY);
    }
  }

  public class FbtMarkerView extends MarkerView {
    private MPPointF mOffset;
    private int mCount;
    private int mSec;

    private LinearLayout mLinearLayout = findViewById(R.id.marker_fbt);
    private FrameLayout mTemp1ImageStart = findViewById(R.id.marker_temp1_image_start);
    private FrameLayout mTemp1ImageEnd = findViewById(R.id.marker_temp1_image_end);
    private FrameLayout mTemp2ImageStart = findViewById(R.id.marker_temp2_image_start);
    private FrameLayout mTemp2ImageEnd = findViewById(R.id.marker_temp2_image_end);
    private FrameLayout mTemp3ImageStart = findViewById(R.id.marker_temp3_image_start);
    private FrameLayout mTemp3ImageEnd = findViewById(R.id.marker_temp3_image_end);
    private FrameLayout mTemp4ImageStart = findViewById(R.id.marker_temp4_image_start);
    private FrameLayout mTemp4ImageEnd = findViewById(R.id.marker_temp4_image_end);
    private TextView mTimeTextView = findViewById(R.id.marker_time_fbt);
    private TextView mTemp1TextView = findViewById(R.id.marker_temp1);
    private TextView mTemp2TextView = findViewById(R.id.marker_temp2);
    private TextView mTemp3TextView = findViewById(R.id.marker_temp3);
    private TextView mTemp4TextView = findViewById(R.id.marker_temp4);

    private String mResourceStringTemp = getString(R.string.cook_card_temp);
    private String mResourceStringNoTemp = getString(R.string.cook_card_no_temp);

    public FbtMarkerView(Context context, int layoutResource) {
      super(context, layoutResource);
    }

    @Override
    public void refreshContent(Entry entry, Highlight highlight) {
      if (!mCookData.getData().isEmpty()) {
        mSec = (int) entry.getX();

        Integer temp = mCookData.getData().get(0).getSec();
        boolean found = false;
        for (int i = 0; i < mCookData.getData().size() && !found; i++) {
          if (mCookData.getData().get(i).getSec() - temp == mSec) {
            mCount = i;
            found = true;
          }
        }

        CookData.Datum thisDatum = mCookData.getData().get(mCount);

        mZonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochSecond(mSec + temp), ZoneId.systemDefault());
        DateTimeFormatter realFormatter = mTimeFormatter;
        String strTime = realFormatter.format(mZonedDateTime);
        int outTempPit = tdcToTemp(mCelsius, thisDatum.getPitTemp());
        int outTempMeat1 = tdcToTemp(mCelsius, thisDatum.getMeatTemps().get(0));
        int outTempMeat2 = tdcToTemp(mCelsius, thisDatum.getMeatTemps().get(1));
        int outTempMeat3 = tdcToTemp(mCelsius, thisDatum.getMeatTemps().get(2));

        mTimeTextView.setText(strTime);
        mTemp1TextView.setText(String.format(outTempPit <= -32767 ? mResourceStringNoTemp : mResourceStringTemp, String.valueOf(outTempPit)));
        mTemp2TextView.setText(String.format(outTempMeat1 <= -32767 ? mResourceStringNoTemp : mResourceStringTemp, String.valueOf(outTempMeat1)));
        mTemp3TextView.setText(String.format(outTempMeat2 <= -32767 ? mResourceStringNoTemp : mResourceStringTemp, String.valueOf(outTempMeat2)));
        mTemp4TextView.setText(String.format(outTempMeat3 <= -32767 ? mResourceStringNoTemp : mResourceStringTemp, String.valueOf(outTempMeat3)));

        if (getOffset().getX() == 0) {
          mLinearLayout.setGravity(Gravity.START);

          mTemp1ImageStart.setVisibility(View.VISIBLE);
          mTemp2ImageStart.setVisibility(View.VISIBLE);
          mTemp3ImageStart.setVisibility(View.VISIBLE);
          mTemp4ImageStart.setVisibility(View.VISIBLE);
          mTemp1ImageEnd.setVisibility(View.GONE);
          mTemp2ImageEnd.setVisibility(View.GONE);
          mTemp3ImageEnd.setVisibility(View.GONE);
          mTemp4ImageEnd.setVisibility(View.GONE);
        } else {
          mLinearLayout.setGravity(Gravity.END);

          mTemp1ImageStart.setVisibility(View.GONE);
          mTemp2ImageStart.setVisibility(View.GONE);
          mTemp3ImageStart.setVisibility(View.GONE);
          mTemp4ImageStart.setVisibility(View.GONE);
          mTemp1ImageEnd.setVisibility(View.VISIBLE);
          mTemp2ImageEnd.setVisibility(View.VISIBLE);
          mTemp3ImageEnd.setVisibility(View.VISIBLE);
          mTemp4ImageEnd.setVisibility(View.VISIBLE);
        }
      }

      super.refreshContent(entry, highlight);
    }

    @Override
    public MPPointF getOffset() {
      float getHighestVisibleX = mLineChart.getHighestVisibleX();
      float getVisibleXRange = mLineChart.getVisibleXRange();
      float threshold = getHighestVisibleX - getVisibleXRange / 2;

      if (mSec < threshold) {
        mOffset = new MPPointF(0f, -getHeight());
      } else {
        mOffset = new MPPointF(-getWidth(), -getHeight());
      }

      return mOffset;
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
      // The marker is always drawn just above the top of the chart, so posY is not used.
      float shiftX = posX + getOffset().getX();
      float shiftY = (0 - MyUtilities.dpToPx(getContext(), 4));

      canvas.translate(shiftX, shiftY);
      draw(canvas);
      canvas.translate(-shiftX, -shiftY);
    }
  }

  private class MyXAxisValueFormatter implements IAxisValueFormatter {
    private Integer[] mValues;

    private MyXAxisValueFormatter(Integer[] values) {
      mValues = values;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
      if ((value >= mValues.length) || (value < 0)) {
        return "";
      }

      ZonedDateTime temp = ZonedDateTime.ofInstant(Instant.ofEpochSecond(mValues[(int) value]), ZoneId.systemDefault());
      return mTimeFormatter.format(temp);
    }
  }

}
