/*
 * MIDlet entry point. The constructor publishes itself as instance, builds the GameCanvas and
 * starts a thread whose run does nothing. startApp shows the canvas, and destroyApp raises the
 * static destroyed flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet implements Runnable {

	public static Midlet instance;


	public static boolean destroyed = false;

	public final GameCanvas canvas;

	public Midlet() {
		instance = this;
		canvas = new GameCanvas();
		startWorker();
	}


	// что делать при запуске приложения
	protected final void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected final void pauseApp() {
		notifyPaused();
	}

	protected final void destroyApp(boolean unconditional) {

		destroyed = true;
		notifyDestroyed();
	}

	private void startWorker() {
		try {
			new Thread(this).start();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	public final void run() {

	}

}
