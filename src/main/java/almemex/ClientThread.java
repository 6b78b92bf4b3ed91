/*
 * Serves one TCP connection from a GPS terminal: it reads up to 512 bytes at a time and treats
 * frames containing BP05 as position reports. Frames containing startok, stopingok or successful
 * are acknowledgments of earlier commands. For a position report it looks up the linked vehicle,
 * replies to the terminal, forwards the frame text to the HTTP listener API and then writes each
 * pending scheduled command for that terminal to the socket. IDs of sent commands wait in a FIFO
 * queue, and each acknowledgment takes the oldest one and records the reply in the database and
 * through the API. A text log is built per frame in terminalLog and printed after each position
 * report.
 */
package almemex;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Queue;

public class ClientThread extends Thread {

    protected Socket socket;
    /**
     * Endpoint names below are appended to this base, so GPS reports go to BASE_URL followed by
     * listen.
     */
    private final String BASE_URL = "http://localhost:9090/hawk/index.php/listener_api/";
    private final String GPS = "listen";
    private final String MESSAGE = "send_message";
    
    /**
     * Shared by checkCommand, getVehicleDetails and commandResponse, which each prepare their
     * statements on it.
     */
    private final Connection con; 
    private Statement stmt;
    private ResultSet rs;
    private String command;
    /**
     * IDs of commands written to the terminal, oldest first; acknowledgments are paired with them
     * purely by arrival order, so the head goes to whichever acknowledgment comes next.
     */
    private final Queue<String> schedIDs = new ArrayDeque<>();
    /**
     * Stays null until the first BP05 frame; schedIDs is only filled after that frame sets it, so
     * any acknowledgment that reaches commandResponse with an ID also has a terminal ID.
     */
    private String terminalID;
    private StringBuilder terminalLog;

    public ClientThread(Socket clientSocket, Connection con) {
        this.socket = clientSocket;
        this.con = con;
    }

