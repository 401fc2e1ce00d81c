/*
 * Turns the role hierarchy held by GarvolorUtil's role manager into JSON arrays for tree views,
 * one level at a time, and checks whether the logged-in user holds one of a set of roles. rolelist
 * starts at the node configured as eform.bpmRoleNode. roleTree lists the children of whatever node
 * the caller names, so a tree can be expanded by passing back each node's id.
 */
package net.garvolor.service;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.garvolor.model.Person;
import net.garvolor.model.Role;
import net.garvolor.util.GarvolorUtil;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.ui.Model;

@Service
public class RoleService {
	@Value("${eform.bpmRoleNode}")
	private String bpmRoleNode;

	public String rolelist() {
		JSONArray jsonArray = new JSONArray();
		List<Role> roleNodeList = GarvolorUtil.getRoleManager().getRoleByParentID(bpmRoleNode);
		for (Role roleNode : roleNodeList) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.accumulate("id", roleNode.getID());
			// Display name: a non-blank description that differs from the name is shown with the
			// name in brackets, so description Manager and name mgr give Manager(mgr). Otherwise
			// the bare name is used.
			if (roleNode.getDescription() != null && !roleNode.getDescription().trim().equals("")) {
				if (roleNode.getDescription().equals(roleNode.getName())) {
					jsonObject.accumulate("name", roleNode.getName());
				} else {
					jsonObject.accumulate("name", roleNode.getDescription() + "(" + roleNode.getName() + ")");
				}
			} else {
				jsonObject.accumulate("name", roleNode.getName());
			}

			jsonObject.accumulate("dn", roleNode.getDN());
			jsonObject.accumulate("type", roleNode.getType());
			jsonObject.accumulate("parentID", roleNode.getParentID());
			// Nodes of type role are leaves. Any other node counts as a parent only if it has
			// children, which costs one extra lookup for each such node.
			if ("role".equals(roleNode.getType())) {
				jsonObject.accumulate("isParent", false);
			} else {
				jsonObject.accumulate("isParent",
						GarvolorUtil.getRoleManager().getRoleByParentID(roleNode.getID()).size() > 0);
			}
			jsonArray.add(jsonObject);
		}
		return jsonArray.toString();
	}

	/**
	 * Builds the same node objects as rolelist, but for the children of roleNodeID.
	 */
	public String roleTree(String roleNodeID, Model model) {
		List<Role> roleNodeList = GarvolorUtil.getRoleManager().getRoleByParentID(roleNodeID);
		JSONArray jsonArray = new JSONArray();
		for (Role roleNode : roleNodeList) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.accumulate("id", roleNode.getID());

			if (roleNode.getDescription() != null && !roleNode.getDescription().trim().equals("")) {
				if (roleNode.getDescription().equals(roleNode.getName())) {
					jsonObject.accumulate("name", roleNode.getName());
				} else {
					jsonObject.accumulate("name", roleNode.getDescription() + "(" + roleNode.getName() + ")");
				}
			} else {
				jsonObject.accumulate("name", roleNode.getName());
			}
			jsonObject.accumulate("dn", roleNode.getDN());
			jsonObject.accumulate("type", roleNode.getType());
			jsonObject.accumulate("parentID", roleNode.getParentID());
			if ("role".equals(roleNode.getType())) {
				jsonObject.accumulate("isParent", false);
			} else {
				jsonObject.accumulate("isParent",
						GarvolorUtil.getRoleManager().getRoleByParentID(roleNode.getID()).size() > 0);
			}
			jsonArray.add(jsonObject);
		}
		return jsonArray.toString();
	}
	/**
	 * 
	 * @Description:判断当前登录用户是否拥有roleList中的任一角色
	 */
	public boolean judgeAuthority(HttpServletRequest request,String roleList) {
		// Reads the Person stored in the session under loginPerson and fetches that person's roles
		// for their tenant. A session without that attribute ends in a NullPointerException here.
		Person person = (Person) request.getSession().getAttribute("loginPerson");
		String userId = person.getID();
		String tenantId = person.getTenantID();
		List<Role> list = GarvolorUtil.getPersonManager().getRoles(tenantId,userId);
		Boolean result = false;
		if (list != null) {
			for (Role role : list) {
				// roleList is a comma-separated list of role ids; a role counts only when it is one
				// of them.
				if (java.util.Arrays.asList(roleList.split(",")).contains(role.getID())) {
					System.out.println(roleList.indexOf(role.getID()));
					result = true;
					break;
				}
			}
		}
		return result;
	}
}
