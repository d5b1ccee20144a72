/*
 * Lets a Java 3D BranchGroup be moved between named Switch parents while remembering which one
 * holds it, along with an id, an upper/lower data position, a visibility flag and one replaceable
 * overlay child. attachToParent and detachParent add and remove it, and getParent reports the
 * switch they recorded.
 */
package torrotor.renderer;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Switch;

public class RxBranchGroup extends BranchGroup
{
	
	/**
	 * setDataPosition accepts only the literal values 1 and 2.
	 */
	public static int UPPER = 1;
	public static int LOWER = 2;
	
	private Switch m_CurrentParent;
  private ControlledOverlay3D m_ControlledImplant;

  private boolean m_Visible = true;
  private int m_DataPosition = RxBranchGroup.UPPER;
  private int m_Id;
  
  /**
   * Gates the diagnostic prints in attachToParent.
   */
  private boolean m_Testing = false;
  
  private boolean belongsToRoot_ = true;
  
  public RxBranchGroup()
  {
    super();
  }
  
  /**
   * The previous overlay child, if any, is removed first, so at most one is attached through this
   * method.
   */
  public void setControlledImplant3D(ControlledOverlay3D cont)
  {
    if(m_ControlledImplant != null)
      removeChild(m_ControlledImplant);
    m_ControlledImplant = cont;
    addChild(m_ControlledImplant);
  }
  
  public ControlledOverlay3D getControlledImplant3D()
  {
    return m_ControlledImplant;
  }
  
  public void setId(int id)
  {
    this.m_Id = id;
  }
  
  public int getId()
  {
    return m_Id;
  }
  
  /** Set a boolean that tells whether or not the object belongs to the root switch
   * (true if this is the case or false if not) */
  public void setBelongsToRoot(boolean value)
  {
    belongsToRoot_ = value;
  }
  
  /** Return a boolean that tells whether or not the object belongs to the root switch
   * (true if this is the case or false if not) */
  public boolean getBelongsToRoot()
  {
    return belongsToRoot_;
  }
  

	/**
	 * Returns false for a null or unnamed parent; true means it was added or moved.
	 */
	public boolean attachToParent(Switch newParent)
	{

	  if(newParent == null)
	  {
	    return false;
	  }
	  if(newParent.getName() == null)
	  {
	    return false;
	  }
	  
	  
		if(m_CurrentParent == null)
		{
			m_CurrentParent = newParent;
			if(m_Testing)
		    System.err.println("new parent " + newParent.getName() + " object " + m_Id);
			m_CurrentParent.addChild(this);
			return true;
		}
    
    String nameOfNew = newParent.getName();
    String nameOfOld = m_CurrentParent.getName();
    
    
    if(m_Testing)
	    System.err.println("nameOfNew " + nameOfNew + " nameOfOld " + nameOfOld + " object " + m_Id);
		
		// Parents are compared by name, not identity: a different switch with the same name is
		// treated as the current one and nothing moves.
		if(!nameOfNew.equals(nameOfOld))
		{
			m_CurrentParent.removeChild(this);
			m_CurrentParent = newParent;
			m_CurrentParent.addChild(this);
			return true;
		}
		
		return false;
	}
  
  /**
   * Returns the switch recorded by attachToParent, which is null before attaching and after
   * detachParent.
   */
  @Override
  public Switch getParent()
  {
    return m_CurrentParent;
  }
	
	public boolean detachParent()
	{
		if(m_CurrentParent != null)
		{
			m_CurrentParent.removeChild(this);
			m_CurrentParent = null;
			return true;
		}
		return false;
	}
 
  public void setDataPosition(int position)
  {
    if(position == 1 || position == 2 )
      m_DataPosition = position;
  }
  
   
  public boolean dataPositionSet()
  {
    if(m_DataPosition == 1 || m_DataPosition == 2)
      return true;
    return false;
  }
    
  
  public int getDataPosition()
  {
    return m_DataPosition;
  }

  
  /**
   * Only records the flag; nothing here changes what is drawn.
   */
  public void setVisible(boolean visible)
  {
    m_Visible = visible;    
  }
  
  
  public boolean isVisible()
  {
    return m_Visible;
  }

  
 
}
