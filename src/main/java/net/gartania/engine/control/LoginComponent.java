/*
 * Renders a login form and checks submitted credentials against a configured table.
 * doInitAttribute reads the table and column names. doView writes the form, which posts to
 * /engine/procedure.jsp and carries the current page in a hidden url field along with any message
 * left in the request. doPost looks the user up, stores an Operator in the session under user_Info
 * on success, and on failure forwards back to that url with a message. getOtherScriptCode supplies
 * the validLogin function that the form's onsubmit calls.
 */
package net.gartania.engine.control;

import java.net.URI;
import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.BaseComponent;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.util.StringTools;

/**
 * Each field holds a configured name read from the component's attributes; none is taken from the
 * request.
 */
public class LoginComponent extends BaseComponent
{
    /**
     * 用户登录表表名
     */
    private String loginTable = null;
    /**
     * 用户登录表 登录用户名字段名
     */
    private String loginIdField = null;
    /**
     * 用户登录表 登录密码字段名
     */
    private String passwordField = null;
    /**
     * 用户登录表 用户所在部门字段名
     */
    private String deptNameField = null;
    /**
     * 用户登录表 用户中文名字字段名
     */
    private String userCnNameField = null;
    /**
     * 注册页面文件名
     */
    private String regLinkField = null;
    /**
     * 登录成功页面文件名
     */
    private String successLinkField = null;
    /**
     * 表单提交页面窗口名字
     */
    private String submitTarget = null;

    /**
     * 初始化部件属性
     * 
     * @param attrs
     *            需要初始化的属性
     */
    protected void doInitAttribute(String attrs) throws Exception
    {
        // The attribute names differ from the field names: tableName, loginId, password,
        // userCnName, deptName, regLink, success and target.
        loginTable = getAttribute("tableName");
        loginIdField = getAttribute("loginId");
        passwordField = getAttribute("password");
        userCnNameField = getAttribute("userCnName");
        deptNameField = getAttribute("deptName");
        regLinkField = getAttribute("regLink");
        successLinkField = getAttribute("success");
        submitTarget = getAttribute("target");
    }

    /**
     * 执行视图显示 得到器件显示的内容。
     * 
     * @param application
     *            ServletContext
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @return String 器件内容
     * @throws Exception
     *             可能出现的错误
     */
    public String doView(ServletContext application,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        StringBuffer out = new StringBuffer();
        // temp_Id is echoed into a hidden field so the post carries it back. A missing parameter
        // makes escapeHtml return null, which StringBuffer writes as the text "null".
        String temp_Id = request.getParameter("temp_Id");
        // The target attribute is emitted only when configured; for example, "main" gives
        // target="main".
        String target = StringTools.isEmptyString(submitTarget) ? ""
                : " target=\"".concat(submitTarget).concat("\"");
        // message is set by doPost before it forwards back to this page after a failed login.
        String message = (String) request.getAttribute("message");
        out
                .append("<table class=\"loginTab\" border=\"0\" cellpadding=\"1\" cellspacing=\"4\" width=\"100%\">\r\n");
        if (message != null)
            out.append("<tr><td colspan=\"2\" align=\"center\"><font color=\"red\">").append(
                    message).append("</font></td></tr>\r\n");
        out
                .append("<form method=\"post\" action=\"/engine/procedure.jsp\" onsubmit=\"return validLogin(this)\"")
                .append(target).append(">\r\n");
        out
                .append("<tr><td>用户名:</td><td><input type=\"text\" class=\"loginInput\" name=\"userName\"></td></tr>\r\n");
        out
                .append("<tr><td>密&nbsp;&nbsp;码:</td><td><input class=\"loginInput\" type=\"password\" name=\"password\"></td></tr>\r\n");
        out
                .append("<tr><td colspan=\"2\" align=\"center\"><input type=\"submit\" class=\"loginBtn\" value=\"确 定\">");
        // With a registration page configured, the second button navigates to it under /engine/;
        // otherwise the second button is a reset button.
        if (!StringTools.isEmptyString(regLinkField))
        {
            out
                    .append("<input class=\"loginBtn\" type=\"button\" value=\"注 册\" onclick=\"location='/engine/")
                    .append(regLinkField).append("'\">");
        }
        else
            out
                    .append("<input class=\"loginBtn\" type=\"reset\" value=\"重 填\">");
        out
                .append("</td></tr><input type=\"hidden\" name=\"temp_Id\" value=\"")
                .append(escapeHtml(temp_Id)).append("\">\r\n");
        // The hidden url is built from the context path, request URI and query string, and doPost
        // forwards to it on failure once isForwardPath accepts it. Without a query string, the
        // value ends in "?null".
        out.append("<input type=\"hidden\" name=\"url\" value=\"").append(
                escapeHtml(request.getContextPath())).append(escapeHtml(request.getRequestURI()))
                .append("?").append(escapeHtml(request.getQueryString())).append("\">");
        out.append("</form></table>\r\n");
        return out.toString();
    }

