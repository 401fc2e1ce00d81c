/*
 * Wraps a multipart form request and offers a test that detects such requests.
 */
package net.sylaria.common.upload;

import javax.servlet.http.HttpServletRequest;

/**
 * multipart/form-data提交的表单。表单字段通过getRequest()读取
 * (处理该提交的servlet需配置multipart-config)
 */
public class FileUpLoad {
	private HttpServletRequest request;

	public FileUpLoad(HttpServletRequest request) {
		this.request = request;
	}

	public static boolean isMultipart(HttpServletRequest request) {
		String type = request.getContentType();
		// This is a case-insensitive prefix test. A missing content type gives false, while
		// "Multipart/Form-Data; boundary=x" gives true.
		return type != null && type.toLowerCase().startsWith("multipart/form-data");
	}

	public HttpServletRequest getRequest() {
		return request;
	}
}