    public void run() {    

        InputStream inp = null;
        BufferedReader brinp = null;
        DataOutputStream out = null;

        try {
            inp = socket.getInputStream();
            brinp = new BufferedReader(new InputStreamReader(inp));

            // Loops until the peer closes the stream, when read returns -1, or an IOException ends
            // it; the socket is closed in finally either way.
            while (true) {

                terminalLog = new StringBuilder();
                terminalLog.append("....................................");

                byte[] message = new byte[512];
                // One read returns whatever bytes are available, up to 512, so each frame is
                // handled as if it arrived in a single read; cleanMessage trims the buffer to the
                // bytes actually read.
                int size = inp.read(message);
                if (size < 0) {
                    break;
                }
                byte[] cleanMessage = new byte[size];
                System.arraycopy(message, 0, cleanMessage, 0, size);

                String line = new String(cleanMessage);
                terminalLog.append("\nRAW DATA:|"+new String(message)+"|");
               
                // Acknowledgments are tested before BP05 and each one continues the loop, so a
                // frame is handled as at most one kind.
                if (line.contains("startok")) {
                    terminalLog.append("\nRESPONSE:"+new String(message));
                    // poll returns null when no command is outstanding, and commandResponse then
                    // returns without doing anything.
                    commandResponse(schedIDs.poll(), terminalID, "startok");
                    continue;
                }
                if (line.contains("stopingok")) {
                    terminalLog.append("\nRESPONSE:"+new String(message));
                    commandResponse(schedIDs.poll(), terminalID, "stopingok");
                    continue;
                }
                if (line.contains("successful")) {
                    terminalLog.append("\nRESPONSE:"+new String(message));
                    commandResponse(schedIDs.poll(), terminalID, "successful");
                    continue;
                }

                //BP05 GPS data: the terminal ID immediately follows the one-character header
                if (line.contains("BP05") && !line.contains("TPMS")) {
                    
                    // Characters 1 through 12 form the 12-character terminal ID; for a frame of (
                    // followed by 123456789012BP05 the ID is 123456789012.
                    terminalID = new String(message).substring(1, 13);
                    String vehicleDetails = getVehicleDetails(terminalID);
                    terminalLog.append(vehicleDetails);
                    
                    // The reply is the terminal ID plus re02 when the frame contains log,
                    // otherwise re01.
                    if (line.contains("log")) {
                        socket.getOutputStream().write((terminalID + "re02").getBytes("US-ASCII"));
                    } else {
                        socket.getOutputStream().write((terminalID + "re01").getBytes("US-ASCII"));
                    }

                    String ip = ((InetSocketAddress) socket.getRemoteSocketAddress()).getAddress().toString().replace("/", "");
                    terminalLog.append("\nTERMINAL IP:"+ip);
                    
                    // The whole frame is form-encoded as the gps field, so characters such as (, +
                    // or spaces survive in the POST body.
                    sendPost(BASE_URL.concat(GPS), "gps=" + urlEncode(line));
                    // Pending commands are sent only after the reply above has been written.
                    checkCommand(terminalID);
                    System.out.println(terminalLog.toString());
                } 
            }

        } catch (IOException e) {
            System.out.println(e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    /**
     * String.valueOf makes a null argument encode as the text null instead of failing; UTF-8 is a
     * charset every Java platform must support, so the checked exception is rethrown unchecked.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    
    /**
     * Each byte becomes two uppercase hex digits; for byte -1, v is 255, giving hexArray[15]
     * twice, so FF.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Posts urlParameters as the request body and prints each line of the reply; reading the input
     * stream waits for the server to answer. Failures are printed, not thrown, so an API that is
     * down does not end the client loop.
     */
    private void sendPost(String url, String urlParameters) {
        HttpURLConnection con = null;
        try {
            URL obj = new URL(url);
            con = (HttpURLConnection) obj.openConnection();

            con.setRequestMethod("POST");

            // Send post request
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                System.out.println(inputLine);
            }
            in.close();
        } catch (MalformedURLException ex) {
            System.out.println("sendPost(1): " + ex.getMessage());
        } catch (IOException ex) {
            System.out.println("sendPost(2): " + ex.getMessage());
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private void checkCommand(String terminalID) {
        terminalLog.append("\nCHECKING COMMANDS...");
        // Pending means no response yet and a count below three; commandResponse sets response and
        // increments count, which drops the row from this result.
        String sql = "SELECT id,command FROM scheduled_commands where terminal_id = ? AND response IS NULL AND count < 3";

        try {
            PreparedStatement preparedStmt = con.prepareStatement(sql);
            preparedStmt.setString(1, terminalID);
            stmt = preparedStmt;
            rs = preparedStmt.executeQuery();

            if (rs == null) {
                socket.close();

            } else {
                while (rs.next()) {
                    command = rs.getString("command");
                    String schedID = rs.getString("id");
                    // A command still pending at the next GPS report is written again, but its ID
                    // is queued only once, so retries do not grow the queue.
                    if (!schedIDs.contains(schedID)) {
                        schedIDs.add(schedID);
                    }
                    System.out.println("SCHEDID: " + schedID + " COMMAND: " + command);
                    
                    try{
                              // Command frame is the terminal ID, a plus sign and the stored
                              // command text, sent as ASCII; a write error skips only this row.
                              socket.getOutputStream().write((terminalID + "+" + command).getBytes("US-ASCII"));
                    }catch(IOException ex){
                        System.out.println("WHILE: "+ex.getMessage());
                    }
                }
            }
            preparedStmt.close();

        } catch (SQLException ex) {
            System.out.println("TWO: " + ex.getMessage());
        }catch(IOException ex){
            System.out.println("checkCommand: "+ex.getMessage());
        }
    }

    /**
     * Builds the vehicle block of the log for a terminal ID, one group of lines per matching row,
     * and returns the text even when the query fails.
     */
    private String getVehicleDetails(String terminalID) {
        StringBuilder vehicleDetails = new StringBuilder();
        vehicleDetails.append("\nVEHICLE DETAILS...");
        String sql = "SELECT v.vehicle_id,v.plate_no,d.phone_no,v.device_id,serial_no FROM vehicles v LEFT JOIN devices d ON d.device_id = v.device_id WHERE d.terminal_id = ?";
        
        try {
            PreparedStatement preparedStmt = con.prepareStatement(sql);
            preparedStmt.setString(1, terminalID);
            stmt = preparedStmt;
            rs = preparedStmt.executeQuery();
            // Jumping to the last row gives the row count through getRow, and beforeFirst rewinds
            // so the loop below still sees every row.
            rs.last();
            int numberOfRows = rs.getRow();
            rs.beforeFirst();
            
            if(numberOfRows == 0){
                vehicleDetails.append("\nDEVICE NOT LINKED!");
            }
            
            if (rs != null) {
                while (rs.next()) {

                    String vehicleID = rs.getString("vehicle_id");
                    String plateNO = rs.getString("plate_no");
                    String deviceID = rs.getString("device_id");
                    String serialNO = rs.getString("serial_no");
                    String phoneNO = rs.getString("phone_no");

                    vehicleDetails.append("\nVEHICLE ID: " + vehicleID);
                    vehicleDetails.append("\nDEVICE ID:  " + deviceID);
                    vehicleDetails.append("\nSERIAL NO:  " + serialNO);
                    vehicleDetails.append("\nTERMINAL ID:"+terminalID);
                    vehicleDetails.append("\nPHONE NO:   " + phoneNO);
                    vehicleDetails.append("\nPLATE NO:   " + plateNO);
                }
            }
            preparedStmt.close();

        } catch (SQLException ex) {
            System.out.println("VEHICLE DETAILS: " + ex.getMessage());
        }
        return vehicleDetails.toString();
    }

    /**
     * Records an acknowledgment against scheduled command schedID, stamping the time and
     * incrementing count, then reports it to the send_message endpoint; the POST runs only if the
     * update did not throw.
     */
    private void commandResponse(String schedID, String terminalID, String response) {
        if (schedID == null) {
            return;
        }
        try {
            String sql = "Update scheduled_commands set update_time = NOW(), response = ?,count = (count +1) where id = ?";
            PreparedStatement preparedStmt = con.prepareStatement(sql);
            preparedStmt.setString(1, response);
            preparedStmt.setString(2, schedID);
            preparedStmt.executeUpdate();
            preparedStmt.close();
            sendPost(BASE_URL.concat(MESSAGE), "terminal_id=" + urlEncode(terminalID) + "&response=" + urlEncode(response) + "&id=" + urlEncode(schedID));
            
        } catch (SQLException ex) {
            System.out.println("commandResponse() SQLEx:" + ex.getMessage());
        }
    }
}
