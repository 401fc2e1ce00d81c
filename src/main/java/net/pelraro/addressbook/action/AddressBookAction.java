/*
 * Handles the address book's contact and contact-group requests, mapping numeric actionType values
 * to handlers and forwarding to a result page. doAction checks the session operator and
 * actionType, then calls one private handler, which returns the forward target and leaves a
 * "message" or "javascript" attribute on the request. The public static methods are called
 * directly with request and response to load data for display, and they forward to the message
 * page themselves on failure. Each database step takes a fresh connection, hands it to the manager
 * with setConnection before any manager call, and closes it in finally.
 */
package net.pelraro.addressbook.action;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.pelraro.addressbook.eo.Linkman;
import net.pelraro.addressbook.eo.UserGroup;
import net.pelraro.addressbook.manager.AddressBookManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.StringTools;

/**
 * 通讯簿相关操作控制类
 */
public class AddressBookAction {

	//actionType 为1时, 表示新增联系人
	public static final int ACTION_ADD_LINKMAN = 1;

	//actionType 为2时, 表示修改联系人
	public static final int ACTION_MODIFY_LINKMAN = 2;

	//actionType 为3时, 表示删除联系人
	public static final int ACTION_DELETE_LINKMAN = 3;


	//actionType 为11时, 表示新增用户组
	public static final int ACTION_ADD_GROUP = 11;

	//actionType 为12时, 表示修改用户组
	public static final int ACTION_MODIFY_GROUP = 12;

	//actionType 为13时, 表示删除用户组
	public static final int ACTION_DELETE_GROUP = 13;

	//actionType 为14时, 表示添加联系人到用户组
	public static final int ACTION_ADD_GROUPMEMBERS = 14;

	//actionType 为15时,表示从用户组移除联系人
	public static final int ACTION_REMOVE_GROUPMEMBERS = 15;

	/**
	 * 创建AddressBookAction实例
	 */
	public AddressBookAction() {
		super();
	}//AddressBookAction()

	/**
	 * 执行通讯簿操作
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 */
	public static void doAction(HttpServletRequest request, HttpServletResponse response) {
		// Handlers are instance methods, so a throwaway instance is created on every request.
		AddressBookAction action = new AddressBookAction();
		// Stays the default target when no handler runs, for example with no session operator, a
		// missing actionType, or an integer such as 4 that matches no case, for which no message
		// is set.
		String next = "../message.jsp";
		String backUrl = null;
		int type = -1;
		// The operator is read before the branch so an expired session is reported before
		// actionType is even looked at.
		Operator op = (Operator)request.getSession().getAttribute("user_Info");
		try{
			// The encoding must be set before the first getParameter call, or parameters would
			// already have been decoded. A failure here is ignored and decoding falls back to the
			// container default.
			request.setCharacterEncoding("GBK");
		}catch(Exception ex){}
		// Non-integer or absent actionType leaves type at -1, which selects the parameter-failure
		// message below.
		if(StringTools.isInteger(request.getParameter("actionType"))){
			type = Integer.parseInt(request.getParameter("actionType"),10);
		}
		if(op == null){
			request.setAttribute("message", "系统可能超时，请重新登录访问");
		}else if(type == -1){
			request.setAttribute("message", "Action参数传递失败");
		}else{
			switch(type){
				case ACTION_ADD_LINKMAN: //增加联系人
					next = action.addLinkman(request, op);
					backUrl = "newlinkman.jsp";
					break;
				case ACTION_DELETE_LINKMAN: //删除联系人
					next = action.deleteLinkman(request, op);
					backUrl = "serachlinkman.jsp";
					break;
				case ACTION_MODIFY_LINKMAN: //修改联系人
					next = action.updateLinkman(request, op);
					// Rebuilds the link back to the edited contact, keeping its guid and the list
					// page number, each URL-encoded so values with spaces or '&' survive in the
					// query string.
					backUrl = "showlinkman.jsp?guid="+encodeParam(request.getParameter("guid"))+"&pageNumber="+encodeParam(request.getParameter("pageNumber"));
					break;

				case ACTION_ADD_GROUP: //添加联系人分组
					next = action.addUserGroup(request, op);
					backUrl = "newgroup.jsp";
					break;
				case ACTION_DELETE_GROUP: //删除联系人分组
					// No backUrl is set here, so no back_url attribute reaches the target page.
					next = action.deleteUserGroup(request, op);
					break;
				case ACTION_MODIFY_GROUP: //修改联系人分组
					next = action.updateUserGroup(request, op);
					backUrl = "showusergroup.jsp?guid="+encodeParam(request.getParameter("guid"));
					break;
				case ACTION_ADD_GROUPMEMBERS:
					// The group-member handlers take the response as well and set a "javascript"
					// redirect instead of a message on success.
					next = action.addUserGroupMembers(request, response, op);
					break;
				case ACTION_REMOVE_GROUPMEMBERS:
					next = action.removeUserGroupMembers(request, response, op);
					break;
			}//end switch
		}//end if
		try{
			// back_url is only set when the case chose one, and it must be set before forwarding
			// so the target page can read it.
			if(backUrl != null){
				request.setAttribute("back_url", backUrl);
			}
			// Forward errors, such as a response already committed by a handler, are swallowed, so
			// the request may end with no output.
			request.getRequestDispatcher(next).forward(request, response);
		}catch(Exception ex){}
	}//doAction()

