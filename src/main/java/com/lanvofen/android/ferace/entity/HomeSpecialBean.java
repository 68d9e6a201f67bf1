/*
 * Sport record keyed by rowKey and sn, whose details sit in a nested HomeSpecialInfoBean that in
 * turn holds a list of per-circle CicleInfoBean entries. The two nested classes are Serializable
 * while the outer class is not, so Java serialisation alone can carry only the info part. Each
 * level overrides toString, so printing the outer bean prints the info and, through the list's own
 * toString, every circle. Most metrics come as a raw string paired with a Format string, and the
 * two are set independently.
 */
package com.lanvofen.android.ferace.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的历史记录
 */
public class HomeSpecialBean {

	public String rowKey;
	public String sn;
	/**
	 * Null until assigned; toString then prints info=null.
	 */
	public HomeSpecialInfoBean info;

	@Override
	public String toString() {
		return "HomeSpecialBean{" +
				"rowKey='" + rowKey + '\'' +
				", sn='" + sn + '\'' +
				", info=" + info +
				'}';
	}

	/**
	 * Metrics for one record; all are strings except type, which is an int.
	 */
	public static class HomeSpecialInfoBean implements Serializable {
		private static final long serialVersionUID = 1L;
		public String distance;//距离
		public String distanceFormat;//距离
		public String sportMinit;//运动时间
		public String sportMinitFormat;//运动时间
		public String calorie;
		public String calorieFormat;
		public String circle;
		public String startTime;
		public String endTime;
		public String upDistance;//上升距离
		public String downDistance;//下降距离
		public String averageSpeed;//平均速度
		public String stepPerDis;//平均步幅（上一项目单位） 或每一步距离 cm/步
		public String stepRate;//步频：1分钟跑多少步
		public String averageHeartRate;//平均心率：60-100
		public String averageHight;
		public String averagePace;//平均配速
		public String averagePaceFormat;//平均配速
		public String maxHeartRate;//最大心率
		/**
		 * Starts as an empty list, so it is not null unless replaced.
		 */
		public List<CicleInfoBean> cicleInfoList = new ArrayList<>();
		public int type;//运动的类型
		public String time;
		public String maxSpeed;// 最大速度
		public String maxSpeedFormatHM;// 最大速度
		public String maxSpeedFormatKM;// 最大速度
		public String maxHight;// 最大高程
		public String minHight;// 最小高程
		public String gesture;//步态（是否标准） 	字符串 	非必须  标准的，不标准的，超标准的（字符串）
		public String efficiency;//运动效率 迈达字段，丰富度（经验值）。
		public String strikeCount;//撞击次数

		/**
		 * Prints every field except gesture.
		 */
		@Override
		public String toString() {
			return "HomeSpecialInfoBean{" +
					"distance='" + distance + '\'' +
					", distanceFormat='" + distanceFormat + '\'' +
					", sportMinit='" + sportMinit + '\'' +
					", sportMinitFormat='" + sportMinitFormat + '\'' +
					", calorie='" + calorie + '\'' +
					", calorieFormat='" + calorieFormat + '\'' +
					", circle='" + circle + '\'' +
					", startTime='" + startTime + '\'' +
					", endTime='" + endTime + '\'' +
					", upDistance='" + upDistance + '\'' +
					", downDistance='" + downDistance + '\'' +
					", averageSpeed='" + averageSpeed + '\'' +
					", stepPerDis='" + stepPerDis + '\'' +
					", stepRate='" + stepRate + '\'' +
					", averageHeartRate='" + averageHeartRate + '\'' +
					", averageHight='" + averageHight + '\'' +
					", averagePace='" + averagePace + '\'' +
					", averagePaceFormat='" + averagePaceFormat + '\'' +
					", maxHeartRate='" + maxHeartRate + '\'' +
					", cicleInfoList=" + cicleInfoList +
					", type=" + type +
					", time='" + time + '\'' +
					", maxSpeed='" + maxSpeed + '\'' +
					", maxSpeedFormatHM='" + maxSpeedFormatHM + '\'' +
					", maxSpeedFormatKM='" + maxSpeedFormatKM + '\'' +
					", maxHight='" + maxHight + '\'' +
					", minHight='" + minHight + '\'' +
					", efficiency='" + efficiency + '\'' +
					", strikeCount='" + strikeCount + '\'' +
					'}';
		}
	}

	/**
	 * 每圈运动信息
	 */
	public static class CicleInfoBean implements Serializable {
		/**
		 * A fixed id, so the serialised form does not depend on a computed class hash.
		 */
		private static final long serialVersionUID = 1L;
		public String distance;// 圈距离
		public String speed;// 圈速度 
		public String speedFormat;
		public String startTime;// 圈开始时间
		public String endTime;// 圈结束时间
		public String wakeMinit;// 圈清醒分钟
		public String deepSleepMinit;// 圈深睡分钟
		public String lightSleepMinit;// 圈浅睡分钟
		public String sleepMinit;// 圈睡眠总时长
		public String stepNum;// 圈步数
		public String createtime;// 创建时间/睡眠记录日期
		public String sportCircleMinit;// 圈运动时间
		/**
		 * The only float field here, and toString leaves it out.
		 */
		public float paceFormat;
		public String circleAveragePace;

		/**
		 * Prints every field except paceFormat.
		 */
		@Override
		public String toString() {
			return "CicleInfoBean{" +
					"distance='" + distance + '\'' +
					", speed='" + speed + '\'' +
					", speedFormat='" + speedFormat + '\'' +
					", startTime='" + startTime + '\'' +
					", endTime='" + endTime + '\'' +
					", wakeMinit='" + wakeMinit + '\'' +
					", deepSleepMinit='" + deepSleepMinit + '\'' +
					", lightSleepMinit='" + lightSleepMinit + '\'' +
					", sleepMinit='" + sleepMinit + '\'' +
					", stepNum='" + stepNum + '\'' +
					", createtime='" + createtime + '\'' +
					", sportCircleMinit='" + sportCircleMinit + '\'' +
					", circleAveragePace='" + circleAveragePace + '\'' +
					'}';
		}
	}
}
