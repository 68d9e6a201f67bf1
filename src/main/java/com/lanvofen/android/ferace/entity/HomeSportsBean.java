/*
 * Bundles heart-rate, step, last-sport and sleep data into one object. Heart rate and steps are
 * plain string holders, and the last sport reuses HomeSpecialBean. Only the Sleep part is
 * Parcelable: it writes and reads its eight fields in one fixed order, which both sides must keep.
 */
package com.lanvofen.android.ferace.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 信息
 */
public class HomeSportsBean {
	public HeartRate heartVo;
	public StepVo stepVo;
	public HomeSpecialBean lastSports;
	public Sleep sleepVo;

	public static class StepVo{
		public String sn;
		public String tid;
		public String stepNum;
		public String calorie;
		public String stepDistance;
		public String target;
		public String createTime;
	}
	public static class HeartRate{
		public String time;
		public String heartRate;
	}

	public static class Sleep implements Parcelable {
		public String sn;
		public int wakeMinit;// 清醒分钟
		public int deepSleepMinit;// 深睡分钟
		public int lightSleepMinit;// 浅睡分钟
		public int sleepMinit;// 睡眠时长
		public String createtime;// 夜间睡眠记录日期
		public String starTime;//夜间睡眠记录日期的时间
		public String endTime;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The read order in Sleep(Parcel) must match this write order; swapping two writes
			// would shift every later value read back.
			dest.writeString(this.sn);
			dest.writeInt(this.wakeMinit);
			dest.writeInt(this.deepSleepMinit);
			dest.writeInt(this.lightSleepMinit);
			dest.writeInt(this.sleepMinit);
			dest.writeString(this.createtime);
			dest.writeString(this.starTime);
			dest.writeString(this.endTime);
		}

		public Sleep() {
		}

		/**
		 * Reads the fields in exactly the order writeToParcel wrote them.
		 */
		protected Sleep(Parcel in) {
			this.sn = in.readString();
			this.wakeMinit = in.readInt();
			this.deepSleepMinit = in.readInt();
			this.lightSleepMinit = in.readInt();
			this.sleepMinit = in.readInt();
			this.createtime = in.readString();
			this.starTime = in.readString();
			this.endTime = in.readString();
		}

		/**
		 * Android uses this creator to rebuild single Sleep objects and arrays from a Parcel.
		 */
		public static final Parcelable.Creator<Sleep> CREATOR = new Parcelable.Creator<Sleep>() {
			@Override
			public Sleep createFromParcel(Parcel source) {
				return new Sleep(source);
			}

			@Override
			public Sleep[] newArray(int size) {
				return new Sleep[size];
			}
		};
	}
}
