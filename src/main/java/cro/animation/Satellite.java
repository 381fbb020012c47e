/*
 * Shows satellite weather pictures fetched over HTTP, reached from a main menu that also leads to
 * settings, help and about forms. commandAction is the listener for every screen built here and
 * dispatches on which screen and which command fired. Last Image runs run() on a new thread:
 * requestAnimation sends a sized request carrying a random number, then loadImage fetches a PNG
 * from a path built from that same number. Animation is handed to AnimationCanvas. The size and
 * resolution choices live in record 1 of a record store that startApp opens and destroyApp closes.
 */
package cro.animation;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Satellite extends MIDlet implements CommandListener, Runnable {
	
	String animationUrl  = "http://203.0.113.10/~user/croweather/demo/8s.png";

	Command exitCommand;

	private Ticker copyrightTicker = new Ticker("Satellite 1.0.0 - All satellite images used are copyrighted by EUMETSAT");
	private Ticker aboutTicker = new Ticker("Satellite 1.0.0 (build 004)");
	static private String downloadingText = "Files are downloading ... \n Please wait a moment...  \n";
	private Form downloadForm; //notifying the user that files are downloading     

	private Form animationForm;

	Image icon ;

	private final String appName = "Satellite";

	private RecordStore recordStore;  
	/**
	 * Index of the chosen size choice; 0 halves the requested width and height, any other value
	 * keeps the full canvas size.
	 */
	public byte sizeSetting;
	/**
	 * Index of the chosen resolution choice; 0, 1 and 2 request 8, 16 and 32, and together with
	 * sizeSetting it forms the two bytes of record 1.
	 */
	public byte resolutionSetting;

	// settings form
	private Form settingsForm;
	private ChoiceGroup sizeGroup;
	private ChoiceGroup resolutionGroup;

	// settings form commands
	private Command saveCommand;

	private Display display;

	// main menu items
	private List mainMenu;
	/**
	 * Positions matter, since commandAction switches on the selected index 0 to 4 in this order.
	 */
	private String[] menuItems = {"Animation", "Last Image", "Settings", "Help", "About"};

	// main menu commands
	private Command exitListCommand;
	private Command selectCommand;

	// application modes
	public int mode;
	/**
	 * Stays 0 until the first Get; after that, choosing Animation refills animationForm directly
	 * instead of calling showAnimationMenu.
	 */
	public int getPressed;

	// general purpose alert used for notifying the user
	private Alert alert;

	// general back command
	private Command backCommand;

	// about form
	private Form aboutForm;
	private static String aboutText = "Satellite 1.0.0\nExample Faculty\nExample Street 1, 00000 Example City\ntel:+000 0 0000000\nfax:+000 0 0000000\ne-mail:  author.one@mail.example\nURL: http://apps.example/~user/satellite\n\n"; 
	private static String authorsText = "AUTHOR:\nAuthor One\nAuthor Two\nAuthor Three\n\ne-mail:\nauthor.one@mail.example\nauthor.two@mail.example\nauthor.three@mail.example\n\nSpecial thanks to Tester One for testing the application on mobile device P900.\n";

	// Creates a new random value for making unique file names (on server)
	public Random random;
	/**
	 * Set in requestAnimation; randomText is its decimal text and is used both in the request
	 * query and in the image path that run() loads afterwards.
	 */
	public int randomValue;
	public String randomText;

	/**
	 * Requested picture size, taken from SizeCanvas and possibly halved in requestAnimation.
	 */
	private int canvasWidth;
	private int canvasHeight;
	private int resolution;

	private Form imageForm;
	public String imageUrl ;
	Image satelliteImage=null;

	private Thread downloadThread;
	public Thread thread;

	public AnimationCanvas animation;
	private Command getCommand;

	// help form
	private static String helpText = "Application 'Satellite' offers an overview of the current weather situation over Europe via satellite images.\n" +
	"It is possible to see an animation for the previous 4 hours or just the last satellite image.\n" +
	"\nAll satellite images used are copyrighted by EUMETSAT.\n" +
	"\nNOTE: Timestamp on the images is in UTC (GMT).";
	private Form helpForm;

	// HTTP user agent
	public String userAgent;

	/**
	 * Builds commands and imageForm only; display is not fetched until startApp, so nothing here
	 * may show a screen.
	 */
	public Satellite() {


		// commands
		exitCommand = new Command("Exit", Command.EXIT, 1);
		exitListCommand = new Command("Exit", Command.EXIT, 2);
		selectCommand = new Command("Select", Command.OK, 1);
		getCommand=new Command("Get", Command.OK, 1);
		backCommand = new Command("Back", Command.BACK, 1);

		alert = new Alert("Postavke");
		imageForm = new Form("");
		imageForm.setTicker(copyrightTicker);
		backCommand = new Command("Back", Command.BACK, 1);
		imageForm.addCommand(backCommand);
		imageForm.setCommandListener(this); 
		saveCommand = new Command("Save", Command.OK, 1);   

	}  

	/**
	 * Defaults of 1 are set before loading, so a missing or wrongly sized record leaves normal
	 * size and medium resolution. display must be fetched before openRecordStore because its
	 * failure alert needs it, and saveSettings right after loading makes sure record 1 exists for
	 * later saves.
	 */
	protected void startApp() throws MIDletStateChangeException {
		sizeSetting = 1;
		resolutionSetting = 1;
		mode = 0;

		display = Display.getDisplay(this);
		openRecordStore();


		loadSettings();

		saveSettings();


		showMainMenu();
	}

	/**
	 * Built once and reused; every later call only shows it again.
	 */
	public Screen showDownload() {

		if (downloadForm == null) {
			downloadForm = new Form("Downloading ...");
			downloadForm.setTicker(copyrightTicker);
			downloadForm.append(downloadingText);
			downloadForm.setCommandListener(this);
		} 
		display.setCurrent(downloadForm);
		return downloadForm;
	}

	private Screen showAnimationMenu() {
		if (animationForm == null) {
			animationForm = new Form("");
			animationForm.addCommand(getCommand);
			animationForm.addCommand(backCommand);
			animationForm.setTicker(copyrightTicker);
			animationForm.append("Press get and wait while all images download.");
			animationForm.setCommandListener(this);
		} 

		display.setCurrent(animationForm);
		return animationForm;
	}
	/**
	 * An IMPLICIT list delivers List.SELECT_COMMAND on selection, which commandAction treats the
	 * same as selectCommand.
	 */
	private Screen showMainMenu() {
		if (mainMenu == null) {
			mainMenu = new List("Satellite", Choice.IMPLICIT, menuItems, null);
			mainMenu.addCommand(selectCommand);
			mainMenu.addCommand(exitListCommand);
			mainMenu.setCommandListener(this);
		}

		display.setCurrent(mainMenu);

		return mainMenu;

	}

	private Screen showSettings() {
		if (settingsForm == null) {

			settingsForm = new Form("Settinge");

			sizeGroup = new ChoiceGroup("Size:", Choice.EXCLUSIVE);  
			sizeGroup.append("small", null);
			sizeGroup.append("normal", null);
			settingsForm.append(sizeGroup);

			resolutionGroup = new ChoiceGroup("Resolution:", Choice.EXCLUSIVE);  
			resolutionGroup.append("low", null);
			resolutionGroup.append("medium", null);
			resolutionGroup.append("high", null);
			settingsForm.append(resolutionGroup);

			settingsForm.append("----------\n");		
			settingsForm.append("Description:\n");
			settingsForm.append("Data download will be faster if using size 'small' and resolution 'low'.\n\n");

			settingsForm.addCommand(backCommand);
			settingsForm.addCommand(saveCommand);		
			settingsForm.setCommandListener(this);
		}

		// Both settings must be valid indices, 0 to 1 for size and 0 to 2 for resolution, or
		// setSelectedIndex throws; loadSettings copies the stored bytes without checking their
		// range.
		sizeGroup.setSelectedIndex(sizeSetting, true);
		resolutionGroup.setSelectedIndex(resolutionSetting, true);
		display.setCurrent(settingsForm);

		return settingsForm;

	}

	private Screen showHelp() {
		if (helpForm == null) {
			helpForm = new Form("Help");
			helpForm.addCommand(backCommand);
			helpForm.setTicker(copyrightTicker);
			helpForm.append(helpText);
			helpForm.setCommandListener(this);
		} 

		display.setCurrent(helpForm);
		return helpForm;
	}

	private Screen showAbout() {
		// About    
		if (aboutForm == null) {
			aboutForm = new Form("");

			aboutForm.setTicker(aboutTicker);
			aboutForm.addCommand(backCommand);
			Image img;
			try{
				// Loaded from the application's own resources; on IOException the form is built
				// without the picture.
				img = Image.createImage("/fer.png");
				aboutForm.append(img);
			}catch (IOException e) {

			}

			aboutForm.append(aboutText);
			aboutForm.append(authorsText);
			aboutForm.setCommandListener(this);
		}

		display.setCurrent(aboutForm);

		return aboutForm;


	} 

	/**
	 * Runs on the thread started for Last Image, so the network waits below do not block
	 * commandAction.
	 */
	public void run() {

		showDownload();
		display.setCurrent(downloadForm);

		if (imageForm.size() > 0) {
			for (int i = 0; i < imageForm.size(); i++) {
				imageForm.delete(i);
			}
		}
		if (imageForm.size() > 0) {
			for (int i = 0; i < imageForm.size(); i++) {
				imageForm.delete(i);
			}
		}
		if (imageForm.size() > 0) {
			for (int i = 0; i < imageForm.size(); i++) {
				imageForm.delete(i);
			}
		}
		if (imageForm.size() > 0) {
			for (int i = 0; i < imageForm.size(); i++) {
				imageForm.delete(i);
			}
		}
		try {      	
			// Must run before the path below is built, because it sets randomText; if it throws,
			// randomText keeps its earlier value, which is null on the first run and then appears
			// as the text "null" in the path.
			requestAnimation();
		}
		catch (Exception e) {
			System.out.println(e.toString());
		}

		imageUrl = "http://203.0.113.10/~user/satellite/tmp/" + randomText + "/8.png";
		try{
			// loadImage either returns an image or throws, so on failure imageForm holds only any
			// note that requestAnimation appended.
			if((satelliteImage = loadImage(imageUrl)) != null) {

				imageForm.append(satelliteImage);
			}    		      		
		}
		catch (Exception e) {
		}  
		// Shown whether loading succeeded or not, so a failure leaves the error note with Back.
		display.setCurrent(imageForm);
	}

	protected void pauseApp() {

	}

	/**
	 * Builds the user agent from the microedition system properties, where a missing property
	 * shows up as "null" in the text, then works out the size, resolution and random number before
	 * sending the request.
	 */
	private void requestAnimation() throws IOException {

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

		// SizeCanvas is created only to read the size a full-screen canvas would have.
		canvasWidth =canvas.getWidth();
		canvasHeight =canvas.getHeight();

		// Example: a 176 by 208 canvas with sizeSetting 0 requests 88 by 104.
		if (sizeSetting == 0) {
			canvasWidth = canvasWidth/2;
			canvasHeight = canvasHeight/2;
		}
		// Any value other than 0, 1 or 2 leaves resolution at its earlier value, which is 0 before
		// the first request.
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
		// Each factor drops the sign bit with >>> 1, then is reduced to 0..11999 and 0..1199, so
		// the product is at most 11999 * 1199 = 14386801 and fits in an int; for example 500 and
		// 30 give 15000, text "15000", and a zero factor gives 0.
		randomValue=(random.nextInt() >>> 1) % 12000 * ((random.nextInt() >>> 1) % 1200); 
		randomText=Integer.toString(randomValue);

		HttpConnection conn = null;
		InputStream in = null;

		// request images from the server
		animationUrl = "http://203.0.113.10/~user/satellite/satellite1_png.php?param=1" +
		"&width=" + canvasWidth + 
		"&height=" + canvasHeight +
		"&random=" + randomText +
		"&number=1" +
		"&resolution=32" ;

		animationUrl = "http://203.0.113.10/~user/satellite/satellite1_png.php?param=1" +
		"&width=" + canvasWidth + 
		"&height=" + canvasHeight +
		"&random=" + randomText +
		"&number=1" +
		"&resolution=5";	

		// Only this value reaches Connector.open, so the request carries number=1 and the
		// resolution chosen from resolutionSetting.
		animationUrl = "http://203.0.113.10/~user/satellite/satellite1_png.php?param=1" +
		"&width=" + canvasWidth + 
		"&height=" + canvasHeight +
		"&random=" + randomText +
		"&number=1" +
		"&resolution=" + String.valueOf(resolution);

		try {

			conn = (HttpConnection) Connector.open(animationUrl);
			conn.setRequestMethod(HttpConnection.GET);
			conn.setRequestProperty("User-Agent",userAgent);
			// Any status other than 200 falls through without an exception or a note, and run()
			// still tries to load the image.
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
					// Notes go onto imageForm, which run() shows whether or not the image loads.
					imageForm.append("Unable to read data");
				}
			}
		} catch (Exception e) {
			imageForm.append("Network error");
		} finally {
			// Stream and connection are closed even after an error; an IOException from closing
			// propagates to run(), which prints it.
			if(in!=null)
				in.close();
			if(conn!=null)
				conn.close();
		}
	}

	/**
	 * A length of -1 means the server gave none, so bytes are read one at a time until end of
	 * stream; otherwise an exact buffer is filled by readFully, which throws EOFException if the
	 * stream ends early. Image.createImage throws IllegalArgumentException on data it cannot
	 * decode.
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

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		closeRecordStore();
	}

	/**
	 * Exceptions from destroyApp are ignored, so notifyDestroyed is reached in every case.
	 */
	private void exitApp() {
		try {
			destroyApp(false);
		} catch (Exception ex) { }
		notifyDestroyed();
	}

	/**
	 * Runs on the system's event thread; network work is passed to a new thread or to
	 * AnimationCanvas instead of being done here.
	 */
	public void commandAction(Command command, Displayable displayable) {

		if (displayable == mainMenu) {
			if (command == exitListCommand) {
				exitApp();
			} else {
				if (command == List.SELECT_COMMAND || command == selectCommand) {
					switch (mainMenu.getSelectedIndex()) {
					case 0:
						mode=0;
						if(getPressed==0){
							showAnimationMenu();
						}
						else{      	      	
							if (animationForm.size() > 0) {
								for (int i = 0; i < animationForm.size(); i++) {
									animationForm.delete(i);
								}
							}

							animationForm.addCommand(getCommand);
							animationForm.addCommand(backCommand);
							animationForm.setTicker(aboutTicker);
							animationForm.append("Press get and wait while all images are download.");
							animationForm.setCommandListener(this);	

							display.setCurrent(animationForm);
						}	
						break;

					case 1:
						mode=1;
						//Show the loading form
						showDownload();
						display.setCurrent(downloadForm);

						// The new thread runs run(), which shows imageForm when done; until then
						// downloadForm stays current.
						new Thread(this).start();   	    

						break;

					case 2:
						showSettings();
						break;

					case 3:
						showHelp();
						break;

					case 4:
						showAbout();
						break;             
					default:
						alert.setString("Could not access options storage"); 
						display.setCurrent(alert);
					}
				}

			}

		} else {
			if (displayable == aboutForm) {
				if (command == backCommand) {
					showMainMenu();
				}
			}else { 
				// Checked for any screen other than mainMenu and aboutForm, but only animationForm
				// carries getCommand.
				if (command == getCommand) {  	
					if (animationForm.size() > 0) {
						for (int i = 0; i < animationForm.size(); i++) {
							animationForm.delete(i);
						}
					}

					// With both commands removed, the form offers no command while it shows the
					// download text.
					animationForm.removeCommand(getCommand);
					animationForm.removeCommand(backCommand);
					animationForm.append(downloadingText);
					getPressed=1;

					// Each Get creates a new canvas, so the frames are downloaded again. The
					// canvas's showNotify starts the download and the animation, or shows a
					// failure on the emptied imageForm, which has Back.
					imageForm.deleteAll();
					Displayable userCanvas=new AnimationCanvas(display, imageForm);
					userCanvas.addCommand(backCommand);
					userCanvas.setCommandListener(this);
					Display.getDisplay(this).setCurrent(userCanvas);

				} else {
					if(displayable == settingsForm) {
						// start of settings form
						if (command == backCommand) {
							showMainMenu();
						} else {
							if (command == saveCommand) {
								alert.setString("Settings saved...");
								alert.setTimeout(Alert.FOREVER);
								display.setCurrent(alert); 
								// The selected indices are read and stored at once; the FOREVER
								// alert returns to settingsForm when dismissed.
								sizeSetting = (byte) sizeGroup.getSelectedIndex();
								resolutionSetting = (byte) resolutionGroup.getSelectedIndex();

								saveSettings();
							}
						} 
					}  // end of settings form
					else {
						// Any other screen with Back, including help, the image form and the
						// animation canvas, returns to the main menu.
						if (command == backCommand) {

							showMainMenu();
						}
						else {
							if (command == exitCommand) {

								try {
									destroyApp(false);
								} catch (Exception ex) { }
								notifyDestroyed();

							}

						}
					}
				}	
			}
		}
	}

	/**
	 * On failure recordStore stays null, which turns loadSettings, saveSettings and
	 * closeRecordStore into no-ops.
	 */
	void openRecordStore() {
		try {
			// the second parameter indicates that the record
			// store should be created if it does not exist
			recordStore = RecordStore.openRecordStore(appName, true);
		} catch (RecordStoreException ex) {

			alert.setString("Could not access options storage"); 
			display.setCurrent(alert);
			recordStore = null;

		}
	}

	/**
	 * Overwrites record 1 with the two setting bytes. InvalidRecordIDException, a subclass of
	 * RecordStoreException, is caught first, so a missing record is created with addRecord; in a
	 * new store the first added record gets ID 1, which later setRecord calls find.
	 */
	void saveSettings() {
		if (recordStore != null) {
			byte[] record = new byte[2];
			record[0] = 4;
			record[1] = 3;
			record[0] = sizeSetting;
			record[1] = resolutionSetting;
			try {
				// check if record already exists
				recordStore.setRecord(1, record, 0, record.length);
			} catch (InvalidRecordIDException ex) { 
				try {
					// if the record does not exist,
					// create it
					recordStore.addRecord(record, 0, record.length);
				} catch (RecordStoreException e) {

					alert.setString("Could not add options record"); 
					display.setCurrent(alert);

				}
			} catch (RecordStoreException ex) {

				alert.setString("Could not save options"); 
				display.setCurrent(alert);


			}
		}
	}

	/**
	 * A record of any length other than 2 is ignored, and a missing record throws
	 * InvalidRecordIDException, which is swallowed, so the current values stay in both cases.
	 */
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

	/**
	 * recordStore is cleared only when closing succeeds; after a failure it still refers to the
	 * store.
	 */
	void closeRecordStore() {
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
				recordStore = null;
			} catch (RecordStoreException ex) {

				alert.setString("Could not close options storage"); 
				display.setCurrent(alert);


			}
		}
	}

}
