/*
 * Wraps NumberPicker with items indexed 0 to n-1, so an item's index is the picker's value.
 * Changes made by the user reach the changing listeners through the picker's value-change
 * callback. setCurrentItem notifies them itself, because NumberPicker's setValue does not fire
 * that callback. The picker's scroll states are folded by the scrolling flag into one start and
 * one finish per turn.
 */
package com.telmetra.template3.wheel;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker wheel on the platform's NumberPicker: its values are the adapter's items, a change of
 * the current item is told to the changing listeners, and the start and end of a turn to the
 * scrolling listeners.
 */
public class WheelView extends NumberPicker {

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private boolean scrolling = false;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Blocking focus to the picker's inner text field stops typed input and keeps the soft
		// keyboard from opening.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		setOnValueChangedListener(new OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				notifyChangingListeners(oldVal, newVal);
			}
		});
		setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChange(NumberPicker view, int scrollState) {
				// Touch scrolling and flinging are both non-idle states. For example, the states
				// TOUCH_SCROLL, FLING, IDLE give one started call and one finished call.
				if (scrollState != SCROLL_STATE_IDLE && !scrolling) {
					scrolling = true;
					for (OnWheelScrollListener listener : scrollingListeners) {
						listener.onScrollingStarted(WheelView.this);
					}
				} else if (scrollState == SCROLL_STATE_IDLE && scrolling) {
					scrolling = false;
					for (OnWheelScrollListener listener : scrollingListeners) {
						listener.onScrollingFinished(WheelView.this);
					}
				}
			}
		});
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		String[] texts = adapter.getItemTexts();
		// Displayed values are cleared first, so a longer new range never meets the shorter old
		// array.
		setDisplayedValues(null);
		setMinValue(0);
		// An empty adapter gives a max of -1, which NumberPicker rejects, so the adapter needs at
		// least one item.
		setMaxValue(texts.length - 1);
		setDisplayedValues(texts);
		setWrapSelectorWheel(false);
		// NumberPicker.setTextSize exists only from API 29, so older devices keep the default
		// size; the adapter's size is read as sp and converted to pixels.
		if (Build.VERSION.SDK_INT >= 29) {
			setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, adapter.getTextSize(), getResources().getDisplayMetrics()));
		}
	}

	public int getCurrentItem() {
		return getValue();
	}

	public void setCurrentItem(int index) {
		int old = getValue();
		// setValue clamps to the range. For example, with items 0 to 9 at 3, setCurrentItem(12)
		// settles on 9 and listeners get (3, 9); an unchanged value sends nothing.
		setValue(index);
		if (getValue() != old) {
			notifyChangingListeners(old, getValue());
		}
	}

	private void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, oldValue, newValue);
		}
	}
}
