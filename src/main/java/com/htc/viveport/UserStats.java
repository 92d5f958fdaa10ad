package com.htc.viveport;

/**
 * Types of the user's stats.
 */
public class UserStats {

    /**
     * One entry of a leaderboard.
     */
    public static class RankingItem {
        /**
         * These are public mutable fields. Unset strings are null and unset numbers are 0.
         */
        public String uid;
        public String name;
        public int score;
        public int rank;
    }
}
