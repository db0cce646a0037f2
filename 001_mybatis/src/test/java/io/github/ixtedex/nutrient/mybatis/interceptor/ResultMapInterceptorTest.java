/*
 * Checks that the result-map plugin turns map rows into the requested type. Each test opens an
 * auto-commit session on a freshly seeded four-row table with only that plugin registered, and
 * closes it afterwards.
 */
package io.github.ixtedex.nutrient.mybatis.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.github.ixtedex.nutrient.lang.repository.rds.BaseReadRequest;
import io.github.ixtedex.nutrient.mybatis.example.Example;
import io.github.ixtedex.nutrient.mybatis.example.PlainMapper;
import io.github.ixtedex.nutrient.mybatis.example.User;
import io.github.ixtedex.nutrient.mybatis.example.UserMapper;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ResultMapInterceptorTest {

	private SqlSession session;

	@BeforeEach
	void open() throws Exception {
		Configuration configuration = Example.createConfiguration(Example.H2_URL, "sa", "");
		configuration.addInterceptor(new ResultMapInterceptor());
		session = new SqlSessionFactoryBuilder().build(configuration).openSession(true);
	}

	@AfterEach
	void close() {
		session.close();
	}

	@Test
	void mapRowsBecomeTheRequestedType() {
		// PlainMapper gives no row type, so the request must name User.
		BaseReadRequest typed = new BaseReadRequest();
		typed.setActualReturnType(User.class);
		List<User> explicit = session.getMapper(PlainMapper.class).find(typed);
		// UserMapper extends the base mapper, so the element type User is taken from find's
		// List<User> return type.
		List<User> fromMapper = session.getMapper(UserMapper.class).find(new BaseReadRequest());

		User carol = new User(3L, "carol", "carol@example.com", true, LocalDateTime.of(2024, 1, 2, 10, 2));
		assertEquals(4, explicit.size());
		assertEquals(carol, explicit.get(2));
		// Both ways of choosing the type must give the same rows.
		assertEquals(explicit, fromMapper);
	}

	@Test
	void countComesBackAsNumber() {
		// A scalar result keeps its numeric type; the int literal widens so the long overload of
		// assertEquals compares it.
		assertEquals(4, session.getMapper(UserMapper.class).count(new BaseReadRequest()));
	}

	@Test
	void noTypeThrowsForMapperNotExtendingBase() {
		PersistenceException e = assertThrows(PersistenceException.class,
				() -> session.getMapper(PlainMapper.class).find(new BaseReadRequest()));
		// With no type on the request and no base interface, the plugin throws
		// IllegalStateException, which MyBatis wraps in PersistenceException.
		assertInstanceOf(IllegalStateException.class, e.getCause());
	}
}
