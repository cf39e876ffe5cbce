/*
 * Runs kvVector as a standalone desktop program: main reads a picture file name and a size from
 * the command line, and the constructor puts the applet in a window that serves as both its stub
 * and its context. The stub answers only the PictFile parameter and gives the current working
 * directory as both document and code base. The constructor keeps a fixed order: stub, size, pack,
 * then init() and start(). Closing the window stops and destroys the applet and ends the process,
 * and most context services do nothing or return null.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * The host of kvVector: a window that gives the applet its PictFile parameter, its document and
 * code base (the current directory) and its size, then calls init() and start().
 */
public class kvVectorViewer extends Frame implements AppletStub, AppletContext
{
	/**
	 * Package-private so the tests, in the same default package, can call paint() and update() on
	 * the applet directly.
	 */
	kvVector m_Applet;
	private String m_cszPictFile;
	private URL m_BaseURL;

	public kvVectorViewer(String cszPictFile, int nWidth, int nHeight) throws MalformedURLException
	{
		super("kvVector - " + cszPictFile);
		m_cszPictFile = cszPictFile;
		// For an existing directory, File.toURI ends the URL with a slash, so a name resolved
		// against this base lands inside the working directory.
		m_BaseURL = new File(System.getProperty("user.dir")).toURI().toURL();

		m_Applet = new kvVector();
		// Set first, so getParameter and the base URLs already answer when init() runs.
		m_Applet.setStub(this);
		m_Applet.setPreferredSize(new Dimension(nWidth, nHeight));
		add(m_Applet);
		// pack() lays out the window at the preferred size given above.
		pack();								// The applet needs a peer and its size before init().

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent we)
			{
				// Stop before destroy, matching the applet life cycle, then free the window and
				// end the JVM with status 0.
				m_Applet.stop();
				m_Applet.destroy();
				dispose();
				System.exit(0);
			}
		});

		m_Applet.init();
		m_Applet.start();
		setVisible(true);
	}

	public static void main(String[] args) throws MalformedURLException
	{
		// With fewer than three arguments it prints usage and exits with status 1; extra arguments
		// are ignored, and a non-numeric width or height makes parseInt throw
		// NumberFormatException.
		if(args.length < 3)
		{
			System.err.println("Usage: java -jar kvVector.jar <PictFile> <width> <height>");
			System.exit(1);
		}
		new kvVectorViewer(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
	}

	// AppletStub

	public boolean isActive()
	{
		return true;
	}
	public URL getDocumentBase()
	{
		return m_BaseURL;
	}
	public URL getCodeBase()
	{
		return m_BaseURL;
	}
	public String getParameter(String cszName)
	{
		// Any other parameter name gives null.
		return "PictFile".equals(cszName) ? m_cszPictFile : null;
	}
	public AppletContext getAppletContext()
	{
		return this;
	}
	/**
	 * Ignored, so the applet keeps the size the window was packed with.
	 */
	public void appletResize(int nWidth, int nHeight)
	{
	}

	// AppletContext

	public Image getImage(URL url)
	{
		return Toolkit.getDefaultToolkit().getImage(url);
	}
	public AudioClip getAudioClip(URL url)
	{
		return null;
	}
	public Applet getApplet(String cszName)
	{
		return null;
	}
	public Enumeration<Applet> getApplets()
	{
		return null;
	}
	public void showDocument(URL url)
	{
	}
	public void showDocument(URL url, String cszTarget)
	{
	}
	public void showStatus(String cszStatus)
	{
	}
	public void setStream(String cszKey, InputStream stream)
	{
	}
	public InputStream getStream(String cszKey)
	{
		return null;
	}
	public Iterator<String> getStreamKeys()
	{
		return null;
	}
}
