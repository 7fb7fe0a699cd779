package RDG;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Gateway for the aircraft_types table; the other gateways only ask whether an id exists.
 */
public class AircraftType {
    public static boolean exists(int aircraft_type_id) throws SQLException {
        PreparedStatement s = DbContext.getConnection().prepareStatement("SELECT * from aircraft_types WHERE aircraft_type_id=?");
        s.setInt(1, aircraft_type_id);
        return s.executeQuery().next();
    }
}
