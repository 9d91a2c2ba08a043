/*
 * Counts SMS rows that match one phone, status, protocol and message prefix before and after
 * A.main runs, and expects exactly ten thousand more.
 */
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.baseutil.jdbc.JdbcConnectionUtil;
import org.junit.Test;

/**
 * Needs MariaDB with the SMS table of sms.sql, as .ci/run makes it.
 */
public class ATest {

	private static int count() throws Exception {
		try (Connection connection = JdbcConnectionUtil.getConnection();
				PreparedStatement statement = connection.prepareStatement(
						"select count(*) from SMS where phone=? and status=? and protocol=? and msg like ?")) {
			statement.setString(1, "13000000000");
			statement.setInt(2, 1);
			statement.setString(3, "sgip");
			// The trailing % makes this a prefix match under LIKE, so any message starting with
			// these characters is counted.
			statement.setString(4, "顶顶顶顶顶多等%");
			try (ResultSet resultSet = statement.executeQuery()) {
				resultSet.next();
				return resultSet.getInt(1);
			}
		}
	}

	@Test
	public void insertsTenThousandRows() throws Exception {
		// Counting first keeps rows left over from earlier runs from breaking the equality below.
		int before = count();
		A.main(new String[0]);
		assertEquals(before + 10000, count());
	}
}
