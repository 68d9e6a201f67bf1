/*
 * Groups one time slot's activity summaries into three sections, calories, sport time and stand
 * count, each created eagerly so that none starts null. Every section carries a comparison code, a
 * total string and a comparison string, plus a list of sub-entries. Calories and sport time list
 * per-sport entries with distance and calorie text, while stand count lists time-point entries
 * with an int value.
 */
package com.lanvofen.android.ferace.entity;

import java.util.ArrayList;
import java.util.List;

public class LogActivityBean {
    public String time;
    public Calories mCalories = new Calories();
    public SportTime mSportTime = new SportTime();
    public StandNumber mStandNumber = new StandNumber();

    public static class Calories {
        /**
         * 1 本次数据更好  2 本次数据较差 0 相同
         */
        public int ratioType;
        public String turrentTotal;//今日总和
        public String ratio;//对比
        /**
         * Starts empty rather than null, so entries can be added without a null check.
         */
        public List<SportType> mSportTypeList = new ArrayList<SportType>();
    }

    public static class SportTime {
        public int ratioType;
        public String turrentTotal;
        public String ratio;
        public List<SportType> mSportTypeList = new ArrayList<SportType>();
    }

    public static class SportType {
        /**
         * -1 is the value until a sport type is assigned.
         */
        public int sportType = -1;
        public String dis;
        public String cal;

        @Override
        public String toString() {
            return "SportType{" +
                    "sportType=" + sportType +
                    ", dis=" + dis +
                    ", cal=" + cal +
                    '}';
        }
    }

    public static class StandNumber {
        public int ratioType;
        public String turrentTotal;
        public String ratio;
        /**
         * Starts empty rather than null, like the sport type lists.
         */
        public List<StandSub> mStandSubList = new ArrayList<>();
    }

    public static class StandSub {
        public String timePoint;
        public int dis;

        public StandSub() {
        }

        /**
         * Sets both fields in a single call.
         */
        public StandSub(String timePoint, int dis) {

            this.timePoint = timePoint;
            this.dis = dis;
        }

        @Override
        public String toString() {
            return "StandSub{" +
                    "timePoint='" + timePoint + '\'' +
                    ", dis=" + dis +
                    '}';
        }
    }
}
