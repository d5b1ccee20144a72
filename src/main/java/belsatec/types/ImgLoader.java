package belsatec.types;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

import belsatec.res.img.ResImg;
import belsatec.ui.MultiImageFrame;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;
import sellemex.typesg.Template;

import romexis_lib_resource.types.CPatient;

public class ImgLoader extends ImgContext {
  private boolean m_bIsLoading = false;

  public LinkedList<ImageInfo> listImageInfo = new LinkedList<ImageInfo>();

  /**
   * Constructor
   * 
   * @param cpatient
   */
  public ImgLoader(CPatient cpatient) {
    super(cpatient);
  }

  /**
   * @return True, while images are being loaded for the current patient
   * 
   */
  public boolean isLoading() {
    // Set by initLoading or loadImages, and cleared when loadImages completes or fails to fetch image infos.
    return m_bIsLoading;
  }

  /**
   * Set the values to indicate that the images are not yet loaded for the new patient.
   * 
   */
  public void initLoading() {
    m_bIsLoading = true;
  }

  /**
   * Simply loads the studies for the current patient from the imaging proxy.
   * 
   * @param imagingProxy
   * @return false, if could not load the studies
   */
  public boolean loadStudies(IImagingProxy imagingProxy) {
    // must set the patient ID.
    Study study = new Study();
    study.setPatientID(getPatientID());
    ArrayList<CStudy> cstudies = null;
    try {
      cstudies = imagingProxy.selectCStudies(study);
    } catch (Throwable e) {
      RxLogWriter.writeLogMsg("Failed to load studies for patient " + getPatientID() + "\n" + e.getMessage(), true);
      // Only a proxy failure returns false. A null or empty result returns true and leaves the
      // studies unchanged.
      return false;
    }

    if (cstudies == null) {
      return true;
    }

    if (cstudies.isEmpty()) {
      return true;
    }

    setCStudies(cstudies);
    return true;
  }

