/*
 * Builds the rows that the gateways read but never write, using raw SQL: two aircraft types, two
 * classes and one flight five days out on the first type. It then calls each gateway job once, in
 * an order where each step needs the one before, and prints what each call returns. Seat counts
 * come before any seat lookup, a reservation comes before the aircraft swap, and the delete comes
 * last.
 */
import RDG.BoughtTicket;
import RDG.DbContext;
import RDG.SeatCount;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

/**
 * Example caller: makes the aircraft types, classes and flight that no gateway writes, then runs
 * each job of the gateways once and prints what it returns. Needs the schema loaded (README.md).
 */
public class Example {
    /**
     * Runs a query that returns one row, such as an INSERT ... RETURNING, and reads its first
     * column as an int. The params are bound in order from index 1, and any missing row makes
     * getInt throw.
     */
    static int new_id(String sql, Object... params) throws Exception {
        PreparedStatement s = DbContext.getConnection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) s.setObject(i + 1, params[i]);
        ResultSet r = s.executeQuery();
        r.next();
        return r.getInt(1);
    }

    static void seats(int aircraft_type_id, int class_id, int count) throws Exception {
        SeatCount c = new SeatCount();
        c.setAircraft_type_id(aircraft_type_id);
        c.setClass_id(class_id);
        c.setCount(count);
        c.insert();
    }

    public static void main(String[] args) throws Exception {
        int a1 = new_id("INSERT INTO aircraft_types DEFAULT VALUES RETURNING aircraft_type_id");
        int a2 = new_id("INSERT INTO aircraft_types DEFAULT VALUES RETURNING aircraft_type_id");
        int economy = new_id("INSERT INTO classes DEFAULT VALUES RETURNING class_id");
        int business = new_id("INSERT INTO classes DEFAULT VALUES RETURNING class_id");
        // The flight leaves 5 days from now, which is 5 * 86,400,000 = 432,000,000 ms. The 5L
        // keeps the product in long arithmetic.
        int flight = new_id("INSERT INTO flights (departure_time, aircraft_type_id) VALUES (?, ?) RETURNING flight_id",
                new Timestamp(System.currentTimeMillis() + 5L * 24 * 3600 * 1000), a1);

        // The first aircraft type gets 3 economy and 2 business seats. The second type, with 4
        // economy seats, is the target later passed to changeBookedSeats.
        seats(a1, economy, 3);
        seats(a1, business, 2);
        seats(a2, economy, 4);
        System.out.println("can_reserve_ticket: " + BoughtTicket.can_reserve_ticket(flight, economy));
        int t1 = BoughtTicket.insert(flight, economy, false, 1);
        int t2 = BoughtTicket.insert(flight, economy, false, 2);
        System.out.println("insert: tickets " + t1 + " and " + t2);
        BoughtTicket b = new BoughtTicket();
        b.findById(t1);
        System.out.println("findById: " + b + ", exists: " + BoughtTicket.exists(t1) + ", ticketCanceled: " + BoughtTicket.ticketCanceled(t1));
        Map<String, String> free = SeatCount.selectFree(economy, a1, flight);
        System.out.println("selectFree: " + free);
        System.out.println("countBooked: " + SeatCount.countBooked(economy, a1, flight));
        // Keys of the selectFree map are seat ids, parsed back with Integer.valueOf before
        // reserveSeat. Economy on this aircraft has 3 seats, so the map is not empty here.
        String seat = free.keySet().iterator().next();
        System.out.println("Press Enter to reserve seat " + seat + " for ticket " + t1);
        BoughtTicket.reserveSeat(Integer.valueOf(seat), t1);
        System.out.println("seatExists: " + SeatCount.seatExists(t1));
        SeatCount.changeBookedSeats(a2, flight);
        b.findById(t1);
        System.out.println("changeBookedSeats: ticket " + t1 + " now has seat " + b.getSeat_id());
        BoughtTicket.cancel(t2);
        System.out.println("cancel: ticketCanceled " + BoughtTicket.ticketCanceled(t2));
        // Only the aircraft type is set, because delete removes the counts and seats of every
        // class of that type.
        SeatCount setup = new SeatCount();
        setup.setAircraft_type_id(a1);
        setup.delete();
        System.out.println("delete: free seats left on aircraft " + a1 + ": " + SeatCount.selectFree(economy, a1, flight));
    }
}
