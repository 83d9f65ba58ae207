// Stand-in for JIDE's DateExComboBox (not in jide-oss): a date field with a calendar popup, over SwingX's JXDatePicker.
package com.jidesoft.combobox;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.jdesktop.swingx.JXDatePicker;

public class DateExComboBox extends JXDatePicker {
	private final DateModel dateModel = new DateModel();
	private boolean timeDisplayed;
	private boolean settingDate;

	public DateModel getDateModel() {
		return dateModel;
	}

	/**
	 * The month view keeps only the day; with the time displayed, the editor keeps the time.
	 */
	@Override
	public void setDate(Date date) {
		super.setDate(date);
		if (timeDisplayed && !settingDate) {
			settingDate = true;
			getEditor().setValue(date);
			settingDate = false;
		}
	}

	@Override
	public Date getDate() {
		return timeDisplayed && getEditor().getValue() instanceof Date ? (Date) getEditor().getValue() : super.getDate();
	}

	public void setFormat(DateFormat format) {
		setFormats(format);
	}

	/**
	 * The time shows when the format holds it.
	 */
	public void setTimeDisplayed(boolean timeDisplayed) {
		this.timeDisplayed = timeDisplayed;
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
			getMonthView().setLowerBound(minDate == null ? null : minDate.getTime());
		}

		public void setMaxDate(Calendar maxDate) {
			getMonthView().setUpperBound(maxDate == null ? null : maxDate.getTime());
		}
	}
}