    /**
     * 转义HTML属性值中的特殊字符
     * 
     * @param value
     *            原始值
     * @return 转义后的值
     */
    private String escapeHtml(String value)
    {
        // null passes through unchanged. & is replaced first so that the entities added next are
        // not escaped a second time.
        if (value == null)
            return null;
        return value.replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * 重载方法，处理Post请求信息
     * 
     * @param application
     *            ServletContext
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @throws Exception
     */
    public void doPost(ServletContext application, HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        PreparedStatement smt = null;
        ResultSet rs = null;
        int stateCode = -1;
        String message = "成功登录";
        String userName = request.getParameter("userName");
        String password = request.getParameter("password");
        // The query selects the password column plus the optional name and department columns,
        // filtered by the login column with the user name bound as a parameter.
        StringBuffer sqlBuf = new StringBuffer("select ").append(passwordField);
        Operator op = new Operator();
        if (!StringTools.isEmptyString(userCnNameField))
        {
            sqlBuf.append(",").append(userCnNameField);
        }
        if (!StringTools.isEmptyString(deptNameField))
        {
            sqlBuf.append(",").append(deptNameField);
        }
        sqlBuf.append(" from ").append(loginTable)
                .append(" where ").append(loginIdField).append("= ?");
        try
        {
            smt = conn.prepareStatement(sqlBuf.toString());
            smt.setString(1, userName);
            rs = smt.executeQuery();
            // Only the first matching row is checked, and the password must equal the submitted
            // value exactly; a null stored password never matches.
            if (rs.next())
            {
                if (rs.getString(passwordField) != null
                        && rs.getString(passwordField).equals(password))
                {
                    // stateCode 0 marks success and suppresses the forward at the end.
                    stateCode = 0;
                    op.setIsCheck(true);
                    op.setUserId(userName);
                    op.setLoginTime(System.currentTimeMillis());
                    if (!StringTools.isEmptyString(userCnNameField))
                    {
                        op.setUserName(rs.getString(userCnNameField));
                    }
                    if (!StringTools.isEmptyString(deptNameField))
                    {
                        op.setOrgName(rs.getString(deptNameField));
                    }
                    message = "成功登录";
                    if (request.getSession() != null)
                        request.getSession().setAttribute("user_Info", op);
                    // With a success page configured, the client is redirected there; without one,
                    // there is no forward either, because stateCode is already 0.
                    if (!StringTools.isEmptyString(successLinkField))
                    {
                        ConnectionManager.close(conn);
                        response.sendRedirect(successLinkField);
                    }
                }
                else
                    message = "密码错误";
            }
            else
                message = "当前用户不存在";
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // A database error's message becomes the text shown on the form.
            message = ex.getMessage();
        }
        finally
        {
            ConnectionManager.close(smt);
            ConnectionManager.close(rs);
            ConnectionManager.close(conn);
        }
        // The message is recorded on the Operator even when login fails, although only a
        // successful login puts the Operator in the session.
        op.setMessage(message);
        if (stateCode == -1)
        {
            // A failure is sent back to the page named by the submitted url; a path that
            // isForwardPath refuses ends the request with 400 instead.
            String url = request.getParameter("url");
            if (!isForwardPath(url))
            {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            request.setAttribute("message", message);
            request.getRequestDispatcher(url).forward(
                    request, response);
        }
    }

    /**
     * 判断转发路径是否为应用内可公开访问的页面
     * 
     * @param path
     *            转发路径
     * @return boolean
     */
    private boolean isForwardPath(String path)
    {
        // Before judging the path, its query is dropped, it is URL-decoded, ;parameters are
        // stripped, backslashes and repeated slashes are folded, and dot segments are normalized.
        // For example, "/a/%2e%2e/WEB-INF/x" becomes "/WEB-INF/x"; any decoding or URI error
        // returns false.
        if (path == null || !path.startsWith("/"))
            return false;
        int q = path.indexOf('?');
        String p = q >= 0 ? path.substring(0, q) : path;
        try
        {
            p = URLDecoder.decode(p, "UTF-8");
            p = p.replace('\\', '/').replaceAll(";[^/]*", "")
                    .replaceAll("/{2,}", "/");
            p = new URI(null, null, p, null).normalize().getPath();
        }
        catch (Exception ex)
        {
            return false;
        }
        // A path that still climbs above the root after normalizing, such as "/../x", is refused,
        // as is anything under WEB-INF or META-INF in any letter case.
        if (p == null || !p.startsWith("/") || p.startsWith("/.."))
            return false;
        String upper = p.toUpperCase(Locale.ENGLISH);
        return !(upper.equals("/WEB-INF") || upper.startsWith("/WEB-INF/")
                || upper.equals("/META-INF") || upper.startsWith("/META-INF/"));
    }

    /**
     * 得到其他脚本函数代码，其他脚本如果不存在则返回一个空字符串
     * 
     * @return 脚本代码
     */
    public String getOtherScriptCode()
    {
        // The generated function rejects an empty user name or one containing a double quote,
        // single quote or percent sign; it does not check the password.
        StringBuffer fn = new StringBuffer();
        fn.append("  function validLogin(obj)\r\n  {\r\n");
        fn.append("      var pattern = new RegExp(\"\\\"|'|%\");\r\n");
        fn
                .append("      if(obj.userName.value.length ==0){alert(\"请输入用户名\"); obj.userName.focus(); return false;}\r\n");
        fn
                .append("      if(pattern.test(obj.userName.value)){alert(\"用户名中不能包含\\\",',%等符号\"); obj.userName.focus(); return false;}");
        fn.append("  \r\n      return true;  \r\n}\r\n");
        return fn.toString();
    }

    /**
     * 得到验证脚本函数体，没有验证脚本，返回空字符串
     * 
     * @return 脚本代码
     */
    public String getValidScriptCode()
    {
        // Returns no validation script; validLogin from getOtherScriptCode is what the form
        // actually calls.
        return "";
    }

    /**
     * 得到器件显示后要显示的HTML内容
     * 
     * @return String 显示内容
     */
    public String getTailHtml()
    {
        return "";
    }
}
