/*
 * Rewrites requests for template-definition paths onto other locations in the web application.
 * init sets the application sub-directory from Configuration, and doGet sorts each request by
 * regular expressions. Icon requests are redirected to the system icon folder. swf, image and CSS
 * files under the temporary template directory are redirected into the application sub-directory.
 * Anything else is forwarded inside the server to the same path below /sysadmin.
 */
package net.sylaria.core;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.Tools;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 
 * 为URL进行路径转化, 引擎url路径为: /应用目录/engine/***
 * 请求路径为: /模板定义目录/***
 *
 */
public class UrlManageServlet extends HttpServlet
{
    private static String TEMP_DEFINE_DIR = "/templatedefine/temp/";     //- 模板定义目录
    private static String ICON_URL = "/Icon/.+";
    private static String APP_SUB_DIR = "engine/";  //- 应用目录

    private String templateRes=".+"+TEMP_DEFINE_DIR+".*\\.((swf)|(png)|(gif)|(jpg)|(bmp)|(css))$";
    private static String templateIcon=".+"+TEMP_DEFINE_DIR+"images/icon/.+";

    public void init() throws ServletException
    {
        // A blank configured URL keeps the default 'engine/'; otherwise the value is trimmed and
        // normalised, so '/myapp' becomes 'myapp/'.
        if( StringTools.isBlankStr(Configuration.getInstance().getAppUrl()) )
            return;
        if( Configuration.getInstance().getAppUrl() != null )
            this.APP_SUB_DIR = Configuration.getInstance().getAppUrl().trim();
        if( this.APP_SUB_DIR.startsWith("/") )
            this.APP_SUB_DIR = this.APP_SUB_DIR.substring(1);
        if( !this.APP_SUB_DIR.endsWith("/") )
            this.APP_SUB_DIR += "/";

        // The check runs after normalisation, so both '/sysadmin' and 'sysadmin' are rejected.
        if( this.APP_SUB_DIR.equals("sysadmin/") )
            throw new ServletException("应用目录不能是系统目录sysadmin");
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException    {
       String queryString = "";
       int index = request.getRequestURI().indexOf(this.TEMP_DEFINE_DIR);

       queryString = Tools.getQueryString(request);
       String url = null;
       String newUrl = null;
       // Port 80 is left out of the prefix whatever the scheme, and a trailing '/' is ensured, so
       // context '/web' on port 8080 gives a prefix ending ':8080/web/'.
       String urlPrefix = request.getScheme() + "://" +
                          request.getServerName() +
                          (request.getServerPort()==80? "" : ":"+request.getServerPort()) +
                          request.getContextPath() +
                          (request.getContextPath().endsWith("/")? "" : "/");

       //- 对模板中图标路径字符串特殊处理
       if(index != -1)
           url = urlPrefix +
                 request.getRequestURI().substring(index+1) +
                 (queryString.equals("")? "" : "?"+queryString);
       else
          url = request.getRequestURI();

       // Pattern.matches must match the whole string; the second test uses the path with the
       // context removed, so '/Icon/a.gif' after the context qualifies.
       if( Pattern.matches(templateIcon, url) ||
           Pattern.matches(ICON_URL, request.getRequestURI().substring(request.getContextPath().length())) )
       {
    	   index = request.getRequestURI().lastIndexOf("/");
    	   newUrl = urlPrefix+"sysadmin/templatedefine/images/icon" +
    		        request.getRequestURI().substring(index);
    	   // Redirecting to the same URL would loop, so that case is reported as a deployment
    	   // error.
    	   if( url.equals(newUrl) )
    		   throw new ServletException("WEB部署文件配置错误");

    	   response.sendRedirect(newUrl);
       }
       else if( Pattern.matches(this.templateRes, url) ){
           // Drops everything up to and including the template directory, so
           // '/web/templatedefine/temp/css/a.css' redirects to the prefix plus 'engine/css/a.css'.
           newUrl = urlPrefix +
                    this.APP_SUB_DIR +
                    request.getRequestURI().substring(index+this.TEMP_DEFINE_DIR.length()) +
                    (queryString.equals("")? "" : "?"+queryString);
           response.sendRedirect(newUrl);
       }
       else {
           newUrl = urlPrefix +
		                "sysadmin" +
		                request.getRequestURI().substring(index) +
                        (queryString.equals("")? "" : "?"+queryString);
           if( url.equals(newUrl) )
			   throw new ServletException("WEB部署文件配置错误");
           try {
	         // The dispatcher path starts with '/', so it is resolved inside this context;
	         // '/web/templatedefine/temp/x.jsp' forwards to '/sysadmin/templatedefine/temp/x.jsp'.
	         request.getRequestDispatcher("/sysadmin"+request.getRequestURI().substring(index)+(queryString.equals("")? "" : "?"+queryString)).forward(request, response);
           }catch(Exception ex) {
              ex.printStackTrace();
              throw new ServletException(ex);
           }
       }
   }
  public void destroy()
  {
  }
}
