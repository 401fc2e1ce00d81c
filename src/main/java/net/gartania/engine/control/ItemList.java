/*
 * Renders an item list component as HTML in one of four menu styles, built from a node tree
 * supplied by a factory class named in an attribute. doInitAttribute turns attributes into fields.
 * doView then loads the factory by reflection, gives it the connection and a request wrapper, and
 * dispatches on menuType to the drop-down, tree or unit-template renderer. The drop-down and tree
 * renderers put markup in the returned HTML and collect JavaScript in menuScript, which getTopHtml
 * returns, so getTopHtml has content only after doView has run. A "request" attribute set on the
 * request wrapper tells later list components in the same request to skip the shared script
 * include.
 */
package net.gartania.engine.control;

import java.io.StringWriter;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_ItemNodeFactory;
import net.gartania.engine.common.ItemNode;
import net.gartania.engine.control.unit.ItemHtmlUnit;
import net.gartania.engine.node.context.ItemContext;
import net.gartania.engine.node.el.Node;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.common.RequestObject;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 绑定栏目列表部件类
 */
public class ItemList extends BaseComponent
{
    /**
     * 如果指定了记录列表部件，则把该部件放置到RequestObject的关键字
     */
    private static final String REQUEST_MARK         = "request";
    
    /**
     * 默认下拉菜单宽度
     */
    private static final int    DROP_MENU_WIDTH      = 100;
    
    /**
     * 默认下拉菜单颜色
     */
    private static final String DEFAULT_DROP_MENU_COLOR = "#FFFFFF";
    
    /**
     * 默认下拉菜单阴影颜色
     */
    private static final String DEFAULT_DROP_MENU_SHADE = "#999999";
    
    /**
     * 菜单表格样式
     */
    private String              cssStyle            = "style=\"padding-left:12px\"";
    
    /**
     * 栏目列表HTML显示单元（样式）
     */
    private int                 unitId              = -1;

    /**
     * <p>
     * I_ValuesObject类型
     * <p>
     * 记录请求信息
     */
    private I_ValuesObject      myRequest;

    /**
     * 显示的菜单类型
     * <p>
     * 0： 下拉菜单 1： 树型菜单 2：自定义格式 3： 栏目路径格式
     */
    private int                 menuType            = 0;

    /**
     * 节点工厂类名
     */
    private String              factoryClass;

    /**
     * 起始节点标识
     */
    private String              nodId;

    /**
     * 在request中的绑定栏目标识符
     */
    private String              itemMarkId;

    /**
     * 显示的菜单格式
     */
    private String              listStyle;

    /**
     * 显示的节点层次
     */
    private String              level;

    /**
     * 读取节点的权限
     */
    private int                 rightType           = 0;

    /**
     * 下拉菜单-菜单环境
     */
    private String              dropMenu;

    /**
     * 下拉菜单显示菜单数
     */
    private int                 menuCount           = 8;

    /**
     * 一级菜单宽度
     */
    private int                 dropMenuWidth       = DROP_MENU_WIDTH;

    /**
     * 下拉菜单底部颜色
     */
    private String              subMenuShade        = DEFAULT_DROP_MENU_SHADE;

    /**
     * 下拉菜单上层颜色
     */
    private String              subMenuColor        = DEFAULT_DROP_MENU_COLOR;

    /**
     * 是否查询缓存
     */
    private boolean             isCache;

    /**
     * ItemNode类型 表示节点管理器返回的栏目树型结构的根节点
     */
    private ItemNode            topNode             = null;

    /**
     * href链接中的打开窗口属性
     */
    private String              target              = null;

    /**
     * 下拉菜单id栏目编号
     */
    private int                 id                  = 1;

    /**
     * 菜单脚本
     */
    private StringBuffer        menuScript          = new StringBuffer();

    /**
     * 列表最大层数
     */
    private int                 maxLevel            = -1;

    /**
     * tree组件唯一标号
     */
    private int                 sequence            = -1;

