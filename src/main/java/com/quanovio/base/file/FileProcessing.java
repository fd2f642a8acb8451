/*
 * Routes file uploads, downloads, deletes and listings either to an OSS object store or to an FTP
 * server, depending on configuration held in static fields. setProp must run first: it copies
 * values out of a Properties object and builds the shared OssConfig and FtpConfig, and until then
 * prop and both configs are null. The generic methods pick the backend with the nativeOSS flag.
 * The ESB methods use FTP regardless of that flag. The business-path methods look up a property
 * key, append its value to ossBasePath, and turn exceptions into null, false or an empty list.
 * Local helpers append streams to a file and copy files into the temp directory under UUID names.
 */
package com.quanovio.base.file;

import com.aliyun.oss.model.OSSObjectSummary;
import com.quanovio.base.file.ftp.FtpConfig;
import com.quanovio.base.file.ftp.FtpUtil;
import com.quanovio.base.file.oss.OssConfig;
import com.quanovio.base.file.oss.OssUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 文件进行上传或下载
 *
 */
public class FileProcessing {

    private static final Logger log = LogManager.getLogger(FileProcessing.class);

    /**
     * Kept as a reference and read again at call time by getSysFileServicePath and by the
     * business-path methods, so later changes to the same Properties object affect those lookups.
     */
    private static Properties prop;

    /**
     * 文件服务IP地址
     */
    public static String fileHost;

    /**
     * 文件服务用户名
     */
    public static String fileUser;

    /**
     * 文件服务密码
     */
    public static String filePwd;

    /**
     * 文件服务端口
     */
    public static Integer filePort;

    /**
     * 文件服务连接超时时间
     */
    public static Integer timeOut;

    /**
     * 文件服务根路径
     */
    public static String sysFtpRootPath;

    /**
     * oss 配置
     */
    private static String endpoint;
    /**
     * Used only to build ossConfig in setProp.
     */
    private static String accessKeyId;
    private static String accessKeySecret;
    private static String bucketName;
    private static String accessUrl;

    /**
     * 是否使用原生oss
     */
    private static boolean nativeOSS = false;

    /**
     * Both configs are rebuilt on every setProp call, and the last call wins for all callers since
     * they are static.
     */
    private static FtpConfig ftpConfig;
    private static OssConfig ossConfig;

    /**
     * FTP directory used as the target by the two-argument uploadFileByInputStream.
     */
    public static String esbFtpUpload;

    /**
     * Concatenated directly with file names in downLoadFileFromEsb, so it needs its own trailing
     * separator; also the directory that listFiles scans.
     */
    public static String esbFtpDowload;

    /**
     * Prefix for the OSS-only methods; downloadFileFromOss and uploadFileToOSSByInputStream insert
     * "/" after it, while the business-path methods append the property value with no separator.
     */
    public static String ossBasePath;

    /**
     * Returns null until setProp has been called.
     */
    public static OssConfig getOssConfig() {
        return ossConfig;
    }

    /**
     * Instance method that fills static state. Keys read without a default throw
     * NullPointerException on trim when absent, and FILE_PORT or TIME_OUT that are not integers
     * throw NumberFormatException.
     */
    public void setProp(Properties prop) {
        FileProcessing.prop = prop;

        fileHost = FileProcessing.prop.getProperty("FILE_HOST").trim();
        fileUser = FileProcessing.prop.getProperty("FILE_USER").trim();
        filePwd = FileProcessing.prop.getProperty("FILE_PWD").trim();
        filePort = Integer.parseInt(FileProcessing.prop.getProperty("FILE_PORT").trim());
        timeOut = Integer.parseInt(FileProcessing.prop.getProperty("TIME_OUT").trim());
        sysFtpRootPath = FileProcessing.prop.getProperty("FILE_UPLOAD_PATH").trim();

        endpoint = FileProcessing.prop.getProperty("OSS_ENDPOINT", "").trim();
        accessKeyId = FileProcessing.prop.getProperty("OSS_ACCESSKEY", "").trim();
        accessKeySecret = FileProcessing.prop.getProperty("OSS_ACCESSKEY_SECRET", "").trim();

        // Not trimmed, and parseBoolean accepts only "true" ignoring case, so a value like "true "
        // yields false and selects FTP.
        nativeOSS = Boolean.parseBoolean(FileProcessing.prop.getProperty("OSS_NATIVE", "false"));

        bucketName = FileProcessing.prop.getProperty("OSS_BUCKETNAME", "").trim();
        accessUrl = FileProcessing.prop.getProperty("OSS_ACCESS_URL", "").trim();
        ossBasePath = FileProcessing.prop.getProperty("OSS_BASE_PATH", "").trim();

        ossConfig = new OssConfig(endpoint, accessKeyId, accessKeySecret, bucketName, accessUrl);

        ftpConfig = new FtpConfig(fileHost, fileUser, filePwd, filePort, timeOut);

        // The ESB keys are read after both configs were replaced, so a missing key here throws
        // with the new configs already in place.
        esbFtpUpload = FileProcessing.prop.getProperty("ESB_FTP_UPLOAD").trim();
        esbFtpDowload = FileProcessing.prop.getProperty("ESB_FTP_DOWLOAD").trim();
    }

