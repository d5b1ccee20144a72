/*
 * Opens a window that hosts the smile design module with fixed patient data and two photos read
 * from disk. testApp starts the JavaFX runtime first, then run builds the frame, initialises the
 * module with the test app object, creates its UI, sets the patient and shows its panel. The two
 * images are decoded and handed over only after the module is selected.
 */
package renvitec.smiledesign.test;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.io.File;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import javafx.embed.swing.JFXPanel;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.uikit.UITools;

import renvitec.module.SmileDesignModule;

import ralradex.tools.FileTools;

import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Address;
import romexis_lib_resource.typesg.Person;

public class SmileDesignApplication {
    
    RomexisTestApp m_App;
    
    /**
     * Builds a patient with a first and last name, an empty address and person ID 12345, and
     * stores it in app.m_Patient for run to pass to setPatient.
     */
    public void setTestData(RomexisTestApp app){
    	// just some test data
    	Person per = new Person();
    	Address addr = new Address();
    	per.setFirstName("John");
    	per.setLastName("Doe");
    	CPatient pat = new CPatient(per, addr);
    	
    	pat.setPersonID(12345);
    	app.m_Patient = pat;

    }
    
    /**
     * Resolved once, when the class loads, as the first entry of the local screen device array.
     */
    static GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0];
    
    private void run(String[] args){
        
        JFrame frame  = new JFrame();
        
        URL url = null;
        try
    {
        // A missing resource leaves url null, so ImageIO.read throws, nothing is printed and the
        // frame keeps its default icon.
        url =  getClass().getResource("res/images/smile.png");
        Image img = ImageIO.read(url);
        frame.setIconImage( img);
    }catch(Exception ex)
    {
    	if (url!=null)
    	{
        System.out.println("not found: " + url.toString());
    	}
    }        
        System.out.println("Setting RomexisLookAndFeel");
        UITools.setRomexisLookAndFeel();
              
        Dimension scrd = UITools.getUsableScreenSize(frame);
        System.out.println("SmileDesingApp::reported screen dimensions:" + scrd);
        
        UITools.setSmallXMode(true);
        UITools.setSmallYMode(true);
        
        frame.setSize(scrd);
        frame.setPreferredSize(scrd);

        m_App = new RomexisTestApp();
        m_App.m_Frame = frame;
        setTestData(m_App);
        
        // initModule gets the filled app before createUI. An exception from it is only printed, so
        // the UI is still created and shown.
        SmileDesignModule module = new SmileDesignModule();
        try {
            module.initModule(m_App);
        } catch (Exception e) {
            e.printStackTrace();
        }
        module.createUI();
        
        module.setPatient(m_App.m_Patient );
        
        // The frame is packed and shown once before the module panel is added, then packed and
        // shown again after it.
        frame.pack();
        frame.setVisible(true);
        
        JPanel modulepanel =  module.getMainPanel();
        modulepanel.setOpaque(false);
        

        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        
        frame.setTitle( "Romexis SmileDesign beta");
        frame.add(modulepanel);
        frame.pack();
        frame.setVisible(true);
        
        module.setSelected();

        // Both paths come from args only when at least two are given. With {a.jpg, b.jpg} that
        // pair is used; with only {a.jpg} both fall back to the fixed paths.
        CDecodedImage cd = readImageFile(new File(args.length > 1 ? args[0] : "/projects/temp/left2.jpg"));
        CDecodedImage cd2 = readImageFile(new File(args.length > 1 ? args[1] : "/projects/temp/right2.jpg"));
       
        cd.getCImage().replaceAttribute(20, 0.01);
        cd2.getCImage().replaceAttribute(20, 0.01);
        
        module.setTestImage(cd,cd2);        
            

    }
    
    /**
     * Read and decode failures are only printed, so an image object is always returned, holding
     * null bytes if the read failed.
     */
    private CDecodedImage readImageFile( File file)
    {
    	
        byte[] arrImage = null;
        try
        {
        arrImage = FileTools.readAsBytes(file);
        }
        catch (Throwable ex)
        {
        ex.printStackTrace(System.out);
        }
        
        ImageInfo imageInfo = new ImageInfo();
        
        // Lowercasing makes the suffix test ignore case, so "Left.JPEG" gives "jpg". An unlisted
        // suffix such as "gif" leaves the format unset.
        String strName = file.getName().toLowerCase();
        
        
        if (strName.endsWith("tif") || strName.endsWith("tiff"))
        {
            imageInfo.setImageFormat("tif");
        }
        else if (strName.endsWith("jpg")  || strName.endsWith("jpeg"))
       {
            imageInfo.setImageFormat("jpg");
        }
        else if (strName.endsWith("png") )
        {
            imageInfo.setImageFormat("png");    
        }
        else if  (strName.endsWith("bmp")   )
        {
        	imageInfo.setImageFormat("bmp"); 
        }
        
        CDecodedImage m_CDImage =
                new CDecodedImage(
                imageInfo,
                arrImage);
        
        try
        {
        m_CDImage.decode();
        }
        catch (Exception e)
        {
        e.printStackTrace();
        }
        return m_CDImage;
        }
    
	/**
	 * Creating a JFXPanel on the Swing event thread starts the JavaFX runtime. The latch blocks
	 * this thread until that is done, and run then executes on the caller's thread.
	 */
	public static void testApp(String args[])
	{
		// Latch for synchronizing programs start in javafx thread
		final CountDownLatch latch = new CountDownLatch(1);
		SwingUtilities.invokeLater(
						new Runnable()
						{
						   @Override
						   public void run()
						   {
						       @SuppressWarnings("unused")
						       final JFXPanel fxPanel = new JFXPanel();
						       latch.countDown();
						   }
						});
        try
		{
				latch.await();
		} catch (InterruptedException e)
		{
				e.printStackTrace();
		}
		SmileDesignApplication app = new SmileDesignApplication();
		app.run(args);
	}

	/** The harness's start: the face and intraoral photo files, else the fixed paths. */
	public static void main(String[] args) {
		testApp(args);
	}

}