    /**
     * 重写方法：初始化组件属性。从String里传入属性
     * <p>
     */
    protected void doInitAttribute(String attrs) throws Exception
    {
        // String attributes are copied as read; the numeric and colour attributes below are parsed
        // only when they match, otherwise the field keeps its default.
        factoryClass = getAttribute("factoryClass");
        nodId = getAttribute("nodId");
        itemMarkId = getAttribute("itemMarkId");
        listStyle = getAttribute("listStyle");
        target = getAttribute("openWin");
        level = getAttribute("level");
        // 获取访问权限
        if (StringTools.isInteger(getAttribute("right")))
            rightType = Integer.parseInt(getAttribute("right"));
        // A blank cssStyle keeps the default inline padding; getCssStyle later decides whether the
        // value is an inline style or a class name.
        if (!StringTools.isBlankStr(getAttribute("cssStyle")))
            cssStyle = getAttribute("cssStyle");
        // 以下菜单项用于指定下拉菜单所显示的内容
        dropMenu = getAttribute("dropMenu");

        // listStyle selects menuType: "1" gives the tree view, and anything that is not all digits
        // leaves 0, the drop-down. Values above 3 are accepted here and make doView return its
        // unimplemented-type text.
        if (!StringTools.isBlankStr(listStyle) && isInteger(listStyle))
            menuType = Integer.parseInt(listStyle, 10);
        // maxLevel stays -1, meaning no depth limit, unless level is all digits; 0 turns off
        // sub-menus in the drop-down and is also passed to the factory.
        if (!StringTools.isBlankStr(level) && isInteger(level))
            maxLevel = Integer.parseInt(level, 10);
        if (!StringTools.isBlankStr(dropMenu))
        {
            // dropMenu is positional and comma-separated: entries per row, shade colour, fill
            // colour. For example "6,#333333,#EEEEEE" gives six top entries per row. Fields past
            // the third are ignored, and a malformed field keeps its default.
            String[] arr = dropMenu.split(",");
            for (int i = 0; i < arr.length; i++)
            {
                switch (i)
                {
                case 0:
                    // The count is not trimmed, so " 6" fails isInteger and the count stays 8.
                    if (isInteger(arr[i]))
                        menuCount = Integer.parseInt(arr[i], 10);
                    break;
                case 1:
                    // A colour is accepted only as # followed by exactly six hex digits after
                    // trimming, so "#fff" keeps the default.
                    if (arr[i] != null && Pattern.matches(
                            "#[0-9a-fA-F]{6,6}", arr[i].trim()))
                        subMenuShade = arr[i].trim();
                    break;
                case 2:
                    if (arr[i] != null && Pattern.matches(
                            "#[0-9a-fA-F]{6,6}", arr[i].trim()))
                        subMenuColor = arr[i].trim();
                    break;
                }
            }
        }
        // 以下用于设置是否打开缓存
        isCache = getAttribute("isCache").equals("1");
        // unitId names the HTML unit used by the custom and path formats; it stays -1 unless
        // StringTools.isInteger accepts the value, and getCustomMenu rejects -1.
        String strUnitId = getAttribute("unitId");
        if (StringTools.isInteger(strUnitId))
        {
            unitId = Integer.parseInt(strUnitId, 10);
        }
    }

    /**
     * 重载方法，得到器件显示以后要显示的HTML内容
     */
    public String getTailHtml()
    {
        // 栏目列表结束HTML代码
        return "";
    }

    /**
     * 重载方法，得到器件显示以前要显示的HTML内容
     */
    public String getTopHtml()
    {
        // 栏目列表起始HTML代码
        return menuScript.toString();
    }

    /**
     * 重载方法，处理Post请求信息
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
    {}

    /**
     * 根据菜单类型0、1、2，对节点工厂类进行初始化
     * @param i_fNode
     * @param method
     * @throws Exception
     */
    private void doViewInit(I_ItemNodeFactory i_fNode, int method)
            throws Exception
    {
        // The access right is set before getTopNode so the factory builds the tree with it. A
        // failure prints its stack trace here and is rethrown as a message-only exception naming
        // the factory class.
        try
        {
            // 设置访问权限
            i_fNode.setAccessRight(rightType);
            // method is 0 for a live HTTP request and 1 when parameters come from parameterValues;
            // the resulting topNode is shared state that the renderers read afterwards.
            topNode = i_fNode.getTopNode(nodId, myRequest, method, maxLevel);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new Exception(
                    new StringBuilder("调用节点工厂类[").append(factoryClass).append(
                            "]getTopNode()方法失败").toString());
        }
    }

