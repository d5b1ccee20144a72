/*
 * A hand-run tool that opens an RxClient for the host and port given as arguments, plus a second
 * frame. That frame's buttons run surgery-plan operations on the client's current 3D module and
 * log the results to a text area and to standard output. Each button looks up the module and its
 * SurgeryContainer when clicked, so a volume must be open in an Img3DModule first. Otherwise the
 * cast throws and the error is logged. Any Exception from a job is logged as "failed: …" and never
 * propagates, so the window stays usable.
 */
package belsatec.client;

import java.awt.GridLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import belsatec.uikit.UITools;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import torrotor.jawtracking.JawTrackingController;
import torrotor.module.Img3DModule;
import torrotor.renderer.RendPreset;
import torrotor.res.ResImg3D;
import torrotor.surgery.SurgeryContainer;

/**
 * Tries the surgery plan by hand: the client as the README starts it (log in, pick a patient,
 * open a volume in the "3D" tab), and beside it a window whose buttons ask for the surgery
 * sub-view (licence 190, refused by the stand-in) and run the plan's jobs behind the check.
 * Arguments: host port.
 */
public class SurgeryHarness {

	private static RxClient s_Client;
	/**
	 * The log area is shared by every button through log().
	 */
	private static final JTextArea s_Log = new JTextArea(16, 60);

	public static void main(String[] args) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			UITools.setRomexisLookAndFeel();
			try {
				s_Client = new RxClient(args[0], args[1]);
				s_Client.show();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			JTextField name = new JTextField("Plan A");
			JTextField threshold = new JTextField("1000");
			JPanel buttons = new JPanel(new GridLayout(0, 2));
			buttons.add(button("Surgery sub-view", () -> log("sub-view selected: " + module().setSubModule(ResImg3D.L_SURGERY))));
			buttons.add(button("Open plan behind licence", () -> {
				// The UI returned by initSurgeryUI is closed at once; only the plan's root segment
				// tree is logged.
				module().initSurgeryUI(ResImg3D.MSG_PREPARING_SURGERY).close();
				log("root: " + tree(surgery().getRootSegment()));
			}));
			buttons.add(button("Segment jaws at middle", SurgeryHarness::segment));
			buttons.add(button("Reload plan", () -> {
				// Clears the container, fetches the volume again from the imaging proxy, sets it
				// back at index 0, then rebuilds and logs the plan from loadSurgeryData(0).
				surgery().resetData();
				CImage volume = module().getImageController().getCImage();
				module().getImageController().setCImage(s_Client.getImagingProxy().getCImage(volume.getImageInfo(), true, false), 0);
				log("reloaded: " + tree(surgery().loadSurgeryData(0)));
			}));
			buttons.add(name);
			buttons.add(button("Add step", () -> {
				surgery().extractOperationStep(name.getText(), 1, null);
				// Logs attribute 1804 of step 1.
				log("step: " + surgery().getOpStepCImage(1).getStringAttrib(1804));
			}));
			buttons.add(button("Remove step", () -> {
				CImage step = surgery().getOpStepCImage(1);
				// Deletes the step's segments, then its group reference, then saves; the log shows
				// what getOpStepCImage(1) returns afterwards.
				surgery().deleteSegmentsRecursively(step);
				surgery().deleteOpStepGroupReference(step);
				surgery().saveDataAndUpdateReferences();
				log("removed " + step.getStringAttrib(1804) + ", step now: " + surgery().getOpStepCImage(1));
			}));
			buttons.add(threshold);
			buttons.add(button("Export STL", () -> {
				RendPreset preset = new RendPreset();
				// A non-numeric threshold throws NumberFormatException, which the button's handler
				// logs.
				preset.setThreshold(Integer.parseInt(threshold.getText()));
				surgery().getGUI().getRenderingPanel().setPreset(preset);
				surgery().exportSurgeryPlanForProModel();
				log("exported");
			}));
			buttons.add(button("Import STL into step", () -> {
				surgery().setSelectedOpStepCImage(surgery().getOpStepCImage(1));
				surgery().importProModelDataToSurgeryPlan();
				// Step 1 is fetched again from the imaging proxy, so the logged count reflects
				// what the server holds.
				log("step models: " + s_Client.getImagingProxy().getCImage(surgery().getOpStepCImage(1).getImageInfo(), false, false).getActiveCSurfaceOverlays().size());
			}));
			JFrame frame = new JFrame("Surgery plan (behind licence 190)");
			// "North" and "Center" match the BorderLayout constants used by a JFrame's content
			// pane.
			frame.getContentPane().add(buttons, "North");
			frame.getContentPane().add(new JScrollPane(s_Log), "Center");
			frame.pack();
			frame.setLocation(0, 0);
			frame.setVisible(true);
		});
	}

	private interface Job {
		void run() throws Exception;
	}

	/**
	 * The listener runs on the event thread and catches Exception only, so an Error still
	 * propagates.
	 */
	private static JButton button(String text, Job job) {
		JButton b = new JButton(text);
		b.addActionListener(e -> {
			try {
				job.run();
			} catch (Exception ex) {
				log("failed: " + ex);
			}
		});
		return b;
	}

	private static void log(String text) {
		s_Log.append(text + "\n");
		System.out.println(text);
	}

	private static Img3DModule module() {
		return (Img3DModule) s_Client.getCurrentModule();
	}

	private static SurgeryContainer surgery() {
		return module().getActionController().getSurgeryContainer();
	}

	/**
	 * Builds "name imageID corner", followed by "[child; child; ]" when the segment has children,
	 * recursing through getChildSegments(false).
	 */
	private static String tree(CBoneSegment segment) {
		StringBuilder sb = new StringBuilder(segment.getName() + " " + segment.getImageID() + " " + segment.getCornerMM());
		if (segment.hasSegmentChilds()) {
			sb.append(" [");
			for (CBoneSegment child : segment.getChildSegments(false))
				sb.append(tree(child)).append("; ");
			sb.append("]");
		}
		return sb.toString();
	}

	/** The jaws as the segmentation hands them on: the volume's voxels above and below its middle slice. */
	private static void segment() throws Exception {
		short[][] frames = module().getImageController().getCImage().getRawImage().getData16();
		int z = frames.length;
		short[][] upper = new short[z][], lower = new short[z][];
		for (int i = 0; i < z; i++) {
			// With z = 4, z / 2 = 2: the upper jaw gets copies of frames 2 and 3 and the lower jaw
			// copies of frames 0 and 1. With z = 5, the middle frame 2 goes to the upper jaw. Each
			// empty frame has its source frame's length.
			upper[i] = i >= z / 2 ? frames[i].clone() : new short[frames[i].length];
			lower[i] = i < z / 2 ? frames[i].clone() : new short[frames[i].length];
		}
		// The controller is read by reflection, and setAccessible lets the read pass Java's access
		// checks.
		java.lang.reflect.Field f = Img3DModule.class.getDeclaredField("m_JawTrackingController");
		f.setAccessible(true);
		((JawTrackingController) f.get(module())).setJawSegmentation(upper, lower);
		log("segmented: " + tree(surgery().getRootSegment()));
	}
}
