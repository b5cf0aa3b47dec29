/*
 * Connects to an FTP server and stores one local file on it, through the single FTPClient held by
 * the process-wide instance. initFTPSetting must succeed before each uploadFile, because
 * uploadFile always disconnects when it ends, whether the store worked or not.
 */
package com.galretec.pms.util;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * FTP上传工具：先initFTPSetting登录，再uploadFile上传，上传后断开连接
 */
public class FTPUtils {
	private static FTPUtils instance;
	private FTPClient ftpClient;

	public static synchronized FTPUtils getInstance() {
		if (instance == null) {
			instance = new FTPUtils();
		}
		return instance;
	}

	/**
	 * 连接并登录FTP服务器；系统属性ftp.host、ftp.port设置时代替host、port
	 * 
	 * @return 连接和登录都成功时为true
	 */
	public boolean initFTPSetting(String host, int port, String user, String password) throws IOException {
		ftpClient = new FTPClient();
		// Integer.getInteger falls back to port when ftp.port is unset or not a number. An
		// unreachable server throws IOException here rather than returning false.
		ftpClient.connect(System.getProperty("ftp.host", host), Integer.getInteger("ftp.port", port));
		if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode()) && ftpClient.login(user, password)) {
			return true;
		}
		// A refused reply or a failed login closes the connection before false is returned.
		ftpClient.disconnect();
		return false;
	}

	/**
	 * 以二进制、被动模式上传文件
	 * 
	 * @return 成功时为remoteName，失败时为null
	 */
	public String uploadFile(String localPath, String remoteName) {
		try (InputStream in = new FileInputStream(localPath)) {
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			ftpClient.enterLocalPassiveMode();
			return ftpClient.storeFile(remoteName, in) ? remoteName : null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
