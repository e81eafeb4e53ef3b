/*
 * Records a start and an end time in milliseconds since the epoch, where 0 means not yet marked,
 * and computes their difference. Marks are kept on repeat calls unless overwrite is requested, and
 * the restart methods force a new time. Both writeToParcel and readFromParcel delegate to
 * EntityUtil, while toJson and fromJson map the two fields by their TimeField names.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

class TimeSpan implements Parcelable, JsonParcelable {

	private enum TimeField {
		startTime, endTime
	}

	public static final Parcelable.Creator<TimeSpan> CREATOR = new Parcelable.Creator<TimeSpan>() {
		public TimeSpan createFromParcel(Parcel in) {
			return new TimeSpan(in);
		}

		public TimeSpan[] newArray(int size) {
			return new TimeSpan[size];
		}
	};

	long startTime;
	long endTime;

	/* package */
	TimeSpan() {
	
	}

	private TimeSpan(Parcel in) {
		readFromParcel(in);
	}

	/* package */
	long getDuration() {
		long ret = 0;

		// Either timestamp still at 0 gives a duration of 0 rather than a value measured from the
		// epoch; start 1000 and end 4500 give 3500.
		if (startTime != 0 && endTime != 0) {
			ret = endTime - startTime;
		}

		return ret;
	}

	/* package */void markStart(boolean overwrite) {
		// Without overwrite only the first mark is kept, so repeated calls keep the earliest
		// start.
		if (overwrite || startTime == 0) {
			startTime = System.currentTimeMillis();
		}
	}

	/* package */void markEnd(boolean overwrite) {
		// Same rule as markStart: without overwrite an existing end time is kept.
		if (overwrite || endTime == 0) {
			endTime = System.currentTimeMillis();
		}
	}

	@Override
	public JSONObject toJson() {

		JSONObject root = new JSONObject();

		JsonUtils.putField(root, TimeField.startTime, startTime);
		JsonUtils.putField(root, TimeField.endTime, endTime);

		return root;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void fromJson(JSONObject root) {

		startTime = JsonUtils.getLong(root, TimeField.startTime.name());
		endTime = JsonUtils.getLong(root, TimeField.endTime.name());
	}

	/* package */void restartStart() {
		markStart(true);
	}

	@Override
	public void readFromParcel(Parcel source) {
		EntityUtil.readFromParcel(this, source);
	}

	/* package */void restartEnd() {
		markEnd(true);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parceling goes through writeJsonToParcel, which writes the fields with EntityUtil.
		writeJsonToParcel(dest, flags);
	}

	@Override
	public void writeJsonToParcel(Parcel dest, int flags) {
		EntityUtil.writeToParcel(this, dest, flags);
	}
}
