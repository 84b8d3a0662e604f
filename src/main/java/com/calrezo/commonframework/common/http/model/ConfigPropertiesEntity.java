/*
 * Plain data holder for the remote configuration that ConfigPropertiesModel downloads: host and
 * login page URLs plus network and VPN settings, all kept as strings.
 */
package com.calrezo.commonframework.common.http.model;

public class ConfigPropertiesEntity {
	 /**
	  * Every field starts as an empty string, so a getter returns null only after a setter is
	  * passed null; port and timeout stay as text and are parsed by the caller.
	  */
	 private String netport="";
	 private String netip="";
	 private String timeout="";
	 private String vpnhost="";
	 private String vpnport="";
	 private String host="";
	 private String loginPageUrl="";
	 
	 public String getNetport() {
		return netport;
	}
	public void setNetport(String netport) {
		this.netport = netport;
	}
	public String getVpnhost() {
		return vpnhost;
	}
	public void setVpnhost(String vpnhost) {
		this.vpnhost = vpnhost;
	}
	public String getVpnport() {
		return vpnport;
	}
	public void setVpnport(String vpnport) {
		this.vpnport = vpnport;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getNetip() {
		return netip;
	}
	public void setNetip(String netip) {
		this.netip = netip;
	}
	public String getLoginPageUrl() {
		return loginPageUrl;
	}
	public void setLoginPageUrl(String loginPageUrl) {
		this.loginPageUrl = loginPageUrl;
	}
	public String getTimeout() {
		return  timeout;
	}
	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

}
