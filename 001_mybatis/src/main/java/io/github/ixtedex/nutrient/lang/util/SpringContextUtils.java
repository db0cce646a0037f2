/*
 * Exposes the Spring context and the current user through static methods. The context becomes
 * available only after Spring creates this bean and calls setApplicationContext.
 */
package io.github.ixtedex.nutrient.lang.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 由使用方声明为Spring bean
 */
public class SpringContextUtils implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) {
		applicationContext = context;
	}

	public static ApplicationContext getApplicationContext() {
		// Returns null until Spring has created this bean.
		return applicationContext;
	}

	/**
	 * 当前登录用户名，没有时为null
	 */
	public static String getUsername() {
		// The security context is bound to the calling thread, so another thread's login is not
		// seen.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		return authentication != null ? authentication.getName() : null;
	}
}
