/*
 * Wraps a SleeveLib record together with its attribute list and mapped implant ids, and works out
 * which sleeve offsets fit a given implant height. setAttributes stores the attributes; the
 * private getters pick out active (status 1) entries of attribute type 1, 2 or 3 as step offsets,
 * drill key heights and drill lengths. The instance getValidOffsets collects these with the
 * sleeve's total height and type and passes them to the static overload, which applies one
 * matching rule per sleeve type. getMinImplantOffset reads the first entry of that result, and
 * isSleeveOfImplant and isUniversallyMapped answer mapping questions from the implant id vector.
 */
package sellemex.types;

import java.awt.Color;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.Vector;

import sellemex.tools.ValidSleeveStep;
import sellemex.typesg.SleeveAttr;
import sellemex.typesg.SleeveLib;
import sellemex.typesg.SleeveLibAttr;

public class CSleeveLib implements Serializable
{
    private static final long serialVersionUID = 1757112859944802886L;	
	/**
	 * Sleeve type codes compared against SleeveLib.getSleeveType(); sleeveTypeToString uses the
	 * literals 1 to 8, so its text follows these numbers and not these fields.
	 */
	public static int SLEEVE_FIXED_OFFSET 	         = 1;
	public static int DRILL_KEY_FIXED_OFFSET	     = 2;
	public static int SLEEVE_STEP_OFFSET             = 3;
	public static int DRILL_KEY_STEP_OFFSET          = 4;
	public static int SLEEVE_WITH_DRILL_KEY          = 5;
	
	public static int SLEEVE_GENERIC                 = 6;
	public static int SLEEVE_UNIVERSAL               = 7;
	public static int SLEEVE_UNIVERSAL_WITH_DRILL_KEY       = 8;
	
	/**
	 * Spacing of the offsets listed for freely adjustable sleeves, from 0 up to
	 * MAX_IMPLANT_SLEEVE_DIST.
	 */
	public static double UNIVERSAL_SLEEVE_STEP = 0.1;
	
	private SleeveLib m_SleeveLib;
	private LinkedList<SleeveLibAttr> m_Attributes;
	private Vector<Integer> m_MappedImplants;
	
	/**
	 * Inclusive range a computed offset must fall in for SLEEVE_UNIVERSAL_WITH_DRILL_KEY; the
	 * maximum is also the upper bound of the enumerated universal offsets.
	 */
	public static double MIN_IMPLANT_SLEEVE_DIST = 0.0f;
	public static double MAX_IMPLANT_SLEEVE_DIST = 12f;
	
	public CSleeveLib(SleeveLib sleeveLib)
	{
		m_SleeveLib = sleeveLib;
	}
	
	public SleeveLib getSleeveLib()
	{
		return m_SleeveLib;
	}
	
	public void setAttributes(LinkedList<SleeveLibAttr> attributes)
	{
		// If the caller passes back the list returned by getAttributes, clearing m_Attributes
		// below would empty it before the loop reads it, so a snapshot is taken first.
		if(attributes != null && attributes == m_Attributes)
		{
			attributes = new LinkedList<SleeveLibAttr>(attributes);
		}
		if(m_Attributes != null)
		{
			m_Attributes.clear();
		}
		else
		{
			m_Attributes = new LinkedList<SleeveLibAttr>();
		}
		
		// A null argument leaves an empty list rather than null, so later readers still see an
		// empty attribute set.
		if(attributes != null)
		{
			for(SleeveLibAttr libAttr: attributes)
			{
			    // Null entries are dropped; each kept entry is stored as a new SleeveLibAttr built
			    // from it, not as the caller's instance.
			    if(libAttr != null)
			    {
			        SleeveLibAttr attr = new SleeveLibAttr(libAttr);
			        m_Attributes.add(attr);
			    }
			}
		}
	}
	
	public LinkedList<SleeveLibAttr> getAttributes()
	{
		return m_Attributes;
	}
	
	public void setMappedImplants(Vector<Integer> mappedImplants)
	{
		m_MappedImplants = mappedImplants;
	}
	