    /**
     * 从oss/ftp 下载文件
     *
     * @param fileName
     * @param sysCenter
     * @param businessType
     * @return
     */
    public static File downloadFile(String fileName, String sysCenter, String businessType) {
        File file = null;
        // The key or path is the upload root plus fileName with no separator added, so
        // FILE_UPLOAD_PATH should end with one; businessType does not affect the path.
        if (nativeOSS) {
            file = OssUtil.downloadFile(getSysFileServicePath(sysCenter, businessType) + fileName, ossConfig);
        } else {
            file = FtpUtil.downloadFile(getSysFileServicePath(sysCenter, businessType) + fileName, ftpConfig);
        }
        return file;
    }

    /**
     * 从esb服务器下载文件
     *
     * @param fileName
     * @return
     */
    public static File downLoadFileFromEsb(String fileName) {
        return FtpUtil.downloadFile(esbFtpDowload + fileName, ftpConfig);
    }

    /**
     * oss 文件直接下载到本地tmp
     *
     * @param fileName
     * @return
     */
    public static File downloadFileFromOss(String fileName) {
        // With ossBasePath "docs" and fileName "a.pdf" the key is "docs/a.pdf"; with an empty
        // ossBasePath it is "/a.pdf".
        String filePath = ossBasePath + "/" + fileName;
        return OssUtil.downloadFile(filePath, ossConfig);
    }

    /**
     * 文件获取输入流
     *
     * @param fileName
     * @return
     */
    public static InputStream downloadInputStreamFromOss(String fileName) {
        // Unlike downloadFileFromOss, the name is used as the full key with no ossBasePath prefix.
        return OssUtil.downloadByInputStream(fileName, ossConfig);
    }

    /**
     * 获取文件上传/下载的相对根路径
     *
     * @param sysCenter
     * @param businessType
     * @return
     */
    private static String getSysFileServicePath(String sysCenter, String businessType) {
        // Every branch reads FILE_UPLOAD_PATH, so the result is the same for any sysCenter and
        // businessType. When nativeOSS is set, the first character is dropped: "/upload/" becomes
        // "upload/". An empty value then throws StringIndexOutOfBoundsException.
        String filePath = null;
        if ("card".equals(sysCenter)) {
            filePath = prop.getProperty("FILE_UPLOAD_PATH").trim();
            if (nativeOSS) {
                filePath = filePath.substring(1);
            }
        } else if ("num".equals(sysCenter)) {
            filePath = prop.getProperty("FILE_UPLOAD_PATH").trim();
            if (nativeOSS) {
                filePath = filePath.substring(1);
            }
        } else {
            filePath = prop.getProperty("FILE_UPLOAD_PATH").trim();
            if (nativeOSS) {
                filePath = filePath.substring(1);
            }
        }
        return filePath;
    }

    /**
     * 上传文件到oss/ftp
     *
     * @param file         上传的文件
     * @param businessType 业务类型
     * @param isNeedNewName 文件是否需要新命名
     * @return
     * @throws Exception
     */
    public static String upLoadFile(File file, String businessType, String sysCenter, boolean isNeedNewName)
            throws Exception {
        String fileName = file.getName();
        // 是否重命名文件
        if (isNeedNewName) {
            // Renaming keeps only the text from the last dot, so "report.tar.gz" becomes
            // "<uuid>.gz". A name with no dot becomes a bare UUID.
            fileName = newFileName(fileName);
        }
        // The stream is closed when the upload returns or throws; the returned name is what a
        // later downloadFile or deleteFile call needs.
        try (InputStream in = new FileInputStream(file)) {
            if (nativeOSS) {
                OssUtil.uploadFileByInputStream(fileName, ossConfig, in, getSysFileServicePath(sysCenter, businessType));
            } else {
                FtpUtil.uploadFileByInputStream(fileName, ftpConfig, in, getSysFileServicePath(sysCenter, businessType));
            }
        }
        return fileName;
    }