  /**
   * Load the studies and images for the current patient.
   * <p>
   * Image infos are taken from the patient's cached image list if present, otherwise they are
   * fetched from the imaging proxy together with the studies. For each image info a CDecodedImage
   * is created (or taken from the cache) together with its thumbnail.
   * 
   * @param imagingProxy
   * @param listener
   * @param refresh - if true, already loaded images are skipped and the data is sorted afterwards
   */
  @SuppressWarnings("unchecked")
  public void loadImages(IImagingProxy imagingProxy, IImgLoaderListener listener, boolean refresh) throws Exception {
    m_bIsLoading = true;
    ImageInfo imageInfo = null;
    // Cleared before loading because loadStudies only assigns studies when the result is
    // non-empty. Without this, a failed or empty load would keep the previous studies.
    m_CStudies = null;
    loadStudies(imagingProxy);

    imageInfo = new ImageInfo();
    imageInfo.setPatientID(getPatientID());
    final Hashtable<Integer, CDecodedImage> cachedCDImages = m_CPatient.getCDImageHashtableCopy();
    final ArrayList<CDecodedImage> studiesAsCdimages = new ArrayList<CDecodedImage>();

    // A non-empty cached list is used instead of the proxy. Studies are not converted on this
    // path, so studiesAsCdimages stays empty and no study thumbnails are built at the end.
    LinkedList<ImageInfo> tmpList = (LinkedList<ImageInfo>) m_CPatient.getImageList();
    if (!tmpList.isEmpty()) {

      // A new list, so removing placeholders below leaves the patient's own list untouched.
      listImageInfo = new LinkedList<ImageInfo>();
      listImageInfo.addAll(tmpList);

      // replace stack placeholders with stack images
      final LinkedList<ImageInfo> remove = new LinkedList<ImageInfo>();
      final LinkedList<ImageInfo> add = new LinkedList<ImageInfo>();
      for (ImageInfo ii : listImageInfo) {
        CDecodedImage cdi = cachedCDImages.get(ii.getImageID());
        if (cdi != null && cdi.getStackedImages() != null) {
          remove.add(ii);
          for (CDecodedImage cdii : cdi.getStackedImages()) {
            add.add(cdii.getImageInfo());
          }
        }
      }
      System.out.println("ImgLoader:loadImages:replacing:" + remove.size() + ":stack placeholders with:" + add.size() + ":images");
      listImageInfo.removeAll(remove);
      // Stack images are appended at the end, so list order changes; it is only re-sorted when
      // refresh is true.
      listImageInfo.addAll(add);

    } else {
      // Exceptions from the proxy here propagate out of loadImages, after the loading flag is
      // cleared.
      try {
        listImageInfo = getImageInfos(imagingProxy);
      } catch (Exception e) {
        m_bIsLoading = false;
        throw e;
      }

      // extract CDecodedImages from the studies:
      // 1. add ImageInfos to the listImageInfo
      // 2. add CDecodedImages to studiesAsCdimages
      // 3. add CDecodedImages to the patient
      try {
        convertStudiesToImageInfos(m_CStudies, listImageInfo, studiesAsCdimages);
        if (!studiesAsCdimages.isEmpty()) {
          for (CDecodedImage cdimage : studiesAsCdimages) {
            m_CPatient.addCDecodedImage(cdimage.getImageID(), cdimage);
            addImage(cdimage, imagingProxy);
          }
        }
      } catch (Exception e) {
        RxLogWriter.writeStackTrace(e);
      }
    }

    // exclude placeholder doc images
    {
      Iterator<ImageInfo> it = listImageInfo.iterator();
      while (it.hasNext()) {
        imageInfo = it.next();
        if (imageInfo.getImageType() == 5
            && (imageInfo.getImageSubType() == 150 || imageInfo.getImageSubType() == 152)) {
          it.remove();
        }
      }
    }

    // Stored after placeholders are removed, so a later call takes the cached branch with the
    // filtered list.
    m_CPatient.setImageList(listImageInfo);

    // Now for each ImageInfo, create a CDecodedImage
    Iterator<ImageInfo> it = listImageInfo.iterator();
    CImage cimage = null;
    CDecodedImage cdimage = null;
    boolean bResetImageArr = true;
    boolean getPixels = false;
    int numImages = 0;
    boolean getThumbnail = true;
    if (listener != null) {
      listener.setNumImages(listImageInfo.size());
    }
    long startTime = System.currentTimeMillis();
    CDecodedImage loadedImage;

    while (it.hasNext()) {
      cimage = null;
      imageInfo = it.next();
      numImages++;
      int type = imageInfo.getImageType();
      final int id = imageInfo.getImageID();
      // Already loaded images need not be reloaded to refresh the image list.
      if (refresh) {
        loadedImage = findImage(id);
        if (loadedImage != null) {
          continue;
        }
      }

      ArrayList<CDecodedImage> listImages;
      // Types 8 and 5 are grouped by subtype. For example, type 5 subtype 2 goes to list 5, while
      // type 5 subtype 3 and type 8 subtype 7 go to list 99.
      if (type == 8 || type == 5) {
        if (imageInfo.getImageSubType() != 2) {
          listImages = this.getImages(99);
        } else {
          listImages = this.getImages(type);
        }
      } else {
        listImages = this.getImages(type);
      }

      // Don't read the image if it is loaded.
      if (isLoaded(id, listImages)) {
        continue;
      }

      // Get the CImage for the id.
      cdimage = cachedCDImages.get(imageInfo.getImageID());
      // Cache miss: the image is fetched without pixels. Type 9 is fetched without a thumbnail as
      // well.
      if (cdimage == null) {

        System.out.println("**************NO CACHED CDecodedImage:" + imageInfo.getImageID());

        try {
          if (type == 9) {
            if (cimage == null) {
              cimage = imagingProxy.getCImage(imageInfo, getPixels, false);
            }
          } else {
            if (cimage == null) {
              cimage = imagingProxy.getCImage(imageInfo, getPixels, getThumbnail);
            }
          }
        } catch (Throwable e) {
          e.printStackTrace(System.out);
          String msg = ResImg.E_GET_IMAGE_FROM_SERVER + " image id: " + imageInfo.getImageID() + ":t:" + imageInfo.getImageType() + ":s:" + imageInfo.getImageSubType() + "\n\n" + e;
          RxLogWriter.writeLogMsg(msg, true);
          // A failed fetch skips only this image, and no progress update is sent for it.
          continue;
        }

        // preview image: do not decode the image.
        if (type == 9) {
          cdimage = new CDecodedImage(cimage);
          cdimage.resetModifiedFlag();
          listImages.add(cdimage);
          m_CPatient.addCDecodedImage(id, cdimage);
          continue;
        }

        // should NEVER happen!
        if (cimage == null) {
          System.out.println("ImgLoader:loadImages:null cimage:" + imageInfo.getImageID() + ":" + imageInfo.getImageType());
          continue;
        }

        // add real image
        try {
          cdimage = new CDecodedImage(cimage);
          // A null property makes the unboxing below throw; the catch then logs and skips the
          // image.
          final Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
          cdimage.decode(!isViewer); // do not change DB for Viewer
          // image has thumbnail (raw image)
          if (cdimage.getCImage().isThumbnail()) {

            // IMAGE HAS NO PREVIEW
            if (cdimage.getImage() == null) {
              System.out.println("NO PREVIEW IMAGE!");

              // get preview image:
              if (type == 5 && imageInfo.getImageSubType() != 2) {
                cimage = imagingProxy.getPreviewCImage(cimage, -1);
                BufferedImage preview = ImageTools.createPreviewImage(cimage);
                cdimage = new CDecodedImage(cimage);
                cdimage.setImage(preview);
              }

            } else { // IMAGE PREVIEW IS BUFFERED

              // If the preview image is not an rgb image, create a rgb image
              if (cdimage.getImage().getType() != BufferedImage.TYPE_INT_RGB) {
                BufferedImage bi = new BufferedImage(cdimage.getImage().getWidth(), cdimage.getImage().getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g2 = bi.createGraphics();
                g2.drawImage(cdimage.getImage(), 0, 0, null);
                g2.dispose();
                cdimage.setImage(bi);
              }
            }
          } else { // IMAGE HAS NO THUMBNAIL (UPDATE IMAGE IN DB)
            // In viewer mode the image is left as decoded and nothing is written back.
            if (!isViewer) {
              System.out.println("IMAGE HAS NO THUMBNAIL:" + cdimage.getCImage().getImageID() + ":" + cdimage.getCImage().getImageDateTime());
              // NO RAW IMAGE:
              if (cdimage.getCImage().getArrImage() == null && cdimage.getCImage().getTransferImage() == null) {
                getFullSizedImage(cdimage, imagingProxy, null);
              }
              cdimage.regenerateImage();
              // The modified flag is set only while the thumbnail is updated and is cleared again
              // afterwards.
              cdimage.setModifiedFlag();
              MultiImageFrame.updateThumbnail(cdimage, imagingProxy, null);
              // at this point the new downsized image is loaded: display it:
              if (cdimage.getImageThumbnail() != null) {
                cdimage.setImage(cdimage.getImageThumbnail());
              }
              // Marked as thumbnail so the regeneration step below is skipped for it.
              cdimage.getCImage().setIsThumbnail(true);
              cdimage.resetModifiedFlag();
            }
          }
        } catch (Throwable e) {
          e.printStackTrace(System.out);
          String msg = ResImg.E_DECODE_IMAGE + " image id: " + cimage.getImageID() + "\n\n" + e;
          RxLogWriter.writeLogMsg(msg, true);
          continue;
        }

        try {
          // Reached by images still not marked as thumbnail, for example in viewer mode.
          if (!cdimage.getCImage().isThumbnail()) {
            cdimage.regenerateImage();
            cdimage.setImageThumbnail(cdimage.getDisplayImage(true));
          }

        } catch (Throwable e) {
          String msg = ResImg.E_REGENERATE_IMAGE + " image id: " + cdimage.getImageID() + "\n\n" + e;
          RxLogWriter.writeLogMsg(msg, true);
          continue;
        }
      }

      // Cached images reach here directly and only get a thumbnail built if one is missing.
      if (cdimage.getImageThumbnailFx() == null) {
        if (cdimage.getImageThumbnail() == null) {
          ImageTools.generateImageThumbnail(imagingProxy, cdimage, null, (Hashtable) m_CPatient.getCDImageHashtableCopy());
        } else {
          // recreate buffered image to fx:
          ImageTools.createFxThumbImage(cdimage);
        }
      }
      m_CPatient.addCDecodedImage(id, cdimage);
      if (listImages != null) {
        listImages.add(cdimage);
      }
      // Set once per image actually added; skipped and failed images leave it untouched.
      m_bIsDirty = true;

      if (listener != null) {
        listener.setNumImagesLoaded(numImages);
      }
    }
    long elapsed = System.currentTimeMillis() - startTime;
    // Runs after the loop so studies can link every image loaded above.
    addImagesToStudies();

    // now add study cdimage thumbnails:
    for (CDecodedImage studycdimage : studiesAsCdimages) {
      ImageTools.generateImageThumbnail(imagingProxy, studycdimage, studycdimage.getThumbnailLinkedStudy(), (Hashtable) m_CPatient.getCDImageHashtableCopy());
    }

    // Update progress to be 100%.
    if (listener != null) {
      // For example, 10 infos give setNumImages(10) and a final setNumImagesLoaded(11).
      listener.setNumImagesLoaded(listImageInfo.size() + 1);
    }
    if (refresh) {
      sortData();
    }
    // Both flags are set only when the method completes normally.
    m_bImagesLoaded = true;
    m_bIsLoading = false;
  }

  /**
   * static method to extract imageInfo and CDecodedImages from studies
   * 
   * @param cstudies
   * @param infos
   * @param cdimages
   */
  public static void convertStudiesToImageInfos(List<CStudy> cstudies, List<ImageInfo> infos, List<CDecodedImage> cdimages) {
    // A null study list adds nothing. Both output lists are appended to, never cleared, with one
    // entry per study.
    if (cstudies != null) {
      System.out.println("GOT STUDIES:" + cstudies.size());
      for (CStudy study : cstudies) {
        final CDecodedImage cdi = createMockCDecodedImageFromStudy(study);
        infos.add(cdi.getImageInfo());
        cdimages.add(cdi);
      }
    }
  }

  public static boolean getFullSizedImage(CDecodedImage cdimage, IImagingProxy imagingProxy, Component parent) {
    return getFullSizedImage(cdimage, imagingProxy, parent, false);
  }

  /**
   * Retrieve Full-sized image from DB
   * 
   * @param cdimage - image to replace
   * @param imagingProxy - DB access
   * @param parent - container component to display dialog box
   * @param bForce - retrieve the image even if it is not a thumbnail or is archived
   * @return true on success, false on error
   */
  public static boolean getFullSizedImage(CDecodedImage cdimage, IImagingProxy imagingProxy, Component parent, boolean bForce) {
    CImage cimage = cdimage.getCImage();
    // check if good to go
    if (cimage.getImageType() == 9999) {
      return true;
    }
    // Without bForce, only non-archived thumbnails are replaced; anything else returns true
    // unchanged.
    if (bForce || (cimage.isThumbnail() && !cimage.isArchived())) {
      long t1 = System.nanoTime();

      // Get the preview image. (If not already present)
      if (cdimage.getImageThumbnail() == null) {
        // Taken before the image is replaced, so the thumbnail keeps the current reduced display
        // image.
        cdimage.setImageThumbnail(cdimage.getDisplayImage(true));
      }

      // Get full-sized CImage
      boolean getPixels = true;
      boolean getThumbnail = false;
      CImage fullSizedImage = null;
      try {
        t1 = System.nanoTime();
        fullSizedImage = imagingProxy.getCImage(cimage.getImageInfo(), true, false);
      } catch (Throwable e) {
        String msg = ResImg.E_GET_IMAGE_FROM_SERVER + " image id: " + cimage.getImageID() + "\n\n" + e;
        RxLogWriter.writeLogMsg(msg, true);
        // Every failure is logged and shown in a dialog. A null parent, as passed during loading,
        // gives a dialog with no owner.
        JOptionPane.showMessageDialog(parent, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        return false;
      }

      t1 = System.nanoTime();
      // if the raw image is there, the image is displayed
      CDecodedImage cdimageFS = new CDecodedImage(fullSizedImage);
      try {
        boolean resetImageArr = true;
        t1 = System.nanoTime();
        cdimageFS.decode(resetImageArr);
      } catch (Throwable e) {
        String msg = ResImg.E_DECODE_IMAGE + " image id: " + cimage.getImageID() + "\n\n" + e;
        RxLogWriter.writeLogMsg(msg, true);
        JOptionPane.showMessageDialog(parent, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        return false;
      }

      t1 = System.nanoTime();
      // update cimage values with new information
      cimage.updateContents(fullSizedImage);

      BufferedImage image = cdimageFS.getOrigImage();

      cdimage.setImage(image);
      cimage.setIsThumbnail(false);

      try {
        System.out.println("XRayModule:getFullSizedImage:calling regenerateImage()");
        cdimage.regenerateImage();
      } catch (Throwable e) {
        String msg = ResImg.E_REGENERATE_IMAGE + " image id: " + cdimage.getImageID() + "\n\n" + e;
        RxLogWriter.writeLogMsg(msg, true);
        JOptionPane.showMessageDialog(parent, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        return false;
      }

    }
    return true;
  }

  /**
   * Get the template with the given id if it is nested in any of the studies.
   * 
   * @param templateID
   * @return the template, or null if not found
   */
  private CTemplate getCTemplate(int templateID) {
    CTemplate ctemplate = null;
    if (m_CStudies != null) {
      CStudy cstudy;
      int size = m_CStudies.size();
      for (int n = 0; n < size; n++) {
        cstudy = m_CStudies.get(n);
        // The first study whose template matches wins. Every study is expected to carry a
        // template.
        if (cstudy.getCTemplate().getTemplateID() == templateID) {
          ctemplate = cstudy.getCTemplate();
          break;
        }
      }
    }
    return ctemplate;
  }

  /**
   * Fetch and return the name of the template with the given id. If it is not nested in any of
   * the studies, it is fetched from the database.
   * 
   * @param templateID
   * @param imagingProxy
   * @return the template name, or null if not found
   */
  public String getTemplateName(int templateID, IImagingProxy imagingProxy) {
    String name = null;

    CTemplate ctemplate = getCTemplate(templateID);
    if (ctemplate != null) {
      name = ctemplate.getDescription();
    }

    // get template from database.
    if (name == null) {
      try {
        Template template = imagingProxy.selectTemplate(templateID);
        name = template.getDescription();
      } catch (Throwable e) {
        RxLogWriter.writeLogMsg("Failed to get Template for ID " + templateID + "\n" + e, false);
      }
    }
    return name;
  }

  /**
   * Get the number of images linked to a template. Removes the void images from the total count.
   * 
   * @param templateID
   * @param imagingProxy
   * @return the count, starting from -1
   */
  public int getTemplateImageCount(int templateID, IImagingProxy imagingProxy) {
    // Counting starts at -1. For example, 3 non-void images return 2, a single one returns 0, and
    // a missing template or no non-void images return -1.
    int count = -1;
    CTemplate ctemplate = getCTemplate(templateID);

    // get template from database.
    if (ctemplate == null) {
      try {
        ctemplate = imagingProxy.selectCTemplate(templateID);
      } catch (Throwable e) {
        RxLogWriter.writeLogMsg("Failed to get CTemplate for ID " + templateID + "\n" + e, false);
      }
    }

    if (ctemplate != null) {
      LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();
      if (ctemplateImages != null) {
        for (CTemplateImage ctimage : ctemplateImages) {
          if (ctimage.isVoid()) {
            continue;
          }
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Add a StudyImage to a corresponding Study for a retake or new image (replace). Both replaced
   * image and new one exist on the DB. We must link the new image to the same study image
   * (TemplateImage) as the replaced image.
   * 
   * @param imagingProxy
   * @param retakeFromID - id of the replaced image
   * @param cdimage - the new image
   * @param providerID
   * @return study, or null if no study contains the replaced image
   */
  public CStudy addRetakeToStudy(IImagingProxy imagingProxy, int retakeFromID, CDecodedImage cdimage, int providerID) throws Exception {

    // Only the first study image holding retakeFromID gets a sibling. Proxy exceptions propagate
    // to the caller.
    if (m_CStudies == null) {
      return null;
    }

    int imageID = cdimage.getImageID();

    CStudy cstudy;
    int size = m_CStudies.size();
    for (int n = 0; n < size; n++) {
      cstudy = m_CStudies.get(n);

      CTemplateImage ctimage;
      CStudyImage cstudyImage;
      LinkedList<CTemplateImage> ctemplateImages = cstudy.getCTemplateImages();
      if (ctemplateImages != null) {
        for (Iterator<CTemplateImage> it1 = ctemplateImages.iterator(); it1.hasNext();) {
          ctimage = it1.next();
          LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();
          for (Iterator<CStudyImage> it2 = cstudyImages.iterator(); it2.hasNext();) {
            cstudyImage = it2.next();

            CDecodedImage ci = cstudyImage.getCDecodedImage();
            if (ci.getImageID() == retakeFromID) {
              StudyImage studyImage = new StudyImage(cstudyImage.getStudyImage());
              studyImage.setImageID(imageID);
              // The copy keeps the template link of the replaced image but carries the new id,
              // zeroed update date and time, and the provider as updater.
              studyImage.setUpdatedDate(0);
              studyImage.setUpdatedTime(0);
              studyImage.setUpdatedBy(providerID);
              // The object returned by the insert is used, not the local copy.
              studyImage = imagingProxy.insertStudyImage(studyImage);
              CStudyImage csImage = new CStudyImage(studyImage);
              csImage.setCDecodedImage(cdimage);
              ctimage.addCStudyImage(csImage);
              return cstudy;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Get a list of image information from imagingProxy
   * 
   * @param imagingProxy
   * @return imageInfos
   * @throws Exception
   */
  private LinkedList<ImageInfo> getImageInfos(IImagingProxy imagingProxy) throws Exception {
    ImageInfo imageInfo = new ImageInfo();
    imageInfo.setPatientID(getPatientID());
    LinkedList<ImageInfo> imageInfos = imagingProxy.getImageInfos(imageInfo);
    LinkedList<ImageInfo> imageInfosToRemove = new LinkedList<ImageInfo>();
    imageInfos.removeAll(imageInfosToRemove);
    return imageInfos;
  }

  /**
   * Determine if the image with image id has been loaded?
   * 
   * @param nImageID - Image ID to check
   * @param listImages - List of images to search
   * @return - true if list of images contain image ID, false if doesn't
   */
  private boolean isLoaded(int nImageID, ArrayList<CDecodedImage> listImages) {
    // A null list counts as not loaded. The scan stops at the first matching id.
    boolean bIsLoaded = false;
    if (listImages != null) {
      CDecodedImage cdimage;

      for (Iterator<CDecodedImage> it = listImages.iterator(); it.hasNext() && !bIsLoaded;) {
        cdimage = it.next();
        bIsLoaded = cdimage.getImageID() == nImageID;
      }
    }
    return bIsLoaded;
  }
}
