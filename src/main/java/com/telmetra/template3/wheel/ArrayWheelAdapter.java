package com.telmetra.template3.wheel;

import android.content.Context;

/**
 * The items that a WheelView shows, and the size of their text.
 */
public class ArrayWheelAdapter<T> {

	private final T[] items;
	private int textSize = 24;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	int getTextSize() {
		return textSize;
	}

	String[] getItemTexts() {
		String[] texts = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			texts[i] = items[i].toString();
		}
		return texts;
	}
}
