/*
 * Standalone Swing tool that launches the intracamera program as a child JVM and drives it over
 * RMI on a local port. Start spawns the process, Open RMI Control looks up its remote listener,
 * and Freeze, Save and Close each send one integer command to that listener. Commands sent before
 * a successful open are dropped without notice, because sendCommand checks the cached listener
 * first.
 */
package renvitec.cam;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;

public class IntracamRemoteControlTester {

	final int TIMEOUT = 2000;
	/**
	 * Replaced by the constructor; main passes 6910 unless a port= argument is given.
	 */
	private int m_IntracamRMIPort = 6910;
	private IRMIEventListener m_RMIEventListener = null;
	
	public IntracamRemoteControlTester (int remotePort) {
		m_IntracamRMIPort = remotePort;
	}
	
	/**
	 * Runs on its own thread, so the button handler returns while waitFor blocks until the child
	 * exits. The jar is resolved against the current working directory, and the port is the
	 * child's first program argument.
	 */
	public void startIntracamProcess() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String[] argz = new String[] {
						"java",
						"-Xmx300m",
						"-jar",
						"IntracamExe.jar",
						Integer.toString(m_IntracamRMIPort),
						"0"
					};
					
					Process intraCamProcess = new ProcessBuilder(argz).redirectErrorStream(true)
							.redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
					intraCamProcess.waitFor();
					
					// The child's output goes straight to this JVM's stdout while it runs, so the
					// reads below find nothing left. stderr also goes to stdout.
					int blen = intraCamProcess.getInputStream().available();		
					if(blen > 0) {
						byte[] buf = new byte[blen];
						intraCamProcess.getInputStream().read(buf);
						System.out.write(buf);
					}
					blen = intraCamProcess.getErrorStream().available();
					if(blen > 0) {
						byte[] buf = new byte[blen];
						intraCamProcess.getErrorStream().read(buf);
						System.out.write(buf);
					}	
				} catch (InterruptedException e1) {
					e1.printStackTrace();	
				} catch (IOException e) {
					e.printStackTrace();	
				}
			}
		}).start();
	}
	
	
	public void openCommand() {
		try {
			// Connects to the registry on the loopback address through the SSL client socket
			// factory, so the registry must accept SSL connections on that port.
			Registry registry = LocateRegistry.getRegistry("127.0.0.1", m_IntracamRMIPort, RMISSLClientSocketFactory.getInstance());
			Remote remote = registry.lookup("ROMEXIS_INTRACAM");		
			System.out.println("Intracam communication started: remote:" + remote.getClass().getName() );
			// An unreachable registry, a missing name or a failed cast is only printed and leaves
			// any earlier listener in place; command 8 is sent right after a successful lookup.
			m_RMIEventListener = (IRMIEventListener) remote;
			m_RMIEventListener.eventReceived(8);
		} catch (Exception e) {
			System.out.println("Could not create Intracam control connection over RMI, " + e.getMessage() );
		}
	}
	
	/**
	 * A RemoteException, for example after the child has exited, is printed and the listener is
	 * kept, so later commands are tried on it again.
	 */
	public void sendCommand(int command) {
		try {
			if(m_RMIEventListener!=null)
				m_RMIEventListener.eventReceived(command);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Takes the width and height maxima separately and skips nulls: preferred sizes 150x26 and
	 * 120x30 give 150x30, and an empty or all-null array gives 0x0.
	 */
	private static Dimension getMaxDimension(final JComponent[] components)
	{
		Dimension dim = new Dimension();
		Dimension dmax = new Dimension(0, 0);
		for(int n=0; n<components.length; ++n) {
			if(components[n] != null) {
				dim = components[n].getPreferredSize();
				dmax.width  = Math.max(dim.width, dmax.width);
				dmax.height = Math.max(dim.height, dmax.height);
			}
		}

		return dmax;
	}

	/**
	 * Gives all components the width of the widest one
	 * 
	 * @param components
	 */
	public static void makeSameSize(final JComponent[] components)
	{
		Dimension dmax = getMaxDimension(components);
		Dimension dim = new Dimension();
		// Each component keeps its own preferred height but takes the largest width. Fixing the
		// minimum and maximum sizes as well stops BoxLayout from stretching or shrinking it, so
		// widths of 150 and 120 both become 150.
		for(int n=0; n<components.length; ++n) {
			if(components[n] != null) {
				dim = components[n].getPreferredSize();
				dim.width  = dmax.width;
				components[n].setPreferredSize(dim);
				components[n].setMinimumSize(dim);
				components[n].setMaximumSize(dim);
				components[n].setSize(dim);
			}
		}
	}
	
	
	public static void main( String[] argz ) {
			
		int remoteControlPort = 6910;
			
		// Only port=N arguments are read, so port=7000 yields 7000 and other arguments are
		// ignored. If several are given, the last one wins, and a non-numeric value throws
		// NumberFormatException before the window opens.
		for( String arg : argz ) {
			if( arg.startsWith("port=") ) {
				remoteControlPort = Integer.parseInt(arg.substring(5));
			}		
		}
		
		final IntracamRemoteControlTester tester = new IntracamRemoteControlTester(remoteControlPort);
		JFrame f = new JFrame("Intracamera Remote Control : port = " + remoteControlPort);
		
		f.getContentPane().setLayout(new BoxLayout(f.getContentPane(), BoxLayout.X_AXIS));
		f.setMinimumSize(new Dimension(350, 200));
		
		JPanel panel = new JPanel();
		panel.setAlignmentX(0.5f);
		panel.setAlignmentY(0.0f);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		JButton startBtn = new JButton("Start Intracam process");
		startBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				tester.startIntracamProcess();
			}
		});
		JButton openBtn = new JButton("Open RMI Control");
		openBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				tester.openCommand();
			}
		});

		JButton freezeBtn = new JButton("Freeze");
		freezeBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				tester.sendCommand(3);
			}
		});
		JButton saveBtn = new JButton("Save");
		saveBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				tester.sendCommand(2);
			}
		});

		JButton closeBtn = new JButton("Close");
		closeBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				tester.sendCommand(1);
			}
		});
		
		JComponent[] allComponents = new JComponent[]{startBtn,openBtn,freezeBtn,saveBtn,closeBtn};
		
		makeSameSize(allComponents);
		
		panel.add(Box.createVerticalGlue());
		panel.add(startBtn);
		panel.add(Box.createVerticalStrut(5));
		panel.add(openBtn);
		panel.add(Box.createVerticalStrut(5));
		panel.add(freezeBtn);
		panel.add(Box.createVerticalStrut(5));
		panel.add(saveBtn);
		panel.add(Box.createVerticalStrut(5));
		panel.add(closeBtn);
		panel.add(Box.createVerticalGlue());
		
		// Glue on both sides centres the button column horizontally; the vertical glue inside the
		// panel centres it vertically.
		f.getContentPane().add(Box.createHorizontalGlue());
		f.getContentPane().add(panel);
		f.getContentPane().add(Box.createHorizontalGlue());
		
		WindowListener wndCloser = new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		};
				
		f.pack();
		f.addWindowListener(wndCloser);
		f.setVisible(true);
	}
}
