/*
 * Article record exposing an id, title, summary and publication time through getters only; every
 * field, the id included, is a String.
 */
package com.gardanex.watermaster.model;

/**
 * 文章
 */
public class ArticleVO {
	private String id;
	private String title;
	private String summary;//摘要
	private String pubdate;//发布时间

	public String getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getSummary() {
		return summary;
	}
	public String getPubdate() {
		return pubdate;
	}
}
