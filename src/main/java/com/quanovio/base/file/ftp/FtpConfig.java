/*
 * Immutable FTP connection settings that FtpUtil's login reads at the start of every session; port
 * and timeOut are unboxed there by connect and setConnectTimeout, so a null in either throws
 * NullPointerException before any connection is made.
 */
package com.quanovio.base.file.ftp;

/**
 * ftp 连接配置
 */
public class FtpConfig {

	private final String host;
	private final String user;
	private final String pwd;
	private final Integer port;
	/**
	 * 连接超时时间（毫秒）
	 */
	private final Integer timeOut;

	public FtpConfig(String host, String user, String pwd, Integer port, Integer timeOut) {
		this.host = host;
		this.user = user;
		this.pwd = pwd;
		this.port = port;
		this.timeOut = timeOut;
	}

	public String getHost() {
		return host;
	}

	public String getUser() {
		return user;
	}

	public String getPwd() {
		return pwd;
	}

	public Integer getPort() {
		return port;
	}

	public Integer getTimeOut() {
		return timeOut;
	}
}
