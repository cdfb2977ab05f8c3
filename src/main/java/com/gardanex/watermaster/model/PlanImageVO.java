package com.gardanex.watermaster.model;

public class PlanImageVO {


	
	/**
	 * Raw int literals shared by all callers. final fixes the reference only, not the elements.
	 */
	public static final int[] icos = { 
		2130837745,
		2130837746,
		2130837747,
		2130837748,
		2130837749,
		2130837750};
}
