/*
 * Front-controller servlet that routes every request by the last segment of its URI. At start-up
 * it builds the screen and action managers from screenmap.xml and actionmap.xml, optionally
 * synchronises table fields, starts the scheduler and imports any XML templates left in
 * WEB-INF/fileupload. A '.pfm' request runs its matching Action. The returned name is then
 * redirected to, used directly as a JSP, or resolved through the screen map. A '.view' request
 * goes through the screen map directly, and the request is forwarded to the resolved page. Three
 * '.show' GET requests go straight to the template engine's content writers.
 */
package net.sylaria.core;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.TemplateEngine;
import net.gartania.engine.cache.ObjectCache;
import net.zalrovia.common.SynchronizeTableField;
import net.zalrovia.impexp.ExportImport;
import net.sylaria.common.Scheduler;

public class MainServlet extends HttpServlet {
    /**
     * Character encoding applied to POST bodies before their parameters are read.
     */
    private static String contentEncoding="gbk" ;
    private static final long serialVersionUID = 1L;
    private ScreenManager screenManager = null;				// 界面显示的管理器
    private ActionManager actionManager = null;             // 请求处理管理器
	private Scheduler scheduler = null;                 // 任务调度器，按照一定的规则执行任务。

/**
 * 初始化程序管理类
 */
    public void init() throws ServletException{
	        URL screenMapUrl=null;
	        URL actionMapUrl=null;
        try {
	            ObjectCache.getInstance();                        // 初始化对象缓存
	        /**
	         * 加载对象配置文件
	         */

            this.screenManager=new ScreenManager();
            this.actionManager=new ActionManager();

            // getResource gives null when a file is missing, and that manager's init is then
            // skipped; for ActionManager this leaves its map empty.
            screenMapUrl=getServletContext().getResource("/WEB-INF/screenmap.xml");
            actionMapUrl=getServletContext().getResource("/WEB-INF/actionmap.xml");

            if(screenMapUrl!=null)
                screenManager.init(screenMapUrl.toString());
            if(actionMapUrl!=null)
                actionManager.init(actionMapUrl.toString());

            /**
             * 同步数据表字段，然后初始化Scheduler
             */
            String synTableField = this.getInitParameter("SynTableField");
            SynchronizeTableField fSyn = new SynchronizeTableField(getServletContext().getRealPath("/WEB-INF/"));
            // Only the init parameter value 'true', in any case, runs the synchronisation;
            // otherwise doWithFiles(false) is the only call.
            if(synTableField != null && synTableField.equalsIgnoreCase("true")){
               fSyn.doWithFiles(true);
			   fSyn.doSynchronize();
            }else{
               fSyn.doWithFiles(false);
			}

			// Scheduler.getInstance receives the servlet context; destroy later calls destroy on
			// this same instance.
			scheduler = Scheduler.getInstance(getServletContext());
            scheduler.init();

            //--初始化时, 检查是否需要导入业务模板文件
            autoImpTemplate(getServletConfig().getServletContext());
        }
        catch(Exception ex)
        {
           // Any failure stops the remaining start-up steps but is only printed, so init returns
           // normally and the servlet still comes into service with whatever was set up.
           ex.printStackTrace();
           System.out.println("配置文件读取初始化失败");
        }

    }

    //-- 自动导入XML模板

    private void autoImpTemplate(ServletContext application)
    {
	   // Each .xml file in WEB-INF/fileupload is imported and then deleted, whether or not the
	   // import threw; other files are left in place.
	   String path = application.getRealPath("/WEB-INF/fileupload");
       File dir = new File(path);
	   if(!dir.exists() || !dir.isDirectory()) {
		  return;
	   }
	   File files[] = dir.listFiles();
       if(files == null || files.length == 0)
            return;

       // A separator is appended once so that path plus file name forms a file path, as
       // '.../fileupload' and 'a.xml' give '.../fileupload/a.xml'.
       if(!path.endsWith(File.separator))
		  path += File.separator;

	   ExportImport imp=new ExportImport();
       for(int i=0; i<files.length; ++i)
       {
	        String fileName = files[i].getName();
			if(!fileName.endsWith(".xml"))
				continue;
            try
            {
			   imp.importFromXmlFile(path+fileName);
               System.out.println("自动导入模板文件："+fileName);
            }
			catch(Exception ex)
            {
			}
			files[i].delete();
       }
	}

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String requestID=getRequestID(request.getRequestURI()) ;

