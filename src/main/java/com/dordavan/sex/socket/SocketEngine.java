/*
 * Holds one TCP connection. open connects with fixed timeouts and starts a reader thread that
 * passes each complete frame to the callback. A ReentrantLock guards open and closeConn, and each
 * waits at most 3 s for it. If closeConn cannot get the lock, it stops the reader and sets
 * shouldCloseConn. send then refuses to write, and the next open finishes the close first. A close
 * that completes on a connection that was open makes the sender settle all tracked messages.
 */
package com.dordavan.sex.socket;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class SocketEngine
{
	private static final String TAG = SocketEngine.class.getSimpleName();

	/**
	 * Negative, so it can never be mistaken for the byte count that a successful send returns.
	 */
	public static final int SOCKETENGINE_ERROR_CONNCLOSED = -100;

	InetSocketAddress serverAddress;
	IProtocolDataWrapper callbacker;
	int readTimeout = 15000;
	int connTimeout = 10000;
	/**
	 * Also the largest frame body accepted, since SocketInputBuffer rejects a length above its
	 * buffer size.
	 */
	int readBufferSize = 1024000;
	OutputStream out = null;
	SocketInputBuffer inputBuffer = null;
	SocketReader socketReader;
	Communicator communicator;
	ReentrantLock lock = new ReentrantLock();
	AtomicBoolean isConned = new AtomicBoolean();
	public Socket socket;
	public EndPoint currEndpoint;
	/**
	 * Set when a close could not get the lock and is still pending.
	 */
	AtomicBoolean shouldCloseConn = new AtomicBoolean();
	EndPoint endPoint;

	public SocketEngine(Communicator communicator)
	{
		this.communicator = communicator;
	}

	public boolean isConn()
	{

		return isConned.get();

	}

	public void open(EndPoint endPoint, IProtocolDataWrapper callbacker)
	{

		if (shouldCloseConn.get() || !isConned.get())
		{
			// The flag is cleared before closeConn so that the end check in closeConn treats this
			// as a completed close and notifies the sender.
			if (shouldCloseConn.get())
			{
				shouldCloseConn.set(false);
				closeConn(CloseConnReason.closeLastOpened);
			}
		}
		this.endPoint = endPoint;
		this.callbacker = callbacker;
		boolean ok = false;
		try
		{
			// If the lock is not obtained within 3 s, or the wait is interrupted, open returns
			// without connecting.
			ok = lock.tryLock(3000, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{// do nothing
		}

		if (ok)
		{
			try
			{
				serverAddress = new InetSocketAddress(endPoint.getHost(), endPoint.getPort());
				socket = new Socket();
				// With this timeout, 15 s with no incoming bytes makes a read throw
				// SocketTimeoutException. The reader treats that as a read error and closes the
				// connection.
				socket.setSoTimeout(readTimeout);
				socket.setTcpNoDelay(true);
				socket.setKeepAlive(true);
				socket.connect(serverAddress, connTimeout);
				out = socket.getOutputStream();
				inputBuffer = new SocketInputBuffer(socket, readBufferSize);
				socketReader = new SocketReader();
				socketReader.setName("CoreSocketReader");
				socketReader.start();
				// Set only after the streams and reader are ready, because send checks this flag
				// before writing.
				isConned.set(true);
				this.currEndpoint = endPoint;
				currEndpoint.onConnOpened();
				Log.i(TAG, "socket open succ");
			}
			catch (Throwable e)
			{
				Log.e(TAG, "socket open error", e);
			}
			finally
			{
				lock.unlock();
			}
			if (isConn())
			{
				// Runs after the lock is released, and only if the connect succeeded.
				communicator.sender.notifyResendMsg();
			}
		}

	}

	public void closeConn(CloseConnReason reason)
	{

		// Without a socket, the sender is not notified and currEndpoint is left unchanged.
		if (socket == null)
		{
			return;
		}

		// Stays true if tryLock throws, so the sender is still notified unless a close is pending.
		boolean alsoConned = true;
		try
		{
			if (lock.tryLock(3000, TimeUnit.MILLISECONDS))
			{
				try
				{
					alsoConned = isConned.get();
					if (socketReader != null)
					{
						// The reader checks this flag between reads, so it leaves its loop instead
						// of handling the stream that is about to close.
						socketReader.readerRunning.set(false);
					}
					try
					{
						if (socket.getInputStream() != null)
						{
							socket.getInputStream().close();
						}
					}
					catch (Throwable e)
					{
					}
					if (out != null)
					{
						try
						{
							out.close();
						}
						catch (Exception e)
						{
						}
					}
					socketReader = null;
					if (socket != null)
					{
						try
						{
							socket.close();
						}
						catch (Throwable e)
						{
						}
					}
					socket = null;
					isConned.set(false);
					// A deferred close is done by this one.
					shouldCloseConn.set(false);
					callbacker = null;
				}
				finally
				{
					lock.unlock();
				}
			}
			else
			{
				// lock busy: let the next open() finish closing
				if (socketReader != null)
				{
					socketReader.readerRunning.set(false);
				}
				shouldCloseConn.set(true);
			}
		}
		catch (Throwable e)
		{
		}
		// Skipped when the close was deferred, and when the connection was not open at the time of
		// closing.
		if (!shouldCloseConn.get())
		{
			if (alsoConned)
			{
				endPoint = null;
				try
				{
					communicator.sender.onConnClose();
				}
				catch (Exception e)
				{

				}
			}
		}
		currEndpoint = null;

	}

	public int send(byte[] sendData) throws IOException
	{
		if (shouldCloseConn.get() || !isConned.get() || callbacker == null)
		{
			return SOCKETENGINE_ERROR_CONNCLOSED;
		}
		// Writes without taking the lock. An IOException reaches the caller, and Sender turns it
		// into a writeError close.
		out.write(sendData);
		out.flush();
		return sendData.length;
	}

	class SocketReader extends Thread
	{
		String TAG = SocketReader.class.getSimpleName();
		AtomicBoolean readerRunning = new AtomicBoolean(true);

		public void run()
		{
			while (readerRunning.get())
			{
				try
				{
					// Each isDataAvailable call reads at most one chunk, so this loop repeats
					// until a whole frame has arrived.
					while (!inputBuffer.isDataAvailable(readTimeout))
					{
						if (!readerRunning.get())
						{
							break;
						}
					}
					if (!readerRunning.get())
					{
						break;
					}
					// The callback reads the frame from the buffer, and the finally block clears
					// the buffer for the next frame.
					callbacker.onRecvData(inputBuffer);
				}
				catch (Throwable e)
				{
					Log.e(TAG, "socket read error", e);
					readerRunning.set(false);
					// The reader closes the connection itself. The flag is already false, so the
					// loop ends after this pass.
					closeConn(CloseConnReason.readError);
				}
				finally
				{
					inputBuffer.reset();
				}

			}

		}
	}

}
