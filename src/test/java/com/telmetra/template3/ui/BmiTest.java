/*
 * Checks that the BMI screen recomputes as text is typed, in US and in metric units, showing the
 * value, the category and the matching key drawable, and clearing all three when input is
 * incomplete or the units switch. The boundary test places the category cutoffs at 18.5, 25 and
 * 30.
 */
package com.telmetra.template3.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmetra.havenhealth.R;
import com.telmetra.template3.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BmiTest extends AppTestCase {

	private BmiActivity activity;

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * key is the resource id the key drawable was created from.
	 */
	private void assertBmi(String value, String category, int key) {
		assertEquals(value, ((TextView) activity.findViewById(R.id.bmi_tv_bmi)).getText().toString());
		assertEquals(category, ((TextView) activity.findViewById(R.id.bmi_tv_bmi_index)).getText().toString());
		ImageView iv = (ImageView) activity.findViewById(R.id.bmi_iv_key);
		assertEquals(key, shadowOf(iv.getDrawable()).getCreatedFromResId());
	}

	private void open() {
		// SplashActivity starts it with this intent for an entry of type 5
		activity = Robolectric.buildActivity(BmiActivity.class, new Intent(app(), BmiActivity.class)).setup().get();
	}

	@Test
	public void usAndMetricUnits() {
		open();
		assertBmi("", "", R.drawable.icon_bmi_no_highlight);
		type(R.id.bmi_et_ft, "5");
		type(R.id.bmi_et_in, "9");
		type(R.id.bmi_et_lbs, "150");
		// 5 ft 9 in is 69 in, and 703 × 150 / 69² ≈ 22.15, shown as 22.1.
		assertBmi("22.1", "Normal", R.drawable.icon_bmi_normal);

		activity.findViewById(R.id.bmi_rb_metric_units).performClick();
		// Switching to metric hides the US fields and clears the result.
		assertEquals(android.view.View.GONE, activity.findViewById(R.id.bmi_fl_us_units).getVisibility());
		assertBmi("", "", R.drawable.icon_bmi_no_highlight);
		type(R.id.bmi_et_cm, "170");
		type(R.id.bmi_et_kgs, "90");
		// 90 / 1.7² ≈ 31.14, shown as 31.1.
		assertBmi("31.1", "Obese", R.drawable.icon_bmi_obese);
		// An empty weight clears the result.
		type(R.id.bmi_et_kgs, "");
		assertBmi("", "", R.drawable.icon_bmi_no_highlight);

		activity.findViewById(R.id.button_title_back).performClick();
		assertEquals(true, activity.isFinishing());
	}

	@Test
	public void categoryBoundaries() {
		open();
		activity.findViewById(R.id.bmi_rb_metric_units).performClick();
		// A height of 100 cm makes the BMI equal to the weight in kg, so each case's weight is its
		// BMI.
		type(R.id.bmi_et_cm, "100");
		// The shown value is rounded to one decimal while the category uses the exact value: 18.49
		// shows 18.5 but stays Underweight, and 24.99 shows 25.0 but stays Normal.
		Object[][] cases = {{"18.49", "18.5", "Underweight", R.drawable.icon_bmi_underweight},
				{"18.5", "18.5", "Normal", R.drawable.icon_bmi_normal},
				{"24.99", "25.0", "Normal", R.drawable.icon_bmi_normal},
				{"25", "25.0", "Overweight", R.drawable.icon_bmi_overweight},
				{"29.99", "30.0", "Overweight", R.drawable.icon_bmi_overweight},
				{"30", "30.0", "Obese", R.drawable.icon_bmi_obese}};
		for (Object[] c : cases) {
			type(R.id.bmi_et_kgs, (String) c[0]);
			assertBmi((String) c[1], (String) c[2], (Integer) c[3]);
		}
	}
}
