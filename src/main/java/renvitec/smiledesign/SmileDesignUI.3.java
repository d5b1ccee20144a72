package renvitec.smiledesign;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import renvitec.smiledesign.controllers.ControlWithPointsController;
import renvitec.smiledesign.controllers.FacialAnalysCalc;
import renvitec.smiledesign.controllers.FacialAnalysisController;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SmileDesignImageList;
import renvitec.ui.MainImageFrame;

import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.smiledesign.SmileDesignFacialAnalysisFeatureData;
import sellemex.smiledesign.SmileDesignFacialAnalysisGridShape;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;

/**
 * Smile design UI: holds the transparency sliders and the adjustment values, and drives the
 * facial-analysis alignment, the teeth holder and the smile area for the current project's shell.
 */
public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {
	protected MainImageFrame m_ImageFrame;
	protected IImagingProxy m_ImagingProxy;

	private final JPanel m_Panel;
	SmileDesignImageList 		m_ProjectImageBrowser;
	JSlider 					m_TransparencySlider;
	JSlider 					m_SimTransparencySlider;
	JSlider 					m_SimTempSlider;

	JSlider 					m_TransparencyIntraSlider;
	public  Project       		m_Project;

	private IControl            m_TeethControl;
	private IControl            m_SmileAreaControl;
	private IController         m_Controller;
	private ControlWithPointsController m_SmileAreaController;
	private TeethHolderController m_TeethHolderController;
	private int 				m_WhiteningSliderValue = 100;
	private int 				m_HighlightsSliderValue = 100;

	private int 				m_BrightnessSliderValue = 30;
	private int 				m_UpperLIpShadowSliderValue = 0;
	private int 				m_BackTeethShadowSliderValue = 0;

	/**
	 * State 1 starts the interactive facial-analysis controller on the face image. State 0 commits
	 * its result: marks the shell modified, refreshes the display and annotations, and clears
	 * control caches. Intra images are refused.
	 */
	protected void onAlignImageFacialAnalysis(int state) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;

		System.out.println("onAlignImage :" + state);

		Shell shell = (Shell)m_Project.getShell();

		ImageControl imageControl = getImageControl();
		LayerImage faceImage = (LayerImage)shell.getFaceImage();
		if (faceImage == null) {
			setButtonState(100, false);
			return;
		}
		if (state == 0) {
			shell.setModified();
			faceImage.updateDisplayImage();
			SmileDesignAnnotation.updateFaceAnnotations(faceImage);
			setButtonState(100, false);

			// Zoom to fit only when the face image has a crop rectangle.
			if (faceImage.getDecodedImage().getCropRectangle() != null)
				imageControl.zoomToFit();

			if (imageControl.m_OverviewDlg != null) {
				imageControl.m_OverviewDlg.refreshImage();
				m_ProjectImageBrowser.repaint();
			}

            clearControlCache();
		}
		if (state == 1) {
			if (shell.getSelectedImage().getType() == 1) {
				System.out.println("not supported for intra image");
				return;
			}
			showTeeth(false);

			// The calibration is passed to the controller in calibScale before preScale is called.
			CImage cimg = faceImage.getDecodedImage().getCImage();
			double calibScale = cimg.getCalibScale();
			// A near-zero calibration counts as missing, so the image's default pixel size is used
			// instead.
			if (calibScale < 0.00001) {
				calibScale = (float)cimg.getDefaultPixelSize_mm();
				System.out.println("image not calibrated, using default calibration: " + calibScale);
			} else
				System.out.println("got cimage calib: " + calibScale);
			System.out.println("image size: " + faceImage.getWidth() + "," + faceImage.getHeight() + " calib: " + calibScale);

			// Overrides calibScale for uncalibrated images. The image width is divided by 3 in int
			// arithmetic before the cast, so a width of 1800 or 1801 gives centerpart 600. That
			// makes imageScale 2.0 and calval 1/(10*2) = 0.05.
			if (!cimg.isCalibrated()) {
				//prescale image to a reasonable size to keep number easy to handle
				double centerpart = (double)(imageControl.getImageView().getImageWidth() / 3);
				//centerpart width equals 300 pixels
				double imageScale = centerpart / 300.0;
				double calval = 1.0 / (10.0 * imageScale);
				System.out.println("Prescale to imageScale:"+ imageScale + " setCaliber: " + calval);
				calibScale = calval;
			}

			FacialAnalysisController alignController = new FacialAnalysisController(imageControl, shell);
			m_Controller = alignController;
			Rectangle s = imageControl.getImageView().getScreenImageSize();
			int w2 = imageControl.getImageView().getImageWidth();
			int h2 = imageControl.getImageView().getImageHeight();
			Point offset = imageControl.getImageView().getOffset();
			System.out.format("onAlignImage: screenSize(%d,%d)-(%d,%d), offset(%d,%d) w2:%d h2:%d \n",s.x,s.y,s.width,s.height, offset.x,offset.y, w2,h2);
			((FacialAnalysisController) m_Controller).setImageControl(imageControl);
			((FacialAnalysisController) m_Controller).setCaliber(calibScale);
			((FacialAnalysisController) m_Controller).setViewScale(imageControl.getZoomFactor());
			((FacialAnalysisController) m_Controller).preScale();
			SmileDesignFacialAnalysisFeatureData m_FacialAnalysisFeature = faceImage.getSmileDesignFacialAnalysisFeatureData();
			if(m_FacialAnalysisFeature != null) {
				((FacialAnalysisController) m_Controller).setFacialAnalysisDataStorage(m_FacialAnalysisFeature);
			}
			((FacialAnalysisController) m_Controller).addListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Only event id 1 is handled. Finishing the control is queued to run after the
					// controller's own callback returns.
					if (e.getID() == 1) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								finishCurrentControl();
							}
						});
					}
				}
			});
			((FacialAnalysisController) m_Controller).addUnregisterListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// On unregister, the frame and browser are refreshed and state 0 commits the
					// alignment. After that, a teeth holder is created from the stored features in
					// a separate later event.
					if (e.getID() == 1) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {

								// Any exception in this deferred work is printed and swallowed, so
								// the event queue keeps running.
								try {
									// skip when the image has been closed meanwhile
									if (!isImageOpen())
										return;


									if (m_ImageFrame != null && faceImage != null && faceImage.getDecodedImage() != null)
										m_ImageFrame.updateImage(faceImage.getDecodedImage(), false);
									if (m_ProjectImageBrowser != null)
										m_ProjectImageBrowser.updateSelectedImage();
									onAlignImageFacialAnalysis(0);


									if (alignController != null && alignController instanceof FacialAnalysisController) {
										SmileDesignFacialAnalysisFeatureData feature = alignController.getFacialAnalysisFeatures();
										if (feature != null) {
											faceImage.setSmileDesignFacialAnalysisFeatureData(feature);
											SwingUtilities.invokeLater(new Runnable() {
												public void run() {
													onCreateTeethHolderWithFacialAnalysis();
												}
											});
										}
									}
								} catch (Exception e) {
									System.out.println(e);
								}
							}
						});
					}

				}
			});
			onEnableController(imageControl, m_Controller, 60);
		}

		imageControl.repaint();

	}


	/**
	 * Automatic variant: detects facial landmarks, then replaces the rotate-and-scale and crop ops
	 * with an undoable alignment. The smile area and teeth holder are rebuilt from the new
	 * facial-analysis data.
	 */
	protected void onAlignImageFacialAnalysisAutoAlign(int state, AbstractButton source) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;

		System.out.println("onAlignImage :" + state);

		if (source instanceof JToggleButton) {
			JToggleButton btn = (JToggleButton) source;
			//we go directly to FacialAnalysis controller and make the button not-selected
			//next press will go to FacialAnalysis controller again.
			btn.setSelected(false);
		}

		Shell shell = (Shell)m_Project.getShell();

		ImageControl imageControl = getImageControl();
		LayerImage faceImage = (LayerImage)shell.getFaceImage();
		if (faceImage == null) {
			setButtonState(100, false);
			return;
		}
		if (state == 0) {
			shell.setModified();
			faceImage.updateDisplayImage();
			SmileDesignAnnotation.updateFaceAnnotations(faceImage);
			setButtonState(100, false);

			if (faceImage.getDecodedImage().getCropRectangle() != null)
				imageControl.zoomToFit();

			if (imageControl.m_OverviewDlg != null) {
				imageControl.m_OverviewDlg.refreshImage();
				m_ProjectImageBrowser.repaint();
			}

            clearControlCache();
		}

		if (state == 1) {
			if (shell.getSelectedImage().getType() == 1) {
				System.out.println("not supported for intra image");
				return;
			}
			CDecodedImage cdImage = faceImage.getDecodedImage();
			CImage cimg = cdImage.getCImage();
			double calibScale = cimg.getCalibScale();
			if (calibScale < 0.00001) {
				calibScale = (float)cimg.getDefaultPixelSize_mm();
				System.out.println("image not calibrated, using default calibration: " + calibScale);
			} else
				System.out.println("got cimage calib: " + calibScale);
			System.out.println("image size: " + faceImage.getWidth() + "," + faceImage.getHeight() + " calib: " + calibScale);

			if (!cimg.isCalibrated()) {
				//prescale image to a reasonable size to keep number easy to handle
				double centerpart = (double)(imageControl.getImageView().getImageWidth() / 3);
				//centerpart width equals 300 pixels
				double imageScale = centerpart / 300.0;
				double calval = 1.0 / (10.0 * imageScale);
				System.out.println("Prescale to imageScale:"+ imageScale + " setCaliber: " + calval);
				calibScale = calval;
			}

			//we reset back to original, undo all crop op's...
			cimg.removeImageOp(15);
			cimg.removeImageOp(14);
			cdImage.setImageCropEnabled(false);
			cdImage.regenerateImage();

			int rotationAngle = cdImage.getImageInfo().getRotationAngle();
			BufferedImage img = cdImage.getOrigImage();


			Dliblandmark landmark = null;
			try {
				landmark = new Dliblandmark();
			} catch (Throwable e) {
				// Every early exit after detection starts restores the saved rotation angle first.
				// Catching Throwable also covers Errors, not just Exceptions.
				cdImage.rotateAndRegen(rotationAngle);
				JOptionPane.showMessageDialog(imageControl, "Can't create Smile Design AI");
				e.printStackTrace();
				return;
			}
			try {
				boolean bFound = landmark.findLand(img,false);
				if (!bFound) {
					// Only when detection fails on the image as loaded are the other three quarter
					// turns tried (90, 180 and 270). After each rotation the processed image is
					// searched, so img, and later its width and height, may come from a rotated
					// image.
					for (int i = 90; i < 360; i+=90) {
						cdImage.rotateAndRegen(i);
						img = cdImage.getProcessedImage();
						System.out.println("trying rotate to angle: "+i);
						bFound = landmark.findLand(img, false);
						if (bFound) {
							System.out.println("found on rotated imagem rot angle: " + cdImage.getImageInfo().getRotationAngle());
							break;
						}
					}
					if (!bFound) {
						// None of the rotations found a face, so the rotation angle saved before
						// detection is restored before returning. The alignment leaves the image
						// as it was.
						cdImage.rotateAndRegen(rotationAngle);
						JOptionPane.showMessageDialog(imageControl, "Face analysis is not reliable, can't create Smile Design AI");
						return;
					}
				}
			} catch (Throwable e) {
				cdImage.rotateAndRegen(rotationAngle);
				JOptionPane.showMessageDialog(imageControl, "Can't load Smile Design AI libraries");
				e.printStackTrace();
				return;
			}

			// The grid is built from the unrotated eye positions, while featureData gets the
			// rotated eye and nose positions.
			SmileDesignFacialAnalysisGridShape m_Grid = new SmileDesignFacialAnalysisGridShape(
					landmark.getRightEyePosition().getX(), landmark.getRightEyePosition().getY(),
					landmark.getLeftEyePosition().getX(), landmark.getLeftEyePosition().getY());

			final SmileDesignFacialAnalysisFeatureData featureData = new SmileDesignFacialAnalysisFeatureData();

			final Rectangle cropRectFace = landmark.getCropRectangle();

			featureData.setEyePosition(landmark.getLeftEyePositionRotated(), landmark.getRightEyePositionRotated());
			featureData.setNosePointPosition(landmark.getNosePositionRotated());

			CImageOp opRotateAndScale1 = cimg.getCImageOpByCode(14);
			// The new rotate-and-scale op keeps the scale of any existing op found by this code,
			// or 1.0 when there is none, so only the angle and centre change.
			double oldScale = opRotateAndScale1 != null ? opRotateAndScale1.getParam(16) : 1.0;

			CImageOp opRotateAndScale2 = new CImageOp(14);
			// Rotates by the detected angle around the midpoint between the eyes.
			opRotateAndScale2.setRotateAndScale(landmark.getAngle(), landmark.getMiddleEyePosition().getX(), landmark.getMiddleEyePosition().getY(), oldScale);


			//we send the original before rotate and crop image width and height
			Rectangle cropRect = ImageTools.rotateAndScaleAutoCrop((int) img.getWidth(), (int) img.getHeight(), landmark.getAngle(), landmark.getMiddleEyePosition().getX(), landmark.getMiddleEyePosition().getY(), 1.0);
			// Narrows the automatic crop to the face rectangle one field at a time: x and y are
			// raised to at least the face's, width and height lowered to at most the face's. For
			// example, auto crop (10,20,800,600) and face (50,0,700,900) give (50,20,700,600).
			cropRect.x = cropRect.x < cropRectFace.x ? cropRectFace.x : cropRect.x;
			cropRect.y = cropRect.y < cropRectFace.y ? cropRectFace.y : cropRect.y;
			cropRect.width = cropRect.width > cropRectFace.width ? cropRectFace.width : cropRect.width;
			cropRect.height = cropRect.height > cropRectFace.height ? cropRectFace.height : cropRect.height;

			CImageOp opCrop1 = cimg.getCImageOpByCode(15);
			opCrop1 = opCrop1 != null ? opCrop1.cloneImageOp() : opCrop1;

			CImageOp opCrop2 = new CImageOp(15);
			opCrop2.setCrop(cropRect.x, cropRect.y, cropRect.width, cropRect.height, 2);

			opRotateAndScale1 =  (opRotateAndScale1 != null ? opRotateAndScale1.cloneImageOp(): opRotateAndScale1 );
			opRotateAndScale2 = (CImageOp)(opRotateAndScale2 != null ? opRotateAndScale2.cloneImageOp(): opRotateAndScale2 );
			opCrop1 =  (opCrop1 != null ? opCrop1.cloneImageOp(): opCrop1 );
			opCrop2 = (CImageOp)(opCrop2 != null ? opCrop2.cloneImageOp(): opCrop2 );

			// The undo command is built before the new ops are installed. It receives the previous
			// ops, each null when absent, and the new ones, all passed through cloneImageOp.
			createUndoCommandAlignCrop(faceImage, opRotateAndScale1, opRotateAndScale2, opCrop1, opCrop2, imageControl);

			// Installing both ops and turning cropping back on must come before the regenerate and
			// thumbnail update below.
			cdImage.getCImage().replaceImageOp(opRotateAndScale2);
			cdImage.getCImage().replaceImageOp(opCrop2);
			cdImage.setImageCropEnabled(true);

			// The smile area and teeth holder belong to the old geometry. They are removed, and
			// their controllers are unregistered before their controls are cleaned up, so they can
			// be rebuilt for the aligned face further down.
			shell.removeSmileArea();
			shell.removeTeethHolder();

			if (m_TeethHolderController != null)
			{
				m_TeethHolderController.unregister();
				m_TeethHolderController = null;
			}
			if (m_TeethControl != null)
			{
				m_TeethControl.cleanup();
				m_TeethControl = null;
			}

			if (m_SmileAreaController != null)
			{
				m_SmileAreaController.unregister();
				m_SmileAreaController = null;
			}
			if (m_SmileAreaControl != null)
			{
				m_SmileAreaControl.cleanup();
				m_SmileAreaControl = null;
			}

			cdImage.regenerateImage();
			MultiImageFrame.updateThumbnail(cdImage, m_ImagingProxy, m_Panel);

			m_Grid.setFacialAnalysisFeatures(featureData);
            m_Grid.setImageSize(img.getWidth(), img.getHeight());
			m_Grid.createGrid2();
			SmileDesignFacialAnalysisFeatureData m_FacialAnalysisFeature = m_Grid.getFacialAnalysisFeatures();

			// The grid's feature data is stored first, then replaced by the coordinates
			// FacialAnalysCalc computes from it for the image size.
			faceImage.setSmileDesignFacialAnalysisFeatureData(m_FacialAnalysisFeature);
			//calculation of coordinates
            FacialAnalysCalc calc = new FacialAnalysCalc(null, m_FacialAnalysisFeature, (int)img.getWidth(), (int)img.getHeight());
            m_FacialAnalysisFeature = calc.getData();
            faceImage.setSmileDesignFacialAnalysisFeatureData(m_FacialAnalysisFeature);

			onCreateTeethHolderWithFacialAnalysis();

			// Each control is finished right after it is created, so the teeth holder and the
			// smile area are both complete before the masks are checked.
			finishCurrentControl();

			setSimTransparencySliderValue(100);
			checkForMask();

			onSmileArea(1);
			finishCurrentControl();

			checkForMask();

			// Fitting the zoom is deferred to a later event so it sees the regenerated, cropped
			// image.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateViewControl();
					getImageControl().zoomToFit();
				}
			});

		}
		updateViewControl();
	}

    /**
     * Drops cached render buffers of the smile area and teeth holder, repainting after each one
     * present.
     */
    private void clearControlCache() {
        if (m_Project == null)
            return;
        if (m_Project.getShell() == null)
            return;
        Shell shell = (Shell)m_Project.getShell();
        if (shell == null) return;

        SmileArea sa = shell.getSmileArea();
        if (sa != null) {
            sa.clearCacheBufferes();
            repaintView();
        }
        TeethHolder th = shell.getTeethHolder();
        if (th != null) {
            th.clearTransparencyBuffer();
            repaintView();
        }
    }

    public void setTransparencySliderValue(int val) {
		m_TransparencySlider.setValue(val);
	}

	public void setSimTransparencySliderValue(int val) {
		m_SimTransparencySlider.setValue(val);
	}

	public void setSimTempSliderValue(int val) {
		m_SimTempSlider.setValue(val);
	}

	public void setTransparencyIntraSliderValue(int val) {
		m_TransparencyIntraSlider.setValue(val);
	}

	/**
	 * The value is stored even when there is no shell or smile area, so the getter still returns
	 * it.
	 */
	public void setWhiteningSliderValue(int val) {
		m_WhiteningSliderValue = val;

		Shell shell = (Shell)m_Project.getShell();
		if (shell == null) return;

		SmileArea sa = shell.getSmileArea();
		if (sa != null) {
			sa.setWhiteningValue(m_WhiteningSliderValue);
			repaintView();
		}
	}

	public void setHighlightsSliderValue(int val) {
		m_HighlightsSliderValue = val;

		Shell shell = (Shell)m_Project.getShell();
		if (shell == null) return;

		TeethHolder th = shell.getTeethHolder();
		if (th != null) {
			th.setHighlightsValue(m_HighlightsSliderValue);
			repaintView();
		}
	}

	public void setBrightnessSliderValue(int val) {
		m_BrightnessSliderValue = val;

		Shell shell = (Shell)m_Project.getShell();
		if (shell == null) return;

		TeethHolder th = shell.getTeethHolder();
		if (th != null) {
			th.setBrightnessValue(m_BrightnessSliderValue);
			repaintView();
		}
	}

	public int getTransparencySliderValue() {
		return m_TransparencySlider.getValue();
	}

	public int getSimTransparencySliderValue() {
		return m_SimTransparencySlider.getValue();
	}

	public int getSimTempSliderValue() {
		return m_SimTempSlider.getValue();
	}

	public int getTransparencyIntraSliderValue() {
		return m_TransparencyIntraSlider.getValue();
	}

	public int getWhiteningSliderValue() {
		return m_WhiteningSliderValue;
	}

	public int getHighlightsSliderValue() {
		return m_HighlightsSliderValue;
	}

	public int getBrightnessSliderValue() {
		return m_BrightnessSliderValue;
	}

	public int getUpperLipShadowSliderValue() {
		return m_UpperLIpShadowSliderValue;
	}

	public int getBackTeethShadowSliderValue() {
		return m_BackTeethShadowSliderValue;
	}
	protected void onTransparencySliderChange(ChangeEvent e) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;
		JSlider slider = (JSlider) e.getSource();
        Shell shell = (Shell)m_Project.getShell();
        TeethHolder th = shell.getTeethHolder();
        if (th != null) {
        	shell.setModified();
			// The undo entry records both the new slider value and the holder's current value,
			// before the value is applied.
			createUndoCommandSliders(slider, slider.getValue(), th.getTransparency());
			th.setTransparency(slider.getValue());
			getImageControl().getImagePanel().repaint();
		}
	}

	/**
	 * Applies the value without recording an undo entry, unlike the slider handler.
	 */
	protected void setTransparencyValue(int value) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;
        Shell shell = (Shell)m_Project.getShell();
        TeethHolder th = shell.getTeethHolder();
        if (th != null) {
        	shell.setModified();
			th.setTransparency(value);
			getImageControl().getImagePanel().repaint();
		}
	}

	protected void onSimTransparencySliderChange(ChangeEvent e) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;
		JSlider slider = (JSlider) e.getSource();
		Shell shell = (Shell)m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
        if (th != null) {
			createUndoCommandSliders(slider, slider.getValue(), th.getSimTransparency());
			shell.setModified();
			th.setSimTransparency(slider.getValue());
			getImageControl().getImagePanel().repaint();
		}
	}
	protected void setSimTransparencyValue(int value) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;
		Shell shell = (Shell)m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		if (th != null) {
        	shell.setModified();
			th.setSimTransparency(value);
			getImageControl().getImagePanel().repaint();
		}
	}

	protected void onSimTempSliderChange(ChangeEvent e) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;
		JSlider slider = (JSlider) e.getSource();
		Shell shell = (Shell)m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		if (th != null) {
			createUndoCommandSliders(slider, slider.getValue(), th.getSimTemp());
			shell.setModified();
			th.setSimTemp(slider.getValue());
			getImageControl().getImagePanel().repaint();
		}
	}
	protected void setSimTempValue(int value) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;
		Shell shell = (Shell)m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		if (th != null) {
			shell.setModified();
			th.setSimTemp(value);
			getImageControl().getImagePanel().repaint();
		}
	}

	/**
	 * Returns the first selected control of the shell, or null when none is selected.
	 */
	public IControl getActiveContol() {
        ArrayList<IControl> list = m_Project.getShell().getControls();

        for (IControl ctr : list) {
            if (ctr.isSelected()) {
                return ctr;
            }
        }
        return null;
    }
}
