package com.lanveria.entity.common;

/**
 * 通用回调标记接口
 */
public interface ICallBackListener {
}
