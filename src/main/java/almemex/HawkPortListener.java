/*
 * Accepts TCP connections from terminals on port 6060 and hands each one to a ClientThread run on
 * a thread pool, all sharing one database connection from ConnectionManager.
 */
package almemex;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HawkPortListener {

    private static Socket socket ;
    private static Connection con;
    
    public static void main(String[] args) {
        
        con = ConnectionManager.getConnection();
        ServerSocket serverSocket;
        
        try {
            serverSocket = new ServerSocket(6060);
            // A SynchronousQueue buffers nothing: each submit goes to an idle thread or starts a
            // new one, up to Integer.MAX_VALUE, and threads beyond the 20 core ones end after 60
            // idle seconds.
            ExecutorService executor = new ThreadPoolExecutor(20, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>());
            System.out.println("Listening for connection on port 6060....");
            
            while (true) {
               try{
                  socket = serverSocket.accept();
               } catch (IOException e) {
                  // A failed accept is printed and the loop waits for the next connection.
                  System.out.println("I/O error: " + e);
                  continue;
               }
               // ClientThread is used as a Runnable here, so its run method executes on a pool
               // thread rather than starting its own.
               executor.submit(new ClientThread(socket,con));
            }
            
        } catch (IOException ex) {
            // Accept errors are caught inside the loop, so only creating the ServerSocket can land
            // here.
            try {
                if (socket != null) {
                    socket.close();
                }
                Logger.getLogger(HawkPortListener.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex1) {
                Logger.getLogger(HawkPortListener.class.getName()).log(Level.SEVERE, null, ex1);
            }
        }
    }
}
