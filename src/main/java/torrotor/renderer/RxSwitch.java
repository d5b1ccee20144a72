/*
 * A Java 3D Switch that reports when an empty BranchGroup is added and can tell whether it would
 * show any content. hasVisibleChildren checks the child selection mode first and then whether any
 * BranchGroup child holds nodes.
 */
package torrotor.renderer;

import java.util.BitSet;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;
import javax.media.j3d.Switch;

public class RxSwitch extends Switch
{

    private boolean debug = false;
  
  	public RxSwitch()
  	{
  	  super();
  	}

  	public RxSwitch(int whichChild)
  	{
  	  super(whichChild);
  	}

  	public RxSwitch(int whichChild, BitSet childMask)
  	{
  	  super(whichChild, childMask);
  	}

  	/**
  	 * The child is always added; an empty BranchGroup only causes a stack trace on standard
  	 * output.
  	 */
  	@Override
    public void addChild(Node child)
    {
      super.addChild(child);
       
      if (child instanceof BranchGroup)
      {
        if (((BranchGroup) child).numChildren() == 0)
        {
          try {
            throw new Exception("RxSwitch:addChild Adding empty BranchGroup!");
          } catch (Exception e)
          {
            e.printStackTrace(System.out);
          }
        }
      }
    }
  	
  	/**
  	 * This method checks whether or not this object has any children it will show
  	 * @return true if this object has children that will be shown, otherwise
  	 * false.
  	 */
  	public boolean hasVisibleChildren()
  	{
  	  // False when there are no children, when CHILD_NONE is set, or when CHILD_MASK is set with
  	  // an empty mask.
  	  boolean hasVisibleChildren = true;
  	  
  	  if(numChildren() == 0)
  	    hasVisibleChildren = false;
  	  
  	  int which = getWhichChild();
      if(which == Switch.CHILD_MASK) {
        if(getChildMask().isEmpty())
          hasVisibleChildren = false;
      }
      else if(which == Switch.CHILD_NONE)
        hasVisibleChildren = false;
      
      // Only BranchGroup children count: three empty BranchGroups under CHILD_ALL still give
      // false, and a single-index selection is not checked against its own child.
      if(hasVisibleChildren) {    
        int cnt = numChildren();
        Node n;
        boolean allEmpty = true;
        for(int i=0; i<cnt; i++) {
          n = getChild(i);
          if(n instanceof BranchGroup) {
            BranchGroup bg = (BranchGroup)n;
            if(bg.numChildren() > 0) {
              allEmpty = false;
              break;
            }
          }
        }
        if(allEmpty)
          hasVisibleChildren = false;
      }
  	  
      if(debug) {
        System.err.println("RxSwitch " + getName() + 
                      " getWhichChild() which " +
                      which  + " has child mask? " + (which == Switch.CHILD_MASK) +
                      " getChildMask() " + getChildMask() + " empty? " + getChildMask().isEmpty());
        System.err.println("Switch.CHILD_MASK " + Switch.CHILD_MASK + " Switch.CHILD_NONE " + Switch.CHILD_NONE + " Switch.CHILD_ALL " + Switch.CHILD_ALL);
        System.out.println();
      }

  	  return hasVisibleChildren;
  	}

   
  
  /**
   * Counts direct BranchGroup children, whether or not they hold any nodes.
   */
  @SuppressWarnings("unused")
  public int getBranchGroupCount()
  {
    int bgcnt = 0;
    
    int cnt = numChildren();
    Node n;
    boolean allEmpty = true;
    for(int i=0; i<cnt; i++) {
      n = getChild(i);
      if(n instanceof BranchGroup) {
        BranchGroup bg = (BranchGroup)n;
          bgcnt++;
      }
    }
    
    return bgcnt;
  }
}
