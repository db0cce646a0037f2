/*
 * Converts Map-shaped query results into a target class for queries whose parameter is a
 * BaseReadRequest. The target comes from the request or, failing that, from the return type of the
 * same-named method on a mapper extending MysqlMybatisRdsMapper. After the query runs, each row
 * map's keys are rewritten to camel case and timestamp strings of one specific form are trimmed to
 * seconds. Each map is then converted with Jackson, while numeric results and empty collections
 * are returned as they are. Other statements pass through unchanged.
 */
package io.github.ixtedex.nutrient.mybatis.interceptor;

import io.github.ixtedex.nutrient.lang.repository.rds.BaseReadRequest;
import io.github.ixtedex.nutrient.lang.util.JsonUtils;
import io.github.ixtedex.nutrient.lang.util.StringUtils;
import io.github.ixtedex.nutrient.mybatis.repository.mapper.MysqlMybatisRdsMapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.springframework.util.ClassUtils;

/**
 * 
 * 对参数为BaseReadRequest的查询，把返回的Map结果转换为actualReturnType<br>
 * 
 * 无论是否改名 解析后的map 都是驼峰加载的<br>
 * 
 */
@Intercepts({ @Signature(type = Executor.class, method = "query", args = { MappedStatement.class, Object.class,
		RowBounds.class, ResultHandler.class }), //
		@Signature(type = Executor.class, method = "query", args = { MappedStatement.class, Object.class,
				RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class }) })
public class ResultMapInterceptor implements Interceptor {

	@Override
	public Object intercept(Invocation invocation) throws Throwable {
		MappedStatement mappedStatement = (MappedStatement) invocation.getArgs()[0];
		if (mappedStatement.getSqlCommandType() == SqlCommandType.SELECT) {
			Object parameter = invocation.getArgs()[1];
			// Only a BaseReadRequest passed as the sole parameter qualifies; one passed among
			// several mapper arguments arrives wrapped in a Map and is not recognised.
			if (parameter instanceof BaseReadRequest) {
				BaseReadRequest request = (BaseReadRequest) parameter;

				Class<?> actualReturnType = request.getActualReturnType();
				if (actualReturnType == null) {
					// 从Mapper方法获取返回类型
					String mapperClassName = mappedStatement.getId().substring(0,
							mappedStatement.getId().lastIndexOf("."));
					Class<?> mapperClass;
					try {
						mapperClass = ClassUtils.forName(mapperClassName, null);
					} catch (ClassNotFoundException e) {
						throw new RuntimeException(e);
					}
					// Statements declared directly on MysqlMybatisRdsMapper require
					// actualReturnType on the request; only subinterfaces are searched.
					if (mapperClass.equals(MysqlMybatisRdsMapper.class)) {
						throw new IllegalStateException(
								"Mapper class must extends MysqlMybatisRdsMapper when request.actualReturnType is null.");
					}
					else if (MysqlMybatisRdsMapper.class.isAssignableFrom(mapperClass)) {
						String methodName = mappedStatement.getId().substring(
								mappedStatement.getId().lastIndexOf(".") + 1);
						Method[] methods = mapperClass.getMethods();
						// getMethods includes inherited methods. The first method returned with
						// the statement's name is used, and getMethods gives no fixed order among
						// overloads.
						for (Method method : methods) {
							if (method.getName().equals(methodName)) {
								actualReturnType = io.github.ixtedex.nutrient.lang.util.ClassUtils
										.getActualReturnType(method);
								break;
							}
						}
					}
				}

				// Reached by a mapper outside the MysqlMybatisRdsMapper hierarchy or a name with
				// no matching method.
				if (actualReturnType == null) {
					throw new IllegalStateException("request.actualReturnType not found.");
				}

				Object result = invocation.proceed();
				/**
				 * 针对resultType=java.util.Map的结果做转换
				 */
				// 同一方法既可以返回一条也可以返回多条
				Class<?> targetType = actualReturnType;
				if (result instanceof Collection) {
					Collection c = (Collection) result;
					if (c.isEmpty()) {
						return c;
					}
					Object first = c.iterator().next();
					// The first element decides for the whole list: a Number means the result is
					// returned unchanged; otherwise every element is cast to Map in convertItem.
					if (first instanceof Number) {
						return result;
					}

					return c.stream().map(one -> { // 下面在做驼峰化
						return convertItem(one, targetType);
					}).collect(Collectors.toList());
				}
				if (result instanceof Number) {
					return result;
				}
				return convertItem(result, targetType);

			}// end BaseReadRequest
		}// end SELECT
		return invocation.proceed();
	}

	private Object convertItem(Object src, Class<?> target) {
		if (src == null) {
			return null;
		}

		// 无论返回下划线还是混合命名，全部转成驼峰
		Map map = (Map) src;
		// Iterates over a copy of the keys because the loop removes and re-adds entries. A null
		// value is removed and not put back, so it is absent from the converted object.
		new ArrayList<>(map.keySet()).forEach(k -> {
			Object v = map.remove(k);
			if (v != null) {// 时间字符串去掉毫秒部分
				// DATE_FORMAT is used only for its length, 21. So only strings with exactly one
				// fractional digit are checked against the pattern and cut to their first 19
				// characters.
				if (v.toString().length() == DATE_FORMAT.length()) {
					Matcher matcher = pattern.matcher(v.toString());
					if (matcher.matches()) {
						v = v.toString().subSequence(0, "yyyy-MM-dd HH:mm:ss".length());
					}
				}

				String snakeToCamel = StringUtils.snakeToCamel(k.toString());
				map.put(snakeToCamel, v);
				//is开头的同时放入去掉is的key
				if(snakeToCamel.startsWith("is")) {
					String str = snakeToCamel.substring("is".length());
					map.put(org.springframework.util.StringUtils.uncapitalize(str), v);
				}
			}
		});

		/**
		 * 用jackson做转换，能够处理单个Entity情况
		 */
		return JsonUtils.getObjectMapper().convertValue(map, target);
	}

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.s";
	// Accepts one to three fractional digits, though the length check lets only one-digit values
	// reach it.
	private static final String DATETIME_PATTERN = "^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}$";
	private static final Pattern pattern = Pattern.compile(DATETIME_PATTERN);
}
