/*
 * JNA mapping of native camera functions; names, sizes and frames come back through array
 * arguments, and results as short codes.
 */
package renvitec.cam;

import com.sun.jna.Library;

public interface IIntraCamOSX extends Library {
 
       
    short  GetCameraNames(byte[] names); 
    short  GetFrameSize(int nID, int[] width, int[] height);
    short StartCamera( int nID, int[] width, int[] hight);
    short GetImage(  byte[] img);
    short StartVideoCapture(String szFolder, int nCodec); 
    void StopVideoCapture(); 
}
