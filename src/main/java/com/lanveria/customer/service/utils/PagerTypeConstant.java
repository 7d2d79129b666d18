package com.lanveria.customer.service.utils;

/**
 * 菜单页面类型，与 LanveriaKefuTabIndectorAdapter.getItem 的分支一一对应
 */
public class PagerTypeConstant {
	public static final int COMPLAIN_PAGER = 0;
	public static final int INFORM_PAGER = 1;
	public static final int COMMENT_PAGER = 2;
}
