/*
 * Wraps a blocking TCP socket with data streams. A constructor resolves the host, connects and
 * opens both streams, printing each failure's trace and turning it into a ConnectionException.
 * readBytes, writeBytes and readFully move raw bytes. close releases input, output and socket in
 * that order.
 */
package app.auth;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SocketConnection {
   protected Socket socket = null;
   protected DataOutputStream output = null;
   protected DataInputStream input = null;
   private boolean timeoutEnabled = false;

   public SocketConnection(String host, int port, String secondaryHost, int secondaryPort) throws ConnectionException {
      try {
         InetAddress address = InetAddress.getByName(host);
         // The connection is made during construction, so the constructor blocks until it succeeds
         // or fails.
         this.socket = new Socket(address, port);
      } catch (UnknownHostException e) {
         e.printStackTrace();
         throw new ConnectionException("Create Socket Error");
      } catch (IOException e) {
         e.printStackTrace();
         throw new ConnectionException("UnknownHost Error");
      }

      try {
         this.output = new DataOutputStream(this.socket.getOutputStream());
      } catch (IOException e) {
         e.printStackTrace();
         throw new ConnectionException("Create onBound Error");
      }

      try {
         this.input = new DataInputStream(this.socket.getInputStream());
      } catch (IOException e) {
         e.printStackTrace();
         throw new ConnectionException("Create inBound Error");
      }

      this.timeoutEnabled = true;

      try {
         // 300000 ms is a five-minute read timeout, after which a read on this instance with no
         // data throws SocketTimeoutException. The two-argument constructor keeps the socket
         // default, where reads can wait indefinitely.
         this.socket.setSoTimeout(300000);
      } catch (SocketException e) {
         e.printStackTrace();
         throw new ConnectionException("Set Timeout error");
      }
   }

   public SocketConnection(String host, int port) throws ConnectionException {
      try {
         InetAddress address = InetAddress.getByName(host);
         this.socket = new Socket(address, port);
      } catch (UnknownHostException e) {
         e.printStackTrace();
         throw new ConnectionException("Socket Create Error");
      } catch (IOException e) {
         e.printStackTrace();
         throw new ConnectionException("UnknownHost Error");
      }

      try {
         this.output = new DataOutputStream(this.socket.getOutputStream());
      } catch (IOException e) {
         e.printStackTrace();
         throw new ConnectionException("onBound Create Error");
      }

      try {
         this.input = new DataInputStream(this.socket.getInputStream());
      } catch (IOException e) {
         e.printStackTrace();
         throw new ConnectionException("inBound Create Error");
      }
   }

   public void close() throws ConnectionException {
      // Each reference is nulled only after its close succeeds. A failure throws at once, leaving
      // the later resources open and set, and a second close call resumes from the first one still
      // set.
      if (this.input != null) {
         try {
            this.input.close();
            this.input = null;
         } catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException("inBound Close Error" + e.getMessage());
         }
      }

      if (this.output != null) {
         try {
            this.output.close();
            this.output = null;
         } catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException("outBound Close Error" + e.getMessage());
         }
      }

      if (this.socket != null) {
         try {
            this.socket.close();
            this.socket = null;
         } catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException("socket Close Error" + e.getMessage());
         }
      }
   }

   public void readBytes(byte[] buffer) throws IOException {
      // DataInputStream.readFully blocks until the buffer is full and throws EOFException if the
      // stream ends first.
      this.input.readFully(buffer);
   }

   public void writeBytes(byte[] buffer) throws IOException {
      // Writes the whole array to the socket's output stream.
      this.output.write(buffer);
   }

   // reads until the buffer is full; fails if the stream ends first
   public void readFully(byte[] buffer) throws IOException {
      int remaining = buffer.length;
      int offset = 0;

      // A read may return fewer bytes than asked, so offset and remaining move by the actual
      // count; an empty buffer returns without reading.
      while(remaining > 0) {
         int read = this.input.read(buffer, offset, remaining);
         if (read == -1) {
            throw new EOFException();
         }

         remaining -= read;
         offset += read;
      }

   }
}
