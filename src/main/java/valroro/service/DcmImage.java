/*
 * Loads DICOM data from a file or a byte array into an attribute list, then builds a patient and a
 * decoded image from it. When a full parse fails under a compressed transfer syntax, it
 * decompresses the data with the TordeDex codec or an external executable and parses the result
 * again through recursive calls. Saving turns a decoded image into one file, one file per volume
 * frame, or averaged axial, coronal and sagittal reslices, and each written file can be compressed
 * by compressImage. Instance fields are filled by a load and read by the getters, which return
 * null until a load or setter has run. The static m_ProgressMonitor is shared by all callers, and
 * saveImage may close it.
 */
package valroro.service;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.FileMetaInformation;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.TransferSyntax;

import tordeDex.TordeDex;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.ProgressMonitor;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.tools.StrTools;

import valroro.iserver.IDicomProxy;
import valroro.pmdicom.PMEncapsulatedSTLIOD;
import valroro.pmdicom.StorageMsgIn;
import valroro.pmdicom.StorageMsgOut;

import sellemex.iclient.IDicomServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.types.StorageParameters;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import romexis_lib_proxy.iserver.IRomexisProxy;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

/**
 * DICOM image services: loading, saving and DICOM activity handling.
 */
public class DcmImage implements IDicomServices{

    /**
     * Built from the loaded attributes by StorageMsgIn in both the STL and non-STL branches;
     * setPatient can replace it.
     */
    CPatient m_CPatient;
    /**
     * For encapsulated STL objects this wraps the image parsed from the STL bytes; otherwise it
     * comes from StorageMsgIn.cdimageFromAttribList.
     */
    CDecodedImage m_CDImage;
    /**
     * Assigned only when the loaded SOP class is the encapsulated STL one; other loads leave
     * whatever was stored before.
     */
    byte[] m_STLData;
    /**
     * Absolute path of the last file passed to loadFile. The codec's over-2GB path reloads through
     * loadFile, which leaves the temporary decoded file's path here; byte-array loads never change
     * it.
     */
    private String m_SourceFileName = null;

    /**
     * Static, so one monitor is shared by every instance and by the static saveImage, which closes
     * it at the end of a single-file or per-frame save.
     */
    public static ProgressMonitor m_ProgressMonitor = null;

    /**
     * Replaced with a fresh list at the start of every loadImage, including each recursive
     * re-parse. After a failed uncompressed parse it may hold only the attributes read before the
     * failure.
     */
    AttributeList m_AttributeList;
    /**
     * When true the parser stops at PixelData, so only header attributes are read and the
     * decompression fallback is never reached.
     */
    boolean m_HeaderOnly = false;

    /**
    * A default constructor.
    */
    public DcmImage() {
    }

    /**
     * Pass true to read only the header attributes; the decoded image is then built with the
     * headerOnly flag set.
     */
    public DcmImage(boolean headeronly) {
        m_HeaderOnly = headeronly;
    }

    /**
     * Static setter, so it changes the monitor seen by every instance and by the static save
     * methods.
     */
    public static void setProgressMonitor(ProgressMonitor pm){
        m_ProgressMonitor = pm;
    }

    /**
     * Closes the shared monitor but keeps the reference, so later calls close it again.
     */
    public void closeProgressMonitor(){
        if (m_ProgressMonitor != null) m_ProgressMonitor.close();
    }

    public static ProgressMonitor getProgressMonitor(){
        return m_ProgressMonitor;
    }

    public String getSourceFileName(){
        return m_SourceFileName;
    }

    /**
    * Load DCM image file.
    */
    public boolean loadFile(File file)throws Exception{

        // The path is stored before the file is opened, so it is set even if opening or parsing
        // then fails.
        m_SourceFileName = file.getAbsolutePath();
        FileInputStream fis = new FileInputStream(file);
        //BufferedInputStream  may speed up reading of file
        BufferedInputStream bis = new BufferedInputStream(fis);
        byte[] arrImage = null;
        // arrImage is null for file input, so cdimageFromAttribList receives no raw bytes. The
        // File is passed so the old-format retry and the decompression fallback can reopen it.
        return loadImage(bis, arrImage, file);
    }

    /**
    * Load DCM image from bytes.
    */
    public boolean loadImage(byte[] arrImage)throws Exception{

        //Because of that image is loaded as a byte[] input stream
        // is used for loading
        ByteArrayInputStream bais = new ByteArrayInputStream(arrImage);
        // The same array is passed on so the codec can decode it directly and StorageMsgIn can
        // receive it. With no File, an IOException from opening the DICOM stream is rethrown
        // instead of retried.
        return loadImage(bais, arrImage, null);
    }

