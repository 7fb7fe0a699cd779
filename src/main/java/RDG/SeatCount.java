/*
 * Manages the per-class seat layout of an aircraft type: a seat_count_in_class row holding how
 * many seats a class has, plus one seats row for each seat. Instance methods write or remove the
 * layout described by the object's fields. Static queries report which seats are free on a flight,
 * how many live tickets it has, and whether a seat suits a given ticket. A seat counts as taken
 * only when an uncanceled bought_tickets row on the same flight points to it, so cancelling a
 * ticket frees its seat without deleting anything.
 */
package RDG;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class SeatCount {
    private int aircraft_type_id;
    private int count;
    private int class_id;

    public int getAircraft_type_id() {
        return aircraft_type_id;
    }

    public void setAircraft_type_id(int aircraft_type_id) {
        this.aircraft_type_id = aircraft_type_id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getClass_id() {
        return class_id;
    }

    public void setClass_id(int class_id) {
        this.class_id = class_id;
    }

    /**
     * Removes every class count and every seat of the aircraft type, not only those of this
     * object's class_id. Counts are deleted before seats.
     */
    public void delete () throws SQLException {
        try (PreparedStatement t = DbContext.getConnection().prepareStatement("DELETE FROM seat_count_in_class WHERE aircraft_type_id=?")) {

            t.setInt(1, this.aircraft_type_id);
            t.executeUpdate();
        }


        try (PreparedStatement t = DbContext.getConnection().prepareStatement("DELETE FROM seats WHERE aircraft_type_id=?")) {

            t.setInt(1, this.aircraft_type_id);
            t.executeUpdate();
        }
    }

    /**
     * Writes the class count, then one seats row per seat, numbered from 1. A count of 3 gives
     * seat numbers 1, 2, 3. A count of 0 or below adds no seats.
     */
    public void insert() throws SQLException, Exception {

        try (PreparedStatement s = DbContext.getConnection().prepareStatement("INSERT INTO seat_count_in_class (\"count\", aircraft_type_id, class_id) VALUES (?, ?, ?);")) {

            s.setInt(1, this.count);
            s.setInt(2, this.aircraft_type_id);
            s.setInt(3, this.class_id);
            s.executeUpdate();
        }


        try (PreparedStatement ps = DbContext.getConnection().prepareStatement("INSERT INTO seats (aircraft_type_id, class_id, seat_number) VALUES (?, ?, ?);")) {
            for (int j = 0; j < this.count; j++) {

                ps.setInt(1, this.aircraft_type_id);
                ps.setInt(2, this.class_id);
                ps.setInt(3,  j + 1 );

                ps.executeUpdate();
            }
        }

    }

    /**
     * Takes a ticket id and answers whether that ticket is uncanceled and already has a seat. Any
     * exception is printed and turns into false, so a database error reads the same as no seat.
     */
    public static boolean seatExists(Integer ticket_id) {
        try (
                PreparedStatement s = DbContext.getConnection().prepareStatement("SELECT EXISTS(SELECT * FROM bought_tickets WHERE canceled=false AND bought_ticket_id=? AND seat_id IS NOT NULL) as b")
        ) {
            s.setInt(1, ticket_id);
            ResultSet rs = s.executeQuery();
            if (rs.next()) {
                return rs.getBoolean("b");
            }
        } catch (
                Exception e) {
            System.out.println(e);
        }

        return false;
    }

    // vrati mapu volnych sedadiel (seat_id -> seat_number) v triede daneho flightu, pri danom aircrafte.
    public static Map<String, String> selectFree(Integer class_id, Integer aircraft_id, Integer flight_id) throws SQLException, Exception {
        // Empty map
        Map<String, String> res = new HashMap<>();

        // Validate class
        if (!Class.exists(class_id))
            throw new Exception("Class w/ this id don't exists");

        // Validate aircraft_type
        if (!AircraftType.exists(aircraft_id))
            throw new Exception("Aircraft w/ this id don't exists");

        // Validate flight
        if (!Flight.exists(flight_id))
            throw new Exception("Flight w/ this id don't exists");

        // selectni volne sedadla na danom lete, pri danom aircrafte v danej triede
        try (
                PreparedStatement s = DbContext.getConnection().prepareStatement("SELECT * FROM seats WHERE NOT EXISTS(SELECT * FROM bought_tickets WHERE bought_tickets.seat_id=seats.seat_id AND bought_tickets.flight_id=? AND canceled=false)AND class_id=? AND aircraft_type_id=?")
        ) {
            // The flight id binds to the inner query that finds taken seats, while class and
            // aircraft type filter the outer seats table.
            s.setInt(1, flight_id);
            s.setInt(2, class_id);
            s.setInt(3, aircraft_id);
            ResultSet rs = s.executeQuery();

            while (rs.next()) {
                // Keys are seat ids as strings. For example, seat_id 17 with seat_number 3 gives
                // the entry "17" to "3".
                res.put(rs.getString("seat_id"), rs.getString("seat_number"));
            }
        }

        // Empty when every seat is taken or the aircraft type has no seats in that class.
        return res;
    }

    // vrati pocet nezrusenych listkov pri danom lete, v danej triede
    public static int countBooked(Integer class_id, Integer aircraft_id, Integer flight_id) throws SQLException, Exception {
        // Validate class
        if (!Class.exists(class_id))
            throw new Exception("Class w/ this id don't exists");

        // Validate aircraft_type
        if (!AircraftType.exists(aircraft_id))
            throw new Exception("Aircraft w/ this id don't exists");

        // Validate flight
        if (!Flight.exists(flight_id))
            throw new Exception("Flight w/ this id don't exists");

        // spocitaj nezrusene listky na danom lete v danej triede
        try (
                PreparedStatement s = DbContext.getConnection().prepareStatement("SELECT count(*) FROM bought_tickets WHERE flight_id=? AND class_id=? AND canceled=false")
        ) {
            // The count uses flight and class only, and it includes tickets that have no seat yet.
            s.setInt(1, flight_id);
            s.setInt(2, class_id);
            ResultSet rs = s.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            }
        }

        return 0;
    }


    /**
     * True when the seat row is present, whatever its class or aircraft type.
     */
    public static boolean exists(int seat_id) throws SQLException {
        try (PreparedStatement s = DbContext.getConnection().prepareStatement("SELECT * from seats WHERE seat_id=?")) {
            s.setInt(1, seat_id);
            return s.executeQuery().next();
        }
    }

    public static boolean valid_seat(int seat_id, int ticket_id) throws SQLException, Exception {
        // findById throws for an unknown ticket, so this method throws in that case instead of
        // returning false.
        BoughtTicket b = new BoughtTicket();
        b.findById(ticket_id);
        try (PreparedStatement s = DbContext.getConnection().prepareStatement("SELECT * FROM seats WHERE NOT EXISTS(SELECT * FROM bought_tickets WHERE bought_tickets.seat_id=seats.seat_id AND bought_tickets.flight_id=? AND canceled=false)AND class_id=? AND aircraft_type_id=? AND seat_id=?")) {
            // Same query as selectFree, narrowed to one seat. The ticket's own flight, class and
            // aircraft type are used, so a seat of another class or aircraft type gives false, as
            // does a seat held by another live ticket.
            s.setInt(1, b.getFlight_id());
            s.setInt(2, b.getClass_id());
            s.setInt(3, b.getAircraft_type_id());
            s.setInt(4, seat_id);
            return s.executeQuery().next();
        }
    }

    public static void changeBookedSeats(int new_aircraft_id, int flight_id) throws SQLException {
        // Each ticket on the flight that already has a seat gets seat_id replaced by the database
        // function random_nonbooked_seat_from_aircraft, called with the flight id, the new
        // aircraft id and that ticket's id. Tickets without a seat are untouched. The filter does
        // not test canceled.
        PreparedStatement s = DbContext.getConnection().prepareStatement("UPDATE bought_tickets SET seat_id=random_nonbooked_seat_from_aircraft(?, ?, bought_ticket_id) WHERE flight_id=? AND seat_id IS NOT NULL");

        // The argument order is flight first, then the new aircraft, matching the function call in
        // the SQL.
        s.setInt(1, flight_id);
        s.setInt(2, new_aircraft_id);
        s.setInt(3, flight_id);

        s.executeUpdate();
    }
}