    /**
     * 重写方法：执行视图显示。得到器件显示的内容。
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
    public String doView(ServletContext application, HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        // method tells the factory where parameters come from; it becomes 1 only when no servlet
        // request is given.
        int method = 0;
        I_ItemNodeFactory i_fNode = null;
        if (StringTools.isBlankStr(factoryClass))
            throw new Exception("没有设置节点工厂类");
        // The trimmed name is written back to the field, so the check, the class lookup and later
        // error messages all use the trimmed form.
        factoryClass = factoryClass.trim();
        // 验证该类是否符合标准
        if (!Pattern.matches("[A-Za-z_][A-Za-z_0-9]*(\\.[A-Za-z_][A-Za-z_0-9]*)*", factoryClass))
        {
            // Reached when the name is not dot-separated Java identifiers such as "a.b.C"; names
            // with slashes or inner spaces are refused before any class is loaded.
            throw new Exception(
                    new StringBuilder("节点工厂类[").append(factoryClass).append(
                            "]格式非法").toString());
        }
        try
        {
            // A new factory is created on every view through its no-argument constructor. It must
            // implement I_ItemNodeFactory or the cast fails, and either failure becomes the
            // initialization error below.
            i_fNode = (I_ItemNodeFactory) Class.forName(factoryClass).newInstance();
            // 设置数据库连接
            i_fNode.setConnection(conn);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new Exception(
                    new StringBuilder("节点工厂类[").append(factoryClass).append(
                            "]初始化失败").toString());
        }
        // Without an HTTP request, the component's stored parameterValues stand in for request
        // parameters and method becomes 1.
        if (request != null)
            myRequest = new RequestObject(request);
        else
        {
            myRequest = new MapObject(this.parameterValues);
            method = 1;
        }
        // A name is required because it is embedded in the generated JavaScript identifiers
        // m_name_id, d_name and showM_name.
        if (StringTools.isBlankStr(name))
            throw new Exception("系统出错请重新在模板上绑定部件");
        // 如果标示了在request中指定父栏目的入口参数标识，从request中读取
        if (!StringTools.isBlankStr(itemMarkId)
                && myRequest.getParameter(itemMarkId) != null)
            nodId = myRequest.getParameter(itemMarkId);
        // nodId may just have been replaced by the request parameter named by itemMarkId, so the
        // start node can vary per request. Types 0 to 2 build topNode through doViewInit; type 3
        // asks the factory for the path node directly and reuses the custom renderer.
        switch (menuType)
        {
        case 0:
            this.doViewInit(i_fNode, method);
            return this.getDropMenu(myRequest);
        case 1:
            this.doViewInit(i_fNode, method);
            return this.getTreeView(myRequest);
        case 2:
            this.doViewInit(i_fNode, method);
            return this.getCustomMenu(myRequest);
        case 3:
            // 按栏目路径获取节点
            topNode = i_fNode.getPathNode(nodId, method, maxLevel);
            return this.getCustomMenu(myRequest);
        default:
            return "未实现该类型菜单";
        }
    }

    /**
     * 根据栏目节点信息生成HTML
     * @param request
     *            I_ValuesObject
     * @return String 生成的栏目列表HTML代码
     * @throws Exception
     */
    private String getCustomMenu(I_ValuesObject request) throws Exception
    {
        // Renders topNode through a compiled HTML unit fetched from the object cache for the
        // template's configuration, writing into an in-memory writer.
        StringWriter writer = new StringWriter();
        String tempConfig = null;
        if (this.templatePara != null && this.templatePara.getTemplate() != null)
            tempConfig = this.templatePara.getTemplate().getTempConfig();
        // tempConfig stays null when there is no template, and the cache is then looked up with
        // null.
        ObjectCache cache = ObjectCache.getInstance(tempConfig, null);
        ItemHtmlUnit dh = (ItemHtmlUnit) cache.getHtmlUnit(unitId);
        ItemContext context = null;
        Node node;
        String encoding;
        // The lookup above has already run with the current unitId. These checks refuse an unset
        // unit, a missing unit and a unit in state 0 (not compiled), in that order.
        if (unitId == -1)
            throw new Exception("自定义格式/栏目路径未选择栏目列表HTML单元");
        if (dh == null)
            throw new Exception("指定栏目列表HTML单元不存在");
        if (dh.getState() == 0)
            throw new Exception(
                    new StringBuilder("栏目列表HTML单元[").append(dh.getUnitName()).append(
                            "]未编译").toString());
        // 设置参数池
        context = new ItemContext(topNode, myRequest);
        context.setConnection(this.conn);
        context.setTemplatePara(this.templatePara);
        node = dh.getSimpleNode();
        // The template's "encoding" variable takes precedence. When there is no template or the
        // variable is missing, the configured content encoding is used, and the same value goes to
        // both the context and render.
        encoding = this.templatePara != null && this.templatePara.getTemplate() != null
                ? this.templatePara.getTemplate().getVariable("encoding") : null;
        if (encoding == null)
            encoding = Configuration.getInstance().getContentEncoding();
        context.setEncoding(encoding);
        node.render(context, writer, encoding);
        return writer.toString();
    }

