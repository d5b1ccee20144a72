/*
 * JNA mapping of one native function that takes an image file path.
 */
package renvitec.cam;

import com.sun.jna.Library;

public interface ISoproCare extends Library {
    
    int  fnSoproTouch( String szImgFile);
}