	/**
	 * isSleeveOfImplant - check if the sleeve is mapped to the specified implant ancillarary type 
	 * @param implantType ancillary class, e.g. IMPLANT, IMPLANT_ABUTMENT
	 * @param impExternalId
	 * @param implantTesting 
	 * @return
	 */
	public boolean isSleeveOfImplant(int implantType, int impExternalId, boolean implantTesting)
	{
		// Without a SleeveLib no mapping is reported, even if implant ids were set.
		if(m_SleeveLib == null)
		{
			return false;
		}
		// Outside implantType 6 the implant-wide marker 999000 applies, and a GENERIC sleeve
		// matches any implant while testing; for type 6 only the 999001 marker is checked. For
		// example, implantType 1, implantTesting true and sleeve type 6 returns true without
		// looking at the ids.
		if(implantType != 6)
		{
			if(implantTesting && m_SleeveLib.getSleeveType() == SLEEVE_GENERIC )
			{
				return true;
			}			
			if(m_MappedImplants != null && m_MappedImplants.contains(999000))
			{// 999000 universally mapped sleeve for all implants
				return true;
			}
		}
		else
		{
			if(m_MappedImplants != null && m_MappedImplants.contains(999001))
			{// 999001 universally mapped sleeve for all abutments
				return true;
			}
		}
		
		// Falls back to an exact id match, e.g. mapped ids [12, 40] with impExternalId 40 returns
		// true.
		if(m_MappedImplants != null && m_MappedImplants.contains(impExternalId))
		{
			return true;			
		}
		return false;
	}
	
	public boolean isFreelyAdjustable()
	{
		if(m_SleeveLib == null)
		{
			return false;
		}
		
		return isFreelyAdjustable(m_SleeveLib.getSleeveType());
	}
	
	/**
	 * Only the implant-wide marker 999000 counts here; a vector holding just 999001 returns false.
	 */
	public boolean isUniversallyMapped()
	{
		if(m_MappedImplants != null && m_MappedImplants.contains(999000))
		{
			return true;
		}
		return false;
	}
	
