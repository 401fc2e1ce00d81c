/*
 * Ends a login session: logout clears four login attributes, invalidates the session and redirects
 * to the address that ContextUtil.getNewlogoutUrl builds from the configured commonProps value
 * rc7.logout.url.
 */
package net.garvolor.controller;

import javax.servlet.http.HttpSession;

import net.garvolor.common.util.ContextUtil;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/index")
public class MainController {

    @RequestMapping("/logout")
    public String logout(@Value("#{commonProps['rc7.logout.url']}") String url, HttpSession session) {
        // Any failure here, such as an IllegalStateException from a session already invalidated,
        // is only printed, so the redirect is still returned.
        try {
            session.removeAttribute("loginPerson");
            session.removeAttribute("member");
            session.removeAttribute("loginUID");
            session.removeAttribute("loginName");
            session.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new StringBuilder("redirect:").append(ContextUtil.getNewlogoutUrl(url)).toString();
    }
    
 
   
}
