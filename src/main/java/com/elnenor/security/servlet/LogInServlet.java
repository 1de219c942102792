/*
 * Authenticates a posted username and password through Shiro's current subject and answers with a
 * JSON object, not a page. On success the object holds success true and a redirect target: the URI
 * of the saved request that led to the login if there is one, else the context path, or "/" when
 * that path is empty. On failure only success false is sent.
 */
package com.elnenor.security.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.util.SavedRequest;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(name="Elnenor Login",urlPatterns = "/ax-login")
public class LogInServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static ObjectMapper mapper = new ObjectMapper();
	private static Logger log = LoggerFactory.getLogger(LogInServlet.class);
	
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) {
		
		Map<String,Object> responseMap = new HashMap<String,Object>();
		try { 
			response.setContentType("application/json");
			Subject subject = SecurityUtils.getSubject();
			
			UsernamePasswordToken token = new UsernamePasswordToken(
					request.getParameter("username"), 
					request.getParameter("password"));
			// Remember-me turns on only when the parameter is exactly "on", the value a checked
			// HTML checkbox submits; a missing or other value leaves it off.
			token.setRememberMe(
					request.getParameter("rememberMe") != null && request.getParameter("rememberMe").equals("on")
			);
			try {
				subject.login(token);
				
				// Send the user back to the page that triggered the login, if any
				String redirect = request.getContextPath();
				SavedRequest oldRequest = WebUtils.getSavedRequest(request);
				if (oldRequest != null && oldRequest.getRequestURI() != null) {
					redirect = oldRequest.getRequestURI();
				}
				if (redirect.isEmpty()) {
					redirect = "/";
				}
				
				responseMap.put("success",true);
				responseMap.put("redirect", redirect);
			}
			catch(Exception e) {
				// Any exception from login, not only failed credentials, lands here and leaves out
				// the redirect key.
				responseMap.put("success",false);
			}
			
			try {
				response.getWriter().print(mapper.writeValueAsString(responseMap));
			} catch (Exception e) {
				// If serialization fails, the body is left empty, so clients must handle a
				// response with no JSON.
				response.getWriter().print("");
			}
		}
		catch (Exception e) { log.warn("Error",e);}
	}
}
