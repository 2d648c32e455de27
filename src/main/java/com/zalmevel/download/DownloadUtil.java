/*
 * Streams a file from the server's disk as an HTTP attachment and can serve a byte range so that
 * an interrupted download can resume. The five-argument downloadFile does all the work, and the
 * other overloads only fill in defaults. It cleans up the path, sets the headers, works out the
 * start and end offsets, then copies that slice into the servlet output stream through a
 * RandomAccessFile. The result says whether the copy reached the end of the file, and only then
 * can autoDelete remove the file.
 */
package com.zalmevel.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadUtil {

	/**
	 * <p>Description: 基于response输出,可以断点下载</p>
	 */
	private DownloadUtil(){
		
	}
	
	/**
	 * This overload and the next two pass null as fileName, so the name comes from the path, and
	 * false as autoDelete when it is not given.
	 */
	public static boolean downloadFile(HttpServletRequest request, HttpServletResponse response, String filePath, boolean autoDelete) throws Exception {
		return downloadFile(request, response, filePath, null, autoDelete);
	}
	
	public static boolean downloadFile(HttpServletRequest request, HttpServletResponse response, String filePath) throws Exception {
		return downloadFile(request, response, filePath, null, false);
	}
	
	public static boolean downloadFile(HttpServletRequest request, HttpServletResponse response, String filePath, String fileName) throws Exception {
		return downloadFile(request, response, filePath, fileName, false);
	}

	/**
	 * Returns true only when the bytes read reach the file length. Any failure is rethrown after
	 * the content length is set to 0, so the delete step is then never reached.
	 */
	public static boolean downloadFile(HttpServletRequest request, HttpServletResponse response, String filePath, String fileName, boolean autoDelete) throws Exception {
		//文件下载流
		RandomAccessFile fis = null;
		ServletOutputStream sos = null;
		File file = null;
		boolean downloadFinish = false;
		try{
			//核查文件路径
			if (filePath == null || filePath.isEmpty()) {
				throw new FileNotFoundException("=====file name is empty");
			}
			String previousPath;
			// Strips "../" and "..\" repeatedly until nothing changes, because one pass can leave
			// a new match: "....//x" becomes "../x" after the first pass and "x" after the second.
			do {
				previousPath = filePath;
				filePath = filePath.replaceAll("\\.\\./|\\.\\.\\\\", ""); //剔除目录相对符号
			} while (!filePath.equals(previousPath));
			// Turns the foreign separator into the platform one, so the last-segment search below
			// finds the name on either system.
			if ("/".equals(File.separator)) {
				filePath = filePath.replace("\\", File.separator);
			} else {
				filePath = filePath.replace("/", File.separator);
			}
			file = new File(filePath);
			if (!file.exists()) {
				throw new FileNotFoundException("=====[" + filePath + "] file is not exists or can't be accessed");
			}
			// reset drops any headers or buffered body set earlier, so only the headers below are
			// sent.
			response.reset();
			response.setHeader("Accept-Ranges", "bytes"); //启用下载断点回传
			response.setContentType("application/force-download");
			//下载文件名
			StringBuilder sb = new StringBuilder();
			sb.append("attachment;filename=");
			if (fileName != null && !fileName.isEmpty()) {
				sb.append(fileName);
			} else {
				// Without an explicit fileName, the text after the last separator is used, for
				// example "a/b/report.pdf" gives "report.pdf".
				if(filePath.contains(File.separator)){
					sb.append(filePath.substring(filePath.lastIndexOf(File.separator) + 1));
				}else{
					sb.append(filePath);
				}
			}
			response.setHeader("Content-Disposition", sb.toString());
			response.setDateHeader("Last-Modified", file.lastModified());
			//断点下载核查
			long start = 0L, end = file.length() - 1;
			String range = request.getHeader("Range"); //第1次下载时http head中没有Range
			if (range != null) {
				// "bytes=100-199" gives start 100 and end 199. "bytes=-500" gives start
				// length-500, floored at 0, and keeps end at the last byte. In "bytes=100-" split
				// drops the trailing empty part, so end stays length-1.
				String rgV = range.split("=")[1];
				String[] rgVA = rgV.split("-");
				if (rgVA[0].isEmpty()) { //只取最后的字节
					start = Math.max(0, file.length() - Long.parseLong(rgVA[1]));
				} else {
					start = Long.parseLong(rgVA[0]);
					if (rgVA.length > 1) {
						end = Long.parseLong(rgVA[1]);
					}
				}
				//回复正确的客户端状态,目的是为了支持断点下载
				response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
			} else {
				//断点续传,header中是有Content-Range
				range = request.getHeader("Content-Range");
				// In this branch the upper number is treated as exclusive: "bytes=0-100" gives
				// start 0 and end 99, and the status stays at its default.
				if (range != null) {
					String rgV = range.split("=")[1];
					String[] rgVA = rgV.split("-");
					start = Long.parseLong(rgVA[0]);
					if (rgVA.length > 1) {
						end = Long.parseLong(rgVA[1]) - 1;
					}
				}
			}
			// Clamps to the last byte, so "bytes=0-99999" on a 10000-byte file gives end 9999 and
			// a Content-Length of 10000.
			end = Math.min(end, file.length() - 1); //不超过文件末尾
			//将下载的位置写进返回的http.head中,单位为byte
			response.setHeader("Content-Length", String.valueOf(end - start + 1));
			sb.setLength(0);
			sb.append("bytes ").append(start).append("-").append(end).append("/").append(file.length());
			//设置返回的Content-Range
			response.setHeader("Content-Range", sb.toString());

			final byte[] buffer = new byte[5120];
			fis = new RandomAccessFile(file, "r");
			sos = response.getOutputStream();
			if (start > 0) {
				fis.seek(start); //跳跃到开始的位置
			}
			long total = start;
			int len = 0;
			boolean full = false;
			// total is the offset after the chunk just read. With start 0, end 99 and a first read
			// of 5120 bytes, total-1 is 5119, len is cut by 5020 to 100, and the loop stops after
			// writing it.
			while ((len = fis.read(buffer)) > -1) {
				total += len;
				if (total - 1 >= end) {
					//提前终止
					if (total - 1 > end) {
						//剩余的字节
						len -= (total - 1 - end);
					}
					full = true;
				}
				sos.write(buffer, 0, len);
				if (full) {
					break;
				}
			}
			//是否下载完成
			if (total >= file.length()) {
				downloadFinish = true;
			}
			response.flushBuffer();
		} catch (FileNotFoundException e) {
			// A missing or empty path and a missing file both end here as a 404, and the exception
			// is still passed to the caller.
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			response.setContentLength(0);
			throw e;
		} catch (Exception e) {
			response.setContentLength(0);
			throw e;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {}
			}
			if (sos != null) {
				try {
					sos.flush();
					sos.close();
				} catch (Exception e) {}
			}
		}
		// Runs only after the finally block has closed both streams, so the file is no longer held
		// open when it is deleted.
		if (autoDelete && downloadFinish && file.exists()) {
			file.delete();
		}
		return downloadFinish;
	}
}
