/*
 * Immutable OSS settings, fixed once in the constructor.
 */
package com.quanovio.base.file.oss;

/**
 * oss 连接配置
 */
public class OssConfig {

	private final String endpoint;
	private final String accessKeyId;
	private final String accessKeySecret;
	private final String bucketName;
	private final String accessUrl;

	/**
	 * All five parameters are Strings, so arguments in the wrong order still compile; the order is
	 * endpoint, key id, key secret, bucket, access URL.
	 */
	public OssConfig(String endpoint, String accessKeyId, String accessKeySecret, String bucketName, String accessUrl) {
		this.endpoint = endpoint;
		this.accessKeyId = accessKeyId;
		this.accessKeySecret = accessKeySecret;
		this.bucketName = bucketName;
		this.accessUrl = accessUrl;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public String getAccessKeyId() {
		return accessKeyId;
	}

	public String getAccessKeySecret() {
		return accessKeySecret;
	}

	public String getBucketName() {
		return bucketName;
	}
}
