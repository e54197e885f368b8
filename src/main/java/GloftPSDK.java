import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftPSDK extends MIDlet
{

	public static GloftPSDK instance = null;
	public static SudokuCanvas gameCanvas = null;
	public static Display display = null;

	public GloftPSDK()
	{
		instance = this;
	}

	public void startApp()
	{
		display = Display.getDisplay(this);
		// startApp runs again on every resume, so the canvas and its thread are created only on
		// the first call, where run() shows the canvas; later calls just show it again.
		if (gameCanvas == null) {
			gameCanvas = new SudokuCanvas(); 
			(new Thread(gameCanvas)).start();
		}
		else display.setCurrent(gameCanvas);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean flag) 
	{
		if (gameCanvas != null) 
		{
			gameCanvas = null;
		}
	}

	public static void exitApp()
	{
		((GloftPSDK)instance).destroyApp(true);
		((GloftPSDK)instance).notifyDestroyed();
		instance = null;
	}

}
