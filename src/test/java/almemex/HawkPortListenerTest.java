/*
 * Drives HawkPortListener end to end against the live database. The listener's main runs in a
 * daemon thread. An HTTP server on port 9090 records each request under the listener_api path into
 * POSTS, and standard output is copied into LOG so the listener's printing can be checked. Each
 * test seeds devices, vehicles or scheduled_commands rows for one fixed terminal id through the
 * shared connection and talks to port 6060 over plain sockets. It then checks the reply bytes, the
 * recorded posts and the table rows. deleteRows clears those rows and POSTS after every test, so
 * no test depends on another's leftovers.
 */
package almemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class HawkPortListenerTest {

    /**
     * Twelve characters long; the expected reply lengths below are computed from this length.
     */
    private static final String TERMINAL_ID = "990000000001";
    /**
     * The frame carries the terminal id twice, around the code BP05000; the tests swap that code
     * for BP05log or BP05TPMS to reach other branches of the listener.
     */
    private static final String FRAME = "(" + TERMINAL_ID + "BP05000" + TERMINAL_ID + "080524A2232.9806N11404.9355E000.1101241323.8700000000L000450AC)";
    /**
     * Filled by the HTTP server's handler thread and drained by the test thread with timed polls,
     * hence a blocking queue.
     */
    private static final BlockingQueue<String> POSTS = new LinkedBlockingQueue<>();
    /**
     * Receives every byte printed to System.out, so text can be searched after it also reaches the
     * console.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static Connection con;

    @BeforeClass
    public static void startListener() throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 9090), 0);
        web.createContext("/hawk/index.php/listener_api/", exchange -> {
            // Stores path, then "?", then the POST body, so each post can be compared as a single
            // URL-like string even though its fields travel in the body.
            POSTS.add(exchange.getRequestURI().getPath() + "?" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        web.start();
        PrintStream console = System.out;
        // write is synchronized because the listener's threads and the test thread may print at
        // the same time. The true flag flushes on each println.
        System.setOut(new PrintStream(new OutputStream() {
            public synchronized void write(int b) {
                console.write(b);
                LOG.write(b);
            }
        }, true));
        // Marked daemon so the test JVM is not kept alive by the listener thread once the tests
        // finish.
        Thread listener = new Thread(() -> HawkPortListener.main(new String[0]));
        listener.setDaemon(true);
        listener.start();
        con = ConnectionManager.getConnection();
        // Gives the listener up to five seconds to bind its port before any test connects.
        awaitLog("Listening for connection on port 6060");
    }

    @After
    public void deleteRows() throws SQLException {
        // Vehicles are found through the join on devices, so they must be deleted before the
        // devices row they link to.
        execute("DELETE v FROM vehicles v JOIN devices d ON d.device_id = v.device_id WHERE d.terminal_id = ?", TERMINAL_ID);
        execute("DELETE FROM devices WHERE terminal_id = ?", TERMINAL_ID);
        execute("DELETE FROM scheduled_commands WHERE terminal_id = ?", TERMINAL_ID);
        POSTS.clear();
    }

    @Test
    public void gpsReportIsAnsweredPostedAndGetsQueuedCommand() throws Exception {
        linkVehicle();
        queueCommand("stop", null, 0);
        // Twenty idle connections stay open while the reporting terminal connects, so the listener
        // must serve the 21st socket without waiting on the others.
        Socket[] otherTerminals = new Socket[20];
        for (int i = 0; i < otherTerminals.length; i++) {
            otherTerminals[i] = connect();
        }
        try (Socket terminal = connect()) {
            send(terminal, FRAME);
            // Expected length 12 + 4 ("re01") + 12 + 5 ("+stop") = 33 bytes, i.e. 2 * 12 + 9.
            assertEquals(TERMINAL_ID + "re01" + TERMINAL_ID + "+stop", read(terminal, 2 * TERMINAL_ID.length() + 9));
        } finally {
            for (Socket other : otherTerminals) {
                other.close();
            }
        }
        // The gps field holds the whole frame, URL-encoded as UTF-8.
        assertEquals("/hawk/index.php/listener_api/listen?gps=" + URLEncoder.encode(FRAME, "UTF-8"), POSTS.poll(5, TimeUnit.SECONDS));
        awaitLog("PLATE NO:   T 990 TEST");
        // The three lines must be printed one after another, separated by newlines, in this order.
        assertTrue(LOG.toString().contains("TERMINAL ID:" + TERMINAL_ID + "\nPHONE NO:   0700000001\nPLATE NO:   T 990 TEST"));
    }

    @Test
    public void commandAnswerIsRecordedAndPosted() throws Exception {
        int[] ids = {queueCommand("stop", null, 0), queueCommand("start", null, 0)};
        String[] answers = {"stopingok", "startok"};
        try (Socket terminal = connect()) {
            send(terminal, FRAME);
            // Drains the reply to the frame without checking it; this test is only about what
            // happens to the answers.
            read(terminal, 3 * TERMINAL_ID.length() + 15);
            assertTrue(POSTS.poll(5, TimeUnit.SECONDS).contains("listen?gps="));
            for (int i = 0; i < ids.length; i++) {
                // Answers are sent in queue order, and each must be posted with the id of the
                // command it answers.
                send(terminal, answers[i]);
                assertEquals("/hawk/index.php/listener_api/send_message?terminal_id=" + TERMINAL_ID + "&response=" + answers[i] + "&id=" + ids[i],
                        POSTS.poll(5, TimeUnit.SECONDS));
            }
            // After the terminal ends its output, the listener is expected to close its side,
            // which the -1 from read confirms.
            terminal.shutdownOutput();
            assertEquals(-1, terminal.getInputStream().read());
        }
        for (int i = 0; i < ids.length; i++) {
            try (PreparedStatement select = con.prepareStatement("SELECT response, count, update_time FROM scheduled_commands WHERE id = ?")) {
                select.setInt(1, ids[i]);
                ResultSet row = select.executeQuery();
                assertTrue(row.next());
                assertEquals(answers[i], row.getString("response"));
                // Recording an answer must set count to 1 and stamp update_time.
                assertEquals(1, row.getInt("count"));
                assertNotNull(row.getTimestamp("update_time"));
            }
        }
    }

    @Test
    public void logFrameTpmsFrameAndSpentCommands() throws Exception {
        // This command already has a response, and the next one has count 3. Only go is expected
        // in the reply, so both of the first two must be passed over.
        queueCommand("answered", "startok", 1);
        queueCommand("tried", null, 3);
        queueCommand("go", null, 2);
        try (Socket terminal = connect()) {
            send(terminal, FRAME.replace("BP05000", "BP05log"));
            // The BP05log frame is answered with re02 instead of re01. Length 12 + 4 + 12 + 3
            // ("+go") = 31 bytes, i.e. 2 * 12 + 7.
            assertEquals(TERMINAL_ID + "re02" + TERMINAL_ID + "+go", read(terminal, 2 * TERMINAL_ID.length() + 7));
            assertNothingMore(terminal);
        }
        try (Socket terminal = connect()) {
            send(terminal, FRAME.replace("BP05000", "BP05TPMS"));
            // A TPMS frame gets no reply at all within one second.
            assertNothingMore(terminal);
        }
    }

    private static void awaitLog(String text) throws InterruptedException {
        // Polls up to 50 times at 100 ms, five seconds in all. A timeout is not a failure here; a
        // later assertion fails instead.
        for (int i = 0; i < 50 && !LOG.toString().contains(text); i++) {
            Thread.sleep(100);
        }
    }

    private static void linkVehicle() throws SQLException {
        execute("INSERT INTO devices (terminal_id, phone_no, serial_no) VALUES (?, '0700000001', 'SN990')", TERMINAL_ID);
        // The vehicle is linked through the device_id of the row inserted just before, so the
        // plate can be looked up from the terminal id.
        execute("INSERT INTO vehicles (plate_no, device_id) SELECT 'T 990 TEST', device_id FROM devices WHERE terminal_id = ?", TERMINAL_ID);
    }

    /**
     * Returns the generated scheduled_commands id, which the tests compare with the id in
     * send_message posts.
     */
    private static int queueCommand(String command, String response, int count) throws SQLException {
        try (PreparedStatement insert = con.prepareStatement("INSERT INTO scheduled_commands (terminal_id, command, response, count) VALUES (?, ?, ?, ?)",
                PreparedStatement.RETURN_GENERATED_KEYS)) {
            insert.setString(1, TERMINAL_ID);
            insert.setString(2, command);
            insert.setString(3, response);
            insert.setInt(4, count);
            insert.executeUpdate();
            ResultSet keys = insert.getGeneratedKeys();
            keys.next();
            return keys.getInt(1);
        }
    }

    private static void execute(String sql, String value) throws SQLException {
        try (PreparedStatement statement = con.prepareStatement(sql)) {
            statement.setString(1, value);
            statement.executeUpdate();
        }
    }

    private static Socket connect() throws IOException {
        Socket terminal = new Socket("localhost", 6060);
        // A five-second read timeout makes a missing reply fail with SocketTimeoutException
        // instead of hanging the test.
        terminal.setSoTimeout(5000);
        return terminal;
    }

    private static void send(Socket terminal, String text) throws IOException {
        // Writes the text as ASCII bytes with nothing appended.
        terminal.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static String read(Socket terminal, int length) throws IOException {
        // readNBytes blocks until length bytes arrive or the stream ends. A shorter string then
        // fails the comparison that follows.
        return new String(terminal.getInputStream().readNBytes(length), StandardCharsets.US_ASCII);
    }

    private static void assertNothingMore(Socket terminal) throws IOException {
        // Waits only one second. A timeout means silence and passes; any byte fails. End of stream
        // also fails, because read returns -1.
        terminal.setSoTimeout(1000);
        try {
            fail("unexpected reply: " + (char) terminal.getInputStream().read());
        } catch (SocketTimeoutException expected) {
        }
    }
}
