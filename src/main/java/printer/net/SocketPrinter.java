/*
 * Drives a network printer through TCP port 9100 for the job stream and UDP datagrams to port 9100
 * for a handshake and status polling. connect repeats a UDP handshake, pausing a random 300 to 599
 * ms between tries until its timeout. It opens the TCP socket and streams only after a reply names
 * one of this device's IPv4 addresses. The finishing steps call getStatus again on each poll so
 * they stop early when the printer reports offline. finishPrint reads a value that can replace
 * printEndWait, which waitForPrintEndCounter uses as its time limit, so calling finishPrint first
 * lets that value take effect.
 */
package printer.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Random;
import java.util.concurrent.TimeoutException;

class SocketPrinter extends BasePrinter {

	/**
	 * Host part of address, set by connect and used by getStatus as its UDP target; getStatus
	 * calls connect first whenever the socket is not connected.
	 */
	private String host;

	SocketPrinter(String address, String info, int timeout) throws PrinterException {
		super(address, info, timeout);
	}

	/**
	 * Copies only bytes the stream already holds, stopping once available() reports zero or count
	 * bytes have arrived, and returns how many were read. Gives 0 when the buffer is smaller than
	 * start plus count, when reconnecting fails, or on any IOException, and in that last case
	 * bytes already read are not counted.
	 */
	private synchronized int readAvailable(byte[] buffer, int start, int count) {
		if(buffer.length < start+count)
			return 0;
		
		if(!socket.isConnected())
			try {
				connect();
			} catch (PrinterException e) {
				return 0;
			}
			
		int read = 0;
		int left = count;
		
		while(left > 0)
		{
			try {
				if(input.available() == 0)
					break;
				int n = input.read(buffer, read, left);
				read += n;
				left -= n;
			} catch (IOException e) {
				return 0;
			}
		}
		
		return read;
	}

	@Override
	public synchronized PrinterStatus getStatus() throws PrinterException {

		PrinterStatus printerStatus = new PrinterStatus();

		if (!this.socket.isConnected()) {
			this.connect();
		}

		byte buffer[] = new byte[512];
		byte request[] = {};
		byte compare[] = {};
		byte header[] = new byte[7];

		// Absolute deadline for the retry loop, now plus this.timeout milliseconds.
		long timeout = System.currentTimeMillis() + this.timeout;

		InetAddress address;

		try {
			address = InetAddress.getByName(this.host);
		} catch (UnknownHostException e) {
			throw new PrinterException(e.getMessage());
		}

		DatagramPacket sendPacket = new DatagramPacket(request,
				13, address, 9100);

		do {
			DatagramSocket datagramSocket = null;

			try {
				// Each attempt binds a new UDP socket on local port 9100. If another socket holds
				// that port, the constructor fails and the method throws. The 100 ms receive
				// timeout keeps each attempt short.
				datagramSocket = new DatagramSocket(9100);
				datagramSocket.setSoTimeout(100);

				datagramSocket.send(sendPacket);
			} catch (IOException e1) {
				if (datagramSocket != null)
					datagramSocket.close();
				throw new PrinterException(e1.getMessage());
			}

			DatagramPacket receivePacket = new DatagramPacket(buffer,buffer.length); // 0x200

			try {
				datagramSocket.receive(receivePacket);

				// getData returns the whole 512-byte buffer rather than just the received bytes,
				// so length starts at 512.
				byte response[] = receivePacket.getData();
				int length = response.length;

				// Slides a 7-byte window over the buffer; stopping at 23 remaining bytes keeps the
				// copy in bounds, since the last start is 489 and 489 + 14 + 9 = 512.
				for (int i = 0; length >= 23; length--, i++) {
					System.arraycopy(response, i, header, 0, header.length);

					if (Arrays.equals(header, compare)) {
						// The 9 status bytes begin 14 bytes after the window start, skipping the
						// matched block and one more 7-byte block.
						System.arraycopy(response, i + header.length * 2,
								printerStatus.statusData, 0,
								9);
						printerStatus.statusLength = 9;

						PrinterProtocol.parseStatus(printerStatus);

						this.lastStatus = (PrinterStatus) printerStatus.clone();

						return this.lastStatus;
					}
				}

			} catch (SocketTimeoutException protocolException) {

			} catch (IOException e) {
				throw new PrinterException(e.getMessage());
			} finally {
				datagramSocket.close();
			}

			// A timed-out receive and a packet without the header both reach this pause of 300 to
			// 599 ms (nextInt(300) gives 0 to 299); once the deadline passes the loop ends by
			// throwing.
			Random random = new Random();

			try {
				Thread.sleep(300 + random.nextInt(300));
			} catch (InterruptedException e) {
			}

		} while (timeout > System.currentTimeMillis());

		throw new PrinterException(
				"Couldn't get printer status because device is busy.");
	}

