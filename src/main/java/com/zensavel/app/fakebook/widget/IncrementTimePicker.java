package com.zensavel.app.fakebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * A time picker of an hour picker (0 to 23) and a minute picker that moves in steps of the
 * minute increment value. The listener hears every change of the hour or the minute.
 */
public class IncrementTimePicker extends LinearLayout {

	public interface OnTimeChangedListener {
		void onTimeChanged(IncrementTimePicker view, int hourOfDay, int minute);
	}

	private final NumberPicker mHourPicker;
	private final NumberPicker mMinutePicker;
	private int mMinuteIncrement = 1;
	private OnTimeChangedListener mListener = null;

	public IncrementTimePicker(Context context) {
		this(context, null);
	}

	public IncrementTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mHourPicker = new NumberPicker(context);
		mHourPicker.setMinValue(0);
		mHourPicker.setMaxValue(23);
		mMinutePicker = new NumberPicker(context);
		addView(mHourPicker);
		addView(mMinutePicker);
		setMinuteIncrementValue(1);
		NumberPicker.OnValueChangeListener changed = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				onTimeChanged();
			}
		};
		mHourPicker.setOnValueChangedListener(changed);
		mMinutePicker.setOnValueChangedListener(changed);
	}

	/**
	 * The minute picker then offers 0, n, 2n, ... below 60.
	 */
	public void setMinuteIncrementValue(int increment) {
		int minute = getCurrentMinute();
		mMinuteIncrement = increment;
		String[] labels = new String[(59 / increment) + 1];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = String.format("%02d", i * increment);
		}
		mMinutePicker.setDisplayedValues(null);
		mMinutePicker.setMinValue(0);
		mMinutePicker.setMaxValue(labels.length - 1);
		mMinutePicker.setDisplayedValues(labels);
		mMinutePicker.setValue(minute / increment);
	}

	public Integer getCurrentHour() {
		return mHourPicker.getValue();
	}

	public void setCurrentHour(Integer hour) {
		if (hour != mHourPicker.getValue()) {
			mHourPicker.setValue(hour);
			onTimeChanged();
		}
	}

	/**
	 * The minute shown and reported is the step at or below the given minute.
	 */
	public Integer getCurrentMinute() {
		return mMinutePicker.getValue() * mMinuteIncrement;
	}

	public void setCurrentMinute(Integer minute) {
		if (minute / mMinuteIncrement != mMinutePicker.getValue()) {
			mMinutePicker.setValue(minute / mMinuteIncrement);
			onTimeChanged();
		}
	}

	public void setOnTimeChangedListener(OnTimeChangedListener listener) {
		mListener = listener;
	}

	private void onTimeChanged() {
		if (mListener != null) {
			mListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute());
		}
	}
}