    /**
     * 文件上传服务器
     *
     * @param file
     * @param businessType
     * @param sysCenter
     * @param isNeedNewName
     * @return
     * @throws Exception
     */
    public static String upLoadFileToEsb(File file, String businessType, String sysCenter, boolean isNeedNewName)
            throws Exception {
        // Goes to FTP whatever nativeOSS says, into the FILE_UPLOAD_PATH root rather than
        // esbFtpUpload. When nativeOSS is true, that root still loses its first character.
        String fileName = file.getName();
        // 是否重命名文件
        if (isNeedNewName) {
            fileName = newFileName(fileName);
        }
        try (InputStream in = new FileInputStream(file)) {
            FtpUtil.uploadFileByInputStream(fileName, ftpConfig, in, getSysFileServicePath(sysCenter, businessType));
        }
        return fileName;
    }

    /**
     * 上传文件到oss
     *
     * @param localFilePath 文件本地地址
     * @param uploadPath    oss上传地址
     * @return
     */
    public static String uploadFileToOss(String localFilePath, String uploadPath) {
        // The upload path is passed through as given, and the empty string is returned whatever
        // happens.
        File file = new File(localFilePath);
        OssUtil.uploadFile(file, ossConfig, uploadPath);
        return "";
    }

    /**
     * 上传文件到oss
     *
     * @param inputStream
     * @return
     */
    public static String uploadFileToOSSByInputStream(String fileName, InputStream inputStream, String qserviceId) {
        // qserviceId is not used. The stream is not closed here, and the returned value is the
        // full key including ossBasePath.
        String filePath = ossBasePath + "/" + fileName;
        OssUtil.uploadFileToOssByInputStream(filePath, ossConfig, inputStream);
        return filePath;
    }

    /**
     * 遍历文件列表
     *
     * @param suffix
     * @return
     */
    public static List<String> listFiles(String suffix) {
        // Returns what FtpUtil lists under the ESB download directory for the given suffix.
        return FtpUtil.listFiles(esbFtpDowload, suffix, ftpConfig);
    }

    /**
     * 文件流上传文件
     *
     * @param inputStream
     * @param businessType
     * @return
     */
    public static String uploadFileByInputStream(String fileName, InputStream inputStream, String businessType,
                                                 String sysCenter, boolean isNeedNewName) {
        // The caller keeps ownership of the stream, and it is not closed here. The returned name,
        // possibly a new UUID name, is the one stored.
        if (isNeedNewName) {
            fileName = newFileName(fileName);
        }

        if (nativeOSS) {
            OssUtil.uploadFileByInputStream(fileName, ossConfig, inputStream, getSysFileServicePath(sysCenter, businessType));
        } else {
            FtpUtil.uploadFileByInputStream(fileName, ftpConfig, inputStream, getSysFileServicePath(sysCenter, businessType));
        }
        return fileName;
    }

