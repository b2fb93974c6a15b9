/*
 * Each edit in any of the five inputs and each switch of unit system calls showBmi. showBmi reads
 * only the selected unit set, computes the value and picks its category. Empty or unparseable
 * inputs count as 0, which leaves the result blank.
 */
package com.telmetra.template3.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telmetra.havenhealth.R;

import java.util.Locale;

/**
 * BMI calculator in US or metric units. The value and its category follow the inputs as they
 * are typed.
 */
public class BmiActivity extends Activity {

	private View.OnClickListener clickListener_back = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * One watcher is shared by all five inputs; only afterTextChanged acts.
	 */
	private TextWatcher inputWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			showBmi();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bmi_calculator);

		((Button) findViewById(R.id.button_title_other)).setVisibility(View.INVISIBLE);
		((Button) findViewById(R.id.button_title_back)).setOnClickListener(clickListener_back);

		int[] inputs = {R.id.bmi_et_ft, R.id.bmi_et_in, R.id.bmi_et_lbs, R.id.bmi_et_cm, R.id.bmi_et_kgs};
		for (int id : inputs) {
			((EditText) findViewById(id)).addTextChangedListener(inputWatcher);
		}

		((RadioGroup) findViewById(R.id.segmented2)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The hidden panel keeps its typed values, but showBmi ignores them while the
				// other system is selected.
				boolean us = checkedId == R.id.bmi_rb_us_units;
				findViewById(R.id.bmi_fl_us_units).setVisibility(us ? View.VISIBLE : View.GONE);
				findViewById(R.id.bmi_fl_metric_units).setVisibility(us ? View.GONE : View.VISIBLE);
				showBmi();
			}
		});
		((RadioGroup) findViewById(R.id.segmented2)).check(R.id.bmi_rb_us_units);
	}

	/**
	 * An empty or non-numeric field gives 0 instead of throwing, so the formulas below need no
	 * extra checks.
	 */
	private double valueOf(int id) {
		try {
			return Double.parseDouble(((EditText) findViewById(id)).getText().toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void showBmi() {
		double bmi = 0;
		if (((RadioGroup) findViewById(R.id.segmented2)).getCheckedRadioButtonId() == R.id.bmi_rb_us_units) {
			// For example, 5 ft 10 in gives 70 inches, and 160 lbs then gives 703 × 160 / 4900 ≈
			// 22.96, shown as "23.0", Normal.
			double inches = valueOf(R.id.bmi_et_ft) * 12 + valueOf(R.id.bmi_et_in);
			// Height and weight must both be positive, or bmi stays 0 and the result is cleared.
			if (inches > 0 && valueOf(R.id.bmi_et_lbs) > 0) {
				bmi = 703 * valueOf(R.id.bmi_et_lbs) / (inches * inches);
			}
		} else {
			// For example, 175 cm gives 1.75 m, and 70 kg then gives 70 / 3.0625 ≈ 22.86, shown as
			// "22.9".
			double meters = valueOf(R.id.bmi_et_cm) / 100;
			if (meters > 0 && valueOf(R.id.bmi_et_kgs) > 0) {
				bmi = valueOf(R.id.bmi_et_kgs) / (meters * meters);
			}
		}

		TextView tvBmi = (TextView) findViewById(R.id.bmi_tv_bmi);
		TextView tvIndex = (TextView) findViewById(R.id.bmi_tv_bmi_index);
		ImageView ivKey = (ImageView) findViewById(R.id.bmi_iv_key);
		// A value of 0 means no result could be computed, so both texts are emptied and the key
		// loses its highlight.
		if (bmi <= 0) {
			tvBmi.setText("");
			tvIndex.setText("");
			ivKey.setImageResource(R.drawable.icon_bmi_no_highlight);
		} else if (bmi < 18.5) {
			showResult(bmi, "Underweight", R.drawable.icon_bmi_underweight);
		} else if (bmi < 25) {
			showResult(bmi, "Normal", R.drawable.icon_bmi_normal);
		} else if (bmi < 30) {
			showResult(bmi, "Overweight", R.drawable.icon_bmi_overweight);
		} else {
			showResult(bmi, "Obese", R.drawable.icon_bmi_obese);
		}
	}

	/**
	 * Locale.US keeps a dot as the decimal mark whatever the device locale, with one decimal
	 * place.
	 */
	private void showResult(double bmi, String category, int keyDrawable) {
		((TextView) findViewById(R.id.bmi_tv_bmi)).setText(String.format(Locale.US, "%.1f", bmi));
		((TextView) findViewById(R.id.bmi_tv_bmi_index)).setText(category);
		((ImageView) findViewById(R.id.bmi_iv_key)).setImageResource(keyDrawable);
	}
}