	@Override
	public synchronized PrinterStatus finishPrint() throws PrinterException {
		
		// Refuses to finish when the printer already reports offline.
		PrinterStatus status = getStatus();
		
		if(status.offline)	throw new PrinterException("Failed because printer is offline.");
		
		byte response[] = new byte[512];
		byte header[];
		
		// GET THE PRINT END COUNTER BEFORE FINISHING PRINT JOB
		header = new byte[]{};
		try {
			write(header, 0, 22);
		} catch (PrinterException e1) {
			throw new PrinterException(e1.getMessage());
		}
		
		// Allows at least 10 seconds whatever the configured timeout: 3000 becomes 10000, 15000
		// stays 15000.
		int timeout = this.timeout>10000?this.timeout:10000;

		long time_highest = System.currentTimeMillis();
		
		try{
			// total_num counts bytes stored in response and unscanned counts stored bytes not yet
			// tried as a frame start. idx_beginer is the next start to try, so later reads do not
			// rescan old bytes.
			int total_num = 0;
			int cur_num = 0;
			int unscanned = 0;
			int found = 0;
			
			int idx_beginer = 0;
			
			while(true)
			{
				if(input.available()>0){
					cur_num = input.read(response, total_num, 512-total_num);
					total_num += cur_num;
					unscanned += cur_num;
				}
				
				// A start is tried only while 7 unscanned bytes remain, so a frame split across
				// reads is found once its rest arrives. The frame has fixed bytes at offsets 0 to
				// 3, 5 and 6, and offset 4 is the variable byte kept below.
				for(; unscanned>=7; unscanned--, idx_beginer++){
					if	(response[idx_beginer] == 0x1B && response[idx_beginer+1] == 0x23 && response[idx_beginer+2] == 0x2C
						&& response[idx_beginer+3] == 0x31 && response[idx_beginer+5] == 0x0A && response[idx_beginer+6] == 0x00){
						found = 1;
						break;
					}
				}
				
				if(found == 1){
					header = new byte[1];
					header[0] = response[idx_beginer+4];
					break;
				}
				else if(System.currentTimeMillis() - time_highest > timeout){
					// Elapsed time counts from before the first read; this checked
					// TimeoutException is turned into a PrinterException by the handler below.
					throw new TimeoutException("There was no response of the device within the timeout period.");
				}

				try {Thread.sleep( 100 );} catch (InterruptedException e) {}
			}
		}
		catch(IOException e)
		{
			throw new PrinterException(e.getMessage());
		}
		catch(TimeoutException e)
		{
			throw new PrinterException(e.getMessage());
		}
		
		int end_counter = PrinterProtocol.calcPrintEndWait(header, this.timeout);
		// A zero result keeps the previous printEndWait.
		if(end_counter != 0){
			this.printEndWait = end_counter;
		}
				
		header = new byte[]{};
		write(header, 0, 22);
		
		response = new byte[512];
		header = new byte[]{};
		time_highest = System.currentTimeMillis();
		// Each reply of 8 or more bytes is answered with a 6-byte write, and the loop ends after
		// the reply whose end counter reads zero. Every pass checks offline status and sleeps 100
		// ms, under the same at-least-10-second limit.
		while(true)
		{	
			int r_length = readAvailable(response, 0, 512);
			if (r_length >= 8){
	    		int output_condition0 = PrinterProtocol.getPrintEndCounter(response);
		    	if (output_condition0 == 0)
				{
					// PUT COMPLETION CONFIRMATION
					header = new byte[]{};
	    			write(header, 0, 6);

					break;
				}
				
				header = new byte[]{};
    			write(header, 0, 6);
			}
			
			status = getStatus();
			if(status.offline)	throw new PrinterException("Failed because printer is offline before Print End counter is zero.");

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
						
			if(System.currentTimeMillis() - time_highest > timeout){
				throw new PrinterException("There was no response of the printer within the timeout period.");
			}			
		}
		
		return status;
	}

