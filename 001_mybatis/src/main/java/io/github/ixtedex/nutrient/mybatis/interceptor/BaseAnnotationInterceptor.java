/*
 * Shared base for MyBatis interceptors that read an annotation from the mapper interface behind a
 * statement. The statement id is split at its last dot: the part before it is loaded as the mapper
 * class and the part after it is the method name. Subclasses also use it to pick a typed argument
 * from the call and to carry runtime binding values into a rebuilt BoundSql.
 */
package io.github.ixtedex.nutrient.mybatis.interceptor;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.springframework.util.ClassUtils;

public abstract class BaseAnnotationInterceptor implements Interceptor {

	/**
	 * Filled lazily by getAnnotation. ConcurrentHashMap stores no entry when the computed value is
	 * null, so unannotated mappers are looked up again on each call.
	 */
	private Map<String/* mappedStatement.id */, Annotation/* annotation of mapper class */> statementId_annotation = new ConcurrentHashMap<>();

	/**
	 * 当前method所在type标注的该annotation
	 * 
	 * @param <T>
	 * @param mappedStatement
	 * @param annotationClass
	 * @return
	 */
	protected <T extends Annotation> T getAnnotation(MappedStatement mappedStatement, Class<T> annotationClass) {
		return (T) statementId_annotation.computeIfAbsent(mappedStatement.getId(), id -> {
			String mapperClassName = mappedStatement.getId().substring(0,
					mappedStatement.getId().lastIndexOf("."));
			Class mapperClass;
			try {
				mapperClass = ClassUtils.forName(mapperClassName, null);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			
			return mapperClass.getAnnotation(annotationClass);
		});
	}

	protected String getInvocationTargetMethodName(MappedStatement mappedStatement) {
		return mappedStatement.getId().substring(
				mappedStatement.getId().lastIndexOf(".") + 1);
	}

	/**
	 * 从请求的参数中获取其中的一个值类型为所要查找的类型
	 * 
	 * @param <T>
	 * @param invocation
	 * @param interfaceCla
	 * @return
	 */
	protected <T> T getTypedRequestParameter(Invocation invocation, Class<T> interfaceCla) {
		// Takes argument index 1 as the parameter object. A Map parameter, which is how several
		// mapper arguments arrive, is scanned, and its first non-null value of the wanted type is
		// returned; otherwise the result is null.
		Object parameter = invocation.getArgs()[1];
		if (parameter instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) parameter;
			Collection<Object> parameters = map.values();
			for (Object p : parameters) {
				if (p != null && interfaceCla.isAssignableFrom(p.getClass())) {
					return (T) p;
				}
			}
		} else if (parameter != null && interfaceCla.isAssignableFrom(parameter.getClass())) {
			return (T) parameter;
		}
		return null;
	}

	/**
	 * 复制原始参数到新的BoundSql
	 */
	protected void copyOriginalParameters(BoundSql boundSql, BoundSql newBoundSql) {
		// Values bound at runtime live as additional parameters. Copying each one that a mapped
		// property names lets a BoundSql with new SQL text resolve the same placeholders.
		for (ParameterMapping mapping : boundSql.getParameterMappings()) {
			String property = mapping.getProperty();
			if (boundSql.hasAdditionalParameter(property)) {
				newBoundSql.setAdditionalParameter(property, boundSql.getAdditionalParameter(property));
			}
		}
	}

	@Override
	public Object plugin(Object target) {
		return Plugin.wrap(target, this);
	}

	@Override
	public void setProperties(Properties properties) {

	}
}
