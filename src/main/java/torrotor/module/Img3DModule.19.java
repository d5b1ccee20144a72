/*
 * Imports image files into the 3D imaging panel and adds the results to the file module's image
 * list. A single-frame import runs as two chained SwingWorker stages. The first reads and checks
 * each file off the event thread. On the event thread it then lets the user scroll through the
 * frames in a preview dialog. Only after acceptance does the second stage merge the frames into
 * one multi-frame image, store it with insertImage, apply XML metadata and open it. Both stages
 * share one ProgressMonitor and the decoded frame list, and they report problems through dialogs
 * shown with invokeAndWait.
 */
package torrotor.module;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;
import torrotor.res.ResImg3D;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import valroro.pmdicom.DicomAttributeConstructUtil;
import valroro.pmdicom.DicomImportMediator;
import valroro.service.DcmImage;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.IDicomImportMediator;
import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.SurfOverlayAttr;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle
{
	public IImagingProxy m_ImagingProxy          = null;
	public IRxApplication m_App                  = null;
	private IImagingServices m_ImagingServices   = null;
	/**
	 * Raised only for the span of an addImage call into the file module. It is volatile so that a
	 * read from any thread sees the current value.
	 */
	private volatile boolean m_AddingImages      = false;
	/**
	 * Patient used when frames are merged, when XML metadata is applied and when ProFace data is
	 * imported.
	 */
	public CPatient m_CPatient                   = null;
	protected CUser m_CUser                      = null;

	//import dicom single frame images to multi frame image
	protected void onImportDicomImageSF(final File[] files)
	{
		// A null array returns at once with no state change. Otherwise the current image is
		// cleared before any work starts. The method returns as soon as the first worker is
		// launched, so every result arrives later through done() on the event thread.
		if( files == null )
			return;

		RxLogWriter.writeLogMsg("onImportDicomImageSF - CALLED IMPORT SINGLE FRAME IMAGES");

		//first reset current image
		setCImage(null, false);

		RxLogWriter.writeLogMsg("onImportDicomImageSF - CURRENT IMAGE RESETED");

		// The range is 0 to 100. Reading advances to 90, the merge note sets 90 and the database
		// insert sets 91.
		final ProgressMonitor progressMonitor = new ProgressMonitor(this, ResImg.L_IMPORT_DICOM_SF, ResImg3D.MSG_READING_DATA, 0, 100);
		// Zero delays let the monitor decide and pop up on its first progress update rather than
		// after the default waits.
		progressMonitor.setMillisToDecideToPopup(0);
		progressMonitor.setMillisToPopup(0);
		progressMonitor.setProgress(1);

		//1. read and validate each file
		class SingleFrameImageImporter extends SwingWorker<Boolean, String>
		{
			//will be stored decoded images
			final LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();

			/**
			 * Forwards the worker's progress property to the monitor. SwingWorker fires these
			 * property changes on the event thread, so the monitor is updated there.
			 */
			SingleFrameImageImporter()
			{
				addPropertyChangeListener(event -> {
					if( event.getPropertyName() == "progress" )
						progressMonitor.setProgress(((Integer) event.getNewValue()).intValue());
				});
			}

			@Override
			protected Boolean doInBackground() throws Exception
			{
				RxLogWriter.writeLogMsg("onImportDicomImageSF - START IMPORT SINGLE FRAME IMAGES IN BACKGROUND");

				int numRejected = 0;
				// Progress is spread over 90 points by file count. For example, with 3 files the
				// loop reports 0, 30 and 60 before each file. Every file counts, including skipped
				// and rejected ones.
				final double step = 90.0 / (double) files.length;
				double proc = 0;

				for( int n = 0; n < files.length; n++ )
				{
					setProgress((int) proc);
					publish(ResImg3D.L_FRAME + " " + (n + 1) + "/" + files.length );
					proc += step;

					final String fileName = files[ n ].getName();
					// Raster files and XML files take this branch. Names that match neither this
					// branch nor the DICOM branch below are ignored without being counted as
					// rejected.
					if( fileName.toLowerCase().endsWith(".tiff")
							|| fileName.toLowerCase().endsWith(".tif")
							|| fileName.toLowerCase().endsWith(".jpg")
							|| fileName.toLowerCase().endsWith(".png")
							|| fileName.toLowerCase().endsWith(".xml")
					)
					{
						//xml files are only used after the frames are merged
						if( fileName.toLowerCase().endsWith(".xml") )
							continue;

						final byte[] arrImage;
						try
						{
							// An unreadable raster file ends the whole import with false and no
							// dialog. done() then only logs the failure.
							arrImage = FileTools.readAsBytes(files[ n ]);
						}
						catch( final Throwable ex )
						{
							RxLogWriter.writeLogMsg("onImportDicomImageSF - FAILED", ex);
							RxLogWriter.writeStackTrace(ex);
							return false;
						}

						// Non-DICOM frames get fixed info values, because they carry no header to
						// supply them.
						final ImageInfo imageInfo = new ImageInfo();
						imageInfo.setImageFormat("dcm");

						imageInfo.setImageSource(3);
						imageInfo.setPixelSize(160);

						final CDecodedImage cdimage = new CDecodedImage(imageInfo, arrImage);

						try
						{
							// A decode failure is only printed, and the frame is still added to
							// the list. resetImageArr runs only after a successful setImage.
							final BufferedImage m_OrigImage = ImageTools.loadFromByteArr(arrImage, imageInfo.getImageFormat());
							cdimage.setImage(m_OrigImage, false);
							cdimage.getCImage().resetImageArr();
						}
						catch( final Throwable ex )
						{
							ex.printStackTrace(System.out);
						}

						// Reuses the frame's attribute list when it has one. Each frame gets
						// attribute type 15 appended with the value 0.16.
						LinkedList<ImageAttrib> attrs = cdimage.getCImage().getAttributes();
						if( attrs == null )
							attrs = new LinkedList<ImageAttrib>();

						final ImageAttrib at1 = new ImageAttrib();
						at1.setAttribType(15);
						at1.setDoubleValue(0.16d);
						attrs.add(at1);

						cdimage.getCImage().setAttributes(attrs);

						cdimages.add(cdimage);
					}
					else
					{
						// Files ending in .dcm, or with no dot anywhere in the name, are read as
						// DICOM.
						if( fileName.toLowerCase().endsWith(".dcm") || fileName.toLowerCase().indexOf(".") < 0 )
						{
							final DcmImage dcmImage = new DcmImage();

							final File file = files[n];
							boolean failed = false;

							try
							{
								dcmImage.loadFile(file);
							}
							catch( final Throwable e )
							{
								failed = true;

								RxLogWriter.writeLogMsg("onImportDicomImageSF - FAILED LOADING FILE");
								RxLogWriter.writeStackTrace(e);

								// The lambda below can only capture effectively final locals, so
								// this mutable holder carries the user's answer back to the worker
								// thread.
								final class BooleanWrapper
								{
									boolean value = false;
								}

								final BooleanWrapper exit = new BooleanWrapper();

								// invokeAndWait blocks the worker until the user answers. Any
								// answer other than 0 (Yes) ends the import with false. Yes skips
								// this file, and it is counted as rejected.
								SwingUtilities.invokeAndWait( () -> {
									int ret = JOptionPane.showConfirmDialog(
											m_App.getMainFrame(),
											ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_TO_READ_FILE + "\n" + file.getAbsolutePath() + "\n" + e + "\n" + ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_TO_READ_CONTINUE + "\n",
											ResImg.L_IMPORT, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

									if( ret != 0 )
										exit.value = true;
								} );

								if( exit.value )
									return false;
							}

							if( failed == false )
							{
								final CDecodedImage cdimage = dcmImage.getCDImage();

								// A frame is accepted only when string attribute 6 is MR, CT or SC
								// and the bit depth is 16. For example, an 8-bit CT frame is
								// counted as rejected.
								final String modality = cdimage.getCImage().getStringAttrib(6);
								final int depth = cdimage.getBitsPerPixel();

								if (
										(modality.equals("MR") || modality.equals("CT") || modality.equals("SC"))
												&&
												(depth == 16)
										)
								{
									cdimages.add(dcmImage.getCDImage());
								}
								else
								{
									numRejected++;
								}
							}
							else
							{
								numRejected++;
							}
						}
					}
				}

				if( numRejected > 0 )
				{
					// If every file was rejected, the import stops after a warning. A partial
					// rejection only warns, and the remaining frames go on.
					if( numRejected == files.length )
					{
						RxLogWriter.writeLogMsg("onImportDicomImageSF - FAILED LOADING ANY IMAGE");

						SwingUtilities.invokeAndWait( () -> JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_NO_VALID_IMAGES,
								ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE) );

						return false;
					}

					RxLogWriter.writeLogMsg("onImportDicomImageSF - FAILED LOADING " + numRejected + " IMAGES");

					SwingUtilities.invokeAndWait( () -> JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_IMAGES_REJECTED,
							ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE ) );
				}

				//sort images and keep a single series
				final String seriesInstanceUID = cdimages.isEmpty() ? null : cdimages.getFirst().getCImage().getStringAttrib(16);

				// The series check runs only when the first frame has attribute 16 set.
				if( seriesInstanceUID != null )
				{
					final int sizeBefore = cdimages.size();
					// sortAndTrimBySeries works on the list in place. A change in size means
					// frames were removed, and the warning then names the UID it returned.
					final String seriesUID = sortAndTrimBySeries(cdimages);
					final int sizeAfter = cdimages.size();

					if( sizeBefore != sizeAfter )
					{
						RxLogWriter.writeLogMsg("onImportDicomImageSF - WARNINGS SHOWN");

						SwingUtilities.invokeAndWait( () -> JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_DICOM_MF_IMPORT_SERIES_ERROR_1 + seriesUID + ResImg3D.MSG_DICOM_MF_IMPORT_SERIES_ERROR_2,
								ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE) );
					}
				}

				final int numFrames = cdimages.size();
				// A merge needs at least two frames. For example, one valid DICOM file plus one
				// rejected file fails here.
				if( numFrames < 2 )
				{
					RxLogWriter.writeLogMsg("onImportDicomImageSF - FAILED, NOT IMAGES ENOUGH");

					SwingUtilities.invokeAndWait( () -> JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_NOT_ENOUGH_IMAGES,
							ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE) );
					return false;
				}

				return true;
			}

			@Override
			protected void process(final List<String> chunks)
			{
				// publish calls may be coalesced, so only the newest frame label is shown.
				progressMonitor.setNote(chunks.get(chunks.size() - 1));
			}

			@Override
			protected void done()
			{
				boolean result = false;
				try
				{
					// get() rethrows any exception from doInBackground as ExecutionException. That
					// path closes the monitor too.
					result = get();
				}
				catch( final InterruptedException | ExecutionException e )
				{
					RxLogWriter.writeLogMsg("onImportDicomImageSF - UNEXPECTED FAILURE", e);
					RxLogWriter.writeStackTrace(e);
					JOptionPane.showMessageDialog(Img3DModule.this, "Unexpected error\n" + e, ResImg.L_IMPORT_DICOM_SF, JOptionPane.ERROR_MESSAGE);
					progressMonitor.close();
					return;
				}

				progressMonitor.close();

				if( result == false )
				{
					RxLogWriter.writeLogMsg("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED WITH FAILURE");
					return;
				}

				RxLogWriter.writeLogMsg("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED SUCCESSFULLY");

				//2. ask user to check images
				final CDecodedImage firstImage = cdimages.getFirst();

				// The preview copies width*height samples from every frame, so each frame is
				// expected to match the first frame's size.
				final int width = firstImage.getWidth();
				final int height = firstImage.getHeight();
				final int numFrames = cdimages.size();

				RxLogWriter.writeLogMsg("onImportDicomImageSF - SHOW SINGLE FRAME IMAGES");

				//check import
				final class SFImport extends RxDialog
				{
					public SFImport( final String title )
					{
						super(Img3DModule.this.m_App.getMainFrame(), title, true, true);

						final Dimension d = new Dimension(width, height);

						final Container co = getContentPane();
						co.setLayout(new BoxLayout(co, BoxLayout.Y_AXIS));

						// The slider covers frame indexes 0 to numFrames-1 and starts at
						// numFrames/2-1. For example, 10 frames start at index 4, and 2 frames
						// start at 0.
						final JSlider solle = new JSlider(JSlider.HORIZONTAL, 0, numFrames - 1, numFrames / 2 - 1);
						final JPanel polle = new JPanel()
						{
							@Override
							public void paint( final Graphics g )
							{
								super.paint(g);

								final int cframe = solle.getValue();
								// Guards the list access in case the slider value falls outside
								// the frame list.
								if( cframe < 0 || cframe >= cdimages.size() )
									return ;

								final CDecodedImage cd = cdimages.get(cframe);
								// A fresh 16-bit grayscale buffer is built on each repaint, so
								// nothing is cached between frames.
								final BufferedImage bolle = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
								final short[] data = ((DataBufferUShort) bolle.getRaster().getDataBuffer()).getData();
								final BufferedImage image = cd.getImage();
								final short[] buf = ImageTools.getArray16(image);

								int size = width*height;
								for( int i = 0; i < size; i++ )
								{
									// Samples are read as unsigned and scaled by 16 for display,
									// then clamped at 0xFFFF. For example, 3000 becomes 48000, and
									// 5000 would be 80000 but is capped at 65535.
									int v = (int) buf[i] & 0xFFFF; //unsigned
									v *= 16;
									if( v > 0xFFFF )
										v = 0xFFFF;
									data[i] = (short) v;
								}
								g.drawImage(bolle, 0, 0, null);

								g.setColor(Color.WHITE);
								// The overlay shows the current index against the last index, such
								// as 4/9.
								g.drawString(cframe + "/" + (numFrames-1), 20, 20);
							}
						};
						// Any slider movement repaints the preview with the newly selected frame.
						solle.getModel().addChangeListener(new ChangeListener()
						{
							@Override
							public void stateChanged(ChangeEvent e) { polle.repaint(); }
						});

						co.add(polle);
						co.add(solle);

						// The panel is pinned to the first frame's size so BoxLayout neither
						// stretches nor shrinks it.
						polle.setSize(d);
						polle.setPreferredSize(d);
						polle.setMaximumSize(d);
						polle.setMinimumSize(d);

						addOkCancelPanel();
						pack();
					}

					@Override protected int getHelpCode() { return 0; }
					@Override public void onOK()        { dispose(); }
				}

				//ask user to check results
				final SFImport bulle = new SFImport(ResImg.L_IMPORT_DICOM_SF);
				bulle.setLocationRelativeTo(Img3DModule.this);
				bulle.setVisible(true);
				// Cancel clears the decoded frames, so nothing is merged or stored.
				if( bulle.getReturnValue() == JOptionPane.CANCEL_OPTION )
				{
					cdimages.clear();
					return;
				}

				final class SingleFrameImageImportFinisher extends SwingWorker<Boolean, String>
				{
					/**
					 * Set in doInBackground and read in done(), which runs only after the
					 * background work has finished.
					 */
					private CImage m_cimage = null;

					@Override
					protected Boolean doInBackground() throws Exception
					{
						RxLogWriter.writeLogMsg("onImportDicomImageSF - CREATE MULTI FRAME IMAGE");

						//merge single frames to multi frame image
						final ProgressMonitor monitor = progressMonitor;
						// Monitor updates are posted to the event thread because Swing components
						// are touched only there.
						SwingUtilities.invokeLater(() -> {
							monitor.setNote(ResImg3D.MSG_MERGING_FRAMES);
							monitor.setProgress(90);
						} );

						String xmlFile;
						try
						{
							// If the merge fails, the caller's file entries and the frame list are
							// both cleared before the error dialog is shown.
							m_cimage = ImageTools.createMFCImageFromSingleFrames(cdimages, m_CPatient);
							xmlFile = null;
						}
						catch( final Throwable e )
						{
							for( int i = 0; i < files.length; i++ )
								files[i] = null;
							cdimages.clear();

							SwingUtilities.invokeAndWait( () -> JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_CREATE_BUFFER + "\n" + e,
									ResImg.L_IMPORT_DICOM_SF, JOptionPane.ERROR_MESSAGE) );
							return false;
						}

						// The last file whose name ends in lowercase "xml" is chosen as the
						// metadata source. Every entry of the caller's array is then set to null.
						for( int i = 0; i < files.length; i++ )
						{
							if( files[i].getName().endsWith("xml") )
								xmlFile = files[i].getAbsolutePath();

							files[i] = null;
						}
						cdimages.clear();

						SwingUtilities.invokeLater(() -> {
							monitor.setProgress(91);
							monitor.setNote(ResImg3D.MSG_INSERTING_IMGTODB);
						} );

						RxLogWriter.writeLogMsg("onImportDicomImageSF - START INSERTING SINGLE FRAME IMAGES TO DB");

						//save image to server db
						try
						{
							//backup raw image data buffer
							final RawImage rawImage  = m_cimage.getRawImage();

							// insertImage's result replaces the contents of m_cimage. The raw
							// buffer read beforehand is put back afterwards so the pixel data
							// stays attached to it.
							final CImage savedImage = insertImage(m_cimage);

							//take over saved contents and restore raw image data buffer
							m_cimage.updateContents(savedImage);
							m_cimage.setRawImage(rawImage);

							// A separate XML file takes priority. Otherwise, non-empty content
							// data on the image is applied as metadata, and then every surface
							// overlay has attribute 10 set to 0 and is upserted. A failed overlay
							// upsert is only printed and does not stop the others.
							if( xmlFile != null )
							{
								final IDicomImportMediator dicomImporter = new DicomImportMediator();
								TransferTools.importCImageValues(dicomImporter, m_ImagingProxy, m_cimage, xmlFile, false, null, m_CUser, false);
							}
							//update values from xml file as metadata
							else if( m_cimage.getContentData() != null && m_cimage.getContentData().length > 0 )
							{
								DicomAttributeConstructUtil.updateImageFromXMLData(m_ImagingProxy, m_cimage.getContentData(), m_cimage, m_CPatient);

								//reset attribute 10 of each surface overlay and save the overlay
								m_cimage.getCSurfaceOverlays().forEach( so -> {
									SurfOverlayAttr at = so.getSurfaceOverlayAttrib(10);
									if( at != null )
										at.setIntValue(0);

									try
									{
										so = m_ImagingProxy.upsertCSurfaceOverlay(so, true);
									}
									catch( final Exception e )
									{
										e.printStackTrace(System.out);
									}
								});
							}
						}
						catch( final Throwable e )
						{
							// Any failure while storing the image or applying metadata shows a
							// database error and ends with false.
							e.printStackTrace(System.out);

							SwingUtilities.invokeAndWait( () -> JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + e, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE) );
							return false;
						}

						return true;
					}

					@Override
					protected void process(final List<String> chunks)
					{
						progressMonitor.setNote(chunks.get(chunks.size() - 1));
					}

					@Override
					protected void done()
					{
						// The monitor shared with the first stage is closed here, before the
						// result is examined.
						progressMonitor.close();

						Boolean result = null;
						try
						{
							result = get();
						}
						catch( final InterruptedException | ExecutionException e )
						{
							RxLogWriter.writeLogMsg("onImportDicomImageSF - UNEXPECTED FAILURE", e);
							RxLogWriter.writeStackTrace(e);
							JOptionPane.showMessageDialog(Img3DModule.this, "Unexpected error\n" + e, ResImg.L_IMPORT_DICOM_SF, JOptionPane.ERROR_MESSAGE);
							return;
						}

						if( result == false )
						{
							RxLogWriter.writeLogMsg("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED WITH FAILURE");
							return;
						}

						RxLogWriter.writeLogMsg("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED SUCCESSFULLY");

						//we need this first in files module cases list
						CImage imageThumbnail = null;
						try
						{
							// The thumbnail is fetched so the file module list receives the stored
							// version. If the fetch fails, only the list update is skipped, and
							// the image still opens in the panel.
							imageThumbnail = m_ImagingProxy.getCImage(m_cimage.getImageInfo(), false, true);
						}
						catch( final Exception e )
						{
							RxLogWriter.writeLogMsg("onImportDicomImageSF - FAILED GET IMAGE THUMBNAIL");
						}
						if( imageThumbnail != null )
							updateFileModuleCaseList(imageThumbnail);

						RxLogWriter.writeLogMsg("onImportDicomImageSF - FILES MODULE IMAGE LIST UPDATED SUCCESSFULLY");

						//set image to this plugin
						setCImage(m_cimage, true);

						RxLogWriter.writeLogMsg("onImportDicomImageSF - IMPORTED IMAGE OPENED SUCCESSFULLY");
					}
				}

				// Started from the first worker's done(), so the second stage always launches from
				// the event thread after the preview was accepted.
				new SingleFrameImageImportFinisher().execute();
			}
		}

		// Launches the reading stage. onImportDicomImageSF returns right after this call.
		new SingleFrameImageImporter().execute();
	}

	private void updateFileModuleCaseList( final CDecodedImage cdimage )
	{
		// Does nothing when no imaging services are set.
		if( m_ImagingServices != null )
		{
			m_AddingImages = true;
			m_ImagingServices.addImage(cdimage);
			m_AddingImages = false;
		}
	}

	private void updateFileModuleCaseList( final CImage cimage )
	{
		if( m_ImagingServices != null )
		{
			m_AddingImages = true;
			// Wraps the stored image in a decoded image before handing it to the file module.
			m_ImagingServices.addImage(new CDecodedImage(cimage));
			m_AddingImages = false;
		}
	}

	public CImage onImportProFaceImage(final File file, boolean launchAfterImport)
	{
		// Returns null for a null file or a failed import. In that case nothing is opened and the
		// list is unchanged.
		if (file == null)
			return null;

		// Import ProFace specific image data
		final CImage savedProFaceCImage = importProFaceImage(file, m_CPatient);
		if (savedProFaceCImage == null)
			return null;
		
		// Finish the model import and optionally show it
		onModelImportFinished(savedProFaceCImage, launchAfterImport);
		// Add the imported image to list of database images
		updateFileModuleCaseList(savedProFaceCImage);
		
		return savedProFaceCImage;
	}

	/**
	 * Returns the image built from the file's bytes, or null if building it throws. A read failure
	 * leaves the byte array null, and that null is still passed on to createCImageFromProfaceData.
	 */
	@Override
	public CImage importProFaceImage(final File proFile, CPatient cpatient)
	{
		// Read the raw byte data of the ProFace image
		byte[] profaceData = null;
		try
		{
			profaceData = FileTools.readAsBytes(proFile);
		}
		catch (Exception e)
		{
			// if reading fails, profaceData stays null
			System.out.println("Img3DModule:onImportProFaceImage() - Reading ProFace image failed.");
		}
		
		CImage savedProFaceCImage = null;
		try
		{
			// random base name for the files created from the data
			String fileNameBase = UUID.randomUUID().toString();
			// A random UUID gives each import a distinct base name for the files created from the
			// data.
			savedProFaceCImage = createCImageFromProfaceData(profaceData, cpatient, m_CUser, fileNameBase);
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
		}
		
		return savedProFaceCImage;
	}
}
