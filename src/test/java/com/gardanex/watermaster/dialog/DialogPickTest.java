/*
 * Checks each picker on its own. A dialog is anchored to the decor view of a blank activity,
 * shown, seeded with a starting value, driven through its wheels or list, and confirmed with OK.
 * The value its positive listener receives is captured and compared. The lunar picker is checked
 * inside a plain RelativeLayout with no dialog. ConfirmDialog is checked through its message view
 * and OK button fields.
 */
package com.gardanex.watermaster.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardanex.watermaster.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import kankan.wheel.widget.WheelView;

/**
 * The pickers and dialogs the screens open, used as the screens use them.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogPickTest {
	private Activity activity;
	private View anchor;
	/**
	 * One-slot holder the listeners write into. It is an array so the anonymous classes can assign
	 * it, and it stays null if a listener never fires.
	 */
	private final Object[] answer = new Object[1];

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		anchor = activity.getWindow().getDecorView();
	}

	/**
	 * Idles the main looper so a popup posted by show is attached. It fails unless the latest
	 * popup is showing, then returns its content.
	 */
	private View shown() {
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	/**
	 * Depth-first collection in layout order; for the date picker this gives year, month, day.
	 */
	private static ArrayList<WheelView> wheels(View v, ArrayList<WheelView> found) {
		if (v instanceof WheelView) {
			found.add((WheelView) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				wheels(((ViewGroup) v).getChildAt(i), found);
			}
		}
		return found;
	}

	/**
	 * Clicks every adapter position whose item equals text; with no match, nothing is clicked.
	 */
	private static void tapItem(View content, String text) {
		AbsListView list = (AbsListView) ((ViewGroup) content.findViewById(R.id.layout)).getChildAt(0);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (text.equals(adapter.getItem(i))) {
				list.performItemClick(adapter.getView(i, null, list), i, i);
			}
		}
	}

	@Test
	public void datePickerReturnsThePickedDateAndDaysFollowTheMonth() {
		WheelDatePickerDialog dialog = new WheelDatePickerDialog(anchor);
		dialog.setOnPositiveListener(new WheelDatePickerDialog.OnPositiveClickListener() {
			@Override
			public void onClick(View v, int[] selected) {
				answer[0] = selected;
			}
		});
		dialog.show();
		// Seeds 2024-01-31. Months are 1-based here, while the month wheel index is 0-based, so
		// index 1 below is February.
		dialog.updateWheel(2024, 1, 31);
		ArrayList<WheelView> w = wheels(shown(), new ArrayList<WheelView>());
		assertEquals(3, w.size());
		w.get(1).setCurrentItem(1); // February of a leap year
		// Day index 28 is the 29th: February 2024 has 29 days, so the seeded 31st falls to the
		// last day.
		assertEquals(28, w.get(2).getCurrentItem()); // day 31 drops to the 29th
		// Index 27 picks the 28th, so the listener gets year 2024, month 2, day 28.
		w.get(2).setCurrentItem(27);
		shown().findViewById(R.id.buttonOK).performClick();
		assertArrayEquals(new int[] { 2024, 2, 28 }, (int[]) answer[0]);
	}

	@Test
	public void lunarDatePickerOffersTheMonthsAndDaysOfItsFirstYear() {
		RelativeLayout box = new RelativeLayout(activity);
		// Built with false and shown in a bare layout. Month index 2 and day index 9 read back as
		// 1900-03-10, in the first year offered.
		WheelDatePicker picker = new WheelDatePicker(activity, box, false);
		picker.showWheel();
		ArrayList<WheelView> w = wheels(box, new ArrayList<WheelView>());
		w.get(1).setCurrentItem(2);
		w.get(2).setCurrentItem(9);
		assertArrayEquals(new int[] { 1900, 3, 10 }, picker.getSelectedDate());
	}

	@Test
	public void wheelPickerReturnsThePickedLabels() {
		ArrayList<String[]> data = new ArrayList<String[]>();
		// Ten labels whose seed and results read as two-digit strings, so wheel index 8 is 08.
		String[] digits = WheelPickerDialog.getStrArray(10);
		data.add(digits);
		data.add(digits);
		WheelPickerDialog dialog = new WheelPickerDialog(anchor, data);
		dialog.setOnPositiveListener(new WheelPickerDialog.OnPositiveClickListener() {
			@Override
			public void onClick(View v, String[] selected) {
				answer[0] = selected;
			}
		});
		dialog.show();
		// Seeding selects 06 and 05 by label; turning only the second wheel then yields 06 and 08.
		dialog.updateWheel(new ArrayList<String>(Arrays.asList("06", "05")));
		ArrayList<WheelView> w = wheels(shown(), new ArrayList<WheelView>());
		w.get(1).setCurrentItem(8);
		shown().findViewById(R.id.buttonOK).performClick();
		assertArrayEquals(new String[] { "06", "08" }, (String[]) answer[0]);
	}

	@Test
	public void radioDialogReturnsTheTappedItem() {
		RadioDialog dialog = new RadioDialog(anchor, new ArrayList<String>(Arrays.asList("男", "女")));
		dialog.setOnPositiveListener(new RadioDialog.OnPositiveClickListener() {
			@Override
			public void onClick(View v, String value) {
				answer[0] = value;
			}
		});
		dialog.show();
		// Seeded with the first label; tapping the second replaces it, since the radio list keeps
		// one value.
		dialog.updateDate("男");
		tapItem(shown(), "女");
		shown().findViewById(R.id.buttonOK).performClick();
		assertEquals("女", answer[0]);
	}

	@Test
	public void checkBoxDialogTogglesItems() {
		CheckBoxDialog dialog = new CheckBoxDialog(anchor, new ArrayList<String>(Arrays.asList("便秘", "腹泻", "发烧")));
		dialog.setOnPositiveListener(new CheckBoxDialog.OnPositiveClickListener() {
			@Override
			public void onClick(View v, ArrayList<String> selectedId) {
				answer[0] = new ArrayList<String>(selectedId);
			}
		});
		dialog.show();
		// Starts with one item checked. Tapping a new item checks it and tapping the checked one
		// unchecks it, leaving only the new one.
		dialog.updateDate(new ArrayList<String>(Arrays.asList("便秘")));
		View content = shown();
		tapItem(content, "发烧");
		tapItem(content, "便秘");
		content.findViewById(R.id.buttonOK).performClick();
		assertEquals(Arrays.asList("发烧"), answer[0]);
	}

	@Test
	public void editDialogReturnsTheTypedText() {
		// Asks for one field. Its EditText sits two levels under R.id.layout, and the listener
		// gets one string per field.
		EditDialog dialog = new EditDialog(anchor, 1);
		dialog.setOnPositiveListener(new EditDialog.OnPositiveClickListener() {
			@Override
			public void onClick(View v, String[] values) {
				answer[0] = values;
			}
		});
		dialog.show();
		View content = shown();
		EditText edit = (EditText) ((ViewGroup) ((ViewGroup) content.findViewById(R.id.layout)).getChildAt(0)).getChildAt(0);
		edit.setText("65");
		content.findViewById(R.id.buttonOK).performClick();
		assertArrayEquals(new String[] { "65" }, (String[]) answer[0]);
	}

	@Test
	public void confirmDialogShowsItsTextAndAnswers() {
		// Not looked up as a popup; its message view and OK button fields are read directly.
		ConfirmDialog dialog = new ConfirmDialog(activity);
		dialog.setTitle("提示");
		dialog.setMessage("确定解除绑定？");
		dialog.setOKListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer[0] = "ok";
			}
		});
		assertEquals("确定解除绑定？", dialog.messageView.getText().toString());
		dialog.okButton.performClick();
		assertEquals("ok", answer[0]);
	}
}
