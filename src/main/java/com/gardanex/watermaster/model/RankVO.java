/*
 * One leaderboard row: a user, that user's score in the range 0 to 1, and the rank position.
 */
package com.gardanex.watermaster.model;

/**
 * 用户排名
 */
public class RankVO {
	private UserVO user;
	private double score;//0~1
	private int rank;

	public UserVO getUser() {
		return user;
	}
	public double getScore() {
		return score;
	}
	public int getRank() {
		return rank;
	}
}
