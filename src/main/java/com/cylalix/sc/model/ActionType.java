/*
 * Holds the HTTP method names "GET" and "POST" as static strings.
 */
package com.cylalix.sc.model;

/**
 * 动作类型
 */
public class ActionType {

    public static String GET = "GET";
    public static String POST = "POST";
}