    /**
     * 获得下拉菜单
     * @param request
     *            I_ValuesObject
     * @return String
     */
    private String getDropMenu(I_ValuesObject request)
    {
        // x indexes top-level nodes, y counts cells in the current row, and lines counts completed
        // rows.
        int x = 0;
        int y = 0;
        int lines = 0;
        StringBuffer content = new StringBuffer();
        // The hidden menuDiv container is written only for the first menu in a request (no
        // "request" mark yet), when sub-menus are allowed and there is at least one top node.
        if (request.getAttribute(REQUEST_MARK) == null
                && maxLevel != 0 && topNode != null && topNode.length() > 0)
            content
                    .append("<div id=\"menuDiv\" style=\"x-index:1000;visibility:hidden; width: 1px;position:absolute; height:1px;\"></div>");
        // 有父节点且不为空
        if (topNode != null && topNode.length() != 0)
        {
            // Only topNode's direct children become cells; their own children appear only through
            // the script variables built by setDropMenuScript.
            content
                    .append(new StringBuilder("\r\n<table cellpadding=\"0\" cellspacing=\"0\"")
                            .append(this.getCssStyle()).append(">").toString());
            // 循环获得主菜单的html代码
            for (x = 0; x < topNode.length(); x++)
            {
                // Rows wrap every menuCount cells: with menuCount 3 and 7 nodes, the rows hold 3,
                // 3 and then 1.
                if (y == 0)
                    content.append("<tr>");
                content.append("<td>");
                // getMainDropMenuHtml also appends each node's sub-menu variable to menuScript, so
                // the script grows as the cells are written.
                content.append(this.getMainDropMenuHtml(topNode.get(x),
                        menuScript));
                content.append("</td>");
                y++;
                if (y >= menuCount)
                {
                    content.append("</tr>\r\n");
                    y = 0;
                    lines++;
                }
            }
            // 仍有未闭合的行
            if (y != 0)
            {
                // A short last row is padded with empty cells only when a full row came before it.
                // For 7 nodes and menuCount 3 the last row gets 2 padding cells, while 2 nodes
                // alone stay a single unpadded row.
                if (lines >= 1)
                {
                    for (; y < menuCount; y++)
                        content.append("<td>&nbsp;</td>");
                }
                content.append("</tr>\n");
            }
            content.append("</table>\r\n");
            // 如果是在request中第一次加入菜单则弹出菜单的脚本
            if (menuScript.length() > 0)
            {
                // Every insert goes to position 0, so the final order is: the menu.js include
                // (first menu only), the script tag, subMenuBgColor (first menu only), the m_
                // variables, then the closing tag.
                if (myRequest.getAttribute(REQUEST_MARK) == null)
                {
                    menuScript
                            .insert(0, new StringBuilder(
                                    "\r\n  var subMenuBgColor=\"").append(
                                    subMenuShade).append("\";\r\n").toString());
                }
                menuScript.insert(0, "<script language=\"JavaScript\">\r\n<!--")
                        .append("\r\n//-->\r\n</script>\r\n");
                if (myRequest.getAttribute(REQUEST_MARK) == null)
                    menuScript
                            .insert(
                                    0,
                                    "\r\n<script language=\"JavaScript\" src=\"sinc/menu.js\">\r\n</script>\r\n");
                // Setting the mark makes later list components in the same request skip the
                // include, the colour variable and the menuDiv container.
                request.setAttribute(REQUEST_MARK, "isRequest");
            }
            return content.toString();
        }
        else
            return "";
    }

