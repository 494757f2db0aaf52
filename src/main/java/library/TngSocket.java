package library;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A TCP connection read byte by byte with a timeout.
 */
public class TngSocket {

  private final Socket socket;
  private final InputStream in;
  private final OutputStream out;
  private boolean errorRW = false;

  public TngSocket(String host, int port, int connectTimeout) throws IOException {
    socket = new Socket();
    try {
      socket.connect(new InetSocketAddress(host, port), connectTimeout);
      socket.setTcpNoDelay(true);
      in = socket.getInputStream();
      out = socket.getOutputStream();
    } catch (IOException e) {
      socket.close();
      throw e;
    }
  }

  public void sendAndFlush(TngBytes b) throws IOException {
    try {
      out.write(b.data, 0, b.length);
      out.flush();
    } catch (IOException e) {
      errorRW = true;
      throw e;
    }
  }

  /** Reads one byte and adds it to b; returns it, or -1 after timeout ms. */
  public int recvByte(TngBytes b, int timeout) throws IOException {
    int r;
    try {
      socket.setSoTimeout(Math.max(1, timeout));
      r = in.read();
    } catch (SocketTimeoutException e) {
      return -1;
    } catch (IOException e) {
      errorRW = true;
      throw e;
    }
    if (r < 0) {
      errorRW = true;
      throw new IOException(Nat.x("Spojenie bolo ukončené druhou stranou"));
    }
    b.add((char) r);
    return r;
  }

  /** Reads into b until no byte comes for timeout ms. */
  public void recvAllToTimeout(TngBytes b, int timeout) throws IOException {
    while (recvByte(b, timeout) >= 0) {
    }
  }

  /** A read or write failed (the connection must be renewed). */
  public boolean isErrroRW() {
    return errorRW;
  }

  public void close() throws IOException {
    socket.close();
  }
}
