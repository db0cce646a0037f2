/*
 * Reads a table's column names from JDBC metadata, adjusting the table name's case first so the
 * lookup matches how the database stores identifiers.
 */
package io.github.ixtedex.nutrient.lang.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class DbUtils {

	/**
	 * 从连接的元数据读取表的列，限定在连接自己的catalog和schema内
	 */
	public static TableInfo getTableInfo(String tableName, Connection connection) throws SQLException {
		List<ColumnInfo> columns = new ArrayList<>();
		DatabaseMetaData metaData = connection.getMetaData();
		// Restricting to the connection's own catalog and schema keeps a same-named table
		// elsewhere out of the list; the null column pattern returns every column.
		try (ResultSet rs = metaData.getColumns(connection.getCatalog(), connection.getSchema(),
				toStoredCase(tableName, metaData), null)) {
			while (rs.next()) {
				columns.add(new ColumnInfo(rs.getString("COLUMN_NAME")));
			}
		}
		// An unknown table gives an empty column list, not an exception.
		return new TableInfo(columns);
	}

	/**
	 * 按数据库存放未加引号标识符的大小写改写名字，供元数据查找
	 */
	public static String toStoredCase(String name, DatabaseMetaData metaData) throws SQLException {
		// With H2's default settings, users becomes USERS; a database set to store lower case gets
		// users; mixed-case stores keep the name unchanged.
		return metaData.storesUpperCaseIdentifiers() ? name.toUpperCase()
				: metaData.storesLowerCaseIdentifiers() ? name.toLowerCase() : name;
	}

	@Getter
	@AllArgsConstructor
	public static class TableInfo {
		private final List<ColumnInfo> columns;
	}

	@Getter
	@AllArgsConstructor
	public static class ColumnInfo {
		private final String name;
	}
}
