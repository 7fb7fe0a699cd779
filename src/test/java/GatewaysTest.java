/*
 * Rebuilds the schema before each test, so row ids restart and the fixed ids used below hold. Each
 * test seats classes through SeatCount and then checks one gateway job by asserting on its return
 * values or by reading tables directly with SQL. Shared helpers bind parameters, feed standard
 * input to reserveSeat, pick a free seat and capture the message of a refused call. The final
 * tests pin the exact refusal messages for unknown ids, cancellation and invalid seats.
 */
import static org.junit.jupiter.api.Assertions.*;

import RDG.BoughtTicket;
import RDG.DbContext;
import RDG.SeatCount;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * One test a job of ../shared/JOBS.md, then the error paths, on a database made fresh from schema.sql.
 * Aircraft types 1 and 2, classes 1 and 2; flight 1 leaves in three days, flight 2 in an hour, both on
 * aircraft type 2.
 */
class GatewaysTest {
    /**
     * These ids depend on insert order in fresh_database: the flight three days out is added
     * first, the one-hour flight second.
     */
    static final int FLIGHT = 1, SOON_FLIGHT = 2;

    @BeforeEach
    void fresh_database() throws Exception {
        try (Statement s = DbContext.getConnection().createStatement()) {
            // CASCADE drops every table and sequence in public, so each test starts from empty
            // tables with ids counting from the start again.
            s.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
            // The script comes from the test classpath and runs as one UTF-8 string. A missing
            // resource makes getResourceAsStream return null and fails the setup.
            s.execute(new String(getClass().getResourceAsStream("/schema.sql").readAllBytes(), StandardCharsets.UTF_8));
            s.execute("INSERT INTO aircraft_types DEFAULT VALUES; INSERT INTO aircraft_types DEFAULT VALUES;"
                    + "INSERT INTO classes DEFAULT VALUES; INSERT INTO classes DEFAULT VALUES");
        }
        // Both flights use aircraft type 2, so seats set up on type 1 act as another aircraft in
        // the tests.
        PreparedStatement f = DbContext.getConnection().prepareStatement("INSERT INTO flights (departure_time, aircraft_type_id) VALUES (?, 2), (?, 2)");
        f.setTimestamp(1, new Timestamp(System.currentTimeMillis() + 3L * 24 * 3600 * 1000));
        // 3,600,000 ms is one hour, inside the 24-hour window where cancel is refused. The
        // three-day flight above, at 259,200,000 ms, is outside it.
        f.setTimestamp(2, new Timestamp(System.currentTimeMillis() + 3600 * 1000));
        f.executeUpdate();
    }

    static void set_up(int aircraft_type_id, int class_id, int count) throws Exception {
        SeatCount c = new SeatCount();
        c.setAircraft_type_id(aircraft_type_id);
        c.setClass_id(class_id);
        c.setCount(count);
        c.insert();
    }

