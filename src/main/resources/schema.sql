-- PostgreSQL schema for the RDG gateways: load it with psql (see README.md).

CREATE TABLE classes (
    class_id serial PRIMARY KEY
);

CREATE TABLE aircraft_types (
    aircraft_type_id serial PRIMARY KEY
);

CREATE TABLE flights (
    flight_id serial PRIMARY KEY,
    departure_time timestamp NOT NULL,
    aircraft_type_id int NOT NULL REFERENCES aircraft_types
);

CREATE TABLE seat_count_in_class (
    aircraft_type_id int NOT NULL REFERENCES aircraft_types,
    class_id int NOT NULL REFERENCES classes,
    "count" int NOT NULL
);

CREATE TABLE seats (
    seat_id serial PRIMARY KEY,
    aircraft_type_id int NOT NULL REFERENCES aircraft_types,
    class_id int NOT NULL REFERENCES classes,
    seat_number int NOT NULL
);

-- bought_ticket_id stays the first column: BoughtTicket.insert reads generated key 1.
CREATE TABLE bought_tickets (
    bought_ticket_id serial PRIMARY KEY,
    flight_id int NOT NULL REFERENCES flights,
    class_id int NOT NULL REFERENCES classes,
    canceled boolean NOT NULL DEFAULT false,
    passenger_id int NOT NULL,
    seat_id int
);

-- True while the flight's tickets in the class that are not canceled are fewer than the seats of
-- that class on the flight's aircraft type.
CREATE FUNCTION can_reserve_ticket(flight_id int, class_id int) RETURNS boolean AS $$
    SELECT (SELECT count(*) FROM bought_tickets b WHERE b.flight_id = $1 AND b.class_id = $2 AND NOT b.canceled)
         < (SELECT count(*) FROM seats s JOIN flights f ON f.aircraft_type_id = s.aircraft_type_id
            WHERE f.flight_id = $1 AND s.class_id = $2);
$$ LANGUAGE sql;

-- A random seat of the aircraft type, in the ticket's class, that no other ticket not canceled on
-- the flight holds; null when there is none. It is volatile, so each call inside one UPDATE sees
-- the seats that the calls before it gave.
CREATE FUNCTION random_nonbooked_seat_from_aircraft(flight_id int, aircraft_type_id int, bought_ticket_id int) RETURNS int AS $$
    SELECT s.seat_id FROM seats s
    WHERE s.aircraft_type_id = $2
      AND s.class_id = (SELECT b.class_id FROM bought_tickets b WHERE b.bought_ticket_id = $3)
      AND NOT EXISTS (SELECT * FROM bought_tickets b WHERE b.seat_id = s.seat_id AND b.flight_id = $1
                      AND NOT b.canceled AND b.bought_ticket_id <> $3)
    ORDER BY random() LIMIT 1;
$$ LANGUAGE sql VOLATILE;