	/**
	 * 对URL参数值进行编码
	 * @param value String
	 * @return String
	 */
	private static String encodeParam(String value){
		try{
			// String.valueOf turns a null parameter into the text "null" rather than failing; for
			// example a guid of "a b" becomes "a+b" and a missing one becomes "null".
			return URLEncoder.encode(String.valueOf(value), "GBK");
		}catch(UnsupportedEncodingException ex){
			// Only reached if the JVM lacks GBK, in which case the value is dropped from the URL.
			return "";
		}
	}//encodeParam()

	/**
	 * 添加通讯簿联系人
	 * @param request HttpServletRequest
	 * @param opt Operator
	 * @return String
	 */
	private String addLinkman(HttpServletRequest request, Operator opt){
		AddressBookManager abm = null;
		Connection conn = null;
		String next = "../message.jsp";
		try{
			Linkman linkman = new Linkman();
			// Ownership comes from the session operator, not from the request, so a contact is
			// always filed under the logged-in user.
			linkman.setUserId(opt.getUserId());
			linkman.setName(request.getParameter("name"));
			linkman.setContact(request.getParameter("contact"));
			linkman.setEmail(request.getParameter("email"));
			linkman.setOfficePhone(request.getParameter("officePhone"));
			linkman.setMobile(request.getParameter("mobile"));

			abm = AddressBookManager.getInstance();
			conn = ConnectionManager.getInstance().getConnection();
			abm.setConnection(conn);
			abm.addLinkman(linkman);
			request.setAttribute("message", "成功添加联系人");
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", "添加联系人失败<br>"+ex.getMessage());
			return next;
		}finally{
			// Runs on success and on the early return from the catch block; conn is still null if
			// getConnection itself failed.
			ConnectionManager.close(conn);
		}
		return next;
	}//addLinkman()

