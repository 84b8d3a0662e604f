/*
 * Plain mutable holder for the fields of a VPN login: server host and port, user name and
 * password, a new password, a verification code with its expiry, and the client's own address and
 * port. It has no logic, so each getter returns exactly what the matching setter last stored.
 * Unset fields stay null for strings and 0 for ints.
 */
package com.calrezo.commonframework.handler.model;

public class VpnLoginParam {
    //新密码
    private String newpassword;
    //vpn连接地址
    private String vpnhost;
    //vpn连接端口
    private String vpnprot;
    //用户名
    private String username;
    //字符密码
    private String userpassword;
    //验证码
    private String randcode;
    //PC端IP地
    private String netip;
    //PC端端口
    private int netport;
    //验证码过期时间
    private int timeout;
    //New Password


    public String getNewpassword() {
        return newpassword;
    }

    public void setNewpassword(String newpassword) {
        this.newpassword = newpassword;
    }

    //Host
    public String getVpnhost() {
        return vpnhost;
    }

    public void setVpnhost(String vpnhost) {
        this.vpnhost = vpnhost;
    }

    //Port
    public String getVpnprot() {
        // The server port is kept as a String while the client port is an int, and nothing here
        // parses or checks either one.
        return vpnprot;
    }

    public void setVpnprot(String vpnprot) {
        this.vpnprot = vpnprot;
    }

    //依次类推
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserpassword() {
        return userpassword;
    }

    public void setUserpassword(String userpassword) {
        this.userpassword = userpassword;
    }

    public String getRandcode() {
        return randcode;
    }

    public void setRandcode(String randcode) {
        this.randcode = randcode;
    }

    public String getNetip() {
        return netip;
    }

    public void setNetip(String netip) {
        this.netip = netip;
    }

    public int getNetport() {
        return netport;
    }

    public void setNetport(int netport) {
        this.netport = netport;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
