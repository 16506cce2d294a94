import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;

/**
 * STAND-IN for the server that basemultiplex(host, port, initpack) connects to, which can't be had
 * here. It listens on 127.0.0.1, speaks the wire format of baseconnection, takes each client's
 * initial packet and answers "files" requests with command "getfile": it reads the bytes at the
 * request's "url" and replies with the request's "msg.id", source "files" and the bytes as
 * "url.data", or with command "error" when the URL can't be read. Other packets are ignored.
 * usage: java basefileserver [port]	(default 8124)
 */
public class basefileserver extends Thread {
	ServerSocket server;

	public basefileserver(int port) throws IOException {
		server=new ServerSocket(port,50,InetAddress.getByName("127.0.0.1"));
	}

	public static void main(String[] args) throws IOException {
		basefileserver s=new basefileserver(args.length>0?Integer.parseInt(args[0]):8124);
		System.out.println("basefileserver listening on 127.0.0.1:"+s.server.getLocalPort());
		s.start();
	}

	// connections may come one after another, each served on its own thread
	public void run() {
		try {
			while(true) {
				final Socket sock=server.accept();
				new Thread() {
					public void run() {
						serve(sock);
					}
				}.start();
			}
		} catch(IOException e) {
			System.err.println("basefileserver: "+e);
		}
	}

	void serve(Socket sock) {
		try {
			baseconnection conn=new baseconnection(sock);
			System.out.println("initial packet: "+basemultiplex.tostringtable(conn.recieve()));
			while(true) {
				Hashtable req=conn.recieve();
				if(!"files".equals(text(req,"target")) || !"getfile".equals(text(req,"command"))) {
					continue;
				}
				Hashtable reply=new Hashtable();
				reply.put("msg.id",req.get("msg.id"));
				reply.put("source","files");
				try {
					reply.put("url.data",read(text(req,"url")));
					reply.put("command","getfile");
				} catch(Exception e) {
					reply.put("command","error");
					reply.put("error",e.toString());
				}
				conn.send(reply);
			}
		} catch(IOException e) {
			System.out.println("basefileserver: connection ended: "+e);
		}
	}

	static String text(Hashtable h, String key) {
		Object v=h.get(key);
		return v==null?null:new String((byte[])v);
	}

	static byte[] read(String url) throws IOException {
		InputStream in=new URL(url).openStream();
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		byte[] buf=new byte[8192];
		int n;
		while((n=in.read(buf))>0) {
			out.write(buf,0,n);
		}
		in.close();
		return out.toByteArray();
	}
}