    /**
    * Load DCM image from either InputStream or file.
    */
    private boolean loadImage(InputStream is, byte[] arrImage, File file)
        throws Exception{
        // The return value reports whether compressed data was met, not whether the load
        // succeeded. It is false after a normal parse and also when an uncompressed syntax fails
        // to parse. It is true after any decompression route, including the over-2GB early exit
        // that leaves an empty attribute list.
        DicomInputStream i = null;
        boolean bIsFileCompressed = false;
        try{
            // Opening the DicomInputStream reads the start of the data. An IOException here
            // triggers a byte sniff of the file to guess a transfer syntax for data without the
            // usual file header.
            i = new DicomInputStream(is);
        }
        catch(IOException e){
            // Byte-array input has no file to reopen, so the original IOException propagates.
            if(file == null)
                throw e;
            // Check for old DICOM format 
            // If dicom stream fails, try explicitly setting big endian vr

            FileInputStream fis = new FileInputStream(file);
            String tx = null;
            boolean bigendian = false;
            boolean explicitvr = false;

            // The first 8 bytes are examined as a DICOM data element: a 2-byte group, a 2-byte
            // element, then either two VR letters or a length.
            byte[] b = new byte[8];

            // (0x00 | b.length) is simply 8. A short read leaves both flags false, which selects
            // implicit VR little endian below.
            if(fis.read(b, 0, (0x00 | b.length))==8){

                // In big endian the high byte of the group comes first. Group 0x0008 is stored as
                // 00 08, so b[0]=0 < b[1]=8. Little endian stores 08 00 and fails this test. Java
                // bytes are signed, so values above 0x7F compare as negative.
                if(b[0]<b[1])
                    bigendian = true;
                else{
                    // For group 0x0000 the first two bytes give no clue, so the 4-byte length is
                    // compared instead. A small big-endian length such as 00 00 00 04 gives b[4]=0
                    // < b[7]=4.
                    if(b[0]==0 && b[1]==0){
                        if(b[4]<b[7])
                            bigendian = true;
                    }
                }

                // Two uppercase ASCII letters right after the tag mean an explicit VR code, such
                // as "UL", is present.
                if( Character.isUpperCase((char)b[4]) &&
                Character.isUpperCase((char)b[5]))
                    explicitvr = true;

            }

            // Big endian with implicit VR leaves tx null, because only the explicit big-endian
            // syntax is mapped here.
            if(bigendian){
                if(explicitvr)
                    tx = TransferSyntax.ExplicitVRBigEndian;
            }else{
                tx = (explicitvr ? TransferSyntax.ExplicitVRLittleEndian :
                    TransferSyntax.ImplicitVRLittleEndian);
            }
            // The probe stream and the original stream are both closed. The file is reopened from
            // byte 0 so the forced-syntax DicomInputStream starts at the first element.
            fis.close();

            is.close();
            is = new FileInputStream(file);
            i = new DicomInputStream(is, tx, false);
        }

        // A new list is created on every call, so a recursive re-parse of decompressed data
        // replaces whatever the failed parse read.
        m_AttributeList = new AttributeList();
        if(m_HeaderOnly){
            // Reading stops at the PixelData tag. A failure here is not caught and propagates
            // without any decompression attempt.
            m_AttributeList.read(i,TagFromName.PixelData);
        }else{
            try{
                // A full read that fails is handled below by checking whether the transfer syntax
                // is a compressed one.
                m_AttributeList.read(i);
            }
            catch(Exception ex){
                // If the file load fails then make a compression test
                // to check if the failure is due to compression 

                TransferSyntax tsuid = i.getTransferSyntaxInUse();
                // These three UIDs are the standard uncompressed DICOM syntaxes: implicit VR
                // little endian, explicit VR little endian and explicit VR big endian. A failure
                // under them returns false instead of rethrowing. The patient and image fields
                // keep their earlier values.
                boolean nonCompressed = (tsuid.toString().equals("1.2.840.10008.1.2") || 
                    tsuid.toString().equals("1.2.840.10008.1.2.1") ||tsuid.toString().equals("1.2.840.10008.1.2.2") ) ;
                if(nonCompressed){
                    // There was a failure to read in an uncompressed file
                    // return that it was not compressed
                    i.close();
                    return false;
                }
            
                // Without bytes or a file there is nothing to decode, so control falls through to
                // rethrowing the parse error.
                if(arrImage != null || file != null){

                    // This DICOM file is compressed

                    bIsFileCompressed = true;
                    // Try to decompress the file using the codec wrapper
                    // or an external decoder executable
                    
                    byte[] fileArr = null;
                    int columns = 0;
                    int rows = 0;
                    int bytesPerSample = 1;
                    int bitsAllocated = 8;
                    int samplesPerPixel = 1; // TODO using 4 for CMYK ?
                    int frames = 1;
                    // Missing Rows or Columns default to 0, which makes the size estimate 0 and
                    // triggers the larger fallback buffer below.
                    columns = Attribute.getSingleIntegerValueOrDefault(m_AttributeList,TagFromName.Columns,0/*default*/);
                    rows = Attribute.getSingleIntegerValueOrDefault(m_AttributeList,TagFromName.Rows,0/*default*/);
                    bitsAllocated = Attribute.getSingleIntegerValueOrDefault(m_AttributeList,TagFromName.BitsAllocated,8/*default*/);
                    samplesPerPixel = Attribute.getSingleIntegerValueOrDefault(m_AttributeList,TagFromName.SamplesPerPixel,1/*default*/);
                    // Rounds bits up to whole bytes: 8 bits gives 1, 12 bits gives (11/8)+1 = 2,
                    // and 16 bits gives 2.
                    bytesPerSample = ((bitsAllocated-1)/8)+1;
                    frames = Attribute.getSingleIntegerValueOrDefault(m_AttributeList,TagFromName.NumberOfFrames,1/*default*/);
                    // Expected decoded size plus 5%, computed in double so large products do not
                    // overflow int. For example, 512×512 pixels × 2 bytes × 100 frames × 1 sample
                    // = 52,428,800, and ×1.05 = 55,050,240.
                    double dBufOutSize = (double)rows*columns*(bytesPerSample)*frames*samplesPerPixel*1.05;
                    long nBufOutSize = (long)dBufOutSize;
                    
                    TordeDex codec = new TordeDex();
                    // The codec wrapper is tried first. If it is not loaded, or its result is
                    // rejected, the external executable route below runs.
                    if (codec.isLoaded()){
                        // The parse stream is closed before the file is read again as raw bytes.
                        i.close(); // close the file already read
                        System.out.println("DcmImage::LoadImage - Using Dicom decompression wrapper..");

                        long lLen = 0;
                        int nLen = 0;
                        if(file != null){
                            lLen = file.length();
                            nLen = (int) lLen; 
                            // A byte[] cannot hold more than Integer.MAX_VALUE bytes, so the
                            // method returns true with an empty attribute list. The patient and
                            // image fields keep their earlier values, and no executable fallback
                            // is tried.
                            if(lLen > (long) Integer.MAX_VALUE){
                                System.out.println("DcmImage::LoadImage - int overflow. File compressed size > 2GB");
                                i = null;
                                m_AttributeList = new AttributeList();                                 
                                System.runFinalization();
                                return bIsFileCompressed;
                            }
                        } else {
                            nLen = arrImage.length;
                        }
                        long nBufInSize = (long) nLen;

                        // With no usable dimensions the output buffer is sized at six times the
                        // input; for example, a 10,000,000-byte file gets a 60,000,000-byte
                        // buffer.
                        if(nBufOutSize == 0) // Try bigger buffer
                            nBufOutSize = nBufInSize * 6L;

                        int iInSize = (int) nBufInSize;
                        long iOutSize = nBufOutSize; 
                        
                        byte[] arrin = null;

                        // get bytes of the in buffer
                        if(file != null){ // file in
                            // The whole file is read with a single read call into an array of the
                            // file's length, which fits in an int after the check above.
                            arrin = new byte[iInSize];
                            FileInputStream fis = new FileInputStream(file);
                            fis.read(arrin);
                            fis.close();
                        }
                        else { // buffer in
                            arrin = arrImage;
                        }
                        
                        long nRet = 0;
                        int nIRet = 0;

                        long nMaxSize2GB = (long) Integer.MAX_VALUE;
                        byte[] arrout = null;

                        // Decoded output too large for memory goes to this temporary file.
                        // System.nanoTime keeps the names of separate calls apart.
                        String filenameUcompreressedOver2GB = FileTools.getTempDir() + "PM_" + System.nanoTime() + "_O.DCM" ; // For uncompressed file over 2GB

                        // These two syntaxes are sent to the codec's decodeJ and, in the
                        // executable fallback, to dcmdjpeg.
                        if (tsuid.toString().equals("1.2.840.10008.1.2.4.57") || 
                            tsuid.toString().equals("1.2.840.10008.1.2.4.70")){

                            try {
                                // The in-memory route is used only while the estimate stays below
                                // Integer.MAX_VALUE. The int result is used later as the number of
                                // valid bytes in arrout.
                                if(iOutSize < nMaxSize2GB){
                                    // if size small enough the buffer is allowed 
                                    arrout = new byte[(int) iOutSize];
                                    if(file != null){ // file in
                                        nIRet = codec.decodeJ(arrin, nBufInSize, arrout, nBufOutSize);
                                        nRet = (long) nIRet;
                                    }
                                    else { // buffer in
                                        // For buffer input arrin already refers to arrImage, so
                                        // either array gives the same input.
                                        nIRet = codec.decodeJ(arrImage, nBufInSize, arrout, nBufOutSize);
                                        nRet = (long) nIRet;
                                        arrin = new byte[1]; // not needed
                                    }
                                    }
                                else{ 
                                    // if size too large, the decode goes to file by direct streaming to file
                                    nRet = codec.decodeToFile(arrin, nBufInSize, filenameUcompreressedOver2GB, 0);
                                    arrin = new byte[1]; // not needed
                                }             
                            }catch (ArrayIndexOutOfBoundsException exarr) { 
                                System.out.println("ArrayIndexOutOfBoundsException ERROR");
                            } catch (ArrayStoreException exarr2) {
                                System.out.println("ArrayStoreException ERROR");
                            } catch (Exception exarr3) {
                                System.out.println("General Exception ERROR");
                            }
                        }

                        else if(tsuid.toString().equals("1.2.840.10008.1.2.4.80") || 
                                tsuid.toString().equals("1.2.840.10008.1.2.4.81")){
                            // Smaller uncompressed file must be less than 2GB
                            if(iOutSize < nMaxSize2GB){
                                try {
                                    arrout = new byte[(int) iOutSize];
                                    if(file != null){ // file in
                                        nRet = nIRet = codec.decodeLS(arrin, nBufInSize, arrout, nBufOutSize);
                                    }
                                    else { // buffer in
                                        nRet = nIRet = codec.decodeLS(arrImage, nBufInSize, arrout, nBufOutSize);
                                    }
                                
                                }catch (ArrayIndexOutOfBoundsException exarr) { 
                                    System.out.println("ArrayIndexOutOfBoundsException ERROR");
                                } catch (ArrayStoreException exarr2) {
                                    System.out.println("ArrayStoreException ERROR");
                                } catch (Exception exarr3) {
                                    System.out.println("General Exception ERROR");
                                }
                            }
                        }

                        // Results of 100 or less, including errors and the 0 left by skipped or
                        // failed decodes, fall through to the executable.
                        if (nRet > 100){ // Works ok (?)

                            //======================================================================================
                            // When the decoded file is over 2GB it was decoded to a file - load that file
                            //========================
                            if(iOutSize >= nMaxSize2GB){
                                File fileout = new File(filenameUcompreressedOver2GB);
                                Exception loadFailure = null;
                                try {
                                    // Loading recursively through loadFile replaces
                                    // m_AttributeList, the patient, the image and m_SourceFileName
                                    // with those of the temporary file. The temporary file is
                                    // deleted whether or not that load worked, and only then is a
                                    // load failure rethrown.
                                    loadFile(fileout); // repeat read process
                                } catch (Exception ex2) {
                                    loadFailure = ex2;
                                    System.out.println("FAILED to load file : " +filenameUcompreressedOver2GB);                                    
                                }
                                // Delete temp file    
                                if(fileout.delete() == false)
                                    System.out.println("FAILED to delete file " + filenameUcompreressedOver2GB);
                                if(loadFailure != null)
                                    throw loadFailure;

                                arrin = new byte[1]; // zero all buffers for GC
                                arrout = new byte[1]; // zero all buffers for GC
                                System.runFinalization();    // Last call for GC as called by recursive loadDCM                                 
                                return bIsFileCompressed;
                            }
                            else{// == OK!
                                // Only the first nIRet bytes of the oversized buffer are kept, so
                                // the parser does not read the unused tail.
                                fileArr = new byte[ nIRet ];
                                System.arraycopy(arrout, 0, fileArr, 0, nIRet);
                                //======================================================================================
                                // This can be further optimized to avoid buffer and new Parsing.  
                                // The decoder to write directly to e.g buffered image structure.
                                
                                ByteArrayInputStream bais = new ByteArrayInputStream(fileArr);
                                
                                try {
                                    // The decompressed bytes are parsed with no File and passed as
                                    // arrImage, so the image is built from them. A failure here is
                                    // caught and falls through to the executable instead of being
                                    // thrown.
                                    loadImage(bais, fileArr, null); // repeat read process => not compressed image
                                    System.out.println("Load OK.");
                                    // Zero these structure for proper garbage collection
                                    fileArr = new byte[1];
                                    arrin = new byte[1]; 
                                    arrout = new byte[1];
                                    System.runFinalization();    // Last call for GC as called by recursive call                         
                                    return bIsFileCompressed;
                                }catch (Exception xx) {
                                    // VR may not be parsed well enough => go to executable
                                    System.out.println("Exception when using DLL. (VR read failed?)");
                                }

                            }

                        }
                        // Reached only when the codec was loaded but its result was rejected or
                        // could not be parsed.
                        System.out.println("Load FAILED. Use executable...");
                    }
                    // Use executable decompression 
                    // if .dll library was no available or if "error" returned
                    String tname = null;
                    // File input is handed to the executable in place. Byte input is first written
                    // to a temporary file, and the output always goes to a separate temporary
                    // file.
                    if(file != null) // we have file in and file out
                        tname = file.getAbsolutePath();
                    else // we have buffer in and use temp file for in and out
                        tname = FileTools.getTempDir() + "PM_" + System.nanoTime() + ".DCM";
                    
                    String tname2 = FileTools.getTempDir() + "PM_" + System.nanoTime() + "_O.DCM" ;

                    // process[0] stays null for any compressed syntax other than the four listed,
                    // and then no executable is started.
                    String process[] = new String[3];
                    if (tsuid.toString().equals("1.2.840.10008.1.2.4.57") || 
                        tsuid.toString().equals("1.2.840.10008.1.2.4.70")){
                        // On macOS the tool is found under a directory relative to the working
                        // directory; elsewhere the bare command name is resolved by the system.
                        if(RxTools.isMacOS())
                            process[0] = "./dcmtk_mac/dcmdjpeg";
                        else
                            process[0] = "dcmdjpeg";							
                    }
                    else if(tsuid.toString().equals("1.2.840.10008.1.2.4.80") ||
                        tsuid.toString().equals("1.2.840.10008.1.2.4.81")){
                        if(RxTools.isMacOS())
                            process[0] = "./dcmtk_mac/dcmdjpls";
                        else
                            process[0] = "dcmdjpls";
                    }

                    process[1] = tname;
                    process[2] = tname2; // always use temp file!
                    System.out.println("DcmImage:loadImage:Converting from:"+tsuid);
                    System.out.println("DcmImage:loadImage:"+process[0] + " " + process[1] + " " + process[2]);

                    if(process[0] != null){

                        if(file == null)
                            FileTools.writeByteArr(tname, arrImage, false);

                        // Standard error is merged into standard output, and that output is copied
                        // to System.out until end of stream. Draining it before waitFor keeps the
                        // child process from blocking on a full pipe.
                        ProcessBuilder pb = new ProcessBuilder(process);
                        pb.redirectErrorStream(true);
                        Process p = pb.start();
                        InputStream pin = p.getInputStream();
                        byte[] pbuf = new byte[4096];
                        int pn;
                        while((pn = pin.read(pbuf)) != -1)
                            System.out.write(pbuf, 0, pn);
                        p.waitFor();

                        int blen = p.getInputStream().available();
                        if(blen > 0){
                            byte[] buf = new byte[blen];
                            p.getInputStream().read(buf);

                            System.out.write(buf);
                        }

                        blen = p.getErrorStream().available();
                        if(blen > 0){
                            byte[] buf = new byte[blen];
                            p.getErrorStream().read(buf);

                            System.out.write(buf);
                        }

                        File nn = new File(tname2);
                        // Success is judged by a non-empty output file, not by the exit code. The
                        // output is read into memory and then deleted, along with the temporary
                        // input made for byte-array loads.
                        if(nn.exists() && nn.length() > 0){

                             byte[] arr = FileTools.readAsBytes(tname2);
                             nn.delete();
                             
                             if(file == null){
                                nn = new File(tname);
                                nn.delete();
                            }
                            
                            ByteArrayInputStream bais = new ByteArrayInputStream(arr);
                            // The failed parse stream is closed before the converted bytes are
                            // parsed recursively. The method then returns true whatever that parse
                            // set.
                            i.close();
                            loadImage(bais, arr, null);
                            return bIsFileCompressed;
                        }
                        else{
                            // On a failed conversion, the empty output and any temporary input are
                            // deleted. Control then falls through to close the stream and rethrow
                            // the original parse error.
                            System.out.println("DcmImage:loadImage:Conversion failed");
                            nn.delete();
                            if(file == null)
                                new File(tname).delete();
                        }
                    }
                    else
                        System.out.println("DcmImage:loadImage:no conversion for this transfer syntax");

                    i.close();
                }

                // Every compressed case that did not return ends here and rethrows the exception
                // from the first full read.
                i.close();                
                // Decompression failed - forward the error
                throw ex;
            }
        }

        // The STL check and object building below run only after a successful parse: a direct one,
        // or the innermost recursive one.
        i.close();
        i = null;

        Attribute sopA = m_AttributeList.get(TagFromName.SOPClassUID);
        String sopClassUID = sopA != null ? 
        sopA.getSingleStringValueOrEmptyString() : null;
        // This SOP class UID is the one for encapsulated STL. A missing SOPClassUID gives null,
        // and an empty value gives "", and both take the ordinary image branch.
        if(sopClassUID != null && 
            sopClassUID.equals("1.2.840.10008.5.1.4.1.1.104.3")){
            m_CPatient = StorageMsgIn.patientFromAttribList(m_AttributeList);
            // STL data is carried in the encapsulated document
            m_STLData = m_AttributeList.get(TagFromName.EncapsulatedDocument).
            getByteValues();
            m_CDImage = new CDecodedImage(PMEncapsulatedSTLIOD.
                parseCImageFromBytes(m_AttributeList,m_STLData, m_CPatient));
        }else{
            m_CPatient = StorageMsgIn.patientFromAttribList(m_AttributeList);
            // arrImage is null for file loads. It holds the caller's bytes for byte-array loads,
            // or the decompressed bytes in a recursive call.
            m_CDImage = StorageMsgIn.cdimageFromAttribList(m_AttributeList, arrImage, m_HeaderOnly);
        }    
        System.runFinalization();
        return bIsFileCompressed;

    }