	/**
	 * 显示通讯簿联系人
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return Linkman
	 */
	public static Linkman showLinkman(HttpServletRequest request, HttpServletResponse response){
		AddressBookManager abm = null;
		Connection conn = null;
		String guid = request.getParameter("guid");
		Linkman linkman = null;
		try{
			Operator opt = (Operator)request.getSession().getAttribute("user_Info");

			abm = AddressBookManager.getInstance();
			conn = ConnectionManager.getInstance().getConnection();
			abm.setConnection(conn);
			// The lookup is scoped by the session user's id as well as guid.
			linkman = abm.getLinkman(guid, opt.getUserId());
			if(linkman == null){
				request.setAttribute("message", "当前联系人不存在");
				try{
					request.getRequestDispatcher("../message.jsp").forward(request, response);
				}catch(Exception ex){
				}
				return null;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", "获取联系人失败<br>"+ex.getMessage());
			try{
				request.getRequestDispatcher("../message.jsp").forward(request, response);
			}catch(Exception ex2){
			}
			return null;
		}finally{
			ConnectionManager.close(conn);
		}
		return linkman;
	}//showLinkman()

	/**
	 * 更新通讯簿联系人资料
	 * @param request HttpServletRequest
	 * @param opt Operator
	 * @return String
	 */
	private String updateLinkman(HttpServletRequest request, Operator opt){
		AddressBookManager abm = null;
		Connection conn = null;
		String next = "../message.jsp";
		try{
			Linkman linkman = new Linkman();
			linkman.setGuid(request.getParameter("guid"));
			linkman.setUserId(opt.getUserId());
			linkman.setName(request.getParameter("name"));
			linkman.setContact(request.getParameter("contact"));
			linkman.setEmail(request.getParameter("email"));
			linkman.setOfficePhone(request.getParameter("officePhone"));
			linkman.setMobile(request.getParameter("mobile"));

			abm = AddressBookManager.getInstance();
			conn = ConnectionManager.getInstance().getConnection();
			abm.setConnection(conn);
			abm.updateLinkman(linkman);
			request.setAttribute("message", "成功修改联系人");
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", "修改联系人失败<br>"+ex.getMessage());
			return next;
		}finally{
			ConnectionManager.close(conn);
		}
		return next;
	}//updateLinkman()

	/**
	 * 删除联系人
	 * @param request HttpServletRequest
	 * @param opt Operator
	 * @return String
	 */
	private String deleteLinkman(HttpServletRequest request, Operator opt){
		AddressBookManager abm = null;
		Connection conn = null;
		String next = "../message.jsp";
		try{
			// Multiple "guid" values allow several contacts to be deleted in one request; the
			// array is null when none were sent and is passed on as is.
			String[] guis = request.getParameterValues("guid");

			abm = AddressBookManager.getInstance();
			conn = ConnectionManager.getInstance().getConnection();
			abm.setConnection(conn);
			abm.deleteLinkman(guis, opt.getUserId());
			request.setAttribute("message", "成功删除联系人");
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", "修改删除人失败<br>"+ex.getMessage());
			return next;
		}finally{
			ConnectionManager.close(conn);
		}
		return next;
	}//deleteLinkman()

	/**
	 * 查询联系人
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return PageObjectBean
	 */
	public static PageObjectBean searchLinkman(HttpServletRequest request, HttpServletResponse response) {
		PageObjectBean pob = null;
		AddressBookManager abm = null;
		Connection conn = null;
		int pageNum = 1;

		Operator opt = (Operator)request.getSession().getAttribute("user_Info");
		try{
			Linkman linkman = new Linkman();
			linkman.setUserId(opt.getUserId());
			linkman.setName(request.getParameter("name"));
			abm = AddressBookManager.getInstance();
			conn = ConnectionManager.getInstance().getConnection();
			abm.setConnection(conn);

			// Page number defaults to 1 when pageNumber is missing or not an integer.
			if(StringTools.isInteger(request.getParameter("pageNumber"))){
				pageNum = Integer.parseInt(request.getParameter("pageNumber"),10);
			}

			// The page number and a fixed 15 are passed straight to the manager.
			pob = abm.searchLinkman(linkman, pageNum, 15);
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", "联系人检索失败<br>"+ex.getMessage());
			try{
				request.getRequestDispatcher("../message.jsp").forward(request, response);
			}catch(Exception e){
			}
			return null;
		}finally{
			ConnectionManager.close(conn);
		}
		return pob;
	}//searchLinkman()

	/**
	 * 添加用户组成员
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @param opt Operator
	 * @return String
	 */
	private String addUserGroupMembers(HttpServletRequest request, HttpServletResponse response, Operator opt){
		String next = "../message.jsp";
		AddressBookManager abm = null;
		Connection conn = null;
		try{
			String groupGuid = request.getParameter("id");
			String _guids = request.getParameter("guids");
			// For example "g1,g2,g3" yields three guids; an empty string yields a single empty
			// element.
			String[] guids = _guids.split(",");

			abm = AddressBookManager.getInstance();
			conn = ConnectionManager.getInstance().getConnection();
			abm.setConnection(conn);
			abm.addUserGroupMembers(groupGuid, guids, opt.getUserId());
			// On success no message is set; the message page instead gets script that sends the
			// browser back to the group member list, with the group id URL-encoded.
			request.setAttribute("javascript", "location = \"listgroupmembers.jsp?id="+encodeParam(request.getParameter("id"))+"\"");
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", "添加用户组成员失败<br>"+ex.getMessage());
			return next;
		}finally{
			ConnectionManager.close(conn);
		}
		return next;
	}//addUserGroupMembers()

	/**
	 * 从用户组中移除用户
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @param opt Operator
	 * @return String
	 */
	private String removeUserGroupMembers(HttpServletRequest request, HttpServletResponse response, Operator opt){
		String next = "../message.jsp";
		next = "../message.jsp";
		AddressBookManager abm = null;
		Connection conn = null;
		try{
			String groupGuid = request.getParameter("id");
			String[] guids = request.getParameterValues("guid");
			// With nothing selected it returns before opening a connection, and no message or
			// script is set; finally still runs with conn null.
			if(guids == null){
				return next;
			}

			abm = AddressBookManager.getInstance();
			conn = ConnectionManager.getInstance().getConnection();
			abm.setConnection(conn);
			abm.removeUserGroupMembers(groupGuid, guids, opt.getUserId());
			request.setAttribute("javascript", "location = \"listgroupmembers.jsp?id="+encodeParam(request.getParameter("id"))+"\"");
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", "添加用户组成员失败<br>"+ex.getMessage());
			return next;
		}finally{
			ConnectionManager.close(conn);
		}
		return next;
	}//removeUserGroupMembers()

	/**
	 * 获取用户组联系人
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return PageObjectBean
	 */
	public static PageObjectBean getGroupLinkman(HttpServletRequest request, HttpServletResponse response) {
		PageObjectBean pob = null;
		AddressBookManager abm = null;
		Connection conn = null;
		int pageNum = 1;

		Operator opt = (Operator)request.getSession().getAttribute("user_Info");
		try{
			Linkman linkman = new Linkman();
			linkman.setGuid(request.getParameter("id"));
			linkman.setUserId(opt.getUserId());
			linkman.setName(request.getParameter("name"));
			abm = AddressBookManager.getInstance();
			conn = ConnectionManager.getInstance().getConnection();
			abm.setConnection(conn);

			if(StringTools.isInteger(request.getParameter("pageNumber"))){
				pageNum = Integer.parseInt(request.getParameter("pageNumber"),10);
			}

			pob = abm.getGroupLinkmans(linkman, pageNum, 15);
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", "联系人检索失败<br>"+ex.getMessage());
			try{
				request.getRequestDispatcher("../message.jsp").forward(request, response);
			}catch(Exception e){
			}
			return null;
		}finally{
			ConnectionManager.close(conn);
		}
		return pob;
	}//getGroupLinkman()

	/**
	 * 获取用户组
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return UserGroup
	 */
	public static UserGroup getUserGroup(HttpServletRequest request, HttpServletResponse response){
		Connection conn = null;
		AddressBookManager abm = null;
		UserGroup group = new UserGroup();

		Operator opt = (Operator)request.getSession().getAttribute("user_Info");
		String guid = request.getParameter("guid");
		if(guid == null){
			return group;
		}

		try{
			abm = AddressBookManager.getInstance();
			conn = ConnectionManager.getInstance().getConnection();
			abm.setConnection(conn);
			group = abm.getUserGroup(guid, opt.getUserId());
			// A missing group leaves group null, so the caller gets null here after the message
			// page has been forwarded to.
			if(group == null){
				request.setAttribute("message", "当前用户组不存在");
				try{
					request.getRequestDispatcher("../message.jsp").forward(request, response);
				}catch(Exception ex){
				}
				return group;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", "获取用户组失败<br>"+ex.getMessage());
			try{
				request.getRequestDispatcher("../message.jsp").forward(request, response);
			}catch(Exception ex2){
			}
			// An exception from the lookup leaves group as the blank instance created above, so
			// the caller gets a non-null group even though the message page was already forwarded
			// to.
			return group;
		}finally{
			ConnectionManager.close(conn);
		}
		return group;
	}//getUserGroup()

	/**
	 * 获取联系人组JavaScript数组
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return String
	 */
	public static String getGroupJsArray(HttpServletRequest request, HttpServletResponse response){
		Connection conn = null;
		AddressBookManager abm = null;
		Operator opt = (Operator)request.getSession().getAttribute("user_Info");
		StringBuffer jsArray  = new StringBuffer();
		try{
			abm = AddressBookManager.getInstance();
			conn = ConnectionManager.getInstance().getConnection();
			abm.setConnection(conn);
			UserGroup[] groups = abm.getUserGroups(opt.getUserId());
			if(groups != null){
				for(int i=0; i< groups.length;i++){
					// A comma goes before every entry except the first, so with two groups the
					// result is var groups = [["g1","A"],["g2","B"]];.
					if(i>0) jsArray.append(",");
					jsArray.append("[");
					jsArray.append("\"").append(groups[i].getGuid()).append("\",");
					// Names pass through StringTools.toJavaScript before being placed inside the
					// double quotes, while guids are inserted as they are.
					jsArray.append("\"").append(StringTools.toJavaScript(groups[i].getGroupName())).append("\"");
					jsArray.append("]");
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", "获取用户组失败<br>"+ex.getMessage());
			try{
				request.getRequestDispatcher("../message.jsp").forward(request, response);
			}catch(Exception ex2){
			}
		}finally{
			ConnectionManager.close(conn);
		}
		// Wrapping happens after finally, so a null group array or a failed lookup still yields
		// the well-formed "var groups = [];", possibly with any entries built before the failure.
		jsArray.insert(0, "var groups = [").append("];");
		return jsArray.toString();
	}//getGroupJsArray()

	/**
	 * 添加用户组
	 * @param request HttpServletRequest
	 * @param opt Operator
	 * @return String
	 */
	private String addUserGroup(HttpServletRequest request, Operator opt){
		AddressBookManager abm = null;
		Connection conn = null;
		String next = "../message.jsp";
		try{
			UserGroup group = new UserGroup();
			group.setUserId(opt.getUserId());
			group.setGroupName(request.getParameter("groupName"));
			group.setDescription(request.getParameter("description"));

			abm = AddressBookManager.getInstance();
			conn = ConnectionManager.getInstance().getConnection();
			abm.setConnection(conn);
			abm.addUserGroup(group);
			request.setAttribute("message", "成功新建用户组");
			// The script reloads the frame named "left" so the new group appears in the
			// navigation.
			request.setAttribute("javascript", "parent.frames(\"left\").location = \"addressbookleft.jsp\"");
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", "新建用户组失败<br>"+ex.getMessage());
			return next;
		}finally{
			ConnectionManager.close(conn);
		}
		return next;
	}//addUserGroup()

	/**
	 * 更新用户组资料
	 * @param request HttpServletRequest
	 * @param opt Operator
	 * @return String
	 */
	private String updateUserGroup(HttpServletRequest request, Operator opt){
		AddressBookManager abm = null;
		Connection conn = null;
		String next = "../message.jsp";
		try{
			UserGroup group = new UserGroup();
			group.setGuid(request.getParameter("guid"));
			group.setUserId(opt.getUserId());
			group.setGroupName(request.getParameter("groupName"));
			group.setDescription(request.getParameter("description"));

			abm = AddressBookManager.getInstance();
			conn = ConnectionManager.getInstance().getConnection();
			abm.setConnection(conn);
			abm.updateUserGroup(group);
			// The script reloads the left frame so a renamed group shows its new name there.
			request.setAttribute("javascript", "parent.frames(\"left\").location = \"addressbookleft.jsp\"");
			request.setAttribute("message", "成功修改用户组");
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", "修改用户组失败<br>"+ex.getMessage());
			return next;
		}finally{
			ConnectionManager.close(conn);
		}
		return next;
	}//updateUserGroup()

	/**
	 * 删除用户组
	 * @param request HttpServletRequest
	 * @param opt Operator
	 * @return String
	 */
	private String deleteUserGroup(HttpServletRequest request, Operator opt){
		AddressBookManager abm = null;
		Connection conn = null;
		// Declared outside the try but only used inside it.
		String guid = null;
		String next = "../message.jsp";
		try{
			guid = request.getParameter("guid");

			abm = AddressBookManager.getInstance();
			conn = ConnectionManager.getInstance().getConnection();
			abm.setConnection(conn);
			abm.deleteUserGroup(guid, opt.getUserId());
			request.setAttribute("javascript", "parent.frames(\"left\").location = \"addressbookleft.jsp\"");
			request.setAttribute("message", "成功删除用户组");
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", "删除用户组失败<br>"+ex.getMessage());
			return next;
		}finally{
			ConnectionManager.close(conn);
		}
		return next;
	}//deleteUserGroup()

}//end AddressBookAction
