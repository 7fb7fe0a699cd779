/*
 * Maps one bought_tickets row to an object and offers static JDBC operations on that table, all
 * using the connection from DbContext. A ticket is inserted without a seat. reserveSeat attaches a
 * seat later, after SeatCount checks that it exists, is free and matches the ticket's flight,
 * class and aircraft type. cancel only sets the canceled flag after a 24-hour departure check.
 * Several methods first call exists, so an unknown id raises an Exception with a message instead
 * of returning default values. findById reads through a join with flights, and that joined row
 * also supplies aircraft_type_id.
 */
package RDG;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class BoughtTicket {
    boolean canceled;
    int bought_ticket_id;
    int flight_id;
    int class_id;
    int passenger_id;
    /**
     * insert never writes this value; findById fills it from the joined ticket and flight row.
     */
    int aircraft_type_id;

    public int getSeat_id() {
        return seat_id;
    }

    @Override
    public String toString() {
        return "BoughtTicket{" +
                "canceled=" + canceled +
                ", bought_ticket_id=" + bought_ticket_id +
                ", flight_id=" + flight_id +
                ", class_id=" + class_id +
                ", passenger_id=" + passenger_id +
                ", aircraft_type_id=" + aircraft_type_id +
                ", seat_id=" + seat_id +
                '}';
    }

    public int getBought_ticket_id() {
        return bought_ticket_id;
    }

    public void setBought_ticket_id(int bought_ticket_id) {
        this.bought_ticket_id = bought_ticket_id;
    }

    public int getAircraft_type_id() {
        return aircraft_type_id;
    }

    public void setAircraft_type_id(int aircraft_type_id) {
        this.aircraft_type_id = aircraft_type_id;
    }

    public void setSeat_id(int seat_id) {
        this.seat_id = seat_id;
    }

    int seat_id;

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }


    public int getFlight_id() {
        return flight_id;
    }

    public void setFlight_id(int flight_id) {
        this.flight_id = flight_id;
    }

    public int getClass_id() {
        return class_id;
    }

    public void setClass_id(int class_id) {
        this.class_id = class_id;
    }

    public int getPassenger_id() {
        return passenger_id;
    }

    public void setPassenger_id(int passenger_id) {
        this.passenger_id = passenger_id;
    }

    /**
     * Leaves the decision to the database function can_reserve_ticket and returns its single
     * boolean, or false when no row comes back. A null argument fails when it is unboxed for
     * setInt.
     */
    public static boolean can_reserve_ticket(Integer flight_id, Integer class_id) throws SQLException {
        try (
                PreparedStatement s = DbContext.getConnection().prepareStatement("SELECT can_reserve_ticket(?,?)")
        ) {
            s.setInt(1, flight_id);
            s.setInt(2, class_id);
            ResultSet r = s.executeQuery();
            if (r.next()) {
                return r.getBoolean(1);
            }
            return false;
        }
    }

    // insert ticket bez sedadla, vrati id noveho listka.
    public static int insert(Integer flight_id, Integer class_id, boolean canceled, Integer passenger_id) throws SQLException, Exception {
        // seat_id is written as NULL, so the ticket holds no seat until reserveSeat runs.
        // RETURN_GENERATED_KEYS lets the new id be read back from the same statement.
        try (PreparedStatement s = DbContext.getConnection().prepareStatement("INSERT INTO bought_tickets (flight_id, class_id, canceled, passenger_id, seat_id) VALUES (?,?,?,?, null)", Statement.RETURN_GENERATED_KEYS)) {

            s.setInt(1, flight_id);
            s.setInt(2, class_id);
            s.setBoolean(3, canceled);
            s.setInt(4, passenger_id);
            s.executeUpdate();
            try (ResultSet r = s.getGeneratedKeys()) {
                r.next();
                // The first column of the generated-key row is returned as the new ticket id.
                return r.getInt(1);
            }
        }
    }

    // Zrušiť ticket možno najneskôr 24 hodín pred odletom. Záznam lístka sa z DB nevymaže, len sa označí ako zrušený.

    public static void cancel(Integer id) throws SQLException, Exception {
        if (!exists(id)) {
            throw new Exception("Ticket w/ this id don't exists");
        }
        // Cancelling an already canceled ticket is rejected instead of setting the flag again.
        if (ticketCanceled(id)) {
            throw new Exception("Ticket w/ this was already canceled");
        }

        try (PreparedStatement ps = DbContext.getConnection().prepareStatement("SELECT * FROM bought_tickets INNER JOIN flights ON bought_tickets.flight_id=flights.flight_id WHERE bought_ticket_id=?")) {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            // Vrati listok spolu s jeho letom.
            while (rs.next()) {
                Timestamp departure = rs.getTimestamp("departure_time");
                // The mark is now plus 86,400,000 ms, which fits in an int. For example, a
                // departure 23 hours ahead falls before the mark and is refused, while one 25
                // hours ahead passes.
                Timestamp day_ahead = new Timestamp(System.currentTimeMillis() + 1000 * 60 * 60 * 24);
                // The test is strictly earlier, so a departure exactly at the mark may still be
                // canceled.
                if (departure.compareTo(day_ahead) < 0) {
                    // odlet je skôr ako o 24 hodín
                    throw new Exception("Let o menej ako 24 hodín, nevieš ho zrušiť");
                }
            }
        }

        // Only the flag changes, and the row and its seat_id stay. The free-seat and booked-count
        // queries skip canceled rows, so this releases the seat. Errors here are thrown.
        try (PreparedStatement s = DbContext.getConnection().prepareStatement("UPDATE bought_tickets SET canceled=true WHERE bought_ticket_id=?")) {

            s.setInt(1, id);
            s.executeUpdate();
        }

    }

    /**
     * Fills this object, seat_id included, from the ticket joined with its flight. Errors after the
     * existence check are thrown.
     */
    public void findById(Integer bought_ticket_id) throws Exception {
        if (!exists(bought_ticket_id)) {
            throw new Exception("Ticket w/ this id don't exists");
        }
        try (PreparedStatement s = DbContext.getConnection().prepareStatement("SELECT * FROM bought_tickets INNER JOIN flights ON flights.flight_id=bought_tickets.flight_id WHERE bought_ticket_id=?")) {
            s.setInt(1, bought_ticket_id);

            ResultSet rs = s.executeQuery();

            while (rs.next()) {
                this.bought_ticket_id = rs.getInt("bought_ticket_id");
                this.canceled = rs.getBoolean("canceled");
                this.flight_id = rs.getInt("flight_id");
                this.class_id = rs.getInt("class_id");
                this.passenger_id = rs.getInt("passenger_id");
                this.aircraft_type_id = rs.getInt("aircraft_type_id");
                // getInt returns 0 for a SQL NULL, so a ticket without a seat reads back as seat
                // 0.
                this.seat_id = rs.getInt("seat_id");
            }

        }


    }

    /**
     * Throws for an unknown id. Otherwise returns the stored flag, or false if the row vanished
     * between the two queries.
     */
    public static boolean ticketCanceled(Integer id) throws Exception {
        if (!exists(id)) {
            throw new Exception("Ticket w/ this id don't exists");
        }
        try (
                PreparedStatement s = DbContext.getConnection().prepareStatement("SELECT canceled FROM bought_tickets WHERE bought_ticket_id=?")
        ) {
            s.setInt(1, id);
            ResultSet rs = s.executeQuery();
            if (rs.next()) {
                return rs.getBoolean(1);
            }
        }
        return false;
    }

    /**
     * True when at least one row matches the id. The other methods use it as a guard before they
     * read or update.
     */
    public static boolean exists(int ticket_id) throws SQLException {
        try (PreparedStatement s = DbContext.getConnection().prepareStatement("SELECT * from bought_tickets WHERE bought_ticket_id=?")) {
            s.setInt(1, ticket_id);
            return s.executeQuery().next();
        }
    }

    // priradi zvolene sedadlo kupenemu listku.
    public static void reserveSeat(Integer seat_id, Integer ticket_id) throws SQLException, Exception {
        // check if seat exists
        if (!SeatCount.exists(seat_id)) {
            throw new Exception("Seat w/ this id don't exists");
        }
        // check if ticket exists
        if (!BoughtTicket.exists(ticket_id)) {
            throw new Exception("Ticket w/ this id don't exists");
        }

        // check if the seat is free and fits the ticket
        if(!SeatCount.valid_seat(seat_id, ticket_id)) {
            throw new Exception("Seat w/ this id is not valid for this ticket (e.g. had been reserved)");
        }

        // The reader wraps System.in and is left open.
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));

        // waits for a line on standard input before the update
        input.readLine();

        //Update seat w/ ticket_id

        try (PreparedStatement s1 = DbContext.getConnection().prepareStatement("UPDATE bought_tickets SET seat_id=? WHERE bought_ticket_id=? ")) {

            // Overwrites any seat the ticket already held. The old seat becomes free again,
            // because the free-seat queries look it up through bought_tickets.seat_id.
            s1.setInt(1, seat_id);
            s1.setInt(2, ticket_id);
            s1.executeUpdate();
        }
    }
}
