/*
 * Article category made of an integer id and a name, exposed through getters only.
 */
package com.gardanex.watermaster.model;

/**
 * 文章类别
 */
public class ArticleTypeVO {
	private int id;
	private String name;

	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
}