	public static boolean isFreelyAdjustable(int type)
	{
		// Types 6, 7 and 8 are the freely adjustable ones; types 1 to 5 use listed offsets.
		if(type == SLEEVE_GENERIC || type == SLEEVE_UNIVERSAL || type == SLEEVE_UNIVERSAL_WITH_DRILL_KEY )
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the distinct active offsets of attribute type 1; with sort they are in ascending
	 * order, otherwise in the order first seen.
	 */
	private Vector<ValidSleeveStep> getStepValues(boolean sort)
	{
		Vector<ValidSleeveStep> retval = new Vector<ValidSleeveStep>();
		if(m_Attributes == null)
		{
			return retval;
		}
		
		// get all active values of attribute type 1 (sleeve offsets)
		for(SleeveLibAttr attr: m_Attributes)
		{
			if(attr == null || attr.getStatus() != 1 || attr.getAttribType() != 1)
			{
				continue;
			}
			
			double val = attr.getDoubleValue();
			
			if(sort)
			{
				int index = 0;
				boolean alreadyExisis = false;
				// Insertion sort step: index counts existing offsets smaller than val, so the new
				// step lands before the first larger one. Values 2, 0.5, 2, 1 give [0.5, 1, 2].
				for(ValidSleeveStep offset: retval)
				{
					if(offset.getOffset() == val)
					{
						alreadyExisis = true;
						// A duplicate is never inserted, so after a match the loop result is only
						// used through alreadyExisis.
						continue;
					}
					
					if(offset.getOffset() < val)
					{
						index++;
					}
					else
					{
						break;
					}				
				}
				
				if(alreadyExisis == false)
				{
					retval.add(index, new ValidSleeveStep(val));
				}
			}
			else
			{
				boolean alreadyExisis = false;
				// Unsorted path keeps first-seen order with duplicates removed: 2, 0.5, 2, 1 gives
				// [2, 0.5, 1].
				for(ValidSleeveStep offset: retval)
				{
					if(offset.getOffset() == val)
					{
						alreadyExisis = true;
					}
				}
				
				if(alreadyExisis == false)
				{
					retval.add(new ValidSleeveStep(val));
				}				
			}
			
		}
		
		return retval;		
	}
	
	private Vector<Double> getDrillKeyHeightValues()
	{
		Vector<Double> handles = new Vector<Double>();
		if(m_Attributes == null)
		{
			return handles;
		}
		
		// get all active values of attribute type 2 (drill key heights), sorted ascending
		for(SleeveLibAttr attr: m_Attributes)
		{
			if(attr == null || attr.getStatus() != 1 || attr.getAttribType() != 2)
			{
				continue;
			}
			
			double val = attr.getDoubleValue();
			
			int index = 0;
			// Unlike the step offsets, duplicates are kept here: each value goes before the first
			// entry not smaller than it, so 3, 1, 3 gives [1, 3, 3].
			for(double offset: handles)
			{
				if(offset < val)
				{
					index++;
				}
				else
				{
					break;
				}				
			}
			
			handles.add(index, val);
		}
		
		return handles;
	}
	
	private Vector<Double> getDrillValues()
	{
		Vector<Double> drills = new Vector<Double>();
		if(m_Attributes == null)
		{
			return drills;
		}
		
		// get all active values of attribute type 3 (drill lengths), sorted ascending
		for(SleeveLibAttr attr: m_Attributes)
		{
			if(attr == null || attr.getStatus() != 1 || attr.getAttribType() != 3)
			{
				continue;
			}
			
			double val = attr.getDoubleValue();
			
			int index = 0;
			// Same ascending insertion as for drill key heights; equal drill lengths are all kept.
			for(double offset: drills)
			{
				if(offset < val)
				{
					index++;
				}
				else
				{
					break;
				}				
			}
			
			drills.add(index, val);
		}
		
		return drills;
	}
	
	
	/**
	 * Valid offset contain an offset that has the correct height and a drillkeyheight 
	 * for the implant. The height is the sum of the heights of the sleeve, both offsets, the drillkeyheight and the implantheight <br>
	 * <code> implantHeight + sleeveHeight + offset + drillkeyheight = drill </code>
	 * 
	 * @param implantHeight
	 * @return
	 */
	public Vector<ValidSleeveStep> getValidOffsets(double implantHeight, boolean print)
	{
		// Steps come sorted, so the fixed and step branches of the static overload return offsets
		// in ascending order. m_SleeveLib must be non-null here, as it is dereferenced directly.
		Vector<ValidSleeveStep> steps = getStepValues(true);
		Vector<Double> drills = getDrillValues();
		Vector<Double> keyHeights = getDrillKeyHeightValues();
		double sleeveHeight = m_SleeveLib.getTotalHeight();
		int sleeveType = m_SleeveLib.getSleeveType();
		boolean bIsUniversallyMapped = isUniversallyMapped();		
		return getValidOffsets(steps, drills, keyHeights, sleeveHeight, sleeveType, implantHeight, bIsUniversallyMapped, print);
	}
	
	
	/**
	 * Valid offset contain an offset that has the correct height and a drillkeyheight 
	 * for the implant. The height is the sum of the heights of the sleeve, both offsets, the drillkeyheight and the implantheight <br>
	 * <code> implantHeight + sleeveHeight + offset + drillkeyheight = drill </code>
	 * 
	 * @param steps
	 * @param drills
	 * @param sleeveHeight
	 * @param sleeveType
	 * @param implantHeight
	 * @return
	 */
	public static Vector<ValidSleeveStep> getValidOffsets(Vector<ValidSleeveStep> steps, Vector<Double> drills, Vector<Double> keyHeights, 
			double sleeveHeight, int sleeveType, double implantHeight, boolean bIsUniversallyMapped, boolean print)
	{
		// Nothing matches for a negative implant height, and a sleeve type outside every branch
		// below also yields an empty vector. The vectors used by the chosen branch must be
		// non-null; the instance overload always passes non-null ones.
		Vector<ValidSleeveStep> offsets = new Vector<ValidSleeveStep>();
		
		if(implantHeight < 0)
		{
			return offsets;
		}

		print = false;
		if(print)
		{
			System.out.println("CSleeveLib::getValidOffsets implantHeight: " + implantHeight + " sleeve totalHeight: " + sleeveHeight +
					"sleeve type: " + sleeveType + " / " + sleeveTypeToString(sleeveType) + ":");
			
			System.out.println("\ndrill lengths:");
			if(drills != null)
			{
				for(double drill: drills)
				{
					System.out.print(" " + drill);
				}
			}
			else
			{
				System.out.print(" drill is null");
			}
			
			System.out.println("\nsupported offsets:");
			if(steps != null)
			{
				for(ValidSleeveStep offset: steps)
				{
				System.out.print(" " + offset.getOffset());
				}
			}
			else
			{
				System.out.print(" offsets is null");
			}
			
			System.out.println("\nall drill key heights:");
			if(keyHeights != null)
			{
				for(double key: keyHeights)
				{
					System.out.print(" " + key);
				}
			}
			else
			{
				System.out.print(" keyHeights is null");
			}

			System.out.print("\n");
		}
		
		// Fixed-offset sleeves accept every listed step regardless of implant, sleeve or drill
		// heights.
		if(sleeveType == SLEEVE_FIXED_OFFSET || sleeveType == DRILL_KEY_FIXED_OFFSET)
		{
			offsets.addAll(steps);
		}
		else if(sleeveType == SLEEVE_STEP_OFFSET || sleeveType == DRILL_KEY_STEP_OFFSET) // SLEEVE_STEP_OFFSET || DRILL_KEY_STEP_OFFSET
		{
			// A step qualifies only when sleeve height plus implant height plus the step equals a
			// drill length exactly. Example: sleeve 5, implant 10, steps [0.5, 1, 2], drills [16,
			// 17] give sums 15.5, 16 and 17, so steps 1 and 2 are kept.
			double objectSum = sleeveHeight + implantHeight;
			
			for(ValidSleeveStep step: steps)
			{
				double height = objectSum + step.getOffset();

				if(print)
				{
					System.out.println(" height sum for step " + step.getOffset() + " : " + height);
				}

				for(double drill: drills)
				{
					if( height == drill)
					{
						offsets.add(step);
						// One matching drill is enough; the break stops a step being added twice
						// when drill lengths repeat.
						break;
					}
				}
			}
		}
		else if(sleeveType == SLEEVE_WITH_DRILL_KEY)
		{
			double objectSum = sleeveHeight + implantHeight;
			
			Vector<ValidSleeveStep> stepPlusKeyHeight = new Vector<ValidSleeveStep>();
			
			// Every step is paired with every key height, so 2 steps and 3 heights give 6
			// candidates, each carrying both values.
			for(ValidSleeveStep step: steps)
			{
				for(double drillKeyHeight: keyHeights)
				{
					stepPlusKeyHeight.add(new ValidSleeveStep(step.getOffset(), drillKeyHeight));
				}
			}
			
			for(ValidSleeveStep sh: stepPlusKeyHeight)
			{
				double limitHeight = objectSum + sh.getOffset() + sh.getDrillKeyHeight();

				if(print)
				{
					System.out.println("checking stepPlusKeyHeight step: " + sh.toStringShort() + " height sum for step limitHeight:" + limitHeight);
				}

				for(double drill: drills)
				{
					System.out.println("\tchecking drill: " + drill);
					if( limitHeight == drill)
					{
						if(print)
						{
							System.out.println("\t\t found suitable drill (limitHeight == drill) : " + drill);
						}						
						
						// Matches are kept ordered by offset plus key height: a new one goes
						// before the first entry whose sum is not smaller. Example: sleeve 5,
						// implant 10, steps [0, 1], keys [1, 2], drill 17 match (0, 2) then (1,
						// 1); both sums are 2, so (1, 1) is inserted at index 0, giving [(1, 1),
						// (0, 2)].
						int index = 0;
						if(offsets.isEmpty() == false)
						{
							for(ValidSleeveStep offset: offsets)
							{
								if(print)
								{
									System.out.println("\t\t\tchecking index offsets step: " + offset.toStringShort());								
								}
								
								if(offset.getSumOfOffsetAndDrillKeyHeight() < sh.getSumOfOffsetAndDrillKeyHeight())
								{
									index++;
									continue;
								}
								else if(print)
								{
									System.out.println("\t\t\t found offsets step index: " + offset.toStringShort() + " index: " + index);																		
								}
								break;
							}
							
							offsets.add(index, sh);
						}
						else
						{
							offsets.add(sh);
						}

						if(print)
						{
							System.out.println("\t\t\t added ValidOffset: " + sh.toStringShort() + " index: " + index);																									
						}
						
						// Leaves the drill loop after the first equal drill so a candidate is
						// added at most once.
						break;
					}
				}
			}	
		}
		else if(bIsUniversallyMapped || isFreelyAdjustable( sleeveType))
		{
			double drillKeyHeight = 0;
			if(sleeveType ==SLEEVE_UNIVERSAL_WITH_DRILL_KEY)
			{
				if(drills.isEmpty() == false)
				{
					for(double drill: drills)
					{
					    if(keyHeights.isEmpty() == false)
					    {
					        // The first key height is used; from the instance overload that is the
					        // smallest active one.
					        drillKeyHeight = keyHeights.get(0);
					    }

					    // The offset is solved from drill = implant + sleeve + offset + key.
					    // Example: drill 20, implant 10, sleeve 5, key 1 gives 4, which is kept;
					    // drill 30 gives 14, above 12, and is skipped.
					    double offsetval = drill - implantHeight - sleeveHeight - drillKeyHeight;

					    System.out.println("\tchecking drill: " + drill + ", drillKey:" + drillKeyHeight + ", implantHeight: " + implantHeight);

					    if((offsetval < MIN_IMPLANT_SLEEVE_DIST) || (offsetval > MAX_IMPLANT_SLEEVE_DIST))
					    {
					        System.out.println("\tskipped, offset outside of range: " + offsetval);
					        continue;
					    }

					    ValidSleeveStep sh = new ValidSleeveStep(offsetval, drillKeyHeight);

					    double limitHeight = drill;
					    if( limitHeight == drill)
					    {
					        if(print)
					        {
					            System.out.println("\t\t found suitable drill (limitHeight == drill) : " + drill);
					        }						

					        int index = 0;
					        if(offsets.isEmpty())
					        {
					            offsets.add(sh);
					        }
					        else
					        {
					            for(ValidSleeveStep offset: offsets)
					            {
					                index++;
					                if(print)
					                {
					                    System.out.println("\t\t\tchecking index offsets step: " + offset.toStringShort());								
					                }

					                if(offset.getSumOfOffsetAndDrillKeyHeight() < sh.getSumOfOffsetAndDrillKeyHeight())
					                {
					                    continue;
					                }
					                else if(print)
					                {
					                    System.out.println("\t\t\t found offsets step index: " + offset.toStringShort() + " index: " + index);																		
					                }
					            }
					            offsets.add(index, sh);
					        }

					        if(print)
					        {
					            System.out.println("\t\t\t added ValidOffset: " + sh.toStringShort() + " index: " + index);																									
					        }
					    }
					}
				}
				else
				{// add all
					// With no drill lengths every offset from 0 to MAX_IMPLANT_SLEEVE_DIST in
					// UNIVERSAL_SLEEVE_STEP spacing is offered, with drill key height 0.
					for(double os = 0; os <= MAX_IMPLANT_SLEEVE_DIST; os += UNIVERSAL_SLEEVE_STEP)
					{
						offsets.add( new ValidSleeveStep(os, drillKeyHeight));
					}
				}
			}
			else
			{			
				// Other freely adjustable or universally mapped sleeves get the same evenly spaced
				// list and a drill key height of 0.
				for(double os = 0; os <= MAX_IMPLANT_SLEEVE_DIST; os += UNIVERSAL_SLEEVE_STEP)
				{
					offsets.add( new ValidSleeveStep(os, drillKeyHeight));
				}
			}
		}
			
		
		if(print)
		{
			System.out.println("\nRET VALID OFFSETS :");			
			for(ValidSleeveStep step: offsets)
			{
				double summ =  implantHeight + step.getOffset() + sleeveHeight + step.getDrillKeyHeight();

				System.out.println(" offset " + step.getOffset() + " drillKey " + step.getDrillKeyHeight() + " implant: " + implantHeight + 
						" + " + sleeveHeight  + " = " + summ);
			}
		}
		
		
		if(offsets.isEmpty() && print)
		{
			System.out.println("getValidOffsets return empty offsets");
		}
		
		return offsets;
	}
	
	/**
	 * Returns the active (status 1) entries themselves in a new list; changes to those objects are
	 * visible through m_Attributes.
	 */
	public LinkedList<SleeveLibAttr> getSleeveAttributes()
	{
		LinkedList<SleeveLibAttr> attributes = new LinkedList<SleeveLibAttr>();
		
		if(m_Attributes == null)
		{
			return attributes;
		}
		
		for(SleeveLibAttr attr: m_Attributes)
		{
			if(attr == null )
			{
				continue;
			}
			
			if( attr.getStatus() == 1 )
			{
				attributes.add(attr);
			}
		}
		
		return attributes;
	}
	
	public double getMinImplantOffset(double implantHeight)
	{
		// Freely adjustable sleeves have no lower bound beyond 0, so no offsets are computed for
		// them.
		if(isFreelyAdjustable())
		{
			// 0 is default minimun value
		}
		else
		{
			Vector<ValidSleeveStep> offsets = getValidOffsets(implantHeight, true);
			if(offsets.isEmpty() == false)
			{
				// The first valid entry is taken: for fixed and step sleeves it is the smallest
				// offset, while for SLEEVE_WITH_DRILL_KEY the order is by offset plus key height,
				// so it is the offset of the smallest sum.
				return offsets.get(0).getOffset();
			}
		}
		
		// 0 is default minimun value
		return 0.0f;
	}
	
	public String getProductLine()
	{
		return m_SleeveLib.getProductLine();
	}

	public String getModel()
	{
		return m_SleeveLib.getModel();
	}
	
	public String getManufacturer()
	{
		return m_SleeveLib.getManufacturer();
	}

	public Color getColor()
	{	
		// java.awt.Color(int) reads the value as packed RGB (red in bits 16 to 23, green 8 to 15,
		// blue 0 to 7) with full opacity.
		return new Color(m_SleeveLib.getColor());
	}
	
	
	public double getTotalHeight()
	{
		return m_SleeveLib.getTotalHeight();
	}
	
	public String getSourceFile()
	{
		return m_SleeveLib.getSourceFile();
	}
	
	
	public int getExternalId()
	{
		return m_SleeveLib.getExternalID();
	}
	
	static String sleeveTypeToString(int type)
	{
		// Unknown codes, including 0 or negative values, give a fixed placeholder text rather than
		// an exception.
		switch (type) 
		{
		case 1:
			return "SLEEVE_FIXED_OFFSET";
		case 2:
			return "DRILL_KEY_FIXED_OFFSET";
		case 3:
			return "SLEEVE_STEP_OFFSET";
		case 4:
			return "DRILL_KEY_STEP_OFFSET";
		case 5:
			return "SLEEVE_WITH_DRILL_KEY";
		case 6:
			return "SLEEVE_GENERIC";
		case 7:
			return "SLEEVE_UNIVERSAL";
		case 8:
			return "SLEEVE_UNIVERSAL_WITH_DRILL_KEY";
			
		default:
			return "Unknown sleeve type";
		}
	}
	
	
	public String toStringShort()
	{
		String str = new String();
		
		str =  String.format("SleeveLib: STATUS: %d LibID: %d, ExtID: %d, Model: %s, TotalHeight: %.2f, OuterDiam: %.2f, SleeveHeight: %.2f, InnerDiam: %.2f", 
				           m_SleeveLib.getStatus(), m_SleeveLib.getSleeveLibID(), m_SleeveLib.getExternalID(), m_SleeveLib.getModel(), m_SleeveLib.getTotalHeight(), 
				           m_SleeveLib.getOuterDiam(), m_SleeveLib.getSleeveHeight(),  m_SleeveLib.getInnerDiam());		
		
		return str;
	}
	
	public static String toStringShort(SleeveLibAttr attr)
	{
		if(attr == null)
		{
			return "SleeveLibAttr is null";
		}
		String str = String.format("SleeveLibAttr: ID:%d, Type:%d, ExtId:%d, Int:%d, s:%s, %f", 
				attr.getAttribID(),
				attr.getAttribType(),
				attr.getSleeveLibExternalID(),
				attr.getIntValue(),
				attr.getStringValue(),
				attr.getDoubleValue());
		return str;
	}
	
	public String toStringAttributes()
	{
		return toStringAttributes(m_Attributes);
	}
	
	public static String toStringAttributes(LinkedList<SleeveLibAttr> attribs)
	{
		String str = new String();
		StringBuilder sb = new StringBuilder();
		
		
		if(attribs == null)
		{
			return "SleeveLibAttr is null";
		}
		
		for(SleeveLibAttr att: attribs)
		{
			if(att == null)
			{
				sb.append( "SleeveLibAttr is null");
				continue;
			}
			// Only status 1 and 2 entries are written, one per line; a null entry adds its marker
			// text with no line break, and a null string value prints as empty.
			if((att.getStatus() == 1) || (att.getStatus() == 2))
			{
			    String strVal = (att.getStringValue() == null) ? "" : att.getStringValue();
			    
				str =  String.format("\t\tSleeveLibAttr: STATUS:%d, ID:%d, ExtId:%d, Type:%d, Int:%d, Str:%s, Double:%.2f \n",
						att.getStatus(),
						att.getAttribID(),
						att.getSleeveLibExternalID(),
						att.getAttribType(),
						att.getIntValue(),
						strVal ,
						att.getDoubleValue());
				sb.append(str);
			}
		}
		
		return sb.toString();
	}

	/**
	 * A null input gives a SleeveAttr left as its no-argument constructor builds it; otherwise
	 * type, values and status are copied, while attribute id and external id are not.
	 */
	public static SleeveAttr convertAttrib(SleeveLibAttr sleeveLibAttrib)
	{
		SleeveAttr att = new SleeveAttr();
		if(sleeveLibAttrib != null)
		{
			att.setAttribType(sleeveLibAttrib.getAttribType());
			att.setDoubleValue(sleeveLibAttrib.getDoubleValue());
			att.setIntValue(sleeveLibAttrib.getIntValue());
			att.setStatus(sleeveLibAttrib.getStatus());
			att.setStringValue(sleeveLibAttrib.getStringValue());
		}
		return att;
	}

	public static String getAttrNameFromTypeInt(int type)
	{
		// Scans the static int fields of SleeveLibAttributeTypes whose names start with "AT_",
		// e.g. a field AT_X holding the requested type yields "X". Fields that cannot be read as a
		// static int throw and are skipped, and no match gives "?".
		Field[] fields = SleeveLibAttributeTypes.class.getDeclaredFields();

		for(Field f: fields)
		{
			try
			{
				String name = f.getName();
				if(name.startsWith("AT_")==false)
				{
					continue;
				}

				int val = f.getInt(null);
				if(val != type)
				{
					continue;
				}

				return name.substring(3, name.length());
			}
			catch (Exception ex)
			{
				// do nothing
			}
		}		
		return "?";
	}

	/**
	 * Returns entries of the given type with status 1 or 2 in list order; unlike the private
	 * getters this also includes status 2 and does not sort or remove duplicates.
	 */
	public LinkedList<SleeveLibAttr> getAttributesByType(int attribType) 
	{
		LinkedList<SleeveLibAttr> list = new LinkedList<>();
		if(m_Attributes != null)
		{
			for(SleeveLibAttr attr: m_Attributes)
			{
				if(attr != null && attr.getAttribType() == attribType )
				{
					if(attr.getStatus() == 1 || attr.getStatus() == 2)
					{
						list.add(attr);
					}
				}
			}
		}
		return list;
	}


}
