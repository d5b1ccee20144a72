package vallanix.cloud;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.LinkedList;
import java.util.List;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

import belsatec.cloud.CloudCaseManager;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import romexis_laf.LAFConstants;
import romexis_laf.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import sellemex.cloud.ICloudCaseView;
import sellemex.tools.ImageTools;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

public class CloudCaseView extends RxPanel implements ICloudCaseView {

	private JRadioButton m_SendAsEmailLink;
	private JRadioButton m_SendToAnotherRomexis;

	CloudCaseManager m_cloudCaseManager;
	JCheckBox m_bwCompatibilityCb;

	boolean m_isInModelAnalyzerExportMode=false;
	
	Dimension TIMELINE_BUTTON_DIMS = new Dimension(120, 72);
	/**
	 * The scaled icon is 28 pixels shorter than the timeline data panel.
	 */
	final double ICON_HEIGHT = TIMELINE_DATA_PANEL_DIMS.getHeight() - 28;

	class CloudTimelineEntry extends JPanel
	{
		private PatchButton generate2dImageContainer(final CDecodedImage cdimage, final ImageIcon imIcon2dXray, final ImageIcon imIcon2dPhoto, int iconWidth, final CCloudCase caseObj) {
			final ImageInfo imInfo = cdimage.getImageInfo();

			// Falls back to the X-ray icon when the image info is null or the type is not 4.
			ImageIcon imageByType;
			imageByType = imIcon2dXray;
			
			// image type 4 is a 2D photo
			if (imInfo != null && imInfo.getImageType()==4 ) {
				imageByType = imIcon2dPhoto;
			}
			Image scaledIm = ImageTools.getScaledImage(imageByType.getImage(), iconWidth, (int)ICON_HEIGHT);

			ImageIcon scaledImIcon = new ImageIcon(scaledIm);
			ImageIcon thumbnailIcon = getImageThumbnail(imageByType, cdimage);
			
			PatchButton imageContainer=generateIconButton(scaledImIcon, thumbnailIcon, "2D", caseObj.isNewCase(), cdimage.getImageID());
			return imageContainer;
		}
		

		
		/**
		 * Returns 0 without measuring when formatWidth is not positive; otherwise at least 1. A
		 * null or empty area counts as 1. The result is the number of wrapped layouts at
		 * formatWidth plus textArea.getLineCount(). On an exception the count reached so far is
		 * kept, with a minimum of 1.
		 */
		private int countLines(JTextArea textArea, float formatWidth) {
			
			int noLines=0;
			
			if(formatWidth<=0) {
				RxLogWriter.writeLogMsg("Unexpected: Count textarea lines got fw: " + formatWidth);
				return noLines;
			}
			
			try {

				if(textArea==null || textArea.getText().isEmpty()) 
					return Math.max(1, noLines);
				
				AttributedString text = new AttributedString(textArea.getText());
				text.addAttribute(TextAttribute.FONT, textArea.getFont());
				
				FontRenderContext frc = textArea.getFontMetrics(textArea.getFont()).getFontRenderContext();

				AttributedCharacterIterator charIt = text.getIterator();
				LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(charIt, frc);
				
				lineMeasurer.setPosition(charIt.getBeginIndex());

				TextLayout layout=null;		
				
				// Runs at least once, so a single short line counts as 1. It stops at the end of
				// the text or when nextLayout returns null.
				do {

					layout=lineMeasurer.nextLayout(formatWidth);
					
				    noLines++;
				} while(lineMeasurer.getPosition() < charIt.getEndIndex() && layout!=null);
				
				noLines+=textArea.getLineCount();
			} catch (Exception e)
			{
				RxLogWriter.writeLogMsg("Error while calculating area width (formatWidth:" + formatWidth + "): " + e.getMessage());
				e.printStackTrace(System.out);
			}
			
			return Math.max(1, noLines);
		}

		int elementHeight=0;
		/**
		 * Adds the imageContainer to the imageContentPanels.
		 */
		public int addImageEntryToPanel(int timelineEntryPanelHalfWidth, LinkedList<JPanel> imageContentPanels, int rowWidthSum, JButton imageContainer) {

			int currentButtonWidth = (int)TIMELINE_BUTTON_DIMS.getWidth();	
			
			return addEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, currentButtonWidth, imageContainer);

		}