    /**
     * Binds the int params from index 1 and returns the first column of the first row. It serves
     * both count(*) checks and single-value reads.
     */
    static int number(String sql, int... params) throws Exception {
        PreparedStatement s = DbContext.getConnection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) s.setInt(i + 1, params[i]);
        ResultSet r = s.executeQuery();
        r.next();
        return r.getInt(1);
    }

    static void reserve(String seat_id, int ticket_id) throws Exception {
        // Supplies one newline on standard input before reserveSeat, the same Enter that the
        // Example program asks the user for before this call.
        System.setIn(new ByteArrayInputStream("\n".getBytes()));
        BoughtTicket.reserveSeat(Integer.valueOf(seat_id), ticket_id);
    }

    /**
     * Always looks at FLIGHT. The tests do not rely on which free seat comes first, only that one
     * exists. An empty map throws NoSuchElementException.
     */
    static String first_free(int class_id, int aircraft_type_id) throws Exception {
        return SeatCount.selectFree(class_id, aircraft_type_id, FLIGHT).keySet().iterator().next();
    }

    /**
     * Passes for any Exception and returns its message, which the tests then compare against exact
     * text.
     */
    static String refusal(Executable call) {
        return assertThrows(Exception.class, call).getMessage();
    }

    @Test
    void insert_writes_the_count_and_seats_numbered_from_1() throws Exception {
        set_up(2, 1, 3);
        assertEquals(3, number("SELECT \"count\" FROM seat_count_in_class WHERE aircraft_type_id=2 AND class_id=1"));
        // Values are the seat numbers within the class, 1 to count. Keys are the seat ids.
        assertEquals(Set.of("1", "2", "3"), new HashSet<>(SeatCount.selectFree(1, 2, FLIGHT).values()));
    }

    @Test
    void delete_removes_every_class_of_the_aircraft_type_only() throws Exception {
        set_up(2, 1, 2);
        set_up(2, 2, 1);
        // The aircraft type 1 row is the control that delete must leave in place.
        set_up(1, 1, 1);
        SeatCount c = new SeatCount();
        c.setAircraft_type_id(2);
        c.delete();
        assertEquals(0, number("SELECT count(*) FROM seat_count_in_class WHERE aircraft_type_id=2"));
        assertEquals(0, number("SELECT count(*) FROM seats WHERE aircraft_type_id=2"));
        assertEquals(1, number("SELECT count(*) FROM seats WHERE aircraft_type_id=1"));
    }

    @Test
    void can_reserve_ticket_until_the_class_is_full() throws Exception {
        set_up(2, 1, 1);
        set_up(1, 2, 5);
        assertTrue(BoughtTicket.can_reserve_ticket(FLIGHT, 1));
        // Class 2 has 5 seats only on type 1, while FLIGHT flies type 2, so no class 2 ticket can
        // be booked on it.
        assertFalse(BoughtTicket.can_reserve_ticket(FLIGHT, 2));
        int t = BoughtTicket.insert(FLIGHT, 1, false, 7);
        // With a single seat, one ticket fills the class, and cancelling that ticket frees the
        // room again.
        assertFalse(BoughtTicket.can_reserve_ticket(FLIGHT, 1));
        BoughtTicket.cancel(t);
        assertTrue(BoughtTicket.can_reserve_ticket(FLIGHT, 1));
    }

    @Test
    void insert_returns_the_new_ticket_id() throws Exception {
        BoughtTicket.insert(FLIGHT, 1, false, 7);
        int t = BoughtTicket.insert(FLIGHT, 2, false, 8);
        // The earlier insert shifts the ids, so a match here shows insert returned the second
        // row's own id. A new ticket has no seat and is not canceled.
        assertEquals(8, number("SELECT passenger_id FROM bought_tickets WHERE bought_ticket_id=? AND class_id=2 AND seat_id IS NULL AND NOT canceled", t));
    }

    @Test
    void findById_exists_and_ticketCanceled_read_the_ticket() throws Exception {
        int t = BoughtTicket.insert(FLIGHT, 1, false, 7);
        int canceled = BoughtTicket.insert(FLIGHT, 1, true, 8);
        BoughtTicket b = new BoughtTicket();
        b.findById(t);
        assertEquals(t, b.getBought_ticket_id());
        assertEquals(FLIGHT, b.getFlight_id());
        assertEquals(2, b.getAircraft_type_id());
        assertEquals(7, b.getPassenger_id());
        assertFalse(b.isCanceled());
        assertTrue(BoughtTicket.exists(t));
        // canceled + 1 is above every id issued so far, so no such ticket exists.
        assertFalse(BoughtTicket.exists(canceled + 1));
        assertFalse(BoughtTicket.ticketCanceled(t));
        assertTrue(BoughtTicket.ticketCanceled(canceled));
    }

    @Test
    void cancel_flags_the_ticket_and_keeps_the_row() throws Exception {
        int t = BoughtTicket.insert(FLIGHT, 1, false, 7);
        BoughtTicket.cancel(t);
        assertTrue(BoughtTicket.exists(t));
        assertTrue(BoughtTicket.ticketCanceled(t));
    }

    @Test
    void selectFree_leaves_out_seats_held_by_tickets_not_canceled() throws Exception {
        set_up(2, 1, 2);
        set_up(2, 2, 1);
        set_up(1, 1, 1);
        Map<String, String> free = SeatCount.selectFree(1, 2, FLIGHT);
        assertEquals(Set.of("1", "2"), new HashSet<>(free.values()));
        String seat = first_free(1, 2);
        int t = BoughtTicket.insert(FLIGHT, 1, false, 7);
        reserve(seat, t);
        free.remove(seat);
        assertEquals(free, SeatCount.selectFree(1, 2, FLIGHT));
        BoughtTicket.cancel(t);
        assertEquals(2, SeatCount.selectFree(1, 2, FLIGHT).size());
    }

    @Test
    void countBooked_counts_the_class_tickets_not_canceled() throws Exception {
        BoughtTicket.insert(FLIGHT, 1, false, 7);
        BoughtTicket.insert(FLIGHT, 1, true, 8);
        BoughtTicket.insert(FLIGHT, 2, false, 9);
        BoughtTicket.insert(SOON_FLIGHT, 1, false, 10);
        // Only the first ticket counts. The others are canceled, of class 2, or on the other
        // flight.
        assertEquals(1, SeatCount.countBooked(1, 2, FLIGHT));
    }

    @Test
    void reserveSeat_gives_the_ticket_its_seat() throws Exception {
        set_up(2, 1, 1);
        int t = BoughtTicket.insert(FLIGHT, 1, false, 7);
        String seat = first_free(1, 2);
        reserve(seat, t);
        BoughtTicket b = new BoughtTicket();
        b.findById(t);
        assertEquals(Integer.parseInt(seat), b.getSeat_id());
    }

    @Test
    void seatExists_only_for_a_seated_ticket_not_canceled() throws Exception {
        set_up(2, 1, 1);
        int t = BoughtTicket.insert(FLIGHT, 1, false, 7);
        assertFalse(SeatCount.seatExists(t));
        reserve(first_free(1, 2), t);
        assertTrue(SeatCount.seatExists(t));
        BoughtTicket.cancel(t);
        assertFalse(SeatCount.seatExists(t));
    }

    @Test
    void changeBookedSeats_puts_each_seated_ticket_on_its_own_seat_of_the_new_aircraft() throws Exception {
        set_up(2, 1, 3);
        set_up(1, 1, 3);
        set_up(1, 2, 3);
        // The seat ids of type 1 class 1 are the exact set the moved tickets must end up holding.
        // The type 1 class 2 seats must stay unused.
        Set<String> target = SeatCount.selectFree(1, 1, FLIGHT).keySet();
        int[] seated = new int[3];
        for (int i = 0; i < 3; i++) {
            seated[i] = BoughtTicket.insert(FLIGHT, 1, false, 7 + i);
            reserve(first_free(1, 2), seated[i]);
        }
        int unseated = BoughtTicket.insert(FLIGHT, 1, false, 10);
        SeatCount.changeBookedSeats(1, FLIGHT);
        Set<String> moved = new HashSet<>();
        for (int t : seated) {
            BoughtTicket b = new BoughtTicket();
            b.findById(t);
            moved.add(String.valueOf(b.getSeat_id()));
        }
        // Set equality with three tickets and three target seats means no two tickets were given
        // the same seat.
        assertEquals(target, moved);
        assertFalse(SeatCount.seatExists(unseated));
    }

    @Test
    void unknown_ids_are_refused() throws Exception {
        // A seated class and a real ticket make the last two calls fail on the id under test only.
        // Ids 9 and 99 were never created.
        set_up(2, 1, 1);
        int t = BoughtTicket.insert(FLIGHT, 1, false, 7);
        assertEquals("Class w/ this id don't exists", refusal(() -> SeatCount.selectFree(9, 2, FLIGHT)));
        assertEquals("Aircraft w/ this id don't exists", refusal(() -> SeatCount.selectFree(1, 9, FLIGHT)));
        assertEquals("Flight w/ this id don't exists", refusal(() -> SeatCount.selectFree(1, 2, 9)));
        assertEquals("Class w/ this id don't exists", refusal(() -> SeatCount.countBooked(9, 2, FLIGHT)));
        assertEquals("Aircraft w/ this id don't exists", refusal(() -> SeatCount.countBooked(1, 9, FLIGHT)));
        assertEquals("Flight w/ this id don't exists", refusal(() -> SeatCount.countBooked(1, 2, 9)));
        assertEquals("Ticket w/ this id don't exists", refusal(() -> new BoughtTicket().findById(9)));
        assertEquals("Ticket w/ this id don't exists", refusal(() -> BoughtTicket.ticketCanceled(9)));
        assertEquals("Ticket w/ this id don't exists", refusal(() -> BoughtTicket.cancel(9)));
        assertEquals("Seat w/ this id don't exists", refusal(() -> reserve("99", t)));
        assertEquals("Ticket w/ this id don't exists", refusal(() -> reserve(first_free(1, 2), 9)));
    }

    @Test
    void cancel_is_refused_twice_and_within_24_hours_of_departure() throws Exception {
        int t = BoughtTicket.insert(FLIGHT, 1, false, 7);
        BoughtTicket.cancel(t);
        assertEquals("Ticket w/ this was already canceled", refusal(() -> BoughtTicket.cancel(t)));
        int soon = BoughtTicket.insert(SOON_FLIGHT, 1, false, 8);
        assertEquals("Let o menej ako 24 hodín, nevieš ho zrušiť", refusal(() -> BoughtTicket.cancel(soon)));
        // A refused cancel leaves the ticket as it was.
        assertFalse(BoughtTicket.ticketCanceled(soon));
    }

    @Test
    void reserveSeat_refuses_a_taken_seat_and_one_of_another_class_or_aircraft() throws Exception {
        set_up(2, 1, 1);
        set_up(2, 2, 1);
        set_up(1, 1, 1);
        int t = BoughtTicket.insert(FLIGHT, 1, false, 7), u = BoughtTicket.insert(FLIGHT, 1, false, 8);
        String seat = first_free(1, 2), other_class = first_free(2, 2), other_aircraft = first_free(1, 1);
        reserve(seat, t);
        String invalid = "Seat w/ this id is not valid for this ticket (e.g. had been reserved)";
        assertEquals(invalid, refusal(() -> reserve(seat, u)));
        assertEquals(invalid, refusal(() -> reserve(other_class, u)));
        // The same message covers a seat already taken and a seat from another class or aircraft,
        // and after all three refusals u still has no seat.
        assertEquals(invalid, refusal(() -> reserve(other_aircraft, u)));
        assertFalse(SeatCount.seatExists(u));
    }
}
