package com.motorola.zenvetra.connectivity.bean;

/**
 * Credentials message. One constructor sets only cmd, leaving user and pass null. The other sets
 * both and keeps cmd 1.
 */
public class UserPassword {
    private int         cmd = 1;
    private String      pass;
    private String      user;
    private String      ver = "1";

    public UserPassword(int cmd) {
        this.cmd = cmd;
    }

    public UserPassword(String username, String password) {
        this.user = username;
        this.pass = password;
    }
}
