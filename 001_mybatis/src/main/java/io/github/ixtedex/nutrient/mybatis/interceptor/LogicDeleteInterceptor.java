/*
 * Backs up rows into a history table before MyBatis runs a DELETE. It hooks
 * StatementHandler.prepare, so it works on the delete's own connection before the delete is
 * prepared. A delete qualifies when its mapper method is listed in a LogicDelete annotation, or,
 * on an unannotated mapper, when a thread-local request flagged for logic delete is present. It
 * then rewrites the DELETE as a SELECT of the first primary key and loads each matching full row.
 * Each row is stored as JSON with a search key through RdsRepository in one batch, and only then
 * does the original delete proceed.
 */
package io.github.ixtedex.nutrient.mybatis.interceptor;

import io.github.ixtedex.nutrient.lang.repository.rds.AddRequest;
import io.github.ixtedex.nutrient.lang.repository.rds.BaseDeleteRequest;
import io.github.ixtedex.nutrient.lang.repository.rds.RdsRepository;
import io.github.ixtedex.nutrient.lang.tuple.NullableTuple2;
import io.github.ixtedex.nutrient.lang.tuple.NullableTuples;
import io.github.ixtedex.nutrient.lang.util.DbUtils;
import io.github.ixtedex.nutrient.lang.util.JsonUtils;
import io.github.ixtedex.nutrient.lang.util.SpringContextUtils;
import io.github.ixtedex.nutrient.lang.util.SystemUtils;
import io.github.ixtedex.nutrient.mybatis.annotation.LogicDelete;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.executor.statement.PreparedStatementHandler;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.apache.ibatis.session.Configuration;
import org.springframework.util.CollectionUtils;

/**
 * 
 * 1.拦截删除，
 * 2.拦截时完成的事：select，set value，insert<br>
 * 
 * @see LogicDelete
 */
@Slf4j
@Intercepts({
		@Signature(type = StatementHandler.class, method = "prepare", args = { Connection.class, Integer.class }), })
public class LogicDeleteInterceptor extends BaseAnnotationInterceptor {

	// Name of the table that the history records are written to through RdsRepository.
	private final String historyTableName;
	// Optional at construction; getRdsRepository fills it from the Spring context on first use.
	private RdsRepository rdsRepository;

	public LogicDeleteInterceptor(String historyTableName) {
		this.historyTableName = historyTableName;
	}

	public LogicDeleteInterceptor(String historyTableName, RdsRepository rdsRepository) {
		this.rdsRepository = rdsRepository;
		this.historyTableName = historyTableName;
	}

