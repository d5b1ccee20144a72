/*
 * Builds a measurement label from five zero-valued floats: two numbers formatted with Locale.US to
 * one decimal, then three unformatted coordinates in parentheses.
 */
package torrotor.module;

import java.util.Locale;

public class TestEncodingAgain2 {

	public TestEncodingAgain2() {
		float circ = 0f;
		
	
		float height = 0f;
	
		float x = 0f;
		float y = 0f;
		float z = 0f;
		
		
		
		// Locale.US keeps a dot as the decimal separator, so 0f prints as 0.0 whatever the default
		// locale.
		String maxTransverse = 
			        "\u00ef\u00bf\u00bd" +String.format(Locale.US, "%.01f", circ) + " \u00ef\u00bf\u00bd " + 
			        String.format(Locale.US, "%.01f", height)  + 
			        " cm (" + x + " \u00d7 " + y + " \u00d7 " + z + ")";
	}
}
