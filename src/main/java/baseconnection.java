import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Wire format: each packet is a 4-byte length and then the payload. The payload's first short is
 * -1 (drop the receiver's id table), -2 (inline keys), 0 (announce one id/name pair) or a positive
 * count of id-keyed entries.
 */
public class baseconnection implements Runnable {
	public static final int This_Rules=80;

	protected Hashtable n2i;
	protected Hashtable i2n;
	protected int cnt;

	protected DataInputStream fin;
	protected DataOutputStream fout;

	protected Thread writer;
	
	int forceDelay=400;

	protected baseconnection () {
		n2i=new Hashtable();
		i2n=new Hashtable();
		// The writer thread starts before fin and fout are assigned. It blocks in dequeuePack
		// until a packet is queued, and only then touches fout. It ends when the connection does,
		// and as a daemon it never keeps the program alive.
		writer=new Thread(this);
		writer.setDaemon(true);
		writer.start();
	}

	public baseconnection (DataInputStream in, DataOutputStream out) {
		this();
		fin=in;
		fout=out;
	}

	public baseconnection (InputStream in, OutputStream out) {
		this(
			new DataInputStream(in),
			new DataOutputStream(out)
		);
	}

	public baseconnection (Socket s) throws IOException {
		this(
			s.getInputStream(),
			s.getOutputStream()
		);
	}

	/**
	 * Maps 0..255 onto a signed byte value: 0..127 stay as they are and 128..255 become -1..-128.
	 * For example, 200 gives -(200-127) = -73, and _8to32(-73) gives 200 back. Anything outside
	 * 0..255 throws.
	 */
	protected int _32to8(int data) throws IOException {
		if(data<0) {
			throw new IOException("Bad number");
		}
		if(data<128) {
			return data;
		}
		
		if(data<256) {
			return -(data-127);
		}

		throw new IOException("Bad number");
	}

	protected int _8to32(int b) {
		if(b<0) {
			return -b+127;
		}
		return b;
	}

	protected void writeString(DataOutputStream out, String n) throws IOException {
		// The prefix counts the encoded bytes; over 255 throws here, before any byte is written.
		byte[] b=n.getBytes();
		out.write(_32to8(b.length));
		out.write(b);
	}

	protected String readString(DataInputStream in) throws IOException{
		byte s[] = new byte[_8to32(in.readByte())];
		in.read(s);

		return new String(s);
	}

	private byte[] readBlock(DataInputStream in) throws IOException {
		int len=in.readInt();
		// Only bytes already buffered count, so a block must be fully present. On the packet
		// streams used by recieve, that means within the remaining packet bytes.
		if(len<0 || len>in.available()) {
			throw new IOException("Bad length");
		}
		byte[] b=new byte[len];
		in.readFully(b);
		return b;
	}
	
	/**
	 * 262144 bytes is 256 KiB.
	 */
	protected int packmax=262144;

	protected int maxtokens=8192;

	public void setpackmax(int p) {
		packmax=p;
	}

	public void setmaxtokens(int p) {
		maxtokens=p;
	}

	Vector queue=new Vector();

	/**
	 * FIFO that blocks until a packet is queued. An interrupt, sent when the connection ends,
	 * ends the wait with InterruptedException.
	 */
	public synchronized final byte[] dequeuePack() throws InterruptedException {
		while(queue.size()==0) {
			wait();
		}

		byte[] ret=(byte[])queue.elementAt(0);
		queue.removeElementAt(0);
		return ret;
	}

	int resets;
	long sent;
	long recieved;
	long bsent;
	long brecieved;
	long maxpacksent;
	long maxpackrecieved;
	long sentinline;

	/*
	 * Set a the delay in milliseconds of the delay between
	 * packet send operations.
	 * The default is 400
	 * Note that this has global effects on the connection, not
	 * just the current operation, effecting inline as well as normal
	 * operations, and including those not yet sent but still in the pipeline.
	 */
	public void setForceDelay(int fd) {
		forceDelay=fd;
	}
	
	public void run() {
		while(true) {
			try {
				byte[] data=this.dequeuePack();
				try {
					// Sent as a length prefix plus the data, so the byte counters add 4 per
					// packet.
					fout.writeInt(data.length);
					fout.write(data);

					sent++;
					int len=data.length+4;
					bsent+=len;

					if(len>maxpacksent) {
						maxpacksent=len;
					}
				} catch (Exception e) {
					// the connection failed: the writer ends, and sendpacket reports it from now on
					break;
				}

				//the force delay...
				Thread.sleep(forceDelay);
			} catch (Throwable e) {
				break;
			}
		} 
	}

	protected synchronized void sendpacket(byte [] packet) throws IOException {
		// Oversized packets are rejected before queueing, so the writer never sees them.
		if(packet.length>packmax) {
			throw new IOException("Packet too big");
		}
		if(!writer.isAlive()) {
			throw new IOException("Disconnected");
		}
		queue.addElement(packet);
		notify();
	}

	protected byte[] recievepacket() throws IOException {
			int left;
			try {
				left=fin.readInt();
			} catch(IOException e) {
				// the connection has ended, and its writer thread ends with it
				writer.interrupt();
				throw e;
			}
	
			brecieved+=4;

			// Packets over packmax are skipped and come back as null. Their 4 header bytes are
			// still counted.
			if(left>packmax) {
				fin.skip(left);
				return null;
			}
			
			ByteArrayOutputStream bfr=new ByteArrayOutputStream();
			byte[] buf=new byte[65536];
			// Reads in chunks of at most 64 KiB. A read returning 0 or less means the stream ended
			// mid-packet.
			int secsiz=left>buf.length?buf.length:left;
			while(left>0) {
				int read=fin.read(buf,0,secsiz);
				if(read<=0) {
					writer.interrupt();
					throw new IOException("Disconnected");
				}
				left=left-read;
				secsiz=left>buf.length?buf.length:left;
				bfr.write(buf,0,read);
			}
			
			byte[] data=bfr.toByteArray();
			recieved++;
			brecieved+=data.length;
		
			int len=4+data.length;
			if(len>maxpackrecieved) {
				maxpackrecieved=len;
			}

			return data;
	}

	protected final short getnewid() {
		// The counter runs from 0 to 65536, one for each 16-bit id. The first id after a reset is 0.
		return (short)cnt++;
	}

	protected final void assignid(short id, String s) throws IOException {
		n2i.put(s, new Short(id));
		ByteArrayOutputStream bfr=new ByteArrayOutputStream();
		DataOutputStream stout=new DataOutputStream(bfr);
		stout.writeShort(0);
		stout.writeShort(id);
		writeString(stout,s);

		// This uses the same FIFO as data packets, so the receiver learns the name before any
		// packet that uses the id.
		sendpacket(bfr.toByteArray());
	}

	protected final void clear() throws IOException {
		resets++;
		n2i.clear();
		cnt=0;

		ByteArrayOutputStream bfr=new ByteArrayOutputStream();
		DataOutputStream stout=new DataOutputStream(bfr);
		// -1 tells the receiver to clear its id table, which keeps both tables in step.
		stout.writeShort(-1);
		sendpacket(bfr.toByteArray());
	}

	public final boolean checksize(Hashtable tab) throws IOException {
		int size=tab.size();
		if(size>maxtokens) {
			return false;
		}
		// Resets when the ids left can't cover the table. For example, cnt=65000 and 600 keys: 600
		// > 536, so clear. This happens even if every key is already known.
		if(size>(65536-cnt)) {
			 clear();
		}
		return true;
	}

	public final Properties getstats() {
		Properties p=new Properties();
		p.put("outgoing.tokens",String.valueOf(n2i.size()));
		p.put("incoming.tokens",String.valueOf(i2n.size()));
		p.put("bytes.sent",String.valueOf(bsent));
		p.put("bytes.recieved",String.valueOf(brecieved));
		p.put("packets.sent",String.valueOf(sent));
		p.put("packets.recieved",String.valueOf(recieved));
		p.put("largest.packet.sent",String.valueOf(maxpacksent));
		p.put("largest.packet.recieved",String.valueOf(maxpackrecieved));
		p.put("reset.n",String.valueOf(resets));
		p.put("inline.key.packets.sent",String.valueOf(sentinline));
		return p;
	}

	public final synchronized void inlinesend(Hashtable data) throws IOException {
		int csize=0;
		ByteArrayOutputStream bfr=new ByteArrayOutputStream();
		DataOutputStream stout=new DataOutputStream(bfr);
		Enumeration keys=data.keys();
		int count=0;
		while(keys.hasMoreElements()) {
			String key=(String)keys.nextElement();
			Object value=data.get(key);
			byte[] bv;
			try {
				bv=(byte[])value;
			} catch (Throwable e) {
				bv=value.toString().getBytes();
			}

			// Counts key chars and value bytes, not the prefixes. Going over packmax sends nothing
			// at all.
			csize+=(bv.length+key.length());
			if(csize>packmax) {
				return;
			}
			writeString(stout,key);
			stout.writeInt(bv.length);
			stout.write(bv);
			count++;
		}

		byte[] hdr=bfr.toByteArray();
		ByteArrayOutputStream pack=new ByteArrayOutputStream(hdr.length+2);
		DataOutputStream pout=new DataOutputStream(pack);
		// Layout: short -2, int count, then per entry the key string, an int length and the bytes.
		pout.writeShort(-2);
		pout.writeInt(count);
		pout.write(hdr);
	
		sendpacket(pack.toByteArray());
		
		sentinline++;
	}

	public final synchronized void send(Hashtable data) throws IOException {
		// Empty tables, whose count 0 would read as an id announcement, and tables with more than
		// maxtokens keys skip id assignment and go inline.
		if(data.size()==0 || !checksize(data)) {
			inlinesend(data);
			return;
		}

		int csize=0;
		ByteArrayOutputStream bfr=new ByteArrayOutputStream();
		DataOutputStream stout=new DataOutputStream(bfr);
		Enumeration keys=data.keys();

		int count=0;
		while(keys.hasMoreElements()) {
			String key=(String)keys.nextElement();
			short n=-1;
			Object c=n2i.get(key);

			//unknown keys get a new id announced first, known ones reuse theirs
			if(c==null) {
				n=getnewid();
				assignid(n,key);
			} else {
				n=((Short)c).shortValue();
			}
			
			Object value=data.get(key);
			byte[] bv;
			try {
				bv=(byte[])value;
			} catch (Throwable e) {
				bv=value.toString().getBytes();
			}

			csize+=bv.length;
			// Returning here drops the whole packet. Id announcements already queued stay valid on
			// both sides.
			if(csize>packmax) {
				return;
			}
			stout.writeShort(n);
			stout.writeInt(bv.length);
			stout.write(bv);
			count++;
		}

		byte[] hdr=bfr.toByteArray();
		ByteArrayOutputStream pack=new ByteArrayOutputStream(hdr.length+2);
		DataOutputStream pout=new DataOutputStream(pack);
		pout.writeShort(count);
		pout.write(hdr);
	
		sendpacket(pack.toByteArray());
	}

	public final Hashtable recieve() throws IOException {
		Hashtable ret=new Hashtable();
		// Control packets (-1 and 0) only update i2n, and the loop continues. It returns only on
		// an inline or data packet. Values always come back as byte[].
		while(true) {
			byte[] packet=recievepacket();
			// a packet over packmax was skipped
			if(packet==null) {
				continue;
			}
			ByteArrayInputStream bfr=new ByteArrayInputStream(packet);
			DataInputStream stin=new DataInputStream(bfr);
			int dat=stin.readShort();

			if(dat==-1) {
				i2n.clear();
				continue;
			}

			if(dat==-2) {
				//just recieve it in-line, build htable, return
				int cval=stin.readInt();
				while(cval>0) {
					String key=readString(stin);
					byte[] bval=readBlock(stin);
					cval--;
	
					ret.put(key,bval);
				}
	
				return ret;
			}

			if(dat==0) {
				short newid=stin.readShort();
				String name=readString(stin);
				i2n.put(new Short(newid),name);

				//wait for the good stuff
				continue;
			}

			if(dat>0) {
				while(dat>0) {
					short id=stin.readShort();

					byte[] bval=readBlock(stin);

					dat--;

					Object name=i2n.get(new Short(id));
					if(name==null) {
						throw new IOException("Unknown id");
					}
					ret.put(name.toString(),bval);
				}

				return ret;
			}
		}
	}
}