    /**
     * 文件流上传到esb的ftp上传目录
     */
    public static void uploadFileByInputStream(String fileName, InputStream inputStream) {
        try {
            // Failures are printed and rethrown.
            FtpUtil.uploadFileByInputStream(fileName, ftpConfig, inputStream, esbFtpUpload);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 合并文件
     *
     * @param is
     */
    public static void mergeFile(File file, InputStream is) throws Exception {
        // The file is opened in append mode, so repeated calls add chunks in call order; a caller
        // merging parts must pass them in sequence. The input stream is left open.
        log.debug("-----mergeFile start -----");
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file, true));
            // Only the len bytes from each read are written, so a final partial read of, say, 300
            // bytes writes 300, not 1024.
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            bos.flush();
            log.debug("-----mergeFile success -----");
        } catch (Exception e) {
            log.error("写入临时文件错误", e);
            throw new Exception("写入临时文件错误", e);
        } finally {
            // If close itself throws, that IOException escapes unwrapped after any wrapped
            // exception from the try block.
            if (bos != null) {
                bos.close();
            }
        }
        log.debug("-----mergeFile end -----");
    }

    /**
     * 删除文件
     *
     * @param fileName
     * @param sysCenter
     * @param businessType
     */
    public static void deleteFile(String fileName, String sysCenter, String businessType) {
        // Builds the same path as downloadFile, so a name returned by upLoadFile with the same
        // settings deletes that file.
        if (nativeOSS) {
            OssUtil.deleteFile(getSysFileServicePath(sysCenter, businessType) + fileName, ossConfig);
        } else {
            FtpUtil.deleteFile(getSysFileServicePath(sysCenter, businessType) + fileName, ftpConfig);
        }
    }

    /**
     * 直接上传到oss指定路径
     *
     * @param filePath
     * @param ossPath
     * @param needReName
     * @return
     * @throws IOException
     */
    public static String uploadToOssPath(String filePath, String ossPath, Boolean needReName) throws IOException {
        // needReName is a Boolean, so null throws NullPointerException on unboxing. When renaming,
        // the temp copy is uploaded and its UUID name returned, and the copy is left in the temp
        // directory.
        String fileName = "";
        try {
            if (needReName) {
                filePath = fileReName(filePath);
            }
            File file = new File(filePath);
            OssUtil.uploadFile(file, ossConfig, ossPath.trim());
            fileName = file.getName();
        } catch (IOException io) {
            throw new IOException(io);
        } catch (RuntimeException re) {
            throw new RuntimeException(re);
        }
        return fileName;
    }


    /**
     * 直接从oss指定路径下载
     *
     * @param fileName
     * @param ossPath
     * @return
     */
    public static File downloadFromOssPath(String fileName, String ossPath) {
        try {
            // No separator is inserted, so ossPath must end with "/" to place fileName beneath it.
            String path = ossPath.trim() + fileName;
            return OssUtil.downloadFile(path, ossConfig);
        } catch (Exception e) {
            log.error("下载文件失败：" + e.getMessage());
            return null;
        }
    }

    /**
     * 通过业务路径上传到oss
     *
     * @param oldFilePath
     * @param ossPathConstant
     * @param needReName      文件是否需要命名
     * @return
     */
    public static String uploadToOssByBusiPath(String oldFilePath, String ossPathConstant, boolean needReName) {
        // A failing copy during renaming is caught like an upload failure and also yields null.
        try {
            if (needReName) {
                oldFilePath = fileReName(oldFilePath);
            }
            File file = new File(oldFilePath);
            return uploadToOssByBusiPathFile(file, ossPathConstant);
        } catch (Exception e) {
            log.error("上传文件失败：" + e.getMessage());
            return null;
        }
    }

    /**
     * 指定业务路径上传文件
     *
     * @param file
     * @param ossPathConstant
     * @return
     */
    public static String uploadToOssByBusiPathFile(File file, String ossPathConstant) {
        try {
            // A missing key maps to "", which puts the file directly under ossBasePath. With
            // ossBasePath "base" and a value "/card/", the target is "base/card/". Only the bare
            // file name is returned.
            String ossFilePath = ossBasePath + prop.getProperty(ossPathConstant, "").trim();
            OssUtil.uploadFile(file, ossConfig, ossFilePath);
            return file.getName();
        } catch (Exception e) {
            log.error("上传文件失败：" + e.getMessage());
            return null;
        }
    }

    /**
     * 通过业务路径下载oss文件（不会切换文件名）
     *
     * @param fileName
     * @param ossPathConstant 业务路径（通过propertis配置）
     * @return
     */
    public static File downloadFromOssByBusiPath(String fileName, String ossPathConstant) {
        try {
            String ossFilePath = ossBasePath + prop.getProperty(ossPathConstant, "").trim();
            String path = ossFilePath + fileName;
            // Uses OssUtil.downloadFileNoChange, unlike downloadFromOssPath, which uses
            // downloadFile.
            return OssUtil.downloadFileNoChange(path, ossConfig);
        } catch (Exception e) {
            log.error("下载文件失败：" + e.getMessage());
            return null;
        }
    }

    /**
     * 上传文件流到oss
     *
     * @param fileName        文件名
     * @param ossPathConstant 业务路径（通过propertis配置）
     * @param inputStream     文件流
     * @param isNeedNewName   是否需要重命名
     * @return oss文件路径，失败时为null
     */
    public static String uploadToOssByBusiPathInputStream(String fileName, String ossPathConstant,
                                                          InputStream inputStream, boolean isNeedNewName) {
        // Renaming runs outside the try, so a null fileName throws NullPointerException instead of
        // returning null.
        if (isNeedNewName) {
            fileName = newFileName(fileName);
        }
        try {
            String ossFilePath = ossBasePath + prop.getProperty(ossPathConstant, "").trim();
            String filePath = ossFilePath + fileName;
            OssUtil.uploadFileToOssByInputStream(filePath, ossConfig, inputStream);
            return filePath;
        } catch (Exception e) {
            log.error("流式上传文件失败：" + e.getMessage());
            return null;
        }
    }

    /**
     * 通过输入流下载oss文件
     *
     * @param fileName
     * @param ossPathConstant
     * @return inputstream
     */
    public static InputStream downloadFromOssByBusiPathInputStream(String fileName, String ossPathConstant) {
        try {
            String ossFilePath = ossBasePath + prop.getProperty(ossPathConstant, "").trim();
            String filePath = ossFilePath + fileName;
            // The caller must close the returned stream.
            return OssUtil.downloadByInputStream(filePath, ossConfig);
        } catch (Exception e) {
            log.error("流式下载文件失败：" + e.getMessage());
            return null;
        }
    }

    /**
     * 根据业务路径删除指定文件
     *
     * @param fileName
     * @param ossPathConstant
     * @return
     */
    public static boolean deleteOssFileByBusiPath(String fileName, String ossPathConstant) {
        try {
            String ossFilePath = ossBasePath + prop.getProperty(ossPathConstant, "").trim();
            String filePath = ossFilePath + fileName;
            // Any exception, including a null ossPathConstant, yields false rather than
            // propagating.
            return OssUtil.deleteFileByBusiPath(filePath, ossConfig);
        } catch (Exception e) {
            log.error("删除文件失败：" + e.getMessage());
            return false;
        }
    }


    /**
     * 根据文件名(可模糊查询)、业务路径查询文件
     *
     * @param fileName
     * @param ossPathConstant
     * @return
     */
    public static List<String> listFromOssByNameAndBusiPath(String fileName, String ossPathConstant, boolean readSubFile) {
        // Returned even on failure, so an error and a path with no matches both produce an empty
        // list.
        List<String> filePathList = new ArrayList<>();
        try {
            String ossFilePath = ossBasePath + prop.getProperty(ossPathConstant, "").trim();
            List<OSSObjectSummary> sums = OssUtil.listByBusiPath(ossFilePath, ossConfig, readSubFile);
            for (OSSObjectSummary s : sums) {
                log.info("\t" + s.getKey());
                // Matching is a case-sensitive substring test on the whole key, so an empty
                // fileName matches every listed key.
                if (s.getKey().contains(fileName)) {
                    filePathList.add(s.getKey());
                }
            }
            if (filePathList.size() == 0) {
                log.info("oss路径[" + ossFilePath + "]下，模糊查询[" + fileName + "],未找到文件。");
            }
            return filePathList;
        } catch (Exception e) {
            log.error("流式上传文件失败：" + e.getMessage());
            return filePathList;
        }
    }

    /**
     * 文件重命名
     *
     * @param filePath
     */
    private static String fileReName(String filePath) throws IOException {
        // The copy goes to java.io.tmpdir and the source is left in place. "/data/x.pdf" becomes
        // tmpdir + separator + "<uuid>.pdf". A file name without a dot gets a bare UUID name.
        String newPath = newFileName(new File(filePath).getName());
        String dir = System.getProperty("java.io.tmpdir");
        newPath = dir + File.separator + newPath;
        copy(filePath, newPath);
        return newPath;
    }

    /**
     * 新文件名：随机UUID加原文件名最后一个点起的后缀，没有点时只有UUID
     *
     * @param fileName
     */
    private static String newFileName(String fileName) {
        // Throws NullPointerException for a null name. "a.b.txt" becomes "<uuid>.txt", and ".env"
        // becomes "<uuid>.env".
        return UUID.randomUUID() + (fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf("."), fileName.length()) : "");
    }

    /**
     * @param sourcePath 源文件路径
     * @param targetPath 新文件路径
     */
    private static void copy(String sourcePath, String targetPath) throws IOException {
        //输入流
        try (FileInputStream in = new FileInputStream(new File(sourcePath));
             //输出流
             FileOutputStream out = new FileOutputStream(new File(targetPath))) {
            //根据实际情况调整缓冲区大小
            byte[] buff = new byte[512];
            // The target is created or truncated because the output stream is not in append mode,
            // and both streams are closed even when a read or write fails.
            int n = 0;
            //每次取出buff.length长度的资源写入到buff中，如果资源的长度小于buff.length,则取出资源的长度
            while ((n = in.read(buff)) != -1) {
                //将取出的字节写入到输出流
                out.write(buff, 0, n);
            }
            out.flush();
        }
    }


    public static void main(String[] args) {
    }
}
