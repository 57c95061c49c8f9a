/*
 * Date picker with three editable fields for year, month and day. Each field's up and down buttons
 * go through getDate, which parses the three texts strictly. addDate then shifts one calendar
 * field, and showDate writes all three fields back from that one Calendar. getPickerString formats
 * the same parse as "yyyy-MM-dd". The three static arrays share indexes: item i, its label and its
 * Calendar field.
 */
package com.calvidor.mhub.nethospital2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期选择：年、月、日三栏，可以用上下按钮调整，也可以直接输入。默认为今天。
 */
public class CustomDateAndTimePicker extends LinearLayout {

	private static final int[] ITEM_IDS = { R.id.id_datepicker_item_1, R.id.id_datepicker_item_2,
			R.id.id_datepicker_item_3 };
	private static final String[] TIPS = { "年", "月", "日" };
	private static final int[] FIELDS = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH };

	private final EditText[] mTexts = new EditText[3];

	public CustomDateAndTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.layout_custom_date_picker, this, true);
		for (int i = 0; i < 3; i++) {
			// The index is copied to a final local so the anonymous listeners keep this item's
			// index.
			final int index = i;
			View item = findViewById(ITEM_IDS[i]);
			mTexts[i] = (EditText) item.findViewById(R.id.id_date_item_text);
			((TextView) item.findViewById(R.id.id_date_item_text_tips)).setText(TIPS[i]);
			item.findViewById(R.id.id_date_item_img_up).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addDate(index, 1);
				}
			});
			item.findViewById(R.id.id_date_item_img_down).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addDate(index, -1);
				}
			});
		}
		// The picker starts with today's date.
		showDate(Calendar.getInstance());
	}

	/**
	 * 选中的日期 "yyyy-MM-dd"；输入的不是有效日期时为 ""
	 */
	public String getPickerString() {
		Calendar c = getDate();
		if (c == null) {
			// This covers empty, non-numeric and impossible input.
			return "";
		}
		// The output is zero-padded: the fields 2024, 3 and 5 give "2024-03-05".
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	private Calendar getDate() {
		String text = mTexts[0].getText().toString().trim() + "-" + mTexts[1].getText().toString().trim() + "-"
				+ mTexts[2].getText().toString().trim();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
		// Strict parsing rejects a date such as 2023-2-30 instead of rolling it into March.
		format.setLenient(false);
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(format.parse(text));
			return c;
		} catch (ParseException e) {
			return null;
		}
	}

	// 年、月、日中的一栏加减 amount；输入无效时从今天算起
	private void addDate(int index, int amount) {
		Calendar c = getDate();
		if (c == null) {
			c = Calendar.getInstance();
		}
		// Calendar.add carries into larger fields: day up on 2023-12-31 gives 2024-1-1, and month
		// up on 2024-1-31 gives 2024-2-29.
		c.add(FIELDS[index], amount);
		showDate(c);
	}

	private void showDate(Calendar c) {
		mTexts[0].setText(String.valueOf(c.get(Calendar.YEAR)));
		// Calendar months count from 0, so January shows as 1.
		mTexts[1].setText(String.valueOf(c.get(Calendar.MONTH) + 1));
		mTexts[2].setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
	}
}