    /**
     * 获得主菜单html代码
     * @param node
     *            Node
     * @return String
     */
    private String getMainDropMenuHtml(ItemNode node, StringBuffer dropMenu)
    {
        // A node with a null or blank name yields an empty string and neither takes an id nor
        // advances the counter.
        int length = 0;
        if (node != null && !StringTools.isBlankStr(node.getName()))
        {
            // 节点编号
            node.setId(id);
            // 下级菜单数
            length = node.length();
            // The node takes the current id, which advances only when a hover handler is written,
            // so nodes without sub-menus share an id with the next node. For example, if only the
            // second of three nodes has children, the ids are 1, 1, 2. The script is generated
            // before id++, so m_name_N and ShowMenu(m_name_N, …) use the same N.
            if (length > 0 && maxLevel != 0)
                setDropMenuScript(node, dropMenu);
            // 带链接的
            if (!StringTools.isBlankStr(node.getUrl()))
            {
                // With a URL, the anchor links there. Without one, it points at # and cancels the
                // click, so the entry only opens its sub-menu. The hover handler passes the
                // first-level width and the fill colour.
                return new StringBuilder("<a href=\"").append(node.getUrl())
                        .append("\"").append(
                                length > 0 && maxLevel != 0 ? new StringBuilder(
                                        " onMouseOver=\"ShowMenu(m_").append(
                                        name).append("_").append(id++).append(
                                        ",").append(dropMenuWidth).append(",'")
                                        .append(subMenuColor).append("')\"")
                                        .toString() : "").append(
                                node.getTarget(target)).append(">").append(
                                node.getName()).append("</a>").toString();
            }
            else
                return new StringBuilder("<a href=\"#\"")
                        .append(
                                length > 0 && maxLevel != 0 ? new StringBuilder(
                                        " onMouseOver=\"ShowMenu(m_").append(
                                        name).append("_").append(id++).append(
                                        ",").append(dropMenuWidth).append(",'")
                                        .append(subMenuColor).append("')\"")
                                        .toString() : "").append(
                                node.getTarget(target)).append(
                                " onclick=\"return false;\">").append(
                                node.getName()).append("</a>").toString();
        }
        else
            return "";
    }