       //是显示文件

       if(requestID.endsWith(".show"))
       {
          // Only these three .show names are served, compared case-insensitively; any other .show
          // name returns without writing anything and never reaches doProcess.
          if(requestID.equalsIgnoreCase("showfilecontent.show"))
             {
             showFileContent(request,response);
          }
          else if(requestID.equalsIgnoreCase("showblofield.show"))
          {
              showBlobField(request,response);
          } else if(requestID.equalsIgnoreCase("showbinarycontent.show"))
          {
               showBinaryContent(request,response);
          }

          return;
       }

        // 正常的处理请求
        response.setContentType("text/html; charset=GBK");		
        try {
        	doProcess(request,response);
        }catch(Exception ex) { throw new ServletException(ex); }
    }
	/**
	 * 显示二进制的内容流，例如图象等.
	 */
	private void showBinaryContent(HttpServletRequest request, HttpServletResponse response)
	{
	   TemplateEngine.getInstance().showBinaryContent(this.getServletContext(),request,response);
	}
	/**
	 * 显示大字段内容流，例如文件等.
	 */
	private void showBlobField(HttpServletRequest request, HttpServletResponse response)
	{
	   TemplateEngine.getInstance().showBlobContent(this.getServletContext(),request,response);
	}

	/**
	 * 显示文本文件内容.
	 */
	private void showFileContent(HttpServletRequest request, HttpServletResponse response)
	{
	   TemplateEngine.getInstance().showFileContent(this.getServletContext(),request,response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        response.setContentType("text/html; charset=GBK");

        try {
          // The request encoding has effect only if set before any parameter is read, so it comes
          // before doProcess.
          request.setCharacterEncoding(this.contentEncoding);
          doProcess(request,response);
        }
        catch(Exception ex)
        {
          // The exception is stored as the request attribute 'exception' and not rethrown, so the
          // container sees a normal completion.
          request.setAttribute("exception",ex);    // 把异常放到请求中，不是放到Session之中
        }
    }

    /**
     * 主处理循环体
     *
     * 1、调用Action对象的doPerform方法来执行ACTION。
     * 2、根据返回结果从另一个配置screenmap.xml来得到下一个页面，
     * 3、利用RequestDispatch进行页面的forward跳转
     *
     * 所有进入MainServlet的请求都从这里进行统一处理。
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
      String requestID=getRequestID(request.getRequestURI());
      // Creates the session if absent, before any action or forwarded page runs.
      request.getSession();

      // nextScreen starts empty, so a request that is neither .view nor .pfm, or a .pfm whose
      // action is missing or throws, looks up the empty screen name.
      String nextScreen = "", target=null;
	  String param="";
      if(requestID.endsWith(".view"))
      {
         nextScreen=requestID;
      }
      else if(requestID.endsWith(".pfm"))
      {
         Action action = actionManager.getAction(requestID);
         if(action==null)
         {
             // A miss reloads the map with reload true, which also brings in actions marked
             // notLoadOnStart, and retries once.
             actionManager.init(getServletContext().getResource("/WEB-INF/actionmap.xml").toString(),true);
             action=actionManager.getAction(requestID);
         }
         String next = "";
         if(action != null) {
             try {
                 next = action.doPerform(getServletContext(), request, response);  //页面处理
                 // A null result writes a short no-cache notice instead of forwarding;
                 // getOutputStream throws IllegalStateException when the writer is already in use,
                 // so the writer is tried next.
                 if (next == null) {
                    response.setHeader("Pragma", "no-cache");
        			response.setHeader("Expires", "0");    
       				response.setHeader("CacheControl", "max-age=0");
       				response.setHeader("Cache-Control", "no-store");    

                    ServletOutputStream sos = null;
                    try{
                        sos = response.getOutputStream();
                        sos.println("<html>");
                        sos.println("action: " + action.getName() + ", the next view page is NULL.");
                        sos.println("<html>");
                    }catch(IllegalStateException ile){
                        try{
                            PrintWriter out = response.getWriter();
                            out.println("<html>");
                            out.println("action: " + action.getName() + "， the next view page is NULL.");
                            out.println("<html>");
                        }catch(IllegalStateException err){
                        }
                    }
                   return;
                }
             }catch(Exception ex){
                 // An exception from doPerform is only printed; next stays '' and processing falls
                 // through to the screen lookup.
                 ex.printStackTrace();
             }
         }
         // Any result containing '.pfm', such as 'save.pfm?id=1', becomes a browser redirect. A
         // result ending in '.jsp' is used as the target without the screen map. 'a.jsp?id=1' does
         // not end in .jsp, so it still goes through the screen map.
         if(next.indexOf(".pfm") != -1) {
             response.sendRedirect(next);
             return;
         } else {
            nextScreen = next;
            if (nextScreen.endsWith(".jsp"))
               target = nextScreen;
         }
      }

	 // 析得参数，参数以？开始
      int qIndex = nextScreen.indexOf("?");
      if(qIndex != -1) {
         param = nextScreen.substring(qIndex);
         nextScreen = nextScreen.substring(0, qIndex);
      }
      if (target == null)
          target=screenManager.getScreen(nextScreen);
      // A miss reloads the screen map and retries once; a screen still not found produces a
      // diagnostic page instead of a forward.
      if(target == null)
      {
       	screenManager.init(getServletContext().getResource("/WEB-INF/screenmap.xml").toString());
             target = screenManager.getScreen(nextScreen);
      }

      if(target != null) {
         target += param;
         RequestDispatcher rd = request.getRequestDispatcher(target);
         rd.forward(request, response);
      }
      else
      {
        // The values are escaped because requestID comes from the request URI and is written into
        // HTML.
        outputString(response, " RequestID = " + escapeHtml(requestID) + "<br>NextScreen=" + escapeHtml(nextScreen) + "<br>Target = " + escapeHtml(target) + "<br>Param=" + escapeHtml(param));
      }
 }
 //HTML转义
 private static String escapeHtml(String s){
     // String.valueOf turns a null argument, such as a missing target, into the text 'null'; for
     // example 'a<b&c' becomes 'a&lt;b&amp;c'.
     String str = String.valueOf(s);
     StringBuilder sb = new StringBuilder(str.length());
     for(int i = 0; i < str.length(); i++){
         char c = str.charAt(i);
         switch(c){
             case '<': sb.append("&lt;"); break;
             case '>': sb.append("&gt;"); break;
             case '&': sb.append("&amp;"); break;
             case '"': sb.append("&quot;"); break;
             case '\'': sb.append("&#39;"); break;
             default: sb.append(c);
         }
     }
     return sb.toString();
 }
 //输出字符串
 private void outputString(HttpServletResponse response,String content){
	 ServletOutputStream sos = null;
     try{
           // Falls back to the writer when the stream cannot be obtained; a failure there too is
           // dropped silently.
           sos = response.getOutputStream();
           sos.println(content);
     }catch(Exception ioe){
       try{
           PrintWriter out = response.getWriter();
           out.println(content);
       }catch(Exception err){
       }
     }
 }
    /**
     * 根据http的URL request得到请求文件的名字，即最后一个"/"之后的部分
     * 例如：requestURI=/testweb/Login.jsp 得到 requestID=Login.jsp；
     * 路径中没有"."时返回browsedir，路径为空时返回默认登录页面
     *
     * @param path String
     * @return String
     */
    private String getRequestID(String path)
    {
        String requestID=null;
        int lastSlashIndex=0,lastPointIndex=0;
        if (path==null)
           requestID=ActionManager.DEFAULT_LOGIN_PAGE;
        else
        {
           // The dot test covers the whole path, so '/app/dir.v2/list' contains a dot and yields
           // 'list', while '/app/list' yields 'browsedir'.
           lastPointIndex=path.lastIndexOf(".");
           if(lastPointIndex==-1)
                requestID="browsedir";
           else
           {
                lastSlashIndex=path.lastIndexOf("/");
  		        requestID=path.substring(lastSlashIndex+1);
           }
       }
      return requestID;
    }

    public void destroy()
    {
    	// scheduler is null when init failed before creating it.
    	if(scheduler!=null)
    		scheduler.destroy();
  	}
}