    /**
    * Get attribute list.
    */
    public AttributeList getAttributeList(){
        // Returns null before any load. After a failed uncompressed parse it holds a partial list,
        // and after the over-2GB early exit it is empty.
        return m_AttributeList;
    }

    /**
    * Get CPatient object.
    */
    public CPatient getPatient(){
        return m_CPatient;
    }

    /**
    * Set CPatient object.
    */
    public void setPatient(CPatient patient){
        m_CPatient = patient;
    }

    /**
    * Get CDecodedImage object.
    */
    public CDecodedImage getCDImage(){
        return m_CDImage;
    }

    public void setCDImage(CDecodedImage cdimage) {
        this.m_CDImage = cdimage;
    }

    /**
    * Get BufferedImage object.
    */
    public BufferedImage getImage(){
        // Returns null until an image has been loaded or set.
        if(m_CDImage != null){
            return m_CDImage.getOrigImage();
        }
        return null;
    }

    /**
    * Save image(s) as DICOM to file(s).
    */
    public static LinkedList<String> saveImage(String ourAETitle,
        CPatient cpatient, CDecodedImage cdimage, boolean useProcessedImage,
        boolean enhancedCT, CStudy cstudy, String path,
        ProgressMonitor monitor, boolean sendAnnotations, 
        boolean sendLUT, String[] forcedSOPClasses, String[] forcedModalities, int nCompressMode)
    throws Exception{

        // Uses sendRotated=false, anonymize=false, anonymizingIndex 1, anonymizeNameOnly=false,
        // and null StorageParameters and proxy. With no params, the reslice path is never taken.
        return saveImage(ourAETitle, cpatient, cdimage, useProcessedImage,
            enhancedCT, cstudy, path, monitor, false, sendAnnotations,
            false, 1, false, sendLUT, forcedSOPClasses, forcedModalities, null, nCompressMode, null);

    }
    /**
    * Save image(s) as DICOM to file(s) - anonymize option added.
    */
    public static LinkedList<String> saveImage(String ourAETitle,
        CPatient cpatient, CDecodedImage cdimage, boolean useProcessedImage,
        boolean enhancedCT, CStudy cstudy, String path,
        ProgressMonitor monitor, boolean sendAnnotations,
        boolean anonymize, int anonymizingIndex, boolean sendLUT,
        String[] forcedSOPClasses, String[] forcedModalities, int nCompressMode)
    throws Exception{

        // Same as the shorter overload, except the anonymize flag and index pass through;
        // reslicing and the imaging proxy stay unused.
        return saveImage(ourAETitle, cpatient, cdimage, useProcessedImage,
            enhancedCT, cstudy, path, monitor, false, sendAnnotations,
            anonymize, anonymizingIndex, false, sendLUT, forcedSOPClasses, forcedModalities, null, nCompressMode, null);

    }

