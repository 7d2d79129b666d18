package com.lanveria.customer.service.domain;

/**
 * 消息的接收方
 */
public class LanveriaContact {
}
