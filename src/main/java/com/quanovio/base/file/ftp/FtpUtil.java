/*
 * Runs single FTP jobs through Apache Commons Net: download to the temp folder, upload from a
 * stream, list names by suffix, and delete. Each public method opens its own FTPClient, logs in
 * with the given FtpConfig, does one transfer and logs out in finally, so no connection or state
 * is kept between calls. Failures are logged and rethrown as RuntimeException, except in
 * listFiles, which returns an empty list instead.
 */
package com.quanovio.base.file.ftp;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ftp 上传下载文件工具，每个方法是一次完整的ftp会话
 */
public class FtpUtil {
	private static final Logger log = LogManager.getLogger(FtpUtil.class);

	/**
	 * 下载文件到本地tmp，文件名不变
	 */
	public static File downloadFile(String remotePath, FtpConfig ftpConfig) {
		// Keeps only the part after the last "/", so "/esb/down/in.dat" becomes tmpdir/in.dat; a
		// path without "/" is used whole, and an existing temp file of that name is overwritten.
		File file = new File(System.getProperty("java.io.tmpdir"), remotePath.substring(remotePath.lastIndexOf("/") + 1));
		FTPClient ftp = new FTPClient();
		try {
			login(ftp, ftpConfig);
			boolean done;
			// The stream is closed before the result is checked, so a failed file can be deleted
			// with no handle left open on it.
			try (OutputStream out = new FileOutputStream(file)) {
				done = ftp.retrieveFile(remotePath, out);
			}
			if (!done) {
				file.delete();
				throw new IOException(ftp.getReplyString());
			}
		} catch (IOException e) {
			log.error("从ftp上下载文件出错,ftp路径：" + remotePath + ";下载的文件路径:" + file, e);
			throw new RuntimeException(e);
		} finally {
			logout(ftp);
		}
		return file;
	}

	/**
	 * 文件流上传到 uploadPath + fileName，不存在的目录会被创建；失败时抛出异常，输入流不在此关闭
	 */
	public static void uploadFileByInputStream(String fileName, FtpConfig ftpConfig, InputStream inputStream, String uploadPath) {
		FTPClient ftp = new FTPClient();
		try {
			login(ftp, ftpConfig);
			// Creates each ancestor in turn, e.g. "/esb/up/" tries "/esb/" then "/esb/up/"; empty
			// parts from leading or doubled slashes are skipped.
			String dir = uploadPath.startsWith("/") ? "/" : "";
			for (String part : uploadPath.split("/")) {
				if (!part.isEmpty()) {
					dir = dir + part + "/";
					// Fails harmlessly when the folder is already there.
					ftp.makeDirectory(dir);
				}
			}
			// uploadPath and fileName are joined as given, so uploadPath must end with "/".
			if (!ftp.storeFile(uploadPath + fileName, inputStream)) {
				throw new IOException(ftp.getReplyString());
			}
		} catch (IOException e) {
			log.error("上传文件到ftp出错,ftp路径：" + uploadPath + fileName, e);
			throw new RuntimeException(e);
		} finally {
			logout(ftp);
		}
	}

	/**
	 * 目录下以 suffix 结尾的文件名，出错时为空列表
	 */
	public static List<String> listFiles(String dir, String suffix, FtpConfig ftpConfig) {
		List<String> names = new ArrayList<>();
		FTPClient ftp = new FTPClient();
		try {
			login(ftp, ftpConfig);
			for (FTPFile f : ftp.listFiles(dir)) {
				if (f != null && f.isFile() && f.getName().endsWith(suffix)) {
					names.add(f.getName());
				}
			}
		} catch (IOException e) {
			log.error("查询ftp目录[" + dir + "]出错！", e);
		} finally {
			logout(ftp);
		}
		return names;
	}

	/**
	 * 删除文件，失败时抛出异常
	 */
	public static void deleteFile(String remotePath, FtpConfig ftpConfig) {
		FTPClient ftp = new FTPClient();
		try {
			login(ftp, ftpConfig);
			if (!ftp.deleteFile(remotePath)) {
				throw new IOException(ftp.getReplyString());
			}
		} catch (IOException e) {
			log.error("删除ftp文件出错,ftp路径：" + remotePath, e);
			throw new RuntimeException(e);
		} finally {
			logout(ftp);
		}
	}

	private static void login(FTPClient ftp, FtpConfig ftpConfig) throws IOException {
		ftp.setConnectTimeout(ftpConfig.getTimeOut());
		ftp.connect(ftpConfig.getHost(), ftpConfig.getPort());
		// A refused login is turned into an IOException so callers take their usual failure path;
		// passive mode and binary type are set only after login, and binary keeps the bytes
		// unchanged in transfer.
		if (!ftp.login(ftpConfig.getUser(), ftpConfig.getPwd())) {
			throw new IOException("ftp登录失败，用户：" + ftpConfig.getUser() + ";" + ftp.getReplyString());
		}
		ftp.enterLocalPassiveMode();
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
	}

	private static void logout(FTPClient ftp) {
		if (!ftp.isConnected()) {
			return;
		}
		try {
			ftp.logout();
		} catch (IOException e) {
			log.warn("退出ftp登录出错", e);
		} finally {
			try {
				ftp.disconnect();
			} catch (IOException e) {
				log.warn("关闭ftp连接出错", e);
			}
		}
	}
}
