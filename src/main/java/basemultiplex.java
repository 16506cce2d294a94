import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Connect mode owns the socket and a baseconnection. Client mode subscribes to another multiplexer
 * and forwards its sends to it.
 */
public class basemultiplex extends Thread {
	public static int tries=15;

	private baseconnection base; // only used in connectmode

	private Hashtable initpack;

	private Vector subs=new Vector();

	private Socket sock;
	private baseuniplex unx; // used in client mode only

	public static final int Get_Out_Of_My_Code=105;

	private basemultiplex mux; // used in client mode only

	private boolean connectMode=true;

	/**
	 * the id generator for this class, see static method getpin
	 */
	private static int cnt;

	//Connects to the given host and sends the initial packet
	public basemultiplex(String host, int port, Hashtable pk)
			throws IOException {
		sock=new Socket(host,port);
		base=new baseconnection(sock);
		initpack=pk;
		System.err.println("initpack="+initpack);
		// The initial table goes out before run is started. If it can't, the socket and the
		// connection's writer are let go.
		try {
			base.send(initpack);
		} catch(IOException e) {
			sock.close();
			base.writer.interrupt();
			throw e;
		}
	}

	public basemultiplex(basemultiplex m) {
		mux=m;
		unx=mux.getuniplex();
		connectMode=false;
	}

	public void run() {
		try {
			if(connectMode) {
				while(true) {
					insertpack(base.recieve());
				}
			}
			
			while(true) {
				Hashtable next=unx.waitfornext();
				// Bounced packets are local only. Skipping them keeps them from being delivered a
				// second time.
				if(!determineBounce(next)) {
					insertpack(next);
				}
			}
		} catch(Throwable e) {
			System.err.println("Error in basemultiplex thread: "+e);
			// Any failure is reported to subscribers as a local disconnect packet. makecorrect
			// turns the error into bytes.
			Hashtable err=new Hashtable();
                        err.put("command","disconnect");
                        err.put("error",e);
			err.put("source","null");
			bounce(err);
		}
	}

	public void close() {
		// Each step is guarded alone: sock is null in client mode and unx is null in connect mode.
		try {
			sock.close();
		} catch(Throwable e) {
		}

		try {
			unx.close();
		} catch(Throwable e) {
		}

		try {
			stop();
		} catch(Throwable e) {
		}

		subs.removeAllElements();
	}

	public void send(Hashtable pk) throws IOException {
		if(connectMode) {
			base.send(pk);
		} else {
			mux.send(pk);
		}
	}

	/*
	 * Set a the delay in milliseconds of the delay between
	 * packet send operations.
	 * The default is 400
	 * Note that this has global effects on the connection, not
	 * just the current operation, effecting inline as well as normal
	 * operations, and including those not yet sent but still in the pipeline.
	 */
	public void setForceDelay(int fd) {
		// Has no effect in client mode.
		if(connectMode) {
			base.setForceDelay(fd);
		}
	}

	/**
	 * Static and synchronized, so ids are unique across all instances: "p0", "p1", ...
	 */
	public static synchronized String getpin() {
		return "p"+cnt++;
	}

	public baseuniplex getuniplex() {
		baseuniplex ret=new baseuniplex(this);
		subs.addElement(ret);
		return ret;
	}

	private synchronized void insertpack(Hashtable ht) {
		for(int i=0; i<subs.size(); i++) {
			baseuniplex sub=(baseuniplex)subs.elementAt(i);
			if(sub.isactive()) {
				sub.insertpack(ht);
			} else {
				subs.removeElement(sub);
				// Steps back because removal shifts the next subscriber into slot i.
				i--;
			}
		}
	}

	public boolean determineBounce(Hashtable ht) {
		try {
			if(new String((byte[])ht.get("basemultiplex.bounce")).equalsIgnoreCase("true")) {
				return true;
			}
		} catch(Throwable e) {}
		
		return false;
	}

	public void bounce(Hashtable ht) {
		ht.put("basemultiplex.bounce","true");

		// Values become byte[] so bounced packets look like received ones. They are never sent
		// over the connection.
		makecorrect(ht);
		insertpack(ht);
	}
	
	public static void makecorrect(Hashtable ht) {
		Enumeration keys=ht.keys();
		while(keys.hasMoreElements()) {
			Object key=keys.nextElement();
			Object val=ht.get(key);
			if(!(val instanceof byte[])) {
				ht.put(key,val.toString().getBytes());
			}
		}
	}

	public static Hashtable tostringtable(Hashtable ht) {
		Hashtable nht=new Hashtable();
		Enumeration keys=ht.keys();
		while(keys.hasMoreElements()) {
			String nxt=(String)keys.nextElement();
			Object obj=ht.get(nxt);
			if(obj instanceof byte[]) {
				nht.put(nxt,new String((byte[])obj));
			} else {
				nht.put(nxt,obj.toString());
			}
		}

		return nht;
	}

	public static Hashtable extractsub(String name, Hashtable ht) {
		Hashtable ret=new Hashtable();
		Enumeration keys=ht.keys();
		while(keys.hasMoreElements()) {
			String key=(String)keys.nextElement();
			if(key.startsWith(name+".")) {
				// For example, name "a" and key "a.b.c" give "b.c".
				ret.put(key.substring(name.length()+1,key.length()),ht.get(key)); 
			}
		}
		return ret;
	}

	public baseconnection getbase() {
		if(connectMode) {
			return base;
		} else {
			return mux.getbase();
		}
	}
}
