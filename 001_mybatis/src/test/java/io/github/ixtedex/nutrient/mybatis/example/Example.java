/*
 * Demo that builds an H2 or given JDBC database holding users and registers the logic-delete and
 * result-map plugins on MyBatis. It then calls the two mappers and prints each result.
 * createConfiguration is shared with the tests: it recreates the table with four rows and returns
 * a Configuration with both mappers but no plugins. Callers add plugins to that Configuration
 * before building the session factory.
 */
package io.github.ixtedex.nutrient.mybatis.example;

import io.github.ixtedex.nutrient.lang.repository.rds.BaseDeleteRequest;
import io.github.ixtedex.nutrient.lang.repository.rds.BaseReadRequest;
import io.github.ixtedex.nutrient.lang.util.JsonUtils;
import io.github.ixtedex.nutrient.mybatis.interceptor.LogicDeleteInterceptor;
import io.github.ixtedex.nutrient.mybatis.interceptor.LogicDeleteInterceptor.LogicDeleteRequestHolder;
import io.github.ixtedex.nutrient.mybatis.interceptor.ResultMapInterceptor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.function.Supplier;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

/**
 * 示例：在MyBatis上注册两个插件<br>
 * 参数：JDBC URL、用户、密码；不给时使用内存H2
 */
public class Example {

	/**
	 * MySQL mode with lower-case identifiers; DB_CLOSE_DELAY=-1 keeps the in-memory database alive
	 * after createConfiguration closes its connection, so later sessions see the seeded rows.
	 */
	public static final String H2_URL = "jdbc:h2:mem:example;MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";

	public static void main(String[] args) throws SQLException {
		// Missing arguments fall back one by one: no URL means H2, no user means sa, no password
		// means empty.
		Configuration configuration = createConfiguration(args.length > 0 ? args[0] : H2_URL,
				args.length > 1 ? args[1] : "sa", args.length > 2 ? args[2] : "");
		// The second argument receives each batch of backup requests; here it only prints the
		// table name and the JSON of the data.
		configuration.addInterceptor(new LogicDeleteInterceptor("his_logic_delete", requests -> requests.forEach(
				request -> System.out.println("  backup to " + request.getTableName() + ": "
						+ JsonUtils.serialize(request.getData())))));
		configuration.addInterceptor(new ResultMapInterceptor());

		// Auto-commit is on, so each delete takes effect without an explicit commit.
		try (SqlSession session = new SqlSessionFactoryBuilder().build(configuration).openSession(true)) {
			UserMapper users = session.getMapper(UserMapper.class);
			PlainMapper plain = session.getMapper(PlainMapper.class);

			BaseReadRequest typed = new BaseReadRequest();
			typed.setActualReturnType(User.class);
			// PlainMapper does not extend the base mapper interface, so the row type must come
			// from the request; UserMapper below gets it from its method's return type.
			run("plain.find, actualReturnType User", () -> plain.find(typed));
			run("users.find, type from the mapper method", () -> users.find(new BaseReadRequest()));
			run("users.count", () -> users.count(new BaseReadRequest()));

			run("users.deleteById(1), listed, annotation's search key column", () -> users.deleteById(1));
			run("users.deleteByName(bob), listed with its own search key column", () -> users.deleteByName("bob"));
			run("users.purge(3), not listed", () -> users.purge(3));
			// No row has id 99, so nothing is deleted and the call returns 0.
			run("users.deleteById(99), matches no row", () -> users.deleteById(99));
			BaseDeleteRequest request = new BaseDeleteRequest();
			request.setLogicDelete(true);
			request.setSearchKeyColumn("email");
			// The held request covers only the next delete, which makes this annotation-free
			// delete back up its row, keyed by email.
			LogicDeleteRequestHolder.setRequest(request);
			run("plain.deleteById(4), after LogicDeleteRequestHolder.setRequest", () -> plain.deleteById(4));
		}
	}

	private static void run(String label, Supplier<Object> call) {
		System.out.println(label);
		// The call runs only here, after the label is printed, so output stays in call order.
		System.out.println("  returned " + call.get());
	}

	/**
	 * 重建表users并写入4行，返回加好两个Mapper的Configuration（未注册插件）
	 */
	public static Configuration createConfiguration(String url, String user, String password) throws SQLException {
		// Asks DriverManager which registered driver accepts the URL and passes its class name on;
		// an unknown URL throws SQLException here.
		UnpooledDataSource dataSource = new UnpooledDataSource(DriverManager.getDriver(url).getClass().getName(), url,
				user, password);
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
			// Dropping first lets repeated calls against the same persistent in-memory database
			// start from exactly four rows.
			statement.execute("drop table if exists users");
			statement.execute("create table users (id bigint primary key, name varchar(50), email varchar(100),"
					+ " is_deleted boolean, created_at datetime)");
			String[] names = { "alice", "bob", "carol", "dave" };
			try (PreparedStatement insert = connection.prepareStatement("insert into users values (?, ?, ?, ?, ?)")) {
				for (int i = 0; i < names.length; i++) {
					insert.setLong(1, i + 1);
					insert.setString(2, names[i]);
					insert.setString(3, names[i] + "@example.com");
					// Only the third row, carol, is marked deleted.
					insert.setBoolean(4, i == 2);
					// The minute equals the row index, so each row has a distinct timestamp.
					insert.setObject(5, LocalDateTime.of(2024, 1, 2, 10, i));
					insert.executeUpdate();
				}
			}
		}
		Configuration configuration = new Configuration(
				new Environment("example", new JdbcTransactionFactory(), dataSource));
		configuration.addMapper(UserMapper.class);
		configuration.addMapper(PlainMapper.class);
		return configuration;
	}
}