    /**
     * 设置一级菜单的javascript代码
     * @param pNode
     *            ItemNode
     * @param dropMenu
     *            StringBuffer
     */
    private void setDropMenuScript(ItemNode pNode, StringBuffer dropMenu)
    {
        // Builds one JavaScript string variable per top node that holds its named children as
        // links. Unnamed children are skipped entirely.
        ItemNode _node = null;
        boolean isAddContent = false;
        // 以节点编号生成子菜单脚本变量
        dropMenu
                .append(new StringBuilder("\r\n  var m_").append(name)
                        .append("_").append(pNode.getId()).append(
                                "=\"<span style='font-size:9pt;line-height:14pt;'>")
                        .toString());
        // 循环显示下级菜单
        for (int x = 0; x < pNode.length(); x++)
        {
            _node = pNode.get(x);
            if (_node != null && !StringTools.isBlankStr(_node.getName()))
            {
                // isAddContent stays false until the first named child is written, so <br> appears
                // only between entries and never before the first.
                if (isAddContent)
                    dropMenu.append("<br>");
                // Children without a URL appear as plain text preceded by a non-breaking space.
                if (!StringTools.isBlankStr(_node.getUrl()))
                    dropMenu.append(new StringBuilder("&nbsp;<a href='").append(
                            _node.getUrl()).append("'").append(
                            _node.getTarget(target)).append(">").append(
                            _node.getName()).append("</a>").toString());
                else
                    dropMenu.append(new StringBuilder("&nbsp;").append(
                            _node.getName()).toString());
                if (!isAddContent)
                    isAddContent = true;
            }
        }
        dropMenu.append("</span>\"");
    }

    /**
     * 获得下拉菜单
     * @param request
     *            I_ValuesObject
     * @return String
     */
    private String getDropMenuHtml(I_ValuesObject request)
    {
        // Returns the same hidden menuDiv container that getDropMenu writes for the first menu of
        // a request; the argument is not read.
        return "<div id=\"menuDiv\" style=\"x-index:1000;visibility:hidden; width: 1px;position:absolute; height:1px;\"></div>";
    }

    /**
     * 返回树型菜单代码
     * @return String
     */
    private String getTreeView(I_ValuesObject request)
    {
        // Builds a dTree: node data is flattened into a JavaScript array, and a function
        // showM_<name> creates the tree, adds each row and writes it where the returned table
        // calls the function.
        StringBuffer content = new StringBuffer();
        // 存放js数组数据生成树型结构
        StringBuffer jsArray = null;
        // js中的DTree对象的id
        String dTreeName = new StringBuilder("d_").append(name).toString();
        // Without a topNode the tree renders nothing and menuScript is left unchanged.
        if (topNode == null)
            return "";
        jsArray = new StringBuffer();
        // 根节点的父节点序号为-1
        getTreeJsArray(topNode, jsArray, -1, "0");
        // 在模板中显示的内容，调用showM_${name}()输出树
        content
                .append(new StringBuilder(
                        "\r\n<table cellpadding=\"0\" cellspacing=\"0\"")
                        .append(this.getCssStyle()).append(
                                "><tr><td><script language=\"JavaScript\">showM_")
                        .append(name).append("()</script>\r\n</td></tr></table>")
                        .toString());
        menuScript.append(new StringBuilder("\r\nvar ").append(dTreeName)
                .append(" = null;\r\n").toString());
        menuScript.append(new StringBuilder("function showM_").append(name)
                .append("()\r\n{\r\n").toString());
        menuScript.append(new StringBuilder("  ").append(dTreeName).append(
                " = new dTree(\"").append(dTreeName).append(
                "\",\"simg/treeimg\");\r\n").toString());
        menuScript.append(new StringBuilder("  var arr = [").append(
                jsArray.toString()).append("];\r\n").toString());
        menuScript.append("  if(arr != null)\r\n");
        menuScript.append("  {\r\n");
        // The root is added with id 0 and parent -1. Every other row passes id, parent, name, url
        // and target, in the order getTreeJsArray writes them.
        menuScript.append(new StringBuilder("      ").append(dTreeName).append(
                ".add(0,-1,arr[0][2]);\r\n").toString());
        menuScript.append("      for(var i=1; i<arr.length; i++)\r\n");
        menuScript.append("      {\r\n");
        menuScript.append(
                new StringBuilder("          ").append(dTreeName).append(
                        ".add(arr[i][0],arr[i][1],arr[i][2],arr[i][3],\"\",arr[i][4]);\r\n")
                        .toString());
        menuScript.append("      }\r\n");
        menuScript.append("  }\r\n");
        menuScript.append(new StringBuilder("  document.write(").append(
                dTreeName).append(");").toString());
        menuScript.append("\r\n}\r\n");
        // 如果是在request中第一次加入菜单则引入树型菜单的脚本和样式
        if (menuScript.length() > 0)
        {
            // menuScript is never empty at this point, so the script tags always wrap it. The
            // dtree.js include and the stylesheet are prepended only for the first menu of the
            // request, and after both inserts the stylesheet comes first.
            menuScript.insert(0, "<script language=\"JavaScript\">\r\n<!--")
                    .append("\r\n//-->\r\n</script>\r\n");
            if (myRequest.getAttribute(REQUEST_MARK) == null)
            {
                menuScript
                        .insert(
                                0,
                                "\r\n<script language=\"JavaScript\" src=\"sinc/dtree.js\">\r\n</script>\r\n");
                menuScript
                        .insert(
                                0,
                                "\r\n<link rel=\"stylesheet\" href=\"scss/dtree.css\" type=\"text/css\">");
            }
            request.setAttribute(REQUEST_MARK, "isRequest");
        }
        return content.toString();
    }

