package RDG;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Gateway for the flights table; the other gateways only ask whether an id exists.
 */
public class Flight {
    public static boolean exists(int flight_id) throws SQLException {
        PreparedStatement s = DbContext.getConnection().prepareStatement("SELECT * from flights WHERE flight_id=?");
        s.setInt(1, flight_id);
        return s.executeQuery().next();
    }
}
