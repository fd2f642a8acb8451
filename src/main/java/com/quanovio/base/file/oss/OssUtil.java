/*
 * Uploads, downloads, deletes and lists objects in the bucket named by an OssConfig, using one
 * shared OSS client. Every method first calls getOssclient, which builds the client from the first
 * config it receives and reuses it on all later calls. Later configs therefore only contribute
 * their bucket name, not their endpoint or keys. Downloads either save the object to the JVM temp
 * directory or return its content stream. Most methods log and rethrow SDK failures, but
 * deleteFileByBusiPath and listByBusiPath swallow them and report them as false or an empty list.
 */
package com.quanovio.base.file.oss;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * oss 上传下载文件工具
 */
public class OssUtil {
	private static final Logger log = LogManager.getLogger(OssUtil.class);

	/**
	 * Created lazily by getOssclient and never reset or closed in this class.
	 */
	private static OSSClient ossClient;

	/**
	 * Synchronized so that concurrent first calls create only one client; once the client exists,
	 * the argument is ignored.
	 */
	public static synchronized OSSClient getOssclient(OssConfig ossConfig){
		if(ossClient==null) {
			// 创建ClientConfiguration。ClientConfiguration是OSSClient的配置类，可配置代理、连接超时、最大连接数等参数。
			ClientConfiguration conf = new ClientConfiguration();
			// 设置是否开启CNAME访问方式。
			conf.setSupportCname(false);
			ossClient= new OSSClient(ossConfig.getEndpoint(), ossConfig.getAccessKeyId(), ossConfig.getAccessKeySecret(), conf);
		}
		return ossClient;
	}

