/*
 * Checks which deletes the logic-delete plugin backs up and what each backup holds. Each test
 * rebuilds the four-row table, registers one plugin whose sink collects backups into a list, and
 * runs deletes through a fresh session. It then reads the collected requests back as maps. One
 * test takes the repository and user from a Spring context instead of a direct sink.
 */
package io.github.ixtedex.nutrient.mybatis.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.ixtedex.nutrient.lang.repository.rds.AddRequest;
import io.github.ixtedex.nutrient.lang.repository.rds.BaseDeleteRequest;
import io.github.ixtedex.nutrient.lang.repository.rds.BaseReadRequest;
import io.github.ixtedex.nutrient.lang.repository.rds.RdsRepository;
import io.github.ixtedex.nutrient.lang.util.JsonUtils;
import io.github.ixtedex.nutrient.lang.util.SpringContextUtils;
import io.github.ixtedex.nutrient.mybatis.example.Example;
import io.github.ixtedex.nutrient.mybatis.example.PlainMapper;
import io.github.ixtedex.nutrient.mybatis.example.UserMapper;
import io.github.ixtedex.nutrient.mybatis.interceptor.LogicDeleteInterceptor.LogicDeleteRequestHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

class LogicDeleteInterceptorTest {

	/**
	 * JUnit creates a new instance per test, so this list starts empty every time.
	 */
	private final List<AddRequest> backups = new ArrayList<>();
	private Configuration configuration;

	@BeforeEach
	void createTable() throws Exception {
		// Recreating the configuration also drops and refills users, so each test starts with four
		// rows even though the in-memory database persists.
		configuration = Example.createConfiguration(Example.H2_URL, "sa", "");
	}

	private SqlSession open(LogicDeleteInterceptor interceptor) {
		// The interceptor must be added before build, because the factory is built from this
		// configuration.
		configuration.addInterceptor(interceptor);
		return new SqlSessionFactoryBuilder().build(configuration).openSession(true);
	}

	private Map<String, Object> backup(int index) {
		assertEquals("his_logic_delete", backups.get(index).getTableName());
		// Converting the data to a map lets the test read fields by name whatever class the plugin
		// built.
		return JsonUtils.getObjectMapper().convertValue(backups.get(index).getData(), Map.class);
	}

	@Test
	void listedMethodsBackUpTheRowsTheyDelete() throws Exception {
		try (SqlSession session = open(new LogicDeleteInterceptor("his_logic_delete", backups::addAll))) {
			UserMapper users = session.getMapper(UserMapper.class);
			// Deleting by id 1 removes alice; the class-wide search key column is name.
			assertEquals(1, users.deleteById(1));
			assertEquals(1, users.deleteByName("bob"));
			// Both deletes removed one row each, leaving 4 - 2 = 2.
			assertEquals(2, users.count(new BaseReadRequest()));
		}
		assertEquals(2, backups.size());
		Map<String, Object> alice = backup(0);
		assertEquals("users", alice.get("sourceTable"));
		// The source data is JSON keyed by column name, with created_at written in the shared
		// JsonUtils pattern.
		assertEquals(Map.of("id", 1, "name", "alice", "email", "alice@example.com", "is_deleted", false, "created_at",
				"2024-01-02 10:00:00"), JsonUtils.getObjectMapper().readValue((String) alice.get("sourceData"), Map.class));
		assertEquals("alice", alice.get("searchKey"));
		assertEquals("", alice.get("deleteReason"));
		// No authentication is set in this test, and the plugin records this value as the creator.
		assertEquals("rebot", alice.get("createdBy"));
		// deleteByName uses its own search key column, so bob's key is his email.
		assertEquals("bob@example.com", backup(1).get("searchKey"));
	}

	@Test
	void upperCaseIdentifiersFindTheKeyAndColumns() throws Exception {
		// Without DATABASE_TO_LOWER, H2 stores identifiers in upper case; this separate database
		// checks the plugin still finds the table and key.
		configuration = Example.createConfiguration("jdbc:h2:mem:upper;MODE=MySQL;DB_CLOSE_DELAY=-1", "sa", "");
		try (SqlSession session = open(new LogicDeleteInterceptor("his_logic_delete", backups::addAll))) {
			assertEquals(1, session.getMapper(UserMapper.class).deleteById(1));
		}
		assertEquals("alice@example.com", JsonUtils.getObjectMapper()
				.readValue((String) backup(0).get("sourceData"), Map.class).get("EMAIL"));
	}

	@Test
	void unlistedMethodAndNoMatchBackUpNothing() {
		try (SqlSession session = open(new LogicDeleteInterceptor("his_logic_delete", backups::addAll))) {
			UserMapper users = session.getMapper(UserMapper.class);
			// purge is not listed, so it deletes its row without a backup.
			assertEquals(1, users.purge(3));
			assertEquals(0, users.deleteById(99));
			// Only purge removed a row: 4 - 1 = 3.
			assertEquals(3, users.count(new BaseReadRequest()));
		}
		assertTrue(backups.isEmpty());
	}

	@Test
	void heldRequestBacksUpOneDeleteWithoutAnnotation() {
		BaseDeleteRequest request = new BaseDeleteRequest();
		request.setLogicDelete(true);
		request.setSearchKeyColumn("email");
		// Setting the request before the session opens makes the next delete be backed up even
		// though PlainMapper has no annotation.
		LogicDeleteRequestHolder.setRequest(request);
		try (SqlSession session = open(new LogicDeleteInterceptor("his_logic_delete", backups::addAll))) {
			PlainMapper plain = session.getMapper(PlainMapper.class);
			assertEquals(1, plain.deleteById(1));
			// The holder is cleared after the first delete, so the second one is not backed up.
			assertNull(LogicDeleteRequestHolder.getRequest());
			assertEquals(1, plain.deleteById(2));
		}
		assertEquals(1, backups.size());
		// The held request names email as the search key column.
		assertEquals("alice@example.com", backup(0).get("searchKey"));
	}

	@Test
	void springContextGivesRepositoryAndUser() {
		try (GenericApplicationContext context = new GenericApplicationContext()) {
			// Refreshing the context creates this bean, which stores the context statically for
			// the plugin to find.
			context.registerBean(SpringContextUtils.class);
			// RdsRepository has one abstract method, so backups::addAll serves as the bean.
			context.registerBean(RdsRepository.class, () -> backups::addAll);
			context.refresh();
			SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("carol", null));
			// This constructor gets no sink, so backups here come only through the RdsRepository
			// bean from the Spring context.
			try (SqlSession session = open(new LogicDeleteInterceptor("his_logic_delete"))) {
				assertEquals(1, session.getMapper(UserMapper.class).deleteById(3));
			} finally {
				// The security context is thread-bound, so clearing it keeps carol out of later
				// tests on the same thread.
				SecurityContextHolder.clearContext();
			}
		}
		// With an authenticated user, createdBy is that user's name, not the default.
		assertEquals("carol", backup(0).get("createdBy"));
	}
}
