/*
 * Login methods; the constant's name forms part of the key under which LoginUtil stores a GUID.
 */
package com.lanveria.entity.login;

/**
 * 登录方式; AuthHead 取游客的 GUID 时用 GUEST.
 */
public enum LoginType {
	GUEST
}