	@Override
	public Object intercept(Invocation invocation) throws Throwable {
		StatementHandler statementHandler = (StatementHandler) invocation.getTarget();
		MappedStatement mappedStatement = getMappedStatement(statementHandler);

		if (SqlCommandType.DELETE != mappedStatement.getSqlCommandType()) {
			return invocation.proceed();
		}

		LogicDelete classAnnotation = getAnnotation(mappedStatement, LogicDelete.class);
		String searchKeyColumn;

		//若没有注解，则看有没有参数
		if (classAnnotation == null) {
			BaseDeleteRequest request = LogicDeleteRequestHolder.getRequest();
			// Only a request whose logicDelete is exactly Boolean.TRUE triggers the backup. A null
			// or false flag proceeds and leaves the holder untouched.
			if (request == null || !Boolean.TRUE.equals(request.getLogicDelete())) {
				return invocation.proceed();
			}
			// Cleared before the backup runs, so a later delete on the same thread is not backed
			// up for the same request even if this one throws.
			LogicDeleteRequestHolder.clearRequest();//使用后就立即清理
			
			searchKeyColumn = request.getSearchKeyColumn();
		} else {
			/**
			 * 匹配方法
			 */
			NullableTuple2<Boolean/* matched */, LogicDelete.Method /* matched method */> tuple2 = matchMethod(classAnnotation,
					mappedStatement);
			// An annotated mapper backs up only the methods named in methods(); an empty array
			// means no method qualifies.
			if (!tuple2.getT1()) {
				return invocation.proceed();
			}

			LogicDelete.Method method = tuple2.getT2();
			searchKeyColumn = method.searchKeyColumn();
			// The empty string is the unset marker. For example, Method(name = "remove") with no
			// column falls back to the type-level searchKeyColumn, which may itself be empty.
			if (LogicDelete.DEFAULT_SEARCH_KEY_COLUMN.equals(searchKeyColumn)) {
				searchKeyColumn = classAnnotation.searchKeyColumn();
			}
		}

		//---------------------逻辑删除--------------------------

		// 1. 获取原始SQL和参数
		BoundSql boundSql = statementHandler.getBoundSql();
		String originalSql = boundSql.getSql();
		Object parameterObject = boundSql.getParameterObject();

		// The table name comes from the SQL text of the mapped statement, and the key columns come
		// from JDBC metadata on the same connection the delete will use.
		String tableName = extractTableName(mappedStatement, parameterObject);
		Connection connection = (Connection) invocation.getArgs()[0];
		List<String/* column */> primaryKeys = getTablePrimaryKeys(connection, tableName);

		// 2. 将DELETE转换为SELECT
		String newSql = convertDeleteToSelect(originalSql, primaryKeys);

		// Only the leading DELETE keyword is replaced, so with key id, "DELETE FROM t WHERE a = ?"
		// becomes "SELECT id FROM t WHERE a = ?". The same parameters then select exactly the rows
		// the delete would hit, returned as key strings.
		List<String/* value of primary key */> willBeDeletedIds = executeSelect(connection, mappedStatement, newSql, parameterObject, boundSql);

		//没有数据将被删除
		if(CollectionUtils.isEmpty(willBeDeletedIds)) {
			return invocation.proceed();
		}

		// 4. 构建查询表的SQL并保存查询到的数据
		DbUtils.TableInfo tableInfo = DbUtils.getTableInfo(tableName, connection);

		// Selects full rows by the first primary key, with one placeholder per id. For table t,
		// key id and three ids this gives "select * from t where id in (?,?,?)".
		StringBuilder sb = new StringBuilder(128)//
				.append("select * from ").append(tableName).append(" ")//
				.append("where ").append(primaryKeys.get(0)).append(" ").append("in (");

		for (int i = 0; i < willBeDeletedIds.size(); i++) {
			sb.append("?");
			if (i != willBeDeletedIds.size() - 1) {
				sb.append(",");
			}
		}
		String selectOriginDataSql = sb.append(")").toString();

		List<AddRequest> list = new ArrayList<>(willBeDeletedIds.size());
		try (PreparedStatement stmt = connection.prepareStatement(selectOriginDataSql);) {
			for (int i = 0; i < willBeDeletedIds.size(); i++) {
				// Ids are bound as strings, leaving the database to convert them to the key
				// column's type.
				stmt.setString(i + 1, willBeDeletedIds.get(i));
			}
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<>();
				// Columns come from the DbUtils table info, so each row map holds every listed
				// column by name, null values included.
				for (DbUtils.ColumnInfo c : tableInfo.getColumns()) {
					row.put(c.getName(), rs.getObject(c.getName()));
				}
				// A null searchKeyColumn is looked up as the empty key. A column absent from the
				// row gives a null search key, which is stored below as an empty string.
				Object searchKey = row.get(searchKeyColumn != null ? searchKeyColumn : "");

				String username = SpringContextUtils.getUsername();
				HisLogicDeletePO po = new HisLogicDeletePO();
				po.setSourceTable(tableName);
				po.setSourceData(JsonUtils.serialize(row));
				po.setSearchKey(searchKey != null ? searchKey.toString() : "");
				po.setDeleteReason("");
				// Without a current user name, the record is attributed to "rebot".
				po.setCreatedBy(username != null ? username : "rebot");
				po.setCreatedAt(SystemUtils.now());
				AddRequest addRequest = new AddRequest(historyTableName, po);
				list.add(addRequest);
			}
		}

