// Stand-in for JIDE's DateExComboBox (not in jide-oss): a date field with a calendar popup, over SwingX's JXDatePicker.
package com.jidesoft.combobox;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.jdesktop.swingx.JXDatePicker;

public class DateExComboBox extends JXDatePicker {
	private final DateModel dateModel = new DateModel();

	public DateModel getDateModel() {
		return dateModel;
	}

	public void setFormat(DateFormat format) {
		setFormats(format);
	}

	/**
	 * The time shows when the format holds it.
	 */
	public void setTimeDisplayed(boolean timeDisplayed) {
	}

	public void setShowNoneButton(boolean showNoneButton) {
	}

	public void setStretchToFit(boolean stretchToFit) {
	}

	public class DateModel {

		public void setDateFormat(DateFormat format) {
			setFormats(format);
		}

		public void setTimeZone(TimeZone timeZone) {
			DateExComboBox.this.setTimeZone(timeZone);
		}

		public void setMinDate(Calendar minDate) {
			getMonthView().setLowerBound(minDate.getTime());
		}

		public void setMaxDate(Calendar maxDate) {
			getMonthView().setUpperBound(maxDate.getTime());
		}
	}
}