    /**
     * Writes the image in one of three ways. With non-null params it writes reslices and returns
     * early. A raw volume of type 5 without enhancedCT gets one file per frame. Everything else
     * goes to a single file at path. Every written file can then be compressed in place when
     * nCompressMode > 0. The returned list holds the names of all files written, in writing order.
     */
    public static LinkedList<String> saveImage(String ourAETitle,
        CPatient cpatient, CDecodedImage cdimage, boolean useProcessedImage,
        boolean enhancedCT, CStudy cstudy, String path,
        ProgressMonitor monitor, boolean sendRotated, boolean sendAnnotations,
        boolean anonymize, int anonymizingIndex, boolean anonymizeNameOnly, 
        boolean sendLUT, String[] forcedSOPClasses, String[] forcedModalities, StorageParameters params,
        int nCompressMode, IImagingProxy imagingProxy)throws Exception{

        // Both stay -1 in the single-file branch and are passed as-is to makeStorageMsg.
        int frameNum = -1;
        int frameZ = -1;
        boolean multiFile = false;
        int imageType = cdimage.getImageType();

        // Type 5 with a raw image is split into per-frame files unless enhancedCT asks for a
        // single object.
        if (imageType == 5 && 
            !enhancedCT && cdimage.getCImage().isRawImage()) multiFile = true;

        // Volume of sub type 1: remove slice attributes before saving
        if(imageType == 5 && cdimage.getImageInfo().getImageSubType() == 1){
            LinkedList<ImageAttrib> attrs = cdimage.getCImage().getAttributes();
            // A null attribute list becomes an empty one, so nothing is removed, but the 186 check
            // below still runs.
            if(attrs == null) attrs = new LinkedList<ImageAttrib>();
            LinkedList<ImageAttrib> remove = new LinkedList<ImageAttrib>();
            for(ImageAttrib a : attrs) {

                if(a.getAttribType()>= 195 && a.getAttribType()<= 199){
                    System.out.println("DcmImage:saveImage:removing faulty slice attrs from volume:"+a.getAttribType());
                    remove.add(a);
                }
                if(a.getAttribType()>= 191 && a.getAttribType()<= 192) {
                    System.out.println("DcmImage:saveImage:removing faulty slice attrs from volume:"+a.getAttribType());
                    remove.add(a);
                }
            }
            if(remove.size() > 0){
                // Matches are gathered first and removed after the loop. Removing inside the
                // for-each would throw ConcurrentModificationException.
                attrs.removeAll(remove);
                cdimage.getCImage().setAttributes(attrs);
            }

            String old_series_description = cdimage.getCImage().getStringAttrib(186);
            if(old_series_description == null)
                cdimage.getCImage().replaceAttribute(186,"AXIAL");

        }

        LinkedList<String> fileNames = new LinkedList<String>();

        // The reslice path returns from inside this block. The single-file and per-frame code is
        // skipped, and the progress monitors are neither updated nor closed here.
        if(params != null){

            // 3D view to save it as with current parameters

            CImage cimage = cdimage.getCImage();
            // The values of attributes 3, 16, 186, 187 and 195–198 are saved here and written back
            // to cimage once all planes are done.
            String old_instance_uid = cimage.getStringAttrib(3);
            String old_series_uid = cimage.getStringAttrib(16);
            String old_series_description = cimage.getStringAttrib(186);
            String old_frame_uid = cimage.getStringAttrib(187);

            // A missing 187 gets a UID generated from the image ID, or from System.nanoTime when
            // the ID is 0. It is stored on the source image, so the later restore writes that
            // generated value.
            if(old_frame_uid == null) {
                int cid = cdimage.getCImage().getImageID();
                if(cid == 0)  cid = (int)System.nanoTime();
                String frameUID = DicomTools.generateUID(cid);
                cdimage.getCImage().replaceAttribute(187, frameUID);
                old_frame_uid = frameUID;
            }

            String old_orientation_row_axis = cimage.getStringAttrib(195);
            String old_orientation_row_vector = cimage.getStringAttrib(197);
            String old_orientation_column_axis = cimage.getStringAttrib(196);
            String old_orientation_column_vector = cimage.getStringAttrib(198);

            // The reslice frames are written through ci and c, whose raw image is swapped per
            // plane. The window center and width are copied so the output uses the source's
            // windowing.
            CImage ci = new CImage(cdimage.getCImage());
            CDecodedImage c = new CDecodedImage(ci);
            c.m_WindowCenter = cdimage.m_WindowCenter;
            c.m_WindowWidth = cdimage.m_WindowWidth;

            // xs and ys are the slice width and height, and zs is the number of slices. pixelsize
            // converts millimetre positions and thicknesses to voxel indices.
            RawImage rawImage = cimage.getRawImage();
            int xs = rawImage.getWidth();
            int ys = rawImage.getHeight();
            int zs = rawImage.getNumFrames();
            double pixelsize = cimage.getPixelSize_mm(); // Voxelsize in mm

            if(params.m_SendAxial){

                int framesize = xs*ys;
                // Whole frames between start and stop. For example, a stop of 40 mm, a start of 0
                // and a distance of 0.5 give 80 frames; a range shorter than one distance still
                // gives 1.
                int frames = (int)((params.m_AxialStop-params.m_AxialStart)/params.m_AxialDistance);
                if(frames < 1) frames = 1;
                short[][] od = rawImage.getData16();
                // Slab sums are kept in ints so adding many 16-bit slices cannot overflow before
                // the division.
                int[] id = new int[framesize];
                // nd is a single-frame buffer reused for every output frame. Refilling it changes
                // ci's pixel data before each makeStorageMsg call.
                short[][] nd = new short[1][xs*ys];
                RawImage d = new RawImage(xs,ys,1,nd,null);
                ci.setRawImage(d);
                // Slab thickness in voxels. For example, 2.0 mm at 0.2 mm per voxel gives 10
                // voxels, and thickh is then 5.
                int thick = (int)(params.m_AxialThickness/pixelsize);
                if(thick < 1) thick = 1;
                int thickh = thick/2;
                // The first frame sits one distance below stop, and pos then moves down by one
                // distance per frame.
                double pos = params.m_AxialStop - params.m_AxialDistance;
                System.out.println("AXIAL XS:"+xs+":YS:"+ys+":ZS:"+zs+":FRAMES:"+frames+":STOP:"+params.m_AxialStop+":START:"+params.m_AxialStart+":D:"+params.m_AxialDistance);
                ci.replaceAttribute(191,params.m_AxialThickness);
                ci.replaceAttribute(192,params.m_AxialDistance);

                // Each plane gets its own new series UID, derived from the source image ID or from
                // System.nanoTime when the ID is 0.
                int cid = cdimage.getCImage().getImageID();
                if(cid == 0)  cid = (int)System.nanoTime();
                String seriesInstanceUID = DicomTools.generateUID(cid);
                ci.replaceAttribute(16,seriesInstanceUID);

                ci.replaceAttribute(186,"AXIAL");
                ci.replaceAttribute(195,"L");
                ci.replaceAttribute(197,"1.0;0.0;0.0");
                ci.replaceAttribute(196,"P");
                ci.replaceAttribute(198,"0.0;1.0;0.0");

                // frameNum counts down, so frameZ runs 1..frames while pos decreases; frameZ 1 is
                // the position nearest to stop.
                for(frameNum = frames-1; frameNum >= 0; frameNum--){
                    // Rounds the millimetre position to the nearest slice and clamps it to
                    // 0..zs-1. For example, 39.5 / 0.2 = 197.5, which rounds to 198.
                    int ipos = (int)((pos/pixelsize)+0.5);
                    if(ipos < 0) ipos = 0;
                    if(ipos >= zs) ipos = zs-1;
                    // The slab [zsta, zend) starts thickh slices before the centre and is clipped
                    // at 0 and at zs.
                    int zsta = ipos - thickh;
                    if(zsta<0) zsta = 0;
                    int zend = zsta+thick;
                    if(zend>zs) zend = zs;
                    Arrays.fill(nd[0],(short)0);
                    Arrays.fill(id,0);
                    frameZ = frames-frameNum;
                    System.out.println("CUSTOM SLICE:"+pos+":"+ipos+":"+thick+":Z:"+frameZ+":ZSTA:"+zsta+":ZEND:"+zend+":"+ci.getStringAttrib(197));
                    for(int z = zsta; z < zend; z++)
                        for(int i=0;i<framesize;i++)
                            id[i]+=od[z][i];
                    // The sum is divided by thick, the nominal slab width, even when the slab was
                    // clipped shorter at the volume edge.
                    if(thick > 1){
                        for(int i=0;i<framesize;i++)
                            id[i]/=thick;
                    }
                    for(int i=0;i<framesize;i++)
                        nd[0][i]=(short)id[i];
                    pos-=params.m_AxialDistance;
                    ci.replaceAttribute(3,null);
                    AttributeList list = new AttributeList();
                    // For axial frames frameZ goes in the fourth numeric slot. Coronal and
                    // sagittal frames use the third and second slots, so the slot tells
                    // makeStorageMsg which plane a frame belongs to.
                    StorageMsgOut.makeStorageMsg(cpatient,c, useProcessedImage,
                        0, 0, 0, frameZ, cstudy, list, sendRotated,
                        sendAnnotations, anonymize, anonymizingIndex,
                        anonymizeNameOnly, sendLUT, forcedSOPClasses, forcedModalities, imagingProxy);

                    FileMetaInformation.addFileMetaInformation(list,
                        TransferSyntax.ExplicitVRLittleEndian, ourAETitle);

                    String num = Integer.toString(frameZ);
                    num = StrTools.addLeadingZeros(num,3);
                    // The name is path plus frameZ padded by StrTools.addLeadingZeros plus the
                    // plane letter A, C or S. The per-frame branch adds no letter.
                    String fileName = path+num+"A.dcm";
                    list.write(fileName, TransferSyntax.ExplicitVRLittleEndian,
                        true,true);

                    // The already written file's name is given to compressImage. A missing codec
                    // or a negative result is only logged, and the name is still added to the
                    // result list.
                    if(nCompressMode > 0){
                         System.out.println("Compressing image... ");
                         TordeDex codec = new TordeDex();
                         if (codec.isLoaded()){
                            int nRet = compressImage(codec, fileName, nCompressMode);  
                            if(nRet < 0) System.out.println("Problem with compression wrapper!");                               
                         }
                         else
                            System.out.println("Compression wrapper NOT loaded.");
                    }                
                    fileNames.add(fileName);
                }

            }

            if(params.m_SendCoronal){

                // A coronal frame is xs wide and zs tall. Output row z averages rows ysta..yend-1
                // of slice z.
                int framesize = xs*zs;
                int frames = (int)((params.m_CoronalStop-params.m_CoronalStart)/params.m_CoronalDistance);
                if(frames < 1) frames = 1;
                short[][] od = cdimage.getCImage().getRawImage().getData16();
                int[] id = new int[framesize];
                short[][] nd = new short[1][framesize];
                RawImage d = new RawImage(xs,zs,1,nd,null);
                ci.setRawImage(d);
                int thick = (int)(params.m_CoronalThickness/pixelsize);
                if(thick < 1) thick = 1;
                int thickh = thick/2;
                double pos = params.m_CoronalStop - params.m_CoronalDistance;
                System.out.println("CORONAL XS:"+xs+":YS:"+ys+":ZS:"+zs+":FRAMES:"+frames+":STOP:"+params.m_CoronalStop+":START:"+params.m_CoronalStart+":D:"+params.m_CoronalDistance);
                ci.replaceAttribute(191,params.m_CoronalThickness);
                ci.replaceAttribute(192,params.m_CoronalDistance);

                int cid = cdimage.getCImage().getImageID();
                if(cid == 0)  cid = (int)System.nanoTime();
                String seriesInstanceUID = DicomTools.generateUID(cid);
                ci.replaceAttribute(16,seriesInstanceUID);

                ci.replaceAttribute(186,"CORONAL");
                ci.replaceAttribute(195,"L");
                ci.replaceAttribute(197,"1.0;0.0;0.0");
                ci.replaceAttribute(196,"F");
                ci.replaceAttribute(198,"0.0;0.0;-1.0");
                // 199 is set to the volume's extent along z, e.g. 400 slices × 0.2 mm = 80.0. It
                // is cleared to null in the final restore.
                ci.replaceAttribute(199,""+(zs*pixelsize));

                // frameNum counts up here, so frameZ runs from frames down to 1 while pos still
                // decreases, the reverse of the axial numbering.
                for(frameNum = 0; frameNum < frames; frameNum++){
                    int ipos = (int)((pos/pixelsize)+0.5);
                    if(ipos < 0) ipos = 0;
                    // The centre is clamped against ys, because coronal positions index rows
                    // within each slice.
                    if(ipos >= ys) ipos = ys-1;
                    int ysta = ipos - thickh;
                    if(ysta<0) ysta = 0;
                    int yend = ysta+thick;
                    if(yend>ys) yend = ys;
                    Arrays.fill(nd[0],(short)0);
                    Arrays.fill(id,0);
                    frameZ = frames-frameNum;
                    System.out.println("CUSTOM SLICE:"+pos+":"+ipos+":"+thick+":Z:"+frameZ+":YSTA:"+ysta+":YEND:"+yend);
                    for(int z = 0; z < zs; z++){
                        for(int y = ysta; y < yend; y++){
                            for(int x = 0; x < xs; x++){
                                // Adds row y of slice z into output row z, column by column.
                                id[z*xs+x]+=od[z][y*xs+x];
                            }
                        }
                    }

                    if(thick > 1){
                        for(int i=0;i<framesize;i++)
                            id[i]/=thick;
                    }
                    for(int i=0;i<framesize;i++)
                        nd[0][i]=(short)id[i];
                    pos-=params.m_CoronalDistance;
                    ci.replaceAttribute(3,null);
                    AttributeList list = new AttributeList();
                    StorageMsgOut.makeStorageMsg(cpatient,c, 
                        useProcessedImage, 0,0,frameZ, 0, cstudy, list,
                        sendRotated, sendAnnotations, anonymize,
                        anonymizingIndex, anonymizeNameOnly, sendLUT,
                        forcedSOPClasses, forcedModalities, imagingProxy);
                    FileMetaInformation.addFileMetaInformation(list,
                        TransferSyntax.ExplicitVRLittleEndian, ourAETitle);

                    String num = Integer.toString(frameZ);
                    num = StrTools.addLeadingZeros(num,3);
                    String fileName = path+num+"C.dcm";
                    list.write(fileName, TransferSyntax.ExplicitVRLittleEndian,
                        true,true);

                    if(nCompressMode > 0){
                         System.out.println("Compressing image... ");
                         TordeDex codec = new TordeDex();
                         if (codec.isLoaded()){
                            int nRet = compressImage(codec, fileName, nCompressMode);  
                            if(nRet < 0) System.out.println("Problem with compression wrapper!");                               
                         }
                         else
                            System.out.println("Compression wrapper NOT loaded.");
                    }                
                    fileNames.add(fileName);

                }

            }

            if(params.m_SendSagittal){

                // A sagittal frame is ys wide and zs tall. Output element (z, y) averages columns
                // xsta..xend-1 of row y in slice z.
                int framesize = ys*zs;
                int frames = (int)((params.m_SagittalStop-params.m_SagittalStart)/params.m_SagittalDistance);
                if(frames < 1) frames = 1;
                short[][] od = cdimage.getCImage().getRawImage().getData16();
                int[] id = new int[framesize];
                short[][] nd = new short[1][framesize];
                RawImage d = new RawImage(ys,zs,1,nd,null);
                ci.setRawImage(d);
                int thick = (int)(params.m_SagittalThickness/pixelsize);
                if(thick < 1) thick = 1;
                int thickh = thick/2;
                double pos = params.m_SagittalStop - params.m_SagittalDistance;
                System.out.println("SAGITTAL XS:"+xs+":YS:"+ys+":ZS:"+zs+":FRAMES:"+frames+":STOP:"+params.m_SagittalStop+":START:"+params.m_SagittalStart+":D:"+params.m_SagittalDistance);
                ci.replaceAttribute(191,params.m_SagittalThickness);
                ci.replaceAttribute(192,params.m_SagittalDistance);
                int cid = cdimage.getCImage().getImageID();
                if(cid == 0)  cid = (int)System.nanoTime();
                String seriesInstanceUID = DicomTools.generateUID(cid);
                ci.replaceAttribute(16,seriesInstanceUID);
                ci.replaceAttribute(186,"SAGITTAL");
                ci.replaceAttribute(195,"P");
                ci.replaceAttribute(197,"0.0;1.0;0.0");
                ci.replaceAttribute(196,"F");
                ci.replaceAttribute(198,"0.0;0.0;-1.0");
                ci.replaceAttribute(199,""+(zs*pixelsize));

                for(frameNum = 0; frameNum < frames; frameNum++){
                    int ipos = (int)((pos/pixelsize)+0.5);
                    if(ipos < 0) ipos = 0;
                    // The centre is clamped against xs, because sagittal positions index columns.
                    if(ipos >= xs) ipos = xs-1;
                    int xsta = ipos - thickh;
                    if(xsta<0) xsta = 0;
                    int xend = xsta+thick;
                    if(xend>xs) xend = xs;
                    Arrays.fill(nd[0],(short)0);
                    Arrays.fill(id,0);
                    frameZ = frames-frameNum;
                    System.out.println("CUSTOM SLICE:"+pos+":"+ipos+":"+thick+":Z:"+frameZ+":XSTA:"+xsta+":XEND:"+xend);
                    for(int z = 0; z < zs; z++){
                        for(int y = 0; y < ys; y++){
                            for(int x = xsta; x < xend; x++){
                                // id[z*ys+y] collects the column run of row y in slice z, and
                                // od[z][y*xs+x] walks that row of the source slice.
                                id[z*ys+y]+=od[z][y*xs+x];
                            }
                        }
                    }
                    if(thick > 1){
                        for(int i=0;i<framesize;i++)
                            id[i]/=thick;
                    }

                    for(int i=0;i<framesize;i++)
                        nd[0][i]=(short)id[i];
                    pos-=params.m_SagittalDistance;
                    ci.replaceAttribute(3,null);
                    AttributeList list = new AttributeList();
                    StorageMsgOut.makeStorageMsg(cpatient, c,
                        useProcessedImage, 0, frameZ, 0, 0, cstudy, list,
                        sendRotated,sendAnnotations, anonymize,
                        anonymizingIndex, anonymizeNameOnly, sendLUT,
                        forcedSOPClasses, forcedModalities, imagingProxy);
                    FileMetaInformation.addFileMetaInformation(list,
                        TransferSyntax.ExplicitVRLittleEndian, ourAETitle);
                    String num = Integer.toString(frameZ);
                    num = StrTools.addLeadingZeros(num,3);
                    String fileName = path+num+"S.dcm";
                    list.write(fileName, TransferSyntax.ExplicitVRLittleEndian,
                        true,true);


                    if(nCompressMode > 0){
                         System.out.println("Compressing image... ");
                         TordeDex codec = new TordeDex();
                         if (codec.isLoaded()){
                            int nRet = compressImage(codec, fileName, nCompressMode);  
                            if(nRet < 0) System.out.println("Problem with compression wrapper!");                               
                         }
                         else
                            System.out.println("Compression wrapper NOT loaded.");
                    }                
                    fileNames.add(fileName);
                }

            }

            ////SET DEFAULTS For 3Dimage
            cimage.replaceAttribute(3, old_instance_uid);
            cimage.replaceAttribute(191, 0);
            cimage.replaceAttribute(192, 0);
            cimage.replaceAttribute(16, old_series_uid);
            cimage.replaceAttribute(186, old_series_description);
            cimage.replaceAttribute(187, old_frame_uid);
            cimage.replaceAttribute(195, old_orientation_row_axis);
            cimage.replaceAttribute(197, old_orientation_row_vector);
            cimage.replaceAttribute(196, old_orientation_column_axis);
            cimage.replaceAttribute(198, old_orientation_column_vector);
            cimage.replaceAttribute(199, null); // Clears it for 3D

            return fileNames;
        }
        //End 3Dview params!
        if(!multiFile){
            AttributeList list = new AttributeList();
            StorageMsgOut.makeStorageMsg(cpatient, 
                cdimage, useProcessedImage, frameNum, 0, 0,
                frameZ, cstudy, list, sendRotated, sendAnnotations, 
                anonymize, anonymizingIndex, anonymizeNameOnly, sendLUT,
                forcedSOPClasses, forcedModalities, imagingProxy);


            // Progress moves through 20, 30 and then 99 around building the file meta information,
            // writing, and compressing.
            if(monitor != null) monitor.setProgress(20);
            FileMetaInformation.addFileMetaInformation(list,TransferSyntax.ExplicitVRLittleEndian,ourAETitle);
            if(monitor != null) monitor.setProgress(30);
            list.write(path, TransferSyntax.ExplicitVRLittleEndian, true,true);

            if(nCompressMode > 0){
                 System.out.println("Compressing image... ");
                 TordeDex codec = new TordeDex();
                 if (codec.isLoaded()){
                    int nRet = compressImage(codec, path, nCompressMode);  
                    if(nRet < 0) System.out.println("Problem with compression wrapper!");                               
                 }
                 else
                    System.out.println("Compression wrapper NOT loaded.");
            }
            if(monitor != null) monitor.setProgress(99);
            fileNames.add(path);
        }
        else{

            RawImage rawImage = cdimage.getRawImage();
            int frames = rawImage.getNumFrames();
            // Progress runs from 10 in steps of 89/frames. For example, 50 frames give steps of
            // 1.78, so the last frame reports about 97.
            double step = 89.0 / (double)frames;
            double cur = 10.0; // progress ranges 0..100

            // Frames are written from the last index down, and frameZ = frames - frameNum numbers
            // the files from 1. makeStorageMsg receives frameNum+1, a 1-based frame index.
            for(frameNum = frames-1; frameNum >= 0; frameNum--){

                if(monitor != null){
                    int pro = (int)(cur+0.5);
                    monitor.setProgress(pro);
                    monitor.setNote("Frame "+(frames-frameNum)+"/"+frames);
                    cur+=step;
                }

                AttributeList list = new AttributeList();
                frameZ = frames - frameNum;
                System.out.println("frameNum:"+frameNum+":frameZ:"+frameZ);

                StorageMsgOut.makeStorageMsg(cpatient, cdimage,
                    useProcessedImage, frameNum+1, 0, 0, frameZ, cstudy,
                    list, sendRotated, sendAnnotations, anonymize,
                    anonymizingIndex, anonymizeNameOnly, sendLUT,
                    forcedSOPClasses, forcedModalities, imagingProxy);

                FileMetaInformation.addFileMetaInformation(list,
                    TransferSyntax.ExplicitVRLittleEndian, ourAETitle);

                String num = Integer.toString(frameZ);
                num = StrTools.addLeadingZeros(num,3);
                // Per-frame files are path plus the padded frameZ plus ".dcm".
                String fileName = path+num+".dcm";
                list.write(fileName,
                    TransferSyntax.ExplicitVRLittleEndian, true,true);

                if(nCompressMode > 0){
                     System.out.println("Compressing image... ");
                     TordeDex codec = new TordeDex();
                     if (codec.isLoaded()){
                        int nRet = compressImage(codec, fileName, nCompressMode);  
                        if(nRet < 0) System.out.println("Problem with compression wrapper!");                               
                     }
                     else
                        System.out.println("Compression wrapper NOT loaded.");
                }                
                fileNames.add(fileName);
            }
            // The monitors are closed here and then closed again after the if/else, which also
            // covers the single-file case.
            if(monitor != null){
                monitor.close();
            }
            if(m_ProgressMonitor != null){
                m_ProgressMonitor.close();
            }
        }
        if(monitor != null){
            monitor.close();
        }
        if(m_ProgressMonitor != null){
            m_ProgressMonitor.close();
        }
        return fileNames;
    }

