/*
 * Rank summary for one user: a level from 1 to 5 with its label, a score from 0 to 1, a list of
 * rank entries by category and a list of hint texts. It has getters only and two small nested
 * records for the list items.
 */
package com.gardanex.watermaster.model;

import java.util.ArrayList;

/**
 * 排名信息：等级、得分、击败比例与提示
 */
public class RankInfoVO {
	private int levelint;//1~5
	private String level;
	private double score;//0~1
	private ArrayList<RankInfoRankVO> beat;
	private ArrayList<RankInfoInfoVO> info;

	public int getLevelint() {
		return levelint;
	}
	public String getLevel() {
		return level;
	}
	public double getScore() {
		return score;
	}
	public ArrayList<RankInfoRankVO> getBeat() {
		return beat;
	}
	public ArrayList<RankInfoInfoVO> getInfo() {
		return info;
	}

	/**
	 * 排名：type 为 all 时是总排名，否则为类别名称
	 */
	public static class RankInfoRankVO {
		private String type;
		private int rank;

		public String getType() {
			return type;
		}
		public int getRank() {
			return rank;
		}
	}

	public static class RankInfoInfoVO {
		private String info;

		public String getInfo() {
			return info;
		}
	}
}