		/**
		 * Returns the width used in the current row, which the caller passes back in for the next
		 * entry. Example with a half width of 400 and 120-pixel buttons: the sums are 120, 240 and
		 * 360, all within 390. The fourth would make 480, so it starts a new row and the sum
		 * resets to 120. The 10-pixel fillers are not added to rowWidthSum.
		 */
		public int addEntryToPanel(int timelineEntryPanelHalfWidth, LinkedList<JPanel> imageContentPanels, int rowWidthSum, int currentButtonWidth, JComponent imageContainer)
		{
			// A null or empty list has no current row, so the first entry always opens a new
			// panel.
			JPanel currPanel = imageContentPanels != null && imageContentPanels.isEmpty() == false ? imageContentPanels.getLast() : null;

			rowWidthSum+=currentButtonWidth;
			// If there is at least one panel, check if the row will be too long by adding this container; if rowWidthSum exceeds the available width
			// then move to new row, otherwise this ImageContainer can be added to the current row. - 10 is a white space between two images.
			if ( currPanel == null || rowWidthSum > timelineEntryPanelHalfWidth - 10) {
				// the timeline panel is full for a row. make new.
				currPanel = PanelFactory.createEmptyPanel(0);
				currPanel.setOpaque(false);
				// leading horizontal glue before the contents
				currPanel.add(Box.createHorizontalGlue());
				imageContentPanels.add(currPanel);
				// reset the width.
				rowWidthSum = currentButtonWidth;
			}
			else
				currPanel.add(PanelFactory.createFillerX(10));

			currPanel.add(imageContainer);

			return rowWidthSum;
		}

		public PatchButton generateIconButton(ImageIcon scaledImIcon, ImageIcon thumbnailIcon, String textIfNoImage, boolean addRemoveOption, final int imageId) {
			PatchButton imageContainer=null;
			
			// A real thumbnail is shown on black. Otherwise the generic scaled icon is shown on
			// grey.
			if (thumbnailIcon != null)
			{
				imageContainer = new PatchButton(thumbnailIcon);
				imageContainer.setBackground(Color.BLACK);
			}
			else
			{
				imageContainer = new PatchButton(scaledImIcon);

				imageContainer.setBackground(LAFConstants.GREY2);
			}

			// The remove menu is only offered when the caller allows it. It opens only on a right
			// click.
			if(addRemoveOption) {
				imageContainer.addMouseListener( new MouseAdapter() 
				{

					@Override
					public void mouseClicked(MouseEvent e)
					{
						if ( e.getButton() == MouseEvent.BUTTON3 ) {
							JPopupMenu menu = new JPopupMenu();
							JMenuItem item = menu.add( RxText.L_REMOVE );

							item.addActionListener( new ActionListener() {

								@Override
								public void actionPerformed(ActionEvent e) {
									boolean imageRemoved=m_cloudCaseManager.removeImageFromCase(imageId);
									System.out.println("Image " + imageId + " was removed: " + imageRemoved);
									// Empty sub cases are pruned before the repopulate, so the
									// refreshed view does not show them.
									if(imageRemoved) {
										// Clean up the sub cases that have no images.
										m_cloudCaseManager.removeRedundantEmptySubCases();
										// Refresh the panel after removal.
										m_cloudCaseManager.populateCloudCaseInView(false);
									}
								}
							});

							// The listener is only attached to PatchButton instances, so the
							// source is a JButton.
							JButton button =  (JButton) e.getSource();
							menu.show( button, e.getX(), e.getY() );
						}
					}
				});
			}

			// All four sizes are set so that layout managers can neither stretch nor shrink the
			// button.
			imageContainer.setSize( TIMELINE_BUTTON_DIMS );
			imageContainer.setMinimumSize( TIMELINE_BUTTON_DIMS );
			imageContainer.setMaximumSize( TIMELINE_BUTTON_DIMS );
			imageContainer.setPreferredSize( TIMELINE_BUTTON_DIMS );

			imageContainer.putClientProperty( "ROMEXIS_LAF_PLAIN_BUTTON", Boolean.TRUE );

			return imageContainer;
		}

		public int getElementHeight() {
			return elementHeight;
		}