	/**
	 * Unlike the other overrides this method is not synchronized, though the getStatus calls it
	 * makes are. Its limit is printEndWait but at least 10,000 ms, so a value set by finishPrint
	 * can only lengthen it.
	 */
	@Override
	public PrinterStatus waitForPrintEndCounter() throws PrinterException {
		byte header[];
		
		// SEND COMMAND - GET COMPLETION COUNTER STATE
		header = new byte[]{};
		write(header, 0, 18);

		// CHECK COMPLETION COUNTER
		byte[] response = new byte[512];
		header = new byte[] { };
		
		int timeout = this.printEndWait>10000?this.printEndWait:10000;
		
		long time_highest = System.currentTimeMillis();
		while(true)
		{
			PrinterStatus status = getStatus();
			if(status.offline)	throw new PrinterException("Failed because printer is offline before Print End counter is updated.");
			
			int r_length = readAvailable(response, 0, 512);
			
			// p_offset walks the bytes read on this pass and r_length counts those left; a frame
			// is tried only while 8 bytes remain.
			int p_offset = 0;
			while(r_length >= 8)
			{
				// Masking with 0x91 tests only bits 0x80, 0x10 and 0x01 of seven consecutive
				// bytes, so other bits may take any value.
				if	((response[p_offset] & 0x91) == 0x01		&&
					 (response[p_offset + 1] & 0x91) == 0x80  &&
					 (response[p_offset + 2] & 0x91) == 0	&&
					 (response[p_offset + 3] & 0x91) == 0	&&
					 (response[p_offset + 4] & 0x91) == 0	&&
					 (response[p_offset + 5] & 0x91) == 0	&&
					 (response[p_offset + 6] & 0x91) == 0	)
				{
					// skip a block whose length is encoded in its first byte
					r_length -= ((response[p_offset] & 0x20) >> 2) + ((response[p_offset] & 0xE) >> 1);
					// For example, a first byte of 0x2F gives (0x20 >> 2) + (0x0E >> 1) = 8 + 7 =
					// 15, so both counters move by 15.
					p_offset += ((response[p_offset] & 0x20) >> 2) + ((response[p_offset] & 0xE) >> 1);
				}
				else if(response[p_offset] == 0x1B && response[p_offset + 1] == 0x1D && response[p_offset + 2] == 0x03 && response[p_offset + 3] == 0x00 && response[p_offset + 4] == 0x00 && response[p_offset + 5] == 0x00 && response[p_offset + 7] == 0x00)
				{
					// Byte 6 of the 8-byte frame decides the outcome. A value of 1 returns the
					// latest status; any other value is answered with a 6-byte write, and the rest
					// of this read is dropped until the next poll.
					p_offset += 6;
					if(response[p_offset] == 1){
						return status;
					}
					header = new byte[]{};
					write(header, 0, 6);
					break;
				}
				else
				{
					// Bytes matching neither form are skipped one at a time.
					p_offset++;
					r_length -= 1;
				}
			}
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// The deadline counts from just after the request was written, and each pass sleeps
			// 200 ms before the check.
			if(System.currentTimeMillis() - time_highest > timeout){
				throw new PrinterException("There was no response of the printer within the timeout period.");
			}			
		}
	}

