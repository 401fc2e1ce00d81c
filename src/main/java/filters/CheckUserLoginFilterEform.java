/*
 * Links a CAS single sign-on login to an application user and keeps that user available for the
 * current request. init reads the commonProps bean once: it sets the multitenant flag and the
 * system name, which is also pushed into ContextUtil. On a request that carries a CAS assertion
 * while the session has no loginName yet, doFilter looks up the Person through the PersonManager.
 * It stores that person, the login name and an Operator record in the session. On every request it
 * then copies the session's person and tenant id into ThreadLocalHolder before passing the request
 * down the chain.
 */
package filters;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.garvolor.api.org.PersonManager;
import net.garvolor.common.util.ContextUtil;
import net.garvolor.model.OrgUnit;
import net.garvolor.model.Person;
import net.garvolor.tenant.pojo.ThreadLocalHolder;
import net.garvolor.util.GarvolorUtil;
import net.sylaria.common.Operator;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.util.AssertionHolder;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckUserLoginFilterEform implements Filter {

    protected final Logger log = LoggerFactory.getLogger(CheckUserLoginFilterEform.class);

    /**
     * Stays false until init runs, so init must come before doFilter. It chooses between a plain
     * login-name lookup and a tenant-scoped lookup.
     */
    private boolean isMultitenant = false;

    private String systemName = "";

    @Override
    public void destroy() {
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        Properties commonProps = (Properties)ContextUtil.getBean("commonProps");
        // Boolean.valueOf(String) is true only for "true" in any letter case. A missing property
        // therefore means single-tenant mode.
        isMultitenant = Boolean.valueOf(commonProps.getProperty("isMultitenant"));
        systemName = commonProps.getProperty("eform.systemName");
        ContextUtil.setSystemName(systemName);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest)request;
        HttpSession session = req.getSession();
        final Assertion assertion = AssertionHolder.getAssertion();
        String loginNameInSession = (String)session.getAttribute("loginName");
        // The lookup runs once per session, because a successful lookup stores loginName and later
        // requests skip this block. If no person is found, nothing is stored and the lookup is
        // tried again on the next request.
        if (assertion != null && loginNameInSession == null) {
            AttributePrincipal ap = assertion.getPrincipal();
            PersonManager pm = GarvolorUtil.getPersonManager();
            Person person = null;
            // The principal name is used as a mobile number when a multitenant login is flagged as
            // a mobile login, and as a login name otherwise.
            String loginName = ap.getName();
            if (!isMultitenant) {
                person = pm.getPersonByLoginName(loginName);
            } else {
                Map<String, Object> attrs = ap.getAttributes();
                String tenantName = (String)attrs.get("tenantName");
                String mobileLogin = (String)attrs.get("mobileLogin");
                // The value must equal "true" exactly. An absent attribute falls through to the
                // login-name lookup within the tenant.
                if ("true".equals(mobileLogin)) {
                    person = pm.getPersonByMobileAndTenantName(loginName, tenantName);
                } else {
                    person = pm.getPersonByLoginNameAndTenantName(loginName, tenantName);
                }
            }
            if (person != null) {
                // The bureau is looked up by the person's tenant and id, and only its name is
                // used, for the Operator's org name.
                OrgUnit org1 = GarvolorUtil.getPersonManager().getBureau(person.getTenantID(), person.getID());
                session.setAttribute("isMultitenant", isMultitenant);
                session.setAttribute("loginName", loginName);
                session.setAttribute("loginPerson", person);
                // CMSSESSION用户登录用户信息
                Operator operator = new Operator();
                operator.setUserId(person.getID());
                operator.setUserName(loginName);
                operator.setOrgName(org1.getName());
                operator.setLoginTime(System.currentTimeMillis());
                operator.setUserType(-1);
                // This is the session key under which the Operator built above is stored.
                session.setAttribute("user_Info", operator);
            }
        }

        // This runs on every request, not just at login, so the thread-local person and tenant
        // always follow the session; a session without a login person clears them.
        Person loginPerson = (Person)session.getAttribute("loginPerson");
        ThreadLocalHolder.setPerson(loginPerson);
        ThreadLocalHolder.setTenantId(loginPerson != null ? loginPerson.getTenantID() : null);
        chain.doFilter(request, response);
    }
}
