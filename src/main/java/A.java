/*
 * Times 10,000 single-row inserts into the SMS table, opening a fresh connection and statement for
 * each row, and logs progress and the total elapsed milliseconds.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.UUID;

import org.baseutil.jdbc.JdbcConnectionUtil;
import org.baseutil.log.Log;

public class A {
	public static void main(String[] args) throws Exception {
		// The logger is configured before start, so the per-row messages below go out with these
		// settings.
		Log.getInstance().setSubroot("A");
		Log.getInstance().setDebug(true);
		Log.getInstance().setLogable(true);
		Log.getInstance().start();
		long t = System.currentTimeMillis();
		for(int i=0;i<10000;i++){
			Log.msg("process :"+i);
			Connection conn = null;
			PreparedStatement pstmt = null;
			try {
				// Each iteration gets and releases its own connection, so the measured time
				// includes connection setup as well as the insert.
				conn = JdbcConnectionUtil.getConnection();
				pstmt = conn.prepareStatement("insert into SMS (smsId,phone,msg,submitTime,status,protocol) values(?,?,?,?,?,?)");
				pstmt.setString(1,UUID.randomUUID().toString());
				pstmt.setString(2, "13000000000");
				pstmt.setString(3, "顶顶顶顶顶多等顶顶顶顶顶顶顶顶顶顶顶顶顶多等顶顶顶顶顶顶顶顶顶顶顶顶顶顶顶顶顶顶多顶顶顶顶顶顶顶顶顶顶");
				pstmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
				pstmt.setInt(5, 1);
				pstmt.setString(6, "sgip");
				
				int c = pstmt.executeUpdate();
				// executeUpdate returns the affected row count, so zero means the row was not
				// stored.
				if(c<=0){
					Log.war("Can't inser...");
				}
			} catch (Exception e) {
				Log.err(e);
			} finally {
				JdbcConnectionUtil.close(null, pstmt, conn);
			}
		}
		// Elapsed time is measured from t, taken just before the loop.
		Log.msg("=====>"+(System.currentTimeMillis()-t));
	}
}