	/**
	 * 上传本地文件
	 *
	 * @param file
	 *            待上传文件
	 * @param uploadPath
	 *            文件在oss上路径 例如：Data/
	 */
	public static void uploadFile(File file, OssConfig ossConfig, String uploadPath) {
		String fileName = file.getName();
		InputStream content = null;
		try {
			// 创建OSSClient实例。
			OSSClient ossClient =getOssclient(ossConfig);

			content = new FileInputStream(file);

			ObjectMetadata meta = new ObjectMetadata();
			// Sets the length from the file size so the upload declares its size up front.
			meta.setContentLength(file.length());
			// The key is plain concatenation, so uploadPath needs a trailing slash: "Data/" with
			// "a.txt" gives "Data/a.txt", while "Data" gives "Dataa.txt".
			ossClient.putObject(ossConfig.getBucketName(), uploadPath + fileName, content, meta);
		} catch (OSSException e) {
			log.error("连接远程oss服务器出错！", e);
			throw e;
		} catch (FileNotFoundException e) {
			log.error("检查文件【" + fileName + "是否存在】", e);
			// The checked exception is wrapped so that this method, like the other uploads, throws
			// only unchecked exceptions.
			throw new RuntimeException(e);
		} catch (ClientException e) {
			log.error("连接oss客户端出错！", e);
			throw e;
		} finally {
			// Closes the stream whether or not the put succeeded; a failure to close is only
			// printed and does not replace an exception from the upload.
			try {
				if (content != null) {
					content.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Failures are logged and rethrown; the input stream is not closed here.
	 */
	public static void uploadFileByInputStream(String fileName, OssConfig ossConfig, InputStream inputStream, String uploadPath) {
		try {
			// 创建OSSClient实例。
			OSSClient ossClient =getOssclient(ossConfig);
			// No metadata is passed, so the content length is not declared here.
			ossClient.putObject(ossConfig.getBucketName(), uploadPath + fileName, inputStream);
		} catch (OSSException e) {
			log.error("连接远程oss服务器出错！", e);
			throw e;
		} catch (ClientException e) {
			log.error("连接oss客户端出错！", e);
			throw e;
		}
	}

	/**
	 * Unlike uploadFileByInputStream, this takes the whole object key in filePath, with no path
	 * prefix added.
	 */
	public static void uploadFileToOssByInputStream(String filePath,OssConfig ossConfig,  InputStream inputStream) {
		try {
			// 创建OSSClient实例。
			OSSClient ossClient=getOssclient(ossConfig);
			ossClient.putObject(ossConfig.getBucketName(), filePath, inputStream);
		} catch (OSSException e) {
			log.error("连接远程oss服务器出错！", e);
			throw e;
		} catch (ClientException e) {
			log.error("连接oss客户端出错！", e);
			throw e;
		}

	}

	public static File downloadFile(String filePath,OssConfig ossConfig) {
		OSSClient ossClient=getOssclient(ossConfig);
		// The local name is a random UUID plus the suffix of the key's last part from its last dot,
		// e.g. "Data/a.pdf" gives "<uuid>.pdf"; a last part with no dot gives a bare UUID.
		String name = filePath.substring(filePath.lastIndexOf("/") + 1);
		String fileName = UUID.randomUUID()+ (name.lastIndexOf(".") >= 0 ? name.substring(name.lastIndexOf("."),name.length()) : "");
		String dir = System.getProperty("java.io.tmpdir");

		fileName = dir+File.separator+fileName;
		File dirFile  = new File(dir);
		// Creates the temp directory if it is missing, so the SDK can write the file into it.
		if(!dirFile.exists()){
			dirFile.mkdirs();
		}
		dirFile = new File(fileName);
		try {
			GetObjectRequest getObjectRequest = new GetObjectRequest(ossConfig.getBucketName(), filePath);
			ossClient.getObject(getObjectRequest, dirFile);
		} catch (Throwable e) {
			log.error("从oss上下载文件,bucketName："+ossConfig.getBucketName()+";osskey："+filePath+";下载的文件路径:"+fileName,e);
			if(e instanceof RuntimeException){
				throw e;
			}
			throw new RuntimeException(e);
		}
		return dirFile;
	}

	/**
	 * Unlike downloadFile, this keeps the object's own file name rather than a random one.
	 */
	public static File downloadFileNoChange(String filePath,OssConfig ossConfig) {
		OSSClient ossClient=getOssclient(ossConfig);
		String dir = System.getProperty("java.io.tmpdir");
		// The name is the key's part after its last slash, e.g. "Data/a.pdf" gives "a.pdf". Downloads
		// of the same name overwrite each other.
		String fileName = filePath.substring(filePath.lastIndexOf("/") + 1,filePath.length());
		String localFilePath = dir+File.separator+fileName;
		File dirFile  = new File(dir);
		if(!dirFile.exists()){
			dirFile.mkdirs();
		}
		dirFile = new File(localFilePath);
		try {
			GetObjectRequest getObjectRequest = new GetObjectRequest(ossConfig.getBucketName(), filePath);
			ossClient.getObject(getObjectRequest, dirFile);
		} catch (Throwable e) {
			log.error("从oss上下载文件,bucketName："+ossConfig.getBucketName()+";osskey："+filePath+";下载的文件路径:"+fileName,e);
			if(e instanceof RuntimeException){
				throw e;
			}
			throw new RuntimeException(e);
		}
		return dirFile;
	}

	/**
	 * The caller owns the returned stream and must close it to release the object's connection.
	 */
	public static InputStream downloadByInputStream(String filePath,OssConfig ossConfig){
		InputStream in=null;
		OSSClient ossClient=getOssclient(ossConfig);
		try {
			OSSObject ossObject = ossClient.getObject(ossConfig.getBucketName(), filePath);
			in = ossObject.getObjectContent();
		} catch (Throwable e) {
			log.error("从oss上下载文件,bucketName："+ossConfig.getBucketName()+";osskey："+filePath,e);
			if(e instanceof RuntimeException){
				throw e;
			}
			throw new RuntimeException(e);
		}
		return in;
	}

	/**
	 * 删除指定存储路径的文件
	 *
	 */
	public static void deleteFile(String filePath, OssConfig ossConfig) {
		// 创建OSSClient实例。
		OSSClient ossClient = getOssclient(ossConfig);
		try {
			// 删除文件。
			ossClient.deleteObject(ossConfig.getBucketName(), filePath);

		} catch (OSSException oe) {
			log.error("Caught an OSSException, which means your request made it to OSS, "
					+ "but was rejected with an error response for some reason.", oe);
			throw oe;
		} catch (ClientException ce) {
			log.error("Caught an ClientException, which means the client encountered "
					+ "a serious internal problem while trying to communicate with OSS, "
					+ "such as not being able to access the network.", ce);
			throw ce;
		}
	}

	/**
	 * Returns true once the delete call succeeds. It returns false on an SDK error, logging only a
	 * message and not the exception.
	 */
	public static boolean deleteFileByBusiPath(String filePath, OssConfig ossConfig) {
		// 创建OSSClient实例。
		OSSClient ossClient = getOssclient(ossConfig);
		try {
			// 删除文件。
			ossClient.deleteObject(ossConfig.getBucketName(), filePath);
			return true;
		} catch (OSSException oe) {
			log.error("Caught an OSSException, which means your request made it to OSS, "
					+ "but was rejected with an error response for some reason.");
		} catch (ClientException ce) {
			log.error("Caught an ClientException, which means the client encountered "
					+ "a serious internal problem while trying to communicate with OSS, "
					+ "such as not being able to access the network.");
		}
		return false;
	}

	/**
	 * Lists the object summaries under the prefix filePath across all result pages.
	 */
	public static List<OSSObjectSummary> listByBusiPath(String filePath,OssConfig ossConfig,boolean readSubFile) {
		// 创建OSSClient实例。
		OSSClient ossClient = getOssclient(ossConfig);
		List<OSSObjectSummary> sums=new ArrayList<>();
		try {
			// 列举文件。
			ListObjectsRequest listObjectsRequest = new ListObjectsRequest(ossConfig.getBucketName());
			// Without a delimiter the listing is recursive. With "/" only objects directly under
			// the prefix are summarized, and deeper keys are grouped into common prefixes, which
			// this method does not return.
			if (!readSubFile) {
				listObjectsRequest.setDelimiter("/");
			}
			listObjectsRequest.setPrefix(filePath);
			// Every page of the listing is read, each from the marker the previous one ended at.
			List<OSSObjectSummary> pages = new ArrayList<>();
			ObjectListing objectListing;
			do {
				objectListing = ossClient.listObjects(listObjectsRequest);
				pages.addAll(objectListing.getObjectSummaries());
				// Moves the marker to where this page ended, so the next request continues from
				// there.
				listObjectsRequest.setMarker(objectListing.getNextMarker());
			} while (objectListing.isTruncated());
			// The result is assigned only after every page has been read. A failure partway
			// through therefore returns an empty list, not the pages read so far.
			sums = pages;
		} catch (OSSException oe) {
			log.error("Caught an OSSException, which means your request made it to OSS, "
					+ "but was rejected with an error response for some reason.");
		} catch (ClientException ce) {
			log.error("Caught an ClientException, which means the client encountered "
					+ "a serious internal problem while trying to communicate with OSS, "
					+ "such as not being able to access the network.");
		}
		return sums;
	}
}
