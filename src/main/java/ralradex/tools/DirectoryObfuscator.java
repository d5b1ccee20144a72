package ralradex.tools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The frame doubles as the processing engine: the GUI fields feed a run, and the shared lists and
 * counters below collect that run's results until they are reset at its end.
 */
public class DirectoryObfuscator extends JFrame {

    /**
     * Initial text of the three text fields; a run reads the fields, so edits there override these
     * values.
     */
    public final String DIRECTORY = "c:\\Temp\\stl\\";
    public final String EXTENSION_TO_CRYPT = ".STL";
    public final String CRYPTED_EXTENSION = ".STLO";

    /**
     * Fixed width, in pixels, given to each component in the comps array below, so that labels and
     * fields line up in columns.
     */
    private final int COL_WIDTH = 250;

    private JPanel m_MainPanel;

    private JTextField m_DirectoryField;
    private JTextField m_ExtToCryptField;
    private JTextField m_CryptedExtField;

    private JCheckBox m_IncludeSubDirsCB;
    private JCheckBox m_OverwriteExistingCB;
    private JCheckBox m_CompressCB;
    private JCheckBox m_VerifyCB;
    private JCheckBox m_BackupCB;

    private JFileChooser m_FileChooser;
    private JCheckBox m_DecrypyFilesFirst;
    private JLabel m_DecrypyFilesLabel;
    private JLabel m_VerifyLabel;
    private JLabel m_BackupLabel;
    private JLabel m_CompressLabel;

    /**
     * Builds the whole window and then shows it centred on the screen; the worker pool is created
     * during create_GUI, before any button can be clicked.
     */
    public DirectoryObfuscator() {
        create_GUI();
        setLocationRelativeTo(null);

        setVisible(true);

    }

