/*
 * Gives libvlc a native view pointer on macOS, so that video is drawn into an AWT window. attach
 * finds the component's window ancestor and uses reflection to walk its peer chain: peer, then
 * platform window, content view and AWT view. It passes the pointer it reaches to
 * libvlc_media_player_set_nsobject. The three other helpers reach a pointer by other routes: a
 * component peer's window peer, a canvas peer's platformComponent field, or a peer's getViewPtr
 * method; attach uses none of them. Each route needs the component to already have a native peer,
 * and each reflective step throws when the runtime lacks the named method.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

import com.taltalor.romexis.solanna.stream.client.vlc.NativeTypes.libvlc_media_player_t;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class MacVideoSurface extends VideoSurface
{
  private static final Logger logger = Logger.getLogger(MacVideoSurface.class);
  
  public MacVideoSurface(Component component)
  {
    super(component);
  }

  @Override
  public void attach(ILibVlc libvlc, libvlc_media_player_t media_player)
  {
    // If any reflective step throws, the id stays 0 and that 0 is still passed to libvlc; the
    // exceptions are only printed.
    long componentId = 0;
    component();
    try
    {
      componentId = getWindowComponentIdFromWindow(SwingUtilities.getWindowAncestor(component()));
    }
    catch (NoSuchMethodException e)
    {
      e.printStackTrace();
    }
    catch (SecurityException e)
    {
      e.printStackTrace();
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    }
    catch (IllegalArgumentException e)
    {
      e.printStackTrace();
    }
    catch (InvocationTargetException e)
    {
      e.printStackTrace();
    }
    
    logger.debug("Component id given to libvlc is "+componentId);
    
    libvlc.libvlc_media_player_set_nsobject(media_player, componentId);
  }
  
  protected long getWindowComponentIdFromWindow(Window window) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
  {
    // Each later step looks the method up on the runtime class of the previous result, since those
    // peer classes are not known at compile time; the pointer returned belongs to the window's
    // content view, not to the component alone.
    Method getPeer = Window.class.getMethod("getPeer");
    Object windowPeer = getPeer.invoke( window );
    Method getPlatformWindow = windowPeer.getClass().getMethod( "getPlatformWindow" );
    Object platformWindow = getPlatformWindow.invoke( windowPeer );
    Method getContentView = platformWindow.getClass().getMethod( "getContentView" );
    Object contentView = getContentView.invoke( platformWindow );
    Method getAwtView = contentView.getClass().getMethod( "getAWTView" );
    long nsView = (Long) getAwtView.invoke( contentView );
    return nsView;
}
  
  protected long getWindowComponentIdFromComponent(Component component) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
  {
    Method getPeer = Component.class.getMethod("getPeer");
    Object componentPeer = getPeer.invoke( component );
    // getWindowPeer is looked up as a declared method of the peer's direct superclass, and
    // setAccessible lets it be invoked even when it is not public.
    Method getWindowPeer = componentPeer.getClass().getSuperclass().getDeclaredMethod( "getWindowPeer" );
    getWindowPeer.setAccessible(true);
    Object peer = getWindowPeer.invoke( componentPeer );
    Method getPlatformWindow = peer.getClass().getMethod( "getPlatformWindow" );
    Object platformWindow = getPlatformWindow.invoke( peer );
    Method getContentView = platformWindow.getClass().getMethod( "getContentView" );
    Object contentView = getContentView.invoke( platformWindow );
    Method getAwtView = contentView.getClass().getMethod( "getAWTView" );
    long nsView = (Long) getAwtView.invoke( contentView );
    return nsView;
}
  
  protected long getComponentIdFromCanvas(Canvas canvas) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
  {
    Method getPeer = Canvas.class.getMethod("getPeer");
    Object componentPeer = getPeer.invoke( canvas );
    
    List<Field> fieldList = new ArrayList<Field>();
    Field platformComponentField = null;
    
    // Fields are gathered from the peer class up through each superclass and logged; if several
    // classes declare platformComponent, the one highest in the hierarchy is kept, because later
    // matches overwrite earlier ones.
    for(Class<?> c = componentPeer.getClass(); c != null; c = c.getSuperclass())
    {
      Field[] fields = c.getDeclaredFields();
      for(Field classField : fields)
      {
        logger.debug("Add field "+classField.getName());
        if(classField.getName().equals("platformComponent"))
        {
          classField.setAccessible(true);
          platformComponentField = classField;
        }
        fieldList.add(classField);
      }
    }
    
    if(platformComponentField == null)
    {
      logger.warn("Null platformComponent field");
    }
    
    Object platformComponent = platformComponentField.get(componentPeer);
    // The native pointer comes from the platform component's getPointer, made accessible before
    // the call; the returned Object must be a Long for the cast to long.
    Method getPointer = platformComponent.getClass().getMethod("getPointer");
    getPointer.setAccessible(true);
    return (long)getPointer.invoke(platformComponent);
  }

  protected long getComponentIdFromCanvasAppleJdk6(Canvas canvas) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
  {
    Method getPeer = Component.class.getMethod("getPeer");
    Object peer = getPeer.invoke( canvas );
    
    // Here the peer exposes the view pointer itself, so no window or platform component is needed.
    Method getViewPtr = peer.getClass().getMethod("getViewPtr");
    Object ptr = getViewPtr.invoke(peer);
    
    return (long)ptr;
  }
  
}
