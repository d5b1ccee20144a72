package renvitec.smiledesign;
import javax.swing.JSlider;
import javax.swing.event.ChangeListener;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.ui.UndoManager;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;

import ralradex.interfaces.IUndoCommandExecute;
import ralradex.tools.UndoCommand;

import sellemex.iclient.IImageLoadListener;

public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {
	JSlider m_TransparencySlider;
	JSlider m_SimTransparencySlider;
	JSlider m_SimTempSlider;
	JSlider m_TransparencyIntraSlider;

	public  Project m_Project;
	private IControl m_TeethControl;
	private IControl	m_Control;
	private IController	m_Controller;
	private ImageControlHandler m_ImageControlHandler = null;
	private ImagePaint m_TeethContolPaintListener;
	private TeethHolderController m_TeethHolderController;
	
	public static boolean DEBUG													= false;
	private UndoManager m_UndoManager;
	
	private void createUndoCommandDeleteTeeth( IControl c) {
		// No command is recorded without an undo manager or a shell to read the current holder
		// from.
		if (m_UndoManager == null || m_Project == null || m_Project.getShell() == null)
			return;
		// The cast requires a TeethHolder; any other IControl throws ClassCastException before the
		// null check is reached.
		TeethHolder th = (TeethHolder)c;
		if (th == null)
			return;
		// copy current THC
		th = th.copy();
		th.setContoller(null);
		TeethHolder oldTh = m_Project.getShell().getTeethHolder();
		if (oldTh != null) {
			oldTh = oldTh.copy();
			oldTh.setContoller(null);
		}
		// "Value" is the holder being deleted and "UndoValue" is the shell's current holder. Redo
		// ignores "Value" and just removes the shell's holder; Undo restores "UndoValue".
		UndoCommand cmd = UndoCommand.createCmd(this, "THC.CMD_DELETE", th, oldTh );
		cmd.setDesc("Teeth: Delete");
		cmd.setExecutor( new IUndoCommandExecute() {
			
			@Override
			public void Redo(UndoCommand cmd) {
				if (DEBUG)
					System.out.println("SmileDesignUI::createUndoCommandDeleteTeeth() - Execute");
				handleUndoCommandDeleteTeeth(cmd,false);
			}
			
			@Override
			public void Undo(UndoCommand cmd) {
				if (DEBUG)
					System.out.println("SmileDesignUI::createUndoCommandDeleteTeeth() - Undo");
				handleUndoCommandDeleteTeeth(cmd,true);
			}
			
			@Override
			public void Dispose(UndoCommand cmd) {
				if (DEBUG)
					System.out.println("SmileDesignUI::createUndoCommandDeleteTeeth() - Dispose");
				
			}
		});
		m_UndoManager.addCommand(cmd);
	}
	
	private void createUndoCommandCreateTeeth( TeethHolder th, TeethHolder oldth) {
		if (m_UndoManager == null)
			return;
		
		// Either side may be null: a null old holder means there was nothing before creation, and
		// a null new holder makes Redo remove the shell's holder.
		if (oldth != null) {
			oldth = oldth.copy();
			oldth.setContoller(null);
		}
		if (th != null) {
			th = th.copy();
			th.setContoller(null);
		}
		if (DEBUG)
			System.out.println("createUndoCommandCreateTeeth: th: "+(th != null ? th.getUUID():"null")+" oldth: "+(oldth != null ? oldth.getUUID():"null"));
		UndoCommand cmd = UndoCommand.createCmd(this, "THC.CMD_CREATE", th, oldth );
		cmd.setDesc("Teeth: Create");
		cmd.setExecutor( new IUndoCommandExecute() {
			
			@Override
			public void Redo(UndoCommand cmd) {
				if (DEBUG)
					System.out.println("SmileDesignUI::createUndoCommandCreateTeeth() - Execute");
				handleUndoCommandCreateTeeth(cmd,false);
			}
			
			@Override
			public void Undo(UndoCommand cmd) {
				if (DEBUG)
					System.out.println("SmileDesignUI::createUndoCommandCreateTeeth() - Undo");
				handleUndoCommandCreateTeeth(cmd,true);
			}
			
			@Override
			public void Dispose(UndoCommand cmd) {
				if (DEBUG)
					System.out.println("SmileDesignUI::createUndoCommandCreateTeeth() - Dispose");
				
			}
		});
		m_UndoManager.addCommand(cmd);
	}
	
	/**
	 * handles the teeth holder controller create/delete actions for the undo/redo manager
	 */
	private void handleUndoCommandTeethOld2( UndoCommand cmd, boolean bUndo) {
		if (bUndo) {
			// undo 
			System.out.println("SmileDesignUI::createUndoCommandDeleteTeeth() - THC UNDO");
			ImageControl imageControl = this.getImageControl();
			Shell shell = (Shell) m_Project.getShell();
			TeethHolder th = shell.getTeethHolder();
			// copy new undo TH Controller to shell obj. holder
			replaceTeethHolder(th,(TeethHolder)cmd.getValue("UndoValue"));
			imageControl.getImagePanel().repaint();
			shell.setModified();
			imageControl.repaint();
		}
		else {
			// redo
			ImageControl imageControl = this.getImageControl();
			Shell shell = (Shell) m_Project.getShell();
			TeethHolder th = shell.getTeethHolder();
			// copy new redo TH Controller to shell obj. holder
			replaceTeethHolder(th,(TeethHolder)cmd.getValue("Value"));

			if (SmileDesignUI.DEBUG)
				System.out.println("SmileDesignUI::createUndoCommandDeleteTeeth() - THC REDO");
			imageControl.getImagePanel().repaint();
			shell.setModified();
			imageControl.repaint();
		}
	}
	/**
	 * handles the teeth holder controller insert command for the undo redo manager
	 */
	private void handleUndoCommandCreateTeeth( UndoCommand cmd, boolean bUndo) {
		if (bUndo) {
			// undo 
			System.out.println("SmileDesignUI::handleUndoCommandCreateTeeth() - THC UNDO");
			ImageControl imageControl = this.getImageControl();
			Shell shell = (Shell) m_Project.getShell();
			TeethHolder th = shell.getTeethHolder();

			// deactivate controller
			onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
			finishCurrentControl();
			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
			}
			// release controller points / pointer
			m_TeethContolPaintListener = null;
			m_Control = null;
			m_TeethControl = null;
			m_TeethHolderController = null;
			m_Controller = null;

			TeethHolder UndoTH = (TeethHolder)cmd.getValue("UndoValue");
			
			// recreate the previous TH controller
			if ( ( (UndoTH != null) && (th != null) ) ) {
				System.out.println("THC CREATE UNDO: restore TH :"+(UndoTH != null ? UndoTH.getUUID():"null"));
				// copy UndoTH to th object
				replaceTeethHolder(th,UndoTH);

				// A fresh paint listener is built around the restored holder, because the previous
				// one was unregistered above.
				m_TeethContolPaintListener = new ImagePaint(shell,imageControl,th);
				m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener,40);
				th.setVisible(true);
				
				TeethHolderController controller = new TeethHolderController(imageControl,th);
				th.setContoller(controller);
				controller.setSelected(true);
				m_TeethControl = th;
				m_Control = th;
				m_Controller = controller;
				m_TeethHolderController = controller;
				onEnableController(imageControl, m_Controller,100);
				m_TeethHolderController.setSelected(true);
			}

			imageControl.getImagePanel().repaint();
			shell.setModified();
			imageControl.repaint();
		}
		else {
			// redo
			ImageControl imageControl = this.getImageControl();
			Shell shell = (Shell) m_Project.getShell();

			System.out.println("SmileDesignUI::handleUndoCommandCreateTeeth() - THC REDO");

			// deactivate controller
			onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
			finishCurrentControl();
			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
			}
			if (m_TeethHolderController != null) {
				System.out.println("THC CREATE REDO, current THC :" +(m_TeethHolderController != null ? m_TeethHolderController.getUUID():"null"));
			}
			// release controller points / pointer
			m_TeethContolPaintListener = null;
			m_Control = null;
			m_TeethControl = null;
			m_TeethHolderController = null;
			m_Controller = null;

			TeethHolder th = shell.getTeethHolder();
			TeethHolder thRedo = (TeethHolder)cmd.getValue("Value");
			
			// A null redo value means the command records a state with no teeth, so the shell's
			// holder is removed.
			if ( thRedo == null) {
				System.out.println("THC REDO: remove current TH :"+(th != null ? th.getUUID():"null"));
				shell.removeTeethHolder();
			}
			
			// reuse th obj. from undo, change with redo values
			if (thRedo != null) {
					// With no holder in the shell, a copy of the redo value is added, so the
					// stored snapshot is never handed to the shell directly.
					if (th == null) {
						System.out.println("TH was null, using thRedo");
						th = thRedo.copy();
						shell.addControls(th);
					}
					else {
						System.out.println("THC REDO: replace TH :"+(th != null ? th.getUUID():"null") + " with REDO TH: "+(thRedo != null ? thRedo.getUUID():"null"));
						replaceTeethHolder(th,thRedo);
					}

				m_TeethContolPaintListener = new ImagePaint(shell,imageControl,th);
				m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener,40);
				th.setVisible(true);
				
				TeethHolderController controller = new TeethHolderController(imageControl,th);
				th.setContoller(controller);
				m_TeethControl = th;
				m_Control = th;
				m_Controller = controller;
				m_TeethHolderController = controller;
				onEnableController(imageControl, m_Controller,100);
				m_TeethHolderController.setSelected(true);
			}
			
			imageControl.getImagePanel().repaint();
			shell.setModified();
			imageControl.repaint();
	    	
		}
		// The object browser is refreshed after both undo and redo so it reflects the holder that
		// was added, replaced or removed.
		updateObjectBrowser();
	}
	
	/**
	 * creates a Teeth controller UI/controller based on the UndoTH holder value; it overwrites the current teeth holder
	 * with the assumption that we are in a undo
	 * @param UndoTH
	 */
	public TeethHolderController createTeethHolderController(TeethHolder UndoTH) {

		if ((m_Project == null) || (m_Project.getShell()==null))
			return null;

		ImageControl imageControl = this.getImageControl();
		Shell shell = (Shell) m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		TeethHolderController controller;

		// deactivate controller
		onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
		finishCurrentControl();
		if (m_TeethContolPaintListener != null) {
			m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
		}
		// release controller points / pointer
		m_TeethContolPaintListener = null;
		m_Control = null;
		m_TeethControl = null;
		m_TeethHolderController = null;
		m_Controller = null;

		// copy undo holder back to shell teeth holder obj.
		if ( th != null ) {
			System.out.println("replaceTeethHolder");
			replaceTeethHolder(th,UndoTH);
		}
		else {
			th = UndoTH.copy();
			System.out.println("add UndoTH copy");
			shell.addControls(th);
			}

		m_TeethContolPaintListener = new ImagePaint(shell,imageControl,th);
		m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener,40);
		th.setVisible(true);
		controller = new TeethHolderController(imageControl,th);
		th.setContoller(controller);
		controller.setSelected(true);
		m_TeethControl = th;
		m_Control = th;
		m_Controller = controller;
		m_TeethHolderController = controller;

		// re-activate TH controller
		onEnableController(imageControl, m_Controller,100);
		m_TeethHolderController.setSelected(true);
		this.setButtonState(101, true);
		
		return controller;
	}

	
	/**
	 * create a new teeth controller for current TH obj of the shell
	 */
	public TeethHolderController createTeethHolderController() {

		if ((m_Project == null) || (m_Project.getShell()==null))
			return null;

		ImageControl imageControl = this.getImageControl();
		Shell shell = (Shell) m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		TeethHolderController controller;

		// deactivate controller
		onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
		finishCurrentControl();
		if (m_TeethContolPaintListener != null) {
			m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
		}
		// release controller points / pointer
		m_TeethContolPaintListener = null;
		m_Control = null;
		m_TeethControl = null;
		m_TeethHolderController = null;
		m_Controller = null;

		// The old controller is already released at this point, so returning here leaves no teeth
		// controller active at all.
		if (th == null) {
			System.out.println("createTeethHolderController - th is null");
			return null;
		}
		m_TeethContolPaintListener = new ImagePaint(shell,imageControl,th);
		m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener,40);
		th.setVisible(true);
		controller = new TeethHolderController(imageControl,th);
		th.setContoller(controller);
		controller.setSelected(true);
		m_TeethControl = th;
		m_Control = th;
		m_Controller = controller;
		m_TeethHolderController = controller;

		// re-activate TH controller
		onEnableController(imageControl, m_Controller,100);
		m_TeethHolderController.setSelected(true);
		this.setButtonState(101, true);

		showTeeth(true);
		return controller;
	}
	public TeethHolder getTeethHolder () {
		if ((m_Project == null) || (m_Project.getShell()==null))
			return null;
		return m_Project.getShell().getTeethHolder();
	}
	private void handleUndoCommandDeleteTeeth( UndoCommand cmd, boolean bUndo) {
		if (bUndo) {
			// undo 
			if (DEBUG)
				System.out.println("SmileDesignUI::handleUndoCommandDeleteTeeth() - THC UNDO");
			ImageControl imageControl = this.getImageControl();
			Shell shell = (Shell) m_Project.getShell();
			TeethHolder th = shell.getTeethHolder();

			// deactivate controller
			onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
			finishCurrentControl();
			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
			}
			// release controller points / pointer
			m_TeethContolPaintListener = null;
			m_Control = null;
			m_TeethControl = null;
			m_TeethHolderController = null;
			m_Controller = null;

			TeethHolder UndoTH = (TeethHolder)cmd.getValue("UndoValue");
			
			// restore removed TH controller
			if (UndoTH != null) {
				if (DEBUG)
					System.out.println("THC DELETE UNDO: restore undo TH :"+(UndoTH != null ? UndoTH.getUUID():"null") + " shell.Th: "+(th != null ? th.getUUID():"null"));
				// copy old undo holder back to shell teeth holder obj.
				if ( th != null ) {
					if (DEBUG)
						System.out.println("replaceTeethHolder");
					replaceTeethHolder(th,UndoTH);
				}
				else {
					th = UndoTH.copy();
					if (DEBUG)
						System.out.println("add UndoTH copy");
					shell.addControls(th);
				}

			m_TeethContolPaintListener = new ImagePaint(shell,imageControl,th);
			m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener,40);
			th.setVisible(true);
			
			TeethHolderController controller = new TeethHolderController(imageControl,th);
			th.setContoller(controller);
			controller.setSelected(true);
			m_TeethControl = th;
			m_Control = th;
			m_Controller = controller;
			m_TeethHolderController = controller;

			// re-activate TH controller
			onEnableController(imageControl, m_Controller,100);
			m_TeethHolderController.setSelected(true);
			}

			imageControl.getImagePanel().repaint();
			shell.setModified();
			imageControl.repaint();
		}
		else {
			// redo
			ImageControl imageControl = this.getImageControl();
			Shell shell = (Shell) m_Project.getShell();

			if (DEBUG)
				System.out.println("SmileDesignUI::handleUndoCommandDeleteTeeth() - THC REDO");

			// deactivate controller
			onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
			finishCurrentControl();
			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
			}
			if (m_TeethHolderController != null && DEBUG) {
				System.out.println("THC DELETE REDO: remove current THC :" +(m_TeethHolderController != null ? m_TeethHolderController.getUUID():"null"));
				}
			// release controller points / pointer
			m_TeethContolPaintListener = null;
			m_Control = null;
			m_TeethControl = null;
			m_TeethHolderController = null;
			m_Controller = null;

			// Deletion redo does not read the stored value; it always removes whatever holder the
			// shell currently has.
			shell.removeTeethHolder();

			imageControl.getImagePanel().repaint();
			shell.setModified();
			imageControl.repaint();
	    	
		}
		updateObjectBrowser();
	}

	/**
	 * The contents of newTH are written into the existing holder, so the object the shell holds
	 * keeps its identity and only its values and points change.
	 */
	private void replaceTeethHolder(TeethHolder th, TeethHolder newTH) {
		if (th == null) {
			System.out.println("replaceTeethHolder : th is null, skipped");
			return;
		}
		// With a null source the holder's contents are left unchanged and only the controller,
		// paint listener and control references are released.
		if (newTH == null) {
			System.out.println("replaceTeethHolder : newTH is null, disable controller");
			// deactivate controller
			onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
			finishCurrentControl();
			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
			}
			// release controller points / pointer												
			if (m_TeethHolderController != null ) {
				System.out.println("THC CREATE: remove current THC :" +(m_TeethHolderController != null ? m_TeethHolderController.getUUID():"null"));
			}
			m_TeethContolPaintListener = null;
			m_Control = null;
			m_TeethControl = null;
			m_TeethHolderController = null;
			return;
		}
		System.out.println("replaceTeethHolder from history TH :"+(newTH != null ? newTH.getUUID():"null") + " to current TH: "+(th != null ? th.getUUID():"null"));
		th.set(newTH);
		th.updatePoints();
	}
	
	private void createUndoCommandSliders(final JSlider slider,int valNew, int valOld) {
		if (m_UndoManager == null)
			return;
		// This label applies only when the slider is none of the four known fields. A slider
		// outside this set still gets a command, but Redo and Undo then only move the slider and
		// call no value setter.
		String cmdId = "Transparency";
		if (slider == m_SimTempSlider) {
			cmdId = "Simulation: Temp";
		}
		if (slider == m_SimTransparencySlider) {
			cmdId = "Simulation: Transparency";
		}
		if (slider == m_TransparencySlider) {
			cmdId = "Teeth: Transparency";
		}
		if (slider == m_TransparencyIntraSlider) {
			cmdId = "IntraOral: Transparency";
		}
		// The command keeps the slider as "Object", the new value as "Value" and the old one as
		// "UndoValue". Moving a slider from 30 to 50 stores Value 50 and UndoValue 30, so Redo
		// shows 50 and Undo shows 30.
		UndoCommand cmd = UndoCommand.createCmd(slider,cmdId,new Integer(valNew),new Integer(valOld));
		cmd.setExecutor( new IUndoCommandExecute() {
			
			@Override
			public void Redo(UndoCommand cmd) {
				JSlider slider = (JSlider)cmd.getValue("Object");
				// Unboxing assumes a non-null Integer, which holds because both values are created
				// from ints above.
				int val = (Integer)cmd.getValue("Value");
				
				if (DEBUG)
					System.out.println("SmileDesignUI::createUndoCommandSliders() - Execute value: "+val);
				// copy listeners from current transparency slider
				ChangeListener[] listeners = slider.getChangeListeners();
				// remove listeners from current transparency slider
				for (ChangeListener l:listeners) {
					slider.removeChangeListener(l);
				}
				// update slider
				slider.setValue(val);
				// re-add previous listeners to current transparency slider
				for (ChangeListener l:listeners) {
					slider.addChangeListener(l);
				}
				// update transparency
				
				if (slider == m_SimTempSlider) {
					if (DEBUG)
						System.out.println("Simulation Temp");
					setSimTempValue(val);
				}
				if (slider == m_SimTransparencySlider) {
					if (DEBUG)
						System.out.println("Simulation Transparency");
					setSimTransparencyValue(val);
				}
				if (slider == m_TransparencySlider) {
					if (DEBUG)
						System.out.println("Transparency Teeth");
					setTransparencyValue(val);
				}
				if (slider == m_TransparencyIntraSlider) {
					if (DEBUG)
						System.out.println("Transparency IntraOral");
					setTransparencyIntraValue(val);
				}
			}
			
			@Override
			public void Undo(UndoCommand cmd) {
				JSlider slider = (JSlider)cmd.getValue("Object");
				int val = (Integer)cmd.getValue("UndoValue");
				
				if (DEBUG)
					System.out.println("SmileDesignUI::createUndoCommandSliders() - Undo value:"+val);
				// copy listeners from current transparency slider
				ChangeListener[] listeners = slider.getChangeListeners();
				// remove listeners from current transparency slider
				for (ChangeListener l:listeners) {
					slider.removeChangeListener(l);
				}
				// update slider
				slider.setValue(val);
				// re-add previous listeners to current transparency slider
				for (ChangeListener l:listeners) {
					slider.addChangeListener(l);
				}
				// update transparency
				if (slider == m_SimTempSlider) {
					if (DEBUG)
						System.out.println("Simulation Temp");
					setSimTempValue(val);
				}
				if (slider == m_SimTransparencySlider) {
					if (DEBUG)
						System.out.println("Simulation Transparency");
					setSimTransparencyValue(val);
				}
				if (slider == m_TransparencySlider) {
					if (DEBUG)
						System.out.println("Transparency Teeth");
					setTransparencyValue(val);
				}
				if (slider == m_TransparencyIntraSlider) {
					if (DEBUG)
						System.out.println("Transparency IntraOral");
					setTransparencyIntraValue(val);
				}
			}
			
			@Override
			public void Dispose(UndoCommand cmd) {
				if (DEBUG)
					System.out.println("SmileDesignUI::createUndoCommandSliders() - Dispose");
				
			}
		});
		m_UndoManager.addCommand(cmd,1);
	}
	/**
	 * The manager is looked up by key on every call; the m_UndoManager field is not consulted
	 * here.
	 */
	public UndoManager getUndoManager() {
		return UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
	}

}
