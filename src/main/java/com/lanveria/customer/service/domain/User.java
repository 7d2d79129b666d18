/*
 * Holder for a chat user's username and nickname; the username is set only through the
 * constructor, while the nickname can change later.
 */
package com.lanveria.customer.service.domain;

/**
 * 聊天用户(用户名与昵称)
 */
public class User {

    private String username;
    private String nick;

    public User() {
    }

    public User(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }
}