	@Override
	protected synchronized void connect() throws PrinterException {

		InetSocketAddress socketAddress;

		try {
			// Drops the first four characters, the length of the tcp: prefix, without checking
			// that they are that prefix; an address shorter than four characters becomes a
			// PrinterException.
			this.host = this.address.substring("tcp:".length());
		} catch (IndexOutOfBoundsException e) {
			throw new PrinterException(e.getMessage());
		}

		try {
			socketAddress = new InetSocketAddress(this.host,
					9100);

			this.socket = new Socket();
			this.socket.setSoTimeout(this.timeout);
			this.socket.setKeepAlive(this.keepAlive);
			this.socket.setTcpNoDelay(this.tcpNoDelay);
			this.socket.setReuseAddress(true);
			// Binding to null picks a local ephemeral port before connecting, so that port can go
			// into the handshake request.
			this.socket.bind(null);
		} catch (IOException e1) {
			throw new PrinterException(e1.getMessage());
		}

		byte buffer[] = new byte[512];
		// The local port is packed as two bytes, high then low: port 51000 gives 51000/256 = 199
		// and 51000 % 256 = 56.
		byte request[] = { 0x00, 0x00, 0x30, 0x00, 0x23, (byte) 0x8C, 0x00,
				0x05, 0x31, (byte) (this.socket.getLocalPort() / 256),
				(byte) (this.socket.getLocalPort() % 256), 0x00, 0x0A };
		long timeout = System.currentTimeMillis() + this.timeout;

		InetAddress address;
		boolean ok = false;

		try {
			address = InetAddress.getByName(this.host);
		} catch (UnknownHostException e) {
			throw new PrinterException(e.getMessage());
		}

		DatagramPacket sendPacket = new DatagramPacket(request,
				request.length, address, 9100);

		do {
			DatagramSocket datagramSocket = null;

			try {
				datagramSocket = new DatagramSocket(9100);
				datagramSocket.setSoTimeout(100);

				datagramSocket.send(sendPacket);
			} catch (IOException e) {
				if (datagramSocket != null)
					datagramSocket.close();
				throw new PrinterException(e.getMessage());
			}

			DatagramPacket receivePacket = new DatagramPacket(buffer,
					buffer.length);

			try {
				datagramSocket.receive(receivePacket);

				byte response[] = receivePacket.getData();

				// The length test always passes because getData returns the 512-byte buffer; bytes
				// 8 to 11 are then taken as an IPv4 address.
				if (response.length >= 23) {
					byte host[] = new byte[4];
					host[0] = response[8];
					host[1] = response[9];
					host[2] = response[10];
					host[3] = response[11];

					// The reply is accepted only if that address equals one held by a local
					// interface; IPv6 addresses are 16 bytes and never equal the 4-byte array.
					Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();

					for (NetworkInterface netint : Collections.list(nets)) {
						Enumeration<InetAddress> inetAddresses = netint
								.getInetAddresses();
						for (InetAddress inetAddress : Collections
								.list(inetAddresses)) {
							if (Arrays.equals(host,
									inetAddress.getAddress())) {
								ok = true;
								break;
							}
						}

						if (ok)
							break;
					}
				}
			} catch (SocketTimeoutException protocolException) {

			} catch (IOException e) {
				throw new PrinterException(e.getMessage());
			} finally {
				datagramSocket.close();
			}

			if (ok)
				break;

			Random random = new Random();

			try {
				Thread.sleep(300 + random.nextInt(300));
			} catch (InterruptedException e) {
			}

		} while (timeout > System.currentTimeMillis());

		if (!ok)
			throw new PrinterException("Device is busy.");

		try {
			// The connect timeout is this.timeout, the same value set as the read timeout above;
			// failures become PrinterException with fixed messages.
			this.socket.connect(socketAddress, this.timeout);

			this.output = new DataOutputStream(this.socket.getOutputStream());
			this.input = new DataInputStream(this.socket.getInputStream());
		} catch (UnknownHostException e) {
			throw new PrinterException("Cannot connect to printer.");
		} catch (IOException e) {
			throw new PrinterException("Printer might be power off.");
		}

		this.info = "";
	}
}
