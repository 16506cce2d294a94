/*
 * Exercises the message library over loopback sockets. Pairs of baseconnections made by pair()
 * check how tables of byte values cross the wire, sent as key ids or inline, and how size limits
 * are enforced. connect() starts a basefileserver and a basemultiplex to check request and reply
 * routing between baseuniplex subscribers, image download into ccImageCanvas, and disconnect when
 * the server goes away. Tests keep the server and multiplex in fields so close() shuts both after
 * each test. The class timeout runs each test on a separate thread and fails it after sixty
 * seconds.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.MediaTracker;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Hashtable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The message library over sockets on 127.0.0.1, against the files server stand-in in stubs/.
 */
@Timeout(value=60, threadMode=Timeout.ThreadMode.SEPARATE_THREAD)
class baseTest {
	/**
	 * The path is relative, so tests must run from the project folder. The test reads this file
	 * directly for the expected bytes, and basefileserver serves it through its file URL.
	 */
	static final File IMAGE=new File("applet/binshapelogo.gif");

	basefileserver server;
	basemultiplex mux;

	@AfterEach
	void close() throws IOException {
		// Null checks cover tests that never connect or set mux. Closing server's ServerSocket
		// makes basefileserver's accept loop end with an IOException.
		if(mux!=null) mux.close();
		if(server!=null) server.server.close();
	}

	// a connected pair of baseconnections, the first sending without delay
	static baseconnection[] pair() throws IOException {
		// Port zero lets the system pick a free port. With a backlog of one, the client can
		// connect before accept is called.
		ServerSocket listen=new ServerSocket(0,1,InetAddress.getByName("127.0.0.1"));
		Socket a=new Socket("127.0.0.1",listen.getLocalPort());
		baseconnection[] both={ new baseconnection(a), new baseconnection(listen.accept()) };
		// Only the listener is closed; the two accepted sockets stay connected.
		listen.close();
		both[0].setForceDelay(0);
		return both;
	}

	static Hashtable table() {
		Hashtable t=new Hashtable();
		// A 200-character key and a byte array holding 0, -1, 127 and -128 test long keys and raw
		// bytes. Values come back as byte arrays whatever type was sent, which is why assertWhole
		// wraps strings in new String.
		t.put("k".repeat(200),"two hundred");
		t.put("short",new byte[] { 0, -1, 127, -128 });
		t.put("größe","3");	// more bytes than chars
		return t;
	}

	static void assertWhole(Hashtable got) {
		assertEquals(3,got.size());
		assertEquals("two hundred",new String((byte[])got.get("k".repeat(200))));
		assertArrayEquals(new byte[] { 0, -1, 127, -128 },(byte[])got.get("short"));
		assertEquals("3",new String((byte[])got.get("größe")));
	}

	@Test
	void aTableArrivesWholeAndIdKeyed() throws IOException {
		baseconnection[] c=pair();
		c[0].send(table());
		assertWhole(c[1].recieve());
		c[0].send(table());
		assertWhole(c[1].recieve());
		// Both sends use the same three keys, so the counts stay at 3 rather than 6: the test
		// expects each key to become a token once and then be reused.
		assertEquals("3",c[0].getstats().get("outgoing.tokens"));
		assertEquals("3",c[1].getstats().get("incoming.tokens"));
		// None of these keys had to be sent inline.
		assertEquals("0",c[0].getstats().get("inline.key.packets.sent"));
		// An empty table still makes a packet and arrives as an empty table.
		c[0].send(new Hashtable());
		assertEquals(0,c[1].recieve().size());
	}

	@Test
	void idsInUseAreNotGivenOutAgain() throws IOException {
		baseconnection[] c=pair();
		// nine tables of 8192 new keys need more than the 65536 ids, so the ninth starts anew
		Hashtable[] tables=new Hashtable[9];
		for(int t=0; t<tables.length; t++) {
			tables[t]=new Hashtable();
			for(int k=0; k<8192; k++) {
				tables[t].put(t+"."+k,"v");
			}
			c[0].send(tables[t]);
			assertTrue(tables[t].keySet().equals(c[1].recieve().keySet()),"table "+t);
		}
		// Resending the first table after the ids ran out checks that its keys still arrive whole.
		// reset.n records the single reset.
		c[0].send(tables[0]);
		assertTrue(tables[0].keySet().equals(c[1].recieve().keySet()),"the first table again");
		assertEquals("1",c[0].getstats().get("reset.n"));
	}

