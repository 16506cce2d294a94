import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Per-subscriber queue filled by basemultiplex.insertpack.
 */
public class baseuniplex {
	basemultiplex main;

	Vector queue=new Vector();

	boolean active=true;

	public baseuniplex(basemultiplex b) {
		main=b;
	}

	public void send(String target, Hashtable pk) throws IOException {
		// Adds to the caller's table in place.
		pk.put("target",target);
		main.send(pk);
	}

	public Hashtable request(String target, Hashtable pk) throws IOException {
		pk.put("target",target);
		String mid=basemultiplex.getpin();
		pk.put("msg.id",mid);
		main.send(pk);

		return waitforid(mid);
	}

	/*
	 * blocks until a new packet is available and returns it
	 */
	public synchronized Hashtable waitfornext() {
		while(true) {
			if(queue.size()>0) {
				Hashtable ht=(Hashtable)queue.elementAt(0);
				queue.removeElementAt(0);
				return ht;
			}
			try {
				wait();
			} catch(InterruptedException e) {
			}
		}
	}

	/**
	 * Packets that don't match stay queued, for other waiters and waitfornext. Spec values must be
	 * Strings and packet values byte[].
	 */
	public synchronized Hashtable waitforpack(Hashtable specs) {
		//Returns when it finds a pack with all the same keys and equal values
		int next=0;
		while(true) {
			Hashtable pack;
		
			if(queue.size()>next) {
				pack=(Hashtable)queue.elementAt(next);
				next++;
			} else {
				// after a wait the queue may have changed, so it is looked through again
				next=0;
				try {
					wait();continue;
				} catch(InterruptedException e) {
					continue;
				}
			}

			boolean pass=true;
			Enumeration keys=specs.keys();
			while(keys.hasMoreElements()) {
				String key=(String)keys.nextElement();
				if(!(pack.containsKey(key))) {
					pass=false;
					break;
				}
		
				if(!new String((byte[])pack.get(key)).equals((String)specs.get(key))) {
					pass=false;
					break;
				}
	
			}
			if(pass) {
				queue.removeElementAt(next-1);
				return pack;
			}
		}
	}

	public Hashtable waitforid(String id) {
		Hashtable h=new Hashtable();
		h.put("msg.id",id);
		return waitforpack(h);
	}

	public Hashtable waitforsource(String source) {
		Hashtable h=new Hashtable();
		h.put("source",source);
		return waitforpack(h);
	}

	public Hashtable waitforcommand(String source, String command) {
		Hashtable h=new Hashtable();
		h.put("source",source);
		h.put("command",command);
		return waitforpack(h);
	}

	public synchronized void insertpack(Hashtable h) {
		queue.addElement(h);
		// notifyAll, since several waiters may be matching different specs.
		notifyAll();
	}

	public void close() {
		// Only marks the queue. The multiplexer drops it on its next delivery.
		active=false;
	}

	public boolean isactive() {
		return active;
	}

	public void bounce(String n, Hashtable ht) {
		ht.put("source",n);
		main.bounce(ht);
	}
}