		public void setElementHeight(int elementHeight) {
			this.elementHeight = elementHeight;
		}

	}
	
	public boolean isImageInStack(List<ImageAttrib> imageAttribs) {

		if ( imageAttribs == null || imageAttribs.isEmpty() == true )
			return false;

		for ( ImageAttrib imageAttr : imageAttribs ) {

			// Any of the four attribute types marks stack membership. It must also be active
			// (status 1) and have a string value.
			if ( imageAttr.getStatus() == 1 && 
					(imageAttr.getAttribType() == 170 || imageAttr.getAttribType() == 171 || imageAttr.getAttribType() == 193 || imageAttr.getAttribType() == 194) && 
					imageAttr.getStringValue() != null )
			{
				// The image is marked with a stack attribute.
				return true;
			}
		}

		return false;
	}


	/**
	 * Find and return the stackID String stored in the current images imageattributes.
	 */
	public String getImageStackID(List<ImageAttrib> imageAttribs) {

		if ( imageAttribs == null || imageAttribs.isEmpty() == true )
			return null;

		for ( ImageAttrib imageAttr : imageAttribs ) {

			// Only types 171 and 194 carry the ID. An image that matches 170 or 193 in
			// isImageInStack yields null here.
			if ( imageAttr.getStatus() == 1 && (imageAttr.getAttribType() == 171 || imageAttr.getAttribType() == 194) && imageAttr.getStringValue() != null )
			{
				// The image has stackID.
				return imageAttr.getStringValue();
			}
		}

		return null;
	}
	
	/**
	 * Forces the email-link option and hides the alternatives. Nothing in this class turns the
	 * mode off.
	 */
	public void setModelAnalyzerExportMode() {		
		m_isInModelAnalyzerExportMode=true;		
		m_SendAsEmailLink.setSelected(true);	
		m_SendToAnotherRomexis.setVisible(false);
		m_bwCompatibilityCb.setVisible(false);
	}

	class PatchButton extends JButton {

		CDecodedImage cdi;
		
		public PatchButton(ImageIcon thumbnailIcon) {
			super(thumbnailIcon);
		}
		
		public void setCDecodedImage(CDecodedImage cdimage) {
			this.cdi=cdimage;
		}
		
		@Override
		public void paintComponent(Graphics g) {
			// Badges are painted after the button so they overlay the icon. No badges appear until
			// setCDecodedImage is called.
			super.paintComponent(g);
			
			if(cdi!=null) {
	    		Graphics2D g2=(Graphics2D)g;
				drawPatches(5,5,g2,cdi);
			}
		}
		
	    /**
	     * Badges stack downward from (sizeX, sizeY) as 20-pixel circles, 24 pixels apart. The
	     * order is stack, archived, study, diagnosis, then subtype 120. Example: a stacked,
	     * archived image has badges at y=5 and y=29, and the next one would be at y=53.
	     */
	    private void drawPatches(int sizeX, int sizeY, Graphics2D g2, CDecodedImage cdi) {

	    	if(cdi==null || g2==null)
	    		return;
	    	
			int patchoffsety= sizeY;
			int patchoffsetx=sizeX;
			
			g2.setStroke(new BasicStroke(2));

			if(cdi.getShowStackFigure()) {
				g2.setColor(new Color(128,128,128,148));
				g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
				g2.setColor(new Color(0,0,0,148));
				g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
				g2.drawLine(patchoffsetx+5, patchoffsety+6, patchoffsetx+5+10, patchoffsety+6);
				g2.drawLine(patchoffsetx+5, patchoffsety+6+4, patchoffsetx+5+10, patchoffsety+6+4);					
				g2.drawLine(patchoffsetx+5, patchoffsety+6+8, patchoffsetx+5+10, patchoffsety+6+8);
				
				patchoffsety+=24;
			}

			if(cdi.isArchived()) {
				g2.setColor(new Color(128,128,128,148));
				g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
				g2.setColor(new Color(0,0,0,148));
				g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
				g2.drawLine(patchoffsetx+5, patchoffsety+8, patchoffsetx+5, patchoffsety+5+7);
				g2.drawLine(patchoffsetx+5+10, patchoffsety+8, patchoffsetx+5+10, patchoffsety+5+7);
				g2.drawOval(patchoffsetx+5, patchoffsety+4, 10, 4);
				g2.drawOval(patchoffsetx+5, patchoffsety+2+10, 10, 4);

				patchoffsety+=24;
			}
			

			if(cdi.getIsInStudy()) {
				g2.setColor(new Color(128,128,128,148));
				g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
				g2.setColor(new Color(0,0,0,148));
				g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
				
				g2.drawRect(patchoffsetx+5, patchoffsety+5, 4, 4);
				g2.drawRect(patchoffsetx+5+6, patchoffsety+5, 4, 4);
				g2.drawRect(patchoffsetx+5, patchoffsety+6+5, 4, 4);
				g2.drawRect(patchoffsetx+5+6, patchoffsety+6+5, 4, 4);

				patchoffsety+=24;
			}
				
			// Only the diagnosis and subtype badges need the CImage. The first three are drawn
			// even without it.
			if(cdi.getCImage()==null)
				return;				

			if(cdi.getCImage().getDiagnose()!=null && cdi.getCImage().getDiagnose().trim().length()>0) {
				g2.setColor(new Color(128,128,128,148));
				g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
				g2.setColor(new Color(0,0,0,148));
				g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
				
				Font oldf = g2.getFont();
				
				g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11f));
				g2.setColor(new Color(0,0,0,120));					
				// Drawn twice, one pixel apart, to thicken the glyphs.
				g2.drawString("AB", patchoffsetx+3, patchoffsety+14);						
				g2.drawString("AB", patchoffsetx+4, patchoffsety+14);						

				// The previous font is restored so later painting on this Graphics is unaffected.
				g2.setFont(oldf);
				
				patchoffsety+=24;
			}
				
						
			if(cdi.getCImage().getImageSubType()==120) {
				g2.setColor(new Color(128,128,128,148));
				g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
				g2.setColor(new Color(0,0,0,148));
				g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
				
				Font oldf = g2.getFont();
				
				g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11f));
				g2.setColor(new Color(0,0,0,120));					
				g2.drawString("T", patchoffsetx+7, patchoffsety+14);						
				g2.drawString("T", patchoffsetx+8, patchoffsety+14);						

				g2.setFont(oldf);
				
				patchoffsety+=24;
			}
			
	    }

	}
	
}
