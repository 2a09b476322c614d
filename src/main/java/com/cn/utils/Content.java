/*
 * Fixed integer channel parameters; as compile-time constants they are copied into every class
 * that reads them.
 */
package com.cn.utils;

/**
 * UC渠道参数
 */
public class Content {
	public static final int cpId = 20087;
	public static final int gameId = 119474;
	public static final int serverId = 1333;
}