    /**
     * Creates the workers first, then the components, then lays them out as one horizontal row per
     * option stacked vertically, and finally packs the frame to its preferred size and fixes that
     * size.
     */
    private void create_GUI() {
        setTitle("Obfuscator");

        // Must run before the Crypt button can fire, because the run submits jobs to
        // m_CompService.
        initWorkers();

        m_MainPanel = new JPanel();
        m_MainPanel.setLayout(new BoxLayout(m_MainPanel, BoxLayout.Y_AXIS));
        m_MainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        m_MainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_MainPanel.setAlignmentY(Component.TOP_ALIGNMENT);

        m_FileChooser = new JFileChooser();
        m_FileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        JLabel dirLabel = new JLabel("Directory");
        JLabel extToCryptLabel = new JLabel("Extension to crypt");
        JLabel cryptedExtLabel = new JLabel("Crypted extension");
        JLabel includeSubDirsLabel = new JLabel("Include subdirectories");
        JLabel overwriteExistingLabel = new JLabel("Overwrite existing files");
        JLabel zipLabel = new JLabel("Compress");

        m_DirectoryField = new JTextField(DIRECTORY);
        m_ExtToCryptField = new JTextField(EXTENSION_TO_CRYPT);
        m_CryptedExtField = new JTextField(CRYPTED_EXTENSION);

        m_IncludeSubDirsCB = new JCheckBox();
        m_OverwriteExistingCB = new JCheckBox();
        m_CompressCB = new JCheckBox();
        m_VerifyCB = new JCheckBox();
        m_VerifyLabel = new JLabel("Verify");
        m_BackupCB = new JCheckBox();
        m_BackupLabel = new JLabel("Backup");
        
        m_IncludeSubDirsCB.setSelected(true);
        m_DecrypyFilesLabel = new JLabel("Decrypt files first");

        m_CompressLabel = new JLabel("Compress data");
        
        
        // Each component listed here gets the same minimum, maximum and preferred size of
        // COL_WIDTH by 18, which stops BoxLayout from stretching it; the checkboxes that are not
        // listed keep their natural size.
        Component[] comps = { dirLabel, extToCryptLabel, cryptedExtLabel, includeSubDirsLabel, overwriteExistingLabel,
                m_DirectoryField, m_ExtToCryptField, m_CryptedExtField, m_IncludeSubDirsCB, m_OverwriteExistingCB,
                m_VerifyLabel,
                zipLabel, m_BackupLabel,
                m_DecrypyFilesLabel,
                m_CompressLabel
        
        };

        for (int i = 0; i < comps.length; i++) {
            comps[i].setMinimumSize(new Dimension(COL_WIDTH, 18));
            comps[i].setMaximumSize(new Dimension(COL_WIDTH, 18));
            comps[i].setPreferredSize(new Dimension(COL_WIDTH, 18));
        }

        // Opens a directories-only chooser; only an approved choice replaces the directory field,
        // so cancelling keeps the current text.
        JButton browseButton = new JButton("...");
        browseButton.setPreferredSize(new Dimension(20, 0));
        browseButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                int returnVal = m_FileChooser.showOpenDialog(DirectoryObfuscator.this);

                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    m_DirectoryField.setText(m_FileChooser.getSelectedFile().getAbsolutePath());
                }
            }
        });

        // The folder is read on the event thread at click time, while the options are read later
        // on m_RunThread when the queued run actually starts. A click made during a running run
        // therefore keeps its folder but uses whatever checkbox states are set when its turn
        // comes.
        JButton cryptButton = new JButton("Crypt");
        cryptButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {

                final String str = getWorkFolder();

                // The whole run, including the wait and the result dialogs, runs on m_RunThread
                // so the event dispatch thread stays free; a second click waits for the run before
                // it. The file jobs themselves run on m_ThreadPool.
                m_RunThread.execute(new Runnable() {
                    public void run() {

                        // The options are captured once at the start of the run and passed down as
                        // parameters, so every job in this run sees the same values even if the
                        // boxes change while it is going.
                        boolean bIncludeSubDirsCB = m_IncludeSubDirsCB.isSelected();
                        boolean bOverwriteExistingCB = m_OverwriteExistingCB.isSelected();
                        boolean bZipCB = m_CompressCB.isSelected();
                        boolean bCompressButtonAlreadyEcrypter = m_DecrypyFilesFirst.isSelected();
                        boolean bVerify = m_VerifyCB.isSelected();
                        boolean bBackup = m_BackupCB.isSelected();

                        String extToCrypt = m_ExtToCryptField.getText().trim();
                        String cryptedExt = m_CryptedExtField.getText().trim();

                        System.out.println(" Starting obfuscation: Folder: " + str);
                        System.out.println("IncludeSubDirsCB: " + bIncludeSubDirsCB);
                        System.out.println("OverwriteExistingCB: " +bOverwriteExistingCB);
                        System.out.println("Compress: " + bZipCB);
                        System.out.println("Compress already encrypted files: " + bCompressButtonAlreadyEcrypter);
                        System.out.println("Verify: " + bVerify);
                        System.out.println("Backup: " + bBackup);

                        // Returns as soon as the top-level entries are submitted. If the folder is
                        // not a directory or cannot be listed, nothing is submitted, and the
                        // checks that follow find zero processed files.
                        obfuscateFiles(str, bIncludeSubDirsCB, bOverwriteExistingCB, bZipCB, bCompressButtonAlreadyEcrypter, bVerify, bBackup, extToCrypt, cryptedExt);
                        // Blocks this run thread until every submitted job, including jobs added
                        // by subdirectory recursion, has completed.
                        waitForComplete();
                        // The result dialogs are modal, so the reset below happens only after the
                        // user dismisses them. The list windows are modeless and hold a copy of
                        // the text, so clearing the lists leaves them unchanged.
                        checkForErrors();

                        // reset counters
                        m_FilesProcessed.set(0);
                        // m_JobCount and m_JobStarted are not reset here, because each job
                        // decrements both itself and they are back at zero once waitForComplete
                        // returns.
                        m_FilesSuccesfullyProcessed.set(0);
                        m_FoldersProcessed.set(0);
                        error_list.clear();
                        status_list.clear();
                        job_list.clear();
                    }
                });
            }
        });

        JPanel firstRow = new JPanel();
        firstRow.setLayout(new BoxLayout(firstRow, BoxLayout.X_AXIS));
        firstRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        firstRow.setAlignmentY(Component.TOP_ALIGNMENT);

        JPanel secondRow = new JPanel();
        secondRow.setLayout(new BoxLayout(secondRow, BoxLayout.X_AXIS));
        secondRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        secondRow.setAlignmentY(Component.TOP_ALIGNMENT);

        JPanel thirdRow = new JPanel();
        thirdRow.setLayout(new BoxLayout(thirdRow, BoxLayout.X_AXIS));
        thirdRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        thirdRow.setAlignmentY(Component.TOP_ALIGNMENT);

        JPanel fourthRow = new JPanel();
        fourthRow.setLayout(new BoxLayout(fourthRow, BoxLayout.X_AXIS));
        fourthRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        fourthRow.setAlignmentY(Component.TOP_ALIGNMENT);

        JPanel fifthRow = new JPanel();
        fifthRow.setLayout(new BoxLayout(fifthRow, BoxLayout.X_AXIS));
        fifthRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        fifthRow.setAlignmentY(Component.TOP_ALIGNMENT);

        JPanel fifthRow_2 = new JPanel();
        fifthRow_2.setLayout(new BoxLayout(fifthRow_2, BoxLayout.X_AXIS));
        fifthRow_2.setAlignmentX(Component.LEFT_ALIGNMENT);
        fifthRow_2.setAlignmentY(Component.TOP_ALIGNMENT);

        JPanel fifthRow_3 = new JPanel();
        fifthRow_3.setLayout(new BoxLayout(fifthRow_3, BoxLayout.X_AXIS));
        fifthRow_3.setAlignmentX(Component.LEFT_ALIGNMENT);
        fifthRow_3.setAlignmentY(Component.TOP_ALIGNMENT);
        
        JPanel fifthRow_4 = new JPanel();
        fifthRow_4.setLayout(new BoxLayout(fifthRow_4, BoxLayout.X_AXIS));
        fifthRow_4.setAlignmentX(Component.LEFT_ALIGNMENT);
        fifthRow_4.setAlignmentY(Component.TOP_ALIGNMENT);
        
        JPanel fifthRow_5 = new JPanel();
        fifthRow_5.setLayout(new BoxLayout(fifthRow_5, BoxLayout.X_AXIS));
        fifthRow_5.setAlignmentX(Component.LEFT_ALIGNMENT);
        fifthRow_5.setAlignmentY(Component.TOP_ALIGNMENT);

        
        JPanel fifthRow_6 = new JPanel();
        fifthRow_6.setLayout(new BoxLayout(fifthRow_6, BoxLayout.X_AXIS));
        fifthRow_6.setAlignmentX(Component.LEFT_ALIGNMENT);
        fifthRow_6.setAlignmentY(Component.TOP_ALIGNMENT);

        
        
        JPanel sixthRow = new JPanel();
        sixthRow.setLayout(new BoxLayout(sixthRow, BoxLayout.X_AXIS));
        sixthRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        sixthRow.setAlignmentY(Component.TOP_ALIGNMENT);

        firstRow.add(dirLabel);
        firstRow.add(m_DirectoryField);
        firstRow.add(browseButton);

        secondRow.add(extToCryptLabel);
        secondRow.add(m_ExtToCryptField);
        secondRow.add(Box.createRigidArea(new Dimension(20, 0)));

        thirdRow.add(cryptedExtLabel);
        thirdRow.add(m_CryptedExtField);
        thirdRow.add(Box.createRigidArea(new Dimension(20, 0)));

        fourthRow.add(includeSubDirsLabel);
        fourthRow.add(m_IncludeSubDirsCB);
        fourthRow.add(Box.createRigidArea(new Dimension(20, 0)));

        fifthRow.add(overwriteExistingLabel);
        fifthRow.add(m_OverwriteExistingCB);
        fifthRow.add(Box.createRigidArea(new Dimension(20, 0)));

        fifthRow_2.add(m_CompressLabel);
        fifthRow_2.add(m_CompressCB);
        fifthRow_2.add(Box.createRigidArea(new Dimension(20, 0)));

        fifthRow_4.add(m_VerifyLabel);
        fifthRow_4.add(m_VerifyCB);
        fifthRow_4.add(Box.createRigidArea(new Dimension(20, 0)));

        fifthRow_5.add(m_BackupLabel);
        fifthRow_5.add(m_BackupCB);
        fifthRow_5.add(Box.createRigidArea(new Dimension(20, 0)));
                
        // Created after the comps array and outside it, so this box keeps its natural size; the
        // Crypt action reads it only when a run starts, after construction is finished.
        m_DecrypyFilesFirst = new JCheckBox();
      
        fifthRow_6.add(m_DecrypyFilesLabel);
        fifthRow_6.add(m_DecrypyFilesFirst);
         fifthRow_6.add(Box.createRigidArea(new Dimension(20, 0)));

        
        sixthRow.add(Box.createHorizontalGlue());
        sixthRow.add(cryptButton);
        sixthRow.add(Box.createRigidArea(new Dimension(20, 0)));

        // Rows appear top to bottom in the order added, so the "Decrypt files first" row sits
        // between Compress and Verify.
        m_MainPanel.add(firstRow);
        m_MainPanel.add(secondRow);
        m_MainPanel.add(thirdRow);
        m_MainPanel.add(fourthRow);
        m_MainPanel.add(fifthRow);
        m_MainPanel.add(fifthRow_2);
        m_MainPanel.add(fifthRow_6);
        m_MainPanel.add(fifthRow_4);
        m_MainPanel.add(fifthRow_5);
        m_MainPanel.add(Box.createRigidArea(new Dimension(0, 12)));
        m_MainPanel.add(sixthRow);

        add(m_MainPanel);

        // Closing the window ends the JVM, which also stops any pool or run thread that is still
        // working.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        pack();
        setResizable(false);
    }

    /**
     * Collects one entry per file outcome, with code 0 for a successful write; pool threads append
     * to it concurrently, so it is wrapped as a synchronized list.
     */
    private List<STATUS> status_list = Collections.synchronizedList(new ArrayList<STATUS>());
    /**
     * Holds only the failure and skip entries, and these are also added to status_list. Its
     * emptiness decides which final dialog checkForErrors shows.
     */
    private List<STATUS> error_list = Collections.synchronizedList(new ArrayList<STATUS>());

    /**
     * Futures of jobs that have been submitted but not yet taken back from m_CompService. Adding
     * and polling both happen while holding this list's lock, so a future is always in the list
     * before it can be polled and removed.
     */
    private List<Future> job_list = Collections.synchronizedList(new ArrayList<Future>());
    private ExecutorCompletionService m_CompService;

    /**
     * Sized to the processor count and created once; it is reused by every run and is never shut
     * down in this class.
     */
    public ExecutorService m_ThreadPool;
    /** Runs the Crypt button's runs one after another. */
    private final ExecutorService m_RunThread = Executors.newSingleThreadExecutor();
    /**
     * Safe to call again: the pool is kept if it already exists, and a new completion service is
     * wrapped around it.
     */
    public void initWorkers() {

        int cpucount = Runtime.getRuntime().availableProcessors();
        if (m_ThreadPool == null) {
            m_ThreadPool = Executors.newFixedThreadPool(cpucount);
        }

        // Finished jobs queue up here in completion order, which lets waitForComplete poll
        // whichever job ended first without blocking on any particular one.
        m_CompService = new ExecutorCompletionService(m_ThreadPool);
    }

    /**
     * Raised by one when a job is submitted and lowered by one when that job's call finishes; it
     * also supplies the job number printed in the trace output.
     */
    private AtomicInteger m_JobCount = new AtomicInteger(0);
    /**
     * Stays above zero while any job is unfinished. A directory job submits its children, raising
     * this counter, before it lowers it for itself, so the count cannot reach zero while recursion
     * still has work to queue.
     */
    private AtomicInteger m_JobStarted = new AtomicInteger(0);
    private AtomicInteger m_FilesSuccesfullyProcessed = new AtomicInteger(0);
    private AtomicInteger m_FilesProcessed = new AtomicInteger(0);
    private AtomicInteger m_FoldersProcessed = new AtomicInteger(0);

    /**
     * Leading and trailing spaces are removed, so a pasted path with stray spaces still resolves.
     */
    public String getWorkFolder() {
        return m_DirectoryField.getText().trim();
    }

    /**
     * Submits one job per directory entry and returns without waiting. Recursion into
     * subdirectories happens inside the jobs, on pool threads. Returns false when
     * directoryStr is not a directory or cannot be listed; an empty directory submits nothing.
     */
    public boolean obfuscateFiles(String directoryStr, boolean includeSubDirs, boolean overwriteExisting, boolean compressData, boolean bDecryptFirst, boolean bVerify, boolean bBackupExistingFiles, String extensionToCrypt, String cryptedExtension) {

        boolean showConfirmation = false;
        File directory = new File(directoryStr);

        if (!directory.isDirectory()) {
            System.out.println("Directory is not valid! :" + directory.getAbsolutePath());
            return false;
        }

        File[] files = directory.listFiles();
        if (files == null) {
            System.out.println("Directory cannot be listed! :" + directory.getAbsolutePath());
            return false;
        }
        System.out.println("START obfuscateFiles: " + directoryStr + " files: " + files.length);

        // iterate files and directories within the directory
        for (int i = 0; i < files.length; i++) {

            // Copies the loop index into a variable that is not changed afterwards, so the
            // anonymous Callable can capture it; each job then works on its own entry.
            int fileIndex = i;
            int jobid = m_JobCount.incrementAndGet();
            m_JobStarted.incrementAndGet();

            Callable exec = new Callable() {
                public Object call() {

                    System.out.println("call: job #" + jobid + " job_list.size():" + job_list.size() + " m_JobCount: " + m_JobCount.get() + " m_JobStarted: " + m_JobStarted.get());

                    if (files[fileIndex].isDirectory()) {
                        if (includeSubDirs) {

                            m_FoldersProcessed.incrementAndGet();

                            // Recursing from inside the job keeps the listing of deep trees off
                            // the run thread. The child jobs go into the same job_list and
                            // counters, so waitForComplete also waits for them.
                            obfuscateFiles(files[fileIndex].getAbsolutePath(), includeSubDirs, overwriteExisting, compressData, bDecryptFirst,
                                    bVerify, bBackupExistingFiles, extensionToCrypt, cryptedExtension);
                        }
                    }

                    // The name check ignores case, so "part.stl" matches ".STL". Directory entries
                    // are excluded.
                    if (!files[fileIndex].isDirectory() && files[fileIndex].getName().trim().toUpperCase().endsWith(extensionToCrypt.toUpperCase())) {

                        obfuscateFile(files[fileIndex], extensionToCrypt, cryptedExtension, overwriteExisting,
                                compressData, bDecryptFirst, bVerify, bBackupExistingFiles, false);


                    }

                    int val = m_JobCount.decrementAndGet();
                    int val2 = m_JobStarted.decrementAndGet();
                    System.out.println("call() finished for job #" + jobid + " m_JobCount:" + val + " m_JobStarted:"
                            + val2 + " file: " + directoryStr);
                    return true;
                }
            };

            // Submitting and adding are done as one step under the list's lock, which keeps
            // waitForComplete's poll, made under the same lock, from returning a future that
            // job_list does not yet hold.
            synchronized (job_list) {
                job_list.add(m_CompService.submit(exec));
            }

            System.out.println("Submitted new task: " + job_list.size());
        }

        System.out.println("STOP obfuscateFiles: " + directoryStr + "   finished: job_list.size():" + job_list.size()
                + " m_JobCount: " + m_JobCount.get() + " m_JobStarted: " + m_JobStarted.get());

        return true;
    }

    /**
     * Polls the completion service instead of blocking on it. It sleeps one second whenever
     * nothing has finished yet, and it returns only when job_list is empty and m_JobStarted is
     * zero.
     */
    public void waitForComplete() {

        while ((job_list.size() > 0) || (m_JobStarted.get() > 0)) {

            System.out.println("waitForComplete: job_list:" + job_list.size() + " m_JobCount: " + m_JobCount.get() + " m_JobStarted: " + m_JobStarted.get() );
            
            // Each pass takes at most one finished job: it removes that job's future from job_list
            // and then calls get on it to surface any exception thrown inside the job.
            while (job_list.size() > 0) {

                System.out.println("waitForComplete: job_list:" + job_list.size() + " m_JobCount: " + m_JobCount.get() + " m_JobStarted: " + m_JobStarted.get());

                try {

                    Future completedFuture;
                    synchronized (job_list) {
                        completedFuture = m_CompService.poll();
                    }
                              
                    // Nothing has finished yet, so the loop waits one second and then checks again
                    // instead of spinning.
                    if (completedFuture == null) {
                        Thread.sleep(1000);
                        continue;
                    }

                    job_list.remove(completedFuture);

                    Object val = null;


                    // The job has already completed, so this get returns at once. A job that threw
                    // is printed, and the inner loop is left; the outer loop re-enters it while
                    // work remains.
                    try {
                        val = completedFuture.get();
                    } catch (ExecutionException e) {
                        Throwable cause = e.getCause();
                        System.out.println(e);
                        break;
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    System.out.println(e1);

                }
            }       
        }
        System.out.println("waitForComplete: done job_list:" + job_list.size() + " m_JobCount: " + m_JobCount.get());
        System.out.println("Files processed:" + m_FilesSuccesfullyProcessed.get() + " folder processed:" + m_FoldersProcessed.get());

    }

    public boolean obfuscateFile(File file, String extensionToCrypt, String cryptedExtension, boolean overwriteExisting,
            boolean compressData, boolean bDecryptFirst, boolean bVerify, boolean bBackupExistingFiles,
            boolean showConfirmationDlg) {
        

        String outputFilename = "";

        long fileSizeOriginal = 0;
        long fileSizeFinal = 0;

        try {

            System.out.println("obfuscateFile " + file);

            String filename = file.getAbsolutePath();
            // fails early if the file cannot be opened
            InputStream in = new FileInputStream(filename);
            in.close();

            long length = file.length();

            // A byte array cannot hold more than Integer.MAX_VALUE bytes, so larger files are
            // rejected with code 1 before any reading is attempted.
            if (length > Integer.MAX_VALUE) {
                status_list.add(STATUS.create(file, 1, " length is more then Integer.MAX_VALUE "));
                error_list.add(STATUS.create(file, 1, " length is more then Integer.MAX_VALUE "));

                m_FilesProcessed.incrementAndGet();
                return false;
            }

            byte[] content = null;

            if (bDecryptFirst) {
                content = Obfuscator.getCryptedFileAsByteArray(file.getAbsolutePath(), false);
            } else {

                Path path = Paths.get(file.getAbsolutePath());
                try {
                    content = Files.readAllBytes(path);
                } catch (IOException e) {
                    content = null;
                }
            }

            if (content == null) {
                if (showConfirmationDlg) {
                    JOptionPane.showMessageDialog(null, "Could not completely read file " + file.getName());
                }

                status_list
                        .add(STATUS.create(file, 1, "Could not completely read file"));
                error_list
                        .add(STATUS.create(file, 1, "Could not completely read file"));

                m_FilesProcessed.incrementAndGet();
                return false;
            }

            fileSizeOriginal = content.length;

            if (compressData) {
                byte[] contentZipped = Obfuscator.zipData(content);

                if ((contentZipped == null) || (contentZipped.length < 1)) {

                    if (showConfirmationDlg) {
                        JOptionPane.showMessageDialog(null, "Could not zip data for " + file.getName());
                    }
                    status_list.add(STATUS.create(file, 3, "Could not zip data"));
                    error_list.add(STATUS.create(file, 3, "Could not zip data"));

                    m_FilesProcessed.incrementAndGet();
                    return false;
                }

                content = contentZipped;
            }

            // Cuts the path at the last case-insensitive occurrence of the extension and appends
            // the crypted one. For example, dir/part.stl with ".STL" and ".STLO" gives
            // dir/part.STLO. With an empty extension, lastIndexOf returns the full length, so the
            // crypted extension is simply appended.
            outputFilename = file.getAbsolutePath().substring(0,
                    file.getAbsolutePath().toUpperCase().lastIndexOf(extensionToCrypt.toUpperCase()));
            outputFilename = outputFilename + cryptedExtension;

            File outputFile = new File(outputFilename);
            File backup = null;
            File original = file;

            // When the output name equals the input name ignoring case, as with ".STL" mapped to
            // ".stl", the input is first renamed to a .bak file so that writing the output cannot
            // overwrite the data being read. For example, part.stl becomes part.bak, and from then
            // on `file` refers to part.bak.
            if (outputFile.getAbsolutePath().toLowerCase().equals(file.getAbsolutePath().toLowerCase())) {
                System.out.println("modifying file in-place: " + outputFile);

                String backupFilename = file.getAbsolutePath().substring(0,
                        file.getAbsolutePath().toUpperCase().lastIndexOf(extensionToCrypt.toUpperCase()));
                backupFilename = backupFilename + ".bak";

                backup = new File(backupFilename);
                // A leftover .bak from an earlier run is deleted first, so that the rename has a
                // free target name.
                if (backup.exists()) {
                    backup.delete();
                }

                // If the rename fails, nothing has been written yet, so the code records error
                // code 2 and returns with the input unchanged.
                boolean bOk = file.renameTo(backup);
                if (!bOk) {
                    System.out.println("Failed to rename to bak file: " + backup.getAbsolutePath());
                    status_list.add(STATUS.create(file, 2, "Could create .bak file for modifying file in-place"));
                    error_list.add(STATUS.create(file, 2, "Could create .bak file for modifying file in-place"));

                    m_FilesProcessed.incrementAndGet();
                    return false;
                }

                System.out.println("Renamed to bak file: " + backup.getAbsolutePath());
                file = backup;
            }

            // Skipping an existing output needs the original to be restored, so the .bak is
            // renamed back to its first name before the skip is recorded with code 5.
            if (outputFile.exists() && !overwriteExisting) {
                if (!showConfirmationDlg) {
                    System.out.println("Already exists and overwriteExisting is off, skipped: " + outputFilename);
                    status_list.add(STATUS.create(file, 5, "Already exists, overwriteExisting disabled, file skipped"));
                    error_list.add(STATUS.create(file, 5, "Already exists, overwriteExisting disabled, file skipped"));

                    if (backup != null) {
                        backup.renameTo(original);
                    }

                    m_FilesProcessed.incrementAndGet();
                    return false;
                } else {
                    int n = JOptionPane.showConfirmDialog(null, "Are you sure you want to overwrite file: " + outputFilename, "Overwrite",
                            JOptionPane.YES_NO_OPTION);
                    if (n != JOptionPane.YES_OPTION) {

                        if (backup != null) {
                            backup.delete();
                        }

                        m_FilesProcessed.incrementAndGet();
                        return false;
                    }
                }
            }


            // close runs in finally, so the output file handle is released even when the write
            // throws; the exception still reaches the outer catch and is recorded as code 4.
            OutputStream out = new FileOutputStream(outputFile);
            out = new Obfuscator.Crypt(out);
            
            try {
                out.write(content, 0, content.length);
            
                out.flush();
            } finally {
                out.close();
            }
            out = null;
            
            System.out.println("Written Ok: " + filename + " to " + outputFilename);
            STATUS s = STATUS.create(file, 0, "Written Ok: " + outputFilename);
            
            // In the in-place case `file` is now the .bak, which still holds the original bytes,
            // so this is the size before processing and filesize_final is the size of the written
            // output.
            s.filesize_original = file.length();
            s.filesize_final = new File(outputFilename).length();
            s.file_output = outputFilename;

            status_list.add(s);
            
            if (bVerify) {
                
                if (verifyFile(file, outputFilename, bDecryptFirst, compressData) == false) {
                    System.out.println(" verify failed for: " + file);
                    // The code 0 entry already in status_list is changed to 6 in place. verifyFile
                    // has also added its own code 6 entries, and any .bak is kept because the
                    // method returns before the deletion below.
                    s.status = 6;
                    
                    m_FilesProcessed.incrementAndGet();                    
                    return false;
                }

                System.out.println(" verify ok for: " + file);
            }

            // A .bak exists only in the in-place case. It is deleted after a successful write
            // unless Backup is ticked, so with Backup off the original bytes survive only inside
            // the new file.
            if ((bBackupExistingFiles) || (backup == null)) {
                // keep
            } else {
                backup.delete();
            }


        } catch (Exception e) {
            // Any exception thrown during the steps above is caught here, recorded as code 4, and
            // still counted as one processed file.
            e.printStackTrace(System.err);

            status_list.add(STATUS.create(file, 4, "Failed"));
            error_list.add(STATUS.create(file, 4, "Failed"));

            m_FilesProcessed.incrementAndGet();
            return false;
        }
        
        System.out.println(" obfuscateFile ok for: " + file);
        m_FilesSuccesfullyProcessed.incrementAndGet();
        m_FilesProcessed.incrementAndGet();

        return true;
    }

    private boolean verifyFile(File file, String outputFilename, boolean bAlreadyEncrypted, boolean compressData) {

        byte data_original[] = null;
        byte data_processed[] = null;

        if (bAlreadyEncrypted) {
            data_original = Obfuscator.getCryptedFileAsByteArray(file.getAbsolutePath(), false);
        } else {

            Path path = Paths.get(file.getAbsolutePath());
            try {
                data_original = Files.readAllBytes(path);
            } catch (IOException e) {
                data_original = null;
            }
        }

        // Reads the output back before any comparison is made; a missing or unreadable output
        // yields null and fails verification with the "Failed to load" entry.
        data_processed = Obfuscator.getCryptedFileAsByteArray(outputFilename, true);


        if ((data_original == null) || (data_processed == null)) {
            status_list.add(STATUS.create(file, 6, "Failed to load file:" + file.getAbsolutePath()));
            error_list.add(STATUS.create(file, 6, "Failed to load file:" + file.getAbsolutePath()));

            return false;
        }

        // The length check comes first so that the byte loop below never indexes past the end of
        // the shorter array.
        if (data_original.length != data_processed.length) {
            status_list.add(STATUS.create(file, 6, "File size not match to load file:" + file.getAbsolutePath() + ", " + outputFilename));
            error_list.add(STATUS.create(file, 6, "File size not match to load file:" + file.getAbsolutePath() + ", " + outputFilename));

            return false;
        }

        // Stops at the first differing byte, so at most one mismatch entry is added per file.
        for (int i = 0; i < data_original.length; i++) {
            if (data_original[i] != data_processed[i]) {
                status_list.add(STATUS.create(file, 6, "Data not match to load file:" + file.getAbsolutePath() + ", " + outputFilename));
                error_list.add(STATUS.create(file, 6, "Data not match to load file:" + file.getAbsolutePath() + ", " + outputFilename));

                return false;
            }
        }

        return true;
    }

    /**
     * Prints the failures, then shows one modal summary dialog. It reports "nothing to do" when no
     * file matched the extension, success when error_list is empty, and otherwise an error summary
     * followed by the list of failed files.
     */
    private void checkForErrors() {
        // Holding the error list's lock keeps the printing, the emptiness test and the list
        // display consistent with each other.
        synchronized (error_list) {

            printStatusList(error_list, "List of failed files");

            // Only when no file was processed; files that all failed or were skipped are reported
            // below.
            if (m_FilesProcessed.get() == 0) {

                String str = "No files found, nothing to do";
                JOptionPane.showOptionDialog(null, str, "Obfuscator", JOptionPane.DEFAULT_OPTION,
                        JOptionPane.INFORMATION_MESSAGE, null, new Object[] { "Ok" }, 0);

                return;
            }


            String str;

            // Skips from the overwrite-off setting also land in error_list, so a run in which
            // every file was skipped reports "Completed with errors" rather than success.
            if (error_list.isEmpty()) {

                str = "Successuly completed without errors, files successfuly processed: "
                        + m_FilesSuccesfullyProcessed.get() + " of " + m_FilesProcessed.get();

                JOptionPane.showOptionDialog(null, str, "Obfuscator", JOptionPane.DEFAULT_OPTION,
                        JOptionPane.INFORMATION_MESSAGE, null, new Object[] { "Ok" }, 0);                
                
                showStatusList(status_list, "List of processed files");
                return;
            }

            // The counts come from the atomic counters: for example, 5 matching files with 2 read
            // failures yields "files successfuly processed: 3 of 5".
            str = "Completed with errors, files successfuly processed: " + m_FilesSuccesfullyProcessed.get() + " of "
                    + m_FilesProcessed.get();

            JOptionPane.showOptionDialog(null, str, "Obfescator", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
                    null, new Object[] { "Ok" }, 0);
                
            showStatusList(error_list, "List of failed files");

        }
    }
    
    /**
     * Copies each entry's toString into a text area, one per line, followed by a "Total: n" line.
     * The text is copied, so later changes to the list do not change the window, and the default
     * JDialog is modeless, so this call returns at once.
     */
    public void showStatusList(List<STATUS> list, String title) {
        
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
   
        JTextArea textArea = new JTextArea();
        
        long total = 0;
        
        for (STATUS s : list) {        
            String str = s.toString() + " \n" ;
            textArea.append(str);
            total++;
        }

        String strFooter = new String("Total: " + total);
        
        textArea.append(strFooter);
        
        panel.add(textArea);      
    
        JScrollPane scroll = new JScrollPane(panel);
   
        JDialog dlg = new JDialog();
        dlg.setTitle(title);
        dlg.getContentPane().add(scroll);
    
        dlg.setSize(1024, 1000);
   
        dlg.setVisible(true);
        
    }
    
    /**
     * Prints the same content as showStatusList to standard output, one entry per line, followed
     * by the total.
     */
    public void printStatusList(List<STATUS> list, String title) {
        
        long total = 0;
        
        for (STATUS s : list) {        
            System.out.println(s);
            total++;
        }

        String strFooter = new String("Total: " + total);
                
        System.out.println(strFooter);        
    }    

    /**
     * The constructor builds the window, creates the worker pool and makes the frame visible; no
     * arguments are read.
     */
    public static void main (String[] args) {
        new DirectoryObfuscator();
    }

}
