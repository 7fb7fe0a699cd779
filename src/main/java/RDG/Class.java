package RDG;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Gateway for the classes table; the other gateways only ask whether an id exists.
 */
public class Class {
    public static boolean exists(int class_id) throws SQLException {
        PreparedStatement s = DbContext.getConnection().prepareStatement("SELECT * from classes WHERE class_id=?");
        s.setInt(1, class_id);
        return s.executeQuery().next();
    }
}
