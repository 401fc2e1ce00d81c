/*
 * Exposes role pages and role data under /authority: /roleshow returns the view name role/index,
 * while the other three handlers pass their parameters to the injected RoleService and write its
 * String or boolean result straight into the response body through @ResponseBody instead of
 * resolving a view.
 */
package net.garvolor.controller;

import javax.servlet.http.HttpServletRequest;

import net.garvolor.service.RoleService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/authority")
public class AuthorityController {

    @Autowired
    private RoleService roleService;
    
    @RequestMapping(value = "/roleshow")
    public String todoShow() {
        return "role/index";
    }
    
    @ResponseBody
    @RequestMapping(value = "/rolelist")
    public String rolelist(){
    	return roleService.rolelist();
    }
    
    @ResponseBody
    @RequestMapping(value = "/roleTree")
    public String roleTree(String roleNodeID,Model model){
    	// The Model goes to the service rather than to a view, because the returned String itself
    	// is the response body.
    	return roleService.roleTree(roleNodeID,model);
    }
    
    @ResponseBody
    @RequestMapping(value = "/judgeAuthority")
    public boolean judgeAuthority(HttpServletRequest request,String rolelist){
    	return roleService.judgeAuthority(request, rolelist);
    }
  
}
