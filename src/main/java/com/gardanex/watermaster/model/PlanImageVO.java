package com.gardanex.watermaster.model;

import com.gardanex.watermaster.R;

public class PlanImageVO {


	
	/**
	 * The plan images in the order of array_plan_items. final fixes the reference only, not the elements.
	 */
	public static final int[] icos = { 
		R.drawable.ic_plan_fat,
		R.drawable.ic_plan_beauty,
		R.drawable.ic_plan_halfhealth,
		R.drawable.ic_plan_pregnant,
		R.drawable.ic_plan_ill,
		R.drawable.ic_plan_other};
}
