package cro.animation;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Plays an 8-frame vertical strip downloaded from the server, advancing frames on its own thread
 * while the canvas is visible.
 */
public class AnimationCanvas extends Canvas implements Runnable
{        

	//string for downloading the png animation
	String stripUrl="http://203.0.113.10/~user/satellite/tmp/4321/sat.png";
	Image preview;
	private int resolution;

	private Form messageForm;//messages displayed to the user (Network error, Unable to read data)

	// Creates a new random value for making unique file names (on server)
	public Random random;
	public int randomValue;
	public String randomText;

	private int canvasWidth;
	private int canvasHeight;

	// request URL for the animation frames
	public String requestUrl;

	// downloading messages
	static private String downloadingText = "Files are downloading ... \n Please wait a moment...  \n";
	private Form downloadForm; 

	// system
	private Display display;

	// persistent storage, currently only with sizeSetting and resolutionSetting

	private final String appName = "Satellite";
	private RecordStore recordStore;  

	/**
	 * Read from the same record store as Satellite. Without a valid record they stay 0, which
	 * means small size and low resolution.
	 */
	public byte sizeSetting;
	public byte resolutionSetting;

	// HTTP user agent
	public String userAgent;

	// settings
	static final int FRAMES = 8; // always 8 frames
	static final int FRAME_DELAY = 180; // milliseconds
	static final int LAST_FRAME_DELAY = 3000; // milliseconds
	/**
	 * Horizontal position of each frame, in 1/1024 of widthSlack; only indexes 0..FRAMES-1 are
	 * read. With all zeros the frame never moves. For example, 512 with a slack of 40 px gives
	 * 512*40>>10 = 20 px.
	 */
	final static int[] OFFSETS  = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }; 

	// components
	Image frameImage = null;
	int frameWidth = 0;
	int frameHeight = 0;
	int currentFrame = 0;
	int widthSlack = 0;
	boolean running = false;
	Thread animationThread = null;

	public AnimationCanvas(Display display, Form messageForm) {
		this.display = display;
		this.messageForm = messageForm;
	}

	/**
	 * Called each time the canvas becomes visible. The strip is fetched only on the first showing,
	 * because frameImage is set after that. On any failure it shows messageForm and returns
	 * without starting the animation thread.
	 */
	protected void showNotify() {

		if (frameImage == null) {
			try {

				try {      	
					// Must finish first because it sets randomText, which names the server folder
					// holding the strip.
					requestFrames();
				}
				catch (Exception e) {
					System.out.println(e.toString());
				}

				stripUrl="http://203.0.113.10/~user/satellite/tmp/" + randomText + "/sat.png";


				if((frameImage = loadImage(stripUrl)) != null) {  
					// Animation canvas size is frame width
					frameWidth = frameImage.getWidth();
				}    		  

				// Animation canvas size is frame height
				frameHeight = frameImage.getHeight() / FRAMES;

			}

			catch (Exception e) {
				display.setCurrent(messageForm);
				return;
			}
		}
		// Prepare frame slide
		widthSlack = getWidth() - frameWidth;

		// Start the animation thread
		running = true;
		// Each showing restarts the animation from frame 0.
		currentFrame = 0;
		(animationThread = new Thread(this)).start();
	}

	/**
	 * The loop in run() ends after its current sleep, as does the loop of a thread that a later
	 * showNotify replaced.
	 */
	protected void hideNotify() {
		// Stop the animation thread
		running = false;
	}

	private Screen showDownload() {

		if (downloadForm == null) {
			downloadForm = new Form("Downloading ...");
			downloadForm.append(downloadingText);
		} 
		display.setCurrent(downloadForm);

		return downloadForm;
	}

	public void run() {
		try {
			while (running && animationThread == Thread.currentThread()) {
				// If last frame, then wait longer
				Thread.sleep( currentFrame == (FRAMES-1) ? LAST_FRAME_DELAY : FRAME_DELAY);
				// Next frame, repeat animation
				int prevFrame = currentFrame;
				currentFrame = (currentFrame + 1) % FRAMES;
				// Calculate horisontal movement slack
				int s = OFFSETS[prevFrame];
				int e = OFFSETS[currentFrame];
				// s and e are ordered so the repaint width, frameWidth + e - s, is never less than
				// frameWidth. The repaint then covers both the old and the new position.
				if(OFFSETS[prevFrame] > OFFSETS[currentFrame]) {
					s = OFFSETS[currentFrame];
					e = OFFSETS[prevFrame];
				}
				s = s * widthSlack  >> 10;
				e = e * widthSlack  >> 10;
				// Repaint only vacant areas, a rectangle on the right in the new
				// and a rectangle on the left on the old spot: repaint(start, width)
				repaint(s, 0, frameWidth+e-s,  frameHeight);
			}
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Draws only the current frame: the strip is shifted up by currentFrame × frameHeight and
	 * clipped to one frame. For example, frame 3 of 200 px frames is drawn at y = -600.
	 */
	public void paint(Graphics g) {
		// Clear the canvas
		g.setColor(0xFFFFFF);
		// The whole canvas is cleared first so nothing from a previous frame position remains.
		g.fillRect(0, 0, getWidth(), getHeight());
		// Move origin according to calculated frame animation offset   			              	
		g.translate((OFFSETS[currentFrame] * widthSlack) >> 10, 0);
		// Clip at current frame pos
		g.clipRect(0, 0, frameWidth, frameHeight);
		// Paint the frame sequently
		if (frameImage != null)
			g.drawImage(frameImage, 0, -(currentFrame*frameHeight), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Reads the whole resource, then decodes it. Network errors throw IOException, and undecodable
	 * data makes Image.createImage throw IllegalArgumentException.
	 */
	private Image loadImage(String url) throws IOException {

		Image img = null;

		ContentConnection imgConn = null;
		DataInputStream is = null;
		imgConn = (ContentConnection)Connector.open(url);

		try {
			is = imgConn.openDataInputStream();
			int length = (int)imgConn.getLength();
			byte[] data = null;

			if (length == -1) {

				ByteArrayOutputStream output = new ByteArrayOutputStream();
				int ch;
				while((ch = is.read()) != -1) {
					output.write(ch);
				}
				data = output.toByteArray();
				output.close();

			} else {
				data = new byte[length];
				is.readFully(data);
			}

			img = Image.createImage(data, 0, data.length);
		} finally {
			if(is != null) {
				is.close();
			}
			if (imgConn != null) {
				imgConn.close();
			}
		}

		return img;	
	}

	/**
	 * Loads the settings, then asks the server to render FRAMES frames into a folder named by a
	 * fresh random number. The reply body is read to its end.
	 */
	private void requestFrames() throws IOException {

		openRecordStore();

		loadSettings();

		closeRecordStore();

		String configuration = System.getProperty("microedition.configuration");
		String profiles = System.getProperty("microedition.profiles");
		String platform = System.getProperty("microedition.platform");
		String locale = System.getProperty("microedition.locale");
		String encoding = System.getProperty("microedition.encoding"); 

		userAgent = 
			"Platform/" + platform +
			" Profile/" + profiles +
			" Configuration/" + configuration +
			" Content-Language/" + locale +
			" Encoding/" + encoding;

		//get screen width

		Canvas canvas = new SizeCanvas();

		canvasWidth =canvas.getWidth();
		canvasHeight =canvas.getHeight();

		if (sizeSetting == 0) {
			canvasWidth = canvasWidth/2;
			canvasHeight = canvasHeight/2;
		}
		if (resolutionSetting == 0) {
			resolution=8;
		}
		else { if (resolutionSetting == 1)
			resolution=16;	
		else { if (resolutionSetting == 2) 
			resolution =32;	
		}
		}

		//Creates a new random value for making unique file names (on server)
		random = new Random();
		// Both factors are non-negative, so the value lies in 0..14,386,801 and never overflows.
		randomValue = (random.nextInt() >>> 1) % 12000 * ((random.nextInt() >>> 1) % 1200); 
		randomText=Integer.toString(randomValue);

		HttpConnection conn = null;
		InputStream in = null;

		// request images from the server
		requestUrl = "http://203.0.113.10/~user/satellite/satellite1_png.php?param=1" +
		"&width=" + canvasWidth + 
		"&height=" + canvasHeight +
		"&random=" + randomText +
		"&number=" + FRAMES +
		"&resolution=" + resolution;

		try {

			conn = (HttpConnection) Connector.open(requestUrl);
			conn.setRequestMethod(HttpConnection.GET);
			conn.setRequestProperty("User-Agent",userAgent);
			// Only an HTTP 200 reply is read.
			if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
				in = conn.openInputStream();
				int len = (int)conn.getLength();
				if( (len != -1) || (len < 0)) {

					ByteArrayOutputStream bas = new ByteArrayOutputStream();
					byte[] buffer = new byte[1000];
					int br;

					while ((br = in.read(buffer)) != -1) {

						bas.write(buffer, 0, br);

					}
					bas.close();
				}
				else {
					messageForm.append("Unable to read data");
				}
			}
		} catch (Exception e) {
			messageForm.append("Network error");
		} finally {
			// A failing close() is the only way this method throws back to showNotify.
			if(in!=null)
				in.close();
			if(conn!=null)
				conn.close();
		}  	    
	}

	void openRecordStore() {
		try {
			// the second parameter indicates that the record
			// store should be created if it does not exist
			recordStore = RecordStore.openRecordStore(appName, true);
		} catch (RecordStoreException ex) {

			recordStore = null;

		}
	}

	void loadSettings() {
		if (recordStore != null) {
			try {
				// the method getRecord returns the record as a byte
				// array; how it is interpreted depends on the class
				// that is saved
				byte[] record = recordStore.getRecord(1);
				if (record.length == 2) { // check if size is correct
					sizeSetting = record[0];
					resolutionSetting = record[1];

				}
			} catch (RecordStoreException ex) { }
		}
	}

	void closeRecordStore() {
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
				recordStore = null;
			} catch (RecordStoreException ex) {
			}
		}
	}
}