		// All history rows are written in one batch before the delete proceeds. An exception here
		// propagates out of intercept, so the delete is never prepared.
		getRdsRepository().addBatch(list);

		return invocation.proceed();
	}

	public RdsRepository getRdsRepository() {
		// Lazy lookup used when no repository was injected; once fetched, the bean is kept in the
		// field.
		if (rdsRepository == null) {
			rdsRepository = SpringContextUtils.getApplicationContext().getBean(RdsRepository.class);
		}
		return rdsRepository;
	}

	public void setRdsRepository(RdsRepository rdsRepository) {
		this.rdsRepository = rdsRepository;
	}

	private NullableTuple2<Boolean, LogicDelete.Method> matchMethod(LogicDelete annotation,
			MappedStatement mappedStatement) {
		if (annotation != null) {
			LogicDelete.Method[] methods = annotation.methods();
			if (methods != null && methods.length > 0) {
				String targetMethodName = getInvocationTargetMethodName(mappedStatement);
				// Matches by simple method name only, so overloads share one entry, and the first
				// Method with that name wins.
				Optional<LogicDelete.Method> optional = Arrays.asList(methods).stream()
						.filter(method -> method.name().equals(targetMethodName)).findFirst();
				if (optional.isPresent()) {
					return NullableTuples.of(true, optional.get());
				}
			}
		}
		return NullableTuples.of(false, null);
	}

	private MappedStatement getMappedStatement(StatementHandler statementHandler) {
		try {
			// The MetaObject paths cover a handler that wraps the real one in a delegate field,
			// then fall back to a handler that holds mappedStatement itself.
			MetaObject metaObject = SystemMetaObject.forObject(statementHandler);
			try {
				// 经由delegate获取
				return (MappedStatement) metaObject.getValue("delegate.mappedStatement");
			} catch (Exception e) {
				// 尝试直接获取
				return (MappedStatement) metaObject.getValue("mappedStatement");
			}
		} catch (Exception e) {
			// 深度反射
			try {
				Object target = statementHandler;

				// 处理可能的代理
				while (target instanceof Proxy) {
					InvocationHandler handler = Proxy.getInvocationHandler(target);
					if (handler instanceof Plugin) {
						Plugin plugin = (Plugin) handler;
						Field field = plugin.getClass().getDeclaredField("target");
						field.setAccessible(true);
						target = field.get(plugin);
					} else {
						break;
					}
				}

				// 获取 delegate 字段
				Field delegateField = target.getClass().getDeclaredField("delegate");
				delegateField.setAccessible(true);
				// The delegate must be a PreparedStatementHandler, and mappedStatement is read
				// from the class directly above it. Any other shape ends in the RuntimeException
				// below.
				PreparedStatementHandler delegate = (PreparedStatementHandler) delegateField.get(target);

				// 获取 mappedStatement 字段
				Field msField = delegate.getClass().getSuperclass().getDeclaredField("mappedStatement");
				msField.setAccessible(true);
				return (MappedStatement) msField.get(delegate);
			} catch (Exception ex) {
				throw new RuntimeException("无法获取MappedStatement", ex);
			}
		}

	}

	/**
	 * 从MappedStatement中提取表名
	 */
	private String extractTableName(MappedStatement mappedStatement, Object parameterObject) {
		// 通过BoundSql获取原始SQL并提取表名
		BoundSql boundSql = mappedStatement.getBoundSql(parameterObject);
		// The name is returned as the SQL writes it. \w+ stops at '.', so "delete from db.t" yields
		// "db".
		String sql = boundSql.getSql();

		// 简单解析SQL获取表名
		Pattern pattern = Pattern.compile("delete\\s+from\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(sql);
		if (matcher.find()) {
			return matcher.group(1);
		}

		// SQL without "delete from" followed by a word, such as "DELETE t FROM t ...", ends here
		// with the SQL in the message.
		throw new RuntimeException("无法从SQL中提取表名: " + sql);
	}

	/**
	 * 获取表的主键列名
	 */
	private List<String> getTablePrimaryKeys(Connection connection, String tableName) throws SQLException {
		List<String> primaryKeys = new ArrayList<>();
		DatabaseMetaData metaData = connection.getMetaData();
		// DbUtils.toStoredCase adapts the name to the case in which the database reports
		// identifiers. Catalog and schema are passed as null, so the lookup is not narrowed by
		// them.
		try (ResultSet rs = metaData.getPrimaryKeys(null, null, DbUtils.toStoredCase(tableName, metaData))) {
			while (rs.next()) {
				primaryKeys.add(rs.getString("COLUMN_NAME"));
			}
		}
		// For a table without a primary key the list is empty, and the later get(0) calls throw
		// IndexOutOfBoundsException.
		return primaryKeys;
	}

	/**
	 * 将DELETE语句转换为SELECT语句
	 */
	private String convertDeleteToSelect(String originalSql, List<String> primaryKeys) {
		// 简单替换DELETE为SELECT，选择主键列
		return originalSql.replaceFirst("(?i)DELETE", "SELECT " + primaryKeys.get(0));
	}

	/**
	 * 执行SELECT语句并获取结果
	 */
	private List<String> executeSelect(Connection connection, MappedStatement mappedStatement, String sql,
			Object parameterObject, BoundSql boundSql) throws SQLException {

		// 创建新的BoundSql
		Configuration configuration = mappedStatement.getConfiguration();
		// Reuses the original parameter mappings; only the keyword before FROM changed, so the
		// placeholders keep their order.
		BoundSql newBoundSql = new BoundSql(configuration, sql, boundSql.getParameterMappings(), parameterObject);

		// 复制原始参数
		copyOriginalParameters(boundSql, newBoundSql);

		// 执行SELECT
		if (log.isDebugEnabled()) {
			log.debug("query primary keys before Biz delete, query sql:{}", sql);
		}
		try (PreparedStatement stmt = connection.prepareStatement(sql);) {
			ParameterHandler parameterHandler = configuration.newParameterHandler(mappedStatement, parameterObject,
					newBoundSql);
			// MyBatis' ParameterHandler binds the values with the configured type handlers, as it
			// would for the delete itself.
			parameterHandler.setParameters(stmt);
			ResultSet rs = stmt.executeQuery();
			return convertResultSetToList(rs);
		}
	}

	/**
	 * 将ResultSet转换为List
	 */
	private List<String> convertResultSetToList(ResultSet rs) throws SQLException {
		List<String> result = new ArrayList<>();
		while (rs.next()) {
			// Column 1 is the primary key selected by the rewritten SQL; each value is kept in its
			// toString form.
			result.add(rs.getObject(1).toString());
		}
		return result;
	}

	@Getter
	@Setter
	@ToString
	private class HisLogicDeletePO {
		/**
		 * Never set here; only the other fields are filled before the record is handed to
		 * RdsRepository.
		 */
		private Long id;

		private String sourceTable;
		private String sourceData;
		private String searchKey;
		private String deleteReason;
		private String createdBy;
		private LocalDateTime createdAt;
	}

	@ToString
	public static class LogicDeleteRequestHolder {

		/**
		 * Holds one pending request per thread. Callers set it before calling an unannotated
		 * mapper's delete, and intercept clears it only when it consumes a flagged request.
		 */
		private static final ThreadLocal<BaseDeleteRequest> HOLDER = new ThreadLocal<>();

		public static BaseDeleteRequest getRequest() {
			return HOLDER.get();
		}

		public static void setRequest(BaseDeleteRequest request) {
			HOLDER.set(request);
		}

		public static void clearRequest() {
			// Sets null instead of calling remove, so the thread keeps an entry for HOLDER.
			HOLDER.set(null);
		}
	}
}