    /**
     * 遍历树型结构 用js数组array的结构形式
     * @param node
     *            Node
     * @param content
     *            StringBuffer
     * @param rootIndex
     *            int
     * @param len
     *            String 以字符串长度表示树的层数
     */
    private void getTreeJsArray(ItemNode node, StringBuffer content,
            int rootIndex, String len)
    {
        // Walks the tree depth-first: each node writes one [id,parentId,"name","url","target"]
        // row, then recurses into its children with its own id as their parent.
        int currentIndex = 0;

        if (node == null)
            return;

        // sequence is a field, so numbering continues across the recursion; currentIndex keeps
        // this node's id for its children after deeper calls have advanced sequence.
        sequence++;
        currentIndex = sequence;
        if (content.length() > 0)
        {
            content.append(",");
        }
        content.append("[");
        content.append(new StringBuilder(String.valueOf(sequence)).append(",")
                .append(rootIndex).append(",").toString());
        // 节点名称
        content.append(new StringBuilder("\"").append(
                StringTools.ifNull(node.getName()).replaceAll("\"", ""))
                .append("\",").toString());
        // 连接地址
        content.append(new StringBuilder("\"").append(
                StringTools.ifNull(node.getUrl()).replaceAll("\"", ""))
                .append("\",").toString());
        // Double quotes are removed from the name, url and target because each value sits inside a
        // double-quoted JavaScript string.
        content.append(new StringBuilder("\"").append(
                StringTools.ifNull(node.getTargetName(target)).replaceAll("\"", ""))
                .append("\"").toString());
        content.append("]");
        // len gains one character per level, and a node's row is written before this check. With
        // maxLevel 1, the root (length 1), its children (2) and its grandchildren (3) are written;
        // the grandchildren stop here because 3 > 2, so nothing deeper appears.
        if (maxLevel != -1 && len.length() > maxLevel + 1)
            return;
        for (int i = 0; i < node.length(); i++)
            // 用0进行计数
            getTreeJsArray(node.get(i), content, currentIndex, new StringBuilder(String.valueOf(len)).append("0").toString());
    }

    /**
     * 判断传入的参数是不是Integer类型的
     * @param strNumber
     *            String
     * @return boolean
     */
    private boolean isInteger(String strNumber)
    {
        // A null value is not an integer; otherwise only a non-empty run of digits is accepted, so
        // "-1" and " 2" are rejected.
        if (strNumber == null)
            return false;
        return Pattern.matches("^\\d+$", strNumber);
    }

    /**
     * 获得子类菜单调用样式
     * @return String
     */
    private String getCssStyle()
    {
        // A value that contains "style" followed later by "=" and at least one more character
        // (checked in lower case) is written as a raw attribute, as the default is. Anything else
        // is treated as a class name, so "menu" becomes class="menu".
        if (StringTools.isBlankStr(cssStyle))
            return "";
        if (Pattern.matches("^.*style.*=.+$", cssStyle.toLowerCase()))
            return new StringBuilder(" ").append(cssStyle).toString();
        else
            return new StringBuilder(" class=\"").append(cssStyle).append("\"").toString();
    }
}
