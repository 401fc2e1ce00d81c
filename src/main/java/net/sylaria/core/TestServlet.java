/*
 * Manual testing aids for raw HTTP traffic. The servlet's service method prints the decoded
 * request body. The static helpers open plain sockets on localhost port 80 to send hand-built GET
 * or POST requests, accept connections and print what arrives, or log in and pull the session
 * cookie from the reply. main only runs getPage with a fixed URL and cookie.
 */
package net.sylaria.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

public class TestServlet extends HttpServlet{
	
	/**
	 * 输出请求信息
	 */
	@Override
	public void service(ServletRequest req, ServletResponse res)
			throws ServletException, IOException {
		
		InputStream is = req.getInputStream();
		// The whole body is buffered in 200-byte reads before decoding, so line splitting sees
		// complete lines.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len=0;
		byte[] temp = new byte[200];
		while((len=is.read(temp))!=-1){
			out.write(temp, 0, len);
		}
		is.close();
		// Bytes become text with the platform default charset, then each CRLF-separated line is
		// URL-decoded as UTF-8, so 'a+b%3D1' prints as 'a b=1'.
		String[] arr = new String(out.toByteArray()).split("\r\n");
		for(int i=0;i<arr.length;i++){
			System.out.println(URLDecoder.decode(arr[i],"utf-8"));
		}
	}
	public static void main(String[] args) throws Exception {
		 String url ="http://localhost/sysadmin/CodeManage.pfm";
		String cookie0="JSESSIONID=<session-id>";
		 getPage(url,cookie0);
	}

	public static void server() throws Exception {
		ServerSocket sk = new ServerSocket(80);
		// Accepts a single connection and makes exactly 200 single-byte reads, printing each as a
		// character.
		Socket ck = sk.accept();
		InputStream is = ck.getInputStream();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len = 0;
		byte[] temp = new byte[200];
		while (len < 200) {
			System.out.print((char) is.read());
			len++;
		}

		is.close();
	}

	public static void server1() throws Exception {
		ServerSocket sk = new ServerSocket(80);
		// Runs until the process stops, logging and closing each accepted connection without
		// reading it.
		while (true) {
			try {
				Socket ck = sk.accept();
				System.out.println("创建一个信息的连接");
				ck.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private static void postToTest() throws Exception {
		Socket ck = new Socket("localhost", 80);
		OutputStream out = ck.getOutputStream();
		out
				.write(("POST /test HTTP/1.1\r\n").getBytes());
		out
				.write(("accept: www/source, text/html, image/gif, image/jpeg, */*\r\n"
						+ "Accept-Language: zh-cn\r\n"
						+ "Content-Type: application/x-www-form-urlencoded\r\n"
						+ "Accept-Encoding: gzip, deflate\r\n"
						+ "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; (R1 1.3))\r\n"
						+ "Host: localhost\r\n"
						+ "Content-Length: 30\r\n"
						+ "Connection: Keep-Alive\r\n"
						+ "Cache-Control: no-cache\r\n"
						).getBytes());
		// 写入空行结束请求头
		out.write(13);
		out.write(10);
		out.write("name=测试的新型\r\n\r\ndddddddddddd".getBytes());
		out.flush();
		out.close();
	}
	private static void getPage(String url,String cookie) throws Exception {
		Socket ck = new Socket("localhost", 80);
		OutputStream out = ck.getOutputStream();
		out
				.write(("GET " + url + " HTTP/1.1\r\n").getBytes());
		out
				.write(("accept: www/source; text/html; image/gif; image/jpeg; */*\r\n"
						+ "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; (R1 1.3))\r\n"
						+ "Cookie: " + cookie + "\r\n"
						).getBytes());
		// 写入空行结束请求头
		out.write(13);
		out.write(10);
		out.flush();
		InputStream in =ck.getInputStream();
		int len =0;
		// Prints the response until the server closes the connection; each read returns one byte,
		// printed as one char.
		while((len=in.read())!=-1){
			System.out.print(((char)len));
		}
		in.close();
	}
	private static String logon(String cookie0) throws Exception {

		String url = "userid=admin&pwd=<password>";
		byte[] data = url.getBytes();
		Socket ck = new Socket("localhost", 80);
		OutputStream out = ck.getOutputStream();
		String cookie = "";
		// 登陆请求
		out
				.write(("POST http://localhost/sysadmin/SystemLogon.pfm HTTP/1.1\r\n")
						.getBytes());
		out
				.write(("accept: www/source, text/html, image/gif, image/jpeg, */*\r\n"
						+ "Accept-Language: zh-cn\r\n"
						+ "Content-Type: application/x-www-form-urlencoded\r\n"
						+ "Accept-Encoding: gzip, deflate\r\n"
						+ "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; (R1 1.3))\r\n"
						+ "Host: localhost\r\n"
						+ "Content-Length: "
						+ data.length
						+ "\r\n"
						+ (cookie0 != null ? "Cookie: " + cookie0 + "\r\n"
								: "")
						+ "Cache-Control: no-cache\r\n"
						).getBytes());
		// 写入空行结束请求头
		out.write(13);
		out.write(10);
		out.write(data);
		out.flush();

		// 读取响应，取出Set-Cookie的值

		InputStream in = ck.getInputStream();

		int len = 0;
		byte[] temp = new byte[300];
		// Only one read of up to 300 bytes is taken, so a Set-Cookie header is found only if it
		// arrives in that first chunk.
		len = in.read(temp);
		String response = new String(temp);
		
		// The cookie is the text between 'Set-Cookie: ' and the next ';', so 'Set-Cookie:
		// JSESSIONID=abc; Path=/' gives 'JSESSIONID=abc'; with no such header an empty string is
		// returned.
		int pos1 = response.indexOf("Set-Cookie: ");
		if (pos1 != -1) {
			int pos2 = response.indexOf(";", pos1);
			cookie = response.substring(pos1 + "Set-Cookie: ".length(), pos2);
		}
		in.close();
		ck.close();
		return cookie;
	}
}