	@Test
	void moreKeysThanMaxtokensGoInlineAndOversizePacketsAreRefused() throws IOException {
		baseconnection[] c=pair();
		// With maxtokens at 2, a three-key table is expected to go out as one packet with inline
		// keys and no tokens.
		c[0].setmaxtokens(2);
		c[0].send(table());
		assertWhole(c[1].recieve());
		assertEquals("1",c[0].getstats().get("inline.key.packets.sent"));
		assertEquals("0",c[0].getstats().get("outgoing.tokens"));

		c[0].setpackmax(10);
		Hashtable big=new Hashtable();
		big.put("k",new byte[8]);	// 8 value bytes, but 16 with the packet's header
		assertThrows(IOException.class,() -> c[0].send(big));

		// the receiver skips a packet over its packmax and goes on with the next
		c[1].setpackmax(10);
		// The sender's limit is raised so big goes out, 16 bytes against the receiver's 10.
		// recieve must drop it and return small.
		c[0].setpackmax(262144);
		c[0].send(big);
		Hashtable small=new Hashtable();
		small.put("s","1");
		c[0].send(small);
		assertEquals("1",new String((byte[])c[1].recieve().get("s")));
	}

	// a basemultiplex connected to a fresh stand-in
	baseuniplex connect() throws IOException {
		// Port zero here too; the chosen port is read back from server.server.
		server=new basefileserver(0);
		server.start();
		Hashtable init=new Hashtable();
		init.put("command","connect");
		mux=new basemultiplex("127.0.0.1",server.server.getLocalPort(),init);
		mux.setForceDelay(0);
		baseuniplex uniplex=mux.getuniplex();
		mux.start();
		return uniplex;
	}

	@Test
	void aRequestGetsItsOwnReplyWhileAnotherSubscriberSeesIt() throws Exception {
		baseuniplex asker=connect();
		// A second subscriber on the same multiplex, used to check that a reply also reaches
		// subscribers other than the requester.
		baseuniplex other=mux.getuniplex();
		Hashtable req=new Hashtable();
		req.put("command","getfile");
		req.put("url",IMAGE.toURI().toString());
		// a reply that comes in while another request waits stays for its own requester
		Hashtable early=new Hashtable();
		early.put("command","getfile");
		early.put("url",IMAGE.toURI().toString());
		early.put("msg.id","early");
		asker.send("files",early);
		// request puts a msg.id into req, which is read back next, and returns the reply that
		// carries it.
		Hashtable reply=asker.request("files",req);
		String id=(String)req.get("msg.id");
		// Reply values are byte arrays, so the id is compared as text.
		assertEquals(id,new String((byte[])reply.get("msg.id")));
		assertEquals("files",new String((byte[])reply.get("source")));
		assertArrayEquals(Files.readAllBytes(IMAGE.toPath()),(byte[])reply.get("url.data"));
		// assertSame: the other subscriber gets the very same Hashtable object.
		assertSame(reply,other.waitforid(id));
		// The early reply must still be held for its own id. The ten-second preemptive timeout
		// fails the test if waitforid blocks instead.
		assertTimeoutPreemptively(Duration.ofSeconds(10),() -> asker.waitforid("early"));
	}

	@Test
	void downloadImageSetsTheImageAndTurnsErrorIntoIOException() throws Exception {
		baseuniplex uniplex=connect();
		// The canvas is 100 by 300, and the test expects the downloaded image at exactly that
		// size.
		ccImageCanvas canvas=new ccImageCanvas(new Applet(),new Dimension(100,300),"static3d");
		canvas.downloadImage(IMAGE.toURI().toString(),uniplex);
		// The image loads asynchronously, so MediaTracker waits for it before its size is read.
		MediaTracker track=new MediaTracker(canvas);
		track.addImage(canvas.img,0);
		track.waitForAll();
		assertEquals(100,canvas.img.getWidth(null));
		assertEquals(300,canvas.img.getHeight(null));

		// For a missing file, basefileserver replies with command error, which downloadImage must
		// turn into an IOException.
		assertThrows(IOException.class,() -> canvas.downloadImage(new File("applet/missing.gif").toURI().toString(),uniplex));
	}

	@Test
	void subscribersGetDisconnectWhenTheServerCloses() throws Exception {
		// A bare ServerSocket plays the server here, so the test decides when the connection
		// closes.
		ServerSocket listen=new ServerSocket(0,1,InetAddress.getByName("127.0.0.1"));
		Hashtable init=new Hashtable();
		init.put("command","connect");
		mux=new basemultiplex("127.0.0.1",listen.getLocalPort(),init);
		baseuniplex uniplex=mux.getuniplex();
		mux.start();
		Socket peer=listen.accept();
		// The multiplex's initial packet is read first, so the close comes after the handshake.
		new baseconnection(peer).recieve();
		peer.close();
		listen.close();
		Hashtable gone=uniplex.waitforcommand("null","disconnect");
		// The disconnect packet is expected to carry basemultiplex.bounce set to true.
		assertEquals("true",new String((byte[])gone.get("basemultiplex.bounce")));
		// The connection's writer thread must end within five seconds once the peer has gone.
		Thread writer=mux.getbase().writer;
		writer.join(5000);
		assertFalse(writer.isAlive(),"the connection's writer ends with it");
	}
}