    // This method sends data to DLL in as few blocks as possible.
    // Passing a buffer > 2GB would need LONG instead of INT to the
    // JNI wrapper. 
    // The string fileName is Absolute path to File  
    public static int compressImage(TordeDex codec,String fileName, int nCompressMode) {
        // Returns -1 if the file cannot be read. Otherwise it returns the codec's result, where 0
        // means success on the in-memory path. Files under 2GB are read whole and encoded to the
        // same file name: mode 195 uses encode, and any other mode uses encodeLS. Larger files are
        // streamed in 8MB chunks into a codec buffer that is then compressed and saved.
        int nReturn = -1;
        System.out.println("compressImage... Check the size of file.");
        File file = new File(fileName);
        long fileSize = file.length();
        long nMaxSize = (long) Integer.MAX_VALUE;
        int nRet = 0;
        if(fileSize < nMaxSize){
            System.out.println("size < 2GB ");
            byte[] arrin = null;
            try {
                arrin = FileTools.readAsBytes(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("FAILED to read file : " +fileName);
                // On a read failure nRet becomes -1, arrin stays null and no encoding is
                // attempted.
                nRet = -1;                
            }
            if(arrin != null){

                // insert this to DLL                    
                int nBufInSize = arrin.length;
                if(nCompressMode == 195)
                    nRet = codec.encode(arrin, nBufInSize, fileName);
                else
                    nRet = codec.encodeLS(arrin, nBufInSize, fileName);
                if(nRet != 0) System.out.println("FAILED to compress DCM file!"); 
                else System.out.println("OK. ");  
                arrin = new byte[1]; // let GC clean                        
            }
        }
        else {
            System.out.println("size > 2GB ");

            // 0x800000 is 8,388,608 bytes; for example, a 3GB file needs about 384 chunk reads.
            int sizeBuffer = 0x800000; // buffer 8MB                
            long sizeTot = 0;

            FileChannel fc = null; 
            try {
                fc = new FileInputStream(file).getChannel();
            } catch (FileNotFoundException e2) {
                System.out.println("Failed to open FileChanned for file");                
                return nReturn; // failed. 
            }
            // ByteBuffer.allocate creates a heap buffer, so hasArray is true. fillImageBuffer
            // receives the whole backing array plus the count of valid bytes.
            ByteBuffer buffer = ByteBuffer.allocate(sizeBuffer);

            long bytesRead = 0;
            try {
                bytesRead = fc.read(buffer);
                sizeTot += bytesRead; 
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            // An empty file or a failed first read closes the channel and returns -1 before any
            // codec buffer is allocated.
            if(bytesRead < 1){
                System.out.println("No bytes. Failed to read bytes from file or empty?");
                try {
                    fc.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } 
                return nReturn; // failed
            }
            
            // The codec buffer is sized to the whole file before any data is filled in. The order
            // allocImageBuffer, then fillImageBuffer, then compressAndSaveBuffer is needed for the
            // codec to hold the complete file before compressing.
            nRet = codec.allocImageBuffer(fileSize);
            
            // The buffer now holds the first read data, fill it to the wrapper.
            if(buffer.hasArray()) 
                nRet = codec.fillImageBuffer(buffer.array(), bytesRead);

            // read returns -1 at end of file, which ends the loop. clear() resets the position so
            // each read fills the buffer from index 0, matching the backing-array offset passed to
            // the codec.
            while (bytesRead != -1) {
                buffer.clear(); // throw away previous data
                try {
                    bytesRead = fc.read(buffer);
                    if(bytesRead > 0){
                        sizeTot += bytesRead; 
                        if(buffer.hasArray()) 
                            codec.fillImageBuffer(buffer.array(), bytesRead);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        fc.close();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                    // An I/O error partway through abandons the filled codec buffer and returns -1
                    // without calling compressAndSaveBuffer.
                    return nReturn; // failed
                }
            }
            try {
                fc.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }                    
            // Only after all bytes are in the wrapper we can start compression/write to file
            codec.compressAndSaveBuffer(fileName);           
        }
        nReturn = nRet;
        System.runFinalization();  
        return nReturn;
    }

    /**
    * Create DicomActivity according to given parameters.
    * @param dicomCommand the common message
    * @param callingAeTitle AE title of calling AE
    * @param cae receiving AE
    * @param callingIp IP address of calling AE
    * @param callingPort port number of calling AE
    * @param transferStatus status of transfer
    * @param cimage attached image (optional)
    * @param cpatient attached patient (optional)
    * @param connectionType connection type
    */
    public static CDicomActivity createDicomActivity(String dicomCommand,
        String callingAeTitle, CDicomAe cae, String callingIp,
        int callingPort, int transferStatus, CImage cimage, CPatient cpatient,
        int connectionType) {

        // When cae or its AE is missing, the called AE title and host stay null and the port stays
        // -1.
        String calledAET = null;
        String calledIP = null;
        int calledPort = -1;
        if (cae != null) {
            DicomAe calledAe = cae.getAe();
            if (calledAe != null) {
                calledAET = calledAe.getAeTitle();
                calledIP = calledAe.getHostName();
                calledPort = calledAe.getPortNumber();
            }
        }
        // The patient ID is the patient's display ID 0, and attributes 5 and 4 of the image fill
        // the accession-number and study-UID arguments. Each is null when its source object is
        // null.
        String pid = cpatient == null ? null : cpatient.getDispID(0);
        String acNumber = cimage == null ? null : cimage.getStringAttrib(5);
        String studyUID = cimage == null ? null : cimage.getStringAttrib(4);
        return CDicomActivity.createActivity(dicomCommand, callingAeTitle, 
            calledAET, callingIp, callingPort, calledIP, calledPort,
            transferStatus, studyUID, acNumber, pid, connectionType, cimage);
    }

    /**
    * Insert DICOM activity.
    * @param activity the activity
    * @param proxy implementation of either IImagingProxy or IDicomProxy
    */
    public static CDicomActivity insertDicomActivity(CDicomActivity activity,
        IRomexisProxy proxy) {

        // The target is chosen by the proxy's runtime type, with IImagingProxy checked first. The
        // result is the proxy's returned activity, or null when the proxy is null, of an unknown
        // type, or throws; failures are only logged.
        try {
            if (proxy != null) {
                if (proxy instanceof IImagingProxy)
                    return ((IImagingProxy) proxy).insertCDicomActivity(activity);
                else if (proxy instanceof IDicomProxy)
                    return ((IDicomProxy) proxy).insertCDicomActivity(activity);
                else
                    RxLogWriter.writeLogMsg("Failed to insert DICOM Activity: Unknown proxy type.");
            }else
                RxLogWriter.writeLogMsg("Failed to insert DICOM Activity: Proxy is null");

        } catch (Exception ex) {
            RxLogWriter.writeLogMsg("Failed to insert DICOM Activity: " + ex.toString() + ": " + ex.getMessage());
        }
        return null;
    }

    /**
    * Update DicomActivity as finished.
    * @param status status of finished image transfer
    * @param activity CDicomActivity
    * @param proxy implementation of either IImagingProxy or IDicomProxy
    */
    public static void updateActivityFinished(int status,
        CDicomActivity activity, IRomexisProxy proxy) {

        // Activities that are null or have an ID of 0 or less are ignored: they are neither marked
        // finished nor sent to the proxy.
        if (activity == null || activity.getRawActivity().getActivityID() <= 0)
            return;
        // The activity is marked finished locally before the proxy is checked, so it stays
        // finished even if the remote update fails.
        activity.finishTransfer(status);

        try {
            if (proxy != null) {
                if (proxy instanceof IImagingProxy)
                    ((IImagingProxy) proxy).updateCDicomActivity(activity);
                else if (proxy instanceof IDicomProxy)
                    ((IDicomProxy) proxy).updateCDicomActivity(activity);
                else
                    RxLogWriter.writeLogMsg("Failed to insert DICOM Activity: Unknown proxy type.");
            }else
                RxLogWriter.writeLogMsg("Failed to insert DICOM Activity: Proxy is null");

        } catch (RemoteException ex) {
            // Update failures are only printed, never rethrown to the caller.
            System.out.println("Activity update failed");
        } catch (Exception ex) {
            System.out.println("Activity update failed");
        }

    }

    // Codec test, or save Raw image as DICOM DCM file
    public static void main(String[] args) {


        // With fewer than three arguments, the usage line is printed and the program exits with
        // status 0.
        if (args.length < 3) {
            System.out.println("Imput:  mode(=0/1) inFileName outFileName UseLog(=0/1)");
            System.exit(0);
        }
        int nMode = 0;
        String strMode = args[0];
        // A first argument that is not all digits gives -1. The codec tests are then skipped and
        // the arguments are read again below as conversion parameters.
        nMode = strMode.matches("\\d+") ? Integer.parseInt(strMode) : -1; // not a mode: .rec to DICOM
        String inputFileName = args[1];
        String outputFileName = args[2]; 

        String strUseLog = "0";
        int nUseLog = 0;
        if (args.length > 3){ 
            strUseLog = args[3];
            // A non-numeric fourth argument throws NumberFormatException out of main, because this
            // parse is not guarded.
            nUseLog = Integer.parseInt(strUseLog);
        }
        TordeDex codec = new TordeDex();
        // If the codec is not loaded, even a numeric mode falls through to the volume conversion
        // below.
        if (nMode >= 0 && codec.isLoaded()){ 

            long start = System.currentTimeMillis( );
            long delta = 0;
            // Mode
            if(nMode == 1){
                // Decompress test
                System.out.println("Decompress test");
                // Mode 1 decodes the whole input file to the output file with decodeToFile and
                // prints the read and decode times. Any other nonnegative mode runs the chunked
                // compression test.
                File filec = new File(inputFileName);
                byte[] arrin = null;
                try {
                    arrin = FileTools.readAsBytes(filec);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    System.exit(0);
                }  
                long endRead = System.currentTimeMillis( );
                delta = endRead - start;
                System.out.println("Time to read in ms: "+delta);
                long nLen = arrin.length;
                try{
                    codec.decodeToFile(arrin, nLen, outputFileName, nUseLog);
                }catch (Exception e1) {
                    e1.printStackTrace();
                    System.exit(0);
                }
                long endDec = System.currentTimeMillis( );
                delta = endDec - endRead;
                System.out.println("Time to decode and write in ms: "+delta);
                delta = endDec - start;
                System.out.println("Total time  in ms: "+delta);
                System.exit(0);
            } 
            else {


                // Compress test 
                 
                File file = new File(inputFileName); 


                // The compression test uses the same 8MB chunked allocImageBuffer, fillImageBuffer
                // and compressAndSaveBuffer sequence as the large-file path of compressImage.
                long fileSize = file.length();               
                int sizeBuffer = 0x800000; // buffer 8MB
                long sizeTot = 0;

                FileChannel fc = null; 
                try {
                    fc = new FileInputStream(file).getChannel();
                } catch (FileNotFoundException e2) {
                    System.out.println("Failed to open FileChanned for file");
                    System.exit(0);
                }
                ByteBuffer buffer = ByteBuffer.allocate(sizeBuffer);

                long bytesRead = 0;
                try {
                    bytesRead = fc.read(buffer);
                    sizeTot += bytesRead; 
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                if(bytesRead < 1){
                    System.out.println("No bytes. Failed to read bytes from file or empty?");                    
                    System.exit(0);
                }
                int nRet = 0;

                long startAlloc = System.currentTimeMillis( );
                nRet = codec.allocImageBuffer(fileSize);
                // This delta spans from the start of the timing up to just before
                // allocImageBuffer, so it covers opening the channel and the first chunk read.
                delta = startAlloc - start;
                System.out.println("Time to alloc in ms: "+delta);

                if(buffer.hasArray()) 
                    nRet = codec.fillImageBuffer(buffer.array(), bytesRead);

                while (bytesRead != -1) {
                    buffer.clear(); // throw away previous data
                    try {
                        bytesRead = fc.read(buffer);
                        if(bytesRead > 0){
                            sizeTot += bytesRead; 
                            if(buffer.hasArray()) 
                                codec.fillImageBuffer(buffer.array(), bytesRead);
                        }
                    } catch (IOException e) {
                        // Unlike in compressImage, a read error here is only printed. The loop
                        // keeps going, and it ends only when a read returns -1.
                        e.printStackTrace();
                    }
                }
                try {
                    fc.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                } 
                System.out.println("Read bytes:  "+sizeTot +" vs fileSize : " + fileSize);

                long startCompress = System.currentTimeMillis( );
                delta = startCompress - startAlloc;
                System.out.println("Time to read and fill in imageBuffer in DLL in ms: "+delta);

                System.out.println("Compress and save ...");
                codec.compressAndSaveBuffer(outputFileName);
                long endCompress = System.currentTimeMillis( );
                delta = endCompress - startCompress;
                System.out.println("Time to compress and save imageBuffer in DLL in ms: "+delta);


                delta = endCompress- start;
                System.out.println("Total time in ms: "+delta);

                System.out.println("OK. END test");
                System.exit(0);
            }


        }

        // Conversion needs at least the input, output, three dimensions and voxel size; otherwise
        // usage is printed and the program exits with status 1.
        if (args.length < 6) {
            System.out.println("Usage: input_file.rec output_file.dcm x_size y_size z_size voxel_size [kV mA expTime comment HU_angle HU_offset]");
            System.out.println("\n---Required Parameters---");
            System.out.println("input_file.rec       - raw reconstruction file");
            System.out.println("output_file.dcm      - final DICOM output file");
            System.out.println("x_size,y_size,z_size - raw volume dimensions in integer voxels");
            System.out.println("voxel_size           - volume voxel size in integer micrometers");

            System.out.println("\n---Optional Parameters---");
            System.out.println("kV                   - exposure kiloVolts, decimal format");
            System.out.println("mA                   - exposure milliAmperes, decimal format");
            System.out.println("expTime              - exposure time in seconds, decimal format");
            System.out.println("comment              - image comment text, use \"double quotes\" if comment includes spaces");

            System.out.println("HU_angle             - line angle for scaling HU values, decimal format, default: 1.3");
            System.out.println("HU_offset            - line offset for scaling HU values, decimal format, default: -40");

            System.out.println("downsample           - 2x2x2 downsampling using: 1=average,2=gaussian,3=weighted,4=max");

            System.out.println("\n---Example---");
            
            System.out.println("RecToDcm out.rec test.dcm 501 501 501 200 96.0 12.0 6.0 \"Test Exposure\" 1.0 0 3");


            System.exit(1);
        }

        // In conversion mode args[0] and args[1] are the input .rec file and the output DICOM
        // file, whatever the numeric check above made of args[0].
        String fileName = args[0];
        String outputFile = args[1];

        String comment = null;

        int width = 0;
        int height = 0;
        int depth = 0;
        int voxelsize = 0;

        double kv = -1.0;
        double ma = -1.0;
        double exptime = -1.0;
        // An angle of 1.0 and an offset of 0.0 leave the HU values unchanged; any other pair
        // triggers adjustHUValues below.
        double hu_angle = 1.0;
        double hu_offset = 0.0;

        int downsample = 0;
        try {
            width = Integer.parseInt(args[2]);
            height = Integer.parseInt(args[3]);
            depth = Integer.parseInt(args[4]);
            voxelsize = Integer.parseInt(args[5]);
            if (args.length > 6) kv = Double.parseDouble(args[6]);
            if (args.length > 7) ma = Double.parseDouble(args[7]);
            if (args.length > 8) exptime = Double.parseDouble(args[8]);
            if (args.length > 9) comment = args[9];

            if (args.length > 10) hu_angle = Double.parseDouble(args[10]);
            if (args.length > 11) hu_offset = Double.parseDouble(args[11]);

            if (args.length > 12) downsample = Integer.parseInt(args[12]);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace(System.out);
        }
        // Every dimension and the voxel size must be greater than 1.
        if (width <= 1 || height <= 1 || depth <= 1 || voxelsize <= 1) {
            System.out.println("Invalid dimensions given:" + args[2] + "," +
                args[3] + "," + args[4] + "," + args[5]);
            System.exit(1);
        }
        RawImage rawImage = null;
        try {
            rawImage = RawImage.readRawImage(fileName, false,
                width, height, depth, false);

            // Any positive downsample value halves each dimension and doubles the voxel size.
            // Values above 4 match none of the methods, so the new volume stays all zeros.
            if (downsample > 0) {
                voxelsize *= 2;

                short[][] olddata = rawImage.getData16();

                // Integer halving drops an odd last row, column or slice. For example, 501 becomes
                // 250, which uses source indices 0..499.
                int nwidth = width / 2;
                int nheight = height / 2;
                int ndepth = depth / 2;

                short[][] newdata = new short[ndepth][nwidth * nheight];
                for (int z = 0; z < ndepth; z++) {
                    for (int y = 0; y < nheight; y++) {
                        for (int x = 0; x < nwidth; x++) {
                            // v0..v7 are the eight voxels of the 2×2×2 block at source slices 2z
                            // and 2z+1, rows 2y and 2y+1 (with stride width), and columns 2x and
                            // 2x+1.
                            int v0 = olddata[z * 2][y * 2 * width + x * 2];
                            int v1 = olddata[z * 2][y * 2 * width + x * 2 + 1];
                            int v2 = olddata[z * 2][(y * 2 + 1) * width + x * 2];
                            int v3 =
                                olddata[z * 2][(y * 2 + 1) * width + x * 2 + 1];
                            int v4 = olddata[z * 2 + 1][y * 2 * width + x * 2];
                            int v5 =
                                olddata[z * 2 + 1][y * 2 * width + x * 2 + 1];
                            int v6 =
                                olddata[z * 2 + 1][(y * 2 + 1) * width + x * 2];
                            int v7 =
                                olddata[z * 2 + 1][(y * 2 + 1) * width + x * 2 +
                                1];
                            // Plain mean using integer division: eight values summing to 803 give
                            // 100.
                            if (downsample == 1) {
                                // average
                                newdata[z][y * nwidth + x] =
                                        (short)((v0 + v1 + v2 + v3 + v4 + v5 + v6 +
                                                    v7) /
                                            8);
                            } else if (downsample == 2) {
                                // gaussian
                                newdata[z][y * nwidth + x] =
                                        (short)((v0 * 16 + v1 * 8 + v2 * 8 + v3 * 4 +
                                                    v4 * 8 + v5 * 4 + v6 * 4 +
                                                    v7 * 2) /
                                            54);
                            } else if (downsample == 3) {
                                // weighted
                                int div = (v0 + v1 + v2 + v3 + v4 + v5 + v6 +
                                        v7);
                                // A zero sum would divide by zero, so that block is set to 0
                                // directly.
                                if (div == 0)
                                    newdata[z][y * nwidth + x] = 0;
                                else
                                    newdata[z][y * nwidth + x] =
                                            (short)((v0 * v0 + v1 * v1 + v2 * v2 + v3 *
                                                        v3 + v4 * v4 + v5 * v5 +
                                                        v6 * v6 + v7 * v7) /
                                                div);
                            } else if (downsample == 4) {
                                // max
                                int max = v0;
                                if (v1 > v0 && v1 > v2 && v1 > v3 && v1 > v4 &&
                                    v1 > v5 && v1 > v6 && v1 > v7)
                                    max = v1;
                                else if (v2 > v0 && v2 > v3 && v2 > v4 && v2 >
                                    v5 && v2 > v6 && v2 > v7)
                                    max = v2;
                                else if (v3 > v0 && v3 > v4 && v3 > v5 && v3 > v6 &&
                                    v3 > v7)
                                    max = v3;
                                else if (v4 > v0 && v4 > v5 && v4 > v6 && v4 > v7)
                                    max = v4;
                                else if (v5 > v0 && v5 > v6 && v5 > v7)
                                    max = v5;
                                else if (v6 > v0 && v6 > v7)
                                    max = v6;
                                else if (v7 > v0)
                                    max = v7;
                                newdata[z][y * nwidth + x] = (short)max;
                            }
                        }
                    }
                }
                // The halved volume replaces the original before any HU adjustment or saving.
                rawImage = new RawImage(nwidth, nheight, ndepth, newdata, null);
            }
        } catch (Exception ex1) {
            System.out.println("Failed to read rec image:" +
                ex1.getLocalizedMessage());
            System.exit(1);
        }
        if (rawImage == null) {
            System.out.println("Failed to read rec image\n");
            System.exit(1);
        }

        // HU remapping changes the volume's 16-bit data in place, before it is attached to the
        // image.
        if (hu_angle != 1.0 || hu_offset != 0.0) {
            adjustHUValues(rawImage.getData16(), hu_angle, hu_offset);
        }

        // A fixed placeholder patient is used, and the image is marked type 5, subtype 1, with the
        // voxel size as given on the command line.
        Person person = new Person();
        person.setExternalID("1");
        person.setLastName("Demo Volume");
        person.setFirstName("Sample");
        CPatient cpatient = new CPatient(person, null);

        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setImageType(5);
        imageInfo.setImageSubType(1);
        imageInfo.setPixelSize(voxelsize);
        CImage cimage = new CImage(imageInfo, null);
        cimage.setRawImage(rawImage);
        cimage.getRawImage().setMaxValue(0);
        cimage.getRawImage().getMaxValue();
        System.out.println("Max Value:" + cimage.getRawImage().getMaxValue());
        CDecodedImage cdimage = new CDecodedImage(cimage);

        boolean sendProcessedImage = false;

        // ### Parameters
        boolean enhancedCT = true;
        CStudy cstudy = null; // ### Optional, can be NULL if not there

        LinkedList<ImageParam> params = new LinkedList<ImageParam>();
        // Only values given on the command line are added. The defaults of -1 leave parameters
        // 100, 101 and 102 out.
        if (kv >= 0.0) {
            ImageParam ip = new ImageParam();
            ip.setParamNumber(100);
            ip.setDoubleValue(kv);
            params.add(ip);
        }
        if (ma >= 0.0) {
            ImageParam ip = new ImageParam();
            ip.setParamNumber(101);
            ip.setDoubleValue(ma);
            params.add(ip);
        }
        if (exptime >= 0.0) {
            ImageParam ip = new ImageParam();
            ip.setParamNumber(102);
            ip.setDoubleValue(exptime);
            params.add(ip);
        }
        cimage.setImageParams(params);

        // A comment, when given, is stored as attribute 2 of the image.
        if (comment != null)
            cimage.replaceAttribute(2,
                comment);


        String clientAeTitle = "ROMEXIS";
        try {
            // enhancedCT is true, so multiFile stays false and the whole volume goes into the
            // single file outputFile. The subtype-1 cleanup in saveImage also runs on it.
            saveImage(clientAeTitle, cpatient, cdimage, sendProcessedImage, enhancedCT, cstudy, outputFile, null,
                false, false, null, null, 0);

        } catch (Exception ex) {
            System.out.println("Error saving DICOM image:" +
                ex.getLocalizedMessage());
            System.exit(1);
        }
    }

    /**
    * Transforms HU values to linear line.
    */
    public static void adjustHUValues(short[][] data, double angle,
        double offset) {
        System.out.println("DcmImage:Adjusting HU values:angle:" + angle +
            ":offset:" + offset);
        try {

            // Builds a table for inputs 0..32767: i×angle + offset, clamped to 0..32767. With
            // angle 1.3 and offset -40, 1000 maps to 1260 and 20 maps to 0.
            short[] lut = new short[32768];
            for (int i = 0; i < lut.length; i++) {
                double val = ((double)i * angle) + offset;
                if (val < 0.0) val = 0.0;
                if (val > 32767.0) val = 32767.0;
                lut[i] = (short)val;
            }
            for (int i = 0; i < data.length; i++) {
                for (int j = 0; j < data[i].length; j++) {
                    // Negative voxels are treated as 0 before the lookup, and the result
                    // overwrites the array in place.
                    data[i][j] = lut[data[i][j] < 0 ? 0 : data[i][j]];
                }
            }

        } catch (Exception e) {
            // Any exception is printed and the data is left partly converted.
            System.out.println("CBCTCaptureDlg:adjustHUValues:e:" + e);
            e.printStackTrace(System.out);
        }
    }

    @Override
    public LinkedList<String> saveImageDicom(String ourAETitle, CPatient cpatient,
                                             CDecodedImage cdimage, boolean useProcessedImage, boolean enhancedCT,
                                             CStudy cstudy, String path, ProgressMonitor monitor,
                                             boolean sendAnnotations, boolean anonymize, int anonymizingIndex,
                                             boolean anonymizeNameOnly, boolean sendLUT, String[] forcedSOPClasses,
                                             String[] forcedModalities, int nCompressMode) {
        // Forwards with sendRotated=false and null StorageParameters and proxy. An exception is
        // printed and null is returned instead of an empty list.
        try {
            return DcmImage.saveImage(ourAETitle, cpatient, cdimage, useProcessedImage,
                enhancedCT, cstudy, path, monitor, false, sendAnnotations, anonymize, anonymizingIndex, anonymizeNameOnly,
                sendLUT, forcedSOPClasses, forcedModalities, null, nCompressMode, null) ;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
